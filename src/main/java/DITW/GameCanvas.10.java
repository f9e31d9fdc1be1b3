package DITW;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private static int[] stepOffsets = { 0x0f, 0x1f, 0x30, 0x40, 0x50 };
	private static int[] rowOffsets;
	private static int[] cellOffsets;
	private static int[] colHeights;
	private static int dropCount;
	private static int hintTimer2;
	private static Image backBuffer;
	private static Graphics screenGraphics;
	private static int frameCounter;
	private static int levelPhase;
	private static int gameState;
	private static int[] cellStates;
	private static byte menuIndex;
	private static int[] animOffsets;
	private static int[][] levelData;
	private static int boardTop;
	private static boolean[] levelUnlocked2;
	private static short activeBlock;
	private static int boardWidthCache;
	private static int boardHeightCache;
	private static int countdown;
	private static int hintCounter;
	private static int bonusCounter;
	private static int unlockedMask;
	private static int cycleIndex;
	private static int boxGapY;
	private static int currentIndex2;
	private static int currentItem;
	private static int itemId;
	private static int animElapsed;
	private static int levelIndex;
	private static boolean flipped;
	private static int heroIndex;
	private static int animCounter;
	private static int exitCounter;
	private static int animFrame;
	private static int cityIndex;
	private static int newTileNum;
	private static int itemIndex;
	private static int markedIndex;
	private static int boardCols;
	private static int boardHeight;
	private static int renderCols;
	private static int renderRows;
	private static int renderWidth;
	private static int renderHeight;

	// Per-cell board state, 7x7 cells indexed x + y * 7.
	private static int[] cellTypes;
	private static int[] cardPairIds;
	private static int[] cellAnim;
	private static int[] cellBonus;
	private static byte[] blockedCells;
	private static int[] bounceOffsets;
	private static int cascadeDepth;
	private static int[] cellPrevType;
	private static int[] cellDrawState;
	private static int[] cardPixelX;
	private static int[] cardPixelY;
	private static int[] targetX;
	private static int[] targetY;

	private static int[] levelUnlocked;
	private static int[] buttonState;
	private static int[] layoutY;
	private static int maxMoves;
	private static int screenState;
	private static int nextState;
	private static int animPhase;
	private static int menuMode;
	private static int firstPick;
	private static int secondPick;
	private static int comboPoints;
	private static int comboBonus;
	private static int[] runLengths;
	private static int[] runStarts;
	private static byte[] runTypes;
	private static int comboIndex;
	private static int levelIndex2;
	private static int actionCount;
	static int dragScale;
	private static int displayedLevel;
	static int lastBonus;
	static boolean bonusMode;
	private static int itemLabelCount;
	private static int extraLives;
	private static int movesLimit;
	private static int boardCells;
	private static int modeIndex;
	private static int targetCount;
	private static int modeShown;
	private static int phaseIndex;
	private static boolean boardCleared;
	private static boolean bonusActive;
	private static int[] hintFlags;
	private static boolean boardStable;
	private static int bonusLeft;
	private static int pauseTicks;
	private static int introTicks;
	private static int idleTicks;
	private static int energy;
	private static int maxEnergy;
	private static boolean introShown;
	private static int bonusFlag2;
	private static int fadeStart;
	private static int fadeStep;
	private static int hoverX;
	private static int hoverY;
	private static int hintTimer;
	private static boolean frozen;
	private static int barValue;
	private static int barTarget;
	private static int menuPage;
	private static byte[] dialogData;
	private static boolean cardsBlocked;
	private static int[] levelScores;
	private static int[] levelTargets;
	private static int startTime;
	private static int[] order;
	private static int bonusTimer;

	// Per-mode level lists (1 = done) and the index of the level picked from each.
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
	private static byte[] slotsE2;
	private static int countE2;

	private static boolean boardDirty;
	private static int[] typeCounts;
	private static int[] tileCountsB;
	private static int[] modeCounts;
	private static int[] tileCountsD;
	private static int hintIndex;
	private static int animCounterA;
	private static int animCounterB;
	private static int animCounterD;
	private static int animCounterC;
	private static int elapsedSeconds;
	private static int lastCellX;
	private static int lastCellY;
	private static boolean levelWon2;
	private static int lastHover;
	private static int flagsB;
	private static int dropCount2;
	private static int cooldown;
	private static int keyState;
	private static int backgroundDirty;
	private static int dirtyFlagB;
	private static BitmapFont mainFont2;
	private static BitmapFont[] sprites;

	private static boolean hasLineOfThree(int x, int y) {
		// True when the tile at (x, y) is part of a horizontal or vertical line of at least three equal tiles.
		int idx = x + y * 7;
		int t;
		if ((t = (cellTypes[idx] & 255)) == 25 || (t & 128) != 0
				|| t == 21 || isBlank(t))
			return false;
		int run = 1;
		// horizontal
		for (int k = idx - 1, xx = x - 1; xx >= 0 && (cellTypes[k] & 255) == t; k--, xx--)
			run++;
		for (int k = idx + 1, xx = x + 1; xx < 7 && (cellTypes[k] & 255) == t; k++, xx++)
			run++;
		if (run >= 3)
			return true;
		// vertical
		run = 1;
		for (int k = idx - 7, yy = y - 1; yy >= 0 && (cellTypes[k] & 255) == t; k -= 7, yy--)
			run++;
		for (int k = idx + 7, yy = y + 1; yy < 7 && (cellTypes[k] & 255) == t; k += 7, yy++)
			run++;
		return run >= 3;
	}

	/**
	 * Both passes rely on the run scans stopping on the first unequal cell, so start and end are
	 * exclusive. For example, equal cells at x = 2..4 give start 1 and end 5, and 5 - 1 > 3 means
	 * a length of 3.
	 */
	private static boolean findRuns(int gridCellX, int gridCellY) {
		// Finds the runs of three or more through a cell, marks them in cardPairIds
		// and, while comboIndex is not negative, records start, direction and length of each run.
		int t;
		if ((t = (cellTypes[gridCellX + gridCellY * 7] & 255)) == 25
				|| (t & 128) != 0 || t == 21 || isBlank(t))
			return false;
		// cardPairIds is cleared on every call, so its marks only cover runs through this one
		// cell.
		for (int ci = 0; ci < 49; ci++)
			cardPairIds[ci] = 0;
		comboBonus = 0;
		comboPoints = 0;
		int y = gridCellY;
		int x = gridCellX;
		if (x < 0 || x >= 7 || y < 0 || y >= 7)
			return false;
		int idx = x + y * 7;
		t = cellTypes[idx] & 255;
		// Horizontal run through (x,y), if the cell is not marked yet.
		if ((cardPairIds[idx] & 1) == 0) {
			int start = x;
			while (start >= 0 && t == (cellTypes[start + y * 7] & 255))
				start--;
			int end = x;
			while (end < 7 && t == (cellTypes[end + y * 7] & 255))
				end++;
			if (end - start > 3) {
				int ci;
				for (ci = start + 1; ci < end; ci++)
					cardPairIds[ci + y * 7] |= 1;
				comboBonus += end - start - 1;
				comboPoints++;
				if (comboIndex >= 0) {
					// +1 turns the exclusive start into the index of the first cell of the run.
					// Type 2 means horizontal, 4 vertical, and the length is end - start - 1.
					runStarts[comboIndex] = start + y * 7 + 1;
					runTypes[comboIndex] = 2;
					runLengths[comboIndex++] = end - start - 1;
				}
			}
		}
		// Vertical run through (x,y), if the cell is not marked yet.
		if ((cardPairIds[idx] & 3) == 0) {
			int start = y;
			while (start >= 0 && t == (cellTypes[x + start * 7] & 255))
				start--;
			int end = y;
			while (end < 7 && t == (cellTypes[x + end * 7] & 255))
				end++;
			if (end - start > 3) {
				int ci;
				for (ci = start + 1; ci < end; ci++)
					cardPairIds[x + ci * 7] |= 1;
				comboBonus += end - start - 1;
				comboPoints++;
				if (comboIndex >= 0) {
					runStarts[comboIndex] = x + (start + 1) * 7;
					runTypes[comboIndex] = 4;
					runLengths[comboIndex++] = end - start - 1;
				}
			}
		}
		return comboPoints > 0;
	}

	private static boolean isMatchingTile(int a, int idx) {
		// True when the cell holds a plain tile (0..5) of another type than the marked value a.
		if (cellTypes[idx] < 0 || cellTypes[idx] >= 6)
			return false;
		// a carries bit 128, so a - 128 is the plain type of the marked tile. A neighbour of that
		// same type is not counted.
		if (cellTypes[idx] == a - 128)
			return false;
		return true;
	}

	private static void computeHints() {
		// Counts the available moves into bonusLeft and marks swap candidates in hintFlags.
		bonusLeft = 0;
		for (int i = 0; i < 49; i++)
			hintFlags[i] = 0;
		// idx runs over all 49 cells row by row, so it equals x + y * 7 inside the loop.
		int idx = -1;
		for (int y = 0; y < 7; y++) {
			for (int x = 0; x < 7; x++) {
				idx++;
				// a) marked tiles next to a plain tile of another type.
				if ((cellTypes[idx] & 128) != 0) {
					if (x > 0 && isMatchingTile(cellTypes[idx], idx - 1))
						bonusLeft++;
					if (x < boardCols - 1 && isMatchingTile(cellTypes[idx], idx + 1))
						bonusLeft++;
					if (y > 0 && isMatchingTile(cellTypes[idx], idx - 7))
						bonusLeft++;
					if (y < boardHeight - 1 && isMatchingTile(cellTypes[idx], idx + 7))
						bonusLeft++;
				}
				// b) each tile of type 21 counts as a move.
				if (cellTypes[idx] == 21)
					bonusLeft++;
				// c) horizontal swap candidates.
				if (x != 6 && isMovable(cellTypes[idx]) && isMovable(cellTypes[idx + 1])) {
					int t = cellTypes[idx];
					cellTypes[idx] = cellTypes[idx + 1];
					cellTypes[idx + 1] = t;
					if (hasLineOfThree(x, y) || hasLineOfThree(x + 1, y)) {
						// Bit 2 means the cell matches by swapping with its right neighbour, and
						// bit 1 means it matches by swapping with its left neighbour. Each found
						// swap adds 2 to bonusLeft.
						hintFlags[idx] |= 2;
						hintFlags[idx + 1] |= 1;
						bonusLeft += 2;
					}
					// After the trial swap cellTypes[idx] holds the old right-hand value, so
					// copying it back first and then writing t restores both cells.
					cellTypes[idx + 1] = cellTypes[idx];
					cellTypes[idx] = t;
				}
			}
		}
		// d) vertical swap candidates.
		int vidx = -1;
		// Only rows 0..5 are tested, so vidx + 7 always stays inside the 49 cells.
		for (int y = 0; y < 6; y++) {
			for (int x = 0; x < 7; x++) {
				vidx++;
				if (!(isMovable(cellTypes[vidx]) && isMovable(cellTypes[vidx + 7])))
					continue;
				int t = cellTypes[vidx];
				cellTypes[vidx] = cellTypes[vidx + 7];
				cellTypes[vidx + 7] = t;
				if (hasLineOfThree(x, y) || hasLineOfThree(x, y + 1)) {
					// Bit 8 means a swap with the cell below, and bit 4 means a swap with the cell
					// above.
					hintFlags[vidx] |= 8;
					hintFlags[vidx + 7] |= 4;
					bonusLeft += 2;
				}
				cellTypes[vidx + 7] = cellTypes[vidx];
				cellTypes[vidx] = t;
			}
		}
		boardStable = true;
	}

	private static void resetState() {
		if ((keyState & 0x14020) != 0) {
			// cardsBlocked stays true only while the game restarts here. When none of the keyState
			// bits are set, only the background is marked for redraw.
			cardsBlocked = true;
			popState();
			backgroundDirty = -1;
			dirtyFlagB = -1;
			resetKeyState(0);
			levelPhase = -2;
			stopSound();
			startGame();
			cardsBlocked = false;
		} else {
			backgroundDirty = -1;
		}
	}

	private static void drawPanel(Graphics g, boolean a) {
		if (a) {
			// Header panel; outside state 7 it also shows the level line.
			menuPage = 0;
			String caption = getString(121);
			String b = gameState == 7 ? getString(56) : getString(itemId);
			layoutPanel(160, 232, mainFont2, b, mainFont2, caption, 212, 5, null, -1, false, 112, 10, gameState != 7,
					gameState != 7 ? currentIndex2 + 1 : -1, gameState != 7 ? currentItem : -1, true);
		} else {
			// Each page of dialogData is a sprite count followed by four bytes per sprite.
			int i = 0;
			for (int j = 0; j < menuPage; j++) {
				// dialogData bytes are signed, so a page count must stay below 128. Skipping page
				// n means jumping over n blocks of 1 + 4 * count bytes.
				i += 1 + dialogData[i] * 4;
			}
			byte j = dialogData[i++];
			for (int k = 0; k < j; k++) {
				byte o = dialogData[i++];
				byte u = dialogData[i++];
				// Offsets are scaled by 32/100 and may be negative. For example, 50 gives 16 and
				// -50 gives -16.
				int r = (dialogData[i++] << 5) / 100;
				int p = (dialogData[i++] << 5) / 100;
				sprites[o + 39].drawFrame(g, u, r + 120, boxGapY + 10 + 56 + p, 0, 0, 0);
			}
			// Next page every second frame, back to the first after the last.
			if (frameCounter % 2 == 0) {
				// i points past the page just drawn. When that is the end of dialogData, the next
				// page shown is page 0.
				if (i >= dialogData.length) {
					menuPage = 0;
				} else {
					menuPage++;
				}
			}
		}
	}

	private static void resetCounter() {
			cooldown = 4;
			setMode(21);
		}

	private static void fillSpecialTiles() {
		// Tries to put the special markers 256, 512 and 768 on random cells that are still free.
		int idx = randomBelow(boardCols) + randomBelow(boardHeight) * 7;
		// Only free cells (-1) take a marker. A pick that hits an occupied cell or repeats an
		// earlier one is dropped, so zero to three markers end up placed.
		if (cellBonus[idx] == -1)
			cellBonus[idx] = 256;
		idx = randomBelow(boardCols) + randomBelow(boardHeight) * 7;
		if (cellBonus[idx] == -1)
			cellBonus[idx] = 512;
		idx = randomBelow(boardCols) + randomBelow(boardHeight) * 7;
		if (cellBonus[idx] == -1)
			cellBonus[idx] = 768;
	}

	private static void startLevel2() {
		// Random permutation of the six tile types.
		for (int i = 0; i < 6; i++) {
			order[i] = i;
		}
		// 100 random swaps of two entries; a and b may be equal, which leaves that swap without
		// effect.
		for (int i = 0; i < 100; i++) {
			int a = randomBelow(6);
			int b = randomBelow(6);
			int tmp = order[a];
			order[a] = order[b];
			order[b] = tmp;
		}
		stopSound();
		System.gc();
		flagsB = 0;
		dropCount2 = 0;
		firstPick = -1;
		secondPick = -1;
		backgroundDirty = -1;
		dirtyFlagB = -1;
		displayedLevel = -1;
		lastHover = -1;
		dragScale = 0;
		hoverX = -1;
		hoverY = -1;
		fadeStep = 0;
		// This gives 196, 210 or 224 when randomBelow(3) yields 0 to 2.
		fadeStart = 196 + randomBelow(3) * 14;
		hintTimer = 0;
		lastBonus = 0;
		bonusMode = false;
		countTileTypes();
		boardCleared = false;
		bonusActive = false;
		boardCols = 7;
		boardHeight = 7;
		setCursor(boardCols / 2, boardHeight / 2);
		boardDirty = true;
		bonusFlag2 = 0;
		pauseTicks = 0;
		introTicks = 0;
		introShown = true;
		idleTicks = 12;
		actionCount = 0;
		startTime = elapsedSeconds;
		cycleIndex = 0;
		markedIndex = -1;
		cityIndex = -1;
		newTileNum = -1;
		itemIndex = -1;
		frozen = false;
		levelWon2 = false;
		barValue = 1000;
		barTarget = 1000;
		bonusFlag2 = 0;
		maxMoves = 6;
		animPhase = 0;
		int e = 0;
		screenState = 0;
		clearActors();
		for (int f = 0; f < 49; f++) {
			cellBonus[f] = -1;
		}
		switch (menuMode) {
		case 0: {
			// First level of the list not marked done; slot 14 is cleared first.
			countA = -1;
			if (slotsA[14] == 1) {
				slotsA[14] = 0;
			}
			while (++countA < 14 && slotsA[countA] == 1) {
			}
			levelIndex2 = countA;
			energy = 120;
			int level = countA;
			// Level pack entry: width, height, moves, then one marker byte per cell.
			openLibrary("/d8", true);
			byte[] file = readLibEntry(level, false);
			closeLibrary();
			boardCols = file[0];
			boardHeight = file[1];
			setCursor(boardCols / 2, boardHeight / 2);
			maxMoves = file[2];
			// Cell bytes follow row by row, boardCols * boardHeight of them, and are stored at a
			// row stride of 7. The entry must therefore hold at least 3 + width * height bytes.
			int k2 = 3;
			for (int i = 0; i < boardHeight; i++) {
				for (int j = 0; j < boardCols; j++) {
					int slot = j + i * 7;
					cellBonus[slot] = file[k2] & 255;
					k2++;
					// codes 5, 6, 7 are the special markers, 255 is an empty cell
					if (cellBonus[slot] == 5)
						cellBonus[slot] = 256;
					if (cellBonus[slot] == 6)
						cellBonus[slot] = 512;
					if (cellBonus[slot] == 7)
						cellBonus[slot] = 768;
					if (cellBonus[slot] == 255)
						cellBonus[slot] = -1;
				}
			}
			for (int i = 0; i < 5; i++) {
				levelUnlocked[i] = 0;
				buttonState[i] = -1;
			}
			rebuildCells();
			break;
		}

		case 1: {
			energy = 120;
			countB = -1;
			if (saveFlags[14] == 1) {
				saveFlags[14] = 0;
			}
			while (++countB < 14 && saveFlags[countB] == 1) {
			}
			levelIndex2 = countB;
			itemLabelCount = levelScores[countB];
			barValue = 1000;
			barTarget = 1000;
			rebuildCells();
			fillSpecialTiles();
			break;
		}

		case 2: {
			countC = -1;
			if (medalFlags[14] == 1) {
				medalFlags[14] = 0;
			}
			while (++countC < 14 && medalFlags[countC] == 1) {
			}
			levelIndex2 = countC;
			energy = 120;
			maxMoves = 4;
			boardCols = 7;
			boardHeight = 7;
			// Board size and tile variety grow with the level.
			switch (countC) {
			case 0:
				boardCols = 4;
				boardHeight = 4;
				break;
			case 1:
				boardCols = 5;
				boardHeight = 4;
				break;
			case 2:
				boardCols = 5;
				boardHeight = 5;
				break;
			case 3:
				boardCols = 6;
				boardHeight = 5;
				break;
			case 4:
				boardCols = 5;
				boardHeight = 6;
				break;
			case 5:
				boardCols = 6;
				boardHeight = 6;
				break;
			case 6:
				boardCols = 6;
				boardHeight = 5;
				maxMoves = 5;
				break;
			case 7:
				boardCols = 5;
				boardHeight = 6;
				maxMoves = 5;
				break;
			case 8:
				boardCols = 6;
				boardHeight = 6;
				maxMoves = 5;
				break;
			case 9:
				boardCols = 7;
				boardHeight = 6;
				maxMoves = 5;
				break;
			case 10:
				boardCols = 6;
				boardHeight = 7;
				maxMoves = 5;
				break;
			case 11:
				boardCols = 7;
				boardHeight = 6;
				maxMoves = 5;
				break;
			case 12:
				boardCols = 6;
				boardHeight = 7;
				maxMoves = 5;
				break;
			case 13:
				boardCols = 7;
				boardHeight = 7;
				maxMoves = 5;
				break;
			case 14:
				boardCols = 7;
				boardHeight = 7;
				maxMoves = 5;
				break;
			}
			setCursor(boardCols / 2, boardHeight / 2);
			boardCells = boardCols * boardHeight;
			extraLives = 0;
			movesLimit = 0;
			rebuildCells();
			fillSpecialTiles();
			boardDirty = true;
			phaseIndex = 0;
			break;
		}

		case 3: {
			countD = -1;
			if (slotsD[14] == 1) {
				slotsD[14] = 0;
			}
			while (++countD < 14 && slotsD[countD] == 1) {
			}
			levelIndex2 = countD;
			energy = 120;
			rebuildCells();
			fillSpecialTiles();
			boardDirty = true;
			// maxMoves is still 6 here, so this picks one of the six shuffled tile types.
			modeIndex = order[randomBelow(maxMoves)];
			targetCount = levelTargets[countD];
			modeShown = 0;
			phaseIndex = 0;
			break;
		}

		case 4: {
			countE = -1;
			if (slotsE[14] == 1) {
				slotsE[14] = 0;
			}
			while (++countE < 14 && slotsE[countE] == 1) {
			}
			// Level pack entry: width, height, then one tile byte per board cell.
			openLibrary("/d7", true);
			byte[] file = readLibEntry(countE, false);
			closeLibrary();
			boardCols = file[0];
			boardHeight = file[1];
			if (boardCols > 7)
				boardCols = 7;
			if (boardHeight > 7)
				boardHeight = 7;
			maxMoves = 6;
			int o = 2;
			cascadeDepth = 0;
			int idx = 0;
			for (int r = 0; r < 7; r++) {
				for (int c = 0; c < 7; c++) {
					cellAnim[idx] = 0;
					blockedCells[idx] = 1;
					bounceOffsets[idx] = 0;
					if (c < boardCols && r < boardHeight) {
						cellTypes[idx] = file[o++] & 255;
						// bit 0x40 becomes flag 0x1000; bit 0x80 is kept on the low six bits
						if ((cellTypes[idx] & 64) != 0)
							cellTypes[idx] = (cellTypes[idx] & 63) | 4096;
						if ((cellTypes[idx] & 128) != 0)
							cellTypes[idx] = (cellTypes[idx] & 63) | 128;
					} else {
						// cells outside the board
						cellTypes[idx] = 26;
					}
					// pixel position and target, 32 pixels per cell
					cardPixelX[idx] = (c & 7) << 5;
					cardPixelY[idx] = (r & 7) << 5;
					targetX[idx] = (c & 7) << 5;
					targetY[idx] = (r & 7) << 5;
					cellPrevType[idx] = cellTypes[idx];
					cellDrawState[idx] = 2;
					idx++;
				}
			}
			lastCellX = -1;
			lastCellY = -1;
			levelWon2 = true;
			boardStable = false;
			bonusLeft = 0;
			dragScale = 0;
			levelIndex2 = countE;
			renderCols = boardCols;
			renderRows = boardHeight;
			renderWidth = 32 * renderCols - 1;
			renderHeight = 32 * renderRows - 1;
			setCursor(boardCols / 2, boardHeight / 2);
			boardDirty = false;
			break;
		}

		case 5: {
			int x = 35;
			screenState = 35;
			clearBoardState();
			dragScale = 0;
			layoutBoard();
			introShown = false;
			break;
		}

		case 6: {
			energy = 120;
			rebuildCells();
			// marker 30 on a random inner cell
			int x = 1 + randomBelow(boardCols - 2);
			int y = 1 + randomBelow(boardHeight - 2);
			cellBonus[x + y * 7] = 30;
			countE2 = -1;
			if (slotsE2[14] == 1) {
				slotsE2[14] = 0;
			}
			while (++countE2 < 14 && slotsE2[countE2] == 1) {
			}
			levelIndex2 = countE2;
			break;
		}

		case 7: {
			rebuildCells();
			fillSpecialTiles();
			break;
		}

		case 8: {
			dragScale = 0;
			// energy comes from the next entry of layoutY, so layoutY needs at least levelIndex +
			// 2 entries.
			energy = layoutY[levelIndex + 1];
			int level = levelIndex;
			// Same entry layout as the /d8 pack.
			openLibrary("/d9", true);
			byte[] file = readLibEntry(level, false);
			closeLibrary();
			boardCols = file[0];
			boardHeight = file[1];
			setCursor(boardCols / 2, boardHeight / 2);
			maxMoves = file[2];
			int k2 = 3;
			for (int i = 0; i < boardHeight; i++) {
				for (int j = 0; j < boardCols; j++) {
					int slot = j + i * 7;
					cellBonus[slot] = file[k2] & 255;
					k2++;
					if (cellBonus[slot] == 5)
						cellBonus[slot] = 256;
					if (cellBonus[slot] == 6)
						cellBonus[slot] = 512;
					if (cellBonus[slot] == 7)
						cellBonus[slot] = 768;
					if (cellBonus[slot] == 255)
						cellBonus[slot] = -1;
				}
			}
			rebuildCells();
			boardDirty = true;
			break;
		}
		}

		animCounterA = 0;
		animCounterB = 0;
		animCounterC = 0;
		animCounterD = 0;
		resetKeyState(0);
		// Start animation: on the first five levels tiles fall in from above, row by row
		// with a random offset per column; later levels start from the layout set by setBoardLayout.
		if (screenState != 35) {
			if (levelIndex2 <= 4) {
				int idx = 0;
				for (int r = 0; r < boardHeight; r++) {
					// Lower rows get shorter delays. With a height of 7 the top row waits 14 and
					// the bottom row waits 2.
					int delay = 2 * (boardHeight - r);
					// All seven columns are set, including those beyond boardCols.
					for (int c = 0; c < 7; c++) {
						cardPixelY[idx] = -32;
						cellAnim[idx] = delay;
						idx++;
					}
				}
				for (int c = 0; c < 7; c++) {
					// Each column is lifted by the same extra 0..31 pixels for all of its rows, so
					// columns land at different times.
					int drop = randomBelow(32);
					for (int r = 0; r < boardHeight; r++) {
						cardPixelY[c + r * 7] -= drop;
					}
				}
			} else {
				// The argument is always even, 0..22. Swapping each cell's current and target
				// position makes the tiles travel from the layout back to the positions they held
				// before it.
				setBoardLayout(2 * randomBelow(12));
				for (int i = 0; i < 49; i++) {
					int tmp = cardPixelX[i];
					cardPixelX[i] = targetX[i];
					targetX[i] = tmp;
					tmp = cardPixelY[i];
					cardPixelY[i] = targetY[i];
					targetY[i] = tmp;
				}
			}
		}
		maxEnergy = energy;
		// nextState keeps the state chosen above (0 or 35) while screenState moves to 19.
		nextState = screenState;
		renderCols = boardCols;
		renderRows = boardHeight;
		// This overrides the width and height minus one that mode 4 set.
		renderWidth = 32 * renderCols;
		renderHeight = 32 * renderRows;
		if (flipped) {
			bonusTimer = 10 * ((heroIndex / 2) + 1);
		} else if (menuMode == 7) {
			bonusTimer = 50;
		} else {
			// Levels 0..2 give 10, levels 3..5 give 20, and level 14 gives 50.
			bonusTimer = 10 * (levelIndex2 / 3 + 1);
		}
		int x = 19;
		screenState = 19;
	}

	private static void countTileTypes() {
		// Counts the plain tiles (types 0..5) on the board.
		for (int i = 0; i < 6; i++) {
			typeCounts[i] = 0;
			tileCountsB[i] = 0;
			modeCounts[i] = 0;
			tileCountsD[i] = 0;
		}
		for (int i = 0; i < 49; i++) {
			// Marked tiles (bit 128) and codes 6 and up are not counted. The 4096 flag falls
			// outside the mask, so such tiles count under their low type.
			if ((cellTypes[i] & 255) < 6)
				typeCounts[(cellTypes[i] & 255)]++;
		}
		hintIndex = 0;
	}

}
