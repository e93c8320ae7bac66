/*
 * Drives the scroller screen through the shared Phone harness and checks it by key presses, screen
 * pixels and fields read or set by name. open() starts the harness and opens the scroller once, so
 * every test works on the same running screen. The three ordered tests build on each other: the
 * first leaves the text as "Enter Scrolltext! A", which the second measures, and the third widens
 * the canvas and then sets it back to 176 and reopens. The two unordered tests read the font
 * tables and the colour helpers directly.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScrollerTest {
    @BeforeAll
    static void open() {
        Phone.start();
        Phone.open(Phone.SCROLLER, 8);
    }

    @Test
    @Order(1)
    void theTextScrollsAsLitDotsAndKeysSwitchInvertAndEditIt() throws Exception {
        assertEquals("Enter Scrolltext!", Phone.get("editText"));
        int columns = (int) Phone.get("cellsPerRow");
        // The buffer holds a screen's width of blank columns on each side of the text, and the
        // text is measured in upper case.
        assertEquals(2 * columns + (int) Phone.call("measureText", "ENTER SCROLLTEXT!"), bits().length);
        int offset = (int) Phone.get("scrollOffset");
        // At offset 0, where the scroll starts and wraps, only the blank columns before the text show.
        Phone.waitFor(() -> count(Phone.screen(), colour()) > 0, "lit dots");
        assertTrue(count(Phone.screen(), 0x111111) > 0, "unlit dots");
        Phone.frames(5);
        // Five frames must move the offset, which shows the text is scrolling.
        assertNotEquals(offset, Phone.get("scrollOffset"));

        // Key 1 flips the display mode slot between 0 and 1, so pressing it twice brings it back.
        Phone.press('1');
        assertEquals(1, Phone.option("displayModeSlot"));
        Phone.press('1');
        assertEquals(0, Phone.option("displayModeSlot"));
        Phone.press('3');
        assertTrue((boolean) Phone.get("invertFlag"));
        // While inverted, no pixel has the unlit-dot colour.
        assertEquals(0, count(Phone.screen(), 0x111111), "unlit dots hidden");

        // Each pair is a key and the screenState it must open. Every panel but state 3 is left
        // with the right soft key and then FIRE. State 3 stays open, so RIGHT, DOWN and FIRE then
        // add " A" to the text.
        int[][] panels = {{Phone.LEFT, 4}, {Phone.UP, 6}, {'7', 5}, {Phone.FIRE, 3}};
        for (int[] panel : panels) {
            Phone.press(panel[0]);
            assertEquals(panel[1], Phone.get("screenState"));
            if (panel[1] != 3) {
                Phone.press(Phone.RIGHT_SOFT);
                Phone.press(Phone.FIRE);
            }
        }
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("Enter Scrolltext! A", Phone.get("editText"));
        // Opening with create set to false passes only if the edit has already written record 1 of
        // store "ds".
        RecordStore store = RecordStore.openRecordStore("ds", false);
        assertEquals("Enter Scrolltext! A", new String(store.getRecord(1)));
        store.closeRecordStore();

        Phone.exitGame();
        assertNull(Phone.get("charData"), "exit drops the font");
        // The flag is cleared before reopening, so a true value afterwards can only come from the
        // saved setting.
        Phone.set("invertFlag", false);
        Phone.open(Phone.SCROLLER, 8);
        assertEquals("Enter Scrolltext! A", Phone.get("editText"));
        assertTrue((boolean) Phone.get("invertFlag"), "the saved inversion comes back");
        // Turns inversion off again so that later tests start uninverted.
        Phone.press('3');
    }

    @Test
    @Order(2)
    void speedColourAndSizeChangeAtOnceWithinBoundsAndAreSavedOrRestored() {
        Phone.press(Phone.LEFT);
        // Holding LEFT for more frames than needed shows that speed stops at 25 rather than going
        // lower.
        Phone.hold(Phone.LEFT, 45);
        assertEquals(25, Phone.get("speed"));
        Phone.press(Phone.FIRE);
        assertEquals(25, Phone.option("scrollerSpeedSlot"));
        Phone.press(Phone.RIGHT);
        // Holding RIGHT for 90 frames stops at 100, which is the ceiling.
        Phone.hold(Phone.RIGHT, 90);
        assertEquals(100, Phone.get("speed"));
        // Cancelling restores the speed last saved with FIRE (25), not the 100 that was shown.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(25, Phone.get("speed"));
        Phone.press(Phone.FIRE);

        Phone.press('9');
        Phone.hold('9', 10);
        int colour = (int) Phone.get("colorIndex");
        assertTrue(colour > 0);
        // The dots take the new colour while the panel is still open, before FIRE saves it.
        Phone.waitFor(() -> count(Phone.screen(), colour()) > 0, "dots in the new colour");
        Phone.press(Phone.FIRE);
        assertEquals(colour, Phone.option("scrollerColorSlot"));

        int columns = (int) Phone.get("cellsPerRow");
        Phone.press(Phone.DOWN);
        Phone.hold(Phone.DOWN, 30);
        // The largest dot size reached is one below maxDotSize. The column count is the 176-pixel
        // width divided by it; for example, size 8 gives 22 columns. The buffer is rebuilt at once
        // with the new padding.
        int max = (int) Phone.get("maxDotSize") - 1;
        assertEquals(max, Phone.get("dotSize"));
        assertEquals(176 / max, Phone.get("cellsPerRow"));
        assertEquals(2 * (176 / max) + (int) Phone.call("measureText", "ENTER SCROLLTEXT! A"), bits().length);
        // Cancelling restores the earlier size and the column count that goes with it.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(columns, Phone.get("cellsPerRow"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.hold(Phone.UP, 30);
        assertEquals(Phone.get("minDotSize"), Phone.get("dotSize"));
        Phone.press(Phone.FIRE);
        assertEquals(Phone.get("minDotSize"), Phone.option("scrollerSizeSlot"));
        // After FIRE saves the smallest size, no menu is left active.
        assertFalse((boolean) Phone.get("active"));
    }

    /** On a screen wide enough for a rainbow of over 128 colours, a colour from 128 up comes back after a cancel and a restart. */
    @Test
    @Order(3)
    void aSavedColourFrom128UpComesBack() {
        Phone.exitGame();
        // At 320 pixels wide the rainbow has enough entries for holding RIGHT to reach an index of
        // 128 or more.
        Phone.call("setCanvasWidth", 320);
        Phone.open(Phone.SCROLLER, 8);
        Phone.press('7');
        Phone.hold(Phone.RIGHT, 150);
        int colour = (int) Phone.get("colorIndex");
        assertTrue(colour >= 128, "colour " + colour);
        Phone.press(Phone.FIRE);
        Phone.press('7');
        // The index moves away from the saved value, so the cancel must restore it.
        Phone.hold(Phone.LEFT, 5);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(colour, Phone.get("colorIndex"), "cancel restores the saved colour");
        Phone.exitGame();
        Phone.open(Phone.SCROLLER, 8);
        assertEquals(colour, Phone.get("colorIndex"), "the saved colour comes back");
        // Width 176 is put back and the game reopened, so the following tests see the usual
        // layout.
        Phone.call("setCanvasWidth", 176);
        Phone.exitGame();
        Phone.open(Phone.SCROLLER, 8);
    }

    /** A glyph's columns then one blank, three blanks for a character the font lacks, a screen of blanks each side. */
    @Test
    void theBufferHoldsGlyphColumnsGapsAndPadding() {
        int columns = (int) Phone.get("cellsPerRow");
        byte[] index = (byte[]) Phone.get("columnOffsets");
        byte[] font = (byte[]) Phone.get("charData");
        String alphabet = (String) Phone.get("alphabet");
        int h = alphabet.indexOf('H'), i = alphabet.indexOf('I');
        // columnOffsets holds each glyph's first column in charData, and a glyph's width is the
        // next offset minus its own. The mask with 255 reads the bytes as unsigned, so offsets up
        // to 255 work.
        int hWidth = (index[h + 1] & 255) - (index[h] & 255), iWidth = (index[i + 1] & 255) - (index[i] & 255);
        assertEquals(hWidth + 1 + iWidth + 1, Phone.call("measureText", "HI"));
        // '?' has no glyph here, so it takes three blank columns.
        assertEquals(hWidth + 1 + 3 + iWidth + 1, Phone.call("measureText", "H?I"));
        byte[] buffer = (byte[]) Phone.call("buildScrollBuffer", " h?i ");
        assertEquals(2 * columns + hWidth + iWidth + 5, buffer.length);
        byte[] expected = new byte[buffer.length];
        System.arraycopy(font, index[h] & 255, expected, columns, hWidth);
        System.arraycopy(font, index[i] & 255, expected, columns + hWidth + 4, iWidth);
        assertArrayEquals(expected, buffer);
        // Text made only of spaces yields no buffer at all.
        assertNull(Phone.call("buildScrollBuffer", "  "));
    }

    /** makeRainbow walks red, yellow, green, cyan, blue, magenta at full strength; makeGradient steps linearly short of its end. */
    @Test
    void rainbowsAndGradientsGiveTheirColours() {
        int[] rainbow = (int[]) Phone.call("makeRainbow", 12);
        assertEquals(12, rainbow.length);
        assertEquals(0xFF0000, rainbow[0]);
        assertEquals(0xFFFF00, rainbow[2]);
        for (int c : rainbow) {
            // Each entry has a channel at full strength. For blue the test accepts 254, which
            // allows for rounding.
            assertTrue((c >> 16) == 255 || (c >> 8 & 255) == 255 || (c & 255) >= 254, Integer.toHexString(c));
        }
        // With 12 entries over six hues, each hue is two steps apart: 0 is red, 2 yellow, 4 green
        // and 8 blue.
        assertTrue((rainbow[4] >> 8 & 255) == 255 && (rainbow[4] >> 16) < 16, "green a third of the way");
        assertTrue((rainbow[8] & 255) == 255 && (rainbow[8] >> 8 & 255) < 16, "blue two thirds of the way");
        // Each step adds a quarter of 255, truncated: 63 (0x3F), 127 (0x7F) and 191 (0xBF). The
        // last entry is one step short of the end colour.
        assertArrayEquals(new int[]{0, 0x3F0000, 0x7F0000, 0xBF0000}, (int[]) Phone.call("makeGradient", 4, 0, 0xFF0000));
        // A count of -2 still gives two entries, halfway per step from white towards black.
        assertArrayEquals(new int[]{0xFFFFFF, 0x7F7F7F}, (int[]) Phone.call("makeGradient", -2, 0xFFFFFF, 0));
        int[] ramp = (int[]) Phone.call("makeGradient", 100, 0xFF0000, 0xFFFFFF);
        assertEquals(100, ramp.length);
        // The hundredth entry is close to white but not equal to it.
        assertTrue(ramp[99] > 0xFFF0F0 && ramp[99] < 0xFFFFFF);
    }

    private static int colour() {
        // The colour in use is the rainbow entry at colorIndex.
        return ((int[]) Phone.get("rainbow"))[(int) Phone.get("colorIndex")];
    }

    private static byte[] bits() {
        return (byte[]) Phone.get("scrollBits");
    }

    private static int count(int[] screen, int rgb) {
        // The top byte is masked off, so only RGB is compared.
        return (int) Arrays.stream(screen).filter(p -> (p & 0xFFFFFF) == rgb).count();
    }
}
