import com.nokia.mid.ui.FullCanvas;

import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet {
    private static boolean started;
    private static boolean stopRequested;
    private static boolean gameActive;
    public static boolean running;
    private static int frameDelay;
    private static long frameEndTime;
    private static long frameStartTime;
    private Thread gameThread;
    private Display display;
    private GameCanvas gameCanvas;
    private ImageArchive archive;
    private static int level;
    private static boolean pending;
    private static int cursor;
    private static int counter;
    private static int scrollX;
    private static int scrollY;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static boolean changed;
    private static int selection;
    private static int menuIndex;
    private static long timerStart;
    private static long timerEnd;
    private static int phase;
    private static byte[] levelData;
    private static byte[] mapData;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileCount;
    private static Image[] tileImages;
    private static int[][] grid;
    private static int score;
    private static long lastTime;
    private static String title;
    private static String message;
    private static String[] lines;
    private static String[] menuItems;
    private static int lineCount;
    private static byte[] buffer;
    private static int bufferLength;
    private static Image logo;
    private static int[] pathX;
    private static int[] pathY;
    private static Calendar calendar;
    private boolean ready;
    private static int lives;
    private static int bonus;
    private static int timeLeft;
    private static int stage;
    private static Image[] sprites;
    private byte[] frameTable;
    private static final int[][] offsets;
    private static byte mode;
    private static Image overlay;
    private static byte subMode;
    private static short[] textOffsets;
    private static Image background;
    private static int highScore;
    private static int textWidth;
    private static boolean soundEnabled;
    private static short[] positions;
    private static int gameState;
    private static int frameCount;
    private static Graphics g;
    public Font[] fonts;
    private static int glyphHeight;
    private static Image fontImage;
    private static int spaceWidth;
    private static short[] glyphOffsets;
    private static byte[] sineTable;
    private static int sineLength;
    private static int sineQuarter;
    private static Random random;
    private int waveX;
    private int waveY;
    private int wavePhase;
    private int secondWaveX;
    private int secondWaveY;
    private int secondWavePhase;
    private static RecordStore recordStore;
    private static byte[] options;
    public static boolean saveFailed;
    private static int canvasWidth;
    private static int canvasHeight;
    private static int[] gradient;
    private static short lastAction;
    private static long[] keyStates;
    private static long[] prevKeyStates;
    private static long pressedKeys;
    private static long heldKeys;

    // integrity values compared against SplashScreen.keys before each member runs
    public static int keyCheck0 = 58589;
    public static int keyCheck1 = 46405;
    public static int keyCheck2 = 31363;
    public static int keyCheck3 = 31363;
    public static int keyCheck4 = 51964;
    public static int keyCheck5 = 64198;
    public static int keyCheck6 = 18077;
    public static int keyCheck7 = 26539;

    /**
     * Draws one glyph from the font strip at (x, y) and returns its advance width. A negative
     * glyph index is a space: nothing is drawn and spaceWidth is returned. When the integrity
     * check fails, the glyph is skipped and counts as width 0.
     */
    private int drawGlyph(int glyph, int x, int y) {
        if (keyCheck2 != SplashScreen.keys[2]) {
            return 0;
        }

        if (glyph < 0) {
            return spaceWidth;
        }

        int posX = g.getClipX();
        int posY = g.getClipY();
        int width = g.getClipWidth();
        int height = g.getClipHeight();

        // width of the current glyph in the font strip
        int clippedWidth = glyphOffsets[glyph + 1] - glyphOffsets[glyph];
        int clippedHeight = glyphHeight;
        int charWidth = clippedWidth;

        // draw only if the glyph touches the clip area
        if (x + clippedWidth >= posX && y + clippedHeight >= posY && x < posX + width
                && y < posY + height) {
            int posX2 = x;
            int posY2 = y;

            // These steps intersect the glyph box with the caller's clip, so the temporary clip
            // can only shrink and never draws outside the caller's region.
            if (x < posX) {
                posX2 = posX;
                clippedWidth -= posX - x;
            }

            if (y < posY) {
                posY2 = posY;
                clippedHeight -= posY - y;
            }

            if (posX2 + clippedWidth > posX + width) {
                clippedWidth = posX + width - posX2;
            }

            if (posY2 + clippedHeight > posY + height) {
                clippedHeight = posY + height - posY2;
            }

            g.setClip(posX2, posY2, clippedWidth, clippedHeight);
            // The whole strip is drawn shifted left by the glyph's offset so the glyph's column
            // lands at x. The clip set above hides the neighbouring glyphs.
            g.drawImage(fontImage, x - glyphOffsets[glyph], y, Graphics.LEFT | Graphics.TOP);
            // Restores the caller's clip exactly as it was read, so later drawing is unaffected.
            g.setClip(posX, posY, width, height);
        }

        // Returns the unclipped width, so text advances the same whether a glyph was drawn, partly
        // clipped or skipped.
        return charWidth;
    }

    private void drawLabel(int label, int x, int y, int anchor) {
        if (keyCheck4 != SplashScreen.keys[4]) {
            return;
        }

        drawTextAligned(getString(label), x, y, anchor);
    }

    private final void initWaveTable() {
        if (keyCheck2 != SplashScreen.keys[2]) {
            return;
        }

        if (sineTable != null) {
            return;
        }
        // The table is loaded only once. archive must already exist, which setUp ensures.
        sineTable = archive.getBytes(36);
        sineLength = sineTable.length;
        // A quarter of the table length gives a quarter-period offset. For a 256-entry table this
        // is 64.
        sineQuarter = sineLength >> 2;
    }

    private static int sampleWave(int loc, int volume) {
        if (keyCheck4 != SplashScreen.keys[4]) {
            return 0;
        }

        // Table entries are signed bytes scaled by volume/128. For example, entry 100 with volume
        // 256 gives 200. loc must be non-negative, because Java's % keeps the sign and a negative
        // loc would index before the table.
        return sineTable[loc % sineLength] * volume >> 7;
    }

    // a quarter period ahead of sampleWave
    private static int sampleWaveOffset(int loc, int volume) {
        if (keyCheck4 != SplashScreen.keys[4]) {
            return 0;
        }

        return sampleWave(loc + sineQuarter, volume);
    }

    private static int randomBelow(int val) {
        if (keyCheck1 != SplashScreen.keys[1]) {
            return 0;
        }

        // Returns a value in 0..|val|-1, because the remainder lies strictly between -val and val.
        // A val of 0 throws ArithmeticException.
        return Math.abs(random.nextInt() % val);
    }

    private void advancePhase(int frequency) {
        if (keyCheck2 != SplashScreen.keys[2]) {
            return;
        }

        // Shifting the frequency left by 7 cancels the >>7 in sampleWave, so each axis moves by
        // table value × frequency. For example, entry 64 with frequency 3 moves by 192.
        waveX += sampleWave(wavePhase, frequency << 7);
        waveY += sampleWaveOffset(wavePhase, frequency << 7);
    }

    private void stepPhase(int step) {
        if (keyCheck1 != SplashScreen.keys[1]) {
            return;
        }

        // This keeps wavePhase in 0..sineLength-1 as long as a negative step is no larger in
        // magnitude than sineLength, since only one wrap is added.
        wavePhase += step;

        if (wavePhase < 0) {
            wavePhase += sineLength;
        } else {
            wavePhase %= sineLength;
        }
    }

    /**
     * Builds |steps| colours stepping linearly from 'from' towards 'to'. steps of 0 throws
     * ArithmeticException in the divisions.
     */
    private static int[] makeGradient(int steps, int from, int to) {
        if (keyCheck3 != SplashScreen.keys[3]) {
            return null;
        }

        int n = Math.abs(steps);
        int[] grad = new int[n];

        // channels kept in 8.8 fixed point
        int r = (from & 0x00FF0000) >> 8;
        // This local g hides the static Graphics field g inside this method.
        int g = (from & 0x0000FF00);
        int b = (from & 0x000000FF) << 8;

        // Per-step deltas truncate toward zero, so the last entry is from + (n-1) deltas and 'to'
        // itself is never reached. For example, red going from 0x31 to 0xFF in 12 steps uses delta
        // 4394 in 8.8 form, and the last entry has red 0xED.
        int rd = (((to & 0x00FF0000) >> 8) - r) / n;
        int gd = ((to & 0x0000FF00) - g) / n;
        int bd = (((to & 0x000000FF) << 8) - b) / n;

        for (int i = 0; i < n; i++) {
            grad[i] = ((r & 0xFF00) << 8) | (g & 0xFF00) | ((b & 0xFF00) >> 8);
            r += rd;
            g += gd;
            b += bd;
        }

        return grad;
    }

    /**
     * steps must be positive. Zero divides by zero, and a negative value fails the array
     * allocation.
     */
    private static int[] makeRainbow(int steps) {
        if (keyCheck2 != SplashScreen.keys[2]) {
            return null;
        }

        int[] band = new int[steps];

        // The phase advances about 393216 over the band. Shifted down by 8, that is 1536, roughly
        // three rises and falls of the 511-long triangle.
        int sineStep = 393216 / steps;
        // colorStep and colorStep2 are one sixth and one third of the band in 8.8 fixed point. For
        // steps 12 they are 512 and 1024.
        int colorStep = (steps << 8) / 6;
        int colorStep2 = (steps << 8) / 3;

        int phase = 0;

        for (int i = 0; i < steps; i++) {
            // triangle wave between 0 and 255
            int sine = (phase >> 8) % 511;

            if (sine > 255) {
                sine = 255 - sine & 0xFF;
            }

            // For i = 0 with steps 12, the saturated channel is red (shift 16) and the ramping
            // channel is green (shift 8) at 0, giving pure red.
            int shift = ((i << 8) / colorStep + 1) % 3 << 3;

            band[i] = 255 << (2 - ((i << 8) + colorStep) / colorStep2 % 3 << 3) | sine << shift;

            phase += sineStep;
        }

        return band;
    }

    /**
     * Loads game options, creating and saving defaults when none are stored.
     */
    public static void loadOptions() {
        if (keyCheck3 != SplashScreen.keys[3]) {
            return;
        }

        options = readRecord("opt");

        // Only a record of exactly 23 bytes is accepted. A missing, short or long record is
        // replaced by all-zero options, which are written back at once.
        if ((options == null) || (options.length != 23)) {
            options = new byte[23];
            saveOptions();
        }
    }

    public static void saveOptions() {
        if (keyCheck1 != SplashScreen.keys[1]) {
            return;
        }

        writeRecord("opt", options);
    }

    // can't throw exceptions
    private static byte[] readRecord(String fileName) {
        if (keyCheck3 != SplashScreen.keys[3]) {
            return null;
        }

        byte[] data = null;
        try {
            // The store is opened with create set to true, so a missing store is created empty.
            // Reading record 1 then fails and null is returned.
            recordStore = RecordStore.openRecordStore(fileName, true);
            data = recordStore.getRecord(1);
        } catch (Exception e) {
            // No save
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
        return data;
    }

    // can't throw exceptions
    private static void writeRecord(String fileName, byte[] data) {
        if (keyCheck6 != SplashScreen.keys[6]) {
            return;
        }

        saveFailed = false;
        try {
            // Only record 1 is used. setRecord fails while record 1 does not exist, and the first
            // addRecord in a new store receives ID 1.
            recordStore = RecordStore.openRecordStore(fileName, true);
            try {
                // A null data array ends up in the outer catch, so nothing is written.
                recordStore.setRecord(1, data, 0, data.length);
            } catch (Exception e) {
                recordStore.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            // No save
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    private static void deleteRecord(String fileName) {
        if (keyCheck4 != SplashScreen.keys[4]) {
            return;
        }

        try {
            // Any failure, including a store that does not exist, is ignored.
            RecordStore.deleteRecordStore(fileName);
        } catch (Exception e) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    public static boolean isKeyPressedInt(int mask) {
        if (keyCheck2 != SplashScreen.keys[2]) {
            return false;
        }

        // The pressed mask holds only keys that went down since the previous frame. They are set
        // in keyPressed and snapshotted in updateKeysArray.
        return (pressedKeys & mask) != 0L;
    }

    public static boolean isKeyHeldInt(int mask) {
        if (keyCheck7 != SplashScreen.keys[7]) {
            return false;
        }

        return (heldKeys & mask) != 0L;
    }

    public static boolean isAnyKeyHeld() {
        if (keyCheck7 != SplashScreen.keys[7]) {
            return false;
        }

        // This reads the pressed-this-frame mask, not the held mask.
        return (pressedKeys != 0L);
    }

    /**
     * Called once per frame. keyStates[0] holds presses, [1] holds keys currently down, and [2]
     * holds releases. The press and release masks are cleared after the snapshot, while the held
     * mask persists until keyReleased.
     */
    public void updateKeysArray() {
        if (keyCheck2 != SplashScreen.keys[2]) {
            return;
        }

        for (int i = 0; i < 3; i++) {
            // Snapshotting before clearing means a press and release within one frame still shows
            // as pressed for that frame.
            prevKeyStates[i] = keyStates[i];
        }

        pressedKeys = prevKeyStates[0];
        heldKeys = prevKeyStates[1];

        keyStates[0] = 0L;
        keyStates[2] = 0L;
    }

    public void clearKeyState() {
        if (keyCheck5 != SplashScreen.keys[5]) {
            return;
        }

        for (int i = 0; i < 3; i++) {
            prevKeyStates[i] = keyStates[i] = 0L;
        }
    }

    public static short keyToAction(int keyCode) {
        if (keyCheck7 != SplashScreen.keys[7]) {
            return 0;
        }

        short act = 0;

        // Raw key codes and game-action constants share this switch. They only stay apart because
        // the game-action values do not coincide with the digit, star or pound codes. An unmapped
        // key yields action 0.
        switch (keyCode) {
            // Nokia clear, soft and select keys
            case -8:
                act = 25;
                break;
            case -7:
            case 101:
                act = 24;
                break;
            case -6:
            case 100:
                act = 23;
                break;
            case Canvas.GAME_B:
                act = 18;
                // falls through
            case -5:
            case Canvas.FIRE:
                act = 21;
                break;
            case Canvas.UP:
            case 38:
                act = 13;
                break;
            case Canvas.LEFT:
            case 37:
                act = 15;
                break;
            case Canvas.RIGHT:
            case 39:
                act = 16;
                break;
            case Canvas.DOWN:
            case 40:
                act = 14;
                break;
            case Canvas.GAME_A:
                act = 17;
                break;
            case Canvas.GAME_C:
                act = 19;
                break;
            case Canvas.GAME_D:
                act = 20;
                break;
            case Canvas.KEY_POUND:
                act = 12;
                break;
            case Canvas.KEY_STAR:
                act = 11;
                break;
            case Canvas.KEY_NUM0:
                act = 1;
                break;
            case Canvas.KEY_NUM1:
                act = 2;
                break;
            case Canvas.KEY_NUM2:
                act = 3;
                break;
            case Canvas.KEY_NUM3:
                act = 4;
                break;
            case Canvas.KEY_NUM4:
                act = 5;
                break;
            case Canvas.KEY_NUM5:
                act = 6;
                break;
            case Canvas.KEY_NUM6:
                act = 7;
                break;
            case Canvas.KEY_NUM7:
                act = 8;
                break;
            case Canvas.KEY_NUM8:
                act = 9;
                break;
            case Canvas.KEY_NUM9:
                act = 10;
                break;
            default:
                break;
        }

        return act;
    }

    public static void updateTimers(Main obj) {
        if (keyCheck2 != SplashScreen.keys[2]) {
            return;
        }

        obj.buildScaledImages();
    }

    public static int getGameState() {
        if (keyCheck3 != SplashScreen.keys[3]) {
            return 0;
        }

        return gameState;
    }

    public static void spawnEnemies(Main obj) {
        if (keyCheck5 != SplashScreen.keys[5]) {
            return;
        }

        obj.clearAllImages();
    }

    public static int getLevel() {
        if (keyCheck6 != SplashScreen.keys[6]) {
            return 0;
        }

        return level;
    }

    public static void applyFrameDelay(Main obj, int value) {
        if (keyCheck7 != SplashScreen.keys[7]) {
            return;
        }

        obj.loadStrings(value);
    }

    public static void scrollView(Main obj) {
        if (keyCheck7 != SplashScreen.keys[7]) {
            return;
        }

        obj.loadFonts();
    }

    public static Image setBackground(Image image) {
        if (keyCheck1 != SplashScreen.keys[1]) {
            return null;
        }

        background = image;

        return image;
    }

    public static int getHighScore() {
        if (keyCheck3 != SplashScreen.keys[3]) {
            return 0;
        }

        return highScore;
    }

    public static int randomRange(int range) {
        if (keyCheck3 != SplashScreen.keys[3]) {
            return 0;
        }

        return randomBelow(range);
    }

    public static Image getSprite(Main obj, int tex, int fx) {
        if (keyCheck2 != SplashScreen.keys[2]) {
            return null;
        }

        return obj.getTransformedImage(tex, fx);
    }

    public static void resetState(Main obj) {
        if (keyCheck0 != SplashScreen.keys[0]) {
            return;
        }

        obj.setupLayout();
    }

    public static void checkCollisions(Main obj) {
        if (keyCheck5 != SplashScreen.keys[5]) {
            return;
        }

        obj.initMenu();
    }

    public static void advanceStage(Main obj) {
        if (keyCheck2 != SplashScreen.keys[2]) {
            return;
        }

        obj.initGame2();
    }

    public static void drawHud(Main obj) {
        if (keyCheck7 != SplashScreen.keys[7]) {
            return;
        }

        obj.setBoardSize();
    }

    public static void updateMenu(Main obj) {
        if (keyCheck5 != SplashScreen.keys[5]) {
            return;
        }

        obj.initResources();
    }

    public static void clearBoard(Main obj) {
        if (keyCheck2 != SplashScreen.keys[2]) {
            return;
        }

        obj.initSettings();
    }

    public static void handleInput(Main obj) {
        if (keyCheck5 != SplashScreen.keys[5]) {
            return;
        }

        obj.resetLevel();
    }

    public static void playSound(Main obj) {
        if (keyCheck3 != SplashScreen.keys[3]) {
            return;
        }

        obj.initNewGame();
    }

    public static void initLevel(Main obj) {
        if (keyCheck0 != SplashScreen.keys[0]) {
            return;
        }

        obj.loadLevel2();
    }

    public static boolean setSoundEnabled(boolean enabled) {
        if (keyCheck7 != SplashScreen.keys[7]) {
            return false;
        }

        soundEnabled = enabled;

        return enabled;
    }

    public static int setCanvasWidth(int width) {
        if (keyCheck4 != SplashScreen.keys[4]) {
            return 0;
        }

        canvasWidth = width;

        return width;
    }

    public static int setCanvasHeight(int height) {
        if (keyCheck2 != SplashScreen.keys[2]) {
            return 0;
        }

        canvasHeight = height;

        return height;
    }

    public static int getCanvasWidth() {
        if (keyCheck5 != SplashScreen.keys[5]) {
            return 0;
        }

        return canvasWidth;
    }

    public static int getCanvasHeight() {
        if (keyCheck7 != SplashScreen.keys[7]) {
            return 0;
        }

        return canvasHeight;
    }

    public static boolean isStopRequested() {
        if (keyCheck3 != SplashScreen.keys[3]) {
            return false;
        }

        return stopRequested;
    }

    public static int getFrameDelay() {
        if (keyCheck5 != SplashScreen.keys[5]) {
            return 0;
        }

        return frameDelay;
    }

    public static long setFrameStartTime(long time) {
        if (keyCheck0 != SplashScreen.keys[0]) {
            return 0L;
        }

        frameStartTime = time;

        return time;
    }

    public static void refreshScore(Main obj) {
        if (keyCheck4 != SplashScreen.keys[4]) {
            return;
        }

        obj.update();
    }

    public static long setFrameEndTime(long time) {
        if (keyCheck5 != SplashScreen.keys[5]) {
            return 0L;
        }

        frameEndTime = time;

        return time;
    }

    public static int setFrameDelay(int delay) {
        if (keyCheck1 != SplashScreen.keys[1]) {
            return 0;
        }

        frameDelay = delay;

        return delay;
    }

    public static long getFrameEndTime() {
        if (keyCheck0 != SplashScreen.keys[0]) {
            return 0L;
        }

        return frameEndTime;
    }

    public static long getFrameStartTime() {
        if (keyCheck3 != SplashScreen.keys[3]) {
            return 0L;
        }

        return frameStartTime;
    }

    public static int nextIdleFrame() {
        if (keyCheck2 != SplashScreen.keys[2]) {
            return 0;
        }

        return frameCount++;
    }

    public static Display getDisplay(Main instance) {
        if (keyCheck6 != SplashScreen.keys[6]) {
            return null;
        }

        return instance.display;
    }

    public static boolean isActive() {
        if (keyCheck7 != SplashScreen.keys[7]) {
            return false;
        }

        return gameActive;
    }

    public static void drawFrame(Main instance, Graphics g) {
        if (keyCheck0 != SplashScreen.keys[0]) {
            return;
        }

        instance.paint2(g);
    }

    public static short setLastAction(short action) {
        if (keyCheck7 != SplashScreen.keys[7]) {
            return 0;
        }

        lastAction = action;

        return action;
    }

    public static long[] getKeyState() {
        if (keyCheck6 != SplashScreen.keys[6]) {
            return null;
        }

        return keyStates;
    }

    public static short getLastAction() {
        if (keyCheck7 != SplashScreen.keys[7]) {
            return 0;
        }

        return lastAction;
    }

    /**
     * Must run before launch. The canvas, archive and display are all created here.
     */
    public void setUp() {
        if (keyCheck6 != SplashScreen.keys[6]) {
            return;
        }

        ready = false;
        frameTable = new byte[]{1, 3, 18, 19, 1, 3, 10, 11, 1, 3, 14, 15, 1, 3, 5, 6, 1, 3, 7, 0, 8, 9, 5, 6, 12, 13, 5, 6, 16,
                17, 5, 6, 12, 13, 18, 19, 8, 9, 18, 19, 8, 13, 18, 19, 16, 13, 10, 11, 12, 9, 18, 19};
        waveX = 0;
        waveY = 0;
        wavePhase = 0;
        secondWaveX = 0;
        secondWaveY = 0;
        secondWavePhase = 0;
        // Twelve steps from dark grey toward red.
        gradient = makeGradient(12, 0x313131, 0xFF0000);
        System.gc();
        archive = new ImageArchive();
        stopRequested = false;
        gameCanvas = new GameCanvas();
        display = Display.getDisplay(this);
    }

    public void launch() {
        if (keyCheck6 != SplashScreen.keys[6]) {
            return;
        }

        // The started flag makes repeated calls a no-op, so only one game thread is ever created.
        if (!started) {
            display.setCurrent(gameCanvas);
            gameThread = new Thread(gameCanvas);
            gameThread.setPriority(Thread.MAX_PRIORITY);
            gameThread.start();
            setGameState(0);
            // gameActive is set after the thread starts. Until then pumpFrame and paint draw
            // nothing.
            gameActive = true;
            started = true;
        }
    }

    public void onInit() {
        if (keyCheck3 != SplashScreen.keys[3]) {
            return;
        }

        setUp();
    }

    public void onStart() {
        if (keyCheck4 != SplashScreen.keys[4]) {
            return;
        }

        launch();
    }

    /**
     * this class is to handle game canvas
     */
    class GameCanvas extends FullCanvas implements Runnable {

        private final Main outer;
        public static int keyCheck14 = 25546;
        public static int keyCheck15 = 39271;
        public static int keyCheck16 = 64220;
        public static int keyCheck17 = 21090;

        public GameCanvas() {
            outer = Main.this;
        }

        @Override
        public void run() {
            if (keyCheck14 != SplashScreen.keys[14]) {
                return;
            }

            Main.setCanvasWidth(getWidth());
            // Height is fixed at 208 while width follows the screen, capped at 176.
            Main.setCanvasHeight(208);

            if (Main.getCanvasWidth() > 176) {
                Main.setCanvasWidth(176);
            }

            if (Main.getCanvasHeight() > 220) {
                Main.setCanvasHeight(220);
            }

            while (!Main.isStopRequested()) {
                try {
                    // On the first frame frameDelay is still 0, so there is no pause.
                    Thread.sleep(Main.getFrameDelay());
                } catch (InterruptedException ie) {
                }

                Main.setFrameStartTime(System.currentTimeMillis());

                // The game is updated before the repaint, so each frame paints the newest state.
                Main.refreshScore(outer);

                pumpFrame();

                Main.setFrameEndTime(System.currentTimeMillis());
                // aim for 50 ms per frame
                Main.setFrameDelay(50 - (int) (Main.getFrameEndTime() - Main.getFrameStartTime()));

                if (Main.getFrameDelay() <= 0) {
                    Main.setFrameDelay(1);
                } else if (Main.getFrameDelay() > 50) {
                    Main.setFrameDelay(50);
                }

                Main.nextIdleFrame();
            }

            // After a stop request the app is destroyed, the display is cleared, and only then is
            // the platform told via notifyDestroyed.
            outer.destroyApp(true);
            Main.getDisplay(outer).setCurrent(null);
            outer.notifyDestroyed();
        }

        public void hideNotify() {
            if (keyCheck15 != SplashScreen.keys[15]) {
                return;
            }

            if (Main.running) {
                Main.running = false;
                // Key masks are cleared whenever visibility changes, so no key stays marked as
                // held or pressed across the switch.
                outer.clearKeyState();
            }
        }

        public void showNotify() {
            if (keyCheck17 != SplashScreen.keys[17]) {
                return;
            }

            if (Main.running) {
                return;
            }

            Main.running = true;
            outer.clearKeyState();
        }

        public void paint(Graphics g) {
            if (keyCheck15 != SplashScreen.keys[15]) {
                return;
            }

            if (Main.isActive()) {
                Main.drawFrame(outer, g);
            }
        }

        /**
         * handle the key input for canvas
         *
         * @param kc
         */
        public void keyPressed(int kc) {
            if (keyCheck14 != SplashScreen.keys[14]) {
                return;
            }

            // negative codes other than the Nokia soft, select and clear keys become game actions
            if ((kc < 0) && (kc != -8) && (kc != -5)
                    && (kc != -6) && (kc != -7)) {
                // Other negative device codes are mapped through getGameAction so they match the
                // Canvas constants in keyToAction.
                kc = getGameAction(kc);
            }

            Main.setLastAction(Main.keyToAction(kc));
            // Sets both the pressed bit for this frame and the held bit. Actions run up to 25, so
            // the int shift fits.
            Main.getKeyState()[0] |= (long) (1 << Main.getLastAction());
            Main.getKeyState()[1] |= (long) (1 << Main.getLastAction());
        }

        public void keyReleased(int kc) {
            if (keyCheck17 != SplashScreen.keys[17]) {
                return;
            }

            if ((kc < 0) && (kc != -8) && (kc != -5)
                    && (kc != -6) && (kc != -7)) {
                kc = getGameAction(kc);
            }

            Main.setLastAction(Main.keyToAction(kc));
            Main.getKeyState()[2] |= (long) (1 << Main.getLastAction());
            // The release is recorded for this frame and the held bit is cleared.
            Main.getKeyState()[1] &= (long) ~(1 << Main.getLastAction());
        }

        private void pumpFrame() {
            if (keyCheck17 != SplashScreen.keys[17]) {
                return;
            }

            if (Main.isActive()) {
                Thread.yield();
                repaint();
                // serviceRepaints blocks until paint returns, so the measured frame time includes
                // drawing.
                serviceRepaints();
            }
        }
    }
}
