package DITW;

import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
	private static int[] stepOffsets = { 15, 31, 48, 64, 80 };
	/**
	 * spotXs and spotYs are parallel, and entry i of each gives one point, eight in all.
	 */
	private static int[] spotXs = { 162, 185, 76, 120, 151, 81, 126, 151 };
	private static int[] spotYs = { 235, 146, 120, 237, 154, 122, 179, 112 };
	private static int[] lightColors;
	private static int[] tileColors;
	private static byte[] stageOrder;
	private static boolean[] stageEnabled;
	private static boolean[] stageVisible;
	private static int[] barWidths;
	private static int[] rowParity;
	private static int stepCount;
	private static int frameDelay;
	private static GameCanvas instance;
	private static boolean isHidden;
	private static int resumeAction;
	private static boolean loadingDone;
	private static boolean exitRequested;
	private static Image backBuffer;
	private static Graphics bufferGraphics;
	private static int frameCounter;
	private static int nextState;
	private static int gameState;
	private static int[] mainMenu;
	private static int[] optionsMenu;
	private static int[] helpMenu;
	private static int[] ingameMenu;
	private static int[] confirmMenu;
	private static int[] resetMenu;
	private static int[] exitMenu;
	private static int[] quitMenu;
	private static int[] restartMenu;
	private static int[] moreGamesMenu;
	private static int[] levelMenu;
	private static int[] gameOverMenu;
	private static int[] stageClearMenu;
	private static int[] currentMenu;
	private static int menuRedraw;
	private static byte[] levelBuffer;
	private static byte menuIndex;
	private static int menuCursor;
	private static int menuScroll;
	private static int menuTop;
	private static int menuItemHeight;
	private static int menuWidth;
	private static int menuTransition;
	private static int menuX;
	private static int menuY;
	private static int menuHeight;
	private static int[] menuStackCursors;
	/**
	 * menuStack, menuStackCursors and indexStack share a depth of 8 nested menus. stackDepth
	 * starts at -1, below any valid index, so nothing is stacked yet.
	 */
	private static int[][] menuStack;
	private static int[] indexStack;
	private static int stackDepth;
	private static boolean paintLocked;
	private static int leftSoftkey;
	private static int rightSoftkey;
	private static boolean softkeysDirty;
	private static int pointerX;
	private static int pointerY;
	private static int pressX;
	private static int pressY;
	private static int pressTime;
	private static boolean pointerDown;
	private static int dragStartX;
	private static int dragStartY;
	private static int dragDeltaX;
	private static int dragDeltaY;
	private static int pressedItem;
	private static int transitionFrame;
	private static int transitionX;
	private static int transitionY;
	private static boolean transitionActive;
	private static boolean[] textFlags;
	private static short fadeLevel;
	private static short fadeTarget;
	private static Animation loadingAnim;
	private static Animation[] animations;
	private static Animation cursorAnim;
	private static int loadStep;
	private static int loadingStage;
	private static int loadTotal;
	private static Sprite smallFont;
	private static Sprite mainFont;
	private static Sprite bigFont;
	private static int lineSpacing;
	private static boolean soundOn;
	private static boolean vibrationOn;
	private static String fullVersionKey;
	private static byte languageIndex;
	private static int demoTime;
	private static int demoTimeLeft;
	private static long lastFrameTime;
	private static Image splashImage;
	private static String pendingUrl;
	private static int demoFlags;
	private static int demoLevels;
	private static int demoCounter;
	private static int demoPlayed;
	private static Animation arrowAnim;
	private static int scrollY;
	private static int scrollMax;
	private static int scrollStep;
	private static int textWidth;
	private static int textHeight;
	private static boolean textScrolling;
	/**
	 * achievementStrings and achievementBits pair up by index. Each bit is a distinct power of
	 * two, so all six can be ORed into one mask without overlap.
	 */
	private static int[] achievementStrings;
	private static int[] achievementBits;
	private static int achievementMask;
	private static int achievementShown;
	private static int achievementTimer;
	private static int achievementX;
	private static int achievementY;
	private static byte achievementIndex;
	private static int[] codePairs;
	private static int codeIndex;
	private static int codeLength;
	private static byte[] settingsData;
	private static byte[] progressData;
	private static int saveOffset;
	private static int saveLength;
	private static byte[] levelStars;
	private static byte[] levelBest;
	private static int totalStars;
	private static int unlockedLevels;
	private static boolean newRecord;
	private static int currentLevel;
	private static int currentStage;
	private static int levelInStage;
	private static int levelCount;
	private static boolean levelLoaded;
	private static int score;
	private static int displayedScore;
	private static int targetScore;
	private static int bonusScore;
	private static int comboCount;
	private static int moveCount;
	private static int timeLeft;
	private static int timeBonus;
	private static int levelScore;
	private static int scoreAnimTimer;
	private static int chainLength;
	private static boolean gameOver;
	private static boolean levelComplete;
	private static boolean firstPlay;
	private static byte gameMode;
	private static int cursorX;
	private static int cursorY;
	private static int selectedX;
	private static int selectedY;
	private static int selectionTimer;
	private static boolean hasSelection;
	private static int swapFrom;
	private static int swapTo;
	private static boolean swapping;
	private static int[] matchCounts;
	private static int[] matchTypes;
	/**
	 * The board is 7 by 7, which is why every per-cell array below has 49 slots. Changing either
	 * dimension means resizing all of them and the inner length of savedBoards.
	 */
	private static int boardCols;
	private static int boardRows;
	private static int[] cellTypes;
	private static int[] cellX;
	private static int[] cellY;
	private static int[] cellTargetY;
	private static int[] cellFrames;
	private static int[] cellDelays;
	private static byte[] cellFlags;
	private static byte[] cellMatched;
	private static byte[] cellSpecial;
	private static byte[] cellLocked;
	private static int[] cellFallSpeed;
	private static int fallingCount;
	private static int[] cellOffsetX;
	private static int[] cellOffsetY;
	private static int[] cellScale;
	private static int[] cellTimers;
	private static int[] cellStates;
	private static int[] cellBonus;
	private static int hintX;
	private static int hintY;
	/**
	 * popupX, popupY and popupTimer are parallel, with room for five popups.
	 */
	private static int[] popupX;
	private static int[] popupY;
	private static int[] popupTimer;
	private static int popupCount;
	private static int popupIndex;
	private static byte[] levelLayout;
	private static int[] goalTypes;
	private static int[] goalCounts;
	private static int[] goalProgress;
	private static int goalCount;
	private static int goalsDone;
	private static int tileTypeCount;
	private static int boardX;
	private static int boardY;
	private static int cellWidth;
	private static int cellHeight;
	private static int fallStep;
	private static int shakeTimer;
	private static int shakeX;
	private static int shakeY;
	private static int flashTimer;
	private static int flashColor;
	private static int hintTimer;
	/**
	 * The particle arrays share 32 slots. particleHead starts at -1, a value no slot index can
	 * take.
	 */
	private static int[] particleX;
	private static int[] particleY;
	private static byte[] particleLife;
	private static int particleHead;
	private static int particleCount;
	private static int particleFrame;
	static int dragScale;
	private static int dragOffset;
	static int keysBitmask;
	static boolean pauseRequested;
	private static String levelTitle;
	private static int titleX;
	private static int titleY;
	private static int titleTimer;
	private static int titleWidth;
	private static int infoX;
	private static int infoY;
	private static int infoWidth;
	private static int infoHeight;
	private static int infoTimer;
	private static int panelX;
	private static int panelY;
	private static String levelLabelText;
	private static String movesLabelText;
	private static boolean bonusActive;
	private static boolean waitingInput;
	private static boolean boardChecked;
	private static int[] checkMarks;
	private static boolean hintShown;
	private static int hintCell;
	private static int hintDir;
	private static int hintDelay;
	private static int idleTicks;
	private static boolean dragging;
	private static int dragDir;
	private static int dragCell;
	private static int dragX;
	private static int dragY;
	private static int dragDist;
	private static int dragSpeed;
	private static boolean autoPlay;
	private static int autoTimer;
	private static Animation[] effectAnims;
	private static Animation[] bonusAnims;
	private static int effectCount;
	private static int effectX;
	private static int effectY;
	private static int effectTimer;
	private static int bonusX;
	private static int bonusY;
	private static int bonusTimer;
	private static int bonusType;
	private static int comboTimer;
	private static int comboX;
	private static int comboY;
	private static int comboValue;
	private static int comboFrame;
	private static int messageTimer;
	private static int messageId;
	private static boolean messageShown;
	private static int messageX;
	private static int messageY;
	private static int messageFrame;
	private static int messageWidth;
	private static int messageHeight;
	private static int messageLines;
	private static byte[] messageData;
	private static boolean scoreSaved;
	/**
	 * levelTargetScores and levelMoveLimits have 15 entries each and pair by index. For example,
	 * entry 0 asks for 500 with 10 moves and entry 14 asks for 6000 with 80.
	 */
	private static int[] levelTargetScores;
	private static int[] levelMoveLimits;
	private static int targetIndex;
	private static int[] typeCounts;
	private static int statMatches;
	private static int statCombos;
	private static int statBonuses;
	private static int statMoves;
	private static int statTime;
	private static int statBest;
	private static byte statPage;
	private static int animClock;
	private static byte[] bgData;
	private static int bgId;
	private static byte[] tilesData;
	private static int tilesId;
	private static byte[] iconsData;
	private static int iconsId;
	private static byte[] uiData;
	private static int uiId;
	private static byte[] fxData;
	private static int fxId;
	private static byte[] fontData;
	private static int fontId;
	private static boolean resourcesLoaded;
	private static boolean resourcesDirty;
	private static int loadProgress;
	private static int[] starX;
	private static int[] starY;
	private static int[] starSpeed;
	private static int[] starFrame;
	private static int starCount;
	private static int starTimer;
	private static int starColor;
	private static int starBaseX;
	private static int starBaseY;
	private static int[] starAlpha;
	private static int windowX;
	private static int windowY;
	private static int windowW;
	private static int windowH;
	private static int windowTargetW;
	private static int windowTargetH;
	private static int windowStep;
	private static int windowTimer;
	private static int panelOffset;
	private static int panelTarget;
	private static int panelSpeed;
	private static int iconFrame;
	private static int iconTimer;
	private static int iconIndex;
	private static boolean windowOpen;
	private static int typeIndex;
	private static int[] typeOrder;
	private static int spawnSeed;
	private static int spawnCounter;
	private static int[] spawnPattern;
	private static int[][] savedBoards;
	private static int[][] savedStats;
	private static int savedCount;
	private static int savedIndex;
	private static boolean pendingRedraw;
	private static int redrawFrom;
	private static int redrawX;
	private static int redrawY;
	private static int redrawW;
	private static int redrawH;
	private static Sprite titleFont;
	private static byte[] titleData;
	private static int selectedStage;
	private static int selectedLevel;
	private static int mapX;
	private static int mapY;
	private static int mapScroll;
	private static boolean mapReady;
	private static int mapCursor;
	private static int mapTarget;
	private static int mapFrame;
	private static String stageName;
	private static String levelName;
	private static String infoText;
	private static String[] textLines;
	private static int lineCount;
	private static int lineWidth;
	private static int lineHeight;
	private static boolean textDirty;
	private static boolean textCentered;
	private static int textX;
	private static int textY;
	private static int textW;
	private static int textH;
	private static int textScroll;
	private static int textMax;
	private static short[] textOffsets;
	private static int textLength;
	private static int textStart;
	private static Animation[] animPool;
	private static int animPoolSize;
	private static int animPoolIndex;
	private static boolean animsPaused;
	private static int tickCount;
	private static int secondCount;
	private static int[] timerValues;
	private static int[] timerLimits;
	private static int timerIndex;
	private static boolean firstFrame;
	private static Random random;
	private static Sprite[] fonts;
	private static String urlString;
	private static int currentSound;
	private static int soundLoops;
	private static int soundVolume;
	private static int soundPriority;
	/**
	 * soundTypes, soundLengths and soundStreams each have 31 slots, one per sound number.
	 */
	private static int[] soundTypes;
	/**
	 * These are the three MIME types the Mobile Media API uses for tone sequences, WAV and MIDI.
	 */
	private static String[] soundMimeTypes;
	private static int[] soundLengths;
	private static int lastSound;
	private static ByteArrayInputStream[] soundStreams;
	private static Player player;
	private static boolean soundEnabled;
	private static int soundLevel;
	private static int keyState;
	private static int keyPressed;
	private static int keyReleased;
	private static int keyRepeat;
	private static int keyHeld;
	private static int[] keyHistory;
	private static int historyHead;
	private static int historyCount;
	private static byte[][] textData;
	private static short[][] textIndex;
	private static String languageCode;
	private static int textPack;
	private static int[] packOffsets;
	private static byte[][] packData;
	private static int[] headerMasks;
	private static int[] packLengths;
	private static int packCount;
	private static short[] paletteShorts;
	private static byte[] textBuffer;
	private static byte[] hexDigits;
	private static byte[] separatorChars;
	private static boolean isLoading;
	private static int screenWidth;
	private static int screenHeight;
	private static int centerX;
	private static int centerY;
	private static int clipW;
	private static int clipH;
	private static String errorMessage;
	private static int errorX;
	private static int errorY;
	private static int errorTimer;
	private static int[] errorCodes;
	private static int errorCount;
	private static boolean debugMode;
	private static int[] tintColors;
	private static int[] tintSizes;
	private static int[] tintOffsets;
	private static int resumeMenu;
	private static int resumeState;
	private static Sprite backgroundSprite;
	private static Sprite tileSprite;
	private static Sprite iconSprite;
	private static Sprite buttonSprite;
	private static Sprite frameSprite;
	private static Sprite[] tileSprites;
	private static Sprite cursorSprite;
	private static Sprite arrowSprite;
	private static Sprite[] buttonSprites;
	private static Sprite logoSprite;
	private static Sprite dividerSprite;
	static String version;
	private static String versionKey;

	static {
		int[] palette1 = { 16318421, 16449439, 16174859, 14662668, 16767515, 16769872 };
		int[] palette2 = { 5080069, 5080069, 12125952, 11691964, 1401774, 12194048, 14123264, 2331560 };
		int[] palette3 = { 16318421, 16449439, 16174859, 14662668, 16767515, 16769872 };
		lightColors = new int[] { 16750614, 16777215, 16767890, 13785863, 16756047, 16745227 };
		int[] zeros = { 0, 0, 0, 0, 0, 0 };
		int[] palette4 = { 16750614, 16777215, 16767890, 13785863, 16756047, 16745227 };
		int[] palette5 = { -65536, -8421505, -1470459, -16746752, -16776961, -65281 };
		(new int[1])[0] = 0;
		int[] sizes1 = { 182, 70, 14, 126 };
		int[] values1 = { 66, 120, 174, 66, 120, 174 };
		int[] values2 = { 105, 115, 105, 163, 173, 163 };
		tileColors = new int[] { 3889207, 7184671, 5057123, 9398204, 9580079, 14835527, 5974627, 10837167, 3102827,
				1817562, 7995392, 10485760, 9453568, 13663232, 1661541, 2067874 };
		int[] pattern1 = { 0, 2, 1, 2, 2, 1, 3, 2 };
		int[] pattern2 = { 0, 2, 1, 1, 3, 3, 4, 4 };
		int[] indices = { 0, 1, 2, 3, 4, 5, 6, 7 };
		int[] pattern3 = { 0, 1, 2, 1, 3, 4, 5, 6 };
		// stageOrder, stageEnabled and stageVisible each have 10 entries and line up by index.
		stageOrder = new byte[] { 2, 3, 4, 0, 6, 7, 1, 0, 5, 0 };
		stageEnabled = new boolean[] { true, true, true, true, false, true, true, true, true, false };
		stageVisible = new boolean[] { true, true, true, true, false, true, true, false, true, false };
		boolean[] flagsCopy = { true, true, true, false, true, false, true, true };
		barWidths = new int[] { 0, 40, 60, 80, 120 };
		// This alternates 1 and 0 across eight rows, starting with 1.
		rowParity = new int[] { 1, 0, 1, 0, 1, 0, 1, 0 };
		stepCount = 4;
		frameDelay = 120;
		isHidden = false;
		resumeAction = -1;
		loadingDone = false;
		mainMenu = new int[] { 0, 2, 3, 4, 6, 7, 30, 8, 9, 65, 59 };
		int[] menuCopy = { 0, 2, 3, 4, 6, 7, 30, 8, 9, 65, 59 };
		optionsMenu = new int[] { 4, 17, 16, 10, 11, 12, 13, 14, 15, 58, 59 };
		int[] helpItems = { 6, 18, 19, 20, 22, 24, 58, 59 };
		helpMenu = new int[] { 7, 25, 27, 58, 59 };
		ingameMenu = new int[] { 65, 2, 32, 7, 31, 33, 34, 0, 9, 58, 59 };
		confirmMenu = new int[] { 31, 58, 30 };
		resetMenu = new int[] { 24, 39, 40, 58, 59 };
		exitMenu = new int[] { 53, 54, 55, 65, 59 };
		quitMenu = new int[] { 0, 42, 43, 58, 59 };
		restartMenu = new int[] { 4, 45, 46, 58, 59 };
		moreGamesMenu = new int[] { 328, 42, 65, 65 };
		levelMenu = new int[] { 9, 36, 37, 58, 59 };
		gameOverMenu = new int[] { 47, 48, 49, 58, 59 };
		stageClearMenu = new int[] { 67, 51, 52, 65, 59 };
		levelBuffer = new byte[20];
		menuIndex = 0;
		menuCursor = 0;
		menuTransition = 0;
		menuStackCursors = new int[8];
		menuStack = new int[8][];
		indexStack = new int[8];
		stackDepth = -1;
		leftSoftkey = 65;
		rightSoftkey = 65;
		pressedItem = -1;
		transitionFrame = 0;
		textFlags = new boolean[] { false, false, false, true, true, true, true, false, false, false, false, true, false,
				false, true, true, false, false, false, false, true, false, false, false, false, false, false, false,
				false, true, true, true, true, true, false, true, false, true, true, true, true, true, true, true,
				true };
		fadeLevel = 0;
		fadeTarget = 0;
		loadStep = 0;
		loadingStage = -1;
		fullVersionKey = "MIDLET-FULLVERSION-URL";
		languageIndex = 0;
		// demoTimeLeft starts equal to demoTime, and the constructor copies demoTime into it
		// again.
		demoTime = 90000;
		demoTimeLeft = 90000;
		lastFrameTime = 0L;
		splashImage = null;
		pendingUrl = null;
		demoFlags = 0;
		demoLevels = 2;
		demoCounter = 0;
		demoPlayed = 0;
		scrollY = 0;
		textScrolling = false;
		achievementStrings = new int[] { 21, 22, 23, 24, 25, 26 };
		achievementBits = new int[] { 1, 2, 4, 8, 16, 32 };
		achievementIndex = 0;
		codePairs = new int[] { 191, 0, 192, 217, 192, 218, 193, 179, 193, 182, 193, 185, 193, 188, 193, 177, 193, 175,
				194, 10, 194, 11, 194, 12, 194, 13, 194, 14, 194, 15, 194, 16 };
		codeIndex = 0;
		codeLength = 0;
		settingsData = new byte[8];
		progressData = new byte[16];
		int[] counters = { 0, 0, 0, 0, 0 };
		saveOffset = 0;
		saveLength = 0;
		// There is room for 64 levels of stars and best results, more than the 15 target scores
		// listed below.
		levelStars = new byte[64];
		levelBest = new byte[64];
		totalStars = 0;
		levelLoaded = false;
		score = 0;
		displayedScore = 0;
		targetScore = 0;
		bonusScore = 0;
		comboCount = 0;
		moveCount = 0;
		timeLeft = 0;
		timeBonus = 0;
		levelScore = 0;
		scoreAnimTimer = 0;
		chainLength = 0;
		gameOver = false;
		levelComplete = false;
		firstPlay = true;
		swapping = false;
		matchCounts = new int[9];
		matchTypes = new int[9];
		boardCols = 7;
		boardRows = 7;
		cellTypes = new int[49];
		cellX = new int[49];
		cellY = new int[49];
		cellTargetY = new int[49];
		cellFrames = new int[49];
		cellDelays = new int[49];
		cellFlags = new byte[49];
		cellMatched = new byte[49];
		cellSpecial = new byte[49];
		cellLocked = new byte[49];
		cellFallSpeed = new int[49];
		cellOffsetX = new int[49];
		cellOffsetY = new int[49];
		cellScale = new int[49];
		cellTimers = new int[49];
		cellStates = new int[49];
		cellBonus = new int[49];
		popupX = new int[5];
		popupY = new int[5];
		popupTimer = new int[5];
		popupIndex = 0;
		goalProgress = new int[4];
		tileTypeCount = 6;
		fallStep = 1;
		particleX = new int[32];
		particleY = new int[32];
		particleLife = new byte[32];
		particleHead = -1;
		boardChecked = false;
		checkMarks = new int[49];
		hintShown = false;
		hintCell = 0;
		hintDir = 0;
		dragging = false;
		dragDir = 1;
		dragSpeed = 1;
		effectCount = 0;
		messageId = -1;
		messageShown = false;
		messageFrame = 0;
		scoreSaved = false;
		levelTargetScores = new int[] { 500, 750, 1000, 1250, 1500, 2000, 2250, 2500, 3000, 3500, 4000, 4500, 5000,
				5500, 6000 };
		levelMoveLimits = new int[] { 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80 };
		// There are six counters, the same as tileTypeCount.
		typeCounts = new int[6];
		// Every resource id starts at -1 while its data array is still unassigned.
		bgId = -1;
		tilesId = -1;
		iconsId = -1;
		uiId = -1;
		fxId = -1;
		fontId = -1;
		loadProgress = 0;
		starX = new int[6];
		starY = new int[6];
		starSpeed = new int[6];
		starFrame = new int[6];
		starAlpha = new int[6];
		windowX = 0;
		windowY = 0;
		windowW = 0;
		windowH = 0;
		windowTargetW = 0;
		windowTargetH = 0;
		windowStep = 0;
		windowTimer = 0;
		panelOffset = 0;
		panelTarget = 0;
		panelSpeed = 0;
		iconFrame = 0;
		iconTimer = 0;
		iconIndex = 0;
		windowOpen = false;
		typeIndex = 0;
		// There are six entries, the same as tileTypeCount.
		typeOrder = new int[6];
		// All twelve values lie between 2 and 6.
		spawnPattern = new int[] { 2, 3, 4, 5, 2, 3, 5, 6, 6, 4, 3, 6 };
		// There are 16 slots, each holding one 49-cell board, with a 26-int stats row per slot in
		// savedStats.
		savedBoards = new int[16][49];
		savedStats = new int[16][26];
		redrawFrom = 0;
		selectedStage = -1;
		selectedLevel = -1;
		mapReady = false;
		mapCursor = -1;
		mapTarget = -1;
		// This is a fixed pool of 256 Animation references, with animPoolSize 0 at start.
		animPool = new Animation[256];
		animPoolSize = 0;
		tickCount = 0;
		secondCount = 0;
		// timerValues and timerLimits pair up by index, for three timers.
		timerValues = new int[3];
		timerLimits = new int[3];
		firstFrame = true;
		random = new Random();
		currentSound = -1;
		soundVolume = 0;
		soundPriority = 0;
		soundTypes = new int[31];
		soundMimeTypes = new String[] { "audio/x-tone-seq", "audio/x-wav", "audio/midi" };
		soundLengths = new int[31];
		lastSound = -1;
		soundStreams = new ByteArrayInputStream[31];
		soundEnabled = true;
		keyHistory = new int[32];
		historyHead = 0;
		historyCount = 0;
		// textData and textIndex hold two parallel slots.
		textData = new byte[2][];
		textIndex = new short[2][];
		headerMasks = new int[] { -668729308, -668721920, -669712370, -668791296, -671080704, -670498786, -669318144,
				-671088626 };
		paletteShorts = null;
		textBuffer = new byte[99];
		hexDigits = new byte[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102 };
		separatorChars = new byte[] { 44, 46, 125, 46, 125, 46, 125, 46, 125 };
		isLoading = false;
		errorMessage = null;
		debugMode = false;
		// tintColors and tintSizes line up by index, eight entries each.
		tintColors = new int[] { 4325631, 16771072, 16711875, 16711680, 65280, 255, 16711680, 17663 };
		tintSizes = new int[] { 39, 42, 34, 30, 30, 30, 25, 40 };
		version = "x.x.x";
		// MIDlet-Version is the standard MIDP attribute holding the suite's version string.
		versionKey = "MIDlet-Version";
	}

	GameCanvas() {
		// The static reference is set before the thread starts, so code on that thread reaching
		// the canvas through it gets this instance.
		instance = this;
		// Full-screen mode gives the whole display to painting instead of a title and soft-key
		// labels.
		setFullScreenMode(true);
		new Thread(this).start();
		// Static fields outlive any one canvas, so the constructor resets the per-session values
		// that the static initializer sets only once.
		demoTimeLeft = demoTime;
		loadingDone = false;
		paintLocked = false;
		nextState = -1;
		frameCounter = 0;
		transitionFrame = 0;
		exitRequested = false;
		isHidden = false;
		// These repeat the static initializer's values, so a second canvas does not inherit the
		// previous selection.
		selectedLevel = -1;
		mapReady = false;
	}

	protected final void showNotify() {
		// Gives other threads, such as the game loop, a turn before the visibility flag changes.
		Thread.yield();
		isHidden = false;
		// Restores the level that hideNotify drops to 0.
		setSoundLevel(5);
		// Taken together, this needs the main menu to be current, and either state 2 with no menu
		// transition running or state 1 with loadingStage at -2.
		if ((gameState == 2 && currentMenu == mainMenu && menuTransition == 0 || gameState == 1 && loadingStage == -2)
				&& currentMenu == mainMenu) {
			playSound(0, -1);
		}
		// This does not depend on the check above. In state 1 with loadingStage at -2, the sound
		// is started whatever menu is current.
		if (gameState == 1 && loadingStage == -2) {
			playSound(0, -1);
		}
		// Menus that were open when the canvas was hidden get redrawn
		if (gameState == 2 && currentMenu == levelMenu) {
			menuRedraw = 2;
		}
		if (gameState == 2 && currentMenu == ingameMenu) {
			menuRedraw = 2;
		}
		if (gameState == 2 && currentMenu == resetMenu) {
			menuRedraw = 2;
		}
		if (gameState == 2 && currentMenu == quitMenu) {
			menuRedraw = 2;
		}
		if ((gameState == 2 || gameState == 5) && currentMenu == restartMenu) {
			menuRedraw = 2;
		}
		if (gameState == 2 && currentMenu == gameOverMenu) {
			menuRedraw = 2;
		}
		if (gameState == 2 && currentMenu == stageClearMenu) {
			menuRedraw = 1;
		}
		// Only the exit menu among the arrays defined here starts with 53, so this matches it by
		// its first entry in any game state. The null check covers the time before any menu has
		// been set.
		if (currentMenu != null && currentMenu[0] == 53) {
			menuRedraw = 2;
		}
	}

	protected final void hideNotify() {
		Thread.yield();
		isHidden = true;
		resumeMenu = -1;
		// State 24 has its resume state cleared here, before the menu handling below.
		if (gameState == 24) {
			resumeState = -1;
		}
		stopSound();
		// Sound is stopped first, then the level is zeroed. showNotify sets it back to 5.
		setSoundLevel(0);
		// Any running menu transition is cut off, so the menu comes back without one.
		menuTransition = 0;
		switch (gameState) {
		case 2:
		case 5:
			// Menus are compared by reference, so only these exact arrays match. An array with
			// equal contents, such as a copy of a menu, would not.
			if (currentMenu == levelMenu || currentMenu == resetMenu || currentMenu == gameOverMenu
					|| currentMenu == quitMenu || currentMenu == moreGamesMenu) {
				// These menus are reopened through showMenu with 2. None of them is the in-game or
				// main menu, so control goes on to the break.
				showMenu(currentMenu, 2);
			}
			if (currentMenu == ingameMenu) {
				// The in-game menu is reopened with 1 instead, and nothing else in the switch
				// runs.
				showMenu(currentMenu, 1);
				return;
			}
			if (currentMenu == mainMenu) {
				// For the main menu, no state is kept to resume into.
				resumeState = -1;
				return;
			}
			break;
		case 4:
			// In state 4, resumeAction is set only when isGameActive() holds. Otherwise it keeps
			// its value, which starts at -1.
			if (isGameActive()) {
				resumeAction = 2;
			}
			break;
		default:
			break;
		}
	}

	public final void show() {
		// Making the canvas current causes the platform to call showNotify once it is visible.
		Display.getDisplay(GloftDITW.midlet).setCurrent(this);
	}
}
