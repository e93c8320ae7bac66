import java.util.Calendar;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends  MIDlet{

    private static boolean started;

    private static boolean gameActive;

    public static boolean running;

    private static long elapsedTime;

    private static long startTime;

    /* 图片资源*/
    private ImageArchive resources;

    private static int bgIndex;

    /* 菜单状态 */
    private static boolean active;

    /* 上下面板当前展开的高度*/
    private static int introStep;

    private static int frameCounter;

    private static int slideSpeed;

    private static int fontHeight;

    private static int currentLevel;

    private static int levelIndex2;

    private static int frame;

    private static int lives;

    private static int menuCursor2;

    private static int[] colorTable;

    /*  滚动*/
    private static int menuScroll;

    private static boolean hidden;

    private static int cameraX;

    private static int hiliteRow;

    private static int columnClearFlag;

    /*  高亮项对应的数值*/
    private static int hiliteValue;

    private static int blockX;

    private static int blockY;

    private static long hiliteExpiry;

    private static long elapsedMillis;

    private static int hintsLeft;

    private static final int[] levelData;

    /* 棋盘列数*/
    private static int boardCols;

    /*  方块列数*/
    private static int blockCols;

    private static int boardRows;

    /*  方块行数*/
    private static int blockRows;

    private static int cellCount2;

    private static byte[] backgroundBytes;

    /*  棋盘格子*/
    private static byte[] board;

    /*  单个格子大小*/
    private static int cellSize;

    private static int levelCount;

    private static int drawCellSize;

    /*  棋盘左上角 X 坐标*/
    private static int boardX;

    /*  棋盘左上角 Y 坐标*/
    private static int boardY;

    /* 光标X*/
    private static int cursorCol;

    /*  小格子光标X*/
    private static int blockCursorX;

    private static int cursorRow;

    /*  小格子光标Y*/
    private static int blockCursorY;

    private static int attempts;

    /*  缓存图片*/
    private static Image[] digitImages;

    private static int digitWidth;

    /* 数字图片高度*/
    private static int digitHeight;

    /* 线性渐变颜色数组*/
    private static int[][] colorRamp;

    private static int lastCursorIndex;

    private static int endFlag;

    private static int daysInMonth;

    private static Calendar calendar;

    private static Image boardImage;

    private static int difficulty;

    private static boolean blinkActive;

    private static long blinkStart;

    private static int levelIndex;

    private static int[][] menuItems;

    private static int titleId;

    private static int lineSpacing;

    private static int screenState;

    private static int menuCursor;

    private static int cellWidth;

    private static int cellHeight;

    private static int altFrameWidth;

    private static int cursorInset;

    private static int cellGap;

    private static int[][] levelTable;

    private static short[] cellSpans;

    private static byte[] menuData;

    private static final short[] keyCodes;

    private static int nextState;

    private static Graphics graphics;

    private static Image[] imageCache;

    private static int itemHeight;

    private static int toggleIndexA;

    private static int saveSlot;

    private static byte[] saveData2;

    /*  屏幕宽度*/
    private static int screenWidth;

    /* 屏幕高度*/
    private static int screenHeight;

    public static int checkKey13 = 46405;

    public static int checkKey14 = 31363;

    public static int guardKey14 = 51964;

    public static int checkKey12 = 64198;

    public static int checkKey16 = 18077;

    /**
     * Slides the two panels open toward frameCounter by slideSpeed per frame, or closed while
     * inactive, and draws nothing once fully closed. The body runs only when checkKey16 equals
     * SplashScreen.keys[6].
     */
    private void drawScrollPanels() {
        if (Main.checkKey16 == SplashScreen.keys[6]) {
            if (Main.active) {
                if (Main.introStep < Main.frameCounter) {
                    Main.introStep += Main.slideSpeed;
                }

                if (Main.introStep > Main.frameCounter) {
                    Main.introStep = Main.frameCounter;
                }
            }
            else if (Main.introStep <= 0) {
                return;
            }
            else {
                Main.introStep -= Main.slideSpeed;
            }

            // The top half is clipped to [centre - halfHeight, centre) and the bottom half to
            // [centre, centre + halfHeight), so the panels meet at mid-screen.
            int halfHeight = Main.introStep / 2;
            int topY = (Main.screenHeight >> 1) - halfHeight;
            int bottomY = (Main.screenHeight >> 1) + halfHeight;
            Main.graphics.setClip(0, topY, Main.screenWidth, halfHeight);
            Main.graphics.drawImage(Main.imageCache[0], 0, topY, 20);
            int y = topY + Main.imageCache[0].getHeight();
            Main.graphics.setColor(0);
            Main.graphics.fillRect(0, y, Main.screenWidth, halfHeight - Main.imageCache[0].getHeight());
            y += Main.fontHeight;
            // The ++tileX plus getWidth() - 1 steps exactly one tile width per pass, so the tiles
            // butt edge to edge across the screen.
            for (int tileX = 0; tileX < Main.screenWidth; ++tileX) {
                Main.graphics.drawImage(Main.imageCache[2], tileX, y, 20);
                tileX += Main.imageCache[2].getWidth() - 1;
            }

            /* 上方滚动条从左向右移动 */
            if (Main.frame != 0 && Main.currentLevel <= Main.screenWidth) {
                Main.currentLevel += Main.frame;
            }
            else {
                Main.frame = 5;
                Main.currentLevel = -Main.imageCache[3].getWidth();
            }

            Main.graphics.drawImage(Main.imageCache[3], Main.currentLevel, y, 20);
            int listTop = y + (Main.imageCache[3].getHeight() + Main.fontHeight);
            Main.graphics.setClip(0, Main.screenHeight >> 1, Main.screenWidth, halfHeight);
            Main.graphics.setColor(0);
            Main.graphics.fillRect(0, Main.screenHeight >> 1, Main.screenWidth, halfHeight - Main.imageCache[1].getHeight() + 1);
            Main.graphics.drawImage(Main.imageCache[1], 0, bottomY, 36);
            int bottom = bottomY - Main.imageCache[1].getHeight() - Main.fontHeight;
            this.drawTile2(Main.levelTable[Main.colorTable[Main.menuCursor2]][2], Main.screenWidth >> 1, bottom, 33);
            bottom -= Main.itemHeight + Main.fontHeight;
            for (int tileX = 0; tileX < Main.screenWidth; ++tileX) {
                Main.graphics.drawImage(Main.imageCache[2], tileX, bottom, 36);
                tileX += Main.imageCache[2].getWidth() - 1;
            }

            /* 下方滚动条从右向左移动 */
            if (Main.lives != 0 && Main.levelIndex2 >= -Main.imageCache[3].getWidth()) {
                Main.levelIndex2 -= Main.lives;
            }
            else {
                Main.lives = 5;
                Main.levelIndex2 = Main.screenWidth;
            }

            Main.graphics.drawImage(Main.imageCache[3], Main.levelIndex2, bottom, 36);
            int listBottom = bottom - (Main.imageCache[3].getHeight() + Main.fontHeight);
            // The option strip shows four cells and five gaps, centred. For example, cellWidth 30
            // and cellGap 4 give 140 pixels, starting at (176 - 140) / 2 = 18 on a 176-wide
            // screen.
            int visibleWidth = 4 * Main.cellWidth + 5 * Main.cellGap;
            int visibleX = Main.screenWidth - visibleWidth >> 1;
            if (listBottom - listTop > 0) {
                // A blink lasts 500 ms from blinkStart. During it the cursor frame shows only on
                // odd 100 ms ticks.
                if (Main.blinkActive && System.currentTimeMillis() - Main.blinkStart > 500L) {
                    Main.blinkActive = false;
                }

                Main.graphics.setClip(0, listTop, Main.screenWidth, listBottom - listTop);
                Main.graphics.setColor(3223857);
                Main.graphics.fillRect(0, listTop, Main.screenWidth, Main.cellHeight);
                int itemX = Main.screenWidth - (Main.colorTable.length * Main.cellWidth + (Main.colorTable.length - 1) * Main.cellGap) >> 1;
                if (Main.colorTable.length > 4) {
                    /* 选项超过 4 个时滚动，使光标项保持可见 */
                    itemX += Main.menuScroll;
                    // The scroll moves 8 pixels per frame, so a far jump of the cursor is followed
                    // over several frames, not at once.
                    if (itemX + Main.menuCursor2 * (Main.cellWidth + Main.cellGap) - Main.cellGap < visibleX) {
                        Main.menuScroll += 8;
                    }

                    if (itemX + (Main.menuCursor2 + 1) * (Main.cellWidth + Main.cellGap) > visibleX + visibleWidth) {
                        Main.menuScroll -= 8;
                    }
                }

                Main.graphics.setClip(visibleX, listTop, visibleWidth, listBottom - listTop);
                // The items are pushed down by twice |cursorInset| so the cursor frame, drawn at
                // itemX/itemY + cursorInset, stays inside the clip.
                int itemY = listTop + (Math.abs(Main.cursorInset) << 1);

                for (int index = 0; index < Main.colorTable.length; ++index) {
                    drawSprite(Main.levelTable[Main.colorTable[index]][1], 0, itemX, itemY, 20);
                    drawSprite(Main.levelTable[Main.colorTable[index]][1], 1, itemX, itemY + Main.cellHeight + Main.fontHeight, 20);
                    if ((Main.menuCursor2 == index) && (!Main.blinkActive || (System.currentTimeMillis() / 100L & 1L) != 0L)) {
                        Main.graphics.drawImage(Main.imageCache[7], itemX + Main.cursorInset, itemY + Main.cursorInset, 20);
                    }

                    itemX += Main.cellWidth + Main.cellGap;
                }
            }
        }
    }

    /**
     * Sets up the game screen: the digit strip, the colour ramps, the menu rows and a first level.
     * The elapsed-time start is taken after loadLevel so level building is not counted.
     */
    private void initMenu() {
        if (Main.checkKey14 == SplashScreen.keys[2]) {
            if (Main.digitImages == null) {
                Main.digitImages = new Image[3];
                for (int index = 0; index < 3; ++index) {
                    Main.digitImages[index] = this.resources.getFrame(3, index);
                }

                // Frame 0 is read as ten equal glyphs, so a 70-pixel-wide frame gives 7-pixel
                // digits.
                Main.digitWidth = Main.digitImages[0].getWidth() / 10;
                Main.digitHeight = Main.digitImages[0].getHeight();
            }

            // Each ramp has 200 entries: 100 going from one colour to the other, then 100 coming
            // back, so stepping through it cycles smoothly.
            Main.colorRamp = new int[2][200];
            int[] buffer = new int[100];
            System.arraycopy(Main.makeGradient(100, 16711680, 16777215), 0, Main.colorRamp[0], 0, 100);
            System.arraycopy(Main.makeGradient(100, 16711680, 15641874), 0, Main.colorRamp[1], 0, 100);
            System.arraycopy(Main.makeGradient(100, 16777215, 16711680), 0, Main.colorRamp[0], 100, 100);
            System.arraycopy(Main.makeGradient(100, 15641874, 16711680), 0, Main.colorRamp[1], 100, 100);
            Object released = null;
            Main.active = false;
            Main.titleId = 3;
            // Each row is {title id, 1, state entered on confirm}. Rows 2 and 3 put the current
            // saved option into their title id, and handleInput rewrites those ids when the
            // options change.
            Main.menuItems = new int[][]{{45, 1, 9}, {46, 1, 10}, {20 + Main.saveData2[Main.toggleIndexA], 1, 24}, {
                    48 + Main.saveData2[Main.saveSlot], 1, 0}, {7, 1, 8}};
            Main.lastCursorIndex = -1;
            this.loadLevel();
            Main.elapsedMillis = System.currentTimeMillis();
        }
    }

    private void releaseImages2() {
        if (Main.checkKey12 == SplashScreen.keys[5]) {
            Main.boardImage = null;
            Main.digitImages = null;
        }
    }

    /**
     * Nothing is drawn until loadLevel has built boardImage, or after releaseImages2 has cleared
     * it.
     */
    private void paintGame2() {
        if (Main.checkKey16 == SplashScreen.keys[6]) {
            if (Main.boardImage == null) {
                return;
            }

            Main.graphics.drawImage(Main.boardImage, Main.screenWidth >> 1, Main.screenHeight >> 1, 3);
            this.drawBoard();
            if (Main.active) {
                switch (Main.screenState) {
                    case 1: {
                        this.drawOptionPanel(2);
                        break;
                    }
                    case 17: {
                        // When state 17 is shown, elapsedMillis already holds whole seconds (see
                        // the solved branch in handleInput), not a timestamp.
                        int dialogY = this.drawDialogFrame((Main.itemHeight + Main.lineSpacing) * 4);
                        this.drawTextAligned(this.getString(59) + " " + Main.formatTime(Main.elapsedMillis),
                                Main.screenWidth >> 1, dialogY, 17);
                    }
                }
            }
        }
    }

    /**
     * While the menu is active, keys drive screenState. Otherwise they edit the board: attempts 0
     * moves the cell cursor and enters digits, and attempts 1 moves the small block picker.
     */
    private void handleInput() {
        if (Main.guardKey14 == SplashScreen.keys[4]) {
            if (Main.active) {
                switch (Main.screenState) {
                case 0: {
                    // XOR 1 flips the setting between 0 and 1. The change is saved at once, and
                    // levelIndex is taken to point at the row that shows this setting.
                    Main.saveData2[Main.saveSlot] ^= 1;
                    Main.menuItems[Main.levelIndex][0] = 48 + Main.saveData2[Main.saveSlot];
                    Main.saveOptions();
                    Main.active = false;
                    break;
                }
                case 1: {
                    this.updateSelector();
                    if (Main.isKeyDown(10485824)) {
                        Main.screenState = Main.menuItems[Main.levelIndex][2];
                        Main.titleId = Main.menuItems[Main.levelIndex][0];
                    }
                    break;
                }
                // Images are dropped before leaving for state 3, so a later return has to go
                // through initMenu or loadLevel to rebuild them.
                case 8: {
                    this.releaseImages2();
                    Main.nextState = 3;
                    break;
                }
                case 9: {
                    Main.active = false;
                    break;
                }
                case 10: {
                    Main.lastCursorIndex = -1;
                    this.loadLevel();
                    Main.elapsedMillis = System.currentTimeMillis();
                    Main.active = false;
                    break;
                }
                case 17: {
                    if (Main.isKeyDown(10485824)) {
                        Main.lastCursorIndex = -1;
                        this.loadLevel();
                        Main.elapsedMillis = System.currentTimeMillis();
                        Main.screenState = 1;
                    }
                    break;
                }
                case 24: {
                    // Cycles 0, 1, 2, 0. The level is rebuilt because buildCells reads this value
                    // to decide how many cells to mark per row.
                    Main.saveData2[Main.toggleIndexA]++;
                    Main.saveData2[Main.toggleIndexA] %= 3;
                    Main.menuItems[Main.levelIndex][0] = 20 + Main.saveData2[Main.toggleIndexA];
                    Main.saveOptions();
                    Main.lastCursorIndex = -1;
                    this.loadLevel();
                    Main.elapsedMillis = System.currentTimeMillis();
                    Main.titleId = 3;
                    Main.screenState = 1;
                }
                }
            } else {
                boolean changed = false;
                // -16 marks an empty cell, since every board byte starts at -16 in loadLevel.
                // Cells for which getCell(0, …) returns 15 are never edited.
                if (Main.attempts == 0) {
                    if (Main.isKeyDown(32768)) {
                        if (Main.cursorCol > 0) {
                            Main.cursorCol--;
                        }
                    } else if (Main.isKeyDown(65536)) {
                        if (Main.cursorCol < Main.boardCols - 1) {
                            Main.cursorCol++;
                        }
                    } else if (Main.isKeyDown(8192)) {
                        if (Main.cursorRow > 0) {
                            Main.cursorRow--;
                        }
                    } else if (Main.isKeyDown(16384)) {
                        if (Main.cursorRow < Main.boardRows - 1) {
                            Main.cursorRow++;
                        }
                    } else if (Main.isKeyDown(2)) {
                        if (this.getCell(0, Main.cursorCol, Main.cursorRow) != 15) {
                            // On an empty cell with a hint left, key 2 reveals the value from
                            // getCell(5, …) and spends one of the three hints. In every other case
                            // it clears the cell.
                            if (Main.board[Main.cursorCol + Main.cursorRow * Main.boardCols] == -16 && Main.hintsLeft > 0) {
                                Main.board[Main.cursorCol + Main.cursorRow * Main.boardCols] = (byte) this.getCell(5,
                                        Main.cursorCol, Main.cursorRow);
                                Main.hintsLeft--;
                            } else {
                                Main.board[Main.cursorCol + Main.cursorRow * Main.boardCols] = -16;
                            }

                            changed = true;
                        }
                    } else if (Main.isKeyDown(4)) {
                        if (this.getCell(0, Main.cursorCol, Main.cursorRow) != 15) {
                            // Digits are stored zero-based, so the keys write 0 through 8.
                            Main.board[Main.cursorCol + Main.cursorRow * Main.boardCols] = 0;
                            changed = true;
                        }
                    } else if (Main.isKeyDown(8)) {
                        if (this.getCell(0, Main.cursorCol, Main.cursorRow) != 15) {
                            Main.board[Main.cursorCol + Main.cursorRow * Main.boardCols] = 1;
                            changed = true;
                        }
                    } else if (Main.isKeyDown(16)) {
                        if (this.getCell(0, Main.cursorCol, Main.cursorRow) != 15) {
                            Main.board[Main.cursorCol + Main.cursorRow * Main.boardCols] = 2;
                            changed = true;
                        }
                    } else if (Main.isKeyDown(32)) {
                        if (this.getCell(0, Main.cursorCol, Main.cursorRow) != 15) {
                            Main.board[Main.cursorCol + Main.cursorRow * Main.boardCols] = 3;
                            changed = true;
                        }
                    } else if (Main.isKeyDown(64)) {
                        if (this.getCell(0, Main.cursorCol, Main.cursorRow) != 15) {
                            Main.board[Main.cursorCol + Main.cursorRow * Main.boardCols] = 4;
                            changed = true;
                        }
                    } else if (Main.isKeyDown(128)) {
                        if (this.getCell(0, Main.cursorCol, Main.cursorRow) != 15) {
                            Main.board[Main.cursorCol + Main.cursorRow * Main.boardCols] = 5;
                            changed = true;
                        }
                    } else if (Main.isKeyDown(256)) {
                        if (this.getCell(0, Main.cursorCol, Main.cursorRow) != 15) {
                            Main.board[Main.cursorCol + Main.cursorRow * Main.boardCols] = 6;
                            changed = true;
                        }
                    } else if (Main.isKeyDown(512)) {
                        if (this.getCell(0, Main.cursorCol, Main.cursorRow) != 15) {
                            Main.board[Main.cursorCol + Main.cursorRow * Main.boardCols] = 7;
                            changed = true;
                        }
                    } else if (Main.isKeyDown(1024)) {
                        if (this.getCell(0, Main.cursorCol, Main.cursorRow) != 15) {
                            Main.board[Main.cursorCol + Main.cursorRow * Main.boardCols] = 8;
                            changed = true;
                        }
                    } else if (Main.isKeyDown(10485760)) {
                        // The picker always opens on its centre cell (1, 1), but only becomes
                        // active on an editable cell.
                        Main.blockCursorX = 1;
                        Main.blockCursorY = 1;
                        if (this.getCell(0, Main.cursorCol, Main.cursorRow) != 15) {
                            Main.attempts = 1;
                        }
                    }
                } else if (Main.isKeyDown(32768)) {
                    if (Main.blockCursorX > 0) {
                        Main.blockCursorX--;
                    }
                } else if (Main.isKeyDown(65536)) {
                    if (Main.blockCursorX < Main.blockCols - 1) {
                        Main.blockCursorX++;
                    }
                } else if (Main.isKeyDown(8192)) {
                    if (Main.blockCursorY > 0) {
                        Main.blockCursorY--;
                    }
                } else if (Main.isKeyDown(16384)) {
                    if (Main.blockCursorY < Main.blockRows - 1) {
                        Main.blockCursorY++;
                    }
                } else if (Main.isKeyDown(2)) {
                    Main.attempts = 0;
                } else if (Main.isKeyDown(10485760)) {
                    Main.attempts = 0;
                    // The picker position becomes a value: with blockCols 3, position (2, 1)
                    // stores 2 + 1 * 3 = 5.
                    Main.board[Main.cursorCol + Main.cursorRow * Main.boardCols] = (byte) (Main.blockCursorX + Main.blockCursorY * Main.blockCols);
                    changed = true;
                }

                if (changed) {
                    /* 检查光标所在行是否已全部填对 */
                    int row = Main.cursorRow;
                    // After the loop, columnClearFlag holds the cursor row when that row is
                    // complete, or -1 when it is not.
                    Main.columnClearFlag = Main.cursorRow;
                    for (int column = 0; column < Main.boardCols; ++column) {
                        int flags = this.getCell(0, column, row);
                        int solution = this.getCell(5, column, row);
                        int entered = this.getCell(6, column, row);
                        if (flags != 15 && solution != entered) {
                            Main.columnClearFlag = -1;
                            break;
                        }
                    }

                    /* 检查光标所在列 */
                    int column = Main.cursorCol;
                    // After the loop, hiliteRow holds the cursor column when that column is
                    // complete, or -1 when it is not.
                    Main.hiliteRow = Main.cursorCol;
                    for (int rowIndex = 0; rowIndex < Main.boardCols; ++rowIndex) {
                        int flags = this.getCell(0, column, rowIndex);
                        int solution = this.getCell(5, column, rowIndex);
                        int entered = this.getCell(6, column, rowIndex);
                        if (flags != 15 && solution != entered) {
                            Main.hiliteRow = -1;
                            break;
                        }
                    }

                    /* 检查光标所在宫 */
                    Main.blockX = Main.cursorCol / Main.blockCols;
                    Main.blockY = Main.cursorRow / Main.blockRows;
                    // A block has as many cells as the board has columns, for example 9 for 3 × 3
                    // blocks. Both blockX and blockY are set to -1 when the block is not complete.
                    for (int index = 0; index < Main.boardCols; ++index) {
                        int cellX = Main.blockX * Main.blockCols + index % Main.blockCols;
                        int cellY = Main.blockY * Main.blockRows + index / Main.blockCols;
                        int flags = this.getCell(0, cellX, cellY);
                        int solution = this.getCell(5, cellX, cellY);
                        int entered = this.getCell(6, cellX, cellY);
                        if (flags != 15 && solution != entered) {
                            Main.blockX = -1;
                            Main.blockY = -1;
                            break;
                        }
                    }

                    /* 该数字是否已全部 9 个正确放置 */
                    Main.hiliteValue = Main.board[Main.cursorCol + Main.cursorRow * Main.boardCols];
                    int matchCount = 0;
                    for (int index = 0; index < Main.cellCount2; ++index) {
                        int cellX = index % Main.boardCols;
                        int cellY = index / Main.boardCols;
                        int flags = this.getCell(0, cellX, cellY);
                        int solution = this.getCell(5, cellX, cellY);
                        int entered = this.getCell(6, cellX, cellY);
                        // This counts correctly entered cells plus marked cells whose value
                        // matches. The highlight needs exactly 9.
                        if (flags == 0 && solution == Main.hiliteValue && entered == Main.hiliteValue
                                || flags == 15 && entered == -16 && solution == Main.hiliteValue) {
                            ++matchCount;
                        }
                    }

                    if (matchCount != 9) {
                        Main.hiliteValue = -1;
                    }

                    if (Main.hiliteRow != -1 || Main.columnClearFlag != -1 || Main.hiliteValue != -1
                            || Main.blockX != -1 || Main.blockY != -1) {
                        // Any completed row, column, block or digit keeps the highlight for 1200
                        // ms.
                        Main.hiliteExpiry = System.currentTimeMillis() + 1200L;
                    }

                    boolean solved = true;
                    for (int index = 0; index < Main.cellCount2; ++index) {
                        int cellX = index % Main.boardCols;
                        int cellY = index / Main.boardCols;
                        int solution = this.getCell(5, cellX, cellY);
                        int entered = this.getCell(6, cellX, cellY);
                        if (this.getCell(0, cellX, cellY) != 15 && solution != entered) {
                            solved = false;
                            break;
                        }
                    }

                    if (solved) {
                        // elapsedMillis switches meaning here, from the start timestamp to elapsed
                        // whole seconds, which is what state 17 formats.
                        Main.elapsedMillis = (System.currentTimeMillis() - Main.elapsedMillis) / 1000L;
                        Main.active = true;
                        Main.screenState = 17;
                        // Picks one of four title ids, from 54 to 57.
                        Main.titleId = Main.randomBelow(4) + 54;
                    }
                }

                // Reopens the menu on its first item, without leaving the current board.
                if (Main.isKeyDown(16781312)) {
                    Main.levelIndex = 0;
                    Main.menuCursor = 0;
                    Main.titleId = 3;
                    Main.active = true;
                    Main.screenState = 1;
                }
            }
        }
    }

    /**
     * Builds a level from the four levelData ints at cameraX * 4, in order columns, rows, block
     * columns and block rows, then renders the background into boardImage. The body runs only when
     * checkKey13 equals SplashScreen.keys[1].
     */
    private void loadLevel() {
        if (Main.checkKey13 == SplashScreen.keys[1]) {
            int offset = Main.cameraX << 2;
            Main.boardCols = Main.levelData[offset++];
            Main.boardRows = Main.levelData[offset++];
            Main.blockCols = Main.levelData[offset++];
            Main.blockRows = Main.levelData[offset++];
            Main.cellCount2 = Main.boardCols * Main.boardRows;
            Main.backgroundBytes = this.buildCells();
            Main.board = new byte[Main.backgroundBytes.length];
            // index is a byte, so this loop only ends for boards under 128 cells. A 9 × 9 board
            // has 81.
            for (byte index = (byte) 0; index < Main.board.length; ++index) {
                Main.board[index] = -16;
            }

            // Cell size is the smaller fit with one spare cell of margin. For example, 176 × 208
            // with a 9 × 9 board gives min(17, 20) = 17, and boardX becomes (176 - 153) / 2 = 11.
            int widthFit = Main.screenWidth / (Main.boardCols + 1);
            Main.cellSize = Main.screenHeight / (Main.boardRows + 1);
            if (widthFit < Main.cellSize) {
                Main.cellSize = widthFit;
            }

            // levelCount acts as a floor on cell size. In that case the board may be wider than
            // the screen.
            if (Main.cellSize < Main.levelCount) {
                Main.cellSize = Main.levelCount;
                Main.drawCellSize = Main.levelCount;
            }
            else {
                Main.drawCellSize = Main.cellSize;
            }

            Main.boardX = Main.screenWidth - Main.boardCols * Main.cellSize >> 1;
            Main.boardY = Main.screenHeight - Main.boardRows * Main.cellSize >> 1;
            Main.cursorCol = Main.boardCols >> 1;
            Main.cursorRow = Main.boardRows >> 1;
            Main.attempts = 0;
            Main.hintsLeft = 3;
            int imageIndex = Main.randomBelow(Main.difficulty * 3);
            Main.resetTransform();
            Main.boardImage = Image.createImage(Main.screenWidth, Main.screenHeight);
            Graphics boardGraphics = Main.boardImage.getGraphics();
            int variant = Main.randomBelow(Main.keyCodes.length / 9);
            // Variant 0 is never passed on; it is replaced with -1.
            if (variant == 0) {
                variant = -1;
            }

            boardGraphics.drawImage(this.getTransformedImage(imageIndex, variant), 0, 0, 20);
            Main.cellSpans[6] = 160;
            Main.cellSpans[7] = 316;
            Main.cellSpans[8] = 212;
            // The adjusted image is drawn only inside the board rectangle, so the plain image
            // stays around it.
            boardGraphics.setClip(Main.boardX, Main.boardY, Main.boardCols * Main.cellSize, Main.boardRows * Main.cellSize);
            boardGraphics.drawImage(this.buildAdjustedImage(imageIndex), 0, 0, 20);
            Main.menuData = null;
            Object released = null;
            System.gc();
        }
    }

    /**
     * Returns the solution grid with some cells flagged in their high nibble, or null when the key
     * check fails. The grid comes from a fixed 81-entry pattern with its columns and rows
     * reordered.
     */
    private byte[] buildCells() {
        byte[] result;
        if (Main.checkKey16 == SplashScreen.keys[6]) {
            byte[] blockOrder = new byte[Main.blockCols];
            byte[] columnMap = new byte[Main.boardCols];
            byte[] rowMap = new byte[Main.boardRows];
            for (byte index = 0; index < Main.blockCols; ++index) {
                blockOrder[index] = index;
            }

            reverseBytes(blockOrder);
            /* 打乱列的顺序（宫之间与宫内） */
            byte[] innerOrder = null;
            for (byte column = 0; column < Main.boardCols; ++column) {
                if (column % Main.blockCols == 0) {
                    innerOrder = new byte[Main.blockCols];
                    for (byte index = 0; index < Main.blockCols; ++index) {
                        innerOrder[index] = index;
                    }

                    reverseBytes(innerOrder);
                }

                // Columns move only inside their block group, and whole groups move together,
                // because innerOrder is refreshed at the start of every group and blockOrder picks
                // the group.
                columnMap[blockOrder[column / Main.blockCols] * Main.blockCols + innerOrder[column % Main.blockCols]] = column;
            }

            reverseBytes(blockOrder);
            /* 打乱行的顺序 */
            for (byte row = 0; row < Main.boardRows; ++row) {
                if (row % Main.blockRows == 0) {
                    innerOrder = new byte[Main.blockRows];
                    for (byte index = 0; index < Main.blockRows; ++index) {
                        innerOrder[index] = index;
                    }

                    reverseBytes(innerOrder);
                }

                rowMap[blockOrder[row / Main.blockRows] * Main.blockRows + innerOrder[row % Main.blockRows]] = row;
            }

            // The pattern is indexed by column + row * boardCols, so it only covers boards of at
            // most 81 cells.
            byte[] pattern = new byte[]{2, 0, 5, 6, 7, 3, 1, 8, 4, 3, 1, 8, 2, 5, 4, 6, 0, 7, 4, 6, 7, 0, 1, 8, 2, 3, 5, 8, 2, 6, 5, 4, 0, 7, 1, 3, 5, 7, 1, 8, 3, 6, 4, 2, 0, 0, 3, 4, 7, 2, 1, 8, 5, 6, 7, 8, 0, 3, 6, 2, 5, 4, 1, 1, 5, 3, 4, 8, 7, 0, 6, 2, 6, 4, 2, 1, 0, 5, 3, 7, 8};
            byte[] cells = new byte[Main.cellCount2];
            for (int row = 0; row < Main.boardRows; ++row) {
                for (int column = 0; column < Main.boardCols; ++column) {
                    cells[columnMap[column] + rowMap[row] * Main.boardCols] = pattern[column + row * Main.boardCols];
                }
            }

            /* 对称地给格子置上高四位 0xf0 标记 */
            for (int row = 0; row < 5; ++row) {
                // Each of rows 0 to 4 gets saveData2[toggleIndexA] + 1 picks, and each pick is
                // mirrored into four cells about the centre. The 8 - column and 8 - row assume a
                // 9-wide grid. A repeated pick changes nothing, because |= is idempotent.
                for (int count = 0; count < Main.saveData2[Main.toggleIndexA] + 1; ++count) {
                    int column = Main.randomBelow(5);
                    // OR with 0xf0 leaves the low four bits, and so the placed value, unchanged.
                    cells[column + row * Main.boardCols] |= 0xf0;
                    cells[8 - column + row * Main.boardCols] |= 0xf0;
                    cells[column + (8 - row) * Main.boardCols] |= 0xf0;
                    cells[8 - column + (8 - row) * Main.boardCols] |= 0xf0;
                }
            }

            result = cells;
        }
        else {
            result = null;
        }

        return result;
    }

    /**
     * Lists the values not yet used in the cell's block, row or column. A marked cell counts by
     * its solution value, and any cell counts by its entered value. Returns null when nothing is
     * left.
     */
    private byte[] candidatesFor(int column, int row) {
        byte[] candidates;
        if (Main.checkKey14 == SplashScreen.keys[2]) {
            int blockColumn = column / Main.blockCols;
            int blockRow = row / Main.blockRows;
            int count = Main.boardCols;
            candidates = new byte[count];

            for (byte value = 0; value < count; ++value) {
                candidates[value] = value;
            }

            /* 去掉同一宫中已出现的数字 */
            for (int index = 0; index < Main.boardCols; ++index) {
                int cellX = blockColumn * Main.blockCols + index % Main.blockCols;
                int cellY = blockRow * Main.blockRows + index / Main.blockCols;
                for (int slot = 0; slot < count; ++slot) {
                    if ((this.getCell(0, cellX, cellY) == 15 && this.getCell(5, cellX, cellY) == candidates[slot])
                            || this.getCell(6, cellX, cellY) == candidates[slot]) {
                        // Removing a value shifts the tail left by one and shortens count, so
                        // candidates[0..count) always holds the remaining values in order.
                        System.arraycopy(candidates, slot + 1, candidates, slot, Main.boardCols - slot - 1);
                        --count;
                    }
                }
            }

            /* 去掉同一行中已出现的数字 */
            for (int index = 0; index < Main.boardCols; ++index) {
                for (int slot = 0; slot < count; ++slot) {
                    if ((this.getCell(0, index, row) == 15 && this.getCell(5, index, row) == candidates[slot])
                            || this.getCell(6, index, row) == candidates[slot]) {
                        System.arraycopy(candidates, slot + 1, candidates, slot, Main.boardCols - slot - 1);
                        --count;
                    }
                }
            }

            /* 去掉同一列中已出现的数字 */
            for (int index = 0; index < Main.boardRows; ++index) {
                for (int slot = 0; slot < count; ++slot) {
                    if ((this.getCell(0, column, index) == 15 && this.getCell(5, column, index) == candidates[slot])
                            || this.getCell(6, column, index) == candidates[slot]) {
                        System.arraycopy(candidates, slot + 1, candidates, slot, Main.boardCols - slot - 1);
                        --count;
                    }
                }
            }

            if (count < 1) {
                return null;
            }

            // The result is trimmed to exactly count entries, so its length is the number of
            // candidates.
            byte[] trimmed = new byte[count];
            System.arraycopy(candidates, 0, trimmed, 0, count);
            candidates = trimmed;
        } else {
            candidates = null;
        }

        return candidates;
    }
}
