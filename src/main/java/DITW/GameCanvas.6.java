package DITW;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import jukebox.Game;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] thresholds = {15, 31, 48, 64, 80};
    private static int[] rowOffsets;
    private static int[] widths;
    private static byte[] levelData;
    private static boolean[] keyFlags;
    private static int[] scores;
    private static GameCanvas instance;
    private static boolean paused;
    private static Image backBuffer;
    private static Graphics screenGraphics;
    private static int gameState;
    private static int[] posX;
    private static int[] posY;
    private static int[] speedX;
    private static int[] speedY;
    private static int[] timers;
    private static byte modeFlag;
    private static int[][] grid;
    private static short fadeLevel;
    private static Sprite cursor;
    private static int difficulty;
    private static BitmapFont mainFont;
    private static int boardHeightCache;
    private static int countdown;
    private static long lastFrameTime;
    private static Image lockImage;
    private static int unlockedMask;
    private static int pendingMask;
    private static Sprite dialog;
    private static int scrollX;
    private static int boxGapY;
    private static boolean busy;
    private static int[] spriteIndex;
    private static int[] achievementIds;
    private static int cursorY;
    private static int currentIndex2;
    private static int currentItem;
    private static int itemId;
    private static int titleIndex;
    private static byte unlockedItems;
    private static int[] menuItems;
    private static int fieldX;
    private static int fieldY;
    private static int animElapsed;
    private static int dragY;
    private static int babeIndex;
    private static int animCounter;
    private static int exitCounter;
    private static int animFrame;
    private static int bestStage;
    private static int animPhase;
    private static int menuMode;
    private static int hintsLeft;
    private static int[] order;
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
    private static int savedTimeLeft;
    private static int fourCount;
    private static int fiveCount;
    private static byte[] levelUnlocked3;
    private static int countF;
    private static boolean drawHeaderFlag;
    private static int keyState;
    private static byte[] textBuffer;
    private static int backgroundDirty;
    private static int dirtyFlagB;
    private static BitmapFont mainFont2;
    private static BitmapFont[] sprites;
    static String nameText;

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
        if (elapsed != 0 && countdown == boardHeightCache) {
            int zero = 0;
            if (0 == 0) {
                Game.update();
            }
        }
        if ((countdown -= elapsed) < 0) {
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
        String result;
        return result = new StringBuffer().append(withColon).append(secs).toString();
    }

    private static void drawLabeledRow(int y, int labelIndex, String value) {
        mainFont2.drawText(screenGraphics, getString(labelIndex), 22, y, 20);
        mainFont2.drawText(screenGraphics, value, 218, y, 24);
    }

    private static void drawLabeledRowAt(int x, int y, int labelIndex, String value) {
        mainFont2.drawText(screenGraphics, getString(labelIndex), x + 22, y, 20);
        mainFont2.drawText(screenGraphics, value, 218, y, 24);
    }

    private static void drawLabel(int y, int labelIndex) {
        mainFont2.drawText(screenGraphics, getString(labelIndex), 17, y, 20);
    }

    private static void drawStatsScreen() {
        switch (currentIndex2) {
            case 0:
                drawLabeledRow(78, 79, formatTime(elapsedSeconds, true));
                drawLabeledRow(95, 80, new String(textBuffer, 0, writeNumberDigits(maxCombo, 10, -1)));
                drawLabeledRow(112, 81, new String(textBuffer, 0, writeNumberDigits(bestCombo, 10, -1)));
                drawLabeledRow(129, 82, new String(textBuffer, 0, writeNumberDigits(placeCalls, 10, -1)));
                drawLabeledRow(146, 83, new String(textBuffer, 0, writeNumberDigits(spreadCalls, 10, -1)));
                drawLabeledRow(163, 84, new String(textBuffer, 0, writeNumberDigits(statC, 10, -1)));
                drawLabeledRow(180, 85, new String(textBuffer, 0, writeNumberDigits(recycleCount, 10, -1)));
                drawLabeledRow(197, 86, new String(textBuffer, 0, writeNumberDigits(savedTimeLeft, 10, -1)));
                drawLabeledRow(214, 87, new String(textBuffer, 0, writeNumberDigits(fourCount, 10, -1)));
                drawLabeledRow(231, 88, new String(textBuffer, 0, writeNumberDigits(fiveCount, 10, -1)));
                return;
            case 1:
                {
                    drawLabel(74, 89);
                    drawLabeledRowAt(-5, 91, 90, new String(textBuffer, 0, writeNumberDigits(bestScore, 10, -1)));
                    for (int i = 0; i < 6; i++) {
                        int x = i % 2 * 240 / 2 + 30;
                        int xRight = (i % 2 + 1) * 240 / 2 - 22;
                        int y = 125 + (i >> 1) * 37;
                        sprites[i + 39].drawFrame(screenGraphics, 0, x, y, 0, 0, 0);
                        mainFont2.drawText(screenGraphics, new String(textBuffer, 0, writeNumberDigits(extraTiles[i], 10, -1)), xRight, y, 10);
                    }
                    String peakText = new String(textBuffer, 0, writeNumberDigits(peakSelected, 10, -1));
                    int unusedIndex = 91;
                    int unusedY = 234;
                    int lines = 1;
                    String label = getString(91);
                    String value = peakText;
                    mainFont2.measure(label);
                    int firstWidth = BitmapFont.lastWidth;
                    mainFont2.measure(value);
                    int secondWidth = BitmapFont.lastWidth;
                    int savedGap = mainFont2.getGap();
                    mainFont2.setGap(5);
                    // Too wide for one row: wrap the label or move the value to the next row
                    if (firstWidth + secondWidth >= 196) {
                        if (firstWidth >= 147) {
                            short[] wrapped = mainFont2.wrapText(label, 147);
                            mainFont2.setGap(4);
                            mainFont2.drawWrapped(screenGraphics, label, wrapped, 22, 217, 0, -1, 20);
                            mainFont2.drawText(screenGraphics, value, 218, 234, 24);
                        } else {
                            mainFont2.drawText(screenGraphics, label, 22, 234, 20);
                            mainFont2.drawText(screenGraphics, value, 218, 251, 24);
                        }
                        lines++;
                    } else {
                        mainFont2.drawText(screenGraphics, label, 22, 234, 20);
                        mainFont2.drawText(screenGraphics, value, 218, 234, 24);
                    }
                    mainFont2.setGap(savedGap);
                    int unusedLines = lines;
                    return;
                }
            case 2:
                drawLabel(78, 5);
                drawLabeledRow(95, 98, formatCurrency(animElapsed));
                drawLabel(129, 4);
                drawLabeledRow(146, 98, formatCurrency(dragY));
                break;
            default:
                break;
        }
    }

    private static void chooseAchievement() {
        System.out.println("DetermineAchievementToShow DetermineAchievementToShow");
        cursorY = 0;
        scrollX = 0;
        // A completed collection queues its achievement once and is cleared
        if (countA == 14 && menuMode == 0) {
            if ((unlockedMask & 1) == 0) {
                pendingMask |= 1;
            }
            for (int i = 0; i < slotsA.length; i++) {
                slotsA[i] = 0;
            }
        }
        if (countB == 14 && menuMode == 1) {
            if ((unlockedMask & 2) == 0) {
                pendingMask |= 2;
            }
            for (int i = 0; i < saveFlags.length; i++) {
                saveFlags[i] = 0;
            }
        }
        if (countC == 14 && menuMode == 2) {
            if ((unlockedMask & 4) == 0) {
                pendingMask |= 4;
            }
            for (int i = 0; i < medalFlags.length; i++) {
                medalFlags[i] = 0;
            }
        }
        if (countD == 14 && menuMode == 3) {
            if ((unlockedMask & 8) == 0) {
                pendingMask |= 8;
            }
            for (int i = 0; i < slotsD.length; i++) {
                slotsD[i] = 0;
            }
        }
        if (countE == 14 && menuMode == 4) {
            if ((unlockedMask & 0x10) == 0) {
                pendingMask |= 0x10;
            }
            for (int i = 0; i < slotsE.length; i++) {
                slotsE[i] = 0;
            }
        }
        if (countF == 14 && menuMode == 5) {
            if ((unlockedMask & 0x20) == 0) {
                pendingMask |= 0x20;
            }
            for (int i = 0; i < levelUnlocked3.length; i++) {
                levelUnlocked3[i] = 0;
            }
        }
        if (bitShift == 14 && menuMode == 6) {
            if ((unlockedMask & 0x40) == 0) {
                pendingMask |= 0x40;
            }
            for (int i = 0; i < clearedFlags.length; i++) {
                clearedFlags[i] = 0;
            }
        }
        if (pendingMask != 0) {
            for (int i = 0; i < 7; i++) {
                if ((pendingMask & 1 << i) != 0) {
                    cursorY = 1 << i;
                    pendingMask &= ~(1 << i);
                    unlockedMask |= 1 << i;
                    return;
                }
            }
        }
        if (bestStage != -1) {
            cursorY = 65 + bestStage;
            bestStage = -1;
            return;
        }
    }

    private static void updateScreen() {
        animPhase++;
        if (dialog != null) {
            dialog.advance();
        }
        if (animPhase == 1) {
            int delay = 20;
            playSoundLooped(20, 1);
        }
        if (animPhase >= 10 && keyState != 0) {
            stopSound();
            if (scrollX == 0) {
                if (cursorY != 64) {
                    scrollX++;
                } else {
                    chooseAchievement();
                    if (cursorY == 0) {
                        nextStage();
                    }
                }
                animPhase = 0;
                backgroundDirty = -1;
                dirtyFlagB = -1;
            } else {
                chooseAchievement();
                if (cursorY == 0) {
                    nextStage();
                } else {
                    animPhase = 0;
                    backgroundDirty = -1;
                    dirtyFlagB = -1;
                }
            }
        }
        backgroundDirty = -1;
        if (busy && difficulty == 0) {
            busy = false;
        }
    }

    private static void drawMenuPage(Graphics graphics) {
        if (dirtyFlagB != 0) {
            busy = false;
            dialog = null;
            dirtyFlagB = 0;
            drawBackdrop();
            String text = "";
            BitmapFont icon = null;
            int index = -1;
            for (int j = 0; j < achievementIds.length; j++) {
                if (cursorY == achievementIds[j]) {
                    index = j;
                    icon = sprites[spriteIndex[index]];
                }
            }
            if (cursorY >= 65) {
                text = getString(170);
            }
            if (cursorY == 1) {
                if (scrollX == 0) {
                    text = getString(124);
                } else {
                    text = getString(index + 136);
                }
            } else if (cursorY == 2) {
                if (scrollX == 0) {
                    text = getString(126);
                } else {
                    text = getString(index + 136);
                }
            } else if (cursorY == 4) {
                if (scrollX == 0) {
                    text = getString(128);
                } else {
                    text = getString(index + 136);
                }
            } else if (cursorY == 8) {
                if (scrollX == 0) {
                    text = getString(130);
                } else {
                    text = getString(index + 136);
                }
            } else if (cursorY == 16) {
                if (scrollX == 0) {
                    text = getString(132);
                } else {
                    text = getString(index + 136);
                }
            } else if (cursorY == 32) {
                if (scrollX == 0) {
                    text = getString(134);
                } else {
                    text = getString(index + 136);
                }
            } else if (cursorY == 64) {
                if (scrollX == 0) {
                    text = getString(135);
                }
            }
            if (cursorY >= 65) {
                scrollX = 1;
            }
            if (scrollX == 0) {
                int panelHeight = layoutPanel(160, 232, mainFont2, getString(22),
                        mainFont2, text, 214, 3, sprites[spriteIndex[index]], 0,
                        false, 0, 10, true, -1, -1, false);
                drawHeaderFlag = false;
                int[] bounds = new int[4];
                sprites[spriteIndex[index]].getFrameBounds(bounds, 0, 0, 0, 0, 0, 0);
                int sparkleY = (panelHeight - 10 - (BitmapFont.lineBreaks[0] * BitmapFont.lineHeight
                        + (BitmapFont.lineBreaks[0] - 1) * mainFont2.getGap()) >> 1) + 160 - (panelHeight >> 1);
                Sprite sparkle = new Sprite(0, 25, sprites[13], 2, 120, sparkleY, 8960);
                insertActor(sparkle, 0);
                markActive(sparkle);
            } else {
                busy = true;
                if (cursorY >= 65) {
                    currentIndex2 = cursorY - 65;
                    showItem(text);
                } else {
                    layoutPanel(160, 232, mainFont2, getString(21), mainFont2, text, 214, 3, icon, -1,
                            true, 0, 10, true, -1, -1, false);
                    if (icon != null) {
                        showIconPopup(icon, 120, boxGapY + 10);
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
                dialog.draw(graphics);
            }
        }
        if (scrollX == 0) {
            drawCaption(graphics, mainFont2, getString(330), 1);
            return;
        }
        drawCaption(graphics, mainFont2, getString(70), 1);
    }

    private static void showIconPopup(BitmapFont icon, int x, int y) {
        (dialog = new Sprite(icon, 120, y, null)).setAnimation(0);
    }

    private static void openMenu(int type, int pageCount, int title) {
        for (int i = 0; i < 6; i++) {
            order[i] = i;
        }
        releaseActors();
        stopSound();
        clearActors();
        backgroundDirty = -1;
        dirtyFlagB = -1;
        setMode(12);
        currentIndex2 = 0;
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
        if ((keyState & 0x1010) != 0) {
            backgroundDirty = -1;
            dirtyFlagB = -1;
            if (--currentIndex2 < 0) {
                currentIndex2 = currentItem - 1;
            }
        }
        if ((keyState & 0x2040) != 0) {
            backgroundDirty = -1;
            dirtyFlagB = -1;
            if (++currentIndex2 >= currentItem) {
                currentIndex2 = 0;
            }
        }
        if (itemId == 6 && (keyState & 0x900) != 0) {
            backgroundDirty = -1;
            dirtyFlagB = -1;
            if ((currentIndex2 += 5) >= currentItem) {
                currentIndex2 %= currentItem;
            }
        }
        if (itemId == 6 && (keyState & 0x404) != 0) {
            backgroundDirty = -1;
            dirtyFlagB = -1;
            if ((currentIndex2 -= 5) < 0) {
                currentIndex2 = currentItem + currentIndex2;
            }
        }
        if ((keyState & 0x8000) != 0) {
            backgroundDirty = -1;
            dirtyFlagB = -1;
            popState();
        }
        if (itemId == 0) {
            backgroundDirty = -1;
        }
        if (itemId == 4 && dialog != null) {
            dialog.advance();
        }
        if (itemId == 2) {
            animateItem();
        }
    }

    private static void drawMenu(Graphics graphics) {
        if (dirtyFlagB != 0) {
            drawHeaderFlag = false;
            if (itemId == 2) {
                releaseActors();
            }
            dirtyFlagB = 0;
            dialog = null;
            drawBackdrop();
            if (itemId == 0) {
                titleIndex = menuItems[currentIndex2 << 1];
            }
            if (itemId == 1 || itemId == 3) {
                int savedStyle = mainFont2.getStyle();
                mainFont2.setStyle(1);
                drawPanelFull(screenGraphics, 70, 180, true, mainFont2, getString(titleIndex), true, true);
                if (currentItem > 1) {
                    mainFont2.drawText(screenGraphics, new StringBuffer().append(currentIndex2 + 1).append(" / ")
                            .append(currentItem).toString(), 120, 264, 3);
                    sprites[11].drawFrame(screenGraphics, 4, 120, 264, 0, 0, 0);
                }
                mainFont2.setStyle(savedStyle);
            }
            drawHeader(screenGraphics, 58, 65);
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
                        if (currentIndex2 != 0) {
                            for (int i = 0; i < 16; i++) {
                                if (getString(i + 220).compareTo("*") == 0) {
                                    found++;
                                    if (found == currentIndex2) {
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
                                text = new StringBuffer().append(text).append(" ").append(nameText).append(" ").toString();
                            }
                            if (i != end - 1) {
                                text = new StringBuffer().append(text).append("\n").toString();
                            }
                        }
                        mainFont2.setGap(5);
                        mainFont2.drawMultiline(screenGraphics, text, 120, 160, 3);
                        break;
                    }
                case 4:
                    {
                        dialog = null;
                        String text = null;
                        int frame = -1;
                        BitmapFont icon;
                        if ((unlockedMask & achievementIds[currentIndex2]) != 0) {
                            icon = sprites[spriteIndex[currentIndex2]];
                        } else {
                            icon = sprites[27];
                            frame = 0;
                        }
                        switch (currentIndex2) {
                            case 0:
                                if ((unlockedMask & 1) != 0) {
                                    text = getString(136 + currentIndex2);
                                    break;
                                }
                                text = getString(123);
                                break;
                            case 1:
                                if ((unlockedMask & 2) != 0) {
                                    text = getString(136 + currentIndex2);
                                    break;
                                }
                                text = getString(125);
                                break;
                            case 2:
                                if ((unlockedMask & 4) != 0) {
                                    text = getString(136 + currentIndex2);
                                    break;
                                }
                                text = getString(127);
                                break;
                            case 3:
                                if ((unlockedMask & 8) != 0) {
                                    text = getString(136 + currentIndex2);
                                    break;
                                }
                                text = getString(129);
                                break;
                            case 4:
                                if ((unlockedMask & 0x10) != 0) {
                                    text = getString(136 + currentIndex2);
                                    break;
                                }
                                text = getString(131);
                                break;
                            case 5:
                                if ((unlockedMask & 0x20) != 0) {
                                    text = getString(136 + currentIndex2);
                                    break;
                                }
                                text = getString(133);
                                break;
                            default:
                                break;
                        }
                        drawPanelPage(screenGraphics, 160, 232, mainFont2, getString(titleIndex), mainFont2, text, 216, 3,
                                icon, frame, frame == -1, 10, currentIndex2 + 1, currentItem);
                        if (frame == -1) {
                            showIconPopup(icon, 120, boxGapY + 10);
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
                    drawDialog(graphics, false);
                } else if (titleIndex == 193) {
                    drawPanel(graphics, false);
                }
            }
            if (dialog != null && itemId == 4) {
                dialog.draw(graphics);
            }
        }
        if (itemId == 2) {
            paintActors(graphics);
        }
    }

    private static void showItem(String text) {
        if ((unlockedItems & 1 << currentIndex2) == 0) {
            String lockedText = getString(172);
            drawPanelPage(screenGraphics, 160, 232, mainFont2, getString(titleIndex), mainFont2, lockedText, 230, 3,
                    sprites[27], 0, false, 10, currentIndex2 + 1, currentItem);
            return;
        }
        releaseActors();
        backgroundDirty = -1;
        openLibrary(new StringBuffer().append("/i").append(currentIndex2).toString(), false);
        BitmapFont image;
        (image = new BitmapFont()).load(readLibEntry(0, false), 0);
        closeLibrary();
        int textWidth;
        if (gameState == 12) {
            text = getString(143 + currentIndex2);
            textWidth = 230;
        } else {
            textWidth = 214;
            currentIndex2 = -2;
            currentItem = -1;
        }
        int panelTop = layoutPanel(160, 232, mainFont2, gameState == 12 ? getString(titleIndex) : getString(20),
                mainFont2, text, textWidth, 3, image, 0, false, 0, 10, true, currentIndex2 + 1, currentItem,
                currentIndex2 + 1 != -1);
        int[] bounds = new int[4];
        image.getFrameBounds(bounds, 0, 0, 0, 0, 0, 0);
        int imageHeight = bounds[3] - bounds[1] >> 8;
        Sprite sparkle = new Sprite(0, 25, sprites[13], 2, 120, panelTop - (imageHeight >> 1), 8960);
        insertActor(sparkle, 0);
        markActive(sparkle);
        setTransition(2);
    }

    private static void drawMenuContent(Graphics graphics) {
        switch (titleIndex) {
            case 191:
                drawDialog(screenGraphics, true);
                return;
            case 192:
                {
                    String text = getString(menuItems[2 * currentIndex2 + 1]);
                    mainFont2.wrapText(text, 212);
                    drawPanelPage(screenGraphics, 160, 232, mainFont2, getString(titleIndex), mainFont2, "", 212, 3,
                            null, -1, false, 96, currentIndex2 + 1, currentItem);
                    mainFont2.wrapText(text, 212);
                    mainFont2.drawWrapped(screenGraphics, text, BitmapFont.lineBreaks, 120, 160, 0, -1, 3);
                    return;
                }
            case 193:
                drawPanel(graphics, true);
                return;
            case 194:
                {
                    int nameIndex = menuItems[2 * currentIndex2 + 1];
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
                    BitmapFont icon = sprites[28];
                    int frame = nameIndex - 10;
                    String text = new StringBuffer().append("\u0001\u0002").append(getString(nameIndex))
                            .append(getSeparator()).append('\u0001').append('\u00ff').append("\n")
                            .append(getString(descIndex)).toString();
                    fieldX = drawPanelPage(screenGraphics, 160, 232, mainFont2, getString(titleIndex), mainFont2, text,
                            212, 3, icon, frame, frame == -1, 10, currentIndex2 + 1, currentItem);
                    fieldY = BitmapFont.lineBreaks[0] * BitmapFont.lineHeight
                            + (BitmapFont.lineBreaks[0] - 1) * mainFont2.getGap();
                    break;
                }
            default:
                break;
        }
    }
}
