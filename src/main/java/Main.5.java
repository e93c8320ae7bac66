import java.util.Calendar;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Each method returns without doing anything when its public check field differs from the matching
 * SplashScreen.keyXor entry.
 */
public class Main extends MIDlet {
    private static boolean started;
    private static boolean loaded;
    public static boolean running;
    private static long startTime;
    private Resources resources;
    private static int tick;
    private static boolean active;
    private static int index;
    private static boolean paused;
    private static byte[] backgroundBytes;
    private static int cols;
    private static int menuIndex;
    private static int cellCount;
    private static int cellSize;
    private static int boardX;
    private static int boardY;
    private static int scrollX;
    private static int scrollY;
    private static int areaWidth;
    private static int areaHeight;
    private static int lineHeight;
    private static int lineCount;
    private static int topLine;
    private static String title;
    private static String message;
    private static int textWidth;
    private static int textHeight;
    private static int marginX;
    private static int marginY;
    private static int keyState;
    private static int lastKey;
    private static Calendar calendar;
    private static Image backBuffer;
    private static int thumbWidth;
    private static int thumbHeight;
    private static byte[] shuffleBytes;
    private static int[] frameOffsets;
    private static byte cursorX;
    private static byte cursorY;
    private static short[] tileOffsets;
    private static byte[] flipFlags;
    private static int nextLabel;
    private static int animFrame;
    private static int orderIndex;
    private static int pairCount;
    private static int headerId;
    private static int subPhase;
    private static final int[] palette;
    private static int maxRow;
    private static int selectedCol;
    private static int blinkState;
    private static int lastBlink;
    private static byte[] glyphData;
    private static String inputText;
    private static int defaultDelay;
    private static int savedValue;
    private static boolean finished;
    private static int[] levelData2;
    private static Image boardImage;
    private static int difficulty;
    private static int levelIndex;
    private static String charPrefix;
    private static int[][] menuItems;
    private static int titleId;
    private static int bottomMargin;
    private static int screenState;
    private static int menuCursor;
    private static int selection;
    private static short[] cellSpans;
    private static byte[] menuData;
    private static final short[] keyCodes;
    private static int nextState;
    private static Graphics graphics;
    private static int saveSlot2;
    private static byte[] saveData2;
    private static int screenWidth;
    private static int screenHeight;
    public static int checkKey0 = 58589;
    public static int checkKey1 = 46405;
    public static int checkKey3 = 31363;
    public static int guardKey4 = 51964;
    public static int checkKey5 = 64198;
    public static int checkKey6 = 18077;
    public static int checkKey7 = 26539;

    private void updateGame() {
        if (guardKey4 != SplashScreen.keyXor[4]) {
            return;
        }
        if (active) {
            switch (screenState) {
                case 1: // текстовые меню
                    updateSelector();
                    if (isKeyDown(10485824)) {
                        // Selecting a row switches to the state in its third entry and shows its
                        // first entry as the title.
                        screenState = menuItems[levelIndex][2];
                        titleId = menuItems[levelIndex][0];
                    }
                    break;
                case 10:
                    // State 10 starts a new deal, 9 returns to play, and 8 frees the images and
                    // hands over to state 3.
                    loadResources();
                    active = false;
                    break;
                case 9:
                    active = false;
                    break;
                case 8: // выход с тормозом
                    releaseImages();
                    nextState = 3;
                    break;
            }
        } else {
            switch (animFrame) {
                case 0: // расстановка
                    // Each frame clears the state bits of one card, in flipFlags order. Play
                    // begins once orderIndex has covered every card.
                    shuffleBytes[flipFlags[orderIndex++]] &= 0x1F;
                    if (orderIndex == shuffleBytes.length)
                        animFrame = 1;
                    break;
                case 1: // игра по парам ходом
                    if (isKeyDown(8200)) {
                        if (cursorY > 0)
                            cursorY--;
                    }
                    else
                    if (isKeyDown(16896)) {
                        // The cursor stays within 0..3 across and 0..4 down. This matches the 4 by
                        // 5 grid, where a card index is cursorX + cursorY * 4.
                        if (cursorY < 4)
                            cursorY++;
                    }
                    else
                    if (isKeyDown(32800)) {
                        if (cursorX > 0)
                            cursorX--;
                    }
                    else
                    if (isKeyDown(65664)) {
                        if (cursorX < 3)
                            cursorX++;
                    }
                    else
                    if (isKeyDown(10485824)) {
                        // Only a hidden card can be picked; the select key does nothing on open or
                        // matched cards.
                        if (shuffleBytes[cursorX + cursorY * 4] >> 5 == 0) {
                            // Two cards are open when the label is 3, so the next pick settles
                            // them first. Equal symbols become matched, otherwise both turn
                            // hidden, and labelling restarts at 1.
                            if (nextLabel == 3) { // пора искать пару
                                pairCount++;
                                nextLabel = 1;
                                byte   pos1 = -1;
                                byte   pos2 = -1;
                                for (int q = 0; q < shuffleBytes.length; q++) {
                                    if (shuffleBytes[q] >> 5 == 1)
                                        pos1 = (byte)q;
                                    if (shuffleBytes[q] >> 5 == 2)
                                        pos2 = (byte)q;
                                }
                                if ((shuffleBytes[pos1] & 0x1F) == (shuffleBytes[pos2] & 0x1F)) { // угадал
                                    shuffleBytes[pos1] |= 0x60;
                                    shuffleBytes[pos2] |= 0x60;
                                } else {
                                    shuffleBytes[pos1] &= 0x1F;
                                    shuffleBytes[pos2] &= 0x1F;
                                }
                            }
                            // Marks the chosen card as the first or second pick, 0x20 or 0x40.
                            shuffleBytes[cursorX + cursorY * 4] |= nextLabel << 5;
                            nextLabel++;
                        }
                        // найдена ли вся колода?
                        boolean   ok = true;
                        for (int q = 0; q < shuffleBytes.length; q++) {
                            if ((shuffleBytes[q] >> 5) == 0) {
                                ok = false;
                                break;
                            }
                        }
                        if (ok) {
                            for (int q = 0; q < shuffleBytes.length; q++) {
                                shuffleBytes[q] |= 0x60;
                            }
                            animFrame = 2;
                        }
                    }
                    break;
                case 2: // игра по парам попытками
                    // Cycles through flipFlags without end, toggling one card per frame between
                    // hidden and matched, so the finished board keeps flipping.
                    if (orderIndex == flipFlags.length) {
                        orderIndex = 0;
                    }
                    if (shuffleBytes[flipFlags[orderIndex]] >> 5 == 3) {
                        shuffleBytes[flipFlags[orderIndex]] &= 0x1F;
                    } else {
                        shuffleBytes[flipFlags[orderIndex]] |= 0x60;
                    }
                    orderIndex++;
                    if (isKeyDown(10485824)) {
                        loadResources();
                    }
                    break;
            }
            if (isKeyDown(16781312)) { // можно закрывать
                levelIndex = 0;
                menuCursor = 0;
                titleId = 8;
                active = true;
                screenState = 1;
            }
        }
    }

    private void paintGame() {
        if (checkKey0 != SplashScreen.keyXor[0])
            return;
        if (boardImage == null)
            return;
        graphics.drawImage(boardImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        drawTiles2();
        if (animFrame == 2) {
        }
        if (active)
            switch (screenState) {
                case 6: // установка с тайм-аутом
                    drawOptionPanel(3);
                    break;
                case 1: // текстовые меню
                    drawOptionPanel(2);
                    break;
            }
    }

    private void releaseImages() {
        if (checkKey7 != SplashScreen.keyXor[7])
            return;
        backBuffer = null;
        boardImage = null;
    }

    private void drawTiles2() {
        if (checkKey1 != SplashScreen.keyXor[1])
            return;
        // Centres four cards and three 8-pixel gaps across, and five cards and four gaps down.
        int   startX = (screenWidth - thumbWidth * 4 - 24) >> 1;
        int   startY = (screenHeight - thumbHeight * 5 - 32) >> 1;
        int   x = startX;
        int   y = startY;
        if (animFrame == 1) {
            // The highlight is 4 pixels larger on every side and is drawn before the cards, so
            // only a frame around the chosen card stays visible.
            graphics.setColor(0xEEC312);
            graphics.fillRect(startX - 4 + cursorX * (thumbWidth + 8)
                    , startY - 4 + cursorY * (thumbHeight + 8)
                    , thumbWidth + 8, thumbHeight + 8);
        }
        for (int i = 0, n = 5; i < n; i++) {
            x = startX;
            for (int j = 0; j < 4; j++) {
                drawTile2(j + i * 4, x, y);
                x += thumbWidth + 8;
            }
            y += thumbHeight + 8;
        }
    }

    private void drawTile2(int id, int x, int y) {
        if (checkKey3 != SplashScreen.keyXor[3])
            return;
        // Each card byte packs the symbol in its low five bits and a state in bits 5 and 6: 0
        // hidden, 1 first pick, 2 second pick, 3 matched. Only 0x20, 0x40 and 0x60 are ever ORed
        // in, so bit 7 stays clear and the shift always gives 0 to 3.
        int   states = shuffleBytes[id] >> 5;
        int   sym = shuffleBytes[id] & 0x1F;
        // Matched cards vanish while play is running and show again once the round is over.
        if (states == 3)
            if (animFrame == 1)
                return;
        // если не угадан и не изучался, или идёт построение колоды
        // показать серую карту
        if (states == 0) {
            // A hidden card keeps turning 6 pixels per frame until it reaches -thumbWidth. From a
            // fully shown face that takes 2*thumbWidth/6 frames, which is 10 for a 30-pixel card.
            if (tileOffsets[id] > -thumbWidth) {
                animateTile(id, -6, x, y);
            } else {
                graphics.setColor(0x000000);
                graphics.fillRect(x - 1, y - 1, thumbWidth + 2, thumbHeight + 2);
                graphics.setColor(0xAAAAAA);
                graphics.fillRect(x + 1, y + 1, thumbWidth - 2, thumbHeight - 2);
            }
            return;
        }
        if (tileOffsets[id] < thumbWidth) { // сейчас будет показываться
            animateTile(id, 6, x, y);
            return;
        }
        graphics.setColor(0x000000);
        graphics.fillRect(x - 1, y - 1, thumbWidth + 2, thumbHeight + 2);
        if (backBuffer != null) {
            int   clipX = graphics.getClipX();
            int   clipY = graphics.getClipY();
            int   clipW = graphics.getClipWidth();
            int   clipH = graphics.getClipHeight();
            graphics.setClip(x, y, thumbWidth, thumbHeight);
            // backBuffer holds the faces three per row, so symbol 7 is the cell in column 1, row
            // 2. The image is shifted so that cell falls on x, y, and the clip hides the rest.
            graphics.drawImage(backBuffer, (x - sym % 3 * thumbWidth), (y - sym / 3 * thumbHeight), Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clipX, clipY, clipW, clipH);
        } else {
            graphics.setColor(frameOffsets[sym]);
            graphics.fillRect(x, y, thumbWidth, thumbHeight);
        }
    }

    private void animateTile(int id, int delta, int x, int y) {
        if (checkKey5 != SplashScreen.keyXor[5])
            return;
        int   sym = shuffleBytes[id] & 0x1F;
        tileOffsets[id] += delta;
        if (tileOffsets[id] > thumbWidth) {
            tileOffsets[id] = (short)thumbWidth;
        }
        if (tileOffsets[id] < -thumbWidth) {
            tileOffsets[id] = (short) -thumbWidth;
        }
        int   mid = x + (thumbWidth >> 1);
        // tileOffsets runs from -thumbWidth (back fully shown) to thumbWidth (face fully shown).
        // Its sign picks the side and its size is the drawn width, so the division below only
        // happens with a positive value.
        if (tileOffsets[id] > 0) {
            int   clipX = graphics.getClipX();
            int   clipY = graphics.getClipY();
            int   clipW = graphics.getClipWidth();
            int   clipH = graphics.getClipHeight();
            // Fixed-point ratio of full width to current width with 8 fraction bits. With
            // thumbWidth 30 and width 15, coef is 512, so screen column i samples source column
            // 2i.
            int   coef = (thumbWidth << 8) / tileOffsets[id], p = 0;
            int   xX = mid - (tileOffsets[id] >> 1);
            int   yY = y;
            graphics.setColor(0x000000);
            graphics.fillRect(xX - 1, yY - 1, tileOffsets[id] + 2, thumbHeight + 2);
            if (backBuffer != null) {
                for (int i = 0; i < tileOffsets[id]; i++) {
                    graphics.setClip(xX + i, yY, 1, thumbHeight);
                    // The one-pixel clip plus this shift puts source column p>>8 of face sym at
                    // screen column xX+i, which squeezes the face horizontally.
                    graphics.drawImage(backBuffer, (xX - sym % 3 * thumbWidth + i - (p >> 8)), (yY - sym / 3 * thumbHeight), Graphics.TOP | Graphics.LEFT);
                    p += coef;
                }
            } else {
                graphics.setColor(frameOffsets[sym]);
                graphics.fillRect(xX + 1, yY + 1, tileOffsets[id] - 2, thumbHeight - 2);
            }
            graphics.setClip(clipX, clipY, clipW, clipH);
        } else {
            int   w = Math.abs(tileOffsets[id]);
            int   xX = mid - (w >> 1);
            int   yY = y;
            graphics.setColor(0x000000);
            graphics.fillRect(xX - 1, yY - 1, w + 2, thumbHeight + 2);
            graphics.setColor(0xAAAAAA);
            graphics.fillRect(xX + 1, yY + 1, w - 2, thumbHeight - 2);
        }
    }

    private void setupMenu() {
        if (checkKey6 != SplashScreen.keyXor[6]) return;
        active = false;
        menuItems = new int[][]{
            {45, 1, 9},
            {46, 1, 10},
            {7, 1, 8}
        };
        buildBoard();
    }

    private void buildBoard() {
        if (guardKey4 != SplashScreen.keyXor[4])
            return;
        cols = 4;
        menuIndex = 5;
        cellCount = cols * menuIndex;
        backgroundBytes = new byte[cellCount];
        int   cellWidth = (screenWidth - 18) / cols;
        int   cellHeight = (screenHeight - 18) / menuIndex;
        // Cells are square and sized to the smaller fit. On a 176 by 208 screen the widths give 39
        // and the heights 38, so cellSize is 38, boardX 9 and boardY 6.
        cellSize = cellWidth > cellHeight ? cellHeight : cellWidth;
        boardX = (screenWidth - (cellSize * cols + 6)) >> 1;
        boardY = (screenHeight - (cellSize * menuIndex + 6)) >> 1;
        for (int i = 0; i < cellCount; i++) {
            // -2 marks an empty cell, drawn dark with no question mark. -1 draws the question mark
            // used for the hidden code.
            backgroundBytes[i] = -2;
        }
        maxRow = 0;
        // выбор изображения
        int   minFrameIndex = randomBelow(difficulty * 3);
        resetTransform();
        // игра с преобразованиями
        int   n = randomBelow(keyCodes.length / 9); // 0 - нет
        if (n > 0)
            loadTransform(n);
        boardImage = Image.createImage(screenWidth, screenHeight);
        Graphics p = boardImage.getGraphics();
        Image img = buildAdjustedImage(minFrameIndex);
        // фон на весь экран
        p.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
        cellSpans[6] = 160;
        cellSpans[7] = 316;
        cellSpans[8] = 212;
        // левая часть на весь экран
        p.setClip(boardX, boardY, cellSize * (cols - 1), cellSize);
        img = buildAdjustedImage(minFrameIndex);
        p.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
        // центральная область цветовой диаграммы
        p.setClip(boardX, boardY + cellSize + 6, cellSize * (cols - 1), cellSize * (menuIndex - 1));
        img = buildAdjustedImage(minFrameIndex);
        p.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
        // подсказки
        p.setClip(boardX + cellSize * (cols - 1) + 6, boardY + cellSize + 6, cellSize, cellSize * (menuIndex - 1));
        img = buildAdjustedImage(minFrameIndex);
        p.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
        // экономим память
        img = null;
        p = null;
        menuData = null;
        System.gc();
        subPhase = 0;
        active = true;
        screenState = 23;
        headerId = 72;
    }

    private void paintPuzzle() {
        if (checkKey6 != SplashScreen.keyXor[6])
            return;
        if (boardImage == null)
            return;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(boardImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        drawPuzzle();
        if (active)
            switch (screenState) {
                case 6: // установка с тайм-аутом
                    drawOptionPanel(3);
                    break;
                case 1: // текстовые меню
                    drawOptionPanel(2);
                    break;
                case 23: // меню с подсветкой
                    drawListPanel(10);
                    break;
            }
    }

    private void drawPuzzle() {
        if (checkKey7 != SplashScreen.keyXor[7])
            return;
        int   r = cellSize >> 1;
        switch (subPhase) {
            case 0: // промежуточный фон с цветными шарами
                blinkState = 0;
                // blinkState flips every 250 ms. Each flip draws a new code preview, and the same
                // timing test later blinks the column marker.
                if (System.currentTimeMillis() % 500 > 250)
                    blinkState = 1;
                if (blinkState != lastBlink) {
                    // The code takes the first cols - 1 entries of the rearranged palette index
                    // list, so palette needs at least three entries.
                    byte[] values = new byte[palette.length];
                    for (byte v = 0; v < values.length; v++)
                        values[v] = v;
                    reverseBytes(values);
                    // первая строка из них
                    for (int j = 0; j < cols - 1; j++)
                        backgroundBytes[j] = values[j];
                    lastBlink = blinkState;
                }
                // вывести шары первой строки
                int   x = boardX + r;
                int   y = boardY + r; // на фон
                for (int j = 0; j < cols - 1; j++) {
                    drawCircle(x, y, backgroundBytes[j]);
                    x += cellSize;
                }
                break;
            case 1:
                // вывести строку фона
                x = boardX + r;
                y = boardY + r; // на фон
                for (int j = 0; j < cols - 1; j++) {
                    drawCircle(x, y, -1);
                    x += cellSize;
                }
                // остальные строки цветов
                y = boardY + 6 + cellSize + r;
                for (int i = 1; i < maxRow + 1; i++) {
                    x = boardX + r;
                    for (int j = 0; j < cols - 1; j++) {
                        drawCircle(x, y, backgroundBytes[i * cols + j]);
                        // выбор
                        if (j == selectedCol) {
                            if (i == maxRow) {
                                if (System.currentTimeMillis() % 500 > 250) {
                                    graphics.setColor(0xEEC312);
                                    for (int k = 0; k < 3; k++) {
                                        // Draws two small wedges, one above and one below the
                                        // selected ball on the current row.
                                        graphics.drawLine(x - k, y + k - r, x + k, y + k - r);
                                        graphics.drawLine(x - k, y + 1 - k + r, x + k, y + 1 - k + r);
                                    }
                                }
                            }
                        }
                        // отображение кода
                        if (i < maxRow) {
                            // The hint squares split one cell width into cols - 1 slices.
                            int   b = cellSize / (cols - 1);
                            graphics.setColor(0x000000);
                            graphics.fillRect(boardX + cellSize * (cols - 1) + 6 + 1 + j * b, y - b / 2, b - 2, b);
                            // цвет
                            int   colorIndex = backgroundBytes[i * cols + (cols - 1)] >> (j << 1) & 3;
                            graphics.setColor(palette[colorIndex]);
                            graphics.fillRect(boardX + cellSize * (cols - 1) + 6 + 2 + j * b, y - b / 2 + 1, b - 4, b - 2);
                        }
                        x += cellSize;
                    }
                    y += cellSize;
                }
                break;
            case 2: // угадана
                // вывести строку фона
                x = boardX + r;
                y = boardY + r; // на фон
                for (int j = 0; j < cols - 1; j++) {
                    drawCircle(x, y, backgroundBytes[j]);
                    x += cellSize;
                }
                // остальные строки цветов
                y = boardY + 6 + cellSize + r;
                for (int i = 1; i < maxRow + 1; i++) {
                    x = boardX + r;
                    for (int j = 0; j < cols - 1; j++) {
                        drawCircle(x, y, backgroundBytes[i * cols + j]);
                        // отображение кода
                        {
                            int   b = cellSize / (cols - 1);
                            graphics.setColor(0x000000);
                            graphics.fillRect(boardX + cellSize * (cols - 1) + 6 + 1 + j * b, y - b / 2, b - 2, b);
                            // цвет
                            int   colorIndex = backgroundBytes[i * cols + (cols - 1)] >> (j << 1) & 3;
                            graphics.setColor(palette[colorIndex]);
                            graphics.fillRect(boardX + cellSize * (cols - 1) + 6 + 2 + j * b, y - b / 2 + 1, b - 4, b - 2);
                        }
                        x += cellSize;
                    }
                    y += cellSize;
                }
                break;
        }
    }

    private void updatePuzzle2() {
        if (checkKey7 != SplashScreen.keyXor[7]) return;
        if (active) {
            switch (screenState) {
                case 1: // текстовые меню
                    updateSelector();
                    if (isKeyDown(10485824)) {
                        screenState = menuItems[levelIndex][2];
                        titleId = menuItems[levelIndex][0];
                    }
                    break;
                case 23: // меню с подсветкой
                    switch (subPhase) {
                        case 0: // перед раскладкой
                            headerId = 72;
                            // The same preparation as the preview, but this time the result is
                            // kept as the real code in row 0.
                            if (isKeyDown(10485760)) {
                                // подготовим шары
                                byte[] values = new byte[palette.length];
                                for (byte v = 0; v < values.length; v++)
                                    values[v] = v;
                                reverseBytes(values);
                                // первая строка из них
                                for (int j = 0; j < cols - 1; j++)
                                    backgroundBytes[j] = values[j];
                                // Дать возможность выбирать
                                subPhase = 1;
                                maxRow = 1;
                                selectedCol = 0;
                                active = false;
                            }
                            break;
                        case 2: // угадана
                            if (isKeyDown(10485760)) {
                                buildBoard();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 10:
                    buildBoard();
                    active = true;
                    break;
                case 9:
                    // Resuming goes back to the start or result screen unless a guess is in
                    // progress.
                    if (subPhase != 1) {
                        screenState = 23;
                    } else {
                        active = false;
                    }
                    break;
                case 8: // выход с тормозом
                    releaseImages();
                    nextState = 3;
                    break;
            }
        } else {
            switch (subPhase) {
                case 1:
                    // перемещение по строке
                    if (isKeyDown(32800)) {
                        selectedCol--;
                        if (selectedCol < 0) {
                            // Left and right wrap within the cols - 1 code columns.
                            selectedCol += cols - 1;
                        }
                    } else
                    if (isKeyDown(65664)) {
                        selectedCol++;
                        selectedCol %= cols - 1;
                    }
                    // в любом случае меняется цвет
                    else
                    if (isKeyDown(8200)) {
                        byte   v = backgroundBytes[maxRow * cols + selectedCol];
                        // A negative cell still shows background, so the first up or down press
                        // always gives colour 0. Later presses wrap through the palette in both
                        // directions.
                        if (v < 0) { // был фоном
                            v = 0;
                        } else {
                            v = (byte) ((byte) (v + 1) % palette.length);
                        }
                        backgroundBytes[maxRow * cols + selectedCol] = v;
                    } else
                    if (isKeyDown(16896)) {
                        byte   v = backgroundBytes[maxRow * cols + selectedCol];
                        if (v < 0) { // был фоном
                            v = 0;
                        } else {
                            v = (byte) ((byte) (v - 1));
                            if (v < 0)
                                v = (byte) (v + palette.length);
                        }
                        backgroundBytes[maxRow * cols + selectedCol] = v;
                    }
                    // enter
                    else {
                        if (isKeyDown(10485760)) {
                            // A row is submitted only when none of its cells is negative, meaning
                            // every column has a colour.
                            boolean   ok = true;
                            for (int k = 0; k < cols - 1; k++)
                                if (backgroundBytes[maxRow * cols + k] < 0) {
                                    ok = false;
                                    break;
                                }
                            if (ok) {
                                // определить попадание: 2 - точно,1 - неточно,0-нет
                                byte   correct = 0;
                                // Expected score when every column is exact: 2 in each two-bit
                                // field, 0b101010 or 42.
                                for (int k = 0; k < cols - 1; k++)
                                    correct |= (byte) (2 << (k * 2));
                                // закрасим попадания
                                backgroundBytes[maxRow * cols + (cols - 1)] = 0;
                                for (int k = 0; k < cols - 1; k++) {
                                    byte   cc = backgroundBytes[maxRow * cols + k];
                                    int   pos = 0;
                                    // A colour counts as elsewhere if it appears anywhere in the
                                    // code row; repeated colours are not counted off.
                                    if (cc == backgroundBytes[k]) {
                                        pos = 2;
                                    } else
                                    for (int q = 0; q < cols - 1; q++)
                                        if (cc == backgroundBytes[q]) {
                                            pos = 1;
                                            break;
                                        }
                                    // Column k's hint goes into bits 2k and 2k+1 of the row's last
                                    // cell. Exact, exact, elsewhere gives 2 + 8 + 16 = 26.
                                    backgroundBytes[maxRow * cols + (cols - 1)] |= (byte) (pos << (k << 1));
                                }
                                // все ли угаданы?
                                if (backgroundBytes[maxRow * cols + (cols - 1)] == correct) {
                                    headerId = 54 + randomBelow(4);
                                    subPhase = 2;
                                    active = true;
                                    screenState = 23;
                                } else {
                                    // Rows 1 to menuIndex - 1 hold guesses, which gives four tries
                                    // on the 5-row board. After the last miss the code is revealed
                                    // under header 73.
                                    if (maxRow < menuIndex - 1) {
                                        selectedCol = 0;
                                        maxRow++; // даём ещё попытку
                                    } else { // погиб!
                                        headerId = 73;
                                        subPhase = 2;
                                        active = true;
                                        screenState = 23;
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }
        // This close check runs in both menu and play modes. The close check in updateGame runs
        // only during play.
        if (isKeyDown(16781312)) { // можно закрывать
            levelIndex = 0;
            menuCursor = 0;
            active = true;
            titleId = 67;
            screenState = 1;
        }
    }

    private void drawCircle(int x, int y, int value) {
        if (checkKey6 != SplashScreen.keyXor[6]) return;
        int   d = cellSize - 12;
        // основа
        graphics.setColor(0);
        graphics.fillArc(x - (d >> 1), y - (d >> 1), d, d, 0, 360);
        d -= 4;
        graphics.setColor(value < 0 ? 0x313131 : palette[value]);
        graphics.fillArc(x - (d >> 1), y - (d >> 1), d, d, 0, 360);
        if (value < 0) {
            if (value == -1) {
                drawTextAligned("?", x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else { // блик
            x = x - ((d >> 2) - 2);
            y = y - (d >> 2);
            int   lv = d >> 2;
            graphics.setColor(0xFFFFFF);
            graphics.fillArc(x - (lv >> 1), y - (lv >> 1), lv, lv, 0, 360);
        }
    }

    private void initNewGame() {
        if (guardKey4 != SplashScreen.keyXor[4])
            return;
        boardImage = null;
        int   saveDelay = 255;
        // Two thirds of the screen width minus four margins, capped at 255. A 240-pixel screen
        // with margin 5 gives 140.
        int   w = (screenWidth / 3) * 2 - (bottomMargin * 4);
        if (w > saveDelay)
            w = saveDelay;
        levelData2 = makeRainbow(w);
        // определиться
        active = true;
        screenState = 1;
        levelIndex = 0;
        menuCursor = 0;
        titleId = 44;
        // Taken before inputText is overwritten by the stored record below.
        charPrefix = inputText;
        finished = false;
        // Each row holds a title id, a second value, and the screen state chosen by selecting that
        // row.
        menuItems = new int[][]{
            {45, 1, 9},
            {40, 1, 3},
            {41, 1, 4},
            {7, 1, 8}
        };
        // Loaded once and kept across new games.
        if (glyphData == null)
            glyphData = resources.getBytes(39);
        // последняя запись
        byte[] dm = readRecord("dm");
        // A missing record gives the default text; otherwise the bytes are decoded with the
        // platform default encoding.
        inputText = dm == null ? "Hello. ICQ!" : new String(dm);
        dm = null;
        // saveData2 bytes are signed, so any stored value from 0x80 up is negative and is also
        // replaced by defaultDelay. The next line reads the byte back as 0..255.
        if (saveData2[saveSlot2] < 0x3F) { // нет даже версии
            saveData2[saveSlot2] = (byte) defaultDelay; // поставить
        }
        savedValue = saveData2[saveSlot2] & 0xFF;
    }

}
