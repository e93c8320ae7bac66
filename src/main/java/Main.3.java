import java.util.Calendar;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    private static boolean isInit;
    private static boolean isStarted;
    public static boolean playing;
    private static long gameDuration;
    private static long startTime;
    private static int score;
    private static boolean active;
    private static int lives;
    private static int level;
    private static int leftRow;
    private static int leftCol;
    private static int startRowIndex;
    private static int startColIndex;
    private static int rowCount;
    private static long highlightExpireTime;
    private static int cellCount;
    private static int boardCols;
    private static int blockCols;
    private static int boardRows;
    private static int blockRows;
    private static int cellCount2;
    private static byte[] backgroundData;
    private static byte[] board;
    private static int cellSize;
    private static int boardX;
    private static int boardY;
    private static int cursorCol;
    private static int cursorColBlock;
    private static int cursorRow;
    private static int cursorRowBlock;
    private static int attempts;
    private static Image[] digitImages;
    private static int boardHeight;
    private static int digitHeight;
    private static int[][] colorRamp;
    private static int lastCursorIndex;
    private static int savedCode;
    private static int enteredCode;
    private static long frameTime;
    private static String cachedText;
    private static String backupText;
    private static String[] lines;
    private static String[] helpLines;
    private static int firstVisibleLine;
    private static int areaHeight;
    private static int areaWidth;
    private static int boardWidth;
    private static int gridLeft;
    private static int areaTop;
    private static byte[] saveData;
    private static int[] lineOffsets;
    private static int[] lineEnds;
    private static int cellMarginX;
    private static int animFrame2;
    private static int pressedKey;
    private static int colCount;
    private static int animDelay;
    private boolean keyRepeating;
    private static boolean showUnderline;
    private static final String[] keyChars;
    private static final String[] labels;
    private static boolean isNumericEntry;
    private static int tickCount;
    private static Calendar calendar;
    private static Image boardImage;
    private static int difficulty;
    private static int levelIndex;
    private static int[][] menuItems;
    private static int titleId;
    private static int screenState;
    private static int menuCursor;
    private static int menuScroll;
    private static short[] cellSpans;
    private static byte[] menuData;
    private static final short[] keyCodes;
    private static int curKey;
    private static int nextState;
    private static Graphics graphics;
    private static int saveIndex;
    private static int saveHighIndex;
    private static int saveLowIndex;
    private static int saveSlot;
    private static byte[] saveData2;
    private static int screenWidth;
    private static int screenHeight;

    // Integrity values compared against SplashScreen.keys before each routine runs.
    public static int checkKey1 = 46405;
    public static int checkKey2 = 31363;
    public static int guardKey4 = 51964;
    public static int checkKey5 = 64198;
    public static int checkKey6 = 18077;
    public static int checkKey7 = 26539;

    /**
     * Draws cell backgrounds, digits, block lines and the outer border, in that order. The cursor
     * goes under the digits or on top of everything.
     */
    private void drawBoard() {
        if (guardKey4 != SplashScreen.keys[4]) {
            return;
        }
        int i = 0;
        // ms is a quarter cell, and it is clamped to at least 1 only after mst is taken from it.
        // Below a cellSize of 4 the border is therefore 1 pixel thick and not shifted. With
        // cellSize 20, ms is 5 and mst is 2.
        int ms = Main.cellSize >> 2;
        int mst = ms >> 1;
        ms = ms < 1 ? 1 : ms;
        long ct = System.currentTimeMillis();
        // Once highlightExpireTime has passed, all five highlight fields return to -1 together.
        // That value matches no column, row, value or block, so blinking stops.
        if (((Main.leftRow != -1) || (Main.leftCol != -1) ||
                (Main.startRowIndex != -1) || (Main.startColIndex != -1) || (Main.rowCount != -1)) &&
                (Main.highlightExpireTime < ct)) {
            Main.leftRow = -1;
            Main.leftCol = -1;
            Main.startRowIndex = -1;
            Main.startColIndex = -1;
            Main.rowCount = -1;
        }
        // Blink phase, toggles every 100 ms
        int x3 = ((int) (ct / 100L)) & 1;
        for (i = 0; i < Main.cellCount2; i++) {
            int x = i % Main.boardCols;
            int y = i / Main.boardCols;
            if (getCell(0, x, y) > 0) {
                Main.graphics.setColor(15641874);
                Main.graphics.fillRect((x * Main.cellSize) + Main.boardX,
                        (y * Main.cellSize) + Main.boardY,
                        Main.cellSize, Main.cellSize);
            }
            Main.graphics.setColor(3223857);
            Main.graphics.drawRect((x * Main.cellSize) + Main.boardX,
                    (y * Main.cellSize) + Main.boardY,
                    Main.cellSize, Main.cellSize);
        }
        // With attempts 0 the cursor is a filled cell drawn before the digits, so they stay
        // visible on it. With attempts 1 it is a popup drawn last, over the block lines.
        if ((Main.lastCursorIndex < 0) && (Main.attempts == 0)) {
            drawCursor();
        }
        for (i = 0; i < Main.cellCount2; i++) {
            int x = i % Main.boardCols;
            int y = i / Main.boardCols;
            int n = getCell(5, x, y);
            int min = getCell(6, x, y);
            int i2 = x / Main.blockCols;
            int i3 = y / Main.blockRows;
            int z = 0;
            // A cell blinks when its column equals leftRow, its row equals leftCol, its layer-5
            // value equals startRowIndex, or its block (x / blockCols, y / blockRows) equals
            // (startColIndex, rowCount).
            if ((x == Main.leftRow) || (y == Main.leftCol) || (n == Main.startRowIndex) ||
                    ((i2 == Main.startColIndex) && (i3 == Main.rowCount))) {
                z = x3;
            }
            if (getCell(0, x, y) == 15) {
                // Layer-0 value 15 marks a cell whose layer-5 value is shown. A value v uses frame
                // v + 1.
                drawTile(z, getCell(5, x, y) + 1, -1, (x * Main.cellSize) + Main.boardX + (Main.cellSize / 2), (y * Main.cellSize) + Main.boardY + (Main.cellSize / 2), 3);
            }
            if (min >= 0) {
                // With the saveData2[saveSlot] option on, an entry that differs from the cell's
                // layer-5 value is drawn from image 2. Otherwise the entry follows the blink phase
                // like the given digits.
                int i4 = Main.saveData2[Main.saveSlot] != 0 ? n != min ? 2 : z : z;
                drawTile(i4, getCell(6, x, y) + 1, -1, (x * Main.cellSize) + Main.boardX + (Main.cellSize / 2), (y * Main.cellSize) + Main.boardY + (Main.cellSize / 2), 3);
            }
        }
        // drawTile leaves the clip set to the last tile it drew. The clip must be reset here, or
        // the block lines and border below would be clipped to a single cell.
        Main.graphics.setClip(0, 0, Main.screenWidth, Main.screenHeight);
        int x4 = (Main.boardCols * Main.cellSize) + Main.boardX;
        int y2 = (Main.boardRows * Main.cellSize) + Main.boardY;
        Main.graphics.setColor(0);
        // Block lines are drawn every blockCols cells, and the <= bound includes the outer edge.
        // With boardX 10, cellSize 20 and blockCols 3 on a 9-wide board, they fall at x 10, 70,
        // 130 and 190, each two pixels wide.
        for (int x2 = Main.boardX; x2 <= x4; x2 += Main.cellSize * Main.blockCols) {
            Main.graphics.drawLine(x2, Main.boardY, x2, y2);
            Main.graphics.drawLine(x2 + 1, Main.boardY, x2 + 1, y2);
        }
        for (int y3 = Main.boardY; y3 <= y2; y3 += Main.cellSize * Main.blockRows) {
            Main.graphics.drawLine(Main.boardX, y3 + 1, x4, y3 + 1);
        }
        // Four bars ms thick, centred on the outer edges by the mst offset.
        Main.graphics.fillRect(Main.boardX - mst, Main.boardY - mst, (Main.boardCols * Main.cellSize) + ms, ms);
        Main.graphics.fillRect(Main.boardX - mst, (Main.boardY + (Main.boardRows * Main.cellSize)) - mst, (Main.boardCols * Main.cellSize) + ms, ms);
        Main.graphics.fillRect(Main.boardX - mst, Main.boardY - mst, ms, (Main.boardRows * Main.cellSize) + ms);
        Main.graphics.fillRect((Main.boardX + (Main.boardCols * Main.cellSize)) - mst, Main.boardY - mst, ms, (Main.boardRows * Main.cellSize) + ms);
        if ((Main.lastCursorIndex < 0) && (Main.attempts == 1)) {
            drawCursor();
        }
    }

    /**
     * Draws frame i2 of digitImages[i] at (i4, i5). Bit values 1 and 2 of i6 make that point the
     * horizontal and vertical centre. The clip is left on the frame, so callers reset it
     * afterwards.
     */
    private void drawTile(int i, int i2, int i3, int i4, int i5, int i6) {
        if (checkKey5 != SplashScreen.keys[5]) {
            return;
        }
        // Bit 0 centers horizontally, bit 1 centers vertically
        if ((i6 & 1) == 1) {
            i4 -= Main.boardHeight >> 1;
        }
        if ((i6 & 2) == 2) {
            i5 -= Main.digitHeight >> 1;
        }
        Main.graphics.setClip(i4, i5, Main.boardHeight, Main.digitHeight);
        // The digit image is a horizontal strip of frames, each boardHeight wide and digitHeight
        // tall. Clipping to one frame and shifting the strip left by frame times boardHeight shows
        // only that frame: frame 4 at x 50 with boardHeight 12 draws the strip at x 2. Anchor 20
        // is TOP|LEFT.
        Main.graphics.drawImage(Main.digitImages[i], i4 - (Main.boardHeight * i2), i5, 20);
    }

    /**
     * Cells are stored row-major at index x + y * boardCols, with x the column. Layer 6 returns
     * the signed byte from board, which drawBoard skips when negative. An unknown layer gives -1,
     * and a failed key check gives 0.
     */
    private int getCell(int i, int i2, int i3) {
        if (checkKey6 != SplashScreen.keys[6]) {
            return 0;
        }
        // Layer 0 is the high nibble, layer 5 the low nibble of the packed cell byte
        switch (i) {
            case 0:
                // A packed byte of 0xF3 gives 15 for layer 0 and 3 for layer 5. Masking before the
                // shift keeps the result in 0..15 even though the byte is signed.
                return (Main.backgroundData[i2 + (i3 * Main.boardCols)] & 240) >> 4;
            case 5:
                return (Main.backgroundData[i2 + (i3 * Main.boardCols)] & 15);
            case 6:
                return Main.board[i2 + (i3 * Main.boardCols)];
            default:
                return -1;
        }
    }

    /**
     * Draws the cursor cell, or a popup of cellSize squares around it. The popup shows values 1 to
     * boardCols at column i3 % blockCols and row i3 / blockRows, with the cursorColBlock,
     * cursorRowBlock square coloured.
     */
    private void drawCursor() {
        if (checkKey1 != SplashScreen.keys[1]) {
            return;
        }
        int x = (Main.cursorCol * Main.cellSize) + Main.boardX;
        int y = (Main.cursorRow * Main.cellSize) + Main.boardY;
        // h runs 0..199 over a two-second cycle, so each colorRamp row needs at least 200 entries.
        int h = ((int) (System.currentTimeMillis() % 2000L)) / 10;
        if (Main.attempts == 0) {
            Main.graphics.setColor(Main.colorRamp[1][h]);
            Main.graphics.fillRect(x + 1, y + 1, Main.cellSize - 1, Main.cellSize - 1);
        } else {
            // The popup reaches one cell plus 6 pixels beyond the cursor cell on each side, so its
            // centre is pulled back toward the screen.
            if ((x - Main.cellSize) - 6 < 0) {
                x = Main.cellSize + 6;
            }
            if (((x + (Main.cellSize * 2)) + 6) > Main.screenWidth) {
                x = (Main.screenWidth - (Main.cellSize * 2)) - 6;
            }
            if ((y - Main.cellSize) - 6 < 0) {
                y = Main.cellSize + 6;
            }
            if ((y + (Main.cellSize * 2)) > Main.screenHeight) {
                y = Main.screenHeight - (Main.cellSize * 2);
            }
            int ms = Main.cellSize >> 2;
            int mst = ms >> 1;
            Main.graphics.setColor(3223857);
            Main.graphics.fillRoundRect((x - Main.cellSize) - 6, (y - Main.cellSize) - 6, (Main.cellSize * 3) + 12, (Main.cellSize * 3) + 12, 12, 12);
            Main.graphics.setColor(0);
            Main.graphics.fillRect(((x - Main.cellSize) - mst) - 0, ((y - Main.cellSize) - mst) - 0, (Main.cellSize * 3) + ms, (Main.cellSize * 3) + ms);
            Main.graphics.setColor(16777215);
            Main.graphics.fillRect(x - Main.cellSize, y - Main.cellSize, Main.cellSize * 3, Main.cellSize * 3);
            Main.graphics.setColor(Main.colorRamp[0][h]);
            Main.graphics.fillRect((x - Main.cellSize) + (Main.cursorColBlock * Main.cellSize), (y - Main.cellSize) + (Main.cursorRowBlock * Main.cellSize), Main.cellSize, Main.cellSize);
            Main.graphics.setColor(0);
            for (int i2 = 1; i2 < 3; i2++) {
                Main.graphics.drawLine(x - Main.cellSize, (y - Main.cellSize) + (Main.cellSize * i2), (x + (Main.cellSize * 2)) + 0, (y - Main.cellSize) + (Main.cellSize * i2));
                Main.graphics.drawLine((x - Main.cellSize) + (Main.cellSize * i2), (y - Main.cellSize) + 0, (x - Main.cellSize) + (Main.cellSize * i2), (y + (Main.cellSize * 2)) + 0);
            }
            // cInd only advances on a match with i3, so col must list candidates in ascending
            // order. An entry out of order stops highlighting for every candidate after it.
            byte[] col = candidatesFor(Main.cursorCol, Main.cursorRow);
            int cInd = 0;
            for (int i3 = 0; i3 < Main.boardCols; i3++) {
                int cx = i3 % Main.blockCols;
                int cy = i3 / Main.blockRows;
                int i5 = 0;
                if ((Main.saveData2[Main.saveSlot] != 0) && (col != null) && (cInd < col.length) &&
                        (col[cInd] == i3)) {
                    cInd++;
                    i5 = 1;
                }
                drawTile(i5, i3 + 1, -1, ((x - Main.cellSize) + (cx * Main.cellSize)) + (Main.cellSize / 2), ((y - Main.cellSize) + (cy * Main.cellSize)) + (Main.cellSize / 2), 3);
            }
            // The last drawTile call left the clip on one tile, so it is reset before the caller
            // draws anything else.
            Main.graphics.setClip(0, 0, Main.screenWidth, Main.screenHeight);
        }
    }

    private void loadLevel2() {
        if (checkKey2 != SplashScreen.keys[2]) {
            return;
        }
        int level = randomBelow(Main.difficulty * 3);
        int i2 = randomBelow(Main.keyCodes.length / 9);
        if (i2 > 0) {
            loadTransform(i2);
        }
        Main.boardImage = Image.createImage(Main.screenWidth, Main.screenHeight);
        Main.cellSpans[6] = 160;
        Main.cellSpans[7] = 316;
        Main.cellSpans[8] = 212;
        Main.boardImage.getGraphics().drawImage(buildAdjustedImage(level), 0, 0, 20);
        Main.active = false;
        Main.titleId = 16;
        // Each menu entry holds the title id in slot 0 and the screen state it opens in slot 2.
        // The third entry's title is 65 or 66, depending on the option byte.
        Main.menuItems = new int[][]{new int[]{45, 1, 9}, new int[]{64, 1, 18}, new int[]{65 + Main.saveData2[Main.saveIndex], 1, 19}, new int[]{68, 1, 22}, new int[]{7, 1, 8}};
        Main.menuData = null;
        Object menuItems = null;
        // Dropping menuData before the collector runs lets its memory be reclaimed.
        System.gc();
        // A single offset of 0 makes the slice below run from 0 to the end of the record, so the
        // whole record becomes the text.
        Main.lineOffsets = new int[1];
        Main.lineOffsets[0] = 0;
        Main.saveData = readRecord("dd");
        // A missing record falls back to the default text.
        if (Main.saveData == null) {
            Main.saveData = "Notepad:".getBytes();
        }
        int i3 = 0;
        int i4 = Main.lineOffsets[i3];
        int i5 = i3 < Main.lineOffsets.length - 1 ? Main.lineOffsets[i3 + 1] : Main.saveData.length;
        Main.cachedText = new String(Main.saveData, i4, i5 - i4);
        layoutText();
        Main.firstVisibleLine = 0;
        Main.animFrame2 = 0;
        Main.cellMarginX = 0;
        // The code is rebuilt from its two bytes: 4 and 210 give 4 * 256 + 210 = 1234.
        Main.savedCode = ((Main.saveData2[Main.saveHighIndex] & 255) << 8) | (Main.saveData2[Main.saveLowIndex] & 255);
        Main.isNumericEntry = false;
        // A stored code that has not been entered yet requires numeric code entry first
        if (Main.savedCode != Main.enteredCode) {
            Main.isNumericEntry = true;
            Main.active = true;
            Main.screenState = 18;
            Main.titleId = 64;
            // The notes and their lines are set aside while the field holds the code. They come
            // back once the code matches.
            Main.helpLines = Main.lines;
            Main.backupText = Main.cachedText;
            Main.cachedText = "";
            Main.animFrame2 = 0;
            Main.cellMarginX = 2;
        }
    }


    /**
     * When active, the current popup or menu screen takes the keys. Otherwise keys edit the notes.
     */
    private void updateState() {
        if (checkKey5 != SplashScreen.keys[5]) {
            return;
        }
        if (Main.active) {
            switch (Main.screenState) {
                case 1:
                    updateSelector();
                    if (isKeyDown(10485824)) {
                        Main.screenState = Main.menuItems[Main.levelIndex][2];
                        Main.titleId = Main.menuItems[Main.levelIndex][0];
                        if (Main.screenState == 18) {
                            // Entering the code screen sets the notes aside and starts an empty
                            // field in digit mode.
                            Main.helpLines = Main.lines;
                            Main.backupText = Main.cachedText;
                            Main.cachedText = "";
                            Main.animFrame2 = 0;
                            Main.cellMarginX = 2;
                            break;
                        } else if (Main.screenState == 22) {
                            // The confirm screen opens with option 1 selected, so option 0, which
                            // deletes the notes and the code, needs a deliberate move.
                            Main.levelIndex = 1;
                            break;
                        }
                        break;
                    } else if (isKeyDown(16777216)) {
                        Main.active = false;
                        break;
                    }
                    break;
                case 8:
                    Main.boardImage = null;
                    // Clearing enteredCode means the stored code is asked for again next time.
                    // Clearing boardImage stops paintScreen from drawing anything.
                    Main.enteredCode = 0;
                    Main.nextState = 3;
                    // The text is written to record "dd", which loadLevel2 reads back.
                    writeRecord("dd", Main.cachedText.getBytes());
                    break;
                case 9:
                    Main.active = false;
                    break;
                case 18:
                    editInput();
                    // layoutText inside editInput can replace lines with the code being typed.
                    // Restoring helpLines keeps the notes painted behind the panel.
                    Main.lines = Main.helpLines;
                    if (isKeyDown(10485760)) {
                        // An empty field counts as 0, which keeps parseInt from throwing. Entry is
                        // digits only and at most 4 long, so the code fits the two bytes it is
                        // stored in.
                        if (Main.cachedText.equals("")) {
                            Main.cachedText = "0";
                        }
                        if (Main.isNumericEntry) {
                            Main.enteredCode = Integer.parseInt(Main.cachedText.trim());
                            if (Main.savedCode == Main.enteredCode) {
                                Main.isNumericEntry = false;
                                Main.cachedText = Main.backupText;
                                Main.animFrame2 = 0;
                                layoutText();
                                Main.cellMarginX = 0;
                                Main.active = false;
                                Main.titleId = 16;
                                Main.screenState = 1;
                                break;
                            } else {
                                Main.cachedText = "";
                                Main.animFrame2 = 0;
                                break;
                            }
                        }
                        // Storing 0 removes the lock, because enteredCode is reset to 0 on exit
                        // and 0 equals a stored 0.
                        Main.savedCode = Integer.parseInt(Main.cachedText.trim());
                        Main.enteredCode = Main.savedCode;
                        // The code is stored high byte first, so 1234 is saved as 4 and 210.
                        Main.saveData2[Main.saveHighIndex] = (byte) (Main.savedCode >> 8);
                        Main.saveData2[Main.saveLowIndex] = (byte) (Main.savedCode & 255);
                        saveOptions();
                        Main.levelIndex = 0;
                        menuCursor = 0;
                        Main.active = true;
                        Main.titleId = 16;
                        Main.screenState = 1;
                        Main.animFrame2 = 0;
                        Main.cachedText = Main.backupText;
                        layoutText();
                        Main.cellMarginX = 0;
                        break;

                    } else if (isKeyDown(6144)) {
                        // While locked, backing out of code entry leads to the delete-or-leave
                        // screen instead of the menu.
                        if (Main.isNumericEntry) {
                            Main.levelIndex = 1;
                            Main.titleId = 68;
                            Main.screenState = 22;
                            break;

                        } else {
                            Main.levelIndex = 0;
                            menuCursor = 0;
                            Main.active = true;
                            Main.titleId = 16;
                            Main.screenState = 1;
                            Main.animFrame2 = 0;
                            Main.cachedText = Main.backupText;
                            layoutText();
                            Main.cellMarginX = 0;
                            break;
                        }
                    }
                    break;
                case 19:
                    // This flips bit 0 of the option byte, and the underline and menu label 65 or
                    // 66 follow it. The layout is redone because underlines add 4 pixels to each
                    // line.
                    Main.saveData2[Main.saveIndex] = (byte) (Main.saveData2[Main.saveIndex] ^ 1);
                    Main.showUnderline = Main.saveData2[Main.saveIndex] != 0;
                    Main.menuItems[Main.levelIndex][0] = 65 + Main.saveData2[Main.saveIndex];
                    layoutText();
                    saveOptions();
                    Main.active = false;
                    break;
                case 20:
                case 21:
                    editInput();
                    // The popup stays visible for one second after the last key press
                    this.keyRepeating = System.currentTimeMillis() - Main.frameTime <= 1000;
                    Main.active = this.keyRepeating;
                    break;
                case 22:
                    if (isKeyDown(10485824)) {
                        if (Main.levelIndex == 0) {
                            // Deletes the notes record, clears the stored code and shows the
                            // default text again. It reuses lineOffsets from loadLevel2, whose
                            // single 0 makes the whole default text one slice.
                            deleteRecord("dd");
                            int i2 = 0;
                            Main.saveData2[Main.saveHighIndex] = (byte) 0;
                            Main.saveData2[Main.saveLowIndex] = (byte) i2;
                            saveOptions();
                            Main.isNumericEntry = false;
                            Main.savedCode = 0;
                            Main.enteredCode = 0;
                            Main.saveData = "Notepad:".getBytes();
                            Main.animFrame2 = 0;
                            int i3 = 0;
                            int i4 = Main.lineOffsets[i3];
                            int i5 = i3 < Main.lineOffsets.length - 1 ? Main.lineOffsets[i3 + 1] : Main.saveData.length;
                            Main.cachedText = new String(Main.saveData, i4, i5 - i4);
                            layoutText();
                            Main.cellMarginX = 0;
                            Main.titleId = 16;
                            Main.screenState = 1;
                        } else if (Main.isNumericEntry) {
                            Main.boardImage = null;
                            Main.enteredCode = 0;
                            Main.nextState = 3;
                        }
                        Main.active = false;
                        break;
                    } else if (isKeyDown(25096)) {
                        Main.levelIndex ^= 1;
                        break;
                    } else if (isKeyDown(16777216)) {
                        if (Main.isNumericEntry) {
                            Main.boardImage = null;
                            Main.enteredCode = 0;
                            Main.nextState = 3;
                            break;
                        } else {
                            Main.active = false;
                            break;
                        }
                    }
                    break;
            }
        } else {
            // Typing into the notes is possible only while unlocked.
            if (Main.savedCode == Main.enteredCode) {
                editInput();
            }
            if (isKeyDown(10489856)) {
                Main.levelIndex = 0;
                menuCursor = 0;
                Main.active = true;
                Main.titleId = 16;
                Main.screenState = 1;
            }
        }
    }


    /**
     * Draws the background, then the notes while unlocked, then any popup or panel for the active
     * screen.
     */
    private void paintScreen() {
        if (guardKey4 != SplashScreen.keys[4]) {
            return;
        }
        if (Main.boardImage == null) {
            return;
        }
        // Anchor 17 is TOP|HCENTER.
        Main.graphics.drawImage(Main.boardImage, Main.screenWidth >> 1, 0, 17);
        // The text, caret and scroll bar are drawn only while the entered code matches the stored
        // one.
        if (Main.savedCode == Main.enteredCode) {
            setShadow(1, 0);
            Main.graphics.setColor(16777215);
            for (int i = 0; i < Main.boardWidth; i++) {
                if (Main.firstVisibleLine + i < Main.lines.length) {
                    drawText(Main.lines[Main.firstVisibleLine + i], 6, Main.areaTop + (Main.gridLeft * i), 1, 16777215, 20);
                }
                if (Main.showUnderline) {
                    Main.graphics.drawLine(6, (Main.areaTop + (Main.gridLeft * i)) + getFontHeight(1) + 2, Main.screenWidth - 6, (Main.areaTop + (Main.gridLeft * i)) + getFontHeight(1) + 2);
                }
            }
            // Blinking text caret
            if (!Main.active && ((System.currentTimeMillis() % 500) > 250)) {
                int i2 = getCurrentLine();
                int x = 6;
                int y = Main.areaTop;
                // getCurrentLine returns lines.length when the caret is after the last character,
                // so it is clamped to the last line here.
                if (i2 >= Main.lines.length) {
                    i2 = Main.lines.length - 1;
                }
                // The caret's offset within its line is animFrame2 minus the line's start. For
                // lines "abc" and "de" with animFrame2 4, it is 2 + 4 - 5 = 1, after "d".
                if (Main.lines[i2].length() >= (Main.lines[i2].length() + Main.animFrame2) - Main.lineEnds[i2]) {
                    x += getStringWidth(1, Main.lines[i2].substring(0, (Main.lines[i2].length() + Main.animFrame2) - Main.lineEnds[i2]));
                }
                y += (i2 - Main.firstVisibleLine) * Main.gridLeft;
                Main.graphics.setColor(16777215);
                Main.graphics.drawLine(x, y, x, (y + Main.gridLeft) - (Main.showUnderline ? 5 : 1));
            }
            // Scroll bar
            if (Main.lines.length > Main.boardWidth) {
                // sc is pixels per line in 8.8 fixed point. An areaHeight of 300 over 60 lines
                // gives 1280, which is 5 pixels per line. With 15 visible lines the thumb is 300 *
                // 15 / 60 = 75 pixels.
                int sc = (Main.areaHeight << 8) / Main.lines.length;
                int gh = (Main.areaHeight * Main.boardWidth) / Main.lines.length;
                Main.graphics.setColor(3223857);
                Main.graphics.fillRect(Main.screenWidth - 3, Main.areaTop, 3, Main.areaHeight);
                Main.graphics.setColor(16777215);
                Main.graphics.fillRect(Main.screenWidth - 3, Main.areaTop + ((Main.firstVisibleLine * sc) >> 8), 3, gh);
            }
        }
        String text = null;
        if (Main.active) {
            // The popup goes to the bottom when the caret is in the top half of the visible lines,
            // and to the top otherwise, so it never covers the caret.
            int y3 = getCurrentLine() < (Main.boardWidth >> 1) ? Main.screenHeight - 12 - getFontHeight(1) : 12;
            switch (Main.screenState) {
                case 1:
                    drawOptionPanel(2);
                    break;
                case 18:
                    drawOptionPanel(8);
                    break;
                case 20:
                    Main.graphics.setColor(3223857);
                    int w = getStringWidth(1, Main.labels[Main.cellMarginX]);
                    int h = getFontHeight(1);
                    int x2 = (Main.screenWidth - w) >> 1;
                    Main.graphics.fillRoundRect(x2 - 3, y3 - 3, w + 6, h + 6, 12, 12);
                    drawText(Main.labels[Main.cellMarginX], x2, y3, 1, 16777215, 20);
                    break;
                case 21:
                    // colCount is -1 until a key has been pressed.
                    if (Main.colCount == -1) {
                        break;
                    } else {
                        Main.graphics.setColor(3223857);
                        if (Main.cellMarginX == 2) {
                            text = "" + Main.colCount;
                        } else if (Main.cellMarginX == 0) {
                            text = Main.keyChars[Main.colCount];
                        } else {
                            text = Main.keyChars[Main.colCount].toUpperCase();
                        }
                        int w2 = getStringWidth(1, text);
                        int h2 = getFontHeight(1);
                        int x3 = (Main.screenWidth - w2) >> 1;
                        Main.graphics.fillRoundRect(x3 - 3, y3 - 3, w2 + 6, h2 + 6, 12, 12);
                        drawText(text, x3, y3, 1, 16777215, 20);
                        // The character that the next press of the same key would replace is drawn
                        // in another colour.
                        int s = getStringWidth(1, text.substring(0, Main.animDelay));
                        drawText(text.substring(Main.animDelay, Main.animDelay + 1), x3 + s, y3, 1, 65280, 20);
                        break;
                    }
                case 22:
                    drawOptionPanel(9);
                    break;
            }
        }
    }


    private int getCurrentLine() {
        if (checkKey1 != SplashScreen.keys[1]) {
            return 0;
        }
        int i = 0;
        // The caret line is the first whose end lies past animFrame2. A caret after the last
        // character gives lines.length.
        while (i < Main.lineEnds.length && Main.animFrame2 >= Main.lineEnds[i]) {
            i++;
        }
        // Keep the caret line inside the visible window
        if (Main.firstVisibleLine > 0 && (i - Main.firstVisibleLine) < 0) {
            Main.firstVisibleLine--;
        }
        if (Main.firstVisibleLine < Main.lineEnds.length - 1 && (i - Main.firstVisibleLine) + 1 > Main.boardWidth) {
            Main.firstVisibleLine++;
        }
        return i;
    }

    private void layoutText() {
        if (checkKey7 != SplashScreen.keys[7]) {
            return;
        }
        // The number of visible lines is the area height over the font height, plus 4 when
        // underlines are shown. On a 320-pixel screen with a 16-pixel font and underlines,
        // areaHeight is 308, with 15 lines, a pitch of 20 and an areaTop of 10.
        Main.areaWidth = Main.screenWidth - 12;
        Main.areaHeight = Main.screenHeight - 12;
        Main.boardWidth = Main.areaHeight / (getFontHeight(1) + (Main.showUnderline ? 4 : 0));
        Main.gridLeft = Main.areaHeight / Main.boardWidth;
        Main.areaTop = (Main.screenHeight - (Main.gridLeft * Main.boardWidth)) >> 1;
        if (getStringWidth(1, Main.cachedText) < Main.areaWidth) {
            Main.lines = new String[]{Main.cachedText};
        } else {
            Main.lines = wrapText(Main.cachedText, Main.areaWidth);
        }
        // lineEnds[i] counts the characters up to the end of line i. For lines "abc" and "de" it
        // is {3, 5}.
        Main.lineEnds = new int[Main.lines.length];
        int n = 0;
        for (int i = 0; i < Main.lines.length; i++) {
            n += Main.lines[i].length();
            Main.lineEnds[i] = n;
        }
    }


    /**
     * Moves the caret or edits cachedText for one key. A digit key inserts or multi-taps a
     * character and opens the key popup.
     */
    private void editInput() {
        if (checkKey5 != SplashScreen.keys[5]) {
            return;
        }
        Main.pressedKey = -1;
        if (isKeyDown(32768)) {
            if (Main.animFrame2 > 0) {
                Main.animFrame2--;
            }
            this.keyRepeating = false;
        } else if (isKeyDown(65536)) {
            if (Main.animFrame2 < Main.cachedText.length()) {
                Main.animFrame2++;
            }
            this.keyRepeating = false;
        } else {
            if ((curKey == 12) && isKeyDown(8192)) {
                int i = getCurrentLine();
                if (i > 0) {
                    // Moving up subtracts the previous line's length. Moving down adds the current
                    // line's length and is clamped to the text length.
                    Main.animFrame2 -= Main.lines[i - 1].length();
                }
                this.keyRepeating = false;
            } else {
                if ((curKey == 12) && isKeyDown(16384)) {
                    int i2 = getCurrentLine();
                    if (i2 < Main.lineEnds.length - 1) {
                        Main.animFrame2 += Main.lines[i2].length();
                    }
                    if (Main.animFrame2 > Main.cachedText.length()) {
                        Main.animFrame2 = Main.cachedText.length();
                    }
                    this.keyRepeating = false;
                } else {
                    // Mode cycling is blocked on screen 18, so code entry stays in digit mode and
                    // parseInt only sees digits.
                    if ((curKey == 12) && isKeyDown(2048) && (Main.screenState != 18)) {
                        // Cycle input mode: lower case, upper case, digits
                        Main.cellMarginX++;
                        Main.cellMarginX = Main.cellMarginX % 3;
                        Main.active = true;
                        Main.screenState = 20;
                        Main.frameTime = System.currentTimeMillis();
                        this.keyRepeating = false;
                    } else {
                        if ((curKey == 12) && isKeyDown(50331648)) {
                            if (Main.animFrame2 > 0) {
                                Main.animFrame2--;
                                Main.cachedText = Main.cachedText.substring(0, Main.animFrame2) + Main.cachedText.substring(Main.animFrame2 + 1);
                                if (curKey == 12) {
                                    layoutText();
                                }
                            }
                            this.keyRepeating = false;
                        } else if (isKeyDown(2)) {
                            Main.pressedKey = 0;
                        } else if (isKeyDown(4)) {
                            Main.pressedKey = 1;
                        } else if (isKeyDown(8)) {
                            Main.pressedKey = 2;
                        } else if (isKeyDown(16)) {
                            Main.pressedKey = 3;
                        } else if (isKeyDown(32)) {
                            Main.pressedKey = 4;
                        } else if (isKeyDown(64)) {
                            Main.pressedKey = 5;
                        } else if (isKeyDown(128)) {
                            Main.pressedKey = 6;
                        } else if (isKeyDown(256)) {
                            Main.pressedKey = 7;
                        } else if (isKeyDown(512)) {
                            Main.pressedKey = 8;
                        } else if (isKeyDown(1024)) {
                            Main.pressedKey = 9;
                        }
                    }
                }
            }
        }
        if (Main.pressedKey != -1) {
            // Code entry takes at most 4 characters. Further presses are dropped before they
            // change any state.
            if ((Main.screenState == 18) && (Main.cachedText.length() == 4)) {
                return;
            }
            Main.active = true;
            if (Main.screenState != 18) {
                Main.screenState = 21;
            }
            Main.frameTime = System.currentTimeMillis();
            // Pressing a different key, or any key in digit mode, starts a new character.
            if ((Main.colCount != Main.pressedKey) || (Main.cellMarginX == 2)) {
                this.keyRepeating = false;
            }
            // Repeated presses of the same key replace the last character with the next one on that key
            boolean z = true;
            if (this.keyRepeating) {
                Main.animDelay++;
                Main.animDelay %= Main.keyChars[Main.colCount].length();
            } else {
                Main.animDelay = 0;
                this.keyRepeating = true;
                Main.colCount = Main.pressedKey;
                z = false;
            }
            String value = Main.keyChars[Main.colCount].substring(Main.animDelay, Main.animDelay + 1);
            if (Main.cellMarginX == 2) {
                value = "" + Main.pressedKey;
            } else if (Main.cellMarginX == 1) {
                value = value.toUpperCase();
            }
            // A replacement at caret 0 would need index -1, so the value is prepended instead.
            if (Main.animFrame2 - (z ? 1 : 0) < 0) {
                Main.cachedText = value + Main.cachedText;
            } else {
                Main.cachedText = Main.cachedText.substring(0, Main.animFrame2 - (z ? 1 : 0)) + value + Main.cachedText.substring(Main.animFrame2);
            }
            if (!z) {
                Main.animFrame2++;
            }
            if (curKey == 12) {
                layoutText();
            }
        }
    }

    // Splits text into lines no wider than w, breaking at spaces where possible
    private String[] wrapText(String text, int w) {
        if (checkKey7 != SplashScreen.keys[7]) {
            return null;
        }
        int i = 0;
        int i2 = text.length() - 1;
        Vector vector = new Vector();
        while (i <= i2) {
            StringBuffer ln = new StringBuffer();
            int n = 0;
            int pi = 0;
            char ch;
            do {
                ch = text.charAt(i);
                n += getStringWidth(1, ch + "");
                // A newline ends the line and is consumed without being appended.
                if (ch == '\n') {
                    ch = ' ';
                    i++;
                    break;
                } else {
                    // The character that would reach width w is not consumed and starts the next
                    // line.
                    if (n >= w) {
                        break;
                    }
                    if (ch == ' ') {
                        pi = ln.length();
                    }
                    ln.append(ch);
                    i++;
                }
            } while (i <= i2);
            String s = ln.toString();
            // If the break fell inside a word and the line has a space after its first character,
            // the line is cut after that space. i then rewinds so the rest of the word starts the
            // next line.
            if ((i <= i2) && (ch != ' ') && (text.charAt(i - 1) != ' ') && pi > 0) {
                s = s.substring(0, pi + 1);
                i -= (ln.length() - pi) - 1;
            }
            // A leading space left over from a break is dropped.
            if ((s.length() > 0) && (s.charAt(0) == ' ')) {
                vector.addElement(s.substring(1, s.length()));
            } else {
                vector.addElement(s);
            }
        }
        String[] strs = new String[vector.size()];
        vector.copyInto(strs);
        return strs;
    }


}
