/*
 * Serves numbered entries from one packed resource "/r", using an index read from "/r.o" that
 * holds big-endian cumulative end offsets, so entry i spans from offsets[i-1] (or 0) up to
 * offsets[i]. getBytes streams one entry straight from the pack, while setCacheRange loads a
 * contiguous run of entries into a static cache that getImage, getFrameCount and getFrame copy
 * from whenever the index falls inside that run. Entries that start with "MPNG" hold a base image
 * plus per-frame byte patches; any other entry is decoded whole as an image. Each public method
 * first compares a static guard field with an entry of SplashScreen.keys and returns an empty
 * result on a mismatch, so those entries must already hold the matching values.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ImageArchive {
   /**
    * Cumulative end offsets; stays null when the index resource yields no bytes.
    */
   private int[] offsets;
   public static int keyGuard8;
   public static int keyGuard9;
   public static int keyGuard10;
   public static int keyGuard11;
   public static int keyGuard12;
   public static int keyGuard13;
   /**
    * Bytes of entries cacheStart through cacheEnd inclusive; its first byte sits at the pack
    * offset where entry cacheStart begins. It is static, so every instance shares it.
    */
   private static byte[] cache;
   /**
    * Shared 1024-byte scratch buffer that readResource uses both for skipping and for copying.
    */
   private static byte[] buffer;
   private static int cacheStart;
   private static int cacheEnd;

   public ImageArchive() {
      try {
         // Only the first 1024 bytes are read, so the index holds at most 256 four-byte entries.
         byte[] bytes = this.readResource("/r.o", 0, 1024);
         if(bytes != null) {
            // Each entry takes four bytes; any trailing bytes short of a full group are dropped by
            // the shift.
            int numFiles = bytes.length >> 2;
            int bytePos = 0;
            this.offsets = new int[numFiles];

            for(int i = 0; i < numFiles; ++i) {
               this.offsets[i] = (bytes[bytePos++] & 255) << 24;
               this.offsets[i] |= (bytes[bytePos++] & 255) << 16;
               this.offsets[i] |= (bytes[bytePos++] & 255) << 8;
               this.offsets[i] |= bytes[bytePos++] & 255;
            }
         }
      } catch (IOException e) {
      }

      System.gc();
   }

   /**
    * Opens the resource afresh on each call, consumes offset bytes through the shared buffer to
    * reach the start position, then copies up to length bytes into the result. Returns null when
    * the guard check fails.
    */
   private byte[] readResource(String name, int offset, int length) throws IOException {
      if (keyGuard10 != (SplashScreen.keys[10])) return null;
      InputStream stream = this.getClass().getResourceAsStream(name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      if(offset > 0) {
         int bytesToSkip = offset;
         // The stream is positioned only by reading from it, so skipping happens in buffer-sized
         // reads.
         while(bytesToSkip > 0) {
            int readLen = buffer.length;
            if(bytesToSkip < buffer.length) {
               readLen = bytesToSkip;
            }

            int bytesRead = stream.read(buffer, 0, readLen);
            bytesToSkip -= bytesRead;
         }
      }

      int bytesRemaining = length;
      while(bytesRemaining > 0) {
         int readLen = buffer.length;
         if(bytesRemaining < buffer.length) {
            readLen = bytesRemaining;
         }

         int bytesRead = stream.read(buffer, 0, readLen);
         // Stopping at end of stream gives a shorter result instead of continuing to request
         // bytes.
         if(bytesRead <= 0) {
            break;
         }

         out.write(buffer, 0, bytesRead);
         bytesRemaining -= bytesRead;
      }

      stream.close();
      return out.toByteArray();
   }

   public Image getImage(int index) {
      if (keyGuard11 != (SplashScreen.keys[11])) return null;
      // Uses the cached copy only when a cache is loaded and index lies within
      // cacheStart..cacheEnd; otherwise it reads the entry from the pack.
      byte[] array = cache != null && index >= cacheStart && index <= cacheEnd ? this.getCachedBytes(index) : this.getBytes(index);
      Image image = null;
      if(array != null) {
         try {
            // MPNG layout: bytes 4-7 frame count, 8-11 frame size, 12-15 patch offset, 16-19 base
            // image length, then the base image from byte 20, followed by the frame patches. Any
            // decode error is swallowed and null is returned.
            if((new String(array, 0, 4)).equals("MPNG")) {
               int imgOffset = 20;
               // For an MPNG entry only the base image is decoded here; no frame patch is applied.
               int imgLen = readIntAt(array, 16);
               image = Image.createImage(array, imgOffset, imgLen);
            } else {
               image = Image.createImage(array, 0, array.length);
            }
         } catch (Exception e) {
         }
      }

      return image;
   }

   public int getFrameCount(int index) {
      if (keyGuard11 != (SplashScreen.keys[11])) return 0;
      // An unreadable or non-MPNG entry counts as a single frame.
      int frameCount = 1;
      byte[] array = cache != null && index >= cacheStart && index <= cacheEnd ? this.getCachedBytes(index) : this.getBytes(index);
      if(array != null && (new String(array, 0, 4)).equals("MPNG")) {
         frameCount = readIntAt(array, 4);
         array = null;
      }

      return frameCount;
   }

   public Image getFrame(int index, int frameIndex) {
      if (keyGuard13 != (SplashScreen.keys[13])) return null;
      byte[] data = cache != null && index >= cacheStart && index <= cacheEnd ? this.getCachedBytes(index) : this.getBytes(index);
      Image image = null;
      if(data != null) {
         if((new String(data, 0, 4)).equals("MPNG")) {
            int frameCount = readIntAt(data, 4);
            int frameSize = readIntAt(data, 8);
            int frameOffset = readIntAt(data, 12);
            int headerSize = readIntAt(data, 16);
            // A fresh copy of the base image is made on each call, so patches never accumulate
            // across calls or alter the source bytes.
            byte[] baseImage = new byte[headerSize];
            System.arraycopy(data, 20, baseImage, 0, baseImage.length);
            // frameIndex is 1-based here: 0 becomes -1 and, like any out-of-range value, yields
            // the unpatched base image. Example: headerSize 500, frameSize 100, frameIndex 2
            // copies data[620..719] into baseImage at frameOffset.
            --frameIndex;
            // Patch the selected frame's bytes into the base image
            if(frameCount > 0 && frameIndex > -1 && frameIndex < frameCount) {
               System.arraycopy(data, 20 + headerSize + frameIndex * frameSize, baseImage, frameOffset, frameSize);
            }

            image = Image.createImage(baseImage, 0, baseImage.length);
         } else {
            image = Image.createImage(data, 0, data.length);
         }
      }

      return image;
   }

   public byte[] getBytes(int index) {
      if (keyGuard13 != (SplashScreen.keys[13])) return null;
      byte[] data = null;
      // An index at or past the end of the table returns null.
      if(index < this.offsets.length) {
         int offset = index == 0 ? 0 : this.offsets[index - 1];
         // Example: offsets {120, 300} gives index 1 a read of 180 bytes starting at offset 120.
         int length = index == 0 ? this.offsets[index] : this.offsets[index] - this.offsets[index - 1];

         try {
            data = this.readResource("/r", offset, length);
         } catch (IOException e) {
            return null;
         }
      }

      return data;
   }

   private byte[] getCachedBytes(int index) {
      if (keyGuard10 != (SplashScreen.keys[10])) return null;
      int offset = index == 0 ? 0 : this.offsets[index - 1];
      // Pack offset of the cache's first byte, subtracted so that pack offsets map to cache
      // positions.
      int cacheOffsetStart = cacheStart == 0 ? 0 : this.offsets[cacheStart - 1];
      int length = index == 0 ? this.offsets[index] : this.offsets[index] - this.offsets[index - 1];
      byte[] data = new byte[length];
      // Example: offsets {120, 300, 450} with cacheStart 1 copies entry 2 from cache position 300
      // - 120 = 180, for 150 bytes.
      System.arraycopy(cache, offset - cacheOffsetStart, data, 0, data.length);
      return data;
   }

   public void clearCache() {
      if (keyGuard8 != (SplashScreen.keys[8])) return;
      // After this, reads go back to the pack even though cacheStart and cacheEnd keep their
      // values.
      cache = null;
   }

   /**
    * Loads the entries cacheStart through cacheEnd with a single read. Example: offsets {120, 300,
    * 450}, range 1..2 gives lo 120 and hi 450 - 120 = 330 bytes. The range fields are updated even
    * when the read fails; cache is then null and lookups fall back to getBytes.
    */
   public void setCacheRange(int cacheStartIndex, int cacheEndIndex) {
      if (keyGuard10 != (SplashScreen.keys[10])) return;
      if(cacheStartIndex < this.offsets.length) {
         cacheStart = cacheStartIndex;
         cacheEnd = cacheEndIndex;
         int lo = cacheStart == 0 ? 0 : this.offsets[cacheStart - 1];
         int hi = cacheEnd == 0 ? this.offsets[cacheStart] : this.offsets[cacheEnd] - lo;

         try {
            cache = this.readResource("/r", lo, hi);
         } catch (IOException e) {
            cache = null;
         }
      }

   }

   private static int readIntAt(byte[] data, int offset) {
      if (keyGuard9 != (SplashScreen.keys[9])) return 0;
      // Big-endian 32-bit value; returns 0 instead when the guard check fails.
      return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
   }

   static {
      // Each guard must equal its matching SplashScreen.keys entry at call time for the guarded
      // methods to do their work.
      keyGuard8 = 36966;
      keyGuard9 = 17981;
      keyGuard10 = 34111;
      keyGuard11 = 47476;
      keyGuard12 = 36677;
      keyGuard13 = 11858;
      cache = null;
      buffer = new byte[1024];
   }
}
