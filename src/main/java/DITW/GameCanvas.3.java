package DITW;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   private static int[] barSteps = {15, 31, 48, 64, 80};
   private static int[] cityX = {162, 185, 76, 120, 151, 81, 126, 151};
   private static int[] cityY = {235, 146, 120, 237, 154, 122, 179, 112};
   private static int[] scratchValues;
   private static byte[] byteBuffer;
   private static boolean[] flags;
   private static int[] valueTable;
   private static GameCanvas instance;
   private static boolean active;
   private static boolean canDraw;
   private static Image backBuffer;
   private static Graphics screenGraphics;
   private static int frameCounter;
   private static int levelState;
   private static int gameState;
   private static int[] mainMenu;
   private static int[] inGameMenu;
   private static int[] messageMenu;
   private static int[] optionsMenu;
   private static int[] confirmMenu;
   private static int[] soundMenu;
   private static int[] languageMenu;
   private static int[] aboutMenu;
   private static int[] difficultyMenu;
   private static int[] selectMenu;
   private static int[] currentMenu;
   private static byte[] itemLineCounts;
   private static byte wrappedLineCount;
   private static int firstVisibleItem;
   private static int visibleItemCount;
   private static int itemCount;
   private static int menuX;
   private static int menuY;
   private static int menuHeight;
   private static int[][] tables;
   private static boolean gameStarted;
   private static boolean showSpinner;
   private static int spinnerAnim;
   private static boolean showEffects;
   private static int topEffectAnim;
   private static int topEffectFrames;
   private static int bottomEffectAnim;
   private static int bottomEffectFrames;
   private static Sprite splashActor;
   private static Sprite[] introActors;
   private static int language;
   private static int loadProgress;
   private static BitmapFont mapSprite;
   private static BitmapFont cursorSprite;
   private static BitmapFont worldSprite;
   private static byte headerNumber;
   private static Sprite dialogArrow;
   private static int messageBoxHeight;
   private static int messageBoxY;
   private static int topEffectY;
   private static int bottomEffectY;
   private static int selectedEntry;
   private static int entryType;
   private static int[] entryTable;
   private static int scrollValue;
   private static int currentStage;
   private static int currentCity;
   private static int selectedCity;
   private static int pendingValue;
   private static boolean moving;
   private static int mapFrame;
   private static int moveKeys;
   private static int cursorX;
   private static int cursorY;
   private static int panelOffset;
   private static int unlockedCity;
   private static int unlockedItem;
   private static int[] stageValues;
   private static int[] rectBuffer;
   private static int messageType;
   private static int messageCount;
   private static int messageIcon;
   private static int messageValue;
   private static int unlockedCharacter;
   private static int dialogMode;
   private static int arrowMode;
   private static int dialogIcon;
   private static int arrowType;
   private static String dialogText;
   private static String dialogTitle;
   private static String dialogCaption;
   private static String[] dialogPages;
   private static int dialogPage;
   private static boolean dialogDirty;
   private static int dialogHeight;
   private static int dialogOffsetX;
   private static int dialogY;
   private static int dialogAnchor;
   private static short[] dialogLines;
   private static int dialogIconWidth;
   private static int arrowHeight;
   private static int mapStep;
   private static int screenDirty;
   private static int bufferDirty;
   private static BitmapFont fontMain;
   private static BitmapFont fontLargeWhite;
   private static BitmapFont fontTitle;
   private static BitmapFont[] sprites;
   static String version;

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

            if (introActors[0] != null && !introActors[0].isFinished()) {
               screenGraphics.setColor(16777215);
               screenGraphics.fillRect(0, 0, 240, 320);
               introActors[0].paint(screenGraphics);
               introActors[0].update();
               if (!introActors[1].isFinished()) {
                  introActors[1].paint(screenGraphics);
                  introActors[1].update();
               }
            } else {
               drawProgressBar(screenGraphics, 280, loadProgress, 17);
            }

            g.drawImage(backBuffer, 0, 0, 20);
            if (!splashActor.isFinished()) {
               splashActor.paint(g);
               splashActor.update();
            }
            break;
         case 1:
            g.drawImage(backBuffer, 0, 0, 20);
            if (levelState >= 0) {
               drawProgressBar(g, 280, loadProgress, 63);
            }

            // loading finished: blink the "press a key" prompt
            if (loadProgress == -2) {
               if (!isSoundPlaying() && frameCounter % 20 == 0) {
                  playSound(0, -1);
               }

               if (frameCounter % 20 < 10) {
                  sprites[9].setPalette(2);
                  sprites[9].paintFrame(g, 0, 120, 280, 0, 0, 0);
                  sprites[9].setPalette(0);
                  fontLargeWhite.drawString(g, getString(70), 120, 280, 3);
               }

               fontMain.drawString(g, "\u00a9 2009 Example Studio", 120, 300, 17);
            }
            break;
         case 2:
         case 5:
            if (levelState == -1) {
               levelState = 0;
            }

            if (bufferDirty != 0 || levelState == 0) {
               Graphics buffer = screenGraphics;
               BitmapFont font = fontLargeWhite;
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
               } else if (currentMenu == inGameMenu) {
                  menuY -= 18;
               } else if (currentMenu == confirmMenu) {
                  menuY += 20;
               } else if (currentMenu == selectMenu) {
                  menuY = 171 - menuHeight / 2;
               }

               String message = "";
               String title = "";
               if (currentMenu != selectMenu) {
                  drawBackground();
               }

               if (currentMenu == messageMenu) {
                  // a '*' in the format string is replaced by the value
                  switch(messageType) {
                  case 0:
                     message = getString(100);
                     title = getString(10);
                     break;
                  case 1: {
                     String format = getString(101);
                     int star = format.indexOf(42);
                     message = format.substring(0, star) + messageCount + format.substring(star + 1);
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
                     message = format.substring(0, star) + messageValue + format.substring(star + 1);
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
                     if (language == 4 && (0x5ca & 1 << unlockedCharacter) != 0) {
                        format = getString(106);
                     } else if ((language == 6 || language == 5) && (0xfce & 1 << unlockedCharacter) != 0) {
                        format = getString(106);
                     }

                     int star = format.indexOf(42);
                     String entry = getString(202 + unlockedCharacter);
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
                     message = format.substring(0, star) + stageValues[currentStage + 1] + format.substring(star + 1);
                     title = getString(5);
                     break;
                  }
                  default:
                     break;
                  }

                  BitmapFont messageFont = fontMain;
                  int icon = messageType == 3 ? messageIcon : -1;
                  int textWidth = 216;
                  messageFont.setLineSpacing(3);
                  if (icon != -1) {
                     textWidth -= 60;
                  }

                  messageFont.measureString(message);
                  short[] lines = messageFont.wrapString(message, textWidth);
                  int boxHeight = lines[0] * BitmapFont.lineHeight + (lines[0] - 1) * messageFont.getLineSpacing() + 20;
                  drawMenuBox(buffer, 160 - (boxHeight >> 1), boxHeight, messageFont, title);
                  int textX = 120;
                  if (icon != -1) {
                     textX = 150;
                  }

                  short[] wrapped = messageFont.wrapString(message, textWidth);
                  messageFont.setPalette(0);
                  messageFont.drawWrapped(buffer, message, wrapped, textX, messageBoxY + 10, 0, -1, 17);
                  if (icon != -1) {
                     drawIcon(buffer, icon, (textX - (textWidth >> 1) - 5 >> 1) + 5, messageBoxY + (messageBoxHeight >> 1), false);
                  }
               } else {
                  if (gameStarted || !gameStarted && currentMenu != mainMenu) {
                     title = getMenuString(currentMenu[0] & 0xffff);
                  }

                  if (!title.equals("")) {
                     String header = null;
                     int headerHeight = 0;
                     int spacing = font.getLineSpacing();
                     if (currentMenu == soundMenu || currentMenu == languageMenu || currentMenu == optionsMenu || currentMenu == difficultyMenu || currentMenu == aboutMenu || currentMenu == selectMenu) {
                        if (currentMenu == soundMenu) {
                           header = getString(41);
                        } else if (currentMenu == languageMenu) {
                           header = getString(44);
                        } else if (currentMenu == optionsMenu) {
                           header = getString(38);
                        } else if (currentMenu == difficultyMenu) {
                           header = getString(35);
                        } else if (currentMenu == aboutMenu) {
                           header = getString(329);
                        } else if (currentMenu == selectMenu) {
                           header = getString(50);
                        }

                        font.setLineSpacing(3);
                        font.wrapString(header, 214);
                        font.measureString(message);
                        headerHeight = BitmapFont.lineInfo[0] * BitmapFont.lineHeight + (BitmapFont.lineInfo[0] - 1) * font.getLineSpacing() + 12;
                        menuHeight += headerHeight;
                        menuY -= headerHeight >> 1;
                     }

                     if (currentMenu == optionsMenu) {
                        menuHeight += 3;
                     }

                     drawMenuBox(buffer, menuY - 4 - 5 - (scrollSpace >> 1), menuHeight + 12 + scrollSpace, fontMain, title);
                     if (header != null) {
                        font.setLineSpacing(3);
                        font.drawWrapped(buffer, header, font.wrapString(header, 214), 120, menuY, 0, -1, 17);
                        menuY += headerHeight;
                        if (currentMenu == optionsMenu) {
                           menuY += 6;
                        }
                     }

                     font.setLineSpacing(spacing);
                  } else {
                     drawMenuFrame(buffer, menuY - 4 - 5 - (scrollSpace >> 1), menuHeight + 8 + scrollSpace);
                  }
               }

               if (currentMenu == mainMenu) {
                  int headerY = menuY - 4 - 5 - (scrollSpace >> 1) - 7;
                  int previousPalette = font.getPalette();
                  font.setPalette(1);
                  font.drawString(screenGraphics, getMenuString(1) + headerNumber, 120, headerY, 33);
                  font.setPalette(previousPalette);
               }

               if (currentMenu != aboutMenu) {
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

                        String text = getMenuString(item & 0xffff);
                        if (text.equals(getString(2))) {
                           font.setPalette(3);
                           font.drawString(buffer, text, menuX, menuY + row * 22 + offset, 17);
                           font.setPalette(2);
                        } else {
                           font.drawString(buffer, text, menuX, menuY + row * 22 + offset, 17);
                           if (isMarkedItem(text)) {
                              drawMarker(buffer, menuX + (BitmapFont.stringWidth >> 1) + 3, menuY + row * 22 + offset + (BitmapFont.lineHeight >> 1), 6);
                           }
                        }

                        row++;
                     }
                  }

                  font.setPalette(palette);
               }

               finishMenu();
               bufferDirty = 0;
            }

            g.drawImage(backBuffer, 0, 0, 20);
            if (currentMenu != aboutMenu) {
               drawMenuSelection(g, false, fontLargeWhite);
               break;
            }

            drawCaption(g, fontMain, getString(330), 1);
            break;
         case 4:
            if (!isDialogActive()) {
               paintGame(g);
            }

            updateTransition();
            break;
         case 7:
            if (bufferDirty != 0) {
               bufferDirty = 0;
               drawBackground();
               drawStatsPanel(screenGraphics, true);
               drawSoftKeys(screenGraphics, 65, 60);
            }

            if (screenDirty != 0) {
               screenDirty = 0;
               g.drawImage(backBuffer, 0, 0, 0);
               drawStatsPanel(g, false);
            }
            break;
         case 12:
            paintGameplay(g);
            break;
         case 15:
            if (bufferDirty == -1) {
               drawBackground();
               sprites[6].paintFrame(screenGraphics, 3, 120, 160, 0, 0, 0);
               drawMapOverlay();
               if (isCityOpen(selectedCity)) {
                  drawSoftKeys(screenGraphics, 58, 59);
               } else {
                  drawSoftKeys(screenGraphics, 58, 65);
               }

               fontTitle.setPalette(1);
               fontTitle.drawString(screenGraphics, getString(5), 120, 41, 17);
               fontTitle.setPalette(0);
               bufferDirty = 32;
            }

            if (bufferDirty == 32) {
               bufferDirty = 0;
               mapSprite.paintFrame(screenGraphics, mapFrame, 119, 158, 0, 0, 0);
               drawMapOverlay();
               if (isCityOpen(selectedCity)) {
                  drawSoftKeys(screenGraphics, 58, 59);
               } else {
                  drawSoftKeys(screenGraphics, 58, 65);
               }
            }

            g.drawImage(backBuffer, 0, 0, 20);
            worldSprite.paintFrame(g, 0, cursorX, 160, 0, 0, 0);
            worldSprite.paintFrame(g, 1, 120, cursorY, 0, 0, 0);
            worldSprite.paintFrame(g, 2, cursorX, cursorY, 0, 0, 0);
            if (cursorX == cityX[selectedCity] && cursorY == cityY[selectedCity]) {
               worldSprite.paintAnimFrame(g, 0, frameCounter % 4, cursorX, cursorY, 0, 0, 0);
               if (isCityOpen(currentCity)) {
                  worldSprite.paintFrame(g, 5 + currentCity, cursorX, cursorY, 0, 0, 0);
               } else {
                  worldSprite.paintFrame(g, 13, cursorX, cursorY, 0, 0, 0);
               }
            }

            cursorSprite.paintFrame(g, 0, 120 + panelOffset, 201, 0, 0, 0);
            if (moving) {
               if (moveKeys == 8256) {
                  cursorSprite.paintAnimFrame(g, 3, frameCounter % 5, 120 + panelOffset, 201, 0, 0, 0);
               } else {
                  cursorSprite.paintAnimFrame(g, 2, frameCounter % 5, 120 + panelOffset, 201, 0, 0, 0);
               }
            } else if (cursorX == cityX[selectedCity] && cursorY == cityY[selectedCity]) {
               cursorSprite.paintAnimFrame(g, 1, frameCounter % 8, 120 + panelOffset, 201, 0, 0, 0);
            }

            if (cursorX == cityX[selectedCity] && cursorY == cityY[selectedCity] && panelOffset == 0) {
               String name = getString(151 + 2 * selectedCity);
               fontMain.measureString(name);
               fontMain.drawString(g, name, 120, 68, 17);
               String description = getString(151 + 2 * selectedCity + 1);
               int palette = fontMain.getPalette();
               fontMain.setPalette(1);
               if (!isCityOpen(selectedCity)) {
                  description = getString(219);
                  fontMain.setPalette(3);
               }

               fontMain.drawString(g, description, 120, 273, 17);
               fontMain.setPalette(palette);
            }

            paintActors(g);
            break;
         case 18:
            if (bufferDirty != 0) {
               clearActors();
               bufferDirty = 0;
               fontMain.setLineSpacing(5);
               drawBackground();
               String message = null;
               String title = getString(22);
               int iconFrame = 0;
               if (unlockedCity != -1) {
                  message = "\u0001\u0002" + getString(171) + '\u0001' + '\u00ff' + getString(151 + 2 * unlockedCity);
                  System.out.println("Load City ICO #$(*#&$(N");
                  openResource("/world", false);
                  if (worldSprite == null) {
                     worldSprite = new BitmapFont();
                     worldSprite.load(loadData(6, false), 0);
                     worldSprite.buildCache(0, 0, -1, -1);
                     worldSprite.freeData();
                  }

                  prepareWorld();
                  worldSprite.getFrameRect(rectBuffer, 5 + unlockedCity, 0, 0, 0, 0, 0);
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

                  sprites[28].getFrameRect(rectBuffer, iconFrame, 0, 0, 0, 0, 0);
               }

               int boxTop = layoutPopup(160, 232, fontMain, title, fontMain, message, 216, 3, unlockedCity != -1 ? worldSprite : sprites[28],
                     unlockedCity != -1 ? 14 + unlockedCity : iconFrame, false, 0, 10, true, -1, -1, false);
               int[] rect = new int[4];
               if (unlockedCity == -1) {
                  sprites[28].getFrameRect(rect, iconFrame, 0, 0, 0, 0, 0);
               }

               int iconHeight = rect[3] - rect[1] >> 8;
               Sprite icon = new Sprite(0, 25, sprites[13], 2, 120, boxTop - (iconHeight >> 1), 8960);
               insertActor(icon, 0);
               activateActor(icon);
            }

            if (screenDirty != 0) {
               screenDirty = 0;
               g.drawImage(backBuffer, 0, 0, 20);
               int palette = fontMain.getPalette();
               fontMain.setPalette(1);
               drawCaption(g, fontMain, getString(70), 1);
               fontMain.setPalette(palette);
            }

            paintActors(g);
            break;
         case 19:
            if (bufferDirty != 0) {
               bufferDirty = 0;
               drawBackground();
               entryType = entryTable[selectedEntry << 1];
               drawEntry(g);
               drawSoftKeys(screenGraphics, 58, 65);
            }

            g.drawImage(backBuffer, 0, 0, 20);
            if (entryType == 191) {
               drawStatsPanel(g, false);
               break;
            }

            if (entryType == 193) {
               drawEntryPanel(g, false);
            }
            break;
         case 22:
            paintMap(g);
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

         if (isDialogActive() && gameState != 2 && gameState != 5) {
            int textX = 0;
            int textWidth = 216;
            if (dialogIcon != -1) {
               textWidth -= 60;
            }

            if (dialogAnchor == 3 || dialogAnchor == 6) {
               textX = 120 + dialogOffsetX;
               if (dialogIconWidth != 0) {
                  textX += dialogIconWidth >> 1;
               }
            }

            int drawX = textX;
            if (dialogAnchor == 6) {
               int width = 216;
               if (dialogIcon != -1) {
                  width -= 60;
               }

               drawX -= width >> 1;
            }

            int textY = dialogY;
            String text = dialogText;
            if (dialogMode == 2 || dialogMode == 4) {
               text = dialogPages[dialogPage];
               updateDialogPage();
            }

            if (dialogDirty) {
               int halfHeight = dialogHeight / 2;
               int palette = fontMain.getPalette();
               fontMain.setPalette(1);
               drawDialogBox(screenGraphics, dialogY - halfHeight, dialogHeight, true, fontMain, dialogTitle, true, false);
               fontMain.setPalette(palette);
               if (dialogMode != 2 && dialogMode != 4) {
                  fontMain.setLineSpacing(5);
                  fontMain.drawWrapped(screenGraphics, text, dialogLines, drawX, textY, 0, -1, dialogAnchor);
               }

               dialogDirty = false;
            }

            g.drawImage(backBuffer, 0, 0, 0);
            if (dialogMode == 2 || dialogMode == 4) {
               fontMain.setLineSpacing(5);
               fontMain.drawWrapped(g, text, dialogLines, drawX, textY, 0, -1, dialogAnchor);
            }

            if (dialogIcon != -1) {
               int iconX = (textX - (textWidth >> 1) - 5 >> 1) + 5;
               drawIcon(g, dialogIcon, iconX, dialogY, false);
               drawIconOverlay(g, dialogIcon, iconX, dialogY);
            }

            if (dialogCaption != null) {
               drawCaption(g, fontMain, dialogCaption, 1);
            }

            g.setClip(0, 0, 240, 320);
            if (arrowType != -1 && arrowMode == 2 && arrowType == 1000) {
               dialogArrow.x = textX << 8;
               dialogArrow.y = dialogY - arrowHeight / 2 << 8;
               dialogArrow.refresh();
               dialogArrow.paint(g);
            }

            drawDialogSoftKeys(g);
         }

         if (showSpinner) {
            sprites[8].paintAnimFrame(g, spinnerAnim, frameCounter % 45, 120, 160, 0, 0, 0);
         }

         if (gameState != 12 && gameState != 15 && gameState != 7 && gameState != 19) {
            if (gameState == 22 && mapStep == 5) {
               sprites[8].paintAnimFrame(g, 4, frameCounter % 45, 120, 160, 0, 0, 0);
            }
         } else {
            sprites[8].paintAnimFrame(g, 3, frameCounter % 45, 120, 160, 0, 0, 0);
         }

         if (showEffects) {
            if (topEffectAnim != -1) {
               sprites[8].paintAnimFrame(g, topEffectAnim, frameCounter % topEffectFrames, 120, topEffectY, 0, 0, 0);
            }

            if (bottomEffectAnim != -1) {
               sprites[8].paintAnimFrame(g, bottomEffectAnim, frameCounter % bottomEffectFrames, 120, bottomEffectY, 0, 0, 0);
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
}
