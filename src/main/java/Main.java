import java.util.Calendar;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main
extends MIDlet {
	/**
	 * Shared by every instance of the MIDlet, since most state here is static.
	 */
	private static boolean initialized;
	private static boolean loaded;
	private static boolean running;
	public static boolean enabled;
	private static int volume;
	private static long startTime;
	private static long lastTime;
	private Thread thread;
	private Display display;
	private PlayCanvas canvas;
	private ArchiveReader archive;
	private static int languageIndex;
	private static String[] strings;
	private static boolean active;
	private static int introStep;
	private static int frameCounter;
	private static int textMargin;
	private static int fontHeight;
	private static int menuX;
	private static int menuY;
	private static int menuWidth;
	private static int menuRowHeight;
	private static int menuCursor2;
	private static int[] colorTable;
	private static int scrollOffset;
	private static boolean scrolling;
	private static int speed;
	private static int selectedRow;
	private static int selectedColumn;
	private static int pendingRow;
	private static int pendingColumn;
	private static int pendingAction;
	private static long lastTick;
	private static long tickDelta;
	private static int lives;
	private static final int[] levelSizes;
	private static int cursorX;
	private static int cursorY;
	private static int targetX;
	private static int targetY;
	private static int offsetX;
	private static int direction;
	private static byte[] mapData;
	private static byte[] mapState;
	private static int mapWidth;
	private static int mapHeight;
	private static int tileWidth;
	private static int tileHeight;
	private static int tileSize;
	private static int columns;
	private static int rows;
	private static int score;
	private static int bonus;
	private static int moves;
	private static int combo;
	private static int level;
	private static int stage;
	private static int targetScore;
	private static int timeBonus;
	private static Image[] tileImages;
	private static int tileImageCount;
	private static int animationFrame;
	private static int[][] animations;
	private static int animationCount;
	private static int effectTimer;
	private static int effectType;
	private static long levelStartTime;
	private static String title;
	private static String message;
	private static String[] messageLines;
	private static String[] helpLines;
	private static int helpPage;
	private static int helpPageCount;
	private static int helpScroll;
	private static int textX;
	private static int textY;
	private static int textWidth;
	private static byte[] saveData;
	private static int[] highScores;
	private static int[] bestTimes;
	private static int inputMode;
	private static int inputCursor;
	private static int inputLength;
	private static int lastKey;
	private static int keyPressCount;
	private boolean keyRepeat;
	private static boolean textEntry;
	private static final String[] keypadChars;
	private static final String[] inputModeNames;
	private static boolean upperCase;
	private static int charIndex;
	private static Image background;
	private static int[] particleX;
	private static int[] particleY;
	private static int[] particleSpeedX;
	private static int[] particleSpeedY;
	private static int particleCount;
	private static int particleTimer;
	private static int clockHour;
	private static int clockMinute;
	private static Calendar calendar;
	private boolean calendarReady;
	private static long lastClockUpdate;
	private static int panelX;
	private static int panelY;
	private static int panelWidth;
	private static int panelHeight;
	private static int buttonX;
	private static int buttonY;
	private static int buttonWidth;
	private static int buttonHeight;
	private static int iconX;
	private static int iconY;
	private static int iconWidth;
	private static int iconHeight;
	private static final int[] soundIds;
	private static Image[] icons;
	private byte[] buffer;
	private static final int[][] frameSequences;
	private static int frameStep;
	private static int frameIndex;
	private static boolean animating;
	private static int animationTimer;
	private static byte[] soundData;
	private static byte soundState;
	private static int soundIndex;
	private static int soundLength;
	private static Image overlay;
	private static int overlayX;
	private static int overlayY;
	private static byte[] colorIndexes;
	private static int[] palette;
	private static byte paletteIndex;
	private static byte paletteStep;
	private static short[] pathX;
	private static byte[] pathFlags;
	private static int pathStep;
	private static int pathLength;
	private static int pathIndex;
	private static int pathTimer;
	private static int glowPhase;
	private static int glowPeriod;
	private static int glowIndex;
	private static final int[] glowColors;
	private static int flashTimer;
	private static int flashCount;
	private static int shakeX;
	private static int shakeY;
	private static byte[] levelBuffer;
	private static String levelName;
	private static String levelDescription;
	private static byte[] recordBuffer;
	private static int baseDelay;
	private static int delay;
	private static int alphaMin;
	private static int alphaMax;
	private static int alpha;
	private static long fadeStart;
	private static int fadeState;
	private static boolean fading;
	private static int[] levelData2;
	private static String scoreText;
	private static String timeText;
	private static String levelText;
	private static byte[] boardState;
	private static byte[] boardBackup;
	private static byte[] undoState;
	private static int undoCount;
	private static int hintX;
	private static int hintY;
	private static int hintTimer;
	private static int hintCount;
	private static boolean hintShown;
	private static int pauseTimer;
	private static int pauseSelection;
	private static int pauseItems;
	private static Image pauseImage;
	private static long pauseStart;
	private static byte[] charMap;
	private static int charCount;
	private static int lastChar;
	private static Image boardImage;
	private static int monthIndex;
	private static boolean blinkActive;
	private static long blinkStart;
	private static long blinkTime;
	private static int blinkCount;
	private static int transitionStep;
	private static int transitionCount;
	private static String statusText;
	private static int[][] menuItems;
	private static int[] menuOffsets;
	private static Image[] menuImages;
	private static int menuImageWidth;
	private static int bottomMargin;
	private static int topMargin;
	private static int leftMargin;
	private static int rightMargin;
	private static int scrollX;
	private static int scrollY;
	private static int scrollSpeed;
	private static int frameWidth;
	private static int altFrameHeight;
	private static int frameGap;
	private static int frameInset;
	private static int cursorInset;
	private static int cursorWidth;
	private static int cursorHeight;
	private static int cursorFrame;
	private static boolean cursorVisible;
	private static int[][] levelTable;
	private static int[] menuStack;
	private static final int[] menuOrder;
	private static short[] frameHeights;
	private static int stackDepth;
	private static int menuDepth;
	private static byte[] settings;
	private static byte[] defaultSettings;
	private static int[] settingValues;
	private static int settingIndex;
	private static int settingSelection;
	private static int settingScroll;
	private static int settingCount;
	private static int settingTimer;
	private static final short[] layoutTable;
	private static int layoutIndex;
	private static int nextState;
	private static int state;
	private static int previousState;
	private static int stateTimer;
	private static int stateStep;
	private static long stateStartTime;
	private static Graphics graphics;
	private static final int[] frameImageIds;
	private static Image[] imageCache;
	private static int loadedImages;
	private static int loadingStep;
	public Font[] fonts;
	private static int itemHeight;
	private static Image fontImage;
	private static int charWidth;
	private static short[] glyphWidths;
	private static byte[] glyphData;
	private static int angleRange;
	private static int quarterAngle;
	private static Random random;
	private int keyState;
	private int keyPressed;
	private int keyReleased;
	private int lastKeyCode;
	private int repeatTimer;
	private int repeatDelay;
	private static RecordStore recordStore;
	private static int recordSlot0;
	private static int recordSlot1;
	private static int recordSlot2;
	private static int recordSlot3;
	private static int recordSlot4;
	private static int recordSlot5;
	private static int recordSlot6;
	private static int recordSlot7;
	private static int recordSlot8;
	private static int recordSlot9;
	private static int recordSlot10;
	private static int recordSlot11;
	private static int recordSlot12;
	private static int recordSlot13;
	private static int recordSlot14;
	private static int recordSlot15;
	private static int recordSlot16;
	private static int recordSlot17;
	private static int recordSlot18;
	private static int recordSlot19;
	private static int recordSlot20;
	private static int recordSlot21;
	private static int recordSlot22;
	private static byte[] recordValues;
	public static boolean dataChanged;
	private static int screenWidth;
	private static int screenHeight;
	private static int[] pixels;
	private static String saveName;
	private static String playerName;
	private static short checksum;
	private static long[] bestScores;
	private static long[] bestScoreDates;
	private static long totalPlayTime;
	private static long sessionStart;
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
		initialized = false;
		loaded = false;
		running = false;
		enabled = true;
		volume = 50;
		languageIndex = 0;
		active = false;
		textMargin = 10;
		scrollOffset = 0;
		scrolling = false;
		speed = 2;
		selectedRow = -1;
		selectedColumn = -1;
		pendingRow = -1;
		pendingColumn = -1;
		pendingAction = -1;
		lives = 3;
		levelSizes = new int[]{4, 4, 2, 2, 6, 6, 3, 2, 9, 9, 3, 3, 16, 16, 4, 4};
		direction = 1;
		tileSize = 8;
		rows = 6;
		score = 0;
		bonus = 0;
		moves = 0;
		combo = 0;
		stage = 0;
		timeBonus = 0;
		effectTimer = 0;
		effectType = 0;
		inputMode = 0;
		textEntry = false;
		// Entry n lists the characters for keypad key n, and each one includes the digit n itself.
		keypadChars = new String[]{" 0", ".,?!'\"1-()@/:_", "abc2\u00e4\u00e0\u00e1\u00e3\u00e2\u00e5\u00e7",
				"def3\u00e8\u00e9\u00eb\u2202", "ghi4\u00ec\u00ed\u00ee\u00ef", "jkl5\u00a3",
				"mno6\u00f6\u00f2\u00f3\u00f4\u00f5\u00d8\u00f1", "pqrs7\u00df$", "tuv8\u00fc\u00f9\u00fa\u00fb",
				"wxyz9\u00a5"};
		inputModeNames = new String[]{"abc", "ABC", "123"};
		upperCase = false;
		charIndex = 0;
		particleCount = 0;
		particleTimer = 0;
		soundIds = new int[]{16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35};
		frameSequences = new int[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, {27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38}};
		frameStep = 4;
		animating = false;
		overlay = null;
		palette = new int[]{16711680, 16776960, 16711935, 65535, 255, 65280, 8323199, 32512, 8323087, 127};
		paletteIndex = 0;
		paletteStep = 0;
		pathStep = 1;
		glowPhase = 0;
		glowPeriod = 72;
		glowIndex = 0;
		glowColors = new int[]{14483456, 16776960, 56576, 221, 14483677, 56797};
		flashTimer = 0;
		flashCount = 0;
		levelBuffer = null;
		recordBuffer = null;
		baseDelay = 120;
		// Must come after baseDelay is assigned, since static initializers run in order.
		delay = baseDelay;
		alphaMin = 63;
		alphaMax = 255;
		fadeState = 0;
		fading = false;
		pauseTimer = 0;
		pauseSelection = 0;
		pauseItems = 5;
		charMap = new byte[]{-1, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54,
				55, 56, 57, 24, 23, 22, 21, 20, 19, 18, 17, 16, 15, 13, 0, 25};
		charCount = 0;
		lastChar = -1;
		boardImage = null;
		blinkActive = false;
		scrollX = 0;
		scrollY = 0;
		scrollSpeed = 0;
		cursorVisible = false;
		// Rows are read by buildMenuIndex, which keeps rows whose fourth value is 0, and by
		// handleKeys2, which switches on the first value.
		levelTable = new int[][]{{0, 0, 3, 0}, {1, 1, 8, 0}, {2, 2, 9, 0}, {13, 11, 67, 0}, {12, 11, 63, -1}, {3, 3, 10, -1},
				{5, 8, 15, 0}, {6, 9, 16, 0}, {7, 10, 17, 0}, {8, 11, 18, -1}, {9, 16, 61, -1}, {10, 17, 62, -1},
				{11, 18, 53, -1}, {4, 4, 2, 0}, {14, 13, 7, 0}};
		menuOrder = new int[]{0, 1, 2};
		frameHeights = new short[9];
		stackDepth = 0;
		menuDepth = 0;
		settingIndex = -2;
		settingSelection = -1;
		settingScroll = 0;
		settingCount = 0;
		layoutTable = new short[]{0, 292, 0, 284, 400, 272, 328, 152, 208, 0, 256, 0, 184, 300, 256, 284, 228, 268, 0, 268, 0,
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
		frameImageIds = new int[]{5, 6, 7, 8, 11, 12, 13, 14, 15};
		// Holds one image per id in frameImageIds, so both arrays must stay the same length of 9.
		imageCache = new Image[9];
		loadedImages = 0;
		loadingStep = 0;
		glyphWidths = null;
		angleRange = 360;
		quarterAngle = 90;
		random = new Random();
		recordSlot0 = 0;
		recordSlot1 = 1;
		recordSlot2 = 2;
		recordSlot3 = 3;
		recordSlot4 = 4;
		recordSlot5 = 5;
		recordSlot6 = 6;
		recordSlot7 = 7;
		recordSlot8 = 8;
		recordSlot9 = 9;
		recordSlot10 = 10;
		recordSlot11 = 11;
		recordSlot12 = 12;
		recordSlot13 = 13;
		recordSlot14 = 14;
		recordSlot15 = 15;
		recordSlot16 = 16;
		recordSlot17 = 17;
		recordSlot18 = 18;
		recordSlot19 = 19;
		recordSlot20 = 20;
		recordSlot21 = 21;
		recordSlot22 = 22;
		// One byte for each of the record slots 0 to 22. Adding a slot needs a longer array.
		recordValues = new byte[23];
		dataChanged = false;
		saveName = null;
		playerName = null;
		bestScores = new long[3];
		bestScoreDates = new long[3];
	}

	public void startApp() {
		// runCount is static, so only the first startApp shows the splash. Later calls, such as a
		// resume after pauseApp, go straight to startGame.
		if(runCount==0){
			new SplashScreen(this).startSplash();
			runCount++;
		}
		else startGame();
	}
	public void pauseApp() {
		if(checkKey1 != SplashScreen.keys[1]) return;
		canvas.hideNotify();
	}
	public void destroyApp(boolean c) {
		if(checkKey6 != SplashScreen.keys[6]) return;
		running = false;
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
		return new StringBuffer().append(padNumber(total / 60, 2)).append(":").append(padNumber(total % 60, 2)).toString();
	}

	// Writes the lowest digits of value as a zero-padded string of the given length.
	private static String padNumber(int value, int digits) {
		if(checkKey0 != SplashScreen.keys[0]) return null;
		String text = "";
		for (int n = 0; n < digits; n++) {
			char digit = (char) (48 + value % 10);
			value /= 10;
			text = new StringBuffer().append(digit).append(text).toString();
		}
		return text;
	}

	private void loadStrings(int n) {
		if(checkKey7 != SplashScreen.keys[7]) return;
		try {
			Thread.sleep(1L);
			// Reads archive entry 37 + n as UTF-8 text with one string per line. Any failure
			// leaves strings as it was.
			strings = splitLines(new String(archive.readEntry(37 + n), "UTF-8"), '\n');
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
			boardImage = getTransformedImage(randomBelow(monthIndex * 3), 0);
		}

		loadImage(0);
		loadImage(1);
		loadImage(2);
		loadImage(3);
		loadFrameSizes();

		// Sum of the frame images, gaps and six text rows
		frameCounter = imageCache[0].getHeight()
				+ imageCache[2].getHeight()
				+ Math.abs(cursorInset) * 2
				+ altFrameHeight
				+ frameGap
				+ imageCache[3].getHeight()
				+ itemHeight
				+ imageCache[1].getHeight()
				+ fontHeight * 6;

		// Must run before handleKeys2 reads colorTable for cursor bounds and selection.
		buildMenuIndex();
		introStep = 0;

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
		levelData2 = makeRainbow(rainbowHeight);
	}

	/**
	 * Collects the indexes of the level table entries whose flag is 0.
	 */
	private void buildMenuIndex() {
		if(checkKey4 != SplashScreen.keys[4]) return;
		int n = 0;

		// Two passes, first counting and then filling, so colorTable is exactly as long as the
		// number of flag-0 rows. The bound 15 must match the row count of levelTable.
		for (int flag = 0; flag < 15; flag++) {
			if (levelTable[flag][3] == 0) {
				n++;
			}
		}

		colorTable = new int[n];
		int index = 0;
		for (int flag = 0; flag < 15; flag++) {
			if (levelTable[flag][3] == 0) {
				colorTable[index++] = flag;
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

		// Panels appear once the menu is active or the intro has advanced past step 0.
		if (active || introStep > 0) {
			drawScrollPanels();
		}
	}

	private void handleKeys2() {
		if(checkKey6 != SplashScreen.keys[6]) return;
		if (active) {
			if (isKeyDown(32800)) {
				if (menuCursor2 > 0) {
					menuCursor2--;
				}
			} else if (isKeyDown(65664)) {
				// The cursor stops at both ends of colorTable rather than wrapping.
				if (menuCursor2 < colorTable.length - 1) {
					menuCursor2++;
				}
			} else if (isKeyDown(10485760)) {
				blinkActive = true;
				blinkStart = System.currentTimeMillis();
				// Dispatches on the first column of the chosen levelTable row. Values with no case
				// set nextState to nothing new, so only the blink starts.
				switch (levelTable[colorTable[menuCursor2]][0]) {
					case 0:
						nextState = 4;
						break;
					case 1:
						nextState = 7;
						break;
					case 2:
						nextState = 6;
						break;
					case 4:
						nextState = 5;
						break;
					case 5:
						nextState = 11;
						break;
					case 6:
						nextState = 12;
						break;
					case 7:
						nextState = 8;
						break;
					case 13:
						nextState = 13;
						break;
					// Clearing boardImage makes paintMenu draw nothing and lets setupLayout build
					// a new one on its next run.
					case 14:
						loaded = true;
						boardImage = null;
						loadFrameImages();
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

}
