/*
 * Plays the memory game on the emulated phone by pressing keys, and reads or rewrites Main's
 * fields by reflection to check the results. All three tests share one running game that is opened
 * once. The ordered test runs first, and the two without an order run after it. Each card byte
 * keeps its pair id in the low five bits and a state above them, read as `card >> 5`: 0 face down,
 * 1 and 2 the first and second open card, 3 matched.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MemoryTest {
    @BeforeAll
    static void open() {
        Phone.start();
        // Scene 7 is the one Phone.open waits for after choosing the memory item.
        Phone.open(Phone.MEMORY, 7);
    }

    @Test
    @Order(1)
    void aDealOfTenPairsFaceDownThenCardsTurnToTheirColoursAndAFinishedBoardDealsAgain() {
        int dealt = (int) Phone.get("dealIndex");
        // A value under 20 just after opening shows that the cards are dealt over several frames,
        // not all at once.
        assertTrue(dealt < 20, "dealt one a frame");
        Phone.waitFor(() -> (int) Phone.get("memoryPhase") == 1, "the deal");
        byte[] cards = cards();
        int[] count = new int[10];
        for (byte card : cards) {
            assertEquals(0, card >> 5);
            // A pair id outside 0..9 would throw here and fail the test, so this loop also checks
            // the id range.
            count[card & 31]++;
        }
        for (int c : count) {
            assertEquals(2, c);
        }
        int[] cardColors = (int[]) Phone.get("cardColors");
        // cardTurns holds a signed width, from -27 (back shown) to 27 (face shown), matching the
        // 27-pixel cards.
        Phone.waitFor(() -> ((short[]) Phone.get("cardTurns"))[0] == -27, "card 0's turn to its back");
        assertEquals(0xAAAAAA, centre(Phone.screen(), 0));

        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press('8');
        // Column 3 and row 1 make card 3 + 1 * 4 = 7.
        assertEquals(3, (int) (byte) Phone.get("cursorX"));
        assertEquals(1, (int) (byte) Phone.get("cursorY"));
        Phone.press(Phone.FIRE);
        assertEquals(1, cards[7] >> 5);
        short width = ((short[]) Phone.get("cardTurns"))[7];
        // Just after FIRE the width lies strictly between the two ends, so the turn is animated.
        assertTrue(width > -27 && width < 27, "the card is turning");
        Phone.waitFor(() -> ((short[]) Phone.get("cardTurns"))[7] == 27, "the turn");
        assertEquals(cardColors[cards[7] & 31], centre(Phone.screen(), 7));

        // Setting 0x60 gives every card state 3 (matched), so only card 7 and its twin, reset to 0
        // below, are left to find.
        for (int i = 0; i < 20; i++) {
            cards[i] |= 0x60;
        }
        int other = partner(7);
        cards[7] &= 31;
        cards[other] &= 31;
        Phone.set("nextPick", 1);
        Phone.press(Phone.FIRE);
        moveTo(other);
        Phone.press(Phone.FIRE);
        // Matching the last pair moves the game to phase 2, the finished board.
        assertEquals(2, Phone.get("memoryPhase"));
        int hidden = hidden();
        Phone.frames(3);
        // In phase 2 more cards are face down after three frames, so the board keeps turning cards
        // over by itself.
        assertTrue(hidden() > hidden, "the finished board keeps flipping");
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.get("memoryPhase"));
        Phone.waitFor(() -> (int) Phone.get("memoryPhase") == 1, "the next deal");
    }

    @Test
    void aThirdPickSettlesTheOpenPairMatchedOrTurnedBack() {
        Phone.waitFor(() -> (int) Phone.get("memoryPhase") == 1, "the deal");
        // There is only one twin, so stranger is card 1 unless that is the twin, in which case it
        // is card 2.
        int first = 0, twin = partner(0), stranger = twin == 1 ? 2 : 1;
        pick(first);
        pick(stranger);
        pick(twin);
        byte[] cards = cards();
        // The array was fetched once, and the later asserts read it again after more picks, which
        // relies on the game changing it in place.
        assertEquals(0, cards[first] >> 5);
        assertEquals(0, cards[stranger] >> 5);
        // The third pick turns the unmatched pair back to 0 and opens the twin as the first card.
        assertEquals(1, cards[twin] >> 5);
        pick(first);
        assertEquals(2, cards[first] >> 5);
        // next starts at a card other than stranger and steps past first and twin, so it is face
        // down.
        int next = stranger == 1 ? 2 : 1;
        while (next == twin || next == first) {
            next++;
        }
        pick(next);
        // Opening another card settles the open matching pair as matched (3).
        assertEquals(3, cards[first] >> 5);
        assertEquals(3, cards[twin] >> 5);
        assertEquals(1, cards[next] >> 5);
    }

    @Test
    void theMenuContinuesDealsAnewAndExits() {
        Phone.press(Phone.POUND);
        assertTrue((boolean) Phone.get("active"));
        // '#' makes the menu active with title 8; DOWN and FIRE choose its second row, which deals
        // anew at phase 0.
        assertEquals(8, Phone.get("titleId"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse((boolean) Phone.get("active"));
        assertEquals(0, Phone.get("memoryPhase"));
        Phone.press(Phone.POUND);
        Phone.press(Phone.FIRE);
        assertFalse((boolean) Phone.get("active"));
        // Leaving and reopening keeps a running game for any test that runs after this one.
        Phone.exitGame();
        Phone.open(Phone.MEMORY, 7);
    }

    private static byte[] cards() {
        return (byte[]) Phone.get("cards");
    }

    private static int partner(int card) {
        for (int i = 0; i < 20; i++) {
            if (i != card && (cards()[i] & 31) == (cards()[card] & 31)) {
                return i;
            }
        }
        // A valid deal always gives each card a twin, so reaching this line fails the test.
        throw new AssertionError();
    }

    private static int hidden() {
        int n = 0;
        for (byte card : cards()) {
            n += card >> 5 == 0 ? 1 : 0;
        }
        return n;
    }

    private static void pick(int card) {
        moveTo(card);
        Phone.press(Phone.FIRE);
    }

    private static void moveTo(int card) {
        // Column is card % 4 and row is card / 4, for example card 7 is at column 3, row 1. Each
        // press is followed by a fresh read of the cursor.
        while ((byte) Phone.get("cursorX") != card % 4) {
            Phone.press((byte) Phone.get("cursorX") < card % 4 ? Phone.RIGHT : Phone.LEFT);
        }
        while ((byte) Phone.get("cursorY") != card / 4) {
            Phone.press((byte) Phone.get("cursorY") < card / 4 ? Phone.DOWN : Phone.UP);
        }
    }

    /** The colour at the centre of a card on the 4 x 5 grid of 27-pixel cards, 8 apart. */
    private static int centre(int[] screen, int card) {
        // Cards sit 35 pixels apart (27 plus a gap of 8), and 13 reaches the middle of a card. For
        // card 7 this gives x = 22 + 105 + 13 = 140 and y = 20 + 35 + 13 = 68.
        return Phone.pixel(screen, 22 + card % 4 * 35 + 13, 20 + card / 4 * 35 + 13);
    }
}
