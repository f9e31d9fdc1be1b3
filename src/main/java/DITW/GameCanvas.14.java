package DITW;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
  private static int[] stepOffsets = {15, 31, 48, 64, 80};
  private static int[] rowOffsets;
  private static int[] cellOffsets;
  private static int[] widths;
  private static boolean canDraw;
  private static Graphics screenGraphics;
  private static int frameCounter;
  private static int levelPhase;
  private static int gameState;
  private static int[] cellAges;
  private static int[] cellOffsets2;
  private static int[] cellIndices;
  private static int[] cellStates;
  private static int[] cellTimers;
  private static int[] cellTypes2;
  private static byte menuIndex;
  private static int[][] levelData;
  private static boolean blinking;
  private static boolean cursorHidden;
  private static boolean[] levelUnlocked2;
  private static short fadeLevel;
  private static Animation fontHolder;
  private static Animation cameraActor;
  private static int difficulty;
  private static Sprite mainFont;
  private static int bonusCounter;
  private static int unlockedMask;
  private static int heroIndex;
  private static int babeIndex;
  private static int animCounter;
  private static int dragDeltaY;
  private static int exitCounter;
  private static int padX;
  private static int animFrame;
  private static boolean hasMenuAssets;
  private static int[] columnX;
  private static int[] rowY;
  private static int[] cellTypes;
  private static int[] cellDrawState;
  private static int cursorCol;
  private static int cursorRow;
  private static int boardX;
  private static int boardY;
  private static int screenState;
  private static int menuMode;
  private static int flashCountdown;
  private static int swapFrom;
  private static int swapTo;
  private static int hintsLeft;
  private static boolean frozen;
  private static int cursorPixelX;
  private static int cursorPixelY;
  private static int cursorPhase;
  private static int labelMode;
  private static Animation[] actors;
  private static int actorCount;
  private static int activeCount;
  private static boolean drawHeaderFlag;
  private static int flagsA;
  private static int flagsB;

  private static int[] dropMask;
  private static int[] dropKind;

  private static int dropCount2;
  private static Random random;
  private static Sprite[] animations;
  private static String levelFileName;
  private static int levelIndex3;
  private static int cooldown;
  private static int offsetX;
  private static int offsetY;
  private static int[] soundKinds;
  private static String[] soundMimeTypes;
  private static int[] soundPriority;
  private static int currentSound;
  private static ByteArrayInputStream[] soundStreams;
  private static Player currentPlayer;
  private static boolean soundEnabled;
  private static int keyLock;
  private static int inputFlags;
  private static int keyState;
  private static int keyReleasedBits;
  private static int keyBuffered;
  private static int keyReleasedAcc;
  private static int[] keyHistory;
  private static int historyHead;
  private static int historyCount;
  private static byte[][] stringBytes;
  private static short[][] stringOffsets;
  private static String libName;
  private static int libEntryCount;
  private static int[] libOffsets;
  private static byte[][] libCache;
  private static int[] fillPixels;
  private static int fillColor;
  private static byte[] textBuffer;
  private static byte[] digitChars;
  private static byte[] unitChars;
  private static int backgroundDirty;
  private static int dirtyFlagB;
  private static Sprite[] sprites;

  private static void resetCursor() {
    labelMode = -1;
    resetKeyState(0);
    backgroundDirty = -1;
    dirtyFlagB = -1;
    for (int i = 0; i < 49; i++)
      cellDrawState[i] = 2;
    cursorHidden = false;
  }

  private static boolean hasTarget() {
    if (labelMode != -1) {
      return true;
    }
    return false;
  }

  private static void addActor(Animation actor) {
    insertActor(actor, 0);
  }

  // Keeps the actor list sorted by layer, stable for equal layers.
  private static void insertActor(Animation actor, int priority) {
    int count;
    // When the list is full at 256, the actor is silently not added.
    if (actorCount == 256)
      return;
    actor.layer = priority;
    // Scanning back from the end puts the new actor after every actor of equal layer.
    for (count = actorCount; count > 0; count--) {
      if (actors[count - 1].layer <= priority)
        break;
    }
    for (int i = actorCount; i > count; i--) {
      actors[i] = actors[i - 1];
    }
    actors[count] = actor;
    actorCount++;
  }

  private static void markActive(Animation actor) {
    // Both flags are checked so that activeCount changes only when the flag actually flips.
    if (!actor.active) {
      actor.active = true;
      activeCount++;
    }
  }

  static void markInactive(Animation actor) {
    if (actor.active) {
      actor.active = false;
      activeCount--;
    }
  }

  private static void removeDeadActors() {
    int dead = 0;
    for (int i = 0; i < actorCount; i++) {
      // State 0 marks an actor for removal; an active one is taken off activeCount so the count
      // stays in step with the list.
      if (actors[i].state == 0) {
        if (actors[i].active) {
          activeCount--;
        }
        actors[i] = null;
        dead++;
      } else if (screenState < 37 || screenState > 41 || actors[i].state == 3) {
        actors[i].update();
      }
    }
    if (dead > 0) {
      // Compact the list, keeping the order of the remaining actors.
      int j = 0;
      for (int i = 0; i < actorCount; i++) {
        if (actors[i] == null) {
          if (j <= i)
            j = i + 1;
          while (j < actorCount)
            if (actors[j] != null)
              break;
            else
              j++;
          if (j == actorCount)
            break;
          actors[i] = actors[j];
          actors[j] = null;
        }
      }
      actorCount -= dead;
    }
  }

  private static void paintActors(Graphics graphics) {
    int index;
    if (drawHeaderFlag && !frozen && hasTarget() == false) {
      // Actors with layer up to 50 are painted under the cursor and the rest above it, which
      // relies on insertActor keeping the list sorted.
      for (index = 0; index < actorCount; index++) {
        if (actors[index].layer > 50)
          break;
        actors[index].paint(graphics);
      }
      Graphics g = graphics;
      int targetX = columnX[cursorCol] + 16;
      int targetY = rowY[cursorRow] + 16;
      // The cursor eases towards the centre of the target cell (cells are 32 pixels, so centre =
      // index * 32 + 16) over cursorPhase frames. For example, 32 pixels away with cursorPhase 4
      // moves 8 each frame for four frames.
      int deltaX = targetX - cursorPixelX;
      int deltaY = targetY - cursorPixelY;
      if (cursorPhase > 1) {
        deltaX /= cursorPhase;
        deltaY /= cursorPhase;
      }
      cursorPixelX += deltaX;
      cursorPixelY += deltaY;
      if (cursorPhase > 0) {
        cursorPhase--;
      }
      int drawX = boardX + cursorPixelX;
      int drawY = boardY + cursorPixelY;
      // The board is 7 cells wide; resetCursor covers all 49 cells.
      int cellIndex = cursorCol + cursorRow * 7;
      if (menuMode == 5) {
        sprites[12].paintAnim(g, 0, frameCounter / 2 % 4, drawX, drawY, 0, 0, 0);
      } else {
        int cellType, typeIndex;
        if (screenState == 0) {
          // The selection highlight for a cell type is drawn only once the cursor has settled on
          // the cell centre, while no swap flash involves this cell, and while bit 4096 of the
          // cell is clear.
          if ((typeIndex = (cellType = cellTypes[cellIndex]) & 0xff) >= 0 && typeIndex < 6 && !frozen
              && cursorPixelX == (cursorCol << 5) + 16 && cursorPixelY == (cursorRow << 5) + 16
              && (flashCountdown <= 0 || ((swapFrom != cellIndex) && (swapTo != cellIndex)))
              && (cellTypes[cellIndex] & 4096) == 0) {
            sprites[typeIndex + 39].paintAnim(g, 2, frameCounter / 2 % 4, drawX, drawY, 0, 0, 0);
          }
          sprites[12].paintAnim(g, 0, frameCounter / 2 % 4, drawX, drawY, 0, 0, 0);
        } else if (screenState == 1) {
          sprites[12].paintAnim(g, 1, frameCounter % 4, drawX - 16, drawY - 16, 0, 0, 0);
        } else {
          sprites[12].paintFrame(g, 10, drawX, drawY, 0, 0, 0);
        }
      }
      drawOverlay(g, cellTypes[cellIndex], boardX + targetX, boardY + targetY);
      for (; index < actorCount; index++) {
        actors[index].paint(graphics);
      }
    } else {
      // While screenState is 37 to 41, only actors in state 3 are painted, matching the update
      // rule in removeDeadActors.
      for (int i = 0; i < actorCount; i++) {
        if (screenState < 37 || screenState > 41 || actors[i].state == 3) {
          actors[i].paint(graphics);
        }
      }
    }
  }

  private static void clearActors() {
    for (int i = 0; i < actorCount; i++)
      actors[i] = null;
    activeCount = 0;
    flashCountdown = 0;
    actorCount = 0;
  }

  /**
   * Little-endian: bytes 0x10, 0x27, 0, 0 give 10000.
   */
  private static int readIntLE(byte[] bytes, int offset) {
    return bytes[offset++] & 0xff | (bytes[offset++] & 0xff) << 8 | (bytes[offset++] & 0xff) << 16
        | (bytes[offset] & 0xff) << 24;
  }

  private static void addDropIfNeeded(int kind) {
    if (hintsLeft == 0)
      return;
    int dropBit = 0;
    int flags;
    // hintsLeft 1 reads flagsA and any other non-zero value reads flagsB. A drop is added only
    // when its bit is clear there.
    if (hintsLeft == 1) {
      flags = flagsA;
    } else {
      flags = flagsB;
    }
    // kind 21 is checked before the bit tests. A kind with several of the bits set gets only the
    // first matching drop bit.
    if (kind == 21) {
      if ((flags & 4) == 0)
        dropBit = 4;
    } else if ((kind & 128) != 0) {
      if ((flags & 8) == 0)
        dropBit = 8;
    } else if ((kind & 3840) != 0) {
      if ((flags & 32) == 0)
        dropBit = 32;
    } else if ((kind & 4096) != 0) {
      if ((flags & 16) == 0) {
        dropBit = 16;
      }
    }
    if (dropBit == 0) {
      return;
    }
    // Each drop bit is queued at most once.
    for (int j = 0; j < dropCount2; j++) {
      if (dropMask[j] == dropBit)
        return;
    }
    dropMask[dropCount2] = dropBit;
    dropKind[dropCount2] = kind;
    dropCount2++;
  }

  public static final int randomBelow(int bound) {
    return Math.abs(random.nextInt()) % bound;
  }

  private static void loadStage() {
    // Loading is split into steps chosen by levelPhase, so each call does one part.
    switch (levelPhase) {
      case 0:
        selectSprites(levelIndex3 = heroIndex);
        animations = null;
        animations = new Sprite[3];
        return;
      case 1:
        switch (levelIndex3) {
          case 0:
            levelFileName = "/c1";
            break;
          case 1:
            levelFileName = "/c2";
            break;
          case 2:
            levelFileName = "/c3";
            break;
          case 3:
            levelFileName = "/c4";
            break;
          case 4:
            levelFileName = "/c5";
            break;
          case 5:
            levelFileName = "/c6";
            break;
          case 6:
            levelFileName = "/c7";
            break;
          case 7:
            levelFileName = "/c8";
            break;
          default:
            break;
        }
        openLibrary(levelFileName, false);
        return;
      case 2:
        animations[0] = new Sprite();
        animations[0].load(readLibEntry(0, false), 0);
        if (animations != null) {
          animations[2] = null;
        }
        animations[2] = new Sprite();
        animations[2].load(readLibEntry(2, false), 0);
        return;
      case 3:
        if (hasMenuAssets) {
          animations[1] = new Sprite();
          animations[1].load(readLibEntry(1, false), 0);
          int[] boundsA = new int[4];
          animations[1].getBounds(boundsA, 1, 0, 0, 0, 0, 0);
          int[] boundsB = new int[4];
          animations[1].getBounds(boundsB, 0, 0, 0, 0, 0, 0);
          // The bounds are shifted right by 8 before they are stored as offsets.
          offsetX = boundsB[2] - boundsB[0] >> 8;
          offsetY = boundsB[3] - boundsB[1] >> 8;
          return;
        }
        break;
      case 5: {
        int index = 1;
        if (!hasMenuAssets) {
          index++;
        }
        for (; index < 3; index++) {
          if (index != 1) {
            for (int j = 0; j < animations[index].moduleCount; j++) {
              animations[index].buildModule(j, 0, -1, -1);
            }
            // Once modules are built, the raw data is dropped.
            animations[index].clearData();
          }
        }
        break;
      }
      case 6:
        closeLibrary();
        return;
      case 7:
        switch (cooldown) {
          case 0:
            int index;
            playSoundLooped(index = 21 + levelIndex3, 1);
            setScreen(5);
            break;
          case 4:
            countTileTypes();
            startLevel2();
            setMode(4);
            break;
          default:
            break;
        }
        return;
      default:
        break;
    }
  }

  private static void loadSound(int index) {
    if (soundStreams[index] == null) {
      try {
        byte[] data;
        if ((data = readLibEntry(index, false)) == null) {
          soundStreams[index] = null;
        } else {
          // The first byte picks which soundMimeTypes entry is used to create the player.
          if (data[0] == 77) {
            soundKinds[index] = 2;
          } else {
            soundKinds[index] = 1;
          }
          soundStreams[index] = new ByteArrayInputStream(data);
        }
      } catch (Exception e) {
        System.out.println(new StringBuffer().append("EROARE =").append(e).toString());
      }
      // This runs even when the stream is already loaded, but only after the first load attempt.
      System.gc();
    }
  }

  private static void setSoundPriority(int index, int priority) {
    if (index >= 0) {
      soundPriority[index] = priority;
    }
  }

  private static boolean isSoundPlaying() {
    if (currentPlayer != null) {
      try {
        // 400 is Player.STARTED, so a player that is prefetched or stopped counts as not playing.
        if (currentPlayer.getState() != 400) {
          return false;
        }
        return true;
      } catch (Exception e) {
        return false;
      }
    }
    return false;
  }

  private static void playSound(int index) {
    playSoundLooped(index, 1);
  }

  private static void playSoundLooped(int index, int loops) {
    if (index == -1)
      return;
    if (!soundEnabled || index < 0 || index >= 31)
      return;
    // A playing sound with a higher priority is not interrupted. The same sound already playing is
    // not restarted.
    if (isSoundPlaying() && currentSound >= 0 && soundPriority[currentSound] > soundPriority[index])
      return;
    if (isSoundPlaying() && currentSound == index)
      return;
    if (soundStreams[index] != null && index >= 0) {
      stopSound();
      try {
        // The stored stream is rewound so that the same bytes can be played again by a new Player.
        soundStreams[index].reset();
        (currentPlayer = Manager.createPlayer(soundStreams[index], soundMimeTypes[soundKinds[index]])).realize();
        currentPlayer.prefetch();
        currentPlayer.setLoopCount(loops);
        currentPlayer.start();
        currentSound = index;
      } catch (Exception e) {
        System.out.println(new StringBuffer().append("ERR3 SND: ").append(e).toString());
      }
    }
  }

  private static void stopSound() {
    if (currentPlayer != null) {
      try {
        currentPlayer.stop();
        currentPlayer.deallocate();
        currentPlayer.close();
        currentPlayer = null;
        System.currentTimeMillis();
      } catch (Exception e) {
      }
    }
    currentSound = -1;
  }

  private static void freeSounds() {
    try {
      for (int i = 0; i < 31; i++) {
        if (soundStreams[i] != null) {
          soundStreams[i] = null;
          System.gc();
        }
      }
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("sound_free ").append(e).toString());
    }
  }

  private static void resetKeyState(int lock) {
    keyLock = lock;
    inputFlags = 0;
    keyState = 0;
    keyReleasedBits = 0;
    keyBuffered = 0;
    keyReleasedAcc = 0;
    historyHead = 0;
    historyCount = 0;
  }

  protected final void keyPressed(int keyCode) {
    // While keyLock is positive, presses and repeats are ignored, but releases are still
    // collected.
    if (keyLock > 0)
      return;
    if (gameState == 10)
      return;
    int mask = keyCodeToMask(keyCode);
    keyBuffered |= mask;
    keyHistory[historyHead] = mask;
    // keyHistory is a ring buffer of 32 entries: the head wraps with & 31 and the count stops at
    // 32.
    historyHead = historyHead + 1 & 31;
    if (historyCount < 32)
      historyCount++;
  }

  protected final void keyRepeated(int keyCode) {
    if (keyLock > 0)
      return;
    keyBuffered |= keyCodeToMask(keyCode);
  }

  protected final void keyReleased(int keyCode) {
    keyReleasedAcc |= keyCodeToMask(keyCode);
  }

  // Maps soft keys, directions and the keypad to one bit each.
  private static int keyCodeToMask(int keyCode) {
    switch (keyCode) {
      case -7:
        return 32768;
      case -6:
        return 65536;
      case -5:
        return 16384;
      case -4:
        return 8192;
      case -3:
        return 4096;
      case -2:
        return 2048;
      case -1:
        return 1024;
      case 35:
        return 524288;
      case 42:
        return 262144;
      case 48:
        return 1;
      case 49:
        return 2;
      case 50:
        return 4;
      case 51:
        return 8;
      case 52:
        return 16;
      case 53:
        return 32;
      case 54:
        return 64;
      case 55:
        return 128;
      case 56:
        return 256;
      case 57:
        return 512;
      default:
        return 0;
    }
  }

  static String getString(int index) {
    int table = 0, id = index;
    if (stringBytes[table] == null || id < 0 || id >= stringOffsets[table].length) {
      System.out.println(new StringBuffer().append("ERROR: GetString(").append(table).append(", ").append(id).append(")")
          .toString());
      return "???";
    }
    // Each offset is the end of its string plus one terminator byte. With offsets {4, 9}, string 1
    // starts at 4 and has length 9 - 4 - 1 = 4.
    int start = id == 0 ? 0 : stringOffsets[table][id - 1] & 0xffff;
    int length;

    if ((length = (stringOffsets[table][id] & 0xffff) - start - 1) == 0)
      return "";
    return new String(stringBytes[table], start, length);
  }

  // Library layout: 2-byte entry count, 4-byte offsets, then the entry data.
  private static boolean openLibrary(String name, boolean cache) {
    closeLibrary();
    libName = name;
    try {
      InputStream inputStream = "a".getClass()
          .getResourceAsStream(new StringBuffer().append("/DITW").append(name).toString());
      // The entry count is two bytes, low byte first; for example, bytes 3 and 1 give 259.
      libOffsets = new int[libEntryCount = (libEntryCount = inputStream.read() & 255)
          + (inputStream.read() & 255) * 256];
      for (int i = 0; i < libEntryCount; i++) {
        libOffsets[i] = inputStream.read() & 255;
        libOffsets[i] += (inputStream.read() & 255) << 8;
        libOffsets[i] += (inputStream.read() & 255) << 16;
        libOffsets[i] += (inputStream.read() & 255) << 24;
      }
      if (cache) {
        libCache = new byte[libEntryCount][];
        // The last offset only marks the end of the data, so it has no entry of its own. Entries
        // are read in file order, and empty entries stay null.
        for (int i = 0; i < libEntryCount - 1; i++) {
          int size;
          if ((size = libOffsets[i + 1] - libOffsets[i]) > 0) {
            libCache[i] = new byte[size];
            inputStream.read(libCache[i]);
          }
        }
      }
      inputStream.close();
    } catch (Exception e) {
      Exception e2 = e;
      DefaultRecord.report(e, new StringBuffer().append("Lib_Open(").append(name).append(")").toString());
      return false;
    }
    return true;
  }

  private static void closeLibrary() {
    libName = null;
    libOffsets = null;
    libCache = null;
    libEntryCount = 0;
  }

  private static byte[] readLibEntry(int index, boolean flag) {
    // Valid indices run from 0 to libEntryCount - 2, because each size is the next offset minus
    // this one.
    if (index < 0 || index >= libEntryCount - 1)
      return null;
    int size;
    if ((size = libOffsets[index + 1] - libOffsets[index]) == 0)
      return null;
    if (libCache != null)
      return libCache[index];
    InputStream inputStream = null;
    byte[] data = null;
    try {
      inputStream = "a".getClass()
          .getResourceAsStream(new StringBuffer().append("/DITW").append(libName).toString());
      // Offsets count from the start of the entry data, so the header of 2 + libEntryCount * 4
      // bytes is skipped first. Without a cache, every call opens the resource again.
      inputStream.skip(2 + libEntryCount * 4 + libOffsets[index]);
      data = new byte[size];
      inputStream.read(data);
      inputStream.close();
    } catch (Exception e) {
      Exception e2 = e;
      DefaultRecord.report(e, new StringBuffer().append("Lib[").append(libName).append("]->GetData(").append(index)
          .append(", ").append(false).append(")").toString());
    }
    // This is null when the entry is out of range or empty, or when reading fails before the
    // buffer exists.
    return data;
  }

  private static void setFillColor(int color) {
    // The strip is refilled only when the colour changes.
    if (fillColor != color) {
      for (int i = 0; i < fillPixels.length; i++)
        fillPixels[i] = color;
      fillColor = color;
    }
  }

  private static void fillAreaTiled(Graphics graphics, int x, int y, int width, int height) {
    graphics.setClip(x, y, width, height);
    for (int row = y; row < y + height; row += 10)
      for (int col = x; col < x + width; col += 240)
        graphics.drawRGB(fillPixels, 0, 240, col, row, 240, 10, true);
    // The clip is reset to the full 240 by 320 screen, not to its value before the call.
    graphics.setClip(0, 0, 240, 320);
  }

  private static String formatCurrency(int value) {
    String result = "";
    String digits = new String(textBuffer, 0, writeNumberDigits(value, 10, -1));
    switch (difficulty) {
      case 0:
        result = new StringBuffer().append("$").append(digits).toString();
        break;
      case 1:
        result = new StringBuffer().append(digits).append(" $").toString();
        break;
      case 2:
        result = new StringBuffer().append(digits).append(" $").toString();
        break;
      case 3:
        result = new StringBuffer().append(digits).append(" $").toString();
        break;
      case 4:
        result = new StringBuffer().append("$").append(digits).toString();
        break;
      case 5:
        result = new StringBuffer().append("$").append(digits).toString();
        break;
      case 6:
        result = new StringBuffer().append(digits).append(" $").toString();
        break;
      case 7:
        result = new StringBuffer().append(digits).append(" $").toString();
        break;
      default:
        break;
    }
    return result;
  }

  private static String getSeparator() {
    if (difficulty == 2)
      return " :";
    return ":";
  }

  // Writes the digits of value into textBuffer with a separator every three digits; returns the length.
  private static int writeNumberDigits(int value, int width, int fill) {
    int groups = 0;
    int rest = value;
    int digitCount = 0;
    while (rest >= 1) {
      rest /= 10;
      digitCount++;
      // Each full group of three digits with more digits to its left adds one separator. For
      // example, 1234567 has 7 digits, 2 separators and length 9.
      if (digitCount % 3 == 0 && rest >= 1) {
        groups++;
      }
    }
    if (value == 0)
      digitCount = 1;
    // When the separator byte is 125, four-digit numbers for difficulty 4 or 2 are written without
    // a separator.
    if (unitChars[difficulty] == 125)
      if (digitCount == 4)
        if (difficulty == 4 || difficulty == 2) {
          groups = 0;
        }
    int pos = groups;
    int left = digitCount;
    while (left != 0) {
      // The buffer is filled from the right, with pos shifting left by one each time a separator
      // is placed. 1234567 becomes 1, sep, 234, sep, 567.
      textBuffer[left - 1 + pos] = digitChars[value % 10];
      if ((digitCount - left + 1) % 3 == 0) {
        if (left > 1) {
          if (pos > 0) {
            pos--;
            textBuffer[left - 1 + pos] = unitChars[difficulty];
          }
        }
      }
      left--;
      value /= 10;
    }
    return digitCount + groups;
  }
}
