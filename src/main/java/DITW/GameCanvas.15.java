package DITW;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] stepOffsets = new int[]{
            15, 31, 48,
            64, 80};
    private static int[] rowOffsets;
    private static int[] cellOffsets;
    private static boolean[] flags;
    private static int[] widths;
    private static int pauseTimer;
    private static int dropCount;
    private static GameCanvas instance;
    private static boolean paused;
    /**
     * Off-screen image for double-buffered painting.
     */
    private static Image backBuffer;
    /**
     * Graphics context over {@link #backBuffer}.
     */
    private static Graphics screenGraphics;
    /**
     * Frame counter; drives animation frames.
     */
    private static int frameCounter;
    private static int levelPhase;
    /**
     * Main state machine mode (one of the state constants).
     */
    private static int gameState;
    private static int[] bonusRoute;
    private static int[] cellAges;
    private static int[] cellOffsets2;
    private static int[] cellTimers;
    private static int[] cellTypes2;
    private static int[] currentRoute;
    private static byte menuIndex;
    private static int[] animOffsets;
    private static int currentSlot;
    private static boolean canDraw2;
    private static short fadeLevel;
    private static Sprite cameraActor;
    private static int scrollX;
    private static int levelIndex;
    private static int heroIndex;
    private static int babeIndex;
    private static int animCounter;
    private static int exitCounter;
    private static int animStep;
    private static boolean pauseFlag;
    private static int[] boundsBuffer;
    private static int screenState;
    private static boolean drawHeaderFlag;
    private static boolean menuDone;
    private static BitmapFont[] animations;
    private static int levelIndex3;
    private static int offsetX;
    private static int offsetY;
    /**
     * Bitmask of pressed keys.
     */
    private static int keyState;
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
    private static int pageCode;
    private static int[] stateStack;
    private static int photoX;
    private static boolean photoDrawn;
    private static int[] tintHigh;
    private static int[] tintLow;
    private static int[] regionPixels;
    /**
     * Non-zero when the back buffer has to be copied to the screen.
     */
    private static int bufferDirty;
    /**
     * Non-zero when the back buffer has to be redrawn.
     */
    private static int backgroundDirty;
    private static BitmapFont smallFont;
    private static BitmapFont mainFont;
    private static BitmapFont titleFont;
    private static BitmapFont[] sprites;
    private static BitmapFont gateSprite;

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
        sprites[13].setState(1);
        pageCode = mode;
        textFinished = false;
        if (mode == 0) {
            // Two strings per babe. For example, babeIndex 2 reads 281 in mode 0 and 282 in mode
            // 1.
            currentText = getString(277 + (babeIndex << 1));
        } else if (mode == 1) {
            currentText = getString(277 + ((babeIndex << 1) + 1));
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
        mainFont.setStyle(3);
        int charHeight = mainFont.charWidths[0] & 0xff;
        int lineStep = mainFont.getSpacing() + charHeight;
        // Seven line steps; used as the panel height when painting the background.
        dropCount = lineStep * 7;
        // Height for text is capped at 76 minus an 8 px margin. With textTop 5 this is 68, so a 14
        // px line step gives 68 / 14 + 2 = 6 full-width lines.
        int availableHeight = (320 - textTop > 78 ? 76 : 320 - textTop) - 8;
        pauseTimer = availableHeight / lineStep;
        pauseTimer += 2;
        // Must run before wrapText replaces BitmapFont.lineLengths, because the width table is
        // sized from the previous layout's array.
        stateStack = new int[BitmapFont.lineLengths.length];

        // The first lines of each six-line page use the full width, the rest are indented.
        for (int i = 0; i < BitmapFont.lineLengths.length; i++) {
            if (i % 6 < pauseTimer) {
                stateStack[i] = 209;
            } else {
                // For modes 0, 1, 2 and 4 textLeft is 0, so indent is -5 and these lines get 214
                // px instead of 209.
                stateStack[i] = 209 - indent;
            }
        }

        BitmapFont.lineLengths = mainFont.wrapText(textBytes, stateStack);
        currentPage = 0;
        // Six wrapped lines per page, rounded up. For example, 12 lines gives 12 / 6 + 1 = 3, then
        // 2. 13 lines gives 3. Zero lines gives 0 pages.
        pageCount = BitmapFont.lineLengths[0] / 6 + 1;
        if (BitmapFont.lineLengths[0] % 6 == 0) {
            --pageCount;
        }

        backgroundDirty = -1;
        bufferDirty = -1;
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
            if ((keyState & 0x8000) != 0 && !textFinished) {
                if (pageCode != 5) {
                    scrollPosition = 0;
                    currentPage = pageCount - 1;
                    textFinished = true;
                } else {
                    selectSprites(5);
                    dispatchCommand(58);
                    clearActors();
                    sprites[13].setState(0);
                }
            } else if ((keyState & 0x14020) != 0 && !textFinished || (keyState & 0x900) != 0 && !textFinished && pageCode != 5 && currentPage != pageCount - 1) {
                if (pageCode != 5) {
                    int pageLength;
                    if (pageCount == 1) {
                        pageLength = currentText.length();
                    } else if (BitmapFont.lineLengths[0] < (currentPage + 1) * 6) {
                        // The entry at (page * 6 * 2) - 1 serves as the character offset where
                        // that page starts, the same value paintScreen uses as lineStart.
                        pageLength = currentText.length() - BitmapFont.lineLengths[(currentPage * 6 << 1) - 1];
                    } else {
                        pageLength = BitmapFont.lineLengths[((currentPage + 1) * 6 << 1) - 1];
                    }

                    // The first press finishes revealing the text. Only a press after the page is
                    // fully shown turns the page. Setting the position to the whole text length
                    // shows every character of the current page.
                    if (scrollPosition >> 8 < pageLength) {
                        scrollPosition = currentText.length() << 8;
                    } else {
                        scrollPosition = 0;
                        ++currentPage;
                        if (currentPage == pageCount && (keyState & 0x900) == 0) {
                            textFinished = true;
                        }
                    }
                } else {
                    textFinished = true;
                }

                bufferDirty = -1;
            }
        } else {
            if ((slideY = slideY) > 28160) {
                slideY = 28160;
            }

            bufferDirty = -1;
            slideX += slideStep;
        }

        if (textFinished) {
            sprites[13].setState(0);
            backgroundDirty = -1;
            bufferDirty = -1;
            if (pageCode == 0) {
                // For example, babeIndex 2 gives 15.
                levelIndex = (babeIndex << 3) - 1;
                System.gc();
                startLevel3();
            } else if (pageCode == 1) {
                scrollX = 1;
                keyState = 0;
                screenState = 21;
                setMode(4);
            } else if (pageCode == 2) {
                menuDone = false;
                startGame();
            } else if (pageCode == 4) {
                stopSound();
                pauseFlag = false;
                pauseFlag = false;
                clearActors();

                // Terminates only if popState lowers currentSlot each time.
                while (currentSlot >= 0) {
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
        if (backgroundDirty != 0) {
            backgroundDirty = 0;
            sprites[1].draw(screenGraphics, 0, 0, 0, 0, 0, 0);
            canDraw2 = true;
            if (pageCode >= 0 && pageCode <= 4) {
                drawPanelBackground(screenGraphics, 6, dropCount);
            } else if (pageCode == 5) {
                sprites[6].draw(screenGraphics, 4, 120, 160, 0, 0, 0);
                String entry = getString(143 + babeIndex);
                String name = entry.substring(0, entry.indexOf(','));
                String header = getString(333) + getSeparator();
                smallFont.drawText(screenGraphics, header, 3, 3, 20);
                smallFont.setLabel(header);
                titleFont.drawText(screenGraphics, name, 3, 3 + BitmapFont.lineHeight + 2, 20);
                boundsBuffer = new int[4];
                animations[2].getBounds(boundsBuffer, 2, 0, 0, 0, 0, 0);
                // Bounds are in 8-bit fixed point. The shift turns them into pixels.
                int logoHeight = (boundsBuffer[3] - boundsBuffer[1] >> 8) + 8;
                String text1 = getString(294 + babeIndex * 3);
                // The first layout pass only measures. BitmapFont.lineLengths[0] then holds the
                // line count, and each section top adds lines * lineHeight + (lines - 1) * spacing
                // plus a gap. For example, 3 lines of height 10 with spacing 2 take 34 px.
                titleFont.layoutText(text1, 134);
                int text2Top = 10 + BitmapFont.lineLengths[0] * BitmapFont.lineHeight + (BitmapFont.lineLengths[0] - 1) * titleFont.getSpacing();
                String text2 = getString(294 + babeIndex * 3 + 1);
                smallFont.layoutText(text2, 134);
                int text3Top = text2Top + (BitmapFont.lineLengths[0] * BitmapFont.lineHeight + (BitmapFont.lineLengths[0] - 1) * smallFont.getSpacing() + 10);
                String text3 = getString(318);
                titleFont.layoutText(text3, 134);
                int text4Top = text3Top + (BitmapFont.lineLengths[0] * BitmapFont.lineHeight + (BitmapFont.lineLengths[0] - 1) * titleFont.getSpacing());
                String text4 = getString(294 + babeIndex * 3 + 2);
                smallFont.layoutText(text4, 134);
                int text5Top = text4Top + (BitmapFont.lineLengths[0] * BitmapFont.lineHeight + (BitmapFont.lineLengths[0] - 1) * smallFont.getSpacing() + 10);
                String text5 = getString(319);
                titleFont.layoutText(text5, 134);
                int gateTop = text5Top + (BitmapFont.lineLengths[0] * BitmapFont.lineHeight + (BitmapFont.lineLengths[0] - 1) * titleFont.getSpacing() + 3);
                int[] gateBounds = new int[4];
                gateSprite.getBounds(gateBounds, 0, 0, 0, 0, 0, 0);
                int gateHeight = gateBounds[3] - gateBounds[1] >> 8;
                int boxHeight = gateTop + (gateHeight + 10);
                // Centres the box vertically on y = 163 + logoHeight / 2.
                int boxTop = 163 + (logoHeight >> 1) - (boxHeight >> 1);
                Graphics panel = screenGraphics;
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
                // line count in BitmapFont.lineLengths.
                short[] layout1 = titleFont.layoutText(text1, 134);
                titleFont.drawLayout(screenGraphics, text1, layout1, 102, boxTop + 10, 0, -1, 20);
                short[] layout2 = smallFont.layoutText(text2, 134);
                smallFont.drawLayout(screenGraphics, text2, layout2, 102, boxTop + text2Top, 0, -1, 20);
                short[] layout3 = titleFont.layoutText(text3, 134);
                titleFont.drawLayout(screenGraphics, text3, layout3, 102, boxTop + text3Top, 0, -1, 20);
                short[] layout4 = smallFont.layoutText(text4, 134);
                smallFont.drawLayout(screenGraphics, text4, layout4, 102, boxTop + text4Top, 0, -1, 20);
                short[] layout5 = titleFont.layoutText(text5, 134);
                titleFont.drawLayout(screenGraphics, text5, layout5, 102, boxTop + text5Top, 0, -1, 20);
                int gateLevel = Integer.parseInt(getString(320 + babeIndex));
                gateSprite.draw(screenGraphics, 0, 102, boxTop + gateTop, 0, 0, 0);

                for (int frame = 0; frame <= gateLevel; frame++) {
                    gateSprite.draw(screenGraphics, frame, 102, boxTop + gateTop, 0, 0, 0);
                }
            }

            Graphics target = screenGraphics;
            if (pageCode == 5) {
                animations[1].draw(target, 0, slideY >> 8, 320, 0, 0, 0);
            } else if (pageCode == 0 || pageCode == 1 || pageCode == 2 || pageCode == 4) {
                sprites[2].draw(target, 2, 240 - (slideY >> 8), 320, 0, 0, 0);
            }

            if (pageCode == 0) {
                System.out.println("m_imageHeight = " + 0);
                if (photoX < 0) {
                    photoX += 12;
                }

                if (!photoDrawn) {
                    System.out.println("m_babePhotoXoff = " + photoX + "; BABE_ROTATEDFOTO_Y - 16 = " + 159);
                    sprites[3].draw(screenGraphics, 9, photoX - 50, 109, 0, 0, 0);
                    sprites[4].draw(screenGraphics, 0, photoX, 159, 0, 0, 0);
                    animations[1].draw(screenGraphics, 1, photoX, 159, 0, 0, 0);
                    sprites[4].draw(screenGraphics, 1, photoX - 14, 159, 0, 0, 0);
                    photoDrawn = true;
                }
            }

            if (pageCode == 1) {
                target = screenGraphics;
                if (photoX < 0) {
                    photoX += 12;
                }

                sprites[5].draw(target, 0, photoX + 155, 220, 0, 0, 0);
                sprites[5].draw(target, levelIndex3 + 2, photoX + 155, 220, 0, 0, 0);
            }

            if (pageCode == 5) {
                paintSoftKeys(screenGraphics, 58, 60);
                target = screenGraphics;
                animations[2].draw(target, 2, 120, 46, 0, 0, 0);
            } else {
                paintSoftKeys(screenGraphics, 61, 60);
            }
        }

        if (bufferDirty != 0) {
            graphics.drawImage(backBuffer, 0, 0, 20);
        }

        if (pageCode != 5) {
            short lineStart = 0;
            if (currentPage != 0) {
                lineStart = BitmapFont.lineLengths[(currentPage * 6 << 1) - 1];
            }

            mainFont.drawWrapped(graphics, currentText, BitmapFont.lineLengths, 18, (slideX >> 8) + 6, currentPage * 6, pauseTimer, 20, lineStart + (scrollPosition >> 8));
            int charHeight = mainFont.charWidths[0] & 0xff;
            int lineStep = mainFont.getSpacing() + charHeight;
            // The rows of a page below the first pauseTimer rows are drawn shifted by scrollDeltaX
            // and pushed down by pauseTimer line steps. They share the reveal limit with the first
            // block.
            mainFont.drawWrapped(graphics, currentText, BitmapFont.lineLengths, 18 + scrollDeltaX, (slideX >> 8) + 6 + lineStep * pauseTimer, currentPage * 6 + pauseTimer, 6 - pauseTimer, 20, lineStart + (scrollPosition >> 8));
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
        int tintColor = tintHigh[5];
        int tintLevel = tintLow[5];
        // Some states force level 60 with the default colour. The listed story and menu states use
        // the hero's colour and level instead.
        if (gameState == 1 || gameState == 2 && (currentRoute == bonusRoute || currentRoute == cellAges)) {
            tintLevel = 60;
        } else if (gameState == 22 && pageCode != 2 && pageCode != 4 || gameState == 5 || gameState == 4 || gameState == 18 || gameState == 4 && (screenState == 8 || screenState == 36) || gameState == 4 && screenState == 21 || gameState == 19) {
            tintColor = tintHigh[heroIndex];
            tintLevel = tintLow[heroIndex];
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
