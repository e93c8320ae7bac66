/*
 * Checks the main menu scene, pausing and resuming the MIDlet, the saved options record "opt" and
 * the key masks. All tests share one started game, and those that pause the loop resume it with
 * showNotify before returning.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MainMenuTest {
    @BeforeAll
    static void start() {
        Phone.start();
    }

    @Test
    void cursorStopsAtBothEndsAndFireOpensTheItemsScene() {
        // Scene 3 is the main menu; the cursor stops at 0 on the left and at Phone.EXIT on the
        // right.
        assertEquals(3, Phone.scene());
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.get("mainMenuCursor"));
        for (int i = 1; i <= Phone.EXIT; i++) {
            Phone.press(Phone.RIGHT);
            assertEquals(i, Phone.get("mainMenuCursor"));
        }
        Phone.press(Phone.RIGHT);
        assertEquals(Phone.EXIT, Phone.get("mainMenuCursor"));
        Phone.open(Phone.PUZZLE, 6);
        Phone.exitGame();
        assertEquals(3, Phone.scene());
    }

    @Test
    void pauseStopsTheGameAndASecondStartAppResumesItWithoutTheSplash() {
        Main.GameCanvas canvas = Phone.canvas();
        // While paused, the scene timer stays put across five frames.
        BehindSplash.instance.pauseApp();
        assertFalse(Main.running);
        Phone.frames(2);
        int ticks = (int) Phone.get("sceneTimer");
        Phone.frames(5);
        assertEquals(ticks, Phone.get("sceneTimer"));

        // as the host resumes: a second startApp, and no showNotify
        int[] keys = SplashScreen.keys.clone();
        // Since instance is already set, a second startApp goes to Main's own start, so the splash
        // keys stay unchanged and the same canvas is shown again.
        BehindSplash.instance.startApp();
        Phone.frames(5);
        assertTrue((int) Phone.get("sceneTimer") > ticks);
        assertArrayEquals(keys, SplashScreen.keys);
        assertSame(canvas, Display.getDisplay(BehindSplash.instance).getCurrent());
        int cursor = (int) Phone.get("mainMenuCursor");
        // The press goes toward the side with room, so the cursor must move if keys work again.
        Phone.press(cursor == 0 ? Phone.RIGHT : Phone.LEFT);
        assertNotEquals(cursor, Phone.get("mainMenuCursor"));
    }

    @Test
    void optionsAreSavedInOptAndAWrongRecordGivesZerosWrittenBack() throws Exception {
        // POUND and two DOWNs reach a row whose value RIGHT changes, and FIRE saves it.
        Phone.open(Phone.PUZZLE, 6);
        Phone.press(Phone.POUND);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        int size = (int) Phone.get("boardSize");
        Phone.press(Phone.FIRE);
        Phone.exitGame();
        byte[] opt = record();
        // The record is 23 bytes, one for each option slot.
        assertEquals(23, opt.length);
        assertEquals(size, opt[(int) Phone.get("puzzleSizeSlot")]);

        ((byte[]) Phone.get("optionBytes"))[(int) Phone.get("puzzleSizeSlot")] = 0;
        Phone.call("loadOptions");
        assertArrayEquals(opt, (byte[]) Phone.get("optionBytes"));

        RecordStore store = RecordStore.openRecordStore("opt", true);
        // A 5-byte record is the wrong size, so the options become 23 zeros and the zeros are
        // written back.
        store.setRecord(1, new byte[5], 0, 5);
        store.closeRecordStore();
        Phone.call("loadOptions");
        assertArrayEquals(new byte[23], (byte[]) Phone.get("optionBytes"));
        assertArrayEquals(new byte[23], record());

        // With no store at all the zeros are still written, which creates the store again.
        RecordStore.deleteRecordStore("opt");
        Phone.call("loadOptions");
        assertArrayEquals(new byte[23], record());
    }

    /** keyToAction and the masks that updateKeysArray makes of presses, holds and releases. */
    @Test
    void keysBecomePressHoldAndReleaseMasks() {
        // Pairs of key code and action: digits map to their value plus one, soft keys and -8 get
        // their own actions, and other keys give 0.
        int[][] actions = {{'0', 1}, {'9', 10}, {Canvas.KEY_STAR, 11}, {Canvas.KEY_POUND, 12}, {Phone.UP, 13},
                {Phone.DOWN, 14}, {Phone.LEFT, 15}, {Phone.RIGHT, 16}, {Phone.FIRE, 21}, {Canvas.FIRE, 21},
                {Phone.LEFT_SOFT, 23}, {Phone.RIGHT_SOFT, 24}, {-8, 25}, {'x', 0}};
        for (int[] a : actions) {
            assertEquals(a[1], (short) Phone.call("keyToAction", a[0]), "key " + a[0]);
        }
        Main.GameCanvas canvas = Phone.canvas();
        // Paused, so only these explicit updateKeysArray calls change the masks.
        BehindSplash.instance.pauseApp();
        Phone.frames(2);
        canvas.keyPressed('4');
        Phone.call("updateKeysArray");
        // '4' gives action 5, seen as bit 32. The down mask is set only on the first update after
        // the press, while the held mask lasts until the release.
        assertTrue((boolean) Phone.call("isKeyDown", 32800));
        assertTrue((boolean) Phone.call("isKeyHeld", 32));
        assertFalse((boolean) Phone.call("isKeyDown", 65664));
        Phone.call("updateKeysArray");
        assertFalse((boolean) Phone.call("isKeyDown", 32800));
        assertTrue((boolean) Phone.call("isKeyHeld", 32800));
        canvas.keyReleased('4');
        Phone.call("updateKeysArray");
        assertFalse((boolean) Phone.call("isKeyHeld", 32800));
        canvas.showNotify();
    }

    /**
     * Reads record 1 of "opt", opening the store without creating it.
     */
    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("opt", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }
}
