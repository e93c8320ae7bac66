import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceFactory;

/**
 * Runs the program in MicroEmulator inside this JVM, behind the splash (BehindSplash), presses its
 * keys through the current GameCanvas and reads Main's own state. Each test class runs in a JVM of
 * its own, since the program keeps its state in static fields.
 */
final class Phone {
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, POUND = '#';
    /** Main menu items, left to right. */
    static final int SUDOKU = 0, MEMORY = 1, PUZZLE = 2, CODE = 3, MORSE = 4, NOTEPAD = 5, SCROLLER = 6, CLOCK = 7,
            EXIT = 8;
    private static volatile int[] lastScreen;

    private Phone() {
    }

    /** Starts the program once and waits for the main menu, which takes keys from then on. */
    static synchronized void start() {
        if (BehindSplash.instance == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "BehindSplash"});
            try {
                Object display = DeviceFactory.getDevice().getDeviceDisplay();
                EmulatorContext context = (EmulatorContext) field(display.getClass(), "context").get(display);
                context.getDisplayComponent().addDisplayRepaintListener(image -> {
                    int[] rgb = new int[176 * 208];
                    image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
                    lastScreen = rgb;
                });
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        waitForScene(3);
        while (!(boolean) get("active")) {
            frames(1);
        }
    }

    static int scene() {
        return (int) get("currentScene");
    }

    /** Waits until the scene is on and its set-up has finished. */
    static void waitForScene(int scene) {
        waitFor(() -> scene() == scene && (int) get("subState") > 0, "scene " + scene);
        frames(2);
    }

    /** From the main menu, moves the cursor to the item and opens it. */
    static void open(int item, int scene) {
        while ((int) get("mainMenuCursor") > item) {
            press(LEFT);
        }
        while ((int) get("mainMenuCursor") < item) {
            press(RIGHT);
        }
        press(FIRE);
        waitForScene(scene);
    }

    /** Opens the game's own menu with '#' (on its first item) and chooses an item. */
    static void menu(int item) {
        press(POUND);
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Chooses the last item of the game's own menu (Exit) and waits for the main menu. */
    static void exitGame() {
        menu(((int[][]) get("menuItems")).length - 1);
        waitForScene(3);
    }

    static Main.GameCanvas canvas() {
        return (Main.GameCanvas) Display.getDisplay(BehindSplash.instance).getCurrent();
    }

    /** A press and release, then the frames that the game needs to act on it. */
    static void press(int keyCode) {
        canvas().keyPressed(keyCode);
        canvas().keyReleased(keyCode);
        frames(3);
    }

    static void hold(int keyCode, int frameCount) {
        canvas().keyPressed(keyCode);
        frames(frameCount);
        canvas().keyReleased(keyCode);
        frames(2);
    }

    /** Waits for the game loop to run the given number of frames. */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            int frame = (int) get("idleFrames");
            waitFor(() -> (int) get("idleFrames") != frame, "a frame");
        }
    }

    static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The phone's screen (the part the game draws, 176 x 208) as the emulator painted it last. The
     * emulator paints each frame into one image, so it is copied when a paint ends, never read while
     * the next frame is being drawn.
     */
    static int[] screen() {
        frames(1);
        return lastScreen;
    }

    static int pixel(int[] screen, int x, int y) {
        return screen[x + y * 176] & 0xFFFFFF;
    }

    static Object get(String name) {
        try {
            return field(Main.class, name).get(BehindSplash.instance);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(Main.class, name).set(BehindSplash.instance, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The option byte of the named slot in optionBytes, as the games keep their settings. */
    static int option(String slot) {
        return ((byte[]) get("optionBytes"))[(int) get(slot)];
    }

    /** Calls one of Main's own methods on the running MIDlet (or a static one). */
    static Object call(String name, Object... args) {
        for (Method m : Main.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(BehindSplash.instance, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** The anonymous worker in startWorker, which declares checkKey18 and checkKey19. */
    static Class<?> workerClass() {
        for (int i = 1; ; i++) {
            try {
                Class<?> c = Class.forName("Main$" + i);
                c.getDeclaredField("checkKey18");
                return c;
            } catch (ReflectiveOperationException e) {
                if (i > 20) {
                    throw new AssertionError("no worker class", e);
                }
            }
        }
    }

    static int staticInt(Class<?> c, String name) {
        try {
            return field(c, name).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
