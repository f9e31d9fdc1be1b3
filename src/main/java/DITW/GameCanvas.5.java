package DITW;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import jukebox.Game;

/**
 * All state is static, so every instance of this canvas shares one set of screen, menu and
 * progress fields.
 */
public final class GameCanvas extends Canvas implements Runnable {

  private static int[] stepValues = {15, 31, 48, 64, 80};

  private static int[] rowOffsets;

  private static int[] colorTable;

  private static byte[] byteBuffer;

  private static boolean[] enabledFlags;

  private static int[] offsetTable;

  private static int[] sizeTable;

  private static boolean initialized;

  private static boolean active;

  private static boolean overlayShown;

  private static Image backBuffer;

  private static Graphics screenGraphics;

  private static int frameCounter;

  private static int levelPhase;

  private static int gameState;

  private static int[] bonusRoute;

  private static int[] animFrames;

  private static int[] cellAges;

  private static int[] cellOriginX;

  private static int[] cellOriginY;

  private static int[] mainRoute;

  private static int[] cellOffsets2;

  private static int[] cellStates;

  private static int[] cellTimers;

  private static int[] menuBack;

  private static int[] currentRoute;

  private static int routeIndex;

  private static int textLineCount;

  private static int pauseTicks2;

  private static int[][] levelData2;

  private static int[] indexStack;

  private static int currentSlot;

  private static boolean blinking;

  private static int selectedIndex;

  private static int labelOffsetX;

  private static int bottomOverlayFrame;

  private static int bottomOverlayPeriod;

  private static boolean panelDrawn;

  private static int bonus;

  private static int counterAY;

  private static int bottomBorderSprite;

  private static int bottomSprite;

  private static boolean canDraw;

  private static boolean[] cachePalettes;

  private static int loadCounter;

  private static int loadIndex;

  private static int loadStep;

  private static String defaultUrl;

  private static byte separator;

  private static int progressTotal;

  private static int progress;

  private static String pendingUrl;

  private static int unlockedMask;

  private static int panelHeight;

  private static int panelTop;

  private static int topBorderY;

  private static int bottomBorderY;

  private static int currentIndex2;

  private static int currentItem;

  private static int pauseCount;

  private static byte shownBits;

  private static int[] menuItems;

  private static byte[] tileStates;

  private static byte[] stageCleared;

  private static int animElapsed;

  private static int dragY;

  private static byte[] levelData3;

  private static byte[] tileBest;

  private static int speedX;

  private static boolean flipped;

  private static int heroIndex;

  private static int menuOffset;

  private static int menuTarget;

  private static int menuStep;

  private static boolean hasMenuAssets;

  private static boolean pauseFlag;

  private static int[] cellDrawState;

  private static int screenState;

  private static int flagMask;

  private static int menuMode;

  static int dragScale;

  private static Animation[] animations2;

  private static int progressPermille;

  private static boolean suppressEvents;

  private static byte[] slotsA;

  private static int countA;

  private static byte[] saveFlags;

  private static int countB;

  private static byte[] medalFlags;

  private static int countC;

  private static byte[] slotsD;

  private static int countD;

  private static byte[] slotsE;

  private static int countE;

  private static byte[] clearedFlags;

  private static int bitShift;

  private static int[] extraTiles;

  private static int elapsedSeconds;

  private static int bestScore;

  private static int placeCalls;

  private static int spreadCalls;

  private static int statC;

  private static int recycleCount;

  private static int maxCombo;

  private static int bestCombo;

  private static int peakSelected;

  private static int cellHits;

  private static int savedTimeLeft;

  private static int fourCount;

  private static int fiveCount;

  private static int bonusCount;

  private static int bestPercent;

  private static byte[] levelUnlocked3;

  private static int countF;

  private static int flagsA;

  private static int flagsB;

  private static boolean menuDone;

  private static boolean soundEnabled;

  private static int[] levelSizes;

  private static int dialogType;

  private static int lastDrawnRow;

  private static int lastDrawnCol;

  private static Sprite mainFont2;

  private static Sprite bigFont;

  private static Sprite[] sprites;

  private static Sprite panelEdge;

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
        setRoute(cellTimers);
        routeIndex = 2;
        break;

      case 10:
        hasMenuAssets = false;
        pushState();
        menuMode = 0;
        heroIndex = byteBuffer[menuMode];
        resetCounter();
        break;

      case 11:
        hasMenuAssets = false;
        pushState();
        menuMode = 1;
        heroIndex = byteBuffer[menuMode];
        resetCounter();
        break;

      case 12:
        hasMenuAssets = false;
        pushState();
        menuMode = 2;
        heroIndex = byteBuffer[menuMode];
        resetCounter();
        break;

      case 13:
        hasMenuAssets = false;
        pushState();
        menuMode = 3;
        heroIndex = byteBuffer[menuMode];
        resetCounter();
        break;

      case 14:
        hasMenuAssets = false;
        pushState();
        menuMode = 4;
        heroIndex = byteBuffer[menuMode];
        resetCounter();
        break;

      case 15:
        hasMenuAssets = false;
        pushState();
        menuMode = 5;
        heroIndex = byteBuffer[menuMode];
        flipped = false;
        resetCounter();
        break;

      case 16:
        pushState();
        menuMode = 6;
        heroIndex = byteBuffer[menuMode];
        resetCounter();
        break;

      case 17:
        // Gives progress in thousandths, truncated, e.g. 3 of 8 gives 375. progressTotal must be
        // non-zero here.
        progressPermille = progress * 1000 / progressTotal;
        hasMenuAssets = false;
        pushState();
        menuMode = 7;
        heroIndex = byteBuffer[menuMode];
        resetCounter();
        break;

      case 0:
      case 62:
        resetCursor();
        setRoute(cellOffsets2);
        routeIndex = 2;
        break;

      case 3:
        // A positive separator leads to the same menu mode 7 as command 17, but it also stops the
        // sound and keeps the previous progressPermille.
        if (separator > 0) {
          hasMenuAssets = false;
          pushState();
          stopSound();
          menuMode = 7;
          heroIndex = byteBuffer[menuMode];
          resetCounter();
          break;
        }
        setMode(41);
        break;

      case 8:
        initScreen(3, 0, 8);
        break;

      case 22:
        initScreen(4, 6, 22);
        break;

      case 54:
        soundEnabled = true;
        paintRouteLines(screenGraphics, false, bigFont);
        setMode(1);
        break;

      case 55:
        soundEnabled = false;
        paintRouteLines(screenGraphics, false, bigFont);
        setMode(1);
        break;

      case 7:
        setRoute(animFrames);
        break;

      case 18:
        initScreen(1, 3, 18);
        break;

      case 19:
        initScreen(6, 15, 122);
        break;

      case 20:
        initScreen(2, 8, 20);
        break;

      case 31:
        setRoute(cellOriginX);
        break;

      case 24:
        setRoute(cellOriginY);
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
        lastDrawnCol = lastDrawnRow = -1;
        for (int i = 0; i < 49; ++i) {
          cellDrawState[i] = 2;
        }
        break;

      case 30:
        if (blinking) {
          pushState();
          currentIndex2 = 0;
          lastDrawnCol = lastDrawnRow = -1;
          pauseCount = 5;
          setMode(19);
          // Starts on the middle item, e.g. index 3 of 7.
          currentItem = menuItems.length / 2;
        } else {
          initScreen(0, menuItems.length / 2, 30);
        }
        break;

      case 42:
      case 52:
        selectSprites(5);
        if (currentRoute == cellStates) {
          mainFont2.setPalette(0);
          pauseFlag = false;
        } else {
          if (menuMode == 7) {
            // In menu mode 7, dragY accumulates every dragScale, while bonusCount keeps the
            // largest one seen.
            dragY += dragScale;
            if (dragScale > bonusCount) {
              bonusCount = dragScale;
            }
          }
          if (currentRoute == cellOffsets2) {
            for (int i = 0; i < 2; ++i) {
              // Each of the two animations is stepped to its end before the stack is unwound. This
              // loop only ends if isFinished eventually returns true.
              while (!animations2[i].isFinished()) {
                animations2[i].update();
              }
            }
          }
          clearActors();
          // Pops every saved state, leaving currentSlot below 0.
          while (currentSlot >= 0) {
            popState();
          }
        }
        break;

      case 43:
        if (currentRoute == cellStates) {
          pauseFlag = false;
          clearActors();
          // Stops with slot 0 still saved. The case then falls through, and command 49's popState
          // removes that slot too.
          while (currentSlot >= 1) {
            popState();
          }
        }
        // falls through

      case 49:
        popState();
        lastDrawnRow = -1;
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
        lastDrawnCol = lastDrawnRow = -1;
        for (int i = 0; i < 49; ++i) {
          cellDrawState[i] = 2;
        }
        if (currentRoute == bonusRoute) {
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
        dragScale = 0;
        countTileTypes();
        setMode(4);
        lastDrawnCol = lastDrawnRow = -1;
        updateState();
        if (menuMode == 0) {
          stepCellsEased(2);
        }
        break;

      case 2:
        pendingUrl = defaultUrl;
        break;

      case 59:
        if (textLineCount > 0) {
          // Only the low 16 bits of the route entry are used as the key.
          handleKey(currentRoute[routeIndex] & 65535);
          pauseTicks2 = 3;
        }
        break;

      case 40:
        popState();
        lastDrawnRow = -1;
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
        if (menuMode == 7) {
          dragY += dragScale;
          if (dragScale > bonusCount) {
            bonusCount = dragScale;
          }
        }
        setMode(41);
        break;

      case 45:
        selectSprites(5);
        if (menuMode == 7) {
          dragY += dragScale;
          if (dragScale > bonusCount) {
            bonusCount = dragScale;
          }
        }
        clearActors();
        while (currentSlot >= 1) {
          popState();
        }
        break;

      case 39:
        for (int i = 0; i < 6; ++i) {
          extraTiles[i] = 0;
        }
        elapsedSeconds = 0;
        bestScore = 0;
        placeCalls = 0;
        spreadCalls = 0;
        statC = 0;
        recycleCount = 0;
        maxCombo = 0;
        bestCombo = 0;
        bonusCount = 0;
        peakSelected = 0;
        cellHits = 0;
        savedTimeLeft = 0;
        fourCount = 0;
        fiveCount = 0;
        animElapsed = 0;
        dragY = 0;
        flagsA = 0;
        flagsB = 0;
        flagMask = 1;
        bestPercent = 0;
        shownBits = 0;
        countA = -1;
        slotsA = new byte[15];

        for (int i = 0; i < 15; ++i) {
          slotsA[i] = 0;
        }

        countB = -1;
        saveFlags = new byte[15];

        for (int i = 0; i < 15; ++i) {
          saveFlags[i] = 0;
        }

        countC = -1;
        medalFlags = new byte[15];

        for (int i = 0; i < 15; ++i) {
          medalFlags[i] = 0;
        }

        countD = -1;
        slotsD = new byte[15];

        for (int i = 0; i < 15; ++i) {
          slotsD[i] = 0;
        }

        countE = -1;
        slotsE = new byte[15];

        for (int i = 0; i < 15; ++i) {
          slotsE[i] = 0;
        }

        countF = -1;
        levelUnlocked3 = new byte[15];

        for (int i = 0; i < 15; ++i) {
          levelUnlocked3[i] = 0;
        }

        bitShift = -1;
        clearedFlags = new byte[15];

        for (int i = 0; i < 15; ++i) {
          clearedFlags[i] = 0;
        }

        speedX = 4;
        stageCleared[0] = 1;
        menuDone = true;
        unlockedMask = 0;
        speedX = 0;

        for (int i = 0; i < 64; ++i) {
          levelData3[i] = 0;
          tileBest[i] = 0;
        }

        for (int i = 0; i < 8; ++i) {
          tileStates[i] = 2;
        }

        for (int i = 0; i < 16; ++i) {
          stageCleared[i] = 0;
        }

        // The slot value has to be read before popState, because it belongs to the slot being
        // removed.
        int savedRoute = indexStack[currentSlot];
        popState();
        routeIndex = savedRoute;
        lastDrawnRow = -1;
        resetKeyState(0);
        break;
    }

  }

  private static void drawCaption(Graphics graphics, Sprite sprite, String text, int y) {
    // The caption shows on two frames out of every four, so it blinks. For example, frames 0 and 1
    // draw it and frames 2 and 3 do not.
    if (frameCounter % 4 < 2) {
      int yOffset = 0;
      if (gameState == 4 && (screenState == 45 || screenState == 46)) {
        yOffset = 19;
      } else if (gameState == 2 && currentRoute == cellStates) {
        yOffset = 32;
      }
      // Screen state 8 overrides both offsets above.
      if (screenState == 8) {
        yOffset = 0;
      }

      short[] lines = sprite.wrapText(text, 230);
      int savedColor = sprite.getPalette();
      sprite.setPalette(1);
      // The position comes from panelTop and panelHeight as left by the last drawPanelFull, not
      // from y, so a panel must be drawn first. Example: top 80, height 170, no offset gives
      // 80+170+34-12 = 272.
      sprite.drawText(graphics, text, lines, 120, panelTop + panelHeight + 34 - 12 - yOffset, 0, -1, 33);
      sprite.setPalette(savedColor);
    }

  }

  private static int drawFramedPanel(Graphics graphics, int y, int height, Sprite captionSprite, String caption, Sprite bodySprite, String body, int titleY, int bodyY, Sprite iconSprite, int iconIndex, boolean showText, int lineCount, int pageIndex, int totalPages) {
    // A real page index turns on both the bottom border and the plain style. 160 is the vertical
    // centre, 232 the height cap and 3 the line spacing.
    return layoutPanel(160, 232, captionSprite, caption, bodySprite, body, titleY, 3, iconSprite, iconIndex, showText, 0, lineCount, pageIndex != -1, pageIndex, totalPages, pageIndex != -1);
  }

  // Sizes a panel to its icon and wrapped text, draws it centred on centerX and returns its height.
  private static int layoutPanel(int centerX, int maxHeight, Sprite captionSprite, String caption, Sprite bodySprite, String body, int titleY, int bodyY, Sprite iconSprite, int iconIndex, boolean showText, int offsetY, int lineCount, boolean showBottom, int pageIndex, int totalPages, boolean center) {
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

    // bodyY is a line spacing, and -1 leaves the sprite's current spacing unchanged.
    if (bodyY != -1) {
      bodySprite.setLineSpacing(bodyY);
    }

    // titleY is used as the wrap width.
    bodySprite.wrapText(body, titleY);
    // Sprite.lineInfo[0] holds the line count from the wrapText just above. Example: 3 lines,
    // lineHeight 14, spacing 3 gives 3*14 + 2*3 = 48.
    int textHeight = Sprite.lineInfo[0] * Sprite.lineHeight + (Sprite.lineInfo[0] - 1) * bodySprite.getLineSpacing();
    int rows = 2;
    if (iconIndex != -1 || showText) {
      ++rows;
    }

    int height = lineCount * rows + iconHeight + offsetY + textHeight;
    // The lower bound of 170 is applied last, so it wins even when maxHeight is smaller.
    if (height > maxHeight) {
      height = maxHeight;
    }
    if (height < 170) {
      height = 170;
    }
    int savedColor = captionSprite.getPalette();
    if (captionSprite.equals(mainFont2)) {
      captionSprite.setPalette(1);
    }

    // centerX is used as a vertical centre: the top is centerX - height/2, e.g. 160 - 85 = 75 for
    // height 170.
    drawPanelFull(screenGraphics, centerX - (height >> 1), height, caption != null, captionSprite, caption, showBottom, center);
    captionSprite.setPalette(savedColor);
    if (iconIndex != -1) {
      iconSprite.drawFrame(screenGraphics, iconIndex, 120, (height - lineCount - textHeight >> 1) + centerX - (height >> 1) - (iconHeight >> 1), 0, 0, 0);
    }

    // The text is wrapped again because Sprite.lineInfo is static and drawPanelFull may have
    // overwritten it while wrapping the caption.
    bodySprite.wrapText(body, titleY);
    bodySprite.drawText(screenGraphics, body, Sprite.lineInfo, 120, centerX + (height >> 1) - lineCount, 0, -1, 33);
    if (pageIndex != -1 && totalPages > 1) {
      savedColor = captionSprite.getPalette();
      if (captionSprite.equals(mainFont2)) {
        captionSprite.setPalette(1);
      }

      // The page counter sits 14 pixels below the panel's bottom edge.
      captionSprite.drawString(screenGraphics, pageIndex + " / " + totalPages, 120, centerX + (height >> 1) + 34 - 20, 3);
      captionSprite.setPalette(savedColor);

      sprites[11].drawFrame(screenGraphics, 4, 120, centerX + (height >> 1) + 34 - 20, 0, 0, 0);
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
      if (gameState == 2 && currentRoute == bonusRoute || gameState == 5 && currentRoute == cellAges || gameState == 22) {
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
        if (gameState == 2 && currentRoute == bonusRoute || gameState == 5 && currentRoute == cellAges || gameState == 22) {
          if (gameState == 22 && dialogType != 5) {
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
    } else if (gameState == 4 && (screenState == 45 || screenState == 46)) {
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
    if (!hasTarget() && (gameState != 4 || screenState != 45 && screenState != 46 && screenState != 8 && screenState != 36 && screenState != 21) && gameState != 18
        && (gameState != 2 || currentRoute != menuBack)) {
      tintImageRegion(screenGraphics, backBuffer, left, top + topHeight, width, height - topHeight - bottomHeight);
    } else {
      int fillH = height - topHeight - bottomHeight - 1;
      // On the menuBack route the fill reaches the full body height. Elsewhere it stops one pixel
      // short.
      if (gameState == 2 && currentRoute == menuBack) {
        ++fillH;
      }
      fillAreaTiled(screenGraphics, left, top + topHeight, width, fillH);
    }

    if (!plainStyle) {
      // Stripe frames are clipped to the body. The clip is reset to the full 240x320 screen
      // afterwards.
      graphics.setClip(left, top + topHeight, width, height - topHeight - bottomHeight);

      // Stripes repeat every 10 pixels down the body.
      for (int rowY = top + topHeight; rowY < top + height - bottomHeight; rowY += 10) {
        sprites[6].drawFrame(graphics, leftStripe, 120, rowY, 0, 0, 0);
        sprites[6].drawFrame(graphics, rightStripe, 120, rowY, 0, 0, 0);
      }

      graphics.setClip(0, 0, 240, 320);
    } else if (gameState != 4 || screenState != 45 && screenState != 46) {
      sprites[6].drawFrame(graphics, 3, 120, 160, 0, 0, 0);
      panelEdge.drawFrame(graphics, 0, 120, panelTop, 0, 0, 0);
      panelEdge.drawFrame(graphics, 0, 120, panelTop + panelHeight - 1, 0, 0, 0);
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
      if (captionSprite.equals(mainFont2)) {
        captionSprite.setPalette(1);
      }

      if (!plainStyle) {
        captionSprite.drawText(graphics, caption, lines, 120, top + 12, 0, -1, 17);
      } else {
        captionSprite.drawText(graphics, caption, lines, 120, panelTop - captionOffset, 0, -1, 33);
      }

      captionSprite.setPalette(savedColor);
    }

  }

  private static void drawBackground() {
    if (gameState != 18) {
      if (gameState == 4 || gameState == 5) {
        sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
        canDraw = true;
        if (gameState == 4 && screenState != 8 && screenState != 36 && screenState != 21) {
          paintMenu();
        }

        return;
      }

      if (gameState == 2 && (currentRoute == bonusRoute || currentRoute == mainRoute)) {
        sprites[0].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
        canDraw = true;
        return;
      }
    }

    sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
    canDraw = true;
  }

  private static void drawOverlays(Graphics graphics) {
    if (selectedIndex != -1) {
      sprites[8].drawAnimationFrame(graphics, selectedIndex, frameCounter % labelOffsetX, 120, 160, 0, 0, 0);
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
      // length must be non-zero, and rowOffsets needs at least six colours.
      int prog = value * 192 / length;
      if (prog > 192) {
        prog = 192;
      }

      for (int i = 0; i < 6; ++i) {
        graphics.setColor(rowOffsets[i]);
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
            // When cachePalettes is set, every palette is cached before the raw data is freed, so
            // none can be built later from raw data.
            if (cachePalettes[loadIndex]) {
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
        lastDrawnCol = -1;
        lastDrawnRow = -1;
        break;

      default:
        break;
    }
    // loadCounter counts every call, including each repeat of step 2.
    loadStep++;
    loadCounter++;
  }
}
