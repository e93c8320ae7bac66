/*
 * Plays the sliding puzzle, which is opened once after its size option byte is set to 9, a value
 * out of range. The ordered test runs first. It checks that the size is clamped to 7, that the
 * tiles are shuffled, that a tile slides into the blank, and that holding '*' shows the whole
 * picture. Two unordered tests follow: one checks that no tile slides past an edge, and one checks
 * that the menu reshuffles and sets a size from 3 to 6. The blank's index is emptyCol + emptyRow *
 * boardSize, and the blank holds the highest tile number.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PuzzleTest {
    @BeforeAll
    static void open() {
        Phone.start();
        ((byte[]) Phone.get("optionBytes"))[(int) Phone.get("puzzleSizeSlot")] = 9;
        Phone.open(Phone.PUZZLE, 6);
    }

    @Test
    @Order(1)
    void thePictureIsCutIntoTheSavedSizeClampedShuffledWithOneBlankAndTilesSlide() {
        assertEquals(7, Phone.get("boardSize"));
        assertEquals(7, Phone.option("puzzleSizeSlot"));
        // Rows are the screen height divided by the tile width: 208 / (176 / 7) = 208 / 25 = 8.
        assertEquals(208 / (176 / 7), Phone.get("rows"));
        byte[] tiles = tiles();
        boolean[] seen = new boolean[tiles.length];
        for (byte tile : tiles) {
            // The array has one slot per tile, so marking every value seen shows the tiles are a
            // permutation.
            seen[tile] = true;
        }
        for (boolean s : seen) {
            assertTrue(s);
        }
        assertEquals(tiles.length - 1, tiles[blank()]);

        if ((int) Phone.get("emptyRow") == (int) Phone.get("rows") - 1) {
            // On the bottom row there is nothing below the blank, so DOWN first moves the blank up
            // a row.
            Phone.press(Phone.DOWN);
        }
        int at = blank();
        byte below = tiles[at + 7];
        Phone.press(Phone.UP);
        // UP moves the tile below into the blank; with 7 columns, "below" is index at + 7.
        assertEquals(below, tiles[at]);
        assertEquals(at + 7, blank());

        // The key is pressed without a release, and the whole picture is shown only while '*' is
        // held.
        Phone.canvas().keyPressed('*');
        Phone.frames(2);
        assertTrue((boolean) Phone.get("showAll"));
        int[] screen = Phone.screen();
        Image picture = (Image) Phone.get("boardImage");
        int size = (int) Phone.get("tileSize"), left = (176 - 7 * size - 12) >> 1;
        int top = (208 - (int) Phone.get("rows") * size - 12) >> 1;
        int[] rgb = new int[1];
        for (int i = 0; i < 3; i++) {
            // Each sample lies 5 and 7 pixels into the tile at column i + 1 and row i + 2.
            // Removing 2 pixels of gap for each column and row before it gives the same point in
            // the picture.
            int x = (i + 1) * (size + 2) + 5, y = (i + 2) * (size + 2) + 7;
            picture.getRGB(rgb, 0, 1, x - (i + 1) * 2, y - (i + 2) * 2, 1, 1);
            assertEquals(rgb[0] & 0xFFFFFF, Phone.pixel(screen, left + x, top + y), "the picture in order");
        }
        Phone.canvas().keyReleased('*');
        Phone.frames(2);
        assertFalse((boolean) Phone.get("showAll"));
    }

    @Test
    void noTileSlidesPastAnEdge() {
        int[][] moves = {{Phone.UP, 1}, {Phone.DOWN, 1}, {Phone.LEFT, 0}, {Phone.RIGHT, 0}};
        for (int[] move : moves) {
            int before;
            do {
                before = blank();
                // The key is pressed until the blank stops moving, that is, until it reaches the
                // edge.
                Phone.press(move[0]);
            } while (blank() != before);
            byte[] tiles = tiles().clone();
            Phone.press(move[0]);
            assertArrayEquals(tiles, tiles());
            // UP pushes the blank to the last row and DOWN to row 0; LEFT pushes it to the last
            // column and RIGHT to column 0.
            int edge = move[0] == Phone.UP ? (int) Phone.get("rows") - 1
                    : move[0] == Phone.LEFT ? (int) Phone.get("boardSize") - 1 : 0;
            assertEquals(edge, Phone.get(move[1] == 1 ? "emptyRow" : "emptyCol"));
        }
    }

    @Test
    void theMenuReshufflesSetsTheSizeWithinThreeToSixOrCancelsAndExits() {
        // The second menu row reshuffles and closes the menu.
        Phone.menu(1);
        assertFalse((boolean) Phone.get("active"));
        Phone.menu(2);
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.LEFT);
        }
        // Five LEFT presses from 7 go down to 3 and stay there; progress reads 0 at 3 and 100 at
        // 6.
        assertEquals(3, Phone.get("boardSize"));
        assertEquals(0, Phone.get("progress"));
        Phone.press(Phone.RIGHT_SOFT);
        // RIGHT_SOFT drops the change and reloads the saved size.
        assertEquals(Phone.option("puzzleSizeSlot"), Phone.get("boardSize"));
        Phone.menu(2);
        for (int i = 0; i < 8; i++) {
            Phone.press(i < 4 ? Phone.LEFT : Phone.RIGHT);
        }
        // Four LEFT presses reach 3, and four RIGHT presses would give 7, which is held at 6.
        assertEquals(6, Phone.get("boardSize"));
        assertEquals(100, Phone.get("progress"));
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.option("puzzleSizeSlot"));
        // FIRE saves 6 and deals a new board of 6 columns times rows tiles.
        assertEquals(6 * (int) Phone.get("rows"), tiles().length);
        Phone.menu(0);
        assertFalse((boolean) Phone.get("active"));
        Phone.exitGame();
        Phone.open(Phone.PUZZLE, 6);
    }

    private static byte[] tiles() {
        return (byte[]) Phone.get("boardTiles");
    }

    private static int blank() {
        return (int) Phone.get("emptyCol") + (int) Phone.get("emptyRow") * (int) Phone.get("boardSize");
    }
}
