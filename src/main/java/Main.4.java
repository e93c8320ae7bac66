import java.util.Calendar;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    private static boolean started;
    private static boolean loaded;
    public static boolean running;
    private static long startTime;
    private Thread gameThread;
    private Display display;
    private ImageArchive resources;
    private static int levelCount;
    private static boolean active;
    private static int boardX;
    private static int boardY;
    private static int[] colorTable;
    private static boolean hidden;
    private static int cursorCol;
    private static int cursorRow;
    private static int blockCursorX;
    private static int blockCursorY;
    private static byte backgroundBytes[];
    private static byte board[];
    private static int blockRows;
    private static int cols;
    private static int cellCount;
    private static int cellSize;
    private static int drawCellSize;
    private static int hintIndex;
    private static int moveCount;
    private static int boardRows;
    private static int cellHeight;
    private static int lastTouchX;
    private static int lastTouchY;
    private static int remainingSeconds;
    private static int percent;
    private static int frame;
    private static Image digitImages[];
    private static int endFlag;
    private static Image logoImage;
    private static int[] layoutSizes;
    private static int[] hourHandPath;
    private static int[] gradientColors;
    private static int[] secondHandPath;
    private static int levelIndex2;
    private static int monthOffset;
    private static int firstWeekday;
    private static int daysInMonth;
    private static Calendar calendar;
    private boolean dirty;
    private static long faceStartTime;
    private static int millis;
    private static int seconds;
    private static int minutes;
    private static int hours;
    private static int dayOfMonth;
    private static int monthIndex;
    private static int dayOfWeek;
    private static int year;
    private static int millisAngle;
    private static int secondAngle;
    private static int minuteAngle;
    private static int hourAngle;
    private static final int[] imageIndexMap;
    private static Image[] faceImages;
    private byte handTable[];
    private final static int[][] colorTable2;
    private static int boardSize;
    private static int rows;
    private static boolean showAll;
    private static int tileSize;
    private static byte boardTiles[];
    private static byte emptyTile;
    private static int emptyCol;
    private static int emptyRow;
    private static Image backBuffer;
    private static int thumbWidth;
    private static int thumbHeight;
    private static byte shuffleBytes[];
    private static int frameOffsets[];
    private static short tileOffsets[];
    private static byte flipFlags[];
    private static int nextLabel;
    private static int animFrame;
    private static int coinFlip;
    private static int orderIndex;
    private static int pairCount;
    private static Image boardImage;
    private static int difficulty;
    private static long idleStart;
    private static int selectedColumn;
    private static int levelIndex;
    private static int progress;
    private static int[][] menuItems;
    private static int[] cursorSeq;
    private static Image[] itemImages;
    private static int titleId;
    private static int screenState;
    private static int menuCursor;
    private static int cellWidth;
    private static int altFrameWidth;
    private static boolean faceOnly;
    private static short cellSpans[];
    private static byte menuData[];
    private final static short keyCodes[];
    private static int nextState;
    private static Graphics graphics;
    private static Image imageCache[];
    private int handX;
    private int handY;
    private int handPhase;
    private static int soundFlag;
    private static int savedIndex;
    private static int handStyle;
    private static int savedVariant;
    private static int faceMode;
    private static int savedBoardSize;
    private static byte saveData2[];
    private static int screenWidth;
    private static int screenHeight;
    public static int checkKey0 = 58589;
    public static int checkKey1 = 46405;
    public static int checkKey2 = 31363;
    public static int checkKey3 = 31363;
    public static int checkKey4 = 51964;
    public static int checkKey5 = 64198;
    public static int checkKey6 = 18077;
    public static int checkKey7 = 26539;

    private void initGame2() {
        if (checkKey5 != Guard.values[5]) {
            return;
        }
        initWaveTable();
        // The cache range is set before the 20 face images are loaded and cleared afterwards.
        // imageIndexMap needs at least 20 entries.
        resources.setCacheRange(0x10, 0x23);
        if (faceImages == null) {
            faceImages = new Image[20];
            for (int i = 0; i < 20; i++) {
                faceImages[i] = resources.getImage(imageIndexMap[i]);
            }
        }
        resources.clearCache();
        initLayout();
        endFlag = saveData2[savedIndex];
        logoImage = saveData2[savedVariant] == 0 ? getSpriteImage(endFlag) : getTransformedImage(endFlag, saveData2[savedVariant]);
        menuItems = new int[][]{
            {4, 3 * difficulty, endFlag, endFlag * (cellWidth + 8)},
            {5, 3, saveData2[faceMode], 0},
            {6, 3, 0, 0},
            {7, 1, 0, 0}
        };
        cursorSeq = new int[]{
            -2, 6, 5, 4, 12, 14, 7, 13
        };
        levelIndex = 0;
        selectedColumn = endFlag;
        menuCursor = 0;
        active = false;
    }

    private void clearPreview() {
        if (checkKey3 != Guard.values[3]) {
            return;
        }
        logoImage = null;
    }

    private void paintFrame() {
        if (checkKey0 != Guard.values[0]) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (logoImage == null) {
            return;
        }
        graphics.drawImage(logoImage, screenWidth >> 1, 0, 17);
        // Anchor 17 is HCENTER | TOP, so the logo and the date hang from the top centre.
        if (saveData2[soundFlag] != 0) {
            drawText(new StringBuffer().append(dayOfMonth).append(". ").append(getString(colorTable2[1][monthIndex])).append(" ").append(year).toString(), screenWidth >> 1, 8, 1, 0xffffff, 17);
        }
        paintClock(screenWidth >> 1, screenHeight >> 1);
        if (active || menuCursor > 0) {
            switch (screenState) {
                case 0:
                    drawListPanel(0);
                    break;
                case 1:
                    drawListPanel(1);
                    break;
            }
        }
    }

    private void updateState2() {
        if (checkKey3 != Guard.values[3]) {
            return;
        }
        updateTime();
        if (active) {
            updateSelector();
            switch (screenState) {
                case 0:
                    if (isKeyDown(4096)) {
                        // Each press adds 7, so the third press reaches 21 and opens the option
                        // list.
                        levelIndex2 += 7;
                        if (levelIndex2 == 21) {
                            screenState = 1;
                            levelIndex2 = 0;
                        }
                    }
                    break;
                case 1:
                    if (isKeyDown(4096)) {
                        active = false;
                    }
                    switch (levelIndex) {
                        case 0:
                            if (isKeyDown(24576)) {
                                selectedColumn = endFlag;
                            }
                            if (isKeyDown(98304)) {
                                endFlag = selectedColumn;
                            } else if (isKeyDown(10485760)) {
                                // Confirming saves only when the choice differs from the stored
                                // one, which also resets the variant to the plain sprite.
                                if (endFlag != saveData2[savedIndex]) {
                                    logoImage = getSpriteImage(endFlag);
                                    saveData2[savedIndex] = (byte) endFlag;
                                    saveData2[savedVariant] = 0;
                                    saveOptions();
                                    active = false;
                                }
                            } else if (isKeyDown(0x1000000)) {
                                // Cancel restores the stored choice and drops the unconfirmed one.
                                endFlag = saveData2[savedIndex];
                                active = false;
                            }
                            break;
                        case 1:
                            if (isKeyDown(24576)) {
                                selectedColumn = saveData2[faceMode];
                            }
                            if (isKeyDown(98304)) {
                                saveData2[faceMode] = (byte) selectedColumn;
                                buildHands();
                                saveOptions();
                            } else if (isKeyDown(10485760)) {
                                saveOptions();
                                active = false;
                            }
                            break;
                        case 2:
                            if (isKeyDown(24576)) {
                                selectedColumn = 0;
                            } else if (isKeyDown(10485760)) {
                                switch (selectedColumn) {
                                    case 0:
                                        saveData2[savedVariant]++;
                                        // keyCodes holds 9 entries per variant. Variant 0 means
                                        // the plain sprite; any other value goes through
                                        // getTransformedImage.
                                        saveData2[savedVariant] %= (keyCodes.length / 9);
                                        logoImage = saveData2[savedVariant] == 0 ? getSpriteImage(endFlag) : getTransformedImage(endFlag, saveData2[savedVariant]);
                                        saveOptions();
                                        break;
                                    case 1:
                                        // Flips this byte between 0 and 1. paintFrame draws the
                                        // date only when it is nonzero.
                                        saveData2[soundFlag] ^= 1;
                                        saveOptions();
                                        break;
                                    case 2:
                                        saveData2[handStyle]++;
                                        saveData2[handStyle] %= 13;
                                        buildHands();
                                        saveOptions();
                                        break;
                                }
                            }
                            break;
                        case 3:
                            if (isKeyDown(24576)) {
                                selectedColumn = 0;
                            }
                            if (isKeyDown(10485760)) {
                                active = false;
                                nextState = 3;
                                clearPreview();
                            }
                            break;
                    }
                    break;
                case 2:
                    if (isKeyDown(32768)) {
                        monthOffset--;
                        computeMonth();
                    } else if (isKeyDown(65536)) {
                        monthOffset++;
                        computeMonth();
                    } else if (isKeyDown(10485760)) {
                        screenState = 1;
                    } else if (isKeyDown(0x1000000)) {
                        screenState = 1;
                    }
                    break;
            }
        } else if (anyKeyHeld()) {
            levelIndex2 = 0;
            screenState = 0;
            active = true;
            idleStart = System.currentTimeMillis();
        }
    }

    private void paintClock(int x, int y) {
        if (checkKey3 != Guard.values[3]) {
            return;
        }
        if (!dirty) {
            faceStartTime = System.currentTimeMillis();
        }
        if (saveData2[faceMode] != 0) {
            int sz = layoutSizes[2] * 4;
            int lg = sz + 4;
            int mi = sz / 2;
            int sm = mi + 2;
            for (int i = 0; i < 12; i++) {
                int tx = sampleWave(i * 30, layoutSizes[15]) + x;
                int ty = sampleWaveOffset(i * 30, layoutSizes[15]) + y;
                if (i % 3 == 0 && saveData2[faceMode] == 2) {
                    // At the four quarter marks this labels i = 0, 3, 6, 9 as 6, 3, 12, 9. The 0
                    // case maps to 12.
                    int num = (18 - i) % 12;
                    if (num == 0) {
                        num = 12;
                    }
                    drawText(new StringBuffer().append("").append(num).toString(), tx, ty, 1, 0xffffff, 3);
                } else {
                    graphics.setColor(0);
                    // Each dot is a black disc with a smaller white disc on top, which leaves a
                    // black rim. Quarter marks are larger. On a 240-wide screen layoutSizes[2] is
                    // 2, so sz = 8, lg = 12, mi = 4 and sm = 6.
                    int hs = ((i % 3 == 0) ? lg : sm) >> 1;
                    int ds = (i % 3 == 0) ? lg : sm;
                    graphics.fillArc(tx - hs, ty - hs, ds, ds, 0, 360);
                    graphics.setColor(0xffffff);
                    hs = ((i % 3 == 0) ? sz : mi) / 2;
                    ds = (i % 3 == 0) ? sz : mi;
                    graphics.fillArc(tx - hs, ty - hs, ds, ds, 0, 360);
                }
            }
        }
        drawHand(hourHandPath, x, y, hourAngle);
        drawHand(gradientColors, x, y, minuteAngle);
        if (dirty) {
            if (!faceOnly) {
                // Snaps the second hand to 6-degree steps, one per second, so it ticks instead of
                // sweeping. Example: 93 becomes 90.
                int a = secondAngle / 6 * 6;
                drawHand(secondHandPath, x, y, a);
                graphics.drawImage(faceImages[0], x, y, 3);
            }
        }
        // On a paint where dirty is false, faceStartTime is set at the top, so this measures how
        // long the paint itself took. dirty turns true once a paint finishes within 600 ms, and
        // only after that is the second hand drawn.
        if (!dirty && System.currentTimeMillis() - faceStartTime < 600L) {
            dirty = true;
        }
    }

    // The table holds triples {image or -1, steps, turn}; -1 moves without drawing.
    private void drawHand(int[] table, int x, int y, int angle) {
        if (checkKey7 != Guard.values[7]) {
            return;
        }
        // The pen position is kept in fixed point with 7 fraction bits (x 128), so repeated steps
        // don't pile up pixel rounding. It is shifted back down only for drawing.
        handX = x << 7;
        handY = y << 7;
        handPhase = 0;
        // The hand starts turned by 180 - angle before the table's own turns are applied.
        stepPhase(180 - angle);
        for (int i = 0; i < table.length;) {
            int type = table[i++];
            int img = table[i++];
            stepPhase(table[i++]);
            if (type < 0) {
                advancePhase(img);
            } else {
                for (int k = 0; k < img; k++) {
                    graphics.drawImage(faceImages[type], handX >> 7, handY >> 7, 3);
                    advancePhase(1);
                }
            }
        }
    }

    private static void updateTime() {
        if (checkKey7 != Guard.values[7]) {
            return;
        }
        Calendar c = Calendar.getInstance();
        millis = c.get(14);
        seconds = c.get(13);
        minutes = c.get(12);
        hours = c.get(11);
        dayOfMonth = c.get(5);
        monthIndex = c.get(2);
        // Replaces the calendar month with its position in colorTable2[0]. paintFrame then uses
        // that position to pick the month name from colorTable2[1]. If nothing matches, the raw
        // calendar month is kept.
        for (int i = 0; i < colorTable2[0].length; i++) {
            if (colorTable2[0][i] == monthIndex) {
                monthIndex = i;
                break;
            }
        }
        year = c.get(1);
        dayOfWeek = c.get(7);
        millisAngle = millis * 360 / 1000;
        // Angles run 0 to 359 degrees. The second hand includes millis and the minute hand
        // includes seconds. Example: 15.5 s gives 15500 * 360 / 60000 = 93. At 3:30 the hour hand
        // is (3 * 60 + 30) * 360 / 720 = 105.
        secondAngle = (seconds * 1000 + millis) * 360 / 60000;
        minuteAngle = (minutes * 60 + seconds) * 360 / 3600;
        // hours % 12 is taken before * 60, so 15:30 gives the same angle as 3:30.
        hourAngle = (hours % 12 * 60 + minutes) * 360 / 720;
    }

    // Finds the first weekday and the length of the month shifted by monthOffset.
    private static void computeMonth() {
        if (checkKey4 != Guard.values[4]) {
            return;
        }
        calendar = Calendar.getInstance();
        int y = calendar.get(1);
        // monthOffset can push m past 11 or below 0. For a positive m, dividing by 12 carries
        // whole years. Java's % keeps the sign, so the negative case is fixed by hand. Example:
        // January with offset -1 gives m = -1, y += 0, m % 12 = -1, then m = 11 and y - 1, which
        // is December of the previous year.
        int m = calendar.get(2) + monthOffset;
        y += m / 12;
        m %= 12;
        if (m < 0) {
            m += 12;
            y--;
        }
        calendar.set(2, m);
        calendar.set(1, y);
        calendar.set(5, 1);
        // DAY_OF_WEEK is 1 for Sunday, so firstWeekday runs 0 to 6 with Sunday as 0.
        firstWeekday = calendar.get(7) - 1;
        // February gets 29 days when the year divides by 4 and 28 otherwise. Every other month
        // starts at 31; if the calendar rejects day 31 with an IllegalArgumentException, the count
        // drops to 30. This works only if Calendar throws on an out-of-range day, so changing the
        // Calendar setup can silently leave 30-day months at 31.
        daysInMonth = m == 1 ? (y % 4 == 0 ? 29 : 28) : 31;
        try {
            calendar.set(5, daysInMonth);
            calendar.get(7);
        } catch (IllegalArgumentException iae) {
            daysInMonth--;
        }
        // Puts the calendar back on the 1st after it was moved to the month's last day.
        calendar.set(5, 1);
    }

    private void initLayout() {
        if (checkKey4 != Guard.values[4]) {
            return;
        }
        layoutSizes = new int[16];
        // Entries 0-6 are scaled from a 176-pixel-wide reference and entries 8-15 from a 240-pixel
        // one. Entry 7 stays 0. buildHands picks one set by adding 0 or 8. Example on a 240-wide
        // screen: [1] = 95 but [9] = 70.
        layoutSizes[0] = screenWidth * 20 / 176;
        layoutSizes[1] = screenWidth * 70 / 176;
        layoutSizes[2] = screenWidth * 2 / 176;
        layoutSizes[3] = screenWidth * 28 / 176;
        layoutSizes[4] = screenWidth * 100 / 176;
        layoutSizes[5] = screenWidth * 80 / 176;
        layoutSizes[6] = screenWidth * 58 / 176;
        layoutSizes[8] = screenWidth * 20 / 240;
        layoutSizes[9] = screenWidth * 70 / 240;
        layoutSizes[10] = screenWidth * 2 / 240;
        layoutSizes[11] = screenWidth * 28 / 240;
        layoutSizes[12] = screenWidth * 100 / 240;
        layoutSizes[13] = screenWidth * 80 / 240;
        layoutSizes[14] = screenWidth * 58 / 240;
        // Entry 15, the marker circle radius, exists only in the 240-based set.
        layoutSizes[15] = screenWidth * 110 / 240;
        buildHands();
    }

    private void buildHands() {
        if (checkKey0 != Guard.values[0]) {
            return;
        }
        // handTable holds four entries per hand style: hour, minute, second, and second-hand tip.
        // handStyle cycles through 13 values, so handTable needs at least 52 entries.
        int i = saveData2[faceMode] == 0 ? 0 : 8;
        hourHandPath = new int[]{
            -1, -layoutSizes[0 + i], 0, handTable[saveData2[handStyle] * 4], layoutSizes[1 + i], 0, -1, layoutSizes[2 + i], 180, 2, layoutSizes[3 + i], 0
        };
        gradientColors = new int[]{
            -1, -layoutSizes[0 + i], 0, handTable[saveData2[handStyle] * 4 + 1], layoutSizes[4 + i], 0, -1, layoutSizes[2 + i], 180, 4, layoutSizes[6 + i], 0
        };
        secondHandPath = new int[]{
            -1, -layoutSizes[0 + i], 0, handTable[saveData2[handStyle] * 4 + 2], layoutSizes[0 + i], 0, handTable[saveData2[handStyle] * 4 + 3], layoutSizes[5 + i], 0
        };
    }

    private void buildScaledImages() {
        if (checkKey1 != Guard.values[1]) {
            return;
        }
        // Built only once. The images are sized to the width of imageCache[8] minus 4.
        if (itemImages != null) {
            return;
        }
        itemImages = new Image[3 * difficulty];
        int ts = imageCache[8].getWidth() - 4;
        for (int i = 0; i < itemImages.length; i++) {
            int id = i;
            Image img = getSpriteImage(id);
            itemImages[i] = scaleImage(img, ts);
        }
    }

    // Scales columns into a strip first, then rows of the strip into the square result.
    private Image scaleImage(Image img, int size) {
        // Returns null when the key check fails, and callers store that result as it is.
        if (checkKey2 != Guard.values[2]) {
            return null;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        // The scale is 8.8 fixed point, source pixels per destination pixel. Example: w = 120 and
        // size = 40 give 768, which is 3.0.
        int scale = (w << 8) / size;
        // Shift binds looser than minus, so this is (h / size - size) >> 2.
        int offset = h / size - size >> 2;
        Image columnImg = Image.createImage(size, size);
        Image strip = Image.createImage(size, h);
        Graphics g = strip.getGraphics();
        int acc = 0;
        // First pass: each destination column x is clipped to one pixel and shows source column
        // acc >> 8, giving a strip size wide and h tall.
        for (int x = 0; x < size; x++, acc += scale) {
            g.setClip(x, 0, 1, h);
            g.drawImage(img, x - (acc >> 8), 0, 0x14);
        }
        g = columnImg.getGraphics();
        // Second pass: rows of the strip are picked the same way, starting offset rows up. The
        // step uses the width-based scale for both axes.
        acc = -offset * scale;
        for (int y = 0; y < size; y++, acc += scale) {
            g.setClip(0, y, size, 1);
            g.drawImage(strip, 0, y - (acc >> 8), 0x14);
        }
        img = null;
        strip = null;
        System.gc();
        return columnImg;
    }

    private void setBoardSize() {
        if (checkKey6 != Guard.values[6]) {
            return;
        }
        boardSize = saveData2[savedBoardSize];
        // The stored size is clamped to 3 to 7 and written back, so a corrupt save byte cannot
        // give an empty or oversized board.
        if (boardSize < 3) {
            boardSize = 3;
        }
        if (boardSize > 7) {
            boardSize = 7;
        }
        saveData2[savedBoardSize] = (byte) boardSize;
        computeTiles();
        active = false;
        menuItems = new int[][]{
            {45, 1, 9}, {46, 1, 10}, {43, 1, 6}, {7, 1, 8}
        };
    }

    private void computeTiles() {
        if (checkKey3 != Guard.values[3]) {
            return;
        }
        // Tiles fill the width, rows fill the height, then 2 pixels per tile are kept for the gap.
        // Example: 240x320 with boardSize 4 gives 60, so 5 rows, tiles of 58, and emptyTile 19.
        tileSize = screenWidth / boardSize;
        rows = screenHeight / tileSize;
        tileSize -= 2;
        // The highest tile number is the blank one, stored in a byte.
        emptyTile = (byte) (rows * boardSize - 1);
        shufflePuzzle();
    }

    private void shufflePuzzle() {
        if (checkKey6 != Guard.values[6]) {
            return;
        }
        int total = rows * boardSize;
        boardImage = getSpriteImage(randomBelow(difficulty * 3));
        boardTiles = new byte[total];
        for (int i = 0; i < boardTiles.length; i++) {
            boardTiles[i] = (byte) i;
        }
        // After reordering, the blank tile is found again so emptyCol and emptyRow match
        // boardTiles.
        reverseBytes(boardTiles);
        for (int i = 0; i < boardTiles.length; i++) {
            if (boardTiles[i] == emptyTile) {
                emptyCol = i % boardSize;
                emptyRow = i / boardSize;
                break;
            }
        }
    }

    private void updatePuzzle() {
        if (checkKey6 != Guard.values[6]) {
            return;
        }
        if (active) {
            switch (screenState) {
                case 1:
                    updateSelector();
                    if (isKeyDown(10485824)) {
                        screenState = menuItems[levelIndex][2];
                        titleId = menuItems[levelIndex][0];
                    }
                    break;
                case 6:
                    if (isKeyDown(10485760)) {
                        saveData2[savedBoardSize] = (byte) boardSize;
                        saveOptions();
                        active = false;
                    } else if (isKeyDown(0x1000000)) {
                        boardSize = saveData2[savedBoardSize];
                        computeTiles();
                        active = false;
                    } else if (isKeyDown(32800)) {
                        if (boardSize > 3) {
                            boardSize--;
                            computeTiles();
                        }
                    } else if (isKeyDown(65664)) {
                        if (boardSize < 6) {
                            boardSize++;
                            computeTiles();
                        }
                    }
                    // Maps boardSize 3 to 6 onto 0 to 100 percent, matching the 3 to 6 range
                    // allowed above.
                    progress = (boardSize - 3) * 100 / 3;
                    break;
                case 8:
                    clearBoardImage();
                    nextState = 3;
                    break;
                case 9:
                    active = false;
                    break;
                case 10:
                    shufflePuzzle();
                    active = false;
                    break;
            }
        } else {
            showAll = false;
            if (isKeyDown(8200)) {
                if (emptyRow < rows - 1) {
                    // Each move copies the neighbour into the blank cell and then marks the
                    // neighbour's cell blank. The bounds test keeps the blank inside boardSize x
                    // rows. Cells are indexed col + row * boardSize.
                    boardTiles[emptyCol + emptyRow * boardSize] = boardTiles[emptyCol + (emptyRow + 1) * boardSize];
                    emptyRow++;
                    boardTiles[emptyCol + emptyRow * boardSize] = emptyTile;
                }
            } else if (isKeyDown(16896)) {
                if (emptyRow > 0) {
                    boardTiles[emptyCol + emptyRow * boardSize] = boardTiles[emptyCol + (emptyRow - 1) * boardSize];
                    emptyRow--;
                    boardTiles[emptyCol + emptyRow * boardSize] = emptyTile;
                }
            } else if (isKeyDown(32800)) {
                if (emptyCol < boardSize - 1) {
                    boardTiles[emptyCol + emptyRow * boardSize] = boardTiles[emptyCol + 1 + emptyRow * boardSize];
                    emptyCol++;
                    boardTiles[emptyCol + emptyRow * boardSize] = emptyTile;
                }
            } else if (isKeyDown(65664)) {
                if (emptyCol > 0) {
                    boardTiles[emptyCol + emptyRow * boardSize] = boardTiles[emptyCol - 1 + emptyRow * boardSize];
                    emptyCol--;
                    boardTiles[emptyCol + emptyRow * boardSize] = emptyTile;
                }
            } else if (isKeyHeld(2048)) {
                showAll = true;
            }
        }
        if (isKeyDown(16781312)) {
            if (!active) {
                levelIndex = 0;
                menuCursor = 0;
                active = true;
            }
            titleId = 9;
            screenState = 1;
        }
    }

    private void clearBoardImage() {
        if (checkKey2 != Guard.values[2]) {
            return;
        }
        boardImage = null;
    }

    private void paintBoard() {
        if (checkKey3 != Guard.values[3]) {
            return;
        }
        if (boardImage == null) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawTiles();
        if (active) {
            switch (screenState) {
                case 1:
                    drawOptionPanel(2);
                    break;
                case 6:
                    drawOptionPanel(3);
                    break;
            }
        }
    }

    private void drawTiles() {
        if (checkKey1 != Guard.values[1]) {
            return;
        }
        // Centres the block of tiles with a 2-pixel gap. Example: 240 wide, 4 tiles of 58: (240 -
        // 232 - 6) >> 1 = 1.
        int xx = (screenWidth - (boardSize * tileSize) - (2 * (boardSize - 1))) >> 1;
        int yy = (screenHeight - (rows * tileSize) - (2 * (boardSize - 1))) >> 1;
        // y holds the left edge each row starts from, and yy is the current row top.
        for (int y = xx, i = 0; i < rows; i++) {
            for (int x = y, j = 0; j < boardSize; j++) {
                drawTile(showAll ? j + i * boardSize : (int) boardTiles[j + i * boardSize], x, yy);
                x += tileSize + 2;
            }
            yy += tileSize + 2;
        }
    }

    private void drawTile(int tile, int x, int y) {
        if (checkKey1 != Guard.values[1]) {
            return;
        }
        if (tile == emptyTile) {
            return;
        }
        int tx = graphics.getClipX();
        int ty = graphics.getClipY();
        int tw = graphics.getClipWidth();
        int th = graphics.getClipHeight();
        // The clip is saved, narrowed to one cell, and restored afterwards, so other drawing keeps
        // the caller's clip.
        graphics.setClip(x, y, tileSize, tileSize);
        int tileX = tile % boardSize;
        int tileY = tile / boardSize;
        // Shifts the image so the tile's own region lands in the cell. Example: tile 6 on a 4-wide
        // board reads column 2, row 1.
        graphics.drawImage(boardImage, x - tileX * tileSize, y - tileY * tileSize, 0x14);
        graphics.setClip(tx, ty, tw, th);
    }

    private void initResources() {
        if (checkKey0 != Guard.values[0]) {
            return;
        }
        backBuffer = resources.getImage(40);
        if (backBuffer != null) {
            // When image 40 exists, it is split into a 3 x 4 grid, giving the 12 entries of order
            // below.
            thumbHeight = backBuffer.getHeight() / 4;
            thumbWidth = backBuffer.getWidth() / 3;
        } else {
            thumbHeight = screenHeight / 4 - 8;
            thumbWidth = screenWidth / 5 - 8;
            // Without it, the thumbnail is made square using the smaller side. Example: 240x320
            // gives 72 and 40, so both become 40.
            if (thumbHeight > thumbWidth) {
                thumbHeight = thumbWidth;
            } else {
                thumbWidth = thumbHeight;
            }
        }
        active = false;
        menuItems = new int[][]{
            {45, 1, 9}, {46, 1, 10}, {7, 1, 8}
        };
        loadResources();
    }

    private void loadResources() {
        if (checkKey1 != Guard.values[1]) {
            return;
        }
        int i = randomBelow(difficulty * 3);
        resetTransform();
        int transform = randomBelow(keyCodes.length / 9);
        if (transform > 0) {
            loadTransform(transform);
        }
        boardImage = Image.createImage(screenWidth, screenHeight);
        cellSpans[6] = 120;
        cellSpans[7] = 236;
        cellSpans[8] = 328;
        boardImage.getGraphics().drawImage(buildAdjustedImage(i), 0, 0, 20);
        // menuData is released before gc so its memory is free for the images that follow.
        menuData = null;
        System.gc();
        // order must hold at least 10 entries, because the pair loop reads order[0] to order[9].
        byte[] order = backBuffer == null ? new byte[frameOffsets.length] : new byte[12];
        for (int j = 0; j < order.length; j++) {
            order[j] = (byte) j;
        }
        reverseBytes(order);
        // Every value appears twice, as a pair.
        shuffleBytes = new byte[20];
        // Fills 20 slots with 10 pairs before the second reorder.
        int j = 0;
        int k = 0;
        while (j < shuffleBytes.length) {
            shuffleBytes[j++] = order[k];
            shuffleBytes[j++] = order[k++];
        }
        reverseBytes(shuffleBytes);
        tileOffsets = new short[20];
        flipFlags = new byte[20];
        for (int n = 0; n < tileOffsets.length; n++) {
            tileOffsets[n] = (short) thumbWidth;
        }
        for (int n = 0; n < shuffleBytes.length; n++) {
            // Sets bits 5 and 6 on every entry. Indices below 32 stay readable in the low 5 bits.
            shuffleBytes[n] |= 0x60;
        }
        nextLabel = 1;
        pairCount = 0;
        coinFlip = randomBelow(2);
        for (int n = 0; n < flipFlags.length; n++) {
            flipFlags[n] = (byte) n;
        }
        // flipFlags starts as 0 to 19. It is passed to reverseBytes only when coinFlip is 1.
        if (coinFlip == 1) {
            reverseBytes(flipFlags);
        }
        orderIndex = 0;
        animFrame = 0;
    }
}
