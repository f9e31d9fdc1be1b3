package DITW;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    private static int[] stepThresholds = {15, 31, 48, 64, 80};
    private static int[] spotXs = {162, 185, 76, 120, 151, 81, 126, 151};
    private static int[] spotYs = {235, 146, 120, 237, 154, 122, 179, 112};
    private static int[] savedValues;
    private static int[] savedStates;
    private static boolean[] stageFlags;
    private static int[] widths;
    private static int[] colHeights;
    private static int loadProgress;
    private static GameCanvas instance;
    private static boolean canDraw;
    private static boolean boardDirty2;
    private static Image backBuffer;
    private static Graphics screenGraphics;
    private static int frameCounter;
    private static int levelPhase;
    private static int gameState;
    private static int[] tileFrames;
    private static int[] routeTable;
    private static int[] scoreTable;
    private static int[] timeTable;
    private static int[] unitTable;
    private static byte menuIndex;
    private static int[] valueTable;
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
    private static int bonusFlag;
    private static BitmapFont animAtlas;
    private static BitmapFont counterAtlas;
    private static BitmapFont mainAtlas;
    private static int pendingTicks;
    private static int queueLength;
    private static int roundIndex;
    private static int unitCount;
    private static int currentIndex2;
    private static int currentItem;
    private static int itemId;
    private static byte shownBits;
    private static int[] menuItems;
    private static int fieldX;
    private static int fieldY;
    private static byte[] checkpointFlags;
    private static byte[] levelData3;
    private static byte[] tileBest;
    private static int speedX;
    private static int levelIndex;
    private static boolean flipped;
    private static int heroIndex;
    private static int babeIndex;
    private static int animCounter;
    private static int dragDeltaY;
    private static boolean flashing;
    private static int exitCounter;
    private static int padX;
    private static int animFrame;
    private static int animStep;
    private static int buttonMask;
    private static int curX;
    private static int curY;
    private static int velX;
    private static int velY;
    private static int sliderOffset;
    private static int accel;
    private static boolean stageCompleteFlag;
    private static boolean scrollFlag;
    private static byte difficulty2;
    private static int scoreDelta;
    private static int cityIndex;
    private static int newTileNum;
    private static int itemIndex;
    private static int bestStage;
    private static int shakeX;
    private static int shakeY;
    private static boolean pauseFlag;
    private static int[] columnX;
    private static int[] rowY;
    private static int boardCols;
    private static int boardHeight;
    private static int[] cellTypes;
    private static int[] cellBonus;
    private static int[] cardPixelX;
    private static int[] cardPixelY;
    private static int[] targetX;
    private static int[] targetY;
    private static int cursorCol;
    private static int cursorRow;
    private static int[] levelUnlocked;
    private static int boardX;
    private static int boardY;
    private static int screenState;
    private static int nextState;
    private static int animPhase;
    private static int flagMask;
    private static int menuMode;
    private static int firstPick;
    private static int cursorCell;
    private static int levelIndex2;
    private static int actionCount;
    static int dragScale;
    private static int phaseIndex;
    private static boolean boardCleared;
    private static boolean bonusActive;
    private static int energy;
    private static int repeatTimer;
    private static int heldKey;
    private static int cursorPhase;
    private static int[] minMoves;
    private static boolean drawHeaderFlag;
    private static boolean menuDone;
    private static BitmapFont[] animations;
    private static int cooldown;
    private static int inputFlags;
    private static int keyState;
    private static int[] keyHistory;
    private static int historyHead;
    private static int historyCount;
    private static int backgroundDirty;
    private static int dirtyFlagB;
    private static BitmapFont mainFont2;
    private static BitmapFont[] sprites;


    private static void drawDialog(Graphics g, boolean measureOnly)
    {
        String text = "";
        int spriteLevel = 0;
        switch (menuItems[(currentIndex2 * 2) + 1])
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
            BitmapFont icon;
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
            fieldX = layoutPanel(screenGraphics, 160, 232, mainFont2, getString(itemId), mainFont2, text, 212, 3, icon, -1, true, 10, currentIndex2 + 1, currentItem);
            fieldY = (BitmapFont.lineCounts[0] * BitmapFont.lineHeight) + ((BitmapFont.lineCounts[0] - 1) * mainFont2.getLineSpacing());
        }
        else if (spriteLevel == -1)
        {
            int textX = (fieldX - 10 - fieldY >> 1);
            textX += 160 - (fieldX >> 1);
            sprites[35].drawFrame(g, 0, frameCounter % 8, 120, textX, 0, 0, 0);
        }
        else if (spriteLevel == -2)
        {
            int textX = (fieldX - 10 - fieldY >> 1);
            textX += 160 - (fieldX >> 1);
            sprites[37].drawFrame(g, 3, levelPhase % 16, 120, textX, 0, 0, 0);
            sprites[38].drawFrame(g, 2, levelPhase % 16, 104, textX - 16, 0, 0, 0);
        }
        else
        {
            int textX = (fieldX - 10 - fieldY >> 1);
            textX += 160 - (fieldX >> 1);
            drawTile(g, spriteLevel, 120, textX, false);
            drawOverlay(g, spriteLevel, 120, textX);
        }
    }

    private static void startLevel3()
    {
        dragDeltaY = (animCounter = babeIndex * 8 + 0) + 8;
        if (levelData3[dragDeltaY - 1] == 0)
        {
            levelIndex = dragDeltaY - 1;
            for (int i = animCounter; i < dragDeltaY; i++)
            {
                if (levelData3[i] == 0)
                {
                    levelIndex = i;
                    break;
                }
            }
        }
        else
        {
            levelIndex++;
        }
        backgroundDirty = -1;
        dirtyFlagB = -1;
        menuMode = 8;
        levelIndex2 = levelIndex % 8;
        dragScale = 0;
        countTileTypes();
        setMode(4);
        flipped = true;
        startLevel2();
    }

    private static void computeDifficulty()
    {
        int m = levelIndex2 / 2 + 1;
        int[] difficultyThresholds = new int[]{0, 500 * m, 1500 * m, 2500 * m};
        difficulty2 = 0;
        scoreDelta = 0;
        switch (menuMode)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 8:
            {
                if (energy < 15)
                {
                    difficulty2 = 0;
                    return;
                }
                else if (energy < 35)
                {
                    difficulty2 = 1;
                    return;
                }
                else if (energy < 50)
                {
                    difficulty2 = 2;
                    return;
                }
                else
                {
                    difficulty2 = 3;
                    return;
                }
            }
            case 4:
            {
                if (actionCount <= minMoves[levelIndex2] + 2)
                {
                    difficulty2 = 3;
                    return;
                }
                else if (actionCount <= minMoves[levelIndex2] + 4)
                {
                    difficulty2 = 2;
                    return;
                }
                else if (actionCount <= minMoves[levelIndex2] + 6)
                {
                    difficulty2 = 1;
                    return;
                }
                break;
            }
        }
    }

    private static boolean advanceTile()
    {
        boolean stageComplete = false;
        cityIndex = -1;
        newTileNum = -1;
        itemIndex = -1;
        bestStage = -1;
        bestStage = -1;
        if (cooldown == 0)
        {
            if (difficulty2 > tileBest[levelIndex])
            {
                tileBest[levelIndex] = difficulty2;
            }
            if (boardCleared && levelData3[levelIndex] == 0)
            {
                levelData3[levelIndex] = 1;
                int solvedThisCycle = 0;
                for (int i = animCounter; i < dragDeltaY; i++)
                {
                    if (i <= speedX && levelData3[i] == 1)
                    {
                        solvedThisCycle++;
                    }
                }
                if (solvedThisCycle % 4 == 0 && levelIndex != 63)
                {
                    newTileNum = (speedX += 4) / 4 - 1;
                    if (checkpointFlags[newTileNum] == 0)
                    {
                        checkpointFlags[newTileNum] = 1;
                    }
                    switch (newTileNum)
                    {
                        case 1:
                            itemIndex = 16;
                            flagMask |= 2;
                            break;
                        case 3:
                            itemIndex = 10;
                            flagMask |= 4;
                            break;
                        case 5:
                            itemIndex = 11;
                            flagMask |= 8;
                            break;
                        case 7:
                            itemIndex = 12;
                            flagMask |= 16;
                            break;
                        case 9:
                            itemIndex = 13;
                            flagMask |= 32;
                            break;
                        case 11:
                            itemIndex = 14;
                            flagMask |= 64;
                            break;
                        case 13:
                            itemIndex = 15;
                            flagMask |= 128;
                            break;
                    }
                }
                if (solvedThisCycle == 8)
                {
                    stageComplete = true;
                    if (babeIndex < 7)
                    {
                        cityIndex = (speedX - 1) / 8;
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
            else if (boardCleared && (levelData3[levelIndex] == 1 && levelIndex == dragDeltaY - 1))
            {
                stageComplete = true;
                if (levelIndex != 63 && ( babeIndex = heroIndex + 1 ) >= 8)
                {
                    babeIndex = 7;
                }
            }
        }
        if (speedX > 64)
        {
            speedX = 64;
        }
        if (bestStage != -1)
        {
            shownBits |= 1 << bestStage;
        }
        return stageComplete;
    }

    private static void loadWorld()
    {
        if (animAtlas == null)
        {
            openLibrary("/world", false);
            animAtlas = new BitmapFont();
            animAtlas.load(readLibEntry(0, false), 0);
            counterAtlas = new BitmapFont();
            counterAtlas.load(readLibEntry(4, false), 0);
            counterAtlas.setRegion(0, 0, -1, -1);
            counterAtlas.prepare();
            mainAtlas = new BitmapFont();
            mainAtlas.load(readLibEntry(6, false), 0);
            closeLibrary();
            animAtlas.setRegion(0, 0, -1, -1);
            animAtlas.prepare();
        }
    }

    private static void unloadWorld()
    {
        if (animations != null && animations[1] != null)
        {
            animations[1].release();
            animations[1] = null;
        }
        updateLoading();
    }

    private static void drawIntro(Graphics g, int y)
    {
        if (dirtyFlagB == -1)
        {
            System.out.println("ASDFASDFASDFASDFASDFADSASDF");
            drawBackdrop();
            dirtyFlagB = 0;
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 130, 240, 60);
            screenGraphics.setColor(34);
            screenGraphics.fillRect(0, 131, 240, 58);
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 132, 240, 56);
            screenGraphics.setColor(34);
            screenGraphics.fillRect(0, 133, 240, 54);
            g.drawImage(backBuffer, 0, 0, 20);
        }
        if (levelPhase >= 0)
        {
            drawProgressBar(g, 160, bonusFlag, y);
        }
    }

    private static void startGame()
    {
        if (menuDone)
        {
            setScreen(2);
            return;
        }
        if (speedX <= 0)
        {
            speedX = 4;
            checkpointFlags[0] = 1;
        }
        heroIndex = babeIndex = (speedX - 1) / 8;
        animFrame = colHeights[heroIndex];
        selectSprites(5);
        flashing = false;
        animStep = 0;
        buttonMask = 0;
        curX = spotXs[heroIndex];
        curY = spotYs[heroIndex];
        velX = 0;
        velY = 0;
        sliderOffset = 0;
        accel = 0;
        stageCompleteFlag = false;
        scrollFlag = false;
        clearActors();
        sprites[13].setAnimation(1);
        drawHeaderFlag = false;
        setMode(15);
    }

    private static void updateMovement()
    {
        if (curX != spotXs[babeIndex] && !flashing )
        {
            if ( velX > 0 )
            {
                if ( curX < spotXs[babeIndex] )
                {
                    if (curX + velX < spotXs[babeIndex])
                    {
                        curX += velX;
                    }
                    else
                    {
                        curX = spotXs[babeIndex];
                    }
                }
            }
            else if ( curX > spotXs[babeIndex] )
            {
                if ( curX + velX > spotXs[babeIndex] )
                {
                    curX += velX;
                }
                else
                {
                    curX = spotXs[babeIndex];
                }
            }
        }
        else if (curX == spotXs[babeIndex]&& curY != spotYs[babeIndex] && !flashing)
        {
            if (velY > 0)
            {
                if (curY < spotYs[babeIndex])
                {
                    if (curY + velY < spotYs[babeIndex])
                    {
                        curY += velY;
                    }
                    else
                    {
                        curY = spotYs[babeIndex];
                    }
                }
            }
            else if (curY > spotYs[babeIndex])
            {
                if (curY + velY > spotYs[babeIndex])
                {
                    curY += velY;
                }
                else
                {
                    curY = spotYs[babeIndex];
                }
            }
            if ( curY == spotYs[babeIndex] )
            {
                sliderOffset = -sliderOffset;
                if (scrollFlag && stageCompleteFlag)
                {
                    stageCompleteFlag = false;
                    Sprite sprite = new Sprite(0, 25, sprites[13], 2, 120, 116, 8960);
                    Sprite bg = sprite;
                    Sprite activeSprite = sprite;
                    insertActor( bg, 0 );
                    markActive( activeSprite );
                }
                scrollFlag = false;
            }
        }
        if (flashing)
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
        else if (sliderOffset != 0 && curX == spotXs[babeIndex] && curY == spotYs[babeIndex])
        {
            sliderOffset += accel;
        }
        if ((keyState & 0x8000) != 0)
        {
            dirtyFlagB = -1;
            backgroundDirty = -1;
            popState();
            clearActors();
            sprites[13].setAnimation(0);
        }
        if (!flashing)
        {
            buttonMask = 0;
            if ((keyState & 0x1010) != 0
                    && curX == spotXs[babeIndex] && curY == spotYs[babeIndex])
            {
                buttonMask = 4112;
            }
            if ((keyState & 0x2040) != 0
                    && curX == spotXs[babeIndex] && curY == spotYs[babeIndex])
            {
                buttonMask = 8256;
            }
            if ((keyState & 0x404) != 0
                    && curX == spotXs[babeIndex] && curY == spotYs[babeIndex])
            {
                buttonMask = 8256;
            }
            if ((keyState & 0x900) != 0
                    && curX == spotXs[babeIndex] && curY == spotYs[babeIndex])
            {
                buttonMask = 4112;
            }
            if (buttonMask == 4112)
            {
                backgroundDirty = -1;
                if (--babeIndex < 0)
                {
                    babeIndex = 7;
                }
                int delay = 31;
                playSoundLooped( delay, 1 );
            }
            if (buttonMask == 8256)
            {
                backgroundDirty = -1;
                if (++babeIndex >= 8)
                {
                    babeIndex = 0;
                }
                int delay = 31;
                playSoundLooped( delay, 1 );
            }
            if ((keyState & 0x14020) != 0 && isUnlocked(babeIndex)
                    && curX == spotXs[babeIndex] && curY == spotYs[babeIndex])
            {
                pushState();
                heroIndex = babeIndex;
                int resetValue = 0;
                cooldown = 0;
                setMode(21);
                clearActors();
                sprites[13].setAnimation(0);
            }
            if (heroIndex != babeIndex && colHeights[heroIndex] != colHeights[babeIndex])
            {
                flashing = true;
                exitCounter = colHeights[heroIndex];
                padX = colHeights[babeIndex];
                stepAnimation();
                velX = spotXs[babeIndex] - curX >> 1;
                velY = spotYs[babeIndex] - curY >> 1;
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
                if (buttonMask == 8256)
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
        dirtyFlagB = 32;
        boolean needsTurn = false;
        if (animFrame == exitCounter)
        {
            if (animStep == widths.length - 1)
            {
                needsTurn = true;
            }
            else
            {
                animStep++;
            }
        }
        else if (animFrame != padX)
        {
            needsTurn = true;
        }
        else if (--animStep == 0)
        {
            flashing = false;
            heroIndex = babeIndex;
        }
        if (needsTurn)
        {
            if ( exitCounter < padX )
            {
                animFrame = ( animFrame + 1 ) % 2;
            }
            else
            {
                if (--animFrame < 0)
                {
                    animFrame = 1;
                }
            }
        }
    }

    private static void resetShake()
    {
        backgroundDirty = -1;
        if (shakeX == 0 && shakeY == 0)
        {
            heroIndex = babeIndex;
            int zero = 0;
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
        if (index * 8 < speedX)
        {
            return true;
        }
        return false;
    }

    private static void finishStage(boolean cityComplete)
    {
        if (cityIndex != -1)
        {
            babeIndex = cityIndex;
        }
        if (cityComplete)
        {
            dirtyFlagB = -1;
            backgroundDirty = -1;
            popState();
            selectSprites(5);
            scrollFlag = true;
        }
        else
        {
            startLevel3();
        }
        stopSound();
    }

    private static void updateTimer()
    {
        backgroundDirty = -1;
        if (levelPhase == 0)
        {
            int soundId = 20;
            playSoundLooped( soundId, 1 );
        }
        if (keyState != 0)
        {
            stopSound();
            clearActors();
            finishStage(cityIndex != -1);
        }
        removeDeadActors();
    }

    private static void setState(int state)
    {
        screenState = state;
    }

    private static void updateUnlocks()
    {
        if (menuMode == 0)
        {
            boardCleared = true;
            for (int i = 0; i < 5; i++)
            {
                if (levelUnlocked[i] > 1)
                {
                    levelUnlocked[i]--;
                }
                if (levelUnlocked[i] == 0)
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
        else if (screenState == 8 || screenState == 36 || (screenState == 35 && boardCleared) || screenState == 17 || screenState == 21)
        {
            return false;
        }
        else if (screenState == 6 || (boardCleared || bonusActive))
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
            cursorPhase = 2;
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
            cursorPhase = 2;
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
            cursorPhase = 2;
            do
            {
                if (--cursorRow < 0)
                {
                    setCursor(cursorCol, boardHeight - 1);
                }
            }
            while (cellBonus[cursorCol + cursorRow * 7] == 26);
        }
        else if ((dir & 0x900) != 0)
        {
            cursorPhase = 2;
            do
            {
                if (++cursorRow >= boardHeight)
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
            if ((inputFlags & heldKey) == 0)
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
        if (++animPhase == 10)
        {
            screenState = nextState;
            updateState();
        }
    }

    private static void scrambleGrid()
    {
        if (++animPhase == 1)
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
        if (animPhase == 10)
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
                resetBoardState();
                screenState = 17;
                animPhase = 10;
                for (int row = 0, idx = 0; row < boardHeight; row++, idx += 7)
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
        if (animPhase == 20)
        {
            phaseIndex = 0;
            animPhase = 0;
            screenState = 0;
        }
        stepCellsEased(2);
    }

    private static void swapTiles()
    {
        if (animPhase == 0)
        {
            int col = cursorCell % 7;
            int row = cursorCell / 7;
            targetX[firstPick] = columnX[col];
            targetY[firstPick] = rowY[row];
            col = firstPick % 7;
            row = firstPick / 7;
            targetX[cursorCell] = columnX[col];
            targetY[cursorCell] = rowY[row];
            int soundId = 6;
            playSoundLooped( soundId, 1 );
        }
        if (animPhase == 5)
        {
            int col = cursorCell % 7;
            int row = cursorCell / 7;
            targetX[cursorCell] = columnX[col];
            targetY[cursorCell] = rowY[row];
            col = firstPick % 7;
            row = firstPick / 7;
            targetX[firstPick] = columnX[col];
            targetY[firstPick] = rowY[row];
        }
        if (animPhase > 10)
        {
            historyHead = 0;
            historyCount = 0;
            screenState = 0;
            animPhase = 0;
        }
        stepCellsEased(2);
        animPhase++;
    }

}
