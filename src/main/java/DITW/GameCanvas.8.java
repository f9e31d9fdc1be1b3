package DITW;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so only one board exists at a time. Cells are stored row-major with a fixed
 * stride of 7 (index = column + row * 7, at most 49 cells) even when boardCols or boardHeight is
 * smaller. Each cell is 32 pixels square.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Left x positions of the five top buttons drawn in menu mode 0. The length must match the
     * loops over 5 buttons.
     */
    private static int[] stepOffsets = {
            15, 31, 48, 64, 80
    };
    private static int[] rowOffsets;
    private static int[] cellOffsets;
    private static boolean[] stageFlags;
    private static int[] altRoute;
    private static int[] levelUnlocked2;
    private static int pauseTimer;
    private static boolean blinking;
    private static Image backBuffer;
    private static Graphics screenGraphics;
    private static int frameCounter;
    private static int hitCount;
    private static int[] widths;
    private static int[] colHeights;
    private static int[] cellOriginX;
    private static int[] cellOriginY;
    private static int[] cellAges;
    private static byte menuIndex;
    private static boolean boardDirty3;
    private static int difficulty;
    private static int levelRows;
    private static int bonusFlag;
    private static int boardKind2;
    private static int cursorVisible;
    private static int screenState;
    private static BitmapFont mainFont;
    private static int boardHeightCache;
    private static int countdown;
    private static int boxGapY;
    private static int levelIndex;
    private static boolean flipped;
    private static int[] columnX;
    private static int[] rowY;
    private static int boardCols;
    private static int boardHeight;
    /**
     * The low byte is the tile type. Bits 0x1000 and 0x8000 are flags tested separately, and the
     * full value 26 marks a bonus cell whose frame comes from cellBonus.
     */
    private static int[] cellTypes;
    private static int[] cellPairIds;
    private static int[] cellBonus;
    private static byte[] cellFade;
    private static int[] cellPrevType;
    private static int[] cellDrawState;
    private static int[] cardPixelX;
    private static int[] cardPixelY;
    private static int[] targetX;
    private static int[] targetY;
    private static int[] levelUnlocked;
    private static int[] buttonHover;
    private static int[] buttonState;
    private static int pickedType;
    private static int[] iconIdsA;
    private static int boardX;
    private static int boardY;
    private static int gameState;
    private static int animPhase;
    private static int menuMode;
    private static int pickedPiece;
    private static int firstPick;
    private static int cursorCell;
    private static int comboIndex;
    private static int levelIndex2;
    static int levelGoal;
    private static int displayedLevel;
    private static String levelNameText;
    private static int boardKind;
    private static int comboCount;
    private static int comboTimer;
    private static int itemLabelCount;
    private static int extraLives;
    private static int movesLimit;
    private static int boardCells;
    private static int modeIndex;
    private static int targetCount;
    private static int modeShown;
    private static int phaseIndex;
    private static String levelLabelText;
    private static String movesLabelText;
    private static boolean boardCleared;
    private static int energy;
    private static int maxEnergy;
    private static int blinkType;
    private static int blinkReplacement;
    private static int barTarget;
    private static byte cellTypeLimit;
    private static boolean levelWon;
    private static int comboTotal;
    private static int[] typeCounts;
    private static int[] modeCounts;
    private static int bonusCount;
    private static int lineIndex;
    private static int lineBaseY;
    private static int bestPercent;
    private static int cardsLeft;
    private static int clearedCount;
    private static int lastHover;
    private static int maxScoreRef;
    private static boolean drawHeaderFlag;
    private static BitmapFont[] animations;
    private static int backgroundDirty;
    private static int fullRedraw;
    private static BitmapFont mainFont2;
    private static BitmapFont titleFont;
    private static BitmapFont fontMedium;
    private static BitmapFont[] sprites;

    /**
     * Runs once per frame while a swap plays. animPhase picks the step and is bumped at the end,
     * so phases 0, 5 and 15 each fire on exactly one frame.
     */
    private static void advanceSwap() {
        // phase 0: send the two picked cells towards each other's slot
        if (animPhase == 0) {
            // Split cursorCell into column and row using the stride of 7, so each picked cell
            // heads for the other's home slot.
            int ti = cursorCell % 7;
            int tj = cursorCell / 7;
            targetX[firstPick] = columnX[ti];
            targetY[firstPick] = rowY[tj];
            ti = firstPick % 7;
            tj = firstPick / 7;
            targetX[cursorCell] = columnX[ti];
            targetY[cursorCell] = rowY[tj];
            playSoundLooped(17, 1);
        }
        // Whichever of the two has bit 0x80 supplies the new type, with the bit removed by
        // subtracting 0x80. The other's type becomes blinkType, which is recoloured across the
        // board at phase 15.
        if (animPhase == 5)
            if ((pickedPiece & 0x80) != 0) {
                blinkType = cellTypes[cursorCell] & 0xff;
                blinkReplacement = (pickedPiece & 0xff) - 0x80;
                cellTypes[firstPick] = blinkReplacement;
            } else {
                blinkType = pickedPiece & 0xff;
                blinkReplacement = (cellTypes[cursorCell] & 0xff) - 0x80;
                cellTypes[cursorCell] = blinkReplacement;
            }
        // final phase: snap both cells home and recolour every cell of the old type
        if (animPhase == 15) {
            targetX[firstPick] = columnX[firstPick % 7];
            cardPixelX[firstPick] = targetX[firstPick];
            targetY[firstPick] = columnX[firstPick / 7];
            cardPixelY[firstPick] = targetY[firstPick];
            targetX[cursorCell] = columnX[cursorCell % 7];
            cardPixelX[cursorCell] = targetX[cursorCell];
            targetY[cursorCell] = columnX[cursorCell / 7];
            cardPixelY[cursorCell] = targetY[cursorCell];
            // Scans all 49 slots of the 7-wide grid regardless of the current board size.
            byte byte0 = 49;
            for (int i = 0; i < byte0; i++)
                if ((cellTypes[i] & 0xff) == blinkType) {
                    // Only the low type byte is replaced, and the flag bits above it are kept.
                    // typeCounts moves one count from the old type to the new one for each cell.
                    cellTypes[i] = blinkReplacement + (cellTypes[i] & ~0xff);
                    typeCounts[blinkType]--;
                    typeCounts[blinkReplacement]++;
                }
            // animPhase is set to 1 here, so the increment below leaves it at 2.
            boardKind = 0;
            animPhase = 1;
            gameState = 4;
        }
        stepCellsEased(2);
        animPhase++;
    }

    /**
     * Marks every cell of pickedType (pair id 1, fade 127) and clears the mark on the rest. Only
     * the visible boardCols by boardHeight area is walked. It then resets the combo counters and
     * enters gameState 2 at animPhase 0.
     */
    private static void startLevel() {
        replayKeys();
        cellTypeLimit = 7;
        for (int r = 0, rowStart = 0; r < boardHeight; r++, rowStart += 7) {
            for (int c = 0, idx = rowStart; c < boardCols; c++, idx++) {
                int type = cellTypes[idx] & 0xff;
                if (type != pickedType) {
                    cellPairIds[idx] = 0;
                } else {
                    cellPairIds[idx] = 1;
                    cellFade[idx] = 127;
                }
            }
        }

        // The +16 centres the sprite on the 32-pixel cell of firstPick.
        addActor(
                new Sprite(1, 10, sprites[13], 2,
                        boardX + cardPixelX[firstPick] + 16,
                        boardY + cardPixelY[firstPick] + 16, -1),
                0);
        boardKind = 1;
        comboCount = 0;
        comboTimer = 0;
        comboIndex = 0;
        levelWon = false;
        gameState = 2;
        comboTotal = 0;
        animPhase = 0;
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
                        int i1 = j + i * 7;
                        targetX[i1] = (j << 5) - 240;
                        targetY[i1] = i << 5;
                    }

                }

                break;

            // Home grid shifted 240 pixels right, off the right edge.
            case 18:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int i1 = j + i * 7;
                        targetX[i1] = (j << 5) + 240;
                        targetY[i1] = i << 5;
                    }

                }

                break;

            // Doubles every offset about the centre. Column 3 stays at 96 (192 - 96), column 0
            // goes to -96 and column 6 to 288.
            case 10:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int i1 = j + i * 7;
                        targetX[i1] = (j << 5 << 1) - 96;
                        targetY[i1] = (i << 5 << 1) - 96;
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
                        int i1 = j + i * 7;
                        targetX[i1] = j << 5;
                        targetY[i1] = 96;
                    }

                }

                break;

            // Every column collapses onto the vertical line x = 96.
            case 16:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int i1 = j + i * 7;
                        targetX[i1] = 96;
                        targetY[i1] = i << 5;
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
                        int i1 = j + i * 7;
                        targetX[i1] = ((j - i + 7 - 1) << 5) / 2;
                        targetY[i1] = ((i - j + 7 - 1) << 5) / 2;
                    }

                }

                break;

            // Collapses onto the main diagonal. Cells with equal column + row share a point, e.g.
            // (1,2) and (2,1) both land on (48,48).
            case 8:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int i2 = j + i * 7;
                        targetX[i2] = ((j + i) * 32) / 2;
                        targetY[i2] = ((j + i) * 32) / 2;
                    }

                }

                break;

            // Quarter turn: row 0 becomes the right-hand column.
            case 22:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int i3 = j + i * 7;
                        targetY[i3] = j * 32;
                        targetX[i3] = (6 - i) * 32;
                    }

                }

                break;

            // Half turn: cell (0,0) goes to (192,192).
            case 23:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int j3 = j + i * 7;
                        targetX[j3] = (6 - j) * 32;
                        targetY[j3] = (6 - i) * 32;
                    }

                }

                break;

            // Quarter turn the other way: row 0 becomes the left column, read bottom to top.
            case 24:
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        int k3 = j + i * 7;
                        targetX[k3] = i * 32;
                        targetY[k3] = (6 - j) * 32;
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
                        int l3 = j + i * 7;
                        targetX[l3] = j << 5;
                        targetY[l3] = i << 5;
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
        for (int r = 0; r < boardHeight; r++, y += 32) {
            for (int x = boardX, c = 0; c < boardCols; c++, x += 32) {
                int idx = c + r * 7;
                if (cellTypes[idx] == 26) {
                    if (cellBonus[idx] >= 0 && cellBonus[idx] < 5) {
                        drawBonus(screenGraphics, idx, x, y);
                        sprites[33].drawFrame(screenGraphics, cellBonus[idx], x + 16, y
                                + 16,
                                0, 0, 0);
                    }
                    if (cellBonus[idx] < 0 || cellBonus[idx] >= 5)
                        animations[0].drawFrame(screenGraphics, 1, x, y, 0, 0,
                                0);
                } else if (gameState != 35
                        || (cellTypes[idx] & 0x8000) == 0) {
                    // In gameState 35, cells flagged 0x8000 are left unpainted.
                    drawBonus(screenGraphics, idx, x, y);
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
        boardY = 171 - ((boardHeight << 5) / 2);
        drawBackdrop();
        // Menu mode 5 shows only a flag frame for each cell (9 for 0x8000 cells, else 0) instead
        // of tile backgrounds.
        if (menuMode == 5)
            for (int r = 0, y = boardY; r < boardHeight; r++, y += 32)
                for (int c = 0, x = boardX; c < boardCols; c++, x += 32)
                    sprites[34].drawFrame(screenGraphics,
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
        for (int r = 0, rowStart = 0; r < boardHeight; r++, rowStart += 7) {
            for (int c = 0, idx = rowStart; c < boardCols; c++, idx++) {
                if ((cardPixelX[idx] == columnX[c] && cardPixelY[idx] == rowY[r])
                        && cellPrevType[idx] == cellTypes[idx]) {
                    if (cellDrawState[idx] == 2) {
                        // Tiles are drawn at the cell centre, 16 pixels into the 32-pixel cell.
                        int x = boardX + columnX[c] + 16;
                        int y = boardY + rowY[r] + 16;
                        if (cellTypes[idx] == 26 &&
                                cellBonus[idx] >= 0 && cellBonus[idx] < 5) {
                            sprites[33].drawFrame(screenGraphics, cellBonus[idx], x, y,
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
     * Paints one frame. A nonzero fullRedraw rebuilds the back buffer and resets the caches below
     * so they repaint; a state that finishes its drawing clears it.
     */
    private static void drawScreen2(Graphics g) {
        if (fullRedraw != 0) {
            layoutBoard();
            backgroundDirty = -1;
            for (int i = 0; i < 5; i++) {
                buttonHover[i] = 0;
                // -1 never equals a frame index, which forces every button to repaint in
                // drawMenuText.
                buttonState[i] = -1;
            }
        }
        if (fullRedraw != 0) {
            displayedLevel = lastHover = -1;
        }
        switch (gameState) {
            // The two selected cells are painted on the screen over the back buffer copy, so the
            // back buffer itself is not touched.
            case 35:
                drawMenuText();
                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (firstPick != -1)
                    drawTile(g, cellTypes[firstPick], (boardX + cardPixelX[firstPick]) + 16,
                            (boardY + cardPixelY[firstPick]) + 16, false);
                if (cursorCell != -1)
                    drawTile(g, cellTypes[cursorCell], (boardX + cardPixelX[cursorCell]) + 16,
                            (boardY + cardPixelY[cursorCell]) + 16, false);
                if (cardsLeft == 0)
                    drawHeaderFlag = false;
                else
                    drawHeaderFlag = true;
                paintActors(g);
                drawOverlays(g);
                drawHud(g);
                fullRedraw = 0;
                return;
            case 46:
                if (backgroundDirty != 0) {

                    screenGraphics.setClip(0, 0, 240, 320);
                    String s = null;
                    backgroundDirty = 0;
                    if (animPhase == 0)
                        s = getString(339);
                    fontMedium.wrap(s, 216);
                    // Panel height is 34 pixels of padding above and below plus the wrapped lines
                    // and their gaps. For example, three lines of height 12 with spacing 2 give 34
                    // + 36 + 4 + 34 = 108, centred on y 171.
                    int j = 34 + BitmapFont.lineCounts[0] * BitmapFont.textHeight + (BitmapFont.lineCounts[0] - 1)
                            * fontMedium.lineSpacing();
                    j += 34;
                    drawPanelFull(screenGraphics, 171 - (j >> 1), j, false, null,
                            null, false, true);
                    short[] boardState = fontMedium.wrap(s, 216);
                    fontMedium.drawWrapped(screenGraphics, s, boardState, 120,
                            166, 0, -1, 3);
                }
                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawCaption(g, mainFont2, getString(70), 1);
                drawHud(g);
                return;
            case 36:
                if (fullRedraw != 0) {
                    fullRedraw = 0;
                    int i = 0;
                    // Pair count (cells / 2) as a percentage of maxScoreRef, with zero guarded
                    // against division. A 6 by 6 board with maxScoreRef 36 gives 18 * 100 / 36 =
                    // 50. bestPercent is raised only while flipped is false.
                    if (maxScoreRef == 0)
                        i = 0;
                    else
                        i = boardCols * boardHeight / 2 * 100 / maxScoreRef;
                    if (!flipped && i > bestPercent)
                        bestPercent = i;
                    drawBackdrop();
                    lineIndex = 0;
                    drawPanelWithFlags(
                            screenGraphics,
                            133,
                            54,
                            true,
                            mainFont2,
                            getString(78),
                            true);
                    lineBaseY = boxGapY + 10;
                    drawLabeledRow(
                            lineBaseY + lineIndex * 17,
                            173,
                            i + "%");
                    lineIndex++;
                    drawLabeledRow(
                            lineBaseY + lineIndex * 17,
                            174,
                            formatTime(
                                    240 - energy,
                                    false));
                    lineIndex++;
                }
                if (backgroundDirty != 0) {
                    backgroundDirty = 0;
                    g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawCaption(g, mainFont2, getString(70), 1);
                }
                return;
            case 45:
                paintResult(g);
                return;
            case 8:
                updateLoading(g);
                return;
            case 21:
                drawMenuPage(g);
                return;
            case 17:
                drawCellGrid(screenGraphics);
                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawBoard(g);
                drawHeaderFlag = true;
                paintActors(g);
                fullRedraw = 0;
                return;
        }
        // Path shared by all other states: update the back buffer, copy it to the screen, then
        // draw the board, sprites and HUD on top.
        drawCellGrid(screenGraphics);
        drawMenuText();
        fullRedraw = 0;
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (gameState != 7)
            drawBoard(g);
        switch (gameState) {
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
        drawHud(g);
        g.setClip(0, 0, 240, 320);
        // countdown divided by 1000 and truncated.
        mainFont2.drawString(g, new String(new StringBuffer(String.valueOf(countdown / 1000)).toString()), 154,
                304, 0);
    }

    /**
     * Draws the top HUD for menuMode into the back buffer. Most parts repaint only when their
     * cached value changes, so resetting a cache to -1 forces a repaint. titleFont style is 1
     * throughout and reset to 0 at the end.
     */
    private static void drawMenuText() {
        titleFont.setStyle(1);
        switch (menuMode) {
            case 0:
                Graphics g = screenGraphics;
                for (int i = 0; i < 5; i++) {
                    int si;
                    if (boardCleared) {
                        // With the board cleared, each button shows its alternate frame for 2 of
                        // every 5 frames, offset by its index so the buttons light in turn. While
                        // frameCounter < i, Java's % returns a negative value, so that button
                        // keeps the plain frame.
                        if ((frameCounter - i) % 5 == 0 || (frameCounter - i) % 5 == 1)
                            si = 5 + i;
                        else
                            si = i;
                    } else if (levelUnlocked[i] != 1)
                        si = 5 + i;
                    else
                        si = i;
                    if (si != buttonState[i]) {
                        buttonState[i] = si;
                        int x = stepOffsets[i];
                        sprites[33].drawFrame(g, si, x, 13, 0, 0, 0);
                    }
                }
                updateTitle();
                break;
            case 1:
                if (energy > maxEnergy)
                    energy = maxEnergy;
                if (fullRedraw != 0 || displayedLevel == -1) {
                    String s = (new StringBuffer(String.valueOf(getString(332)))).append(" ")
                            .append(
                                    formatCurrency(itemLabelCount)).toString();
                    titleFont.drawString(screenGraphics, s, 4, 2, 20);
                }
                updateTitle();
                break;
            case 2:
                // Setting phaseIndex to 0 forces at least one draw after a full redraw.
                if (fullRedraw != 0 && phaseIndex < 0)
                    phaseIndex = 0;
                boolean flag = false;
                // phaseIndex counts down through animation 0 of sprites[34], which is played in
                // reverse. When it reaches -1 and movesLimit is below extraLives, movesLimit rises
                // by one and the animation restarts, so the number changes by one unit per cycle.
                if (phaseIndex >= 0) {
                    flag = true;
                    sprites[6].drawFrame(screenGraphics, 34, 16, 5, 0, 0, 0);
                    sprites[34].drawAnimFrame(screenGraphics, 0,
                            sprites[34].frameCount(
                                    0) - 1 - phaseIndex,
                            16, 5, 0, 0, 0);
                    phaseIndex--;
                } else if (movesLimit != extraLives) {
                    sprites[6].drawFrame(screenGraphics, 34, 16, 5, 0, 0, 0);
                    sprites[34].drawAnimFrame(screenGraphics, 0,
                            sprites[34].frameCount(
                                    0) - 1 - phaseIndex,
                            16, 5, 0, 0, 0);
                }
                if (movesLimit != extraLives || flag) {
                    if (movesLimit < extraLives && phaseIndex == -1) {
                        movesLimit++;
                        phaseIndex = sprites[34].frameCount(
                                0) - 1;
                    }
                    titleFont.drawString(screenGraphics,
                            Integer.toString(boardCells
                                    - movesLimit),
                            32, 20, 3);
                    titleFont.drawString(screenGraphics, getString(76),
                            54, 2, 20);
                }
                updateTitle();
                break;
            case 3:
                if (fullRedraw != 0 && phaseIndex < 0)
                    phaseIndex = 0;
                boolean flag1 = false;
                if (phaseIndex >= 0 || modeShown != modeCounts[modeIndex]) {
                    sprites[6].drawFrame(screenGraphics, 7, 120, 160, 0, 0, 0);
                    sprites[6].drawFrame(screenGraphics, 34, 16, 5, 0, 0, 0);
                    sprites[34].drawFrame(screenGraphics, 0, 16, 5, 0, 0, 0);
                    int j = phaseIndex >= 0 ? phaseIndex : 0;
                    sprites[39 + modeIndex].drawAnimFrame(screenGraphics, 1, j, 32,
                            21, 0, 0, 0);
                    if (phaseIndex >= 0)
                        phaseIndex--;
                    flag1 = true;
                }
                if (fullRedraw != 0 || flag1) {
                    // modeShown rises by one every other frame until it reaches the lower of
                    // modeCounts[modeIndex] and targetCount. Each step restarts the icon animation
                    // if it has finished.
                    if (modeShown < modeCounts[modeIndex]
                            && modeShown < targetCount &&
                            frameCounter % 2 == 0) {
                        modeShown++;
                        if (phaseIndex == -1)
                            phaseIndex = sprites[39 + modeIndex].frameCount(
                                    1) - 1;
                    }
                    titleFont.measure("  " + modeShown + "/" + targetCount);
                    titleFont.drawString(screenGraphics,
                            modeShown + "/" + targetCount, 54, 2, 20);
                }
                updateTitle();
                break;

            case 4:
                if (fullRedraw != 0)
                    drawModeSummary(screenGraphics);
                break;

            case 6:
                updateTitle();
                break;

            case 7:
                if ((fullRedraw != 0 || displayedLevel == -1) && bonusCount > 0) {
                    String s2 = (new StringBuffer(String.valueOf(getString(73)))).append(" ")
                            .append(
                                    formatCurrency(bonusCount)).toString();
                    titleFont.drawString(screenGraphics, s2, 4, 2, 20);
                }
                updateTitle();
                break;
            case 8:
                BitmapFont bitmapfont = titleFont;
                // The goal text is right-aligned at x 237 (anchor 24 = TOP|RIGHT), and the old
                // text's measured width is cleared first so a shorter value leaves nothing behind.
                // Anchor 20 is TOP|LEFT, 40 is BOTTOM|RIGHT and 3 is centred.
                if (displayedLevel != levelGoal) {
                    if (displayedLevel != -1) {
                        bitmapfont.measure(levelNameText);
                        redrawRegion(237 - BitmapFont.textWidth, 3,
                                BitmapFont.textWidth, BitmapFont.textHeight);
                    }
                    int k = bitmapfont.getStyle();
                    levelNameText = formatCurrency(levelGoal);
                    bitmapfont.drawString(screenGraphics, levelNameText, 237, 3, 24);
                    String s1;
                    // The level number is shown one-based.
                    if (!(s1 = (new StringBuffer(String.valueOf(getString(71)))).append(" ").append(
                            Integer.toString(levelIndex2 + 1)).toString()).equals(levelLabelText))
                    {
                        if (displayedLevel != -1) {
                            bitmapfont.measure(levelLabelText);
                            redrawRegion(3, 11, BitmapFont.textWidth, BitmapFont.textHeight);
                        }
                        levelLabelText = s1;
                        bitmapfont.drawString(screenGraphics, levelLabelText, 3, 3, 20);
                        bitmapfont.setStyle(0);
                        bitmapfont.drawString(screenGraphics,
                                formatCurrency(iconIdsA[levelIndex + 1]),
                                237, 317, 40);
                    } else if (displayedLevel == -1) {
                        bitmapfont.drawString(screenGraphics, levelLabelText, 3, 3, 20);
                        bitmapfont.setStyle(0);
                        bitmapfont.drawString(screenGraphics,
                                formatCurrency(iconIdsA[levelIndex + 1]),
                                237, 317, 40);
                    }
                    displayedLevel = levelGoal;
                    // Restores the font style that was in effect before this block.
                    bitmapfont.setStyle(k);
                }
                break;
            case 5:
                if (lastHover != clearedCount) {
                    // Shown as cleared over total, where total is cleared plus remaining.
                    String s3 = clearedCount + "/" + (cardsLeft + clearedCount);
                    if (lastHover != -1) {
                        titleFont.measure(movesLabelText);
                        sprites[6].drawFrame(screenGraphics, 7, 120, 160, 0, 0, 0);
                    }
                    movesLabelText = s3;
                    titleFont.drawString(screenGraphics, movesLabelText, 4, 2,
                            20);
                    lastHover = clearedCount;
                }
                break;
        }
        if (stageFlags[menuMode]) {
            // Remaining time in thousandths of boardHeightCache; for example, countdown 30000 of
            // 60000 gives 500. boardHeightCache must be non-zero, and countdown must stay below
            // about 2,147,483 for the product to fit an int.
            barTarget = (countdown * 1000) / boardHeightCache;
            // low-time warning sound
            if (barTarget < 142
                    && !boardCleared && gameState != 7
                    && !isSoundPlaying())
                playSoundLooped(-1, 1);
            if (menuMode == 5)
                drawProgressBar(screenGraphics, (byte) 2);
            else if (menuMode == 8)
                drawProgressBar(screenGraphics, (byte) 1);
            else
                drawProgressBar(screenGraphics, (byte) 0);
        }
        titleFont.setStyle(0);
    }
}
