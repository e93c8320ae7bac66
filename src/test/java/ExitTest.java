/*
 * Moves the menu cursor to the last item and fires it, then waits for the game thread to end. It
 * then checks that the loop was told to stop, that the game is inactive and that the host no
 * longer holds this MIDlet as current.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class ExitTest {
    @Test
    void theLastItemEndsTheGameLoopAndDestroysTheMidlet() {
        Phone.start();
        Thread loop = (Thread) Phone.get("gameThread");
        for (int i = 0; i < Phone.EXIT; i++) {
            Phone.press(Phone.RIGHT);
        }
        // The press and release go straight to the canvas.
        Phone.canvas().keyPressed(Phone.FIRE);
        Phone.canvas().keyReleased(Phone.FIRE);
        Phone.waitFor(() -> !loop.isAlive(), "the game loop to end");
        assertTrue((boolean) Phone.get("stopRequested"));
        assertFalse((boolean) Phone.get("gameActive"));
        assertNotSame(BehindSplash.instance, MIDletBridge.getCurrentMIDlet());
    }
}
