// Tests of the rules the game's Sprite and Animation rest on: text measure and wrap, animation timing and end.
package DITW;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class SpriteTextAnimationTest {
	/** A font record: glyph frame 0 (one 6x10 module), animation 0 of two frames lasting 2 and 1 ticks. */
	private static Sprite font() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		int[] bytes = {1, 1, 1, 0, /* module */ 0, 6, 10, 0, /* frames */ 1, 0, 1, 0, 0, 0, 0, 0, 0, 0,
			/* animations */ 1, 0, 2, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0,
			/* palettes */ 1, 1, 0, 0, 0, 0xFF, /* font: charSpacing, lineSpacing, spaceWidth */ 1, 2, 3};
		for (int i = 0; i < bytes.length; i++) {
			o.write(bytes[i]);
		}
		Sprite s = new Sprite();
		s.load(o.toByteArray(), 0);
		s.charMap = new byte[256];
		for (int c = 0; c < 256; c++) {
			s.charMap[c] = (byte)(c >= 'a' && c <= 'z' ? 0 : 0xFF);
		}
		return s;
	}

	private static void assertLines(short[] r, int[] expected) {
		assertEquals(expected.length / 2, r[0]);
		for (int i = 1; i < expected.length; i++) {
			assertEquals("entry " + i, expected[i], r[i]);
		}
	}

	@Test
	public void measuresTheWidestLineWithoutTouchingTheWrapResult() {
		Sprite s = font();
		s.wrapText("ab", 100);
		s.measureString("ab\nabc \u0001\u0002");
		// 3 glyphs of 6 + 1 spacing, and a space of 3; the control code takes no width
		assertEquals(24, Sprite.textWidth);
		assertEquals(10, Sprite.lineHeight);
		assertEquals(1, Sprite.lineBreaks[0]);
	}

	@Test
	public void wrapsAtSpacesNewlinesAndHardBreaksLongWords() {
		Sprite s = font();
		// "ab cd" is 7 + 7 + 3 + 7 + 7 = 31 px
		assertLines(s.wrapText("ab cd ef", 31), new int[] {0, 5, 6, 8});
		assertLines(s.wrapText("ab cd ef", 30), new int[] {0, 2, 3, 5, 6, 8});
		assertLines(s.wrapText("ab\n\ncd", 100), new int[] {0, 2, 3, 3, 4, 6});
		assertLines(s.wrapText("\u0001\u0001abcd", 28), new int[] {0, 6});
		assertLines(s.wrapText("abcdefghij", 30), new int[] {0, 4, 4, 8, 8, 10});
		assertLines(s.wrapText("abcdefgh", new int[] {14, 100}), new int[] {0, 2, 2, 8});
	}

	@Test
	public void anAnimationEndsAfterItsTicksAndItsDelay() {
		Sprite s = font();
		Animation a = new Animation(s, 10, 20, null);
		a.delay = 2;
		for (int i = 0; i < 4; i++) {
			a.update();
		}
		assertFalse(a.isFinished());
		a.update();
		assertTrue(a.isFinished());
		assertEquals(0, a.state);
		a.setFrame(1);
		a.update();
		assertTrue(a.isFinished());
	}

	@Test
	public void aMovingFrameArrivesThenHolds() {
		Animation a = new Animation(5, new int[] {30, 40, 0, 4, 2}, font(), 10, 20);
		for (int i = 0; i < 4; i++) {
			a.update();
		}
		assertEquals(30 << 8, a.x);
		assertEquals(40 << 8, a.y);
		a.update();
		assertFalse(a.isFinished());
		a.update();
		assertTrue(a.isFinished());
	}
}
