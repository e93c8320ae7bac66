import java.util.Calendar;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Canvas;

public class Main
extends MIDlet {
	/**
	 * Shared by every instance of the MIDlet, since most state here is static.
	 */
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
    /* 图片资源*/
	private ImageArchive resources;
	private static int languageIndex;
	private static String[] strings;
    /* 菜单状态 */
	private static boolean active;
    /* 上下面板当前展开的高度*/
	private static int menuPanelHeight;
	private static int menuPanelFullHeight;
	private static int slideSpeed;
	private static int fontHeight;
	private static int topStripX;
	private static int bottomStripX;
	private static int topStripSpeed;
	private static int bottomStripSpeed;
	private static int mainMenuCursor;
	private static int[] mainMenuRows;
    /*  滚动*/
	private static int menuScroll;
	private static boolean scrolling;
	private static int sudokuSizeIndex;
	private static int hiliteColumn;
	private static int hiliteRow;
    /*  高亮项对应的数值*/
	private static int hiliteValue;
	private static int hiliteBlockX;
	private static int hiliteBlockY;
	private static long hiliteExpiry;
	private static long elapsedMillis;
	private static int hintsLeft;
	private static final int[] sudokuSizes;
	private static int paletteIndex;
    /* 棋盘列数*/
	private static int boardCols;
    /*  方块列数*/
	private static int blockCols;
	private static int boardRows;
    /*  方块行数*/
	private static int blockRows;
	private static int sudokuCellCount;
	private static byte[] boardCells;
    /*  棋盘格子*/
	private static byte[] board;
	private static int cols;
	private static int codeRows;
	private static int cellCount;
	private static int tileHeight;
	private static int animationTimer;
    /*  单个格子大小*/
	private static int cellSize;
	private static int minSudokuCellSize;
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
	private static int pickerMode;
    /*  缓存图片*/
	private static Image[] digitImages;
	private static int digitWidth;
    /* 数字图片高度*/
	private static int digitHeight;
    /* 线性渐变颜色数组*/
	private static int[][] colorRamp;
	private static int lastCursorIndex;
	private static int savedCode;
	private static int enteredCode;
	private static long lastKeyTime;
	private static String cachedText;
	private static String backupText;
	private static String[] lines;
	private static String[] backupLines;
	private static int firstVisibleLine;
	private static int areaHeight;
	private static int areaWidth;
	private static int visibleLineCount;
	private static int linePitch;
	private static int areaTop;
	private static byte[] notepadRecord;
	private static int[] lineOffsets;
	private static int[] lineEnds;
	private static int inputMode;
	private static int caretIndex;
	private static int pressedKey;
	private static int repeatKey;
	private static int keyCharIndex;
	private boolean keyRepeat;
	private static boolean showUnderline;
	private static final String[] keyChars;
	private static final String[] inputModeLabels;
	private static boolean isNumericEntry;
	private static int clockPicture;
	private static Image clockPictureImage;
	private static int[] layoutSizes;
	private static int[] hourHandPath;
	private static int[] minuteHandPath;
	private static int[] secondHandPath;
	private static int hashPressCount;
	private static int monthOffset;
	private static int firstWeekday;
	private static int daysInMonth;
	private static Calendar calendar;
	private boolean clockReady;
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
	private byte[] handTable;
	private static final int[][] monthTable;
	private static int boardSize;
	private static int rows;
	private static boolean showAll;
	private static int tileSize;
	private static byte[] boardTiles;
	private static byte emptyTile;
	private static int emptyCol;
	private static int emptyRow;
	private static Image cardFaces;
	private static int cardWidth;
	private static int cardHeight;
	private static byte[] cards;
	private static int[] cardColors;
	private static byte cursorX;
	private static byte cursorY;
	private static short[] cardTurns;
	private static byte[] dealOrder;
	private static int nextPick;
	private static int memoryPhase;
	private static int coinFlip;
	private static int dealIndex;
	private static int pairCount;
	private static int headerId;
	private static int codePhase;
	private static final int[] palette;
	private static int guessRow;
	private static int selectedCol;
	private static int blinkState;
	private static int lastBlink;
	private static byte[] glyphData;
	private static String inputText;
	private static String savedText;
	private static byte[] timingBits;
	private static int defaultDelay;
	private static int morseDelay;
	private static int minDelay;
	private static int maxDelay;
	private static int totalDuration;
	private static long playStart;
	private static int sliderValue;
	private static boolean morsePlaying;
	private static int[] rainbow;
	private static String alphabet;
	private static String editText;
	private static String savedEditText;
	private static byte[] columnOffsets;
	private static byte[] charData;
	private static byte[] scrollBits;
	private static int cellsPerRow;
	private static int dotSize;
	private static int maxDotSize;
	private static int minDotSize;
	private static int scrollOffset;
	private static boolean invertFlag;
	private static int displayMode;
	private static int colorIndex;
	private static int speed;
	private static Image cellImage;
	private static long scrollStart;
	private static byte[] charMap;
	private static int charIndex;
	private static int lastColor;
	private static Image boardImage;
	private static int backgroundFrameCount;
	private static boolean blinkActive;
	private static long blinkStart;
	private static long idleStart;
	private static int menuColumn;
	private static int selectedMenuRow;
	private static int progress;
	private static String charPrefix;
	private static int[][] menuItems;
	private static int[] cursorSeq;
	private static Image[] itemImages;
	private static int titleId;
	private static int bottomMargin;
	private static int lineSpacing;
	private static int cornerRadius;
	private static int screenState;
	private static int panelOpenHeight;
	private static int targetRow;
	private static int panelScroll;
	private static int cellWidth;
	private static int cellHeight;
	private static int altFrameHeight;
	private static int altFrameWidth;
	private static int cursorInset;
	private static int altOffsetX;
	private static int iconOffset;
	private static int cellGap;
	private static boolean sceneLoading;
	private static int[][] mainMenuTable;
	private static int[] gradient;
	private static final int[] imageIndices;
    /**
     * Palette adjustment values used by buildAdjustedImage(): 0..2 colour offsets, 3 hue shift,
     * 4 saturation, 5 value, 6 contrast, 7 desaturation, 8 brightness (all but the hue stored plus 256).
     */
	private static short[] paletteAdjust;
	private static int stackDepth;
	private static int menuDepth;
	private static byte[] pngBytes;
	private static byte[] adjustedPng;
	private static int[] crcTable;
	private static int cachedIndex;
	private static int paletteStart;
	private static int paletteLength;
	private static int chunkCrc;
	private static int paletteColors;
	private static final short[] paletteTransforms;
	private static int currentScene;
	private static int nextScene;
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
	private static int shadowMode;
	private static int shadowColor;
    /** Font handles indexed by the constants used in drawText(): 0=large, 1=medium, 2=small. */
	public Font[] fonts;
    /** Pixel height of a glyph row in the font spritesheet. */
	private static int glyphHeight;
    /** Spritesheet containing all font glyphs. */
	private static Image fontImage;
    /** Advance width used for characters below '!', taken from the glyph table. */
	private static int charWidth;
    /** X-offset positions for each glyph parsed out of the font image map. */
	private static short[] glyphOffsets;
	private static byte[] sineTable;
	private static int sineLength;
	private static int sineQuarter;
	private static Random random;
	private int handX;
	private int handY;
	private int wavePhase;
	private int secondWaveX;
	private int secondWaveY;
	private int secondWavePhase;
	private static RecordStore recordStore;
	private static int sudokuLevelSlot;
	private static int underlineSlot;
	private static int codeHighSlot;
	private static int codeLowSlot;
	private static int showMistakesSlot;
	private static int showDateSlot;
	private static int clockPictureSlot;
	private static int handStyleSlot;
	private static int clockVariantSlot;
	private static int dialSlot;
	private static int puzzleSizeSlot;
	private static int scrollerSizeSlot;
	private static int displayModeSlot;
	private static int scrollerColorSlot;
	private static int scrollerSpeedSlot;
	private static int invertSlot;
	private static int morseColorSlot;
	private static int morseDelaySlot;
	private static int recordSlot18;
	private static int recordSlot19;
	private static int recordSlot20;
	private static int recordSlot21;
	private static int recordSlot22;
	private static byte[] optionBytes;
	public static boolean saveFailed;
    /*  屏幕宽度*/
	private static int screenWidth;
    /* 屏幕高度*/
	private static int screenHeight;
	private static int[] gradientStrip;
	private static String saveName;
	private static String playerName;
	private static short lastAction;
	private static long[] keyStates;
	private static long[] prevKeyStates;
	private static long pressedKeys;
	private static long heldKeys;
	public static int runCount=0;
	// Each method returns early unless its key matches the one in SplashScreen.keys.
	public static int checkKey0 = 0xE4DD;
	public static int checkKey1 = 0xB545;
	public static int checkKey2 = 0x7A83;
	public static int checkKey3 = 0x7A83;
	public static int checkKey4 = 0xCAFC;
	public static int checkKey5 = 0xFAC6;
	public static int checkKey6 = 0x469D;
	public static int checkKey7 = 0x67AB;

	static {
		started = false;
		stopRequested = false;
		gameActive = false;
		running = true;
		frameDelay = 50;
		languageIndex = 0;
		active = false;
		slideSpeed = 10;
		menuScroll = 0;
		scrolling = false;
		sudokuSizeIndex = 2;
		hiliteColumn = -1;
		hiliteRow = -1;
		hiliteValue = -1;
		hiliteBlockX = -1;
		hiliteBlockY = -1;
		hintsLeft = 3;
		sudokuSizes = new int[]{4, 4, 2, 2, 6, 6, 3, 2, 9, 9, 3, 3, 16, 16, 4, 4};
		sudokuCellCount = 1;
		animationTimer = 8;
		minSudokuCellSize = 6;
		drawCellSize = 0;
		boardX = 0;
		boardY = 0;
		cursorCol = 0;
		cursorRow = 0;
		pickerMode = 0;
		savedCode = 0;
		enteredCode = 0;
		inputMode = 0;
		showUnderline = false;
		// Entry n lists the characters for keypad key n, and each one includes the digit n itself.
		keyChars = new String[]{" 0", ".,?!'\"1-()@/:_", "abc2\u00e4\u00e0\u00e1\u00e3\u00e2\u00e5\u00e7",
				"def3\u00e8\u00e9\u00eb\u2202", "ghi4\u00ec\u00ed\u00ee\u00ef", "jkl5\u00a3",
				"mno6\u00f6\u00f2\u00f3\u00f4\u00f5\u00d8\u00f1", "pqrs7\u00df$", "tuv8\u00fc\u00f9\u00fa\u00fb",
				"wxyz9\u00a5"};
		inputModeLabels = new String[]{"abc", "ABC", "123"};
		isNumericEntry = false;
		clockPicture = 0;
		hashPressCount = 0;
		monthOffset = 0;
		imageIndexMap = new int[]{16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35};
		monthTable = new int[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, {27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38}};
		boardSize = 4;
		showAll = false;
		cardFaces = null;
		cardColors = new int[]{16711680, 16776960, 16711935, 65535, 255, 65280, 8323199, 32512, 8323087, 127};
		cursorX = 0;
		cursorY = 0;
		nextPick = 1;
		pairCount = 0;
		headerId = 72;
		codePhase = 0;
		palette = new int[]{14483456, 16776960, 56576, 221, 14483677, 56797};
		guessRow = 0;
		selectedCol = 0;
		glyphData = null;
		timingBits = null;
		defaultDelay = 120;
		// Must come after baseDelay is assigned, since static initializers run in order.
		morseDelay = defaultDelay;
		minDelay = 63;
		maxDelay = 255;
		sliderValue = 0;
		morsePlaying = false;
		displayMode = 0;
		colorIndex = 0;
		speed = 5;
		charMap = new byte[]{-1, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54,
				55, 56, 57, 24, 23, 22, 21, 20, 19, 18, 17, 16, 15, 13, 0, 25};
		charIndex = 0;
		lastColor = -1;
		boardImage = null;
		blinkActive = false;
		panelOpenHeight = 0;
		targetRow = 0;
		panelScroll = 0;
		sceneLoading = false;
		// Rows are read by buildMenuIndex, which keeps rows whose fourth value is 0, and by
		// updateMainMenu, which switches on the first value.
		mainMenuTable = new int[][]{{0, 0, 3, 0}, {1, 1, 8, 0}, {2, 2, 9, 0}, {13, 11, 67, 0}, {12, 11, 63, -1}, {3, 3, 10, -1},
				{5, 8, 15, 0}, {6, 9, 16, 0}, {7, 10, 17, 0}, {8, 11, 18, -1}, {9, 16, 61, -1}, {10, 17, 62, -1},
				{11, 18, 53, -1}, {4, 4, 2, 0}, {14, 13, 7, 0}};
		imageIndices = new int[]{0, 1, 2};
		paletteAdjust = new short[9];
		stackDepth = 0;
		menuDepth = 0;
		cachedIndex = -2;
		paletteStart = -1;
		paletteLength = 0;
		chunkCrc = 0;
		paletteTransforms = new short[]{0, 292, 0, 284, 400, 272, 328, 152, 208, 0, 256, 0, 184, 300, 256, 284, 228, 268, 0, 268, 0,
				280, 312, 252, 316, 188, 292, 0, 268, 0, 280, 332, 256, 316, 216, 248, 0, 264, 0, 192, 312, 252, 316,
				188, 276, 0, 264, 0, 164, 312, 252, 316, 188, 276, 0, 244, 0, 20, 312, 252, 316, 188, 276, 0, 268, 0,
				72, 312, 240, 316, 188, 276, 0, 268, 0, 100, 312, 240, 316, 188, 276, 0, 268, 0, 192, 312, 240, 316,
				188, 276, 0, 268, 0, 308, 312, 240, 316, 188, 276, 0, 260, 0, 180, 144, 264, 288, 308, 276, 0, 260, 0,
				284, 144, 264, 288, 308, 276, 0, 260, 0, 160, 144, 264, 288, 308, 276, 0, 260, 0, 84, 144, 264, 288,
				308, 276, 0, 260, 0, 252, 200, 272, 408, 360, 288, 0, 260, 0, 232, 200, 272, 408, 360, 288, 0, 260, 0,
				156, 200, 272, 408, 360, 288, 0, 260, 0, 324, 200, 272, 408, 360, 288, 512, 256, 512, 332, 256, 256,
				232, 220, 248, 512, 256, 512, 268, 256, 256, 232, 220, 248, 512, 256, 512, 84, 256, 256, 232, 220, 248,
				512, 256, 512, 48, 256, 256, 232, 220, 248, 512, 256, 512, 272, 256, 260, 316, 184, 220, 512, 256, 512,
				32, 260, 276, 284, 176, 228, 512, 256, 512, 76, 260, 276, 284, 176, 228, 512, 256, 0, 0, 256, 256, 256,
				256, 256, 0, 256, 512, 0, 256, 256, 256, 256, 256, 0, 268, 0, 236, 256, 256, 256, 256, 256, 0, 268, 0,
				284, 256, 256, 256, 256, 256, 0, 268, 0, 320, 256, 256, 256, 256, 256, 0, 268, 0, 188, 256, 256, 256,
				256, 256, 0, 268, 0, 64, 256, 256, 256, 256, 256, 0, 268, 0, 268, 100, 248, 360, 184, 268, 0, 268, 0,
				188, 116, 248, 360, 184, 268};
		imageMap = new int[]{5, 6, 7, 8, 11, 12, 13, 14, 15};
		// Holds one image per id in frameImageIds, so both arrays must stay the same length of 9.
		imageCache = new Image[9];
		shadowMode = 0;
		shadowColor = 0;
		glyphOffsets = null;
		sineLength = 360;
		sineQuarter = 90;
		random = new Random();
		sudokuLevelSlot = 0;
		underlineSlot = 1;
		codeHighSlot = 2;
		codeLowSlot = 3;
		showMistakesSlot = 4;
		showDateSlot = 5;
		clockPictureSlot = 6;
		handStyleSlot = 7;
		clockVariantSlot = 8;
		dialSlot = 9;
		puzzleSizeSlot = 10;
		scrollerSizeSlot = 11;
		displayModeSlot = 12;
		scrollerColorSlot = 13;
		scrollerSpeedSlot = 14;
		invertSlot = 15;
		morseColorSlot = 16;
		morseDelaySlot = 17;
		recordSlot18 = 18;
		recordSlot19 = 19;
		recordSlot20 = 20;
		recordSlot21 = 21;
		recordSlot22 = 22;
		// One byte for each of the record slots 0 to 22. Adding a slot needs a longer array.
		optionBytes = new byte[23];
		saveFailed = false;
		saveName = null;
		playerName = null;
		keyStates = new long[3];
		prevKeyStates = new long[3];
	}

	public void startApp() {
		// runCount is static, so only the first startApp shows the splash. Later calls, such as a
		// resume after pauseApp, go to the canvas's showNotify, which undoes pauseApp's hideNotify.
		if(runCount==0){
			new SplashScreen(this).startThread();
			runCount++;
		}
		else gameCanvas.showNotify();
	}
	public void pauseApp() {
		if(checkKey1 != SplashScreen.keys[1]) return;
		gameCanvas.hideNotify();
	}
	public void destroyApp(boolean c) {
		if(checkKey6 != SplashScreen.keys[6]) return;
		gameActive = false;
	}

	private static String getString(int n) {
		if(checkKey6 != SplashScreen.keys[6]) return null;
		// Returns null for -1 and for any index from 74 up. It also returns null when the key
		// check fails.
		if (n != -1 && n < 74) {
			return strings[n];
		}
		return null;
	}

	// Formats a number of seconds as mm:ss.
	private static String formatTime(long seconds) {
		if(checkKey2 != SplashScreen.keys[2]) return null;
		int total = (int) seconds;
		// 125 seconds gives "02:05". Minutes keep only two digits, so 6000 seconds shows as
		// "00:00".
		return padNumber(total / 60, 2) + ":" + padNumber(total % 60, 2);
	}

	// Writes the lowest digits of value as a zero-padded string of the given length.
	private static String padNumber(int value, int digits) {
		if(checkKey0 != SplashScreen.keys[0]) return null;
		String text = "";
		for (int n = 0; n < digits; n++) {
			char digit = (char) (48 + value % 10);
			value /= 10;
			text = digit + text;
		}
		return text;
	}

	private void loadStrings(int n) {
		if(checkKey7 != SplashScreen.keys[7]) return;
		try {
			Thread.sleep(1L);
			// Reads archive entry 37 + n as UTF-8 text with one string per line. Any failure
			// leaves strings as it was.
			strings = splitLines(new String(resources.getBytes(37 + n), "UTF-8"), '\n');
		}
		catch (Exception exception) {
		}
	}

	private static String[] splitLines(String text, char separator) {
		if(checkKey1 != SplashScreen.keys[1]) return null;
		int length = text.length();
		int index = 0;
		Vector out = new Vector();

		// Empty pieces between consecutive separators are kept. A trailing separator adds no empty
		// last entry, so "a\n\nb\n" gives {"a", "", "b"}. Empty text gives a zero-length array.
		while (true) {
			int found = text.indexOf(separator, index);
			if (found == -1) break;
			out.addElement(text.substring(index, found));
			index = found + 1;
		}

		if (length - index > 0) {
			out.addElement(text.substring(index, length));
		}

		String[] result = new String[out.size()];
		out.copyInto(result);
		out = null;
		System.gc();
		return result;
	}

	private void setupLayout() {
		if(checkKey7 != SplashScreen.keys[7]) return;

		// The board image is built once and kept until something clears it.
		if (boardImage == null) {
			boardImage = getTransformedImage(randomBelow(backgroundFrameCount * 3), 0);
		}

		loadImage(0);
		loadImage(1);
		loadImage(2);
		loadImage(3);
		loadFrameSizes();

		// Sum of the frame images, gaps and six text rows
		menuPanelFullHeight = imageCache[0].getHeight()
				+ imageCache[2].getHeight()
				+ Math.abs(cursorInset) * 2
				+ cellHeight
				+ altFrameHeight
				+ imageCache[3].getHeight()
				+ glyphHeight
				+ imageCache[1].getHeight()
				+ fontHeight * 6;

		// Must run before updateMainMenu reads mainMenuRows for cursor bounds and selection.
		buildMenuIndex();
		menuPanelHeight = 0;

		menuItems = new int[][]{
				{4, 1, 11},
				{14, 1, 14},
				{7, 1, 8}
		};


		// Divides before doubling, so a width of 176 with bottomMargin 10 gives 58 * 2 - 40 = 76.
		// Only the upper end is capped, at 255.
		int rainbowHeight = ((screenWidth / 3) * 2) - (bottomMargin * 4);
		if (rainbowHeight > 255) {
			rainbowHeight = 255;
		}
		rainbow = makeRainbow(rainbowHeight);
	}

	/**
	 * Collects the indexes of the level table entries whose flag is 0.
	 */
	private void buildMenuIndex() {
		if(checkKey4 != SplashScreen.keys[4]) return;
		int n = 0;

		// Two passes, first counting and then filling, so mainMenuRows is exactly as long as the
		// number of flag-0 rows. The bound 15 must match the row count of mainMenuTable.
		for (int flag = 0; flag < 15; flag++) {
			if (mainMenuTable[flag][3] == 0) {
				n++;
			}
		}

		mainMenuRows = new int[n];
		int index = 0;
		for (int flag = 0; flag < 15; flag++) {
			if (mainMenuTable[flag][3] == 0) {
				mainMenuRows[index++] = flag;
			}
		}
	}

	private void paintMenu() {
		if(checkKey4 != SplashScreen.keys[4]) return;
		// Until a board image exists nothing is drawn, not even the black fill.
		if (boardImage == null) return;

		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		graphics.drawImage(boardImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);

		// Panels appear once the menu is active, and stay while menuPanelHeight is above 0.
		if (active || menuPanelHeight > 0) {
			drawScrollPanels();
		}
	}

	private void updateMainMenu() {
		if(checkKey6 != SplashScreen.keys[6]) return;
		if (active) {
			if (isKeyDown(32800)) {
				if (mainMenuCursor > 0) {
					mainMenuCursor--;
				}
			} else if (isKeyDown(65664)) {
				// The cursor stops at both ends of mainMenuRows rather than wrapping.
				if (mainMenuCursor < mainMenuRows.length - 1) {
					mainMenuCursor++;
				}
			} else if (isKeyDown(10485760)) {
				blinkActive = true;
				blinkStart = System.currentTimeMillis();
				// Dispatches on the first column of the chosen mainMenuTable row. Values with no case
				// set nextScene to nothing new, so only the blink starts.
				switch (mainMenuTable[mainMenuRows[mainMenuCursor]][0]) {
					case 0:
						nextScene = 4;
						break;
					case 1:
						nextScene = 7;
						break;
					case 2:
						nextScene = 6;
						break;
					case 4:
						nextScene = 5;
						break;
					case 5:
						nextScene = 11;
						break;
					case 6:
						nextScene = 12;
						break;
					case 7:
						nextScene = 8;
						break;
					case 13:
						nextScene = 13;
						break;
					// Clearing boardImage makes paintMenu draw nothing and lets setupLayout build
					// a new one on its next run.
					case 14:
						stopRequested = true;
						boardImage = null;
						releaseFrameImages();
						break;
					default:
						break;
				}
			}
		} else {
			// The first call only activates the menu. Keys take effect from the next call on.
			active = true;
		}
	}

    private static long elapsedTime;

    private static long startTime;

    private static int bgIndex;

    private static boolean hidden;

    public static int checkKey13 = 46405;

    public static int checkKey14 = 31363;

    public static int guardKey14 = 51964;

    public static int checkKey12 = 64198;

    public static int checkKey16 = 18077;

    /**
     * Slides the two panels open toward menuPanelFullHeight by slideSpeed per frame, or closed while
     * inactive, and draws nothing once fully closed. The body runs only when checkKey16 equals
     * SplashScreen.keys[6].
     */
    private void drawScrollPanels() {
        if (Main.checkKey16 == SplashScreen.keys[6]) {
            if (Main.active) {
                if (Main.menuPanelHeight < Main.menuPanelFullHeight) {
                    Main.menuPanelHeight += Main.slideSpeed;
                }

                if (Main.menuPanelHeight > Main.menuPanelFullHeight) {
                    Main.menuPanelHeight = Main.menuPanelFullHeight;
                }
            }
            else if (Main.menuPanelHeight <= 0) {
                return;
            }
            else {
                Main.menuPanelHeight -= Main.slideSpeed;
            }

            // The top half is clipped to [centre - halfHeight, centre) and the bottom half to
            // [centre, centre + halfHeight), so the panels meet at mid-screen.
            int halfHeight = Main.menuPanelHeight / 2;
            int topY = (Main.screenHeight >> 1) - halfHeight;
            int bottomY = (Main.screenHeight >> 1) + halfHeight;
            Main.graphics.setClip(0, topY, Main.screenWidth, halfHeight);
            Main.graphics.drawImage(Main.imageCache[0], 0, topY, Graphics.TOP | Graphics.LEFT);
            int y = topY + Main.imageCache[0].getHeight();
            Main.graphics.setColor(0);
            Main.graphics.fillRect(0, y, Main.screenWidth, halfHeight - Main.imageCache[0].getHeight());
            y += Main.fontHeight;
            // The ++tileX plus getWidth() - 1 steps exactly one tile width per pass, so the tiles
            // butt edge to edge across the screen.
            for (int tileX = 0; tileX < Main.screenWidth; ++tileX) {
                Main.graphics.drawImage(Main.imageCache[2], tileX, y, Graphics.TOP | Graphics.LEFT);
                tileX += Main.imageCache[2].getWidth() - 1;
            }

            /* 上方滚动条从左向右移动 */
            if (Main.topStripSpeed != 0 && Main.topStripX <= Main.screenWidth) {
                Main.topStripX += Main.topStripSpeed;
            }
            else {
                Main.topStripSpeed = 5;
                Main.topStripX = -Main.imageCache[3].getWidth();
            }

            Main.graphics.drawImage(Main.imageCache[3], Main.topStripX, y, Graphics.TOP | Graphics.LEFT);
            int listTop = y + (Main.imageCache[3].getHeight() + Main.fontHeight);
            Main.graphics.setClip(0, Main.screenHeight >> 1, Main.screenWidth, halfHeight);
            Main.graphics.setColor(0);
            Main.graphics.fillRect(0, Main.screenHeight >> 1, Main.screenWidth, halfHeight - Main.imageCache[1].getHeight() + 1);
            Main.graphics.drawImage(Main.imageCache[1], 0, bottomY, Graphics.BOTTOM | Graphics.LEFT);
            int bottom = bottomY - Main.imageCache[1].getHeight() - Main.fontHeight;
            this.drawLabel(Main.mainMenuTable[Main.mainMenuRows[Main.mainMenuCursor]][2], Main.screenWidth >> 1, bottom, Graphics.BOTTOM | Graphics.HCENTER);
            bottom -= Main.glyphHeight + Main.fontHeight;
            for (int tileX = 0; tileX < Main.screenWidth; ++tileX) {
                Main.graphics.drawImage(Main.imageCache[2], tileX, bottom, Graphics.BOTTOM | Graphics.LEFT);
                tileX += Main.imageCache[2].getWidth() - 1;
            }

            /* 下方滚动条从右向左移动 */
            if (Main.bottomStripSpeed != 0 && Main.bottomStripX >= -Main.imageCache[3].getWidth()) {
                Main.bottomStripX -= Main.bottomStripSpeed;
            }
            else {
                Main.bottomStripSpeed = 5;
                Main.bottomStripX = Main.screenWidth;
            }

            Main.graphics.drawImage(Main.imageCache[3], Main.bottomStripX, bottom, Graphics.BOTTOM | Graphics.LEFT);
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
                int itemX = Main.screenWidth - (Main.mainMenuRows.length * Main.cellWidth + (Main.mainMenuRows.length - 1) * Main.cellGap) >> 1;
                if (Main.mainMenuRows.length > 4) {
                    /* 选项超过 4 个时滚动，使光标项保持可见 */
                    itemX += Main.menuScroll;
                    // The scroll moves 8 pixels per frame, so a far jump of the cursor is followed
                    // over several frames, not at once.
                    if (itemX + Main.mainMenuCursor * (Main.cellWidth + Main.cellGap) - Main.cellGap < visibleX) {
                        Main.menuScroll += 8;
                    }

                    if (itemX + (Main.mainMenuCursor + 1) * (Main.cellWidth + Main.cellGap) > visibleX + visibleWidth) {
                        Main.menuScroll -= 8;
                    }
                }

                Main.graphics.setClip(visibleX, listTop, visibleWidth, listBottom - listTop);
                // The items are pushed down by twice |cursorInset| so the cursor frame, drawn at
                // itemX/itemY + cursorInset, stays inside the clip.
                int itemY = listTop + (Math.abs(Main.cursorInset) << 1);

                for (int index = 0; index < Main.mainMenuRows.length; ++index) {
                    drawSprite(Main.mainMenuTable[Main.mainMenuRows[index]][1], 0, itemX, itemY, Graphics.TOP | Graphics.LEFT);
                    drawSprite(Main.mainMenuTable[Main.mainMenuRows[index]][1], 1, itemX, itemY + Main.cellHeight + Main.fontHeight, Graphics.TOP | Graphics.LEFT);
                    if ((Main.mainMenuCursor == index) && (!Main.blinkActive || (System.currentTimeMillis() / 100L & 1L) != 0L)) {
                        Main.graphics.drawImage(Main.imageCache[7], itemX + Main.cursorInset, itemY + Main.cursorInset, Graphics.TOP | Graphics.LEFT);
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
    private void initSudoku() {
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
            System.arraycopy(Main.makeGradient(100, 16711680, 16777215), 0, Main.colorRamp[0], 0, 100);
            System.arraycopy(Main.makeGradient(100, 16711680, 15641874), 0, Main.colorRamp[1], 0, 100);
            System.arraycopy(Main.makeGradient(100, 16777215, 16711680), 0, Main.colorRamp[0], 100, 100);
            System.arraycopy(Main.makeGradient(100, 15641874, 16711680), 0, Main.colorRamp[1], 100, 100);
            Main.active = false;
            Main.titleId = 3;
            // Each row is {title id, 1, state entered on confirm}. Rows 2 and 3 put the current
            // saved option into their title id, and updateSudoku rewrites those ids when the
            // options change.
            Main.menuItems = new int[][]{{45, 1, 9}, {46, 1, 10}, {20 + Main.optionBytes[Main.sudokuLevelSlot], 1, 24}, {
                    48 + Main.optionBytes[Main.showMistakesSlot], 1, 0}, {7, 1, 8}};
            Main.lastCursorIndex = -1;
            this.loadLevel();
            Main.elapsedMillis = System.currentTimeMillis();
        }
    }

    private void releaseSudokuImages() {
        if (Main.checkKey12 == SplashScreen.keys[5]) {
            Main.boardImage = null;
            Main.digitImages = null;
        }
    }

    /**
     * Nothing is drawn until loadLevel has built boardImage, or after releaseSudokuImages has cleared
     * it.
     */
    private void paintSudoku() {
        if (Main.checkKey16 == SplashScreen.keys[6]) {
            if (Main.boardImage == null) {
                return;
            }

            Main.graphics.drawImage(Main.boardImage, Main.screenWidth >> 1, Main.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            this.drawBoard();
            if (Main.active) {
                switch (Main.screenState) {
                    case 1: {
                        this.drawOptionPanel(2);
                        break;
                    }
                    case 17: {
                        // When state 17 is shown, elapsedMillis already holds whole seconds (see
                        // the solved branch in updateSudoku), not a timestamp.
                        int dialogY = this.drawDialogFrame((Main.glyphHeight + Main.lineSpacing) * 4);
                        this.drawTextAligned(this.getString(59) + " " + Main.formatTime(Main.elapsedMillis),
                                Main.screenWidth >> 1, dialogY, 17);
                    }
                }
            }
        }
    }

    /**
     * While the menu is active, keys drive screenState. Otherwise they edit the board: pickerMode 0
     * moves the cell cursor and enters digits, and pickerMode 1 moves the small block picker.
     */
    private void updateSudoku() {
        if (Main.guardKey14 == SplashScreen.keys[4]) {
            if (Main.active) {
                switch (Main.screenState) {
                case 0: {
                    // XOR 1 flips the setting between 0 and 1. The change is saved at once, and
                    // selectedMenuRow is taken to point at the row that shows this setting.
                    Main.optionBytes[Main.showMistakesSlot] ^= 1;
                    Main.menuItems[Main.selectedMenuRow][0] = 48 + Main.optionBytes[Main.showMistakesSlot];
                    Main.saveOptions();
                    Main.active = false;
                    break;
                }
                case 1: {
                    this.updateSelector();
                    if (Main.isKeyDown(10485824)) {
                        Main.screenState = Main.menuItems[Main.selectedMenuRow][2];
                        Main.titleId = Main.menuItems[Main.selectedMenuRow][0];
                    }
                    break;
                }
                // Images are dropped before leaving for state 3, so a later return has to go
                // through initSudoku or loadLevel to rebuild them.
                case 8: {
                    this.releaseSudokuImages();
                    Main.nextScene = 3;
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
                    Main.optionBytes[Main.sudokuLevelSlot]++;
                    Main.optionBytes[Main.sudokuLevelSlot] %= 3;
                    Main.menuItems[Main.selectedMenuRow][0] = 20 + Main.optionBytes[Main.sudokuLevelSlot];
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
                if (Main.pickerMode == 0) {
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
                            Main.pickerMode = 1;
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
                    Main.pickerMode = 0;
                } else if (Main.isKeyDown(10485760)) {
                    Main.pickerMode = 0;
                    // The picker position becomes a value: with blockCols 3, position (2, 1)
                    // stores 2 + 1 * 3 = 5.
                    Main.board[Main.cursorCol + Main.cursorRow * Main.boardCols] = (byte) (Main.blockCursorX + Main.blockCursorY * Main.blockCols);
                    changed = true;
                }

                if (changed) {
                    /* 检查光标所在行是否已全部填对 */
                    int row = Main.cursorRow;
                    // After the loop, hiliteRow holds the cursor row when that row is
                    // complete, or -1 when it is not.
                    Main.hiliteRow = Main.cursorRow;
                    for (int column = 0; column < Main.boardCols; ++column) {
                        int flags = this.getCell(0, column, row);
                        int solution = this.getCell(5, column, row);
                        int entered = this.getCell(6, column, row);
                        if (flags != 15 && solution != entered) {
                            Main.hiliteRow = -1;
                            break;
                        }
                    }

                    /* 检查光标所在列 */
                    int column = Main.cursorCol;
                    // After the loop, hiliteColumn holds the cursor column when that column is
                    // complete, or -1 when it is not.
                    Main.hiliteColumn = Main.cursorCol;
                    for (int rowIndex = 0; rowIndex < Main.boardCols; ++rowIndex) {
                        int flags = this.getCell(0, column, rowIndex);
                        int solution = this.getCell(5, column, rowIndex);
                        int entered = this.getCell(6, column, rowIndex);
                        if (flags != 15 && solution != entered) {
                            Main.hiliteColumn = -1;
                            break;
                        }
                    }

                    /* 检查光标所在宫 */
                    Main.hiliteBlockX = Main.cursorCol / Main.blockCols;
                    Main.hiliteBlockY = Main.cursorRow / Main.blockRows;
                    // A block has as many cells as the board has columns, for example 9 for 3 × 3
                    // blocks. Both hiliteBlockX and hiliteBlockY are set to -1 when the block is not complete.
                    for (int index = 0; index < Main.boardCols; ++index) {
                        int cellX = Main.hiliteBlockX * Main.blockCols + index % Main.blockCols;
                        int cellY = Main.hiliteBlockY * Main.blockRows + index / Main.blockCols;
                        int flags = this.getCell(0, cellX, cellY);
                        int solution = this.getCell(5, cellX, cellY);
                        int entered = this.getCell(6, cellX, cellY);
                        if (flags != 15 && solution != entered) {
                            Main.hiliteBlockX = -1;
                            Main.hiliteBlockY = -1;
                            break;
                        }
                    }

                    /* 该数字是否已全部 9 个正确放置 */
                    Main.hiliteValue = Main.board[Main.cursorCol + Main.cursorRow * Main.boardCols];
                    int matchCount = 0;
                    for (int index = 0; index < Main.sudokuCellCount; ++index) {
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

                    if (Main.hiliteColumn != -1 || Main.hiliteRow != -1 || Main.hiliteValue != -1
                            || Main.hiliteBlockX != -1 || Main.hiliteBlockY != -1) {
                        // Any completed row, column, block or digit keeps the highlight for 1200
                        // ms.
                        Main.hiliteExpiry = System.currentTimeMillis() + 1200L;
                    }

                    boolean solved = true;
                    for (int index = 0; index < Main.sudokuCellCount; ++index) {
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
                    Main.selectedMenuRow = 0;
                    Main.panelOpenHeight = 0;
                    Main.titleId = 3;
                    Main.active = true;
                    Main.screenState = 1;
                }
            }
        }
    }

    /**
     * Builds a level from the four sudokuSizes ints at sudokuSizeIndex * 4, in order columns, rows, block
     * columns and block rows, then renders the background into boardImage. The body runs only when
     * checkKey13 equals SplashScreen.keys[1].
     */
    private void loadLevel() {
        if (Main.checkKey13 == SplashScreen.keys[1]) {
            int offset = Main.sudokuSizeIndex << 2;
            Main.boardCols = Main.sudokuSizes[offset++];
            Main.boardRows = Main.sudokuSizes[offset++];
            Main.blockCols = Main.sudokuSizes[offset++];
            Main.blockRows = Main.sudokuSizes[offset++];
            Main.sudokuCellCount = Main.boardCols * Main.boardRows;
            Main.boardCells = this.buildCells();
            Main.board = new byte[Main.boardCells.length];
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

            // minSudokuCellSize acts as a floor on cell size. In that case the board may be wider than
            // the screen.
            if (Main.cellSize < Main.minSudokuCellSize) {
                Main.cellSize = Main.minSudokuCellSize;
                Main.drawCellSize = Main.minSudokuCellSize;
            }
            else {
                Main.drawCellSize = Main.cellSize;
            }

            Main.boardX = Main.screenWidth - Main.boardCols * Main.cellSize >> 1;
            Main.boardY = Main.screenHeight - Main.boardRows * Main.cellSize >> 1;
            Main.cursorCol = Main.boardCols >> 1;
            Main.cursorRow = Main.boardRows >> 1;
            Main.pickerMode = 0;
            Main.hintsLeft = 3;
            int imageIndex = Main.randomBelow(Main.backgroundFrameCount * 3);
            Main.resetTransform();
            Main.boardImage = Image.createImage(Main.screenWidth, Main.screenHeight);
            Graphics boardGraphics = Main.boardImage.getGraphics();
            int variant = Main.randomBelow(Main.paletteTransforms.length / 9);
            // Variant 0 is never passed on; it is replaced with -1.
            if (variant == 0) {
                variant = -1;
            }

            boardGraphics.drawImage(this.getTransformedImage(imageIndex, variant), 0, 0, Graphics.TOP | Graphics.LEFT);
            Main.paletteAdjust[6] = 160;
            Main.paletteAdjust[7] = 316;
            Main.paletteAdjust[8] = 212;
            // The adjusted image is drawn only inside the board rectangle, so the plain image
            // stays around it.
            boardGraphics.setClip(Main.boardX, Main.boardY, Main.boardCols * Main.cellSize, Main.boardRows * Main.cellSize);
            boardGraphics.drawImage(this.buildAdjustedImage(imageIndex), 0, 0, Graphics.TOP | Graphics.LEFT);
            Main.pngBytes = null;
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

            shuffleBytes(blockOrder);
            /* 打乱列的顺序（宫之间与宫内） */
            byte[] innerOrder = null;
            for (byte column = 0; column < Main.boardCols; ++column) {
                if (column % Main.blockCols == 0) {
                    innerOrder = new byte[Main.blockCols];
                    for (byte index = 0; index < Main.blockCols; ++index) {
                        innerOrder[index] = index;
                    }

                    shuffleBytes(innerOrder);
                }

                // Columns move only inside their block group, and whole groups move together,
                // because innerOrder is refreshed at the start of every group and blockOrder picks
                // the group.
                columnMap[blockOrder[column / Main.blockCols] * Main.blockCols + innerOrder[column % Main.blockCols]] = column;
            }

            shuffleBytes(blockOrder);
            /* 打乱行的顺序 */
            for (byte row = 0; row < Main.boardRows; ++row) {
                if (row % Main.blockRows == 0) {
                    innerOrder = new byte[Main.blockRows];
                    for (byte index = 0; index < Main.blockRows; ++index) {
                        innerOrder[index] = index;
                    }

                    shuffleBytes(innerOrder);
                }

                rowMap[blockOrder[row / Main.blockRows] * Main.blockRows + innerOrder[row % Main.blockRows]] = row;
            }

            // The pattern is indexed by column + row * boardCols, so it only covers boards of at
            // most 81 cells.
            byte[] pattern = new byte[]{2, 0, 5, 6, 7, 3, 1, 8, 4, 3, 1, 8, 2, 5, 4, 6, 0, 7, 4, 6, 7, 0, 1, 8, 2, 3, 5, 8, 2, 6, 5, 4, 0, 7, 1, 3, 5, 7, 1, 8, 3, 6, 4, 2, 0, 0, 3, 4, 7, 2, 1, 8, 5, 6, 7, 8, 0, 3, 6, 2, 5, 4, 1, 1, 5, 3, 4, 8, 7, 0, 6, 2, 6, 4, 2, 1, 0, 5, 3, 7, 8};
            byte[] cells = new byte[Main.sudokuCellCount];
            for (int row = 0; row < Main.boardRows; ++row) {
                for (int column = 0; column < Main.boardCols; ++column) {
                    cells[columnMap[column] + rowMap[row] * Main.boardCols] = pattern[column + row * Main.boardCols];
                }
            }

            /* 对称地给格子置上高四位 0xf0 标记 */
            for (int row = 0; row < 5; ++row) {
                // Each of rows 0 to 4 gets optionBytes[sudokuLevelSlot] + 1 picks, and each pick is
                // mirrored into four cells about the centre. The 8 - column and 8 - row assume a
                // 9-wide grid. A repeated pick changes nothing, because |= is idempotent.
                for (int count = 0; count < Main.optionBytes[Main.sudokuLevelSlot] + 1; ++count) {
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
    private static boolean isInit;
    private static boolean isStarted;
    public static boolean playing;
    private static long gameDuration;
    private static int score;
    private boolean keyRepeating;
    private static int tickCount;

    // Integrity values compared against SplashScreen.keys before each routine runs.
    public static int guardKey4 = 51964;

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
        // Once hiliteExpiry has passed, all five highlight fields return to -1 together.
        // That value matches no column, row, value or block, so blinking stops.
        if (((Main.hiliteColumn != -1) || (Main.hiliteRow != -1) ||
                (Main.hiliteValue != -1) || (Main.hiliteBlockX != -1) || (Main.hiliteBlockY != -1)) &&
                (Main.hiliteExpiry < ct)) {
            Main.hiliteColumn = -1;
            Main.hiliteRow = -1;
            Main.hiliteValue = -1;
            Main.hiliteBlockX = -1;
            Main.hiliteBlockY = -1;
        }
        // Blink phase, toggles every 100 ms
        int blinkPhase = ((int) (ct / 100L)) & 1;
        for (i = 0; i < Main.sudokuCellCount; i++) {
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
        // With pickerMode 0 the cursor is a filled cell drawn before the digits, so they stay
        // visible on it. With pickerMode 1 it is a popup drawn last, over the block lines.
        if ((Main.lastCursorIndex < 0) && (Main.pickerMode == 0)) {
            drawCursor();
        }
        for (i = 0; i < Main.sudokuCellCount; i++) {
            int x = i % Main.boardCols;
            int y = i / Main.boardCols;
            int solution = getCell(5, x, y);
            int entered = getCell(6, x, y);
            int blockColumn = x / Main.blockCols;
            int blockRow = y / Main.blockRows;
            int image = 0;
            // A cell blinks when its column equals hiliteColumn, its row equals hiliteRow, its layer-5
            // value equals hiliteValue, or its block (x / blockCols, y / blockRows) equals
            // (hiliteBlockX, hiliteBlockY).
            if ((x == Main.hiliteColumn) || (y == Main.hiliteRow) || (solution == Main.hiliteValue) ||
                    ((blockColumn == Main.hiliteBlockX) && (blockRow == Main.hiliteBlockY))) {
                image = blinkPhase;
            }
            if (getCell(0, x, y) == 15) {
                // Layer-0 value 15 marks a cell whose layer-5 value is shown. A value v uses frame
                // v + 1.
                drawDigit(image, getCell(5, x, y) + 1, -1, (x * Main.cellSize) + Main.boardX + (Main.cellSize / 2), (y * Main.cellSize) + Main.boardY + (Main.cellSize / 2), Graphics.HCENTER | Graphics.VCENTER);
            }
            if (entered >= 0) {
                // With the optionBytes[showMistakesSlot] option on, an entry that differs from the cell's
                // layer-5 value is drawn from image 2. Otherwise the entry follows the blink phase
                // like the given digits.
                int entryImage = Main.optionBytes[Main.showMistakesSlot] != 0 ? solution != entered ? 2 : image : image;
                drawDigit(entryImage, getCell(6, x, y) + 1, -1, (x * Main.cellSize) + Main.boardX + (Main.cellSize / 2), (y * Main.cellSize) + Main.boardY + (Main.cellSize / 2), Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        // drawDigit leaves the clip set to the last tile it drew. The clip must be reset here, or
        // the block lines and border below would be clipped to a single cell.
        Main.graphics.setClip(0, 0, Main.screenWidth, Main.screenHeight);
        int boardRight = (Main.boardCols * Main.cellSize) + Main.boardX;
        int boardBottom = (Main.boardRows * Main.cellSize) + Main.boardY;
        Main.graphics.setColor(0);
        // Block lines are drawn every blockCols cells, and the <= bound includes the outer edge.
        // With boardX 10, cellSize 20 and blockCols 3 on a 9-wide board, they fall at x 10, 70,
        // 130 and 190, each two pixels wide.
        for (int lineX = Main.boardX; lineX <= boardRight; lineX += Main.cellSize * Main.blockCols) {
            Main.graphics.drawLine(lineX, Main.boardY, lineX, boardBottom);
            Main.graphics.drawLine(lineX + 1, Main.boardY, lineX + 1, boardBottom);
        }
        for (int lineY = Main.boardY; lineY <= boardBottom; lineY += Main.cellSize * Main.blockRows) {
            Main.graphics.drawLine(Main.boardX, lineY, boardRight, lineY);
            Main.graphics.drawLine(Main.boardX, lineY + 1, boardRight, lineY + 1);
        }
        // Four bars ms thick, centred on the outer edges by the mst offset.
        Main.graphics.fillRect(Main.boardX - mst, Main.boardY - mst, (Main.boardCols * Main.cellSize) + ms, ms);
        Main.graphics.fillRect(Main.boardX - mst, (Main.boardY + (Main.boardRows * Main.cellSize)) - mst, (Main.boardCols * Main.cellSize) + ms, ms);
        Main.graphics.fillRect(Main.boardX - mst, Main.boardY - mst, ms, (Main.boardRows * Main.cellSize) + ms);
        Main.graphics.fillRect((Main.boardX + (Main.boardCols * Main.cellSize)) - mst, Main.boardY - mst, ms, (Main.boardRows * Main.cellSize) + ms);
        if ((Main.lastCursorIndex < 0) && (Main.pickerMode == 1)) {
            drawCursor();
        }
    }

    /**
     * Draws the given frame of digitImages[image] at (x, y). Bit values 1 and 2 of anchor make that
     * point the horizontal and vertical centre. The clip is left on the frame, so callers reset it
     * afterwards.
     */
    private void drawDigit(int image, int frame, int unused, int x, int y, int anchor) {
        if (checkKey5 != SplashScreen.keys[5]) {
            return;
        }
        // Bit 0 centers horizontally, bit 1 centers vertically
        if ((anchor & 1) == 1) {
            x -= Main.digitWidth >> 1;
        }
        if ((anchor & 2) == 2) {
            y -= Main.digitHeight >> 1;
        }
        Main.graphics.setClip(x, y, Main.digitWidth, Main.digitHeight);
        // The digit image is a horizontal strip of frames, each digitWidth wide and digitHeight
        // tall. Clipping to one frame and shifting the strip left by frame times digitWidth shows
        // only that frame: frame 4 at x 50 with digitWidth 12 draws the strip at x 2.
        Main.graphics.drawImage(Main.digitImages[image], x - (Main.digitWidth * frame), y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Cells are stored row-major at index x + y * boardCols, with x the column. Layer 6 returns
     * the signed byte from board, which drawBoard skips when negative. An unknown layer gives -1,
     * and a failed key check gives 0.
     */
    private int getCell(int layer, int column, int row) {
        if (checkKey6 != SplashScreen.keys[6]) {
            return 0;
        }
        // Layer 0 is the high nibble, layer 5 the low nibble of the packed cell byte
        switch (layer) {
            case 0:
                // A packed byte of 0xF3 gives 15 for layer 0 and 3 for layer 5. Masking before the
                // shift keeps the result in 0..15 even though the byte is signed.
                return (Main.boardCells[column + (row * Main.boardCols)] & 240) >> 4;
            case 5:
                return (Main.boardCells[column + (row * Main.boardCols)] & 15);
            case 6:
                return Main.board[column + (row * Main.boardCols)];
            default:
                return -1;
        }
    }

    /**
     * Draws the cursor cell, or a popup of cellSize squares around it. The popup shows values 1 to
     * boardCols at column value % blockCols and row value / blockRows, with the blockCursorX,
     * blockCursorY square coloured.
     */
    private void drawCursor() {
        if (checkKey1 != SplashScreen.keys[1]) {
            return;
        }
        int x = (Main.cursorCol * Main.cellSize) + Main.boardX;
        int y = (Main.cursorRow * Main.cellSize) + Main.boardY;
        // h runs 0..199 over a two-second cycle, so each colorRamp row needs at least 200 entries.
        int h = ((int) (System.currentTimeMillis() % 2000L)) / 10;
        if (Main.pickerMode == 0) {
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
            if (((y + (Main.cellSize * 2)) + 6) > Main.screenHeight) {
                y = (Main.screenHeight - (Main.cellSize * 2)) - 6;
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
            Main.graphics.fillRect((x - Main.cellSize) + (Main.blockCursorX * Main.cellSize), (y - Main.cellSize) + (Main.blockCursorY * Main.cellSize), Main.cellSize, Main.cellSize);
            Main.graphics.setColor(0);
            for (int line = 1; line < 3; line++) {
                Main.graphics.drawLine(x - Main.cellSize, (y - Main.cellSize) + (Main.cellSize * line), (x + (Main.cellSize * 2)) + 0, (y - Main.cellSize) + (Main.cellSize * line));
                Main.graphics.drawLine((x - Main.cellSize) + (Main.cellSize * line), (y - Main.cellSize) + 0, (x - Main.cellSize) + (Main.cellSize * line), (y + (Main.cellSize * 2)) + 0);
            }
            // candidateIndex only advances on a match with value, so candidates must be listed in
            // ascending order. An entry out of order stops highlighting for every candidate after it.
            byte[] candidates = candidatesFor(Main.cursorCol, Main.cursorRow);
            int candidateIndex = 0;
            for (int value = 0; value < Main.boardCols; value++) {
                int cx = value % Main.blockCols;
                int cy = value / Main.blockRows;
                int image = 0;
                if ((Main.optionBytes[Main.showMistakesSlot] != 0) && (candidates != null) && (candidateIndex < candidates.length) &&
                        (candidates[candidateIndex] == value)) {
                    candidateIndex++;
                    image = 1;
                }
                drawDigit(image, value + 1, -1, ((x - Main.cellSize) + (cx * Main.cellSize)) + (Main.cellSize / 2), ((y - Main.cellSize) + (cy * Main.cellSize)) + (Main.cellSize / 2), Graphics.HCENTER | Graphics.VCENTER);
            }
            // The last drawDigit call left the clip on one tile, so it is reset before the caller
            // draws anything else.
            Main.graphics.setClip(0, 0, Main.screenWidth, Main.screenHeight);
        }
    }

    private void initNotepad() {
        if (checkKey2 != SplashScreen.keys[2]) {
            return;
        }
        int backgroundIndex = randomBelow(Main.backgroundFrameCount * 3);
        int transform = randomBelow(Main.paletteTransforms.length / 9);
        if (transform > 0) {
            loadTransform(transform);
        }
        Main.boardImage = Image.createImage(Main.screenWidth, Main.screenHeight);
        Main.paletteAdjust[6] = 160;
        Main.paletteAdjust[7] = 316;
        Main.paletteAdjust[8] = 212;
        Main.boardImage.getGraphics().drawImage(buildAdjustedImage(backgroundIndex), 0, 0, Graphics.TOP | Graphics.LEFT);
        Main.active = false;
        Main.titleId = 16;
        // Each menu entry holds the title id in slot 0 and the screen state it opens in slot 2.
        // The third entry's title is 65 or 66, depending on the option byte.
        Main.menuItems = new int[][]{new int[]{45, 1, 9}, new int[]{64, 1, 18}, new int[]{65 + Main.optionBytes[Main.underlineSlot], 1, 19}, new int[]{68, 1, 22}, new int[]{7, 1, 8}};
        Main.pngBytes = null;
        // Dropping pngBytes before the collector runs lets its memory be reclaimed.
        System.gc();
        // A single offset of 0 makes the slice below run from 0 to the end of the record, so the
        // whole record becomes the text.
        Main.lineOffsets = new int[1];
        Main.lineOffsets[0] = 0;
        Main.notepadRecord = readRecord("dd");
        // A missing record falls back to the default text.
        if (Main.notepadRecord == null) {
            Main.notepadRecord = "Notepad:".getBytes();
        }
        int slice = 0;
        int sliceStart = Main.lineOffsets[slice];
        int sliceEnd = slice < Main.lineOffsets.length - 1 ? Main.lineOffsets[slice + 1] : Main.notepadRecord.length;
        Main.cachedText = new String(Main.notepadRecord, sliceStart, sliceEnd - sliceStart);
        Main.showUnderline = Main.optionBytes[Main.underlineSlot] != 0;
        layoutText();
        Main.firstVisibleLine = 0;
        Main.caretIndex = 0;
        Main.inputMode = 0;
        // The code is rebuilt from its two bytes: 4 and 210 give 4 * 256 + 210 = 1234.
        Main.savedCode = ((Main.optionBytes[Main.codeHighSlot] & 255) << 8) | (Main.optionBytes[Main.codeLowSlot] & 255);
        Main.isNumericEntry = false;
        // A stored code that has not been entered yet requires numeric code entry first
        if (Main.savedCode != Main.enteredCode) {
            Main.isNumericEntry = true;
            Main.active = true;
            Main.screenState = 18;
            Main.titleId = 64;
            // The notes and their lines are set aside while the field holds the code. They come
            // back once the code matches.
            Main.backupLines = Main.lines;
            Main.backupText = Main.cachedText;
            Main.cachedText = "";
            Main.caretIndex = 0;
            Main.inputMode = 2;
        }
    }


    /**
     * When active, the current popup or menu screen takes the keys. Otherwise keys edit the notes.
     */
    private void updateNotepad() {
        if (checkKey5 != SplashScreen.keys[5]) {
            return;
        }
        if (Main.active) {
            switch (Main.screenState) {
                case 1:
                    updateSelector();
                    if (isKeyDown(10485824)) {
                        Main.screenState = Main.menuItems[Main.selectedMenuRow][2];
                        Main.titleId = Main.menuItems[Main.selectedMenuRow][0];
                        if (Main.screenState == 18) {
                            // Entering the code screen sets the notes aside and starts an empty
                            // field in digit mode.
                            Main.backupLines = Main.lines;
                            Main.backupText = Main.cachedText;
                            Main.cachedText = "";
                            Main.caretIndex = 0;
                            Main.inputMode = 2;
                            break;
                        } else if (Main.screenState == 22) {
                            // The confirm screen opens with option 1 selected, so option 0, which
                            // deletes the notes and the code, needs a deliberate move.
                            Main.selectedMenuRow = 1;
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
                    // Clearing boardImage stops paintNotepad from drawing anything.
                    Main.enteredCode = 0;
                    Main.nextScene = 3;
                    // The text is written to record "dd", which initNotepad reads back.
                    writeRecord("dd", Main.cachedText.getBytes());
                    break;
                case 9:
                    Main.active = false;
                    break;
                case 18:
                    editInput();
                    // layoutText inside editInput can replace lines with the code being typed.
                    // Restoring backupLines keeps the notes painted behind the panel.
                    Main.lines = Main.backupLines;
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
                                Main.caretIndex = 0;
                                layoutText();
                                Main.inputMode = 0;
                                Main.active = false;
                                Main.titleId = 16;
                                Main.screenState = 1;
                                break;
                            } else {
                                Main.cachedText = "";
                                Main.caretIndex = 0;
                                break;
                            }
                        }
                        // Storing 0 removes the lock, because enteredCode is reset to 0 on exit
                        // and 0 equals a stored 0.
                        Main.savedCode = Integer.parseInt(Main.cachedText.trim());
                        Main.enteredCode = Main.savedCode;
                        // The code is stored high byte first, so 1234 is saved as 4 and 210.
                        Main.optionBytes[Main.codeHighSlot] = (byte) (Main.savedCode >> 8);
                        Main.optionBytes[Main.codeLowSlot] = (byte) (Main.savedCode & 255);
                        saveOptions();
                        Main.selectedMenuRow = 0;
                        panelOpenHeight = 0;
                        Main.active = true;
                        Main.titleId = 16;
                        Main.screenState = 1;
                        Main.caretIndex = 0;
                        Main.cachedText = Main.backupText;
                        layoutText();
                        Main.inputMode = 0;
                        break;

                    } else if (isKeyDown(6144)) {
                        // While locked, backing out of code entry leads to the delete-or-leave
                        // screen instead of the menu.
                        if (Main.isNumericEntry) {
                            Main.selectedMenuRow = 1;
                            Main.titleId = 68;
                            Main.screenState = 22;
                            break;

                        } else {
                            Main.selectedMenuRow = 0;
                            panelOpenHeight = 0;
                            Main.active = true;
                            Main.titleId = 16;
                            Main.screenState = 1;
                            Main.caretIndex = 0;
                            Main.cachedText = Main.backupText;
                            layoutText();
                            Main.inputMode = 0;
                            break;
                        }
                    }
                    break;
                case 19:
                    // This flips bit 0 of the option byte, and the underline and menu label 65 or
                    // 66 follow it. The layout is redone because underlines add 4 pixels to each
                    // line.
                    Main.optionBytes[Main.underlineSlot] = (byte) (Main.optionBytes[Main.underlineSlot] ^ 1);
                    Main.showUnderline = Main.optionBytes[Main.underlineSlot] != 0;
                    Main.menuItems[Main.selectedMenuRow][0] = 65 + Main.optionBytes[Main.underlineSlot];
                    layoutText();
                    saveOptions();
                    Main.active = false;
                    break;
                case 20:
                case 21:
                    editInput();
                    // The popup stays visible for one second after the last key press
                    this.keyRepeating = System.currentTimeMillis() - Main.lastKeyTime <= 1000;
                    Main.active = this.keyRepeating;
                    break;
                case 22:
                    if (isKeyDown(10485824)) {
                        if (Main.selectedMenuRow == 0) {
                            // Deletes the notes record, clears the stored code and shows the
                            // default text again. It reuses lineOffsets from initNotepad, whose
                            // single 0 makes the whole default text one slice.
                            deleteRecord("dd");
                            Main.optionBytes[Main.codeHighSlot] = 0;
                            Main.optionBytes[Main.codeLowSlot] = 0;
                            saveOptions();
                            Main.isNumericEntry = false;
                            Main.savedCode = 0;
                            Main.enteredCode = 0;
                            Main.notepadRecord = "Notepad:".getBytes();
                            Main.caretIndex = 0;
                            int slice = 0;
                            int sliceStart = Main.lineOffsets[slice];
                            int sliceEnd = slice < Main.lineOffsets.length - 1 ? Main.lineOffsets[slice + 1] : Main.notepadRecord.length;
                            Main.cachedText = new String(Main.notepadRecord, sliceStart, sliceEnd - sliceStart);
                            layoutText();
                            Main.inputMode = 0;
                            Main.titleId = 16;
                            Main.screenState = 1;
                        } else if (Main.isNumericEntry) {
                            Main.boardImage = null;
                            Main.enteredCode = 0;
                            Main.nextScene = 3;
                        }
                        Main.active = false;
                        break;
                    } else if (isKeyDown(25096)) {
                        Main.selectedMenuRow ^= 1;
                        break;
                    } else if (isKeyDown(16777216)) {
                        if (Main.isNumericEntry) {
                            Main.boardImage = null;
                            Main.enteredCode = 0;
                            Main.nextScene = 3;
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
                Main.selectedMenuRow = 0;
                panelOpenHeight = 0;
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
    private void paintNotepad() {
        if (guardKey4 != SplashScreen.keys[4]) {
            return;
        }
        if (Main.boardImage == null) {
            return;
        }
        Main.graphics.drawImage(Main.boardImage, Main.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        // The text, caret and scroll bar are drawn only while the entered code matches the stored
        // one.
        if (Main.savedCode == Main.enteredCode) {
            setShadow(1, 0);
            Main.graphics.setColor(16777215);
            for (int i = 0; i < Main.visibleLineCount; i++) {
                if (Main.firstVisibleLine + i < Main.lines.length) {
                    drawText(Main.lines[Main.firstVisibleLine + i], 6, Main.areaTop + (Main.linePitch * i), 1, 16777215, Graphics.TOP | Graphics.LEFT);
                }
                if (Main.showUnderline) {
                    Main.graphics.drawLine(6, (Main.areaTop + (Main.linePitch * i)) + getFontHeight(1) + 2, Main.screenWidth - 6, (Main.areaTop + (Main.linePitch * i)) + getFontHeight(1) + 2);
                }
            }
            // Blinking text caret
            if (!Main.active && ((System.currentTimeMillis() % 500) > 250)) {
                int caretLine = getCurrentLine();
                int x = 6;
                int y = Main.areaTop;
                // getCurrentLine returns lines.length when the caret is after the last character,
                // so it is clamped to the last line here.
                if (caretLine >= Main.lines.length) {
                    caretLine = Main.lines.length - 1;
                }
                // The caret's offset within its line is caretIndex minus the line's start. For
                // lines "abc" and "de" with caretIndex 4, it is 2 + 4 - 5 = 1, after "d".
                if (Main.lines[caretLine].length() >= (Main.lines[caretLine].length() + Main.caretIndex) - Main.lineEnds[caretLine]) {
                    x += getStringWidth(1, Main.lines[caretLine].substring(0, (Main.lines[caretLine].length() + Main.caretIndex) - Main.lineEnds[caretLine]));
                }
                y += (caretLine - Main.firstVisibleLine) * Main.linePitch;
                Main.graphics.setColor(16777215);
                Main.graphics.drawLine(x, y, x, (y + Main.linePitch) - (Main.showUnderline ? 5 : 1));
            }
            // Scroll bar
            if (Main.lines.length > Main.visibleLineCount) {
                // sc is pixels per line in 8.8 fixed point. An areaHeight of 300 over 60 lines
                // gives 1280, which is 5 pixels per line. With 15 visible lines the thumb is 300 *
                // 15 / 60 = 75 pixels.
                int sc = (Main.areaHeight << 8) / Main.lines.length;
                int gh = (Main.areaHeight * Main.visibleLineCount) / Main.lines.length;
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
            int popupY = getCurrentLine() - Main.firstVisibleLine < (Main.visibleLineCount >> 1) ? Main.screenHeight - 12 - getFontHeight(1) : 12;
            switch (Main.screenState) {
                case 1:
                    drawOptionPanel(2);
                    break;
                case 18:
                    drawOptionPanel(8);
                    break;
                case 20:
                    Main.graphics.setColor(3223857);
                    int w = getStringWidth(1, Main.inputModeLabels[Main.inputMode]);
                    int h = getFontHeight(1);
                    int x2 = (Main.screenWidth - w) >> 1;
                    Main.graphics.fillRoundRect(x2 - 3, popupY - 3, w + 6, h + 6, 12, 12);
                    drawText(Main.inputModeLabels[Main.inputMode], x2, popupY, 1, 16777215, Graphics.TOP | Graphics.LEFT);
                    break;
                case 21:
                    // repeatKey is -1 until a key has been pressed.
                    if (Main.repeatKey == -1) {
                        break;
                    } else {
                        Main.graphics.setColor(3223857);
                        if (Main.inputMode == 2) {
                            text = "" + Main.repeatKey;
                        } else if (Main.inputMode == 0) {
                            text = Main.keyChars[Main.repeatKey];
                        } else {
                            text = Main.keyChars[Main.repeatKey].toUpperCase();
                        }
                        int w2 = getStringWidth(1, text);
                        int h2 = getFontHeight(1);
                        int x3 = (Main.screenWidth - w2) >> 1;
                        Main.graphics.fillRoundRect(x3 - 3, popupY - 3, w2 + 6, h2 + 6, 12, 12);
                        drawText(text, x3, popupY, 1, 16777215, Graphics.TOP | Graphics.LEFT);
                        // The character that the next press of the same key would replace is drawn
                        // in another colour.
                        int s = getStringWidth(1, text.substring(0, Main.keyCharIndex));
                        drawText(text.substring(Main.keyCharIndex, Main.keyCharIndex + 1), x3 + s, popupY, 1, 65280, Graphics.TOP | Graphics.LEFT);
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
        // The caret line is the first whose end lies past caretIndex. A caret after the last
        // character gives lines.length.
        while (i < Main.lineEnds.length && Main.caretIndex >= Main.lineEnds[i]) {
            i++;
        }
        // Keep the caret line inside the visible window
        if (Main.firstVisibleLine > 0 && (i - Main.firstVisibleLine) < 0) {
            Main.firstVisibleLine--;
        }
        if (Main.firstVisibleLine < Main.lineEnds.length - 1 && (i - Main.firstVisibleLine) + 1 > Main.visibleLineCount) {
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
        Main.visibleLineCount = Main.areaHeight / (getFontHeight(1) + (Main.showUnderline ? 4 : 0));
        Main.linePitch = Main.areaHeight / Main.visibleLineCount;
        Main.areaTop = (Main.screenHeight - (Main.linePitch * Main.visibleLineCount)) >> 1;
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
            if (Main.caretIndex > 0) {
                Main.caretIndex--;
            }
            this.keyRepeating = false;
        } else if (isKeyDown(65536)) {
            if (Main.caretIndex < Main.cachedText.length()) {
                Main.caretIndex++;
            }
            this.keyRepeating = false;
        } else {
            if ((currentScene == 12) && isKeyDown(8192)) {
                int i = getCurrentLine();
                if (i > 0) {
                    // Moving up subtracts the previous line's length. Moving down adds the current
                    // line's length and is clamped to the text length.
                    Main.caretIndex -= Main.lines[i - 1].length();
                }
                this.keyRepeating = false;
            } else {
                if ((currentScene == 12) && isKeyDown(16384)) {
                    int i2 = getCurrentLine();
                    if (i2 < Main.lineEnds.length - 1) {
                        Main.caretIndex += Main.lines[i2].length();
                    }
                    if (Main.caretIndex > Main.cachedText.length()) {
                        Main.caretIndex = Main.cachedText.length();
                    }
                    this.keyRepeating = false;
                } else {
                    // Mode cycling is blocked on screen 18, so code entry stays in digit mode and
                    // parseInt only sees digits.
                    if ((currentScene == 12) && isKeyDown(2048) && (Main.screenState != 18)) {
                        // Cycle input mode: lower case, upper case, digits
                        Main.inputMode++;
                        Main.inputMode = Main.inputMode % 3;
                        Main.active = true;
                        Main.screenState = 20;
                        Main.lastKeyTime = System.currentTimeMillis();
                        this.keyRepeating = false;
                    } else {
                        if ((currentScene == 12) && isKeyDown(50331648)) {
                            if (Main.caretIndex > 0) {
                                Main.caretIndex--;
                                Main.cachedText = Main.cachedText.substring(0, Main.caretIndex) + Main.cachedText.substring(Main.caretIndex + 1);
                                if (currentScene == 12) {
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
            Main.lastKeyTime = System.currentTimeMillis();
            // Pressing a different key, or any key in digit mode, starts a new character.
            if ((Main.repeatKey != Main.pressedKey) || (Main.inputMode == 2)) {
                this.keyRepeating = false;
            }
            // Repeated presses of the same key replace the last character with the next one on that key
            boolean replacing = true;
            if (this.keyRepeating) {
                Main.keyCharIndex++;
                Main.keyCharIndex %= Main.keyChars[Main.repeatKey].length();
            } else {
                Main.keyCharIndex = 0;
                this.keyRepeating = true;
                Main.repeatKey = Main.pressedKey;
                replacing = false;
            }
            String value = Main.keyChars[Main.repeatKey].substring(Main.keyCharIndex, Main.keyCharIndex + 1);
            if (Main.inputMode == 2) {
                value = "" + Main.pressedKey;
            } else if (Main.inputMode == 1) {
                value = value.toUpperCase();
            }
            // A replacement at caret 0 would need index -1, so the value is prepended instead.
            if (Main.caretIndex - (replacing ? 1 : 0) < 0) {
                Main.cachedText = value + Main.cachedText;
            } else {
                Main.cachedText = Main.cachedText.substring(0, Main.caretIndex - (replacing ? 1 : 0)) + value + Main.cachedText.substring(Main.caretIndex);
            }
            if (!replacing) {
                Main.caretIndex++;
            }
            if (currentScene == 12) {
                layoutText();
            }
        }
    }

    // Splits text into lines no wider than w, breaking at spaces where possible
    private String[] wrapText(String text, int w) {
        if (checkKey7 != SplashScreen.keys[7]) {
            return null;
        }
        int pos = 0;
        int last = text.length() - 1;
        Vector vector = new Vector();
        while (pos <= last) {
            StringBuffer line = new StringBuffer();
            int width = 0;
            int lastSpace = 0;
            char ch;
            do {
                ch = text.charAt(pos);
                width += getStringWidth(1, ch + "");
                // A newline ends the line and is consumed without being appended.
                if (ch == '\n') {
                    ch = ' ';
                    pos++;
                    break;
                } else {
                    // The character that would reach width w is not consumed and starts the next
                    // line.
                    if (width >= w) {
                        break;
                    }
                    if (ch == ' ') {
                        lastSpace = line.length();
                    }
                    line.append(ch);
                    pos++;
                }
            } while (pos <= last);
            String s = line.toString();
            // If the break fell inside a word and the line has a space after its first character,
            // the line is cut after that space. pos then rewinds so the rest of the word starts the
            // next line.
            if ((pos <= last) && (ch != ' ') && (text.charAt(pos - 1) != ' ') && lastSpace > 0) {
                s = s.substring(0, lastSpace + 1);
                pos -= (line.length() - lastSpace) - 1;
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


    private static boolean loaded;
    private static int hintIndex;
    private static int moveCount;
    private static int lastTouchX;
    private static int lastTouchY;
    private static int remainingSeconds;
    private static int percent;

    private void initClock() {
        if (checkKey5 != SplashScreen.keys[5]) {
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
        clockPicture = optionBytes[clockPictureSlot];
        clockPictureImage = optionBytes[clockVariantSlot] == 0 ? getSpriteImage(clockPicture) : getTransformedImage(clockPicture, optionBytes[clockVariantSlot]);
        menuItems = new int[][]{
            {4, 3 * backgroundFrameCount, clockPicture, clockPicture * (cellWidth + 8)},
            {5, 3, optionBytes[dialSlot], 0},
            {6, 3, 0, 0},
            {7, 1, 0, 0}
        };
        cursorSeq = new int[]{
            -2, 6, 5, 4, 12, 14, 7, 13
        };
        selectedMenuRow = 0;
        menuColumn = clockPicture;
        panelOpenHeight = 0;
        active = false;
    }

    private void clearPreview() {
        if (checkKey3 != SplashScreen.keys[3]) {
            return;
        }
        clockPictureImage = null;
    }

    private void paintClockScene() {
        if (checkKey0 != SplashScreen.keys[0]) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (clockPictureImage == null) {
            return;
        }
        graphics.drawImage(clockPictureImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        // The logo and the date hang from the top centre.
        if (optionBytes[showDateSlot] != 0) {
            drawText(dayOfMonth + ". " + getString(monthTable[1][monthIndex]) + " " + year, screenWidth >> 1, 8, 1, 0xffffff, Graphics.TOP | Graphics.HCENTER);
        }
        paintClock(screenWidth >> 1, screenHeight >> 1);
        if (active || panelOpenHeight > 0) {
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

    private void updateClock() {
        if (checkKey3 != SplashScreen.keys[3]) {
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
                        hashPressCount += 7;
                        if (hashPressCount == 21) {
                            screenState = 1;
                            hashPressCount = 0;
                        }
                    }
                    break;
                case 1:
                    if (isKeyDown(4096)) {
                        active = false;
                    }
                    switch (selectedMenuRow) {
                        case 0:
                            if (isKeyDown(24576)) {
                                menuColumn = clockPicture;
                            }
                            if (isKeyDown(98304)) {
                                clockPicture = menuColumn;
                            } else if (isKeyDown(10485760)) {
                                // Confirming saves only when the choice differs from the stored
                                // one, which also resets the variant to the plain sprite.
                                if (clockPicture != optionBytes[clockPictureSlot]) {
                                    clockPictureImage = getSpriteImage(clockPicture);
                                    optionBytes[clockPictureSlot] = (byte) clockPicture;
                                    optionBytes[clockVariantSlot] = 0;
                                    saveOptions();
                                    active = false;
                                }
                            } else if (isKeyDown(0x1000000)) {
                                // Cancel restores the stored choice and drops the unconfirmed one.
                                clockPicture = optionBytes[clockPictureSlot];
                                active = false;
                            }
                            break;
                        case 1:
                            if (isKeyDown(24576)) {
                                menuColumn = optionBytes[dialSlot];
                            }
                            if (isKeyDown(98304)) {
                                optionBytes[dialSlot] = (byte) menuColumn;
                                buildHands();
                                saveOptions();
                            } else if (isKeyDown(10485760)) {
                                saveOptions();
                                active = false;
                            }
                            break;
                        case 2:
                            if (isKeyDown(24576)) {
                                menuColumn = 0;
                            } else if (isKeyDown(10485760)) {
                                switch (menuColumn) {
                                    case 0:
                                        optionBytes[clockVariantSlot]++;
                                        // paletteTransforms holds 9 entries per variant. Variant 0 means
                                        // the plain sprite; any other value goes through
                                        // getTransformedImage.
                                        optionBytes[clockVariantSlot] %= (paletteTransforms.length / 9);
                                        clockPictureImage = optionBytes[clockVariantSlot] == 0 ? getSpriteImage(clockPicture) : getTransformedImage(clockPicture, optionBytes[clockVariantSlot]);
                                        saveOptions();
                                        break;
                                    case 1:
                                        // Flips this byte between 0 and 1. paintClockScene draws the
                                        // date only when it is nonzero.
                                        optionBytes[showDateSlot] ^= 1;
                                        saveOptions();
                                        break;
                                    case 2:
                                        optionBytes[handStyleSlot]++;
                                        optionBytes[handStyleSlot] %= 13;
                                        buildHands();
                                        saveOptions();
                                        break;
                                }
                            }
                            break;
                        case 3:
                            if (isKeyDown(24576)) {
                                menuColumn = 0;
                            }
                            if (isKeyDown(10485760)) {
                                active = false;
                                nextScene = 3;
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
        } else if (anyKeyPressed()) {
            hashPressCount = 0;
            screenState = 0;
            active = true;
            idleStart = System.currentTimeMillis();
        }
    }

    private void paintClock(int x, int y) {
        if (checkKey3 != SplashScreen.keys[3]) {
            return;
        }
        if (!clockReady) {
            faceStartTime = System.currentTimeMillis();
        }
        if (optionBytes[dialSlot] != 0) {
            int sz = layoutSizes[2] * 4;
            int lg = sz + 4;
            int mi = sz / 2;
            int sm = mi + 2;
            for (int i = 0; i < 12; i++) {
                int tx = sampleWave(i * 30, layoutSizes[15]) + x;
                int ty = sampleWaveOffset(i * 30, layoutSizes[15]) + y;
                if (i % 3 == 0 && optionBytes[dialSlot] == 2) {
                    // At the four quarter marks this labels i = 0, 3, 6, 9 as 6, 3, 12, 9. The 0
                    // case maps to 12.
                    int num = (18 - i) % 12;
                    if (num == 0) {
                        num = 12;
                    }
                    drawText("" + num, tx, ty, 1, 0xffffff, Graphics.HCENTER | Graphics.VCENTER);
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
        drawHand(minuteHandPath, x, y, minuteAngle);
        if (clockReady) {
            if (!sceneLoading) {
                // Snaps the second hand to 6-degree steps, one per second, so it ticks instead of
                // sweeping. Example: 93 becomes 90.
                int a = secondAngle / 6 * 6;
                drawHand(secondHandPath, x, y, a);
                graphics.drawImage(faceImages[0], x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        // On a paint where clockReady is false, faceStartTime is set at the top, so this measures how
        // long the paint itself took. clockReady turns true once a paint finishes within 600 ms, and
        // only after that is the second hand drawn.
        if (!clockReady && System.currentTimeMillis() - faceStartTime < 600L) {
            clockReady = true;
        }
    }

    // The table holds triples {image or -1, steps, turn}; -1 moves without drawing.
    private void drawHand(int[] table, int x, int y, int angle) {
        if (checkKey7 != SplashScreen.keys[7]) {
            return;
        }
        // The pen position is kept in fixed point with 7 fraction bits (x 128), so repeated steps
        // don't pile up pixel rounding. It is shifted back down only for drawing.
        handX = x << 7;
        handY = y << 7;
        wavePhase = 0;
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
                    graphics.drawImage(faceImages[type], handX >> 7, handY >> 7, Graphics.HCENTER | Graphics.VCENTER);
                    advancePhase(1);
                }
            }
        }
    }

    private static void updateTime() {
        if (checkKey7 != SplashScreen.keys[7]) {
            return;
        }
        Calendar c = Calendar.getInstance();
        millis = c.get(Calendar.MILLISECOND);
        seconds = c.get(Calendar.SECOND);
        minutes = c.get(Calendar.MINUTE);
        hours = c.get(Calendar.HOUR_OF_DAY);
        dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        monthIndex = c.get(Calendar.MONTH);
        // Replaces the calendar month with its position in monthTable[0]. paintClockScene then uses
        // that position to pick the month name from monthTable[1]. If nothing matches, the raw
        // calendar month is kept.
        for (int i = 0; i < monthTable[0].length; i++) {
            if (monthTable[0][i] == monthIndex) {
                monthIndex = i;
                break;
            }
        }
        year = c.get(Calendar.YEAR);
        dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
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
        if (checkKey4 != SplashScreen.keys[4]) {
            return;
        }
        calendar = Calendar.getInstance();
        int y = calendar.get(Calendar.YEAR);
        // monthOffset can push m past 11 or below 0. For a positive m, dividing by 12 carries
        // whole years. Java's % keeps the sign, so the negative case is fixed by hand. Example:
        // January with offset -1 gives m = -1, y += 0, m % 12 = -1, then m = 11 and y - 1, which
        // is December of the previous year.
        int m = calendar.get(Calendar.MONTH) + monthOffset;
        y += m / 12;
        m %= 12;
        if (m < 0) {
            m += 12;
            y--;
        }
        calendar.set(Calendar.MONTH, m);
        calendar.set(Calendar.YEAR, y);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK is 1 for Sunday, so firstWeekday runs 0 to 6 with Sunday as 0.
        firstWeekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        // February gets 29 days when the year divides by 4 and 28 otherwise. Every other month
        // starts at 31; if the calendar rejects day 31 with an IllegalArgumentException, the count
        // drops to 30. This works only if Calendar throws on an out-of-range day, so changing the
        // Calendar setup can silently leave 30-day months at 31.
        daysInMonth = m == 1 ? (y % 4 == 0 ? 29 : 28) : 31;
        try {
            calendar.set(Calendar.DAY_OF_MONTH, daysInMonth);
            calendar.get(Calendar.DAY_OF_WEEK);
        } catch (IllegalArgumentException iae) {
            daysInMonth--;
        }
        // Puts the calendar back on the 1st after it was moved to the month's last day.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
    }

    private void initLayout() {
        if (checkKey4 != SplashScreen.keys[4]) {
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
        if (checkKey0 != SplashScreen.keys[0]) {
            return;
        }
        // handTable holds four entries per hand style: hour, minute, second, and second-hand tip.
        // handStyleSlot cycles through 13 values, so handTable needs at least 52 entries.
        int i = optionBytes[dialSlot] == 0 ? 0 : 8;
        hourHandPath = new int[]{
            -1, -layoutSizes[0 + i], 0, handTable[optionBytes[handStyleSlot] * 4], layoutSizes[1 + i], 0, -1, layoutSizes[2 + i], 180, 2, layoutSizes[3 + i], 0
        };
        minuteHandPath = new int[]{
            -1, -layoutSizes[0 + i], 0, handTable[optionBytes[handStyleSlot] * 4 + 1], layoutSizes[4 + i], 0, -1, layoutSizes[2 + i], 180, 4, layoutSizes[6 + i], 0
        };
        secondHandPath = new int[]{
            -1, -layoutSizes[0 + i], 0, handTable[optionBytes[handStyleSlot] * 4 + 2], layoutSizes[0 + i], 0, handTable[optionBytes[handStyleSlot] * 4 + 3], layoutSizes[5 + i], 0
        };
    }

    private void buildScaledImages() {
        if (checkKey1 != SplashScreen.keys[1]) {
            return;
        }
        // Built only once. The images are sized to the width of imageCache[8] minus 4.
        if (itemImages != null) {
            return;
        }
        itemImages = new Image[3 * backgroundFrameCount];
        int ts = imageCache[8].getWidth() - 4;
        for (int i = 0; i < itemImages.length; i++) {
            itemImages[i] = scaleImage(getSpriteImage(i), ts);
        }
    }

    // Scales columns into a strip first, then rows of the strip into the square result.
    private Image scaleImage(Image img, int size) {
        // Returns null when the key check fails, and callers store that result as it is.
        if (checkKey2 != SplashScreen.keys[2]) {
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
            g.drawImage(img, x - (acc >> 8), 0, Graphics.TOP | Graphics.LEFT);
        }
        g = columnImg.getGraphics();
        // Second pass: rows of the strip are picked the same way, starting offset rows up. The
        // step uses the width-based scale for both axes.
        acc = -offset * scale;
        for (int y = 0; y < size; y++, acc += scale) {
            g.setClip(0, y, size, 1);
            g.drawImage(strip, 0, y - (acc >> 8), Graphics.TOP | Graphics.LEFT);
        }
        img = null;
        strip = null;
        System.gc();
        return columnImg;
    }

    private void initSlidingPuzzle() {
        if (checkKey6 != SplashScreen.keys[6]) {
            return;
        }
        boardSize = optionBytes[puzzleSizeSlot];
        // The stored size is clamped to 3 to 7 and written back, so a corrupt save byte cannot
        // give an empty or oversized board.
        if (boardSize < 3) {
            boardSize = 3;
        }
        if (boardSize > 7) {
            boardSize = 7;
        }
        optionBytes[puzzleSizeSlot] = (byte) boardSize;
        computeTiles();
        active = false;
        menuItems = new int[][]{
            {45, 1, 9}, {46, 1, 10}, {43, 1, 6}, {7, 1, 8}
        };
    }

    private void computeTiles() {
        if (checkKey3 != SplashScreen.keys[3]) {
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
        if (checkKey6 != SplashScreen.keys[6]) {
            return;
        }
        int total = rows * boardSize;
        boardImage = getSpriteImage(randomBelow(backgroundFrameCount * 3));
        boardTiles = new byte[total];
        for (int i = 0; i < boardTiles.length; i++) {
            boardTiles[i] = (byte) i;
        }
        // After reordering, the blank tile is found again so emptyCol and emptyRow match
        // boardTiles.
        shuffleBytes(boardTiles);
        for (int i = 0; i < boardTiles.length; i++) {
            if (boardTiles[i] == emptyTile) {
                emptyCol = i % boardSize;
                emptyRow = i / boardSize;
                break;
            }
        }
    }

    private void updateSlidingPuzzle() {
        if (checkKey6 != SplashScreen.keys[6]) {
            return;
        }
        if (active) {
            switch (screenState) {
                case 1:
                    updateSelector();
                    if (isKeyDown(10485824)) {
                        screenState = menuItems[selectedMenuRow][2];
                        titleId = menuItems[selectedMenuRow][0];
                    }
                    break;
                case 6:
                    if (isKeyDown(10485760)) {
                        optionBytes[puzzleSizeSlot] = (byte) boardSize;
                        saveOptions();
                        active = false;
                    } else if (isKeyDown(0x1000000)) {
                        boardSize = optionBytes[puzzleSizeSlot];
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
                    nextScene = 3;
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
                selectedMenuRow = 0;
                panelOpenHeight = 0;
                active = true;
            }
            titleId = 9;
            screenState = 1;
        }
    }

    private void clearBoardImage() {
        if (checkKey2 != SplashScreen.keys[2]) {
            return;
        }
        boardImage = null;
    }

    private void paintSlidingPuzzle() {
        if (checkKey3 != SplashScreen.keys[3]) {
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
        if (checkKey1 != SplashScreen.keys[1]) {
            return;
        }
        // Centres the block of tiles with a 2-pixel gap. Example: 240 wide, 4 tiles of 58: (240 -
        // 232 - 6) >> 1 = 1.
        int left = (screenWidth - (boardSize * tileSize) - (2 * (boardSize - 1))) >> 1;
        int top = (screenHeight - (rows * tileSize) - (2 * (rows - 1))) >> 1;
        // Each row starts from the left edge, and top is the current row top.
        for (int i = 0; i < rows; i++) {
            for (int x = left, j = 0; j < boardSize; j++) {
                drawTile(showAll ? j + i * boardSize : boardTiles[j + i * boardSize], x, top);
                x += tileSize + 2;
            }
            top += tileSize + 2;
        }
    }

    private void drawTile(int tile, int x, int y) {
        if (checkKey1 != SplashScreen.keys[1]) {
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
        graphics.drawImage(boardImage, x - tileX * tileSize, y - tileY * tileSize, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(tx, ty, tw, th);
    }

    private void initMemory() {
        if (checkKey0 != SplashScreen.keys[0]) {
            return;
        }
        cardFaces = resources.getImage(40);
        if (cardFaces != null) {
            // When image 40 exists, it is split into a 3 x 4 grid, giving the 12 entries of order
            // below.
            cardHeight = cardFaces.getHeight() / 4;
            cardWidth = cardFaces.getWidth() / 3;
        } else {
            cardHeight = screenHeight / 4 - 8;
            cardWidth = screenWidth / 5 - 8;
            // Without it, the thumbnail is made square using the smaller side. Example: 240x320
            // gives 72 and 40, so both become 40.
            if (cardHeight > cardWidth) {
                cardHeight = cardWidth;
            } else {
                cardWidth = cardHeight;
            }
        }
        active = false;
        menuItems = new int[][]{
            {45, 1, 9}, {46, 1, 10}, {7, 1, 8}
        };
        dealCards();
    }

    private void dealCards() {
        if (checkKey1 != SplashScreen.keys[1]) {
            return;
        }
        int i = randomBelow(backgroundFrameCount * 3);
        resetTransform();
        int transform = randomBelow(paletteTransforms.length / 9);
        if (transform > 0) {
            loadTransform(transform);
        }
        boardImage = Image.createImage(screenWidth, screenHeight);
        paletteAdjust[6] = 120;
        paletteAdjust[7] = 236;
        paletteAdjust[8] = 328;
        boardImage.getGraphics().drawImage(buildAdjustedImage(i), 0, 0, Graphics.TOP | Graphics.LEFT);
        // pngBytes is released before gc so its memory is free for the images that follow.
        pngBytes = null;
        System.gc();
        // order must hold at least 10 entries, because the pair loop reads order[0] to order[9].
        byte[] order = cardFaces == null ? new byte[cardColors.length] : new byte[12];
        for (int j = 0; j < order.length; j++) {
            order[j] = (byte) j;
        }
        shuffleBytes(order);
        // Every value appears twice, as a pair.
        cards = new byte[20];
        // Fills 20 slots with 10 pairs before the second reorder.
        int j = 0;
        int k = 0;
        while (j < cards.length) {
            cards[j++] = order[k];
            cards[j++] = order[k++];
        }
        shuffleBytes(cards);
        cardTurns = new short[20];
        dealOrder = new byte[20];
        for (int n = 0; n < cardTurns.length; n++) {
            cardTurns[n] = (short) cardWidth;
        }
        for (int n = 0; n < cards.length; n++) {
            // Sets bits 5 and 6 on every entry. Indices below 32 stay readable in the low 5 bits.
            cards[n] |= 0x60;
        }
        nextPick = 1;
        pairCount = 0;
        coinFlip = randomBelow(2);
        for (int n = 0; n < dealOrder.length; n++) {
            dealOrder[n] = (byte) n;
        }
        // dealOrder starts as 0 to 19. It is passed to shuffleBytes only when coinFlip is 1.
        if (coinFlip == 1) {
            shuffleBytes(dealOrder);
        }
        dealIndex = 0;
        memoryPhase = 0;
    }
    private static int tick;
    private static int index;
    private static boolean paused;
    private static int scrollX;
    private static int scrollY;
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
    private static int selection;

    private void updateMemory() {
        if (guardKey4 != SplashScreen.keys[4]) {
            return;
        }
        if (active) {
            switch (screenState) {
                case 1: // текстовые меню
                    updateSelector();
                    if (isKeyDown(10485824)) {
                        // Selecting a row switches to the state in its third entry and shows its
                        // first entry as the title.
                        screenState = menuItems[selectedMenuRow][2];
                        titleId = menuItems[selectedMenuRow][0];
                    }
                    break;
                case 10:
                    // State 10 starts a new deal, 9 returns to play, and 8 frees the images and
                    // hands over to state 3.
                    dealCards();
                    active = false;
                    break;
                case 9:
                    active = false;
                    break;
                case 8: // выход с тормозом
                    releaseMemoryImages();
                    nextScene = 3;
                    break;
            }
        } else {
            switch (memoryPhase) {
                case 0: // расстановка
                    // Each frame clears the state bits of one card, in dealOrder order. Play
                    // begins once dealIndex has covered every card.
                    cards[dealOrder[dealIndex++]] &= 0x1F;
                    if (dealIndex == cards.length)
                        memoryPhase = 1;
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
                        if (cards[cursorX + cursorY * 4] >> 5 == 0) {
                            // Two cards are open when the label is 3, so the next pick settles
                            // them first. Equal symbols become matched, otherwise both turn
                            // hidden, and labelling restarts at 1.
                            if (nextPick == 3) { // пора искать пару
                                pairCount++;
                                nextPick = 1;
                                byte   pos1 = -1;
                                byte   pos2 = -1;
                                for (int q = 0; q < cards.length; q++) {
                                    if (cards[q] >> 5 == 1)
                                        pos1 = (byte)q;
                                    if (cards[q] >> 5 == 2)
                                        pos2 = (byte)q;
                                }
                                if ((cards[pos1] & 0x1F) == (cards[pos2] & 0x1F)) { // угадал
                                    cards[pos1] |= 0x60;
                                    cards[pos2] |= 0x60;
                                } else {
                                    cards[pos1] &= 0x1F;
                                    cards[pos2] &= 0x1F;
                                }
                            }
                            // Marks the chosen card as the first or second pick, 0x20 or 0x40.
                            cards[cursorX + cursorY * 4] |= nextPick << 5;
                            nextPick++;
                        }
                        // найдена ли вся колода?
                        boolean   ok = true;
                        for (int q = 0; q < cards.length; q++) {
                            if ((cards[q] >> 5) == 0) {
                                ok = false;
                                break;
                            }
                        }
                        if (ok) {
                            for (int q = 0; q < cards.length; q++) {
                                cards[q] |= 0x60;
                            }
                            memoryPhase = 2;
                        }
                    }
                    break;
                case 2: // игра по парам попытками
                    // Cycles through dealOrder without end, toggling one card per frame between
                    // hidden and matched, so the finished board keeps flipping.
                    if (dealIndex == dealOrder.length) {
                        dealIndex = 0;
                    }
                    if (cards[dealOrder[dealIndex]] >> 5 == 3) {
                        cards[dealOrder[dealIndex]] &= 0x1F;
                    } else {
                        cards[dealOrder[dealIndex]] |= 0x60;
                    }
                    dealIndex++;
                    if (isKeyDown(10485824)) {
                        dealCards();
                    }
                    break;
            }
            if (isKeyDown(16781312)) { // можно закрывать
                selectedMenuRow = 0;
                panelOpenHeight = 0;
                titleId = 8;
                active = true;
                screenState = 1;
            }
        }
    }

    private void paintMemory() {
        if (checkKey0 != SplashScreen.keys[0])
            return;
        if (boardImage == null)
            return;
        graphics.drawImage(boardImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        drawCards();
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

    private void releaseMemoryImages() {
        if (checkKey7 != SplashScreen.keys[7])
            return;
        cardFaces = null;
        boardImage = null;
    }

    private void drawCards() {
        if (checkKey1 != SplashScreen.keys[1])
            return;
        // Centres four cards and three 8-pixel gaps across, and five cards and four gaps down.
        int   startX = (screenWidth - cardWidth * 4 - 24) >> 1;
        int   startY = (screenHeight - cardHeight * 5 - 32) >> 1;
        int   x = startX;
        int   y = startY;
        if (memoryPhase == 1) {
            // The highlight is 4 pixels larger on every side and is drawn before the cards, so
            // only a frame around the chosen card stays visible.
            graphics.setColor(0xEEC312);
            graphics.fillRect(startX - 4 + cursorX * (cardWidth + 8)
                    , startY - 4 + cursorY * (cardHeight + 8)
                    , cardWidth + 8, cardHeight + 8);
        }
        for (int i = 0; i < 5; i++) {
            x = startX;
            for (int j = 0; j < 4; j++) {
                drawCard(j + i * 4, x, y);
                x += cardWidth + 8;
            }
            y += cardHeight + 8;
        }
    }

    private void drawCard(int id, int x, int y) {
        if (checkKey3 != SplashScreen.keys[3])
            return;
        // Each card byte packs the symbol in its low five bits and a state in bits 5 and 6: 0
        // hidden, 1 first pick, 2 second pick, 3 matched. Only 0x20, 0x40 and 0x60 are ever ORed
        // in, so bit 7 stays clear and the shift always gives 0 to 3.
        int   states = cards[id] >> 5;
        int   sym = cards[id] & 0x1F;
        // Matched cards vanish while play is running and show again once the round is over.
        if (states == 3)
            if (memoryPhase == 1)
                return;
        // если не угадан и не изучался, или идёт построение колоды
        // показать серую карту
        if (states == 0) {
            // A hidden card keeps turning 6 pixels per frame until it reaches -cardWidth. From a
            // fully shown face that takes 2*cardWidth/6 frames, which is 10 for a 30-pixel card.
            if (cardTurns[id] > -cardWidth) {
                drawTurningCard(id, -6, x, y);
            } else {
                graphics.setColor(0x000000);
                graphics.fillRect(x - 1, y - 1, cardWidth + 2, cardHeight + 2);
                graphics.setColor(0xAAAAAA);
                graphics.fillRect(x + 1, y + 1, cardWidth - 2, cardHeight - 2);
            }
            return;
        }
        if (cardTurns[id] < cardWidth) { // сейчас будет показываться
            drawTurningCard(id, 6, x, y);
            return;
        }
        graphics.setColor(0x000000);
        graphics.fillRect(x - 1, y - 1, cardWidth + 2, cardHeight + 2);
        if (cardFaces != null) {
            int   clipX = graphics.getClipX();
            int   clipY = graphics.getClipY();
            int   clipW = graphics.getClipWidth();
            int   clipH = graphics.getClipHeight();
            graphics.setClip(x, y, cardWidth, cardHeight);
            // cardFaces holds the faces three per row, so symbol 7 is the cell in column 1, row
            // 2. The image is shifted so that cell falls on x, y, and the clip hides the rest.
            graphics.drawImage(cardFaces, (x - sym % 3 * cardWidth), (y - sym / 3 * cardHeight), Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clipX, clipY, clipW, clipH);
        } else {
            graphics.setColor(cardColors[sym]);
            graphics.fillRect(x, y, cardWidth, cardHeight);
        }
    }

    private void drawTurningCard(int id, int delta, int x, int y) {
        if (checkKey5 != SplashScreen.keys[5])
            return;
        int   sym = cards[id] & 0x1F;
        cardTurns[id] += delta;
        if (cardTurns[id] > cardWidth) {
            cardTurns[id] = (short)cardWidth;
        }
        if (cardTurns[id] < -cardWidth) {
            cardTurns[id] = (short) -cardWidth;
        }
        int   mid = x + (cardWidth >> 1);
        // cardTurns runs from -cardWidth (back fully shown) to cardWidth (face fully shown).
        // Its sign picks the side and its size is the drawn width, so the division below only
        // happens with a positive value.
        if (cardTurns[id] > 0) {
            int   clipX = graphics.getClipX();
            int   clipY = graphics.getClipY();
            int   clipW = graphics.getClipWidth();
            int   clipH = graphics.getClipHeight();
            // Fixed-point ratio of full width to current width with 8 fraction bits. With
            // cardWidth 30 and width 15, coef is 512, so screen column i samples source column
            // 2i.
            int   coef = (cardWidth << 8) / cardTurns[id], p = 0;
            int   xX = mid - (cardTurns[id] >> 1);
            int   yY = y;
            graphics.setColor(0x000000);
            graphics.fillRect(xX - 1, yY - 1, cardTurns[id] + 2, cardHeight + 2);
            if (cardFaces != null) {
                for (int i = 0; i < cardTurns[id]; i++) {
                    graphics.setClip(xX + i, yY, 1, cardHeight);
                    // The one-pixel clip plus this shift puts source column p>>8 of face sym at
                    // screen column xX+i, which squeezes the face horizontally.
                    graphics.drawImage(cardFaces, (xX - sym % 3 * cardWidth + i - (p >> 8)), (yY - sym / 3 * cardHeight), Graphics.TOP | Graphics.LEFT);
                    p += coef;
                }
            } else {
                graphics.setColor(cardColors[sym]);
                graphics.fillRect(xX + 1, yY + 1, cardTurns[id] - 2, cardHeight - 2);
            }
            graphics.setClip(clipX, clipY, clipW, clipH);
        } else {
            int   w = Math.abs(cardTurns[id]);
            int   xX = mid - (w >> 1);
            int   yY = y;
            graphics.setColor(0x000000);
            graphics.fillRect(xX - 1, yY - 1, w + 2, cardHeight + 2);
            graphics.setColor(0xAAAAAA);
            graphics.fillRect(xX + 1, yY + 1, w - 2, cardHeight - 2);
        }
    }

    private void initCodeBreaker() {
        if (checkKey6 != SplashScreen.keys[6]) return;
        active = false;
        menuItems = new int[][]{
            {45, 1, 9},
            {46, 1, 10},
            {7, 1, 8}
        };
        buildBoard();
    }

    private void buildBoard() {
        if (guardKey4 != SplashScreen.keys[4])
            return;
        cols = 4;
        codeRows = 5;
        cellCount = cols * codeRows;
        boardCells = new byte[cellCount];
        int   cellWidth = (screenWidth - 18) / cols;
        int   cellHeight = (screenHeight - 18) / codeRows;
        // Cells are square and sized to the smaller fit. On a 176 by 208 screen the widths give 39
        // and the heights 38, so cellSize is 38, boardX 9 and boardY 6.
        cellSize = cellWidth > cellHeight ? cellHeight : cellWidth;
        boardX = (screenWidth - (cellSize * cols + 6)) >> 1;
        boardY = (screenHeight - (cellSize * codeRows + 6)) >> 1;
        for (int i = 0; i < cellCount; i++) {
            // -2 marks an empty cell, drawn dark with no question mark. -1 draws the question mark
            // used for the hidden code.
            boardCells[i] = -2;
        }
        guessRow = 0;
        // выбор изображения
        int   backgroundIndex = randomBelow(backgroundFrameCount * 3);
        resetTransform();
        // игра с преобразованиями
        int   n = randomBelow(paletteTransforms.length / 9); // 0 - нет
        if (n > 0)
            loadTransform(n);
        boardImage = Image.createImage(screenWidth, screenHeight);
        Graphics p = boardImage.getGraphics();
        Image img = buildAdjustedImage(backgroundIndex);
        // фон на весь экран
        p.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
        paletteAdjust[6] = 160;
        paletteAdjust[7] = 316;
        paletteAdjust[8] = 212;
        // левая часть на весь экран
        p.setClip(boardX, boardY, cellSize * (cols - 1), cellSize);
        img = buildAdjustedImage(backgroundIndex);
        p.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
        // центральная область цветовой диаграммы
        p.setClip(boardX, boardY + cellSize + 6, cellSize * (cols - 1), cellSize * (codeRows - 1));
        img = buildAdjustedImage(backgroundIndex);
        p.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
        // подсказки
        p.setClip(boardX + cellSize * (cols - 1) + 6, boardY + cellSize + 6, cellSize, cellSize * (codeRows - 1));
        img = buildAdjustedImage(backgroundIndex);
        p.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
        // экономим память
        img = null;
        p = null;
        pngBytes = null;
        System.gc();
        codePhase = 0;
        active = true;
        screenState = 23;
        headerId = 72;
    }

    private void paintCodeBreaker() {
        if (checkKey6 != SplashScreen.keys[6])
            return;
        if (boardImage == null)
            return;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(boardImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        drawCodeBoard();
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

    private void drawCodeBoard() {
        if (checkKey7 != SplashScreen.keys[7])
            return;
        int   r = cellSize >> 1;
        switch (codePhase) {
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
                    shuffleBytes(values);
                    // первая строка из них
                    for (int j = 0; j < cols - 1; j++)
                        boardCells[j] = values[j];
                    lastBlink = blinkState;
                }
                // вывести шары первой строки
                int   x = boardX + r;
                int   y = boardY + r; // на фон
                for (int j = 0; j < cols - 1; j++) {
                    drawCircle(x, y, boardCells[j]);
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
                for (int i = 1; i < guessRow + 1; i++) {
                    x = boardX + r;
                    for (int j = 0; j < cols - 1; j++) {
                        drawCircle(x, y, boardCells[i * cols + j]);
                        // выбор
                        if (j == selectedCol) {
                            if (i == guessRow) {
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
                        if (i < guessRow) {
                            // The hint squares split one cell width into cols - 1 slices.
                            int   b = cellSize / (cols - 1);
                            graphics.setColor(0x000000);
                            graphics.fillRect(boardX + cellSize * (cols - 1) + 6 + 1 + j * b, y - b / 2, b - 2, b);
                            // цвет
                            int   colorIndex = boardCells[i * cols + (cols - 1)] >> (j << 1) & 3;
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
                    drawCircle(x, y, boardCells[j]);
                    x += cellSize;
                }
                // остальные строки цветов
                y = boardY + 6 + cellSize + r;
                for (int i = 1; i < guessRow + 1; i++) {
                    x = boardX + r;
                    for (int j = 0; j < cols - 1; j++) {
                        drawCircle(x, y, boardCells[i * cols + j]);
                        // отображение кода
                        {
                            int   b = cellSize / (cols - 1);
                            graphics.setColor(0x000000);
                            graphics.fillRect(boardX + cellSize * (cols - 1) + 6 + 1 + j * b, y - b / 2, b - 2, b);
                            // цвет
                            int   colorIndex = boardCells[i * cols + (cols - 1)] >> (j << 1) & 3;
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

    private void updateCodeBreaker() {
        if (checkKey7 != SplashScreen.keys[7]) return;
        if (active) {
            switch (screenState) {
                case 1: // текстовые меню
                    updateSelector();
                    if (isKeyDown(10485824)) {
                        screenState = menuItems[selectedMenuRow][2];
                        titleId = menuItems[selectedMenuRow][0];
                    }
                    break;
                case 23: // меню с подсветкой
                    switch (codePhase) {
                        case 0: // перед раскладкой
                            headerId = 72;
                            // The same preparation as the preview, but this time the result is
                            // kept as the real code in row 0.
                            if (isKeyDown(10485760)) {
                                // подготовим шары
                                byte[] values = new byte[palette.length];
                                for (byte v = 0; v < values.length; v++)
                                    values[v] = v;
                                shuffleBytes(values);
                                // первая строка из них
                                for (int j = 0; j < cols - 1; j++)
                                    boardCells[j] = values[j];
                                // Дать возможность выбирать
                                codePhase = 1;
                                guessRow = 1;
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
                    if (codePhase != 1) {
                        screenState = 23;
                    } else {
                        active = false;
                    }
                    break;
                case 8: // выход с тормозом
                    releaseMemoryImages();
                    nextScene = 3;
                    break;
            }
        } else {
            switch (codePhase) {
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
                        byte   v = boardCells[guessRow * cols + selectedCol];
                        // A negative cell still shows background, so the first up or down press
                        // always gives colour 0. Later presses wrap through the palette in both
                        // directions.
                        if (v < 0) { // был фоном
                            v = 0;
                        } else {
                            v = (byte) ((v + 1) % palette.length);
                        }
                        boardCells[guessRow * cols + selectedCol] = v;
                    } else
                    if (isKeyDown(16896)) {
                        byte   v = boardCells[guessRow * cols + selectedCol];
                        if (v < 0) { // был фоном
                            v = 0;
                        } else {
                            v = (byte) (v - 1);
                            if (v < 0)
                                v = (byte) (v + palette.length);
                        }
                        boardCells[guessRow * cols + selectedCol] = v;
                    }
                    // enter
                    else {
                        if (isKeyDown(10485760)) {
                            // A row is submitted only when none of its cells is negative, meaning
                            // every column has a colour.
                            boolean   ok = true;
                            for (int k = 0; k < cols - 1; k++)
                                if (boardCells[guessRow * cols + k] < 0) {
                                    ok = false;
                                    break;
                                }
                            if (ok) {
                                // определить попадание: 2 - точно,1 - неточно,0-нет
                                byte   correct = 0;
                                // Expected score when every column is exact: 2 in each two-bit
                                // field, 0b101010 or 42.
                                for (int k = 0; k < cols - 1; k++)
                                    correct |= 2 << (k * 2);
                                // закрасим попадания
                                boardCells[guessRow * cols + (cols - 1)] = 0;
                                for (int k = 0; k < cols - 1; k++) {
                                    byte   guess = boardCells[guessRow * cols + k];
                                    int   match = 0;
                                    // A colour counts as elsewhere if it appears anywhere in the
                                    // code row; repeated colours are not counted off.
                                    if (guess == boardCells[k]) {
                                        match = 2;
                                    } else
                                    for (int q = 0; q < cols - 1; q++)
                                        if (guess == boardCells[q]) {
                                            match = 1;
                                            break;
                                        }
                                    // Column k's hint goes into bits 2k and 2k+1 of the row's last
                                    // cell. Exact, exact, elsewhere gives 2 + 8 + 16 = 26.
                                    boardCells[guessRow * cols + (cols - 1)] |= match << (k << 1);
                                }
                                // все ли угаданы?
                                if (boardCells[guessRow * cols + (cols - 1)] == correct) {
                                    headerId = 54 + randomBelow(4);
                                    codePhase = 2;
                                    active = true;
                                    screenState = 23;
                                } else {
                                    // Rows 1 to codeRows - 1 hold guesses, which gives four tries
                                    // on the 5-row board. After the last miss the code is revealed
                                    // under header 73.
                                    if (guessRow < codeRows - 1) {
                                        selectedCol = 0;
                                        guessRow++; // даём ещё попытку
                                    } else { // погиб!
                                        headerId = 73;
                                        codePhase = 2;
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
        // This close check runs in both menu and play modes. The close check in updateMemory runs
        // only during play.
        if (isKeyDown(16781312)) { // можно закрывать
            selectedMenuRow = 0;
            panelOpenHeight = 0;
            active = true;
            titleId = 67;
            screenState = 1;
        }
    }

    private void drawCircle(int x, int y, int value) {
        if (checkKey6 != SplashScreen.keys[6]) return;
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

    private void initMorse() {
        if (guardKey4 != SplashScreen.keys[4])
            return;
        boardImage = null;
        // Two thirds of the screen width minus four margins, capped at 255. A 240-pixel screen
        // with margin 5 gives 140.
        int   w = (screenWidth / 3) * 2 - (bottomMargin * 4);
        if (w > 255)
            w = 255;
        rainbow = makeRainbow(w);
        // определиться
        active = true;
        screenState = 1;
        selectedMenuRow = 0;
        panelOpenHeight = 0;
        titleId = 44;
        // Taken before inputText is overwritten by the stored record below.
        charPrefix = inputText;
        morsePlaying = false;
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
        // The byte is read unsigned, as the next line does, so a saved delay from 0x80 up comes
        // back; only one below minDelay (none saved yet) is replaced by defaultDelay.
        if ((optionBytes[morseDelaySlot] & 0xFF) < 0x3F) { // нет даже версии
            optionBytes[morseDelaySlot] = (byte) defaultDelay; // поставить
        }
        morseDelay = optionBytes[morseDelaySlot] & 0xFF;
    }


    private GameCanvas canvas;

    /**
     * Keys for the flashing-text mode. While a panel is open, screenState picks the panel: 1 menu,
     * 3 text entry, 4 delay, 5 slider. Otherwise keys start or stop playback or open the editor.
     */
    private void updateMorse() {
        if (checkKey6 != SplashScreen.keys[6])
            return;
        if (active) {
            switch (screenState) {
                case 1:
                    updateSelector();
                    if (isKeyDown(10485824)) {
                        // A menuItems row is {titleId, column count, target state}, as built in
                        // initMorse.
                        screenState = menuItems[selectedMenuRow][2];
                        titleId = menuItems[selectedMenuRow][0];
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
                        morsePlaying = true;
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
                        optionBytes[morseDelaySlot] = (byte) (morseDelay & 0xff);
                        saveOptions();
                        setMorseText(inputText);
                        morsePlaying = true;
                        playStart = System.currentTimeMillis();
                        active = false;
                    } else if (isKeyDown(16777216)) {
                        morseDelay = optionBytes[morseDelaySlot] & 0xff;
                        active = false;
                    } else if (isKeyHeld(32800)) {
                        // The delay moves in steps of 8 and is clamped to [minDelay, maxDelay].
                        if (morseDelay > minDelay) {
                            morseDelay -= 8;
                            if (morseDelay < minDelay)
                                morseDelay = minDelay;
                        }
                    } else if (isKeyHeld(65664)
                            && morseDelay < maxDelay) {
                        morseDelay += 8;
                        if (morseDelay > maxDelay)
                            morseDelay = maxDelay;
                    }
                    // For example, min 40, max 200 and value 120 give 80*100/160 = 50 percent.
                    progress = (morseDelay - minDelay) * 100
                            / (maxDelay - minDelay);
                    break;
                case 5:
                    if (isKeyDown(10485760)) {
                        optionBytes[morseColorSlot] = (byte) sliderValue;
                        saveOptions();
                        active = false;
                    } else if (isKeyDown(16777216)) {
                        sliderValue = optionBytes[morseColorSlot] & 0xFF;
                        active = false;
                    } else if (isKeyHeld(33056)) {
                        if (sliderValue > 0) {
                            sliderValue--;
                        }
                    } else if (isKeyHeld(66688)
                            && sliderValue < rainbow.length - 1) {
                        sliderValue++;
                    }
                    // The maximum index is length - 1, so this percentage stays below 100. For
                    // example, length 10 at index 9 gives 90.
                    progress = sliderValue * 100 / rainbow.length;
                    break;
                case 8:
                    nextScene = 3;
                    active = false;
                    panelOpenHeight = 0;
                    break;
                case 9:
                    setMorseText(inputText);
                    morsePlaying = true;
                    playStart = System.currentTimeMillis();
                    active = false;
                    panelOpenHeight = 0;
                default:
                    break;
            }
        } else {
            if (isKeyDown(4)) {
                morsePlaying = true;
                setMorseText(inputText);
                playStart = System.currentTimeMillis();
            } else if (isKeyDown(16)) {
                morsePlaying = false;
            } else if (isKeyDown(10485824)) {
                titleId = 40;
                charIndex = 0;
                active = true;
                screenState = 3;
                inputText = inputText.trim();
                charPrefix = inputText;
                savedText = inputText;
                morsePlaying = false;
            }
        }
        // This runs after the state switch, so the menu key works from every state. It resets the
        // selection only when no panel was open.
        if (isKeyDown(16781312)) {
            if (!active) {
                selectedMenuRow = 0;
                panelOpenHeight = 0;
                active = true;
            }
            titleId = 44;
            screenState = 1;
            charPrefix = inputText;
            savedText = inputText;
            morsePlaying = false;
        }
    }

    private void paintMorse() {
        if (checkKey3 != SplashScreen.keys[3])
            return;
        graphics.setColor(0x888888);
        graphics.fillRect(0, screenHeight - 10 - 3, screenWidth, 13);
        graphics.setColor(0);
        graphics.fillRect(0, screenHeight - 8 - 3, screenWidth, 11);
        int color = 0;
        int playedMillis = (int) (System.currentTimeMillis() - playStart);
        // Playback stops by itself once the elapsed time covers every unit.
        if (playedMillis >= totalDuration)
            morsePlaying = false;
        if (morsePlaying) {
            // Replaces a non-positive delay before dividing by it.
            if (morseDelay <= 0)
                morseDelay = defaultDelay;
            // unit is the index of the current time unit. For example, a 100 ms delay with 750 ms
            // elapsed gives unit 7.
            int unit = playedMillis / morseDelay;
            // light the screen while the current time unit is "on"
            if (unit < timingBits.length && timingBits[unit] != 0)
                color = 0xffffff;
        }
        graphics.setColor(color);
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
            int x = 3;
            int unit = 0;
            if (morseDelay <= 0)
                morseDelay = defaultDelay;
            int currentUnit = (int) ((System.currentTimeMillis() - playStart) / morseDelay);
            // When not playing, the marker sits on unit 0 and the window starts at the beginning.
            if (!morsePlaying)
                currentUnit = 0;
            // Once the current unit passes screenWidth/6 units, the window scrolls so the marker
            // stays put. For example, width 240 keeps 40 earlier units visible, placing the marker
            // at x = 3 + 40*3 = 123, near mid-screen.
            if (currentUnit > screenWidth / 6)
                unit = currentUnit - screenWidth / 6;
            while (x < screenWidth && unit < timingBits.length) {
                if (unit == currentUnit) {
                    graphics.setColor(0xff0000);
                    graphics.fillRect(x, screenHeight - 8 - 3, 3, 11);
                }
                if (timingBits[unit++] != 0 && x > 0) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(x, screenHeight - 4 - 3, 3, 3);
                }
                x += 3;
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
        String text = s.trim().toUpperCase();
        if (text == null || text.equals(""))
            return;
        int textLength = text.length();
        int offset = 0;
        // countSymbols must add up the same glyph lengths this loop copies, or arraycopy overruns the
        // array.
        byte symbols[] = new byte[countSymbols(text)];
        for (int k = 0; k < textLength; k++) {
            int glyph = 0;
            for (; glyph < charMap.length && charMap[glyph] != text.charAt(k) - 33; glyph++) {
            }
            byte glyphBytes[] = getGlyphBytes(glyph);
            System.arraycopy(glyphBytes, 0, symbols, offset, glyphBytes.length);
            offset += glyphBytes.length;
        }
        // each symbol lasts one time unit if bit 0 is clear, three if set
        int unitCount = 0;
        for (int symbolIndex = 0; symbolIndex < symbols.length; symbolIndex++) {
            unitCount += (symbols[symbolIndex] & 1) == 0 ? 1 : 3;
        }
        timingBits = new byte[unitCount];
        int unit = 0;
        for (int symbolPos = 0; symbolPos < symbols.length; symbolPos++) {
            for (int repeat = 0; repeat < ((symbols[symbolPos] & 1) == 0 ? 1 : 3); repeat++) {
                timingBits[unit++] = (byte) (symbols[symbolPos] >> 1 & 1);
            }
        }
        // The duration uses the delay current at this call, so callers must rebuild after
        // morseDelay changes, as the delay panel does on confirm.
        totalDuration = unitCount * morseDelay;
        symbols = null;
    }

    /**
     * The glyph table is a run of entries, each a length byte followed by that many bytes. Entry
     * glyph is found by skipping glyph entries. For example, in {2,a,b,1,c}, entry 1 starts at offset 3.
     */
    private static byte[] getGlyphBytes(int glyph) {
        if (checkKey6 != SplashScreen.keys[6])
            return null;
        // glyph table is a sequence of length-prefixed entries
        int offset = 0;
        for (int k = 0; k < glyph; k++) {
            offset += glyphData[offset] + 1;
        }
        byte bytes[] = new byte[glyphData[offset]];
        System.arraycopy(glyphData, offset + 1, bytes, 0, glyphData[offset]);
        return bytes;
    }

    /**
     * Uses the same lookup and entry skipping as setMorseText and getGlyphBytes, but only sums the
     * lengths.
     */
    private static int countSymbols(String s) {
        if (checkKey7 != SplashScreen.keys[7])
            return 0;
        String text = s.trim().toUpperCase();
        if (text == null || text.equals(""))
            return 0;
        int textLength = text.length();
        int count = 0;
        for (int k = 0; k < textLength; k++) {
            int glyph = 0;
            for (; glyph < charMap.length && charMap[glyph] != text.charAt(k) - 33; glyph++) {
            }
            int offset = 0;
            for (int skipped = 0; skipped < glyph; skipped++) {
                offset += glyphData[offset] + 1;
            }
            count += glyphData[offset];
        }
        return count;
    }

    /**
     * Keys for the scroller mode. Panels: 1 menu, 3 text entry, 4 speed, 5 colour, 6 cell size.
     * State 8 frees the font before setting nextScene to 3.
     */
    private void updateScroller() {
        if (checkKey2 != SplashScreen.keys[2])
            return;
        if (active) {
            switch (screenState) {
                case 1:
                    updateSelector();
                    if (isKeyDown(10485824)) {
                        screenState = menuItems[selectedMenuRow][2];
                        titleId = menuItems[selectedMenuRow][0];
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
                        optionBytes[scrollerSpeedSlot] = (byte) speed;
                        saveOptions();
                        active = false;
                    } else if (isKeyDown(16777216)) {
                        speed = optionBytes[scrollerSpeedSlot];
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
                        optionBytes[scrollerColorSlot] = (byte) colorIndex;
                        saveOptions();
                        active = false;
                    } else if (isKeyDown(16777216)) {
                        colorIndex = optionBytes[scrollerColorSlot] & 0xFF;
                        active = false;
                    } else if (isKeyHeld(33056)) {
                        if (colorIndex > 0) {
                            colorIndex--;
                        }
                    } else if (isKeyHeld(66688)
                            && colorIndex < rainbow.length - 1) {
                        colorIndex++;
                    }
                    progress = colorIndex * 100 / rainbow.length;
                    break;
                case 6:
                    if (isKeyDown(10485760)) {
                        // The dot size stays within [minDotSize, maxDotSize - 1]. Each change
                        // rebuilds the buffer because the visible column count depends on it.
                        optionBytes[scrollerSizeSlot] = (byte) dotSize;
                        saveOptions();
                        active = false;
                    } else if (isKeyDown(16777216)) {
                        dotSize = optionBytes[scrollerSizeSlot];
                        scrollBits = buildScrollBuffer(editText);
                        active = false;
                    } else if (isKeyHeld(41000)) {
                        if (dotSize > minDotSize) {
                            dotSize--;
                            scrollBits = buildScrollBuffer(editText);
                        }
                    } else if (isKeyHeld(82560)
                            && dotSize < maxDotSize - 1) {
                        dotSize++;
                        scrollBits = buildScrollBuffer(editText);
                    }
                    progress = (dotSize - minDotSize) * 100
                            / (maxDotSize - minDotSize);
                    break;
                case 8:
                    releaseResources();
                    nextScene = 3;
                    active = false;
                    panelOpenHeight = 0;
                    break;
                case 9:
                    active = false;
                    panelOpenHeight = 0;
                default:
                    break;
            }
        } else {
            if (isKeyDown(4)) {
                // displayMode alternates between 0 (filled dots) and 1 (a pre-rendered cell
                // image).
                displayMode++;
                displayMode %= 2;
                optionBytes[displayModeSlot] = (byte) displayMode;
                saveOptions();
            } else if (isKeyDown(16)) {
                invertFlag = !invertFlag;
                optionBytes[invertSlot] = (byte) (invertFlag ? 1 : 0);
                saveOptions();
            } else if (isKeyDown(98464)) {
                selectedMenuRow = 0;
                panelOpenHeight = 0;
                titleId = 41;
                active = true;
                screenState = 4;
            } else if (isKeyDown(25096)) {
                selectedMenuRow = 0;
                panelOpenHeight = 0;
                titleId = 43;
                active = true;
                screenState = 6;
            } else if (isKeyDown(1280)) {
                selectedMenuRow = 0;
                panelOpenHeight = 0;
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
                panelOpenHeight = 0;
                selectedMenuRow = 0;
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
    private void initScroller() {
        if (checkKey1 != SplashScreen.keys[1])
            return;
        dotSize = optionBytes[scrollerSizeSlot];
        displayMode = optionBytes[displayModeSlot];
        speed = optionBytes[scrollerSpeedSlot];
        invertFlag = optionBytes[invertSlot] != 0;
        // The largest cell fits seven rows in the screen height, and the smallest is half of that.
        // For example, height 320 gives 45 and 22.
        if (maxDotSize == 0)
            maxDotSize = screenHeight / 7;
        if (minDotSize == 0)
            minDotSize = maxDotSize >> 1;
        if (dotSize == 0) {
            dotSize = minDotSize;
            optionBytes[scrollerSizeSlot] = (byte) dotSize;
        }
        if (speed == 0) {
            // A zero speed is replaced with 62 and written back to the saved options.
            speed = 62;
            optionBytes[scrollerSpeedSlot] = (byte) speed;
        }
        scrollOffset = 0;
        // The rainbow has two thirds of the width minus four bottom margins entries, capped at 255
        // so a colour index fits in a byte. For example, width 240 and margin 10 give 120.
        int k = screenWidth / 3 * 2 - bottomMargin * 4;
        int i = k;
        if (k > 255)
            i = 255;
        rainbow = makeRainbow(i);
        // Clamps a saved colour index that is beyond the new rainbow size. The byte is read
        // unsigned, so an index from 128 up comes back.
        if ((optionBytes[scrollerColorSlot] & 0xFF) >= i)
            optionBytes[scrollerColorSlot] = (byte) (i - 1);
        gradient = makeGradient(100, rainbow[optionBytes[scrollerColorSlot] & 0xFF], 0);
        colorIndex = optionBytes[scrollerColorSlot] & 0xFF;
        active = false;
        // Each row is {titleId, column count, target state} for the menu panel.
        menuItems = (new int[][] { { 45, 1, 9 }, { 40, 1, 3 }, { 41, 1, 4 },
                { 14, 1, 5 }, { 43, 1, 6 }, { 7, 1, 8 } });
        byte record[] = readRecord("ds");
        editText = record != null ? new String(record) : "Enter Scrolltext!";
        // The font loads only once. An early return here keeps the existing scrollBits.
        // releaseResources clears charData so the next call reloads the font.
        if (charData != null)
            return;
        // font resource: alphabet length, alphabet, offset table, column data
        byte data[] = resources.getBytes(38);
        int pos = 0;
        byte alphabetLength = data[pos++];
        alphabet = new String(data, pos, alphabetLength);
        pos += alphabetLength;
        columnOffsets = new byte[alphabetLength + 1];
        System.arraycopy(data, pos, columnOffsets, 0, columnOffsets.length);
        pos += columnOffsets.length;
        charData = new byte[data.length - pos];
        System.arraycopy(data, pos, charData, 0, charData.length);
        data = null;
        System.gc();
        scrollBits = buildScrollBuffer(editText);
    }

    /**
     * Drops the font and the cached cell image so memory can be reclaimed. initScroller reloads
     * the font afterwards.
     */
    private void releaseResources() {
        if (checkKey3 != SplashScreen.keys[3])
            return;
        scrollBits = null;
        charData = null;
        columnOffsets = null;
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
            int k = (screenHeight - dotSize * 7) >> 1;
            int j = (screenWidth - dotSize * cellsPerRow) >> 1;
            if (displayMode == 1) {
                // The cell image is rebuilt only when the cell size or colour changes.
                if (cellImage == null || cellImage.getWidth() != dotSize
                        || lastColor != colorIndex) {
                    cellImage = Image.createImage(dotSize, dotSize);
                    Graphics g = cellImage.getGraphics();
                    g.setColor(0);
                    g.fillRect(0, 0, cellImage.getWidth(),
                            cellImage.getHeight());
                    gradient = makeGradient(100, 0, rainbow[colorIndex]);
                    drawRadialRings(g, dotSize, dotSize >> 1, dotSize >> 1);
                    lastColor = colorIndex;
                }
            }
            graphics.setColor(rainbow[colorIndex]);
            int i = 0;
            for (int x = j; i < cellsPerRow; x += dotSize, i++) {
                int row = 0;
                for (int y = k; row < 7; y += dotSize, row++) {
                    if ((scrollBits[scrollOffset + i] >> row & 1) != 0) {
                        switch (displayMode) {
                            case 0:
                                // With invertFlag set, unlit cells are not drawn, so the colour
                                // set before the loop stays valid. Otherwise it must be reset
                                // after the grey cells.
                                if (!invertFlag)
                                    graphics.setColor(rainbow[colorIndex]);
                                graphics.fillArc(x + 1, y + 1, dotSize - 2,
                                        dotSize - 2, 0, 360);
                                break;
                            case 1:
                                graphics.drawImage(cellImage, x, y, Graphics.TOP | Graphics.LEFT);
                                break;
                            default:
                                break;
                        }
                    } else if (!invertFlag) {
                        graphics.setColor(0x111111);
                        graphics.fillArc(x + 1, y + 1, dotSize - 2,
                                dotSize - 2, 0, 360);
                    }
                }
            }
            if (speed != 0) {
                // The scroll period is (columns - visible columns) * speed ms, so the offset
                // advances one column every speed ms and wraps. For example, 100 columns, 20
                // visible and speed 50 give a 4000 ms period, and 1234 ms elapsed gives offset 24.
                int period = (scrollBits.length - cellsPerRow) * speed;
                scrollOffset = (int) ((System.currentTimeMillis() - scrollStart) % period / speed);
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
     * cellsPerRow is recomputed here, so this must run again whenever dotSize changes. Each
     * known glyph is followed by one blank column, and an unknown character takes 3 blank columns.
     * Both rules must match measureText. For example, width 240 and cell 20 give 12 visible
     * columns, and "HI" with glyph widths 5 and 3 needs 24 + 6 + 4 = 34 bytes.
     */
    private static byte[] buildScrollBuffer(String s) {
        if (checkKey1 != SplashScreen.keys[1])
            return null;
        cellsPerRow = screenWidth / dotSize;
        String text = s.trim().toUpperCase();
        if (text == null || text.equals(""))
            return null;
        int textLength = text.length();
        int column = cellsPerRow;
        // one blank screen width of padding before and after the text
        byte columns[] = new byte[column * 2 + measureText(text)];
        for (int charPos = 0; charPos < textLength; charPos++) {
            int glyph = alphabet.indexOf(text.charAt(charPos));
            if (glyph != -1) {
                int start = columnOffsets[glyph] & 0xff;
                // A glyph's width is the difference between consecutive offsets, read as unsigned
                // bytes.
                int width = (columnOffsets[glyph + 1] & 0xff) - start;
                System.arraycopy(charData, start, columns, column, width);
                column += width + 1;
            } else {
                column += 3;
            }
        }
        scrollStart = System.currentTimeMillis();
        scrollOffset = 0;
        return columns;
    }

    /**
     * The width in columns of the text: each glyph's width plus a one-column gap, and 3 for each
     * character missing from the alphabet.
     */
    private static int measureText(String s) {
        if (checkKey6 != SplashScreen.keys[6])
            return 0;
        int width = 0;
        int textLength = s.length();
        for (int k = 0; k < textLength; k++) {
            int glyph = alphabet.indexOf(s.charAt(k));
            if (glyph != -1) {
                width += (columnOffsets[glyph + 1] & 0xff) - (columnOffsets[glyph] & 0xff) + 1;
            } else {
                width += 3;
            }
        }
        return width;
    }

    /**
     * Up and down move through the menu rows, clamped at both ends. Left and right move within the
     * row's column count.
     */
    private void updateSelector() {
        if (checkKey6 != SplashScreen.keys[6])
            return;
        if (isKeyDown(8200)) {
            if (selectedMenuRow > 0) {
                selectedMenuRow--;
            }
        } else if (isKeyDown(16896)) {
            if (selectedMenuRow < menuItems.length - 1)
                selectedMenuRow++;
        } else if (isKeyDown(32800)) {
            if (menuColumn > 0)
                menuColumn--;
        } else if (isKeyDown(65664)) {
            if (menuColumn < menuItems[selectedMenuRow][1] - 1)
                menuColumn++;
            if (progress < 100)
                progress++;
        }
        // In this state, the open panel closes after 15 s with no key held.
        if (currentScene == 5) {
            if (anyKeyPressed()) {
                idleStart = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - idleStart > 15000L) {
                active = false;
            }
        }
    }


    // Integrity check values, compared against SplashScreen.keys before each routine runs.
    public static int keyCheck0 = 58589;
    public static int keyCheck1 = 46405;
    public static int keyCheck3 = 31363;
    public static int keyCheck4 = 51964;
    public static int keyCheck5 = 64198;
    public static int keyCheck6 = 18077;
    public static int keyCheck7 = 26539;


    private void drawListPanel(int mode)
    {
        if(keyCheck5 != SplashScreen.keys[5])
            return;
        // The panel is wide enough for three cells and four margins. For example, cellWidth 40 and
        // margin 4 give 136.
        int panelW = cellWidth * 3 + bottomMargin * 4;
        if(mode == 0 || mode == 10)
            panelW = getTextWidth(getString(39)) + lineSpacing * 2;
        int panelH = glyphHeight + bottomMargin * 2;
        if(mode == 1)
            panelH += cellHeight + bottomMargin;
        // panelOpenHeight is the panel's visible height. It grows by slideSpeed up to panelH while the
        // panel is active, and shrinks while inactive. Once it reaches 0 nothing is drawn.
        if(active)
        {
            if(panelOpenHeight < panelH)
                panelOpenHeight += slideSpeed;
            if(panelOpenHeight > panelH)
                panelOpenHeight = panelH;
        } else
        if(panelOpenHeight > 0)
            panelOpenHeight -= slideSpeed;
        else
            return;
        int panelX = screenWidth - panelW >> 1;
        // The panel rests on the bottom edge. With screenHeight 320, panelOpenHeight 100 and margin 4,
        // it starts at y 212.
        int panelY = screenHeight - panelOpenHeight - bottomMargin * 2;
        int rowStep = cellHeight + bottomMargin * 2 + glyphHeight;
        int colStep = cellWidth + bottomMargin;
        graphics.setColor(0xffffff);
        // The white rectangle, 2 px larger on each side, forms the border. The dark fill is then
        // clipped to the panel.
        graphics.fillRoundRect(panelX - 2, panelY - 2, panelW + 4, panelOpenHeight + 4, cornerRadius, cornerRadius);
        graphics.setClip(panelX, panelY, panelW, panelOpenHeight);
        graphics.setColor(0x313131);
        graphics.fillRoundRect(panelX, panelY, panelW, panelOpenHeight, cornerRadius, cornerRadius);
        switch(mode)
        {
        case 0:
            drawLabel(39, screenWidth >> 1, panelY + bottomMargin, Graphics.TOP | Graphics.HCENTER);
            break;

        case 1:
            // The vertical scroll moves bottomMargin pixels per frame toward selectedMenuRow * rowStep
            // and is clamped so it never overshoots. targetRow only catches up once the scroll has
            // arrived.
            if(selectedMenuRow > targetRow && selectedMenuRow * rowStep > panelScroll)
            {
                panelScroll += bottomMargin;
                if(panelScroll > selectedMenuRow * rowStep)
                    panelScroll = selectedMenuRow * rowStep;
            } else
            if(selectedMenuRow < targetRow && selectedMenuRow * rowStep < panelScroll)
            {
                panelScroll -= bottomMargin;
                if(panelScroll < selectedMenuRow * rowStep)
                    panelScroll = selectedMenuRow * rowStep;
            } else
            {
                targetRow = selectedMenuRow;
            }
            int row = 0;
            int rowY = panelY + bottomMargin - panelScroll;
            while(row < menuItems.length)
            {
                // Only rows that overlap the visible part of the panel are drawn.
                if(rowY + glyphHeight > panelY && rowY < panelY + panelOpenHeight)
                    drawLabel(menuItems[row][0], screenWidth >> 1, rowY, Graphics.TOP | Graphics.HCENTER);
                if(selectedMenuRow == row)
                    if(menuItems[row][1] > 3)
                    {
                        // A long row scrolls so that the selected cell becomes the third visible
                        // column. It moves bottomMargin pixels per frame and snaps exactly when it
                        // reaches the target.
                        int firstColumn = menuColumn - 2;
                        if(firstColumn < 0)
                            firstColumn = 0;
                        if(firstColumn > menuItems[row][2] && firstColumn * colStep > menuItems[row][3])
                        {
                            menuItems[row][3] += bottomMargin;
                            if(firstColumn * colStep <= menuItems[row][3])
                            {
                                menuItems[row][2] = firstColumn;
                                menuItems[row][3] = firstColumn * colStep;
                            }
                        } else
                        if(menuColumn < menuItems[row][2] && menuColumn * colStep < menuItems[row][3])
                        {
                            menuItems[row][3] -= bottomMargin;
                            if(menuColumn * colStep >= menuItems[row][3])
                            {
                                menuItems[row][2] = menuColumn;
                                menuItems[row][3] = menuColumn * colStep;
                            }
                        }
                    } else
                    {
                        menuItems[row][2] = menuColumn;
                        // With three cells or fewer the offset is negative, which centres the
                        // cells in the three-cell panel. With one cell and colStep 44 the offset
                        // is -44, so the cell moves one step right.
                        menuItems[row][3] = -((3 - menuItems[row][1]) * colStep / 2);
                    }
                if(rowY + bottomMargin + glyphHeight + cellHeight > panelY && rowY + bottomMargin + glyphHeight < panelY + panelOpenHeight)
                {
                    // Cell frames for this row are read from cursorSeq one after another, starting
                    // after the cell counts of rows 1 to row-1. For example, if rows 1 and 2 hold
                    // 4 and 2 cells, row 3 starts at index 7. A value of -2 in cursorSeq[row]
                    // marks a row that shows itemImages instead.
                    int seqIndex = 1;
                    if(cursorSeq[row] != -2)
                        for(int prev = 1; prev < row; prev++)
                            seqIndex += menuItems[prev][1];

                    for(int col = 0; col < menuItems[row][1]; col++)
                    {
                        int cellX = panelX + bottomMargin - menuItems[row][3] + colStep * col;
                        if(cellX + cellWidth > panelX && cellX < panelX + panelW)
                        {
                            if(cursorSeq[row] == -2)
                                if(itemImages != null && itemImages[col] != null)
                                {
                                    graphics.drawImage(itemImages[col], cellX + 2 + iconOffset, rowY + bottomMargin + glyphHeight + 2 + iconOffset, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawImage(imageCache[8], cellX + iconOffset, rowY + bottomMargin + glyphHeight + iconOffset, Graphics.TOP | Graphics.LEFT);
                                } else
                                {
                                    // Placeholder animation while the item image is not available
                                    int animFrame = (int)(System.currentTimeMillis() / 100L) & 3;
                                    drawSprite(animFrame, 2, cellX, rowY + bottomMargin + glyphHeight, Graphics.TOP | Graphics.LEFT);
                                }
                            else
                                drawSprite(cursorSeq[seqIndex++], 0, cellX, rowY + bottomMargin + glyphHeight, Graphics.TOP | Graphics.LEFT);
                            if(row == selectedMenuRow && col == menuColumn)
                                graphics.drawImage(imageCache[7], cellX + cursorInset, rowY + bottomMargin + glyphHeight + cursorInset, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                }
                rowY += rowStep;
                row++;
            }
            break;

        case 10:
            drawLabel(headerId, screenWidth >> 1, panelY + bottomMargin, Graphics.TOP | Graphics.HCENTER);
            break;
        }
    }

    private void drawOptionPanel(int mode)
    {
        if(keyCheck7 != SplashScreen.keys[7])
            return;
        int rowH = glyphHeight + lineSpacing;
        // The panel takes two thirds of the screen width, so 240 px gives 160.
        int panelW = (screenWidth / 3) * 2;
        int panelH = glyphHeight + bottomMargin * 3;
        if(mode == 2)
            panelH += lineSpacing + rowH * menuItems.length;
        else
        if(mode == 9)
            panelH += lineSpacing + rowH * 2;
        else
        if(mode == 7)
            panelH += 120 - bottomMargin;
        else
            panelH += lineSpacing * 2 + glyphHeight;
        if(active)
        {
            if(panelOpenHeight < panelH)
                panelOpenHeight += slideSpeed;
            if(panelOpenHeight > panelH)
                panelOpenHeight = panelH;
        } else
        if(panelOpenHeight > 0)
            panelOpenHeight -= slideSpeed;
        else
            return;
        int panelX = (screenWidth - panelW) >> 1;
        int panelY = screenHeight - panelOpenHeight - bottomMargin * 2;
        graphics.setColor(0xffffff);
        graphics.fillRoundRect(panelX - 2, panelY - 2, panelW + 4, panelOpenHeight + 4, cornerRadius, cornerRadius);
        graphics.setClip(panelX, panelY, panelW, panelOpenHeight);
        graphics.setColor(0x313131);
        graphics.fillRoundRect(panelX, panelY, panelW, panelOpenHeight, cornerRadius, cornerRadius);
        int y = panelY + bottomMargin;
        if(mode == 6)
            drawTextAligned(getString(titleId) + " (" + progress + ")", screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
        else
            drawLabel(titleId, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
        if(mode != 7)
        {
            y += glyphHeight + bottomMargin;
            graphics.setColor(0);
            graphics.fillRoundRect(panelX + bottomMargin, y, panelW - (bottomMargin << 1), panelOpenHeight - (bottomMargin * 3 + glyphHeight), cornerRadius, cornerRadius);
        }
        // This returns while the panel is still too short to show the inner box. It also avoids a
        // clip with zero or negative height.
        if(panelOpenHeight - (bottomMargin * 3 + glyphHeight) < 2)
            return;
        graphics.setClip(panelX + bottomMargin, y, panelW - (bottomMargin << 1), panelOpenHeight - (bottomMargin * 3 + glyphHeight));
        y += lineSpacing;
        switch(mode)
        {
        case 2:
            int item = 0;
            for(int itemY = y; item < menuItems.length; itemY += rowH)
            {
                if(selectedMenuRow == item)
                {
                    graphics.setColor(0xeead12);
                    graphics.fillRoundRect(panelX + bottomMargin * 2, itemY - 4, panelW - bottomMargin * 4, glyphHeight + 8, cornerRadius, cornerRadius);
                    graphics.setColor(0x313131);
                    graphics.fillRoundRect(panelX + bottomMargin * 2 + 2, itemY - 2, panelW - bottomMargin * 4 - 4, glyphHeight + 4, cornerRadius, cornerRadius);
                }
                drawLabel(menuItems[item][0], screenWidth >> 1, itemY, Graphics.TOP | Graphics.HCENTER);
                item++;
            }

            break;

        case 9:
            int option = 0;
            for(int optionY = y; option < 2; optionY += rowH)
            {
                if(selectedMenuRow == option)
                {
                    graphics.setColor(0xeead12);
                    graphics.fillRoundRect(panelX + bottomMargin * 2, optionY - 4, panelW - bottomMargin * 4, glyphHeight + 8, cornerRadius, cornerRadius);
                    graphics.setColor(0x313131);
                    graphics.fillRoundRect(panelX + bottomMargin * 2 + 2, optionY - 2, panelW - bottomMargin * 4 - 4, glyphHeight + 4, cornerRadius, cornerRadius);
                }
                drawLabel(70 + option, screenWidth >> 1, optionY, Graphics.TOP | Graphics.HCENTER);
                option++;
            }

            break;

        case 4:
            int colorIndex = 0;
            // Each rainbow entry becomes one vertical line one pixel wide, so the strip is
            // rainbow.length pixels wide.
            for(int lineX = panelX + bottomMargin * 2; colorIndex < rainbow.length; lineX++)
            {
                graphics.setColor(rainbow[colorIndex]);
                graphics.drawLine(lineX, y, lineX, y + glyphHeight);
                colorIndex++;
            }

            // fall through: the slider knob is drawn over the color strip
        case 3:
        case 6:
            graphics.setColor(0xeead12);
            // Progress 0..100 is mapped onto the track minus the knob width. For panelW 160,
            // margin 4, lineSpacing 6 and progress 50, the knob is at (160 - 16 - 6) * 50 / 100 =
            // 69.
            int knobX = (panelW - bottomMargin * 4 - lineSpacing) * progress / 100;
            graphics.fillRect(panelX + bottomMargin * 2 + knobX, y - 4, lineSpacing, glyphHeight + 8);
            break;

        case 5:
            // charMap holds characters offset by 33, so a stored 0 shows as '!'.
            String text = charPrefix + (char)(charMap[charIndex] + 33);
            int fieldW = panelW - (bottomMargin << 2);
            int fieldX = panelX + (bottomMargin << 1);
            int textW = getTextWidth(text);
            int halfCharW = getTextWidth("" + (char)(charMap[charIndex] + 33)) >> 1;
            graphics.setClip(fieldX, graphics.getClipY(), fieldW, graphics.getClipHeight());
            // When the text is too wide it is right-aligned, so the character being edited stays
            // visible at the end.
            if(textW < fieldW)
                drawTextAligned(text, fieldX, y, Graphics.TOP | Graphics.LEFT);
            else
                drawTextAligned(text, fieldX + fieldW, y, Graphics.TOP | Graphics.RIGHT);
            // Blinking arrows above and below the character being edited
            if(System.currentTimeMillis() % 500L > 250L)
            {
                graphics.setColor(0xeead12);
                // The caret is centred on the last character, at the text end or at the field edge
                // when clipped.
                int caretX = fieldX - halfCharW + (textW < fieldW ? textW : fieldW);
                for(int k = 0; k < lineSpacing - 2; k++)
                {
                    // Each pass widens both triangles by one pixel. The upper one points up and
                    // the lower one points down, away from the text.
                    graphics.drawLine(caretX - k, (y - lineSpacing) + k, caretX + k, (y - lineSpacing) + k);
                    graphics.drawLine(caretX - k, ((y + glyphHeight) + lineSpacing) - 1 - k, caretX + k, ((y + glyphHeight) + lineSpacing) - 1 - k);
                }

            }
            break;

        case 8:
            drawTextAligned(cachedText, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            break;
        }
    }

    private int drawDialogFrame(int extraHeight)
    {
        if(keyCheck6 != SplashScreen.keys[6])
            return 0;
        // The frame is inset 18 px on each side and centred vertically.
        int frameW = screenWidth - 36;
        int frameH = glyphHeight + lineSpacing * 3 + bottomMargin * 2 + extraHeight;
        int frameX = (screenWidth - frameW) >> 1;
        int frameY = (screenHeight - frameH) >> 1;
        graphics.setColor(0xffffff);
        graphics.fillRoundRect(frameX - 2, frameY - 2, frameW + 4, frameH + 4, cornerRadius, cornerRadius);
        graphics.setClip(frameX, frameY, frameW, frameH);
        graphics.setColor(0x313131);
        graphics.fillRoundRect(frameX, frameY, frameW, frameH, cornerRadius, cornerRadius);
        int y = frameY + bottomMargin;
        drawLabel(titleId, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
        y += glyphHeight + bottomMargin;
        graphics.setColor(0);
        graphics.fillRoundRect(frameX + bottomMargin, y, frameW - (bottomMargin << 1), frameH - (bottomMargin * 3 + glyphHeight), cornerRadius, cornerRadius);
        y += lineSpacing;
        // This returns the y of the first content line, or 0 when the frame was not drawn.
        return y;
    }

    private void loadFrameSizes()
    {
        if(keyCheck1 != SplashScreen.keys[1])
            return;
        resources.setCacheRange(11, 15);
        loadImage(4);
        loadImage(5);
        loadImage(6);
        loadImage(7);
        loadImage(8);
        resources.clearCache();
        // Each sheet is a 4 x 4 grid, so one cell is a quarter of the image. Sizes are read only
        // after images 4 to 8 have been loaded.
        cellWidth = imageCache[4].getWidth() / 4;
        altFrameWidth = imageCache[6].getWidth() / 4;
        cellHeight = imageCache[4].getHeight() / 4;
        // Image 5 may be absent, and then sheet 1 frames have zero height.
        if(imageCache[5] != null)
            altFrameHeight = imageCache[5].getHeight() / 4;
        else
            altFrameHeight = 0;
        cursorInset = (cellWidth - imageCache[7].getWidth()) >> 1;
        altOffsetX = (cellWidth - altFrameWidth) >> 1;
        iconOffset = (cellWidth - imageCache[8].getWidth()) >> 1;
        // This is the gap for four cells with five equal spaces. A 240 px screen with 40 px cells
        // gives 80 / 5 = 16.
        cellGap = (screenWidth - cellWidth * 4) / 5;
    }

    private void releaseFrameImages()
    {
        if(keyCheck0 != SplashScreen.keys[0])
            return;
        clearImage(4);
        clearImage(5);
        clearImage(6);
        clearImage(7);
        clearImage(8);
    }

    // Draws one frame of a 4x4 sprite sheet, clipped to the current clip rectangle.
    private void drawSprite(int frameIndex, int sheet, int x, int y, int anchor)
    {
        if(keyCheck4 != SplashScreen.keys[4])
            return;
        if(frameIndex < 0 || frameIndex >= 20)
            return;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Sheet 2 uses the alternate width but the normal height, and sheet 1 uses the reverse.
        int width = sheet != 2 ? cellWidth : altFrameWidth;
        int height = sheet != 1 ? cellHeight : altFrameHeight;
        if(sheet == 2)
        {
            x += altOffsetX;
            y += altOffsetX;
        }
        // These bits are the MIDP anchors HCENTER, VCENTER, RIGHT and BOTTOM. LEFT and TOP need no
        // shift.
        if((anchor & 1) == 1)
            x -= width >> 1;
        if((anchor & 2) == 2)
            y -= height >> 1;
        if((anchor & 8) == 8)
            x -= width;
        if((anchor & 0x20) == 32)
            y -= height;
        if(x + width >= clipX && y + height >= clipY && x < clipX + clipWidth && y < clipY + clipHeight)
        {
            int drawX = x;
            int drawY = y;
            if(x < clipX)
            {
                drawX = clipX;
                width -= clipX - x;
            }
            if(y < clipY)
            {
                drawY = clipY;
                height -= clipY - y;
            }
            if(drawX + width > clipX + clipWidth)
                width = (clipX + clipWidth) - drawX;
            if(drawY + height > clipY + clipHeight)
                height = (clipY + clipHeight) - drawY;
            // The caller's clip is intersected with the frame rectangle and then restored
            // afterwards. Callers rely on their panel clip surviving this call.
            graphics.setClip(drawX, drawY, width, height);
            // The whole sheet is drawn shifted so the wanted frame lands at x, y, and the clip
            // exposes only that cell. For example, frame 6 is column 2, row 1, so the sheet is
            // drawn at x - 2 * cellWidth, y - cellHeight.
            graphics.drawImage(imageCache[sheet != 0 ? sheet != 1 ? 6 : 5 : 4], x - (frameIndex % 4) * (sheet != 2 ? cellWidth : altFrameWidth), y - (frameIndex / 4) * (sheet != 1 ? cellHeight : altFrameHeight), Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private void drawSpinner()
    {
        if(keyCheck3 != SplashScreen.keys[3])
            return;
        if(sceneLoading)
        {
            int size = screenWidth / 8;
            int offsetStep = (int)((System.currentTimeMillis() / 100L) % 12L);
            int ovalX = screenWidth - size - 16;
            int ovalY = screenHeight - size - 16;
            graphics.setColor(0xffffff);
            graphics.fillRoundRect(ovalX - 2, ovalY - 2, size + 4, size + 4, 8, 8);
            graphics.setColor(0x313131);
            graphics.fillRoundRect(ovalX, ovalY, size, size, 8, 8);
            for(int spoke = 0; spoke < 12; spoke++)
            {
                graphics.setColor(gradientStrip[spoke]);
                // There are 12 spokes, 30 degrees apart and 15 degrees wide. The start angle drops
                // by one spoke every 100 ms, so the ring turns clockwise once every 1.2 s.
                // gradientStrip needs 12 entries.
                graphics.fillArc(ovalX + 2, ovalY + 2, size - 4, size - 4, 360 - (spoke + offsetStep) * 30, 15);
            }
            graphics.setColor(0x313131);
            // The centre is filled again to leave only the outer part of the spokes.
            graphics.fillArc(ovalX + (size >> 2), ovalY + (size >> 2), size >> 1, size >> 1, 0, 360);
        }
    }

    // Shuffles the bytes by repeatedly moving a randomly chosen byte to the end.
    private void shuffleBytes(byte data[])
    {
        if(keyCheck4 != SplashScreen.keys[4])
            return;
        for(int n = 0; n < data.length; n++)
        {
            // Bytes already moved sit at the end, so each pick comes from the leading data.length
            // - n bytes. An empty array is left unchanged.
            int pick = randomBelow(data.length - n);
            byte picked = data[pick];
            System.arraycopy(data, pick + 1, data, pick, data.length - pick - 1);
            data[data.length - 1] = picked;
        }
    }

    private void drawRadialRings(Graphics g, int total, int centerX, int centerY)
    {
        if(keyCheck1 != SplashScreen.keys[1])
            return;
        int size = total;
        int radius = size / 2;
        int shrink = size / 6;
        // The per-step shrink is in 8.8 fixed point. For total 60 the radius is 30 and shrink is
        // (20 << 8) / 60 = 85, so the corner offset ends near 10 px while the diameter falls to 1.
        // The smaller circles therefore sit up and left of the centre.
        shrink = (radius - shrink << 8) / total;
        // colorPos >> 8 stays below 100 for every step, so gradient needs at least 100 entries.
        int colorStep = 25600 / total;
        // Radius in 8.8 fixed point
        int fixedRadius = radius << 8;
        for(int colorPos = 0; size > 0; colorPos += colorStep)
        {
            int color = gradient[colorPos >> 8];
            g.setColor(color);
            g.fillArc(centerX - (fixedRadius >> 8), centerY - (fixedRadius >> 8), size, size, 0, 360);
            fixedRadius -= shrink;
            size--;
        }

    }

    private Image getSpriteImage(int index)
    {
        if(keyCheck0 != SplashScreen.keys[0])
            return null;
        // index % 3 picks the archive entry and index / 3 picks the frame. For example, index 7
        // gives imageIndices[1], frame 2.
        return resources.getFrame(imageIndices[index % 3], index / 3);
    }

    private static void resetTransform()
    {
        if(keyCheck5 != SplashScreen.keys[5])
            return;
        // All nine values return to 256 except index 3, which is 0.
        paletteAdjust[8] = 256;
        paletteAdjust[7] = 256;
        paletteAdjust[6] = 256;
        paletteAdjust[3] = 0;
        paletteAdjust[4] = 256;
        paletteAdjust[5] = 256;
        paletteAdjust[0] = 256;
        paletteAdjust[1] = 256;
        paletteAdjust[2] = 256;
    }

    private void loadTransform(int index)
    {
        if(keyCheck0 != SplashScreen.keys[0])
            return;
        // A negative index keeps the values already in paletteAdjust.
        if(index < 0)
            return;
        // Each transform is nine consecutive paletteTransforms entries, so index 2 reads entries 18 to 26.
        int pos = index * 9;
        paletteAdjust[0] = paletteTransforms[pos++];
        paletteAdjust[1] = paletteTransforms[pos++];
        paletteAdjust[2] = paletteTransforms[pos++];
        paletteAdjust[3] = paletteTransforms[pos++];
        paletteAdjust[4] = paletteTransforms[pos++];
        paletteAdjust[5] = paletteTransforms[pos++];
        paletteAdjust[6] = paletteTransforms[pos++];
        paletteAdjust[7] = paletteTransforms[pos++];
        paletteAdjust[8] = paletteTransforms[pos++];
    }

    private Image getTransformedImage(int imageId, int transform)
    {
        if(keyCheck3 != SplashScreen.keys[3])
            return null;
        // A negative transform leaves paletteAdjust as last set, and the image is built with those
        // values.
        loadTransform(transform);
        return buildAdjustedImage(imageId);
    }
    private static int cellHeight2;

    private static int bonusPoints;
    private static int stageNumber;
    private static int comboCount;

    /**
     * Each guarded method compares one of these values with the matching SplashScreen.keys entry
     * and returns at once when they differ, giving null, 0 or no effect instead of its normal
     * work.
     */

    /**
     * Rebuilds a PNG with its PLTE colours run through paletteAdjust, so a palette image can be
     * recoloured without touching its pixel data. Index -1 reuses whatever pngBytes already
     * holds.
     */
    private Image buildAdjustedImage(int index) {
        if (checkKey1 != SplashScreen.keys[1]) {
            return null;
        }
        // The PLTE search and header parse run only when the source changes; later calls with the
        // same index reuse paletteStart, paletteLength and paletteColors.
        if (index != cachedIndex || pngBytes == null) {
            if (index != -1) {
                pngBytes = resources.getBytes(imageIndices[index]);
            }

            cachedIndex = index;
            // With index -1 and no bytes loaded, a blank screen-sized image is returned instead.
            if (pngBytes == null) {
                return Image.createImage(screenWidth, screenHeight);
            }

            int idx;
            for (idx = 0; idx < pngBytes.length; ++idx) {
                String tag = new String(pngBytes, idx, 4);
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
            paletteLength = (pngBytes[idx++] & 255) << 24;
            paletteLength |= (pngBytes[idx++] & 255) << 16;
            paletteLength |= (pngBytes[idx++] & 255) << 8;
            paletteLength |= pngBytes[idx++] & 255;
            // Skip the type tag and the palette data to reach the stored chunk CRC.
            idx += 4 + paletteLength;
            chunkCrc = (pngBytes[idx++] & 255) << 24;
            chunkCrc |= (pngBytes[idx++] & 255) << 16;
            chunkCrc |= (pngBytes[idx++] & 255) << 8;
            chunkCrc |= pngBytes[idx++] & 255;
            adjustedPng = new byte[pngBytes.length];
            // Three bytes per entry, so a 48-byte palette gives 16 colours.
            paletteColors = paletteLength / 3;
        }

        // Every call starts again from the untouched source bytes, so adjustments never build up
        // across frames.
        System.arraycopy(pngBytes, 0, adjustedPng, 0, adjustedPng.length);
        int pos = paletteStart + 4;
        // Stored values carry +256, so 256 means "no change" for every setting except the hue.
        int satScale = paletteAdjust[7] - 256;
        int contrast = paletteAdjust[6] - 256;
        int bright = paletteAdjust[8] - 256;
        int addR = paletteAdjust[0] - 256;
        int addG = paletteAdjust[1] - 256;
        int addB = paletteAdjust[2] - 256;
        short hue = paletteAdjust[3];
        int satAdd = paletteAdjust[4] - 256;
        int briAdd = paletteAdjust[5] - 256;

        // Order per colour: additive offsets, then hue/saturation/value, then desaturation,
        // contrast and brightness, with clamping before and after.
        for (int i = 0; i < paletteColors; ++i) {
            int r = (adjustedPng[pos + (i * 3)] & 255) + addR;
            int g = (adjustedPng[pos + (i * 3) + 1] & 255) + addG;
            int b = (adjustedPng[pos + (i * 3) + 2] & 255) + addB;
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

            adjustedPng[pos + (i * 3)] = (byte) r;
            adjustedPng[pos + (i * 3) + 1] = (byte) g;
            adjustedPng[pos + (i * 3) + 2] = (byte) b;
            adjustHsb(adjustedPng, pos + (i * 3), hue, satAdd, briAdd);
            r = adjustedPng[pos + (i * 3)] & 255;
            g = adjustedPng[pos + (i * 3) + 1] & 255;
            b = adjustedPng[pos + (i * 3) + 2] & 255;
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
            // Scene 1 raises paletteAdjust[8] from 0 to 256 in steps of 16. That takes bright from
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

            adjustedPng[pos + (i * 3)] = (byte) r;
            adjustedPng[pos + (i * 3) + 1] = (byte) g;
            adjustedPng[pos + (i * 3) + 2] = (byte) b;
        }

        // The palette changed, so the chunk CRC must be recomputed or the PNG decoder may reject
        // the image.
        initCrcTable();
        // PNG chunk CRCs cover the type tag plus the data, which is why the range starts at the
        // tag and runs paletteLength + 4 bytes.
        int crc = computeCrc(adjustedPng, paletteStart, paletteLength + 4);
        // The new CRC overwrites the old one in place, big-endian, directly after the palette
        // data.
        int p = paletteStart + paletteLength + 4;
        adjustedPng[p++] = (byte) (crc >>> 24);
        adjustedPng[p++] = (byte) (255 & crc >> 16);
        adjustedPng[p++] = (byte) (255 & crc >> 8);
        adjustedPng[p++] = (byte) (255 & crc);
        return Image.createImage(adjustedPng, 0, adjustedPng.length);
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
     * While a scene's subState is 0, a spinner is drawn instead of the scene. currentScene selects the
     * scene; values with no case draw nothing.
     */
    private void paintScene(Graphics g) {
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
        switch (currentScene) {
            case 0:
                return;
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (subState == 1) {
                    // During the fade the recoloured image is rebuilt every frame from the current
                    // paletteAdjust.
                    graphics.drawImage(buildAdjustedImage(-1), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    graphics.drawImage(boardImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 2:
                graphics.drawImage(boardImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 3:
                paintMenu();
                break;
            case 4:
                paintSudoku();
                break;
            case 5:
                paintClockScene();
                break;
            case 6:
                paintSlidingPuzzle();
                break;
            case 7:
                paintMemory();
                break;
            case 8:
                paintScroller();
                break;
            case 11:
                paintMorse();
                break;
            case 12:
                paintNotepad();
                break;
            case 13:
                paintCodeBreaker();
                break;
        }
    }

    /**
     * Per-tick logic. A scene change requested through nextScene takes effect at the start of the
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
        updateKeysArray();
        // -1 means no change is pending. sceneTimer counts ticks since the last change.
        if (nextScene != -1) {
            changeScene(nextScene);
            nextScene = -1;
            sceneTimer = 0;
        } else {
            ++sceneTimer;
        }

        switch (currentScene) {
            case 0:
                switch (subState) {
                    case 0:
                        // Scene 0 loads its resources here on the game thread, which is why
                        // startWorker() skips scene 0.
                        boardImage = resources.getImage(4);
                        pngBytes = resources.getBytes(4);
                        backgroundFrameCount = resources.getFrameCount(0);
                        ++subState;
                        break;
                    case 1:
                        nextScene = 1;
                        break;
                }
                break;
            case 1:
                switch (subState) {
                    case 0:
                        // sceneLoading stays true while the loading thread from startWorker() runs.
                        // subState cannot leave 0 until that thread finishes.
                        if (!sceneLoading) {
                            resetTransform();
                            paletteAdjust[8] = 0;
                            ++subState;
                        }
                        break;
                    case 1:
                        paletteAdjust[8] += 16;
                        if (paletteAdjust[8] >= 256) {
                            ++subState;
                            pngBytes = null;
                            System.gc();
                            sceneStartTime = System.currentTimeMillis();
                        }
                        // Any key during the fade skips straight to scene 2.
                        if (anyKeyPressed()) {
                            nextScene = 2;
                        }
                        break;
                    case 2:
                        // After the fade the image stays up until a key is held or 5000 ms have
                        // passed.
                        if (!anyKeyPressed() && System.currentTimeMillis() - sceneStartTime <= 5000L) {
                            break;
                        }
                        nextScene = 2;
                        break;
                }
                break;
            case 2:
                switch (subState) {
                    case 0:
                        if (!sceneLoading) {
                            ++subState;
                        }
                        break;
                    case 1:
                        nextScene = 3;
                        break;
                }
                break;
            case 3:
                switch (subState) {
                    case 0:
                        if (!sceneLoading) {
                            ++subState;
                        }
                        break;
                    case 1:
                        updateMainMenu();
                        break;
                }
                break;
            case 4:
                switch (subState) {
                    case 0:
                        if (!sceneLoading) {
                            ++subState;
                        }
                        break;
                    case 1:
                        updateSudoku();
                        break;
                }
                break;
            case 5:
                switch (subState) {
                    case 0:
                        if (!sceneLoading) {
                            // Scene 5 starts a separate thread for buildScaledImages() once its loading
                            // has finished.
                            new Thread(new Runnable() {
                                public void run() {
                                    buildScaledImages(Main.this);
                                }
                            }).start();
                            ++subState;
                        }
                        break;
                    case 1:
                        updateClock();
                        break;
                }
                break;
            case 6:
                switch (subState) {
                    case 0:
                        if (!sceneLoading) {
                            ++subState;
                        }
                        break;
                    case 1:
                        updateSlidingPuzzle();
                        break;
                }
                break;
            case 7:
                switch (subState) {
                    case 0:
                        if (!sceneLoading) {
                            ++subState;
                        }
                        break;
                    case 1:
                        updateMemory();
                        break;
                }
                break;
            case 8:
                switch (subState) {
                    case 0:
                        if (!sceneLoading) {
                            ++subState;
                        }
                        break;
                    case 1:
                        updateScroller();
                        break;
                }
                break;
            case 11:
                switch (subState) {
                    case 0:
                        if (!sceneLoading) {
                            ++subState;
                        }
                        break;
                    case 1:
                        updateMorse();
                        break;
                }
                break;
            case 12:
                switch (subState) {
                    case 0:
                        if (!sceneLoading) {
                            ++subState;
                        }
                        break;
                    case 1:
                        updateNotepad();
                        break;
                }
                break;
            case 13:
                switch (subState) {
                    case 0:
                        if (!sceneLoading) {
                            ++subState;
                        }
                        break;
                    case 1:
                        updateCodeBreaker();
                        break;
                }
                break;
            default:
        }
    }

    /**
     * Runs scene set-up on a background thread. sceneLoading is set before the thread starts, so
     * update() and paintScene() hold the scene at subState 0 until the thread clears it.
     */
    private void startWorker() {
        if (checkKey1 != SplashScreen.keys[1]) {
            return;
        }
        if (currentScene == 0) {
            return;
        }
        sceneLoading = true;
        new Thread(new Runnable() {
            public static int checkKey18 = 31363;
            public static int checkKey19 = 36433;

            public void run() {
                if (checkKey18 != SplashScreen.keys[18]) {
                    return;
                }
                switch (Main.getCurrentScene()) {
                    case 1:
                        try {
                            Thread.sleep(1L);
                        } catch (Exception e) {
                        }

                        loadOptions();
                        clearAllImages(Main.this);
                        loadStrings(Main.this, Main.getLanguageIndex());
                        loadFonts(Main.this);
                        Main.this.clearKeyState();
                        break;
                    case 2:
                        setBackground(getTransformedImage(Main.this, randomRange(getBackgroundFrameCount() * 3), 0));
                        break;
                    case 3:
                        try {
                            Thread.sleep(1L);
                        } catch (Exception e) {
                        }

                        setupLayout(Main.this);
                        break;
                    case 4:
                        initSudoku(Main.this);
                        break;
                    case 5:
                        try {
                            Thread.sleep(1L);
                        } catch (Exception e) {
                        }

                        initClock(Main.this);
                        break;
                    case 6:
                        initSlidingPuzzle(Main.this);
                        break;
                    case 7:
                        initMemory(Main.this);
                        break;
                    case 8:
                        initScroller(Main.this);
                        break;
                    case 11:
                        initMorse(Main.this);
                        break;
                    case 12:
                        initNotepad(Main.this);
                        break;
                    case 13:
                        initCodeBreaker(Main.this);
                }

                // Cleared after every branch, including values of getCurrentScene() with no case.
                sceneLoading = false;
            }
        }).start();
    }

    /**
     * Order matters: subState is reset before startWorker() sets sceneLoading. Key state is cleared
     * last, so keys held during the switch do not reach the new scene.
     */
    private void changeScene(int s) {
        if (guardKey4 != SplashScreen.keys[4]) {
            return;
        }
        previousScene = currentScene;
        currentScene = s;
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
     * glyphHeight, etc.) that are used by getTextWidth() and the layout code elsewhere in the game.
     */
    private void loadFonts() {
        if (checkKey6 != SplashScreen.keys[6]) {
            return;
        }
        fontImage = resources.getImage(9);
        // The offset table is parsed only once; later calls reload just the image.
        if (glyphOffsets == null) {
            byte[] raw = resources.getBytes(10);
            int pos = 0;
            // Each entry is a big-endian 16-bit value, so bytes 0x01,0x2C give 300. An odd
            // trailing byte is ignored.
            glyphOffsets = new short[raw.length >> 1];

            for (int i = 0; i < glyphOffsets.length; ++i) {
                glyphOffsets[i] = (short) (((raw[pos++] & 255) << 8) | (raw[pos++] & 255));
            }

            raw = null;
        }

        glyphHeight = fontImage.getHeight();
        charWidth = glyphOffsets[1];
        // All of these derive from glyphOffsets[1]. For 6: bottomMargin 12, lineSpacing 7,
        // cornerRadius 19.
        fontHeight = charWidth;
        bottomMargin = charWidth << 1;
        lineSpacing = charWidth + 1;
        cornerRadius = bottomMargin + lineSpacing;
        fonts = new Font[3];
        // Proportional bold faces in large, medium and small sizes.
        fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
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
            y -= glyphHeight >> 1;
        }

        if ((anchor & 8) == 8) {
            x -= getTextWidth(str);
        }

        if ((anchor & 32) == 32) {
            y -= glyphHeight;
        }

        for (int i = 0; i < str.length(); ++i) {
            // Glyph index is the character code minus 33, so '!' is glyph 0. Each advance is cut
            // by 1 pixel so neighbouring glyphs share a column.
            x += drawGlyph(str.charAt(i) - 33, x, y) - 1;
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
            width += ((idx < 0 ? charWidth : glyphOffsets[idx + 1] - glyphOffsets[idx]) - 1);
        }

        return width;
    }
    private static boolean pending;
    private static int cursor;
    private static int counter;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static boolean changed;
    private static long timerStart;
    private static long timerEnd;
    private static int phase;
    private static byte[] mapData;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileCount;
    private static Image[] tileImages;
    private static int[][] grid;
    private static long lastTime;
    private static byte[] buffer;
    private static int bufferLength;
    private static Image logo;
    private static int[] pathX;
    private static int[] pathY;
    private static int bonus;
    private static int timeLeft;
    private static int stage;
    private static Image[] sprites;
    private static byte mode;
    private static Image overlay;
    private static byte subMode;
    private static short[] textOffsets;
    private static short[] positions;

    // integrity values compared against SplashScreen.keys before each member runs
    public static int keyCheck2 = 31363;

    /**
     * Draws one glyph from the font strip at (x, y) and returns its advance width. A negative
     * glyph index is a space: nothing is drawn and charWidth is returned. When the integrity
     * check fails, the glyph is skipped and counts as width 0.
     */
    private int drawGlyph(int glyph, int x, int y) {
        if (keyCheck2 != SplashScreen.keys[2]) {
            return 0;
        }

        if (glyph < 0) {
            return charWidth;
        }

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        // width of the current glyph in the font strip
        int clippedWidth = glyphOffsets[glyph + 1] - glyphOffsets[glyph];
        int clippedHeight = glyphHeight;
        int glyphWidth = clippedWidth;

        // draw only if the glyph touches the clip area
        if (x + clippedWidth >= clipX && y + clippedHeight >= clipY && x < clipX + clipWidth
                && y < clipY + clipHeight) {
            int drawX = x;
            int drawY = y;

            // These steps intersect the glyph box with the caller's clip, so the temporary clip
            // can only shrink and never draws outside the caller's region.
            if (x < clipX) {
                drawX = clipX;
                clippedWidth -= clipX - x;
            }

            if (y < clipY) {
                drawY = clipY;
                clippedHeight -= clipY - y;
            }

            if (drawX + clippedWidth > clipX + clipWidth) {
                clippedWidth = clipX + clipWidth - drawX;
            }

            if (drawY + clippedHeight > clipY + clipHeight) {
                clippedHeight = clipY + clipHeight - drawY;
            }

            graphics.setClip(drawX, drawY, clippedWidth, clippedHeight);
            // The whole strip is drawn shifted left by the glyph's offset so the glyph's column
            // lands at x. The clip set above hides the neighbouring glyphs.
            graphics.drawImage(fontImage, x - glyphOffsets[glyph], y, Graphics.LEFT | Graphics.TOP);
            // Restores the caller's clip exactly as it was read, so later drawing is unaffected.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        // Returns the unclipped width, so text advances the same whether a glyph was drawn, partly
        // clipped or skipped.
        return glyphWidth;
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
        sineTable = resources.getBytes(36);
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
        handX += sampleWave(wavePhase, frequency << 7);
        handY += sampleWaveOffset(wavePhase, frequency << 7);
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

        optionBytes = readRecord("opt");

        // Only a record of exactly 23 bytes is accepted. A missing, short or long record is
        // replaced by all-zero options, which are written back at once.
        if ((optionBytes == null) || (optionBytes.length != 23)) {
            optionBytes = new byte[23];
            saveOptions();
        }
    }

    public static void saveOptions() {
        if (keyCheck1 != SplashScreen.keys[1]) {
            return;
        }

        writeRecord("opt", optionBytes);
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
            saveFailed = true;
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

    public static boolean isKeyDown(int mask) {
        if (keyCheck2 != SplashScreen.keys[2]) {
            return false;
        }

        // The pressed mask holds only keys that went down since the previous frame. They are set
        // in keyPressed and snapshotted in updateKeysArray.
        return (pressedKeys & mask) != 0L;
    }

    public static boolean isKeyHeld(int mask) {
        if (keyCheck7 != SplashScreen.keys[7]) {
            return false;
        }

        return (heldKeys & mask) != 0L;
    }

    public static boolean anyKeyPressed() {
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

    public static void buildScaledImages(Main obj) {
        if (keyCheck2 != SplashScreen.keys[2]) {
            return;
        }

        obj.buildScaledImages();
    }

    public static int getCurrentScene() {
        if (keyCheck3 != SplashScreen.keys[3]) {
            return 0;
        }

        return currentScene;
    }

    public static void clearAllImages(Main obj) {
        if (keyCheck5 != SplashScreen.keys[5]) {
            return;
        }

        obj.clearAllImages();
    }

    public static int getLanguageIndex() {
        if (keyCheck6 != SplashScreen.keys[6]) {
            return 0;
        }

        return languageIndex;
    }

    public static void loadStrings(Main obj, int value) {
        if (keyCheck7 != SplashScreen.keys[7]) {
            return;
        }

        obj.loadStrings(value);
    }

    public static void loadFonts(Main obj) {
        if (keyCheck7 != SplashScreen.keys[7]) {
            return;
        }

        obj.loadFonts();
    }

    public static Image setBackground(Image image) {
        if (keyCheck1 != SplashScreen.keys[1]) {
            return null;
        }

        boardImage = image;

        return image;
    }

    public static int getBackgroundFrameCount() {
        if (keyCheck3 != SplashScreen.keys[3]) {
            return 0;
        }

        return backgroundFrameCount;
    }

    public static int randomRange(int range) {
        if (keyCheck3 != SplashScreen.keys[3]) {
            return 0;
        }

        return randomBelow(range);
    }

    public static Image getTransformedImage(Main obj, int tex, int fx) {
        if (keyCheck2 != SplashScreen.keys[2]) {
            return null;
        }

        return obj.getTransformedImage(tex, fx);
    }

    public static void setupLayout(Main obj) {
        if (keyCheck0 != SplashScreen.keys[0]) {
            return;
        }

        obj.setupLayout();
    }

    public static void initSudoku(Main obj) {
        if (keyCheck5 != SplashScreen.keys[5]) {
            return;
        }

        obj.initSudoku();
    }

    public static void initClock(Main obj) {
        if (keyCheck2 != SplashScreen.keys[2]) {
            return;
        }

        obj.initClock();
    }

    public static void initSlidingPuzzle(Main obj) {
        if (keyCheck7 != SplashScreen.keys[7]) {
            return;
        }

        obj.initSlidingPuzzle();
    }

    public static void initMemory(Main obj) {
        if (keyCheck5 != SplashScreen.keys[5]) {
            return;
        }

        obj.initMemory();
    }

    public static void initScroller(Main obj) {
        if (keyCheck2 != SplashScreen.keys[2]) {
            return;
        }

        obj.initScroller();
    }

    public static void initCodeBreaker(Main obj) {
        if (keyCheck5 != SplashScreen.keys[5]) {
            return;
        }

        obj.initCodeBreaker();
    }

    public static void initMorse(Main obj) {
        if (keyCheck3 != SplashScreen.keys[3]) {
            return;
        }

        obj.initMorse();
    }

    public static void initNotepad(Main obj) {
        if (keyCheck0 != SplashScreen.keys[0]) {
            return;
        }

        obj.initNotepad();
    }

    public static boolean setSceneLoading(boolean enabled) {
        if (keyCheck7 != SplashScreen.keys[7]) {
            return false;
        }

        sceneLoading = enabled;

        return enabled;
    }

    public static int setCanvasWidth(int width) {
        if (keyCheck4 != SplashScreen.keys[4]) {
            return 0;
        }

        screenWidth = width;

        return width;
    }

    public static int setCanvasHeight(int height) {
        if (keyCheck2 != SplashScreen.keys[2]) {
            return 0;
        }

        screenHeight = height;

        return height;
    }

    public static int getCanvasWidth() {
        if (keyCheck5 != SplashScreen.keys[5]) {
            return 0;
        }

        return screenWidth;
    }

    public static int getCanvasHeight() {
        if (keyCheck7 != SplashScreen.keys[7]) {
            return 0;
        }

        return screenHeight;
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

    public static void update(Main obj) {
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

        return idleFrames++;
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

    public static void paintScene(Main instance, Graphics g) {
        if (keyCheck0 != SplashScreen.keys[0]) {
            return;
        }

        instance.paintScene(g);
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

        clockReady = false;
        handTable = new byte[]{1, 3, 18, 19, 1, 3, 10, 11, 1, 3, 14, 15, 1, 3, 5, 6, 1, 3, 7, 0, 8, 9, 5, 6, 12, 13, 5, 6, 16,
                17, 5, 6, 12, 13, 18, 19, 8, 9, 18, 19, 8, 13, 18, 19, 16, 13, 10, 11, 12, 9, 18, 19};
        handX = 0;
        handY = 0;
        wavePhase = 0;
        secondWaveX = 0;
        secondWaveY = 0;
        secondWavePhase = 0;
        // Twelve steps from dark grey toward red.
        gradientStrip = makeGradient(12, 0x313131, 0xFF0000);
        System.gc();
        resources = new ImageArchive();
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
            changeScene(0);
            // gameActive is set after the thread starts. Until then pumpFrame and paint draw
            // nothing.
            gameActive = true;
            started = true;
        }
    }

    public void initOnce() {
        if (keyCheck3 != SplashScreen.keys[3]) {
            return;
        }

        setUp();
    }

    public void startOnce() {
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
                Main.update(outer);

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
                Main.paintScene(outer, g);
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
            Main.getKeyState()[0] |= 1 << Main.getLastAction();
            Main.getKeyState()[1] |= 1 << Main.getLastAction();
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
            Main.getKeyState()[2] |= 1 << Main.getLastAction();
            // The release is recorded for this frame and the held bit is cleared.
            Main.getKeyState()[1] &= ~(1 << Main.getLastAction());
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
