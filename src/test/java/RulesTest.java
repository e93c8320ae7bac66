/*
 * Calls helpers of Main, ImageArchive and SplashScreen directly and compares their results. Only
 * the program's start is needed, and no game has to be opened. The tests cover line splitting, the
 * string table's range, time and number padding, archive entries and their cache, and
 * decryptStream on damaged or missing input.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Rules that the jobs rest on, called directly. */
class RulesTest {
    @BeforeAll
    static void start() {
        Phone.start();
    }

    @Test
    void splitLinesKeepsInnerEmptyPiecesButNoTrailingOne() {
        // Empty pieces inside the text are kept, but a trailing separator adds no empty last
        // piece, and empty input gives no pieces.
        assertArrayEquals(new String[]{"a", "", "b"}, (String[]) Phone.call("splitLines", "a\n\nb\n", '\n'));
        assertArrayEquals(new String[]{"abc"}, (String[]) Phone.call("splitLines", "abc", '\n'));
        assertArrayEquals(new String[0], (String[]) Phone.call("splitLines", "", '\n'));
    }

    @Test
    void getStringAnswersIdsZeroTo73Only() {
        String[] strings = (String[]) Phone.get("strings");
        // The table has 74 entries; ids below 0 or above 73 give null.
        assertEquals(74, strings.length);
        assertEquals(strings[0], Phone.call("getString", 0));
        assertEquals("LOST!", Phone.call("getString", 73));
        assertNull(Phone.call("getString", -1));
        assertNull(Phone.call("getString", 74));
    }

    @Test
    void formatTimeGivesMinutesAndSecondsOfTwoDigits() {
        // 125 s is 2 min 5 s. 6000 s is 100 minutes, and only the last two digits, "00", are kept.
        assertEquals("02:05", Phone.call("formatTime", 125L));
        assertEquals("00:00", Phone.call("formatTime", 6000L));
        assertEquals("007", Phone.call("padNumber", 7, 3));
        // padNumber keeps only the last digits when the number is too long: 1234 with width 2
        // gives "34".
        assertEquals("34", Phone.call("padNumber", 1234, 2));
    }

    @Test
    void archiveEntriesEndAtItsOffsetsAndTheCacheHoldsItsRange() throws Exception {
        ImageArchive archive = new ImageArchive();
        byte[] sine = archive.getBytes(36);
        assertEquals(360, sine.length);
        // Entry 36 holds 360 bytes with the value 127 at index 90. Entry 40 gives null both as
        // bytes and as an image.
        assertEquals(127, sine[90]);
        assertNull(archive.getBytes(40));
        assertNull(archive.getImage(40));
        assertEquals(1, archive.getFrameCount(0));
        assertEquals(2, archive.getFrameCount(3));

        Method cached = ImageArchive.class.getDeclaredMethod("getCachedBytes", int.class);
        cached.setAccessible(true);
        // Every entry in the cached range 16..35 gives the same bytes from the cache as from a
        // direct read.
        archive.setCacheRange(16, 35);
        for (int i = 16; i <= 35; i++) {
            assertArrayEquals(archive.getBytes(i), (byte[]) cached.invoke(archive, i), "entry " + i);
        }
        assertNotNull(archive.getImage(35));
        archive.setCacheRange(41, 45);
        // After the range moves to 41..45, getCachedBytes still gives the right bytes for entry
        // 20.
        assertArrayEquals(archive.getBytes(20), (byte[]) cached.invoke(archive, 20));
        archive.clearCache();
    }

    @Test
    void decryptStreamGivesNullForDamagedData() {
        SplashScreen splash = new SplashScreen();
        byte[] data = new byte[100];
        data[0] = 2;
        // A 100-byte stream starting with 2, ten zero bytes, and a null stream each give null, not
        // an exception.
        assertNull(splash.decryptStream(new ByteArrayInputStream(data)));
        assertNull(splash.decryptStream(new ByteArrayInputStream(new byte[10])));
        assertNull(splash.decryptStream(null));
    }
}
