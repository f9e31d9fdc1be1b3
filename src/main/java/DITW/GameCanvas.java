package DITW;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import jukebox.Game;

/**
 * One canvas driven by its own thread. run() loops update, repaint and a 75 ms sleep until
 * quitting is set, then frees resources and destroys the MIDlet. All state is static.
 */
public final class GameCanvas extends Canvas implements Runnable {
	private static int[] itemButtonX = { 15, 31, 48, 64, 80 };
	/**
	 * cityX and cityY are parallel, and entry i of each gives one point, eight in all.
	 */
	private static int[] cityX = { 162, 185, 76, 120, 151, 81, 126, 151 };
	private static int[] cityY = { 235, 146, 120, 237, 154, 122, 179, 112 };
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
	private static int autoPauseTimer;
	private static boolean loadingDone;
	private static boolean quitting;
	private static Image backBuffer;
	private static Graphics bufferGraphics;
	private static int frameCounter;
	private static int levelPhase;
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
	private static int routeIndex;
	private static byte[] itemLineCounts;
	private static byte wrappedLineCount;
	private static int menuCursor;
	private static int menuScroll;
	private static int menuTop;
	private static int menuItemHeight;
	private static int menuWidth;
	private static int menuTransition;
	private static int menuX;
	private static int menuY;
	private static int menuHeight;
	private static int[] stateStack;
	/**
	 * menuStack, stateStack and indexStack share a depth of 8 nested menus. stackDepth
	 * starts at -1, below any valid index, so nothing is stacked yet.
	 */
	private static int[][] menuStack;
	private static int[] indexStack;
	private static int stackDepth;
	private static boolean gameStarted;
	private static int rightSoftkey;
	private static int leftSoftkey;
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
	private static int cityEndStage;
	private static int pressedItem;
	private static int transitionFrame;
	private static int transitionX;
	private static int transitionY;
	private static boolean backgroundDrawn;
	private static boolean[] textFlags;
	private static short fadeLevel;
	private static short fadeTarget;
    private static Animation loadingAnim;
    private static Animation[] splashAnims;
    private static Animation cameraActor;
	private static int loadStep;
	private static int loadingProgress;
	private static int loadTotal;
	private static Sprite smallFont;
	private static Sprite mainFont;
	private static Sprite bigFont;
	private static int lineSpacing;
	private static boolean soundOn;
	private static boolean vibrationOn;
	private static String fullVersionKey;
	private static byte volumeLevel;
	private static int demoTime;
	private static int demoTimeLeft;
	private static long lastFrameTime;
	private static Image splashImage;
	private static String pendingUrl;
	private static int unlockedMask;
	private static int demoLevels;
	private static int demoCounter;
	private static int demoPlayed;
   private static Animation dialog;
	private static int scrollY;
	private static int scrollMax;
	private static int scrollStep;
	private static int textWidth;
	private static int textHeight;
	private static boolean textScrolling;
	/**
	 * spriteIndex and achievementBits pair up by index. Each bit is a distinct power of
	 * two, so all six can be ORed into one mask without overlap.
	 */
	private static int[] spriteIndex;
	private static int[] achievementBits;
	private static int achievementToShow;
	private static int achievementShown;
	private static int achievementTimer;
	private static int achievementX;
	private static int achievementY;
	private static byte unlockedItems;
	private static int[] entryTable;
	private static int fieldX;
	private static int fieldY;
	private static byte[] settingsData;
	private static byte[] checkpointFlags;
	private static int saveOffset;
	private static int saveLength;
	private static byte[] levelStars;
	private static byte[] levelBest;
	private static int totalStars;
	private static int unlockedLevels;
	private static boolean campaignMode;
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
	static int levelScore;
	private static int scoreAnimTimer;
	private static int chainLength;
	private static boolean gameOver;
	private static boolean levelComplete;
	private static boolean firstPlay;
    private static int gameMode;
	private static int cursorX;
	private static int selectedX;
	private static int selectedY;
	private static int selectionTimer;
	private static boolean hasSelection;
	private static int swapFrom;
	private static int swapTo;
	private static boolean endFlag;
	private static int[] columnX;
	private static int[] rowY;
	/**
	 * The board is 7 by 7, which is why every per-cell array below has 49 slots. Changing either
	 * dimension means resizing all of them and the inner length of savedBoards.
	 */
	private static int boardCols;
	private static int boardRows;
	private static int[] cellTypes;
	private static int[] boardBackup;
	private static int[] cardPairIds;
	private static int[] matchAccum;
	private static int[] cellAnim;
	private static int[] cellBonus;
	private static byte[] blockedCells;
	private static byte[] cellHeat;
	private static byte[] cellCooldowns;
	private static byte[] cellFade;
	private static int[] cellCounters;
	private static int oldestCellAge;
	private static int[] cellPrevType;
	private static int[] cellDrawState;
	private static int[] cardPixelX;
	private static int[] cardPixelY;
	private static int[] targetX;
	private static int[] targetY;
	private static int hintX;
	private static int hintY;
	/**
	 * itemsFound, buttonHover and buttonState are parallel, with room for five popups.
	 */
	private static int[] itemsFound;
	private static int[] buttonHover;
	private static int[] buttonState;
	private static int popupCount;
	private static int popupIndex;
	private static byte[] levelLayout;
	private static int[] goalTypes;
	private static int[] goalCounts;
	private static int[] rectBuffer;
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
	 * The particle arrays share 32 slots. comboIndex starts at -1, a value no slot index can
	 * take.
	 */
	private static int[] runLengths;
	private static int[] runStarts;
	private static byte[] runTypes;
	private static int comboIndex;
	private static int particleCount;
	private static int displayedLevel;
	static int lastBonus;
	static boolean bonusMode;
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
	private static int[] hintFlags;
	private static boolean boardStable;
	private static int possibleMoves;
	private static int hintCellA;
	private static int hintCellB;
	private static boolean hintHorizontal;
	private static int hintsLeft;
	private static int tickCounter;
	private static int speedTicks;
	private static int speedInterval;
	private static int maxEnergy;
	private static boolean timeAttack;
	private static int playTicks;
    private static Animation[] fallingAnims;
	private static Animation[] overlayAnims;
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
	private static int layoutFrame;
	private static boolean frozen;
	private static int cursorPixelX;
	private static int cursorPixelY;
	private static int inputLock;
	private static int barValue;
	private static int barTarget;
	private static int messageLines;
	private static byte[] dialogData;
	private static boolean scoreSaved;
	/**
	 * levelTargetScores and levelTargets have 15 entries each, one a level: the score goal of
	 * mode 1 (500 up to 6000) and the number of tiles mode 3 asks to collect (10 up to 80).
	 */
	private static int[] levelTargetScores;
	private static int[] levelTargets;
	private static int targetIndex;
	private static int[] spawnTypes;
	private static int statMatches;
	private static int statCombos;
	private static int statBonuses;
	private static int statMoves;
	private static int statTime;
	private static int statBest;
	private static byte statPage;
	private static int animClock;
	private static byte[] itemHuntLevelsDone;
	private static int itemHuntLevel;
	private static byte[] scoreGoalLevelsDone;
	private static int scoreGoalLevel;
	private static byte[] bubbleLevelsDone;
	private static int bubbleLevel;
	private static byte[] collectLevelsDone;
	private static int collectLevel;
	private static byte[] puzzleLevelsDone;
	private static int puzzleLevel;
	private static byte[] starLevelsDone;
	private static int starLevel;
	private static boolean resourcesLoaded;
	private static boolean resourcesDirty;
	private static int loadProgress;
	private static int[] typeCounts;
	private static int[] runTypeCounts;
	private static int[] levelClearedByType;
	private static int[] tileCountsD;
	private static int starCount;
	private static int starTimer;
	private static int starColor;
	private static int starBaseX;
	private static int starBaseY;
	private static int[] clearedByType;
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
	private static int[] sortOrder;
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
	private static byte[] memoryLevelsDone;
	private static int memoryLevel;
	private static int messageMode;
	private static int overlayPhase;
	private static int slideInType;
	private static int slideOutType;
	private static boolean overlayModal;
	private static int effectCode;
	private static int overlayTicks;
	private static String currentMessage;
	private static String dialogTitle;
	private static String dialogCaption;
	private static String[] messagePages;
	private static int pageIndex;
	private static int pageTimer;
	private static int lineHeight;
	private static boolean textDirty;
	private static boolean dialogDirty;
	private static int targetScale;
	private static int overlayScale;
	private static int overlayOffsetX;
	private static int targetOffsetY;
	private static int overlayOffsetY;
	private static int dialogAnchor;
	private static short[] pageLineBreaks;
	private static int dialogIconWidth;
	private static int effectHeight;
	private static Animation[] actors;
	private static int actorCount;
	private static int activeCount;
	private static boolean animsPaused;
	private static int tutorialsShown;
	private static int levelTutorialsShown;
	private static int[] pendingTutorials;
	private static int[] pendingTutorialIcons;
	private static int pendingTutorialCount;
	private static boolean firstFrame;
	private static Random random;
	private static Sprite[] boardSprites;
	private static String levelFileName;
	private static int loadedCity;
	private static int soundLoops;
	private static int soundVolume;
	private static int[] soundPriority;
	/**
	 * soundTypes, soundPriority and soundStreams each have 31 slots, one per sound number.
	 */
	private static int[] soundTypes;
	/**
	 * These are the three MIME types the Mobile Media API uses for tone sequences, WAV and MIDI.
	 */
	private static String[] soundMimeTypes;
	private static int currentSound;
	private static ByteArrayInputStream[] soundStreams;
	private static Player currentPlayer;
	private static boolean soundEnabled;
	private static int keyDelay;
	private static int keysHeld;
	private static int keyPressed;
	private static int keysPrevious;
	private static int keysDown;
	private static int keysReleased;
	private static int[] keyHistory;
	private static int historyHead;
	private static int historyCount;
	private static byte[][] stringBytes;
	private static short[][] stringOffsets;
	private static String languageCode;
	private static int textPack;
	private static int[] packOffsets;
	private static byte[][] packData;
	private static int[] levelSizes;
	private static int[] packLengths;
	private static int packCount;
	private static short[] sineTable;
	private static byte[] textBuffer;
	private static byte[] digitChars;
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
	private static int backgroundDirty;
	private static int screenDirty;
	private static Sprite fontMedium;
	private static Sprite[] sprites;
	private static Sprite doorSprite;
	private static Sprite loadingSprite;
	private static Sprite[] splashSprites;
	private static Sprite gateSprite;
	private static Sprite dividerSprite;
	static String version;
	private static String versionKey;
    private static int[] rowOffsets;
    private static int[] cellOffsets;
    private static byte[] byteBuffer;
    private static int[] colHeights;
    private static int pauseTimer;
    private static boolean canDraw;
    private static int[] animFrames;
    private static int[] cellAges;
    private static int bottomOverlayFrame;
    private static int bottomOverlayPeriod;
    private static int bonus;
    private static int captionSprite;
    private static int bottomBorderSprite;
    private static int bottomSprite;
    private static int arrowAnim;
    private static int arrowFrame;
    private static short activeBlock;
    private static int language;
    private static int currentIndex;
    private static boolean musicOn;
    private static int soundMode;
    private static int scrollX;
    private static int panelHeight;
    private static int bottomBorderY;
    private static int pauseCount;
    private static int totalScore;
    private static int freePlayScore;
    private static int speedX;
    private static int levelIndex;
    private static int heroIndex;
    private static int selectedCity;
    private static int cityFirstStage;
    private static int startMapFrame;
    private static int targetMapFrame;
    private static int mapFrame;
    private static int animStep;
    private static int cursorCol;
    private static int cursorRow;
    private static int pickedType;
    private static int tableSize;
    private static byte[] packedData;
    private static int[] tableA;
    private static int[] tableB;
    private static int playState;
    private static int returnState;
    private static int stateTimer;
    private static int moveDirection;
    private static int pickedPiece;
    private static int firstPick;
    private static int secondPick;
    private static int comboPoints;
    private static int comboLength;
    private static int levelInMode;
    private static int chainCount;
    private static int matchCount;
    private static int blinkType;
    private static int blinkReplacement;
    private static int startTime;
    private static boolean lastSwapInvalid;
    private static int comboTotal;
    private static int levelTilesCleared;
    private static int animCounterB;
    private static int animCounterD;
    private static int levelBestCombo;
    private static int elapsedSeconds;
    private static int tilesCleared;
    private static int placeCalls;
    private static int invalidSwaps;
    private static int recycleCount;
    private static int maxCombo;
    private static int bestCombo;
    private static int bestMoveTiles;
    private static int tilesThisMove;
    private static int threeCount;
    private static int fourCount;
    private static int fiveCount;
    private static int snapshotCount;
    private static int snapshotIndex;
    private static boolean snapshotPending;
    private static int pageDelay;
    private static int keysPressed;
    private static int[] fillPixels;
   private static int[] barSteps = {15, 31, 48, 64, 80};
   private static int[] scratchValues;
   private static boolean[] flags;
   private static int[] valueTable;
   private static boolean active;
   private static int firstVisibleItem;
   private static int visibleItemCount;
   private static int itemCount;
   private static int spinnerAnim;
   private static boolean showEffects;
   private static int topEffectAnim;
   private static int topEffectFrames;
   private static Sprite mapSprite;
   private static Sprite counterAtlas;
   private static Sprite worldSprite;
   private static int panelTop;
   private static int topBorderY;
   private static int selectedEntry;
   private static int scrollValue;
   private static int pendingValue;
   private static boolean moving;
   private static int moveKeys;
   private static int curY;
   private static int sliderOffset;
   private static int unlockedCity;
   private static int unlockedItem;
   private static int[] panelPuzzleUnlockScore;
   private static int scoreGoal;
   private static int collectType;
   private static int collectTarget;
   private static int pageCode;
    private static int[] animOffsets = {15, 31, 48, 64, 80};
    private static int[] lookupTable;
    private static boolean[] toggles;
    private static int[] counts;
    private static int[] indices;
    private static int[] extraRoute;
    private static int    maxLineWidth;
    private static int    selectableCount;
    private static int lastInputX;
    private static int lastInputY;
    private static boolean cursorHidden;
    private static int    flagMask;
    private static boolean boardCleared;
    private static boolean cardsBlocked;
    private static int    freePlayBest;
  private static int[] stepValues = {15, 31, 48, 64, 80};
  private static int[] colorTable;
  private static boolean[] enabledFlags;
  private static int[] offsetTable;
  private static int[] sizeTable;
  private static boolean initialized;
  private static boolean overlayShown;
  private static int[][] levelData2;
  private static boolean panelDrawn;
  private static int counterAY;
  private static int loadCounter;
  private static int loadIndex;
  private static int currentItem;
  private static int itemId;
  private static int menuOffset;
  private static int menuTarget;
  private static int menuStep;
  private static boolean hasMenuAssets;
  private static boolean pauseFlag;
  private static int progressPermille;
  private static boolean suppressEvents;
  private static int spreadCalls;
  private static int statC;
  private static int bestPercent;
  private static boolean menuDone;
    private static int[] thresholds = {15, 31, 48, 64, 80};
    private static int[] widths;
    private static byte[] levelData;
    private static boolean[] keyFlags;
    private static int[] scores;
    private static boolean paused;
    private static int[] posX;
    private static int[] posY;
    private static int[] speedY;
    private static int[] timers;
    private static byte modeFlag;
    private static int[][] grid;
    private static Sprite cursor;
    private static Image lockImage;
    private static int pendingMask;
    private static boolean busy;
    private static int titleIndex;
    private static int bestStage;
    private static boolean drawHeaderFlag;
    private static int[] stepThresholds = {15, 31, 48, 64, 80};
    private static int[] savedValues;
    private static int[] savedStates;
    private static boolean[] stageFlags;
    private static boolean boardDirty2;
    private static int[] tileFrames;
    private static int[] routeTable;
    private static int[] scoreTable;
    private static int[] timeTable;
    private static int[] unitTable;
    private static byte menuIndex;
    private static int[][] layoutTable;
    private static int[] weightTable;
    private static int originX;
    private static int originY;
    private static int zoneIndex;
    private static int areaCount;
    private static int baseValue;
    private static int cycleCount;
    private static int delayTicks;
    private static int groupIndex;
    private static short packedValue;
    private static int pendingTicks;
    private static int queueLength;
    private static int roundIndex;
    private static int unitCount;
    private static int velX;
    private static int velY;
    private static int accel;
    private static boolean stageCompleteFlag;
    private static boolean scrollFlag;
    private static byte levelRating;
    private static int scoreDelta;
    private static int newTileNum;
    private static int phaseIndex;
    private static int repeatTimer;
    private static int heldKey;
    private static int[] minMoves;
    private static int cooldown;
    private static int[] altRoute;
    private static int[] levelUnlocked2;
    private static int[] cellOriginX;
    private static int[] cellOriginY;
    private static boolean boardDirty3;
    private static int difficulty;
    private static int boardKind2;
    private static int cursorVisible;
    private static int screenState;
    private static String levelNameText;
    private static int bubbleReplacedCount;
    private static int movesLimit;
    private static int bubbleCount;
    private static int collectShown;
    private static byte cellTypeLimit;
    private static boolean allTilesCleared;
    private static int lineIndex;
    private static int lineBaseY;
    private static int cardsLeft;
    private static int clearedCount;
    private static int lastHover;
    private static int maxScoreRef;
	private static int dropCount;
	private static int hintTimer2;
	private static int dropMode;
	private static int progressEnd;
	private static int fadeStart;
	private static int fadeStep;
	private static int hoverX;
	private static int hoverY;
	private static int bonusHintTimer;
	private static int textPhase;
	private static int textStart;
	private static int textEnd;
	private static int textFrames;
	private static int[] cellStates;
	private static int boardTop;
	private static int boardWidthCache;
	private static int hintCounter;
	private static int bonusCounter;
	private static int cycleIndex;
	private static int animElapsed;
	private static int markedIndex;
	private static int renderCols;
	private static int renderRows;
	private static int renderWidth;
	private static int renderHeight;
	private static int[] stageTimeLimits;
	private static int menuPage;
	private static int scoreBase;
	private static boolean boardDirty;
	private static int hintIndex;
	private static int lastCellX;
	private static int lastCellY;
	private static boolean levelWon2;
	private static int[] stepTable = {15, 31, 48, 64, 80};
	private static int[] slotX;
	private static int[] slotY;
	private static int[] slotWidth;
	private static int activeIndex;
	private static int tickCount;
	private static byte inputMode;
	private static short animTimer;
	private static int stageIndex;
	private static int menuCount;
	private static int frameTick;
	private static int scoreAddPerTile;
	private static int minRemovedCol;
	private static int maxRemovedCol;
	private static int minRemovedRow;
	private static int maxRemovedRow;
	private static int multiplier;
   private static final int BOARD_NORMAL = 1;
   private static final int ROW_HORIZONTAL = 2;
   private static final int SND_ROYCOMBOHITA = 7;
   private static final int SND_ROYCOMBOHITB = 8;
   private static final int SND_ENERGYHEAL = 12;
   private static final int SND_STARGET = 13;
   private static final int SND_ROYBOMB = 14;
   private static final int SND_ROYSWAR = 15;
   private static final int SND_ROYCHEMICAL = 16;
   private static int [] itemTargetX={15,31,48,64,80};
   private static int[] intBuffer;
   private static boolean stateFlag;
   private static int[] indexTable;
   private static int[] cellList;
   private static int stateValue;
   private static int stepValue;
   private static boolean allBonusesFound;
   private static boolean jingleReplay;
   private static int delayCounter;
   private static int rowsClearedTotal;
   private static int matchCounterSeries;
   private static int matchCounterSeriesMax;
   private static int matchCounterGlobalMax;
    private static int[] frameTable;
    private static int[] posTableX;
    private static int[] posTableY;
    private static int[] speedTable;
    private static int[] delayTable;
    private static int[] flagTable;
    private static int labelHeight;
    private static Animation activeAnimation;
    private static Sprite iconSprite;
    private static int selectedIndex;
    private static int stageScore;
    private static boolean pendingReset;
    private static int sortCount;
    private static Sprite hintSprite;
    private static boolean layoutDone;
  private static int[] cellOffsets2;
  private static int[] cellIndices;
  private static int[] cellTimers;
  private static Animation fontHolder;
  private static int offsetX;
  private static int offsetY;
  private static String libName;
  private static int libEntryCount;
  private static int[] libOffsets;
  private static byte[][] libCache;
  private static int fillColor;
    private static int[] boundsBuffer;
    private static boolean textFinished;
    /**
     * Text-scroll position (fixed-point: high 8 bits are the character index).
     */
    private static int scrollPosition;
    private static int scrollDeltaX;
    /**
     * Slide offset of the side panel (fixed point, 8 fractional bits).
     */
    private static int slideY;
    /**
     * Vertical offset of the text (fixed point, 8 fractional bits).
     */
    private static int slideX;
    private static int scrollSpeedY;
    private static int slideStep;
    /**
     * Text currently displayed.
     */
    private static String currentText;
    private static int currentPage;
    /**
     * Total number of text pages.
     */
    private static int pageCount;
    private static int[] pageLineWidths;
    private static int photoX;
    private static boolean photoDrawn;
    private static int[] regionPixels;


	static {
		lightColors = new int[] { 16750614, 16777215, 16767890, 13785863, 16756047, 16745227 };
		tileColors = new int[] { 3889207, 7184671, 5057123, 9398204, 9580079, 14835527, 5974627, 10837167, 3102827,
				1817562, 7995392, 10485760, 9453568, 13663232, 1661541, 2067874 };
		// stageOrder, stageEnabled and stageVisible each have 10 entries and line up by index.
		stageOrder = new byte[] { 2, 3, 4, 0, 6, 7, 1, 0, 5, 0 };
		stageEnabled = new boolean[] { true, true, true, true, false, true, true, true, true, false };
		stageVisible = new boolean[] { true, true, true, true, false, true, true, false, true, false };
		barWidths = new int[] { 0, 40, 60, 80, 120 };
		// This alternates 1 and 0 across eight rows, starting with 1.
		rowParity = new int[] { 1, 0, 1, 0, 1, 0, 1, 0 };
		stepCount = 4;
		frameDelay = 120;
		isHidden = false;
		autoPauseTimer = -1;
		loadingDone = false;
		mainMenu = new int[] { 0, 2, 3, 4, 6, 7, 30, 8, 9, 65, 59 };
		optionsMenu = new int[] { 4, 17, 16, 10, 11, 12, 13, 14, 15, 58, 59 };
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
		itemLineCounts = new byte[20];
		wrappedLineCount = 0;
		menuCursor = 0;
		menuTransition = 0;
		stateStack = new int[8];
		menuStack = new int[8][];
		indexStack = new int[8];
		stackDepth = -1;
		rightSoftkey = 65;
		leftSoftkey = 65;
		pressedItem = -1;
		transitionFrame = 0;
		textFlags = new boolean[] { false, false, false, true, true, true, true, false, false, false, false, true, false,
				false, true, true, false, false, false, false, true, false, false, false, false, false, false, false,
				false, true, true, true, true, true, false, true, false, true, true, true, true, true, true, true,
				true };
		fadeLevel = 0;
		fadeTarget = 0;
		loadStep = 0;
		loadingProgress = -1;
		fullVersionKey = "MIDLET-FULLVERSION-URL";
		volumeLevel = 0;
		// demoTimeLeft starts equal to demoTime, and the constructor copies demoTime into it
		// again.
		demoTime = 90000;
		demoTimeLeft = 90000;
		lastFrameTime = 0L;
		splashImage = null;
		pendingUrl = null;
		unlockedMask = 0;
		demoLevels = 2;
		demoCounter = 0;
		demoPlayed = 0;
		scrollY = 0;
		textScrolling = false;
		spriteIndex = new int[] { 21, 22, 23, 24, 25, 26 };
		achievementBits = new int[] { 1, 2, 4, 8, 16, 32 };
		unlockedItems = 0;
		entryTable = new int[] { 191, 0, 192, 217, 192, 218, 193, 179, 193, 182, 193, 185, 193, 188, 193, 177, 193, 175,
				194, 10, 194, 11, 194, 12, 194, 13, 194, 14, 194, 15, 194, 16 };
		fieldX = 0;
		fieldY = 0;
		settingsData = new byte[8];
		checkpointFlags = new byte[16];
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
		timeBonus = 0;
		scoreAnimTimer = 0;
		chainLength = 0;
		gameOver = false;
		levelComplete = false;
		firstPlay = true;
		endFlag = false;
		columnX = new int[9];
		rowY = new int[9];
		boardCols = 7;
		boardRows = 7;
		cellTypes = new int[49];
		boardBackup = new int[49];
		cardPairIds = new int[49];
		matchAccum = new int[49];
		cellAnim = new int[49];
		cellBonus = new int[49];
		blockedCells = new byte[49];
		cellHeat = new byte[49];
		cellCooldowns = new byte[49];
		cellFade = new byte[49];
		cellCounters = new int[49];
		cellPrevType = new int[49];
		cellDrawState = new int[49];
		cardPixelX = new int[49];
		cardPixelY = new int[49];
		targetX = new int[49];
		targetY = new int[49];
		itemsFound = new int[5];
		buttonHover = new int[5];
		buttonState = new int[5];
		popupIndex = 0;
		rectBuffer = new int[4];
		tileTypeCount = 6;
		fallStep = 1;
		runLengths = new int[32];
		runStarts = new int[32];
		runTypes = new byte[32];
		comboIndex = -1;
		boardChecked = false;
		hintFlags = new int[49];
		boardStable = false;
		possibleMoves = 0;
		hintTimer = 0;
		hintHorizontal = false;
		hintsLeft = 1;
		maxEnergy = 1;
		effectCount = 0;
		layoutFrame = -1;
		frozen = false;
		inputLock = 0;
		scoreSaved = false;
		levelTargetScores = new int[] { 500, 750, 1000, 1250, 1500, 2000, 2250, 2500, 3000, 3500, 4000, 4500, 5000,
				5500, 6000 };
		levelTargets = new int[] { 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80 };
		// There are six counters, the same as tileTypeCount.
		spawnTypes = new int[6];
		// Each mode's current level starts at -1: none is chosen yet.
		itemHuntLevel = -1;
		scoreGoalLevel = -1;
		bubbleLevel = -1;
		collectLevel = -1;
		puzzleLevel = -1;
		starLevel = -1;
		typeCounts = new int[6];
		runTypeCounts = new int[6];
		levelClearedByType = new int[6];
		tileCountsD = new int[6];
		clearedByType = new int[6];
		windowX = 0;
		windowY = 0;
		windowW = 0;
		windowH = 0;
		windowTargetW = 0;
		windowTargetH = 0;
		windowStep = 0;
		windowTimer = 0;
		panelTarget = 0;
		panelSpeed = 0;
		iconFrame = 0;
		iconTimer = 0;
		windowOpen = false;
		typeIndex = 0;
		// There are six entries, the same as tileTypeCount.
		sortOrder = new int[6];
		// All twelve values lie between 2 and 6.
		spawnPattern = new int[] { 2, 3, 4, 5, 2, 3, 5, 6, 6, 4, 3, 6 };
		// There are 16 slots, each holding one 49-cell board, with a 26-int stats row per slot in
		// savedStats.
		savedBoards = new int[16][49];
		savedStats = new int[16][26];
		redrawFrom = 0;
		memoryLevel = -1;
		messageMode = -1;
		overlayModal = false;
		iconIndex = -1;
		effectCode = -1;
		// This is a fixed pool of 256 Animation references, with actorCount 0 at start.
		actors = new Animation[256];
		actorCount = 0;
		tutorialsShown = 0;
		levelTutorialsShown = 0;
		// pendingTutorials and pendingTutorialIcons pair up by index, for three timers.
		pendingTutorials = new int[3];
		pendingTutorialIcons = new int[3];
		firstFrame = true;
		random = new Random();
		loadedCity = -1;
		soundVolume = 0;
		soundTypes = new int[31];
		soundMimeTypes = new String[] { "audio/x-tone-seq", "audio/x-wav", "audio/midi" };
		soundPriority = new int[31];
		currentSound = -1;
		soundStreams = new ByteArrayInputStream[31];
		soundEnabled = true;
		keyHistory = new int[32];
		historyHead = 0;
		historyCount = 0;
		// stringBytes and stringOffsets hold two parallel slots.
		stringBytes = new byte[2][];
		stringOffsets = new short[2][];
		levelSizes = new int[] { -668729308, -668721920, -669712370, -668791296, -671080704, -670498786, -669318144,
				-671088626 };
		sineTable = null;
		textBuffer = new byte[99];
		digitChars = new byte[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102 };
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
		// Static fields outlive any one canvas, so the constructor resets the per-session values
		// that the static initializer sets only once.
		demoTimeLeft = demoTime;
		loadingDone = false;
		gameStarted = false;
		levelPhase = -1;
		frameCounter = 0;
		transitionFrame = 0;
		quitting = false;
		isHidden = false;
		// These repeat the static initializer's values, so a second canvas does not inherit the
		// previous selection.
		messageMode = -1;
		overlayModal = false;
		// Started last, so the loop sees this canvas's values and not the previous one's quitting.
		new Thread(this).start();
	}


	protected final void showNotify() {
		// Gives other threads, such as the game loop, a turn before the visibility flag changes.
		Thread.yield();
		isHidden = false;
		// Restores the level that hideNotify drops to 0.
		setSoundLevel(5);
		// Taken together, this needs the main menu to be current, and either state 2 with no menu
		// transition running or state 1 with loadingProgress at -2.
		if ((gameState == 2 && currentMenu == mainMenu && menuTransition == 0 || gameState == 1 && loadingProgress == -2)
				&& currentMenu == mainMenu) {
			playSoundLooped(0, -1);
		}
		// This does not depend on the check above. In state 1 with loadingProgress at -2, the sound
		// is started whatever menu is current.
		if (gameState == 1 && loadingProgress == -2) {
			playSoundLooped(0, -1);
		}
		// Menus that were open when the canvas was hidden get redrawn
		if (gameState == 2 && currentMenu == levelMenu) {
			routeIndex = 2;
		}
		if (gameState == 2 && currentMenu == ingameMenu) {
			routeIndex = 2;
		}
		if (gameState == 2 && currentMenu == resetMenu) {
			routeIndex = 2;
		}
		if (gameState == 2 && currentMenu == quitMenu) {
			routeIndex = 2;
		}
		if ((gameState == 2 || gameState == 5) && currentMenu == restartMenu) {
			routeIndex = 2;
		}
		if (gameState == 2 && currentMenu == gameOverMenu) {
			routeIndex = 2;
		}
		if (gameState == 2 && currentMenu == stageClearMenu) {
			routeIndex = 1;
		}
		// Only the exit menu among the arrays defined here starts with 53, so this matches it by
		// its first entry in any game state. The null check covers the time before any menu has
		// been set.
		if (currentMenu != null && currentMenu[0] == 53) {
			routeIndex = 2;
		}
	}


	protected final void hideNotify() {
		Thread.yield();
		isHidden = true;
		backgroundDirty = -1;
		// State 24 has its resume state cleared here, before the menu handling below.
		if (gameState == 24) {
			screenDirty = -1;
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
				// These menus are reopened through loadRoute with 2. None of them is the in-game or
				// main menu, so control goes on to the break.
				loadRoute(currentMenu, 2);
			}
			if (currentMenu == ingameMenu) {
				// The in-game menu is reopened with 1 instead, and nothing else in the switch
				// runs.
				loadRoute(currentMenu, 1);
				return;
			}
			if (currentMenu == mainMenu) {
				// For the main menu, no state is kept to resume into.
				screenDirty = -1;
				return;
			}
			break;
		case 4:
			// In state 4, autoPauseTimer is set only when canAct() holds. Otherwise it keeps
			// its value, which starts at -1.
			if (canAct()) {
				autoPauseTimer = 2;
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

	private static void setSoundLevel(int level) {
		soundVolume = level;
	}


    public final void run() {
        // When soundMode is 0 the level comes from Game.getCurrentValue(), the plays left, and otherwise from the same call.
        volumeLevel = 0 == soundMode ? (byte) Game.getCurrentValue() : 0 == 0 ? (byte) Game.getCurrentValue() : (byte) -1;
        setMode(0);
        while (!quitting) {
            System.currentTimeMillis();
            Thread.yield();
            // While paused the loop only yields: no update, no repaint, and key events are not
            // folded.
            if (!isHidden) {
                if (keyDelay > 0) {
                    keyDelay--;
                }
                // fold this frame's key events into the held / newly pressed masks
                keysHeld = (keysHeld & ~keysReleased) | keysDown;
                // Keeps a release only for keys that also went down this frame, so a tap shorter
                // than one frame reads as held for exactly one frame and is cleared by the mask on
                // the next frame.
                keysReleased &= keysDown;
                keysDown = 0;
                keysPressed = keysHeld & ~keysPrevious;
                keysPrevious = keysHeld;
                if (pendingUrl != null) {
                    Game.launchCurrentLink();
                    pendingUrl = null;
                }
                // canDraw is false only while update() runs.
                canDraw = false;
                update();
                canDraw = true;
                repaint();
                // serviceRepaints waits for paint to finish, so each frame is drawn before the
                // sleep and frames are at least 75 ms apart.
                serviceRepaints();
                try {
                    Thread.sleep(75L);
                } catch (Exception e) {}
                // A fresh press of bit 0x8000 or 0x10000 is followed at once by keyReleased for
                // codes -6 and -7.
                if ((keysPressed & 0x18000) != 0) {
                    keyReleased(-6);
                    keyReleased(-7);
                }
            }
        }
        // Exceptions during cleanup are swallowed so destroyApp still runs.
        try {
            for (int i = 0; i < titleFont.paletteCount; i++) {
                titleFont.freePaletteCache(i);
            }
            for (int i = 0; i < mainFont.paletteCount; i++) {
                mainFont.freePaletteCache(i);
            }
            freeSounds();
            // Sprites 1, 6, 7 and 13 are kept; the others among the first 45 are freed.
            for (int i = 0; i < 45; i++) {
                if (i != 1 && i != 6 && i != 7 && i != 13 && sprites[i] != null) {
                    sprites[i].free();
                    sprites[i] = null;
                }
            }
            if (fallingAnims != null) {
                for (int i = 0; i < 2; i++) {
                    fallingAnims[i] = null;
                }
                fallingAnims = null;
            }
            currentIndex = 0;
            clearActors();
            if (boardSprites != null) {
                boardSprites[2] = null;
            }
            backBuffer = null;
            splashImage = null;
            doorSprite = null;
            loadingSprite = null;
            bufferGraphics = null;
            // The level cache is reset to 8 empty slots, and stackDepth -1 means none is loaded.
            stateStack = new int[8];
            menuStack = new int[8][];
            indexStack = new int[8];
            stackDepth = -1;
        } catch (Exception e) {}
        // Static references are cleared only after destroyApp returns.
        GloftDITW.midlet.destroyApp(true);
        GloftDITW.instance = null;
        GloftDITW.midlet = null;
    }


    /**
     * Synchronized on the class, and one call is one frame of logic: the overlay first, then the
     * current gameState.
     */
    private static synchronized void update() {
        frameCounter++;
        // Overlay logic runs in every state except 2 and 5, the two states entered right after
        // loadRoute and driven by handleMenuInput.
        if (hasTarget() && gameState != 2 && gameState != 5) {
            overlayTicks++;
            // Phase 1 slides in, phase 2 holds the message, and phase 3 slides out and calls
            // resetCursor. overlayTicks restarts at 0 on each change, so a value of 1 means the
            // first frame of a phase.
            overlay: switch (overlayPhase) {
                case 1:
                    if (overlayTicks == 1) {
                        buildLines();
                        computeOffsets();
                    }
                    switch (slideInType) {
                        case 0:
                            // The scale doubles every frame: from 8 to a target of 64 takes 3
                            // frames, then it clamps.
                            if ((overlayScale <<= 1) >= targetScale) {
                                overlayScale = targetScale;
                                break;
                            }
                            break overlay;
                        case 1:
                            // Slides move 32 px per frame; from -240 the overlay reaches 0 in 8
                            // frames.
                            if ((overlayOffsetX += 32) >= 0) {
                                overlayOffsetX = 0;
                                break;
                            }
                            break overlay;
                        case 2:
                            if ((overlayOffsetX -= 32) <= 0) {
                                overlayOffsetX = 0;
                                break;
                            }
                            break overlay;
                        case 3:
                            if ((overlayOffsetY += 32) >= targetOffsetY) {
                                overlayOffsetY = targetOffsetY;
                                break;
                            }
                            break overlay;
                        case 4:
                            if ((overlayOffsetY -= 32) <= targetOffsetY) {
                                overlayOffsetY = targetOffsetY;
                                break;
                            }
                            break overlay;
                        case 5:
                            break;
                        // Any other slide type keeps the overlay in phase 1.
                        default:
                            break overlay;
                    }
                    overlayTicks = 0;
                    overlayPhase = 2;
                    break;
                case 2:
                    switch (messageMode) {
                        case 1:
                            if (keysPressed != 0) {
                                overlayTicks = 0;
                                overlayPhase = 3;
                            }
                            break;
                        case 2:
                            if (keysPressed != 0) {
                                pageIndex++;
                                pageLineBreaks = null;
                                // pageIndex is stepped back so it still names the last page while
                                // sliding out. pageLineBreaks is cleared on every page change.
                                if (pageIndex == messagePages.length) {
                                    pageIndex--;
                                    overlayTicks = 0;
                                    overlayPhase = 3;
                                }
                            }
                            break;
                        case 3:
                            // Timed modes close or turn the page when pageTimer runs out or on any
                            // new key press. Mode 4 restarts the timer from pageDelay for each
                            // page.
                            if (--pageTimer > 0 && keysPressed == 0) {
                                break;
                            }
                            overlayTicks = 0;
                            overlayPhase = 3;
                            break;
                        case 4:
                            if (--pageTimer > 0 && keysPressed == 0) {
                                break;
                            }
                            pageTimer = pageDelay;
                            pageIndex++;
                            pageLineBreaks = null;
                            if (pageIndex == messagePages.length) {
                                pageIndex--;
                                overlayTicks = 0;
                                overlayPhase = 3;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (slideOutType) {
                        case 0:
                            // A slide-out ends once the overlay is off-screen; 240 px sideways
                            // matches the back buffer width. A halving scale ends below 4.
                            if ((overlayScale /= 2) < 4) {
                                break;
                            }
                            break overlay;
                        case 1:
                            if ((overlayOffsetX += 32) >= 240) {
                                break;
                            }
                            break overlay;
                        case 2:
                            if ((overlayOffsetX -= 32) <= -240) {
                                break;
                            }
                            break overlay;
                        case 3:
                            if ((overlayOffsetY += 32) >= 480) {
                                break;
                            }
                            break overlay;
                        case 4:
                            if ((overlayOffsetY -= 32) <= -160) {
                                break;
                            }
                            break overlay;
                        case 5:
                            break;
                        default:
                            break overlay;
                    }
                    resetCursor();
                    break;
                default:
                    break;
            }
            // A modal overlay freezes play. Only actors and, in gameState 4, tick advance;
            // levelPhase, playState and the clock stay put until the overlay closes.
            if (overlayModal) {
                removeDeadActors();
                if (gameState == 4) {
                    tick();
                }
                return;
            }
        }
        // levelPhase advances once per frame outside a modal overlay. The loaders in gameState 0
        // and 1 use it as their step number, and a step that must wait or repeat decrements it so
        // the same step runs again next frame.
        levelPhase++;
        state: switch (gameState) {
            case 0:
                if (levelPhase > 5) {
                    loadingProgress++;
                }
                switch (levelPhase) {
                    case 0:
                        fillPixels = new int[2400];
                        setFillColor(levelSizes[5]);
                        splashSprites = new Sprite[2];
                        splashAnims = new Animation[2];
                        // Entries are read by index from the library opened last, and a library
                        // stays open across steps until closeLibrary. /d14 is read in step 1 and
                        // closed in step 2.
                        openLibrary("/d14", true);
                        break state;
                    case 1:
                        splashSprites[0] = new Sprite();
                        splashSprites[0].load(readLibEntry(0, false), 0);
                        splashSprites[0].buildPaletteCache(0, 0, -1, -1);
                        splashSprites[0].freeRawData();
                        splashSprites[1] = new Sprite();
                        splashSprites[1].load(readLibEntry(1, false), 0);
                        splashSprites[1].buildPaletteCache(0, 0, -1, -1);
                        splashSprites[1].freeRawData();
                        break state;
                    case 2:
                        splashAnims[0] = new Animation(splashSprites[0], 120, 160, null);
                        splashAnims[1] = new Animation(splashSprites[1], 120, 160, null);
                        splashAnims[0].setAnimation(0);
                        splashAnims[1].setAnimation(0);
                        closeLibrary();
                        openLibrary("/d12", true);
                        (loadingSprite = new Sprite()).load(readLibEntry(3, false), 0);
                        for (int i = 0; i < loadingSprite.paletteCount; i++) {
                            loadingSprite.buildPaletteCache(i, 0, -1, -1);
                        }
                        loadingSprite.freeRawData();
                        (loadingAnim = new Animation(loadingSprite, 120, 160, null)).setAnimation(1);
                        closeLibrary();
                        break state;
                    case 3:
                        (bufferGraphics = (backBuffer = Image.createImage(240, 320)).getGraphics()).setClip(0, 0, 240, 320);
                        bufferGraphics.setColor(0);
                        bufferGraphics.fillRect(0, 0, 240, 320);
                        break state;
                    case 4:
                        // Step 4 repeats until the first splash animation has finished.
                        if (!splashAnims[0].isFinished()) {
                            levelPhase--;
                            break state;
                        }
                        break;
                    case 5:
                        loadingProgress = 0;
                        openLibrary("/d1", true);
                        break state;
                    // Empty steps still take one frame each and still raise loadingProgress.
                    case 6:
                    case 11:
                    case 12:
                    case 13:
                    case 16:
                    case 19:
                        break state;
                    case 7:
                        (smallFont = new Sprite()).load(readLibEntry(0, false), 0);
                        smallFont.buildPaletteCache(0, 0, -1, -1);
                        break state;
                    case 8:
                        (mainFont = new Sprite()).load(readLibEntry(1, false), 0);
                        for (int i = 0; i < mainFont.paletteCount; i++) {
                            mainFont.buildPaletteCache(i, 0, 58, -1);
                        }
                        mainFont.buildPaletteCache(0, 0, -1, -1);
                        break state;
                    case 9:
                        // bigFont is the same object as mainFont, so anything set on one applies
                        // to both.
                        bigFont = mainFont;
                        break state;
                    case 10:
                        (titleFont = new Sprite()).load(readLibEntry(3, false), 0);
                        titleFont.buildPaletteCache(0, 0, -1, -1);
                        (fontMedium = new Sprite()).load(readLibEntry(4, false), 0);
                        fontMedium.buildPaletteCache(0, 0, -1, -1);
                        break state;
                    case 14:
                        // All five fonts share one charMap array. This step must run after steps
                        // 7–10 have created them.
                        smallFont.charMap = readLibEntry(5, false);
                        mainFont.charMap = smallFont.charMap;
                        bigFont.charMap = smallFont.charMap;
                        titleFont.charMap = smallFont.charMap;
                        fontMedium.charMap = smallFont.charMap;
                        break state;
                    case 15: {
                        dialogData = readLibEntry(6, false);
                        // Entries 7 and 8 hold 4-byte ints read with readIntLE, and tableSize
                        // comes from entry 7 alone. Entry 7's length must therefore be a multiple
                        // of 4 and entry 8 may be no longer, or the fill loops index past the
                        // arrays. For example, 40 bytes give 10 ints.
                        tableA = new int[tableSize = (packedData = readLibEntry(7, false)).length / 4];
                        int indexA = 0;
                        for (int offset = 0; offset < packedData.length; offset += 4) {
                            tableA[indexA++] = readIntLE(packedData, offset);
                        }
                        packedData = readLibEntry(8, false);
                        tableB = new int[tableSize];
                        int indexB = 0;
                        for (int offset = 0; offset < packedData.length; offset += 4) {
                            tableB[indexB++] = readIntLE(packedData, offset);
                        }
                        packedData = null;
                        byte[] data = readLibEntry(9, false);
                        sineTable = new short[181];
                        for (int i = 0; i < 181; i++) {
                            int pos = i << 1;
                            // Each of the 181 values is a signed 16-bit little-endian pair, so
                            // entry 9 needs at least 362 bytes. The bytes 0x34, 0x12 give 0x1234.
                            sineTable[i] = (short) (data[pos++] & 0xff | (data[pos] & 0xff) << 8);
                        }
                        closeLibrary();
                        break state;
                    }
                    case 17:
                        // /d2 stays open from step 17 to step 21; step 19 only waits.
                        sprites = new Sprite[46];
                        openLibrary("/d2", true);
                        sprites[12] = new Sprite();
                        sprites[12].load(readLibEntry(12, false), 0);
                        sprites[12].buildPaletteCache(0, 0, -1, -1);
                        sprites[12].freeRawData();
                        break state;
                    case 18:
                        sprites[13] = new Sprite();
                        sprites[13].load(readLibEntry(13, false), 0);
                        sprites[13].buildPaletteCache(0, 0, -1, -1);
                        sprites[13].buildPaletteCache(1, 0, -1, -1);
                        sprites[13].freeRawData();
                        break state;
                    case 20:
                        sprites[0] = new Sprite();
                        sprites[0].load(readLibEntry(0, false), 0);
                        sprites[1] = new Sprite();
                        sprites[1].load(readLibEntry(1, false), 0);
                        break state;
                    case 21:
                        sprites[6] = new Sprite();
                        sprites[6].load(readLibEntry(6, false), 0);
                        selectSprites(5);
                        sprites[8] = new Sprite();
                        sprites[8].load(readLibEntry(8, false), 0);
                        sprites[8].buildPaletteCache(0, 0, -1, -1);
                        sprites[8].freeRawData();
                        sprites[9] = new Sprite();
                        sprites[9].loadPalettes(readLibEntry(9, false), 0, readLibEntry(10, false), 0, 2);
                        sprites[9].loadPalette(readLibEntry(9, false), 0, readLibEntry(10, false), 0, 0, 0, 0, 2);
                        sprites[9].loadPalette(readLibEntry(9, false), 0, readLibEntry(10, false), 0, 1, 0, 1, 2);
                        sprites[9].loadPalette(readLibEntry(9, false), 0, readLibEntry(10, false), 0, 2, 0, 2, 2);
                        sprites[9].buildPaletteCache(0, 0, -1, -1);
                        closeLibrary();
                        break state;
                    case 22:
                        if (splashAnims[0].isFinished()) {
                            loadingProgress = -1;
                            openLibrary("/s", true);
                            byte[] text = readLibEntry(0, false);
                            byte[] offsets = readLibEntry(1, false);
                            stringBytes[0] = text;
                            if (offsets != null) {
                                // The offset table starts with a 16-bit little-endian count
                                // followed by that many 16-bit little-endian offsets. A count of 3
                                // reads bytes 2 to 7.
                                int count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
                                stringOffsets[0] = new short[count];
                                for (int i = 0; i < count; i++) {
                                    stringOffsets[0][i] = (short) ((offsets[(i << 1) + 2] & 0xff)
                                            + ((offsets[(i << 1) + 3] & 0xff) << 8));
                                }
                            } else {
                                // no offset table: index each string by scanning for terminators
                                int table = 0;
                                int length = stringBytes[table].length;
                                int count = 0;
                                for (int i = 0; i < length; i++) {
                                    byte value;
                                    // Bytes 1 and 2 take the following byte with them, so a zero
                                    // right after either is not a terminator. Both passes must
                                    // skip the same way, or the count and the fill disagree.
                                    if ((value = stringBytes[table][i]) != 1 && value != 2) {
                                        if (value == 0) {
                                            count++;
                                        }
                                    } else {
                                        i++;
                                    }
                                }
                                stringOffsets[table] = new short[count];
                                int next = 0;
                                for (int i = 0; i < length; i++) {
                                    byte value;
                                    if ((value = stringBytes[table][i]) != 1 && value != 2) {
                                        if (value == 0) {
                                            // Each stored offset is the index just past a zero
                                            // byte; for "AB\0CD\0" they are 3 and 6. Offsets are
                                            // cast to short, so positions above 32767 wrap
                                            // negative.
                                            stringOffsets[table][next++] = (short) (i + 1);
                                        }
                                    } else {
                                        i++;
                                    }
                                }
                            }
                            closeLibrary();
                            soundEnabled = Game.soundEnabled;
                            setMode(1);
                            // getString needs the string table built just above. If string 331 is
                            // not an integer, parseInt throws NumberFormatException out of
                            // update().
                            language = Integer.parseInt(getString(331));
                            for (int i = 0; i < 2; i++) {
                                splashSprites[i].free();
                                splashSprites[i] = null;
                            }
                            splashSprites = null;
                            splashAnims = null;
                            loadingAnim = null;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                loadingProgress++;
                switch (levelPhase) {
                    case 0:
                        // Paints the title background and caption 226 straight into the back
                        // buffer.
                        sprites[0].drawFrame(bufferGraphics, 0, 0, 0, 0, 0, 0);
                        backgroundDrawn = true;
                        tintImageRegion(bufferGraphics, backBuffer, 0, 298, 240, 16);
                        mainFont.drawString(bufferGraphics, getString(226), 120, 300, 17);
                        break state;
                    case 1:
                        // getAppProperty returns null when the property is not defined.
                        version = GloftDITW.midlet.getAppProperty(versionKey);
                        openLibrary("/snd", true);
                        for (int i = 0; i < 31; i++) {
                            loadSound(i);
                        }
                        setSoundPriority(14, 3);
                        setSoundPriority(15, 3);
                        setSoundPriority(16, 3);
                        setSoundPriority(17, 3);
                        setSoundPriority(18, 3);
                        setSoundPriority(10, 3);
                        setSoundPriority(11, 3);
                        setSoundPriority(8, 3);
                        setSoundPriority(7, 2);
                        setSoundPriority(13, 2);
                        setSoundPriority(4, 2);
                        setSoundPriority(12, 2);
                        setSoundPriority(-2, 2);
                        setSoundPriority(9, 2);
                        closeLibrary();
                        openLibrary("/d2", true);
                        break state;
                    case 2:
                        // Loads one sprite per frame from /d2, and the entry index equals the
                        // sprite index. Indices 2, 3, 4, 5, 7 and sprites already present are
                        // skipped, and textFlags decides whether modules are built up front.
                        if (currentIndex < 21) {
                            if (sprites[currentIndex] == null && currentIndex != 2 && currentIndex != 3
                                    && currentIndex != 4 && currentIndex != 5 && currentIndex != 7) {
                                sprites[currentIndex] = new Sprite();
                                sprites[currentIndex].load(readLibEntry(currentIndex, false), 0);
                                if (textFlags[currentIndex]) {
                                    for (int i = 0; i < sprites[currentIndex].paletteCount; i++) {
                                        sprites[currentIndex].buildPaletteCache(i, 0, -1, -1);
                                    }
                                    sprites[currentIndex].freeRawData();
                                } else if (currentIndex == 17) {
                                    (gateSprite = new Sprite()).loadPalettes(readLibEntry(16, false), 0, readLibEntry(17, false), 0, 2);
                                } else if (currentIndex == 19) {
                                    (dividerSprite = new Sprite()).loadPalettes(readLibEntry(18, false), 0, readLibEntry(19, false), 0, 2);
                                }
                            }
                            currentIndex++;
                            levelPhase--;
                            break state;
                        }
                        closeLibrary();
                        cameraActor = new Animation(sprites[3], 0, 0, null);
                        openLibrary("/d3", true);
                        break state;
                    case 3:
                        // /d3 entries map to sprite indices from 21 through currentIndex - 21.
                        // With 21–26 skipped, only sprite 27 is loaded here.
                        if (currentIndex < 28) {
                            if (sprites[currentIndex] == null && currentIndex != 21 && currentIndex != 22
                                    && currentIndex != 23 && currentIndex != 24 && currentIndex != 25 && currentIndex != 26) {
                                sprites[currentIndex] = new Sprite();
                                sprites[currentIndex].load(readLibEntry(currentIndex - 21, false), 0);
                                if (textFlags[currentIndex]) {
                                    for (int i = 0; i < sprites[currentIndex].paletteCount; i++) {
                                        sprites[currentIndex].buildPaletteCache(i, 0, -1, -1);
                                    }
                                    sprites[currentIndex].freeRawData();
                                }
                            }
                            currentIndex++;
                            levelPhase--;
                            break state;
                        }
                        closeLibrary();
                        openLibrary("/d4", true);
                        break state;
                    case 4:
                        // /d4 entry 0 becomes sprite 28, of which only module 0 is built.
                        if (currentIndex < 29) {
                            if (sprites[currentIndex] == null) {
                                sprites[currentIndex] = new Sprite();
                                sprites[currentIndex].load(readLibEntry(currentIndex - 28, false), 0);
                                if (textFlags[currentIndex]) {
                                    for (int i = 0; i < sprites[currentIndex].paletteCount; i++) {
                                        if (currentIndex != 28 || i == 0) {
                                            sprites[currentIndex].buildPaletteCache(i, 0, -1, -1);
                                        }
                                    }
                                    sprites[currentIndex].freeRawData();
                                }
                            }
                            currentIndex++;
                            levelPhase--;
                            break state;
                        }
                        closeLibrary();
                        loadStep = 0;
                        musicOn = false;
                        soundOn = false;
                        break state;
                    case 5:
                        // Calls loadNextResource once per frame until loadStep passes 3. The
                        // decrement and increment leave levelPhase at 5, so the next frame moves
                        // on to step 6.
                        loadNextResource();
                        levelPhase--;
                        if (loadStep > 3) {
                            // /d12 is read in steps 6 and 9 and closed in step 9.
                            openLibrary("/d12", true);
                            currentIndex = 0;
                            levelPhase++;
                            break state;
                        }
                        break;
                    case 6:
                        if (doorSprite == null) {
                            (doorSprite = new Sprite()).load(readLibEntry(0, false), 0);
                            for (int i = 0; i < doorSprite.paletteCount; i++) {
                                doorSprite.buildPaletteCache(i, 0, -1, -1);
                            }
                            doorSprite.freeRawData();
                        }
                        currentIndex = 6;
                        break state;
                    case 7:
                    case 8:
                        break state;
                    case 9:
                        if (loadingSprite == null) {
                            (loadingSprite = new Sprite()).load(readLibEntry(3, false), 0);
                            for (int i = 0; i < loadingSprite.paletteCount; i++) {
                                loadingSprite.buildPaletteCache(i, 0, -1, -1);
                            }
                            loadingSprite.freeRawData();
                        }
                        closeLibrary();
                        currentIndex = 0;
                        break state;
                    case 10:
                        fallingAnims = new Animation[2];
                        // Both falling sprites start 20 px above the top edge, the first at x 237
                        // and the second at a random x.
                        for (int i = 0; i < 2; i++) {
                            if (i % 2 == 0) {
                                fallingAnims[0] = new Animation(sprites[14], 237, -20, null);
                            } else {
                                fallingAnims[1] = new Animation(sprites[14], randomBelow(240), -20, null);
                            }
                            fallingAnims[i].setAnimation(0);
                        }
                        overlayAnims = new Animation[1];
                        for (int i = 0; i < 1; i++) {
                            overlayAnims[0] = new Animation(sprites[15], 0, 0, null);
                        }
                        // Columns and rows sit 32 px apart, so index 3 is at 96.
                        for (int i = 0; i < 9; i++) {
                            columnX[i] = i << 5;
                        }
                        for (int i = 0; i < 9; i++) {
                            rowY[i] = i << 5;
                        }
                        break state;
                    case 11:
                        loadingProgress = -2;
                        // Waits for any newly pressed key.
                        if (keysPressed == 0) {
                            levelPhase--;
                            break state;
                        }
                        break;
                    case 12:
                        loadRoute(mainMenu, 1);
                        setMode(2);
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                handleMenuInput();
                return;
            case 4:
                if (hintTimer > 0) {
                    hintTimer--;
                }
                removeDeadActors();
                tick();
                // autoPauseTimer counts down while non-negative and pauses exactly when it reaches
                // 0. A value of 3 pauses on the third frame, after which it sits at -1.
                if (autoPauseTimer >= 0) {
                    autoPauseTimer--;
                }
                if ((keysHeld & 0x10000) != 0 || autoPauseTimer == 0) {
                    boolean pausedNow;
                    // When pausing is refused during an overlay, every cellPrevType is reset to
                    // -1.
                    if (!canAct()) {
                        if (hasTarget()) {
                            for (int i = 0; i < 49; i++) {
                                cellPrevType[i] = -1;
                            }
                        }
                        pausedNow = false;
                    } else {
                        stopSound();
                        // items 33 and 34 are greyed out (bit 0x20000) depending on mode
                        for (int i = 1; i <= ingameMenu.length - 3; i++) {
                            int item;
                            // Index 0 and the last two entries are never touched. Item ids are
                            // compared with bits 0x10000 and 0x20000 masked off.
                            if ((item = ingameMenu[i] & ~0x30000) == 33) {
                                if (!stageVisible[gameMode]) {
                                    ingameMenu[i] |= 0x20000;
                                } else {
                                    ingameMenu[i] &= ~0x20000;
                                }
                            }
                            if (item == 34) {
                                if (campaignMode) {
                                    ingameMenu[i] |= 0x20000;
                                } else {
                                    ingameMenu[i] &= ~0x20000;
                                }
                            }
                        }
                        stopSound();
                        pushState();
                        loadRoute(ingameMenu, 1);
                        setMode(5);
                        // The pause screen is drawn into the back buffer and dimmed once, on the
                        // frame the pause begins.
                        drawPauseBackground(bufferGraphics);
                        fillAreaTiled(bufferGraphics, 0, 0, 240, 320);
                        pausedNow = true;
                    }
                    // Pausing returns before any playState work or clock tick.
                    if (pausedNow) {
                        return;
                    }
                }
                // Queued tutorials are shown only while matches resolve (state 2 or 4), last
                // queued first. The queue must hold only 4, 8, 16 and 32; any other value leaves
                // the pages null and asks for string -1. The value is also ORed into tutorialsShown and
                // levelTutorialsShown.
                if ((playState == 2 || playState == 4) && pendingTutorialCount > 0) {
                    int titleId = -1;
                    pendingTutorialCount--;
                    String[] pages = new String[2];
                    if (pendingTutorials[pendingTutorialCount] == 4) {
                        pages[0] = getString(189);
                        pages[1] = getString(190);
                        titleId = 188;
                    } else if (pendingTutorials[pendingTutorialCount] == 8) {
                        pages[0] = getString(186);
                        pages[1] = getString(187);
                        titleId = 185;
                    } else if (pendingTutorials[pendingTutorialCount] == 32) {
                        pages[0] = getString(183);
                        pages[1] = getString(184);
                        titleId = 182;
                    } else if (pendingTutorials[pendingTutorialCount] == 16) {
                        pages[0] = getString(180);
                        pages[1] = getString(181);
                        titleId = 179;
                    }
                    startStage(2);
                    dialogAnchor = 6;
                    iconIndex = pendingTutorialIcons[pendingTutorialCount];
                    messagePages = pages;
                    pageIndex = 0;
                    setSubtitle(getString(titleId));
                    measureLines();
                    tutorialsShown |= pendingTutorials[pendingTutorialCount];
                    levelTutorialsShown |= pendingTutorials[pendingTutorialCount];
                    initScroll(5, 5);
                    // This break leaves the whole gameState switch, so playState handling and the
                    // clock skip the frame the tutorial opens.
                    break;
                }
                switch (playState) {
                    case 0: {
                        firstPick = -1;
                        // In mode 4 each move marks a snapshot, written to slot snapshotCount + 1,
                        // so the first lands in slot 1. A savedStats row takes 26 values: 14
                        // counters, then clearedByType at 14–19 and levelClearedByType at 20–25. A
                        // savedBoards row takes the 49 cell types.
                        if (snapshotPending) {
                            snapshotCount++;
                            for (int i = 0; i < 49; i++) {
                                savedBoards[snapshotCount][i] = cellTypes[i];
                            }
                            savedStats[snapshotCount][0] = tilesCleared;
                            savedStats[snapshotCount][1] = maxCombo;
                            savedStats[snapshotCount][2] = bestCombo;
                            savedStats[snapshotCount][3] = placeCalls;
                            savedStats[snapshotCount][4] = invalidSwaps;
                            savedStats[snapshotCount][5] = bestMoveTiles;
                            savedStats[snapshotCount][6] = threeCount;
                            savedStats[snapshotCount][7] = fourCount;
                            savedStats[snapshotCount][8] = fiveCount;
                            savedStats[snapshotCount][9] = levelTilesCleared;
                            savedStats[snapshotCount][10] = tilesThisMove;
                            savedStats[snapshotCount][11] = animCounterB;
                            savedStats[snapshotCount][12] = animCounterD;
                            savedStats[snapshotCount][13] = levelBestCombo;
                            for (int i = 0; i < 6; i++) {
                                savedStats[snapshotCount][i + 14] = clearedByType[i];
                                savedStats[snapshotCount][i + 20] = levelClearedByType[i];
                            }
                            snapshotIndex = snapshotCount;
                            snapshotPending = false;
                            redrawFooter(bufferGraphics);
                            // The level counts as cleared only when every one of the 49 cells
                            // holds type 25 or 26.
                            boolean cleared = true;
                            for (int i = 0; i < 49; i++) {
                                if (cellTypes[i] != 25 && cellTypes[i] != 26) {
                                    cleared = false;
                                    break;
                                }
                            }
                            if (cleared) {
                                levelComplete = true;
                                redrawRegion(3, 300, 14, 13);
                                puzzleLevelsDone[puzzleLevel] = 1;
                                barValue = 1000;
                                barTarget = 1000;
                            }
                        }
                        if (levelComplete) {
                            stateTimer = 0;
                            hintTimer = 0;
                            setState(6);
                            redrawRegion(3, 300, 14, 13);
                            if (gameMode == 4) {
                                redrawFooter(bufferGraphics);
                            }
                            break;
                        }
                        // Holding bit 0x80000 suspends input and key history. Any change of that
                        // key resets every cellPrevType to -1.
                        boolean held = (keysHeld & 0x80000) != 0;
                        if (frozen != held) {
                            frozen = held;
                            for (int i = 0; i < 49; i++) {
                                cellPrevType[i] = -1;
                            }
                        }
                        if (frozen) {
                            historyHead = 0;
                            historyCount = 0;
                            clearActors();
                            break;
                        }
                        replayKeys();
                        if ((keysPressed & 0x4020) != 0 && inputLock == 0) {
                            // Cells are stored row-major with a fixed stride of 7, so column 2,
                            // row 3 is cell 23, out of 49 cells in all.
                            int cell = cursorCol + cursorRow * 7;
                            tilesThisMove = 0;
                            pickedPiece = cellTypes[cell];
                            firstPick = cell;
                            cellPrevType[cell] = -1;
                            if (pickedPiece == 21) {
                                // The new type cycles through spawnTypes every 4 frames, so it
                                // depends on the frame of the key press. With frameCounter 13 and
                                // 5 spawn types it takes spawnTypes[3]. tileTypeCount must be
                                // above 0.
                                pickedType = spawnTypes[(frameCounter - 1) / 4 % tileTypeCount];
                                cellTypes[cell] = pickedType;
                                for (int i = 0; i < 49; i++) {
                                    cellFade[i] = 0;
                                }
                                cellFade[cell] = 127;
                                moveCount++;
                                setState(13);
                                recycleCount++;
                                stateTimer = 0;
                                clearActors();
                                playSound(18);
                                break;
                            }
                            if (pickedPiece != 26 && pickedPiece != 25) {
                                playSound(3);
                            }
                            // The single & evaluates isMovable even for type 25. A cell is
                            // picked up only when it is selectable and not 25.
                            if (isMovable(pickedPiece) & pickedPiece != 25) {
                                addActor(new Animation(1, new int[]{1}, sprites[13], boardX + targetX[cell] + 10, boardY + targetY[cell] + 10));
                                stateTimer = 0;
                                playState = 1;
                                break;
                            }
                        }
                        if (!boardStable) {
                            computeHints();
                        }
                        // Mode 4 never ends for lack of moves. Other modes move to state 17 with a
                        // timed message of 28 frames per page.
                        if (gameMode != 4 && boardStable && possibleMoves == 0 && !levelComplete) {
                            setState(17);
                            stateTimer = 0;
                            startStage(3);
                            currentMessage = getString(66);
                            setSubtitle(getString(77));
                            measureLines();
                            pageTimer = 28;
                            pageDelay = 28;
                            setOverlayTicks(0);
                            initScroll(5, 5);
                            break;
                        }
                        // Hints are considered after more than 150 frames here, roughly 11 seconds
                        // at the pace set by run(). They appear only when the board is stable,
                        // moves remain and hintsLeft is non-zero, and never in mode 4.
                        if (++stateTimer > 150) {
                            stateTimer = 0;
                            if (gameMode != 4 && boardStable && possibleMoves > 0 && hintsLeft != 0) {
                                // pick a random cell and direction that has a valid move and show it as a hint
                                int startCell = randomBelow(49);
                                // Random start cell and direction spread hints over the board.
                                // Setting k and i past their limits stops both loops at the first
                                // hit.
                                for (int i = 0; i < 49; i++) {
                                    int cell = (startCell + i) % 49;
                                    int startDir = randomBelow(4);
                                    for (int k = 0; k < 4; k++) {
                                        int dir = (startDir + k) % 4;
                                        // Bit d of hintFlags[cell] marks a useful swap in
                                        // direction d+1, numbered as moveDirection is: 1 left, 2
                                        // right, 3 up, 4 down. The lower-numbered cell of the pair
                                        // goes into hintCellA.
                                        if ((hintFlags[cell] & 1 << dir) != 0) {
                                            hintTimer = 16;
                                            hintHorizontal = true;
                                            switch (dir + 1) {
                                                case 1:
                                                    hintCellA = cell - 1;
                                                    hintCellB = cell;
                                                    break;
                                                case 2:
                                                    hintCellA = cell;
                                                    hintCellB = cell + 1;
                                                    break;
                                                case 3:
                                                    hintCellA = cell - 7;
                                                    hintCellB = cell;
                                                    hintHorizontal = false;
                                                    break;
                                                case 4:
                                                    hintCellA = cell;
                                                    hintCellB = cell + 7;
                                                    hintHorizontal = false;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            k = 4;
                                            i = 49;
                                            int cursorCell = cursorCol + cursorRow * 7;
                                            // A hint touching the cursor's cell is dropped without
                                            // sound.
                                            if (hintCellA != cursorCell && hintCellB != cursorCell) {
                                                playSound(2);
                                            } else {
                                                hintTimer = 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        stepCellsEased(2);
                        handleCompare();
                        break;
                    }
                    case 1: {
                        historyHead = 0;
                        historyCount = 0;
                        if (!boardStable) {
                            computeHints();
                        }
                        stepCellsEased(2);
                        // Pressing select again drops the piece: its cell snaps back to its grid
                        // position and play returns to state 0.
                        if ((keysPressed & 0x4020) != 0) {
                            int cell = cursorCol + cursorRow * 7;
                            targetX[cell] = columnX[cursorCol];
                            targetY[cell] = rowY[cursorRow];
                            stateTimer = 0;
                            playState = 0;
                            break;
                        }
                        // The selection marker is spawned again every 20 frames while a piece is
                        // held.
                        if (++stateTimer == 20) {
                            stateTimer = 0;
                            int cell = cursorCol + cursorRow * 7;
                            addActor(new Animation(1, new int[]{1}, sprites[13], boardX + targetX[cell] + 10, boardY + targetY[cell] + 10));
                        }
                        moveDirection = 0;
                        // Only one direction is taken per frame, tested in the order left, right,
                        // up, down, and never past the board edge.
                        if ((keysPressed & 0x1010) != 0 && cursorCol > 0) {
                            moveDirection = 1;
                        } else if ((keysPressed & 0x2040) != 0 && cursorCol < boardCols - 1) {
                            moveDirection = 2;
                        } else if ((keysPressed & 0x404) != 0 && cursorRow > 0) {
                            moveDirection = 3;
                        } else if ((keysPressed & 0x900) != 0 && cursorRow < boardRows - 1) {
                            moveDirection = 4;
                        }
                        if (moveDirection != 0) {
                            bonusMode = true;
                            int cell = cursorCol + cursorRow * 7;
                            targetX[cell] = columnX[cursorCol];
                            targetY[cell] = rowY[cursorRow];
                            secondPick = firstPick;
                            switch (moveDirection) {
                                case 1:
                                    if (cursorCol > 0) {
                                        secondPick--;
                                    }
                                    break;
                                case 2:
                                    if (cursorCol < boardCols - 1) {
                                        secondPick++;
                                    }
                                    break;
                                case 3:
                                    if (cursorRow > 0) {
                                        secondPick -= 7;
                                    }
                                    break;
                                case 4:
                                    if (cursorRow < boardRows - 1) {
                                        secondPick += 7;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // A target of type 26 refuses the move without leaving state 1.
                            if (cellTypes[secondPick] == 26) {
                                break;
                            }
                            boolean mismatched = false;
                            // A type with bit 0x80 set may only swap with a plain type below 6
                            // equal to its own type minus 128, and the same holds with the roles
                            // reversed. For example, 131 may swap with 3 but not with 2. Unflagged
                            // types of 6 or more, and other flagged types, never count as a
                            // mismatch.
                            if ((pickedPiece & 0x80) != 0 && cellTypes[secondPick] < 6 && cellTypes[secondPick] != pickedPiece - 128) {
                                mismatched = true;
                            }
                            if ((cellTypes[secondPick] & 0x80) != 0 && pickedPiece < 6 && pickedPiece != cellTypes[secondPick] - 128) {
                                mismatched = true;
                            }
                            if (mismatched) {
                                stateTimer = 0;
                                playState = 14;
                                blinkType = -1;
                                blinkReplacement = -1;
                                // An invalid swap still counts as a move.
                                invalidSwaps++;
                                moveCount++;
                                if (gameMode == 4) {
                                    snapshotPending = true;
                                }
                                clearActors();
                                lastSwapInvalid = true;
                            } else {
                                for (int i = 0; i < 49; i++) {
                                    boardBackup[i] = cellTypes[i];
                                }
                                // try the swap on the board, check both cells for a match, then restore
                                boolean matched = false;
                                // moveCell with false changes the board only for this test. The
                                // second cell is checked only if the first does not match, and a
                                // false return from moveCell counts as no match.
                                if (moveCell(moveDirection, cursorCol, cursorRow, false) && !(matched = findRuns(cursorCol, cursorRow))) {
                                    int col = cursorCol;
                                    int row = cursorRow;
                                    switch (moveDirection) {
                                        case 1:
                                            col--;
                                            break;
                                        case 2:
                                            col++;
                                            break;
                                        case 3:
                                            row--;
                                            break;
                                        case 4:
                                            row++;
                                            break;
                                        default:
                                            break;
                                    }
                                    matched = findRuns(col, row);
                                }
                                // The board is restored from boardBackup whether or not the swap
                                // matched. A matching swap is then replayed with moveCell(...,
                                // true).
                                for (int i = 0; i < 49; i++) {
                                    cellTypes[i] = boardBackup[i];
                                }
                                if (matched) {
                                    if (gameMode == 4) {
                                        snapshotPending = true;
                                    }
                                    cardPixelX[cell] = targetX[cell];
                                    cardPixelY[cell] = targetY[cell];
                                    moveCell(moveDirection, cursorCol, cursorRow, true);
                                    chainCount = 0;
                                    // stateTimer starts at 1, so the first-frame block of case 4
                                    // (dropCells and sound 9) does not run after a
                                    // player swap; the counter already reads 2 there.
                                    stateTimer = 1;
                                    playState = 4;
                                    moveCount++;
                                    clearActors();
                                    lastSwapInvalid = false;
                                } else {
                                    stateTimer = 0;
                                    playState = 10;
                                }
                            }
                        }
                        handleCompare();
                        break;
                    }
                    case 2:
                        updateGame();
                        break;
                    case 3: {
                        stepCellsEased(2);
                        replayKeys();
                        for (int i = 0; i < 49; i++) {
                            matchAccum[i] = 0;
                        }
                        comboCount = 0;
                        matchCount = 0;
                        comboIndex = 0;
                        int row = 0;
                        int rowStart = 0;
                        while (row < boardRows) {
                            int col = 0;
                            int cell = rowStart;
                            while (col < boardCols) {
                                // Cells already covered by a found match are skipped.
                                // findRuns leaves its result in cardPairIds, comboPoints and
                                // comboLength, which are folded into the totals here.
                                if (matchAccum[cell] == 0 && findRuns(col, row)) {
                                    comboCount += comboPoints;
                                    matchCount += comboLength;
                                    for (int i = 0; i < 49; i++) {
                                        matchAccum[i] += cardPairIds[i];
                                    }
                                }
                                col++;
                                cell++;
                            }
                            row++;
                            rowStart += 7;
                        }
                        // Diagnostic output only; comboIndex is set to -1 right after.
                        if (comboIndex != comboCount) {
                            System.out.println(new StringBuffer().append("ERROR: _combo=").append(comboCount)
                                    .append(" _combo_index=").append(comboIndex).toString());
                        }
                        comboIndex = -1;
                        // Fewer than 3 matched cells end the cascade and return play to state 0.
                        // Otherwise the record chain lengths use chainCount before its increment,
                        // so the first clear after a swap counts as 0.
                        if (matchCount >= 3) {
                            for (int i = 0; i < 49; i++) {
                                cardPairIds[i] = matchAccum[i];
                            }
                            if (levelBestCombo < chainCount) {
                                levelBestCombo = chainCount;
                            }
                            if (bestCombo < chainCount) {
                                bestCombo = chainCount;
                            }
                            chainCount++;
                            stateTimer = 0;
                            comboTotal = 0;
                            playState = 2;
                            updateGame();
                            break;
                        }
                        boardStable = false;
                        stateTimer = 0;
                        playState = 0;
                        break;
                    }
                    case 4:
                        replayKeys();
                        if (++stateTimer == 1) {
                            dropCells();
                            playSound(9);
                        }
                        // The step grows with the cascade: 16 at chain 0, 22 at chain 3. As used
                        // here, a false result means the cells have stopped, which starts a new
                        // match scan.
                        if (!stepCellsLinear(16 + 2 * chainCount)) {
                            playState = 3;
                        }
                        break;
                    case 5:
                        // Any held key other than bit 0x40000 ends the layout preview.
                        if ((keysHeld & ~0x40000) != 0) {
                            setBoardLayout(-1);
                            stateTimer = 0;
                            playState = 0;
                            break;
                        }
                        if (!stepCellsEased(2)) {
                            // layoutFrame cycles 0–25 and advances only when the cells have
                            // stopped.
                            if (++layoutFrame >= 26) {
                                layoutFrame = 0;
                            }
                            setBoardLayout(layoutFrame);
                        }
                        break;
                    case 6:
                        // Every path through this case ends in return or break state, so effects
                        // and the clock below the second switch never run during the end-of-level
                        // sweep.
                        if (++stateTimer == 1) {
                            firstPick = -1;
                        }
                        if (stateTimer == 1) {
                            playSound(10);
                        }
                        // On the first frame only, campaign play adds levelScore to totalScore and
                        // saves, while free play adds it to freePlayScore.
                        if (stateTimer == 1 && levelComplete && campaignMode) {
                            totalScore += levelScore;
                            computeRating();
                            endFlag = advanceTile();
                        } else if (stateTimer == 1 && levelComplete && !campaignMode) {
                            freePlayScore += levelScore;
                        }
                        if (stateTimer >= 2) {
                            if (stateTimer < 100) {
                                // clear cells from both ends of the board towards the middle
                                int step = stateTimer - 2;
                                // On a 7×7 board step 0 clears cells 0 and 48, and step 24 meets
                                // in the middle at cell 24, which is cleared twice. From step 25
                                // the first cell passes the last and nothing more is cleared.
                                int col = step % boardCols;
                                int row = step / boardCols;
                                int first = col + row * 7;
                                int last = boardCols - col - 1 + (boardRows - row - 1) * 7;
                                if (first <= last) {
                                    revealCard(first);
                                    revealCard(last);
                                    flagCard(first);
                                    flagCard(last);
                                }
                                int trailStep;
                                // The trail runs 18 frames behind the sweep and unblocks the same
                                // cell pairs. On a 7×7 board it crosses at stateTimer 45 and jumps
                                // the timer to 203, or 214 in mode 8, so frame 216 hands over to
                                // state 46 after 13 more frames, or 2 in mode 8.
                                if ((trailStep = stateTimer - 2 - 18) >= 0) {
                                    int trailCol = trailStep % boardCols;
                                    int trailRow = trailStep / boardCols;
                                    int trailFirst = trailCol + trailRow * 7;
                                    int trailLast;
                                    if ((trailLast = boardCols - trailCol - 1 + (boardRows - trailRow - 1) * 7) < trailFirst) {
                                        if (gameMode != 8) {
                                            stateTimer = 203;
                                            break state;
                                        }
                                        stateTimer = 214;
                                        return;
                                    }
                                    blockedCells[trailFirst] = 0;
                                    blockedCells[trailLast] = 0;
                                    cellPrevType[trailFirst] = -1;
                                    cellPrevType[trailLast] = -1;
                                }
                                return;
                            }
                            if (stateTimer == 215) {
                                if (levelComplete) {
                                    clearActors();
                                    return;
                                }
                            } else if (stateTimer == 216) {
                                setState(46);
                                stateTimer = 0;
                            }
                        }
                        break state;
                    case 7:
                        advanceReveal();
                        break state;
                    case 8:
                        tickTurn();
                        break;
                    case 10:
                        swapTiles();
                        break;
                    case 12:
                        if (!stepCellsEased(2)) {
                            setBoardLayout(-1);
                            stateTimer = 0;
                            playState = returnState;
                        }
                        break;
                    case 13:
                        updateRecycle();
                        break;
                    case 14:
                        advanceSwap();
                        break;
                    case 15:
                        // After 10 frames the cached level slot is dropped and the main menu is
                        // shown.
                        if (++stateTimer == 10) {
                            stackDepth = -1;
                            levelPhase = 0;
                            setMode(2);
                            setRoute(mainMenu);
                        }
                        break state;
                    case 16:
                        advanceWait();
                        break state;
                    case 17:
                        scrambleGrid();
                        break;
                    case 19:
                        // Frame 0 jumps straight to 29 so the sound starts at once. At 30 the
                        // timer holds until the cells stop, then runs 6 more frames to 37 before
                        // state 45.
                        if (stateTimer == 0) {
                            stateTimer = 29;
                            playSound(29);
                        }
                        if (gameMode == 8 && stateTimer == 29) {
                            stopSound();
                            playSound(29);
                        }
                        if (stateTimer == 30) {
                            if (levelInMode <= 4) {
                                if (!stepCellsLinear(32)) {
                                    stateTimer++;
                                    return;
                                }
                                break state;
                            }
                            if (!stepCellsEased(2)) {
                                stateTimer++;
                                return;
                            }
                            break state;
                        }
                        if (++stateTimer >= 37) {
                            setState(45);
                            stateTimer = 0;
                            backgroundDirty = -1;
                            screenDirty = -1;
                        }
                        break state;
                    case 21:
                        updateScreen();
                        break state;
                    case 35:
                        updateMatch();
                        break;
                    case 36:
                        tickTurn();
                        break;
                    case 45:
                        advanceTurn();
                        break;
                    case 46:
                        finishTurn();
                        break;
                    default:
                        break;
                }
                // Only states 0, 1 and 35 check for time running out, and only in modes 0, 1, 2,
                // 3, 5, 6 and 8. Any playState other than 0–4 and 35 returns here, so effects and
                // the clock stand still in those states.
                switch (playState) {
                    case 0:
                    case 1:
                    case 35:
                        if (timeLeft == 0 && !levelComplete
                                && (gameMode == 0 || gameMode == 2 || gameMode == 1 || gameMode == 3 || gameMode == 5 || gameMode == 6 || gameMode == 8)) {
                            setState(7);
                            if (gameMode == 4) {
                                redrawFooter(bufferGraphics);
                            }
                            stateTimer = 0;
                            hintTimer = 0;
                            playSound(11);
                            break state;
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                        break;
                    default:
                        return;
                }
                updateFoundItems();
                if (!levelComplete) {
                    // Twelve frames make one counted second. With the 75 ms sleep in run() that is
                    // at least 0.9 s of real time, and more when update or paint is slow.
                    if (++tickCounter >= 12) {
                        tickCounter = 0;
                        elapsedSeconds++;
                        // Outside time attack, one unit leaves timeLeft per counted second,
                        // floored at 0.
                        if (!timeAttack && --timeLeft < 0) {
                            timeLeft = 0;
                        }
                    }
                    // in time attack the clock runs faster as play goes on
                    if (timeAttack && ++speedTicks >= speedInterval) {
                        speedTicks = 0;
                        // The first minute after startTime drains one unit of timeLeft every
                        // 12 frames, the second minute every 11, and from 660 seconds on every
                        // frame. speedInterval is recomputed only when a unit is taken.
                        if ((speedInterval = 12 - (elapsedSeconds - startTime) / 60) < 1) {
                            speedInterval = 1;
                        }
                        if (--timeLeft < 0) {
                            timeLeft = 0;
                        }
                    }
                    playTicks++;
                }
                return;
            case 5:
                handleMenuInput();
                return;
            case 7:
                resetState();
                return;
            case 12:
                updateMenu();
                return;
            case 15:
                updateMovement();
                return;
            case 16:
                enterCity();
                return;
            case 18:
                updateUnlockMessage();
                return;
            case 19:
                updateMenu();
                return;
            case 21:
                loadStage();
                break;
            case 22:
                handleInput();
                return;
            case 23:
                startGame();
                return;
            case 24:
                updateGameOver();
                return;
            case 41:
                // update() runs on the run() thread, so the loop sees this on its next test and
                // then runs the teardown.
                quitting = true;
                return;
            default:
                break;
        }
    }

    /** Brings the back buffer up to date with the board and the actors before the pause menu dims it. */
    private static void drawPauseBackground(Graphics g) {
        drawBoard(g);
        paintActors(g);
    }

    /** Repaints the mode-4 footer: the strip is cleared first, since drawFooter leaves it alone in states 6 and 7. */
    private static void redrawFooter(Graphics g) {
        paintFooter();
        drawFooter(g);
    }

    private static void setOverlayTicks(int ticks) {
        overlayTicks = ticks;
    }

    /** gameState 24: no piece enters this state, and its steps are not known. */
    private static void updateGameOver() {
    }


   public final synchronized void paint(Graphics g) {
      if (!canDraw) {
         return;
      }

      canDraw = false;
      try {
         switch(gameState) {
         case 0:
            if (backBuffer == null) {
               g.setColor(16777215);
               g.fillRect(0, 0, 240, 320);
               break;
            }

            if (splashAnims[0] != null && !splashAnims[0].isFinished()) {
               bufferGraphics.setColor(16777215);
               bufferGraphics.fillRect(0, 0, 240, 320);
               splashAnims[0].paint(bufferGraphics);
               splashAnims[0].update();
               if (!splashAnims[1].isFinished()) {
                  splashAnims[1].paint(bufferGraphics);
                  splashAnims[1].update();
               }
            } else {
               drawProgressBar(bufferGraphics, 280, loadingProgress, 17);
            }

            g.drawImage(backBuffer, 0, 0, 20);
            if (!loadingAnim.isFinished()) {
               loadingAnim.paint(g);
               loadingAnim.update();
            }
            break;
         case 1:
            g.drawImage(backBuffer, 0, 0, 20);
            if (levelPhase >= 0) {
               drawProgressBar(g, 280, loadingProgress, 63);
            }

            // loading finished: blink the "press a key" prompt
            if (loadingProgress == -2) {
               if (!isSoundPlaying() && frameCounter % 20 == 0) {
                  playSoundLooped(0, -1);
               }

               if (frameCounter % 20 < 10) {
                  sprites[9].setPalette(2);
                  sprites[9].drawFrame(g, 0, 120, 280, 0, 0, 0);
                  sprites[9].setPalette(0);
                  bigFont.drawString(g, getString(70), 120, 280, 3);
               }

               mainFont.drawString(g, "\u00a9 2009 Example Studio", 120, 300, 17);
            }
            break;
         case 2:
         case 5:
            if (levelPhase == -1) {
               levelPhase = 0;
            }

            if (screenDirty != 0 || levelPhase == 0) {
               Graphics buffer = bufferGraphics;
               Sprite font = bigFont;
               int palette = font.getPalette();
               font.setPalette(2);
               int scrollSpace = 0;
               menuX = 120;
               menuHeight = itemCount * 22 + wrappedLineCount * (font.getLineSpacing() + (font.glyphHeights[0] & 0xff));
               if (itemCount > visibleItemCount) {
                  menuHeight = visibleItemCount * 22;
                  scrollSpace = 26;
               }

               menuY = 160 - menuHeight / 2;
               if (currentMenu == mainMenu) {
                  menuY += 42;
               } else if (currentMenu == ingameMenu) {
                  menuY -= 18;
               } else if (currentMenu == exitMenu) {
                  menuY += 20;
               } else if (currentMenu == stageClearMenu) {
                  menuY = 171 - menuHeight / 2;
               }

               String message = "";
               String title = "";
               if (currentMenu != stageClearMenu) {
                  drawBackground();
               }

               if (currentMenu == confirmMenu) {
                  // a '*' in the format string is replaced by the value
                  switch(gameMode) {
                  case 0:
                     message = getString(100);
                     title = getString(10);
                     break;
                  case 1: {
                     String format = getString(101);
                     int star = format.indexOf(42);
                     message = format.substring(0, star) + scoreGoal + format.substring(star + 1);
                     title = getString(11);
                     break;
                  }
                  case 2:
                     message = getString(110);
                     title = getString(12);
                     break;
                  case 3: {
                     String format = getString(108);
                     int star = format.indexOf(42);
                     message = format.substring(0, star) + collectTarget + format.substring(star + 1);
                     title = getString(13);
                     break;
                  }
                  case 4:
                     message = getString(104);
                     title = getString(14);
                     break;
                  case 5:
                     message = getString(111);
                     title = getString(15);
                     break;
                  case 6: {
                     title = getString(16);
                     String format = getString(105);
                     if (language == 4 && (0x5ca & 1 << starLevel) != 0) {
                        format = getString(106);
                     } else if ((language == 6 || language == 5) && (0xfce & 1 << starLevel) != 0) {
                        format = getString(106);
                     }

                     int star = format.indexOf(42);
                     String entry = getString(202 + starLevel);
                     String name = entry.substring(0, entry.indexOf(58));
                     message = format.substring(0, star) + name + format.substring(star + 1);
                     break;
                  }
                  case 7:
                     message = getString(103);
                     title = getString(17);
                     break;
                  case 8: {
                     String format = getString(102);
                     int star = format.indexOf(42);
                     message = format.substring(0, star) + panelPuzzleUnlockScore[currentStage + 1] + format.substring(star + 1);
                     title = getString(5);
                     break;
                  }
                  default:
                     break;
                  }

                  Sprite messageFont = mainFont;
                  int icon = gameMode == 3 ? collectType : -1;
                  int textWidth = 216;
                  messageFont.setLineSpacing(3);
                  if (icon != -1) {
                     textWidth -= 60;
                  }

                  messageFont.measureString(message);
                  short[] lines = messageFont.wrapText(message, textWidth);
                  int boxHeight = lines[0] * Sprite.lineHeight + (lines[0] - 1) * messageFont.getLineSpacing() + 20;
                  drawPanel(buffer, 160 - (boxHeight >> 1), boxHeight, messageFont, title);
                  int textX = 120;
                  if (icon != -1) {
                     textX = 150;
                  }

                  short[] wrapped = messageFont.wrapText(message, textWidth);
                  messageFont.setPalette(0);
                  messageFont.drawWrapped(buffer, message, wrapped, textX, panelTop + 10, 0, -1, 17);
                  if (icon != -1) {
                     drawTile(buffer, icon, (textX - (textWidth >> 1) - 5 >> 1) + 5, panelTop + (panelHeight >> 1), false);
                  }
               } else {
                  if (gameStarted || !gameStarted && currentMenu != mainMenu) {
                     title = getText(currentMenu[0] & 0xffff);
                  }

                  if (!title.equals("")) {
                     String header = null;
                     int headerHeight = 0;
                     int spacing = font.getLineSpacing();
                     if (currentMenu == quitMenu || currentMenu == restartMenu || currentMenu == resetMenu || currentMenu == levelMenu || currentMenu == moreGamesMenu || currentMenu == stageClearMenu) {
                        if (currentMenu == quitMenu) {
                           header = getString(41);
                        } else if (currentMenu == restartMenu) {
                           header = getString(44);
                        } else if (currentMenu == resetMenu) {
                           header = getString(38);
                        } else if (currentMenu == levelMenu) {
                           header = getString(35);
                        } else if (currentMenu == moreGamesMenu) {
                           header = getString(329);
                        } else if (currentMenu == stageClearMenu) {
                           header = getString(50);
                        }

                        font.setLineSpacing(3);
                        font.wrapText(header, 214);
                        font.measureString(message);
                        headerHeight = Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * font.getLineSpacing() + 12;
                        menuHeight += headerHeight;
                        menuY -= headerHeight >> 1;
                     }

                     if (currentMenu == resetMenu) {
                        menuHeight += 3;
                     }

                     drawPanel(buffer, menuY - 4 - 5 - (scrollSpace >> 1), menuHeight + 12 + scrollSpace, mainFont, title);
                     if (header != null) {
                        font.setLineSpacing(3);
                        font.drawWrapped(buffer, header, font.wrapText(header, 214), 120, menuY, 0, -1, 17);
                        menuY += headerHeight;
                        if (currentMenu == resetMenu) {
                           menuY += 6;
                        }
                     }

                     font.setLineSpacing(spacing);
                  } else {
                     drawPanelBackground(buffer, menuY - 4 - 5 - (scrollSpace >> 1), menuHeight + 8 + scrollSpace);
                  }
               }

               if (currentMenu == mainMenu) {
                  int headerY = menuY - 4 - 5 - (scrollSpace >> 1) - 7;
                  int previousPalette = font.getPalette();
                  font.setPalette(1);
                  font.drawString(bufferGraphics, getText(1) + volumeLevel, 120, headerY, 33);
                  font.setPalette(previousPalette);
               }

               if (currentMenu != moreGamesMenu) {
                  int first = 1;
                  int last = currentMenu.length - 3;
                  if (itemCount > visibleItemCount) {
                     first = firstVisibleItem;
                     last = first + visibleItemCount - 1;
                  }

                  int row = 0;
                  for (int index = first; index <= last; index++) {
                     int item = currentMenu[index];
                     // hidden items take no row
                     if ((item & 0x20000) != 0) {
                        if (itemCount > visibleItemCount) {
                           last++;
                        }
                     } else if ((item & 0x20000) == 0) {
                        int lineDelta = itemLineCounts[index] - itemLineCounts[index - 1];
                        int offset;
                        if (lineDelta == 0) {
                           offset = itemLineCounts[index] * (font.getLineSpacing() + font.glyphHeights[0] & 0xff);
                        } else {
                           offset = itemLineCounts[index - 1] * (font.getLineSpacing() + font.glyphHeights[0] & 0xff)
                                 + lineDelta * (font.getLineSpacing() + font.glyphHeights[0] & 0xff) / 2;
                        }

                        String text = getText(item & 0xffff);
                        if (text.equals(getString(2))) {
                           font.setPalette(3);
                           font.drawString(buffer, text, menuX, menuY + row * 22 + offset, 17);
                           font.setPalette(2);
                        } else {
                           font.drawString(buffer, text, menuX, menuY + row * 22 + offset, 17);
                           if (isLockedLabel(text)) {
                              drawLock(buffer, menuX + (Sprite.textWidth >> 1) + 3, menuY + row * 22 + offset + (Sprite.lineHeight >> 1), 6);
                           }
                        }

                        row++;
                     }
                  }

                  font.setPalette(palette);
               }

               refreshSoftKeys();
               screenDirty = 0;
            }

            g.drawImage(backBuffer, 0, 0, 20);
            if (currentMenu != moreGamesMenu) {
               paintRouteLines(g, false, bigFont);
               break;
            }

            drawCaption(g, mainFont, getString(330), 1);
            break;
         case 4:
            if (!hasTarget()) {
               drawPlayScreen(g);
            }

            updateTransition();
            break;
         case 7:
            if (screenDirty != 0) {
               screenDirty = 0;
               drawBackground();
               drawPanel(bufferGraphics, true);
               paintSoftKeys(bufferGraphics, 65, 60);
            }

            if (backgroundDirty != 0) {
               backgroundDirty = 0;
               g.drawImage(backBuffer, 0, 0, 0);
               drawPanel(g, false);
            }
            break;
         case 12:
            drawMenu(g);
            break;
         case 15:
            if (screenDirty == -1) {
               drawBackground();
               sprites[6].drawFrame(bufferGraphics, 3, 120, 160, 0, 0, 0);
               ensureWorldLoaded();
               if (isUnlocked(selectedCity)) {
                  paintSoftKeys(bufferGraphics, 58, 59);
               } else {
                  paintSoftKeys(bufferGraphics, 58, 65);
               }

               titleFont.setPalette(1);
               titleFont.drawString(bufferGraphics, getString(5), 120, 41, 17);
               titleFont.setPalette(0);
               screenDirty = 32;
            }

            if (screenDirty == 32) {
               screenDirty = 0;
               mapSprite.drawFrame(bufferGraphics, mapFrame, 119, 158, 0, 0, 0);
               ensureWorldLoaded();
               if (isUnlocked(selectedCity)) {
                  paintSoftKeys(bufferGraphics, 58, 59);
               } else {
                  paintSoftKeys(bufferGraphics, 58, 65);
               }
            }

            g.drawImage(backBuffer, 0, 0, 20);
            worldSprite.drawFrame(g, 0, cursorX, 160, 0, 0, 0);
            worldSprite.drawFrame(g, 1, 120, curY, 0, 0, 0);
            worldSprite.drawFrame(g, 2, cursorX, curY, 0, 0, 0);
            if (cursorX == cityX[selectedCity] && curY == cityY[selectedCity]) {
               worldSprite.drawAnimationFrame(g, 0, frameCounter % 4, cursorX, curY, 0, 0, 0);
               if (isUnlocked(heroIndex)) {
                  worldSprite.drawFrame(g, 5 + heroIndex, cursorX, curY, 0, 0, 0);
               } else {
                  worldSprite.drawFrame(g, 13, cursorX, curY, 0, 0, 0);
               }
            }

            counterAtlas.drawFrame(g, 0, 120 + sliderOffset, 201, 0, 0, 0);
            if (moving) {
               if (moveKeys == 8256) {
                  counterAtlas.drawAnimationFrame(g, 3, frameCounter % 5, 120 + sliderOffset, 201, 0, 0, 0);
               } else {
                  counterAtlas.drawAnimationFrame(g, 2, frameCounter % 5, 120 + sliderOffset, 201, 0, 0, 0);
               }
            } else if (cursorX == cityX[selectedCity] && curY == cityY[selectedCity]) {
               counterAtlas.drawAnimationFrame(g, 1, frameCounter % 8, 120 + sliderOffset, 201, 0, 0, 0);
            }

            if (cursorX == cityX[selectedCity] && curY == cityY[selectedCity] && sliderOffset == 0) {
               String name = getString(151 + 2 * selectedCity);
               mainFont.measureString(name);
               mainFont.drawString(g, name, 120, 68, 17);
               String description = getString(151 + 2 * selectedCity + 1);
               int palette = mainFont.getPalette();
               mainFont.setPalette(1);
               if (!isUnlocked(selectedCity)) {
                  description = getString(219);
                  mainFont.setPalette(3);
               }

               mainFont.drawString(g, description, 120, 273, 17);
               mainFont.setPalette(palette);
            }

            paintActors(g);
            break;
         case 18:
            if (screenDirty != 0) {
               clearActors();
               screenDirty = 0;
               mainFont.setLineSpacing(5);
               drawBackground();
               String message = null;
               String title = getString(22);
               int iconFrame = 0;
               if (unlockedCity != -1) {
                  message = "\u0001\u0002" + getString(171) + '\u0001' + '\u00ff' + getString(151 + 2 * unlockedCity);
                  System.out.println("Load City ICO #$(*#&$(N");
                  openLibrary("/world", false);
                  if (worldSprite == null) {
                     worldSprite = new Sprite();
                     worldSprite.load(readLibEntry(6, false), 0);
                     worldSprite.buildPaletteCache(0, 0, -1, -1);
                     worldSprite.freeRawData();
                  }

                  closeLibrary();
                  worldSprite.getFrameBounds(rectBuffer, 5 + unlockedCity, 0, 0, 0, 0, 0);
               } else if (unlockedItem != -1) {
                  message = "\u0001\u0002" + getString(169) + '\u0001' + '\u00ff' + getString(unlockedItem);
                  switch(unlockedItem) {
                  case 10:
                     iconFrame = 0;
                     break;
                  case 11:
                     iconFrame = 1;
                     break;
                  case 12:
                     iconFrame = 2;
                     break;
                  case 13:
                     iconFrame = 3;
                     break;
                  case 14:
                     iconFrame = 4;
                     break;
                  case 15:
                     iconFrame = 5;
                     break;
                  case 16:
                     iconFrame = 6;
                     break;
                  default:
                     break;
                  }

                  sprites[28].getFrameBounds(rectBuffer, iconFrame, 0, 0, 0, 0, 0);
               }

               int boxHeight = layoutPanel(160, 232, mainFont, title, mainFont, message, 216, 3, unlockedCity != -1 ? worldSprite : sprites[28],
                     unlockedCity != -1 ? 14 + unlockedCity : iconFrame, false, 0, 10, true, -1, -1, false);
               int[] rect = new int[4];
               if (unlockedCity == -1) {
                  sprites[28].getFrameBounds(rect, iconFrame, 0, 0, 0, 0, 0);
               }

               int iconHeight = rect[3] - rect[1] >> 8;
               Animation icon = new Animation(0, 25, sprites[13], 2, 120, boxHeight - (iconHeight >> 1), 8960);
               insertActor(icon, 0);
               markActive(icon);
            }

            if (backgroundDirty != 0) {
               backgroundDirty = 0;
               g.drawImage(backBuffer, 0, 0, 20);
               int palette = mainFont.getPalette();
               mainFont.setPalette(1);
               drawCaption(g, mainFont, getString(70), 1);
               mainFont.setPalette(palette);
            }

            paintActors(g);
            break;
         case 19:
            if (screenDirty != 0) {
               screenDirty = 0;
               drawBackground();
               titleIndex = entryTable[selectedEntry << 1];
               drawMenuContent(g);
               paintSoftKeys(bufferGraphics, 58, 65);
            }

            g.drawImage(backBuffer, 0, 0, 20);
            if (titleIndex == 191) {
               drawPanel(g, false);
               break;
            }

            if (titleIndex == 193) {
               drawDialog(g, false);
            }
            break;
         case 22:
            paintScreen(g);
            break;
         case 23:
            drawIntro(g, 5);
            break;
         case 24:
            drawIntro(g, 20);
            break;
         default:
            break;
         }

         if (hasTarget() && gameState != 2 && gameState != 5) {
            int textX = 0;
            int textWidth = 216;
            if (iconIndex != -1) {
               textWidth -= 60;
            }

            if (dialogAnchor == 3 || dialogAnchor == 6) {
               textX = 120 + overlayOffsetX;
               if (dialogIconWidth != 0) {
                  textX += dialogIconWidth >> 1;
               }
            }

            int drawX = textX;
            if (dialogAnchor == 6) {
               int width = 216;
               if (iconIndex != -1) {
                  width -= 60;
               }

               drawX -= width >> 1;
            }

            int textY = overlayOffsetY;
            String text = currentMessage;
            if (messageMode == 2 || messageMode == 4) {
               text = messagePages[pageIndex];
               buildLines();
            }

            if (dialogDirty) {
               int halfHeight = overlayScale / 2;
               int palette = mainFont.getPalette();
               mainFont.setPalette(1);
               drawPanelFull(bufferGraphics, overlayOffsetY - halfHeight, overlayScale, true, mainFont, dialogTitle, true, false);
               mainFont.setPalette(palette);
               if (messageMode != 2 && messageMode != 4) {
                  mainFont.setLineSpacing(5);
                  mainFont.drawWrapped(bufferGraphics, text, pageLineBreaks, drawX, textY, 0, -1, dialogAnchor);
               }

               dialogDirty = false;
            }

            g.drawImage(backBuffer, 0, 0, 0);
            if (messageMode == 2 || messageMode == 4) {
               mainFont.setLineSpacing(5);
               mainFont.drawWrapped(g, text, pageLineBreaks, drawX, textY, 0, -1, dialogAnchor);
            }

            if (iconIndex != -1) {
               int iconX = (textX - (textWidth >> 1) - 5 >> 1) + 5;
               drawTile(g, iconIndex, iconX, overlayOffsetY, false);
               drawOverlay(g, iconIndex, iconX, overlayOffsetY);
            }

            if (dialogCaption != null) {
               drawCaption(g, mainFont, dialogCaption, 1);
            }

            g.setClip(0, 0, 240, 320);
            if (effectCode != -1 && overlayPhase == 2 && effectCode == 1000) {
               dialog.x = textX << 8;
               dialog.y = overlayOffsetY - effectHeight / 2 << 8;
               dialog.refresh();
               dialog.paint(g);
            }

            drawOverlays(g);
         }

         if (softkeysDirty) {
            sprites[8].drawAnimationFrame(g, spinnerAnim, frameCounter % 45, 120, 160, 0, 0, 0);
         }

         if (gameState != 12 && gameState != 15 && gameState != 7 && gameState != 19) {
            if (gameState == 22 && pageCode == 5) {
               sprites[8].drawAnimationFrame(g, 4, frameCounter % 45, 120, 160, 0, 0, 0);
            }
         } else {
            sprites[8].drawAnimationFrame(g, 3, frameCounter % 45, 120, 160, 0, 0, 0);
         }

         if (showEffects) {
            if (topEffectAnim != -1) {
               sprites[8].drawAnimationFrame(g, topEffectAnim, frameCounter % topEffectFrames, 120, topBorderY, 0, 0, 0);
            }

            if (bottomOverlayFrame != -1) {
               sprites[8].drawAnimationFrame(g, bottomOverlayFrame, frameCounter % bottomOverlayPeriod, 120, bottomBorderY, 0, 0, 0);
            }
         }

         // shows a pending error report on screen
         Font font = Font.getFont(0, 1, 8);
         g.setClip(0, 0, 240, 320);
         if (ErrorLog.message != null || ErrorLog.exception != null) {
            g.setFont(font);
            g.setColor(-65536);
            g.drawString("v" + version, 5, 5, 20);
            g.drawString(ErrorLog.message, 5, 20, 20);
            g.drawString("[" + ErrorLog.exception + "]", 5, 35, 20);
            ErrorLog.exception.printStackTrace();
            ErrorLog.exception = null;
            ErrorLog.message = null;
         }
      } catch (Exception e) {
         // drawing errors are ignored
      }
   }

   /** Runs after the game picture each paint of gameState 4; nothing is known to be left to do here. */
   private static void updateTransition() {
   }

   /** The map screen needs the /world atlases. */
   private static void ensureWorldLoaded() {
      loadWorld();
   }


    private static void setMode(int mode) {
        // Unlike pushState and popState, a mode change sets levelPhase to -1.
        gameState = mode;
        levelPhase = -1;
        softkeysDirty = false;
        cursorHidden = false;
    }


    /**
     * Push the current state, route and selected index
     * onto the state stack.
     */
    private static void pushState() {
        // stackDepth is raised before writing, so the stack arrays need room for the deepest
        // nesting.
        stackDepth++;
        stateStack[stackDepth] = gameState;
        menuStack[stackDepth] = currentMenu;
        indexStack[stackDepth] = routeIndex;
        routeIndex = 1;
        levelPhase = 0;
    }


    /**
     * Transition back to the previous state.
     * Pops the top entry of the state stack and restores its route.
     */
    private static void popState() {
        gameState = stateStack[stackDepth];
        int[] route = menuStack[stackDepth];
        // stackDepth is lowered only after loadRoute, so the entry being popped still counts in
        // loadRoute's state-4 scan. gameState is restored first because loadRoute's music and
        // start-index rules read it.
        loadRoute(route, indexStack[stackDepth]);
        stackDepth--;
        levelPhase = 0;
        softkeysDirty = false;
        cursorHidden = false;
    }


    /**
     * Push the current state onto the level stack
     * and replace it with the given level route.
     */
    private static void setRoute(int[] route) {
        // pushState must come first so the outgoing route and index are saved before loadRoute
        // overwrites them.
        pushState();
        loadRoute(route, 1);
    }


    /**
     * Route layout: entries 1 to length-3 are menu items, and the last two are the left and right
     * soft key label IDs. Index 0 is never read as an item. Each item holds a text ID in its low
     * 16 bits. Bit 0x10000 marks it, 0x20000 hides it, and 0x80000 keeps its row but makes it
     * unselectable and leaves it out of selectableCount. startIndex must lie in 1..length-3.
     */
    private static void loadRoute(int[] newRoute, int startIndex) {

        // Check whether state 4 is on the state stack.
        levelPhase = 0;
        gameStarted = false;
        // Scans slots 0 to stackDepth inclusive. gameStarted also suppresses the menu sound in
        // handleKey and the bonus music below.
        for (int i = 0; i <= stackDepth; i++) {
            if (stateStack[i] == 4) {
                gameStarted = true;
                break;
            }
        }

        // Mark the entries of this route whose flag bit is not set.
        if (newRoute == optionsMenu) {
            // Bit i of flags controls item i+1, and an item is marked when its bit is clear. The
            // mark blocks activation, hides soft key label 59 and shows text 172.
            for (int i = 0; i < optionsMenu.length - 3; i++) {
                if ((flagMask & (1 << i)) == 0) {
                    optionsMenu[i + 1] |= 0x10000;
                } else {
                    optionsMenu[i + 1] &= ~0x10000;
                }
            }
        }

        // Set the level data.
        itemLineCounts[0] = 0;
        wrappedLineCount = 0;
        int maxLineLength = 20;
        int[] lineLengths = new int[maxLineLength];

        // Set the selected route.
        maxLineWidth = 0;
        currentMenu = newRoute;
        routeIndex = startIndex;

        // Start the music.
        if ((!gameStarted && gameState == 2 && currentMenu == mainMenu && menuTransition == 0 || gameState == 1) && (currentSound != 0 & !cardsBlocked)) {
            playSoundLooped(0, -1);
        }

        // In state 1 always start at the first item.
        if (gameState == 1) {
            routeIndex = 1;
        }

        // Count the visible labels and organize
        // position data in the level data array.
        itemCount = 0;
        selectableCount = 0;
        for (int i = 1; i <= currentMenu.length - 3; i++) {
            if ((currentMenu[i] & 0x20000) == 0) {
                itemCount++;
                if ((currentMenu[i] & 0x80000) == 0) {
                    selectableCount++;

                    int label = currentMenu[i];

                    // Get the text for the label.
                    String text = getText(label & 0xFFFF);

                    // Add the extra lines of the label
                    // to the accumulated line count.
                    itemLineCounts[i] = (byte) (itemLineCounts[i - 1] + (Sprite.splitLines(text, 0, text.length(), '\n', lineLengths) - 1));
                    wrappedLineCount = itemLineCounts[i];

                    // Measure the label.
                    mainFont.measureString(text);

                    // Set maximum label width.
                    if (Sprite.textWidth > maxLineWidth) {
                        maxLineWidth = Sprite.textWidth;
                    }
                }
            }
        }

        // Set the item to start with if there are labels
        // (skipping those with invisible and unselectable IDs).
        if (selectableCount > 0) {
            // This loop ends only because selectableCount > 0 guarantees at least one entry with
            // neither 0x20000 nor 0x80000 set. It wraps from the last item back to 1.
            while ((currentMenu[routeIndex] & 0xA0000) != 0) {
                if (++routeIndex > currentMenu.length - 3) {
                    routeIndex = 1;
                }
            }
        }

        // Calculate the offsets for the grid.
        visibleItemCount = 5;
        computeScrollWindow();

        // Set the soft key labels for the new menu.
        rightSoftkey = currentMenu[currentMenu.length - 2];
        leftSoftkey = currentMenu[currentMenu.length - 1];
    }


    /**
     * Repaints the bottom strip of the display.
     */
    private static void paintFooter() {
        // Clips drawing to the bottom 30 pixels of the 240x320 screen, then restores the
        // full-screen clip.
        bufferGraphics.setClip(0, 290, 240, 30);
        drawBackground();
        bufferGraphics.setClip(0, 0, 240, 320);
    }


    /**
     * Paints the board backdrop and the menu labels of the current screen.
     */
    private static void paintMenu() {

        int topLabel = -1;
        int bottomLabel = -1;
        topEffectAnim = -1;
        bottomOverlayFrame = -1;

        // Paint the header.
        if (campaignMode) {
            boardSprites[2].drawFrame(bufferGraphics, 0, 120, 0, 0, 0, 0);
        } else {
            boardSprites[2].drawFrame(bufferGraphics, 1, 120, 0, 0, 0, 0);
        }

        // Pick the board frame matching the board size.
        int menuLayout = 0;

        // Frame 0 is used for any board size not listed for the hero.
        switch (heroIndex) {
            case 1:
                if (boardCols == 6 && boardRows == 6) {
                    menuLayout = 2;
                } else if (boardCols == 5 && boardRows == 6) {
                    menuLayout = 3;
                } else if (boardCols == 6 && boardRows == 5) {
                    menuLayout = 4;
                }
                break;
            case 2:
                if (boardCols == 6 && boardRows == 7) {
                    menuLayout = 2;
                } else if (boardCols == 6 && boardRows == 6) {
                    menuLayout = 3;
                } else if (boardCols == 7 && boardRows == 6) {
                    menuLayout = 4;
                }
                break;
            case 3:
                if (boardCols == 6 && boardRows == 6) {
                    menuLayout = 2;
                } else if (boardCols == 7 && boardRows == 6) {
                    menuLayout = 3;
                }
                break;
            case 4:
                if (boardCols == 6 && boardRows == 6) {
                    menuLayout = 2;
                } else if (boardCols == 6 && boardRows == 5) {
                    menuLayout = 3;
                } else if (boardCols == 5 && boardRows == 6) {
                    menuLayout = 4;
                } else if (boardCols == 7 && boardRows == 6) {
                    menuLayout = 5;
                } else if (boardCols == 6 && boardRows == 7) {
                    menuLayout = 6;
                } else if (boardCols == 4 && boardRows == 4) {
                    menuLayout = 7;
                } else if (boardCols == 5 && boardRows == 4) {
                    menuLayout = 8;
                } else if (boardCols == 5 && boardRows == 5) {
                    menuLayout = 9;
                }
                break;
            case 5:
                if (boardCols == 6 && boardRows == 6) {
                    menuLayout = 2;
                }
                break;
            case 6:
                if (boardCols == 6 && boardRows == 7) {
                    menuLayout = 2;
                }
                break;
            case 7:
                if (boardCols == 4 && boardRows == 4) {
                    menuLayout = 2;
                } else if (boardCols == 5 && boardRows == 4) {
                    menuLayout = 3;
                } else if (boardCols == 4 && boardRows == 5) {
                    menuLayout = 4;
                } else if (boardCols == 6 && boardRows == 4) {
                    menuLayout = 5;
                } else if (boardCols == 4 && boardRows == 6) {
                    menuLayout = 6;
                } else if (boardCols == 6 && boardRows == 6) {
                    menuLayout = 7;
                } else if (boardCols == 7 && boardRows == 6) {
                    menuLayout = 8;
                } else if (boardCols == 6 && boardRows == 7) {
                    menuLayout = 9;
                }
                break;
        }

        boardSprites[0].drawFrame(bufferGraphics, menuLayout, 120, 171, 0, 0, 0);

        // Display center circle if applicable.
        if (playState != 6 && !boardCleared && !bonusActive) {
            sprites[11].drawFrame(bufferGraphics, 5, 120, 152, 0, 0, 0);
        }

        // Choose the labels for the current menu mode.
        switch (gameMode) {
            case 0:
                bottomLabel = 8;
                break;

            case 1:
            case 2:
            case 3:
                topLabel = 7;
                bottomLabel = 8;
                break;

            case 5:
                topLabel = 7;
                break;

            case 6:
            case 9:
                bottomLabel = 8;
                break;

            case 7:
                if (freePlayBest > 0) {
                    topLabel = 7;
                }
                bottomLabel = 8;
                break;

            case 8:
                topLabel = 5;
                bottomLabel = 6;
                break;
        }

        // Paint menu labels if necessary.
        if (topLabel != -1) {

            // Paint the label.
            sprites[6].drawFrame(bufferGraphics, topLabel, 120, 160, 0, 0, 0);

            // Set the top label bounds.
            if (topLabel == 5) {
                topEffectFrames = 56;
            } else {
                topEffectFrames = 45;
            }
            // In menu modes 2 and 3 the selected index is 18 rather than the label frame.
            if (gameMode == 2 || gameMode == 3) {
                topEffectAnim = 18;
            } else {
                topEffectAnim = topLabel;
            }
        }
        if (bottomLabel != -1) {

            // Paint the label.
            sprites[6].drawFrame(bufferGraphics, bottomLabel, 120, 160, 0, 0, 0);

            // Set the bottom overlay label.
            bottomOverlayPeriod = 45;
            bottomOverlayFrame = bottomLabel;
        }
    }


    /**
     * Displays the labels for the left and right soft keys.
     * A label of 65 means no label.
     */
    private static void paintSoftKeys(Graphics g, int rightLabel, int leftLabel) {

        // Do not paint the options if not visible.
        if (!backgroundDrawn) {
            return;
        }

        // Calculate the animation frames for
        // the labels and buttons.
        softkeysDirty = true;
        // The frame is recomputed only when the label pair changes. It is 0 for both labels, 1 for
        // only rightLabel (drawn at x 235) and 2 for only leftLabel (drawn at x 5). softkeysDirty
        // is cleared only when both newly become 65.
        if (lastInputX != leftLabel || lastInputY != rightLabel) {
            lastInputX = leftLabel;
            lastInputY = rightLabel;
            if (leftLabel != 65 && rightLabel != 65) {
                spinnerAnim = 0;
            } else if (rightLabel != 65) {
                spinnerAnim = 1;
            } else if (leftLabel != 65) {
                spinnerAnim = 2;
            } else {
                softkeysDirty = false;
            }
        }
        if (leftLabel != 65 && rightLabel != 65) {
            sprites[6].drawFrame(g, 0, 120, 160, 0, 0, 0);
        } else if (rightLabel != 65) {
            sprites[6].drawFrame(g, 1, 120, 160, 0, 0, 0);
        } else if (leftLabel != 65) {
            sprites[6].drawFrame(g, 2, 120, 160, 0, 0, 0);
        }

        // Display the labels.
        int savedPalette = mainFont.getPalette();
        if (leftLabel != 65) {
            // Label 30 is drawn with palette 1. The previous palette is then restored so later
            // text keeps its colors.
            if (leftLabel == 30) {
                mainFont.setPalette(1);
            }
            mainFont.drawString(g, getString(leftLabel), 5, 314, 36);
            if (leftLabel == 30) {
                mainFont.setPalette(savedPalette);
            }
        }
        if (rightLabel != 65) {
            if (rightLabel == 30) {
                mainFont.setPalette(1);
            }
            mainFont.drawString(g, getString(rightLabel), 235, 314, 40);
            if (rightLabel == 30) {
                mainFont.setPalette(savedPalette);
            }
        }
    }


    /**
     * Paints the selected menu line and the scroll arrows.
     */
    private static void paintRouteLines(Graphics g, boolean drawMode, Sprite font) {

        // Nothing to draw without text lines.
        if (selectableCount <= 0) {
            return;
        }

        // Get the position of the selected item
        // among the visible lines.
        int lvl = routeIndex;
        for (int i = firstVisibleItem; i < routeIndex; i++) {
            if ((currentMenu[i] & 0x20000) != 0) {
                lvl--;
            }
        }
        // lvl becomes the 1-based row of the selected item within the window. With
        // firstVisibleItem 3, routeIndex 5 and no hidden items, lvl is 3. It must be at least 1
        // for itemLineCounts[lvl - 1].
        lvl -= firstVisibleItem - 1;

        // Compute the y position of the selected item.
        int id = currentMenu[routeIndex];
        int startY = 0;
        int count = itemLineCounts[lvl] - itemLineCounts[lvl - 1];
        // A multi-line selected label is centered. The height of the extra lines above is added,
        // plus half of the label's own extra lines; one extra line at height 12 adds 6.
        if (count > 0) {
            startY = menuY + lvl * 22 + itemLineCounts[lvl - 1] * (font.getLineSpacing() + font.glyphHeights[0] & 0xFF) + count * (font.getLineSpacing() + font.glyphHeights[0] & 0xFF) / 2;
        } else {
            startY = menuY + lvl * 22 + itemLineCounts[lvl] * (font.getLineSpacing() + font.glyphHeights[0] & 0xFF);
        }
        // Subtracting one row pitch puts row 1 at menuY.
        startY -= 22;

        // Do not draw scroll arrows if the menu fits on a page.
        if (itemCount > visibleItemCount) {

            // Draw scroll arrows, during arrow key scroll.
            if (arrowAnim != -1) {
                if (arrowAnim == 2) {
                    sprites[11].drawAnimationFrame(g, arrowAnim, arrowFrame % 4, 120, panelTop + 9, 0, 0, 0);
                    if (++arrowFrame >= 4) {
                        arrowAnim = -1;
                    }
                } else if (arrowAnim == 3) {
                    sprites[11].drawAnimationFrame(g, arrowAnim, arrowFrame % 4, 120, panelTop + panelHeight - 15, 0, 0, 0);
                    if (++arrowFrame >= 4) {
                        arrowAnim = -1;
                    }
                }

                // Draw the generic scroll display.
            } else {
                sprites[11].drawAnimationFrame(g, 0, frameCounter % 4, 120, panelTop + 9, 0, 0, 0);
                sprites[11].drawAnimationFrame(g, 1, frameCounter % 4, 120, panelTop + panelHeight - 15, 0, 0, 0);
            }
        }

        // Draw the selected label.
        int lineY = startY;
        Graphics g2 = g;
        String label = getText(id & 0xFFFF);

        // Both palettes are saved because sprites[9] and the font are shared with other drawing.
        int oldHighlightPalette = sprites[9].getPalette();
        int oldFontPalette = font.getPalette();
        font.setPalette(0);

        // Label 2 uses other palettes.
        if (label.equals(getString(2))) {
            sprites[9].setPalette(1);
            font.setPalette(3);
        }

        // Paint the line highlight and the label.
        sprites[9].drawFrame(g2, 0, 120, lineY + 8, 0, 0, 0);
        font.drawString(g2, label, menuX, lineY, 17);

        // Display the locked item icon if necessary.
        if (isLockedLabel(label)) {
            drawLock(g2, menuX + (Sprite.textWidth >> 1) + 3, lineY + (Sprite.lineHeight >> 1), 6);
        }

        // Restore the palettes.
        if (label.equals(getString(2))) {
            sprites[9].setPalette(oldHighlightPalette);
        }
        font.setPalette(oldFontPalette);

        // Move and paint the two animations at random positions.
        if (currentMenu == mainMenu) {
            // New positions are drawn every frame but used only when an animation has finished and
            // restarts.
            int xLeft = randomBelow(80), yLeft = randomBelow(100);
            int xRight = 185 + randomBelow(120 - 75), yRight = randomBelow(200);
            for (int i = 0; i < 2; i++) {
                if (fallingAnims[i].isFinished()) {
                    if (i % 2 == 0) {
                        // Positions are stored shifted left by 8 bits.
                        fallingAnims[i].x = xLeft << 8;
                        fallingAnims[i].y = yLeft << 8;
                    } else {
                        fallingAnims[i].x = xRight << 8;
                        fallingAnims[i].y = yRight << 8;
                    }
                    fallingAnims[i].setAnimation(0);
                } else {
                    fallingAnims[i].update();
                }

                fallingAnims[i].paint(g);
            }
        }

        // For a marked entry of this route, show text 172
        // in the bottom part of the screen.
        if (currentMenu == optionsMenu && (id & 0x10000) != 0) {
            String pass = getString(172);
            int oldMode = mainFont.getLineSpacing();
            // The font size is set before wrap so the line breaks match the drawn size. Size and
            // palette are restored afterwards.
            mainFont.setLineSpacing(3);
            mainFont.wrapText(pass, 206);
            int oldPalette = mainFont.getPalette();
            mainFont.setPalette(1);
            mainFont.drawWrapped(g, pass, Sprite.lineBreaks, 120, 282, 0, -1, 33);
            mainFont.setPalette(oldPalette);
            mainFont.setLineSpacing(oldMode);
        }
    }


    /**
     * Returns the text that should be displayed for a given label.
     */
    private static String getText(int textID) {

        // Display the appropriate Sound label.
        if (textID == 25) {
            // Label 25 shows string 25 when sound is on and 26 when it is off. Label 27 shows 27
            // plus hintsLeft, so 2 hints left gives string 29.
            return getString(soundEnabled ? textID : textID + 1);

            // Display the appropriate number of card hints.
        } else if (textID == 27) {
            return getString(textID + hintsLeft);

            // Display the main text.
        } else {
            return getString(textID);
        }
    }


    /**
     * Sets the left and right soft key labels
     * based on the contents of the menu lines.
     */
    private static void refreshSoftKeys() {

        // Get the soft key label contents
        // for the menu entry.
        rightSoftkey = currentMenu[currentMenu.length - 2];
        leftSoftkey = currentMenu[currentMenu.length - 1];

        // Hide label 59 for marked entries.
        if ((currentMenu[routeIndex] & 0x10000) != 0) {
            if (rightSoftkey == 59) {
                rightSoftkey = 65;
            }
            if (leftSoftkey == 59) {
                leftSoftkey = 65;
            }
            paintFooter();
        }

        // Display the menu labels.
        paintSoftKeys(bufferGraphics, rightSoftkey, leftSoftkey);
    }


    /**
     * Calculates the first label displayed in the menu so that
     * the selected item stays near the middle.
     */
    private static void computeScrollWindow() {
        // With 5 visible lines and no hidden items, selecting item 10 counts 8 and 9 above and 11
        // and 12 below, so the window starts at 8. Selecting the last of 12 items finds only 10
        // and 11 above, so the upward fill moves the start to 8. Only 0x20000 entries are skipped;
        // unselectable entries still take a row.
        int min = visibleItemCount / 2;

        if (itemCount > visibleItemCount) {

            // Count visible lines above the selected item.
            int lineCount = 1;
            int i;
            for (i = routeIndex - 1; i > 0 && lineCount - 1 < min; i--) {
                if ((currentMenu[i] & 0x20000) == 0) {
                    lineCount++;
                }
            }
            int firstLine = i + 1;

            // Count visible lines below the selected item.
            for (int j = routeIndex + 1; j <= currentMenu.length - 3 && lineCount < visibleItemCount; j++) {
                if ((currentMenu[j] & 0x20000) == 0) {
                    lineCount++;
                }
            }

            // Fill the rest of the page upwards.
            for (; lineCount < visibleItemCount && firstLine > 1; firstLine--) {
                if ((currentMenu[firstLine - 1] & 0x20000) == 0) {
                    lineCount++;
                }
            }

            // Set the first displayed label.
            if (firstLine != firstVisibleItem) {
                firstVisibleItem = firstLine;
                // screenDirty is set only when the window actually moves.
                screenDirty = 1;
            }
            return;
        }

        // Otherwise set the menu positions to the beginning.
        firstVisibleItem = 1;
    }


    /**
     * Handles key input for the current menu.
     */
    private static void handleMenuInput() {

        // Run the pending command once the delay has passed.
        if (menuTransition > 0) {
            // menuTransition is set to 3 on activation, so the command runs on the third following
            // call and input is ignored until then. dispatchCommand gets the full entry with its
            // flag bits, while handleKey gets only the low 16 bits.
            if (--menuTransition == 0) {
                dispatchCommand(currentMenu[routeIndex]);
            }
            return;
        }

        // Scroll through the menu selections.
        if (selectableCount > 0) {
            int oldRouteIndex = routeIndex;
            if ((keysPressed & 0x404) != 0) {
                do {
                    // Moving back past 1 wraps to the last item. The do-while skips hidden and
                    // unselectable entries and ends because selectableCount > 0.
                    if (--routeIndex <= 0) {
                        routeIndex = currentMenu.length - 3;
                    }
                } while ((currentMenu[routeIndex] & 0xA0000) != 0);
                // arrowAnim 2 or 3 plays four frames of the top or bottom arrow animation in
                // paintRouteLines, counted in arrowFrame, then returns to -1.
                arrowAnim = 2;
                arrowFrame = 0;
                computeScrollWindow();
            } else if ((keysPressed & 0x900) != 0) {
                do {
                    if (++routeIndex > currentMenu.length - 3) {
                        routeIndex = 1;
                    }
                } while ((currentMenu[routeIndex] & 0xA0000) != 0);
                arrowAnim = 3;
                arrowFrame = 0;
                computeScrollWindow();
            }
            if (oldRouteIndex != routeIndex) {
                refreshSoftKeys();
            }
        }

        // Check for left and right soft key activation.
        // Check for activation of the highlighted item.
        if (currentMenu != moreGamesMenu) {
            if ((keysPressed & 0x8000) != 0) {
                // Label 65 means no label, so the key does nothing. The return still ends input
                // handling for this call.
                if (rightSoftkey != 65) {
                    dispatchCommand(rightSoftkey);
                }
                return;
            } else if ((keysPressed & 0x10000) != 0) {
                if (leftSoftkey != 65) {
                    dispatchCommand(leftSoftkey);
                }
                return;
            } else if ((keysPressed & 0x4020) != 0 && (currentMenu[routeIndex] & 0x10000) == 0 && selectableCount > 0) {
                handleKey(currentMenu[routeIndex] & 0xFFFF);
                menuTransition = 3;
                return;
            }

            // On this route any key activates the item.
        } else if (keysPressed != 0) {
            dispatchCommand(currentMenu[routeIndex]);
        }
    }


    /**
     * Plays the selection sound for an activated menu item,
     * except for some labels and for locked items.
     */
    private static void handleKey(int cursorType) {

        // These labels play no sound.
        if (cursorType == 59 || cursorType == 25 || cursorType == 54 || cursorType == 55) {
            return;
        }

        // Play the menu sound if the item is not locked.
        if (!gameStarted && !isLockedLabel(getString(cursorType))) {
            playSoundLooped(1, 1);
        }
    }


  // Commands with bit 16 set carry no action here.
  private static void dispatchCommand(int command) {
    if ((command & 65536) != 0) {
      return;
    }
    // Only the low 16 bits select the case; the mask is applied once here and the result
    // overwrites command.
    switch (command &= 65535) {
      case 9:
        Cache.primary = null;
        Cache.secondary = null;
        setRoute(levelMenu);
        routeIndex = 2;
        break;

      case 10:
        hasMenuAssets = false;
        pushState();
        gameMode = 0;
        heroIndex = stageOrder[gameMode];
        resetCounter();
        break;

      case 11:
        hasMenuAssets = false;
        pushState();
        gameMode = 1;
        heroIndex = stageOrder[gameMode];
        resetCounter();
        break;

      case 12:
        hasMenuAssets = false;
        pushState();
        gameMode = 2;
        heroIndex = stageOrder[gameMode];
        resetCounter();
        break;

      case 13:
        hasMenuAssets = false;
        pushState();
        gameMode = 3;
        heroIndex = stageOrder[gameMode];
        resetCounter();
        break;

      case 14:
        hasMenuAssets = false;
        pushState();
        gameMode = 4;
        heroIndex = stageOrder[gameMode];
        resetCounter();
        break;

      case 15:
        hasMenuAssets = false;
        pushState();
        gameMode = 5;
        heroIndex = stageOrder[gameMode];
        campaignMode = false;
        resetCounter();
        break;

      case 16:
        pushState();
        gameMode = 6;
        heroIndex = stageOrder[gameMode];
        resetCounter();
        break;

      case 17:
        // Gives progress in thousandths, truncated, e.g. 3 of 8 gives 375. demoTime must be
        // non-zero here.
        progressPermille = demoTimeLeft * 1000 / demoTime;
        hasMenuAssets = false;
        pushState();
        gameMode = 7;
        heroIndex = stageOrder[gameMode];
        resetCounter();
        break;

      case 0:
      case 62:
        resetCursor();
        setRoute(quitMenu);
        routeIndex = 2;
        break;

      case 3:
        // A positive volumeLevel leads to the same menu mode 7 as command 17, but it also stops the
        // sound and keeps the previous progressPermille.
        if (volumeLevel > 0) {
          hasMenuAssets = false;
          pushState();
          stopSound();
          gameMode = 7;
          heroIndex = stageOrder[gameMode];
          resetCounter();
          break;
        }
        setMode(41);
        break;

      case 8:
        openMenu(3, 0, 8);
        break;

      case 22:
        openMenu(4, 6, 22);
        break;

      case 54:
        soundEnabled = true;
        paintRouteLines(bufferGraphics, false, bigFont);
        setMode(1);
        break;

      case 55:
        soundEnabled = false;
        paintRouteLines(bufferGraphics, false, bigFont);
        setMode(1);
        break;

      case 7:
        setRoute(helpMenu);
        break;

      case 18:
        openMenu(1, 3, 18);
        break;

      case 19:
        openMenu(6, 15, 122);
        break;

      case 20:
        openMenu(2, 8, 20);
        break;

      case 31:
        setRoute(confirmMenu);
        break;

      case 24:
        setRoute(resetMenu);
        routeIndex = 2;
        break;

      case 25:
        // The new setting is stored in soundEnabled and passed to Game in one step, so both always
        // agree.
        Game.setSoundEnabled(soundEnabled = !soundEnabled);
        if (soundEnabled) {
          playSoundLooped(1, 1);
        } else {
          stopSound();
        }
        levelPhase = 0;
        break;

      case 32:
        resetKeyState(0);
        popState();
        screenDirty = backgroundDirty = -1;
        for (int i = 0; i < 49; ++i) {
          cellDrawState[i] = 2;
        }
        break;

      case 30:
        if (gameStarted) {
          pushState();
          selectedEntry = 0;
          screenDirty = backgroundDirty = -1;
          itemId = 5;
          setMode(19);
          // Starts on the middle item, e.g. index 3 of 7.
          currentItem = entryTable.length / 2;
        } else {
          openMenu(0, entryTable.length / 2, 30);
        }
        break;

      case 42:
      case 52:
        selectSprites(5);
        if (currentMenu == moreGamesMenu) {
          mainFont.setPalette(0);
          pauseFlag = false;
        } else {
          if (gameMode == 7) {
            // In menu mode 7, freePlayScore accumulates every levelScore, while freePlayBest keeps the
            // largest one seen.
            freePlayScore += levelScore;
            if (levelScore > freePlayBest) {
              freePlayBest = levelScore;
            }
          }
          if (currentMenu == quitMenu) {
            for (int i = 0; i < 2; ++i) {
              // Each of the two animations is stepped to its end before the stack is unwound. This
              // loop only ends if isFinished eventually returns true.
              while (!fallingAnims[i].isFinished()) {
                fallingAnims[i].update();
              }
            }
          }
          clearActors();
          // Pops every saved state, leaving stackDepth below 0.
          while (stackDepth >= 0) {
            popState();
          }
        }
        break;

      case 43:
        if (currentMenu == moreGamesMenu) {
          pauseFlag = false;
          clearActors();
          // Stops with slot 0 still saved. The case then falls through, and command 49's popState
          // removes that slot too.
          while (stackDepth >= 1) {
            popState();
          }
        }
        // falls through

      case 49:
        popState();
        backgroundDirty = -1;
        resetKeyState(0);
        break;

      case 37:
      case 58:
        // gameState is tested both before and after popState, so the sound also stops if the state
        // reached by popState is 15 or 21.
        if (gameState == 15 || gameState == 21) {
          stopSound();
        }
        resetKeyState(2);
        popState();
        if (gameState == 15 || gameState == 21) {
          stopSound();
        }
        screenDirty = backgroundDirty = -1;
        for (int i = 0; i < 49; ++i) {
          cellDrawState[i] = 2;
        }
        if (currentMenu == mainMenu) {
          levelPhase = -1;
        }
        break;

      default:
        break;

      case 51:
        // suppressEvents is raised only while this one popState runs, and it must be cleared again
        // straight after.
        suppressEvents = true;
        popState();
        suppressEvents = false;
        levelScore = 0;
        countTileTypes();
        setMode(4);
        screenDirty = backgroundDirty = -1;
        updateState();
        if (gameMode == 0) {
          stepCellsEased(2);
        }
        break;

      case 2:
        pendingUrl = fullVersionKey;
        break;

      case 59:
        if (selectableCount > 0) {
          // Only the low 16 bits of the route entry are used as the key.
          handleKey(currentMenu[routeIndex] & 65535);
          menuTransition = 3;
        }
        break;

      case 40:
        popState();
        backgroundDirty = -1;
        resetKeyState(0);
        break;

      case 46:
        clearActors();
        popState();
        break;

      case 48:
        updateState();
        // Two saved states are removed, not one.
        popState();
        popState();
        break;

      case 36:
        if (gameMode == 7) {
          freePlayScore += levelScore;
          if (levelScore > freePlayBest) {
            freePlayBest = levelScore;
          }
        }
        setMode(41);
        break;

      case 45:
        selectSprites(5);
        if (gameMode == 7) {
          freePlayScore += levelScore;
          if (levelScore > freePlayBest) {
            freePlayBest = levelScore;
          }
        }
        clearActors();
        while (stackDepth >= 1) {
          popState();
        }
        break;

      case 39:
        for (int i = 0; i < 6; ++i) {
          clearedByType[i] = 0;
        }
        elapsedSeconds = 0;
        tilesCleared = 0;
        placeCalls = 0;
        spreadCalls = 0;
        statC = 0;
        recycleCount = 0;
        maxCombo = 0;
        bestCombo = 0;
        freePlayBest = 0;
        bestMoveTiles = 0;
        tilesThisMove = 0;
        threeCount = 0;
        fourCount = 0;
        fiveCount = 0;
        totalScore = 0;
        freePlayScore = 0;
        tutorialsShown = 0;
        levelTutorialsShown = 0;
        flagMask = 1;
        bestPercent = 0;
        unlockedItems = 0;
        itemHuntLevel = -1;
        itemHuntLevelsDone = new byte[15];

        for (int i = 0; i < 15; ++i) {
          itemHuntLevelsDone[i] = 0;
        }

        scoreGoalLevel = -1;
        scoreGoalLevelsDone = new byte[15];

        for (int i = 0; i < 15; ++i) {
          scoreGoalLevelsDone[i] = 0;
        }

        bubbleLevel = -1;
        bubbleLevelsDone = new byte[15];

        for (int i = 0; i < 15; ++i) {
          bubbleLevelsDone[i] = 0;
        }

        collectLevel = -1;
        collectLevelsDone = new byte[15];

        for (int i = 0; i < 15; ++i) {
          collectLevelsDone[i] = 0;
        }

        puzzleLevel = -1;
        puzzleLevelsDone = new byte[15];

        for (int i = 0; i < 15; ++i) {
          puzzleLevelsDone[i] = 0;
        }

        memoryLevel = -1;
        memoryLevelsDone = new byte[15];

        for (int i = 0; i < 15; ++i) {
          memoryLevelsDone[i] = 0;
        }

        starLevel = -1;
        starLevelsDone = new byte[15];

        for (int i = 0; i < 15; ++i) {
          starLevelsDone[i] = 0;
        }

        totalStars = 4;
        checkpointFlags[0] = 1;
        menuDone = true;
        unlockedMask = 0;
        totalStars = 0;

        for (int i = 0; i < 64; ++i) {
          levelStars[i] = 0;
          levelBest[i] = 0;
        }

        for (int i = 0; i < 8; ++i) {
          settingsData[i] = 2;
        }

        for (int i = 1; i < 16; ++i) {
          checkpointFlags[i] = 0;
        }

        // The slot value has to be read before popState, because it belongs to the slot being
        // removed.
        int savedRouteIndex = indexStack[stackDepth];
        popState();
        routeIndex = savedRouteIndex;
        backgroundDirty = -1;
        resetKeyState(0);
        break;
    }

  }


  private static void drawCaption(Graphics graphics, Sprite sprite, String text, int y) {
    // The caption shows on two frames out of every four, so it blinks. For example, frames 0 and 1
    // draw it and frames 2 and 3 do not.
    if (frameCounter % 4 < 2) {
      int yOffset = 0;
      if (gameState == 4 && (playState == 45 || playState == 46)) {
        yOffset = 19;
      } else if (gameState == 2 && currentMenu == moreGamesMenu) {
        yOffset = 32;
      }
      // Screen state 8 overrides both offsets above.
      if (playState == 8) {
        yOffset = 0;
      }

      short[] lines = sprite.wrapText(text, 230);
      int savedColor = sprite.getPalette();
      sprite.setPalette(1);
      // The position comes from panelTop and panelHeight as left by the last drawPanelFull, not
      // from y, so a panel must be drawn first. Example: top 80, height 170, no offset gives
      // 80+170+34-12 = 272.
      sprite.drawWrapped(graphics, text, lines, 120, panelTop + panelHeight + 34 - 12 - yOffset, 0, -1, 33);
      sprite.setPalette(savedColor);
    }

  }


  private static int drawFramedPanel(Graphics graphics, int y, int height, Sprite captionSprite, String caption, Sprite bodySprite, String body, int wrapWidth, int bodyY, Sprite iconSprite, int iconIndex, boolean showText, int margin, int pageIndex, int totalPages) {
    // A real page index turns on both the bottom border and the plain style. 160 is the vertical
    // centre, 232 the height cap and 3 the line spacing.
    return layoutPanel(160, 232, captionSprite, caption, bodySprite, body, wrapWidth, 3, iconSprite, iconIndex, showText, 0, margin, pageIndex != -1, pageIndex, totalPages, pageIndex != -1);
  }


  // Sizes a panel to its icon and wrapped text, draws it centred on midY and returns its height.
  private static int layoutPanel(int midY, int maxHeight, Sprite captionSprite, String caption, Sprite bodySprite, String body, int wrapWidth, int spacing, Sprite iconSprite, int iconIndex, boolean showText, int offsetY, int margin, boolean showBottom, int pageIndex, int totalPages, boolean center) {
    int iconHeight = 0;
    if (iconIndex != -1) {
      int[] array = new int[4];
      iconSprite.getFrameBounds(array, iconIndex, 0, 0, 0, 0, 0);
      // Subtraction binds tighter than >>, so this is (array[3] - array[1]) >> 8, the frame height
      // divided by 256.
      iconHeight = array[3] - array[1] >> 8;
    } else if (showText) {
      iconHeight = 0;
      int[] array = new int[4];

      // With no icon chosen but showText set, room is kept for the tallest frame in iconSprite.
      for (int counter = 0; counter < iconSprite.frames.length; ++counter) {
        iconSprite.getFrameBounds(array, counter, 0, 0, 0, 0, 0);
        if ((array[3] - array[1] >> 8) > iconHeight) {
          iconHeight = array[3] - array[1] >> 8;
        }
      }
    }

    // A spacing of -1 leaves the sprite's current spacing unchanged.
    if (spacing != -1) {
      bodySprite.setLineSpacing(spacing);
    }

    bodySprite.wrapText(body, wrapWidth);
    // Sprite.lineBreaks[0] holds the line count from the wrapText just above. Example: 3 lines,
    // lineHeight 14, spacing 3 gives 3*14 + 2*3 = 48.
    int textHeight = Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * bodySprite.getLineSpacing();
    int rows = 2;
    if (iconIndex != -1 || showText) {
      ++rows;
    }

    int height = margin * rows + iconHeight + offsetY + textHeight;
    // The lower bound of 170 is applied last, so it wins even when maxHeight is smaller.
    if (height > maxHeight) {
      height = maxHeight;
    }
    if (height < 170) {
      height = 170;
    }
    int savedColor = captionSprite.getPalette();
    if (captionSprite.equals(mainFont)) {
      captionSprite.setPalette(1);
    }

    // The top is midY - height/2, e.g. 160 - 85 = 75 for height 170.
    drawPanelFull(bufferGraphics, midY - (height >> 1), height, caption != null, captionSprite, caption, showBottom, center);
    captionSprite.setPalette(savedColor);
    if (iconIndex != -1) {
      iconSprite.drawFrame(bufferGraphics, iconIndex, 120, (height - margin - textHeight >> 1) + midY - (height >> 1) - (iconHeight >> 1), 0, 0, 0);
    }

    // The text is wrapped again because Sprite.lineBreaks is static and drawPanelFull may have
    // overwritten it while wrapping the caption.
    bodySprite.wrapText(body, wrapWidth);
    bodySprite.drawWrapped(bufferGraphics, body, Sprite.lineBreaks, 120, midY + (height >> 1) - margin, 0, -1, 33);
    if (pageIndex != -1 && totalPages > 1) {
      savedColor = captionSprite.getPalette();
      if (captionSprite.equals(mainFont)) {
        captionSprite.setPalette(1);
      }

      // The page counter sits 14 pixels below the panel's bottom edge.
      captionSprite.drawString(bufferGraphics, pageIndex + " / " + totalPages, 120, midY + (height >> 1) + 34 - 20, 3);
      captionSprite.setPalette(savedColor);

      sprites[11].drawFrame(bufferGraphics, 4, 120, midY + (height >> 1) + 34 - 20, 0, 0, 0);
    }

    return height;
  }


  private static void drawPanel(Graphics graphics, int y, int height, Sprite sprite, String string) {
    drawPanelWithFlags(graphics, y, height, true, sprite, string, false);
  }


  private static void drawPanelBackground(Graphics graphics, int y, int height) {
    drawPanelWithFlags(graphics, y, height, false, null, null, false);
  }


  private static void drawPanelWithFlags(Graphics graphics, int top, int height, boolean showText, Sprite captionSprite, String caption, boolean showBottom) {
    drawPanelFull(graphics, top, height, showText, captionSprite, caption, showBottom, false);
  }


  // Draws the panel body and its borders; panelTop and panelHeight keep the size before the borders are added.
  private static void drawPanelFull(Graphics graphics, int top, int height, boolean showText, Sprite captionSprite, String caption, boolean showBottom, boolean plainStyle) {
    panelHeight = height;
    panelTop = top;
    int topSprite = -1;
    int bottomSpriteIndex = -1;
    int leftStripe = -1;
    int rightStripe = -1;
    int topHeight = 0;
    int bottomHeight = 0;
    int left = 0;
    int width = 240;
    if (!plainStyle) {
      left = 5;
      width = 230;
      if (gameState == 2 && currentMenu == mainMenu || gameState == 5 && currentMenu == ingameMenu || gameState == 22) {
        leftStripe = 18;
        rightStripe = 19;
      } else {
        leftStripe = 16;
        rightStripe = 17;
      }

      if (!showText) {
        topSprite = 12;
        topHeight = 4;
      } else {
        topSprite = 9;
        topHeight = 34;
      }

      if (!showBottom) {
        if (gameState == 2 && currentMenu == mainMenu || gameState == 5 && currentMenu == ingameMenu || gameState == 22) {
          if (gameState == 22 && pageCode != 5) {
            bottomSpriteIndex = 40;
          } else {
            bottomSpriteIndex = 13;
          }
          bottomHeight = 4;
        } else {
          bottomSpriteIndex = 11;
          bottomHeight = 6;
        }
      } else {
        bottomSpriteIndex = 10;
        bottomHeight = 34;
      }
    } else if (gameState == 4 && (playState == 45 || playState == 46)) {
      topSprite = 14;
      topHeight = 16;
      bottomSpriteIndex = 15;
      bottomHeight = 16;
    }

    int captionOffset = 9;
    // Each top border adds its own height and moves the top up by the same amount, so the body
    // keeps the top that was passed in.
    if (topSprite == 9) {
      height += 34;
      top -= 34;
      counterAY = 50;
    } else if (topSprite == 12) {
      height += 4;
      top -= 4;
      counterAY = 49;
    } else if (topSprite == 14) {
      height += 16;
      top -= 16;
      captionOffset = -8;
      counterAY = 45;
    }

    if (bottomSpriteIndex == 10) {
      height += 34;
      bottomSprite = 50;
    } else if (bottomSpriteIndex == 11) {
      height += 6;
      bottomSprite = 48;
    } else if (bottomSpriteIndex != 13 && bottomSpriteIndex != 39 && bottomSpriteIndex != 40) {
      if (bottomSpriteIndex == 15) {
        height += 16;
        bottomSprite = 45;
      }
    } else {
      height += 4;
      bottomSprite = 49;
    }

    // The area behind the backBuffer is tinted except in the listed states, which get a tiled fill
    // instead.
    if (!hasTarget() && (gameState != 4 || playState != 45 && playState != 46 && playState != 8 && playState != 36 && playState != 21) && gameState != 18
        && (gameState != 2 || currentMenu != stageClearMenu)) {
      tintImageRegion(bufferGraphics, backBuffer, left, top + topHeight, width, height - topHeight - bottomHeight);
    } else {
      int fillH = height - topHeight - bottomHeight - 1;
      // On the stageClearMenu route the fill reaches the full body height. Elsewhere it stops one pixel
      // short.
      if (gameState == 2 && currentMenu == stageClearMenu) {
        ++fillH;
      }
      fillAreaTiled(bufferGraphics, left, top + topHeight, width, fillH);
    }

    if (!plainStyle) {
      // Stripe frames are clipped to the body. The clip is reset to the full 240x320 screen
      // afterwards.
      graphics.setClip(left, top + topHeight, width, height - topHeight - bottomHeight);

      // Stripes repeat every 10 pixels down the body.
      for (int stripeY = top + topHeight; stripeY < top + height - bottomHeight; stripeY += 10) {
        sprites[6].drawFrame(graphics, leftStripe, 120, stripeY, 0, 0, 0);
        sprites[6].drawFrame(graphics, rightStripe, 120, stripeY, 0, 0, 0);
      }

      graphics.setClip(0, 0, 240, 320);
    } else if (gameState != 4 || playState != 45 && playState != 46) {
      sprites[6].drawFrame(graphics, 3, 120, 160, 0, 0, 0);
      dividerSprite.drawFrame(graphics, 0, 120, panelTop, 0, 0, 0);
      dividerSprite.drawFrame(graphics, 0, 120, panelTop + panelHeight - 1, 0, 0, 0);
    }

    if (topSprite != -1) {
      topBorderY = top;
      sprites[6].drawFrame(graphics, topSprite, 120, topBorderY, 0, 0, 0);
      bonus = topSprite;
      panelDrawn = true;
    }

    if (bottomSpriteIndex != -1) {
      bottomBorderY = top + height - bottomHeight - 1;
      sprites[6].drawFrame(graphics, bottomSpriteIndex, 120, bottomBorderY, 0, 0, 0);
      // Borders 39 and 40 are drawn but reported as -1 in bottomBorderSprite.
      if (bottomSpriteIndex != 39 && bottomSpriteIndex != 40) {
        bottomBorderSprite = bottomSpriteIndex;
      } else {
        bottomBorderSprite = -1;
      }

      panelDrawn = true;
    }

    if (showText) {
      // The caption wraps to the body width: 230 with borders, 240 in plain style.
      short[] lines = captionSprite.wrapText(caption, width);
      int savedColor = captionSprite.getPalette();
      if (captionSprite.equals(mainFont)) {
        captionSprite.setPalette(1);
      }

      if (!plainStyle) {
        captionSprite.drawWrapped(graphics, caption, lines, 120, top + 12, 0, -1, 17);
      } else {
        captionSprite.drawWrapped(graphics, caption, lines, 120, panelTop - captionOffset, 0, -1, 33);
      }

      captionSprite.setPalette(savedColor);
    }

  }


  private static void drawBackground() {
    if (gameState != 18) {
      if (gameState == 4 || gameState == 5) {
        sprites[1].drawFrame(bufferGraphics, 0, 0, 0, 0, 0, 0);
        backgroundDrawn = true;
        if (gameState == 4 && playState != 8 && playState != 36 && playState != 21) {
          paintMenu();
        }

        return;
      }

      if (gameState == 2 && (currentMenu == mainMenu || currentMenu == exitMenu)) {
        sprites[0].drawFrame(bufferGraphics, 0, 0, 0, 0, 0, 0);
        backgroundDrawn = true;
        return;
      }
    }

    sprites[1].drawFrame(bufferGraphics, 0, 0, 0, 0, 0, 0);
    backgroundDrawn = true;
  }


  private static void drawOverlays(Graphics graphics) {
    if (topEffectAnim != -1) {
      sprites[8].drawAnimationFrame(graphics, topEffectAnim, frameCounter % topEffectFrames, 120, 160, 0, 0, 0);
    }

    if (bottomOverlayFrame != -1) {
      sprites[8].drawAnimationFrame(graphics, bottomOverlayFrame, frameCounter % bottomOverlayPeriod, 120, 160, 0, 0, 0);
    }

  }


  private static void selectSprites(int index) {
    // A palette cache is rebuilt only when the palette actually changes. The old cache is freed
    // before the new one is built. sprites[34] may still be null here.
    if (sprites[34] != null && sprites[34].getPalette() != index) {
      sprites[34].freePaletteCache(sprites[34].getPalette());
      sprites[34].buildPaletteCache(index, 0, -1, -1);
      sprites[34].setPalette(index);
    }

    sprites[1].setPalette(index);

    if (sprites[6].getPalette() != index) {
      sprites[6].freePaletteCache(sprites[6].getPalette());
      sprites[6].buildPaletteCache(index, 0, -1, -1);
      sprites[6].setPalette(index);
    }

    // levelSizes is indexed by palette and supplies the fill colour.
    setFillColor(levelSizes[index]);
  }


  private static void drawProgressBar(Graphics graphics, int y, int value, int length) {
    if (value < 0) {
      return;
    } else {
      graphics.setColor(0);
      // The outline is one pixel larger on every side than the filled box.
      graphics.fillRect(23, y - 1, 195, 8);
      graphics.setColor(16750615);
      graphics.drawRect(22, y - 2, 196, 9);
      // The bar is 192 pixels long at full scale and clamped there. Example: 50 of 100 gives 96.
      // length must be non-zero, and lightColors needs at least six colours.
      int prog = value * 192 / length;
      if (prog > 192) {
        prog = 192;
      }

      for (int i = 0; i < 6; ++i) {
        graphics.setColor(lightColors[i]);
        graphics.drawLine(24, y + i, prog + 24, y + i);
      }
      return;
    }
  }


  // Runs one step of resource loading per call; step 2 repeats until sprites 29..44 are loaded.
  private static void loadNextResource() {
    // Step 2 lowers loadStep so the increment at the end keeps it on 2. Once loadIndex reaches 45,
    // step 2 no longer lowers it and loading moves to step 3.
    switch (loadStep) {
      case 1:
        openLibrary("/d5", true);
        loadIndex = 29;
        break;

      case 2:
        if (loadIndex < 45) {
          if (sprites[loadIndex] == null) {
            sprites[loadIndex] = new Sprite();
            // Sprites 29 to 44 map to entries 0 to 15 of the opened library.
            sprites[loadIndex].load(readLibEntry(loadIndex - 29, false), 0);
            // When textFlags is set, every palette is cached before the raw data is freed, so
            // none can be built later from raw data.
            if (textFlags[loadIndex]) {
              for (int i = 0; i < sprites[loadIndex].paletteCount; i++) {
                sprites[loadIndex].buildPaletteCache(i, 0, -1, -1);
              }
              sprites[loadIndex].freeRawData();
            }
          }
          loadIndex++;
          loadStep--;
        }
        break;

      case 3:
        // Sprite 34 is given the palette currently set on sprites[1].
        int palette = sprites[1].getPalette();
        sprites[34].freePaletteCache(sprites[34].getPalette());
        sprites[34].buildPaletteCache(palette, 0, -1, -1);
        sprites[34].setPalette(palette);
        initPalettes();
        break;

      case 4:
        screenDirty = -1;
        backgroundDirty = -1;
        break;

      default:
        break;
    }
    // loadCounter counts every call, including each repeat of step 2.
    loadStep++;
    loadCounter++;
  }

  /** Sprite 36 is left uncached by step 2: build its palette caches. */
  private static void initPalettes() {
    for (int i = 0; i < sprites[36].paletteCount; i++) {
      sprites[36].buildPaletteCache(i, 0, -1, -1);
    }
  }


    private static void drawLock(Graphics graphics, int x, int centerY, int unused) {
        try {
            if (lockImage == null) {
                lockImage = Image.createImage("/lock.png");
            }
            int y = centerY - (lockImage.getHeight() >> 1);
            if (lockImage != null) {
                graphics.drawImage(lockImage, x, y, 0);
            }
            return;
        } catch (Exception e) {
            lockImage = null;
            return;
        }
    }


    private static boolean isLockedLabel(String label) {
        if (!label.equals(getString(6)) && !label.equals(getString(4)) && !label.equals(getString(27))
                && !label.equals(getString(27 + hintsLeft))
                && !label.equals(getString(33)) && !label.equals(getString(34))) {
            return false;
        }
        return true;
    }


    private static void tick() {
        int elapsed = (int) (System.currentTimeMillis() - lastFrameTime);
        lastFrameTime = System.currentTimeMillis();
        if (elapsed < 0 || elapsed > 500) {
            elapsed = 0;
        }
        if (elapsed != 0 && demoTimeLeft == demoTime) {
            int zero = 0;
            if (0 == 0) {
                Game.decrementSave();
            }
        }
        if ((demoTimeLeft -= elapsed) < 0) {
            setMode(41);
        }
    }


    private static String formatTime(int seconds, boolean withHours) {
        if (seconds == -1) {
            return "0:00";
        }
        int hours = seconds / 3600;
        if (withHours) {
            seconds -= hours * 3600;
        }
        int minutes = seconds / 60;
        int secs = seconds % 60;
        String text = "";
        if (withHours) {
            String hoursText = new StringBuffer().append(text).append(hours).toString();
            text = new StringBuffer().append(hoursText).append(":").toString();
            if (minutes < 10) {
                text = new StringBuffer().append(text).append("0").toString();
            }
        }
        String minutesText = new StringBuffer().append(text).append(minutes).toString();
        String withColon = new StringBuffer().append(minutesText).append(":").toString();
        if (secs < 10) {
            withColon = new StringBuffer().append(withColon).append("0").toString();
        }
        return new StringBuffer().append(withColon).append(secs).toString();
    }


    private static void drawLabeledRow(int y, int labelIndex, String value) {
        mainFont.drawString(bufferGraphics, getString(labelIndex), 22, y, 20);
        mainFont.drawString(bufferGraphics, value, 218, y, 24);
    }


    private static void drawLabeledRowAt(int x, int y, int labelIndex, String value) {
        mainFont.drawString(bufferGraphics, getString(labelIndex), x + 22, y, 20);
        mainFont.drawString(bufferGraphics, value, 218, y, 24);
    }


    private static void drawLabel(int y, int labelIndex) {
        mainFont.drawString(bufferGraphics, getString(labelIndex), 17, y, 20);
    }


    private static void drawStatsScreen() {
        switch (selectedEntry) {
            case 0:
                drawLabeledRow(78, 79, formatTime(elapsedSeconds, true));
                drawLabeledRow(95, 80, new String(textBuffer, 0, writeNumberDigits(maxCombo, 10, -1)));
                drawLabeledRow(112, 81, new String(textBuffer, 0, writeNumberDigits(bestCombo, 10, -1)));
                drawLabeledRow(129, 82, new String(textBuffer, 0, writeNumberDigits(placeCalls, 10, -1)));
                drawLabeledRow(146, 83, new String(textBuffer, 0, writeNumberDigits(spreadCalls, 10, -1)));
                drawLabeledRow(163, 84, new String(textBuffer, 0, writeNumberDigits(statC, 10, -1)));
                drawLabeledRow(180, 85, new String(textBuffer, 0, writeNumberDigits(recycleCount, 10, -1)));
                drawLabeledRow(197, 86, new String(textBuffer, 0, writeNumberDigits(threeCount, 10, -1)));
                drawLabeledRow(214, 87, new String(textBuffer, 0, writeNumberDigits(fourCount, 10, -1)));
                drawLabeledRow(231, 88, new String(textBuffer, 0, writeNumberDigits(fiveCount, 10, -1)));
                return;
            case 1:
                {
                    drawLabel(74, 89);
                    drawLabeledRowAt(-5, 91, 90, new String(textBuffer, 0, writeNumberDigits(tilesCleared, 10, -1)));
                    for (int i = 0; i < 6; i++) {
                        int x = i % 2 * 240 / 2 + 30;
                        int xRight = (i % 2 + 1) * 240 / 2 - 22;
                        int y = 125 + (i >> 1) * 37;
                        sprites[i + 39].drawFrame(bufferGraphics, 0, x, y, 0, 0, 0);
                        mainFont.drawString(bufferGraphics, new String(textBuffer, 0, writeNumberDigits(clearedByType[i], 10, -1)), xRight, y, 10);
                    }
                    String value = new String(textBuffer, 0, writeNumberDigits(bestMoveTiles, 10, -1));
                    String label = getString(91);
                    mainFont.measureString(label);
                    int firstWidth = Sprite.textWidth;
                    mainFont.measureString(value);
                    int secondWidth = Sprite.textWidth;
                    int savedGap = mainFont.getLineSpacing();
                    mainFont.setLineSpacing(5);
                    // Too wide for one row: wrap the label or move the value to the next row
                    if (firstWidth + secondWidth >= 196) {
                        if (firstWidth >= 147) {
                            short[] wrapped = mainFont.wrapText(label, 147);
                            mainFont.setLineSpacing(4);
                            mainFont.drawWrapped(bufferGraphics, label, wrapped, 22, 217, 0, -1, 20);
                            mainFont.drawString(bufferGraphics, value, 218, 234, 24);
                        } else {
                            mainFont.drawString(bufferGraphics, label, 22, 234, 20);
                            mainFont.drawString(bufferGraphics, value, 218, 251, 24);
                        }
                    } else {
                        mainFont.drawString(bufferGraphics, label, 22, 234, 20);
                        mainFont.drawString(bufferGraphics, value, 218, 234, 24);
                    }
                    mainFont.setLineSpacing(savedGap);
                    return;
                }
            case 2:
                drawLabel(78, 5);
                drawLabeledRow(95, 98, formatCurrency(totalScore));
                drawLabel(129, 4);
                drawLabeledRow(146, 98, formatCurrency(freePlayScore));
                break;
            default:
                break;
        }
    }


    private static void chooseAchievement() {
        System.out.println("DetermineAchievementToShow DetermineAchievementToShow");
        achievementToShow = 0;
        scrollX = 0;
        // A completed collection queues its achievement once and is cleared
        if (itemHuntLevel == 14 && gameMode == 0) {
            if ((unlockedMask & 1) == 0) {
                pendingMask |= 1;
            }
            for (int i = 0; i < itemHuntLevelsDone.length; i++) {
                itemHuntLevelsDone[i] = 0;
            }
        }
        if (scoreGoalLevel == 14 && gameMode == 1) {
            if ((unlockedMask & 2) == 0) {
                pendingMask |= 2;
            }
            for (int i = 0; i < scoreGoalLevelsDone.length; i++) {
                scoreGoalLevelsDone[i] = 0;
            }
        }
        if (bubbleLevel == 14 && gameMode == 2) {
            if ((unlockedMask & 4) == 0) {
                pendingMask |= 4;
            }
            for (int i = 0; i < bubbleLevelsDone.length; i++) {
                bubbleLevelsDone[i] = 0;
            }
        }
        if (collectLevel == 14 && gameMode == 3) {
            if ((unlockedMask & 8) == 0) {
                pendingMask |= 8;
            }
            for (int i = 0; i < collectLevelsDone.length; i++) {
                collectLevelsDone[i] = 0;
            }
        }
        if (puzzleLevel == 14 && gameMode == 4) {
            if ((unlockedMask & 0x10) == 0) {
                pendingMask |= 0x10;
            }
            for (int i = 0; i < puzzleLevelsDone.length; i++) {
                puzzleLevelsDone[i] = 0;
            }
        }
        if (memoryLevel == 14 && gameMode == 5) {
            if ((unlockedMask & 0x20) == 0) {
                pendingMask |= 0x20;
            }
            for (int i = 0; i < memoryLevelsDone.length; i++) {
                memoryLevelsDone[i] = 0;
            }
        }
        if (starLevel == 14 && gameMode == 6) {
            if ((unlockedMask & 0x40) == 0) {
                pendingMask |= 0x40;
            }
            for (int i = 0; i < starLevelsDone.length; i++) {
                starLevelsDone[i] = 0;
            }
        }
        if (pendingMask != 0) {
            for (int i = 0; i < 7; i++) {
                if ((pendingMask & 1 << i) != 0) {
                    achievementToShow = 1 << i;
                    pendingMask &= ~(1 << i);
                    unlockedMask |= 1 << i;
                    return;
                }
            }
        }
        if (bestStage != -1) {
            achievementToShow = 65 + bestStage;
            bestStage = -1;
            return;
        }
    }


    private static void updateScreen() {
        stateTimer++;
        if (dialog != null) {
            dialog.update();
        }
        if (stateTimer == 1) {
            playSoundLooped(20, 1);
        }
        if (stateTimer >= 10 && keysPressed != 0) {
            stopSound();
            if (scrollX == 0) {
                if (achievementToShow != 64) {
                    scrollX++;
                } else {
                    chooseAchievement();
                    if (achievementToShow == 0) {
                        resolveTurn();
                    }
                }
                stateTimer = 0;
                backgroundDirty = -1;
                screenDirty = -1;
            } else {
                chooseAchievement();
                if (achievementToShow == 0) {
                    resolveTurn();
                } else {
                    stateTimer = 0;
                    backgroundDirty = -1;
                    screenDirty = -1;
                }
            }
        }
        backgroundDirty = -1;
        if (busy && language == 0) {
            busy = false;
        }
    }


    private static void drawMenuPage(Graphics graphics) {
        if (screenDirty != 0) {
            busy = false;
            dialog = null;
            screenDirty = 0;
            drawBackground();
            String text = "";
            Sprite icon = null;
            int index = -1;
            for (int j = 0; j < achievementBits.length; j++) {
                if (achievementToShow == achievementBits[j]) {
                    index = j;
                    icon = sprites[spriteIndex[index]];
                }
            }
            if (achievementToShow >= 65) {
                text = getString(170);
            }
            if (achievementToShow == 1) {
                if (scrollX == 0) {
                    text = getString(124);
                } else {
                    text = getString(index + 136);
                }
            } else if (achievementToShow == 2) {
                if (scrollX == 0) {
                    text = getString(126);
                } else {
                    text = getString(index + 136);
                }
            } else if (achievementToShow == 4) {
                if (scrollX == 0) {
                    text = getString(128);
                } else {
                    text = getString(index + 136);
                }
            } else if (achievementToShow == 8) {
                if (scrollX == 0) {
                    text = getString(130);
                } else {
                    text = getString(index + 136);
                }
            } else if (achievementToShow == 16) {
                if (scrollX == 0) {
                    text = getString(132);
                } else {
                    text = getString(index + 136);
                }
            } else if (achievementToShow == 32) {
                if (scrollX == 0) {
                    text = getString(134);
                } else {
                    text = getString(index + 136);
                }
            } else if (achievementToShow == 64) {
                if (scrollX == 0) {
                    text = getString(135);
                }
            }
            if (achievementToShow >= 65) {
                scrollX = 1;
            }
            if (scrollX == 0) {
                int boxHeight = layoutPanel(160, 232, mainFont, getString(22),
                        mainFont, text, 214, 3, sprites[spriteIndex[index]], 0,
                        false, 0, 10, true, -1, -1, false);
                drawHeaderFlag = false;
                int[] bounds = new int[4];
                sprites[spriteIndex[index]].getFrameBounds(bounds, 0, 0, 0, 0, 0, 0);
                int sparkleY = (boxHeight - 10 - (Sprite.lineBreaks[0] * Sprite.lineHeight
                        + (Sprite.lineBreaks[0] - 1) * mainFont.getLineSpacing()) >> 1) + 160 - (boxHeight >> 1);
                Animation sparkle = new Animation(0, 25, sprites[13], 2, 120, sparkleY, 8960);
                insertActor(sparkle, 0);
                markActive(sparkle);
            } else {
                busy = true;
                if (achievementToShow >= 65) {
                    selectedEntry = achievementToShow - 65;
                    showItem(text);
                } else {
                    layoutPanel(160, 232, mainFont, getString(21), mainFont, text, 214, 3, icon, -1,
                            true, 0, 10, true, -1, -1, false);
                    if (icon != null) {
                        showIconPopup(icon, 120, panelTop + 10);
                    }
                }
            }
        }
        if (backgroundDirty != 0) {
            backgroundDirty = 0;
            graphics.drawImage(backBuffer, 0, 0, 20);
        }
        paintActors(graphics);
        if (dialog != null) {
            graphics.drawImage(backBuffer, 0, 0, 20);
            if (scrollX == 1) {
                dialog.paint(graphics);
            }
        }
        if (scrollX == 0) {
            drawCaption(graphics, mainFont, getString(330), 1);
            return;
        }
        drawCaption(graphics, mainFont, getString(70), 1);
    }


    private static void showIconPopup(Sprite icon, int x, int y) {
        (dialog = new Animation(icon, 120, y, null)).setAnimation(0);
    }


    private static void openMenu(int type, int pageCount, int title) {
        // updateMenu leaves with popState, so the screen that opens it is pushed first.
        pushState();
        for (int i = 0; i < 6; i++) {
            spawnTypes[i] = i;
        }
        freeStoryPicture();
        stopSound();
        clearActors();
        backgroundDirty = -1;
        screenDirty = -1;
        setMode(12);
        selectedEntry = 0;
        currentItem = pageCount;
        itemId = type;
        titleIndex = title;
        if (type == 3) {
            // One page per "*" separator in the text block
            currentItem = 1;
            for (int i = 0; i < 16; i++) {
                if (getString(i + 220).compareTo("*") == 0) {
                    currentItem++;
                }
            }
        }
    }


    private static void updateMenu() {
        backgroundDirty = -1;
        if ((keysPressed & 0x1010) != 0) {
            backgroundDirty = -1;
            screenDirty = -1;
            if (--selectedEntry < 0) {
                selectedEntry = currentItem - 1;
            }
        }
        if ((keysPressed & 0x2040) != 0) {
            backgroundDirty = -1;
            screenDirty = -1;
            if (++selectedEntry >= currentItem) {
                selectedEntry = 0;
            }
        }
        if (itemId == 6 && (keysPressed & 0x900) != 0) {
            backgroundDirty = -1;
            screenDirty = -1;
            if ((selectedEntry += 5) >= currentItem) {
                selectedEntry %= currentItem;
            }
        }
        if (itemId == 6 && (keysPressed & 0x404) != 0) {
            backgroundDirty = -1;
            screenDirty = -1;
            if ((selectedEntry -= 5) < 0) {
                selectedEntry = currentItem + selectedEntry;
            }
        }
        if ((keysPressed & 0x8000) != 0) {
            backgroundDirty = -1;
            screenDirty = -1;
            popState();
        }
        if (itemId == 0) {
            backgroundDirty = -1;
        }
        if (itemId == 4 && dialog != null) {
            dialog.update();
        }
        if (itemId == 2) {
            removeDeadActors();
        }
    }


    private static void drawMenu(Graphics graphics) {
        if (screenDirty != 0) {
            drawHeaderFlag = false;
            if (itemId == 2) {
                freeStoryPicture();
            }
            screenDirty = 0;
            dialog = null;
            drawBackground();
            if (itemId == 0) {
                titleIndex = entryTable[selectedEntry << 1];
            }
            if (itemId == 1 || itemId == 3) {
                int savedStyle = mainFont.getPalette();
                mainFont.setPalette(1);
                drawPanelFull(bufferGraphics, 70, 180, true, mainFont, getString(titleIndex), true, true);
                if (currentItem > 1) {
                    mainFont.drawString(bufferGraphics, new StringBuffer().append(selectedEntry + 1).append(" / ")
                            .append(currentItem).toString(), 120, 264, 3);
                    sprites[11].drawFrame(bufferGraphics, 4, 120, 264, 0, 0, 0);
                }
                mainFont.setPalette(savedStyle);
            }
            paintSoftKeys(bufferGraphics, 58, 65);
            switch (itemId) {
                case 0:
                    drawMenuContent(graphics);
                    break;
                case 1:
                    drawStatsScreen();
                    break;
                case 2:
                    showItem(null);
                    break;
                case 3:
                    {
                        // Lines of the current page lie between two "*" separators
                        int first = 0;
                        int found = 0;
                        if (selectedEntry != 0) {
                            for (int i = 0; i < 16; i++) {
                                if (getString(i + 220).compareTo("*") == 0) {
                                    found++;
                                    if (found == selectedEntry) {
                                        first = i + 1;
                                        break;
                                    }
                                }
                            }
                        }
                        int end = 16;
                        for (int i = first + 1; i < 16; i++) {
                            if (getString(i + 220).compareTo("*") == 0) {
                                end = i;
                                break;
                            }
                        }
                        String text = "";
                        for (int i = first; i < end; i++) {
                            text = new StringBuffer().append(text).append(getString(i + 220)).toString();
                            if (i == 1) {
                                text = new StringBuffer().append(text).append(" ").append(version).append(" ").toString();
                            }
                            if (i != end - 1) {
                                text = new StringBuffer().append(text).append("\n").toString();
                            }
                        }
                        mainFont.setLineSpacing(5);
                        mainFont.drawString(bufferGraphics, text, 120, 160, 3);
                        break;
                    }
                case 4:
                    {
                        dialog = null;
                        String text = null;
                        int frame = -1;
                        Sprite icon;
                        if ((unlockedMask & achievementBits[selectedEntry]) != 0) {
                            icon = sprites[spriteIndex[selectedEntry]];
                        } else {
                            icon = sprites[27];
                            frame = 0;
                        }
                        switch (selectedEntry) {
                            case 0:
                                if ((unlockedMask & 1) != 0) {
                                    text = getString(136 + selectedEntry);
                                    break;
                                }
                                text = getString(123);
                                break;
                            case 1:
                                if ((unlockedMask & 2) != 0) {
                                    text = getString(136 + selectedEntry);
                                    break;
                                }
                                text = getString(125);
                                break;
                            case 2:
                                if ((unlockedMask & 4) != 0) {
                                    text = getString(136 + selectedEntry);
                                    break;
                                }
                                text = getString(127);
                                break;
                            case 3:
                                if ((unlockedMask & 8) != 0) {
                                    text = getString(136 + selectedEntry);
                                    break;
                                }
                                text = getString(129);
                                break;
                            case 4:
                                if ((unlockedMask & 0x10) != 0) {
                                    text = getString(136 + selectedEntry);
                                    break;
                                }
                                text = getString(131);
                                break;
                            case 5:
                                if ((unlockedMask & 0x20) != 0) {
                                    text = getString(136 + selectedEntry);
                                    break;
                                }
                                text = getString(133);
                                break;
                            default:
                                break;
                        }
                        drawFramedPanel(bufferGraphics, 160, 232, mainFont, getString(titleIndex), mainFont, text, 216, 3,
                                icon, frame, frame == -1, 10, selectedEntry + 1, currentItem);
                        if (frame == -1) {
                            showIconPopup(icon, 120, panelTop + 10);
                        }
                        break;
                    }
                case 6:
                    drawHelpPage();
                    break;
                default:
                    break;
            }
        }
        if (backgroundDirty != 0) {
            backgroundDirty = 0;
            graphics.drawImage(backBuffer, 0, 0, 20);
            if (itemId == 0) {
                if (titleIndex == 191) {
                    drawPanel(graphics, false);
                } else if (titleIndex == 193) {
                    drawDialog(graphics, false);
                }
            }
            if (dialog != null && itemId == 4) {
                dialog.paint(graphics);
            }
        }
        if (itemId == 2) {
            paintActors(graphics);
        }
    }


    private static void showItem(String text) {
        if ((unlockedItems & 1 << selectedEntry) == 0) {
            String lockedText = getString(172);
            drawFramedPanel(bufferGraphics, 160, 232, mainFont, getString(titleIndex), mainFont, lockedText, 230, 3,
                    sprites[27], 0, false, 10, selectedEntry + 1, currentItem);
            return;
        }
        freeStoryPicture();
        backgroundDirty = -1;
        openLibrary(new StringBuffer().append("/i").append(selectedEntry).toString(), false);
        Sprite image;
        (image = new Sprite()).load(readLibEntry(0, false), 0);
        closeLibrary();
        int textWidth;
        if (gameState == 12) {
            text = getString(143 + selectedEntry);
            textWidth = 230;
        } else {
            textWidth = 214;
            selectedEntry = -2;
            currentItem = -1;
        }
        int boxHeight = layoutPanel(160, 232, mainFont, gameState == 12 ? getString(titleIndex) : getString(20),
                mainFont, text, textWidth, 3, image, 0, false, 0, 10, true, selectedEntry + 1, currentItem,
                selectedEntry + 1 != -1);
        int[] bounds = new int[4];
        image.getFrameBounds(bounds, 0, 0, 0, 0, 0, 0);
        int imageHeight = bounds[3] - bounds[1] >> 8;
        Animation sparkle = new Animation(0, 25, sprites[13], 2, 120, boxHeight - (imageHeight >> 1), 8960);
        insertActor(sparkle, 0);
        markActive(sparkle);
        resetKeyState(2);
    }


    private static void drawMenuContent(Graphics graphics) {
        switch (titleIndex) {
            case 191:
                drawPanel(bufferGraphics, true);
                return;
            case 192:
                {
                    String text = getString(entryTable[2 * selectedEntry + 1]);
                    mainFont.wrapText(text, 212);
                    drawFramedPanel(bufferGraphics, 160, 232, mainFont, getString(titleIndex), mainFont, "", 212, 3,
                            null, -1, false, 96, selectedEntry + 1, currentItem);
                    mainFont.wrapText(text, 212);
                    mainFont.drawWrapped(bufferGraphics, text, Sprite.lineBreaks, 120, 160, 0, -1, 3);
                    return;
                }
            case 193:
                drawDialog(graphics, true);
                return;
            case 194:
                {
                    int nameIndex = entryTable[2 * selectedEntry + 1];
                    int descIndex = 0;
                    switch (nameIndex) {
                        case 10:
                            descIndex = 195;
                            break;
                        case 11:
                            descIndex = 196;
                            break;
                        case 12:
                            descIndex = 197;
                            break;
                        case 13:
                            descIndex = 198;
                            break;
                        case 14:
                            descIndex = 199;
                            break;
                        case 15:
                            descIndex = 200;
                            break;
                        case 16:
                            descIndex = 107;
                            break;
                        default:
                            break;
                    }
                    Sprite icon = sprites[28];
                    int frame = nameIndex - 10;
                    String text = new StringBuffer().append("\u0001\u0002").append(getString(nameIndex))
                            .append(getSeparator()).append('\u0001').append('\u00ff').append("\n")
                            .append(getString(descIndex)).toString();
                    fieldX = drawFramedPanel(bufferGraphics, 160, 232, mainFont, getString(titleIndex), mainFont, text,
                            212, 3, icon, frame, frame == -1, 10, selectedEntry + 1, currentItem);
                    fieldY = Sprite.lineBreaks[0] * Sprite.lineHeight
                            + (Sprite.lineBreaks[0] - 1) * mainFont.getLineSpacing();
                    break;
                }
            default:
                break;
        }
    }



    private static void drawDialog(Graphics g, boolean measureOnly)
    {
        String text = "";
        int spriteLevel = 0;
        switch (entryTable[(selectedEntry * 2) + 1])
        {
            case 175:
                text = ("\u0001\u0002" + getString(175)) + getSeparator() + '\u0001' + '\u00FF' + '\n';
                text += getString(176);
                spriteLevel = -1;
                break;
            case 177:
                text = ("\u0001\u0002" + getString(177)) + getSeparator() + '\u0001' + '\u00FF' + '\n';
                text += getString(178);
                spriteLevel = -2;
                break;
            case 179:
                text = ("\u0001\u0002" + getString(179)) + getSeparator() + '\u0001' + '\u00FF' + '\n';
                text += getString(180) + '\n' + getString(181);
                spriteLevel = 4096;
                break;
            case 182:
                text = ("\u0001\u0002" + getString(182)) + getSeparator() + '\u0001' + '\u00FF' + '\n';
                text += getString(183) + '\n' + getString(184);
                spriteLevel = 3840;
                break;
            case 185:
                text = ("\u0001\u0002" + getString(185)) + getSeparator() + '\u0001' + '\u00FF' + '\n';
                text += getString(186) + '\n' + getString(187);
                spriteLevel = 128;
                break;
            case 188:
                text = ("\u0001\u0002" + getString(188)) + getSeparator() + '\u0001' + '\u00FF' + '\n';
                text += getString(189) + '\n' + getString(190);
                spriteLevel = 21;
                break;
        }
        if (measureOnly)
        {
            Sprite icon;
            if (spriteLevel == -1)
            {
                icon = sprites[35];
            }
            else if (spriteLevel != -2)
            {
                icon = sprites[39];
            }
            else
            {
                icon = sprites[37];
            }
            fieldX = drawFramedPanel(bufferGraphics, 160, 232, mainFont, getString(titleIndex), mainFont, text, 212, 3, icon, -1, true, 10, selectedEntry + 1, currentItem);
            fieldY = (Sprite.lineBreaks[0] * Sprite.lineHeight) + ((Sprite.lineBreaks[0] - 1) * mainFont.getLineSpacing());
        }
        else if (spriteLevel == -1)
        {
            int iconY = (fieldX - 10 - fieldY >> 1);
            iconY += 160 - (fieldX >> 1);
            sprites[35].drawAnimationFrame(g, 0, frameCounter % 8, 120, iconY, 0, 0, 0);
        }
        else if (spriteLevel == -2)
        {
            int iconY = (fieldX - 10 - fieldY >> 1);
            iconY += 160 - (fieldX >> 1);
            sprites[37].drawAnimationFrame(g, 3, levelPhase % 16, 120, iconY, 0, 0, 0);
            sprites[38].drawAnimationFrame(g, 2, levelPhase % 16, 104, iconY - 16, 0, 0, 0);
        }
        else
        {
            int iconY = (fieldX - 10 - fieldY >> 1);
            iconY += 160 - (fieldX >> 1);
            drawTile(g, spriteLevel, 120, iconY, false);
            drawOverlay(g, spriteLevel, 120, iconY);
        }
    }


    private static void startStoryLevel()
    {
        cityEndStage = (cityFirstStage = selectedCity * 8) + 8;
        if (levelStars[cityEndStage - 1] == 0)
        {
            currentStage = cityEndStage - 1;
            for (int i = cityFirstStage; i < cityEndStage; i++)
            {
                if (levelStars[i] == 0)
                {
                    currentStage = i;
                    break;
                }
            }
        }
        else
        {
            currentStage++;
        }
        backgroundDirty = -1;
        screenDirty = -1;
        gameMode = 8;
        levelInMode = currentStage % 8;
        levelScore = 0;
        countTileTypes();
        setMode(4);
        campaignMode = true;
        startLevel();
    }


    private static void computeRating()
    {
        int m = levelInMode / 2 + 1;
        int[] difficultyThresholds = new int[]{0, 500 * m, 1500 * m, 2500 * m};
        levelRating = 0;
        scoreDelta = 0;
        switch (gameMode)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 8:
            {
                if (timeLeft < 15)
                {
                    levelRating = 0;
                    return;
                }
                else if (timeLeft < 35)
                {
                    levelRating = 1;
                    return;
                }
                else if (timeLeft < 50)
                {
                    levelRating = 2;
                    return;
                }
                else
                {
                    levelRating = 3;
                    return;
                }
            }
            case 4:
            {
                if (moveCount <= minMoves[levelInMode] + 2)
                {
                    levelRating = 3;
                    return;
                }
                else if (moveCount <= minMoves[levelInMode] + 4)
                {
                    levelRating = 2;
                    return;
                }
                else if (moveCount <= minMoves[levelInMode] + 6)
                {
                    levelRating = 1;
                    return;
                }
                break;
            }
        }
    }


    private static boolean advanceTile()
    {
        boolean stageComplete = false;
        unlockedCity = -1;
        newTileNum = -1;
        unlockedItem = -1;
        bestStage = -1;
        if (cooldown == 0)
        {
            if (levelRating > levelBest[currentStage])
            {
                levelBest[currentStage] = levelRating;
            }
            if (boardCleared && levelStars[currentStage] == 0)
            {
                levelStars[currentStage] = 1;
                int solvedThisCycle = 0;
                for (int i = cityFirstStage; i < cityEndStage; i++)
                {
                    if (i <= totalStars && levelStars[i] == 1)
                    {
                        solvedThisCycle++;
                    }
                }
                if (solvedThisCycle % 4 == 0 && currentStage != 63)
                {
                    newTileNum = (totalStars += 4) / 4 - 1;
                    if (checkpointFlags[newTileNum] == 0)
                    {
                        checkpointFlags[newTileNum] = 1;
                    }
                    switch (newTileNum)
                    {
                        case 1:
                            unlockedItem = 16;
                            flagMask |= 2;
                            break;
                        case 3:
                            unlockedItem = 10;
                            flagMask |= 4;
                            break;
                        case 5:
                            unlockedItem = 11;
                            flagMask |= 8;
                            break;
                        case 7:
                            unlockedItem = 12;
                            flagMask |= 16;
                            break;
                        case 9:
                            unlockedItem = 13;
                            flagMask |= 32;
                            break;
                        case 11:
                            unlockedItem = 14;
                            flagMask |= 64;
                            break;
                        case 13:
                            unlockedItem = 15;
                            flagMask |= 128;
                            break;
                    }
                }
                if (solvedThisCycle == 8)
                {
                    stageComplete = true;
                    if (selectedCity < 7)
                    {
                        unlockedCity = (totalStars - 1) / 8;
                        stageCompleteFlag = true;
                    }
                    else
                    {
                        bestStage = 7;
                        pauseFlag = true;
                    }
                    switch (newTileNum)
                    {
                        case 2:
                            bestStage = 0;
                            break;
                        case 4:
                            bestStage = 1;
                            break;
                        case 6:
                            bestStage = 2;
                            break;
                        case 8:
                            bestStage = 3;
                            break;
                        case 10:
                            bestStage = 4;
                            break;
                        case 12:
                            bestStage = 5;
                            break;
                        case 14:
                            bestStage = 6;
                            break;
                    }
                }
            }
            else if (boardCleared && (levelStars[currentStage] == 1 && currentStage == cityEndStage - 1))
            {
                stageComplete = true;
                if (currentStage != 63 && ( selectedCity = heroIndex + 1 ) >= 8)
                {
                    selectedCity = 7;
                }
            }
        }
        if (totalStars > 64)
        {
            totalStars = 64;
        }
        if (bestStage != -1)
        {
            unlockedItems |= 1 << bestStage;
        }
        return stageComplete;
    }


    private static void loadWorld()
    {
        if (mapSprite == null)
        {
            openLibrary("/world", false);
            mapSprite = new Sprite();
            mapSprite.load(readLibEntry(0, false), 0);
            counterAtlas = new Sprite();
            counterAtlas.load(readLibEntry(4, false), 0);
            counterAtlas.buildPaletteCache(0, 0, -1, -1);
            counterAtlas.freeRawData();
            worldSprite = new Sprite();
            worldSprite.load(readLibEntry(6, false), 0);
            closeLibrary();
            mapSprite.buildPaletteCache(0, 0, -1, -1);
            mapSprite.freeRawData();
        }
    }


    private static void freeStoryPicture()
    {
        if (boardSprites != null && boardSprites[1] != null)
        {
            boardSprites[1].free();
            boardSprites[1] = null;
        }
        System.gc();
    }


    private static void drawIntro(Graphics g, int length)
    {
        if (screenDirty == -1)
        {
            System.out.println("ASDFASDFASDFASDFASDFADSASDF");
            drawBackground();
            screenDirty = 0;
            bufferGraphics.setColor(16777215);
            bufferGraphics.fillRect(0, 130, 240, 60);
            bufferGraphics.setColor(34);
            bufferGraphics.fillRect(0, 131, 240, 58);
            bufferGraphics.setColor(16777215);
            bufferGraphics.fillRect(0, 132, 240, 56);
            bufferGraphics.setColor(34);
            bufferGraphics.fillRect(0, 133, 240, 54);
            g.drawImage(backBuffer, 0, 0, 20);
        }
        if (levelPhase >= 0)
        {
            drawProgressBar(g, 160, loadingProgress, length);
        }
    }


    private static void startGame()
    {
        if (menuDone)
        {
            setScreen(2);
            return;
        }
        if (totalStars <= 0)
        {
            totalStars = 4;
            checkpointFlags[0] = 1;
        }
        heroIndex = selectedCity = (totalStars - 1) / 8;
        mapFrame = rowParity[heroIndex];
        selectSprites(5);
        moving = false;
        animStep = 0;
        moveKeys = 0;
        cursorX = cityX[heroIndex];
        curY = cityY[heroIndex];
        velX = 0;
        velY = 0;
        sliderOffset = 0;
        accel = 0;
        stageCompleteFlag = false;
        scrollFlag = false;
        clearActors();
        sprites[13].setPalette(1);
        drawHeaderFlag = false;
        setMode(15);
    }


    private static void updateMovement()
    {
        if (cursorX != cityX[selectedCity] && !moving )
        {
            if ( velX > 0 )
            {
                if ( cursorX < cityX[selectedCity] )
                {
                    if (cursorX + velX < cityX[selectedCity])
                    {
                        cursorX += velX;
                    }
                    else
                    {
                        cursorX = cityX[selectedCity];
                    }
                }
            }
            else if ( cursorX > cityX[selectedCity] )
            {
                if ( cursorX + velX > cityX[selectedCity] )
                {
                    cursorX += velX;
                }
                else
                {
                    cursorX = cityX[selectedCity];
                }
            }
        }
        else if (cursorX == cityX[selectedCity]&& curY != cityY[selectedCity] && !moving)
        {
            if (velY > 0)
            {
                if (curY < cityY[selectedCity])
                {
                    if (curY + velY < cityY[selectedCity])
                    {
                        curY += velY;
                    }
                    else
                    {
                        curY = cityY[selectedCity];
                    }
                }
            }
            else if (curY > cityY[selectedCity])
            {
                if (curY + velY > cityY[selectedCity])
                {
                    curY += velY;
                }
                else
                {
                    curY = cityY[selectedCity];
                }
            }
            if ( curY == cityY[selectedCity] )
            {
                sliderOffset = -sliderOffset;
                if (scrollFlag && stageCompleteFlag)
                {
                    stageCompleteFlag = false;
                    Animation sprite = new Animation(0, 25, sprites[13], 2, 120, 116, 8960);
                    insertActor( sprite, 0 );
                    markActive( sprite );
                }
                scrollFlag = false;
            }
        }
        if (moving)
        {
            if (accel < 0 && sliderOffset > -240)
            {
                sliderOffset += accel;
            }
            if (accel > 0 && sliderOffset < 240)
            {
                sliderOffset += accel;
            }
        }
        else if (sliderOffset != 0 && cursorX == cityX[selectedCity] && curY == cityY[selectedCity])
        {
            sliderOffset += accel;
        }
        if ((keysPressed & 0x8000) != 0)
        {
            screenDirty = -1;
            backgroundDirty = -1;
            popState();
            clearActors();
            sprites[13].setPalette(0);
        }
        if (!moving)
        {
            moveKeys = 0;
            if ((keysPressed & 0x1010) != 0
                    && cursorX == cityX[selectedCity] && curY == cityY[selectedCity])
            {
                moveKeys = 4112;
            }
            if ((keysPressed & 0x2040) != 0
                    && cursorX == cityX[selectedCity] && curY == cityY[selectedCity])
            {
                moveKeys = 8256;
            }
            if ((keysPressed & 0x404) != 0
                    && cursorX == cityX[selectedCity] && curY == cityY[selectedCity])
            {
                moveKeys = 8256;
            }
            if ((keysPressed & 0x900) != 0
                    && cursorX == cityX[selectedCity] && curY == cityY[selectedCity])
            {
                moveKeys = 4112;
            }
            if (moveKeys == 4112)
            {
                backgroundDirty = -1;
                if (--selectedCity < 0)
                {
                    selectedCity = 7;
                }
                playSoundLooped( 31, 1 );
            }
            if (moveKeys == 8256)
            {
                backgroundDirty = -1;
                if (++selectedCity >= 8)
                {
                    selectedCity = 0;
                }
                playSoundLooped( 31, 1 );
            }
            if ((keysPressed & 0x14020) != 0 && isUnlocked(selectedCity)
                    && cursorX == cityX[selectedCity] && curY == cityY[selectedCity])
            {
                pushState();
                heroIndex = selectedCity;
                cooldown = 0;
                setMode(21);
                clearActors();
                sprites[13].setPalette(0);
            }
            if (heroIndex != selectedCity && rowParity[heroIndex] != rowParity[selectedCity])
            {
                moving = true;
                startMapFrame = rowParity[heroIndex];
                targetMapFrame = rowParity[selectedCity];
                stepAnimation();
                velX = cityX[selectedCity] - cursorX >> 1;
                velY = cityY[selectedCity] - curY >> 1;
                if (velX < 0)
                {
                    velX = -20;
                }
                else
                {
                    velX = 20;
                }
                if (velY < 0)
                {
                    velY = -20;
                }
                else
                {
                    velY = 20;
                }
                if (moveKeys == 8256)
                {
                    accel = 60;
                }
                else
                {
                    accel = -60;
                }
            }
        }
        else
        {
            stepAnimation();
        }
        removeDeadActors();
    }


    private static void stepAnimation()
    {
        backgroundDirty = -1;
        screenDirty = 32;
        boolean needsTurn = false;
        if (mapFrame == startMapFrame)
        {
            if (animStep == barWidths.length - 1)
            {
                needsTurn = true;
            }
            else
            {
                animStep++;
            }
        }
        else if (mapFrame != targetMapFrame)
        {
            needsTurn = true;
        }
        else if (--animStep == 0)
        {
            moving = false;
            heroIndex = selectedCity;
        }
        if (needsTurn)
        {
            if ( startMapFrame < targetMapFrame )
            {
                mapFrame = ( mapFrame + 1 ) % 2;
            }
            else
            {
                if (--mapFrame < 0)
                {
                    mapFrame = 1;
                }
            }
        }
    }


    private static void enterCity()
    {
        backgroundDirty = -1;
        if (shakeX == 0 && shakeY == 0)
        {
            heroIndex = selectedCity;
            cooldown = 0;
            setMode(21);
        }
        if (Math.abs(shakeX) > Math.abs(0))
        {
            shakeX = shakeX;
        }
        else
        {
            shakeX = 0;
        }
        if (Math.abs(shakeY) > Math.abs(0))
        {
            shakeY = shakeY;
        }
        else
        {
            shakeY = 0;
        }
    }


    private static boolean isUnlocked(int index)
    {
        if (index * 8 < totalStars)
        {
            return true;
        }
        return false;
    }


    private static void finishStage(boolean cityComplete)
    {
        if (unlockedCity != -1)
        {
            selectedCity = unlockedCity;
        }
        if (cityComplete)
        {
            screenDirty = -1;
            backgroundDirty = -1;
            popState();
            selectSprites(5);
            scrollFlag = true;
        }
        else
        {
            startStoryLevel();
        }
        stopSound();
    }


    private static void updateUnlockMessage()
    {
        backgroundDirty = -1;
        if (levelPhase == 0)
        {
            playSoundLooped(20, 1);
        }
        if (keysPressed != 0)
        {
            stopSound();
            clearActors();
            finishStage(unlockedCity != -1);
        }
        removeDeadActors();
    }


    private static void setState(int state)
    {
        playState = state;
    }


    private static void updateFoundItems()
    {
        if (gameMode == 0)
        {
            boardCleared = true;
            for (int i = 0; i < 5; i++)
            {
                if (itemsFound[i] > 1)
                {
                    itemsFound[i]--;
                }
                if (itemsFound[i] == 0)
                {
                    boardCleared = false;
                }
            }
        }
    }


    private static boolean canAct()
    {
        if (gameState != 4)
        {
            return false;
        }
        if (hasTarget())
        {
            return false;
        }
        else if (playState == 8 || playState == 36 || (playState == 35 && boardCleared) || playState == 17 || playState == 21)
        {
            return false;
        }
        else if (playState == 6 || (boardCleared || bonusActive))
        {
            return false;
        }
        else
        {
            return true;
        }
    }


    private static void moveCursor(int dir)
    {
        if ((dir & 0x1010) != 0)
        {
            inputLock = 2;
            do
            {
                if (--cursorCol < 0)
                {
                    setCursor(boardCols - 1, cursorRow);
                }
            }
            while (cellBonus[cursorCol + cursorRow * 7] == 26);
        }
        else if ((dir & 0x2040) != 0)
        {
            inputLock = 2;
            do
            {
                if (++cursorCol >= boardCols)
                {
                    setCursor(0, cursorRow);
                }
            }
            while (cellBonus[cursorCol + cursorRow * 7] == 26);
        }
        else if ((dir & 0x404) != 0)
        {
            inputLock = 2;
            do
            {
                if (--cursorRow < 0)
                {
                    setCursor(cursorCol, boardRows - 1);
                }
            }
            while (cellBonus[cursorCol + cursorRow * 7] == 26);
        }
        else if ((dir & 0x900) != 0)
        {
            inputLock = 2;
            do
            {
                if (++cursorRow >= boardRows)
                {
                    setCursor(cursorCol, 0);
                }
            }
            while (cellBonus[cursorCol + cursorRow * 7] == 26);
        }
    }


    private static boolean replayKeys()
    {
        // replay the buffered key presses from the 32-entry ring buffer
        for (int i = 0; i < historyCount; i++)
        {
            repeatTimer = 12;
            moveCursor(heldKey = keyHistory[(historyHead - historyCount + i + 32) & 0x1F]);
        }
        if (heldKey != 0)
        {
            if ((keysHeld & heldKey) == 0)
            {
                heldKey = 0;
            }
            else if (--repeatTimer == 0)
            {
                repeatTimer = 2;
                moveCursor(heldKey);
            }
        }
        historyHead = 0;
        historyCount = 0;
        return false;
    }


    private static void advanceWait()
    {
        if (++stateTimer == 10)
        {
            playState = returnState;
            updateState();
        }
    }


    private static void scrambleGrid()
    {
        if (++stateTimer == 1)
        {
            for (int i = 0; i < 49; i++)
            {
                switch (randomBelow(4))
                {
                    case 0:
                        targetX[i] = -boardX - 32;
                        targetY[i] += 32 - randomBelow(64);
                        break;
                    case 1:
                        targetX[i] = 272;
                        targetY[i] += 32 - randomBelow(64);
                        break;
                    case 2:
                        targetY[i] = -boardY - 32;
                        targetX[i] += 32 - randomBelow(64);
                        break;
                    case 3:
                        targetY[i] = 352;
                        targetX[i] += 32 - randomBelow(64);
                        break;
                }
            }
        }
        if (stateTimer == 10)
        {
            int[] savedX = new int[49];
            int[] savedY = new int[49];
            for (int i = 0; i < 49; i++)
            {
                savedX[i] = cardPixelX[i];
                savedY[i] = cardPixelY[i];
            }
            int[] cellCopy = new int[49];
            System.arraycopy(cellTypes, 0, cellCopy, 0, 49);
            boolean changed;
            do
            {
                changed = true;
                resetBoard();
                playState = 17;
                stateTimer = 10;
                for (int row = 0, idx = 0; row < boardRows; row++, idx += 7)
                {
                    for (int col = 0, k = idx; col < boardCols; col++, k++)
                    {
                        if (cellCopy[k] >= 6)
                        {
                            cellTypes[k] = cellCopy[k];
                            if (hasLineOfThree(col, row))
                            {
                                changed = false;
                            }
                        }
                    }
                }
            }
            while (!changed);
            drawBoardCells();
            for (int i = 0; i < 49; i++)
            {
                cardPixelX[i] = savedX[i];
                cardPixelY[i] = savedY[i];
            }
        }
        if (stateTimer == 20)
        {
            phaseIndex = 0;
            stateTimer = 0;
            playState = 0;
        }
        stepCellsEased(2);
    }


    private static void swapTiles()
    {
        if (stateTimer == 0)
        {
            int col = secondPick % 7;
            int row = secondPick / 7;
            targetX[firstPick] = columnX[col];
            targetY[firstPick] = rowY[row];
            col = firstPick % 7;
            row = firstPick / 7;
            targetX[secondPick] = columnX[col];
            targetY[secondPick] = rowY[row];
            playSoundLooped(6, 1);
        }
        if (stateTimer == 5)
        {
            int col = secondPick % 7;
            int row = secondPick / 7;
            targetX[secondPick] = columnX[col];
            targetY[secondPick] = rowY[row];
            col = firstPick % 7;
            row = firstPick / 7;
            targetX[firstPick] = columnX[col];
            targetY[firstPick] = rowY[row];
        }
        if (stateTimer > 10)
        {
            historyHead = 0;
            historyCount = 0;
            playState = 0;
            stateTimer = 0;
        }
        stepCellsEased(2);
        stateTimer++;
    }


    /**
     * Runs once per frame while a swap plays. stateTimer picks the step and is bumped at the end,
     * so phases 0, 5 and 15 each fire on exactly one frame.
     */
    private static void advanceSwap() {
        // phase 0: send the two picked cells towards each other's slot
        if (stateTimer == 0) {
            // Split cursorCell into column and row using the stride of 7, so each picked cell
            // heads for the other's home slot.
            int ti = secondPick % 7;
            int tj = secondPick / 7;
            targetX[firstPick] = columnX[ti];
            targetY[firstPick] = rowY[tj];
            ti = firstPick % 7;
            tj = firstPick / 7;
            targetX[secondPick] = columnX[ti];
            targetY[secondPick] = rowY[tj];
            playSoundLooped(17, 1);
        }
        // Whichever of the two has bit 0x80 supplies the new type, with the bit removed by
        // subtracting 0x80. The other's type becomes blinkType, which is recoloured across the
        // board at phase 15.
        if (stateTimer == 5)
            if ((pickedPiece & 0x80) != 0) {
                blinkType = cellTypes[secondPick] & 0xff;
                blinkReplacement = (pickedPiece & 0xff) - 0x80;
                cellTypes[firstPick] = blinkReplacement;
            } else {
                blinkType = pickedPiece & 0xff;
                blinkReplacement = (cellTypes[secondPick] & 0xff) - 0x80;
                cellTypes[secondPick] = blinkReplacement;
            }
        // final phase: snap both cells home and recolour every cell of the old type
        if (stateTimer == 15) {
            targetX[firstPick] = columnX[firstPick % 7];
            cardPixelX[firstPick] = targetX[firstPick];
            targetY[firstPick] = rowY[firstPick / 7];
            cardPixelY[firstPick] = targetY[firstPick];
            targetX[secondPick] = columnX[secondPick % 7];
            cardPixelX[secondPick] = targetX[secondPick];
            targetY[secondPick] = rowY[secondPick / 7];
            cardPixelY[secondPick] = targetY[secondPick];
            // Scans all 49 slots of the 7-wide grid regardless of the current board size.
            for (int i = 0; i < 49; i++)
                if ((cellTypes[i] & 0xff) == blinkType) {
                    // Only the low type byte is replaced, and the flag bits above it are kept.
                    // typeCounts moves one count from the old type to the new one for each cell.
                    cellTypes[i] = blinkReplacement + (cellTypes[i] & ~0xff);
                    typeCounts[blinkType]--;
                    typeCounts[blinkReplacement]++;
                }
            // stateTimer is set to 1 here, so the increment below leaves it at 2.
            chainCount = 0;
            stateTimer = 1;
            playState = 4;
        }
        stepCellsEased(2);
        stateTimer++;
    }


    /**
     * Marks every cell of pickedType (pair id 1, fade 127) and clears the mark on the rest. Only
     * the visible boardCols by boardRows area is walked. It then resets the combo counters and
     * enters playState 2 at stateTimer 0.
     */
    private static void updateRecycle() {
        replayKeys();
        cellTypeLimit = 7;
        for (int r = 0, rowStart = 0; r < boardRows; r++, rowStart += 7) {
            for (int c = 0, idx = rowStart; c < boardCols; c++, idx++) {
                int type = cellTypes[idx] & 0xff;
                if (type != pickedType) {
                    cardPairIds[idx] = 0;
                } else {
                    cardPairIds[idx] = 1;
                    cellFade[idx] = 127;
                }
            }
        }

        // The +16 centres the sprite on the 32-pixel cell of firstPick.
        insertActor(
                new Animation(1, 10, sprites[13], 2,
                        boardX + cardPixelX[firstPick] + 16,
                        boardY + cardPixelY[firstPick] + 16, -1),
                0);
        chainCount = 1;
        comboCount = 0;
        matchCount = 0;
        comboIndex = 0;
        allTilesCleared = false;
        playState = 2;
        comboTotal = 0;
        stateTimer = 0;
    }


    /**
     * Sets each cell's target offset relative to boardX/boardY. Current positions are untouched.
     * Offsets 0..192 span the 7-cell grid (6 * 32 = 192), and 96 is its centre.
     */
    private static void setBoardLayout(int direction) {
        switch (direction) {
            // Home grid shifted 240 pixels left, one full screen width, so the board sits off the
            // left edge.
            case 20:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int cell = j + i * 7;
                        targetX[cell] = (j << 5) - 240;
                        targetY[cell] = i << 5;
                    }

                }

                break;

            // Home grid shifted 240 pixels right, off the right edge.
            case 18:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int cell = j + i * 7;
                        targetX[cell] = (j << 5) + 240;
                        targetY[cell] = i << 5;
                    }

                }

                break;

            // Doubles every offset about the centre. Column 3 stays at 96 (192 - 96), column 0
            // goes to -96 and column 6 to 288.
            case 10:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int cell = j + i * 7;
                        targetX[cell] = (j << 5 << 1) - 96;
                        targetY[cell] = (i << 5 << 1) - 96;
                    }

                }

                break;

            case 12:
                for (int i = 0; i < 49; i++) {
                    targetX[i] = randomBelow(192);
                    targetY[i] = randomBelow(192);
                }

                break;

            // Every row collapses onto the horizontal line y = 96.
            case 14:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int cell = j + i * 7;
                        targetX[cell] = j << 5;
                        targetY[cell] = 96;
                    }

                }

                break;

            // Every column collapses onto the vertical line x = 96.
            case 16:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int cell = j + i * 7;
                        targetX[cell] = 96;
                        targetY[cell] = i << 5;
                    }

                }

                break;

            // Lays all 49 cells along one diagonal 32 pixels apart on both axes. Cell 24, the
            // centre, lands on (96, 96).
            case 2:
                for (int i = 0; i < 49; i++) {
                    targetX[i] = ((i - 24) << 5) + 96;
                    targetY[i] = ((i - 24) << 5) + 96;
                }

                break;

            case 4:
                for (int i = 0; i < 49; i++) {
                    targetX[i] = 96;
                    targetY[i] = 96;
                }

                break;

            // Diamond layout: cell (0,0) goes to (96,96), row 0 column 6 to (192,0), and row 6
            // column 0 to (0,192).
            case 6:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int cell = j + i * 7;
                        targetX[cell] = ((j - i + 7 - 1) << 5) / 2;
                        targetY[cell] = ((i - j + 7 - 1) << 5) / 2;
                    }

                }

                break;

            // Collapses onto the main diagonal. Cells with equal column + row share a point, e.g.
            // (1,2) and (2,1) both land on (48,48).
            case 8:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int cell = j + i * 7;
                        targetX[cell] = ((j + i) * 32) / 2;
                        targetY[cell] = ((j + i) * 32) / 2;
                    }

                }

                break;

            // Quarter turn: row 0 becomes the right-hand column.
            case 22:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int cell = j + i * 7;
                        targetY[cell] = j * 32;
                        targetX[cell] = (6 - i) * 32;
                    }

                }

                break;

            // Half turn: cell (0,0) goes to (192,192).
            case 23:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int cell = j + i * 7;
                        targetX[cell] = (6 - j) * 32;
                        targetY[cell] = (6 - i) * 32;
                    }

                }

                break;

            // Quarter turn the other way: row 0 becomes the left column, read bottom to top.
            case 24:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int cell = j + i * 7;
                        targetX[cell] = i * 32;
                        targetY[cell] = (6 - j) * 32;
                    }

                }

                break;

            // Scatters from -320 upward over a range far wider than the 240-wide screen, so most
            // cells sit off-screen.
            case 0:
                for (int i = 0; i < 49; i++) {
                    targetX[i] = randomBelow(864) - 320;
                    targetY[i] = randomBelow(864) - 320;
                }

                break;

            // Any other value gives the plain 32-pixel grid.
            default:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int cell = j + i * 7;
                        targetX[cell] = j << 5;
                        targetY[cell] = i << 5;
                    }

                }

                break;
        }
    }


    /**
     * Paints the static layer of every visible cell into the back buffer. A bonus cell (26) with
     * cellBonus 0..4 gets its background plus that sprite frame. Any other cellBonus value falls
     * back to frame 1 of animations[0].
     */
    private static void drawBoardCells() {
        int y = boardY;
        for (int r = 0; r < boardRows; r++, y += 32) {
            for (int x = boardX, c = 0; c < boardCols; c++, x += 32) {
                int idx = c + r * 7;
                if (cellTypes[idx] == 26) {
                    if (cellBonus[idx] >= 0 && cellBonus[idx] < 5) {
                        drawBonus(bufferGraphics, idx, x, y);
                        sprites[33].drawFrame(bufferGraphics, cellBonus[idx], x + 16, y
                                + 16,
                                0, 0, 0);
                    }
                    if (cellBonus[idx] < 0 || cellBonus[idx] >= 5)
                        boardSprites[0].drawFrame(bufferGraphics, 1, x, y, 0, 0,
                                0);
                } else if (playState != 35
                        || (cellTypes[idx] & 0x8000) == 0) {
                    // In playState 35, cells flagged 0x8000 are left unpainted.
                    drawBonus(bufferGraphics, idx, x, y);
                }
            }
        }
    }


    /**
     * Centres the board on x 120 (half the 240-wide screen) and y 171. For example, a 7 by 7 board
     * is 224 pixels, giving boardX 8 and boardY 59. This must run before any cell drawing, since
     * every cell position is relative to these two values.
     */
    private static void layoutBoard() {
        boardX = 120 - ((boardCols << 5) / 2);
        boardY = 171 - ((boardRows << 5) / 2);
        drawBackground();
        // Menu mode 5 shows only a flag frame for each cell (9 for 0x8000 cells, else 0) instead
        // of tile backgrounds.
        if (gameMode == 5)
            for (int r = 0, y = boardY; r < boardRows; r++, y += 32)
                for (int c = 0, x = boardX; c < boardCols; c++, x += 32)
                    sprites[34].drawFrame(bufferGraphics,
                            (cellTypes[c + r * 7] & 0x8000) != 0 ? 9 : 0, x, y,
                            0, 0, 0);
        else
            drawBoardCells();
    }


    /**
     * Redraws only cells whose state changed. cellDrawState 2 means the background is restored and
     * the tile still needs painting; 1 means the tile is painted. A tile is painted only while its
     * cell rests at its home slot with an unchanged type. Once it moves or changes, its background
     * is restored.
     */
    private static void drawCellGrid(Graphics gfx) {
        for (int r = 0, rowStart = 0; r < boardRows; r++, rowStart += 7) {
            for (int c = 0, idx = rowStart; c < boardCols; c++, idx++) {
                if ((cardPixelX[idx] == columnX[c] && cardPixelY[idx] == rowY[r])
                        && cellPrevType[idx] == cellTypes[idx]) {
                    if (cellDrawState[idx] == 2) {
                        // Tiles are drawn at the cell centre, 16 pixels into the 32-pixel cell.
                        int x = boardX + columnX[c] + 16;
                        int y = boardY + rowY[r] + 16;
                        if (cellTypes[idx] == 26 &&
                                cellBonus[idx] >= 0 && cellBonus[idx] < 5) {
                            sprites[33].drawFrame(bufferGraphics, cellBonus[idx], x, y,
                                    0, 0, 0);
                        }
                        // firstPick and cells flagged 0x1000 stay at state 2, so they are checked
                        // again every frame.
                        if (idx != firstPick && (cellTypes[idx] & 0x1000) == 0) {
                            drawTile(gfx, cellTypes[idx], x, y, false);
                            cellDrawState[idx] = 1;
                        }
                    }
                } else if (cellDrawState[idx] == 1 && cellTypes[idx] != 26) {
                    drawBonus(gfx, idx, boardX + columnX[c],
                            boardY + rowY[r]);
                    cellDrawState[idx] = 2;
                }
            }
        }
    }


    /**
     * Paints one frame. A nonzero screenDirty rebuilds the back buffer and resets the caches below
     * so they repaint; a state that finishes its drawing clears it.
     */
    private static void drawPlayScreen(Graphics g) {
        if (screenDirty != 0) {
            layoutBoard();
            backgroundDirty = -1;
            for (int i = 0; i < 5; i++) {
                buttonHover[i] = 0;
                // -1 never equals a frame index, which forces every button to repaint in
                // drawMenuText.
                buttonState[i] = -1;
            }
        }
        if (screenDirty != 0) {
            displayedLevel = lastHover = -1;
        }
        switch (playState) {
            // The two selected cells are painted on the screen over the back buffer copy, so the
            // back buffer itself is not touched.
            case 35:
                drawMenuText();
                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (firstPick != -1)
                    drawTile(g, cellTypes[firstPick], (boardX + cardPixelX[firstPick]) + 16,
                            (boardY + cardPixelY[firstPick]) + 16, false);
                if (secondPick != -1)
                    drawTile(g, cellTypes[secondPick], (boardX + cardPixelX[secondPick]) + 16,
                            (boardY + cardPixelY[secondPick]) + 16, false);
                if (cardsLeft == 0)
                    drawHeaderFlag = false;
                else
                    drawHeaderFlag = true;
                paintActors(g);
                drawOverlays(g);
                drawBarMarker(g);
                screenDirty = 0;
                return;
            case 46:
                if (backgroundDirty != 0) {

                    bufferGraphics.setClip(0, 0, 240, 320);
                    String s = null;
                    backgroundDirty = 0;
                    if (stateTimer == 0)
                        s = getString(339);
                    fontMedium.wrapText(s, 216);
                    // Panel height is 34 pixels of padding above and below plus the wrapped lines
                    // and their gaps. For example, three lines of height 12 with spacing 2 give 34
                    // + 36 + 4 + 34 = 108, centred on y 171.
                    int height = 34 + Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1)
                            * fontMedium.getLineSpacing();
                    height += 34;
                    drawPanelFull(bufferGraphics, 171 - (height >> 1), height, false, null,
                            null, false, true);
                    short[] breaks = fontMedium.wrapText(s, 216);
                    fontMedium.drawWrapped(bufferGraphics, s, breaks, 120,
                            166, 0, -1, 3);
                }
                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawCaption(g, mainFont, getString(70), 1);
                drawBarMarker(g);
                return;
            case 36:
                if (screenDirty != 0) {
                    screenDirty = 0;
                    int percent = 0;
                    // Pair count (cells / 2) as a percentage of maxScoreRef, with zero guarded
                    // against division. A 6 by 6 board with maxScoreRef 36 gives 18 * 100 / 36 =
                    // 50. bestPercent is raised only while campaignMode is false.
                    if (maxScoreRef == 0)
                        percent = 0;
                    else
                        percent = boardCols * boardRows / 2 * 100 / maxScoreRef;
                    if (!campaignMode && percent > bestPercent)
                        bestPercent = percent;
                    drawBackground();
                    lineIndex = 0;
                    drawPanelWithFlags(
                            bufferGraphics,
                            133,
                            54,
                            true,
                            mainFont,
                            getString(78),
                            true);
                    lineBaseY = panelTop + 10;
                    drawLabeledRow(
                            lineBaseY + lineIndex * 17,
                            173,
                            percent + "%");
                    lineIndex++;
                    drawLabeledRow(
                            lineBaseY + lineIndex * 17,
                            174,
                            formatTime(
                                    240 - timeLeft,
                                    false));
                    lineIndex++;
                }
                if (backgroundDirty != 0) {
                    backgroundDirty = 0;
                    g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawCaption(g, mainFont, getString(70), 1);
                }
                return;
            case 45:
                paintResult(g);
                return;
            case 8:
                drawScores(g);
                return;
            case 21:
                drawMenuPage(g);
                return;
            case 17:
                drawCellGrid(bufferGraphics);
                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawBoard(g);
                drawHeaderFlag = true;
                paintActors(g);
                screenDirty = 0;
                return;
        }
        // Path shared by all other states: update the back buffer, copy it to the screen, then
        // draw the board, sprites and HUD on top.
        drawCellGrid(bufferGraphics);
        drawMenuText();
        screenDirty = 0;
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (playState != 7)
            drawBoard(g);
        switch (playState) {
            default:
                drawHeaderFlag = false;
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 14:
                drawHeaderFlag = true;
                break;
        }
        updateSweep(g);
        updateHints(g);
        paintActors(g);
        drawOverlays(g);
        drawBarMarker(g);
        g.setClip(0, 0, 240, 320);
        // demoTimeLeft divided by 1000 and truncated.
        mainFont.drawString(g, new String(new StringBuffer(String.valueOf(demoTimeLeft / 1000)).toString()), 154,
                304, 0);
    }


    /**
     * Draws the top HUD for gameMode into the back buffer. Most parts repaint only when their
     * cached value changes, so resetting a cache to -1 forces a repaint. titleFont style is 1
     * throughout and reset to 0 at the end.
     */
    private static void drawMenuText() {
        titleFont.setPalette(1);
        switch (gameMode) {
            case 0:
                for (int i = 0; i < 5; i++) {
                    int frame;
                    if (boardCleared) {
                        // With the board cleared, each button shows its alternate frame for 2 of
                        // every 5 frames, offset by its index so the buttons light in turn. While
                        // frameCounter < i, Java's % returns a negative value, so that button
                        // keeps the plain frame.
                        if ((frameCounter - i) % 5 == 0 || (frameCounter - i) % 5 == 1)
                            frame = 5 + i;
                        else
                            frame = i;
                    } else if (itemsFound[i] != 1)
                        frame = 5 + i;
                    else
                        frame = i;
                    if (frame != buttonState[i]) {
                        buttonState[i] = frame;
                        sprites[33].drawFrame(bufferGraphics, frame, itemButtonX[i], 13, 0, 0, 0);
                    }
                }
                updateTitle();
                break;
            case 1:
                if (timeLeft > maxEnergy)
                    timeLeft = maxEnergy;
                if (screenDirty != 0 || displayedLevel == -1) {
                    String s = (new StringBuffer(String.valueOf(getString(332)))).append(" ")
                            .append(
                                    formatCurrency(scoreGoal)).toString();
                    titleFont.drawString(bufferGraphics, s, 4, 2, 20);
                }
                updateTitle();
                break;
            case 2:
                // Setting phaseIndex to 0 forces at least one draw after a full redraw.
                if (screenDirty != 0 && phaseIndex < 0)
                    phaseIndex = 0;
                boolean animating = false;
                // phaseIndex counts down through animation 0 of sprites[34], which is played in
                // reverse. When it reaches -1 and movesLimit is below bubbleReplacedCount, movesLimit rises
                // by one and the animation restarts, so the number changes by one unit per cycle.
                if (phaseIndex >= 0) {
                    animating = true;
                    sprites[6].drawFrame(bufferGraphics, 34, 16, 5, 0, 0, 0);
                    sprites[34].drawAnimationFrame(bufferGraphics, 0,
                            sprites[34].frameCount(
                                    0) - 1 - phaseIndex,
                            16, 5, 0, 0, 0);
                    phaseIndex--;
                } else if (movesLimit != bubbleReplacedCount) {
                    sprites[6].drawFrame(bufferGraphics, 34, 16, 5, 0, 0, 0);
                    sprites[34].drawAnimationFrame(bufferGraphics, 0,
                            sprites[34].frameCount(
                                    0) - 1 - phaseIndex,
                            16, 5, 0, 0, 0);
                }
                if (movesLimit != bubbleReplacedCount || animating) {
                    if (movesLimit < bubbleReplacedCount && phaseIndex == -1) {
                        movesLimit++;
                        phaseIndex = sprites[34].frameCount(
                                0) - 1;
                    }
                    titleFont.drawString(bufferGraphics,
                            Integer.toString(bubbleCount
                                    - movesLimit),
                            32, 20, 3);
                    titleFont.drawString(bufferGraphics, getString(76),
                            54, 2, 20);
                }
                updateTitle();
                break;
            case 3:
                if (screenDirty != 0 && phaseIndex < 0)
                    phaseIndex = 0;
                boolean iconDrawn = false;
                if (phaseIndex >= 0 || collectShown != levelClearedByType[collectType]) {
                    sprites[6].drawFrame(bufferGraphics, 7, 120, 160, 0, 0, 0);
                    sprites[6].drawFrame(bufferGraphics, 34, 16, 5, 0, 0, 0);
                    sprites[34].drawFrame(bufferGraphics, 0, 16, 5, 0, 0, 0);
                    int frame = phaseIndex >= 0 ? phaseIndex : 0;
                    sprites[39 + collectType].drawAnimationFrame(bufferGraphics, 1, frame, 32,
                            21, 0, 0, 0);
                    if (phaseIndex >= 0)
                        phaseIndex--;
                    iconDrawn = true;
                }
                if (screenDirty != 0 || iconDrawn) {
                    // collectShown rises by one every other frame until it reaches the lower of
                    // levelClearedByType[collectType] and collectTarget. Each step restarts the icon animation
                    // if it has finished.
                    if (collectShown < levelClearedByType[collectType]
                            && collectShown < collectTarget &&
                            frameCounter % 2 == 0) {
                        collectShown++;
                        if (phaseIndex == -1)
                            phaseIndex = sprites[39 + collectType].frameCount(
                                    1) - 1;
                    }
                    titleFont.measureString("  " + collectShown + "/" + collectTarget);
                    titleFont.drawString(bufferGraphics,
                            collectShown + "/" + collectTarget, 54, 2, 20);
                }
                updateTitle();
                break;

            case 4:
                if (screenDirty != 0)
                    drawFooter(bufferGraphics);
                break;

            case 6:
                updateTitle();
                break;

            case 7:
                if ((screenDirty != 0 || displayedLevel == -1) && freePlayBest > 0) {
                    String text = (new StringBuffer(String.valueOf(getString(73)))).append(" ")
                            .append(
                                    formatCurrency(freePlayBest)).toString();
                    titleFont.drawString(bufferGraphics, text, 4, 2, 20);
                }
                updateTitle();
                break;
            case 8:
                Sprite font = titleFont;
                // The goal text is right-aligned at x 237 (anchor 24 = TOP|RIGHT), and the old
                // text's measured width is cleared first so a shorter value leaves nothing behind.
                // Anchor 20 is TOP|LEFT, 40 is BOTTOM|RIGHT and 3 is centred.
                if (displayedLevel != levelScore) {
                    if (displayedLevel != -1) {
                        font.measureString(levelNameText);
                        redrawRegion(237 - Sprite.textWidth, 3,
                                Sprite.textWidth, Sprite.lineHeight);
                    }
                    int oldPalette = font.getPalette();
                    levelNameText = formatCurrency(levelScore);
                    font.drawString(bufferGraphics, levelNameText, 237, 3, 24);
                    String label;
                    // The level number is shown one-based.
                    if (!(label = (new StringBuffer(String.valueOf(getString(71)))).append(" ").append(
                            Integer.toString(levelInMode + 1)).toString()).equals(levelLabelText))
                    {
                        if (displayedLevel != -1) {
                            font.measureString(levelLabelText);
                            redrawRegion(3, 3, Sprite.textWidth, Sprite.lineHeight);
                        }
                        levelLabelText = label;
                        font.drawString(bufferGraphics, levelLabelText, 3, 3, 20);
                        font.setPalette(0);
                        font.drawString(bufferGraphics,
                                formatCurrency(panelPuzzleUnlockScore[currentStage + 1]),
                                237, 317, 40);
                    } else if (displayedLevel == -1) {
                        font.drawString(bufferGraphics, levelLabelText, 3, 3, 20);
                        font.setPalette(0);
                        font.drawString(bufferGraphics,
                                formatCurrency(panelPuzzleUnlockScore[currentStage + 1]),
                                237, 317, 40);
                    }
                    displayedLevel = levelScore;
                    // Restores the font style that was in effect before this block.
                    font.setPalette(oldPalette);
                }
                break;
            case 5:
                if (lastHover != clearedCount) {
                    // Shown as cleared over total, where total is cleared plus remaining.
                    String text = clearedCount + "/" + (cardsLeft + clearedCount);
                    if (lastHover != -1) {
                        titleFont.measureString(movesLabelText);
                        sprites[6].drawFrame(bufferGraphics, 7, 120, 160, 0, 0, 0);
                    }
                    movesLabelText = text;
                    titleFont.drawString(bufferGraphics, movesLabelText, 4, 2,
                            20);
                    lastHover = clearedCount;
                }
                break;
        }
        if (stageEnabled[gameMode]) {
            // Remaining time in thousandths of demoTime; for example, demoTimeLeft 30000 of
            // 60000 gives 500. demoTime must be non-zero, and demoTimeLeft must stay below
            // about 2,147,483 for the product to fit an int.
            barTarget = (demoTimeLeft * 1000) / demoTime;
            // low-time warning sound
            if (barTarget < 142
                    && !boardCleared && playState != 7
                    && !isSoundPlaying())
                playSoundLooped(-1, 1);
            if (gameMode == 5)
                drawProgressBar(bufferGraphics, (byte) 2);
            else if (gameMode == 8)
                drawProgressBar(bufferGraphics, (byte) 1);
            else
                drawProgressBar(bufferGraphics, (byte) 0);
        }
        titleFont.setPalette(0);
    }


	/**
	 * Tile value 26 and any tile with bit 15 set draw nothing. The low byte is the kind; the
	 * higher bits are flags.
	 */
	private static void drawTile(Graphics graphics, int tile, int x, int y, boolean selected)
	{
		if (tile == 26 || (tile & 32768) != 0)
		{
			return;
		}
		// Kinds 0..5 are the normal pieces at sprites 39..44. Kinds 128..133 use the same sprites
		// in another frame, and kind 25 stays empty.
		int kind = tile & 255;
		if (playState == 14 && kind == blinkType && frameCounter % 4 < 2)
		{
			kind = blinkReplacement;
		}
		if (kind == 21)
		{
			// Kind 21 shows each type in order for 4 frames, so tileTypeCount must be above zero.
			kind = spawnTypes[(frameCounter / 4) % tileTypeCount];
		}
		if (kind >= 0 && kind < 6)
		{
			if (selected || (tile & 4096) != 0)
			{
				sprites[kind + 39].drawAnimationFrame(graphics, 1, frameCounter % 12, x, y, 0, 0, 0);
			}
			else
			{
				sprites[kind + 39].drawFrame(graphics, 0, x, y, 0, 0, 0);
			}
		}
		else
		{
			if (kind >= 128 && kind < 134)
			{
				kind -= 128;
				sprites[kind + 39].drawFrame(graphics, 1, x, y, 0, 0, 0);
				return;
			}
			if (kind != 25)
			{
				graphics.setColor(16711680);
				graphics.fillRect(x - 11, y - 11, 22, 22);
				mainFont.drawString(graphics, "" + kind, x, y, 3);
			}
		}
	}


	private static void drawOverlay(Graphics graphics, int tile, int x, int y)
	{
		if (tile == 26 || (tile & 32768) != 0)
		{
			return;
		}
		int kind = tile & 255;
		if (kind >= 0 && kind < 6)
		{
			// Any flag in bits 8..11 (mask 3840) takes precedence over the 4096 flag.
			if ((tile & 3840) != 0)
			{
				sprites[32].drawAnimationFrame(graphics, 0, frameCounter % 13, x, y, 0, 0, 0);
			}
			else if ((tile & 4096) != 0)
			{
				sprites[31].drawAnimationFrame(graphics, 0, frameCounter % 8, x, y, 0, 0, 0);
			}
		}
		else if (kind >= 128 && kind < 134)
		{
			sprites[13].drawAnimationFrame(graphics, 1, frameCounter % 6, x - 4, y - 4, 0, 0, 0);
		}
	}


	private static void drawBonus(Graphics graphics, int cell, int x, int y)
	{
		int frame = 9;
		// A blank cell with a bonus of 0..4 keeps frame 9. A negative blockedCells value also
		// keeps it.
		if (cellTypes[cell] != 26 || cellBonus[cell] < 0 || cellBonus[cell] >= 5)
		{
			if (blockedCells[cell] > 0)
			{
				frame = 0;
			}
			else if (blockedCells[cell] == 0)
			{
				frame = 3;
			}
		}
		if (playState != 7 && playState != 6 && (cellBonus[cell] == 256 || cellBonus[cell] == 512 || cellBonus[cell] == 768))
		{
			sprites[38].drawFrame(graphics, 0, x, y, 0, 0, 0);
		}
		else
		{
			sprites[34].drawFrame(graphics, frame, x, y, 0, 0, 0);
		}
	}


	private static void drawBoard(Graphics graphics)
	{
		if (frozen)
		{
			return;
		}
		// Cells are 32 pixels square, so a 7x7 board clips to 224x224.
		graphics.setClip(boardX, boardY, boardCols << 5, boardRows << 5);
		// Cells are indexed col + row * 7 whatever boardCols is, so rows always step by 7.
		int selected = cursorCol + cursorRow * 7;
		int row = 0;
		int index = 0;
		while (row < boardRows)
		{
			int col = 0;
			int cell = index;
			while (col < boardCols)
			{
				int x = boardX + cardPixelX[cell] + 16;
				int y = boardY + cardPixelY[cell] + 16;
				int drawFlag = 0;
				
				if (cellTypes[cell] == 21)
				{
					cellPrevType[cell] = -1;
				}
				
				if (playState == 14 && (cellTypes[cell] & 255) == blinkType && frameCounter % 4 < 2)
				{
					cellPrevType[cell] = -1;
					drawFlag = 1;
				}
				boolean isSelected = cell == selected && playState == 1;
				// The tile body is drawn only when marked dirty, selected or blinking; overlays
				// are drawn every frame.
				if (cellDrawState[cell] == 2 || isSelected)
				{
					drawFlag = 1;
				}
				if (drawFlag != 0)
				{
					drawTile(graphics, cellTypes[cell], x, y, isSelected);
					cellPrevType[cell] = cellTypes[cell];
				}
				drawOverlay(graphics, cellTypes[cell], x, y);
				col++;
				cell++;
			}
			row++;
			index += 7;
		}
		if (hintTimer > 0)
		{
			int shift;
			// (hintTimer & 7) * 2 gives 0..14, folded above 8 into a 0..8..2 wobble. For
			// example, countdown 5 gives 10, which folds to 6.
			if ((shift = (hintTimer & 7) << 1) > 8)
			{
				shift = 16 - shift;
			}
			int x1 = boardX + cardPixelX[hintCellA];
			int y1 = boardY + cardPixelY[hintCellA];
			int x2 = boardX + cardPixelX[hintCellB];
			int y2 = boardY + cardPixelY[hintCellB];
			drawBonus(graphics, hintCellA, x1, y1);
			drawBonus(graphics, hintCellB, x2, y2);
			if (hintHorizontal)
			{
				x1 += shift;
				x2 -= shift;
			}
			else
			{
				y1 += shift;
				y2 -= shift;
			}
			x1 += 16;
			x2 += 16;
			y1 += 16;
			y2 += 16;
			drawTile(graphics, cellTypes[hintCellA], x1, y1, false);
			drawOverlay(graphics, cellTypes[hintCellA], x1, y1);
			drawTile(graphics, cellTypes[hintCellB], x2, y2, false);
			drawOverlay(graphics, cellTypes[hintCellB], x2, y2);
		}
		// This restores the full 240x320 screen clip for later drawing.
		graphics.setClip(0, 0, 240, 320);
	}


	private static void setCursor(int col, int row)
	{
		cursorCol = col;
		cursorRow = row;
		// +16 moves from the cell's corner to its centre.
		cursorPixelX = columnX[cursorCol] + 16;
		cursorPixelY = rowY[cursorRow] + 16;
		inputLock = 0;
	}


	private static void drawProgressBar(Graphics graphics, byte style)
	{
		int fullWidth = 112;
		if (style == 1)
		{
			fullWidth = 121;
		}
		else if (style == 2)
		{
			fullWidth = 192;
		}
		if (barTarget > 1000)
		{
			barTarget = 1000;
		}
		// The bar moves at most 10 units per call towards a target capped at 1000.
		if (barValue < barTarget && (barValue += 10) > barTarget)
		{
			barValue = barTarget;
		}
		if (barValue > barTarget && (barValue -= 10) < barTarget)
		{
			barValue = barTarget;
		}
		// For example, barValue 500 on the 112-pixel style gives 56 pixels filled.
		int filled = barValue * fullWidth / 1000;
		progressEnd = filled + 22 - 1 + 3;
		if (style == 0)
		{
			sprites[6].drawFrame(bufferGraphics, 35, 120, 160, 0, 0, 0);
		}
		else if (style == 1)
		{
			sprites[6].drawFrame(bufferGraphics, 20, 120, 160, 0, 0, 0);
		}
		else if (style == 2)
		{
			sprites[6].drawFrame(bufferGraphics, 37, 120, 160, 0, 0, 0);
		}
		if (filled > 0)
		{
			// Short fills of 1..10 pixels use a single frame (24..33). Longer fills use a left
			// cap, a middle clipped to filled - 10 pixels from x 32, and a right cap at the end.
			if (filled <= 10)
			{
				sprites[6].drawFrame(graphics, 24 + (filled - 1), 22, 303, 0, 0, 0);
				return;
			}
			sprites[6].drawFrame(graphics, 22, 22, 303, 0, 0, 0);
			graphics.setClip(32, 303, filled - 10, 11);
			if (style == 0)
			{
				sprites[6].drawFrame(graphics, 36, 22, 303, 0, 0, 0);
			}
			else if (style == 1)
			{
				sprites[6].drawFrame(graphics, 21, 22, 303, 0, 0, 0);
			}
			else if (style == 2)
			{
				sprites[6].drawFrame(graphics, 38, 22, 303, 0, 0, 0);
			}
			graphics.setClip(0, 0, 240, 320);
			sprites[6].drawFrame(graphics, 23, filled + 22 - 1, 303, 0, 0, 0);
		}
	}


	private static void drawBarMarker(Graphics graphics)
	{
		if (overlayAnims[0].isFinished())
		{
			overlayAnims[0].setFrame(0);
		}
		else
		{
			overlayAnims[0].update();
		}
		// Positions are in 1/256 pixel units
		overlayAnims[0].y = 78848;
		overlayAnims[0].x = progressEnd << 8;
		overlayAnims[0].paint(graphics);
	}


	private static void updateSweep(Graphics graphics)
	{
		// Each call lights one anti-diagonal, starting from the bottom-right corner and moving
		// left. It then climbs the left column. After the top-left it waits another 196, 210 or
		// 224 counted frames.
		if (fadeStep > fadeStart)
		{
			if (hoverX == -1)
			{
				hoverX = boardCols - 1;
				hoverY = boardRows - 1;
				spawnEffect(hoverX, hoverY);
			}
			else if (hoverX > 0)
			{
				for (int x = hoverX; x < boardCols; x++)
				{
					spawnEffect(x, hoverY);
					hoverY--;
				}
				hoverX--;
				hoverY = boardRows - 1;
			}
			else
			{
				for (int y = hoverY; y >= 0; y--)
				{
					spawnEffect(hoverX, y);
					hoverX++;
				}
				hoverX = 0;
				if (hoverY > 0)
				{
					hoverY--;
				}
				else
				{
					fadeStep = 0;
					fadeStart = 196 + (randomBelow(3) * 14);
					hoverX = -1;
				}
			}
		}
		// The timers advance only in state 0, so sweeps and hints pause elsewhere.
		if (playState == 0)
		{
			fadeStep++;
		}
	}


	private static void spawnEffect(int x, int y)
	{
		int type;
		int kind;
		if ((kind = (type = cellTypes[x + y * 7]) & 255) >= 0 && kind < 6 && !frozen)
		{
			int px = boardX + columnX[x] + 16;
			int py = boardY + rowY[y] + 16;
			Animation anim = new Animation(1, new int[]{4}, sprites[kind + 39], px, py);
			insertActor(anim, 0);
		}
	}


	private static void updateHints(Graphics graphics)
	{
		// After more than 42 counted frames, one random cell with bonus 256, 512 or 768 is marked.
		// If none exists, the check repeats every frame until one appears.
		if (bonusHintTimer > 42)
		{
			int count = 0;
			int seen = -1;
			int row = 0;
			int rowStart = 0;
			while (row < boardRows)
			{
				int col = 0;
				int cell = rowStart;
				while (col < boardCols)
				{
					if (cellBonus[cell] == 256 || cellBonus[cell] == 512 || cellBonus[cell] == 768)
					{
						count++;
					}
					col++;
					cell++;
				}
				row++;
				rowStart += 7;
			}
			if (count > 0)
			{
				int pick = randomBelow(count);
				int row2 = 0;
				int rowStart2 = 0;
				while (row2 < boardRows)
				{
					int col = 0;
					int cell = rowStart2;
					while (col < boardCols)
					{
						// ++seen runs only for bonus cells because of the short-circuit ||, so
						// seen counts matches only. Once pick is passed, no later cell can match,
						// so leaving only the inner loop is enough.
						if (cellBonus[cell] != 256 && cellBonus[cell] != 512 && cellBonus[cell] != 768 || pick != ++seen)
						{
							col++;
							cell++;
							continue;
						}
						int found = cell;
						int px = boardX + columnX[found % 7];
						int py = boardY + rowY[found / 7];
						Animation anim = new Animation(1, new int[]{0}, sprites[38], px, py);
						insertActor(anim, 0);
						bonusHintTimer = 0;
						break;
					}
					row2++;
					rowStart2 += 7;
				}
			}
		}
		if (playState == 0)
		{
			bonusHintTimer++;
		}
	}


	private static void redrawRegion(int x, int y, int width, int height)
	{
		// The caller's clip is restored after the background and menu are repainted inside the
		// given rectangle.
		int clipX = bufferGraphics.getClipX();
		int clipY = bufferGraphics.getClipY();
		int clipWidth = bufferGraphics.getClipWidth();
		int clipHeight = bufferGraphics.getClipHeight();
		bufferGraphics.setClip(x, y, width, height);
		sprites[1].drawFrame(bufferGraphics, 0, 0, 0, 0, 0, 0);
		backgroundDrawn = true;
		paintMenu();
		bufferGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}


	private static void updateTitle()
	{
		if (levelScore != displayedLevel)
		{
			// -1 means no title has been drawn yet, so there is no old text to erase.
			if (displayedLevel != -1)
			{
				titleFont.measureString(levelNameText);
				if (gameMode == 8)
				{
					redrawRegion(3, 11, Sprite.textWidth, Sprite.lineHeight);
				}
				else
				{
					redrawRegion(236 - Sprite.textWidth, 318 - Sprite.lineHeight, Sprite.textWidth, Sprite.lineHeight + 1);
				}
			}
			levelNameText = formatCurrency(levelScore);
			if (gameMode == 8)
			{
				titleFont.drawString(bufferGraphics, levelNameText, 3, 3, 20);
			}
			else
			{
				titleFont.drawString(bufferGraphics, levelNameText, 236, 318, 40);
			}
			displayedLevel = levelScore;
		}
	}


	static void resetText()
	{
		textPhase = 0;
		textStart = -1;
		textEnd = -1;
		textFrames = 0;
	}


	// Draws the text and redraws a two-character window that moves along it each call
	static void drawTypewriter(Graphics graphics, Sprite font, String text, int x, int y, int boxWidth, boolean highlight)
	{
		// The window starts at the first two characters, then advances two at a time. When it
		// reaches the end, phase 0 restarts it on the next call.
		if (textPhase < 2)
		{
			textStart = 0;
			textEnd = advanceText(text, textStart, 2);
			textPhase = 2;
		}
		else if (textEnd < text.length())
		{
			textStart = textEnd;
			textEnd = advanceText(text, textStart, 2);
		}
		else
		{
			textStart = textEnd;
			textPhase = 0;
		}
		font.measureString(text);
		int drawX = x - (Sprite.textWidth >> 1);
		// The full text is drawn only during the first 30 calls; after that only the moving window
		// is redrawn.
		if (textFrames < 30)
		{
			font.drawString(graphics, text, drawX, y, 20);
		}
		if (textEnd - textStart != 0)
		{
			String part = text.substring(textStart, textEnd);
			String before;
			if (!(before = text.substring(0, textStart)).equals(""))
			{
				font.measureString(before);
				drawX += Sprite.textWidth - 1;
			}
			font.drawString(graphics, part, drawX, y, 20);
		}
		textFrames++;
	}


	private static int advanceText(String text, int start, int count)
	{
		// This returns min(start + count, text.length()).
		while (start < text.length() && count > 0)
		{
			start++;
			count--;
		}
		return start;
	}


	private static boolean stepCellsLinear(int step)
	{
		boolean moving = false;
		int row = 0;
		int rowStart = 0;
		while (row < boardRows)
		{
			int col = 0;
			int cell = rowStart;
			while (col < boardCols)
			{
				// While a cell has a start delay left, it only counts down and does not move.
				if (cellAnim[cell] > 0)
				{
					cellAnim[cell]--;
					moving = true;
				}
				else
				{
					int cx = cardPixelX[cell];
					int tx = targetX[cell];
					if (cx != tx)
					{
						// A cell snaps to its target once closer than one step, so it never
						// overshoots.
						if (Math.abs(cx - tx) < step)
						{
							cardPixelX[cell] = tx;
						}
						else
						{
							moving = true;
							if (cx < tx)
							{
								cardPixelX[cell] += step;
							}
							else
							{
								cardPixelX[cell] -= step;
							}
						}
					}
					int cy = cardPixelY[cell];
					int ty = targetY[cell];
					if (cy != ty)
					{
						if (Math.abs(cy - ty) < step)
						{
							cardPixelY[cell] = ty;
						}
						else
						{
							moving = true;
							if (cy < ty)
							{
								cardPixelY[cell] += step;
							}
							else
							{
								cardPixelY[cell] -= step;
							}
						}
					}
				}
				col++;
				cell++;
			}
			row++;
			rowStart += 7;
		}
		return moving;
	}


	private static boolean stepCellsEased(int step)
	{
		boolean moving = false;
		int row = 0;
		int rowStart = 0;
		while (row < boardRows)
		{
			int col = 0;
			int cell = rowStart;
			while (col < boardCols)
			{
				if (cellAnim[cell] > 0)
				{
					cellAnim[cell]--;
					moving = true;
				}
				else
				{
					int cx = cardPixelX[cell];
					int tx = targetX[cell];
					if (cx != tx)
					{
						// Each call halves the remaining distance. For example, 32 becomes 16, 8,
						// 4, 2 and then 1, and under 2 it snaps. The snapping call reports not
						// moving.
						if (Math.abs(cx - tx) < 2)
						{
							cx = tx;
						}
						else
						{
							moving = true;
						}
						cardPixelX[cell] = (cx + tx) / 2;
					}
					int cy = cardPixelY[cell];
					int ty = targetY[cell];
					if (cy != ty)
					{
						if (Math.abs(cy - ty) < 2)
						{
							cy = ty;
						}
						else
						{
							moving = true;
						}
						cardPixelY[cell] = (cy + ty) / 2;
					}
				}
				col++;
				cell++;
			}
			row++;
			rowStart += 7;
		}
		return moving;
	}

	
	// Lets cells fall into empty slots of each column and refills the top with new tiles
	private static void dropCells()
	{
		// Only mode 4 is ever used.
		dropMode = 4;
		for (int column = 0; column < 7; column++)
		{
			int mode = dropMode;
			int allowSwap = 1;
			if (gameMode == 4 || gameMode == 9)
			{
				allowSwap = 0;
			}
			int emptyRow = -1;
			switch (mode)
			{
				case 4:
				{
					// Seven rows are scanned bottom to top. Value 25 is an empty slot that tiles
					// fall into. Blank cells (26) are holes that tiles fall past and that are
					// never refilled.
					for (int r = 6; r >= 0; r--)
					{
						int cell;
						if (!isBlank(cell = cellTypes[column + r * 7]))
						{
							if (cell == 25)
							{
								emptyRow = r;
								int t;
								// This skips the run of empty and blank cells above. r++ undoes
								// the overshoot so the loop's r-- lands on the next filled cell.
								while (r >= 0 && ((t = cellTypes[column + r * 7]) == 25 || isBlank(t)))
								{
									r--;
								}
								r++;
							}
							else if (emptyRow != -1)
							{
								cellTypes[column + emptyRow * 7] = cellTypes[column + r * 7];
								cellTypes[column + r * 7] = 25;
								// The moved tile keeps its old screen position by offsetting its y
								// by the rows fallen. The step functions then slide it down.
								cardPixelY[column + emptyRow * 7] += 32 * (r - emptyRow);
								cardPixelY[column + r * 7] = r << 5;
								emptyRow--;
								while (emptyRow >= 0 && isBlank(cellTypes[column + emptyRow * 7]))
								{
									emptyRow--;
								}
								int t;
								while (r >= 0 && ((t = cellTypes[column + r * 7]) == 25 || isBlank(t)))
								{
									r--;
								}
								r++;
							}
						}
					}
					if (emptyRow != -1)
					{
						if (allowSwap != 0)
						{
							for (int r = emptyRow; r >= 0; r--)
							{
								int cell = column + r * 7;
								if (!isBlank(cellTypes[cell]))
								{
									int newType;
									if (gameMode != 4)
									{
										int slot = column + r * 7;
										// Each type is capped at cells / tileTypeCount; for example, 49
										// / 6 = 8. Mode 3 halves the count of type collectType so it
										// passes the cap more often.
										int limit = boardRows * boardCols / tileTypeCount;
										int tries = 0;
										int[] counts = new int[6];
										System.arraycopy(typeCounts, 0, counts, 0, 6);
										if (gameMode == 3)
										{
											counts[collectType] /= 2;
										}
										int pick;
										int ok;
										// Up to 7 random picks are tried for one that makes no
										// line of three and is under its cap. After that the last
										// pick is kept.
										do
										{
											pick = spawnTypes[randomBelow(tileTypeCount)];
											int saved = cellTypes[slot];
											cellTypes[slot] = pick;
											ok = (!hasLineOfThree(column, r)?1:0) & (counts[pick] < limit?1:0);
											cellTypes[slot] = saved;
											tries++;
										}
										while (ok == 0 && tries < 7);
										newType = pick;
									}
									else
									{
										newType = 25;
									}
									int kind;
									// typeCounts changes only for kinds below 6, and only on
									// refill; falling tiles leave it unchanged.
									if ((kind = cellTypes[cell] & 255) < 6)
									{
										typeCounts[kind]--;
									}
									cellTypes[cell] = newType;
									int newKind;
									if ((newKind = cellTypes[cell] & 255) < 6)
									{
										typeCounts[newKind]++;
									}
									cardPixelX[cell] = column << 5;
									// + binds tighter than <<, so new tiles stack above the board.
									// For example, emptyRow 2 places row 2 at -32 and row 0 at
									// -96.
									cardPixelY[cell] = -1 - emptyRow + r << 5;
								}
							}
							int delay = 0;
							// Moving cells get start delays of 0, 1, 2 and so on from the bottom
							// up, so the column falls staggered.
							for (int r = boardRows - 1; r >= 0; r--)
							{
								int cell = column + r * 7;
								if (cardPixelY[cell] != targetY[cell])
								{
									cellAnim[cell] += delay;
									delay++;
								}
							}
							break;
						}
						// When refilling is off, only the lowest emptied slot is marked empty
						// again.
						cellTypes[column + emptyRow * 7] = 25;
					}
					break;
				}
				default:
					break;
			}
		}
	}


	private static boolean moveCell(int direction, int col, int row, boolean animate)
	{
		int index = col + row * 7;
		int type = cellTypes[index];
		// Directions are 1 left, 2 right, 3 up and 4 down. An unknown direction returns true
		// without swapping. Only the neighbour is checked for movability.
		switch (direction)
		{
			case 1:
			{
				if (col == 0)
				{
					return false;
				}
				int neighbor = index - 1;
				if (!isMovable(cellTypes[neighbor]))
				{
					return false;
				}
				cellTypes[index] = cellTypes[neighbor];
				cellTypes[neighbor] = type;
				// With animate set, both tiles keep their old screen positions, and the step
				// functions slide them into place.
				if (animate)
				{
					cardPixelX[index] -= 32;
					cardPixelX[neighbor] += 32;
				}
				break;
			}
			case 2:
			{
				if (col == boardCols - 1)
				{
					return false;
				}
				int neighbor = index + 1;
				if (!isMovable(cellTypes[neighbor]))
				{
					return false;
				}
				cellTypes[index] = cellTypes[neighbor];
				cellTypes[neighbor] = type;
				if (animate)
				{
					cardPixelX[index] += 32;
					cardPixelX[neighbor] -= 32;
				}
				break;
			}
			case 3:
			{
				if (row == 0)
				{
					return false;
				}
				int neighbor = index - 7;
				if (!isMovable(cellTypes[neighbor]))
				{
					return false;
				}
				cellTypes[index] = cellTypes[neighbor];
				cellTypes[neighbor] = type;
				if (animate)
				{
					cardPixelY[index] -= 32;
					cardPixelY[neighbor] += 32;
				}
				break;
			}
			case 4:
			{
				if (row == boardRows - 1)
				{
					return false;
				}
				int neighbor = index + 7;
				if (!isMovable(cellTypes[neighbor]))
				{
					return false;
				}
				cellTypes[index] = cellTypes[neighbor];
				cellTypes[neighbor] = type;
				if (animate)
				{
					cardPixelY[index] += 32;
					cardPixelY[neighbor] -= 32;
				}
				break;
			}
			default:
				break;
		}
		return true;
	}


	private static boolean isBlank(int type)
	{
		// Only the exact value 26 counts as blank. isMovable masks the low byte, so 26 with flag
		// bits is neither blank nor movable.
		if (type == 26)
		{
			return true;
		}
		return false;
	}


	private static boolean isMovable(int type)
	{
		if ((type & 255) != 26)
		{
			return true;
		}
		return false;
	}


	private static boolean hasLineOfThree(int x, int y) {
		// True when the tile at (x, y) is part of a horizontal or vertical line of at least three equal tiles.
		int idx = x + y * 7;
		int t;
		if ((t = (cellTypes[idx] & 255)) == 25 || (t & 128) != 0
				|| t == 21 || isBlank(t))
			return false;
		int run = 1;
		// horizontal
		for (int k = idx - 1, xx = x - 1; xx >= 0 && (cellTypes[k] & 255) == t; k--, xx--)
			run++;
		for (int k = idx + 1, xx = x + 1; xx < 7 && (cellTypes[k] & 255) == t; k++, xx++)
			run++;
		if (run >= 3)
			return true;
		// vertical
		run = 1;
		for (int k = idx - 7, yy = y - 1; yy >= 0 && (cellTypes[k] & 255) == t; k -= 7, yy--)
			run++;
		for (int k = idx + 7, yy = y + 1; yy < 7 && (cellTypes[k] & 255) == t; k += 7, yy++)
			run++;
		return run >= 3;
	}


	/**
	 * Both passes rely on the run scans stopping on the first unequal cell, so start and end are
	 * exclusive. For example, equal cells at x = 2..4 give start 1 and end 5, and 5 - 1 > 3 means
	 * a length of 3.
	 */
	private static boolean findRuns(int gridCellX, int gridCellY) {
		// Finds the runs of three or more through a cell, marks them in cardPairIds
		// and, while comboIndex is not negative, records start, direction and length of each run.
		int t;
		if ((t = (cellTypes[gridCellX + gridCellY * 7] & 255)) == 25
				|| (t & 128) != 0 || t == 21 || isBlank(t))
			return false;
		// cardPairIds is cleared on every call, so its marks only cover runs through this one
		// cell.
		for (int ci = 0; ci < 49; ci++)
			cardPairIds[ci] = 0;
		comboLength = 0;
		comboPoints = 0;
		int y = gridCellY;
		int x = gridCellX;
		if (x < 0 || x >= 7 || y < 0 || y >= 7)
			return false;
		int idx = x + y * 7;
		t = cellTypes[idx] & 255;
		// Horizontal run through (x,y), if the cell is not marked yet.
		if ((cardPairIds[idx] & 1) == 0) {
			int start = x;
			while (start >= 0 && t == (cellTypes[start + y * 7] & 255))
				start--;
			int end = x;
			while (end < 7 && t == (cellTypes[end + y * 7] & 255))
				end++;
			if (end - start > 3) {
				int ci;
				for (ci = start + 1; ci < end; ci++)
					cardPairIds[ci + y * 7] |= 1;
				comboLength += end - start - 1;
				comboPoints++;
				if (comboIndex >= 0) {
					// +1 turns the exclusive start into the index of the first cell of the run.
					// Type 2 means horizontal, 4 vertical, and the length is end - start - 1.
					runStarts[comboIndex] = start + y * 7 + 1;
					runTypes[comboIndex] = ROW_HORIZONTAL;
					runLengths[comboIndex++] = end - start - 1;
				}
			}
		}
		// Vertical run through (x,y), also where the horizontal pass has marked the cell (bit 1).
		if ((cardPairIds[idx] & 2) == 0) {
			int start = y;
			while (start >= 0 && t == (cellTypes[x + start * 7] & 255))
				start--;
			int end = y;
			while (end < 7 && t == (cellTypes[x + end * 7] & 255))
				end++;
			if (end - start > 3) {
				int ci;
				for (ci = start + 1; ci < end; ci++)
					cardPairIds[x + ci * 7] |= 1;
				comboLength += end - start - 1;
				comboPoints++;
				if (comboIndex >= 0) {
					runStarts[comboIndex] = x + (start + 1) * 7;
					runTypes[comboIndex] = 4;
					runLengths[comboIndex++] = end - start - 1;
				}
			}
		}
		return comboPoints > 0;
	}


	private static boolean isMatchingTile(int marked, int idx) {
		// True when the cell holds a plain tile (0..5) of another type than the marked value.
		if (cellTypes[idx] < 0 || cellTypes[idx] >= 6)
			return false;
		// marked carries bit 128, so marked - 128 is the plain type of that tile. A neighbour of that
		// same type is not counted.
		if (cellTypes[idx] == marked - 128)
			return false;
		return true;
	}


	private static void computeHints() {
		// Counts the available moves into possibleMoves and marks swap candidates in hintFlags.
		possibleMoves = 0;
		for (int i = 0; i < 49; i++)
			hintFlags[i] = 0;
		// idx runs over all 49 cells row by row, so it equals x + y * 7 inside the loop.
		int idx = -1;
		for (int y = 0; y < 7; y++) {
			for (int x = 0; x < 7; x++) {
				idx++;
				// a) marked tiles next to a plain tile of another type.
				if ((cellTypes[idx] & 128) != 0) {
					if (x > 0 && isMatchingTile(cellTypes[idx], idx - 1))
						possibleMoves++;
					if (x < boardCols - 1 && isMatchingTile(cellTypes[idx], idx + 1))
						possibleMoves++;
					if (y > 0 && isMatchingTile(cellTypes[idx], idx - 7))
						possibleMoves++;
					if (y < boardRows - 1 && isMatchingTile(cellTypes[idx], idx + 7))
						possibleMoves++;
				}
				// b) each tile of type 21 counts as a move.
				if (cellTypes[idx] == 21)
					possibleMoves++;
				// c) horizontal swap candidates.
				if (x != 6 && isMovable(cellTypes[idx]) && isMovable(cellTypes[idx + 1])) {
					int t = cellTypes[idx];
					cellTypes[idx] = cellTypes[idx + 1];
					cellTypes[idx + 1] = t;
					if (hasLineOfThree(x, y) || hasLineOfThree(x + 1, y)) {
						// Bit 2 means the cell matches by swapping with its right neighbour, and
						// bit 1 means it matches by swapping with its left neighbour. Each found
						// swap adds 2 to possibleMoves.
						hintFlags[idx] |= 2;
						hintFlags[idx + 1] |= 1;
						possibleMoves += 2;
					}
					// After the trial swap cellTypes[idx] holds the old right-hand value, so
					// copying it back first and then writing t restores both cells.
					cellTypes[idx + 1] = cellTypes[idx];
					cellTypes[idx] = t;
				}
			}
		}
		// d) vertical swap candidates.
		int vidx = -1;
		// Only rows 0..5 are tested, so vidx + 7 always stays inside the 49 cells.
		for (int y = 0; y < 6; y++) {
			for (int x = 0; x < 7; x++) {
				vidx++;
				if (!(isMovable(cellTypes[vidx]) && isMovable(cellTypes[vidx + 7])))
					continue;
				int t = cellTypes[vidx];
				cellTypes[vidx] = cellTypes[vidx + 7];
				cellTypes[vidx + 7] = t;
				if (hasLineOfThree(x, y) || hasLineOfThree(x, y + 1)) {
					// Bit 8 means a swap with the cell below, and bit 4 means a swap with the cell
					// above.
					hintFlags[vidx] |= 8;
					hintFlags[vidx + 7] |= 4;
					possibleMoves += 2;
				}
				cellTypes[vidx + 7] = cellTypes[vidx];
				cellTypes[vidx] = t;
			}
		}
		boardStable = true;
	}


	private static void resetState() {
		if ((keysPressed & 0x14020) != 0) {
			// cardsBlocked stays true only while the game restarts here. When none of the keysPressed
			// bits are set, only the background is marked for redraw.
			cardsBlocked = true;
			popState();
			backgroundDirty = -1;
			screenDirty = -1;
			resetKeyState(0);
			levelPhase = -2;
			stopSound();
			startGame();
			cardsBlocked = false;
		} else {
			backgroundDirty = -1;
		}
	}


	private static void drawPanel(Graphics g, boolean header) {
		if (header) {
			// Header panel; outside state 7 it also shows the level line.
			menuPage = 0;
			String caption = getString(121);
			String title = gameState == 7 ? getString(56) : getString(titleIndex);
			layoutPanel(160, 232, mainFont, title, mainFont, caption, 212, 5, null, -1, false, 112, 10, gameState != 7,
					gameState != 7 ? selectedEntry + 1 : -1, gameState != 7 ? currentItem : -1, true);
		} else {
			// Each page of dialogData is a sprite count followed by four bytes per sprite.
			int i = 0;
			for (int j = 0; j < menuPage; j++) {
				// dialogData bytes are signed, so a page count must stay below 128. Skipping page
				// n means jumping over n blocks of 1 + 4 * count bytes.
				i += 1 + dialogData[i] * 4;
			}
			byte count = dialogData[i++];
			for (int k = 0; k < count; k++) {
				byte type = dialogData[i++];
				byte frame = dialogData[i++];
				// Offsets are scaled by 32/100 and may be negative. For example, 50 gives 16 and
				// -50 gives -16.
				int dx = (dialogData[i++] << 5) / 100;
				int dy = (dialogData[i++] << 5) / 100;
				sprites[type + 39].drawFrame(g, frame, dx + 120, panelTop + 10 + 56 + dy, 0, 0, 0);
			}
			// Next page every second frame, back to the first after the last.
			if (frameCounter % 2 == 0) {
				// i points past the page just drawn. When that is the end of dialogData, the next
				// page shown is page 0.
				if (i >= dialogData.length) {
					menuPage = 0;
				} else {
					menuPage++;
				}
			}
		}
	}


	private static void resetCounter() {
			cooldown = 4;
			setMode(21);
		}


	private static void fillSpecialTiles() {
		// Tries to put the special markers 256, 512 and 768 on random cells that are still free.
		int idx = randomBelow(boardCols) + randomBelow(boardRows) * 7;
		// Only free cells (-1) take a marker. A pick that hits an occupied cell or repeats an
		// earlier one is dropped, so zero to three markers end up placed.
		if (cellBonus[idx] == -1)
			cellBonus[idx] = 256;
		idx = randomBelow(boardCols) + randomBelow(boardRows) * 7;
		if (cellBonus[idx] == -1)
			cellBonus[idx] = 512;
		idx = randomBelow(boardCols) + randomBelow(boardRows) * 7;
		if (cellBonus[idx] == -1)
			cellBonus[idx] = 768;
	}


	private static void startLevel() {
		// Random permutation of the six tile types.
		for (int i = 0; i < 6; i++) {
			spawnTypes[i] = i;
		}
		// 100 random swaps of two entries; a and b may be equal, which leaves that swap without
		// effect.
		for (int i = 0; i < 100; i++) {
			int a = randomBelow(6);
			int b = randomBelow(6);
			int tmp = spawnTypes[a];
			spawnTypes[a] = spawnTypes[b];
			spawnTypes[b] = tmp;
		}
		stopSound();
		System.gc();
		levelTutorialsShown = 0;
		pendingTutorialCount = 0;
		firstPick = -1;
		secondPick = -1;
		backgroundDirty = -1;
		screenDirty = -1;
		displayedLevel = -1;
		lastHover = -1;
		levelScore = 0;
		hoverX = -1;
		hoverY = -1;
		fadeStep = 0;
		// This gives 196, 210 or 224 when randomBelow(3) yields 0 to 2.
		fadeStart = 196 + randomBelow(3) * 14;
		bonusHintTimer = 0;
		lastBonus = 0;
		bonusMode = false;
		countTileTypes();
		boardCleared = false;
		bonusActive = false;
		boardCols = 7;
		boardRows = 7;
		setCursor(boardCols / 2, boardRows / 2);
		boardDirty = true;
		playTicks = 0;
		tickCounter = 0;
		speedTicks = 0;
		timeAttack = true;
		speedInterval = 12;
		moveCount = 0;
		startTime = elapsedSeconds;
		cycleIndex = 0;
		markedIndex = -1;
		unlockedCity = -1;
		newTileNum = -1;
		unlockedItem = -1;
		frozen = false;
		levelWon2 = false;
		barValue = 1000;
		barTarget = 1000;
		playTicks = 0;
		tileTypeCount = 6;
		stateTimer = 0;
		playState = 0;
		clearActors();
		for (int i = 0; i < 49; i++) {
			cellBonus[i] = -1;
		}
		switch (gameMode) {
		case 0: {
			// First level of the list not marked done; slot 14 is cleared first.
			itemHuntLevel = -1;
			if (itemHuntLevelsDone[14] == 1) {
				itemHuntLevelsDone[14] = 0;
			}
			while (++itemHuntLevel < 14 && itemHuntLevelsDone[itemHuntLevel] == 1) {
			}
			levelInMode = itemHuntLevel;
			timeLeft = 120;
			// Level pack entry: width, height, moves, then one marker byte per cell.
			openLibrary("/d8", true);
			byte[] file = readLibEntry(itemHuntLevel, false);
			closeLibrary();
			boardCols = file[0];
			boardRows = file[1];
			setCursor(boardCols / 2, boardRows / 2);
			tileTypeCount = file[2];
			// Cell bytes follow row by row, boardCols * boardRows of them, and are stored at a
			// row stride of 7. The entry must therefore hold at least 3 + width * height bytes.
			int pos = 3;
			for (int i = 0; i < boardRows; i++) {
				for (int j = 0; j < boardCols; j++) {
					int slot = j + i * 7;
					cellBonus[slot] = file[pos] & 255;
					pos++;
					// codes 5, 6, 7 are the special markers, 255 is an empty cell
					if (cellBonus[slot] == 5)
						cellBonus[slot] = 256;
					if (cellBonus[slot] == 6)
						cellBonus[slot] = 512;
					if (cellBonus[slot] == 7)
						cellBonus[slot] = 768;
					if (cellBonus[slot] == 255)
						cellBonus[slot] = -1;
				}
			}
			for (int i = 0; i < 5; i++) {
				itemsFound[i] = 0;
				buttonState[i] = -1;
			}
			resetBoard();
			break;
		}

		case 1: {
			timeLeft = 120;
			scoreGoalLevel = -1;
			if (scoreGoalLevelsDone[14] == 1) {
				scoreGoalLevelsDone[14] = 0;
			}
			while (++scoreGoalLevel < 14 && scoreGoalLevelsDone[scoreGoalLevel] == 1) {
			}
			levelInMode = scoreGoalLevel;
			scoreGoal = levelTargetScores[scoreGoalLevel];
			barValue = 1000;
			barTarget = 1000;
			resetBoard();
			fillSpecialTiles();
			break;
		}

		case 2: {
			bubbleLevel = -1;
			if (bubbleLevelsDone[14] == 1) {
				bubbleLevelsDone[14] = 0;
			}
			while (++bubbleLevel < 14 && bubbleLevelsDone[bubbleLevel] == 1) {
			}
			levelInMode = bubbleLevel;
			timeLeft = 120;
			tileTypeCount = 4;
			boardCols = 7;
			boardRows = 7;
			// Board size and tile variety grow with the level.
			switch (bubbleLevel) {
			case 0:
				boardCols = 4;
				boardRows = 4;
				break;
			case 1:
				boardCols = 5;
				boardRows = 4;
				break;
			case 2:
				boardCols = 5;
				boardRows = 5;
				break;
			case 3:
				boardCols = 6;
				boardRows = 5;
				break;
			case 4:
				boardCols = 5;
				boardRows = 6;
				break;
			case 5:
				boardCols = 6;
				boardRows = 6;
				break;
			case 6:
				boardCols = 6;
				boardRows = 5;
				tileTypeCount = 5;
				break;
			case 7:
				boardCols = 5;
				boardRows = 6;
				tileTypeCount = 5;
				break;
			case 8:
				boardCols = 6;
				boardRows = 6;
				tileTypeCount = 5;
				break;
			case 9:
				boardCols = 7;
				boardRows = 6;
				tileTypeCount = 5;
				break;
			case 10:
				boardCols = 6;
				boardRows = 7;
				tileTypeCount = 5;
				break;
			case 11:
				boardCols = 7;
				boardRows = 6;
				tileTypeCount = 5;
				break;
			case 12:
				boardCols = 6;
				boardRows = 7;
				tileTypeCount = 5;
				break;
			case 13:
				boardCols = 7;
				boardRows = 7;
				tileTypeCount = 5;
				break;
			case 14:
				boardCols = 7;
				boardRows = 7;
				tileTypeCount = 5;
				break;
			}
			setCursor(boardCols / 2, boardRows / 2);
			bubbleCount = boardCols * boardRows;
			bubbleReplacedCount = 0;
			movesLimit = 0;
			resetBoard();
			fillSpecialTiles();
			boardDirty = true;
			phaseIndex = 0;
			break;
		}

		case 3: {
			collectLevel = -1;
			if (collectLevelsDone[14] == 1) {
				collectLevelsDone[14] = 0;
			}
			while (++collectLevel < 14 && collectLevelsDone[collectLevel] == 1) {
			}
			levelInMode = collectLevel;
			timeLeft = 120;
			resetBoard();
			fillSpecialTiles();
			boardDirty = true;
			// tileTypeCount is still 6 here, so this picks one of the six shuffled tile types.
			collectType = spawnTypes[randomBelow(tileTypeCount)];
			collectTarget = levelTargets[collectLevel];
			collectShown = 0;
			phaseIndex = 0;
			break;
		}

		case 4: {
			puzzleLevel = -1;
			if (puzzleLevelsDone[14] == 1) {
				puzzleLevelsDone[14] = 0;
			}
			while (++puzzleLevel < 14 && puzzleLevelsDone[puzzleLevel] == 1) {
			}
			// Level pack entry: width, height, then one tile byte per board cell.
			openLibrary("/d7", true);
			byte[] file = readLibEntry(puzzleLevel, false);
			closeLibrary();
			boardCols = file[0];
			boardRows = file[1];
			if (boardCols > 7)
				boardCols = 7;
			if (boardRows > 7)
				boardRows = 7;
			tileTypeCount = 6;
			int pos = 2;
			oldestCellAge = 0;
			int idx = 0;
			for (int r = 0; r < 7; r++) {
				for (int c = 0; c < 7; c++) {
					cellAnim[idx] = 0;
					blockedCells[idx] = 1;
					cellCounters[idx] = 0;
					if (c < boardCols && r < boardRows) {
						cellTypes[idx] = file[pos++] & 255;
						// bit 0x40 becomes flag 0x1000; bit 0x80 is kept on the low six bits
						if ((cellTypes[idx] & 64) != 0)
							cellTypes[idx] = (cellTypes[idx] & 63) | 4096;
						if ((cellTypes[idx] & 128) != 0)
							cellTypes[idx] = (cellTypes[idx] & 63) | 128;
					} else {
						// cells outside the board
						cellTypes[idx] = 26;
					}
					// pixel position and target, 32 pixels per cell
					cardPixelX[idx] = (c & 7) << 5;
					cardPixelY[idx] = (r & 7) << 5;
					targetX[idx] = (c & 7) << 5;
					targetY[idx] = (r & 7) << 5;
					cellPrevType[idx] = cellTypes[idx];
					cellDrawState[idx] = 2;
					idx++;
				}
			}
			lastCellX = -1;
			lastCellY = -1;
			levelWon2 = true;
			boardStable = false;
			possibleMoves = 0;
			levelScore = 0;
			levelInMode = puzzleLevel;
			renderCols = boardCols;
			renderRows = boardRows;
			renderWidth = 32 * renderCols - 1;
			renderHeight = 32 * renderRows - 1;
			setCursor(boardCols / 2, boardRows / 2);
			boardDirty = false;
			break;
		}

		case 5: {
			playState = 35;
			clearBoardState();
			levelScore = 0;
			layoutBoard();
			timeAttack = false;
			break;
		}

		case 6: {
			timeLeft = 120;
			resetBoard();
			// marker 30 on a random inner cell
			int x = 1 + randomBelow(boardCols - 2);
			int y = 1 + randomBelow(boardRows - 2);
			cellBonus[x + y * 7] = 30;
			starLevel = -1;
			if (starLevelsDone[14] == 1) {
				starLevelsDone[14] = 0;
			}
			while (++starLevel < 14 && starLevelsDone[starLevel] == 1) {
			}
			levelInMode = starLevel;
			break;
		}

		case 7: {
			resetBoard();
			fillSpecialTiles();
			break;
		}

		case 8: {
			levelScore = 0;
			// timeLeft comes from the next entry of stageTimeLimits, so stageTimeLimits needs at least currentStage +
			// 2 entries.
			timeLeft = stageTimeLimits[currentStage + 1];
			// Same entry layout as the /d8 pack.
			openLibrary("/d9", true);
			byte[] file = readLibEntry(currentStage, false);
			closeLibrary();
			boardCols = file[0];
			boardRows = file[1];
			setCursor(boardCols / 2, boardRows / 2);
			tileTypeCount = file[2];
			int pos = 3;
			for (int i = 0; i < boardRows; i++) {
				for (int j = 0; j < boardCols; j++) {
					int slot = j + i * 7;
					cellBonus[slot] = file[pos] & 255;
					pos++;
					if (cellBonus[slot] == 5)
						cellBonus[slot] = 256;
					if (cellBonus[slot] == 6)
						cellBonus[slot] = 512;
					if (cellBonus[slot] == 7)
						cellBonus[slot] = 768;
					if (cellBonus[slot] == 255)
						cellBonus[slot] = -1;
				}
			}
			resetBoard();
			boardDirty = true;
			break;
		}
		}

		levelTilesCleared = 0;
		animCounterB = 0;
		levelBestCombo = 0;
		animCounterD = 0;
		resetKeyState(0);
		// Start animation: on the first five levels tiles fall in from above, row by row
		// with a random offset per column; later levels start from the layout set by setBoardLayout.
		if (playState != 35) {
			if (levelInMode <= 4) {
				int idx = 0;
				for (int r = 0; r < boardRows; r++) {
					// Lower rows get shorter delays. With a height of 7 the top row waits 14 and
					// the bottom row waits 2.
					int delay = 2 * (boardRows - r);
					// All seven columns are set, including those beyond boardCols.
					for (int c = 0; c < 7; c++) {
						cardPixelY[idx] = -32;
						cellAnim[idx] = delay;
						idx++;
					}
				}
				for (int c = 0; c < 7; c++) {
					// Each column is lifted by the same extra 0..31 pixels for all of its rows, so
					// columns land at different times.
					int drop = randomBelow(32);
					for (int r = 0; r < boardRows; r++) {
						cardPixelY[c + r * 7] -= drop;
					}
				}
			} else {
				// The argument is always even, 0..22. Swapping each cell's current and target
				// position makes the tiles travel from the layout back to the positions they held
				// before it.
				setBoardLayout(2 * randomBelow(12));
				for (int i = 0; i < 49; i++) {
					int tmp = cardPixelX[i];
					cardPixelX[i] = targetX[i];
					targetX[i] = tmp;
					tmp = cardPixelY[i];
					cardPixelY[i] = targetY[i];
					targetY[i] = tmp;
				}
			}
		}
		maxEnergy = timeLeft;
		// returnState keeps the state chosen above (0 or 35) while playState moves to 19.
		returnState = playState;
		renderCols = boardCols;
		renderRows = boardRows;
		// This overrides the width and height minus one that mode 4 set.
		renderWidth = 32 * renderCols;
		renderHeight = 32 * renderRows;
		if (campaignMode) {
			scoreBase = 10 * ((heroIndex / 2) + 1);
		} else if (gameMode == 7) {
			scoreBase = 50;
		} else {
			// Levels 0..2 give 10, levels 3..5 give 20, and level 14 gives 50.
			scoreBase = 10 * (levelInMode / 3 + 1);
		}
		playState = 19;
	}


	private static void countTileTypes() {
		// Counts the plain tiles (types 0..5) on the board.
		for (int i = 0; i < 6; i++) {
			typeCounts[i] = 0;
			runTypeCounts[i] = 0;
			levelClearedByType[i] = 0;
			tileCountsD[i] = 0;
		}
		for (int i = 0; i < 49; i++) {
			// Marked tiles (bit 128) and codes 6 and up are not counted. The 4096 flag falls
			// outside the mask, so such tiles count under their low type.
			if ((cellTypes[i] & 255) < 6)
				typeCounts[(cellTypes[i] & 255)]++;
		}
		hintIndex = 0;
	}


	private static void resetBoard() {
		int count;
		do {
			count = 0;
			for (int i = 0; i < 6; i++) {
				typeCounts[i] = 0;
			}
			oldestCellAge = 0;
			for (int i = 0; i < 7; i++) {
				for (int j = 0; j < 7; j++) {
					// Cells outside boardCols by boardRows are filled with 26; index is col +
					// row * 7 on a fixed 7 by 7 grid.
					if (j < boardCols && i < boardRows) {
						if (cellBonus[count] == 26) {
							cellTypes[count] = 26;
						} else {
							// The drawn type also indexes typeCounts, which has 6 entries, so
							// values in order must be 0 to 5.
							cellTypes[count] = spawnTypes[randomBelow(tileTypeCount)];
							typeCounts[cellTypes[count]]++;
						}
					} else {
						cellTypes[count] = 26;
					}
					count++;
				}
			}
			// Clears runs until a full pass finds none: every cell that findRuns marks through
			// cardPairIds is emptied (25), counts are lowered and dropCells refills, so the dealt
			// board never starts with a run.
			do {
				for (int i = 0; i < 49; i++) {
					matchAccum[i] = 0;
				}
				matchCount = 0;
				for (int row = 0; row < boardRows; row++) {
					for (int col = 0; col < boardCols; col++) {
						if (matchAccum[col + row * 7] == 0
								&& findRuns(col, row)) {
							matchCount += comboLength;
							for (int j = 0; j < 49; j++) {
								matchAccum[j] += cardPairIds[j];
							}
						}
					}
				}
				for (int i = 0; i < 49; i++) {
					if (matchAccum[i] != 0) {
						typeCounts[cellTypes[i]]--;
						cellTypes[i] = 25;
					}
				}
				dropCells();
			} while (matchCount != 0);
			computeHints();
		} while (possibleMoves == 0);
		// Current and target positions are set equal so newly dealt cards appear in place without
		// sliding.
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 7; j++) {
				int cell = j + i * 7;
				cardPixelX[cell] = columnX[j];
				cardPixelY[cell] = rowY[i];
				targetX[cell] = columnX[j];
				targetY[cell] = rowY[i];
			}
		}
		for (int i = 0; i < 49; i++) {
			cellPrevType[i] = cellTypes[i];
			cellDrawState[i] = 2;
			cellAnim[i] = 0;
			// In state 17 the cell flags and counters from before are kept.
			if (playState != 17) {
				blockedCells[i] = 1;
				cellCounters[i] = 0;
			}
		}
		// bubbleReplacedCount survives only in mode 2 while in state 17.
		if (gameMode != 2 || playState != 17) {
			bubbleReplacedCount = 0;
		}
		boardStable = false;
		possibleMoves = 0;
	}


	private static void advanceTurn() {
		if (keysPressed != 0) {
			stateTimer++;
			backgroundDirty = -1;
			screenDirty = -1;
			for (int i = 0; i < 49; i++) {
				cellDrawState[i] = 2;
			}
			// The second key press ends the two-page screen and moves to the state saved in
			// returnState.
			if (stateTimer == 2) {
				playState = returnState;
				stateTimer = 0;
				screenDirty = -1;
				for (int i = 0; i < 49; i++) {
					cellDrawState[i] = 2;
				}
			}
			cursorHidden = false;
		}
	}


	private static void paintResult(Graphics g) {
		// The back buffer is rebuilt only when marked dirty; otherwise the last image is just
		// copied.
		if (backgroundDirty != 0) {
			String upper = null, middle, text = null, caption = null;
			layoutBoard();
			drawBoardCells();
			for (int i = 0; i < 49; i++) {
				cellDrawState[i] = 2;
			}
			drawCellGrid(bufferGraphics);
			drawMenuText();
			backgroundDirty = 0;
			screenDirty = 0;
			if (stateTimer == 0) {
				switch (gameMode) {
				case 0:
					caption = getString(10);
					if ((unlockedMask & 0x1) != 0) {
						text = getString(114);
					} else {
						if (itemHuntLevel == 0) {
							text = getString(195);
						}
					}
					break;
				case 1:
					caption = getString(11);
					if ((unlockedMask & 0x2) != 0) {
						text = getString(115);
					} else {
						if (scoreGoalLevel == 0) {
							text = getString(196);
						}
					}
					break;
				case 2:
					caption = getString(12);
					if ((unlockedMask & 0x4) != 0) {
						text = getString(116);
					} else {
						if (bubbleLevel == 0) {
							text = getString(197);
						}
					}
					break;
				case 3:
					caption = getString(13);
					if ((unlockedMask & 0x8) != 0) {
						text = getString(117);
					} else {
						if (collectLevel == 0) {
							text = getString(198);
						}
					}
					break;
				case 4:
					caption = getString(14);
					if ((unlockedMask & 0x10) != 0) {
						text = getString(118);
					} else {
						if (puzzleLevel == 0) {
							text = getString(199);
						}
					}
					break;
				case 5:
					caption = getString(15);
					if ((unlockedMask & 0x20) != 0) {
						text = getString(119);
					} else {
						if (memoryLevel == 0) {
							text = getString(200);
						}
					}
					break;
				case 6:
					caption = getString(16);
					if ((unlockedMask & 0x40) != 0) {
						text = getString(113);
					} else {
						if (starLevel == 0) {
							text = getString(107);
						}
					}
					break;
				case 7:
					break;
				case 8:
					int stars = 0;
					if (currentStage == cityFirstStage) {
						stars = levelStars[currentStage];
					}
					if (stars == 1) {
						caption = getString(5);
						text = getString(112);
					}
					break;
				}
				// When the mode has nothing to show on the first page, that page is skipped and
				// phase 1 is drawn at once.
				if (text == null) {
					caption = null;
					stateTimer++;
				}
			}
			if (stateTimer == 1) {
				if (gameMode != 7) {
					upper = getString(72) + " "
							+ Integer.toString(levelInMode + 1);
				} else {
					upper = null;
				}
				switch (gameMode) {
				case 0:
					text = getString(100);
					break;
				case 1:
					text = getString(101);
					// the '*' in the text is replaced by the value
					int starIndex = text.indexOf('*');
					// The text must contain '*'; without it indexOf gives -1 and substring throws.
					text = text.substring(0, starIndex) + scoreGoal
							+ text.substring(starIndex + 1);
					break;
				case 2:
					text = getString(110);
					break;
				case 3:
					text = getString(109);
					int starIndex2 = text.indexOf('*');
					text = text.substring(0, starIndex2) + collectTarget
							+ text.substring(starIndex2 + 1);
					break;
				case 4:
					text = getString(104);
					break;
				case 5:
					text = getString(111);
					break;
				case 6:
					middle = getString(105);
					if (language == 4
							&& (0x5CA & 1 << starLevel) != 0) {
						middle = getString(106);
					} else {
						if (language == 6 || language == 5) {
							if ((0xFCE & (1 << starLevel)) != 0) {
								middle = getString(106);
							}
						}
					}
					int starIndex3 = middle.indexOf('*');
					String activity = getString(202 + starLevel);
					// The activity name is the text before the first ':', which must be present.
					int firstColon = activity.indexOf(':');
					activity = activity.substring(0, firstColon);
					text = middle.substring(0, starIndex3) + activity
							+ middle.substring(starIndex3 + 1);
					break;
				case 7:
					caption = getString(17);
					text = getString(103);
					break;
				case 8:
					text = getString(333) + " "
							+ formatCurrency(panelPuzzleUnlockScore[currentStage + 1]);
					break;
				}
			}
			int savedSpacing = mainFont.getLineSpacing();
			mainFont.setLineSpacing(3);
			int aHeight, bHeight, cHeight;
			aHeight = 0;
			bHeight = 17 * 2;
			cHeight = bHeight;
			if (upper != null) {
				fontMedium.wrapText(upper, 216);
				// Height of wrapped text: lines times lineHeight plus spacing between lines, e.g.
				// 3 lines of 12 with spacing 2 give 36 + 4 = 40.
				cHeight = bHeight + Sprite.lineBreaks[0]
						* Sprite.lineHeight
						+ (Sprite.lineBreaks[0] - 1)
						* fontMedium.getLineSpacing();
			}
			if (text != null) {
				if (upper != null) {
					cHeight += 20;
				}
				aHeight = cHeight;
				if (campaignMode && upper != null) {
					titleFont.wrapText(text, 216);
					cHeight += Sprite.lineBreaks[0]
							* Sprite.lineHeight
							+ (Sprite.lineBreaks[0] - 1)
							* titleFont.getLineSpacing();
				} else {
					mainFont.wrapText(text, 216);
					cHeight += Sprite.lineBreaks[0]
							* Sprite.lineHeight
							+ (Sprite.lineBreaks[0] - 1)
							* mainFont.getLineSpacing();
				}
			}
			cHeight = cHeight + 17 * 2;
			int halfHeight = cHeight >> 1;
			// The panel is centred on y = 171; without a caption it is 15 taller and starts 7
			// higher.
			if (caption == null) {
				drawPanelFull(bufferGraphics, 171 - (halfHeight + 7), cHeight + 15,
						false, null, null, false, true);
			} else {
				drawPanelFull(bufferGraphics, 171 - halfHeight, cHeight, true,
						mainFont, caption, false, true);
			}
			if (upper != null) {
				short[] widths;
				widths = fontMedium.wrapText(upper, 216);
				fontMedium.drawWrapped(bufferGraphics, upper, widths, 240 >> 1,
						panelTop + 17 + 17, 0,
						-1, Graphics.HCENTER | Graphics.TOP);
			}
			if (text != null) {
				if (campaignMode && upper != null) {
					short[] widths = titleFont.wrapText(text, 216);
					titleFont.drawWrapped(bufferGraphics, text, widths, 240 >> 1, panelTop
							+ aHeight, 0, -1, Graphics.HCENTER | Graphics.TOP);
				} else {
					short[] widths = mainFont.wrapText(text, 216);
					mainFont.drawWrapped(bufferGraphics, text, widths, 240 >> 1, panelTop
							+ aHeight, 0, -1, Graphics.HCENTER | Graphics.TOP);
				}
			}
			// Restores the value saved before setLineSpacing(3), so other text drawn with this font is
			// unchanged.
			mainFont.setLineSpacing(savedSpacing);
		}
		g.drawImage(backBuffer, 0, 0, 0);
		drawCaption(g, mainFont, getString(70), 1);
		drawBarMarker(g);
	}


	private static void finishTurn() { 
		if (keysPressed != 0) {
			stateTimer++;
			backgroundDirty = -1;
			screenDirty = -1;
			if (!campaignMode) {
				backgroundDirty = -1;
				screenDirty = -1;
				stateTimer = 0;
				// When not campaignMode, modes 0 to 4 and 6 go on to the next level, mode 5 goes to
				// state 36, and modes 7 and 8 only reset the page.
				if ((gameMode >= 0 && gameMode <= 4)
						|| gameMode == 6) {
					beginPhase();
				} else {
					if (gameMode == 5) {
						playState = 36;
					}
				}
			} else {
				backgroundDirty = -1;
				screenDirty = -1;
				stateTimer = 0;
				beginPhase();
			}
			cursorHidden = false;
		}
	}


    private static void updateState() {
		switch (playState) {
        case 35: {
			clearBoardState();
			// The current state is kept so the paused screen (19) can return to it.
			returnState = playState;
			playState = 19;
			break;
		}
		default:
			startLevel();
			break;
		}
	}


	private static void bumpTick() {
		if (!boardDirty) {
			return;
		}
		// cellTypeLimit is a byte, so after 127 the next step wraps to -128.
		cellTypeLimit++;
	}


	private static void countTile(int cell) {
		// Special bits are masked off; types 6 and above are not tallied, but the door sprite for
		// menu mode 3 is still shown first.
		int type = cellTypes[cell] & 0xFF;
		if (gameMode == 3 && type == collectType) {
			int xpos = boardX + cardPixelX[cell] + 16;
			int ypos = boardY + cardPixelY[cell] + 16;
			insertActor(new Animation(1,
					new int[] {
							0,
							type, 32, 21 }, doorSprite, xpos, ypos), 0);
		}
		if (type >= 6) {
			return;
		}
		tilesThisMove++;
		levelTilesCleared++;
		tilesCleared++;
		levelClearedByType[type]++;
		clearedByType[type]++;
		if (gameMode == 3 && type == collectType) {
			if (levelClearedByType[collectType] >= collectTarget) {
				boardCleared = true;
				collectLevelsDone[collectLevel] = 1;
			}
		}
	}



	private static void spreadFlood(int col, int row, boolean horizontal, int age) {
		placeCalls++;
		scoreAddPerTile += 5 * scoreBase;
		if (horizontal) {
			minRemovedCol = 0;
			maxRemovedCol = boardCols - 1;
			for (int col2 = 0; col2 < boardCols; col2++) {
				int cell = col2 + row * 7;
				if (cellTypes[cell] == 25
						|| isBlank(cellTypes[cell])) {
					continue;
				}
				if (cellHeat[cell] == 0) {
					countTile(cell);
				}
				// Keeps the smallest nonzero age seen; each chain step adds 5, so a tile set off
				// directly gets 5 and one reached through a chain gets 10, 15 and so on.
				if (cellCooldowns[cell] == 0 || cellCooldowns[cell] > age) {
					cellCooldowns[cell] = (byte) age;
				}
				// Heat values come from a counter that only grows, so a cell heated earlier in
				// this chain has a smaller value and is not entered again; this is what ends the
				// recursion between spreadFlood and spreadAround.
				if (cellHeat[cell] == 0 || cellHeat[cell] > cellTypeLimit) {
					cellHeat[cell] = cellTypeLimit;
					bumpTick();
					cardPairIds[cell] = 2;
					// Bits 0xF00 set off a 3 by 3 blast, bit 0x1000 a line along the other axis;
					// the low 8 bits hold the tile type.
					if ((cellTypes[cell] & 0xF00) != 0) {
						spreadAround(col2, row, age + 5);
					} else {
						if ((cellTypes[cell] & 0x1000) != 0) {
							spreadFlood(col2, row, false, age + 5);
						}
					}
				}
			}
		} else {
			minRemovedRow = 0;
			maxRemovedRow = boardRows - 1;
			for (int row2 = 0; row2 < boardRows; row2++) {
				int cell = col + row2 * 7;
				if (cellTypes[cell] == 25
						|| isBlank(cellTypes[cell])) {
					continue;
				}
				if (cellHeat[cell] == 0) {
					countTile(cell);
				}
				if (cellCooldowns[cell] == 0 || cellCooldowns[cell] > age) {
					cellCooldowns[cell] = (byte) age;
				}
				if (cellHeat[cell] == 0 || cellHeat[cell] > cellTypeLimit) {
					cellHeat[cell] = cellTypeLimit;
					bumpTick();
					cardPairIds[cell] = 1;
					if ((cellTypes[cell] & 0xF00) != 0) {
						spreadAround(col, row2, age + 5);
					} else {
						if ((cellTypes[cell] & 0x1000) != 0) {
							spreadFlood(col, row2, true, age + 5);
						}
					}
				}
			}
		}
	}


	private static void spreadAround(int col, int row, int age) {
		spreadCalls++;
		scoreAddPerTile += 5 * scoreBase;
		int colStart, colEnd, rowStart, rowEnd;
		// The neighbourhood is clamped to the board, so a corner cell covers 2 by 2 and an inner
		// one 3 by 3, itself included.
		colStart = col > 0 ? col - 1 : 0;
		colEnd = col == boardCols - 1 ? col : col + 1;
		rowStart = row > 0 ? row - 1 : 0;
		rowEnd = row == (boardRows - 1) ? row : row + 1;
		for (int col2 = colStart; col2 <= colEnd; col2++) {
			for (int row2 = rowStart; row2 <= rowEnd; row2++) {
				int cell = col2 + row2 * 7;
				if (cellTypes[cell] == 25
						|| isBlank(cellTypes[cell])) {
					continue;
				}
				if (cellHeat[cell] == 0) {
					countTile(cell);
				}
				if (cellCooldowns[cell] == 0 || cellCooldowns[cell] > age) {
					cellCooldowns[cell] = (byte) age;
				}
				if (cellHeat[cell] == 0 || cellHeat[cell] > cellTypeLimit) {
					cellHeat[cell] = cellTypeLimit;
					bumpTick();
					cardPairIds[cell] = 2;
					if ((cellTypes[cell] & 0xF00) != 0) {
						spreadAround(col2, row2, age + 5);
					} else {
						if ((cellTypes[cell] & 0x1000) != 0) {
							spreadFlood(col2, row2, randomBelow(2) != 0,
									age + 5);
						}
					}
				}
			}
		}
	}



	private static void activateTile(int cell) {
		// Acts only on cells marked in cardPairIds that are not heated yet and not blank; it is
		// the only caller that sets cellHeat without a prior value.
		if (cardPairIds[cell] == 0 || cellHeat[cell] != 0
				|| isBlank(cellTypes[cell])) {
			return;
		}
		int col = cell % 7;
		int row = cell / 7;
		if (cellCooldowns[cell] == 0) {
			cellCooldowns[cell] = 1;
		}
		cellHeat[cell] = cellTypeLimit;
		bumpTick();
		if ((cellTypes[cell] & 0xF00) != 0) {
			spreadAround(col, row, 5);
			cellFade[cell] = 127;
		} else {
			if ((cellTypes[cell] & 0x1000) != 0) {
				spreadFlood(col, row, true, 5);
				cellFade[cell] = 127;
			}
		}
		countTile(cell);
		if (col < minRemovedCol) {
			minRemovedCol = col;
		}
		if (col + 1 > maxRemovedCol) {
			maxRemovedCol = col + 1;
		}
		if (row < minRemovedRow) {
			minRemovedRow = row;
		}
		if (row + 1 > maxRemovedRow) {
			maxRemovedRow = row + 1;
		}
	}


	private static void spawnEffect(int score, int x, int y) {
		playSoundLooped(4, 1);
		multiplier *= score;
		Animation sprite = new Animation(1,
				new int[] { score - 2 }, sprites[37], x, y);
		insertActor(sprite, 0);
		// The second sprite sits 16 pixels up and left of the first.
		x -= 16;
		y -= 16;
		sprite = new Animation(1, new int[] { 1 },
				sprites[38], x, y);
		insertActor(sprite, 0);
	}


	private static void showPoints(int score, int col, int row) {
		// Zero or negative scores show nothing.
		if (score <= 0) {
			return;
		}
		titleFont.setPalette(1);
		// In mode 1 the points are only shown and are not added to levelScore or lastBonus.
		if (gameMode == 1) {
			insertActor(new Animation(4, new int[] {
					score, 0, 10, 220, 310 },
					titleFont, col, row), 100);
		} else {
			insertActor(new Animation(2, new int[] {
					score, 0, 0 }, titleFont, col, row), 100);
			levelScore += score;
			// In bonus mode lastBonus holds only the latest score; otherwise it sums them.
			if (bonusMode) {
				lastBonus = score;
			} else {
				lastBonus += score;
			}
		}
		titleFont.setPalette(0);
	}


   // Advances the clearing animation of the 7x7 board by one step.
   private static void updateGame() {
      int cx = -1, fadePos = -1;

      replayKeys();

      // While comboTotal is positive every tick is skipped, cell easing included. Bonus pickups
      // below set it to 5, 20 or 50 to hold the board still.
      if (comboTotal > 0) {
         comboTotal--;
         return;
      }

      // stateTimer is a small state machine. From 0 this block runs once and sets up the step, then
      // falls through to phase 2. Phase 2 sets it to 1 while any cooldown is still running, so the
      // next call's increment lands on 2 again without redoing setup. Phase 3 does the same by
      // setting 2. Once nothing is counting down, the value passes 3 and waits for activeCount to
      // reach 0.
      if (++stateTimer == 1) {
         stateTimer = 2;

         // Heat and cooldowns start at zero so only cells marked during this step take part. Fades
         // keep their old values when there are no rows.
         for (int i = 0; i < 49; i++) {
            cellHeat[i] = 0;
            cellCooldowns[i] = 0;
            if (comboCount != 0)
               cellFade[i] = 0;
         }

         minRemovedCol = boardCols;
         maxRemovedCol = 0;
         minRemovedRow = boardRows;
         maxRemovedRow = 0;
         cellTypeLimit = 7;

         scoreAddPerTile = 0;

         multiplier = 1;

         for (int i = 0; i < comboCount; i++) {
            // Counts rows of length 3, 4 and 5 only. Longer rows are not counted.
            switch (runLengths[i]) {
               case 3 : threeCount++; break;
               case 4 : fourCount++; break;
               case 5 : fiveCount++; break;
               case 6:
               default:
                  break;
            }
         }

         // The series counters record only steps that cleared two or more rows at once.
         if (comboCount > 1) {
            matchCounterSeries++;
            if (matchCounterSeriesMax < comboCount)
               matchCounterSeriesMax = comboCount;
            if (matchCounterGlobalMax < comboCount)
               matchCounterGlobalMax = comboCount;
         }

         if ((gameMode == 0) ||
             (gameMode == 1) ||
             (gameMode == 2) ||
             (gameMode == 3) ||
             (gameMode == 7) ||
             (gameMode == 6) ||
             (gameMode == 8)) {
            if (comboCount == 0) {
                 // With no rows the award is four base units plus one per cell still holding a
                 // pair id. Example: scoreBase 10 with 3 such cells gives 40+30 = 70.
                 scoreAddPerTile = scoreBase * 4;
                 for (int i = 0; i < 49; i++)
                    if (cardPairIds[i] != 0)
                       scoreAddPerTile = scoreAddPerTile + scoreBase;
            } else {
               if (allTilesCleared) {
                  int s = 0;
                  for (int i = 0; i < 49; i++) {
                     if (cardPairIds[i] != 0)
                        s++;
                  }
                  scoreAddPerTile = s * scoreBase;
               } else {
                  int s = 0;
                  for (int i = 0; i < comboCount; i++) {
                     int j = 1;
                     int k = runLengths[i] - 3;
                     while (k > 0) {
                        j = j * 4;
                        k--;
                     }
                     s = s + j;
                  }
                  // Each row of length L adds 4^(L-3): 1 for 3, 4 for 4, 16 for 5. The sum is
                  // multiplied by the number of rows. Example: rows of 3 and 4 with chainCount 1
                  // and scoreBase 10 give s=5 and (5*2+0)*10 = 100.
                  scoreAddPerTile = (s * comboCount + chainCount-1) * scoreBase;
               }
            }
         }

         cx = -1;
         for (int i = 0; i < comboCount; i++) {
            int cp = 0;
            fadePos = -1;
            if (runTypes[i] == ROW_HORIZONTAL) {

               for (int j = 0; j < runLengths[i]; j++) {
                  activateTile(runStarts[i] + j);

                  if ((runLengths[i] > 3) && (chainCount == BOARD_NORMAL)) {
                     // cp makes sure only the first cursor or firstPick hit in a row receives the
                     // row length as its marker.
                     if (cp == 0) {
                        if (((runStarts[i] + j) == secondPick) ||
                            ((runStarts[i] + j) == firstPick)) {
                           cellFade[runStarts[i] + j] = (byte) runLengths[i];
                           cp = 1;
                        }
                     }
                  }

                  if (chainCount == BOARD_NORMAL) {
                     // cx records the first cursor or firstPick cell of a multi-row match. Phase 2
                     // draws the extra splash only there, and the later block reuses cx as a
                     // scratch index.
                     if (!allTilesCleared)
                       if (gameMode != 4)
                           if (comboCount > 1)
                               if (((runStarts[i] + j) == secondPick) || ((runStarts[i] + j) == firstPick))
                                   if (cx == -1)
                                          cx = runStarts[i] + j;
                  }

               }

               // No cursor cell was in this row, so the marker goes to a fixed cell instead.
               // Length 4 puts value 4 on the second cell, lengths 5 and 6 put 7 on the third, and
               // longer rows put 7 on the fourth. Phase 2 draws 4 as a bomb and 5..7 as an open
               // door.
               if ((runLengths[i] > 3) && (cp == 0)) {
                  switch (runLengths[i]) {
                    case 4 :cellFade[runStarts[i]+1]=4; break;

                    case 5:cellFade[runStarts[i]+2]=7; break;
                    case 6:cellFade[runStarts[i]+2]=7; break;
                    default:
                       cellFade[runStarts[i]+3]=7; break;
                  }
               }

               if (chainCount == 3)
                  switch (runLengths[i]) {
                     case 3: fadePos = runStarts[i] + 1; break;
                     case 4: fadePos = runStarts[i] + 1; break;
                     case 5: fadePos = runStarts[i] + 2; break;
                     case 6: fadePos = runStarts[i] + 2; break;
                     default:fadePos = runStarts[i] + 3; break;
                  }

            } else {

               for (int j = 0; j < runLengths[i]; j++) {
                  activateTile(runStarts[i] + j * 7);
                  if ((runLengths[i] > 3) && (chainCount == BOARD_NORMAL)) {
                     if (cp == 0) {
                        if (((runStarts[i] + j*7) == secondPick) ||
                            ((runStarts[i] + j*7) == firstPick)) {
                           cellFade[runStarts[i] + j*7] = (byte) runLengths[i];
                           cp = 1;
                        }
                     }
                  }
                  if (chainCount == BOARD_NORMAL) {
                     if (!allTilesCleared)
                        if (gameMode != 4)
                       if (comboCount > 1)
                           if (((runStarts[i] + j*7) == secondPick) || ((runStarts[i] + j*7) == firstPick))
                              if (cx == -1)
                                  cx = runStarts[i] + j*7;

                  }

               }

               // Same placement as the horizontal case, stepping 7 per cell down the column.
               if ((runLengths[i] > 3) && (cp == 0)) {
                  switch (runLengths[i]) {
                    case 4 : cellFade[runStarts[i]+7]=4;break;

                    case 5:cellFade[runStarts[i]+14]=7; break;

                    case 6:cellFade[runStarts[i]+14]=7; break;

                    default:
                       cellFade[runStarts[i]+21]=7; break;
                  }
               }
               if (chainCount == 3)
                  switch (runLengths[i]) {
                     case 3: fadePos = runStarts[i] + 7; break;

                     case 4: fadePos = runStarts[i] + 7; break;

                     case 5: fadePos = runStarts[i] + 14; break;

                     case 6: fadePos = runStarts[i] + 14; break;

                     default:fadePos = runStarts[i] + 21; break;
                  }
            }

            if (fadePos != -1) {

               // Board index is row*7+col. Cells are 32 pixels and +16 centres. Example: index 10
               // is column 3, row 1, giving x = boardX+112 and y = boardY+48.
               int col = fadePos % 7;
               int row = fadePos / 7;
               int cx2 = boardX + (col << 5) + 16;
               int cy = boardY + (row << 5) + 16;

               insertActor(new Animation(2, new int[] {336, 7, 1}, fontMedium,cx2,cy),51);
            }
         }

         for (int i = 0; i < 49; i++) {
            activateTile(i);
         }

         if (tilesThisMove > bestMoveTiles)
            bestMoveTiles = tilesThisMove;

         rowsClearedTotal = rowsClearedTotal + comboCount;

         for (int i = 0; i < comboCount; i++) {
            int j;
            // Rows are tallied by the type of their first cell, and only plain types 0..5.
            if ((j = (cellTypes[runStarts[i]])) < 6)
               runTypeCounts[j]++;
         }

         if (comboCount >= 1) {
             int nSound = SND_ROYCOMBOHITA;
             int maxLen = 0;
             for (int i = 0; i < comboCount; i++)
                if (runLengths[i] > maxLen)
                   maxLen = runLengths[i];
             // The stronger hit sound plays when any row is longer than 3.
             if (maxLen > 3)
                 nSound = SND_ROYCOMBOHITB;

             playSoundLooped(nSound, 1);
         }
      }
      // In mode 6 after a win, phases 2 and 3 no longer run. Each tick returns here until
      // stateTimer is 3, then pays out and switches to playState 6.
      if ((gameMode == 6) && boardCleared) {
         if (stateTimer == 3) {
            scoreAddPerTile = scoreAddPerTile * multiplier;

            showPoints(scoreAddPerTile, boardX + (((minRemovedCol + maxRemovedCol)<<5)/2),
                       boardY + (((minRemovedRow + maxRemovedRow)<<5)/2) );

            jingleReplay = false;
            if (starLevel >= 0)
               starLevelsDone[starLevel] = 1;
            stateTimer = 0;
            delayCounter = 0;

            clearActors();

            playState = 6;

            redrawRegion(3, 300, 14, 13);
         }
         return;
      }
      if (stateTimer == 2) {

         for (int i = 0; i < 49; i++) {
            // Only cells with heat take part. Clearing a cell draws its block, then marks it with
            // 0x8000 if it held a pair id, until the end of the step.
            if ((cellHeat[i] != 0) && (cellCooldowns[i] > 0)) {
               cellCooldowns[i]--;
               stateTimer = 1;
               if (cellCooldowns[i] == 0) {

                  int col = i % 7;
                  int row = i / 7;
                  int cx2 = boardX + (col << 5) + 16;
                  int cy = boardY + (row << 5) + 16;

                  int cBlock;
                  if ((cBlock = ((cellTypes[i]) & 0x00ff)) < 6) {
                     insertActor(new Animation(1, new int[] {0},
                                  sprites[cBlock+39], cx2, cy), 1);

                     if ((cellFade[i] >3) && (cellFade[i]<=7) ) {
                        if (cellFade[i] == 4 ) {
                           insertActor(new Animation(1, new int[] {0},
                                   loadingSprite, cx2, cy), 1);

                           // The generic splash is drawn only when no cursor cell and no
                           // chainCount-3 position claimed one. fadePos holds the value from the
                           // last row processed.
                           if ((cx == -1) && (fadePos== -1))
                              insertActor(new Animation(2, new int[] {338, 9, 1}, fontMedium,cx2,cy),51);
                        }

                        else {
                           insertActor(new Animation(1, new int[] {1,cBlock},
                                   doorSprite, cx2, cy), 1);
                           if ((cx == -1) && (fadePos== -1))
                              insertActor(new Animation(2, new int[] {334, 9, 1}, fontMedium,cx2,cy),51);
                        }

                     } else {
                          insertActor(new Animation(1,new int[] {0,cBlock}, doorSprite, cx2, cy), 1);
                     }

                     if ((cx == i) && (fadePos== -1))
                        insertActor(new Animation(2, new int[] {335, 7, 1}, fontMedium,cx2,cy),51);

                  } else {
                     int frame = 1;
                     // For a non-plain cell, frame 0 is used when the 0x1000 bit is set, frame 1
                     // otherwise.
                     if ((cellTypes[i]&0x1000) != 0)
                        frame = 0;

                     insertActor(new Animation(1, new int[] {frame},
                                            sprites[13], cx2, cy), 0);
                  }

                  if (cardPairIds[i] != 0) {
                     if ((cellTypes[i]&0x0f00) != 0) {
                        playSoundLooped(SND_ROYSWAR, 1);

                     } else if ((cellTypes[i]&0x1000) != 0) {
                        int iAnim1,iAnim2;

                        // Pair id 1 draws frames 0 and 1, and any other id draws frames 2 and 3.
                        iAnim1 = (cardPairIds[i] == 1 ? 0 : 2);
                        iAnim2 = iAnim1+1;
                        insertActor(new Animation(1, new int[] {iAnim1},
                                               sprites[30], cx2, cy), 0);

                        insertActor(new Animation(1, new int[] {iAnim2},
                                               sprites[30], cx2, cy), 0);

                        playSoundLooped(SND_ROYSWAR, 1);
                     }
                     if (cBlock < 6)
                        typeCounts[cBlock]--;
                     cellTypes[i] = cellTypes[i] | 0x8000;
                  }
               }
            }
         }

          for (int i = 0; i < comboCount; i++) {
              // Uses the first cell of each row. The marker sits at the midpoint of the first and
              // last cells. Example: a vertical row of 3 starting at 8 ends at 22.
              int bPos = runStarts[i];
              if (cellCooldowns[bPos] == 0) {

                  int bpos2;
                  if (runTypes[i] == ROW_HORIZONTAL)
                      bpos2 = bPos + runLengths[i]-1;
                  else
                     bpos2 = bPos + (runLengths[i]-1)*7;

                  int bx = (cardPixelX[bPos] + cardPixelX[bpos2])/2;
                  int by = (cardPixelY[bPos] + cardPixelY[bpos2])/2;

                  insertActor(new Animation(1, 5, sprites[13], 2,boardX + 16 + bx, boardY + 16 + by, -1),1);
              }
          }
      }
      if (stateTimer == 3) {

         // Any of these input bits shortens every remaining heat to 1, so all cells finish on this
         // pass.
         if ((keysHeld & 0x4020) != 0)
            for (int i = 0; i < 49; i++)
               if (cellHeat[i] > 0)
                  cellHeat[i] = 1;

         for (int i = 0; i < 49; i++) {
            if ((cellHeat[i]) > 0) {
               stateTimer = 2;
               cellHeat[i]--;
               if ((boardDirty) && (cellHeat[i] == 0)) {
                  int col = i % 7;
                  int row = i / 7;
                  int px = boardX + (col << 5);
                  int py = boardY + (row << 5);
                  Animation m_animation;
                  // oldestCellAge keeps the largest age of any cell.
                  cellCounters[i]++;
                  if (cellCounters[i] > oldestCellAge)
                     oldestCellAge = cellCounters[i];
                  if (blockedCells[i] > 0) {
                     m_animation = new Animation(1, new int[] {0},
                                            sprites[34], px, py);
                     insertActor(m_animation, 0);
                     markActive(m_animation);
                     blockedCells[i]--;
                     if (blockedCells[i] == 0) {
                        // cellBonus -1 means no bonus. There is a 5% chance of an energy bonus,
                        // and only while timeLeft is below half of maxEnergy in modes that allow it.
                        if ((cellBonus[i] == -1) && (stageVisible[gameMode]) && (timeLeft < (maxEnergy/2))
                              && (randomBelow(100) < 5)) {
                           cellBonus[i] = 20;
                        }

                        // The count rises only in mode 2, because of the short-circuit. The win
                        // fires when it reaches bubbleCount exactly.
                        if ((gameMode == 2) && (++bubbleReplacedCount == bubbleCount)) {
                           boardCleared = true;
                           bubbleLevelsDone[bubbleLevel] = 1;
                        }

                        // This frame is drawn once into the back buffer, not as an actor.
                        sprites[34].drawFrame(bufferGraphics, 3, px, py, 0, 0, 0);
                     }
                  } else {
                     m_animation = new Animation(1, new int[] {1},
                                            sprites[34], px, py);
                     insertActor(m_animation, 0);
                     markActive(m_animation);
                  }
                  int nSound = -2;
                  playSoundLooped(nSound, 1);

                  if (cellBonus[i] >= 0) {
                     int iBonus = cellBonus[i];
                     px = px + 16;
                     py = py + 16;
                     if (iBonus == 20) {
                        // Heals a quarter of maxEnergy, capped at the maximum. Example: with
                        // maxEnergy 100, 40 becomes 65.
                        timeLeft += (maxEnergy/4);
                        if (timeLeft > maxEnergy)
                           timeLeft = maxEnergy;
                        nSound = SND_ENERGYHEAL;
                        playSoundLooped(nSound, 1);

                        m_animation = new Animation(1, new int[] {0},
                                         sprites[35], px, py);
                        m_animation.delay = 3;
                        insertActor(m_animation, 0);
                        markActive(m_animation);
                        comboTotal = 5;
                        cellBonus[i] = -1;
                     } else if (iBonus == 0x300) {
                        spawnEffect(4, px, py);
                        comboTotal = 5;
                        cellBonus[i] = -1;
                     } else if (iBonus == 0x200) {
                        spawnEffect(3, px, py);
                        comboTotal = 5;
                        cellBonus[i] = -1;
                     } else if (iBonus == 0x100) {
                        spawnEffect(2, px, py);
                        comboTotal = 5;
                        cellBonus[i] = -1;
                     } else if (iBonus == 30) {
                        nSound = SND_STARGET;
                        playSoundLooped(nSound, 1);

                        m_animation = new Animation(1, new int[] {starLevel},
                                               sprites[36], px, py);

                        m_animation.flags = 0x10000;
                        m_animation.delay = 3;
                        insertActor(m_animation, 0);
                        m_animation = new Animation(0, 20, sprites[29], 0,
                                               px, py, -1);
                        insertActor(m_animation, 0);
                        m_animation = new Animation(0, 20, sprites[13], 2,
                                               px, py, -1);
                        insertActor(m_animation, 0);
                        comboTotal = 20;

                        cellBonus[i] = -1;
                        boardCleared = true;

                        redrawRegion(3, 300, 14, 13);
                     } else {
                              nSound = SND_STARGET;
                              playSoundLooped(nSound, 1);
                              // Any other bonus value is an index 0..4 into itemTargetX and
                              // itemsFound. The larger hold is passed only the first
                              // time that bonus is found.
                              int destX = itemTargetX[iBonus];
                              int hold=-1;
                              if (itemsFound[iBonus] == 0) {
                                 itemsFound[iBonus] = 30;
                                 hold=10;
                              }
                              m_animation = new Animation(5,
                                               new int[] {destX,13,iBonus,9,hold}, sprites[33], px, py);
                              m_animation.delay = 3;
                              insertActor(m_animation, 90);
                              markActive(m_animation);
                              m_animation = new Animation(0, 10, sprites[29], 0,
                                               px, py, -1);
                              insertActor(m_animation, 0);
                              m_animation = new Animation(0, 10, sprites[13], 2,
                                               px, py, -1);
                              insertActor(m_animation, 0);

                        // All five bonus slots found wins the level and holds the board for 50
                        // ticks.
                        boolean isAll=true;
                        for (int j=0; j<5;j++)
                           if (itemsFound[j] == 0)
                              isAll= false;

                              // After pickup the cell becomes a fixed type and loses its pair id.
                              cellTypes[i] = 26;
                              cardPairIds[i] = 0;
                              cellDrawState[i] = 2;
                              drawBonus(bufferGraphics, i,boardX + cardPixelX[i],boardY+ cardPixelY[i]);

                              if (isAll) {
                                 comboTotal = 50;
                                 allBonusesFound = true;
                                 boardCleared = true;
                                 redrawRegion(3, 300, 14, 13);

                                 itemHuntLevelsDone[itemHuntLevel] = 1;

                                 for (int j=0;j<6;j++) {
                                    int kx=20+randomBelow(200);
                                    int ky=40+randomBelow(240);
                                    m_animation = new Animation(0, 5, sprites[j+39], 0,kx,ky, -1);
                                    m_animation.delay = 10 + j*5;
                                    insertActor(m_animation, 0);
                                 }
                                 nSound = SND_STARGET;
                                 playSoundLooped(nSound, 1);

                              } else
                                 comboTotal = 5;

                     }
                  }
               }
            }
         }

      }

      // activeCount must reach zero first, so the step ends only after the marked animations are
      // done.
      if ((stateTimer >= 3) && (activeCount == 0)) {

         scoreAddPerTile = scoreAddPerTile * multiplier;

         showPoints(scoreAddPerTile, boardX + (((minRemovedCol + maxRemovedCol)<<5)/2),
                    boardY + (((minRemovedRow + maxRemovedRow)<<5)/2));

          // Adds the points just shown, so the goal can be met by this clear.
          if ((gameMode == 1) && ((levelScore+scoreAddPerTile) >= scoreGoal)) {
            boardCleared = true;
            scoreGoalLevelsDone[scoreGoalLevel] = 1;
          }
          // currentStage+1 must be a valid index into panelPuzzleUnlockScore.
          if ((gameMode == 8) && (levelScore >= panelPuzzleUnlockScore[currentStage+1])) {
            boardCleared = true;
            stateTimer = 0;
            delayCounter = 0;

            playState = 6;
            redrawRegion(3, 300, 14, 13);

            return;
         }

         // Clears the per-step 0x8000 mark set in phase 2.
         for (int i=0; i < 49; i++)
            cellTypes[i] = cellTypes[i] & (~0x8000);

         if ((chainCount == BOARD_NORMAL) && (allTilesCleared==false)) {

            for (int i=0; i < comboCount; i++) {
               int iLen, iPos;
               if ((iLen = (runLengths[i])) >= 4) {

                  // search outward from the middle of the row for a plain tile
                  iPos = iLen/2;
                  int incr = -1;
                  do {
                     if (runTypes[i] == ROW_HORIZONTAL)
                        cx = runStarts[i] + iPos;
                     else
                        cx = runStarts[i] + iPos * 7;
                     // A plain tile has type 0..5 with no flag bits. Any flag set by this method
                     // (0x0080, 0x0f00, 0x1000) makes the value 6 or more, so flagged tiles are
                     // skipped.
                     if ((cellTypes[cx] < 0)||(cellTypes[cx] >=6)) {
                        cx = -1;
                        iPos = iPos + incr;
                        if (incr < 0)
                             incr = 1-incr;
                        else incr = -1-incr;
                     }
                  } while ((iPos >=0) && (iPos < iLen) && (cx == -1)) ;

                  if (cx != -1) {

                     // A row of 4 gets flag 0x1000 with the bomb sound. A row of 5 or more gets
                     // 0x0080 with the other sound. The tile's low byte is kept.
                     int v = 0x1000;
                     if (iLen >= 5)
                        v = 0x0080;

                     int nSound = -2;
                     if (v == 0x1000)
                        nSound = SND_ROYBOMB;
                     else
                        nSound = SND_ROYCHEMICAL;
                     playSoundLooped(nSound, 1);

                     int n;
                     n = (cellTypes[cx]) & 0x00ff;
                     cellTypes[cx] = n | v;
                     cardPairIds[cx] = 0;
                     addDropIfNeeded(cellTypes[cx]);

                  }
               }
            }
            // Needs at least two rows in one step. One random plain tile from them becomes type
            // 0x15.
            if ((gameMode != 4) && (comboCount > 1)) {
               int r = randomBelow(comboCount);
               int ir2 = randomBelow(runLengths[r]);
               int rStart = r;
               int ir2Start = ir2;

               boolean found = false;
               // Walks forward from a random cell, wrapping to the next row and then to row 0. It
               // stops at the first plain tile or when back at the start, so every cell of every
               // row is checked at most once.
               do {
                  if (runTypes[r] == ROW_HORIZONTAL)
                     cx = runStarts[r] + ir2;
                  else
                     cx = runStarts[r] + ir2 * 7;
                  found = (cellTypes[cx] >= 0) && (cellTypes[cx] < 6);
                  if (found == false) {
                     ir2++;
                     if (ir2 >= runLengths[r]) {
                        ir2 = 0;
                        r++;
                        if (r >= comboCount)
                           r = 0;
                     }
                  }
               } while ((found == false) && ((ir2 != ir2Start) || (r != rStart)));

               if (found) {
                  cellTypes[cx] = 0x15;

                  int nSound = SND_ROYBOMB;
                  playSoundLooped(nSound, 1);

                  cardPairIds[cx] = 0;
                  addDropIfNeeded(cellTypes[cx]);
               }
            }
         } else if ((gameMode != 4) && (chainCount == 3) && (allTilesCleared == false)) {
            for (int i=0; i < comboCount; i++) {
               int iLen, iPos;
               iLen = (runLengths[i]);

               iPos = iLen/2;
               int incr = -1;
               do {
                  if (runTypes[i] == ROW_HORIZONTAL)
                     cx = runStarts[i] + iPos;
                  else
                     cx = runStarts[i] + iPos * 7;
                  if ((cellTypes[cx] < 0)||(cellTypes[cx] >=6)) {
                     cx = -1;
                     iPos = iPos + incr;
                     if (incr < 0)
                          incr = 1-incr;
                     else incr = -1-incr;
                  }
               } while ((iPos >=0) && (iPos < iLen) && (cx == -1)) ;

               if (cx != -1) {

                  int nSound = SND_ROYBOMB;
                  playSoundLooped(nSound, 1);

                  int n;
                  n = (cellTypes[cx]) & 0x00ff;
                  // chainCount 3 marks the middle-out tile of every row, whatever its length.
                  cellTypes[cx] = n | 0x0f00;
                  cardPairIds[cx] = 0;
                  addDropIfNeeded(cellTypes[cx]);

               }

            }
         }
         // Any cell still holding a pair id is turned into type 0x19.
         for (int i=0; i < 49; i++) {
            if (cardPairIds[i] != 0) {
                 cellTypes[i] = 0x19;
            }
         }
         // Back to phase 0 so the next call runs setup again.
         allTilesCleared = false;
         stateTimer = 0;
         playState = 4;

      }

      // Runs every tick that is not paused or ended by a win.
      stepCellsEased(2);

   }


    private static void revealCard(int cell) {
        // A removed cell is only brought back when its bonus is in 0..4, and then it comes back as
        // type 0. Any other removed cell stays removed.
        if (cellTypes[cell] == 26) {
            if (cellBonus[cell] >= 0 && cellBonus[cell] < 5) {
                cellTypes[cell] = 0;
            } else {
                return;
            }
        }
        int tileType = cellTypes[cell] & 255;
        // Only types 0..5 get the reveal effect, drawn from sprites 39 + type, the same range
        // updateMatch uses for matched pairs. Every card that gets past the removed-cell check
        // ends face down.
        if (tileType < 6) {
            int x = boardX + cardPixelX[cell] + 16;
            int y = boardY + cardPixelY[cell] + 16;
            insertActor(new Animation(1, new int[]{0}, sprites[tileType + 39], x, y), 0);
            insertActor(new Animation(1, new int[]{0, tileType}, doorSprite, x, y), 0);
        }
        cellTypes[cell] = 25;
    }


    private static void hideCard(int cell) {
        if (cellTypes[cell] == 26) {
            return;
        }
        int x = boardX + cardPixelX[cell];
        int y = boardY + cardPixelY[cell];
        insertActor(new Animation(1, new int[]{2}, sprites[34], x, y), 0);
        cellTypes[cell] = 25;
    }


    /**
     * Plays the same effect as hideCard after a 10-tick delay, but leaves the cell's state
     * unchanged.
     */
    private static void flagCard(int cell) {
        if (cellTypes[cell] == 26) {
            return;
        }
        int x = boardX + cardPixelX[cell];
        int y = boardY + cardPixelY[cell];
        Animation anim = new Animation(1, new int[]{2}, sprites[34], x, y);
        anim.delay = 10;
        insertActor(anim, 0);
    }


    private static void advanceReveal() {
        stateTimer++;
        if (stateTimer == 1) {
            endFlag = false;
            if (gameMode == 0) {
                for (int i = 0; i < 49; i++) {
                    // Only cells whose bonus is in 0..4 are removed. A bonus of -1 or 5 and above
                    // leaves the card in place.
                    if (cellBonus[i] != -1 && cellBonus[i] < 5) {
                        cellTypes[i] = 26;
                        int col = 32 * (i % 7);
                        int row = 32 * (i / 7);
                        /* Apply mutual repulsion from this removed card */
                        int force = 200;
                        int blankCX = col;
                        int blankCY = row;
                        for (int j = 0; j < 49; j++) {
                            int dx = cardPixelX[j] - blankCX;
                            int dy = cardPixelY[j] - blankCY;
                            int distSq = dx * dx + dy * dy;
                            if (distSq != 0) {
                                // Integer push away from the removed card, falling off with
                                // distance. A card 32 px to the right gets 200 * 32 / 1024 = 6 px.
                                // The distSq check skips the card at the same spot and avoids
                                // dividing by zero.
                                targetX[j] += force * dx / distSq;
                                targetY[j] += force * dy / distSq;
                            }
                        }
                        col += boardX;
                        row += boardY;
                        insertActor(new Animation(1, new int[]{0}, sprites[34], col, row), 0);
                    }
                }
                drawBoardCells();
            }
        }
        if (gameMode != 0) {
            // Phases 2..29 step through cells i = 0..27 in row-major order over the board width.
            // Each step pairs a cell with its point-mirrored cell.
            if (stateTimer >= 2 && stateTimer < 30) {
                /* flip the card and its point-mirrored partner */
                int i = stateTimer - 2;
                int col = i % boardCols;
                int row = i / boardCols;
                int sym = col + row * 7;
                int opp = boardCols - col - 1 + (boardRows - row - 1) * 7;
                // Each mirrored pair is handled once, from its lower index. Cells past the last
                // row give a negative opp and are skipped. The centre cell of an odd board is its
                // own partner and is hidden twice.
                if (sym <= opp) {
                    hideCard(sym);
                    hideCard(opp);
                }
                /* clear the same mirrored pair of cells */
                if ((i = stateTimer - 2) >= 0) {
                    col = i % boardCols;
                    row = i / boardCols;
                    sym = col + row * 7;
                    opp = boardCols - col - 1 + (boardRows - row - 1) * 7;
                    if (opp < sym) {
                        return;
                    }
                    blockedCells[sym] = 0;
                    blockedCells[opp] = 0;
                    cellPrevType[sym] = -1;
                    cellPrevType[opp] = -1;
                }
            }
        } else {
            if (stateTimer == 4) {
                for (int i = 0; i < 49; i++) {
                    if (cellBonus[i] != -1 && cellBonus[i] < 5) {
                        int idx = cellBonus[i];
                        int col = 32 * (i % 7);
                        int row = 32 * (i / 7);
                        col += boardX + 16;
                        row += boardY + 16;
                        insertActor(new Animation(5, new int[]{col, row, idx, 100, 0}, sprites[33], col, row), 90);
                    }
                }
            }
        }
        // Phase 30 comes after the last mirrored step and hands control back to the menu route.
        if (stateTimer == 30) {
            routeIndex = 1;
            setMode(2);
            setRoute(stageClearMenu);
        }
    }


    private static void resolveTurn() {
        // When every pending index is -1 and no pause is requested, the stage finishes directly.
        // Otherwise the pause screen, the hero step for hero indices below 7, or a plain stage
        // finish takes over.
        if (campaignMode) {
            stopSound();
            if (newTileNum == -1 && unlockedItem == -1 && bestStage == -1 && unlockedCity == -1 && !pauseFlag) {
                finishStage(endFlag);
            } else {
                backgroundDirty = -1;
                screenDirty = -1;
                if (pauseFlag) {
                    setScreen(4);
                } else if (heroIndex < 7) {
                    setMode(18);
                } else {
                    finishStage(false);
                }
            }
        } else {
            resetCounter();
        }
    }


    private static void beginPhase() {
        playSoundLooped(30, 1);
        playState = 8;
    }


    private static void tickTurn() {
        stateTimer++;
        backgroundDirty = -1;
        // Nothing advances until at least 10 ticks have passed and a key is down. The one
        // exception is a reset left pending from an earlier pass, which moves on to state 21.
        if (stateTimer < 10 || keysPressed == 0) {
            if (!pendingReset) {
                return;
            }
            pendingReset = false;
            backgroundDirty = -1;
            screenDirty = -1;
            stateTimer = 0;
            playState = 21;
        } else {
            stopSound();
            countTileTypes();
            if (!campaignMode) {
                backgroundDirty = -1;
                screenDirty = -1;
                stateTimer = 0;
                chooseAchievement();
                if (achievementToShow == 0 || achievementToShow == 64) {
                    resolveTurn();
                } else {
                    pendingReset = true;
                }
            } else if (bestStage == -1) {
                resolveTurn();
            } else {
                backgroundDirty = -1;
                screenDirty = -1;
                stateTimer = 0;
                chooseAchievement();
                if (achievementToShow < 65 || scrollX != 0) {
                    return;
                }
                setScreen(1);
            }
        }
    }


    private static void drawScores(Graphics g) {
        // The first block composes the score panel and fixes sortOrder and sortCount. The second
        // block copies backBuffer and overlays the tiles, so it relies on those values having been
        // set first.
        if (screenDirty != 0) {
            screenDirty = 0;
            /* sort the mode indices by their counts, highest first */
            for (int i = 0; i < 6; i++) {
                sortOrder[i] = i;
            }
            boolean sorted;
            do {
                sorted = true;
                for (int i = 0; i < 5; i++) {
                    if (levelClearedByType[sortOrder[i]] < levelClearedByType[sortOrder[i + 1]]) {
                        sorted = false;
                        int temp = sortOrder[i];
                        sortOrder[i] = sortOrder[i + 1];
                        sortOrder[i + 1] = temp;
                    }
                }
            } while (!sorted);
            /* leave out the trailing modes with a zero count */
            sortCount = 6;
            while (sortCount > 0 && levelClearedByType[sortOrder[sortCount - 1]] == 0) {
                sortCount--;
            }
            drawBackground();
            drawPanelWithFlags(bufferGraphics, 74, 173, true, mainFont, getString(78), true);
            lineBaseY = panelTop + 10;
            lineIndex = 0;
            if (campaignMode) {
                drawLabeledRowAt(0, lineBaseY + lineIndex * 17, 97, formatCurrency(levelScore));
                lineIndex++;
            } else if (gameMode != 4) {
                drawLabeledRowAt(0, lineBaseY + lineIndex * 17, 97, formatCurrency(levelScore));
                lineIndex++;
            }
            if (campaignMode) {
                mainFont.drawString(bufferGraphics, getString(98), 22, lineBaseY + lineIndex * 17, 20);
                mainFont.drawString(bufferGraphics, formatCurrency(freePlayScore), 218, lineBaseY + lineIndex * 17, 24);
            } else {
                mainFont.drawString(bufferGraphics, getString(98), 22, lineBaseY + lineIndex * 17, 20);
                mainFont.drawString(bufferGraphics, formatCurrency(stageScore), 218, lineBaseY + lineIndex * 17, 24);
            }
            lineIndex++;
            drawLabeledRow(lineBaseY + lineIndex * 17, 96, new String(textBuffer, 0, writeNumberDigits(levelTilesCleared, 10, -1)));
            lineIndex++;
            drawLabeledRow(lineBaseY + lineIndex * 17, 99, new String(textBuffer, 0, writeNumberDigits(animCounterB, 10, -1)));
            lineIndex++;
            drawLabeledRow(lineBaseY + lineIndex * 17, 80, new String(textBuffer, 0, writeNumberDigits(animCounterD, 10, -1)));
            lineIndex++;
            drawLabeledRow(lineBaseY + lineIndex * 17, 81, new String(textBuffer, 0, writeNumberDigits(levelBestCombo, 10, -1)));
            lineIndex++;
            for (int i = 0; i < sortCount; i++) {
                // Columns are spread evenly across 240 px. With 3 modes they land at x = 60, 120
                // and 180.
                int displayXVal = (i + 1) * 240 / (sortCount + 1);
                int size = levelClearedByType[sortOrder[i]];
                // Counts are drawn 17 px below the tile row that the second block places at
                // lineBaseY + 129.
                mainFont.drawString(bufferGraphics, Integer.toString(size), displayXVal, lineBaseY + 10 + 136, 17);
            }
        }
        if (backgroundDirty != 0) {
            backgroundDirty = 0;
            g.drawImage(backBuffer, 0, 0, 0);
            drawCaption(g, mainFont, getString(70), 1);
            for (int i = 0; i < sortCount; i++) {
                int displayXVal = (i + 1) * 240 / (sortCount + 1);
                drawTile(g, sortOrder[i], displayXVal, lineBaseY + 10 + 119, true);
            }
        }
    }


    private static void drawHelpPage() {
        String secondLine = getString(201);
        // Bit 64 of unlockedMask shows every level as cleared, both for the text here and for the
        // badges below.
        if (starLevelsDone[selectedEntry] == 1 || (unlockedMask & 64) != 0) {
            secondLine = getString(202 + selectedEntry);
        }
        drawFramedPanel(bufferGraphics, 160, 232, mainFont, getString(titleIndex), mainFont, secondLine, 216, 3, sprites[36], 15, false, 10, selectedEntry + 1, currentItem);
        int levelY = panelTop + 10;
        for (int i = 0; i < 15; i++) {
            if (starLevelsDone[i] == 1 || (unlockedMask & 64) != 0) {
                sprites[36].drawFrame(bufferGraphics, i + 16, 120, levelY, 0, 0, 0);
            }
        }
        // The current level's badge uses frames 31..45 and is drawn over the cleared badges, which
        // use frames 16..30.
        sprites[36].drawFrame(bufferGraphics, 31 + selectedEntry, 120, levelY, 0, 0, 0);
    }


    private static void handleCompare() {
        if (gameMode != 4) {
            return;
        }
        // Key bit 2 steps back to snapshot 0 at the earliest, and key bit 8 steps forward up to
        // lastCellY. moveCount follows each step.
        if ((keysPressed & 2) != 0) {
            if (lastCellX <= 0) {
                return;
            }
            moveCount--;
            lastCellX--;
        } else {
            if ((keysPressed & 8) == 0) {
                return;
            }
            if (lastCellX == lastCellY) {
                return;
            }
            moveCount++;
            lastCellX++;
        }
        for (int i = 0; i < 49; i++) {
            cellTypes[i] = savedBoards[lastCellX][i];
        }
        // Snapshot row layout: entries 0..13 are single stats, 14..19 are clearedByType and 20..25
        // are levelClearedByType. Each row therefore needs at least 26 entries.
        tilesCleared = savedStats[lastCellX][0];
        maxCombo = savedStats[lastCellX][1];
        bestCombo = savedStats[lastCellX][2];
        placeCalls = savedStats[lastCellX][3];
        statC = savedStats[lastCellX][4];
        bestMoveTiles = savedStats[lastCellX][5];
        threeCount = savedStats[lastCellX][6];
        fourCount = savedStats[lastCellX][7];
        fiveCount = savedStats[lastCellX][8];
        levelTilesCleared = savedStats[lastCellX][9];
        tilesThisMove = savedStats[lastCellX][10];
        animCounterB = savedStats[lastCellX][11];
        animCounterD = savedStats[lastCellX][12];
        levelBestCombo = savedStats[lastCellX][13];
        for (int i = 0; i < 6; i++) {
            clearedByType[i] = savedStats[lastCellX][i + 14];
            levelClearedByType[i] = savedStats[lastCellX][i + 20];
        }
        stateTimer = 0;
        playState = 0;
        computeHints();
        drawFooter(bufferGraphics);
    }


    private static void drawFooter(Graphics g) {
        // The footer is left off in states 6 and 7. State 6 is the win-banner state set by
        // updateMatch.
        if (playState == 7 || playState == 6) {
            return;
        }
        int down = 314;
        titleFont.setPalette(1);
        titleFont.drawString(g, getString(74), 19, down, 36);
        titleFont.drawString(g, getString(75), 229, down, 40);
        titleFont.setPalette(0);
    }


    private static void updateMatch() {
        // After the win, only the phase counter runs, so input and the timer stop while the phase
        // 12 banner is still reached.
        if (boardCleared) {
            stateTimer++;
        } else {
            tickCounter++;
            // Every 12 ticks counts as one second: elapsedSeconds goes up by one and timeLeft goes
            // down by one.
            if (tickCounter >= 12) {
                tickCounter = 0;
                elapsedSeconds++;
                timeLeft--;
            }
            stateTimer++;
            replayKeys();
            /* a select key picks the card under the cursor */
            if ((keysPressed & 16416) != 0) {
                if (firstPick == -1 || secondPick == -1) {
                    int cell = cursorCol + cursorRow * 7;
                    if (cellTypes[cell] == 25 && cell != firstPick && cell != secondPick) {
                        playSoundLooped(3, 1);
                        // Each accepted pick restarts the timeline at 0, so the flip at phase 2
                        // and the comparison at phase 6 count from the latest pick.
                        stateTimer = 0;
                        insertActor(new Animation(1, new int[]{3}, sprites[34], boardX + cardPixelX[cell], boardY + cardPixelY[cell]), 0);
                        if (firstPick == -1) {
                            firstPick = cell;
                        } else {
                            secondPick = cell;
                        }
                        if (firstPick == secondPick) {
                            firstPick = -1;
                            secondPick = -1;
                        }
                    }
                }
                if (firstPick != -1 && secondPick != -1) {
                    // This counts select presses made while two cards are held. The count feeds
                    // the percentage when the board is cleared.
                    maxScoreRef++;
                }
            }
        }
        // Timeline after the last pick: phase 2 shows the faces, phase 6 compares them, phase 10
        // turns a mismatch back or detects the win, and phase 12 shows the win banner.
        if (stateTimer == 2) {
            /* turn the picked cards face up */
            if (firstPick != -1) {
                cellTypes[firstPick] = cardPairIds[firstPick];
            }
            if (secondPick != -1) {
                cellTypes[secondPick] = cardPairIds[secondPick];
            }
        }
        if (stateTimer == 6) {
            if (firstPick != -1 && secondPick != -1) {
                /* Check if the two cards match and play a sound */
                if (cardPairIds[firstPick] == cardPairIds[secondPick]) {
                    playSoundLooped(7, 1);
                    insertActor(new Animation(1, new int[]{0}, sprites[39 + cardPairIds[firstPick]], boardX + cardPixelX[firstPick] + 16, boardY + cardPixelY[firstPick] + 16), 0);
                    insertActor(new Animation(1, new int[]{0, cardPairIds[firstPick]}, doorSprite, boardX + cardPixelX[firstPick] + 16, boardY + cardPixelY[firstPick] + 16), 1);
                    insertActor(new Animation(1, new int[]{0}, sprites[39 + cardPairIds[secondPick]], boardX + cardPixelX[secondPick] + 16, boardY + cardPixelY[secondPick] + 16), 0);
                    insertActor(new Animation(1, new int[]{0, cardPairIds[secondPick]}, doorSprite, boardX + cardPixelX[secondPick] + 16, boardY + cardPixelY[secondPick] + 16), 0);
                    // Setting the 0x8000 bit keeps the pair id in the low byte while marking both
                    // cards as matched. A matched pair clears both picks here, so phase 10 only
                    // ever turns back a mismatch.
                    cellTypes[firstPick] = cellTypes[firstPick] | 0x8000;
                    cellTypes[secondPick] = cellTypes[secondPick] | 0x8000;
                    sprites[34].drawFrame(bufferGraphics, 9, boardX + cardPixelX[firstPick], boardY + cardPixelY[firstPick], 0, 0, 0);
                    sprites[34].drawFrame(bufferGraphics, 9, boardX + cardPixelX[secondPick], boardY + cardPixelY[secondPick], 0, 0, 0);
                    cardsLeft -= 2;
                    clearedCount += 2;
                    firstPick = -1;
                    secondPick = -1;
                } else {
                    playSoundLooped(6, 1);
                }
            }
        }
        if (stateTimer == 10) {
            if (cardsLeft == 0) {
                playSoundLooped(10, 1);
                boardCleared = true;
                /* Mark current puzzle as completed */
                memoryLevelsDone[memoryLevel] = 1;
                int percent;
                if (maxScoreRef == 0) {
                    percent = 0;
                } else {
                    // Number of pairs as a percentage of counted attempts. For example, a 4x4
                    // board has 8 pairs, and 10 attempts gives 8 * 100 / 10 = 80. The zero check
                    // above keeps a board cleared with no counted attempt from dividing by zero.
                    percent = boardCols * boardRows / 2 * 100 / maxScoreRef;
                }
                if (!campaignMode && percent > bestPercent) {
                    bestPercent = percent;
                }
                return;
            }
            // Only a mismatched pair reaches this point still held. Both cards go face down and
            // the picks are freed for the next attempt.
            if (firstPick != -1 && secondPick != -1 && cardPairIds[firstPick] != cardPairIds[secondPick]) {
                cellTypes[firstPick] = 25;
                cellTypes[secondPick] = 25;
                cellPrevType[firstPick] = -1;
                cellPrevType[secondPick] = -1;
                firstPick = -1;
                secondPick = -1;
            }
        }
        if (cardsLeft == 0 && stateTimer == 12) {
            stateTimer = 0;
            hintTimer = 0;
            clearActors();
            playState = 6;
            redrawRegion(3, 300, 14, 13);
        }
    }


    private static void clearBoardState() {
        screenDirty = -1;
        startTime = elapsedSeconds;
        resetKeyState(0);
        stateTimer = 0;
        playState = 35;
        firstPick = -1;
        secondPick = -1;
        scoreDelta = 0;
        timeLeft = 240;
        clearActors();
        memoryLevel = -1;
        if (memoryLevelsDone[14] == 1) {
            memoryLevelsDone[14] = 0;
        }
        /* pick the first puzzle not yet completed */
        while (++memoryLevel < 14) {
            if (memoryLevelsDone[memoryLevel] != 1) {
                break;
            }
        }
        levelInMode = memoryLevel;
        switch (memoryLevel) {
            case 0:
            case 1:
                boardCols = 4;
                boardRows = 4;
                tileTypeCount = 3;
                break;
            case 2:
            case 3:
                boardCols = 5;
                boardRows = 4;
                tileTypeCount = 3;
                break;
            case 4:
            case 5:
                boardCols = 4;
                boardRows = 5;
                tileTypeCount = 3;
                break;
            case 6:
            case 7:
                boardCols = 4;
                boardRows = 6;
                tileTypeCount = 3;
                break;
            case 8:
            case 9:
                boardCols = 6;
                boardRows = 4;
                tileTypeCount = 4;
                break;
            case 10:
            case 11:
                boardCols = 6;
                boardRows = 6;
                tileTypeCount = 4;
                break;
            case 12:
            case 13:
                boardCols = 7;
                boardRows = 6;
                tileTypeCount = 4;
                break;
            case 14:
                boardCols = 6;
                boardRows = 7;
                tileTypeCount = 5;
                break;
        }
        hintSprite = null;
        setCursor(0, 0);
        tickCounter = 0;
        boardCleared = false;
        maxScoreRef = 0;
        // Every board size below has an even cell count, from 16 for 4x4 up to 42 for 7x6 and 6x7.
        // The pair loop therefore fills the board exactly.
        cardsLeft = boardCols * boardRows;
        clearedCount = 0;
        /* Put every card face down at its grid position */
        for (int i = 0; i < 49; i++) {
            cellTypes[i] = 25;
            cardPairIds[i] = 0;
            cardPixelX[i] = 32 * (i % 7);
            cardPixelY[i] = 32 * (i / 7);
            targetX[i] = cardPixelX[i];
            targetY[i] = cardPixelY[i];
        }
        /* Lay out the pairs, cycling through the first tileTypeCount types */
        for (int i = 0; i < cardsLeft; i += 2) {
            int pairId = spawnTypes[i / 2 % tileTypeCount];
            int c1 = i % boardCols;
            int r1 = i / boardCols;
            cardPairIds[c1 + r1 * 7] = pairId;
            int c2 = (i + 1) % boardCols;
            int r2 = (i + 1) / boardCols;
            cardPairIds[c2 + r2 * 7] = pairId;
        }
        /* Shuffle by random swaps */
        for (int i = cardsLeft * 2; i > 0; i--) {
            int a = randomBelow(boardCols) + randomBelow(boardRows) * 7;
            int b = randomBelow(boardCols) + randomBelow(boardRows) * 7;
            int tmp = cardPairIds[a];
            cardPairIds[a] = cardPairIds[b];
            cardPairIds[b] = tmp;
        }
        for (int i = 0; i < 49; i++) {
            blockedCells[i] = 1;
            cellDrawState[i] = 2;
        }
    }


    private static void startStage(int stage) {
        dialogDirty = true;
        layoutDone = false;
        overlayPhase = 1;
        messageMode = stage;
        overlayTicks = 0;
        overlayModal = false;
        targetScale = 0;
        overlayOffsetY = 171;
        targetOffsetY = 171;
        initScroll(5, 5);
        currentMessage = "";
        dialogTitle = "";
        dialogCaption = getString(70);
        iconIndex = -1;
        effectCode = -1;
        dialogAnchor = 3;
        pageTimer = 0;
        pageLineBreaks = null;
        resetKeyState(0);
        // quitting is false while the state is pushed and true after it.
        overlayModal = true;
    }


    private static void buildLines() {
        int width = 216;
        if (iconIndex != -1) {
            width -= 60;
        }
        // Labels 2 and 4 wrap the current entry of messagePages. All other labels wrap
        // currentMessage. The width loses 60 px when an icon is shown.
        if (messageMode != 2 && messageMode != 4) {
            pageLineBreaks = new short[100];
            // Exactly 100 entries are copied, so wrapText must return at least 100. Entry 0 holds
            // the line count, which measureLines reads.
            System.arraycopy(mainFont.wrapText(currentMessage, width), 0, pageLineBreaks, 0, 100);
        } else {
            pageLineBreaks = new short[100];
            System.arraycopy(mainFont.wrapText(messagePages[pageIndex], width), 0, pageLineBreaks, 0, 100);
        }
    }


    private static void computeOffsets() {
        dialogIconWidth = 0;
        effectHeight = 0;
        if (iconIndex != -1) {
            dialogIconWidth = 60;
        }
        if (effectCode != -1) {
            effectHeight = 70;
        }
    }


    private static void measureLines() {
        computeOffsets();
        targetScale = 0;
        if (messageMode != 2 && messageMode != 4) {
            buildLines();
            int height;
            // Height for n lines: 5 px between lines, n font heights, and 8 px of padding. For
            // example, 3 lines at height 12 give 2 * 5 + 3 * 12 + 8 = 54.
            if ((height = (pageLineBreaks[0] - 1) * 5 + pageLineBreaks[0] * (mainFont.glyphHeights[0] & 255) + 8) > targetScale) {
                targetScale = height;
            }
        } else {
            int width = 216 - dialogIconWidth;
            for (int i = 0; i < messagePages.length; i++) {
                mainFont.wrapText(messagePages[i], width);
                int height;
                // The line count of each entry comes from Sprite.lineBreaks[0] as left by the
                // wrapText call above. Only the tallest entry counts, and display starts again
                // from entry 0.
                if ((height = (Sprite.lineBreaks[0] - 1) * 5 + Sprite.lineBreaks[0] * (mainFont.glyphHeights[0] & 255) + 8) > targetScale) {
                    targetScale = height;
                }
            }
            pageIndex = 0;
        }
        if (effectCode != -1) {
            targetScale += effectHeight;
        }
    }


    private static void setSubtitle(String text) {
        dialogTitle = text;
    }


    /* The slide style is always set to 5 here; the arguments are not read. */
    private static void initScroll(int a, int b) {
        slideInType = 5;
        slideOutType = 5;
        overlayOffsetX = 0;
        switch (slideInType) {
            case 0:
                overlayScale = 4;
                overlayOffsetX = 0;
                overlayOffsetY = targetOffsetY;
                return;
            case 1:
                overlayScale = targetScale;
                overlayOffsetX = -240;
                overlayOffsetY = targetOffsetY;
                return;
            case 2:
                overlayScale = targetScale;
                overlayOffsetX = 240;
                return;
            case 3:
                overlayScale = targetScale;
                overlayOffsetY = -160;
                return;
            case 4:
                overlayScale = targetScale;
                overlayOffsetY = 480;
                return;
            case 5:
                // overlayScale takes targetScale as it is at call time. startStage zeroes
                // targetScale before calling here, so the speed starts at 0.
                overlayScale = targetScale;
                overlayOffsetY = targetOffsetY;
                break;
        }
    }


  private static void resetCursor() {
    messageMode = -1;
    resetKeyState(0);
    backgroundDirty = -1;
    screenDirty = -1;
    for (int i = 0; i < 49; i++)
      cellDrawState[i] = 2;
    cursorHidden = false;
  }


  private static boolean hasTarget() {
    if (messageMode != -1) {
      return true;
    }
    return false;
  }


  private static void addActor(Animation actor) {
    insertActor(actor, 0);
  }


  // Keeps the actor list sorted by layer, stable for equal layers.
  private static void insertActor(Animation actor, int priority) {
    int pos;
    // When the list is full at 256, the actor is silently not added.
    if (actorCount == 256)
      return;
    actor.layer = priority;
    // Scanning back from the end puts the new actor after every actor of equal layer.
    for (pos = actorCount; pos > 0; pos--) {
      if (actors[pos - 1].layer <= priority)
        break;
    }
    for (int i = actorCount; i > pos; i--) {
      actors[i] = actors[i - 1];
    }
    actors[pos] = actor;
    actorCount++;
  }


  private static void markActive(Animation actor) {
    // Both flags are checked so that activeCount changes only when the flag actually flips.
    if (!actor.active) {
      actor.active = true;
      activeCount++;
    }
  }


  static void markInactive(Animation actor) {
    if (actor.active) {
      actor.active = false;
      activeCount--;
    }
  }


  private static void removeDeadActors() {
    int dead = 0;
    for (int i = 0; i < actorCount; i++) {
      // State 0 marks an actor for removal; an active one is taken off activeCount so the count
      // stays in step with the list.
      if (actors[i].state == 0) {
        if (actors[i].active) {
          activeCount--;
        }
        actors[i] = null;
        dead++;
      } else if (playState < 37 || playState > 41 || actors[i].state == 3) {
        actors[i].update();
      }
    }
    if (dead > 0) {
      // Compact the list, keeping the order of the remaining actors.
      int j = 0;
      for (int i = 0; i < actorCount; i++) {
        if (actors[i] == null) {
          if (j <= i)
            j = i + 1;
          while (j < actorCount)
            if (actors[j] != null)
              break;
            else
              j++;
          if (j == actorCount)
            break;
          actors[i] = actors[j];
          actors[j] = null;
        }
      }
      actorCount -= dead;
    }
  }


  private static void paintActors(Graphics graphics) {
    int index;
    if (drawHeaderFlag && !frozen && hasTarget() == false) {
      // Actors with layer up to 50 are painted under the cursor and the rest above it, which
      // relies on insertActor keeping the list sorted.
      for (index = 0; index < actorCount; index++) {
        if (actors[index].layer > 50)
          break;
        actors[index].paint(graphics);
      }
      int centreX = columnX[cursorCol] + 16;
      int centreY = rowY[cursorRow] + 16;
      // The cursor eases towards the centre of the target cell (cells are 32 pixels, so centre =
      // index * 32 + 16) over inputLock frames. For example, 32 pixels away with inputLock 4
      // moves 8 each frame for four frames.
      int deltaX = centreX - cursorPixelX;
      int deltaY = centreY - cursorPixelY;
      if (inputLock > 1) {
        deltaX /= inputLock;
        deltaY /= inputLock;
      }
      cursorPixelX += deltaX;
      cursorPixelY += deltaY;
      if (inputLock > 0) {
        inputLock--;
      }
      int drawX = boardX + cursorPixelX;
      int drawY = boardY + cursorPixelY;
      // The board is 7 cells wide; resetCursor covers all 49 cells.
      int cellIndex = cursorCol + cursorRow * 7;
      if (gameMode == 5) {
        sprites[12].drawAnimationFrame(graphics, 0, frameCounter / 2 % 4, drawX, drawY, 0, 0, 0);
      } else {
        int cellType, typeIndex;
        if (playState == 0) {
          // The selection highlight for a cell type is drawn only once the cursor has settled on
          // the cell centre, while no swap flash involves this cell, and while bit 4096 of the
          // cell is clear.
          if ((typeIndex = (cellType = cellTypes[cellIndex]) & 0xff) >= 0 && typeIndex < 6 && !frozen
              && cursorPixelX == (cursorCol << 5) + 16 && cursorPixelY == (cursorRow << 5) + 16
              && (hintTimer <= 0 || ((hintCellA != cellIndex) && (hintCellB != cellIndex)))
              && (cellTypes[cellIndex] & 4096) == 0) {
            sprites[typeIndex + 39].drawAnimationFrame(graphics, 2, frameCounter / 2 % 4, drawX, drawY, 0, 0, 0);
          }
          sprites[12].drawAnimationFrame(graphics, 0, frameCounter / 2 % 4, drawX, drawY, 0, 0, 0);
        } else if (playState == 1) {
          sprites[12].drawAnimationFrame(graphics, 1, frameCounter % 4, drawX - 16, drawY - 16, 0, 0, 0);
        } else {
          sprites[12].drawFrame(graphics, 10, drawX, drawY, 0, 0, 0);
        }
      }
      drawOverlay(graphics, cellTypes[cellIndex], boardX + centreX, boardY + centreY);
      for (; index < actorCount; index++) {
        actors[index].paint(graphics);
      }
    } else {
      // While playState is 37 to 41, only actors in state 3 are painted, matching the update
      // rule in removeDeadActors.
      for (int i = 0; i < actorCount; i++) {
        if (playState < 37 || playState > 41 || actors[i].state == 3) {
          actors[i].paint(graphics);
        }
      }
    }
  }


  private static void clearActors() {
    for (int i = 0; i < actorCount; i++)
      actors[i] = null;
    activeCount = 0;
    hintTimer = 0;
    actorCount = 0;
  }


  /**
   * Little-endian: bytes 0x10, 0x27, 0, 0 give 10000.
   */
  private static int readIntLE(byte[] bytes, int offset) {
    return bytes[offset++] & 0xff | (bytes[offset++] & 0xff) << 8 | (bytes[offset++] & 0xff) << 16
        | (bytes[offset] & 0xff) << 24;
  }


  private static void addDropIfNeeded(int kind) {
    if (hintsLeft == 0)
      return;
    int dropBit = 0;
    int flags;
    // hintsLeft 1 reads tutorialsShown and any other non-zero value reads levelTutorialsShown. A drop is added only
    // when its bit is clear there.
    if (hintsLeft == 1) {
      flags = tutorialsShown;
    } else {
      flags = levelTutorialsShown;
    }
    // kind 21 is checked before the bit tests. A kind with several of the bits set gets only the
    // first matching drop bit.
    if (kind == 21) {
      if ((flags & 4) == 0)
        dropBit = 4;
    } else if ((kind & 128) != 0) {
      if ((flags & 8) == 0)
        dropBit = 8;
    } else if ((kind & 3840) != 0) {
      if ((flags & 32) == 0)
        dropBit = 32;
    } else if ((kind & 4096) != 0) {
      if ((flags & 16) == 0) {
        dropBit = 16;
      }
    }
    if (dropBit == 0) {
      return;
    }
    // Each drop bit is queued at most once.
    for (int j = 0; j < pendingTutorialCount; j++) {
      if (pendingTutorials[j] == dropBit)
        return;
    }
    pendingTutorials[pendingTutorialCount] = dropBit;
    pendingTutorialIcons[pendingTutorialCount] = kind;
    pendingTutorialCount++;
  }


  public static final int randomBelow(int bound) {
    return Math.abs(random.nextInt()) % bound;
  }


  private static void loadStage() {
    // Loading is split into steps chosen by levelPhase, so each call does one part.
    switch (levelPhase) {
      case 0:
        selectSprites(loadedCity = heroIndex);
        boardSprites = null;
        boardSprites = new Sprite[3];
        return;
      case 1:
        switch (loadedCity) {
          case 0:
            levelFileName = "/c1";
            break;
          case 1:
            levelFileName = "/c2";
            break;
          case 2:
            levelFileName = "/c3";
            break;
          case 3:
            levelFileName = "/c4";
            break;
          case 4:
            levelFileName = "/c5";
            break;
          case 5:
            levelFileName = "/c6";
            break;
          case 6:
            levelFileName = "/c7";
            break;
          case 7:
            levelFileName = "/c8";
            break;
          default:
            break;
        }
        openLibrary(levelFileName, false);
        return;
      case 2:
        boardSprites[0] = new Sprite();
        boardSprites[0].load(readLibEntry(0, false), 0);
        if (boardSprites != null) {
          boardSprites[2] = null;
        }
        boardSprites[2] = new Sprite();
        boardSprites[2].load(readLibEntry(2, false), 0);
        return;
      case 3:
        if (hasMenuAssets) {
          boardSprites[1] = new Sprite();
          boardSprites[1].load(readLibEntry(1, false), 0);
          int[] boundsA = new int[4];
          boardSprites[1].getFrameBounds(boundsA, 1, 0, 0, 0, 0, 0);
          int[] boundsB = new int[4];
          boardSprites[1].getFrameBounds(boundsB, 0, 0, 0, 0, 0, 0);
          // The bounds are shifted right by 8 before they are stored as offsets.
          offsetX = boundsB[2] - boundsB[0] >> 8;
          offsetY = boundsB[3] - boundsB[1] >> 8;
          return;
        }
        break;
      case 5: {
        int index = 1;
        if (!hasMenuAssets) {
          index++;
        }
        for (; index < 3; index++) {
          if (index != 1) {
            for (int j = 0; j < boardSprites[index].paletteCount; j++) {
              boardSprites[index].buildPaletteCache(j, 0, -1, -1);
            }
            // Once modules are built, the raw data is dropped.
            boardSprites[index].freeRawData();
          }
        }
        break;
      }
      case 6:
        closeLibrary();
        return;
      case 7:
        switch (cooldown) {
          case 0:
            playSoundLooped(21 + loadedCity, 1);
            setScreen(5);
            break;
          case 4:
            countTileTypes();
            startLevel();
            setMode(4);
            break;
          default:
            break;
        }
        return;
      default:
        break;
    }
  }


  private static void loadSound(int index) {
    if (soundStreams[index] == null) {
      try {
        byte[] data;
        if ((data = readLibEntry(index, false)) == null) {
          soundStreams[index] = null;
        } else {
          // The first byte picks which soundMimeTypes entry is used to create the player.
          if (data[0] == 77) {
            soundTypes[index] = 2;
          } else {
            soundTypes[index] = 1;
          }
          soundStreams[index] = new ByteArrayInputStream(data);
        }
      } catch (Exception e) {
        System.out.println(new StringBuffer().append("EROARE =").append(e).toString());
      }
      // This runs even when the stream is already loaded, but only after the first load attempt.
      System.gc();
    }
  }


  private static void setSoundPriority(int index, int priority) {
    if (index >= 0) {
      soundPriority[index] = priority;
    }
  }


  private static boolean isSoundPlaying() {
    if (currentPlayer != null) {
      try {
        // 400 is Player.STARTED, so a player that is prefetched or stopped counts as not playing.
        if (currentPlayer.getState() != 400) {
          return false;
        }
        return true;
      } catch (Exception e) {
        return false;
      }
    }
    return false;
  }


  private static void playSound(int index) {
    playSoundLooped(index, 1);
  }


  private static void playSoundLooped(int index, int loops) {
    if (index == -1)
      return;
    if (!soundEnabled || index < 0 || index >= 31)
      return;
    // A playing sound with a higher priority is not interrupted. The same sound already playing is
    // not restarted.
    if (isSoundPlaying() && currentSound >= 0 && soundPriority[currentSound] > soundPriority[index])
      return;
    if (isSoundPlaying() && currentSound == index)
      return;
    if (soundStreams[index] != null && index >= 0) {
      stopSound();
      try {
        // The stored stream is rewound so that the same bytes can be played again by a new Player.
        soundStreams[index].reset();
        (currentPlayer = Manager.createPlayer(soundStreams[index], soundMimeTypes[soundTypes[index]])).realize();
        currentPlayer.prefetch();
        currentPlayer.setLoopCount(loops);
        currentPlayer.start();
        currentSound = index;
      } catch (Exception e) {
        System.out.println(new StringBuffer().append("ERR3 SND: ").append(e).toString());
      }
    }
  }


  private static void stopSound() {
    if (currentPlayer != null) {
      try {
        currentPlayer.stop();
        currentPlayer.deallocate();
        currentPlayer.close();
        currentPlayer = null;
        System.currentTimeMillis();
      } catch (Exception e) {
      }
    }
    currentSound = -1;
  }


  private static void freeSounds() {
    try {
      for (int i = 0; i < 31; i++) {
        if (soundStreams[i] != null) {
          soundStreams[i] = null;
          System.gc();
        }
      }
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("sound_free ").append(e).toString());
    }
  }


  private static void resetKeyState(int lock) {
    keyDelay = lock;
    keysHeld = 0;
    keysPressed = 0;
    keysPrevious = 0;
    keysDown = 0;
    keysReleased = 0;
    historyHead = 0;
    historyCount = 0;
  }


  protected final void keyPressed(int keyCode) {
    // While keyDelay is positive, presses and repeats are ignored, but releases are still
    // collected.
    if (keyDelay > 0)
      return;
    if (gameState == 10)
      return;
    int mask = keyCodeToMask(keyCode);
    keysDown |= mask;
    keyHistory[historyHead] = mask;
    // keyHistory is a ring buffer of 32 entries: the head wraps with & 31 and the count stops at
    // 32.
    historyHead = historyHead + 1 & 31;
    if (historyCount < 32)
      historyCount++;
  }


  protected final void keyRepeated(int keyCode) {
    if (keyDelay > 0)
      return;
    keysDown |= keyCodeToMask(keyCode);
  }


  protected final void keyReleased(int keyCode) {
    keysReleased |= keyCodeToMask(keyCode);
  }


  // Maps soft keys, directions and the keypad to one bit each.
  private static int keyCodeToMask(int keyCode) {
    switch (keyCode) {
      case -7:
        return 32768;
      case -6:
        return 65536;
      case -5:
        return 16384;
      case -4:
        return 8192;
      case -3:
        return 4096;
      case -2:
        return 2048;
      case -1:
        return 1024;
      case 35:
        return 524288;
      case 42:
        return 262144;
      case 48:
        return 1;
      case 49:
        return 2;
      case 50:
        return 4;
      case 51:
        return 8;
      case 52:
        return 16;
      case 53:
        return 32;
      case 54:
        return 64;
      case 55:
        return 128;
      case 56:
        return 256;
      case 57:
        return 512;
      default:
        return 0;
    }
  }


  static String getString(int index) {
    int table = 0, id = index;
    if (stringBytes[table] == null || id < 0 || id >= stringOffsets[table].length) {
      System.out.println(new StringBuffer().append("ERROR: GetString(").append(table).append(", ").append(id).append(")")
          .toString());
      return "???";
    }
    // Each offset is the end of its string plus one terminator byte. With offsets {4, 9}, string 1
    // starts at 4 and has length 9 - 4 - 1 = 4.
    int start = id == 0 ? 0 : stringOffsets[table][id - 1] & 0xffff;
    int length;

    if ((length = (stringOffsets[table][id] & 0xffff) - start - 1) == 0)
      return "";
    return new String(stringBytes[table], start, length);
  }


  // Library layout: 2-byte entry count, 4-byte offsets, then the entry data.
  private static boolean openLibrary(String name, boolean cache) {
    closeLibrary();
    libName = name;
    try {
      InputStream inputStream = "a".getClass()
          .getResourceAsStream(new StringBuffer().append("/DITW").append(name).toString());
      // The entry count is two bytes, low byte first; for example, bytes 3 and 1 give 259.
      libOffsets = new int[libEntryCount = (libEntryCount = inputStream.read() & 255)
          + (inputStream.read() & 255) * 256];
      for (int i = 0; i < libEntryCount; i++) {
        libOffsets[i] = inputStream.read() & 255;
        libOffsets[i] += (inputStream.read() & 255) << 8;
        libOffsets[i] += (inputStream.read() & 255) << 16;
        libOffsets[i] += (inputStream.read() & 255) << 24;
      }
      if (cache) {
        libCache = new byte[libEntryCount][];
        DataInputStream in = new DataInputStream(inputStream);
        // The last offset only marks the end of the data, so it has no entry of its own. Entries
        // are read in file order, and empty entries stay null.
        for (int i = 0; i < libEntryCount - 1; i++) {
          int size;
          if ((size = libOffsets[i + 1] - libOffsets[i]) > 0) {
            libCache[i] = new byte[size];
            in.readFully(libCache[i]);
          }
        }
      }
      inputStream.close();
    } catch (Exception e) {
      ErrorLog.report(e, new StringBuffer().append("Lib_Open(").append(name).append(")").toString());
      return false;
    }
    return true;
  }


  private static void closeLibrary() {
    libName = null;
    libOffsets = null;
    libCache = null;
    libEntryCount = 0;
  }


  private static byte[] readLibEntry(int index, boolean flag) {
    // Valid indices run from 0 to libEntryCount - 2, because each size is the next offset minus
    // this one.
    if (index < 0 || index >= libEntryCount - 1)
      return null;
    int size;
    if ((size = libOffsets[index + 1] - libOffsets[index]) == 0)
      return null;
    if (libCache != null)
      return libCache[index];
    InputStream inputStream = null;
    byte[] data = null;
    try {
      inputStream = "a".getClass()
          .getResourceAsStream(new StringBuffer().append("/DITW").append(libName).toString());
      // Offsets count from the start of the entry data, so the header of 2 + libEntryCount * 4
      // bytes is skipped first. Without a cache, every call opens the resource again.
      DataInputStream in = new DataInputStream(inputStream);
      in.skipBytes(2 + libEntryCount * 4 + libOffsets[index]);
      data = new byte[size];
      in.readFully(data);
      inputStream.close();
    } catch (Exception e) {
      ErrorLog.report(e, new StringBuffer().append("Lib[").append(libName).append("]->GetData(").append(index)
          .append(", ").append(false).append(")").toString());
    }
    // This is null when the entry is out of range or empty, or when reading fails before the
    // buffer exists.
    return data;
  }


  private static void setFillColor(int color) {
    // The strip is refilled only when the colour changes.
    if (fillColor != color) {
      for (int i = 0; i < fillPixels.length; i++)
        fillPixels[i] = color;
      fillColor = color;
    }
  }


  private static void fillAreaTiled(Graphics graphics, int x, int y, int width, int height) {
    graphics.setClip(x, y, width, height);
    for (int row = y; row < y + height; row += 10)
      for (int col = x; col < x + width; col += 240)
        graphics.drawRGB(fillPixels, 0, 240, col, row, Math.min(240, x + width - col), Math.min(10, y + height - row), true);
    // The clip is reset to the full 240 by 320 screen, not to its value before the call.
    graphics.setClip(0, 0, 240, 320);
  }


  private static String formatCurrency(int value) {
    String result = "";
    String digits = new String(textBuffer, 0, writeNumberDigits(value, 10, -1));
    switch (language) {
      case 0:
        result = new StringBuffer().append("$").append(digits).toString();
        break;
      case 1:
        result = new StringBuffer().append(digits).append(" $").toString();
        break;
      case 2:
        result = new StringBuffer().append(digits).append(" $").toString();
        break;
      case 3:
        result = new StringBuffer().append(digits).append(" $").toString();
        break;
      case 4:
        result = new StringBuffer().append("$").append(digits).toString();
        break;
      case 5:
        result = new StringBuffer().append("$").append(digits).toString();
        break;
      case 6:
        result = new StringBuffer().append(digits).append(" $").toString();
        break;
      case 7:
        result = new StringBuffer().append(digits).append(" $").toString();
        break;
      default:
        break;
    }
    return result;
  }


  private static String getSeparator() {
    if (language == 2)
      return " :";
    return ":";
  }


  // Writes the digits of value into textBuffer with a separator every three digits; returns the length.
  private static int writeNumberDigits(int value, int width, int fill) {
    int groups = 0;
    int rest = value;
    int digitCount = 0;
    while (rest >= 1) {
      rest /= 10;
      digitCount++;
      // Each full group of three digits with more digits to its left adds one separator. For
      // example, 1234567 has 7 digits, 2 separators and length 9.
      if (digitCount % 3 == 0 && rest >= 1) {
        groups++;
      }
    }
    if (value == 0)
      digitCount = 1;
    // When the separator byte is 125, four-digit numbers for language 4 or 2 are written without
    // a separator.
    if (separatorChars[language] == 125)
      if (digitCount == 4)
        if (language == 4 || language == 2) {
          groups = 0;
        }
    int pos = groups;
    int left = digitCount;
    while (left != 0) {
      // The buffer is filled from the right, with pos shifting left by one each time a separator
      // is placed. 1234567 becomes 1, sep, 234, sep, 567.
      textBuffer[left - 1 + pos] = digitChars[value % 10];
      if ((digitCount - left + 1) % 3 == 0) {
        if (left > 1) {
          if (pos > 0) {
            pos--;
            textBuffer[left - 1 + pos] = separatorChars[language];
          }
        }
      }
      left--;
      value /= 10;
    }
    return digitCount + groups;
  }


    private static void setScreen(int mode) {
        System.gc();
        if (mode == 0) {
            photoDrawn = false;
            photoX = 1;
        }

        if (mode == 1) {
            photoDrawn = false;
            photoX = 1;
        }

        cameraActor.setFrame(0);
        clearActors();
        drawHeaderFlag = false;
        sprites[13].setPalette(1);
        pageCode = mode;
        textFinished = false;
        if (mode == 0) {
            // Two strings per babe. For example, selectedCity 2 reads 281 in mode 0 and 282 in mode
            // 1.
            currentText = getString(277 + (selectedCity << 1));
        } else if (mode == 1) {
            currentText = getString(277 + ((selectedCity << 1) + 1));
        } else if (mode == 2) {
            currentText = getString(167);
        } else if (mode == 4) {
            currentText = getString(168);
            heroIndex = 0;
            selectSprites(5);
            playSoundLooped(20, 1);
        } else if (mode == 5) {
            currentText = "";
        }

        scrollPosition = 0;
        scrollSpeedY = 0;
        int textLeft;
        int textTop;
        if (pageCode != 2 && pageCode != 4 && pageCode != 0 && pageCode != 1) {
            textLeft = offsetX;
            textTop = offsetY + 5;
        } else {
            textLeft = 0;
            textTop = 5;
        }
        if (heroIndex == 2) {
            textTop = 174;
        }

        int indent = textLeft - 5;

        scrollDeltaX = 0;
        // Fixed point with 8 fractional bits: 28160 is 110 px, -19456 is -76 px, and 1815 moves
        // the text about 7.1 px per call of handleInput.
        slideY = 28160;
        scrollSpeedY = 0;
        slideX = -19456;
        slideStep = 1815;
        byte[] textBytes = currentText.getBytes();
        mainFont.setLineSpacing(3);
        int charHeight = mainFont.glyphHeights[0] & 0xff;
        int lineStep = mainFont.getLineSpacing() + charHeight;
        // Seven line steps; used as the panel height when painting the background.
        dropCount = lineStep * 7;
        // Height for text is capped at 76 minus an 8 px margin. With textTop 5 this is 68, so a 14
        // px line step gives 68 / 14 + 2 = 6 full-width lines.
        int availableHeight = (320 - textTop > 78 ? 76 : 320 - textTop) - 8;
        pauseTimer = availableHeight / lineStep;
        pauseTimer += 2;
        // Must run before wrapText replaces Sprite.lineLengths, because the width table is
        // sized from the previous layout's array.
        pageLineWidths = new int[Sprite.lineBreaks.length];

        // The first lines of each six-line page use the full width, the rest are indented.
        for (int i = 0; i < Sprite.lineBreaks.length; i++) {
            if (i % 6 < pauseTimer) {
                pageLineWidths[i] = 209;
            } else {
                // For modes 0, 1, 2 and 4 textLeft is 0, so indent is -5 and these lines get 214
                // px instead of 209.
                pageLineWidths[i] = 209 - indent;
            }
        }

        Sprite.lineBreaks = mainFont.wrapText(currentText, pageLineWidths);
        currentPage = 0;
        // Six wrapped lines per page, rounded up. For example, 12 lines gives 12 / 6 + 1 = 3, then
        // 2. 13 lines gives 3. Zero lines gives 0 pages.
        pageCount = Sprite.lineBreaks[0] / 6 + 1;
        if (Sprite.lineBreaks[0] % 6 == 0) {
            --pageCount;
        }

        screenDirty = -1;
        backgroundDirty = -1;
        setMode(22);
    }


    private static void handleInput() {
        System.gc();
        // Reveals 1.5 characters per call, because the high bits of scrollPosition are the
        // character index.
        scrollPosition += 384;
        // Keys are only handled once levelPhase is above 11. Until then the text keeps sliding by
        // slideStep each call.
        if (levelPhase > 11) {
            if ((keysPressed & 0x8000) != 0 && !textFinished) {
                if (pageCode != 5) {
                    scrollPosition = 0;
                    currentPage = pageCount - 1;
                    textFinished = true;
                } else {
                    selectSprites(5);
                    dispatchCommand(58);
                    clearActors();
                    sprites[13].setPalette(0);
                }
            } else if ((keysPressed & 0x14020) != 0 && !textFinished || (keysPressed & 0x900) != 0 && !textFinished && pageCode != 5 && currentPage != pageCount - 1) {
                if (pageCode != 5) {
                    int pageLength;
                    if (pageCount == 1) {
                        pageLength = currentText.length();
                    } else if (Sprite.lineBreaks[0] < (currentPage + 1) * 6) {
                        // The entry at (page * 6 * 2) - 1 serves as the character offset where
                        // that page starts, the same value paintScreen uses as lineStart.
                        pageLength = currentText.length() - Sprite.lineBreaks[(currentPage * 6 << 1) - 1];
                    } else {
                        pageLength = Sprite.lineBreaks[((currentPage + 1) * 6 << 1) - 1] - (currentPage == 0 ? 0 : Sprite.lineBreaks[(currentPage * 6 << 1) - 1]);
                    }

                    // The first press finishes revealing the text. Only a press after the page is
                    // fully shown turns the page. Setting the position to the whole text length
                    // shows every character of the current page.
                    if (scrollPosition >> 8 < pageLength) {
                        scrollPosition = currentText.length() << 8;
                    } else {
                        scrollPosition = 0;
                        ++currentPage;
                        if (currentPage == pageCount && (keysPressed & 0x900) == 0) {
                            textFinished = true;
                        }
                    }
                } else {
                    textFinished = true;
                }

                backgroundDirty = -1;
            }
        } else {
            if (slideY > 28160) {
                slideY = 28160;
            }

            backgroundDirty = -1;
            slideX += slideStep;
        }

        if (textFinished) {
            sprites[13].setPalette(0);
            screenDirty = -1;
            backgroundDirty = -1;
            if (pageCode == 0) {
                // For example, selectedCity 2 gives 15.
                currentStage = (selectedCity << 3) - 1;
                System.gc();
                startStoryLevel();
            } else if (pageCode == 1) {
                scrollX = 1;
                keysPressed = 0;
                playState = 21;
                setMode(4);
            } else if (pageCode == 2) {
                menuDone = false;
                startGame();
            } else if (pageCode == 4) {
                stopSound();
                pauseFlag = false;
                pauseFlag = false;
                clearActors();

                // Terminates only if popState lowers stackDepth each time.
                while (stackDepth >= 0) {
                    popState();
                }
            } else if (pageCode == 5) {
                // Mode 5 is followed by the mode 0 text for the same babe.
                setScreen(0);
            }
        }

        removeDeadActors();
    }


    private static void paintScreen(Graphics graphics) {
        // The background and panel are rebuilt in the back buffer only when marked dirty. The
        // wrapped text is drawn straight onto the screen each paint, so it is never baked into the
        // back buffer.
        if (screenDirty != 0) {
            screenDirty = 0;
            sprites[1].drawFrame(bufferGraphics, 0, 0, 0, 0, 0, 0);
            backgroundDrawn = true;
            if (pageCode >= 0 && pageCode <= 4) {
                drawPanelBackground(bufferGraphics, 6, dropCount);
            } else if (pageCode == 5) {
                sprites[6].drawFrame(bufferGraphics, 4, 120, 160, 0, 0, 0);
                String entry = getString(143 + selectedCity);
                String name = entry.substring(0, entry.indexOf(','));
                String header = getString(333) + getSeparator();
                smallFont.drawString(bufferGraphics, header, 3, 3, 20);
                smallFont.measureString(header);
                titleFont.drawString(bufferGraphics, name, 3, 3 + Sprite.lineHeight + 2, 20);
                boundsBuffer = new int[4];
                boardSprites[2].getFrameBounds(boundsBuffer, 2, 0, 0, 0, 0, 0);
                // Bounds are in 8-bit fixed point. The shift turns them into pixels.
                int logoHeight = (boundsBuffer[3] - boundsBuffer[1] >> 8) + 8;
                String text1 = getString(294 + selectedCity * 3);
                // The first layout pass only measures. Sprite.lineLengths[0] then holds the
                // line count, and each section top adds lines * lineHeight + (lines - 1) * spacing
                // plus a gap. For example, 3 lines of height 10 with spacing 2 take 34 px.
                titleFont.wrapText(text1, 134);
                int text2Top = 10 + Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * titleFont.getLineSpacing();
                String text2 = getString(294 + selectedCity * 3 + 1);
                smallFont.wrapText(text2, 134);
                int text3Top = text2Top + (Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * smallFont.getLineSpacing() + 10);
                String text3 = getString(318);
                titleFont.wrapText(text3, 134);
                int text4Top = text3Top + (Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * titleFont.getLineSpacing());
                String text4 = getString(294 + selectedCity * 3 + 2);
                smallFont.wrapText(text4, 134);
                int text5Top = text4Top + (Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * smallFont.getLineSpacing() + 10);
                String text5 = getString(319);
                titleFont.wrapText(text5, 134);
                int gateTop = text5Top + (Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * titleFont.getLineSpacing() + 3);
                int[] gateBounds = new int[4];
                gateSprite.getFrameBounds(gateBounds, 0, 0, 0, 0, 0, 0);
                int gateHeight = gateBounds[3] - gateBounds[1] >> 8;
                int boxHeight = gateTop + (gateHeight + 10);
                // Centres the box vertically on y = 163 + logoHeight / 2.
                int boxTop = 163 + (logoHeight >> 1) - (boxHeight >> 1);
                Graphics panel = bufferGraphics;
                // Tinting must come before the border and text so they stay untinted on top of it.
                tintImageRegion(panel, backBuffer, 94, boxTop, 146, boxHeight);
                panel.setClip(94, boxTop, 146, boxHeight);
                panel.setColor(-1);
                panel.drawLine(94, boxTop, 240, boxTop);
                panel.drawLine(94, boxTop + boxHeight - 1, 240, boxTop + boxHeight - 1);
                panel.drawLine(94, boxTop, 94, boxTop + boxHeight);
                panel.drawLine(239, boxTop, 239, boxTop + boxHeight);
                // Restores the full 240x320 clip for the drawing that follows.
                panel.setClip(0, 0, 240, 320);
                // Layouts are taken again here because the measuring pass kept only the shared
                // line count in Sprite.lineLengths.
                short[] layout1 = titleFont.wrapText(text1, 134);
                titleFont.drawWrapped(bufferGraphics, text1, layout1, 102, boxTop + 10, 0, -1, 20);
                short[] layout2 = smallFont.wrapText(text2, 134);
                smallFont.drawWrapped(bufferGraphics, text2, layout2, 102, boxTop + text2Top, 0, -1, 20);
                short[] layout3 = titleFont.wrapText(text3, 134);
                titleFont.drawWrapped(bufferGraphics, text3, layout3, 102, boxTop + text3Top, 0, -1, 20);
                short[] layout4 = smallFont.wrapText(text4, 134);
                smallFont.drawWrapped(bufferGraphics, text4, layout4, 102, boxTop + text4Top, 0, -1, 20);
                short[] layout5 = titleFont.wrapText(text5, 134);
                titleFont.drawWrapped(bufferGraphics, text5, layout5, 102, boxTop + text5Top, 0, -1, 20);
                int gateLevel = Integer.parseInt(getString(320 + selectedCity));
                gateSprite.drawFrame(bufferGraphics, 0, 102, boxTop + gateTop, 0, 0, 0);

                for (int frame = 0; frame <= gateLevel; frame++) {
                    gateSprite.drawFrame(bufferGraphics, frame, 102, boxTop + gateTop, 0, 0, 0);
                }
            }

            Graphics target = bufferGraphics;
            if (pageCode == 5) {
                boardSprites[1].drawFrame(target, 0, slideY >> 8, 320, 0, 0, 0);
            } else if (pageCode == 0 || pageCode == 1 || pageCode == 2 || pageCode == 4) {
                sprites[2].drawFrame(target, 2, 240 - (slideY >> 8), 320, 0, 0, 0);
            }

            if (pageCode == 0) {
                System.out.println("m_imageHeight = " + 0);
                if (photoX < 0) {
                    photoX += 12;
                }

                if (!photoDrawn) {
                    System.out.println("m_babePhotoXoff = " + photoX + "; BABE_ROTATEDFOTO_Y - 16 = " + 159);
                    sprites[3].drawFrame(bufferGraphics, 9, photoX - 50, 109, 0, 0, 0);
                    sprites[4].drawFrame(bufferGraphics, 0, photoX, 159, 0, 0, 0);
                    boardSprites[1].drawFrame(bufferGraphics, 1, photoX, 159, 0, 0, 0);
                    sprites[4].drawFrame(bufferGraphics, 1, photoX - 14, 159, 0, 0, 0);
                    photoDrawn = true;
                }
            }

            if (pageCode == 1) {
                target = bufferGraphics;
                if (photoX < 0) {
                    photoX += 12;
                }

                sprites[5].drawFrame(target, 0, photoX + 155, 220, 0, 0, 0);
                sprites[5].drawFrame(target, loadedCity + 2, photoX + 155, 220, 0, 0, 0);
            }

            if (pageCode == 5) {
                paintSoftKeys(bufferGraphics, 58, 60);
                target = bufferGraphics;
                boardSprites[2].drawFrame(target, 2, 120, 46, 0, 0, 0);
            } else {
                paintSoftKeys(bufferGraphics, 61, 60);
            }
        }

        if (backgroundDirty != 0) {
            graphics.drawImage(backBuffer, 0, 0, 20);
        }

        if (pageCode != 5) {
            short lineStart = 0;
            if (currentPage != 0) {
                lineStart = Sprite.lineBreaks[(currentPage * 6 << 1) - 1];
            }

            mainFont.drawWrapped(graphics, currentText, Sprite.lineBreaks, 18, (slideX >> 8) + 6, currentPage * 6, pauseTimer, 20, lineStart + (scrollPosition >> 8));
            int charHeight = mainFont.glyphHeights[0] & 0xff;
            int lineStep = mainFont.getLineSpacing() + charHeight;
            // The rows of a page below the first pauseTimer rows are drawn shifted by scrollDeltaX
            // and pushed down by pauseTimer line steps. They share the reveal limit with the first
            // block.
            mainFont.drawWrapped(graphics, currentText, Sprite.lineBreaks, 18 + scrollDeltaX, (slideX >> 8) + 6 + lineStep * pauseTimer, currentPage * 6 + pauseTimer, 6 - pauseTimer, 20, lineStart + (scrollPosition >> 8));
            int arrowX = 216;
            if (pageCode == 0 || pageCode == 1 || pageCode == 2 || pageCode == 4) {
                arrowX = 24;
            }

            if (currentPage < pageCount - 1) {
                sprites[11].drawAnimationFrame(graphics, 3, frameCounter % 4, arrowX, 124, 0, 0, 0);
            }
        }

    }


    /**
     * Redraws a region of {@code image} as its brightness masked by a tint colour.
     */
    private static void tintImageRegion(Graphics graphics, Image image, int x, int y, int width, int height) {
        // The buffer is reused and only grows. The loop below also converts any leftover tail, but
        // drawRGB reads only width * height entries.
        if (regionPixels == null || regionPixels.length < width * height) {
            regionPixels = new int[width * height];
        }

        // A region outside the image draws nothing.
        if (x < 0 || x + width > image.getWidth() || y < 0 || y + height > image.getHeight()) {
            System.out.println("WARNING FX_PaintSubExposeRegion specified region out of image size");
            return;
        }

        image.getRGB(regionPixels, 0, width, x, y, width, height);
        int tintColor = tintColors[5];
        int tintLevel = tintSizes[5];
        // Some states force level 60 with the default colour. The listed story and menu states use
        // the hero's colour and level instead.
        if (gameState == 1 || gameState == 2 && (currentMenu == mainMenu || currentMenu == ingameMenu)) {
            tintLevel = 60;
        } else if (gameState == 22 && pageCode != 2 && pageCode != 4 || gameState == 5 || gameState == 4 || gameState == 18 || gameState == 4 && (playState == 8 || playState == 36) || gameState == 4 && playState == 21 || gameState == 19) {
            tintColor = tintColors[heroIndex];
            tintLevel = tintSizes[heroIndex];
        }

        // Equals tintLevel / 10 rounded down. For example, 60 gives 6, so white (765) gives 127. A
        // tintLevel below 10 gives 0 and the division throws ArithmeticException.
        int divisor = (tintLevel << 8) / 10 >> 8;
        int redMask = tintColor & 0xff0000;
        int greenMask = tintColor & 0xff00;
        int blueMask = tintColor & 0xff;

        for (int i = 0; i < regionPixels.length; ++i) {
            int pixel = regionPixels[i] & 0xffffff;
            int red = pixel & 0xff0000;
            int green = pixel & 0xff00;
            int blue = pixel & 0xff;
            regionPixels[i] = 0;
            int brightness = ((red >> 16) + (green >> 8) + blue) / divisor;
            boolean written = false;
            if (redMask != 0) {
                // Each tint channel acts as a bit mask on the brightness, so 0xFF passes it whole.
                // Brightness above 255 keeps only its low 8 bits. For example, 382 becomes 126.
                regionPixels[i] = brightness << 16 & redMask;
                written = true;
            }

            if (greenMask != 0) {
                if (!written) {
                    regionPixels[i] = brightness << 8 & greenMask;
                } else {
                    regionPixels[i] |= brightness << 8 & greenMask;
                }

                written = true;
            }

            if (blueMask != 0) {
                if (!written) {
                    regionPixels[i] = brightness & blueMask;
                } else {
                    regionPixels[i] |= brightness & blueMask;
                }
            }
        }

        // The computed pixels have alpha 0, so processAlpha must be false for them to draw opaque.
        graphics.drawRGB(regionPixels, 0, width, x, y, width, height, false);
    }
}
