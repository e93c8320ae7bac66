/*
 * Plays the Morse game: one shared start opens it, then three ordered tests run followed by one
 * unordered test. The first test flashes text as light units. The second edits the text and saves
 * it in record store "dm". The third sets the unit delay, which is kept in an option byte. Later
 * tests depend on earlier ones: the text saved in the second test and the delay kept in the third
 * are checked again after reopening. The last test calls setMorseText directly and compares the on
 * (1) and off (0) units it builds.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MorseTest {
    @BeforeAll
    static void open() {
        Phone.start();
        Phone.open(Phone.MORSE, 11);
    }

    @Test
    @Order(1)
    void itFlashesTheTextInMorseWithATimelineAndStopsAtTheEnd() {
        // This is the text shown on the first open, before any test has saved one.
        assertEquals("Hello. ICQ!", Phone.get("inputText"));
        assertTrue((boolean) Phone.get("active"));
        Phone.press(Phone.FIRE);
        assertTrue((boolean) Phone.get("morsePlaying"));
        boolean white = false, black = false, marker = false;
        // Each Phone.screen call waits a frame, so 30 samples span at least 30 frames of playback.
        for (int i = 0; i < 30; i++) {
            int[] screen = Phone.screen();
            white |= Phone.pixel(screen, 88, 50) == 0xFFFFFF;
            black |= Phone.pixel(screen, 88, 50) == 0;
            for (int x = 3; x < 176; x++) {
                // Any red pixel on row 200 counts as the marker of the current unit on the
                // timeline strip.
                marker |= Phone.pixel(screen, x, 200) == 0xFF0000;
            }
        }
        assertTrue(white && black && marker, "on and off units and the current one on the strip");
        // Pressing '3' during playback stops it.
        Phone.press('3');
        assertFalse((boolean) Phone.get("morsePlaying"));

        Phone.set("inputText", "E");
        Phone.press('1');
        assertTrue((boolean) Phone.get("morsePlaying"));
        // E is one on unit followed by three off units, which form the gap after a letter.
        assertArrayEquals(new byte[]{1, 0, 0, 0}, (byte[]) Phone.get("timingBits"));
        // The wait covers four units of 120 ms plus a margin, and playback ends on its own without
        // a key.
        Phone.sleep(4 * 120 + 100);
        Phone.frames(2);
        assertFalse((boolean) Phone.get("morsePlaying"), "playback stops by itself");
    }

    @Test
    @Order(2)
    void theEditorDeletesAppendsAndPicksThenSavesAndPlaysOrRestores() throws Exception {
        Phone.set("inputText", "SOS!");
        Phone.press(Phone.FIRE);
        // FIRE with nothing playing opens the editor, which is screen state 3.
        assertEquals(3, Phone.get("screenState"));
        Phone.press(Phone.LEFT);
        assertEquals("SOS", Phone.get("inputText"));
        // LEFT deletes the last character, so "!" is gone and the picker index reads 38.
        assertEquals(38, Phone.get("charIndex"));
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        // RIGHT appends the picker's current character, here "." at index 0.
        assertEquals("SOS.", Phone.get("inputText"));
        assertEquals(0, Phone.get("charIndex"));
        Phone.press(Phone.UP);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("SOS.A", Phone.get("inputText"));
        // FIRE leaves the editor, starts playback, and writes the text as record 1 of store "dm".
        assertFalse((boolean) Phone.get("active"));
        assertTrue((boolean) Phone.get("morsePlaying"));
        // Phone starts the emulator with record stores in memory, so the store can be read back
        // within this run.
        RecordStore store = RecordStore.openRecordStore("dm", false);
        assertEquals("SOS.A", new String(store.getRecord(1)));
        store.closeRecordStore();

        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT_SOFT);
        // The character appended by RIGHT is not kept after RIGHT_SOFT, and the screen moves to
        // the menu (state 1).
        assertEquals("SOS.A", Phone.get("inputText"));
        assertEquals(1, Phone.get("screenState"));
        menuRow(1);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.get("screenState"));
        Phone.press(Phone.RIGHT_SOFT);
        menuRow(0);
        Phone.press(Phone.FIRE);
        assertFalse((boolean) Phone.get("active"));
    }

    @Test
    @Order(3)
    void theDelayMovesInEightsWithinItsBoundsAndIsKeptOrRestored() {
        delayPanel();
        Phone.hold(Phone.LEFT, 30);
        // Holding LEFT for 30 frames hits the lower bound 63 and stays there; 63 + 24 * 8 = 255 is
        // the upper bound.
        assertEquals(63, Phone.get("morseDelay"));
        Phone.press(Phone.RIGHT_SOFT);
        // RIGHT_SOFT drops the change and reloads the delay from its option byte.
        assertEquals(Phone.option("morseDelaySlot") & 0xFF, Phone.get("morseDelay"));
        delayPanel();
        Phone.hold(Phone.RIGHT, 30);
        assertEquals(255, Phone.get("morseDelay"));
        Phone.press(Phone.FIRE);
        assertTrue((boolean) Phone.get("morsePlaying"));
        // The option byte is signed, so & 0xFF is needed to read it as 255.
        assertEquals(255, Phone.option("morseDelaySlot") & 0xFF);
        Phone.exitGame();
        Phone.open(Phone.MORSE, 11);
        // The delay and the text saved earlier both come back after reopening.
        assertEquals(255, Phone.get("morseDelay"));
        assertEquals("SOS.A", Phone.get("inputText"));
    }

    /** setMorseText: on and off units from the table, letter and word gaps, unknown characters, empty text. */
    @Test
    void textBecomesUnitsWithGapsBetweenLettersAndWords() {
        // The MIDlet is paused while the method is called directly, and showNotify at the end
        // brings the canvas back.
        BehindSplash.instance.pauseApp();
        int delay = (int) Phone.get("morseDelay");
        Phone.call("setMorseText", "A");
        // "A" is dot then dash: 1, gap 0, three 1s, then the three 0s of a letter gap, which is 8
        // units and 8 × delay ms in all.
        assertArrayEquals(new byte[]{1, 0, 1, 1, 1, 0, 0, 0}, (byte[]) Phone.get("timingBits"));
        assertEquals(8 * delay, Phone.get("totalDuration"));
        Phone.call("setMorseText", "e e");
        // Lower case is treated like upper case, and a space widens the gap to seven off units.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0}, (byte[]) Phone.get("timingBits"));
        Phone.call("setMorseText", "E,E");
        // The comma has no entry, so it adds nothing beyond the letter gap.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 1, 0, 0, 0}, (byte[]) Phone.get("timingBits"));
        Phone.call("setMorseText", " ");
        // A text with no letters leaves the previous units and duration unchanged.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 1, 0, 0, 0}, (byte[]) Phone.get("timingBits"));
        assertEquals(8 * delay, Phone.get("totalDuration"));
        Phone.canvas().showNotify();
    }

    private static void delayPanel() {
        Phone.press(Phone.POUND);
        menuRow(2);
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.get("screenState"));
    }

    private static void menuRow(int row) {
        // The loop moves one row per press and reads the selected row again after each press.
        while ((int) Phone.get("selectedMenuRow") != row) {
            Phone.press((int) Phone.get("selectedMenuRow") < row ? Phone.DOWN : Phone.UP);
        }
    }
}
