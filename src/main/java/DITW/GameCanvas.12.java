package DITW;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

   // Advances the clearing animation of the 7x7 board by one step.
   private static void updateGame() {
      int cx = -1, fadePos = -1;

      replayKeys();

      // While comboTotal is positive every tick is skipped, cell easing included. Bonus pickups
      // below set it to 5, 20 or 50 to hold the board still.
      if (comboTotal > 0) {
         comboTotal--;
         return;
      }

      // animPhase is a small state machine. From 0 this block runs once and sets up the step, then
      // falls through to phase 2. Phase 2 sets it to 1 while any cooldown is still running, so the
      // next call's increment lands on 2 again without redoing setup. Phase 3 does the same by
      // setting 2. Once nothing is counting down, the value passes 3 and waits for activeCount to
      // reach 0.
      if (++animPhase == 1) {
         animPhase = 2;

         // Heat and cooldowns start at zero so only cells marked during this step take part. Fades
         // keep their old values when there are no rows.
         for (int i = 0; i < 49; i++) {
            cellHeat[i] = 0;
            cellCooldowns[i] = 0;
            if (cellRowLen != 0)
               cellFade[i] = 0;
         }

         minRemovedCol = fieldCols;
         maxRemovedCol = 0;
         minRemovedRow = fieldRows;
         maxRemovedRow = 0;
         tilesRemoved = 7;

         scoreAddPerTile = 0;

         multiplyer = 1;

         for (int i = 0; i < cellRowLen; i++) {
            // Counts rows of length 3, 4 and 5 only. Longer rows are not counted.
            switch (cellRowLens[i]) {
               case 3 : boardMoveCounter++; break;
               case 4 : boardB4MatchCounter++; break;
               case 5 : boardB5MatchCounter++; break;
               case 6:
               default:
                  break;
            }
         }

         // The series counters record only steps that cleared two or more rows at once.
         if (cellRowLen > 1) {
            matchCounterSeries++;
            if (matchCounterSeriesMax < cellRowLen)
               matchCounterSeriesMax = cellRowLen;
            if (matchCounterGlobalMax < cellRowLen)
               matchCounterGlobalMax = cellRowLen;
         }

         if ((menuMode == 0) ||
             (menuMode == 1) ||
             (menuMode == 2) ||
             (menuMode == 3) ||
             (menuMode == 7) ||
             (menuMode == 6) ||
             (menuMode == 8)) {
            if (cellRowLen == 0) {
                 // With no rows the award is four base units plus one per cell still holding a
                 // pair id. Example: scoreBase 10 with 3 such cells gives 40+30 = 70.
                 scoreAddPerTile = scoreBase * 4;
                 for (int i = 0; i < 49; i++)
                    if (cardPairIds[i] != 0)
                       scoreAddPerTile = scoreAddPerTile + scoreBase;
            } else {
               if (allTilesCleared) {
                  int s = 0;
                  for (int i = 0; i < 49; i++) {
                     if (cardPairIds[i] != 0)
                        s++;
                  }
                  scoreAddPerTile = s * scoreBase;
               } else {
                  int s = 0;
                  for (int i = 0; i < cellRowLen; i++) {
                     int j = 1;
                     int k = cellRowLens[i] - 3;
                     while (k > 0) {
                        j = j * 4;
                        k--;
                     }
                     s = s + j;
                  }
                  // Each row of length L adds 4^(L-3): 1 for 3, 4 for 4, 16 for 5. The sum is
                  // multiplied by the number of rows. Example: rows of 3 and 4 with boardKind 1
                  // and scoreBase 10 give s=5 and (5*2+0)*10 = 100.
                  scoreAddPerTile = (s * cellRowLen + boardKind-1) * scoreBase;
               }
            }
         }

         cx = -1;
         for (int i = 0; i < cellRowLen; i++) {
            int cp = 0;
            fadePos = -1;
            if (cellRowTypes[i] == ROW_HORIZONTAL) {

               for (int j = 0; j < cellRowLens[i]; j++) {
                  cellSeriesEval(cellRowStarts[i] + j);

                  if ((cellRowLens[i] > 3) && (boardKind == BOARD_NORMAL)) {
                     // cp makes sure only the first cursor or fadeCell hit in a row receives the
                     // row length as its marker.
                     if (cp == 0) {
                        if (((cellRowStarts[i] + j) == cursorCell) ||
                            ((cellRowStarts[i] + j) == fadeCell)) {
                           cellFade[cellRowStarts[i] + j] = (byte) cellRowLens[i];
                           cp = 1;
                        }
                     }
                  }

                  if (boardKind == BOARD_NORMAL) {
                     // cx records the first cursor or fadeCell cell of a multi-row match. Phase 2
                     // draws the extra splash only there, and the later block reuses cx as a
                     // scratch index.
                     if (!allTilesCleared)
                       if (menuMode != 4)
                           if (cellRowLen > 1)
                               if (((cellRowStarts[i] + j) == cursorCell) || ((cellRowStarts[i] + j) == fadeCell))
                                   if (cx == -1)
                                          cx = cellRowStarts[i] + j;
                  }

               }

               // No cursor cell was in this row, so the marker goes to a fixed cell instead.
               // Length 4 puts value 4 on the second cell, lengths 5 and 6 put 7 on the third, and
               // longer rows put 7 on the fourth. Phase 2 draws 4 as a bomb and 5..7 as an open
               // door.
               if ((cellRowLens[i] > 3) && (cp == 0)) {
                  switch (cellRowLens[i]) {
                    case 4 :cellFade[cellRowStarts[i]+1]=4; break;

                    case 5:cellFade[cellRowStarts[i]+2]=7; break;
                    case 6:cellFade[cellRowStarts[i]+2]=7; break;
                    default:
                       cellFade[cellRowStarts[i]+3]=7; break;
                  }
               }

               if (boardKind == 3)
                  switch (cellRowLens[i]) {
                     case 3: fadePos = cellRowStarts[i] + 1; break;
                     case 4: fadePos = cellRowStarts[i] + 1; break;
                     case 5: fadePos = cellRowStarts[i] + 2; break;
                     case 6: fadePos = cellRowStarts[i] + 2; break;
                     default:fadePos = cellRowStarts[i] + 3; break;
                  }

            } else {

               for (int j = 0; j < cellRowLens[i]; j++) {
                  cellSeriesEval(cellRowStarts[i] + j * 7);
                  if ((cellRowLens[i] > 3) && (boardKind == BOARD_NORMAL)) {
                     if (cp == 0) {
                        if (((cellRowStarts[i] + j*7) == cursorCell) ||
                            ((cellRowStarts[i] + j*7) == fadeCell)) {
                           cellFade[cellRowStarts[i] + j*7] = (byte) cellRowLens[i];
                           cp = 1;
                        }
                     }
                  }
                  if (boardKind == BOARD_NORMAL) {
                     if (!allTilesCleared)
                        if (menuMode != 4)
                       if (cellRowLen > 1)
                           if (((cellRowStarts[i] + j*7) == cursorCell) || ((cellRowStarts[i] + j*7) == fadeCell))
                              if (cx == -1)
                                  cx = cellRowStarts[i] + j*7;

                  }

               }

               // Same placement as the horizontal case, stepping 7 per cell down the column.
               if ((cellRowLens[i] > 3) && (cp == 0)) {
                  switch (cellRowLens[i]) {
                    case 4 : cellFade[cellRowStarts[i]+7]=4;break;

                    case 5:cellFade[cellRowStarts[i]+14]=7; break;

                    case 6:cellFade[cellRowStarts[i]+14]=7; break;

                    default:
                       cellFade[cellRowStarts[i]+21]=7; break;
                  }
               }
               if (boardKind == 3)
                  switch (cellRowLens[i]) {
                     case 3: fadePos = cellRowStarts[i] + 7; break;

                     case 4: fadePos = cellRowStarts[i] + 7; break;

                     case 5: fadePos = cellRowStarts[i] + 14; break;

                     case 6: fadePos = cellRowStarts[i] + 14; break;

                     default:fadePos = cellRowStarts[i] + 21; break;
                  }
            }

            if (fadePos != -1) {

               // Board index is row*7+col, so here r is the column and c the row. Cells are 32
               // pixels and +16 centres. Example: index 10 is column 3, row 1, giving x =
               // boardOrgX+112 and y = boardOrgY+48.
               int r = fadePos % 7;
               int c = fadePos / 7;
               int cx2 = boardOrgX + (r << 5) + 16;
               int cy = boardOrgY + (c << 5) + 16;

               Animation m_animation;
               insertActor(m_animation = new Animation(2, new int[] {336, 7, 1}, glaphSplash,cx2,cy),51);
            }
         }

         for (int i = 0; i < 49; i++) {
            cellSeriesEval(i);
         }

         if (scoreContinuation > scoreTotal)
            scoreTotal = scoreContinuation;

         rowsClearedTotal = rowsClearedTotal + cellRowLen;

         for (int i = 0; i < cellRowLen; i++) {
            int j;
            // Rows are tallied by the type of their first cell, and only plain types 0..5.
            if ((j = (cellTypes[cellRowStarts[i]])) < 6)
               clearedColorCounts[j]++;
         }

         if (cellRowLen >= 1) {
             int nSound = SND_ROYCOMBOHITA;
             int maxLen = 0;
             for (int i = 0; i < cellRowLen; i++)
                if (cellRowLens[i] > maxLen)
                   maxLen = cellRowLens[i];
             // The stronger hit sound plays when any row is longer than 3.
             if (maxLen > 3)
                 nSound = SND_ROYCOMBOHITB;

             playSoundLooped(nSound, 1);
         }
      }
      // In mode 6 after a win, phases 2 and 3 no longer run. Each tick returns here until
      // animPhase is 3, then pays out and switches to screenState 6.
      if ((menuMode == 6) && levelWon) {
         if (animPhase == 3) {
            scoreAddPerTile = scoreAddPerTile * multiplyer;

            showPoints(scoreAddPerTile, boardOrgX + (((minRemovedCol + maxRemovedCol)<<5)/2),
                       boardOrgY + (((minRemovedRow + maxRemovedRow)<<5)/2) );

            jingleReplay = false;
            if (bubbleType >= 0)
               panelPuzzlePattern[bubbleType] = 1;
            animPhase = 0;
            delayCounter = 0;

            clearActors();

            screenState = 6;

            redrawRegion(3, 300, 14, 13);
         }
         return;
      }
      if (animPhase == 2) {

         for (int i = 0; i < 49; i++) {
            // Only cells with heat take part. Clearing a cell draws its block, then marks it with
            // 0x8000 if it held a pair id, until the end of the step.
            if ((cellHeat[i] != 0) && (cellCooldowns[i] > 0)) {
               cellCooldowns[i]--;
               animPhase = 1;
               if (cellCooldowns[i] == 0) {

                  int r = i % 7;
                  int c = i / 7;
                  int cx2 = boardOrgX + (r << 5) + 16;
                  int cy = boardOrgY + (c << 5) + 16;

                  int cBlock;
                  if ((cBlock = ((cellTypes[i]) & 0x00ff)) < 6) {
                     Animation m_animation;
                     insertActor(m_animation = new Animation(1, new int[] {0},
                                  sprites[cBlock+39], cx2, cy), 1);

                     if ((cellFade[i] >3) && (cellFade[i]<=7) ) {
                        if (cellFade[i] == 4 ) {
                           insertActor(m_animation = new Animation(1, new int[] {0},
                                   glaphBomb, cx2, cy), 1);

                           // The generic splash is drawn only when no cursor cell and no
                           // boardKind-3 position claimed one. fadePos holds the value from the
                           // last row processed.
                           if ((cx == -1) && (fadePos== -1))
                              insertActor(m_animation = new Animation(2, new int[] {338, 9, 1}, glaphSplash,cx2,cy),51);
                        }

                        else {
                           insertActor(m_animation = new Animation(1, new int[] {1,cBlock},
                                   glaphDoor, cx2, cy), 1);
                           if ((cx == -1) && (fadePos== -1))
                              insertActor(m_animation = new Animation(2, new int[] {334, 9, 1}, glaphSplash,cx2,cy),51);
                        }

                     } else {
                          insertActor(m_animation = new Animation(1,new int[] {0,cBlock}, glaphDoor, cx2, cy), 1);
                     }

                     if ((cx == i) && (fadePos== -1))
                        insertActor(new Animation(2, new int[] {335, 7, 1}, glaphSplash,cx2,cy),51);

                  } else {
                     int mm = 1;
                     // For a non-plain cell, frame 0 is used when the 0x1000 bit is set, frame 1
                     // otherwise.
                     if ((cellTypes[i]&0x1000) != 0)
                        mm = 0;

                     Animation m_animation;

                     insertActor(m_animation = new Animation(1, new int[] {mm},
                                            sprites[13], cx2, cy), 0);
                  }

                  if (cardPairIds[i] != 0) {
                     if ((cellTypes[i]&0x0f00) != 0) {
                        playSoundLooped(SND_ROYSWAR, 1);

                     } else if ((cellTypes[i]&0x1000) != 0) {
                        int iAnim1,iAnim2;

                        // Pair id 1 draws frames 0 and 1, and any other id draws frames 2 and 3.
                        iAnim1 = (cardPairIds[i] == 1 ? 0 : 2);
                        iAnim2 = iAnim1+1;
                        Animation m_animation;
                        insertActor(m_animation = new Animation(1, new int[] {iAnim1},
                                               sprites[30], cx2, cy), 0);

                        insertActor(m_animation = new Animation(1, new int[] {iAnim2},
                                               sprites[30], cx2, cy), 0);

                        playSoundLooped(SND_ROYSWAR, 1);
                     }
                     if (cBlock < 6)
                        panelElemMap[cBlock]--;
                     cellTypes[i] = cellTypes[i] | 0x8000;
                  }
               }
            }
         }

          for (int i = 0; i < cellRowLen; i++) {
              // Uses the first cell of each row. The marker sits at the midpoint of the first and
              // last cells. Example: a vertical row of 3 starting at 8 ends at 22.
              int bPos = cellRowStarts[i];
              if (cellCooldowns[bPos] == 0) {

                  int bpos2;
                  if (cellRowTypes[i] == ROW_HORIZONTAL)
                      bpos2 = bPos + cellRowLens[i]-1;
                  else
                     bpos2 = bPos + (cellRowLens[i]-1)*7;

                  int bx = (cellXCoords[bPos] + cellXCoords[bpos2])/2;
                  int by = (cellYCoords[bPos] + cellYCoords[bpos2])/2;

                  Animation m_animation;
                  insertActor((m_animation = new Animation(1, 5, sprites[13], 2,boardOrgX + 16 + bx, boardOrgY + 16 + by, -1)),1);
              }
          }
      }
      if (animPhase == 3) {

         // Any of these input bits shortens every remaining heat to 1, so all cells finish on this
         // pass.
         if ((inputFlags & 0x4020) != 0)
            for (int i = 0; i < 49; i++)
               if (cellHeat[i] > 0)
                  cellHeat[i] = 1;

         for (int i = 0; i < 49; i++) {
            if ((cellHeat[i]) > 0) {
               animPhase = 2;
               cellHeat[i]--;
               if ((boardDirty) && (cellHeat[i] == 0)) {
                  int col = i % 7;
                  int row = i / 7;
                  int px = boardOrgX + (col << 5);
                  int py = boardOrgY + (row << 5);
                  Animation m_animation;
                  // oldestCellAge keeps the largest age of any cell.
                  cellAges[i]++;
                  if (cellAges[i] > oldestCellAge)
                     oldestCellAge = cellAges[i];
                  if (cellActivationCnt[i] > 0) {
                     m_animation = new Animation(1, new int[] {0},
                                            sprites[34], px, py);
                     insertActor(m_animation, 0);
                     markActive(m_animation);
                     cellActivationCnt[i]--;
                     if (cellActivationCnt[i] == 0) {
                        // cellBonus -1 means no bonus. There is a 5% chance of an energy bonus,
                        // and only while energy is below half of maxEnergy in modes that allow it.
                        if ((cellBonus[i] == -1) && (bonusExtraLevel[menuMode]) && (energy < (maxEnergy/2))
                              && (randomBelow(100) < 5)) {
                           cellBonus[i] = 20;
                        }

                        // The count rises only in mode 2, because of the short-circuit. The win
                        // fires when it reaches bubbleCount exactly.
                        if ((menuMode == 2) && (++bubbleReplacedCount == bubbleCount)) {
                           levelWon = true;
                           bubbleGoalFlags[bubbleGoalIndex] = 1;
                        }

                        // This frame is drawn straight onto the screen.
                        sprites[34].dot(screenGraphics, 3, px, py, 0, 0, 0);
                     }
                  } else {
                     m_animation = new Animation(1, new int[] {1},
                                            sprites[34], px, py);
                     insertActor(m_animation, 0);
                     markActive(m_animation);
                  }
                  int nSound = -2;
                  playSoundLooped(nSound, 1);

                  if (cellBonus[i] >= 0) {
                     int iBonus = cellBonus[i];
                     px = px + 16;
                     py = py + 16;
                     if (iBonus == 20) {
                        // Heals a quarter of maxEnergy, capped at the maximum. Example: with
                        // maxEnergy 100, 40 becomes 65.
                        energy += (maxEnergy/4);
                        if (energy > maxEnergy)
                           energy = maxEnergy;
                        nSound = SND_ENERGYHEAL;
                        playSoundLooped(nSound, 1);

                        m_animation = new Animation(1, new int[] {0},
                                         sprites[35], px, py);
                        int prio = 3;
                        m_animation.priority = prio;
                        insertActor(m_animation, 0);
                        markActive(m_animation);
                        comboTotal = 5;
                        cellBonus[i] = -1;
                     } else if (iBonus == 0x300) {
                        spawnEffect(4, px, py);
                        comboTotal = 5;
                        cellBonus[i] = -1;
                     } else if (iBonus == 0x200) {
                        spawnEffect(3, px, py);
                        comboTotal = 5;
                        cellBonus[i] = -1;
                     } else if (iBonus == 0x100) {
                        spawnEffect(2, px, py);
                        comboTotal = 5;
                        cellBonus[i] = -1;
                     } else if (iBonus == 30) {
                        nSound = SND_STARGET;
                        playSoundLooped(nSound, 1);

                        m_animation = new Animation(1, new int[] {bubbleType},
                                               sprites[36], px, py);

                        m_animation.flags = 0x10000;
                        int prio=3;
                        m_animation.priority = prio;
                        insertActor(m_animation, 0);
                        m_animation = new Animation(0, 20, sprites[29], 0,
                                               px, py, -1);
                        insertActor(m_animation, 0);
                        m_animation = new Animation(0, 20, sprites[13], 2,
                                               px, py, -1);
                        insertActor(m_animation, 0);
                        comboTotal = 20;

                        cellBonus[i] = -1;
                        levelWon = true;

                        redrawRegion(3, 300, 14, 13);
                     } else {
                              nSound = SND_STARGET;
                              playSoundLooped(nSound, 1);
                              // Any other bonus value is an index 0..4 into slDeride and
                              // bonusExtraLevelHappened. The larger k is passed only the first
                              // time that bonus is found.
                              int mm = slDeride[iBonus];
                              int k=-1;
                              if (bonusExtraLevelHappened[iBonus] == 0) {
                                 bonusExtraLevelHappened[iBonus] = 30;
                                 k=10;
                              }
                              m_animation = new Animation(5,
                                               new int[] {mm,13,iBonus,9,k}, sprites[33], px, py);
                              int prio = 3;
                              m_animation.priority = prio;
                              insertActor(m_animation, 90);
                              markActive(m_animation);
                              m_animation = new Animation(0, 10, sprites[29], 0,
                                               px, py, -1);
                              insertActor(m_animation, 0);
                              m_animation = new Animation(0, 10, sprites[13], 2,
                                               px, py, -1);
                              insertActor(m_animation, 0);

                        // All five bonus slots found wins the level and holds the board for 50
                        // ticks.
                        boolean isAll=true;
                        for (int j=0; j<5;j++)
                           if (bonusExtraLevelHappened[j] == 0)
                              isAll= false;

                              // After pickup the cell becomes a fixed type and loses its pair id.
                              cellTypes[i] = 26;
                              cardPairIds[i] = 0;
                              cellStates[i] = 2;
                              drawBonus(screenGraphics, i,boardOrgX + cellXCoords[i],boardOrgY+ cellYCoords[i]);

                              if (isAll) {
                                 comboTotal = 50;
                                 allBonusesFound = true;
                                 levelWon = true;
                                 redrawRegion(3, 300, 14, 13);

                                 bonusGoalFlags[bonusGoalIndex] = 1;

                                 for (int j=0;j<6;j++) {
                                    int kx=20+randomBelow(200);
                                    int ky=40+randomBelow(240);
                                    m_animation = new Animation(0, 5, sprites[j+39], 0,kx,ky, -1);
                                    m_animation.priority = 10 + j*5;
                                    insertActor(m_animation, 0);
                                 }
                                 nSound = SND_STARGET;
                                 playSoundLooped(nSound, 1);

                              } else
                                 comboTotal = 5;

                     }
                  }
               }
            }
         }

      }

      // activeCount must reach zero first, so the step ends only after the marked animations are
      // done.
      if ((animPhase >= 3) && (activeCount == 0)) {

         scoreAddPerTile = scoreAddPerTile * multiplyer;

         showPoints(scoreAddPerTile, boardOrgX + (((minRemovedCol + maxRemovedCol)<<5)/2),
                    boardOrgY + (((minRemovedRow + maxRemovedRow)<<5)/2));

          // Adds the points just shown, so the goal can be met by this clear.
          if ((menuMode == 1) && ((scoreNow+scoreAddPerTile) >= scoreEasyMatch)) {
            levelWon = true;
            levelCount[scoreGoalIndex] = 1;
          }
          // levelIndex+1 must be a valid index into panelPuzzleUnlockScore.
          if ((menuMode == 8) && (scoreNow >= panelPuzzleUnlockScore[levelIndex+1])) {
            levelWon = true;
            animPhase = 0;
            delayCounter = 0;

            screenState = 6;
            redrawRegion(3, 300, 14, 13);

            return;
         }

         // Clears the per-step 0x8000 mark set in phase 2.
         for (int i=0; i < 49; i++)
            cellTypes[i] = cellTypes[i] & (~0x8000);

         if ((boardKind == BOARD_NORMAL) && (allTilesCleared==false)) {

            for (int i=0; i < cellRowLen; i++) {
               int iLen, iPos;
               if ((iLen = (cellRowLens[i])) >= 4) {

                  // search outward from the middle of the row for a plain tile
                  iPos = iLen/2;
                  int incr = -1;
                  do {
                     if (cellRowTypes[i] == ROW_HORIZONTAL)
                        cx = cellRowStarts[i] + iPos;
                     else
                        cx = cellRowStarts[i] + iPos * 7;
                     // A plain tile has type 0..5 with no flag bits. Any flag set by this method
                     // (0x0080, 0x0f00, 0x1000) makes the value 6 or more, so flagged tiles are
                     // skipped.
                     if ((cellTypes[cx] < 0)||(cellTypes[cx] >=6)) {
                        cx = -1;
                        iPos = iPos + incr;
                        if (incr < 0)
                             incr = 1-incr;
                        else incr = -1-incr;
                     }
                  } while ((iPos >=0) && (iPos < iLen) && (cx == -1)) ;

                  if (cx != -1) {

                     // A row of 4 gets flag 0x1000 with the bomb sound. A row of 5 or more gets
                     // 0x0080 with the other sound. The tile's low byte is kept.
                     int v = 0x1000;
                     if (iLen >= 5)
                        v = 0x0080;

                     int nSound = -2;
                     if (v == 0x1000)
                        nSound = SND_ROYBOMB;
                     else
                        nSound = SND_ROYCHEMICAL;
                     playSoundLooped(nSound, 1);

                     int n;
                     n = (cellTypes[cx]) & 0x00ff;
                     cellTypes[cx] = n | v;
                     cardPairIds[cx] = 0;
                     addDropIfNeeded(cellTypes[cx]);

                  }
               }
            }
            // Needs at least two rows in one step. One random plain tile from them becomes type
            // 0x15.
            if ((menuMode != 4) && (cellRowLen > 1)) {
               int r = randomBelow(cellRowLen);
               int ir2 = randomBelow(cellRowLens[r]);
               int rStart = r;
               int ir2Start = ir2;

               boolean found = false;
               // Walks forward from a random cell, wrapping to the next row and then to row 0. It
               // stops at the first plain tile or when back at the start, so every cell of every
               // row is checked at most once.
               do {
                  if (cellRowTypes[r] == ROW_HORIZONTAL)
                     cx = cellRowStarts[r] + ir2;
                  else
                     cx = cellRowStarts[r] + ir2 * 7;
                  found = (cellTypes[cx] >= 0) && (cellTypes[cx] < 6);
                  if (found == false) {
                     ir2++;
                     if (ir2 >= cellRowLens[r]) {
                        ir2 = 0;
                        r++;
                        if (r >= cellRowLen)
                           r = 0;
                     }
                  }
               } while ((found == false) && ((ir2 != ir2Start) || (r != rStart)));

               if (found) {
                  cellTypes[cx] = 0x15;

                  int nSound = -2;
                  nSound = SND_ROYBOMB;
                  playSoundLooped(nSound, 1);

                  cardPairIds[cx] = 0;
                  addDropIfNeeded(cellTypes[cx]);
               }
            }
         } else if ((menuMode != 4) && (boardKind == 3) && (allTilesCleared == false)) {
            for (int i=0; i < cellRowLen; i++) {
               int iLen, iPos;
               iLen = (cellRowLens[i]);

               iPos = iLen/2;
               int incr = -1;
               do {
                  if (cellRowTypes[i] == ROW_HORIZONTAL)
                     cx = cellRowStarts[i] + iPos;
                  else
                     cx = cellRowStarts[i] + iPos * 7;
                  if ((cellTypes[cx] < 0)||(cellTypes[cx] >=6)) {
                     cx = -1;
                     iPos = iPos + incr;
                     if (incr < 0)
                          incr = 1-incr;
                     else incr = -1-incr;
                  }
               } while ((iPos >=0) && (iPos < iLen) && (cx == -1)) ;

               if (cx != -1) {

                  int nSound = -2;

                  nSound = SND_ROYBOMB;
                  playSoundLooped(nSound, 1);

                  int n;
                  n = (cellTypes[cx]) & 0x00ff;
                  // boardKind 3 marks the middle-out tile of every row, whatever its length.
                  cellTypes[cx] = n | 0x0f00;
                  cardPairIds[cx] = 0;
                  addDropIfNeeded(cellTypes[cx]);

               }

            }
         }
         // Any cell still holding a pair id is turned into type 0x19.
         for (int i=0; i < 49; i++) {
            if (cardPairIds[i] != 0) {
                 cellTypes[i] = 0x19;
            }
         }
         // Back to phase 0 so the next call runs setup again.
         allTilesCleared = false;
         animPhase = 0;
         screenState = 4;

      }

      // Runs every tick that is not paused or ended by a win.
      stepCellsEased(2);

   }

   private static final int BOARD_NORMAL = 1;
   private static final int ROW_HORIZONTAL = 2;
   private static final int SND_ROYCOMBOHITA = 7;
   private static final int SND_ROYCOMBOHITB = 8;
   private static final int SND_ENERGYHEAL = 12;
   private static final int SND_STARGET = 13;
   private static final int SND_ROYBOMB = 14;
   private static final int SND_ROYSWAR = 15;
   private static final int SND_ROYCHEMICAL = 16;

   private static int [] slDeride={15,31,48,64,80};

   private static int[] typePx = new int[] {235,146,120,237,154,122,179,112};
   private static int[] intBuffer;
   private static boolean[] bonusExtraLevel;
   private static int[] valueTable;
   private static int tickCount;
   private static boolean stateFlag;
   private static Graphics screenGraphics;
   private static int[] indexTable;
   private static int[] cellList;
   private static int stateValue;
   private static int levelIndex;
   private static int stepValue;
   private static int fieldCols;
   private static int fieldRows;
   private static int[] cellTypes;
   private static int[] cardPairIds;
   private static int[] cellBonus;
   private static byte[] cellActivationCnt;
   private static byte[] cellHeat;
   private static byte[] cellCooldowns;
   private static byte[] cellFade;
   private static int[] cellAges;
   private static int oldestCellAge;
   private static int[] cellStates;
   private static int[] cellXCoords;
   private static int[] cellYCoords;
   private static int[] bonusExtraLevelHappened;
   private static int[] panelPuzzleUnlockScore;
   private static int boardOrgX;
   private static int boardOrgY;
   private static int screenState;
   private static int animPhase;
   private static int menuMode;
   private static int fadeCell;
   private static int cursorCell;
   private static int[] cellRowLens;
   private static int[] cellRowStarts;
   private static byte[] cellRowTypes;
   static int scoreNow;
   private static int boardKind;
   private static int cellRowLen;
   private static int scoreEasyMatch;
   private static int bubbleReplacedCount;
   private static int bubbleCount;
   private static boolean levelWon;
   private static boolean allBonusesFound;
   private static boolean jingleReplay;
   private static int delayCounter;
   private static int energy;
   private static int maxEnergy;
   private static int scoreBase;
   private static int scoreAddPerTile;
   private static int minRemovedCol;
   private static int maxRemovedCol;
   private static int minRemovedRow;
   private static int maxRemovedRow;
   private static byte tilesRemoved;
   private static int multiplyer;
   private static byte[] bonusGoalFlags;
   private static int bonusGoalIndex;
   private static byte[] levelCount;
   private static int scoreGoalIndex;
   private static byte[] bubbleGoalFlags;
   private static int bubbleGoalIndex;
   private static byte[] panelPuzzlePattern;
   private static int bubbleType;
   private static boolean boardDirty;
   private static boolean allTilesCleared;
   private static int comboTotal;
   private static int[] panelElemMap;
   private static int[] clearedColorCounts;
   private static int rowsClearedTotal;
   private static int matchCounterSeries;
   private static int matchCounterSeriesMax;
   private static int matchCounterGlobalMax;
   private static int scoreTotal;
   private static int scoreContinuation;
   private static int boardMoveCounter;
   private static int boardB4MatchCounter;
   private static int boardB5MatchCounter;
   private static int activeCount;
   private static int inputFlags;
   private static Sprite glaphSplash;
   private static Sprite[] sprites;
   private static Sprite glaphDoor;
   private static Sprite glaphBomb;

}
