import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    private static boolean started;
    private static boolean loaded;
    private static boolean gameActive;
    public static boolean running;
    private static int frameDelay;
    private static long elapsedTime;
    private static long startTime;
    private ImageArchive resources;
    private static int bgIndex;
    private static boolean active;
    private static int introStep;
    private static int slideSpeed;
    private static int fontHeight;
    private static int currentLevel;
    private static int levelIndex2;
    private static int frame;
    private static int lives;
    private static int menuCursor2;
    private static int menuScroll;
    private static int cameraX;
    private static int blockY;
    private static long hiliteExpiry;
    private static int hintsLeft;
    private static final int[] levelData;
    private static int cellCount2;
    private static int cellHeight2;
    private static int boardX;
    private static int cursorCol;
    private static int attempts;
    private static int boardHeight;
    private static int firstVisibleLine;
    private static int areaWidth;
    private static int gridLeft;
    private static int areaTop;
    private static int animFrame2;
    private static int animDelay;

    // ── drawing ──
    private static Image logoImage;
    private static int firstWeekday;
    private static int daysInMonth;
    private static int bonusPoints;
    private static int stageNumber;
    private static int minutes;
    private static int hours;
    private static int comboCount;
    private static final int[][] colorTable2;
    private static byte emptyTile;
    private static Image boardImage;
    private static int difficulty;
    private static int bottomMargin;
    private static int lineSpacing;
    private static int cornerRadius;
    private static int altFrameWidth;
    private static boolean faceOnly;
    private static final int[] imageIndices;
    /**
     * Palette adjustment values used by buildAdjustedImage(): 0..2 colour offsets, 3 hue shift,
     * 4 saturation, 5 value, 6 contrast, 7 desaturation, 8 brightness (all but the hue stored plus 256).
     */
    private static short[] colorAdjust;
    private static byte[] menuData;
    private static byte[] pixelData;
    private static int[] crcTable;
    private static int cachedIndex;
    private static int paletteStart;
    private static int paletteLength;
    private static int chunkCrc;
    private static int paletteColors;
    private static int keyCode;
    private static int nextState;
    private static int previousScene;
    private static int subState;
    private static int idleFrames;
    private static int sceneTimer;
    private static long sceneStartTime;
    private static Graphics graphics;
    private static final int[] imageMap;

    /**
     * Per-image cache for the loaded sprite/background Images (indexed by imageMap).
     * Slots are filled in lazily by loadImage(int) and released individually by
     * clearImage(int) or all at once by clearAllImages().
     */
    private static Image[] imageCache;

    // ── fonts ──
    private static int shadowMode;
    private static int shadowColor;
    /** Font handles indexed by the constants used in drawText(): 0=large, 1=medium, 2=small. */
    public Font[] fonts;
    /** Pixel height of a glyph row in the font spritesheet. */
    private static int itemHeight;
    /** Spritesheet containing all font glyphs. */
    private static Image fontImage;
    /** Advance width used for characters below '!', taken from the glyph table. */
    private static int charWidth;
    /** X-offset positions for each glyph parsed out of the font image map. */
    private static short[] cellSpans;
    /** Screen dimensions. */
    private static int screenWidth;
    private static int screenHeight;

    /**
     * Each guarded method compares one of these values with the matching SplashScreen.keys entry
     * and returns at once when they differ, giving null, 0 or no effect instead of its normal
     * work.
     */
    public static int checkKey0 = 58589;
    public static int checkKey1 = 46405;
    public static int checkKey2 = 31363;
    public static int checkKey3 = 31363;
    public static int guardKey4 = 51964;
    public static int checkKey5 = 64198;
    public static int checkKey6 = 18077;

    /**
     * Rebuilds a PNG with its PLTE colours run through colorAdjust, so a palette image can be
     * recoloured without touching its pixel data. Index -1 reuses whatever PNG bytes menuData
     * already holds.
     */
    private Image buildAdjustedImage(int index) {
        if (checkKey1 != SplashScreen.keys[1]) {
            return null;
        }
        // The PLTE search and header parse run only when the source changes; later calls with the
        // same index reuse paletteStart, paletteLength and paletteColors.
        if (index != cachedIndex || menuData == null) {
            if (index != -1) {
                menuData = resources.getBytes(imageIndices[index]);
            }

            cachedIndex = index;
            // With index -1 and no bytes loaded, a blank screen-sized image is returned instead.
            if (menuData == null) {
                return Image.createImage(screenWidth, screenHeight);
            }

            int idx;
            for (idx = 0; idx < menuData.length; ++idx) {
                String tag = new String(menuData, idx, 4);
                if (tag.equals("PLTE")) {
                    paletteStart = idx;
                    break;
                }
            }

            if (paletteStart == -1) {
                return null;
            }

            // Step back over the 4-byte big-endian chunk length that sits in front of the type
            // tag. For 16 colours the length reads 48.
            idx -= 4;
            paletteLength = (menuData[idx++] & 255) << 24;
            paletteLength |= (menuData[idx++] & 255) << 16;
            paletteLength |= (menuData[idx++] & 255) << 8;
            paletteLength |= menuData[idx++] & 255;
            // Skip the type tag and the palette data to reach the stored chunk CRC.
            idx += 4 + paletteLength;
            chunkCrc = (menuData[idx++] & 255) << 24;
            chunkCrc |= (menuData[idx++] & 255) << 16;
            chunkCrc |= (menuData[idx++] & 255) << 8;
            chunkCrc |= menuData[idx++] & 255;
            pixelData = new byte[menuData.length];
            int pos = 0;
            // Three bytes per entry, so a 48-byte palette gives 16 colours.
            paletteColors = paletteLength / 3;
        }

        // Every call starts again from the untouched source bytes, so adjustments never build up
        // across frames.
        System.arraycopy(menuData, 0, pixelData, 0, pixelData.length);
        int pos = paletteStart + 4;
        // Stored values carry +256, so 256 means "no change" for every setting except the hue.
        int satScale = colorAdjust[7] - 256;
        int contrast = colorAdjust[6] - 256;
        int bright = colorAdjust[8] - 256;
        int addR = colorAdjust[0] - 256;
        int addG = colorAdjust[1] - 256;
        int addB = colorAdjust[2] - 256;
        short hue = colorAdjust[3];
        int satAdd = colorAdjust[4] - 256;
        int briAdd = colorAdjust[5] - 256;

        // Order per colour: additive offsets, then hue/saturation/value, then desaturation,
        // contrast and brightness, with clamping before and after.
        for (int i = 0; i < paletteColors; ++i) {
            int r = (pixelData[pos + (i * 3)] & 255) + addR;
            int g = (pixelData[pos + (i * 3) + 1] & 255) + addG;
            int b = (pixelData[pos + (i * 3) + 2] & 255) + addB;
            if (r > 255) {
                r = 255;
            }

            if (g > 255) {
                g = 255;
            }

            if (b > 255) {
                b = 255;
            }

            if (r < 0) {
                r = 0;
            }

            if (g < 0) {
                g = 0;
            }

            if (b < 0) {
                b = 0;
            }

            pixelData[pos + (i * 3)] = (byte) r;
            pixelData[pos + (i * 3) + 1] = (byte) g;
            pixelData[pos + (i * 3) + 2] = (byte) b;
            adjustHsb(pixelData, pos + (i * 3), hue, satAdd, briAdd);
            r = pixelData[pos + (i * 3)] & 255;
            g = pixelData[pos + (i * 3) + 1] & 255;
            b = pixelData[pos + (i * 3) + 2] & 255;
            int luma = (r + g + b) / 3;
            // Pulls each channel toward the grey average by satScale/256. At 256 the colour
            // becomes fully grey.
            r += ((luma - r) * satScale) >> 8;
            g += ((luma - g) * satScale) >> 8;
            b += ((luma - b) * satScale) >> 8;
            // Scales distance from mid-grey. With contrast 256, a channel at 200 becomes 200 + 72
            // = 272 and is then clamped to 255.
            r += ((r - 128) * contrast + 128) >> 8;
            g += ((g - 128) * contrast + 128) >> 8;
            b += ((b - 128) * contrast + 128) >> 8;
            // Scene 1 raises colorAdjust[8] from 0 to 256 in steps of 16. That takes bright from
            // -256 to 0 over 16 ticks, a fade in from black.
            r += bright;
            g += bright;
            b += bright;
            if (r > 255) {
                r = 255;
            }

            if (g > 255) {
                g = 255;
            }

            if (b > 255) {
                b = 255;
            }

            if (r < 0) {
                r = 0;
            }

            if (g < 0) {
                g = 0;
            }

            if (b < 0) {
                b = 0;
            }

            pixelData[pos + (i * 3)] = (byte) r;
            pixelData[pos + (i * 3) + 1] = (byte) g;
            pixelData[pos + (i * 3) + 2] = (byte) b;
        }

        // The palette changed, so the chunk CRC must be recomputed or the PNG decoder may reject
        // the image.
        initCrcTable();
        // PNG chunk CRCs cover the type tag plus the data, which is why the range starts at the
        // tag and runs paletteLength + 4 bytes.
        int crc = computeCrc(pixelData, paletteStart, paletteLength + 4);
        // The new CRC overwrites the old one in place, big-endian, directly after the palette
        // data.
        int p = paletteStart + paletteLength + 4;
        pixelData[p++] = (byte) (crc >>> 24);
        pixelData[p++] = (byte) (255 & crc >> 16);
        pixelData[p++] = (byte) (255 & crc >> 8);
        pixelData[p++] = (byte) (255 & crc);
        return Image.createImage(pixelData, 0, pixelData.length);
    }

    /**
     * Shifts one RGB triple at buf[p] in HSV space. Hue is in degrees, 0..359; saturation and
     * value are on a 0..255 scale. h is added to the hue, s and v are added and clamped.
     */
    private static void adjustHsb(byte[] buf, int p, int h, int s, int v) {
        if (guardKey4 != SplashScreen.keys[4]) {
            return;
        }
        int r = buf[p] & 255;
        int g = buf[p + 1] & 255;
        int b = buf[p + 2] & 255;
        int min = minChannel(r, g, b);
        int max = maxChannel(r, g, b);
        int delta = max - min;
        int hue = 0;
        int sat = 0;
        int val = max;
        if (delta > 0) {
            // For pure red (255,0,0), delta is 255 and sat works out to 256. It is clamped to 255
            // below.
            sat = (delta << 8) / max;
            if (r == max) {
                hue = (g - b) * 60 / delta;
            } else if (g == max) {
                hue = (2 * delta + b - r) * 60 / delta;
            } else if (b == max) {
                hue = (4 * delta + r - g) * 60 / delta;
            }

            // The red-sector formula gives negative hues for magenta-ish colours, so they are
            // wrapped into 0..359.
            if (hue < 0) {
                hue += 360;
            }
        }

        int nh = (hue + h) % 360;
        sat += s;
        val += v;
        if (sat < 0) {
            sat = 0;
        }

        if (val < 0) {
            val = 0;
        }

        if (sat > 255) {
            sat = 255;
        }

        if (val > 255) {
            val = 255;
        }

        if (sat == 0) {
            r = val;
            g = val;
            b = val;
        } else {
            // i is the 60-degree sector. f is the position inside it scaled to 0..255: a 30-degree
            // remainder gives 128.
            int i = nh / 60;
            int f = (nh - (i * 60) << 8) / 60;
            int p0 = (val * (255 - sat)) >> 8;
            int q = (val * (255 - ((sat * f) >> 8))) >> 8;
            int t = (val * (255 - ((sat * (255 - f)) >> 8))) >> 8;
            switch (i) {
                case 0:
                    r = val;
                    g = t;
                    b = p0;
                    break;
                case 1:
                    r = q;
                    g = val;
                    b = p0;
                    break;
                case 2:
                    r = p0;
                    g = val;
                    b = t;
                    break;
                case 3:
                    r = p0;
                    g = q;
                    b = val;
                    break;
                case 4:
                    r = t;
                    g = p0;
                    b = val;
                    break;
                case 5:
                    r = val;
                    g = p0;
                    b = q;
            }
        }

        if (r > 255) {
            r = 255;
        }

        if (g > 255) {
            g = 255;
        }

        if (b > 255) {
            b = 255;
        }

        if (r < 0) {
            r = 0;
        }

        if (g < 0) {
            g = 0;
        }

        if (b < 0) {
            b = 0;
        }

        buf[p] = (byte) r;
        buf[p + 1] = (byte) g;
        buf[p + 2] = (byte) b;
    }

    private static int maxChannel(int a, int b, int c) {
        if (checkKey0 != SplashScreen.keys[0]) {
            return 0;
        }
        int m = a;
        if (b > m) {
            m = b;
        }

        if (c > m) {
            m = c;
        }

        return m;
    }

    private static int minChannel(int a, int b, int c) {
        if (checkKey1 != SplashScreen.keys[1]) {
            return 0;
        }
        int m = a;
        if (b < m) {
            m = b;
        }

        if (c < m) {
            m = c;
        }

        return m;
    }

    /**
     * Builds the 256-entry table for the reflected CRC-32 used by PNG. It is built once and kept
     * for later calls.
     */
    private static void initCrcTable() {
        if (checkKey3 != SplashScreen.keys[3]) {
            return;
        }
        if (crcTable == null) {
            crcTable = new int[256];

            for (int i = 0; i < 256; ++i) {
                int crc = i;
                for (int j = 0; j < 8; ++j) {
                    if ((crc & 1) == 1) {
                        crc = -306674912 ^ crc >>> 1;
                    } else {
                        crc >>>= 1;
                    }
                }

                crcTable[i] = crc;
            }
        }
    }

    /**
     * Table-driven CRC-32 over len bytes from offset, starting at all ones with a final inversion
     * as PNG needs. When len is 0 or less the result is 0. initCrcTable() must have run first.
     */
    private static int computeCrc(byte[] data, int offset, int len) {
        if (guardKey4 != SplashScreen.keys[4]) {
            return 0;
        }
        int crc = -1;
        while (true) {
            int i = len;
            len--;
            if (i <= 0) {
                return ~crc;
            }
            int b = data[offset++] & 255;
            crc = crcTable[(crc ^ b) & 255] ^ crc >>> 8;
        }
    }

    /**
     * While a scene's subState is 0, a spinner is drawn instead of the scene. keyCode selects the
     * scene; values with no case draw nothing.
     */
    private void paint2(Graphics g) {
        if (checkKey1 != SplashScreen.keys[1]) {
            return;
        }
        if (!running) {
            return;
        }
        if (g == null) {
            return;
        }
        graphics = g;
        if (subState == 0) {
            drawSpinner();
            return;
        }
        switch (keyCode) {
            case 0:
                return;
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (subState == 1) {
                    // During the fade the recoloured image is rebuilt every frame from the current
                    // colorAdjust. Anchor 3 is HCENTER | VCENTER.
                    Image buffer = buildAdjustedImage(-1);
                    int originX = screenWidth >> 1;
                    int originY = screenHeight >> 1;
                    graphics.drawImage(buffer, originX, originY, 3);
                } else {
                    int originX = screenWidth >> 1;
                    int originY = screenHeight >> 1;
                    graphics.drawImage(boardImage, originX, originY, 3);
                }
                break;
            case 2:
                int originX = screenWidth >> 1;
                int originY = screenHeight >> 1;
                graphics.drawImage(boardImage, originX, originY, 3);
                break;
            case 3:
                paintMenu();
                break;
            case 4:
                paintGame2();
                break;
            case 5:
                paintFrame();
                break;
            case 6:
                paintBoard();
                break;
            case 7:
                paintGame();
                break;
            case 8:
                paintScroller();
                break;
            case 11:
                paintTimeline();
                break;
            case 12:
                paintScreen();
                break;
            case 13:
                paintPuzzle();
                break;
        }
    }

    /**
     * Per-tick logic. A scene change requested through nextState takes effect at the start of the
     * next tick, before that scene's logic runs.
     */
    private void update() {
        if (checkKey0 != SplashScreen.keys[0]) {
            return;
        }
        if (!started) {
            return;
        }
        if (!running) {
            return;
        }
        shiftKeyState();
        // -1 means no change is pending. sceneTimer counts ticks since the last change.
        if (nextState != -1) {
            changeScene(nextState);
            nextState = -1;
            sceneTimer = 0;
        } else {
            ++sceneTimer;
        }

        switch (keyCode) {
            case 0:
                switch (subState) {
                    case 0:
                        // Scene 0 loads its resources here on the game thread, which is why
                        // startWorker() skips scene 0.
                        boardImage = resources.getImage(4);
                        menuData = resources.getBytes(4);
                        difficulty = resources.getFrameCount(0);
                        ++subState;
                        break;
                    case 1:
                        nextState = 1;
                        break;
                }
                break;
            case 1:
                switch (subState) {
                    case 0:
                        // faceOnly stays true while the loading thread from startWorker() runs.
                        // subState cannot leave 0 until that thread finishes.
                        if (!faceOnly) {
                            resetTransform();
                            colorAdjust[8] = 0;
                            ++subState;
                        }
                        break;
                    case 1:
                        colorAdjust[8] += 16;
                        if (colorAdjust[8] >= 256) {
                            ++subState;
                            menuData = null;
                            System.gc();
                            sceneStartTime = System.currentTimeMillis();
                        }
                        // Any key during the fade skips straight to scene 2.
                        if (anyKeyHeld()) {
                            nextState = 2;
                        }
                        break;
                    case 2:
                        // After the fade the image stays up until a key is held or 5000 ms have
                        // passed.
                        if (!anyKeyHeld() && System.currentTimeMillis() - sceneStartTime <= 5000L) {
                            break;
                        }
                        nextState = 2;
                        break;
                }
                break;
            case 2:
                switch (subState) {
                    case 0:
                        if (!faceOnly) {
                            ++subState;
                        }
                        break;
                    case 1:
                        nextState = 3;
                        break;
                }
                break;
            case 3:
                switch (subState) {
                    case 0:
                        if (!faceOnly) {
                            ++subState;
                        }
                        break;
                    case 1:
                        handleKeys2();
                        break;
                }
                break;
            case 4:
                switch (subState) {
                    case 0:
                        if (!faceOnly) {
                            ++subState;
                        }
                        break;
                    case 1:
                        handleInput();
                        break;
                }
                break;
            case 5:
                switch (subState) {
                    case 0:
                        if (!faceOnly) {
                            // Scene 5 starts a separate thread for updateTimers() once its loading
                            // has finished.
                            new Thread(new Runnable() {
                                public void run() {
                                    Main.this.updateTimers();
                                }
                            }).start();
                            ++subState;
                        }
                        break;
                    case 1:
                        updateState2();
                        break;
                }
                break;
            case 6:
                switch (subState) {
                    case 0:
                        if (!faceOnly) {
                            ++subState;
                        }
                        break;
                    case 1:
                        updatePuzzle();
                        break;
                }
                break;
            case 7:
                switch (subState) {
                    case 0:
                        if (!faceOnly) {
                            ++subState;
                        }
                        break;
                    case 1:
                        updateGame();
                        break;
                }
                break;
            case 8:
                switch (subState) {
                    case 0:
                        if (!faceOnly) {
                            ++subState;
                        }
                        break;
                    case 1:
                        handleMenuKeys();
                        break;
                }
                break;
            case 11:
                switch (subState) {
                    case 0:
                        if (!faceOnly) {
                            ++subState;
                        }
                        break;
                    case 1:
                        handleKeys();
                        break;
                }
                break;
            case 12:
                switch (subState) {
                    case 0:
                        if (!faceOnly) {
                            ++subState;
                        }
                        break;
                    case 1:
                        updateState();
                        break;
                }
                break;
            case 13:
                switch (subState) {
                    case 0:
                        if (!faceOnly) {
                            ++subState;
                        }
                        break;
                    case 1:
                        updatePuzzle2();
                        break;
                }
                break;
            default:
        }
    }

    /**
     * Runs scene set-up on a background thread. faceOnly is set before the thread starts, so
     * update() and paint2() hold the scene at subState 0 until the thread clears it.
     */
    private void startWorker() {
        if (checkKey1 != SplashScreen.keys[1]) {
            return;
        }
        if (keyCode == 0) {
            return;
        }
        faceOnly = true;
        new Thread(new Runnable() {
            public static int checkKey18 = 31363;
            public static int checkKey19 = 36433;

            public void run() {
                if (checkKey18 != SplashScreen.keys[18]) {
                    return;
                }
                switch (Main.getSpeedLevel()) {
                    case 1:
                        try {
                            Thread.sleep(1L);
                        } catch (Exception e) {
                        }

                        loadOptions();
                        spawnEnemies(Main.this);
                        Main.this.applyFrameDelay(Main.getLevel());
                        scrollView(Main.this);
                        Main.this.clearKeyState();
                        break;
                    case 2:
                        menuData = Main.this.getSprite(randomRange(getHighScore() * 3), 0);
                        break;
                    case 3:
                        try {
                            Thread.sleep(1L);
                        } catch (Exception e) {
                        }

                        resetState(Main.this);
                        break;
                    case 4:
                        checkCollisions(Main.this);
                        break;
                    case 5:
                        try {
                            Thread.sleep(1L);
                        } catch (Exception e) {
                        }

                        advanceStage(Main.this);
                        break;
                    case 6:
                        drawHud(Main.this);
                        break;
                    case 7:
                        updateMenu(Main.this);
                        break;
                    case 8:
                        clearBoard(Main.this);
                        break;
                    case 11:
                        playSound(Main.this);
                        break;
                    case 12:
                        initLevel(Main.this);
                        break;
                    case 13:
                        loadPuzzle(Main.this);
                }

                // Cleared after every branch, including values of getSpeedLevel() with no case.
                faceOnly = false;
            }
        }).start();
    }

    /**
     * Order matters: subState is reset before startWorker() sets faceOnly. Key state is cleared
     * last, so keys held during the switch do not reach the new scene.
     */
    private void changeScene(int s) {
        if (guardKey4 != SplashScreen.keys[4]) {
            return;
        }
        previousScene = keyCode;
        keyCode = s;
        subState = 0;
        idleFrames = 0;
        startWorker();
        System.gc();
        clearKeyState();
    }

    /**
     * Clears slots 0..8, so imageCache must hold at least 9 entries.
     */
    private void clearAllImages() {
        if (checkKey2 != SplashScreen.keys[2]) {
            return;
        }
        for (int i = 0; i < 9; ++i) {
            imageCache[i] = null;
        }
    }

    private void clearImage(int idx) {
        if (checkKey2 != SplashScreen.keys[2]) {
            return;
        }
        imageCache[idx] = null;
    }

    /**
     * Loads only empty slots; a cached image is kept until clearImage() or clearAllImages() runs.
     */
    private void loadImage(int idx) {
        if (checkKey6 != SplashScreen.keys[6]) {
            return;
        }
        if (imageCache[idx] == null) {
            imageCache[idx] = resources.getImage(imageMap[idx]);
        }

    }

    /**
     * Loads the font spritesheet and its glyph offset table, then creates the three standard
     * Font instances used by drawText(). Also computes character metrics (charWidth,
     * itemHeight, etc.) that are used by getTextWidth() and the layout code elsewhere in the game.
     */
    private void loadFonts() {
        if (checkKey6 != SplashScreen.keys[6]) {
            return;
        }
        fontImage = resources.getImage(9);
        // The offset table is parsed only once; later calls reload just the image.
        if (cellSpans == null) {
            byte[] raw = resources.getBytes(10);
            int pos = 0;
            // Each entry is a big-endian 16-bit value, so bytes 0x01,0x2C give 300. An odd
            // trailing byte is ignored.
            cellSpans = new short[raw.length >> 1];

            for (int i = 0; i < cellSpans.length; ++i) {
                cellSpans[i] = (short) (((raw[pos++] & 255) << 8) | (raw[pos++] & 255));
            }

            raw = null;
        }

        itemHeight = fontImage.getHeight();
        charWidth = cellSpans[1];
        // All of these derive from cellSpans[1]. For 6: bottomMargin 12, lineSpacing 7,
        // cornerRadius 19.
        fontHeight = charWidth;
        bottomMargin = charWidth << 1;
        lineSpacing = charWidth + 1;
        cornerRadius = bottomMargin + lineSpacing;
        fonts = new Font[3];
        // Proportional bold faces in large, medium and small sizes.
        fonts[0] = Font.getFont(64, 1, 16);
        fonts[1] = Font.getFont(64, 1, 0);
        fonts[2] = Font.getFont(64, 1, 8);
        // The default shadow is an outline in colour 0.
        setShadow(2, 0);
    }

    /** Selects how subsequent drawText() calls render their shadow. mode=1 draws a single offset drop-shadow; mode=2 draws an outline. */
    private void setShadow(int mode, int color) {
        if (checkKey0 != SplashScreen.keys[0]) {
            return;
        }
        shadowMode = mode;
        shadowColor = color;
    }

    private int getFontHeight(int idx) {
        if (checkKey6 != SplashScreen.keys[6]) {
            return 0;
        }
        return fonts[idx].getHeight();
    }

    /** Returns the rendered width of text in the given font index, using the MIDP Font API. */
    private int getStringWidth(int idx, String text) {
        if (checkKey0 != SplashScreen.keys[0]) {
            return 0;
        }
        return fonts[idx].stringWidth(text);
    }

    /**
     * Renders text at the given position using the specified font index and color.
     * Applies the shadow effect configured by setShadow() (single drop-shadow or outline)
     * before drawing the final top-layer text in the requested color.
     */
    private void drawText(String str, int x, int y, int font, int color, int anchor) {
        if (checkKey5 != SplashScreen.keys[5]) {
            return;
        }
        graphics.setFont(fonts[font]);

        // drawString() does not accept VCENTER, so it is swapped for TOP and y is raised by half
        // the font height. A 14-pixel font moves y up by 7.
        if ((anchor & 2) == 2) {
            anchor = anchor ^ 2 | 16;
            y -= fonts[font].getHeight() >> 1;
        }

        // Shadow passes are drawn first, so the main text lands on top of them.
        switch (shadowMode) {
            case 1:
                graphics.setColor(2240345);
                graphics.drawString(str, x + 1, y + 1, anchor);
                break;
            case 2:
                graphics.setColor(shadowColor);
                graphics.drawString(str, x - 1, y - 1, anchor);
                graphics.drawString(str, x + 1, y - 1, anchor);
                graphics.drawString(str, x - 1, y + 1, anchor);
                graphics.drawString(str, x + 1, y + 1, anchor);
        }

        graphics.setColor(color);
        graphics.drawString(str, x, y, anchor);
    }

    /**
     * Draws a string using the bitmap font. Anchor bits 1 and 8 align horizontally
     * (center, right), bits 2 and 32 vertically (center, bottom).
     */
    private void drawTextAligned(String str, int x, int y, int anchor) {
        if (checkKey6 != SplashScreen.keys[6]) {
            return;
        }
        // Lowercase letters are drawn with their uppercase glyphs.
        str = str.toUpperCase();
        if ((anchor & 1) == 1) {
            x -= getTextWidth(str) >> 1;
        }

        if ((anchor & 2) == 2) {
            y -= itemHeight >> 1;
        }

        if ((anchor & 8) == 8) {
            x -= getTextWidth(str);
        }

        if ((anchor & 32) == 32) {
            y -= itemHeight;
        }

        for (int i = 0; i < str.length(); ++i) {
            // Glyph index is the character code minus 33, so '!' is glyph 0. Each advance is cut
            // by 1 pixel so neighbouring glyphs share a column.
            x += drawTile3(str.charAt(i) - 33, x, y) - 1;
        }

    }

    /** Measures the pixel width of a string by looking up each character index in the glyph table, accounting for variable advance widths. */
    private int getTextWidth(String str) {
        if (checkKey5 != SplashScreen.keys[5]) {
            return 0;
        }
        // Must match drawTextAligned(): uppercase first, with the same 1-pixel overlap per glyph.
        str = str.toUpperCase();
        int width = 0;

        for (int i = 0; i < str.length(); ++i) {
            int idx = str.charAt(i) - 33;
            // A glyph's width is the gap between its offset and the next one. Offsets 10 and 17
            // give 7, counted as 6 after overlap.
            width += ((idx < 0 ? charWidth : cellSpans[idx + 1] - cellSpans[idx]) - 1);
        }

        return width;
    }
}
