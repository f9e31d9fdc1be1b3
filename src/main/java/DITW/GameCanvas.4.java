package DITW;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[] animOffsets = {15, 31, 48, 64, 80};
    private static int[] lookupTable;
    private static int[] valueTable;
    private static boolean[] toggles;
    private static int[] counts;
    private static int[] indices;
    private static Graphics screenGraphics;
    private static int    frameCounter;
    private static int    levelPhase;
    private static int    gameState;
    private static int[] bonusRoute;
    private static int[] altRoute;
    private static int[] extraRoute;
    private static int[] cellStates;
    private static int[] currentRoute;
    private static int    routeIndex;
    // Accumulated line counts of the labels of the current route.
    private static byte[] levelData2;
    private static byte   menuIndex;
    private static int    maxLineWidth;
    private static int    firstVisibleLine;
    private static int    visibleLineCount;
    private static int    rowCount;
    private static int    textLineCount;
    private static int    pauseTicks2;
    private static int    textX;
    private static int    textBaseY;
    private static int[] stateStack;
    private static int[][] levelData;
    private static int[] indexStack;
    private static int    currentSlot;
    private static boolean blinking;
    private static int lastInputX;
    private static int lastInputY;
    private static boolean needsRedraw;
    private static int overlayFrame;
    private static int    selectedIndex;
    private static int    labelOffsetX;
    private static int    bottomOverlayFrame;
    private static int    bottomOverlayPeriod;
    private static boolean cursorHidden;
    private static int    hitCount;
    private static int    levelRows;
    private static int    boardLeft;
    private static int    boardTop;
    private static boolean canDraw2;
    private static int    bottomY;
    private static int    boxGapY;
    private static boolean flipped;
    private static int    heroIndex;
    private static int    boardCols;
    private static int    boardHeight;
    private static int    screenState;
    private static int    flags;
    private static int    menuMode;
    private static boolean boardCleared;
    private static boolean bonusActive;
    private static int    hintsLeft;
    private static Sprite[] animations2;
    private static boolean cardsBlocked;
    private static int    bonusCount;
    private static BitmapFont[] boardSprites;
    private static int    currentSound;
    private static boolean soundEnabled;
    private static int    keyState;
    private static int    dirtyFlagB;
    private static BitmapFont mainFont2;
    private static BitmapFont[] sprites;

    private static void setMode(int mode) {
        // Unlike pushState and popState, a mode change sets levelPhase to -1.
        gameState = mode;
        levelPhase = -1;
        needsRedraw = false;
        cursorHidden = false;
    }

    /**
     * Push the current state, route and selected index
     * onto the state stack.
     */
    private static void pushState() {
        // currentSlot is raised before writing, so the stack arrays need room for the deepest
        // nesting.
        currentSlot++;
        stateStack[currentSlot] = gameState;
        levelData[currentSlot] = currentRoute;
        indexStack[currentSlot] = routeIndex;
        routeIndex = 1;
        levelPhase = 0;
    }

    /**
     * Transition back to the previous state.
     * Pops the top entry of the state stack and restores its route.
     */
    private static void popState() {
        gameState = stateStack[currentSlot];
        int[] route = levelData[currentSlot];
        // currentSlot is lowered only after loadRoute, so the entry being popped still counts in
        // loadRoute's state-4 scan. gameState is restored first because loadRoute's music and
        // start-index rules read it.
        loadRoute(route, indexStack[currentSlot]);
        currentSlot--;
        levelPhase = 0;
        needsRedraw = false;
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
     * unselectable and leaves it out of textLineCount. startIndex must lie in 1..length-3.
     */
    private static void loadRoute(int[] newRoute, int startIndex) {

        // Check whether state 4 is on the state stack.
        levelPhase = 0;
        blinking = false;
        // Scans slots 0 to currentSlot inclusive. blinking also suppresses the menu sound in
        // handleKey and the bonus music below.
        for (int i = 0; i <= currentSlot; i++) {
            if (stateStack[i] == 4) {
                blinking = true;
                break;
            }
        }

        // Mark the entries of this route whose flag bit is not set.
        if (newRoute == altRoute) {
            // Bit i of flags controls item i+1, and an item is marked when its bit is clear. The
            // mark blocks activation, hides soft key label 59 and shows text 172.
            for (int i = 0; i < altRoute.length - 3; i++) {
                if ((flags & (1 << i)) == 0) {
                    altRoute[i + 1] |= 0x10000;
                } else {
                    altRoute[i + 1] &= ~0x10000;
                }
            }
        }

        // Set the level data.
        levelData2[0] = 0;
        menuIndex = 0;
        int maxLineLength = 20;
        int[] lineLengths = new int[maxLineLength];

        // Set the selected route.
        maxLineWidth = 0;
        currentRoute = newRoute;
        routeIndex = startIndex;

        // Start the music.
        if ((!blinking && gameState == 2 && currentRoute == bonusRoute && pauseTicks2 == 0 || gameState == 1) && (currentSound != 0 & !cardsBlocked)) {
            playSoundLooped(0, -1);
        }

        // In state 1 always start at the first item.
        if (gameState == 1) {
            routeIndex = 1;
        }

        // Count the visible labels and organize
        // position data in the level data array.
        rowCount = 0;
        textLineCount = 0;
        for (int i = 1; i <= currentRoute.length - 3; i++) {
            if ((currentRoute[i] & 0x20000) == 0) {
                rowCount++;
                if ((currentRoute[i] & 0x80000) == 0) {
                    textLineCount++;

                    int label = currentRoute[i];

                    // Get the text for the label.
                    String text = getText(label & 0xFFFF);

                    // Add the extra lines of the label
                    // to the accumulated line count.
                    levelData2[i] = (byte) (levelData2[i - 1] + (BitmapFont.splitLines(text, 0, text.length(), '\n', lineLengths) - 1));
                    menuIndex = levelData2[i];

                    // Measure the label.
                    mainFont2.measure(text);

                    // Set maximum label width.
                    if (BitmapFont.textWidth > maxLineWidth) {
                        maxLineWidth = BitmapFont.textWidth;
                    }
                }
            }
        }

        // Set the item to start with if there are labels
        // (skipping those with invisible and unselectable IDs).
        if (textLineCount > 0) {
            // This loop ends only because textLineCount > 0 guarantees at least one entry with
            // neither 0x20000 nor 0x80000 set. It wraps from the last item back to 1.
            while ((currentRoute[routeIndex] & 0xA0000) != 0) {
                if (++routeIndex > currentRoute.length - 3) {
                    routeIndex = 1;
                }
            }
        }

        // Calculate the offsets for the grid.
        visibleLineCount = 5;
        computeScrollWindow();

        // Set the soft key labels for the new menu.
        boardLeft = currentRoute[currentRoute.length - 2];
        boardTop = currentRoute[currentRoute.length - 1];
    }

    /**
     * Repaints the bottom strip of the display.
     */
    private static void paintFooter() {
        // Clips drawing to the bottom 30 pixels of the 240x320 screen, then restores the
        // full-screen clip.
        screenGraphics.setClip(0, 290, 240, 30);
        drawBackdrop();
        screenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Paints the board backdrop and the menu labels of the current screen.
     */
    private static void paintMenu() {

        int labelID1 = -1;
        int labelID2 = -1;
        selectedIndex = -1;
        bottomOverlayFrame = -1;

        // Paint the header.
        if (flipped) {
            boardSprites[2].drawFrame(screenGraphics, 0, 120, 0, 0, 0, 0);
        } else {
            boardSprites[2].drawFrame(screenGraphics, 1, 120, 0, 0, 0, 0);
        }

        // Pick the board frame matching the board size.
        int menuLayout = 0;

        // Frame 0 is used for any board size not listed for the hero.
        switch (heroIndex) {
            case 1:
                if (boardCols == 6 && boardHeight == 6) {
                    menuLayout = 2;
                } else if (boardCols == 5 && boardHeight == 6) {
                    menuLayout = 3;
                } else if (boardCols == 6 && boardHeight == 5) {
                    menuLayout = 4;
                }
                break;
            case 2:
                if (boardCols == 6 && boardHeight == 7) {
                    menuLayout = 2;
                } else if (boardCols == 6 && boardHeight == 6) {
                    menuLayout = 3;
                } else if (boardCols == 7 && boardHeight == 6) {
                    menuLayout = 4;
                }
                break;
            case 3:
                if (boardCols == 6 && boardHeight == 6) {
                    menuLayout = 2;
                } else if (boardCols == 7 && boardHeight == 6) {
                    menuLayout = 3;
                }
                break;
            case 4:
                if (boardCols == 6 && boardHeight == 6) {
                    menuLayout = 2;
                } else if (boardCols == 6 && boardHeight == 5) {
                    menuLayout = 3;
                } else if (boardCols == 5 && boardHeight == 6) {
                    menuLayout = 4;
                } else if (boardCols == 7 && boardHeight == 6) {
                    menuLayout = 5;
                } else if (boardCols == 6 && boardHeight == 7) {
                    menuLayout = 6;
                } else if (boardCols == 4 && boardHeight == 4) {
                    menuLayout = 7;
                } else if (boardCols == 5 && boardHeight == 4) {
                    menuLayout = 8;
                } else if (boardCols == 5 && boardHeight == 5) {
                    menuLayout = 9;
                }
                break;
            case 5:
                if (boardCols == 6 && boardHeight == 6) {
                    menuLayout = 2;
                }
                break;
            case 6:
                if (boardCols == 6 && boardHeight == 7) {
                    menuLayout = 2;
                }
                break;
            case 7:
                if (boardCols == 4 && boardHeight == 4) {
                    menuLayout = 2;
                } else if (boardCols == 5 && boardHeight == 4) {
                    menuLayout = 3;
                } else if (boardCols == 4 && boardHeight == 5) {
                    menuLayout = 4;
                } else if (boardCols == 6 && boardHeight == 4) {
                    menuLayout = 5;
                } else if (boardCols == 4 && boardHeight == 6) {
                    menuLayout = 6;
                } else if (boardCols == 6 && boardHeight == 6) {
                    menuLayout = 7;
                } else if (boardCols == 7 && boardHeight == 6) {
                    menuLayout = 8;
                } else if (boardCols == 6 && boardHeight == 7) {
                    menuLayout = 9;
                }
                break;
        }

        boardSprites[0].drawFrame(screenGraphics, menuLayout, 120, 171, 0, 0, 0);

        // Display center circle if applicable.
        if (screenState != 6 && !boardCleared && !bonusActive) {
            sprites[11].drawFrame(screenGraphics, 5, 120, 152, 0, 0, 0);
        }

        // Choose the labels for the current menu mode.
        switch (menuMode) {
            case 0:
                labelID2 = 8;
                break;

            case 1:
            case 2:
            case 3:
                labelID1 = 7;
                labelID2 = 8;
                break;

            case 5:
                labelID1 = 7;
                break;

            case 6:
            case 9:
                labelID2 = 8;
                break;

            case 7:
                if (bonusCount > 0) {
                    labelID1 = 7;
                }
                labelID2 = 8;
                break;

            case 8:
                labelID1 = 5;
                labelID2 = 6;
                break;
        }

        // Paint menu labels if necessary.
        if (labelID1 != -1) {

            // Paint the label.
            sprites[6].drawFrame(screenGraphics, labelID1, 120, 160, 0, 0, 0);

            // Set the top label bounds.
            if (labelID1 == 5) {
                labelOffsetX = 56;
            } else {
                labelOffsetX = 45;
            }
            // In menu modes 2 and 3 the selected index is 18 rather than the label frame.
            if (menuMode == 2 || menuMode == 3) {
                selectedIndex = 18;
            } else {
                selectedIndex = labelID1;
            }
        }
        if (labelID2 != -1) {

            // Paint the label.
            sprites[6].drawFrame(screenGraphics, labelID2, 120, 160, 0, 0, 0);

            // Set the bottom overlay label.
            bottomOverlayPeriod = 45;
            bottomOverlayFrame = labelID2;
        }
    }

    /**
     * Displays the labels for the left and right soft keys.
     * A label of 65 means no label.
     */
    private static void paintSoftKeys(Graphics g, int i, int j) {

        // Do not paint the options if not visible.
        if (!canDraw2) {
            return;
        }

        // Calculate the animation frames for
        // the labels and buttons.
        int l = j;
        int k = i;
        needsRedraw = true;
        // The frame is recomputed only when the label pair changes. It is 0 for both labels, 1 for
        // only i (drawn at x 235) and 2 for only j (drawn at x 5). needsRedraw is cleared only
        // when both newly become 65.
        if (lastInputX != l || lastInputY != k) {
            lastInputX = l;
            lastInputY = k;
            if (l != 65 && k != 65) {
                overlayFrame = 0;
            } else if (k != 65) {
                overlayFrame = 1;
            } else if (l != 65) {
                overlayFrame = 2;
            } else {
                needsRedraw = false;
            }
        }
        if (l != 65 && k != 65) {
            sprites[6].drawFrame(g, 0, 120, 160, 0, 0, 0);
        } else if (k != 65) {
            sprites[6].drawFrame(g, 1, 120, 160, 0, 0, 0);
        } else if (l != 65) {
            sprites[6].drawFrame(g, 2, 120, 160, 0, 0, 0);
        }

        // Display the labels.
        int markerID = mainFont2.getPalette();
        if (l != 65) {
            // Label 30 is drawn with palette 1. The previous palette is then restored so later
            // text keeps its colors.
            if (l == 30) {
                mainFont2.setPalette(1);
            }
            mainFont2.drawString(g, getString(l), 5, 314, 36);
            if (l == 30) {
                mainFont2.setPalette(markerID);
            }
        }
        if (k != 65) {
            if (k == 30) {
                mainFont2.setPalette(1);
            }
            mainFont2.drawString(g, getString(k), 235, 314, 40);
            if (k == 30) {
                mainFont2.setPalette(markerID);
            }
        }
    }

    /**
     * Paints the selected menu line and the scroll arrows.
     */
    private static void paintRouteLines(Graphics g, boolean drawMode, BitmapFont font) {

        // Nothing to draw without text lines.
        if (textLineCount <= 0) {
            return;
        }

        // Get the position of the selected item
        // among the visible lines.
        int lvl = routeIndex;
        for (int i = firstVisibleLine; i < routeIndex; i++) {
            if ((currentRoute[i] & 0x20000) != 0) {
                lvl--;
            }
        }
        // lvl becomes the 1-based row of the selected item within the window. With
        // firstVisibleLine 3, routeIndex 5 and no hidden items, lvl is 3. It must be at least 1
        // for levelData2[lvl - 1].
        lvl -= firstVisibleLine - 1;

        // Compute the y position of the selected item.
        int id = currentRoute[routeIndex];
        int startY = 0;
        int count = levelData2[lvl] - levelData2[lvl - 1];
        // A multi-line selected label is centered. The height of the extra lines above is added,
        // plus half of the label's own extra lines; one extra line at height 12 adds 6.
        if (count > 0) {
            startY = textBaseY + lvl * 22 + levelData2[lvl - 1] * (font.getFontSize() + font.spacing[0] & 0xFF) + count * (font.getFontSize() + font.spacing[0] & 0xFF) / 2;
        } else {
            startY = textBaseY + lvl * 22 + levelData2[lvl] * (font.getFontSize() + font.spacing[0] & 0xFF);
        }
        // Subtracting one row pitch puts row 1 at textBaseY.
        startY -= 22;

        // Do not draw scroll arrows if the menu fits on a page.
        if (rowCount > visibleLineCount) {

            // Draw scroll arrows, during arrow key scroll.
            if (hitCount != -1) {
                if (hitCount == 2) {
                    sprites[11].drawAnimFrame(g, hitCount, levelRows % 4, 120, boxGapY + 9, 0, 0, 0);
                    if (++levelRows >= 4) {
                        hitCount = -1;
                    }
                } else if (hitCount == 3) {
                    sprites[11].drawAnimFrame(g, hitCount, levelRows % 4, 120, boxGapY + bottomY - 15, 0, 0, 0);
                    if (++levelRows >= 4) {
                        hitCount = -1;
                    }
                }

                // Draw the generic scroll display.
            } else {
                sprites[11].drawAnimFrame(g, 0, frameCounter % 4, 120, boxGapY + 9, 0, 0, 0);
                sprites[11].drawAnimFrame(g, 1, frameCounter % 4, 120, boxGapY + bottomY - 15, 0, 0, 0);
            }
        }

        // Draw the selected label.
        BitmapFont textFont = font;
        int entryCode = id;
        int lineY = startY;
        int pad = 0;
        Graphics g2 = g;
        String label = getText(entryCode & 0xFFFF);

        // Both palettes are saved because sprites[9] and the font are shared with other drawing.
        int oldSpacing = sprites[9].getPalette();
        int oldFontSpacing = textFont.getPalette();
        textFont.setPalette(0);

        // Label 2 uses other palettes.
        if (label.equals(getString(2))) {
            sprites[9].setPalette(1);
            textFont.setPalette(3);
        }

        // Paint the line highlight and the label.
        sprites[9].drawFrame(g2, 0, 120, lineY + 8, 0, 0, 0);
        textFont.drawString(g2, label, textX, lineY, 17);

        // Display the locked item icon if necessary.
        if (isLockedLabel(label)) {
            drawLock(g2, textX + (BitmapFont.textWidth >> 1) + 3, lineY + (BitmapFont.textHeight >> 1), 6);
        }

        // Restore the palettes.
        if (label.equals(getString(2))) {
            sprites[9].setPalette(oldSpacing);
        }
        textFont.setPalette(oldFontSpacing);

        // Move and paint the two animations at random positions.
        if (currentRoute == bonusRoute) {
            // New positions are drawn every frame but used only when an animation has finished and
            // restarts.
            int xLeft = randomBelow(80), yLeft = randomBelow(100);
            int xRight = 185 + randomBelow(120 - 75), yRight = randomBelow(200);
            for (int i = 0; i < 2; i++) {
                if (animations2[i].isFinished()) {
                    if (i % 2 == 0) {
                        // Positions are stored shifted left by 8 bits.
                        animations2[i].x = xLeft << 8;
                        animations2[i].y = yLeft << 8;
                    } else {
                        animations2[i].x = xRight << 8;
                        animations2[i].y = yRight << 8;
                    }
                    animations2[i].start(0);
                } else {
                    animations2[i].update();
                }

                animations2[i].draw(g);
            }
        }

        // For a marked entry of this route, show text 172
        // in the bottom part of the screen.
        if (currentRoute == altRoute && (id & 0x10000) != 0) {
            String pass = getString(172);
            int oldMode = mainFont2.getFontSize();
            // The font size is set before wrap so the line breaks match the drawn size. Size and
            // palette are restored afterwards.
            mainFont2.setFontSize(3);
            mainFont2.wrap(pass, 206);
            int oldPalette = mainFont2.getPalette();
            mainFont2.setPalette(1);
            mainFont2.drawWrapped(g, pass, BitmapFont.wrapLines, 120, 282, 0, -1, 33);
            mainFont2.setPalette(oldPalette);
            mainFont2.setFontSize(oldMode);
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
        boardLeft = currentRoute[currentRoute.length - 2];
        boardTop = currentRoute[currentRoute.length - 1];

        // Hide label 59 for marked entries.
        if ((currentRoute[routeIndex] & 0x10000) != 0) {
            if (boardLeft == 59) {
                boardLeft = 65;
            }
            if (boardTop == 59) {
                boardTop = 65;
            }
            paintFooter();
        }

        // Display the menu labels.
        paintSoftKeys(screenGraphics, boardLeft, boardTop);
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
        int min = visibleLineCount / 2;

        if (rowCount > visibleLineCount) {

            // Count visible lines above the selected item.
            int lineCount = 1;
            int i;
            for (i = routeIndex - 1; i > 0 && lineCount - 1 < min; i--) {
                if ((currentRoute[i] & 0x20000) == 0) {
                    lineCount++;
                }
            }
            int firstLine = i + 1;

            // Count visible lines below the selected item.
            for (int j = routeIndex + 1; j <= currentRoute.length - 3 && lineCount < visibleLineCount; j++) {
                if ((currentRoute[j] & 0x20000) == 0) {
                    lineCount++;
                }
            }

            // Fill the rest of the page upwards.
            for (; lineCount < visibleLineCount && firstLine > 1; firstLine--) {
                if ((currentRoute[firstLine - 1] & 0x20000) == 0) {
                    lineCount++;
                }
            }

            // Set the first displayed label.
            if (firstLine != firstVisibleLine) {
                firstVisibleLine = firstLine;
                // dirtyFlagB is set only when the window actually moves.
                dirtyFlagB = 1;
            }
            return;
        }

        // Otherwise set the menu positions to the beginning.
        firstVisibleLine = 1;
    }

    /**
     * Handles key input for the current menu.
     */
    private static void handleInput2() {

        // Run the pending command once the delay has passed.
        if (pauseTicks2 > 0) {
            // pauseTicks2 is set to 3 on activation, so the command runs on the third following
            // call and input is ignored until then. dispatchCommand gets the full entry with its
            // flag bits, while handleKey gets only the low 16 bits.
            if (--pauseTicks2 == 0) {
                dispatchCommand(currentRoute[routeIndex]);
            }
            return;
        }

        // Scroll through the menu selections.
        if (textLineCount > 0) {
            int oldRouteIndex = routeIndex;
            if ((keyState & 0x404) != 0) {
                do {
                    // Moving back past 1 wraps to the last item. The do-while skips hidden and
                    // unselectable entries and ends because textLineCount > 0.
                    if (--routeIndex <= 0) {
                        routeIndex = currentRoute.length - 3;
                    }
                } while ((currentRoute[routeIndex] & 0xA0000) != 0);
                // hitCount 2 or 3 plays four frames of the top or bottom arrow animation in
                // paintRouteLines, counted in levelRows, then returns to -1.
                hitCount = 2;
                levelRows = 0;
                computeScrollWindow();
            } else if ((keyState & 0x900) != 0) {
                do {
                    if (++routeIndex > currentRoute.length - 3) {
                        routeIndex = 1;
                    }
                } while ((currentRoute[routeIndex] & 0xA0000) != 0);
                hitCount = 3;
                levelRows = 0;
                computeScrollWindow();
            }
            if (oldRouteIndex != routeIndex) {
                refreshSoftKeys();
            }
        }

        // Check for left and right soft key activation.
        // Check for activation of the highlighted item.
        if (currentRoute != cellStates) {
            if ((keyState & 0x8000) != 0) {
                // Label 65 means no label, so the key does nothing. The return still ends input
                // handling for this call.
                if (boardLeft != 65) {
                    dispatchCommand(boardLeft);
                }
                return;
            } else if ((keyState & 0x10000) != 0) {
                if (boardTop != 65) {
                    dispatchCommand(boardTop);
                }
                return;
            } else if ((keyState & 0x4020) != 0 && (currentRoute[routeIndex] & 0x10000) == 0 && textLineCount > 0) {
                handleKey(currentRoute[routeIndex] & 0xFFFF);
                pauseTicks2 = 3;
                return;
            }

            // On this route any key activates the item.
        } else if (keyState != 0) {
            dispatchCommand(currentRoute[routeIndex]);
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
        if (!blinking && !isLockedLabel(getString(cursorType))) {
            playSoundLooped(1, 1);
        }
    }

}
