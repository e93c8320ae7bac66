import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

/**
 * Builds the resource archive that ImageArchive reads: r (entries back to back) and r.o (their
 * big-endian int end offsets). Pictures are plain placeholders of the sizes the layout needs;
 * the strings come from strings.txt, one a line; the tables are computed or listed here.
 * Run from the project root: java archive/MakeArchive.java src/main/resources
 */
public class MakeArchive {
    static final List<byte[]> entries = new ArrayList<>();
    static final String SCROLLER_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.!:";
    /** Scroller glyphs, 7 rows each, '#' lit. */
    static final String[] SCROLLER_GLYPHS = {
        ".###.|#...#|#...#|#####|#...#|#...#|#...#", "####.|#...#|#...#|####.|#...#|#...#|####.",
        ".###.|#...#|#....|#....|#....|#...#|.###.", "####.|#...#|#...#|#...#|#...#|#...#|####.",
        "#####|#....|#....|####.|#....|#....|#####", "#####|#....|#....|####.|#....|#....|#....",
        ".###.|#...#|#....|#.###|#...#|#...#|.###.", "#...#|#...#|#...#|#####|#...#|#...#|#...#",
        "###|.#.|.#.|.#.|.#.|.#.|###", "..###|...#.|...#.|...#.|...#.|#..#.|.##..",
        "#...#|#..#.|#.#..|##...|#.#..|#..#.|#...#", "#....|#....|#....|#....|#....|#....|#####",
        "#...#|##.##|#.#.#|#.#.#|#...#|#...#|#...#", "#...#|#...#|##..#|#.#.#|#..##|#...#|#...#",
        ".###.|#...#|#...#|#...#|#...#|#...#|.###.", "####.|#...#|#...#|####.|#....|#....|#....",
        ".###.|#...#|#...#|#...#|#.#.#|#..#.|.##.#", "####.|#...#|#...#|####.|#.#..|#..#.|#...#",
        ".####|#....|#....|.###.|....#|....#|####.", "#####|..#..|..#..|..#..|..#..|..#..|..#..",
        "#...#|#...#|#...#|#...#|#...#|#...#|.###.", "#...#|#...#|#...#|#...#|#...#|.#.#.|..#..",
        "#...#|#...#|#...#|#.#.#|#.#.#|#.#.#|.#.#.", "#...#|#...#|.#.#.|..#..|.#.#.|#...#|#...#",
        "#...#|#...#|.#.#.|..#..|..#..|..#..|..#..", "#####|....#|...#.|..#..|.#...|#....|#####",
        ".###.|#...#|#..##|#.#.#|##..#|#...#|.###.", "..#..|.##..|..#..|..#..|..#..|..#..|.###.",
        ".###.|#...#|....#|...#.|..#..|.#...|#####", "#####|...#.|..#..|...#.|....#|#...#|.###.",
        "...#.|..##.|.#.#.|#..#.|#####|...#.|...#.", "#####|#....|####.|....#|....#|#...#|.###.",
        "..##.|.#...|#....|####.|#...#|#...#|.###.", "#####|....#|...#.|..#..|.#...|.#...|.#...",
        ".###.|#...#|#...#|.###.|#...#|#...#|.###.", ".###.|#...#|#...#|.####|....#|...#.|.##..",
        ".|.|.|.|.|.|#", "#|#|#|#|#|.|#", ".|#|#|.|#|#|.",
    };
    /** Morse code of each character in the order of Main's charMap: space, A..Z, 9..0, '.', '!', ':'. */
    static final String[] MORSE = {
        "", ".-", "-...", "-.-.", "-..", ".", "..-.", "--.", "....", "..", ".---", "-.-", ".-..", "--", "-.",
        "---", ".--.", "--.-", ".-.", "...", "-", "..-", "...-", ".--", "-..-", "-.--", "--..",
        "----.", "---..", "--...", "-....", ".....", "....-", "...--", "..---", ".----", "-----",
        ".-.-.-", "-.-.--", "---...",
    };

    public static void main(String[] args) throws Exception {
        Path out = Paths.get(args.length > 0 ? args[0] : "src/main/resources");
        for (int i = 0; i < 3; i++) {
            add(blocks(176, 208, i * 0.33f)); // 0..2 backgrounds
        }
        add(digits()); // 3
        add(blocks(120, 56, 0.6f)); // 4 logo
        add(png(bar(176, 20, 0x606060, 0x202020))); // 5 upper menu panel
        add(png(bar(176, 20, 0x202020, 0x606060))); // 6 lower menu panel
        add(png(bar(8, 8, 0x404040, 0x404040))); // 7 tile repeated across the menu
        add(png(bar(40, 8, 0xEEAD12, 0xEEAD12))); // 8 strip sliding across it
        fontStrip(); // 9, 10
        add(png(cells(32, 32, new String[]{"9X9", "PAIR", "TILE", "", "12", "DOTS", "NONE", "HAND", "SOS", "NOTE",
                "LED", "CODE", "TINT", "EXIT", "DATE", ""}, true))); // 11 menu icons
        add(png(cells(32, 10, new String[]{"SUDOKU", "MEMORY", "PUZZLE", "", "CLOCK", "", "", "", "MORSE", "NOTES",
                "LED", "CODE", "", "EXIT", "", ""}, false))); // 12 captions
        add(png(spinner(24, 32))); // 13 small frames
        add(png(frame(36, 0xEEAD12))); // 14 cursor frame
        add(png(frame(32, 0xFFFFFF))); // 15 frame around a picture
        for (int k = 0; k < 20; k++) {
            add(png(dot(k))); // 16 centre cap, 17..35 dots for the hands
        }
        byte[] sine = new byte[360];
        for (int i = 0; i < 360; i++) {
            sine[i] = (byte) Math.round(127 * Math.sin(Math.toRadians(i)));
        }
        add(sine); // 36
        add(Files.readString(Paths.get("archive", "strings.txt")).getBytes(StandardCharsets.UTF_8)); // 37
        add(scrollerFont()); // 38
        add(morse()); // 39
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream offsets = new DataOutputStream(Files.newOutputStream(out.resolve("r.o")));
        for (byte[] e : entries) {
            data.write(e);
            offsets.writeInt(data.size());
        }
        offsets.close();
        Files.write(out.resolve("r"), data.toByteArray());
    }

    static void add(byte[] entry) {
        entries.add(entry);
    }

    static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static BufferedImage argb(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    /** A palette PNG of 8 x 8 coloured blocks, hue across and brightness down. */
    static byte[] blocks(int w, int h, float hue) throws Exception {
        byte[] r = new byte[64], g = new byte[64], b = new byte[64];
        for (int i = 0; i < 64; i++) {
            int rgb = Color.HSBtoRGB(hue + (i % 8) / 24f, 0.7f, 0.35f + (i / 8) * 0.09f);
            r[i] = (byte) (rgb >> 16);
            g[i] = (byte) (rgb >> 8);
            b[i] = (byte) rgb;
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 64, r, g, b));
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.getRaster().setSample(x, y, 0, x * 8 / w + y * 8 / h * 8);
            }
        }
        return png(image);
    }

    /**
     * The sudoku digits: 10 cells of 12 x 14 in one row, value v in cell v + 1. An MPNG whose two
     * frames replace the palette (PLTE data and CRC): frame 1 blinking (also the candidates in the picker), frame 2 wrong.
     */
    static byte[] digits() throws Exception {
        int[] ink = {0x000000, 0x0070FF, 0xFF0000};
        BufferedImage text = argb(120, 14);
        Graphics2D g = text.createGraphics();
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 13));
        for (int v = 1; v <= 9; v++) {
            g.drawString("" + v, v * 12 + 2, 12);
        }
        IndexColorModel model = new IndexColorModel(8, 2, new byte[]{0, 0}, new byte[]{0, 0}, new byte[]{0, 0},
                new byte[]{0, -1});
        BufferedImage image = new BufferedImage(120, 14, BufferedImage.TYPE_BYTE_INDEXED, model);
        for (int y = 0; y < 14; y++) {
            for (int x = 0; x < 120; x++) {
                image.getRaster().setSample(x, y, 0, text.getRGB(x, y) >>> 24 > 127 ? 1 : 0);
            }
        }
        byte[] base = png(image);
        int plte = indexOf(base, "PLTE") + 4;
        int length = (base[plte - 8] & 255) << 24 | (base[plte - 7] & 255) << 16 | (base[plte - 6] & 255) << 8 | base[plte - 5] & 255;
        ByteArrayOutputStream mpng = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(mpng);
        d.writeBytes("MPNG");
        d.writeInt(2);
        d.writeInt(length + 4);
        d.writeInt(plte);
        d.writeInt(base.length);
        d.write(base);
        for (int f = 1; f <= 2; f++) {
            byte[] chunk = new byte[4 + length];
            System.arraycopy("PLTE".getBytes(), 0, chunk, 0, 4);
            chunk[7] = (byte) (ink[f] >> 16);
            chunk[8] = (byte) (ink[f] >> 8);
            chunk[9] = (byte) ink[f];
            CRC32 crc = new CRC32();
            crc.update(chunk);
            d.write(chunk, 4, length);
            d.writeInt((int) crc.getValue());
        }
        return mpng.toByteArray();
    }

    static int indexOf(byte[] data, String tag) {
        for (int i = 0; ; i++) {
            if (new String(data, i, 4, StandardCharsets.ISO_8859_1).equals(tag)) {
                return i;
            }
        }
    }

    static BufferedImage bar(int w, int h, int top, int bottom) {
        BufferedImage image = argb(w, h);
        for (int y = 0; y < h; y++) {
            Color c = mix(top, bottom, h < 2 ? 0 : y / (float) (h - 1));
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, c.getRGB());
            }
        }
        return image;
    }

    static Color mix(int a, int b, float t) {
        Color ca = new Color(a), cb = new Color(b);
        return new Color(Math.round(ca.getRed() + (cb.getRed() - ca.getRed()) * t),
                Math.round(ca.getGreen() + (cb.getGreen() - ca.getGreen()) * t),
                Math.round(ca.getBlue() + (cb.getBlue() - ca.getBlue()) * t));
    }

    /** Font strip (9), glyphs '!' to 'Z' side by side, and their offsets (10), 59 big-endian shorts. */
    static void fontStrip() throws Exception {
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 10);
        FontMetrics metrics = argb(1, 1).createGraphics().getFontMetrics(font);
        int[] offsets = new int[59];
        for (int i = 0; i < 58; i++) {
            offsets[i + 1] = offsets[i] + metrics.charWidth((char) ('!' + i)) + 1;
        }
        BufferedImage image = argb(offsets[58], metrics.getAscent() + metrics.getDescent());
        Graphics2D g = image.createGraphics();
        g.setFont(font);
        g.setColor(Color.WHITE);
        for (int i = 0; i < 58; i++) {
            g.drawString("" + (char) ('!' + i), offsets[i], metrics.getAscent());
        }
        add(png(image));
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(table);
        for (int offset : offsets) {
            d.writeShort(offset);
        }
        add(table.toByteArray());
    }

    /** A 4 x 4 sheet of w x h cells, each with its caption; icons get a coloured square behind it. */
    static BufferedImage cells(int w, int h, String[] captions, boolean icons) {
        BufferedImage image = argb(w * 4, h * 4);
        Graphics2D g = image.createGraphics();
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 7));
        for (int i = 0; i < 16; i++) {
            int x = i % 4 * w, y = i / 4 * h;
            if (icons) {
                g.setColor(Color.getHSBColor(i / 16f, 0.6f, 0.8f));
                g.fillRect(x + 2, y + 2, w - 4, h - 4);
            }
            g.setColor(Color.WHITE);
            FontMetrics m = g.getFontMetrics();
            g.drawString(captions[i], x + (w - m.stringWidth(captions[i])) / 2, y + (h + m.getAscent()) / 2 - 1);
        }
        return image;
    }

    /** Small frames of the loading animation: a dot going round, one position a frame. */
    static BufferedImage spinner(int w, int h) {
        BufferedImage image = argb(w * 4, h * 4);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < 16; i++) {
            double a = Math.PI / 2 * i;
            int cx = i % 4 * w + w / 2 + (int) (6 * Math.cos(a)), cy = i / 4 * h + h / 2 + (int) (6 * Math.sin(a));
            g.setColor(Color.WHITE);
            g.fillOval(cx - 3, cy - 3, 6, 6);
        }
        return image;
    }

    static BufferedImage frame(int size, int rgb) {
        BufferedImage image = argb(size, size);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.setStroke(new BasicStroke(2));
        g.drawRect(1, 1, size - 2, size - 2);
        return image;
    }

    /** Clock pictures: k 0 is the centre cap, the others dots of three sizes and six colours. */
    static BufferedImage dot(int k) {
        int[] colours = {0x000000, 0xFFFFFF, 0xE00000, 0x2040E0, 0x606060, 0xEEAD12, 0x20A040};
        int d = k == 0 ? 9 : 3 + (k - 1) % 3 * 2;
        BufferedImage image = argb(d, d);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(k == 0 ? 0xE00000 : colours[(k - 1) / 3]));
        g.fillOval(0, 0, d, d);
        return image;
    }

    /** Alphabet length, alphabet, length + 1 column offsets, then one byte a column (bit n lights row n). */
    static byte[] scrollerFont() {
        ByteArrayOutputStream columns = new ByteArrayOutputStream();
        byte[] offsets = new byte[SCROLLER_GLYPHS.length + 1];
        for (int i = 0; i < SCROLLER_GLYPHS.length; i++) {
            String[] rows = SCROLLER_GLYPHS[i].split("\\|");
            for (int x = 0; x < rows[0].length(); x++) {
                int column = 0;
                for (int y = 0; y < 7; y++) {
                    column |= rows[y].charAt(x) == '#' ? 1 << y : 0;
                }
                columns.write(column);
            }
            offsets[i + 1] = (byte) columns.size();
        }
        ByteArrayOutputStream font = new ByteArrayOutputStream();
        font.write(SCROLLER_ALPHABET.length());
        font.writeBytes(SCROLLER_ALPHABET.getBytes(StandardCharsets.US_ASCII));
        font.writeBytes(offsets);
        font.writeBytes(columns.toByteArray());
        return font.toByteArray();
    }

    /**
     * For each character, a count and that many bytes: bit 1 on or off, bit 0 three units or one.
     * Signals are parted by one unit off and a letter ends with three off; a space adds four more,
     * so words are seven units apart. A last, empty entry stands for characters the table lacks.
     */
    static byte[] morse() {
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        for (String code : MORSE) {
            ByteArrayOutputStream units = new ByteArrayOutputStream();
            for (int i = 0; i < code.length(); i++) {
                units.write(code.charAt(i) == '.' ? 2 : 3);
                units.write(i < code.length() - 1 ? 0 : 1);
            }
            if (code.isEmpty()) {
                units.write(1);
                units.write(0);
            }
            table.write(units.size());
            table.writeBytes(units.toByteArray());
        }
        table.write(0);
        return table.toByteArray();
    }
}
