/*
 * Uses the notepad on the emulated phone through key presses and reflection. Three ordered tests
 * run first. The first covers multi-tap typing, input modes and the caret on wrapped lines. The
 * second covers the underline setting and saving to record store "dd". The third covers the code
 * that locks the notes and the deletion of notes and code. These ordered tests build on one
 * another: the text saved in the second test is what the code guards in the third. Two unordered
 * tests then call wrapText and getCurrentLine directly.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NotepadTest {
    @BeforeAll
    static void open() {
        Phone.start();
        Phone.open(Phone.NOTEPAD, 12);
    }

    @Test
    @Order(1)
    void keysTypeByMultiTapStarCyclesTheModeAndTheCaretMovesAndDeletes() {
        assertEquals("Notepad:", text());
        for (int i = 0; i < 9; i++) {
            Phone.press(Phone.RIGHT);
        }
        // "Notepad:" has 8 characters, so nine RIGHT presses leave the caret at 8, because the
        // caret stops at the end of the text.
        assertEquals(8, caret());
        Phone.press('2');
        Phone.press('2');
        Phone.press('3');
        // Two quick presses of '2' cycle a to b. Pressing '3', a different key, commits the b and
        // starts d.
        assertEquals("Notepad:bd", text());
        Phone.sleep(1100);
        Phone.frames(2);
        // After more than a second the same key starts a new character instead of cycling the last
        // one.
        Phone.press('3');
        assertEquals("Notepad:bdd", text());
        Phone.press('*');
        // '*' opens screen state 20.
        assertEquals(20, Phone.get("screenState"));
        Phone.press('2');
        Phone.press('*');
        Phone.press('2');
        Phone.press('2');
        Phone.press('*');
        // These presses add A and then one 2 for each press of '2' in the later mode. The final
        // '*' returns inputMode to 0.
        assertEquals("Notepad:bddA22", text());
        assertEquals(0, Phone.get("inputMode"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("Notepad:bddA2", text());
        // The caret was at 14 (the end of the text); LEFT moves it to 13, and RIGHT_SOFT deletes
        // one character before it, ending at 12.
        assertEquals(12, caret());

        String words = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen";
        Phone.set("cachedText", words + words + words + words);
        // layoutText is called directly so that lines reflects the text that was set by
        // reflection.
        Phone.call("layoutText");
        String[] lines = (String[]) Phone.get("lines");
        assertTrue(lines.length > (int) Phone.get("visibleLineCount"), "the text wraps into more lines than fit");
        Phone.set("caretIndex", 0);
        Phone.press(Phone.DOWN);
        // DOWN from 0 moves the caret to the start of the next line, at index lines[0].length().
        assertEquals(lines[0].length(), caret());
        Phone.press(Phone.UP);
        assertEquals(0, caret());
        for (int i = 0; i < lines.length; i++) {
            Phone.press(Phone.DOWN);
        }
        int line = (int) Phone.call("getCurrentLine");
        int first = (int) Phone.get("firstVisibleLine");
        // After a DOWN press for every line, the view has scrolled, and the caret's line is still
        // inside the visible window.
        assertTrue(first > 0 && line < first + (int) Phone.get("visibleLineCount"), "the caret's line stays in view");
    }

    @Test
    @Order(2)
    void theMenuUnderlinesAndExitSavesTheTextWhichComesBack() throws Exception {
        Phone.set("cachedText", "Saved notes");
        Phone.menu(2);
        // The third menu row turns underlining on, stores 1 in its option byte, and changes that
        // row's first entry to 66.
        assertTrue((boolean) Phone.get("showUnderline"));
        assertEquals(1, Phone.option("underlineSlot"));
        assertEquals(66, ((int[][]) Phone.get("menuItems"))[2][0]);
        Phone.exitGame();
        RecordStore store = RecordStore.openRecordStore("dd", false);
        // Exiting writes the text as record 1 of store "dd".
        assertEquals("Saved notes", new String(store.getRecord(1)));
        store.closeRecordStore();
        // The flag is cleared by hand before reopening, so only the saved option can set it again.
        Phone.set("showUnderline", false);
        Phone.open(Phone.NOTEPAD, 12);
        assertEquals("Saved notes", text());
        assertTrue((boolean) Phone.get("showUnderline"), "the saved underline comes back");
        Phone.menu(2);
        assertFalse((boolean) Phone.get("showUnderline"));
    }

    @Test
    @Order(3)
    void aCodeLocksTheNotesUntilItIsEnteredAndDeleteRemovesNotesAndCode() {
        Phone.menu(1);
        // The second menu row opens code entry, screen state 18.
        assertEquals(18, Phone.get("screenState"));
        for (char c : "1234".toCharArray()) {
            Phone.press(c);
        }
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.option("codeHighSlot"));
        // The code is stored across two bytes: 4 * 256 + 210 = 1234. The low byte is signed, so &
        // 255 is needed.
        assertEquals(210, Phone.option("codeLowSlot") & 255);
        Phone.exitGame();
        Phone.open(Phone.NOTEPAD, 12);
        assertEquals(18, Phone.get("screenState"));
        // On reopening, the notes stay hidden until the code is entered.
        assertEquals("", text());
        for (char c : "1111".toCharArray()) {
            Phone.press(c);
        }
        Phone.press(Phone.FIRE);
        // A wrong code shows nothing and stays in numeric entry.
        assertEquals("", text());
        assertTrue((boolean) Phone.get("isNumericEntry"));
        Phone.press(Phone.POUND);
        assertEquals(22, Phone.get("screenState"));
        Phone.press(Phone.FIRE);
        // On screen 22 reached from the lock, FIRE without moving goes back to the main menu.
        Phone.waitForScene(3);

        Phone.open(Phone.NOTEPAD, 12);
        for (char c : "1234".toCharArray()) {
            Phone.press(c);
        }
        Phone.press(Phone.FIRE);
        assertFalse((boolean) Phone.get("isNumericEntry"));
        assertEquals("Saved notes", text());
        Phone.menu(3);
        assertEquals(22, Phone.get("screenState"));
        Phone.press(Phone.UP);
        // UP and then FIRE on screen 22 delete the notes and the code, bringing back the starting
        // text.
        Phone.press(Phone.FIRE);
        assertEquals("Notepad:", text());
        assertEquals(0, Phone.get("savedCode"));
        assertEquals(0, Phone.option("codeHighSlot") | Phone.option("codeLowSlot"));
        // readRecord gives null once the "dd" record is gone.
        assertNull(Phone.call("readRecord", "dd"));
    }

    /** wrapText breaks at spaces, cuts a word longer than the line and breaks at newlines. */
    @Test
    void wrapTextBreaksAtSpacesCutsLongWordsAndBreaksAtNewlines() {
        // Each line keeps its trailing space, so "aaa " fits a width of six characters.
        assertArrayEquals(new String[]{"aaa ", "bbb ", "ccc"}, wrap("aaa bbb ccc", "aaa bb"));
        assertArrayEquals(new String[]{"abcd", "efgh", "ij"}, wrap("abcdefghij", "abcd"));
        assertArrayEquals(new String[]{"ab", "cd"}, wrap("ab\ncd", "abcdef"));
    }

    /** The caret's line is the first that ends after the caret; past the end it is the line count. */
    @Test
    void theCaretLineIsTheFirstEndingAfterTheCaret() {
        BehindSplash.instance.pauseApp();
        Object[] saved = {Phone.get("lineEnds"), Phone.get("caretIndex"), Phone.get("firstVisibleLine")};
        Phone.set("lineEnds", new int[]{3, 5});
        Phone.set("firstVisibleLine", 0);
        int[][] caretLine = {{0, 0}, {2, 0}, {3, 1}, {4, 1}, {5, 2}};
        for (int[] c : caretLine) {
            Phone.set("caretIndex", c[0]);
            assertEquals(c[1], Phone.call("getCurrentLine"), "caret " + c[0]);
        }
        // The real fields are restored so that the running notepad is left as it was.
        Phone.set("lineEnds", saved[0]);
        Phone.set("caretIndex", saved[1]);
        Phone.set("firstVisibleLine", saved[2]);
        Phone.canvas().showNotify();
    }

    private static String[] wrap(String text, String fitting) {
        int width = 1;
        for (char c : fitting.toCharArray()) {
            // Each character's width in font 1 is added; the extra 1 makes a line exactly as wide
            // as fitting, so its characters just fit.
            width += (int) Phone.call("getStringWidth", 1, "" + c);
        }
        return (String[]) Phone.call("wrapText", text, width);
    }

    private static String text() {
        return (String) Phone.get("cachedText");
    }

    private static int caret() {
        return (int) Phone.get("caretIndex");
    }
}
