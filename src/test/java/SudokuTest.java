/*
 * Plays the sudoku screen through the shared Phone harness, opened once in open(), by reading
 * fields and calling methods by name. A cell byte keeps its value 0 to 8 in the low four bits, and
 * a high nibble of 0xF marks a given cell; getCell layer 0 then reads 15. Tests that swap fields
 * or finish a board put them back or reopen the game, so that the tests after them still find a
 * usable board. find, cell and moveTo locate a cell, read one of its layers and walk the cursor
 * there by arrow presses.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SudokuTest {
    @BeforeAll
    static void open() {
        Phone.start();
        Phone.open(Phone.SUDOKU, 4);
    }

    @Test
    void aNewBoardIsASolvedGridWithItsGivenCellsDrawnInDigits() {
        assertValid((byte[]) Phone.get("boardCells"));
        int[] given = find(true);
        int size = (int) Phone.get("cellSize");
        // The pixel position is the board origin plus the cell's column and row times the cell
        // size.
        int left = (int) Phone.get("boardX") + given[0] * size, top = (int) Phone.get("boardY") + given[1] * size;
        int[] screen = Phone.screen();
        int ink = 0;
        // Stepping two pixels in and stopping before the far edge keeps the grid lines out of the
        // ink count.
        for (int y = top + 2; y < top + size - 1; y++) {
            for (int x = left + 2; x < left + size - 1; x++) {
                int rgb = Phone.pixel(screen, x, y);
                ink += rgb == 0 || rgb == 0x0070FF ? 1 : 0;
            }
        }
        assertTrue(ink > 5, "the digit of a given cell is drawn");
    }

    @Test
    void digitKeysFillEditableCellsZeroRevealsWhileHintsLastAndThePickerEnters() {
        int[] given = find(true), free = find(false);
        moveTo(given);
        Phone.press('5');
        // A given cell ignores digit keys, so its entry layer keeps -16, the value a fresh board
        // holds.
        assertEquals(-16, cell(6, given));
        moveTo(free);
        Phone.press('5');
        // Keys are one-based and stored values are zero-based, so key 5 stores 4.
        assertEquals(4, cell(6, free));
        Phone.press('0');
        assertEquals(-16, cell(6, free));
        Phone.press('0');
        // A second '0' on the cleared cell shows the layer-5 value and uses one hint, leaving 2.
        assertEquals(cell(5, free), cell(6, free));
        assertEquals(2, Phone.get("hintsLeft"));
        Phone.press('0');
        Phone.set("hintsLeft", 0);
        Phone.press('0');
        // With no hints left, '0' on an empty cell leaves it empty.
        assertEquals(-16, cell(6, free));

        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.get("pickerMode"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.get("pickerMode"));
        // The picker entry one right and one down from the start enters the stored value 8.
        assertEquals(8, cell(6, free));
    }

    @Test
    void aCompletedRowIsHighlightedAndACorrectBoardOpensTheTimeDialog() {
        int[] last = find(false);
        byte[] board = (byte[]) Phone.get("board");
        for (int x = 0; x < 9; x++) {
            // Fills every other editable cell in the row with its layer-5 value, so the key for
            // the last cell completes the row.
            if (x != last[0] && cell(0, x, last[1]) != 15) {
                board[x + last[1] * 9] = (byte) cell(5, x, last[1]);
            }
        }
        moveTo(last);
        // The one-based key for a zero-based value is '1' plus that value.
        Phone.press('1' + cell(5, last));
        assertEquals(last[1], Phone.get("hiliteRow"));
        assertTrue((long) Phone.get("hiliteExpiry") > System.currentTimeMillis());
        assertFalse((boolean) Phone.get("active"));

        // Clears the last cell, so the whole board can be filled first and then finished with that
        // cell.
        Phone.press('0');
        for (int i = 0; i < 81; i++) {
            if (i != last[0] + last[1] * 9 && cell(0, i % 9, i / 9) != 15) {
                board[i] = (byte) cell(5, i % 9, i / 9);
            }
        }
        Phone.press('1' + cell(5, last));
        // A finished, correct board opens state 17 with a dialog active and a title id from 54 to
        // 57.
        assertEquals(17, Phone.get("screenState"));
        assertTrue((boolean) Phone.get("active"));
        assertTrue((int) Phone.get("titleId") >= 54 && (int) Phone.get("titleId") <= 57);
        assertTrue((long) Phone.get("elapsedMillis") < 600);

        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.get("screenState"));
        byte[] fresh = new byte[81];
        Arrays.fill(fresh, (byte) -16);
        // FIRE on that dialog returns to state 1 with every entry back to -16.
        assertArrayEquals(fresh, (byte[]) Phone.get("board"));
        // The top menu row is selected before FIRE closes the menu.
        while ((int) Phone.get("selectedMenuRow") > 0) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
        assertFalse((boolean) Phone.get("active"));
    }

    @Test
    void theMenuCyclesTheLevelTogglesMistakesAndExits() {
        int level = Phone.option("sudokuLevelSlot");
        Phone.press(Phone.POUND);
        assertTrue((boolean) Phone.get("active"));
        Phone.press(Phone.DOWN);
        // Two rows down is the level item. Each FIRE moves the level on modulo 3 and deals a new
        // board, and the item's string id is 20 plus the level.
        Phone.press(Phone.DOWN);
        // each level deals a board; the one named EASY gives more cells than the one named HARD
        Map<Object, Integer> given = new HashMap<>();
        for (int n = 1; n <= 3; n++) {
            Phone.press(Phone.FIRE);
            int now = (level + n) % 3;
            assertEquals(now, Phone.option("sudokuLevelSlot"));
            assertEquals(20 + now, ((int[][]) Phone.get("menuItems"))[2][0]);
            int count = 0;
            for (byte cell : (byte[]) Phone.get("boardCells")) {
                // Counts the cells whose high nibble marks them as given.
                count += (cell & 0xF0) == 0xF0 ? 1 : 0;
            }
            given.put(Phone.call("getString", 20 + now), count);
        }
        assertTrue(given.get("EASY") > given.get("HARD"), given.toString());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.option("showMistakesSlot"));
        // The next row toggles the mistakes option; its slot becomes 1 and its string id 49.
        assertEquals(49, ((int[][]) Phone.get("menuItems"))[3][0]);
        assertFalse((boolean) Phone.get("active"));
        Phone.exitGame();
        // Reopening puts the game back in a normal state for the other tests.
        Phone.open(Phone.SUDOKU, 4);
    }

    /** candidatesFor removes what the block, the row and the column hold; none left gives null. */
    @Test
    void candidatesAreTheValuesThatTheBlockRowAndColumnLeave() {
        BehindSplash.instance.pauseApp();
        byte[] cells = ((byte[]) Phone.get("boardCells")).clone();
        byte[] board = (byte[]) Phone.get("board");
        byte[] saved = board.clone();
        // Clearing the high nibbles leaves no given cells, and an empty board then leaves all nine
        // values at (0,0).
        byte[] plain = cells.clone();
        for (int i = 0; i < 81; i++) {
            plain[i] &= 15;
        }
        Arrays.fill(board, (byte) -16);
        Phone.set("boardCells", plain);
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8}, (byte[]) Phone.call("candidatesFor", 0, 0));
        // Cell (1,1) is in the same block as (0,0). Row and column values are set to the next two
        // values modulo 9, so all three differ and exactly six remain.
        plain[1 + 9] |= 0xF0;
        byte inBlock = (byte) (plain[10] & 15), inRow = (byte) ((inBlock + 1) % 9), inColumn = (byte) ((inBlock + 2) % 9);
        board[5] = inRow;
        board[7 * 9] = inColumn;
        byte[] left = (byte[]) Phone.call("candidatesFor", 0, 0);
        assertEquals(6, left.length);
        for (byte taken : new byte[]{inBlock, inRow, inColumn}) {
            assertFalse(contains(left, taken), "value " + taken + " is taken");
        }
        // Row 0, columns 1 to 8, take eight distinct solution values; column 0 then takes the
        // ninth, (0,0)'s own, so no candidate is left.
        for (int x = 1; x < 9; x++) {
            board[x] = (byte) (plain[x] & 15);
        }
        board[7 * 9] = (byte) (plain[0] & 15);
        assertNull(Phone.call("candidatesFor", 0, 0));
        // Restores the cells and board that the test swapped out.
        Phone.set("boardCells", cells);
        System.arraycopy(saved, 0, board, 0, 81);
        Phone.canvas().showNotify();
    }

    /** buildCells reorders the pattern into another valid sudoku and marks given cells symmetrically. */
    @Test
    void newCellsAreValidReorderingsWithMirroredGivens() {
        String first = Arrays.toString((byte[]) Phone.get("boardCells"));
        boolean other = false;
        for (int n = 0; n < 20; n++) {
            byte[] cells = (byte[]) Phone.call("buildCells");
            assertValid(cells);
            for (int i = 0; i < 81; i++) {
                int x = i % 9, y = i / 9;
                // The given marks must match under a half-turn and under a left-right mirror.
                assertEquals(cells[i] & 0xF0, cells[8 - x + (8 - y) * 9] & 0xF0);
                assertEquals(cells[i] & 0xF0, cells[8 - x + y * 9] & 0xF0);
            }
            // Over 20 calls, at least one board has to differ from the current one.
            other |= !Arrays.toString(cells).equals(first);
        }
        assertTrue(other);
    }

    private static void assertValid(byte[] cells) {
        for (int n = 0; n < 9; n++) {
            boolean[] row = new boolean[9], column = new boolean[9], block = new boolean[9];
            for (int i = 0; i < 9; i++) {
                row[cells[i + n * 9] & 15] = true;
                column[cells[n + i * 9] & 15] = true;
                // Block n starts at column n%3*3 and row n/3*3, and i walks its 3×3 cells.
                block[cells[n % 3 * 3 + i % 3 + (n / 3 * 3 + i / 3) * 9] & 15] = true;
            }
            for (int v = 0; v < 9; v++) {
                assertTrue(row[v] && column[v] && block[v], "value " + v + " once in row, column and block " + n);
            }
        }
    }

    private static boolean contains(byte[] values, byte value) {
        for (byte v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    /** A given cell, or an editable one, away from the cursor. */
    private static int[] find(boolean given) {
        // Scans from the last cell backwards and skips index 40, the centre cell.
        for (int i = 80; i >= 0; i--) {
            if ((cell(0, i % 9, i / 9) == 15) == given && i != 40) {
                return new int[]{i % 9, i / 9};
            }
        }
        throw new AssertionError();
    }

    private static int cell(int layer, int[] at) {
        return cell(layer, at[0], at[1]);
    }

    private static int cell(int layer, int x, int y) {
        return (int) Phone.call("getCell", layer, x, y);
    }

    private static void moveTo(int[] at) {
        // Walks the column first and then the row, one arrow press per step, re-reading the cursor
        // each time.
        while ((int) Phone.get("cursorCol") != at[0]) {
            Phone.press((int) Phone.get("cursorCol") < at[0] ? Phone.RIGHT : Phone.LEFT);
        }
        while ((int) Phone.get("cursorRow") != at[1]) {
            Phone.press((int) Phone.get("cursorRow") < at[1] ? Phone.DOWN : Phone.UP);
        }
    }
}
