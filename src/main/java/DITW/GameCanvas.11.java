package DITW;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	private static int[] stepTable = {15, 31, 48, 64, 80};
	private static int[] slotX;
	private static int[] slotY;
	private static int[] slotWidth;
	private static int activeIndex;
	private static Image backBuffer;
	private static Graphics screenGraphics;
	private static int tickCount;
	private static int[] scratchValues;
	private static byte inputMode;
	private static boolean cursorHidden;
	private static int scrollX;
	private static int scrollY;
	private static short animTimer;
	private static int difficulty;
	private static int stageIndex;
	private static BitmapFont smallFont;
	private static int panelX;
	private static int panelY;
	private static int unlockedMask;
	private static int menuIndex;
	private static int menuCount;
	private static int menuTop;
	private static int boxGapY;
	private static int menuScroll;
	private static int frameTick;
	private static int pauseTimer;
	private static byte[] levelData3;
	private static int levelIndex;
	private static boolean flipped;
	private static int animCounter;
	private static int[] columnX;
	private static int[] rowY;
	private static int boardCols;
	private static int boardHeight;
	private static int[] cellTypes;
	private static int[] cardPairIds;
	private static int[] blockedCells;
	private static int[] cellAnim;
	private static int[] cellBonus;
	private static byte[] cellFlags;
	private static byte[] cellHeat;
	private static byte[] cellCooldowns;
	private static byte[] cellFade;
	private static int[] cellCounters;
	private static int chainCount;
	private static int[] cellPrevType;
	private static int[] cellDrawState;
	private static int[] cardPixelX;
	private static int[] cardPixelY;
	private static int[] targetX;
	private static int[] targetY;
	private static int[] iconIdsA;
	private static int boardX;
	private static int boardY;
	private static int maxMoves;
	private static int screenState;
	private static int nextState;
	private static int animPhase;
	private static int menuMode;
	private static int comboBonus;
	private static int levelIndex2;
	static int dragScale;
	static int lastBonus;
	static boolean bonusMode;
	private static int comboTimer;
	private static int itemLabelCount;
	private static int extraLives;
	private static int modeIndex;
	private static int targetCount;
	private static boolean boardCleared;
	private static boolean boardStable;
	private static int bonusLeft;
	private static int[] order;
	private static int bonusTimer;
	private static int energyUsed;
	private static int minDirtyX;
	private static int extraCellX;
	private static int minDirtyY;
	private static int extraCellY;
	private static byte cellTypeLimit;
	private static int comboOne;
	private static int countA;
	private static int countB;
	private static int countC;
	private static byte[] slotsD;
	private static int countD;
	private static int countE;
	private static int bitShift;
	private static boolean tickEnabled;
	private static int[] boardTypeCounts;
	private static int[] modeCounts;
	private static int animCounterA;
	private static int[] extraTiles;
	private static int bestScore;
	private static int placeCalls;
	private static int spreadCalls;
	private static int cellHits;
	private static int countF;
	private static int keyState;
	private static int backgroundDirty;
	private static int dirtyFlagB;
	private static BitmapFont mainFont2;
	private static BitmapFont titleFont;
	private static BitmapFont fontMedium;
	private static BitmapFont[] sprites;
	private static BitmapFont doorSprite;

	private static void resetBoard() {
		int count;
		do {
			count = 0;
			for (int i = 0; i < 6; i++) {
				boardTypeCounts[i] = 0;
			}
			chainCount = 0;
			for (int i = 0; i < 7; i++) {
				for (int j = 0; j < 7; j++) {
					// Cells outside boardCols by boardHeight are filled with 26; index is col +
					// row * 7 on a fixed 7 by 7 grid.
					if (j < boardCols && i < boardHeight) {
						if (cellBonus[count] == 26) {
							cellTypes[count] = 26;
						} else {
							// The drawn type also indexes boardTypeCounts, which has 6 entries, so
							// values in order must be 0 to 5.
							cellTypes[count] = order[randomBelow(maxMoves)];
							boardTypeCounts[cellTypes[count]]++;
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
					blockedCells[i] = 0;
				}
				comboTimer = 0;
				for (int row = 0; row < boardHeight; row++) {
					for (int col = 0; col < boardCols; col++) {
						if (blockedCells[col + row * 7] == 0
								&& findRuns(col, row)) {
							comboTimer += comboBonus;
							for (int j = 0; j < 49; j++) {
								blockedCells[j] += cardPairIds[j];
							}
						}
					}
				}
				for (int i = 0; i < 49; i++) {
					if (blockedCells[i] != 0) {
						boardTypeCounts[cellTypes[i]]--;
						cellTypes[i] = 25;
					}
				}
				dropCells();
			} while (comboTimer != 0);
			computeHints();
		} while (bonusLeft == 0);
		// Current and target positions are set equal so newly dealt cards appear in place without
		// sliding.
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 7; j++) {
				int i1 = j + i * 7;
				cardPixelX[i1] = columnX[j];
				cardPixelY[i1] = rowY[i];
				targetX[i1] = columnX[j];
				targetY[i1] = rowY[i];
			}
		}
		for (int i = 0; i < 49; i++) {
			cellPrevType[i] = cellTypes[i];
			cellDrawState[i] = 2;
			cellAnim[i] = 0;
			// In state 17 the cell flags and counters from before are kept.
			if (screenState != 17) {
				cellFlags[i] = 1;
				cellCounters[i] = 0;
			}
		}
		// extraLives survives only in mode 2 while in state 17.
		if (menuMode != 2 || screenState != 17) {
			extraLives = 0;
		}
		boardStable = false;
		bonusLeft = 0;
	}

	private static void advanceTurn() {
		if (keyState != 0) {
			animPhase++;
			backgroundDirty = -1;
			dirtyFlagB = -1;
			for (int i = 0; i < 49; i++) {
				cellDrawState[i] = 2;
			}
			// The second key press ends the two-page screen and moves to the state saved in
			// nextState.
			if (animPhase == 2) {
				screenState = nextState;
				animPhase = 0;
				dirtyFlagB = -1;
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
			String upper = null, middle, string_ = null, caption = null;
			layoutBoard();
			drawBoardCells();
			for (int i = 0; i < 49; i++) {
				cellDrawState[i] = 2;
			}
			drawCellGrid(screenGraphics);
			drawMenuText();
			backgroundDirty = 0;
			dirtyFlagB = 0;
			if (animPhase == 0) {
				switch (menuMode) {
				case 0:
					caption = getString(10);
					if ((unlockedMask & 0x1) != 0) {
						string_ = getString(114);
					} else {
						if (countA == 0) {
							string_ = getString(195);
						}
					}
					break;
				case 1:
					caption = getString(11);
					if ((unlockedMask & 0x2) != 0) {
						string_ = getString(115);
					} else {
						if (countB == 0) {
							string_ = getString(196);
						}
					}
					break;
				case 2:
					caption = getString(12);
					if ((unlockedMask & 0x4) != 0) {
						string_ = getString(116);
					} else {
						if (countC == 0) {
							string_ = getString(197);
						}
					}
					break;
				case 3:
					caption = getString(13);
					if ((unlockedMask & 0x8) != 0) {
						string_ = getString(117);
					} else {
						if (countD == 0) {
							string_ = getString(198);
						}
					}
					break;
				case 4:
					caption = getString(14);
					if ((unlockedMask & 0x10) != 0) {
						string_ = getString(118);
					} else {
						if (countE == 0) {
							string_ = getString(199);
						}
					}
					break;
				case 5:
					caption = getString(15);
					if ((unlockedMask & 0x20) != 0) {
						string_ = getString(119);
					} else {
						if (countF == 0) {
							string_ = getString(200);
						}
					}
					break;
				case 6:
					caption = getString(16);
					if ((unlockedMask & 0x40) != 0) {
						string_ = getString(113);
					} else {
						if (bitShift == 0) {
							string_ = getString(107);
						}
					}
					break;
				case 7:
					break;
				case 8:
					int i = 0;
					if (levelIndex == animCounter) {
						i = levelData3[levelIndex];
					}
					if (i == 1) {
						caption = getString(5);
						string_ = getString(112);
					}
					break;
				}
				// When the mode has nothing to show on the first page, that page is skipped and
				// phase 1 is drawn at once.
				if (string_ == null) {
					caption = null;
					animPhase++;
				}
			}
			if (animPhase == 1) {
				if (menuMode != 7) {
					upper = getString(72) + " "
							+ Integer.toString(levelIndex2 + 1);
				} else {
					upper = null;
				}
				switch (menuMode) {
				case 0:
					string_ = getString(100);
					break;
				case 1:
					string_ = getString(101);
					// the '*' in the text is replaced by the value
					int starIndex = string_.indexOf('*');
					// The text must contain '*'; without it indexOf gives -1 and substring throws.
					string_ = string_.substring(0, starIndex) + itemLabelCount
							+ string_.substring(starIndex + 1);
					break;
				case 2:
					string_ = getString(110);
					break;
				case 3:
					string_ = getString(109);
					int starIndex2 = string_.indexOf('*');
					string_ = string_.substring(0, starIndex2) + targetCount
							+ string_.substring(starIndex2 + 1);
					break;
				case 4:
					string_ = getString(104);
					break;
				case 5:
					string_ = getString(111);
					break;
				case 6:
					middle = getString(105);
					if (difficulty == 4
							&& (0x5CA & 1 << bitShift) != 0) {
						middle = getString(106);
					} else {
						if (difficulty == 6 || difficulty == 5) {
							if ((0xFCE & (1 << bitShift)) != 0) {
								middle = getString(106);
							}
						}
					}
					int starIndex3 = middle.indexOf('*');
					String activity = getString(202 + bitShift);
					// The activity name is the text before the first ':', which must be present.
					int firstColon = activity.indexOf(':');
					activity = activity.substring(0, firstColon);
					string_ = middle.substring(0, starIndex3) + activity
							+ middle.substring(starIndex3 + 1);
					break;
				case 7:
					caption = getString(17);
					string_ = getString(103);
					break;
				case 8:
					string_ = getString(333) + " "
							+ formatCurrency(iconIdsA[levelIndex + 1]);
					break;
				}
			}
			int originalStyle = mainFont2.spacing();
			mainFont2.setStyle(3);
			int aHeight, bHeight, cHeight;
			aHeight = 0;
			bHeight = 17 * 2;
			cHeight = bHeight;
			if (upper != null) {
				fontMedium.wrapText(upper, 216);
				// Height of wrapped text: lines times lineHeight plus spacing between lines, e.g.
				// 3 lines of 12 with spacing 2 give 36 + 4 = 40.
				cHeight = bHeight + BitmapFont.lineCounts[0]
						* BitmapFont.lineHeight
						+ (BitmapFont.lineCounts[0] - 1)
						* fontMedium.spacing();
			}
			if (string_ != null) {
				if (upper != null) {
					cHeight += 20;
				}
				aHeight = cHeight;
				if (flipped && upper != null) {
					titleFont.wrapText(string_, 216);
					cHeight += BitmapFont.lineCounts[0]
							* BitmapFont.lineHeight
							+ (BitmapFont.lineCounts[0] - 1)
							* titleFont.spacing();
				} else {
					mainFont2.wrapText(string_, 216);
					cHeight += BitmapFont.lineCounts[0]
							* BitmapFont.lineHeight
							+ (BitmapFont.lineCounts[0] - 1)
							* mainFont2.spacing();
				}
			}
			cHeight = cHeight + 17 * 2;
			int halfHeight = cHeight >> 1;
			// The panel is centred on y = 171; without a caption it is 15 taller and starts 7
			// higher.
			if (caption == null) {
				drawPanelFull(screenGraphics, 171 - (halfHeight + 7), cHeight + 15,
						false, null, null, false, true);
			} else {
				drawPanelFull(screenGraphics, 171 - halfHeight, cHeight, true,
						mainFont2, caption, false, true);
			}
			if (upper != null) {
				short[] widths;
				widths = fontMedium.wrapText(upper, 216);
				fontMedium.drawWrapped(screenGraphics, upper, widths, 240 >> 1,
						boxGapY + 17 + 17, 0,
						-1, Graphics.HCENTER | Graphics.TOP);
			}
			if (string_ != null) {
				if (flipped && upper != null) {
					short[] widths = titleFont.wrapText(string_, 216);
					titleFont.drawWrapped(screenGraphics, string_, widths, 240 >> 1, boxGapY
							+ aHeight, 0, -1, Graphics.HCENTER | Graphics.TOP);
				} else {
					short[] widths = mainFont2.wrapText(string_, 216);
					mainFont2.drawWrapped(screenGraphics, string_, widths, 240 >> 1, boxGapY
							+ aHeight, 0, -1, Graphics.HCENTER | Graphics.TOP);
				}
			}
			// Restores the value saved before setStyle(3), so other text drawn with this font is
			// unchanged.
			mainFont2.setStyle(originalStyle);
		}
		g.drawImage(backBuffer, 0, 0, 0);
		drawCaption(g, mainFont2, getString(70), 1);
		drawHud(g);
	}

	private static void finishTurn() { 
		if (keyState != 0) {
			animPhase++;
			backgroundDirty = -1;
			dirtyFlagB = -1;
			if (!flipped) {
				backgroundDirty = -1;
				dirtyFlagB = -1;
				animPhase = 0;
				// When not flipped, modes 0 to 4 and 6 go on to the next level, mode 5 goes to
				// state 36, and modes 7 and 8 only reset the page.
				if ((menuMode >= 0 && menuMode <= 4)
						|| menuMode == 6) {
					advanceLevel();
				} else {
					if (menuMode == 5) {
						screenState = 36;
					}
				}
			} else {
				backgroundDirty = -1;
				dirtyFlagB = -1;
				animPhase = 0;
				advanceLevel();
			}
			cursorHidden = false;
		}
	}

    private static void updateState() {
		switch (screenState) {
        case 35: {
			suspendTimers();
			// The current state is kept so the paused screen (19) can return to it.
			nextState = screenState;
			screenState = 19;
			break;
		}
		default:
			startLevel2();
			break;
		}
	}

	private static void bumpTick() {
		if (!tickEnabled) {
			return;
		}
		// cellTypeLimit is a byte, so after 127 the next step wraps to -128.
		cellTypeLimit++;
	}

	private static void countTile(int cell) {
		// Special bits are masked off; types 6 and above are not tallied, but the door sprite for
		// menu mode 3 is still shown first.
		int type = cellTypes[cell] & 0xFF;
		if (menuMode == 3 && type == modeIndex) {
			int xpos = boardX + cardPixelX[cell] + 16;
			int ypos = boardY + cardPixelY[cell] + 16;
			insertActor(new Sprite(1,
					doorSprite, new int[] {
							0,
							type }, xpos, ypos, 32, 21), 0);
		}
		if (type >= 6) {
			return;
		}
		cellHits++;
		animCounterA++;
		bestScore++;
		modeCounts[type]++;
		extraTiles[type]++;
		if (menuMode == 3 && type == modeIndex) {
			if (modeCounts[modeIndex] >= targetCount) {
				boardCleared = true;
				slotsD[countD] = 1;
			}
		}
	}


	private static void spreadFlood(int col, int row, boolean horizontal, int age) {
		placeCalls++;
		energyUsed += 5 * bonusTimer;
		if (horizontal) {
			minDirtyX = 0;
			extraCellX = boardCols - 1;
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
			minDirtyY = 0;
			extraCellY = boardHeight - 1;
			for (int row2 = 0; row2 < boardHeight; row2++) {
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
		energyUsed += 5 * bonusTimer;
		int colStart, colEnd, rowStart, rowEnd;
		// The neighbourhood is clamped to the board, so a corner cell covers 2 by 2 and an inner
		// one 3 by 3, itself included.
		colStart = col > 0 ? col - 1 : 0;
		colEnd = col == boardCols - 1 ? col : col + 1;
		rowStart = row > 0 ? row - 1 : 0;
		rowEnd = row == (boardHeight - 1) ? row : row + 1;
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
		if (col < minDirtyX) {
			minDirtyX = col;
		}
		if (col + 1 > extraCellX) {
			extraCellX = col + 1;
		}
		if (row < minDirtyY) {
			minDirtyY = row;
		}
		if (row + 1 > extraCellY) {
			extraCellY = row + 1;
		}
	}

	private static void spawnEffect(int score, int x, int y) {
		playSoundLooped(4, 1);
		comboOne *= score;
		int numberOfFrames = 4; 
		Sprite sprite = new Sprite(1,
				new int[] { score - 2 }, sprites[37], x, y);
		Sprite effect = sprite;
		insertActor(sprite, 0);
		// The second sprite sits 16 pixels up and left of the first.
		x -= 16;
		y -= 16;
		sprite = new Sprite(1, new int[] { 1 },
				sprites[38], x, y);
		effect = sprite;
		insertActor(sprite, 0);
	}

	private static void showPoints(int score, int col, int row) {
		// Zero or negative scores show nothing.
		if (score <= 0) {
			return;
		}
		titleFont.setEffect(1);
		// In mode 1 the points are only shown and are not added to dragScale or lastBonus.
		if (menuMode == 1) {
			insertActor(new Sprite(4, new int[] {
					score, 0, 10, 220, 310 },
					titleFont, col, row), 100);
		} else {
			insertActor(new Sprite(2, new int[] {
					score, 0, 0 }, titleFont, col, row), 100);
			dragScale += score;
			// In bonus mode lastBonus holds only the latest score; otherwise it sums them.
			if (bonusMode) {
				lastBonus = score;
			} else {
				lastBonus += score;
			}
		}
		titleFont.setEffect(0);
	}
}
