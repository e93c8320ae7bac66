/*
 * Shows a centered splash image on a black full-screen canvas until about two seconds of frame
 * time have passed, then starts the Main MIDlet. The image resource is decrypted by unwrapPayload,
 * which builds an RC4 key from the SHA-1 of a 7-byte salt and a 16-byte key, decrypts the rest,
 * and checks a SHA-1 tag over the header and plaintext. The constructor fills the static keys
 * table that ImageArchive's guards compare against, and each frame of run rewrites one entry of it
 * through advanceKey. Digest and keystream state live in instance fields, so the hashing and
 * cipher helpers must be called in the reset, update, finish order that unwrapPayload follows.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashScreen extends Canvas implements Runnable {
   /**
    * Target milliseconds per frame.
    */
   private int frameDelay;
   private long timeout;
   /**
    * Accumulated frame time; it grows only while the canvas is shown, and the loop ends once it
    * exceeds timeout.
    */
   private long elapsed;
   public static MIDlet midlet;
   private Image splashImage;
   // RC4 permutation state
   private final byte[] rc4State;
   // Stream counters i and j
   private int rc4I;
   private int rc4J;
   // SHA-1 state
   private int h0;
   private int h1;
   private int h2;
   private int h3;
   private int h4;
   /**
    * Counts bits rather than bytes: processBlock adds 512 per 64-byte block.
    */
   private long byteCount;
   /**
    * Number of bytes waiting in block, from 0 to 63.
    */
   private int bufferLength;
   private byte[] block;
   /**
    * 80-word message schedule; writeDigest sets block and schedule to null, so resetDigest must
    * run before the next update.
    */
   private int[] schedule;
   /**
    * Set by the constructor, rewritten entry by entry in advanceKey, and read by ImageArchive's
    * guards.
    */
   public static int[] keys = new int[20];
   private int keyIndex = 0;
   /**
    * The first byte every encrypted payload must carry.
    */
   private byte version;

   // Format: [version][7-byte salt][RC4 ciphertext: length, marker -1, payload..., 20-byte SHA-1 tag]
   private final byte[] unwrapPayload(byte[] key, byte[] data) {
      // 36 is the smallest valid size: 8 header bytes, 8 bytes of length and marker, and a 20-byte
      // tag.
      int totalLen = data.length;
      if(totalLen < 36 || data[0] != this.version) {
         throw new IllegalArgumentException();
      } else {
         // The RC4 key is the 20-byte SHA-1 of the salt followed by the supplied key.
         this.resetDigest();
         this.updateDigest(data, 1, 7);
         this.updateDigest(key, 0, key.length);
         this.initKeyStream(this.finishDigest());

         byte[] plaintext = new byte[totalLen - 8];
         // Everything after the header is decrypted, the trailing tag included.
         this.rc4Process(data, 8, plaintext, 0, totalLen - 8);

         this.resetDigest();
         this.updateDigest(data, 0, 8);
         // The tag covers the 8 header bytes plus all plaintext except its last 20 bytes; totalLen
         // - 28 equals (totalLen - 8) - 20.
         this.updateDigest(plaintext, 0, totalLen - 28);
         byte[] expectedDigest = this.finishDigest();

         for(int idx = 0; idx < 20; ++idx) {
            if(expectedDigest[idx] != plaintext[totalLen - 28 + idx]) {
               throw new IllegalArgumentException();
            }
         }

         // Example: totalLen 136 gives 128 plaintext bytes with the tag at 108, so 100 payload
         // bytes are copied. A stored length below totalLen - 36 makes the copy throw, and a
         // larger one leaves zero bytes at the end.
         int origLen = readInt(plaintext, 0);
         int magic = readInt(plaintext, 4);
         byte[] result = new byte[origLen];
         if(magic == -1) {
            System.arraycopy(plaintext, 8, result, 0, totalLen - 8 - 8 - 20);
            return result;
         } else {
            throw new IllegalArgumentException();
         }
      }
   }

   private final void processBlock(byte[] data, int offset) {
      int[] block = this.schedule;

      for(int t = 0; t < 16; ++t) {
         // The first byte needs no mask: the shift by 24 pushes its sign-extended bits out of the
         // int.
         block[t] = data[offset] << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
         offset += 4;
      }

      int temp;
      for(int t = 16; t < 80; ++t) {
         // Extends the 16 input words to 80, each rotated left by one bit.
         temp = block[t - 3] ^ block[t - 8] ^ block[t - 14] ^ block[t - 16];
         block[t] = temp << 1 | temp >>> 31;
      }

      int a = this.h0;
      int b = this.h1;
      int c = this.h2;
      int d = this.h3;
      int e = this.h4;

      int t;
      // Four stages of 20 steps, each with the standard SHA-1 choice, parity or majority function
      // and its round constant.
      for(t = 0; t < 20; ++t) {
         temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + block[t] + 1518500249;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      for(t = 20; t < 40; ++t) {
         temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + block[t] + 1859775393;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      for(t = 40; t < 60; ++t) {
         temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + block[t] - 1894007588;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      for(t = 60; t < 80; ++t) {
         temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + block[t] - 899497514;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      this.h0 += a;
      this.h1 += b;
      this.h2 += c;
      this.h3 += d;
      this.h4 += e;
      // 512 bits for one 64-byte block.
      this.byteCount += 512L;
   }

   private final void initKeyStream(byte[] key) {
      for(int i = 0; i < 256; ++i) {
         this.rc4State[i] = (byte)i;
      }

      int j = 0;

      for(int i = 0; i < 256; ++i) {
         // Entries are signed bytes; masking the sum keeps j within 0..255. The key is cycled
         // through i % key.length.
         j = j + this.rc4State[i] + key[i % key.length] & 255;
         byte tmp = this.rc4State[i];
         this.rc4State[i] = this.rc4State[j];
         this.rc4State[j] = tmp;
      }

      // The counters are reset so that the keystream starts from its first byte.
      this.rc4I = 0;
      this.rc4J = 0;
   }

   private final void resetDigest() {
      this.byteCount = 0L;
      this.bufferLength = 0;
      this.h0 = 1732584193;
      this.h1 = -271733879;
      this.h2 = -1732584194;
      this.h3 = 271733878;
      this.h4 = -1009589776;
      // Fresh buffers are needed because writeDigest leaves both fields null.
      this.block = new byte[64];
      this.schedule = new int[80];
   }

   /**
    * Each source byte is read before its output byte is written, so src and dst may be the same
    * array. Saving i and j lets later calls continue the same keystream.
    */
   private final void rc4Process(byte[] src, int src_off, byte[] dst, int dst_off, int len) {
      int i, j;
      i = this.rc4I;
      j = this.rc4J;

      for(int k = 0; k < len; ++k) {
         i = i + 1 & 255;
         j = j + this.rc4State[i] & 255;
         int tmp = this.rc4State[i];
         this.rc4State[i] = this.rc4State[j];
         this.rc4State[j] = (byte)tmp;
         // The sum of two signed entries is masked so that it forms a valid index.
         tmp = this.rc4State[this.rc4State[i] + this.rc4State[j] & 255];
         dst[dst_off + k] = (byte)(src[src_off + k] ^ tmp);
      }

      this.rc4I = i;
      this.rc4J = j;
   }

   private final void rc4Crypt(byte[] data, int offset, int len) {
      // The same XOR serves for both encryption and decryption.
      this.rc4Process(data, offset, data, offset, len);
   }

   /**
    * Completes a partly filled block first, hashes full 64-byte blocks straight from the input,
    * then stores the remainder. Example: with nothing pending, 70 bytes hash one block and leave 6
    * buffered.
    */
   private final void updateDigest(byte[] data, int offset, int len) {
      if(this.bufferLength > 0) {
         int copyAmount = 64 - this.bufferLength;
         if(len >= copyAmount) {
            System.arraycopy(data, offset, this.block, this.bufferLength, copyAmount);
            this.processBlock(this.block, 0);
            this.bufferLength = 0;
            offset += copyAmount;
            len -= copyAmount;
         }
      }

      while(len >= 64) {
         this.processBlock(data, offset);
         offset += 64;
         len -= 64;
      }

      // When pending bytes exist and the input cannot complete the block, the input is simply
      // appended.
      System.arraycopy(data, offset, this.block, this.bufferLength, len);
      this.bufferLength += len;
   }

   private final byte[] finishDigest() {
      byte[] result = new byte[20];
      writeDigest(result, 0);
      return result;
   }

   private final void writeDigest(byte[] dst, int dstoff) {
      byte[] block = this.block;
      if(block != null) {
         long index;
         byte padByte;
         int i = this.bufferLength;
         // Total message length in bits: byteCount is already in bits, and i << 3 converts the
         // pending bytes.
         index = this.byteCount + (long)(i << 3);
         padByte = -128;

         block[i++] = padByte;
         // With 56 or more pending bytes the 64-bit length no longer fits, so an extra padded
         // block is hashed first.
         if(i > 56) {
            while(i < 64) {
               block[i++] = 0;
            }
            this.processBlock(block, 0);
            i = 0;
         }

         for(; i < 56; ++i) {
            block[i] = 0;
         }

         writeInt(block, 56, (int)(index >> 32));
         writeInt(block, 60, (int)index);
         this.processBlock(block, 0);
         // With block null, a later call only re-emits h0..h4 and does not pad again.
         this.block = null;
         this.schedule = null;
      }

      writeInt(dst, dstoff, this.h0);
      writeInt(dst, dstoff + 4, this.h1);
      writeInt(dst, dstoff + 8, this.h2);
      writeInt(dst, dstoff + 12, this.h3);
      writeInt(dst, dstoff + 16, this.h4);
   }

   private static void writeInt(byte[] data, int offset, int value) {
      data[offset] = (byte)(value >>> 24);
      data[offset + 1] = (byte)(value >>> 16);
      data[offset + 2] = (byte)(value >>> 8);
      data[offset + 3] = (byte)value;
   }

   private static int readInt(byte[] data, int offset) {
      return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
   }

   /**
    * Sets up only the cipher state; keys stays untouched and nothing is displayed.
    */
   public SplashScreen() {
      super();
      this.version = 2;
      this.rc4State = new byte[256];
   }

   /**
    * Fills keys, loads the image and shows the canvas full screen; startThread must then be called
    * to run the countdown and hand over to Main.
    */
   public SplashScreen(MIDlet midlet) {
      super();
      keys[0] = -550509346;
      keys[1] = 1404745030;
      keys[2] = -455181692;
      keys[3] = -455181692;
      keys[4] = 907528957;
      keys[5] = 597883591;
      keys[6] = 9651870;
      keys[7] = -443521108;
      keys[8] = -152727449;
      keys[9] = -1162525122;
      keys[10] = -1349614272;
      keys[11] = -2059355787;
      keys[12] = 1233489734;
      keys[13] = -1824575917;
      keys[14] = -1907203125;
      keys[15] = 1182046568;
      keys[16] = 1455028957;
      keys[17] = 1888375395;
      keys[18] = -455181692;
      keys[19] = 2003865170;
      this.version = 2;
      this.rc4State = new byte[256];
      this.frameDelay = 50;
      this.timeout = 2000L;
      this.elapsed = 0L;
      SplashScreen.midlet = midlet;
      this.loadSplashImage();
      this.setFullScreenMode(true);
      Display.getDisplay(midlet).setCurrent(this);
   }

   public static Displayable getOtherDisplayable() {
      // Returns the current displayable unless it is null or a SplashScreen.
      return Display.getDisplay(midlet).getCurrent() == null?null:(Display.getDisplay(midlet).getCurrent() instanceof SplashScreen?null:Display.getDisplay(midlet).getCurrent());
   }

   public final void startThread() {
      (new Thread(this)).start();
   }

   public final void run() {
      while(this.elapsed <= this.timeout) {
         if(this.isShown()) {
            long start = System.currentTimeMillis();
            this.advanceKey();
            this.repaint();
            this.serviceRepaints();
            // This local shadows the field and holds the time taken to draw the frame.
            int elapsed = (int)(System.currentTimeMillis() - start);
            if(elapsed < this.frameDelay) {
               try {
                  Thread.sleep((long)(this.frameDelay - elapsed));
               } catch (Exception e) {
               }

               // Only the sleep time is added when a frame finishes early. Example: a 20 ms frame
               // adds 30, while a frame of 50 ms or more adds a flat 50.
               this.elapsed += (long)(this.frameDelay - elapsed);
            } else {
               this.elapsed += (long)this.frameDelay;
            }
         }
      }

      this.cleanup();

      try {
         // Exceptions thrown while starting Main are swallowed.
         this.launchMain();
      } catch (Exception e) {
      }

   }

   private final void cleanup() {
   }

   private final void loadSplashImage() {
      try {
         // decryptStream returns null on failure, so data.length then throws; the catch prints the
         // trace and ends the MIDlet.
         byte[] data = this.decryptStream(decodeString("").getClass().getResourceAsStream(decodeString("0mlnnwj\u007fh({kh")));
         this.splashImage = Image.createImage(data, 0, data.length);
      } catch (Exception e) {
         e.printStackTrace();
         midlet.notifyDestroyed();
      }

   }

   /**
    * Replaces keys[keyIndex] with the code of the first character that decodeString returns for a
    * one-character string of the entry's low 16 bits, which amounts to that value minus one,
    * wrapped to 16 bits. keyIndex keeps growing, but calls past index 19 change nothing.
    */
   private final void advanceKey() {
      int keyToRemove;
      if(this.keyIndex < keys.length) {
         keyToRemove = this.keyIndex;
         keys[this.keyIndex] = decodeString("" + (char)keys[keyToRemove]).charAt(0);
      }

      ++this.keyIndex;
   }

   public final void launchMain() throws Exception {
      ((Main)midlet).initOnce();
      ((Main)midlet).startOnce();
   }

   /**
    * Reads the whole stream, then builds a 16-byte key from the first 8 bytes of each of two
    * decoded strings. Any failure, including a null stream, yields null.
    */
   public final byte[] decryptStream(InputStream in) {
      byte[] bytes = new byte[1024];
      int dataLen = -1;

      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();

         while(true) {
            dataLen = in.read(bytes);
            if(dataLen <= 0) {
               break;
            }

            out.write(bytes, 0, dataLen);
         }

         byte[] bytes2 = new byte[16];
         System.arraycopy(decodeString("nimkxk\u0080i").getBytes(), 0, bytes2, 0, 8);
         System.arraycopy(decodeString("iaqh7bpc").getBytes(), 0, bytes2, 8, 8);
         return this.unwrapPayload(bytes2, out.toByteArray());
      } catch (Exception e) {
      }

      return null;
   }

   protected final void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.setColor(16777215);
      if(this.splashImage != null) {
         // Anchor 3 combines horizontal and vertical centering, so the image is centered on the
         // screen.
         g.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
      }

   }

   /**
    * Subtracts one from each character and then XORs it with its position. Example: 'd' (100) at
    * position 2 becomes 99 ^ 2 = 97, which is 'a'.
    */
   public static String decodeString(String str) {
      char[] chars = new char[str.length()];
      str.getChars(0, str.length(), chars, 0);
      char n = 0;

      for(int num = 0; num < chars.length; ++num) {
         chars[num] = (char)(chars[num] - 1 ^ n++);
      }

      return new String(chars);
   }
}
