package DITW;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import jukebox.Game;

/**
 * One canvas driven by its own thread. run() loops update, repaint and a 75 ms sleep until
 * quitting is set, then frees resources and destroys the MIDlet. All state is static.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] stepOffsets = {15, 31, 48, 64, 80};
    private static int[] rowOffsets;
    private static int[] cellOffsets;
    private static byte[] byteBuffer;
    private static boolean[] stageFlags;
    private static boolean[] modeUnlocked;
    private static int[] colHeights;
    private static int pauseTimer;
    private static boolean paused;
    private static int autoPauseTimer;
    private static boolean quitting;
    private static boolean canDraw;
    private static Image backBuffer;
    private static Graphics screenGraphics;
    private static int frameCounter;
    private static int levelPhase;
    private static int gameState;
    private static int[] mainMenuItems;
    private static int[] animFrames;
    private static int[] pauseMenuItems;
    private static int[] cellOriginX;
    private static int[] cellOriginY;
    private static int[] cellAges;
    private static int[] cellOffsets2;
    private static int[] cellIndices;
    private static int[] cellStates;
    private static int[] cellTimers;
    private static int[] cellTypes2;
    private static int[] menuBack;
    private static int[] currentRoute;
    private static byte[] levelData2;
    private static byte menuIndex;
    private static int[] levelDataIds;
    private static int[][] levelData;
    private static int[] levelDataSizes;
    private static int currentSlot;
    private static int bottomOverlayFrame;
    private static int bottomOverlayPeriod;
    private static int bonus;
    private static int captionSprite;
    private static int bottomBorderSprite;
    private static int bottomSprite;
    private static int hitCount;
    private static int levelRows;
    private static boolean backgroundDrawn;
    private static boolean[] spriteCached;
    private static short activeBlock;
    private static Animation loadingAnim;
    private static Animation[] splashAnims;
    private static Animation cameraActor;
    private static int difficulty;
    private static int loadingProgress;
    private static int currentIndex;
    private static int stageLoadStep;
    private static boolean musicOn;
    private static boolean soundOn;
    private static byte volumeLevel;
    private static int boardHeightCache;
    private static Image fontImage;
    private static String pendingRequest;
    private static int soundMode;
    private static int scrollX;
    private static int bottomY;
    private static int bottomBorderY;
    private static int cursorY;
    private static int pauseCount;
    private static int fieldX;
    private static int fieldY;
    private static int totalScore;
    private static int freePlayScore;
    private static int speedX;
    private static int levelIndex;
    private static boolean campaignMode;
    private static int heroIndex;
    private static int babeIndex;
    private static int animCounter;
    private static int dragDeltaY;
    private static int exitCounter;
    private static int padX;
    private static int animFrame;
    private static int animStep;
    private static boolean endFlag;
    private static int[] columnX;
    private static int[] rowY;
    private static int boardCols;
    private static int boardRows;
    private static int[] cellTypes;
    private static int[] boardBackup;
    private static int[] matchMask;
    private static int[] matchAccum;
    private static byte[] blockedCells;
    private static byte[] cellHighlight;
    private static int[] cellDrawnType;
    private static int[] cellStartX;
    private static int[] cellStartY;
    private static int[] cellX;
    private static int[] cellY;
    private static int cursorCol;
    private static int cursorRow;
    private static int pickedType;
    private static int tableSize;
    private static byte[] packedData;
    private static int[] tableA;
    private static int[] tableB;
    private static int boardX;
    private static int boardY;
    private static int spawnTypeCount;
    private static int playState;
    private static int returnState;
    private static int stateTimer;
    private static int moveDirection;
    private static int gameMode;
    private static int pickedPiece;
    private static int selectedCell;
    private static int targetCell;
    private static int comboPoints;
    private static int comboLength;
    private static int comboIndex;
    private static int levelIndex2;
    private static int moveCount;
    static int levelScore;
    static boolean needsRedraw;
    private static int chainCount;
    private static int comboCount;
    private static int matchCount;
    private static boolean levelComplete;
    private static int[] hintFlags;
    private static boolean boardStable;
    private static int possibleMoves;
    private static int hintTimer;
    private static int hintCellA;
    private static int hintCellB;
    private static boolean hintHorizontal;
    private static int hintsLeft;
    private static int tickCounter;
    private static int speedTicks;
    private static int speedInterval;
    private static int timeLeft;
    private static boolean timeAttack;
    private static int playTicks;
    private static Animation[] fallingAnims;
    private static Animation[] overlayAnims;
    private static int blinkType;
    private static int blinkReplacement;
    private static int layoutFrame;
    private static boolean viewHeld;
    private static int inputLock;
    private static int barValue;
    private static int barTarget;
    private static byte[] dialogData;
    private static int speedBaseTime;
    private static int[] spawnTypes;
    private static byte[] unlockFlags;
    private static int unlockIndex;
    private static boolean lastSwapInvalid;
    private static int comboTotal;
    private static int[] modeCounts;
    private static int animCounterA;
    private static int animCounterB;
    private static int animCounterD;
    private static int animCounterC;
    private static int[] extraTiles;
    private static int elapsedSeconds;
    private static int bestScore;
    private static int placeCalls;
    private static int invalidSwaps;
    private static int recycleCount;
    private static int maxCombo;
    private static int bestCombo;
    private static int peakSelected;
    private static int cellHits;
    private static int savedTimeLeft;
    private static int fourCount;
    private static int fiveCount;
    private static int[][] savedBoards;
    private static int[][] savedStats;
    private static int snapshotCount;
    private static int snapshotIndex;
    private static boolean snapshotPending;
    private static int messageMode;
    private static int overlayPhase;
    private static int slideInType;
    private static int slideOutType;
    private static boolean overlayModal;
    private static int iconIndex;
    private static int overlayTicks;
    private static String currentMessage;
    private static String[] messagePages;
    private static int pageIndex;
    private static int pageTimer;
    private static int pageDelay;
    private static int targetScale;
    private static int overlayScale;
    private static int overlayOffsetX;
    private static int targetOffsetY;
    private static int overlayOffsetY;
    private static int messageTimer;
    private static short[] pageLineBreaks;
    private static int flagsA;
    private static int flagsB;
    private static int[] pendingTutorials;
    private static int[] pendingTutorialIcons;
    private static int pendingTutorialCount;
    private static Sprite[] extraSprites;
    private static boolean soundEnabled;
    private static int keyDelay;
    private static int keysHeld;
    private static int keysPressed;
    private static int keysPrevious;
    private static int keysDown;
    private static int keysReleased;
    private static int historyHead;
    private static int historyCount;
    private static byte[][] stringBytes;
    private static short[][] stringOffsets;
    private static int[] levelSizes;
    private static int[] fillPixels;
    private static short[] sineTable;
    private static int backgroundDirty;
    private static int dirtyFlagB;
    private static Sprite smallFont;
    private static Sprite mainFont;
    private static Sprite bigFont;
    private static Sprite titleFont;
    private static Sprite fontMedium;
    private static Sprite[] sprites;
    private static Sprite doorSprite;
    private static Sprite loadingSprite;
    private static Sprite[] splashSprites;
    private static Sprite gateSprite;

    public final void run() {
        // When soundMode is 0 the level comes from Game.volume, otherwise from Game.readVolume().
        volumeLevel = 0 == soundMode ? Game.volume : 0 == 0 ? (byte) Game.readVolume() : (byte) -1;
        setMode(0);
        while (!quitting) {
            System.currentTimeMillis();
            Thread.yield();
            // While paused the loop only yields: no update, no repaint, and key events are not
            // folded.
            if (!paused) {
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
                if (pendingRequest != null) {
                    Game.stopPlayback();
                    pendingRequest = null;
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
            for (int i = 0; i < titleFont.moduleCount; i++) {
                titleFont.freeModule(i);
            }
            for (int i = 0; i < mainFont.moduleCount; i++) {
                mainFont.freeModule(i);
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
            if (extraSprites != null) {
                extraSprites[2] = null;
            }
            backBuffer = null;
            fontImage = null;
            doorSprite = null;
            loadingSprite = null;
            screenGraphics = null;
            // The level cache is reset to 8 empty slots, and currentSlot -1 means none is loaded.
            levelDataIds = new int[8];
            levelData = new int[8][];
            levelDataSizes = new int[8];
            currentSlot = -1;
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
        // initMenu and driven by handleInput2.
        if (hasTarget() && gameState != 2 && gameState != 5) {
            overlayTicks++;
            // Phase 1 slides in, phase 2 holds the message, and phase 3 slides out and calls
            // finishSlide. overlayTicks restarts at 0 on each change, so a value of 1 means the
            // first frame of a phase.
            overlay: switch (overlayPhase) {
                case 1:
                    if (overlayTicks == 1) {
                        resetSlide();
                        resetSlideOffsets();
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
                    finishSlide();
                    break;
                default:
                    break;
            }
            // A modal overlay freezes play. Only actors and, in gameState 4, tickBoard advance;
            // levelPhase, playState and the clock stay put until the overlay closes.
            if (overlayModal) {
                updateActors();
                if (gameState == 4) {
                    tickBoard();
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
                        allocateBoard(levelSizes[5]);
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
                        splashSprites[0].buildModule(0, 0, -1, -1);
                        splashSprites[0].finishBuild();
                        splashSprites[1] = new Sprite();
                        splashSprites[1].load(readLibEntry(1, false), 0);
                        splashSprites[1].buildModule(0, 0, -1, -1);
                        splashSprites[1].finishBuild();
                        break state;
                    case 2:
                        splashAnims[0] = new Animation(splashSprites[0], 120, 160, null);
                        splashAnims[1] = new Animation(splashSprites[1], 120, 160, null);
                        splashAnims[0].setAnimation(0);
                        splashAnims[1].setAnimation(0);
                        closeLibrary();
                        openLibrary("/d12", true);
                        (loadingSprite = new Sprite()).load(readLibEntry(3, false), 0);
                        for (int i = 0; i < loadingSprite.moduleCount; i++) {
                            loadingSprite.buildModule(i, 0, -1, -1);
                        }
                        loadingSprite.finishBuild();
                        (loadingAnim = new Animation(loadingSprite, 120, 160, null)).setAnimation(1);
                        closeLibrary();
                        break state;
                    case 3:
                        (screenGraphics = (backBuffer = Image.createImage(240, 320)).getGraphics()).setClip(0, 0, 240, 320);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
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
                        smallFont.buildCache(0);
                        break state;
                    case 8:
                        (mainFont = new Sprite()).load(readLibEntry(1, false), 0);
                        for (int i = 0; i < mainFont.moduleCount; i++) {
                            mainFont.buildModule(i, 0, 58, -1);
                        }
                        mainFont.buildCache(0);
                        break state;
                    case 9:
                        // bigFont is the same object as mainFont, so anything set on one applies
                        // to both.
                        bigFont = mainFont;
                        break state;
                    case 10:
                        (titleFont = new Sprite()).load(readLibEntry(3, false), 0);
                        titleFont.buildCache(0);
                        (fontMedium = new Sprite()).load(readLibEntry(4, false), 0);
                        fontMedium.buildCache(0);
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
                        int countA = 0;
                        for (int offset = 0; offset < packedData.length; offset += 4) {
                            tableA[countA++] = readIntLE(packedData, offset);
                        }
                        packedData = readLibEntry(8, false);
                        tableB = new int[tableSize];
                        int countB = 0;
                        for (int offset = 0; offset < packedData.length; offset += 4) {
                            tableB[countB++] = readIntLE(packedData, offset);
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
                        sprites[12].buildModule(0, 0, -1, -1);
                        sprites[12].finishBuild();
                        break state;
                    case 18:
                        sprites[13] = new Sprite();
                        sprites[13].load(readLibEntry(13, false), 0);
                        sprites[13].buildModule(0, 0, -1, -1);
                        sprites[13].buildModule(1, 0, -1, -1);
                        sprites[13].finishBuild();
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
                        showBonus(5);
                        sprites[8] = new Sprite();
                        sprites[8].load(readLibEntry(8, false), 0);
                        sprites[8].buildModule(0, 0, -1, -1);
                        sprites[8].finishBuild();
                        sprites[9] = new Sprite();
                        sprites[9].loadPalettes(readLibEntry(9, false), 0, readLibEntry(10, false), 0, 2);
                        sprites[9].loadPalette(readLibEntry(9, false), 0, readLibEntry(10, false), 0, 0, 0, 0, 2);
                        sprites[9].loadPalette(readLibEntry(9, false), 0, readLibEntry(10, false), 0, 1, 0, 1, 2);
                        sprites[9].loadPalette(readLibEntry(9, false), 0, readLibEntry(10, false), 0, 2, 0, 2, 2);
                        sprites[9].buildCache(0);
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
                            soundEnabled = Game.soundSupported;
                            setMode(1);
                            // getString needs the string table built just above. If string 331 is
                            // not an integer, parseInt throws NumberFormatException out of
                            // update().
                            difficulty = Integer.parseInt(getString(331));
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
                        sprites[0].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                        backgroundDrawn = true;
                        tintImageRegion(screenGraphics, backBuffer, 0, 298, 240, 16);
                        mainFont.drawString(screenGraphics, getString(226), 120, 300, 17);
                        break state;
                    case 1:
                        // getAppProperty returns null when the property is not defined.
                        appPropertyValue = ((MIDlet) GloftDITW.midlet).getAppProperty(appPropertyKey);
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
                        // skipped, and spriteCached decides whether modules are built up front.
                        if (currentIndex < 21) {
                            if (sprites[currentIndex] == null && currentIndex != 2 && currentIndex != 3
                                    && currentIndex != 4 && currentIndex != 5 && currentIndex != 7) {
                                sprites[currentIndex] = new Sprite();
                                sprites[currentIndex].load(readLibEntry(currentIndex, false), 0);
                                if (spriteCached[currentIndex]) {
                                    for (int i = 0; i < sprites[currentIndex].moduleCount; i++) {
                                        sprites[currentIndex].buildModule(i, 0, -1, -1);
                                    }
                                    sprites[currentIndex].finishBuild();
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
                                if (spriteCached[currentIndex]) {
                                    for (int i = 0; i < sprites[currentIndex].moduleCount; i++) {
                                        sprites[currentIndex].buildModule(i, 0, -1, -1);
                                    }
                                    sprites[currentIndex].finishBuild();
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
                                if (spriteCached[currentIndex]) {
                                    for (int i = 0; i < sprites[currentIndex].moduleCount; i++) {
                                        if (currentIndex != 28 || i == 0) {
                                            sprites[currentIndex].buildModule(i, 0, -1, -1);
                                        }
                                    }
                                    sprites[currentIndex].finishBuild();
                                }
                            }
                            currentIndex++;
                            levelPhase--;
                            break state;
                        }
                        closeLibrary();
                        stageLoadStep = 0;
                        musicOn = false;
                        soundOn = false;
                        break state;
                    case 5:
                        // Calls loadStage once per frame until stageLoadStep passes 3. The
                        // decrement and increment leave levelPhase at 5, so the next frame moves
                        // on to step 6.
                        loadStage();
                        levelPhase--;
                        if (stageLoadStep > 3) {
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
                            for (int i = 0; i < doorSprite.moduleCount; i++) {
                                doorSprite.buildModule(i, 0, -1, -1);
                            }
                            doorSprite.finishBuild();
                        }
                        currentIndex = 6;
                        break state;
                    case 7:
                    case 8:
                        break state;
                    case 9:
                        if (loadingSprite == null) {
                            (loadingSprite = new Sprite()).load(readLibEntry(3, false), 0);
                            for (int i = 0; i < loadingSprite.moduleCount; i++) {
                                loadingSprite.buildModule(i, 0, -1, -1);
                            }
                            loadingSprite.finishBuild();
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
                                fallingAnims[1] = new Animation(sprites[14], randomInt(240), -20, null);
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
                        initMenu(mainMenuItems, 1);
                        setMode(2);
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                handleInput2();
                return;
            case 4:
                if (hintTimer > 0) {
                    hintTimer--;
                }
                updateActors();
                tickBoard();
                // autoPauseTimer counts down while non-negative and pauses exactly when it reaches
                // 0. A value of 3 pauses on the third frame, after which it sits at -1.
                if (autoPauseTimer >= 0) {
                    autoPauseTimer--;
                }
                if ((keysHeld & 0x10000) != 0 || autoPauseTimer == 0) {
                    boolean pausedNow;
                    // When pausing is refused during an overlay, every cellDrawnType is reset to
                    // -1.
                    if (!canPause()) {
                        if (hasTarget()) {
                            for (int i = 0; i < 49; i++) {
                                cellDrawnType[i] = -1;
                            }
                        }
                        pausedNow = false;
                    } else {
                        stopSound();
                        // items 33 and 34 are greyed out (bit 0x20000) depending on mode
                        for (int i = 1; i <= pauseMenuItems.length - 3; i++) {
                            int item;
                            // Index 0 and the last two entries are never touched. Item ids are
                            // compared with bits 0x10000 and 0x20000 masked off.
                            if ((item = pauseMenuItems[i] & ~0x30000) == 33) {
                                if (!modeUnlocked[gameMode]) {
                                    pauseMenuItems[i] |= 0x20000;
                                } else {
                                    pauseMenuItems[i] &= ~0x20000;
                                }
                            }
                            if (item == 34) {
                                if (campaignMode) {
                                    pauseMenuItems[i] |= 0x20000;
                                } else {
                                    pauseMenuItems[i] &= ~0x20000;
                                }
                            }
                        }
                        stopSound();
                        prepareMenu();
                        initMenu(pauseMenuItems, 1);
                        setMode(5);
                        // The pause screen is drawn into the back buffer and dimmed once, on the
                        // frame the pause begins.
                        drawPauseBackground(screenGraphics);
                        drawMenu(screenGraphics);
                        dimRegion(screenGraphics, 0, 0, 240, 320);
                        pausedNow = true;
                    }
                    // Pausing returns before any playState work or clock tick.
                    if (pausedNow) {
                        return;
                    }
                }
                // Queued tutorials are shown only while matches resolve (state 2 or 4), last
                // queued first. The queue must hold only 4, 8, 16 and 32; any other value leaves
                // the pages null and asks for string -1. The value is also ORed into flagsA and
                // flagsB.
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
                    setMessageLayout(2);
                    messageTimer = 6;
                    iconIndex = pendingTutorialIcons[pendingTutorialCount];
                    messagePages = pages;
                    pageIndex = 0;
                    setMessageTitle(getString(titleId));
                    startMessage();
                    flagsA |= pendingTutorials[pendingTutorialCount];
                    flagsB |= pendingTutorials[pendingTutorialCount];
                    beginOverlay(5, 5);
                    // This break leaves the whole gameState switch, so playState handling and the
                    // clock skip the frame the tutorial opens.
                    break;
                }
                switch (playState) {
                    case 0: {
                        selectedCell = -1;
                        // In mode 4 each move marks a snapshot, written to slot snapshotCount + 1,
                        // so the first lands in slot 1. A savedStats row takes 26 values: 14
                        // counters, then extraTiles at 14–19 and modeCounts at 20–25. A
                        // savedBoards row takes the 49 cell types.
                        if (snapshotPending) {
                            snapshotCount++;
                            for (int i = 0; i < 49; i++) {
                                savedBoards[snapshotCount][i] = cellTypes[i];
                            }
                            savedStats[snapshotCount][0] = bestScore;
                            savedStats[snapshotCount][1] = maxCombo;
                            savedStats[snapshotCount][2] = bestCombo;
                            savedStats[snapshotCount][3] = placeCalls;
                            savedStats[snapshotCount][4] = invalidSwaps;
                            savedStats[snapshotCount][5] = peakSelected;
                            savedStats[snapshotCount][6] = savedTimeLeft;
                            savedStats[snapshotCount][7] = fourCount;
                            savedStats[snapshotCount][8] = fiveCount;
                            savedStats[snapshotCount][9] = animCounterA;
                            savedStats[snapshotCount][10] = cellHits;
                            savedStats[snapshotCount][11] = animCounterB;
                            savedStats[snapshotCount][12] = animCounterD;
                            savedStats[snapshotCount][13] = animCounterC;
                            for (int i = 0; i < 6; i++) {
                                savedStats[snapshotCount][i + 14] = extraTiles[i];
                                savedStats[snapshotCount][i + 20] = modeCounts[i];
                            }
                            snapshotIndex = snapshotCount;
                            snapshotPending = false;
                            redrawBoard(screenGraphics);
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
                                startEffect(3, 300, 14, 13);
                                unlockFlags[unlockIndex] = 1;
                                barValue = 1000;
                                barTarget = 1000;
                            }
                        }
                        if (levelComplete) {
                            stateTimer = 0;
                            hintTimer = 0;
                            setState(6);
                            startEffect(3, 300, 14, 13);
                            if (gameMode == 4) {
                                redrawBoard(screenGraphics);
                            }
                            break;
                        }
                        // Holding bit 0x80000 suspends input and key history. Any change of that
                        // key resets every cellDrawnType to -1.
                        boolean held = (keysHeld & 0x80000) != 0;
                        if (viewHeld != held) {
                            viewHeld = held;
                            for (int i = 0; i < 49; i++) {
                                cellDrawnType[i] = -1;
                            }
                        }
                        if (viewHeld) {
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
                            cellHits = 0;
                            pickedPiece = cellTypes[cell];
                            selectedCell = cell;
                            cellDrawnType[cell] = -1;
                            if (pickedPiece == 21) {
                                // The new type cycles through spawnTypes every 4 frames, so it
                                // depends on the frame of the key press. With frameCounter 13 and
                                // 5 spawn types it takes spawnTypes[3]. spawnTypeCount must be
                                // above 0.
                                pickedType = spawnTypes[(frameCounter - 1) / 4 % spawnTypeCount];
                                cellTypes[cell] = pickedType;
                                for (int i = 0; i < 49; i++) {
                                    cellHighlight[i] = 0;
                                }
                                cellHighlight[cell] = 127;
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
                            boolean selectable;
                            // The single & evaluates isSelectable even for type 25. A cell is
                            // picked up only when it is selectable and not 25.
                            if (selectable = isSelectable(pickedPiece) & pickedPiece != 25) {
                                addActor(new Animation(1, new int[]{1}, sprites[13], boardX + cellX[cell] + 10, boardY + cellY[cell] + 10));
                                stateTimer = 0;
                                playState = 1;
                                break;
                            }
                        }
                        if (!boardStable) {
                            updateCursor();
                        }
                        // Mode 4 never ends for lack of moves. Other modes move to state 17 with a
                        // timed message of 28 frames per page.
                        if (gameMode != 4 && boardStable && possibleMoves == 0 && !levelComplete) {
                            setState(17);
                            stateTimer = 0;
                            setMessageLayout(3);
                            currentMessage = getString(66);
                            setMessageTitle(getString(77));
                            startMessage();
                            pageTimer = 28;
                            pageDelay = 28;
                            setMessageMode(0);
                            beginOverlay(5, 5);
                            break;
                        }
                        // Hints are considered after more than 150 frames here, roughly 11 seconds
                        // at the pace set by run(). They appear only when the board is stable,
                        // moves remain and hintsLeft is non-zero, and never in mode 4.
                        if (++stateTimer > 150) {
                            stateTimer = 0;
                            if (gameMode != 4 && boardStable && possibleMoves > 0 && hintsLeft != 0) {
                                // pick a random cell and direction that has a valid move and show it as a hint
                                int startCell = randomInt(49);
                                // Random start cell and direction spread hints over the board.
                                // Setting k and i past their limits stops both loops at the first
                                // hit.
                                for (int i = 0; i < 49; i++) {
                                    int cell = (startCell + i) % 49;
                                    int startDir = randomInt(4);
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
                        advanceSelection();
                        break;
                    }
                    case 1: {
                        historyHead = 0;
                        historyCount = 0;
                        if (!boardStable) {
                            updateCursor();
                        }
                        stepCellsEased(2);
                        // Pressing select again drops the piece: its cell snaps back to its grid
                        // position and play returns to state 0.
                        if ((keysPressed & 0x4020) != 0) {
                            int cell = cursorCol + cursorRow * 7;
                            cellX[cell] = columnX[cursorCol];
                            cellY[cell] = rowY[cursorRow];
                            stateTimer = 0;
                            playState = 0;
                            break;
                        }
                        // The selection marker is spawned again every 20 frames while a piece is
                        // held.
                        if (++stateTimer == 20) {
                            stateTimer = 0;
                            int cell = cursorCol + cursorRow * 7;
                            addActor(new Animation(1, new int[]{1}, sprites[13], boardX + cellX[cell] + 10, boardY + cellY[cell] + 10));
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
                            needsRedraw = true;
                            int cell = cursorCol + cursorRow * 7;
                            cellX[cell] = columnX[cursorCol];
                            cellY[cell] = rowY[cursorRow];
                            targetCell = selectedCell;
                            switch (moveDirection) {
                                case 1:
                                    if (cursorCol > 0) {
                                        targetCell--;
                                    }
                                    break;
                                case 2:
                                    if (cursorCol < boardCols - 1) {
                                        targetCell++;
                                    }
                                    break;
                                case 3:
                                    if (cursorRow > 0) {
                                        targetCell -= 7;
                                    }
                                    break;
                                case 4:
                                    if (cursorRow < boardRows - 1) {
                                        targetCell += 7;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // A target of type 26 refuses the move without leaving state 1.
                            if (cellTypes[targetCell] == 26) {
                                break;
                            }
                            boolean mismatched = false;
                            // A type with bit 0x80 set may only swap with a plain type below 6
                            // equal to its own type minus 128, and the same holds with the roles
                            // reversed. For example, 131 may swap with 3 but not with 2. Unflagged
                            // types of 6 or more, and other flagged types, never count as a
                            // mismatch.
                            if ((pickedPiece & 0x80) != 0 && cellTypes[targetCell] < 6 && cellTypes[targetCell] != pickedPiece - 128) {
                                mismatched = true;
                            }
                            if ((cellTypes[targetCell] & 0x80) != 0 && pickedPiece < 6 && pickedPiece != cellTypes[targetCell] - 128) {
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
                                if (moveCell(moveDirection, cursorCol, cursorRow, false) && !(matched = isMatchingTile(cursorCol, cursorRow))) {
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
                                    matched = isMatchingTile(col, row);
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
                                    cellStartX[cell] = cellX[cell];
                                    cellStartY[cell] = cellY[cell];
                                    moveCell(moveDirection, cursorCol, cursorRow, true);
                                    chainCount = 0;
                                    // stateTimer starts at 1, so the first-frame block of case 4
                                    // (clearSelectionAndMark and sound 9) does not run after a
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
                        advanceSelection();
                        break;
                    }
                    case 2:
                        updateMatches();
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
                                // isMatchingTile leaves its result in matchMask, comboPoints and
                                // comboLength, which are folded into the totals here.
                                if (matchAccum[cell] == 0 && isMatchingTile(col, row)) {
                                    comboCount += comboPoints;
                                    matchCount += comboLength;
                                    for (int i = 0; i < 49; i++) {
                                        matchAccum[i] += matchMask[i];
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
                                matchMask[i] = matchAccum[i];
                            }
                            if (animCounterC < chainCount) {
                                animCounterC = chainCount;
                            }
                            if (bestCombo < chainCount) {
                                bestCombo = chainCount;
                            }
                            chainCount++;
                            stateTimer = 0;
                            comboTotal = 0;
                            playState = 2;
                            updateMatches();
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
                            clearSelectionAndMark();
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
                            selectedCell = -1;
                        }
                        if (stateTimer == 1) {
                            playSound(10);
                        }
                        // On the first frame only, campaign play adds levelScore to totalScore and
                        // saves, while free play adds it to freePlayScore.
                        if (stateTimer == 1 && levelComplete && campaignMode) {
                            totalScore += levelScore;
                            saveProgress();
                            endFlag = checkEmptyBoard();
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
                                    clearCell(first);
                                    clearCell(last);
                                    refillCell(first);
                                    refillCell(last);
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
                                    cellDrawnType[trailFirst] = -1;
                                    cellDrawnType[trailLast] = -1;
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
                        updateDrop();
                        break state;
                    case 8:
                        advanceAnim();
                        break;
                    case 10:
                        waitFall();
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
                        updateInvalidSwap();
                        break;
                    case 15:
                        // After 10 frames the cached level slot is dropped and the main menu is
                        // shown.
                        if (++stateTimer == 10) {
                            currentSlot = -1;
                            levelPhase = 0;
                            setMode(2);
                            showMenu(mainMenuItems);
                        }
                        break state;
                    case 16:
                        updateShuffle();
                        break state;
                    case 17:
                        checkWin();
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
                            if (levelIndex2 <= 4) {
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
                            dirtyFlagB = -1;
                        }
                        break state;
                    case 21:
                        updateSpecialState();
                        break state;
                    case 35:
                        rollOver();
                        break;
                    case 36:
                        advanceAnim();
                        break;
                    case 45:
                        handleLoss();
                        break;
                    case 46:
                        handleWin();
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
                                redrawBoard(screenGraphics);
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
                updateEffects();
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
                        // The first minute after speedBaseTime drains one unit of timeLeft every
                        // 12 frames, the second minute every 11, and from 660 seconds on every
                        // frame. speedInterval is recomputed only when a unit is taken.
                        if ((speedInterval = 12 - (elapsedSeconds - speedBaseTime) / 60) < 1) {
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
                handleInput2();
                return;
            case 7:
                updateLevelSelect();
                return;
            case 12:
                updateInfoScreen();
                return;
            case 15:
                updateHighScores();
                return;
            case 16:
                updateAbout();
                return;
            case 18:
                updateConfirm();
                return;
            case 19:
                updateInfoScreen();
                return;
            case 21:
                updateLoading();
                break;
            case 22:
                updateSoundPrompt();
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
}
