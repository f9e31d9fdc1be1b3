package DITW;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	private static int[] stepOffsets = {15, 31, 48, 64, 80};
	private static int[] rowOffsets;
	private static int[] colHeights;
	private static int dropCount;
	private static boolean paused;
	private static int hintTimer2;
	private static boolean boardDirty2;
	private static Image backBuffer;
	private static Graphics screenGraphics;
	private static int frameCounter;
	private static int gameState;
	private static int[] altRoute;
	private static int[] animFrames;
	private static byte[] levelData2;
	private static boolean canDraw2;
	private static int bonusFlag;
	private static int currentIndex;
	private static Sprite mainFont;
	private static int[] columnX;
	private static int[] rowY;
	private static int boardCols;
	private static int boardHeight;
	private static int[] cellTypes;
	private static int[] cellAnim;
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
	private static int dropMode;
	private static int menuMode;
	static int dragScale;
	private static int displayedLevel;
	private static String levelNameText;
	private static int modeIndex;
	private static int flashCountdown;
	private static int swapFrom;
	private static int swapTo;
	private static boolean swapHorizontal;
	private static Animation[] buttonSprites;
	private static int progressEnd;
	private static int fadeStart;
	private static int fadeStep;
	private static int hoverX;
	private static int hoverY;
	private static int hintTimer;
	private static int textPhase;
	private static int textStart;
	private static int textEnd;
	private static int textFrames;
	private static int blinkType;
	private static int blinkReplacement;
	private static boolean frozen;
	private static int cursorPixelX;
	private static int cursorPixelY;
	private static int cursorPhase;
	private static int barValue;
	private static int barTarget;
	private static int[] order;
	private static int[] typeCounts;
	private static Sprite mainFont2;
	private static Sprite titleFont;
	private static Sprite[] sprites;

	/**
	 * Tile value 26 and any tile with bit 15 set draw nothing. The low byte is the kind; the
	 * higher bits are flags.
	 */
	private static void drawTile(Graphics graphics, int tile, int x, int y, boolean selected)
	{
		if (tile == 26 || (tile & 32768) != 0)
		{
			return;
		}
		// Kinds 0..5 are the normal pieces at sprites 39..44. Kinds 128..133 use the same sprites
		// in another frame, and kind 25 stays empty.
		int kind = tile & 255;
		if (screenState == 14 && kind == blinkType && frameCounter % 4 < 2)
		{
			kind = blinkReplacement;
		}
		if (kind == 21)
		{
			// Kind 21 shows each type in order for 4 frames, so maxMoves must be above zero.
			kind = order[(frameCounter / 4) % maxMoves];
		}
		if (kind >= 0 && kind < 6)
		{
			if (selected || (tile & 4096) != 0)
			{
				sprites[kind + 39].paint(graphics, 1, frameCounter % 12, x, y, 0, 0, 0);
			}
			else
			{
				sprites[kind + 39].paint(graphics, 0, x, y, 0, 0, 0);
			}
		}
		else
		{
			if (kind >= 128 && kind < 134)
			{
				kind -= 128;
				sprites[kind + 39].paint(graphics, 1, x, y, 0, 0, 0);
				return;
			}
			if (kind != 25)
			{
				graphics.setColor(16711680);
				graphics.fillRect(x - 11, y - 11, 22, 22);
				mainFont2.drawText(graphics, "" + kind, x, y, 3);
			}
		}
	}

	private static void drawOverlay(Graphics graphics, int tile, int x, int y)
	{
		if (tile == 26 || (tile & 32768) != 0)
		{
			return;
		}
		int kind = tile & 255;
		if (kind >= 0 && kind < 6)
		{
			// Any flag in bits 8..11 (mask 3840) takes precedence over the 4096 flag.
			if ((tile & 3840) != 0)
			{
				sprites[32].paint(graphics, 0, frameCounter % 13, x, y, 0, 0, 0);
			}
			else if ((tile & 4096) != 0)
			{
				sprites[31].paint(graphics, 0, frameCounter % 8, x, y, 0, 0, 0);
			}
		}
		else if (kind >= 128 && kind < 134)
		{
			sprites[13].paint(graphics, 1, frameCounter % 6, x - 4, y - 4, 0, 0, 0);
		}
	}

	private static void drawBonus(Graphics graphics, int cell, int x, int y)
	{
		int frame = 9;
		// A blank cell with a bonus of 0..4 keeps frame 9. A negative blockedCells value also
		// keeps it.
		if (cellTypes[cell] != 26 || cellBonus[cell] < 0 || cellBonus[cell] >= 5)
		{
			if (blockedCells[cell] > 0)
			{
				frame = 0;
			}
			else if (blockedCells[cell] == 0)
			{
				frame = 3;
			}
		}
		if (screenState != 7 && screenState != 6 && (cellBonus[cell] == 256 || cellBonus[cell] == 512 || cellBonus[cell] == 768))
		{
			sprites[38].paint(graphics, 0, x, y, 0, 0, 0);
		}
		else
		{
			sprites[34].paint(graphics, frame, x, y, 0, 0, 0);
		}
	}

	private static void drawBoard(Graphics graphics)
	{
		if (frozen)
		{
			return;
		}
		// Cells are 32 pixels square, so a 7x7 board clips to 224x224.
		graphics.setClip(boardX, boardY, boardCols << 5, boardHeight << 5);
		// Cells are indexed col + row * 7 whatever boardCols is, so rows always step by 7.
		int selected = cursorCol + cursorRow * 7;
		int row = 0;
		int index = 0;
		while (row < boardHeight)
		{
			int col = 0;
			int cell = index;
			while (col < boardCols)
			{
				int x = boardX + cardPixelX[cell] + 16;
				int y = boardY + cardPixelY[cell] + 16;
				int drawFlag = 0;
				
				if (cellTypes[cell] == 21)
				{
					cellPrevType[cell] = -1;
				}
				
				if (screenState == 14 && (cellTypes[cell] & 255) == blinkType && frameCounter % 4 < 2)
				{
					cellPrevType[cell] = -1;
					drawFlag = 1;
				}
				boolean isSelected = cell == selected && screenState == 1;
				// The tile body is drawn only when marked dirty, selected or blinking; overlays
				// are drawn every frame.
				if (cellDrawState[cell] == 2 || isSelected)
				{
					drawFlag = 1;
				}
				if (drawFlag != 0)
				{
					drawTile(graphics, cellTypes[cell], x, y, isSelected);
					cellPrevType[cell] = cellTypes[cell];
				}
				drawOverlay(graphics, cellTypes[cell], x, y);
				col++;
				cell++;
			}
			row++;
			index += 7;
		}
		if (flashCountdown > 0)
		{
			int shift;
			// (flashCountdown & 7) * 2 gives 0..14, folded above 8 into a 0..8..2 wobble. For
			// example, countdown 5 gives 10, which folds to 6.
			if ((shift = (flashCountdown & 7) << 1) > 8)
			{
				shift = 16 - shift;
			}
			int x1 = boardX + cardPixelX[swapFrom];
			int y1 = boardY + cardPixelY[swapFrom];
			int x2 = boardX + cardPixelX[swapTo];
			int y2 = boardY + cardPixelY[swapTo];
			drawBonus(graphics, swapFrom, x1, y1);
			drawBonus(graphics, swapTo, x2, y2);
			if (swapHorizontal)
			{
				x1 += shift;
				x2 -= shift;
			}
			else
			{
				y1 += shift;
				y2 -= shift;
			}
			x1 += 16;
			x2 += 16;
			y1 += 16;
			y2 += 16;
			drawTile(graphics, cellTypes[swapFrom], x1, y1, false);
			drawOverlay(graphics, cellTypes[swapFrom], x1, y1);
			drawTile(graphics, cellTypes[swapTo], x2, y2, false);
			drawOverlay(graphics, cellTypes[swapTo], x2, y2);
		}
		// This restores the full 240x320 screen clip for later drawing.
		graphics.setClip(0, 0, 240, 320);
	}

	private static void setCursor(int col, int row)
	{
		cursorCol = col;
		cursorRow = row;
		// +16 moves from the cell's corner to its centre.
		cursorPixelX = columnX[cursorCol] + 16;
		cursorPixelY = rowY[cursorRow] + 16;
		cursorPhase = 0;
	}

	private static void drawProgressBar(Graphics graphics, byte style)
	{
		int fullWidth = 112;
		if (style == 1)
		{
			fullWidth = 121;
		}
		else if (style == 2)
		{
			fullWidth = 192;
		}
		if (barTarget > 1000)
		{
			barTarget = 1000;
		}
		// The bar moves at most 10 units per call towards a target capped at 1000.
		if (barValue < barTarget && (barValue += 10) > barTarget)
		{
			barValue = barTarget;
		}
		if (barValue > barTarget && (barValue -= 10) < barTarget)
		{
			barValue = barTarget;
		}
		// For example, barValue 500 on the 112-pixel style gives 56 pixels filled.
		int filled = barValue * fullWidth / 1000;
		progressEnd = filled + 22 - 1 + 3;
		if (style == 0)
		{
			sprites[6].paint(screenGraphics, 35, 120, 160, 0, 0, 0);
		}
		else if (style == 1)
		{
			sprites[6].paint(screenGraphics, 20, 120, 160, 0, 0, 0);
		}
		else if (style == 2)
		{
			sprites[6].paint(screenGraphics, 37, 120, 160, 0, 0, 0);
		}
		if (filled > 0)
		{
			// Short fills of 1..10 pixels use a single frame (24..33). Longer fills use a left
			// cap, a middle clipped to filled - 10 pixels from x 32, and a right cap at the end.
			if (filled <= 10)
			{
				sprites[6].paint(graphics, 24 + (filled - 1), 22, 303, 0, 0, 0);
				return;
			}
			sprites[6].paint(graphics, 22, 22, 303, 0, 0, 0);
			graphics.setClip(32, 303, filled - 10, 11);
			if (style == 0)
			{
				sprites[6].paint(graphics, 36, 22, 303, 0, 0, 0);
			}
			else if (style == 1)
			{
				sprites[6].paint(graphics, 21, 22, 303, 0, 0, 0);
			}
			else if (style == 2)
			{
				sprites[6].paint(graphics, 38, 22, 303, 0, 0, 0);
			}
			graphics.setClip(0, 0, 240, 320);
			sprites[6].paint(graphics, 23, filled + 22 - 1, 303, 0, 0, 0);
		}
	}

	private static void drawBarMarker(Graphics graphics)
	{
		if (buttonSprites[0].isFinished())
		{
			buttonSprites[0].setFrame(0);
		}
		else
		{
			buttonSprites[0].nextFrame();
		}
		// Positions are in 1/256 pixel units
		buttonSprites[0].y = 78848;
		buttonSprites[0].x = progressEnd << 8;
		buttonSprites[0].paint(graphics);
	}

	private static void updateSweep(Graphics graphics)
	{
		// Each call lights one anti-diagonal, starting from the bottom-right corner and moving
		// left. It then climbs the left column. After the top-left it waits another 196, 210 or
		// 224 counted frames.
		if (fadeStep > fadeStart)
		{
			if (hoverX == -1)
			{
				hoverX = boardCols - 1;
				hoverY = boardHeight - 1;
				spawnEffect(hoverX, hoverY);
			}
			else if (hoverX > 0)
			{
				for (int x = hoverX; x < boardCols; x++)
				{
					spawnEffect(x, hoverY);
					hoverY--;
				}
				hoverX--;
				hoverY = boardHeight - 1;
			}
			else
			{
				for (int y = hoverY; y >= 0; y--)
				{
					spawnEffect(hoverX, y);
					hoverX++;
				}
				hoverX = 0;
				if (hoverY > 0)
				{
					hoverY--;
				}
				else
				{
					fadeStep = 0;
					fadeStart = 196 + (randomBelow(3) * 14);
					hoverX = -1;
				}
			}
		}
		// The timers advance only in state 0, so sweeps and hints pause elsewhere.
		if (screenState == 0)
		{
			fadeStep++;
		}
	}

	private static void spawnEffect(int x, int y)
	{
		int type;
		int kind;
		if ((kind = (type = cellTypes[x + y * 7]) & 255) >= 0 && kind < 6 && !frozen)
		{
			int px = boardX + columnX[x] + 16;
			int py = boardY + rowY[y] + 16;
			Animation anim = new Animation(1, new int[]{4}, sprites[kind + 39], px, py);
			insertActor(anim, 0);
		}
	}

	private static void updateHints(Graphics graphics)
	{
		// After more than 42 counted frames, one random cell with bonus 256, 512 or 768 is marked.
		// If none exists, the check repeats every frame until one appears.
		if (hintTimer > 42)
		{
			int count = 0;
			int seen = -1;
			int row = 0;
			int rowStart = 0;
			while (row < boardHeight)
			{
				int col = 0;
				int cell = rowStart;
				while (col < boardCols)
				{
					if (cellBonus[cell] == 256 || cellBonus[cell] == 512 || cellBonus[cell] == 768)
					{
						count++;
					}
					col++;
					cell++;
				}
				row++;
				rowStart += 7;
			}
			if (count > 0)
			{
				int pick = randomBelow(count);
				int row2 = 0;
				int rowStart2 = 0;
				while (row2 < boardHeight)
				{
					int col = 0;
					int cell = rowStart2;
					while (col < boardCols)
					{
						// ++seen runs only for bonus cells because of the short-circuit ||, so
						// seen counts matches only. Once pick is passed, no later cell can match,
						// so leaving only the inner loop is enough.
						if (cellBonus[cell] != 256 && cellBonus[cell] != 512 && cellBonus[cell] != 768 || pick != ++seen)
						{
							col++;
							cell++;
							continue;
						}
						int found = cell;
						int px = boardX + columnX[found % 7];
						int py = boardY + rowY[found / 7];
						Animation anim = new Animation(1, new int[]{0}, sprites[38], px, py);
						insertActor(anim, 0);
						hintTimer = 0;
						break;
					}
					row2++;
					rowStart2 += 7;
				}
			}
		}
		if (screenState == 0)
		{
			hintTimer++;
		}
	}

	private static void redrawRegion(int x, int y, int width, int height)
	{
		// The caller's clip is restored after the background and menu are repainted inside the
		// given rectangle.
		int clipX = screenGraphics.getClipX();
		int clipY = screenGraphics.getClipY();
		int clipWidth = screenGraphics.getClipWidth();
		int clipHeight = screenGraphics.getClipHeight();
		screenGraphics.setClip(x, y, width, height);
		sprites[1].paint(screenGraphics, 0, 0, 0, 0, 0, 0);
		canDraw2 = true;
		paintMenu();
		screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void updateTitle()
	{
		if (dragScale != displayedLevel)
		{
			// -1 means no title has been drawn yet, so there is no old text to erase.
			if (displayedLevel != -1)
			{
				titleFont.setText(levelNameText);
				if (menuMode == 8)
				{
					redrawRegion(3, 11, Sprite.charWidth, Sprite.lineHeight);
				}
				else
				{
					redrawRegion(236 - Sprite.charWidth, 318 - Sprite.lineHeight, Sprite.charWidth, Sprite.lineHeight + 1);
				}
			}
			levelNameText = formatCurrency(dragScale);
			if (menuMode == 8)
			{
				titleFont.drawText(screenGraphics, levelNameText, 3, 3, 20);
			}
			else
			{
				titleFont.drawText(screenGraphics, levelNameText, 236, 318, 40);
			}
			displayedLevel = dragScale;
		}
	}

	static void resetText()
	{
		textPhase = 0;
		textStart = -1;
		textEnd = -1;
		textFrames = 0;
	}

	// Draws the text and redraws a two-character window that moves along it each call
	static void drawTypewriter(Graphics graphics, Sprite font, String text, int x, int y, int boxWidth, boolean highlight)
	{
		// The window starts at the first two characters, then advances two at a time. When it
		// reaches the end, phase 0 restarts it on the next call.
		if (textPhase < 2 && textEnd != text.length())
		{
			textStart = 0;
			textEnd = advanceText(text, textStart, 2);
			textPhase = 2;
		}
		else if (textEnd < text.length())
		{
			textStart = textEnd;
			textEnd = advanceText(text, textStart, 2);
		}
		else
		{
			textStart = textEnd;
			textPhase = 0;
		}
		font.setText(text);
		int drawX = x - (Sprite.charWidth >> 1);
		// The full text is drawn only during the first 30 calls; after that only the moving window
		// is redrawn.
		if (textFrames < 30)
		{
			font.drawText(graphics, text, drawX, y, 20);
		}
		if (textEnd - textStart != 0)
		{
			String part = text.substring(textStart, textEnd);
			String before;
			if (!(before = text.substring(0, textStart)).equals(""))
			{
				font.setText(before);
				drawX += Sprite.charWidth - 1;
			}
			font.drawText(graphics, part, drawX, y, 20);
		}
		textFrames++;
	}

	private static int advanceText(String text, int start, int count)
	{
		// This returns min(start + count, text.length()).
		while (start < text.length() && count > 0)
		{
			start++;
			count--;
		}
		return start;
	}

	private static boolean stepCellsLinear(int step)
	{
		boolean moving = false;
		int row = 0;
		int rowStart = 0;
		while (row < boardHeight)
		{
			int col = 0;
			int cell = rowStart;
			while (col < boardCols)
			{
				// While a cell has a start delay left, it only counts down and does not move.
				if (cellAnim[cell] > 0)
				{
					cellAnim[cell]--;
					moving = true;
				}
				else
				{
					int cx = cardPixelX[cell];
					int tx = targetX[cell];
					if (cx != tx)
					{
						// A cell snaps to its target once closer than one step, so it never
						// overshoots.
						if (Math.abs(cx - tx) < step)
						{
							cardPixelX[cell] = tx;
						}
						else
						{
							moving = true;
							if (cx < tx)
							{
								cardPixelX[cell] += step;
							}
							else
							{
								cardPixelX[cell] -= step;
							}
						}
					}
					int cy = cardPixelY[cell];
					int ty = targetY[cell];
					if (cy != ty)
					{
						if (Math.abs(cy - ty) < step)
						{
							cardPixelY[cell] = ty;
						}
						else
						{
							moving = true;
							if (cy < ty)
							{
								cardPixelY[cell] += step;
							}
							else
							{
								cardPixelY[cell] -= step;
							}
						}
					}
				}
				col++;
				cell++;
			}
			row++;
			rowStart += 7;
		}
		return moving;
	}

	private static boolean stepCellsEased(int step)
	{
		boolean moving = false;
		int row = 0;
		int rowStart = 0;
		while (row < boardHeight)
		{
			int col = 0;
			int cell = rowStart;
			while (col < boardCols)
			{
				if (cellAnim[cell] > 0)
				{
					cellAnim[cell]--;
					moving = true;
				}
				else
				{
					int cx = cardPixelX[cell];
					int tx = targetX[cell];
					if (cx != tx)
					{
						// Each call halves the remaining distance. For example, 32 becomes 16, 8,
						// 4, 2 and then 1, and under 2 it snaps. The snapping call reports not
						// moving.
						if (Math.abs(cx - tx) < 2)
						{
							cx = tx;
						}
						else
						{
							moving = true;
						}
						cardPixelX[cell] = (cx + tx) / 2;
					}
					int cy = cardPixelY[cell];
					int ty = targetY[cell];
					if (cy != ty)
					{
						if (Math.abs(cy - ty) < 2)
						{
							cy = ty;
						}
						else
						{
							moving = true;
						}
						cardPixelY[cell] = (cy + ty) / 2;
					}
				}
				col++;
				cell++;
			}
			row++;
			rowStart += 7;
		}
		return moving;
	}
	
	// Lets cells fall into empty slots of each column and refills the top with new tiles
	private static void dropCells()
	{
		// Only mode 4 is ever used.
		dropMode = 4;
		for (int column = 0; column < 7; column++)
		{
			int mode = dropMode;
			int allowSwap = 1;
			if (menuMode == 4 || menuMode == 9)
			{
				allowSwap = 0;
			}
			int emptyRow = -1;
			switch (mode)
			{
				case 4:
				{
					// Seven rows are scanned bottom to top. Value 25 is an empty slot that tiles
					// fall into. Blank cells (26) are holes that tiles fall past and that are
					// never refilled.
					for (int r = 6; r >= 0; r--)
					{
						int cell;
						if (!isBlank(cell = cellTypes[column + r * 7]))
						{
							if (cell == 25)
							{
								emptyRow = r;
								int t;
								// This skips the run of empty and blank cells above. r++ undoes
								// the overshoot so the loop's r-- lands on the next filled cell.
								while (r >= 0 && ((t = cellTypes[column + r * 7]) == 25 || isBlank(t)))
								{
									r--;
								}
								r++;
							}
							else if (emptyRow != -1)
							{
								cellTypes[column + emptyRow * 7] = cellTypes[column + r * 7];
								cellTypes[column + r * 7] = 25;
								// The moved tile keeps its old screen position by offsetting its y
								// by the rows fallen. The step functions then slide it down.
								cardPixelY[column + emptyRow * 7] += 32 * (r - emptyRow);
								cardPixelY[column + r * 7] = r << 5;
								emptyRow--;
								while (emptyRow >= 0 && isBlank(cellTypes[column + emptyRow * 7]))
								{
									emptyRow--;
								}
								int t;
								while (r >= 0 && ((t = cellTypes[column + r * 7]) == 25 || isBlank(t)))
								{
									r--;
								}
								r++;
							}
						}
					}
					if (emptyRow != -1)
					{
						if (allowSwap != 0)
						{
							for (int r = emptyRow; r >= 0; r--)
							{
								int cell = column + r * 7;
								if (!isBlank(cellTypes[cell]))
								{
									int rowIdx = r;
									int colIdx = column;
									int newType;
									if (menuMode != 4)
									{
										int slot = colIdx + rowIdx * 7;
										// Each type is capped at cells / maxMoves; for example, 49
										// / 6 = 8. Mode 3 halves the count of type modeIndex so it
										// passes the cap more often.
										int limit = boardHeight * boardCols / maxMoves;
										int tries = 0;
										int[] counts = new int[6];
										System.arraycopy(typeCounts, 0, counts, 0, 6);
										if (menuMode == 3)
										{
											counts[modeIndex] /= 2;
										}
										int pick;
										int ok;
										// Up to 7 random picks are tried for one that makes no
										// line of three and is under its cap. After that the last
										// pick is kept.
										do
										{
											pick = order[randomBelow(maxMoves)];
											int saved = cellTypes[slot];
											cellTypes[slot] = pick;
											ok = (!hasLineOfThree(colIdx, rowIdx)?1:0) & (counts[pick] < limit?1:0);
											cellTypes[slot] = saved;
											tries++;
										}
										while (ok == 0 && tries < 7);
										newType = pick;
									}
									else
									{
										newType = 25;
									}
									int kind;
									// typeCounts changes only for kinds below 6, and only on
									// refill; falling tiles leave it unchanged.
									if ((kind = cellTypes[cell] & 255) < 6)
									{
										typeCounts[kind]--;
									}
									cellTypes[cell] = newType;
									int newKind;
									if ((newKind = cellTypes[cell] & 255) < 6)
									{
										typeCounts[newKind]++;
									}
									cardPixelX[cell] = column << 5;
									// + binds tighter than <<, so new tiles stack above the board.
									// For example, emptyRow 2 places row 2 at -32 and row 0 at
									// -96.
									cardPixelY[cell] = -1 - emptyRow + r << 5;
								}
							}
							int delay = 0;
							// Moving cells get start delays of 0, 1, 2 and so on from the bottom
							// up, so the column falls staggered.
							for (int r = boardHeight - 1; r >= 0; r--)
							{
								int cell = column + r * 7;
								if (cardPixelY[cell] != targetY[cell])
								{
									cellAnim[cell] += delay;
									delay++;
								}
							}
							break;
						}
						// When refilling is off, only the lowest emptied slot is marked empty
						// again.
						cellTypes[column + emptyRow * 7] = 25;
					}
					break;
				}
				default:
					break;
			}
		}
	}

	private static boolean moveCell(int direction, int col, int row, boolean animate)
	{
		int index = col + row * 7;
		int type = cellTypes[index];
		// Directions are 1 left, 2 right, 3 up and 4 down. An unknown direction returns true
		// without swapping. Only the neighbour is checked for movability.
		switch (direction)
		{
			case 1:
			{
				if (col == 0)
				{
					return false;
				}
				int neighbor = index - 1;
				if (!isMovable(cellTypes[neighbor]))
				{
					return false;
				}
				cellTypes[index] = cellTypes[neighbor];
				cellTypes[neighbor] = type;
				// With animate set, both tiles keep their old screen positions, and the step
				// functions slide them into place.
				if (animate)
				{
					cardPixelX[index] -= 32;
					cardPixelX[neighbor] += 32;
				}
				break;
			}
			case 2:
			{
				if (col == boardCols - 1)
				{
					return false;
				}
				int neighbor = index + 1;
				if (!isMovable(cellTypes[neighbor]))
				{
					return false;
				}
				cellTypes[index] = cellTypes[neighbor];
				cellTypes[neighbor] = type;
				if (animate)
				{
					cardPixelX[index] += 32;
					cardPixelX[neighbor] -= 32;
				}
				break;
			}
			case 3:
			{
				if (row == 0)
				{
					return false;
				}
				int neighbor = index - 7;
				if (!isMovable(cellTypes[neighbor]))
				{
					return false;
				}
				cellTypes[index] = cellTypes[neighbor];
				cellTypes[neighbor] = type;
				if (animate)
				{
					cardPixelY[index] -= 32;
					cardPixelY[neighbor] += 32;
				}
				break;
			}
			case 4:
			{
				if (row == boardHeight - 1)
				{
					return false;
				}
				int neighbor = index + 7;
				if (!isMovable(cellTypes[neighbor]))
				{
					return false;
				}
				cellTypes[index] = cellTypes[neighbor];
				cellTypes[neighbor] = type;
				if (animate)
				{
					cardPixelY[index] += 32;
					cardPixelY[neighbor] -= 32;
				}
				break;
			}
			default:
				break;
		}
		return true;
	}

	private static boolean isBlank(int type)
	{
		// Only the exact value 26 counts as blank. isMovable masks the low byte, so 26 with flag
		// bits is neither blank nor movable.
		if (type == 26)
		{
			return true;
		}
		return false;
	}

	private static boolean isMovable(int type)
	{
		if ((type & 255) != 26)
		{
			return true;
		}
		return false;
	}
}
