/*
 * Lazily loads and decodes entries from six packed resource files, one file per set, into per-set
 * tables of objects. init reads only each file's header to size the state and value tables.
 * getEntry and unloadUnused then decode entries on demand: loadResource pulls the needed set's
 * file into memory and readEntry slices one entry out of it. Each entry has a state (0 unloaded, 1
 * loaded, PENDING, UNUSED), and the shared pendingCount lets resetStates mark work that
 * unloadUnused carries out one entry per call, or all at once when forced. At most one file is
 * held at a time, named by currentPath.
 */
package jukebox;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceCache {
  private static final int PENDING = -1;
  private static final int UNUSED = -2;
  /**
   * Set numbers; each one indexes resourcePaths, states and values alike.
   */
  static final int S = 0;
  static final int L = 1;
  static final int I = 2;
  static final int F = 3;
  static final int SPR = 4;
  static final int FM = 5;
  /**
   * currentIndex picks which L entry getEntry reads names from; lastIndex is the highest L entry
   * index, set by init.
   */
  private static int currentIndex, lastIndex;
  /**
   * Counts entries whose state is PENDING or UNUSED; loadEntry decrements it once per entry it
   * handles.
   */
  private static int pendingCount;
  private static int[][] states;
  private static Object[][] values;
  private static String[] resourcePaths = {"/s", "/l", "/i", "/f", "/spr", "/fm"};
  private static String currentPath;
  private static int entryCount;
  private static int[] offsets;
  /**
   * Bytes of every entry of the file at currentPath, or null when only its header was read.
   */
  private static byte[][] cache;

  // Resource layout: 16-bit little-endian entry count, then one 32-bit offset per entry, then the entry data.
  private static boolean loadResource(String path, boolean load) {
    reset();
    currentPath = path;
    try {
      System.gc();
      InputStream is = "a".getClass().getResourceAsStream(path);
      System.gc();
      // Bytes come in low-byte-first, so the bytes 0x10 0x00 0x00 0x00 give an offset of 16.
      entryCount = is.read() & 0xFF;
      entryCount += (is.read() & 0xFF) << 8;
      offsets = new int[entryCount];
      for (int i = 0; i < entryCount; i++) {
        offsets[i] = is.read() & 0xFF;
        offsets[i] += (is.read() & 0xFF) << 8;
        offsets[i] += (is.read() & 0xFF) << 16;
        offsets[i] += (is.read() & 0xFF) << 24;
      }
      if (load) {
        cache = new byte[entryCount][];
        DataInputStream in = new DataInputStream(is);
        // Stops one short of entryCount because the last offset only marks where the final entry
        // ends; zero-length entries stay null and consume no bytes.
        for (int i = 0; i < entryCount - 1; i++) {
          int length = offsets[i + 1] - offsets[i];
          if (length > 0) {
            cache[i] = new byte[length];
            in.readFully(cache[i]);
          }
        }
      }
      is.close();
      System.gc();
      return true;
    }
    catch (Exception ex) {
      // A missing resource makes getResourceAsStream return null, so the first read throws and
      // lands here with the header fields left as set so far.
      return false;
    }
  }

  private static void reset() {
    currentPath = null;
    offsets = null;
    cache = null;
    entryCount = 0;
    System.gc();
  }

  private static byte[] readEntry(int index, boolean flag) {
    // Valid indexes run from 0 to entryCount - 2, because each entry's length is the gap to the
    // next offset.
    if (index < 0 || index >= entryCount - 1) {
      return null;
    }
    int length = offsets[index + 1] - offsets[index];
    if (length == 0) {
      return null;
    }
    byte[] bytes = null;
    if (cache != null) {
      bytes = new byte[length];
      System.arraycopy(cache[index], 0, bytes, 0, length);
      return bytes;
    } else {
      try {
        InputStream is = "a".getClass().getResourceAsStream(currentPath);
        DataInputStream in = new DataInputStream(is);
        // Offsets are relative to the data area, so the header is skipped too; with entryCount 5
        // and an offset of 40 this skips 2 + 20 + 40 = 62 bytes.
        in.skipBytes(2 + (4 * entryCount) + offsets[index]);
        bytes = new byte[length];
        in.readFully(bytes);
        is.close();
      }
      catch (Exception ex) {}
    }
    System.gc();
    return bytes;
  }

  public static int selectIndex(int index) {
    // An out-of-range index is ignored and the previous selection is returned unchanged.
    if (index >= 0 && index <= lastIndex) {
      currentIndex = index;
    }
    return currentIndex;
  }

  public static void init() {
    // Repeated calls do nothing until release clears states.
    if (states != null) {
      return;
    }
    currentIndex = 0;
    pendingCount = 0;
    states = new int[6][];
    values = new Object[6][];
    if (resourcePaths == null || resourcePaths.length != 6) {
      // throwUnchecked never returns normally; the leading throw only satisfies the compiler.
      throw throwUnchecked(new Exception("HAX DETECTED >:D"));
    }
    for (int set = 0; set < resourcePaths.length; set++) {
      // Reads headers only; a set whose file fails to load keeps null tables.
      if (loadResource(resourcePaths[set], false)) {
        int length = entryCount - 1;
        states[set] = new int[length];
        values[set] = new Object[length];
        if (set == L) {
          lastIndex = length - 1;
        }
      }
    }
  }

  public static void release() {
    reset();
    states = null;
    values = null;
  }

  /**
   * Leaves pendingCount untouched, and out-of-range arguments are silently ignored.
   */
  public static void clearEntry(int set, int entry) {
    try {
      states[set][entry] = 0;
      values[set][entry] = null;
    }
    catch (Throwable t) {}
  }

  /**
   * With keepLoaded false every entry is queued for unloading; with it true every entry not yet
   * loaded (state 0 or below) is queued for loading, and loaded entries are skipped.
   */
  public static void resetStates(boolean keepLoaded) {
    for (int set = 0; set < states.length; set++) {
      for (int entry = 0; entry < states[set].length; entry++) {
        if (!keepLoaded) {
          states[set][entry] = UNUSED;
        } else if (states[set][entry] <= 0) {
          states[set][entry] = PENDING;
        } else {
          continue;
        }
        pendingCount++;
      }
    }
  }

  public static int getPendingCount() {
    return pendingCount;
  }

  public static int getSetLength(int set) {
    try {
      return states[set].length;
    }
    catch (Throwable t) {}
    // Returned both for a set number out of range and for a set whose file never loaded.
    return -1;
  }

  public static void unloadUnused(boolean force) {
    if (pendingCount <= 0) {
      return;
    }
    for (int set = 0; set < states.length; set++) {
      if (states[set] != null) {
        for (int entry = 0; entry < states[set].length; entry++) {
          // Without force this returns after the first entry that needed work, spreading loading
          // over many calls; with force it keeps going until pendingCount reaches zero.
          if (loadEntry(set, entry)) {
            if (pendingCount <= 0 || !force) {
              return;
            }
          }
        }
      }
    }
    if (pendingCount <= 0 || force) {
      // Frees the in-memory file once the loop finishes, when nothing is pending or when forced.
      reset();
    }
  }

  private static boolean loadEntry(int set, int entry) {
    // Returns false when there is nothing to do (state 0 or loaded), so callers can count real
    // work.
    if (states[set][entry] >= 0) {
      return false;
    }
    if (states[set][entry] == PENDING) {
      // Reloads the file only when switching sets; the file is read whole because a null cache
      // makes readEntry reopen the stream for every entry.
      if (currentPath == null || currentPath.compareTo(resourcePaths[set]) != 0) {
        loadResource(resourcePaths[set], true);
      }
      final byte[] data = readEntry(entry, true);
      switch (set) {
        case S: {
          values[set][entry] = new ByteArrayInputStream(data);
          break;
        }
        case L: {
          // The name count sits at byte offset 1 and the names start at offset 3; each name is a
          // two-byte length followed by that many UTF-8 bytes.
          final int length = GraphicsUtil.readLittleEndianInt(data, 1, 2);
          final String[] names = new String[length];
          int p = 3;
          for (int i = 0; i < length; i++) {
            final int nameLength = GraphicsUtil.readLittleEndianInt(data, p, 2);
            p += 2;
            try {
              names[i] = new String(data, p, nameLength, "UTF-8");
            }
            catch (final Exception ex) {}
            p += nameLength;
          }
          values[set][entry] = new NameList(names);
          break;
        }
        case I: {
          values[set][entry] = Image.createImage(data, 0, data.length);
          break;
        }
        case F: {
          // Layout is a two-byte image length and the image bytes, then glyph count, highest glyph
          // index and line height, two bytes each. With a 100-byte image the count is at 102, the
          // line height at 106 and the records start at 108.
          int p = 0;
          int length = GraphicsUtil.readLittleEndianInt(data, p, 2);
          final byte[] image = new byte[length];
          System.arraycopy(data, p + 2, image, 0, length);
          p += 2 + image.length;
          length = GraphicsUtil.readLittleEndianInt(data, p, 2);
          p += 2;
          final int maxIndex = GraphicsUtil.readLittleEndianInt(data, p, 2);
          p += 2;
          final int[][] glyphs = new int[maxIndex + 1][];
          final int lineHeight = GraphicsUtil.readLittleEndianInt(data, p, 2);
          p += 2;
          // Each glyph record takes 8 bytes: its index, then three two-byte values stored under
          // that index.
          for (int i = 0; i < length; i++) {
            final int index = GraphicsUtil.readLittleEndianInt(data, p, 2);
            glyphs[index] = new int[3];
            p += 2;
            for (int j = 0; j < 3; j++) {
              glyphs[index][j] = GraphicsUtil.readLittleEndianInt(data, p, 2);
              p += 2;
            }
          }
          values[set][entry] = new DataRecord(image, lineHeight, glyphs);
          break;
        }
        case SPR: {
          final Panel spritePanel = new Panel();
          spritePanel.load(data, 0);
          spritePanel.settings = Settings.current;
          values[set][entry] = spritePanel;
          break;
        }
        case FM: {
          try {
            values[set][entry] = new String(data, "UTF-8");
          }
          catch (Throwable t) {
            values[set][entry] = null;
          }
          break;
        }
      }
      states[set][entry] = 1;
    } else if (states[set][entry] == UNUSED) {
      values[set][entry] = null;
      states[set][entry] = 0;
    }
    pendingCount--;
    return true;
  }

  public static Object getEntry(int set, int index) {
    // For set L the entry is chosen by selectIndex, and index instead selects a name inside that
    // entry's list.
    final int entry = (set == L) ? currentIndex : index;
    boolean valid = states != null && set >= 0 && set < states.length && entry >= 0 && entry < states[set].length;
    if (!valid) {
      return null;
    }
    if (states[set][entry] == 0) {
      try {
        if (states[set][entry] > 0) {
          ++states[set][entry];
        } else {
          // An unloaded entry is queued and then decoded right away by the check below, so the
          // caller never waits for unloadUnused.
          states[set][entry] = PENDING;
          ++pendingCount;
        }
      }
      catch (Throwable t) {}
    }
    if (states[set][entry] == PENDING) {
      loadEntry(set, entry);
    }
    switch (set) {
      case L: {
        return ((NameList)values[set][entry]).names[index];
      }
      default: {
        return values[set][entry];
      }
    }
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
