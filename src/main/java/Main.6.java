import java.util.Calendar;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    private static boolean started;
    public static boolean running;
    private static long startTime;

    private PlayCanvas canvas;
    private ImageArchive resources;

    private static String[] strings;
    private static boolean active;
    private static int frame;
    private static int[][] colorRamp;
    private static String cachedText, backupText;
    private static int gridLeft, areaTop, cellMarginX, animFrame2;
    private static int pressedKey, colCount, animDelay, endFlag;
    private static Calendar calendar;
    private static Image[] faceImages;
    private static byte emptyTile;
    private static byte[] glyphData;
    private static String inputText, savedText;
    private static byte[] timingBits;
    private static int defaultDelay, savedValue, minDelay, maxDelay, totalDuration;
    private static long playStart;
    private static int sliderValue;
    private static boolean finished;
    private static int[] levelData2;
    private static String alphabet, editText, savedEditText;
    private static byte[] charIndex2, charData, scrollBits;
    private static int cellsPerRow, cellSize2, maxCellSize, minCellSize,
            scrollOffset;
    private static boolean invertFlag;
    private static int displayMode, colorIndex, speed;
    private static Image cellImage;
    private static long scrollStart;
    private static byte[] charMap;
    private static int charIndex, lastColor;
    private static long idleStart;
    private static int selectedColumn, levelIndex, progress;
    private static String charPrefix;
    private static int[][] menuItems;
    private static int titleId, bottomMargin, screenState;
    private static int menuCursor, altFrameWidth, gradient[], keyCode,
            nextState;
    private static Graphics graphics;
    private static int slotA, slotB, slotC, slotD, slotE, slotF;
    private static int saveSlot2;
    private static byte saveData2[];
    private static int screenWidth, screenHeight;
    public static int checkKey0 = 58589;
    public static int checkKey1 = 46405;
    public static int checkKey2 = 31363;
    public static int checkKey3 = 31363;
    public static int checkKey5 = 64198;
    public static int checkKey6 = 18077;
    public static int checkKey7 = 26539;

    /**
     * Keys for the flashing-text mode. While a panel is open, screenState picks the panel: 1 menu,
     * 3 text entry, 4 delay, 5 slider. Otherwise keys start or stop playback or open the editor.
     */
    private void handleKeys() {
        if (checkKey6 != SplashScreen.keys[6])
            return;
        if (active) {
            switch (screenState) {
                case 1:
                    updateSelector();
                    if (isKeyDown(10485824)) {
                        // A menuItems row is {titleId, column count, target state}, as built in
                        // initSettings.
                        screenState = menuItems[levelIndex][2];
                        titleId = menuItems[levelIndex][0];
                        if (screenState == 3) {
                            charIndex = 0;
                            savedText = inputText;
                        }
                        break;
                    }
                    if (isKeyDown(16777216)) {
                        active = false;
                        break;
                    }
                    break;
                case 3:
                    if (isKeyDown(32800)) {
                        if (inputText.length() > 0) {
                            int i = inputText.length() - 1;
                            // charMap holds character codes minus 33, so a space maps to -1 and
                            // leaves the cursor on the first entry.
                            int j = inputText.toUpperCase().charAt(i) - 33;
                            charIndex = 0;
                            if (j != -1) {
                                while (charIndex < charMap.length
                                        && charMap[charIndex] != j) {
                                    charIndex++;
                                }
                            }
                            // Removes the last character and puts the picker on it, so it can be
                            // re-chosen or changed.
                            inputText = inputText.substring(0, inputText
                                    .length() - 1);
                        }
                    } else if (isKeyDown(16781312)) {
                        inputText = savedText;
                    } else if (isKeyDown(65664)) {
                        // Appends the picked character, then returns the picker to the first
                        // entry.
                        inputText += (char) (charMap[charIndex] + 33);
                        charIndex = 0;
                    } else if (isKeyDown(8200)) {
                        // The picker wraps in both directions over charMap.
                        charIndex--;
                        if (charIndex < 0)
                            charIndex += charMap.length;
                    } else if (isKeyDown(16896)) {
                        charIndex++;
                        charIndex %= charMap.length;
                    } else if (isKeyDown(10485824)) {
                        // Confirming appends the picked character, rebuilds the timing, starts
                        // playback and stores the text under "dm".
                        inputText += (char) (charMap[charIndex] + 33);
                        setMorseText(inputText);
                        finished = true;
                        playStart = System.currentTimeMillis();
                        active = false;
                        writeRecord("dm", inputText.getBytes());
                    }
                    charPrefix = inputText;
                    break;
                case 4:
                    if (isKeyDown(10485760)) {
                        // The delay is stored in one byte and read back unsigned, so only 0..255
                        // survives a reload. For example, 200 is stored as -56 and read back as
                        // 200.
                        saveData2[saveSlot2] = (byte) (savedValue & 0xff);
                        saveOptions();
                        setMorseText(inputText);
                        finished = true;
                        playStart = System.currentTimeMillis();
                        active = false;
                    } else if (isKeyDown(16777216)) {
                        savedValue = saveData2[saveSlot2] & 0xff;
                        active = false;
                    } else if (isKeyHeld(32800)) {
                        // The delay moves in steps of 8 and is clamped to [minDelay, maxDelay].
                        if (savedValue > minDelay) {
                            savedValue -= 8;
                            if (savedValue < minDelay)
                                savedValue = minDelay;
                        }
                    } else if (isKeyHeld(65664)
                            && savedValue < maxDelay) {
                        savedValue += 8;
                        if (savedValue > maxDelay)
                            savedValue = maxDelay;
                    }
                    // For example, min 40, max 200 and value 120 give 80*100/160 = 50 percent.
                    progress = (savedValue - minDelay) * 100
                            / (maxDelay - minDelay);
                    break;
                case 5:
                    if (isKeyDown(10485760)) {
                        saveData2[slotF] = (byte) sliderValue;
                        saveOptions();
                        active = false;
                    } else if (isKeyDown(16777216)) {
                        sliderValue = saveData2[slotF];
                        active = false;
                    } else if (isKeyHeld(33056)) {
                        if (sliderValue > 0) {
                            sliderValue--;
                        }
                    } else if (isKeyHeld(66688)
                            && sliderValue < levelData2.length - 1) {
                        sliderValue++;
                    }
                    // The maximum index is length - 1, so this percentage stays below 100. For
                    // example, length 10 at index 9 gives 90.
                    progress = sliderValue * 100 / levelData2.length;
                    break;
                case 8:
                    nextState = 3;
                    active = false;
                    menuCursor = 0;
                    break;
                case 9:
                    setMorseText(inputText);
                    finished = true;
                    playStart = System.currentTimeMillis();
                    active = false;
                    menuCursor = 0;
                default:
                    break;
            }
        } else {
            if (isKeyDown(4)) {
                finished = true;
                setMorseText(inputText);
                playStart = System.currentTimeMillis();
            } else if (isKeyDown(16)) {
                finished = false;
            } else if (isKeyDown(10485824)) {
                titleId = 40;
                charIndex = 0;
                active = true;
                screenState = 3;
                inputText = inputText.trim();
                charPrefix = inputText;
                savedText = inputText;
                finished = false;
            }
        }
        // This runs after the state switch, so the menu key works from every state. It resets the
        // selection only when no panel was open.
        if (isKeyDown(16781312)) {
            if (!active) {
                levelIndex = 0;
                menuCursor = 0;
                active = true;
            }
            titleId = 44;
            screenState = 1;
            charPrefix = inputText;
            savedText = inputText;
            finished = false;
        }
    }

    private void paintTimeline() {
        if (checkKey3 != SplashScreen.keys[3])
            return;
        graphics.setColor(0x888888);
        graphics.fillRect(0, screenHeight - 10 - 3, screenWidth, 13);
        graphics.setColor(0);
        graphics.fillRect(0, screenHeight - 8 - 3, screenWidth, 11);
        int i = 0;
        int j = (int) (System.currentTimeMillis() - playStart);
        // Playback stops by itself once the elapsed time covers every unit.
        if (j >= totalDuration)
            finished = false;
        if (finished) {
            // Replaces a non-positive delay before dividing by it.
            if (savedValue <= 0)
                savedValue = defaultDelay;
            // k is the index of the current time unit. For example, a 100 ms delay with 750 ms
            // elapsed gives unit 7.
            int k = j / savedValue;
            // light the screen while the current time unit is "on"
            if (k < timingBits.length && timingBits[k] != 0)
                i = 0xffffff;
        }
        graphics.setColor(i);
        graphics.fillRect(0, 0, screenWidth, screenHeight - 10 - 3);
        paintMarkers();
        if (active) {
            switch (screenState) {
                case 1:
                    drawOptionPanel(2);
                    break;
                case 3:
                    drawOptionPanel(5);
                    break;
                case 4:
                    drawOptionPanel(3);
                    break;
                case 5:
                    drawOptionPanel(4);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws one 3 px cell per time unit from x = 3. A red bar marks the current unit and a small
     * white dot marks each "on" unit.
     */
    private void paintMarkers() {
        if (checkKey6 != SplashScreen.keys[6])
            return;
        if (timingBits != null) {
            int i = 3;
            int j = 0;
            if (savedValue <= 0)
                savedValue = defaultDelay;
            int k = (int) ((System.currentTimeMillis() - playStart) / savedValue);
            // When not playing, the marker sits on unit 0 and the window starts at the beginning.
            if (!finished)
                k = 0;
            // Once the current unit passes screenWidth/6 units, the window scrolls so the marker
            // stays put. For example, width 240 keeps 40 earlier units visible, placing the marker
            // at x = 3 + 40*3 = 123, near mid-screen.
            if (k > screenWidth / 6)
                j = k - screenWidth / 6;
            while (i < screenWidth && j < timingBits.length) {
                if (j == k) {
                    graphics.setColor(0xff0000);
                    graphics.fillRect(i, screenHeight - 8 - 3, 3, 11);
                }
                if (timingBits[j++] != 0 && i > 0) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(i, screenHeight - 4 - 3, 3, 3);
                }
                i += 3;
            }
        }
    }

    /**
     * Turns text into timingBits, one entry per time unit. In each glyph byte, bit 0 selects one
     * unit (clear) or three units (set), and bit 1 is the on/off value repeated over those units.
     * For example, byte 3 gives three "on" units and byte 0 gives one "off" unit. Empty text
     * leaves the previous timingBits unchanged.
     */
    private static void setMorseText(String s) {
        if (checkKey0 != SplashScreen.keys[0])
            return;
        String s1 = s.trim().toUpperCase();
        if (s1 == null || s1.equals(""))
            return;
        int i = s1.length();
        int j = 0;
        // countBits must add up the same glyph lengths this loop copies, or arraycopy overruns the
        // array.
        byte abyte0[] = new byte[countBits(s1)];
        for (int k = 0; k < i; k++) {
            int i1 = 0;
            for (; i1 < charMap.length && charMap[i1] != s1.charAt(k) - 33; i1++) {
            }
            byte abyte1[] = getGlyphBytes(i1);
            System.arraycopy(abyte1, 0, abyte0, j, abyte1.length);
            j += abyte1.length;
        }
        // each symbol lasts one time unit if bit 0 is clear, three if set
        int j1 = 0;
        for (int k1 = 0; k1 < abyte0.length; k1++) {
            j1 += (abyte0[k1] & 1) == 0 ? 1 : 3;
        }
        timingBits = new byte[j1];
        int l1 = 0;
        for (int i2 = 0; i2 < abyte0.length; i2++) {
            for (int j2 = 0; j2 < ((abyte0[i2] & 1) == 0 ? 1 : 3); j2++) {
                timingBits[l1++] = (byte) (abyte0[i2] >> 1 & 1);
            }
        }
        // The duration uses the delay current at this call, so callers must rebuild after
        // savedValue changes, as the delay panel does on confirm.
        totalDuration = j1 * savedValue;
        abyte0 = null;
    }

    /**
     * The glyph table is a run of entries, each a length byte followed by that many bytes. Index i
     * is found by skipping i entries. For example, in {2,a,b,1,c}, entry 1 starts at offset 3.
     */
    private static byte[] getGlyphBytes(int i) {
        if (checkKey6 != SplashScreen.keys[6])
            return null;
        // glyph table is a sequence of length-prefixed entries
        int j = 0;
        for (int k = 0; k < i; k++) {
            j += glyphData[j] + 1;
        }
        byte abyte0[] = new byte[glyphData[j]];
        System.arraycopy(glyphData, j + 1, abyte0, 0, glyphData[j]);
        return abyte0;
    }

    /**
     * Uses the same lookup and entry skipping as setMorseText and getGlyphBytes, but only sums the
     * lengths.
     */
    private static int countBits(String s) {
        if (checkKey7 != SplashScreen.keys[7])
            return 0;
        String s1 = s.trim().toUpperCase();
        if (s1 == null || s1.equals(""))
            return 0;
        int i = s1.length();
        int j = 0;
        for (int k = 0; k < i; k++) {
            int l = 0;
            for (; l < charMap.length && charMap[l] != s1.charAt(k) - 33; l++) {
            }
            int i1 = 0;
            for (int j1 = 0; j1 < l; j1++) {
                i1 += glyphData[i1] + 1;
            }
            j += glyphData[i1];
        }
        return j;
    }

    /**
     * Keys for the scroller mode. Panels: 1 menu, 3 text entry, 4 speed, 5 colour, 6 cell size.
     * State 8 frees the font before setting nextState to 3.
     */
    private void handleMenuKeys() {
        if (checkKey2 != SplashScreen.keys[2])
            return;
        if (active) {
            switch (screenState) {
                case 1:
                    updateSelector();
                    if (isKeyDown(10485824)) {
                        screenState = menuItems[levelIndex][2];
                        titleId = menuItems[levelIndex][0];
                        if (screenState == 3) {
                            charIndex = 0;
                            savedEditText = editText;
                        }
                        break;
                    }
                    if (isKeyDown(16777216)) {
                        active = false;
                    }
                    break;
                case 3:
                    if (isKeyDown(32800)) {
                        if (editText.length() > 0) {
                            int i = editText.length() - 1;
                            int j = editText.toUpperCase().charAt(i) - 33;
                            charIndex = 0;
                            if (j != -1) {
                                while (charIndex < charMap.length
                                        && charMap[charIndex] != j) {
                                    charIndex++;
                                }
                            }
                            editText = editText.substring(0, i);
                        }
                    } else if (isKeyDown(16781312)) {
                        editText = savedEditText;
                    } else if (isKeyDown(65664)) {
                        editText += (char) (charMap[charIndex] + 33);
                        charIndex = 0;
                    } else if (isKeyDown(8200)) {
                        charIndex--;
                        if (charIndex < 0) {
                            charIndex += charMap.length;
                        }
                    } else if (isKeyDown(16896)) {
                        charIndex++;
                        charIndex %= charMap.length;
                    } else if (isKeyDown(10485824)) {
                        editText += (char) (charMap[charIndex] + 33);
                        active = false;
                        scrollBits = buildScrollBuffer(editText);
                        writeRecord("ds", editText.getBytes());
                    }
                    charPrefix = editText;
                    break;
                case 4:
                    if (isKeyDown(10485760)) {
                        saveData2[slotD] = (byte) speed;
                        saveOptions();
                        active = false;
                    } else if (isKeyDown(16777216)) {
                        speed = saveData2[slotD];
                        active = false;
                    } else if (isKeyHeld(32800)) {
                        // Speed stays within 25..100, so it fits the saved byte. Resetting
                        // scrollStart restarts the scroll from offset 0 at the new speed.
                        if (speed > 25) {
                            speed--;
                            scrollStart = System.currentTimeMillis();
                        }
                    } else if (isKeyHeld(65664)
                            && speed < 100) {
                        speed++;
                        scrollStart = System.currentTimeMillis();
                    }
                    // Maps 25..100 to 0..100. For example, speed 62 gives 49.
                    progress = (speed - 25) * 100 / 75;
                    break;
                case 5:
                    if (isKeyDown(10485760)) {
                        saveData2[slotC] = (byte) colorIndex;
                        saveOptions();
                        active = false;
                    } else if (isKeyDown(16777216)) {
                        colorIndex = saveData2[slotC];
                        active = false;
                    } else if (isKeyHeld(33056)) {
                        if (colorIndex > 0) {
                            colorIndex--;
                        }
                    } else if (isKeyHeld(66688)
                            && colorIndex < levelData2.length - 1) {
                        colorIndex++;
                    }
                    progress = colorIndex * 100 / levelData2.length;
                    break;
                case 6:
                    if (isKeyDown(10485760)) {
                        // The cell size stays within [minCellSize, maxCellSize - 1]. Each change
                        // rebuilds the buffer because the visible column count depends on it.
                        saveData2[slotA] = (byte) cellSize2;
                        saveOptions();
                        active = false;
                    } else if (isKeyDown(16777216)) {
                        cellSize2 = saveData2[slotA];
                        scrollBits = buildScrollBuffer(editText);
                        active = false;
                    } else if (isKeyHeld(41000)) {
                        if (cellSize2 > minCellSize) {
                            cellSize2--;
                            scrollBits = buildScrollBuffer(editText);
                        }
                    } else if (isKeyHeld(82560)
                            && cellSize2 < maxCellSize - 1) {
                        cellSize2++;
                        scrollBits = buildScrollBuffer(editText);
                    }
                    progress = (cellSize2 - minCellSize) * 100
                            / (maxCellSize - minCellSize);
                    break;
                case 8:
                    releaseResources();
                    nextState = 3;
                    active = false;
                    menuCursor = 0;
                    break;
                case 9:
                    active = false;
                    menuCursor = 0;
                default:
                    break;
            }
        } else {
            if (isKeyDown(4)) {
                // displayMode alternates between 0 (filled dots) and 1 (a pre-rendered cell
                // image).
                displayMode++;
                displayMode %= 2;
                saveData2[slotB] = (byte) displayMode;
                saveOptions();
            } else if (isKeyDown(16)) {
                invertFlag = !invertFlag;
                saveData2[slotE] = (byte) (invertFlag ? 0 : 1);
                saveOptions();
            } else if (isKeyDown(98464)) {
                levelIndex = 0;
                menuCursor = 0;
                titleId = 41;
                active = true;
                screenState = 4;
            } else if (isKeyDown(25096)) {
                levelIndex = 0;
                menuCursor = 0;
                titleId = 43;
                active = true;
                screenState = 6;
            } else if (isKeyDown(1280)) {
                levelIndex = 0;
                menuCursor = 0;
                titleId = 14;
                active = true;
                screenState = 5;
            } else if (isKeyDown(10485824)) {
                titleId = 40;
                charIndex = 0;
                active = true;
                screenState = 3;
                editText = editText.trim();
                charPrefix = editText;
                savedEditText = editText;
            }
        }
        if (isKeyDown(16781312)) {
            if (!active) {
                menuCursor = 0;
                levelIndex = 0;
                active = true;
            }
            titleId = 44;
            screenState = 1;
            editText = editText.trim();
            charPrefix = editText;
        }
    }

    /**
     * Loads saved scroller settings, replacing zero values with defaults before they are used.
     */
    private void initSettings() {
        if (checkKey1 != SplashScreen.keys[1])
            return;
        cellSize2 = saveData2[slotA];
        displayMode = saveData2[slotB];
        speed = saveData2[slotD];
        invertFlag = saveData2[slotE] != 0;
        // The largest cell fits seven rows in the screen height, and the smallest is half of that.
        // For example, height 320 gives 45 and 22.
        if (maxCellSize == 0)
            maxCellSize = screenHeight / 7;
        if (minCellSize == 0)
            minCellSize = maxCellSize >> 1;
        if (cellSize2 == 0) {
            cellSize2 = minCellSize;
            saveData2[slotA] = (byte) cellSize2;
        }
        if (speed == 0) {
            // A zero speed is replaced with 62 and written back to the saved options.
            speed = 62;
            saveData2[slotD] = (byte) speed;
        }
        scrollOffset = 0;
        // The rainbow has two thirds of the width minus four bottom margins entries, capped at 255
        // so a colour index fits in a byte. For example, width 240 and margin 10 give 120.
        int k = screenWidth / 3 * 2 - bottomMargin * 4;
        int i = k;
        if (k > 255)
            i = 255;
        levelData2 = makeRainbow(i);
        // Clamps a saved colour index that is beyond the new rainbow size.
        if (saveData2[slotC] >= i)
            saveData2[slotC] = (byte) (i - 1);
        gradient = makeGradient(100, levelData2[saveData2[slotC]], 0);
        colorIndex = saveData2[slotC];
        active = false;
        // Each row is {titleId, column count, target state} for the menu panel.
        menuItems = (new int[][] { { 45, 1, 9 }, { 40, 1, 3 }, { 41, 1, 4 },
                { 14, 1, 5 }, { 43, 1, 6 }, { 7, 1, 8 } });
        byte abyte0[] = readRecord("ds");
        editText = abyte0 != null ? new String(abyte0) : "Enter Scrolltext!";
        // The font loads only once. An early return here keeps the existing scrollBits.
        // releaseResources clears charData so the next call reloads the font.
        if (charData != null)
            return;
        // font resource: alphabet length, alphabet, offset table, column data
        byte data[] = resources.getBytes(38);
        int j2 = 0;
        byte byte0 = data[j2++];
        alphabet = new String(data, j2, byte0);
        j2 += byte0;
        charIndex2 = new byte[byte0 + 1];
        System.arraycopy(data, j2, charIndex2, 0, charIndex2.length);
        j2 += charIndex2.length;
        charData = new byte[data.length - j2];
        System.arraycopy(data, j2, charData, 0, charData.length);
        data = null;
        System.gc();
        scrollBits = buildScrollBuffer(editText);
    }

    /**
     * Drops the font and the cached cell image so memory can be reclaimed. initSettings reloads
     * the font afterwards.
     */
    private void releaseResources() {
        if (checkKey3 != SplashScreen.keys[3])
            return;
        scrollBits = null;
        charData = null;
        charIndex2 = null;
        alphabet = null;
        cellImage = null;
        System.gc();
    }

    /**
     * Draws a 7-row grid centred on screen. Each scrollBits byte is one column, and bit n lights
     * row n from the top.
     */
    private void paintScroller() {
        if (checkKey5 != SplashScreen.keys[5])
            return;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (scrollBits != null) {
            int k = (screenHeight - cellSize2 * 7) >> 1;
            int j = (screenWidth - cellSize2 * cellsPerRow) >> 1;
            if (displayMode == 1) {
                // The cell image is rebuilt only when the cell size or colour changes.
                if (cellImage == null || cellImage.getWidth() != cellSize2
                        || lastColor != colorIndex) {
                    cellImage = Image.createImage(cellSize2, cellSize2);
                    Graphics g = cellImage.getGraphics();
                    g.setColor(0);
                    g.fillRect(0, 0, cellImage.getWidth(),
                            cellImage.getHeight());
                    gradient = makeGradient(100, 0, levelData2[colorIndex]);
                    drawRadialRings(g, cellSize2, cellSize2 >> 1, cellSize2 >> 1);
                    lastColor = colorIndex;
                }
            }
            graphics.setColor(levelData2[colorIndex]);
            int i = 0;
            for (int x = j; i < cellsPerRow; x += cellSize2, i++) {
                int i1 = 0;
                for (int y = k; i1 < 7; y += cellSize2, i1++) {
                    if ((scrollBits[scrollOffset + i] >> i1 & 1) != 0) {
                        switch (displayMode) {
                            case 0:
                                // With invertFlag set, unlit cells are not drawn, so the colour
                                // set before the loop stays valid. Otherwise it must be reset
                                // after the grey cells.
                                if (!invertFlag)
                                    graphics.setColor(levelData2[colorIndex]);
                                graphics.fillArc(x + 1, y + 1, cellSize2 - 2,
                                        cellSize2 - 2, 0, 360);
                                break;
                            case 1:
                                // 20 is Graphics.TOP | Graphics.LEFT.
                                graphics.drawImage(cellImage, x, y, 20);
                                break;
                            default:
                                break;
                        }
                    } else if (!invertFlag) {
                        graphics.setColor(0x111111);
                        graphics.fillArc(x + 1, y + 1, cellSize2 - 2,
                                cellSize2 - 2, 0, 360);
                    }
                }
            }
            if (speed != 0) {
                // The scroll period is (columns - visible columns) * speed ms, so the offset
                // advances one column every speed ms and wraps. For example, 100 columns, 20
                // visible and speed 50 give a 4000 ms period, and 1234 ms elapsed gives offset 24.
                int l = (scrollBits.length - cellsPerRow) * speed;
                scrollOffset = (int) ((System.currentTimeMillis() - scrollStart) % l / speed);
                scrollOffset %= scrollBits.length - cellsPerRow;
            }
        }
        if (active) {
            switch (screenState) {
                case 1:
                    drawOptionPanel(2);
                    break;
                case 3:
                    drawOptionPanel(5);
                    break;
                case 4:
                case 6:
                    drawOptionPanel(3);
                    break;
                case 5:
                    drawOptionPanel(4);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * cellsPerRow is recomputed here, so this must run again whenever cellSize2 changes. Each
     * known glyph is followed by one blank column, and an unknown character takes 3 blank columns.
     * Both rules must match measureText. For example, width 240 and cell 20 give 12 visible
     * columns, and "HI" with glyph widths 5 and 3 needs 24 + 6 + 4 = 34 bytes.
     */
    private static byte[] buildScrollBuffer(String s) {
        if (checkKey1 != SplashScreen.keys[1])
            return null;
        cellsPerRow = screenWidth / cellSize2;
        String s1 = s.trim().toUpperCase();
        if (s1 == null || s1.equals(""))
            return null;
        int l = s1.length();
        int i1 = cellsPerRow;
        // one blank screen width of padding before and after the text
        byte abyte0[] = new byte[i1 * 2 + measureText(s1)];
        for (int j1 = 0; j1 < l; j1++) {
            int k1 = alphabet.indexOf(s1.charAt(j1));
            if (k1 != -1) {
                int i = charIndex2[k1] & 0xff;
                // A glyph's width is the difference between consecutive offsets, read as unsigned
                // bytes.
                int j = (charIndex2[k1 + 1] & 0xff) - i;
                System.arraycopy(charData, i, abyte0, i1, j);
                i1 += j + 1;
            } else {
                i1 += 3;
            }
        }
        scrollStart = System.currentTimeMillis();
        scrollOffset = 0;
        return abyte0;
    }

    /**
     * The width in columns of the text: each glyph's width plus a one-column gap, and 3 for each
     * character missing from the alphabet.
     */
    private static int measureText(String s) {
        if (checkKey6 != SplashScreen.keys[6])
            return 0;
        int i = 0;
        int j = s.length();
        for (int k = 0; k < j; k++) {
            int l = alphabet.indexOf(s.charAt(k));
            if (l != -1) {
                i += (charIndex2[l + 1] & 0xff) - (charIndex2[l] & 0xff) + 1;
            } else {
                i += 3;
            }
        }
        return i;
    }

    /**
     * Up and down move through the menu rows, clamped at both ends. Left and right move within the
     * row's column count.
     */
    private void updateSelector() {
        if (checkKey6 != SplashScreen.keys[6])
            return;
        if (isKeyDown(8200)) {
            if (levelIndex > 0) {
                levelIndex--;
            }
        } else if (isKeyDown(16896)) {
            if (levelIndex < menuItems.length - 1)
                levelIndex++;
        } else if (isKeyDown(32800)) {
            if (selectedColumn > 0)
                selectedColumn--;
        } else if (isKeyDown(65664)) {
            if (selectedColumn < menuItems[levelIndex][1] - 1)
                selectedColumn++;
            if (progress < 100)
                progress++;
        }
        // In this state, the open panel closes after 15 s with no key held.
        if (keyCode == 5) {
            if (anyKeyHeld()) {
                idleStart = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - idleStart > 15000L) {
                active = false;
            }
        }
    }

}
