package jukebox;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Data-driven script records.
 * <p>
 * Instances are grouped in {@link #entries} by category and
 * created by {@link #load(DataInputStream)}.  Various static methods expose
 * the state and semantics of each category of record.
 */
public final class Event {
    /** All records, indexed by category and then by index. */
    public static Event[][] entries;
    /** Category 1 records of kind 3, which count elapsed time. */
    static Event[] tickers;
    static int tickerCount;
    /** Number of plain variables (category 1, kind 4). */
    private static int varCount;
    /**
     * Values of the plain variables, indexed by the slot assigned to each
     * variable in {@link #load(DataInputStream)}; read and written through
     * {@link #getValue(int)} and {@link #setValue(int,int)}.
     */
    private static int[] vars;

    /** Number of conditions marked by {@link #markReachable(int[][])}. */
    static short markedCount;
    private static short[] order; // marked conditions, leaf ones first, compound ones last
    static Event current;
    /** Raw parameter array; the values are specific to the category. */
    int[] data;
    /** Runtime state of timers and animated records. */
    int[] state;
    /** Indices of child records in the same category. */
    private short[] children;
    /** Decoded objects: images, panels or strings, depending on the category. */
    private Object[] values;
    private boolean[] flags; // flags[0]: marked for evaluation, flags[1]: last result
    private int type;
    /** Glyph record of the font selected by {@link #prepare(int)}. */
    static DataRecord font;
    private static int lineHeight;
    /** Width and height computed by {@link #measureText}. */
    private static int[] textSize;
    private static int[] lineWidths;
    /** Extra spacing between characters. */
    private static int charSpacing;
    /** Font record selected by {@link #prepare(int)}; used by drawText and measureText. */
    static Event loaded;
    private static int lineSpacing;

    private Event(int type) {
        this.type = type;
    }

    private static boolean isNull(int who, int index) {
        try {
            if (entries[who][index] == null) {
                return true;
            }
            return false;
        } catch (Throwable throwable) {
            return true;
        }
    }

    static boolean select(int who, int index) {
        try {
            current = entries[who][index];
            return true;
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * Reads all seven categories from the stream.  Each category starts with
     * its id and record count, followed by the records.  Records that cannot
     * be resolved afterwards are set to null.
     *
     * @param in an open DataInputStream positioned at the records
     */
    public static void load(DataInputStream in) {
        varCount = 0;
        tickerCount = 0;
        entries = new Event[7][];
        try {
            for (int who = 0; who < entries.length; who++) {
                byte type = in.readByte();
                entries[type] = new Event[in.readShort()];
                for (int j = 0; j < entries[type].length; j++) {
                    entries[type][j] = new Event(type);
                    Event eventInstance = entries[type][j];
                    try {
                        byte flag = in.readByte();
                        eventInstance.data = new int[in.readByte()];
                        for (int k = 0; k < eventInstance.data.length; k++) {
                            eventInstance.data[k] = in.readInt();
                        }
                        if (flag != 0) {
                            eventInstance.children = new short[eventInstance.data[0]];
                            for (int k = 0; k < eventInstance.children.length; k++) {
                                eventInstance.children[k] = in.readShort();
                            }
                        }
                        switch (eventInstance.type) {
                            case 0 :
                                if (eventInstance.data[0] == 1) {
                                    eventInstance.values = new Object[2];
                                    if (eventInstance.data[1] != -1) {
                                        eventInstance.values[1] = (String)ResourceCache.getEntry(ResourceCache.FM, eventInstance.data[1]);
                                    }
                                } else {
                                    eventInstance.values = new Object[eventInstance.data[5]];
                                    DataRecord dataRecord = (DataRecord)ResourceCache.getEntry(ResourceCache.F, eventInstance.data[2]);
                                    eventInstance.values[0] = GraphicsUtil.createImageWithPalette(dataRecord.data, 0, dataRecord.data.length, null);
                                    int[] palette = new int[eventInstance.data[6]];
                                    int pos = 6 + eventInstance.data[6] + 1;
                                    for (int k = 1; k < eventInstance.values.length; k++) {
                                        for (int l = 0; l < palette.length; l++) {
                                            palette[l] = eventInstance.data[pos++];
                                        }
                                        eventInstance.values[k] = GraphicsUtil.createImageWithPalette(dataRecord.data, 0, dataRecord.data.length, palette);
                                    }
                                    break;
                                }
                                break;
                            case 1 :
                                switch (eventInstance.data[0]) {
                                    case 3 :
                                        if (tickers == null) {
                                            tickers = new Event[entries[eventInstance.type].length];
                                        }
                                        tickers[tickerCount++] = eventInstance;
                                        eventInstance.state = new int[1];
                                        break;
                                    case 4 :
                                        eventInstance.data[1] = varCount++;
                                        break;
                                }
                                break;
                            case 2 :
                                eventInstance.data[7] <<= 8;
                                eventInstance.data[8] <<= 8;
                                eventInstance.data[13] <<= 8;
                                eventInstance.data[14] <<= 8;
                                eventInstance.state = new int[15];
                                eventInstance.state[6] = eventInstance.data[7];
                                if (eventInstance.state[6] == 0) {
                                    eventInstance.state[4] = eventInstance.data[8] < 0 ? -1 : 1;
                                } else {
                                    eventInstance.state[4] = eventInstance.data[7] < 0 ? -1 : 1;
                                }
                                eventInstance.state[11] = eventInstance.data[13];
                                if (eventInstance.state[11] == 0) {
                                    eventInstance.state[9] = eventInstance.data[14] < 0 ? -1 : 1;
                                    break;
                                }
                                eventInstance.state[9] = eventInstance.data[13] < 0 ? -1 : 1;
                                break;
                            case 3 :
                                if (flag == 0) {
                                    eventInstance.values = new Object[1];
                                    byte[] buf = new byte[in.readShort()];
                                    in.read(buf);
                                    eventInstance.values[0] = new String(buf);
                                }
                                break;
                            case 4 :
                                eventInstance.flags = new boolean[2];
                                if (flag == 0) {
                                    eventInstance.values = new Object[1];
                                    byte[] buf = new byte[in.readShort()];
                                    in.read(buf);
                                    eventInstance.values[0] = new String(buf);
                                }
                                break;
                        }
                    } catch (Throwable throwable) {
                    }
                }
            }
            for (int who = 0; who < entries.length; who++) {
                for (int i = 0; i < entries[who].length; i++) {
                    if (!entries[who][i].activate()) {
                        entries[who][i] = null;
                    }
                }
            }
        } catch (Throwable throwable) {
        }
        if (vars == null) {
            vars = new int[varCount];
        }
    }

    /**
     * Finishes a loaded record: binds the panel of a panel font, or checks
     * that the variable referenced by a condition exists.
     *
     * @return false if the record should be dropped
     */
    private boolean activate() {
        switch (this.type) {
            case 0 :
                if (this.data[0] == 1) {
                    Panel panel;
                    this.values[0] = panel = Event.getPanel(this.data[2]);
                    if (panel == null) {
                        return false;
                    }
                    if (this.values[1] != null) {
                        panel.glyphChars = (String)this.values[1];
                        panel.hasGlyphChars = true;
                    }
                    for (int i = 0; i < panel.paletteCount; i++) {
                        panel.buildPaletteCache(i, 0, -1, -1);
                    }
                    return true;
                }
                break;
            case 4 :
                if (Event.isNull(1, this.data[0])) {
                    return false;
                }
                break;
        }
        return true;
    }

    /** Selects a font record of category 0 and sets up the text-rendering state. */
    private static boolean prepare(int index) {
        if ((Event.loaded = Event.entries[0][index]) == null) {
            return false;
        }
        if (Event.loaded.data[0] == 1) {
            if (Event.loaded.values[0] == null) {
                return false;
            }
            return true;
        }
        Event.font = (DataRecord)ResourceCache.getEntry(ResourceCache.F, Event.loaded.data[2]);
        if (Event.font == null) {
            return false;
        }
        charSpacing = Event.loaded.data[3];
        lineSpacing = Event.loaded.data[4];
        lineHeight = Event.font.count;
        return true;
    }

    /**
     * Measures the widest line of the text; '|' starts a new line and the
     * characters 0 and 1 are skipped.  The text height is stored in
     * {@code textSize[1]}.
     *
     * @return pixel width; -1 on failure
     */
    protected static int measureText(int fontId, String s, int start, int count) {
        if (Event.loaded.data[0] == 1) {
            ((Panel)Event.loaded.values[0]).measureString(s);
            return Panel.textWidth;
        }
        if (Event.textSize == null) {
            Event.textSize = new int[2];
        }
        if (Event.lineWidths == null) {
            Event.lineWidths = new int[32];
        }
        if (!Event.prepare(fontId)) {
            return -1;
        }
        int line = 0;
        Event.textSize[0] = 0;
        Event.lineWidths[0] = 0;
        char[] chars = s.toCharArray();
        int end = start + count;
        for (int i = start; i < end; i++) {
            char ch = chars[i];
            int[] glyph = Event.font.rows[ch];
            if (ch == '|' && line < 32) {
                Event.lineWidths[line] -= Event.charSpacing;
                if (Event.lineWidths[line] > Event.textSize[0]) {
                    Event.textSize[0] = Event.lineWidths[line];
                }
                Event.lineWidths[++line] = 0;
            } else if (ch == '\u0000' || ch == '\u0001') {
                // swallow control code
            } else {
                if (ch == ' ') {
                    Event.lineWidths[line] -= Event.charSpacing;
                }
                if (glyph != null) {
                    Event.lineWidths[line] += glyph[2] + Event.charSpacing;
                }
            }
        }
        Event.lineWidths[line] -= Event.charSpacing;
        if (Event.lineWidths[line] > Event.textSize[0]) {
            Event.textSize[0] = Event.lineWidths[line];
        }
        Event.textSize[1] = (line + 1) * Event.lineHeight + line * Event.lineSpacing;
        return Event.textSize[0];
    }

    /** Word-wrap text and render to {@code g} starting at (cx,cy). */
    static void drawWrapped(Graphics g, int fontId, int palette, String text, int start, int count, int cx, int cy, int maxwidth, int anchor) {
        if (!Event.prepare(fontId)) {
            return;
        }
        if (Event.loaded.data[0] == 1) {
            Panel p = (Panel)Event.loaded.values[0];
            p.setPalette(palette);
            p.drawWrapped(g, text, p.wrapText(text, maxwidth), cx, cy, 0, 255, anchor);
            return;
        }
        if (count == 0) {
            return;
        }
        char[] wrapped = new char[count << 1];
        if (Event.lineWidths == null) {
            Event.lineWidths = new int[32];
        }
        int outLen = 0;
        int lineStart = 0;
        int lastSpace = 0;
        int wordWidth = 0;
        Event.lineWidths[0] = 0;
        char[] chars = text.toCharArray();
        int pos;
        for (pos = 0; pos < count; pos++) {
            char ch = chars[pos];
            int[] glyph = Event.font.rows[ch];
            if (ch == '|') {
                Event.lineWidths[0] = 0;
                wordWidth = 0;
            } else if (ch == '\u0001' || ch == '\u0000') {
                continue;
            } else if (glyph != null) {
                if (ch == ' ') {
                    lastSpace = pos;
                    Event.lineWidths[0] -= Event.charSpacing;
                    wordWidth = 0;
                } else {
                    wordWidth += glyph[2] + Event.charSpacing;
                }
                // break the line at the last space once the width is exceeded
                if (Event.lineWidths[0] + glyph[2] > maxwidth & lastSpace > lineStart) {
                    System.arraycopy(chars, lineStart, wrapped, outLen, lastSpace - lineStart);
                    outLen += lastSpace - lineStart;
                    lineStart = ++lastSpace;
                    wrapped[outLen++] = '|';
                    Event.lineWidths[0] = wordWidth;
                }
                Event.lineWidths[0] += glyph[2] + Event.charSpacing;
            }
        }
        if (pos > lineStart) {
            System.arraycopy(chars, lineStart, wrapped, outLen, pos - lineStart);
            outLen += pos - lineStart;
        }
        wrapped[outLen++] = '\u0000';
        Event.drawText(g, fontId, palette, new String(wrapped), 0, outLen, cx, cy, anchor);
    }

    /**
     * Render the first {@code count} characters onto {@code g} at (cx,cy)
     * with the given anchor flags.
     * <p>
     * Two rendering modes:
     * <ul>
     *   <li><b>Font mode</b> - uses the {@link #font} record and individual
     *       glyph rows; pipe '|' starts a new line, the characters 0x82 and
     *       0x83 are drawn 2 px lower.</li>
     *   <li><b>Panel mode</b> - delegates to {@link Panel#drawString}.</li>
     * </ul>
     * Glyphs not fully inside the clip rectangle are skipped.
     */
    public static void drawText(Graphics g, int fontId, int palette, String text, int start, int count, int cx, int cy, int anchor) {
        if (Event.isNull(0, fontId) || text.length() <= 0) {
            return;
        }
        if (!Event.prepare(fontId)) {
            return;
        }
        if (Event.loaded.data[0] == 1) {
            Panel p = (Panel)Event.loaded.values[0];
            p.setPalette(palette);
            p.drawString(g, text, cx, cy, anchor);
            return;
        }
        Image atlas = (Image)Event.loaded.values[palette];
        if (atlas == null) {
            return;
        }
        int[] clip = new int[4];
        clip[0] = g.getClipX();
        clip[1] = g.getClipY();
        clip[2] = g.getClipWidth();
        clip[3] = g.getClipHeight();
        try {
            Event.measureText(fontId, text, 0, count);
            int line = 0;
            if ((anchor & 32) != 0) {
                cy -= Event.textSize[1];
            } else if ((anchor & 2) != 0) {
                cy -= Event.textSize[1] >> 1;
            }
            int x0 = cx;
            boolean newLine = true;
            char[] chars = text.toCharArray();
            for (int i = 0; i < count; i++) {
                char ch = chars[i];
                int[] glyph = Event.font.rows[ch];
                if (newLine) {
                    cx = x0;
                    if ((anchor & 8) != 0) {
                        cx -= Event.lineWidths[line];
                    } else if ((anchor & 1) != 0) {
                        cx -= Event.lineWidths[line] >> 1;
                    }
                    newLine = false;
                }
                if (ch == '|' && line < 32) {
                    cy += Event.lineHeight + Event.lineSpacing;
                    ++line;
                    newLine = true;
                    continue;
                }
                if (ch == ' ') {
                    cx -= Event.charSpacing;
                }
                if (ch == '\u0082' || ch == '\u0083') {
                    cy += 2;
                }
                if (glyph != null) {
                    int clipLeft = g.getClipX();
                    int clipTop = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    if (clipLeft <= cx && clipTop <= cy && clipLeft + clipWidth >= cx + glyph[2] && clipTop + clipHeight >= cy + Event.lineHeight) {
                        try {
                            g.drawRegion(atlas, glyph[0], glyph[1], glyph[2], Event.lineHeight, 0, cx, cy, 0);
                        } catch (Throwable throwable) {
                        }
                    }
                    cx += glyph[2] + Event.charSpacing;
                }
                if (ch == '\u0082' || ch == '\u0083') {
                    cy -= 2;
                }
            }
        } catch (Exception exception) {
            // catch quietly
        }
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /** Compare a boolean against a comparator + string value. */
    private static boolean compareBool(boolean value, int op, String rhs) {
        boolean expected = rhs.toLowerCase().compareTo("true") == 0;
        switch (op) {
            case 2 :
                if (value == expected) {
                    return true;
                }
                return false;
            case 3 :
                if (value != expected) {
                    return true;
                }
                return false;
        }
        return false;
    }

    /** Compare an int against a comparator + string value. */
    private static boolean compareInt(int value, int op, String rhs) {
        int operand = GraphicsUtil.parseIntSafe(rhs);
        switch (op) {
            case 0 :
                if (value < operand) {
                    return true;
                }
                return false;
            case 1 :
                if (value <= operand) {
                    return true;
                }
                return false;
            case 2 :
                if (value == operand) {
                    return true;
                }
                return false;
            case 3 :
                if (value != operand) {
                    return true;
                }
                return false;
            case 4 :
                if (value >= operand) {
                    return true;
                }
                return false;
            case 5 :
                if (value > operand) {
                    return true;
                }
                return false;
        }
        return false;
    }

    /** Return the integer value of a variable record of category 1. */
    public static int getValue(int ix) {
        if (Event.select(1, ix)) {
            return valueOf(Event.current);
        }
        return 0;
    }

    private static int valueOf(Event event) {
        if (event != null) {
            switch (event.data[0]) {
                case 1 :
                    return Game.readSaveByte(event.data[1]);
                case 4 :
                    return Event.vars[event.data[1]];
            }
        }
        return 0;
    }

    /** Store a value into a plain variable record of category 1. */
    public static void setValue(int ix, int value) {
        if (!Event.select(1, ix)) {
            return;
        }
        switch (Event.current.data[0]) {
            case 4 :
                Event.vars[Event.current.data[1]] = value;
                break;
        }
    }

    /**
     * Return the string representation of a variable record of category 1:
     * an application property, a game variable or a plain variable;
     * "?" otherwise.
     */
    public static String getStringValue(int ix) {
        if (Event.select(1, ix)) {
            try {
                switch (Event.current.data[0]) {
                    case 0 :
                        return ((MIDlet)cMIDlet.instance).getAppProperty(UrlKeys.urlNames[Event.current.data[1]]);
                    case 1 :
                        return "" + Game.readSaveByte(Event.current.data[1]);
                    case 4 :
                        return "" + Event.vars[Event.current.data[1]];
                }
            } catch (Throwable throwable) {
                return "?";
            }
        } else {
            return "?";
        }
        return "?";
    }

    /** Increment all timers by {@code time}. */
    public static void advanceTimers(int time) {
        if (Event.tickers == null) {
            return;
        }
        for (int i = 0; i < Event.tickerCount; i++) {
            Event event = Event.tickers[i];
            event.state[0] += time;
        }
    }

    /** Return the current animation frame of an animation record of category 2. */
    public static int getFrame(int index) {
        try {
            return Event.entries[2][index].state[1];
        } catch (Throwable throwable) {
            return 0;
        }
    }

    /** Apply (or undo) the current offset of an animation record to {@code g}. */
    public static void applyOffset(Graphics g, int index, boolean apply) {
        if (Event.select(2, index)) {
            int x = Event.current.state[8];
            int y = Event.current.state[13];
            if (!apply) {
                x = -x;
                y = -y;
            }
            g.translate(x, y);
        }
    }

    /**
     * Advance all animation records of category 2 by {@code time}: frame
     * animation, blinking and movement on both axes.
     */
    public static void updateAnimations(int time) {
        if (Event.select(2, 0)) {
            Event[] set = Event.entries[2];
            for (int i = 0; i < set.length; i++) {
                int[] data = set[i].data;
                int[] state = set[i].state;
                if (data[0] != 0 && state[2] > 0) {
                    if (state[0] >= data[1]) {
                        state[1]++;
                        if (state[1] == state[2]) {
                            state[0] = 0;
                        } else if (state[1] > state[2]) {
                            state[1] = 0;
                            state[0] = 0;
                        }
                    } else {
                        state[0] += time;
                    }
                }
                if (data[2] != 0) {
                    state[3] += time;
                    if (state[3] >= data[3]) {
                        state[3] %= data[3];
                        if (state[14] == 0) {
                            state[14] = 1;
                        } else {
                            state[14] = 0;
                        }
                    }
                }
                if (data[4] != 0) {
                    Event.updateAxis(data, 4, state, 4);
                }
                if (data[10] != 0) {
                    Event.updateAxis(data, 10, state, 9);
                }
            }
        }
    }

    /** Per-axis movement step shared by updateAnimations.  The values after
     *  {@code ix} hold minimum, maximum, an unused slot, acceleration and a
     *  flag; positions are kept in 1/256 units and bounce between the limits. */
    private static void updateAxis(int[] data, int ix, int[] state, int stateIx) {
        ix++;
        int min = data[ix];
        ix++;
        int max = data[ix];
        ix++;
        ix++;
        int accel = data[ix];
        ix++;
        int wrap = data[ix];
        int stateDir = stateIx++;
        int stateOffset = stateIx++;
        int stateSpeed = stateIx++;
        int stateBounce = stateIx++;
        state[stateOffset] += state[stateSpeed];
        if (accel != 0) {
            if (wrap != 0 && state[stateDir] < 0) {
                accel = -accel;
            }
            state[stateSpeed] += accel;
            state[stateOffset] += accel / 2;
        }
        state[stateBounce] = 1;
        state[stateIx] = state[stateOffset] / 256;
        if (state[stateIx] < min) {
            state[stateIx] = min;
        } else if (state[stateIx] > max) {
            state[stateIx] = max;
        } else {
            state[stateBounce] = 0;
        }
        if (state[stateBounce] != 0) {
            state[stateDir] = -state[stateDir];
            if (wrap == 0) {
                state[stateSpeed] = -state[stateSpeed];
            }
        }
    }

    /** Run action {@code id} of category 3, dispatching to its children
     *  or handling its kind. */
    public static void execute(int id) {
        if (!Event.select(3, id)) {
            return;
        }
        short[] kids = Event.current.children;
        if (kids != null) {
            for (int i = 0; i < kids.length; i++) {
                Event.execute(kids[i]);
            }
            return;
        }
        int type = Event.current.data[0];
        int index = Event.current.data[1];
        switch (type) {
            case 10 :
                String s = (String)Event.current.values[0];
                if (s != null && s.length() > 0) {
                    Event.setValue(index, GraphicsUtil.parseIntSafe(s));
                }
                return;
        }
        if (Game.currentNode == null) {
            Game.instance.handleCommand(type, Event.current.data);
            return;
        }
        if (type == 1) {
            if (Game.pendingCommand == -1) {
                Game.pendingCommand = (short)id;
            }
            return;
        }
        WidgetNode node = Game.currentNode;
        boolean handled = false;
        switch (type) {
            case 6 :
                node.setEnabledFlag(0, index != 0, 0);
                handled = true;
                break;
            case 7 :
                // find the nearest node of kind 4 or 8 and move it
                while (node != null) {
                    if (node.kind != 4 && node.kind != 8) {
                        node = node.parent;
                        continue;
                    }
                    int dir = 1;
                    if (index == 0) {
                        dir = -1;
                    }
                    if (node.kind == 4) {
                        node.scroll(dir);
                    } else if (node.kind == 8) {
                        node.state[0] = dir;
                    }
                    handled = true;
                    break;
                }
                handled = true;
                break;
        }
        if (handled) {
            return;
        }
        Game.instance.handleCommand(type, Event.current.data);
    }

    /**
     * Mark the conditions referenced by {@code events}, and their children,
     * for evaluation by {@link #runMarked()}.
     * @param events rows whose first value is a condition index; null marks nothing.
     */
    public static void markReachable(int[][] events) {
        Event[] set = Event.entries[4];
        if (Event.markedCount == 0) {
            Event.order = null;
            for (short i = 0; i < set.length; i++) {
                boolean[] flags = set[i].flags;
                flags[0] = false;
                flags[1] = false;
            }
        }
        if (events == null) {
            return;
        }
        for (short i = 0; i < events.length; i++) {
            boolean match;
            Event event = set[events[i][0]];
            if (!Event.select(1, event.data[0])) {
                match = false;
            } else {
                switch (Event.current.data[0]) {
                    case 6 :
                        match = false;
                        break;
                    default :
                        match = true;
                }
            }
            boolean[] flags;
            if (!match || (flags = event.flags)[0]) continue;
            flags[0] = true;
            ++Event.markedCount;
            short[] kids = event.children;
            if (kids == null) continue;
            for (short j = 0; j < kids.length; j++) {
                if ((flags = set[kids[j]].flags)[0]) continue;
                flags[0] = true;
                ++Event.markedCount;
            }
        }
    }

    /**
     * Evaluate every marked condition, conditions without children first
     * and compound ones after.
     */
    public static void runMarked() {
        if (Event.isNull(4, 0)) {
            return;
        }
        Event[] set = Event.entries[4];
        if (Event.order == null) {
            short nextLeaf = 0;
            short nextCompound = (short)(Event.markedCount - 1);
            Event.order = new short[Event.markedCount];
            for (short i = 0; i < set.length; i++) {
                Event event = set[i];
                if (!event.flags[0]) continue;
                if (event.children == null) {
                    Event.order[nextLeaf++] = i;
                    continue;
                }
                Event.order[nextCompound--] = i;
            }
        }
        for (short i = 0; i < Event.markedCount; i++) {
            Event.evaluate(Event.order[i], false);
        }
    }

    /** Evaluate condition {@code id} of category 4 and store the result;
     *  with {@code useStored} set, a marked condition returns its stored result. */
    public static boolean evaluate(int id, boolean useStored) {
        if (!Event.select(4, id)) {
            return false;
        }
        if (useStored && Event.current.flags[0]) {
            return Event.current.flags[1];
        }
        boolean flag = false;
        Event event = Event.current;
        if (event.children == null) {
            int varIndex = event.data[0];
            int iAction = event.data[1];
            String s = (String)event.values[0];
            if (Event.select(1, varIndex)) {
                switch (Event.current.data[0]) {
                    case 1 :
                    case 4 :
                        flag = Event.compareInt(Event.valueOf(Event.current), iAction, s);
                        break;
                    case 2 :
                        switch (Event.current.data[1]) {
                            case 0 :
                                flag = Event.compareInt(Game.currentSetting, iAction, s);
                                break;
                            case 1 :
                                flag = Event.compareInt((Game.getEntryKind() < 0 ? 0 : Game.getCurrentValue()), iAction, s);
                                break;
                            case 2 :
                                flag = Event.compareInt(WidgetNode.finished ? 1 : 0, iAction, s);
                                break;
                            case 3 :
                                flag = Event.compareInt(Game.soundEnabled ? 1 : 0, iAction, s);
                                break;
                        }
                        break;
                    case 3 :
                        flag = Event.compareInt(Event.current.state[0], iAction, s);
                        break;
                    case 5 :
                        long mask = KeyCodes.bitFlags[Event.current.data[1]];
                        long keys = iAction == 0 ? Game.pressedKeys : Game.repeatedKeys;
                        if ((flag = (keys & mask) != 0)) {
                            Game.clearKeys(mask);
                        }
                        break;
                    case 6 :
                        if (Game.isPointerType(iAction) && Game.currentNode.contains(Game.getPointerX(), Game.getPointerY())) {
                            Game.releasePointer();
                            flag = true;
                        }
                        break;
                }
            }
        } else if (event.children.length > 0) {
            flag = true;
            for (short i = 0; i < event.children.length; i++) {
                flag = flag && Event.evaluate(event.children[i], true);
            }
        }
        event.flags[1] = flag;
        return flag;
    }

    /** Return the raw parameter array of record {@code tag} of category 5. */
    public static int[] getData(int tag) {
        try {
            return Event.entries[5][tag].data;
        } catch (Throwable throwable) {
            return null;
        }
    }

    /** Return the panel resource referenced by record {@code index} of category 6. */
    public static Panel getPanel(int index) {
        if (!Event.select(6, index)) {
            return null;
        }
        return (Panel)ResourceCache.getEntry(ResourceCache.SPR, Event.current.data[0]);
    }
}
