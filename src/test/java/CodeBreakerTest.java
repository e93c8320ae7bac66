/*
 * Plays the code-breaker scene through boardCells. Bytes 0 to 2 hold the secret code, and guess
 * row r takes bytes 4r to 4r+3: three colours, then a hint byte with two bits per column, column c
 * at bits 2c. codePhase is 0 before a game, 1 in play and 2 once it is won or lost. Tests may
 * start from any phase, because startPlay first picks the new game item from the menu.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CodeBreakerTest {
    @BeforeAll
    static void open() {
        Phone.start();
        Phone.open(Phone.CODE, 13);
    }

    @Test
    void fireDrawsACodeGuessesGetHintsARightRowWinsAndFourWrongOnesLose() {
        if ((int) Phone.get("codePhase") != 0) {
            Phone.menu(1);
        }
        java.util.Set<String> previews = new java.util.HashSet<>();
        // Before FIRE the code cycles as a preview, so 30 frames must show more than one code.
        for (int i = 0; i < 30; i++) {
            Phone.frames(1);
            byte[] b = board();
            previews.add(b[0] + "," + b[1] + "," + b[2]);
        }
        assertTrue(previews.size() > 1, "the preview changes");
        startPlay();
        byte[] board = board();
        assertEquals(1, Phone.get("guessRow"));
        assertNotEquals(board[0], board[1]);
        assertNotEquals(board[1], board[2]);
        assertNotEquals(board[0], board[2]);
        // The column cursor wraps: left from 0 gives 2, and right from 2 gives 0.
        Phone.press(Phone.LEFT);
        assertEquals(2, Phone.get("selectedCol"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.get("selectedCol"));
        // Two UPs from an empty cell give colour 1, and two DOWNs from 1 give 5, so colours wrap.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(1, board[4]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(5, board[4]);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.get("guessRow"), "a row with an empty column is not taken");

        int absent = absent();
        // A missing first colour and the code's own last two give hints 0, 2, 2, set at bits 2 and
        // 4.
        guess(absent, board[1], board[2]);
        assertEquals(2, Phone.get("guessRow"));
        assertEquals(2 << 2 | 2 << 4, board[7]);
        // Guessing the code itself wins, and the header then lies in 54..57.
        guess(board[0], board[1], board[2]);
        assertEquals(2, Phone.get("codePhase"));
        assertTrue((int) Phone.get("headerId") >= 54 && (int) Phone.get("headerId") <= 57);

        Phone.press(Phone.FIRE);
        assertEquals(72, Phone.get("headerId"));
        startPlay();
        // Four rows holding none of the code's colours use up the board and lose, and the panel
        // stays active.
        for (int row = 1; row <= 4; row++) {
            assertEquals(1, Phone.get("codePhase"));
            guess(absent(), absent(), absent());
        }
        assertEquals(2, Phone.get("codePhase"));
        assertEquals(73, Phone.get("headerId"));
        assertTrue((boolean) Phone.get("active"));
    }

    /** Each column's hint: 2 right colour in place, 1 the colour elsewhere in the code, 0 none. */
    @Test
    void hintsCountExactColoursThenColoursAnywhereInTheCode() {
        // The code is overwritten after the start so that the hints can be worked out by hand.
        startPlay();
        byte[] board = board();
        board[0] = 0;
        board[1] = 1;
        board[2] = 2;
        // Code 0,1,2 against guess 0,2,5 gives exact, elsewhere and none, so 2 | 1<<2 = 6.
        guess(0, 2, 5);
        assertEquals(2 | 1 << 2, board[7]);
        // Against 1,1,1 each column is judged alone: column 1 is exact, and the other two 1s still
        // count as elsewhere.
        guess(1, 1, 1);
        assertEquals(1 | 2 << 2 | 1 << 4, board[11]);
        guess(3, 4, 5);
        assertEquals(0, board[15]);
    }

    @Test
    void theMenuContinuesToPlayOrToThePanelStartsAnewAndExits() {
        startPlay();
        // From play, item 0 continues and closes the panel; from the ready screen it keeps screen
        // 23 with the panel open.
        Phone.menu(0);
        assertFalse((boolean) Phone.get("active"));
        Phone.menu(1);
        assertEquals(0, Phone.get("codePhase"));
        assertEquals(23, Phone.get("screenState"));
        Phone.menu(0);
        assertEquals(23, Phone.get("screenState"));
        assertTrue((boolean) Phone.get("active"));
        // Exits and reopens so that later tests find the scene as @BeforeAll left it.
        Phone.exitGame();
        Phone.open(Phone.CODE, 13);
    }

    private static void startPlay() {
        if ((int) Phone.get("codePhase") != 0) {
            Phone.menu(1);
        }
        assertEquals(72, Phone.get("headerId"));
        assertEquals(23, Phone.get("screenState"));
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.get("codePhase"));
        assertFalse((boolean) Phone.get("active"));
    }

    /** A colour that the code lacks. */
    private static int absent() {
        // The code's three colours are distinct, so the search ends at colour 3 or below.
        for (int c = 0; ; c++) {
            if (c != board()[0] && c != board()[1] && c != board()[2]) {
                return c;
            }
        }
    }

    /** Enters a row colour by colour (up from an empty cell gives colour 0) and submits it. */
    private static void guess(int... colours) {
        // Assumes the row's cells start empty, so UP pressed colour + 1 times lands on that
        // colour.
        for (int column = 0; column < 3; column++) {
            while ((int) Phone.get("selectedCol") != column) {
                Phone.press(Phone.RIGHT);
            }
            for (int i = 0; i <= colours[column]; i++) {
                Phone.press(Phone.UP);
            }
        }
        Phone.press(Phone.FIRE);
    }

    private static byte[] board() {
        return (byte[]) Phone.get("boardCells");
    }
}
