package DITW;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[] stepOffsets = {15, 31, 48, 64, 80};
    private static int[] offsetTable;
    private static int[] sizeTable;
    private static int countdown;
    private static Image backBuffer;
    private static Graphics screenGraphics;
    private static int[] frameTable;
    private static int[] posTableX;
    private static int[] posTableY;
    private static int[] speedTable;
    private static int[] delayTable;
    private static int[] flagTable;
    private static int[] menuBack;
    private static int routeIndex;
    private static byte modeFlag;
    private static int labelHeight;
    private static Animation activeAnimation;
    private static Sprite iconSprite;
    private static int pauseCount;
    private static int selectedIndex;
    private static int unlockedMask;
    private static int scrollX;
    /** Y offset of the info box above the board */
    private static int boxGapY;
    private static int cursorY;
    private static int levelIndex2;
    private static int currentItem;
    private static int fieldX;
    private static int itemId;
    private static int fieldY;
    private static int animElapsed;
    private static int energy;
    private static int stageScore;
    private static int speedX;
    private static int levelIndex;
    private static boolean flipped;
    private static int heroIndex;
    private static int animCounter;
    private static int exitCounter;
    private static int scoreDelta;
    private static int cityIndex;
    private static int newTileNum;
    private static int itemIndex;
    private static int bestStage;
    private static boolean endFlag;
    private static boolean pauseFlag;
    private static int boardCols;
    private static int boardHeight;
    /**
     * Cell state per board slot, indexed col + row * 7 over a fixed 7x7 grid of 49 cells, whatever
     * the board size. 25 means face down and 26 means removed. A face-up card holds its pair id,
     * and bit 0x8000 marks a matched card, so readers mask with 255 to get the type.
     */
    private static int[] cellTypes;
    /** Pair type hidden behind each card */
    private static int[] cardPairIds;
    private static int[] cellBonus;
    private static byte[] blockedCells;
    private static int[] cellPrevType;
    private static int[] cellDrawState;
    private static int[] cardPixelX;
    private static int[] cardPixelY;
    private static int[] targetX;
    private static int[] targetY;
    private static int cursorCol;
    private static int cursorRow;
    private static int boardX;
    private static int boardY;
    private static int maxMoves;
    private static int screenState;
    private static int animPhase;
    private static int menuMode;
    private static int firstPick;
    private static int cursorCell;
    private static int puzzleIndex;
    private static int actionCount;
    static int dragScale;
    /** True once all pairs are cleared (win condition) */
    private static boolean boardCleared;
    private static int flashCountdown;
    private static int pauseTicks;
    private static int timeLeft;
    private static int startTime;
    private static int[] order;
    private static byte[] clearedFlags;
    private static int[] modeCounts;
    private static int animCounterA;
    private static int animCounterB;
    private static int animCounterD;
    private static int animCounterC;
    private static int[] extraTiles;
    private static int elapsedSeconds;
    private static int bestScore;
    private static int placeCalls;
    private static int statC;
    private static int maxCombo;
    private static int bestCombo;
    private static int peakSelected;
    private static int cellHits;
    private static int savedTimeLeft;
    private static int fourCount;
    private static int fiveCount;
    private static boolean pendingReset;
    private static int lineIndex;
    private static int[] sortOrder;
    private static int lineBaseY;
    private static int sortCount;
    private static int[][] savedBoards;
    private static int[][] savedStats;
    private static int lastCellX;
    private static int lastCellY;
    private static int bestPercent;
    private static int cardsLeft;
    private static int clearedCount;
    private static int maxScoreRef;
    private static Sprite hintSprite;
    private static byte[] levelUnlocked3;
    private static int countF;
    private static int labelMode;
    private static int slideMode;
    private static int subStateTicks;
    private static int slideType;
    private static boolean quitting;
    private static int iconIndex;
    private static int effectCode;
    private static int overlayMode;
    private static String currentMessage;
    private static String subtitleText;
    private static String messageText;
    private static String[] messageLines;
    private static int labelIndex;
    private static int lineTimer;
    private static boolean layoutDone;
    private static boolean textDirty;
    private static int scrollLimit;
    private static int scrollSpeed;
    private static int iconOffset;
    private static int scrollLimitY;
    private static int scrollOffsetY;
    private static int messageTimer;
    private static short[] lineWidths;
    private static int extraOffset;
    private static int effectHeight;
    private static int keyState;
    private static byte[] textBuffer;
    private static int backgroundDirty;
    private static int dirtyFlagB;
    private static Sprite mainFont;
    private static Sprite titleFont;
    private static Sprite[] sprites;
    private static Sprite doorSprite;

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
        animPhase++;
        if (animPhase == 1) {
            endFlag = false;
            if (menuMode == 0) {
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
        if (menuMode != 0) {
            // Phases 2..29 step through cells i = 0..27 in row-major order over the board width.
            // Each step pairs a cell with its point-mirrored cell.
            if (animPhase >= 2 && animPhase < 30) {
                /* flip the card and its point-mirrored partner */
                int i = animPhase - 2;
                int col = i % boardCols;
                int row = i / boardCols;
                int sym = col + row * 7;
                int opp = boardCols - col - 1 + (boardHeight - row - 1) * 7;
                // Each mirrored pair is handled once, from its lower index. Cells past the last
                // row give a negative opp and are skipped. The centre cell of an odd board is its
                // own partner and is hidden twice.
                if (sym <= opp) {
                    hideCard(sym);
                    hideCard(opp);
                }
                /* clear the same mirrored pair of cells */
                if ((i = animPhase - 2) >= 0) {
                    col = i % boardCols;
                    row = i / boardCols;
                    sym = col + row * 7;
                    opp = boardCols - col - 1 + (boardHeight - row - 1) * 7;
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
            if (animPhase == 4) {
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
        if (animPhase == 30) {
            routeIndex = 1;
            setMode(2);
            setRoute(menuBack);
        }
    }

    private static void resolveTurn() {
        // When every pending index is -1 and no pause is requested, the stage finishes directly.
        // Otherwise the pause screen, the hero step for hero indices below 7, or a plain stage
        // finish takes over.
        if (flipped) {
            stopSound();
            if (newTileNum == -1 && itemIndex == -1 && bestStage == -1 && cityIndex == -1 && !pauseFlag) {
                finishStage(endFlag);
            } else {
                backgroundDirty = -1;
                dirtyFlagB = -1;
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
        screenState = 8;
    }

    private static void tickTurn() {
        animPhase++;
        backgroundDirty = -1;
        // Nothing advances until at least 10 ticks have passed and a key is down. The one
        // exception is a reset left pending from an earlier pass, which moves on to state 21.
        if (animPhase < 10 || keyState == 0) {
            if (!pendingReset) {
                return;
            }
            pendingReset = false;
            backgroundDirty = -1;
            dirtyFlagB = -1;
            animPhase = 0;
            screenState = 21;
        } else {
            stopSound();
            countTileTypes();
            if (!flipped) {
                backgroundDirty = -1;
                dirtyFlagB = -1;
                animPhase = 0;
                chooseAchievement();
                if (cursorY == 0 || cursorY == 64) {
                    resolveTurn();
                } else {
                    pendingReset = true;
                }
            } else if (bestStage == -1) {
                resolveTurn();
            } else {
                backgroundDirty = -1;
                dirtyFlagB = -1;
                animPhase = 0;
                chooseAchievement();
                if (cursorY < 65 || scrollX != 0) {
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
        if (dirtyFlagB != 0) {
            dirtyFlagB = 0;
            /* sort the mode indices by their counts, highest first */
            for (int i = 0; i < 6; i++) {
                sortOrder[i] = i;
            }
            boolean turnSma;
            do {
                turnSma = true;
                for (int i = 0; i < 5; i++) {
                    if (modeCounts[sortOrder[i]] < modeCounts[sortOrder[i + 1]]) {
                        turnSma = false;
                        int temp = sortOrder[i];
                        sortOrder[i] = sortOrder[i + 1];
                        sortOrder[i + 1] = temp;
                    }
                }
            } while (!turnSma);
            /* leave out the trailing modes with a zero count */
            sortCount = 6;
            while (sortCount > 0 && modeCounts[sortOrder[sortCount - 1]] == 0) {
                sortCount--;
            }
            drawBackdrop();
            int displayText = 74;
            drawPanelWithFlags(screenGraphics, displayText, 173, true, mainFont, getString(78), true);
            lineBaseY = boxGapY + 10;
            lineIndex = 0;
            if (flipped) {
                drawLabeledRowAt(0, lineBaseY + lineIndex * 17, 97, formatCurrency(dragScale));
                lineIndex++;
            } else if (menuMode != 4) {
                drawLabeledRowAt(0, lineBaseY + lineIndex * 17, 97, formatCurrency(dragScale));
                lineIndex++;
            }
            if (flipped) {
                mainFont.drawString(screenGraphics, getString(98), 22, lineBaseY + lineIndex * 17, 20);
                mainFont.drawString(screenGraphics, formatCurrency(energy), 218, lineBaseY + lineIndex * 17, 24);
            } else {
                mainFont.drawString(screenGraphics, getString(98), 22, lineBaseY + lineIndex * 17, 20);
                mainFont.drawString(screenGraphics, formatCurrency(stageScore), 218, lineBaseY + lineIndex * 17, 24);
            }
            lineIndex++;
            displayText = 96;
            drawLabeledRow(lineBaseY + lineIndex * 17, displayText, new String(textBuffer, 0, writeNumberDigits(animCounterA, 10, -1)));
            lineIndex++;
            displayText = 99;
            drawLabeledRow(lineBaseY + lineIndex * 17, displayText, new String(textBuffer, 0, writeNumberDigits(animCounterB, 10, -1)));
            lineIndex++;
            displayText = 80;
            drawLabeledRow(lineBaseY + lineIndex * 17, displayText, new String(textBuffer, 0, writeNumberDigits(animCounterD, 10, -1)));
            lineIndex++;
            displayText = 81;
            drawLabeledRow(lineBaseY + lineIndex * 17, displayText, new String(textBuffer, 0, writeNumberDigits(animCounterC, 10, -1)));
            lineIndex++;
            for (int i = 0; i < sortCount; i++) {
                // Columns are spread evenly across 240 px. With 3 modes they land at x = 60, 120
                // and 180.
                int displayXVal = (i + 1) * 240 / (sortCount + 1);
                int size = modeCounts[sortOrder[i]];
                // Counts are drawn 17 px below the tile row that the second block places at
                // lineBaseY + 129.
                mainFont.drawString(screenGraphics, Integer.toString(size), displayXVal, lineBaseY + 10 + 136, 17);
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

    private static void drawHud() {
        String secondLine = getString(201);
        // Bit 64 of unlockedMask shows every level as cleared, both for the text here and for the
        // badges below.
        if (clearedFlags[levelIndex2] == 1 || (unlockedMask & 64) != 0) {
            secondLine = getString(202 + levelIndex2);
        }
        layoutPanel(screenGraphics, 160, 232, mainFont, getString(itemId), mainFont, secondLine, 216, 3, sprites[36], 15, false, 10, levelIndex2 + 1, currentItem);
        int levelY = boxGapY + 10;
        for (int i = 0; i < 15; i++) {
            if (clearedFlags[i] == 1 || (unlockedMask & 64) != 0) {
                sprites[36].drawFrame(screenGraphics, i + 16, 120, levelY, 0, 0, 0);
            }
        }
        // The current level's badge uses frames 31..45 and is drawn over the cleared badges, which
        // use frames 16..30.
        sprites[36].drawFrame(screenGraphics, 31 + levelIndex2, 120, levelY, 0, 0, 0);
    }

    private static void handleCompare() {
        if (menuMode != 4) {
            return;
        }
        // Key bit 2 steps back to snapshot 0 at the earliest, and key bit 8 steps forward up to
        // lastCellY. actionCount follows each step.
        if ((keyState & 2) != 0) {
            if (lastCellX <= 0) {
                return;
            }
            actionCount--;
            lastCellX--;
        } else {
            if ((keyState & 8) == 0) {
                return;
            }
            if (lastCellX == lastCellY) {
                return;
            }
            actionCount++;
            lastCellX++;
        }
        for (int i = 0; i < 49; i++) {
            cellTypes[i] = savedBoards[lastCellX][i];
        }
        // Snapshot row layout: entries 0..13 are single stats, 14..19 are extraTiles and 20..25
        // are modeCounts. Each row therefore needs at least 26 entries.
        bestScore = savedStats[lastCellX][0];
        maxCombo = savedStats[lastCellX][1];
        bestCombo = savedStats[lastCellX][2];
        placeCalls = savedStats[lastCellX][3];
        statC = savedStats[lastCellX][4];
        peakSelected = savedStats[lastCellX][5];
        savedTimeLeft = savedStats[lastCellX][6];
        fourCount = savedStats[lastCellX][7];
        fiveCount = savedStats[lastCellX][8];
        animCounterA = savedStats[lastCellX][9];
        cellHits = savedStats[lastCellX][10];
        animCounterB = savedStats[lastCellX][11];
        animCounterD = savedStats[lastCellX][12];
        animCounterC = savedStats[lastCellX][13];
        for (int i = 0; i < 6; i++) {
            extraTiles[i] = savedStats[lastCellX][i + 14];
            modeCounts[i] = savedStats[lastCellX][i + 20];
        }
        animPhase = 0;
        screenState = 0;
        computeHints();
        drawFooter(screenGraphics);
    }

    private static void drawFooter(Graphics g) {
        // The footer is left off in states 6 and 7. State 6 is the win-banner state set by
        // updateMatch.
        if (screenState == 7 || screenState == 6) {
            return;
        }
        int down = 314;
        titleFont.setStyle(1);
        titleFont.drawString(g, getString(74), 19, down, 36);
        titleFont.drawString(g, getString(75), 229, down, 40);
        titleFont.setStyle(0);
    }

    private static void updateMatch() {
        // After the win, only the phase counter runs, so input and the timer stop while the phase
        // 12 banner is still reached.
        if (boardCleared) {
            animPhase++;
        } else {
            pauseTicks++;
            // Every 12 ticks counts as one second: elapsedSeconds goes up by one and timeLeft goes
            // down by one.
            if (pauseTicks >= 12) {
                pauseTicks = 0;
                elapsedSeconds++;
                timeLeft--;
            }
            animPhase++;
            replayKeys();
            /* a select key picks the card under the cursor */
            if ((keyState & 16416) != 0) {
                if (firstPick == -1 || cursorCell == -1) {
                    int cell = cursorCol + cursorRow * 7;
                    if (cellTypes[cell] == 25 && cell != firstPick && cell != cursorCell) {
                        int sound = 3;
                        playSoundLooped(3, 1);
                        // Each accepted pick restarts the timeline at 0, so the flip at phase 2
                        // and the comparison at phase 6 count from the latest pick.
                        animPhase = 0;
                        insertActor(new Animation(1, new int[]{3}, sprites[34], boardX + cardPixelX[cell], boardY + cardPixelY[cell]), 0);
                        if (firstPick == -1) {
                            firstPick = cell;
                        } else {
                            cursorCell = cell;
                        }
                        if (firstPick == cursorCell) {
                            firstPick = -1;
                            cursorCell = -1;
                        }
                    }
                }
                if (firstPick != -1 && cursorCell != -1) {
                    // This counts select presses made while two cards are held. The count feeds
                    // the percentage when the board is cleared.
                    maxScoreRef++;
                }
            }
        }
        // Timeline after the last pick: phase 2 shows the faces, phase 6 compares them, phase 10
        // turns a mismatch back or detects the win, and phase 12 shows the win banner.
        if (animPhase == 2) {
            /* turn the picked cards face up */
            if (firstPick != -1) {
                cellTypes[firstPick] = cardPairIds[firstPick];
            }
            if (cursorCell != -1) {
                cellTypes[cursorCell] = cardPairIds[cursorCell];
            }
        }
        if (animPhase == 6) {
            if (firstPick != -1 && cursorCell != -1) {
                /* Check if the two cards match and play a sound */
                if (cardPairIds[firstPick] == cardPairIds[cursorCell]) {
                    int sound = 7;
                    playSoundLooped(7, 1);
                    insertActor(new Animation(1, new int[]{0}, sprites[39 + cardPairIds[firstPick]], boardX + cardPixelX[firstPick] + 16, boardY + cardPixelY[firstPick] + 16), 0);
                    insertActor(new Animation(1, new int[]{0, cardPairIds[firstPick]}, doorSprite, boardX + cardPixelX[firstPick] + 16, boardY + cardPixelY[firstPick] + 16), 1);
                    insertActor(new Animation(1, new int[]{0}, sprites[39 + cardPairIds[cursorCell]], boardX + cardPixelX[cursorCell] + 16, boardY + cardPixelY[cursorCell] + 16), 0);
                    insertActor(new Animation(1, new int[]{0, cardPairIds[cursorCell]}, doorSprite, boardX + cardPixelX[cursorCell] + 16, boardY + cardPixelY[cursorCell] + 16), 0);
                    // Setting the 0x8000 bit keeps the pair id in the low byte while marking both
                    // cards as matched. A matched pair clears both picks here, so phase 10 only
                    // ever turns back a mismatch.
                    cellTypes[firstPick] = cellTypes[firstPick] | 0x8000;
                    cellTypes[cursorCell] = cellTypes[cursorCell] | 0x8000;
                    sprites[34].drawFrame(screenGraphics, 9, boardX + cardPixelX[firstPick], boardY + cardPixelY[firstPick], 0, 0, 0);
                    sprites[34].drawFrame(screenGraphics, 9, boardX + cardPixelX[cursorCell], boardY + cardPixelY[cursorCell], 0, 0, 0);
                    cardsLeft -= 2;
                    clearedCount += 2;
                    firstPick = -1;
                    cursorCell = -1;
                } else {
                    int sound = 6;
                    playSoundLooped(6, 1);
                }
            }
        }
        if (animPhase == 10) {
            if (cardsLeft == 0) {
                int sound = 10;
                playSoundLooped(10, 1);
                boardCleared = true;
                /* Mark current puzzle as completed */
                levelUnlocked3[countF] = 1;
                int percent;
                if (maxScoreRef == 0) {
                    percent = 0;
                } else {
                    // Number of pairs as a percentage of counted attempts. For example, a 4x4
                    // board has 8 pairs, and 10 attempts gives 8 * 100 / 10 = 80. The zero check
                    // above keeps a board cleared with no counted attempt from dividing by zero.
                    percent = boardCols * boardHeight / 2 * 100 / maxScoreRef;
                }
                if (!flipped && percent > bestPercent) {
                    bestPercent = percent;
                }
                return;
            }
            // Only a mismatched pair reaches this point still held. Both cards go face down and
            // the picks are freed for the next attempt.
            if (firstPick != -1 && cursorCell != -1 && cardPairIds[firstPick] != cardPairIds[cursorCell]) {
                cellTypes[firstPick] = 25;
                cellTypes[cursorCell] = 25;
                cellPrevType[firstPick] = -1;
                cellPrevType[cursorCell] = -1;
                firstPick = -1;
                cursorCell = -1;
            }
        }
        if (cardsLeft == 0 && animPhase == 12) {
            animPhase = 0;
            flashCountdown = 0;
            clearActors();
            screenState = 6;
            showBanner(3, 300, 14, 13);
        }
    }

    private static void startLevel() {
        dirtyFlagB = -1;
        startTime = elapsedSeconds;
        pushState(0);
        animPhase = 0;
        screenState = 35;
        firstPick = -1;
        cursorCell = -1;
        scoreDelta = 0;
        timeLeft = 240;
        clearActors();
        countF = -1;
        if (levelUnlocked3[14] == 1) {
            levelUnlocked3[14] = 0;
        }
        /* pick the first puzzle not yet completed */
        while (++countF < 14) {
            if (levelUnlocked3[countF] != 1) {
                break;
            }
        }
        puzzleIndex = countF;
        switch (countF) {
            case 0:
            case 1:
                boardCols = 4;
                boardHeight = 4;
                maxMoves = 3;
                break;
            case 2:
            case 3:
                boardCols = 5;
                boardHeight = 4;
                maxMoves = 3;
                break;
            case 4:
            case 5:
                boardCols = 4;
                boardHeight = 5;
                maxMoves = 3;
                break;
            case 6:
            case 7:
                boardCols = 4;
                boardHeight = 6;
                maxMoves = 3;
                break;
            case 8:
            case 9:
                boardCols = 6;
                boardHeight = 4;
                maxMoves = 4;
                break;
            case 10:
            case 11:
                boardCols = 6;
                boardHeight = 6;
                maxMoves = 4;
                break;
            case 12:
            case 13:
                boardCols = 7;
                boardHeight = 6;
                maxMoves = 4;
                break;
            case 14:
                boardCols = 6;
                boardHeight = 7;
                maxMoves = 5;
                break;
        }
        hintSprite = null;
        setCursor(0, 0);
        pauseTicks = 0;
        boardCleared = false;
        maxScoreRef = 0;
        // Every board size below has an even cell count, from 16 for 4x4 up to 42 for 7x6 and 6x7.
        // The pair loop therefore fills the board exactly.
        cardsLeft = boardCols * boardHeight;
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
        /* Lay out the pairs, cycling through the first maxMoves types */
        for (int i = 0; i < cardsLeft; i += 2) {
            int pairId = order[i / 2 % maxMoves];
            int c1 = i % boardCols;
            int r1 = i / boardCols;
            cardPairIds[c1 + r1 * 7] = pairId;
            int c2 = (i + 1) % boardCols;
            int r2 = (i + 1) / boardCols;
            cardPairIds[c2 + r2 * 7] = pairId;
        }
        /* Shuffle by random swaps */
        for (int i = cardsLeft * 2; i > 0; i--) {
            int a = randomBelow(boardCols) + randomBelow(boardHeight) * 7;
            int b = randomBelow(boardCols) + randomBelow(boardHeight) * 7;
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
        int value = stage;
        textDirty = true;
        layoutDone = false;
        slideMode = 1;
        labelMode = value;
        overlayMode = 0;
        quitting = false;
        scrollLimit = 0;
        scrollOffsetY = 171;
        scrollLimitY = 171;
        initScroll(5, 5);
        currentMessage = "";
        subtitleText = "";
        messageText = getString(70);
        iconIndex = -1;
        effectCode = -1;
        messageTimer = 3;
        lineTimer = 0;
        lineWidths = null;
        pushState(0);
        // quitting is false while the state is pushed and true after it.
        quitting = true;
    }

    private static void buildLines() {
        int width = 216;
        if (iconIndex != -1) {
            width -= 60;
        }
        // Labels 2 and 4 wrap the current entry of messageLines. All other labels wrap
        // currentMessage. The width loses 60 px when an icon is shown.
        if (labelMode != 2 && labelMode != 4) {
            lineWidths = new short[100];
            // Exactly 100 entries are copied, so wrapLines must return at least 100. Entry 0 holds
            // the line count, which measureLines reads.
            System.arraycopy(mainFont.wrapLines(currentMessage, width), 0, lineWidths, 0, 100);
        } else {
            lineWidths = new short[100];
            System.arraycopy(mainFont.wrapLines(messageLines[labelIndex], width), 0, lineWidths, 0, 100);
        }
    }

    private static void computeOffsets() {
        extraOffset = 0;
        effectHeight = 0;
        if (iconIndex != -1) {
            extraOffset = 60;
        }
        if (effectCode != -1) {
            effectHeight = 70;
        }
    }

    private static void measureLines() {
        computeOffsets();
        scrollLimit = 0;
        if (labelMode != 2 && labelMode != 4) {
            buildLines();
            int width;
            // Height for n lines: 5 px between lines, n font heights, and 8 px of padding. For
            // example, 3 lines at height 12 give 2 * 5 + 3 * 12 + 8 = 54.
            if ((width = (lineWidths[0] - 1) * 5 + lineWidths[0] * (mainFont.heights[0] & 255) + 8) > scrollLimit) {
                scrollLimit = width;
            }
        } else {
            int width = 216 - extraOffset;
            for (int i = 0; i < messageLines.length; i++) {
                mainFont.wrapLines(messageLines[i], width);
                int w;
                // The line count of each entry comes from Sprite.advances[0] as left by the
                // wrapLines call above. Only the tallest entry counts, and display starts again
                // from entry 0.
                if ((w = (Sprite.advances[0] - 1) * 5 + Sprite.advances[0] * (mainFont.heights[0] & 255) + 8) > scrollLimit) {
                    scrollLimit = w;
                }
            }
            labelIndex = 0;
        }
        if (effectCode != -1) {
            scrollLimit += effectHeight;
        }
    }

    private static void setSubtitle(String text) {
        subtitleText = text;
    }

    /* The slide style is always set to 5 here; the arguments are not read. */
    private static void initScroll(int a, int b) {
        subStateTicks = 5;
        slideType = 5;
        iconOffset = 0;
        switch (subStateTicks) {
            case 0:
                scrollSpeed = 4;
                iconOffset = 0;
                scrollOffsetY = scrollLimitY;
                return;
            case 1:
                scrollSpeed = scrollLimit;
                iconOffset = -240;
                scrollOffsetY = scrollLimitY;
                return;
            case 2:
                scrollSpeed = scrollLimit;
                iconOffset = 240;
                return;
            case 3:
                scrollSpeed = scrollLimit;
                scrollOffsetY = -160;
                return;
            case 4:
                scrollSpeed = scrollLimit;
                scrollOffsetY = 480;
                return;
            case 5:
                // scrollSpeed takes scrollLimit as it is at call time. startStage zeroes
                // scrollLimit before calling here, so the speed starts at 0.
                scrollSpeed = scrollLimit;
                scrollOffsetY = scrollLimitY;
                break;
        }
    }
}
