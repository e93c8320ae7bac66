/*
 * Checks the clock scene through the Phone harness, which reads and sets its fields by name, calls
 * its methods and presses keys. The scene is opened once for the class and stays open, so each
 * test leaves the panel closed as the next one expects. The painting test runs first so that it
 * still sees the date switched off. Hint and option panels are reached through optionList, and
 * options are read back from their saved slots.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Only the painting test has an order, so it runs before the unordered tests.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClockTest {
    @BeforeAll
    static void open() {
        Phone.start();
        Phone.open(Phone.CLOCK, 5);
    }

    @Test
    @Order(1)
    void anAnalogClockOverThePictureWithTheDateAndHandsAtTheTime() {
        Phone.waitFor(() -> (boolean) Phone.get("clockReady"), "a paint within 600 ms, after which the cap is drawn");
        int minute;
        int[] screen;
        // The minute hand moves a degree every 10 s, so its angle is read on both sides of the screen.
        do {
            minute = (int) Phone.get("minuteAngle");
            screen = Phone.screen();
        } while (minute != (int) Phone.get("minuteAngle"));
        Image picture = (Image) Phone.get("clockPictureImage");
        // The clock centres on (88, 104), the middle of the 176 x 208 screen, where the red cap is
        // drawn over the hands.
        assertEquals(0xE00000, Phone.pixel(screen, 88, 104), "the centre cap");
        assertEquals(rgb(picture, 5, 200), Phone.pixel(screen, 5, 200), "the picture around the clock");
        // This is a point 50 pixels out along the minute hand, with 0 degrees straight up and
        // angles clockwise: at 90 it is (138, 104), at 180 it is (88, 154).
        int x = 88 + (int) Math.round(50 * Math.sin(Math.toRadians(minute)));
        int y = 104 - (int) Math.round(50 * Math.cos(Math.toRadians(minute)));
        assertNotEquals(rgb(picture, x, y), Phone.pixel(screen, x, y), "the minute hand");
        // The first 16 rows, 176 pixels each, are where the date would show; while it is off they
        // hold no pure white pixel.
        assertFalse(Arrays.stream(screen, 0, 176 * 16).anyMatch(p -> (p & 0xFFFFFF) == 0xFFFFFF), "no date");

        // Row 2 of the option list is the date; RIGHT changes it and FIRE saves it.
        optionList(2);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.option("showDateSlot"));
        screen = Phone.screen();
        assertTrue(Arrays.stream(screen, 0, 176 * 16).anyMatch(p -> (p & 0xFFFFFF) == 0xFFFFFF), "the date");
        // POUND closes the panel and leaves nothing else shown.
        Phone.press(Phone.POUND);
        assertFalse((boolean) Phone.get("active"));
    }

    @Test
    void anyKeyShowsTheHintPoundThriceTheOptionsWhichAreSavedAndThePanelTimesOut() {
        Phone.press('5');
        assertTrue((boolean) Phone.get("active"));
        assertEquals(0, Phone.get("screenState"));
        // Moves the last key time 16 s back, so within two frames the 15 s idle limit closes the
        // hint panel.
        Phone.set("idleStart", System.currentTimeMillis() - 16000);
        Phone.frames(2);
        assertFalse((boolean) Phone.get("active"), "closed after 15 s without a key");

        optionList(0);
        Image before = (Image) Phone.get("clockPictureImage");
        int picture = Phone.option("clockPictureSlot");
        // Two RIGHTs and one LEFT leave the value one step past the current picture; FIRE saves it
        // and loads a new image.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(picture + 1, Phone.option("clockPictureSlot"));
        assertNotSame(before, Phone.get("clockPictureImage"));
        assertFalse((boolean) Phone.get("active"));

        // Row 1 holds the dial; after it, DOWN and FIRE set the variant, then two RIGHTs and FIRE
        // set the hand style, as the slot values show.
        optionList(1);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, Phone.option("dialSlot"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.option("clockVariantSlot"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.option("handStyleSlot"));
        // The last DOWN and FIRE leave for the main menu (scene 3); reopening then shows that the
        // saved picture option is read back.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScene(3);
        Phone.open(Phone.CLOCK, 5);
        assertEquals(picture + 1, Phone.get("clockPicture"));
    }

    /** updateTime: seconds carry their milliseconds, minutes their seconds, and hours go round 12. */
    @Test
    void handAnglesFollowTheTime() {
        // Pausing stops the game loop so it cannot run updateTime between these reads; showNotify
        // at the end restarts it for later tests.
        BehindSplash.instance.pauseApp();
        Calendar now = Calendar.getInstance();
        Phone.call("updateTime");
        int ms = (int) Phone.get("millis"), s = (int) Phone.get("seconds"), m = (int) Phone.get("minutes");
        int h = (int) Phone.get("hours");
        assertEquals(now.get(Calendar.HOUR_OF_DAY), h);
        int second = (int) Phone.get("secondAngle"), minute = (int) Phone.get("minuteAngle"), hour = (int) Phone.get("hourAngle");
        // Worked example at 3:20:15.500: second 15*6+3 = 93, minute 20*6+1 = 121, hour 3*30+10 =
        // 100; each angle is the whole unit times its step plus the part carried from the next
        // smaller unit.
        assertEquals(s, second / 6);
        assertEquals(ms * 6 / 1000, second % 6);
        assertEquals(m, minute / 6);
        assertEquals(s / 10, minute % 6);
        assertEquals(h % 12, hour / 30);
        assertEquals(m / 2, hour % 30);
        Phone.canvas().showNotify();
    }

    /** The wave table is a sine in degrees; its offset reading is a quarter turn ahead (a cosine). */
    @Test
    void theOffsetWaveIsAQuarterTurnAhead() {
        // The second argument scales the table's range of -127 to 127: 127 at scale 128, and -254
        // at 256 for the cosine of 180.
        assertEquals(0, Phone.call("sampleWave", 0, 128));
        assertEquals(127, Phone.call("sampleWave", 90, 128));
        assertEquals(127, Phone.call("sampleWaveOffset", 0, 128));
        assertEquals(0, Phone.call("sampleWaveOffset", 90, 128));
        assertEquals(-254, Phone.call("sampleWaveOffset", 180, 256));
        // 310 plus the quarter turn is 400, which reads as 40 degrees, so angles past 360 wrap.
        assertEquals(Phone.call("sampleWave", 400, 64), Phone.call("sampleWaveOffset", 310, 64));
    }

    /** Any key for the hint panel, '#' three times for the option list, then up and down to the row. */
    private static void optionList(int row) {
        // The first '#' shows the hint panel and three more open the option list; the UP presses
        // bring the cursor back to the top before the rows are counted down.
        assertFalse((boolean) Phone.get("active"));
        for (int i = 0; i < 4; i++) {
            Phone.press('#');
        }
        assertEquals(1, Phone.get("screenState"));
        assertTrue((boolean) Phone.get("active"));
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.UP);
        }
        for (int i = 0; i < row; i++) {
            Phone.press(Phone.DOWN);
        }
    }

    /**
     * Alpha is masked off so the value compares with Phone.pixel and with plain RGB constants.
     */
    private static int rgb(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
