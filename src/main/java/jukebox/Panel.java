package jukebox;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite and bitmap font read from one sprite record (the layout shared with the game's
 * Sprite): modules, frames, animations, palettes and an optional font block. Draws frames,
 * animation frames and text with control codes (1 + b: palette b, 0xFF restores; 2 + b: skipped).
 */
public class Panel {
    /** Result of the last wrapText: [0] line count n, line i from [2i] (line 0 from 0) to [2i+1]. */
    public static short[] lineBreaks = new short[130];
    /** Width in pixels of the text last measured or drawn with drawString. */
    public static int textWidth;
    /** Height of one text line of the font last measured, wrapped or drawn. */
    public static int lineHeight;
    private static int[] rect = new int[4];

    public Settings settings;
    /** The font's character map: the n-th character of glyphChars is glyph frame n, when hasGlyphChars is set. */
    public String glyphChars;
    public boolean hasGlyphChars;
    public int paletteCount;
    /** Per frame: module, dx, dy, flags for each of its modules. */
    public int[][] frames;
    /** Height of each module; [0] is the height of a text line. */
    public byte[] glyphHeights;
    protected byte[] moduleKinds;
    protected byte[] moduleWidths;
    protected byte[] moduleColours;
    /** Per animation: frame, ticks, dx, dy, flags for each of its animation frames. */
    protected int[][] animations;
    /** paletteCount x paletteSize colours, 0xAARRGGBB. */
    protected int[] colours;
    protected int paletteSize;
    protected int palette;
    protected int charSpacing;
    protected int lineSpacing;
    protected int spaceWidth;

    /** Reads one sprite record starting at data[offset]. */
    public void load(byte[] data, int offset) {
        boolean font = (data[offset + 1] & 1) != 0;
        int count = GraphicsUtil.readLittleEndianInt(data, offset + 2, 2);
        offset += 4;
        this.moduleKinds = new byte[count];
        this.moduleWidths = new byte[count];
        this.glyphHeights = new byte[count];
        this.moduleColours = new byte[count];
        for (int i = 0; i < count; i++, offset += 4) {
            this.moduleKinds[i] = data[offset];
            this.moduleWidths[i] = data[offset + 1];
            this.glyphHeights[i] = data[offset + 2];
            this.moduleColours[i] = data[offset + 3];
        }
        this.frames = new int[GraphicsUtil.readLittleEndianInt(data, offset, 2)][];
        offset += 2;
        for (int i = 0; i < this.frames.length; i++) {
            int[] frame = this.frames[i] = new int[(data[offset++] & 0xFF) * 4];
            for (int j = 0; j < frame.length; j += 4, offset += 7) {
                frame[j] = GraphicsUtil.readLittleEndianInt(data, offset, 2);
                frame[j + 1] = (short)GraphicsUtil.readLittleEndianInt(data, offset + 2, 2);
                frame[j + 2] = (short)GraphicsUtil.readLittleEndianInt(data, offset + 4, 2);
                frame[j + 3] = data[offset + 6] & 0xFF;
            }
        }
        this.animations = new int[GraphicsUtil.readLittleEndianInt(data, offset, 2)][];
        offset += 2;
        for (int i = 0; i < this.animations.length; i++) {
            int[] anim = this.animations[i] = new int[(data[offset++] & 0xFF) * 5];
            for (int j = 0; j < anim.length; j += 5, offset += 8) {
                anim[j] = GraphicsUtil.readLittleEndianInt(data, offset, 2);
                anim[j + 1] = data[offset + 2] & 0xFF;
                anim[j + 2] = (short)GraphicsUtil.readLittleEndianInt(data, offset + 3, 2);
                anim[j + 3] = (short)GraphicsUtil.readLittleEndianInt(data, offset + 5, 2);
                anim[j + 4] = data[offset + 7] & 0xFF;
            }
        }
        this.paletteCount = data[offset] & 0xFF;
        this.paletteSize = data[offset + 1] & 0xFF;
        offset += 2;
        this.colours = new int[this.paletteCount * this.paletteSize];
        for (int i = 0; i < this.colours.length; i++, offset += 4) {
            this.colours[i] = GraphicsUtil.readLittleEndianInt(data, offset, 4);
        }
        if (font) {
            this.charSpacing = data[offset] & 0xFF;
            this.lineSpacing = data[offset + 1] & 0xFF;
            this.spaceWidth = data[offset + 2] & 0xFF;
        }
    }

    /**
     * Prepares palette pal for modules firstModule..lastModule. Modules are rectangles and
     * glyphs drawn directly, so there is nothing to cache.
     */
    public void buildPaletteCache(int pal, int firstModule, int lastModule, int copyPal) {
    }

    /** Chooses the palette of every draw; an index out of range wraps modulo paletteCount. */
    public void setPalette(int pal) {
        this.palette = pal;
    }

    /** Draws every module of frame at (x + dx, y + dy); a frame out of range draws nothing. */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        if (frame < 0 || frame >= this.frames.length) {
            return;
        }
        int[] f = this.frames[frame];
        int base = GraphicsUtil.mod(this.palette, this.paletteCount) * this.paletteSize;
        for (int j = 0; j < f.length; j += 4) {
            int m = f[j];
            if (m >= this.moduleKinds.length) {
                continue;
            }
            int kind = this.moduleKinds[m];
            int w = this.moduleWidths[m] & 0xFF;
            int h = this.glyphHeights[m] & 0xFF;
            int mx = x + f[j + 1];
            int my = y + f[j + 2];
            g.setColor(this.colours[base + (kind == 3 ? 0 : this.moduleColours[m] & 0xFF)]);
            if (kind == 0) {
                g.fillRect(mx, my, w, h);
            } else if (kind == 1) {
                g.drawRect(mx, my, w - 1, h - 1);
            } else if (kind == 3) {
                g.drawChar((char)(this.moduleColours[m] & 0xFF), mx, my, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Number of animation frames of anim; 0 for an animation out of range. */
    public int frameCount(int anim) {
        return anim < 0 || anim >= this.animations.length ? 0 : this.animations[anim].length / 5;
    }

    /** Ticks that animation frame aframe of anim lasts (aframe wraps); 0 for an empty animation. */
    public int frameTicks(int anim, int aframe) {
        int n = frameCount(anim);
        return n == 0 ? 0 : this.animations[anim][GraphicsUtil.mod(aframe, n) * 5 + 1];
    }

    /** Draws animation frame aframe (wrapped modulo the animation length) of anim. */
    public void drawAnimationFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
        int n = frameCount(anim);
        if (n == 0) {
            return;
        }
        int[] a = this.animations[anim];
        int k = GraphicsUtil.mod(aframe, n) * 5;
        drawFrame(g, a[k], x + a[k + 2], y + a[k + 3], flags, hx, hy);
    }

    /** Draws anim with its frame chosen by the clock (one tick per 55 ms launcher frame). */
    public void drawAnimation(Graphics g, int anim, int x, int y, int flags) {
        int n = frameCount(anim);
        int total = 0;
        for (int i = 0; i < n; i++) {
            total += frameTicks(anim, i);
        }
        if (total == 0) {
            return;
        }
        int t = (int)(System.currentTimeMillis() / 55 % total);
        int i = 0;
        while (t >= frameTicks(anim, i)) {
            t -= frameTicks(anim, i++);
        }
        drawAnimationFrame(g, anim, i, x, y, flags, 0, 0);
    }

    /**
     * out = {left, top, right, bottom} of frame drawn at (x, y), in 1/256 pixel: the union of
     * its module rectangles. A frame out of range or without modules gives an empty box at (x, y).
     */
    public void getFrameBounds(int[] out, int frame, int x, int y, int flags, int hx, int hy) {
        int l = Integer.MAX_VALUE, t = Integer.MAX_VALUE, r = Integer.MIN_VALUE, b = Integer.MIN_VALUE;
        int[] f = frame < 0 || frame >= this.frames.length ? new int[0] : this.frames[frame];
        for (int j = 0; j < f.length; j += 4) {
            int m = f[j];
            if (m < this.moduleKinds.length) {
                l = Math.min(l, f[j + 1]);
                t = Math.min(t, f[j + 2]);
                r = Math.max(r, f[j + 1] + (this.moduleWidths[m] & 0xFF));
                b = Math.max(b, f[j + 2] + (this.glyphHeights[m] & 0xFF));
            }
        }
        if (l > r) {
            l = r = t = b = 0;
        }
        out[0] = x + l << 8;
        out[1] = y + t << 8;
        out[2] = x + r << 8;
        out[3] = y + b << 8;
    }

    /** out = {left, top, right, bottom} in pixels of animation frame aframe of anim drawn at (x, y). */
    public void getAnimationOffset(int[] out, int anim, int aframe, int x, int y) {
        int n = frameCount(anim);
        int frame = -1;
        if (n > 0) {
            int[] a = this.animations[anim];
            int k = GraphicsUtil.mod(aframe, n) * 5;
            frame = a[k];
            x += a[k + 2];
            y += a[k + 3];
        }
        getFrameBounds(out, frame, x, y, 0, 0, 0);
        for (int i = 0; i < 4; i++) {
            out[i] >>= 8;
        }
    }

    /** Glyph frame of character c, or -1 when the font has none. */
    protected int glyphFrame(char c) {
        return this.hasGlyphChars ? this.glyphChars.indexOf(c) : c - 32;
    }

    /**
     * Draws (or, when g is null, only measures) s[from, to) from (x, y) and returns the x after
     * it. Control code 1 + b sets the palette to b (0xFF: back to startPalette); 2 + b is skipped.
     */
    private int drawChars(Graphics g, String s, int from, int to, int x, int y, int startPalette) {
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            if (c == 1 || c == 2) {
                if (++i < to && c == 1 && g != null) {
                    int b = s.charAt(i) & 0xFF;
                    this.palette = b == 0xFF ? startPalette : b;
                }
                continue;
            }
            int frame = glyphFrame(c);
            if (frame < 0 || frame >= this.frames.length) {
                x += this.spaceWidth;
                continue;
            }
            if (g != null) {
                drawFrame(g, frame, x, y, 0, 0, 0);
            }
            getFrameBounds(rect, frame, 0, 0, 0, 0, 0);
            x += (rect[2] - rect[0] >> 8) + this.charSpacing;
        }
        return x;
    }

    /**
     * Number of sep-separated segments of s[from, to); the separator positions go into out as
     * far as it reaches.
     */
    public static int splitLines(String s, int from, int to, char sep, int[] out) {
        int n = 1;
        for (int i = from; i < to; i++) {
            if (s.charAt(i) == sep) {
                if (out != null && n - 1 < out.length) {
                    out[n - 1] = i;
                }
                n++;
            }
        }
        return n;
    }

    /** Sets textWidth to the width of the widest line of s (lines end at '\n') and lineHeight. */
    public int measureString(String s) {
        drawString(null, s, 0, 0, 0);
        return textWidth;
    }

    /**
     * Draws s, a new line at each '\n'. HCENTER and RIGHT align each line, VCENTER and BOTTOM the
     * whole block. Sets textWidth and lineHeight; with g null it only measures.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        lineHeight = this.glyphHeights[0] & 0xFF;
        int lines = splitLines(s, 0, s.length(), '\n', null);
        y = blockTop(y, lines, anchor);
        int startPalette = this.palette;
        textWidth = 0;
        for (int start = 0; start <= s.length(); y += lineHeight + this.lineSpacing) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            int w = drawChars(null, s, start, end, 0, 0, 0);
            textWidth = Math.max(textWidth, w);
            if (g != null) {
                drawChars(g, s, start, end, alignX(x, w, anchor), y, startPalette);
            }
            start = end + 1;
        }
        this.palette = startPalette;
    }

    /** Top of a block of lines lines anchored at y: VCENTER and BOTTOM move it up. */
    private int blockTop(int y, int lines, int anchor) {
        int height = lines * lineHeight + (lines - 1) * this.lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - height / 2;
        }
        return (anchor & Graphics.BOTTOM) != 0 ? y - height : y;
    }

    private static int alignX(int x, int w, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - w / 2;
        }
        return (anchor & Graphics.RIGHT) != 0 ? x - w : x;
    }

    /** wrapText with one width for every line. */
    public short[] wrapText(String s, int width) {
        return wrapText(s, new int[] {width});
    }

    /**
     * Word-wraps s into lineBreaks and returns it: line i is at most widths[i] pixels wide (the
     * last width serves the lines past the array). Breaks at the last space that fits, hard-breaks
     * a word that does not fit, and at each '\n'. Control codes take no width. Sets lineHeight.
     */
    public short[] wrapText(String s, int[] widths) {
        short[] r = lineBreaks;
        lineHeight = this.glyphHeights[0] & 0xFF;
        int len = s.length();
        int n = 0;
        for (int start = 0; start < len && 2 * n + 1 < r.length; n++) {
            int max = widths[Math.min(n, widths.length - 1)];
            int end = len;
            int next = len;
            int space = -1;
            int w = 0;
            for (int i = start; i < len; i++) {
                char c = s.charAt(i);
                if (c == '\n') {
                    end = i;
                    next = i + 1;
                    break;
                }
                if (c == 1 || c == 2) {
                    i++;
                    continue;
                }
                if (c == ' ') {
                    space = i;
                }
                w = drawChars(null, s, i, i + 1, w, 0, 0);
                if (w > max && i > start) {
                    end = space > start ? space : i;
                    next = space > start ? space + 1 : i;
                    break;
                }
            }
            if (n > 0) {
                r[2 * n] = (short)start;
            }
            r[2 * n + 1] = (short)end;
            start = next;
        }
        r[0] = (short)n;
        return r;
    }

    /** drawWrapped without a character limit. */
    public void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int firstLine, int lineCount, int anchor) {
        drawWrapped(g, s, lines, x, y, firstLine, lineCount, anchor, s.length());
    }

    /**
     * Draws lines firstLine .. firstLine + lineCount - 1 of a wrapText result (lineCount -1 or
     * past the end: the rest), each lineHeight + line spacing below the last, anchored as in
     * drawString. Only characters whose index in s is below charLimit are drawn.
     */
    public void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int charLimit) {
        lineHeight = this.glyphHeights[0] & 0xFF;
        if (lineCount < 0 || firstLine + lineCount > lines[0]) {
            lineCount = lines[0] - firstLine;
        }
        y = blockTop(y, lineCount, anchor);
        int startPalette = this.palette;
        for (int i = firstLine; i < firstLine + lineCount; i++, y += lineHeight + this.lineSpacing) {
            int start = i == 0 ? 0 : lines[2 * i];
            int end = lines[2 * i + 1];
            int w = drawChars(null, s, start, end, 0, 0, 0);
            drawChars(g, s, start, Math.min(end, charLimit), alignX(x, w, anchor), y, startPalette);
        }
        this.palette = startPalette;
    }
}
