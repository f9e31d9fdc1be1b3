package DITW;

import jukebox.GraphicsUtil;
import jukebox.Panel;

/**
 * The game's sprite and bitmap font: a jukebox.Panel (same record layout) plus the game's
 * character map, palette loading and line spacing.
 */
public class Sprite extends Panel {
	/** Char code -> glyph frame, shared by all fonts; 0xFF = no glyph. Null: code - 32. */
	public byte[] charMap;

	/** Loads the record spr, then takes its palettes from the record pal. */
	public void loadPalettes(byte[] spr, int sOff, byte[] pal, int pOff, int n) {
		load(spr, sOff);
		Sprite source = new Sprite();
		source.load(pal, pOff);
		paletteCount = source.paletteCount;
		paletteSize = source.paletteSize;
		colours = source.colours;
	}

	/** Sets palette dst to palette src (wrapped) of the record pal, adding palettes up to dst. */
	public void loadPalette(byte[] spr, int sOff, byte[] pal, int pOff, int dst, int unused, int src, int n) {
		Sprite source = new Sprite();
		source.load(pal, pOff);
		if (dst >= paletteCount) {
			int[] grown = new int[(dst + 1) * paletteSize];
			System.arraycopy(colours, 0, grown, 0, colours.length);
			colours = grown;
			paletteCount = dst + 1;
		}
		int from = GraphicsUtil.mod(src, source.paletteCount) * source.paletteSize;
		System.arraycopy(source.colours, from, colours, dst * paletteSize, Math.min(paletteSize, source.paletteSize));
	}

	/** Rectangles and glyphs are drawn directly: there is no palette cache to free. */
	public void freePaletteCache(int pal) {
	}

	/** Rectangles and glyphs are drawn directly: there is no raw pixel data to drop. */
	public void freeRawData() {
	}

	/** Nothing is held outside the Java heap. */
	public void free() {
	}

	public int getPalette() {
		return palette;
	}

	public int getLineSpacing() {
		return lineSpacing;
	}

	public void setLineSpacing(int spacing) {
		lineSpacing = spacing;
	}

	protected int glyphFrame(char c) {
		if (charMap == null) {
			return super.glyphFrame(c);
		}
		int frame = charMap[c & 0xFF] & 0xFF;
		return frame == 0xFF ? -1 : frame;
	}
}
