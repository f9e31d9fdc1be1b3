package DITW;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * An actor: a Sprite animation, number or frame shown at a position for a number of ticks.
 * Positions are in 1/256 pixel; constructors take pixels.
 */
public class Animation {
	private static Random random = new Random();

	public int x;
	public int y;
	/** Paint order, set by GameCanvas.insertActor. */
	public int layer;
	/** Ticks to wait before starting; nothing is drawn meanwhile. */
	public int delay;
	public int flags;
	/** Counted by GameCanvas.markActive. */
	public boolean active;
	/** 0 = finished (GameCanvas.removeDeadActors drops it); 1 = playing. */
	public int state;

	private Sprite sprite;
	/** 1 animation, 2 rising number, 4 number moving to a target, 5 frame moving to a target. */
	private int type;
	private int[] params;
	private int palette;
	private int anim;
	/** Ticks played, and ticks until the end. */
	private int elapsed;
	private int duration;
	/** Movement from (startX, startY) to (targetX, targetY) over moveTicks ticks; 0 = none. */
	private int startX;
	private int startY;
	private int targetX;
	private int targetY;
	private int moveTicks;
	/** Particles: offsets in 1/256 pixel, two per copy drawn. */
	private int[] offsets;

	/** Plays animation 0 of s once, or the one chosen by setAnimation. params is unused. */
	public Animation(Sprite s, int x, int y, int[] params) {
		this(1, new int[] {0}, s, x, y);
	}

	/**
	 * An effect of the given type, in the sprite's current palette:
	 * 1 {anim [, palette [, tx, ty]]} plays anim once (moving to (tx, ty) meanwhile);
	 * 2 {value, unused, isText} shows the number value (isText 1: game string value) rising for 20 ticks;
	 * 4 {value, unused, ticks, tx, ty} moves the number value to (tx, ty) in ticks;
	 * 5 {tx, ty, frame, ticks, hold} moves frame to (tx, ty) in ticks, then shows it hold ticks more.
	 */
	public Animation(int type, int[] p, Sprite s, int x, int y) {
		this.type = type;
		params = p;
		sprite = s;
		this.x = startX = targetX = x << 8;
		this.y = startY = targetY = y << 8;
		state = 1;
		if (s != null) {
			palette = s.getPalette();
		}
		if (type == 1) {
			if (p.length > 1) {
				palette = p[1];
			}
			setAnimation(p[0]);
			if (p.length > 3) {
				targetX = p[2] << 8;
				targetY = p[3] << 8;
				moveTicks = duration;
			}
		} else if (type == 2) {
			targetY -= 20 << 8;
			moveTicks = duration = 20;
		} else if (type == 4) {
			targetX = p[3] << 8;
			targetY = p[4] << 8;
			moveTicks = duration = p[2];
		} else if (type == 5) {
			targetX = p[0] << 8;
			targetY = p[1] << 8;
			moveTicks = p[3];
			duration = p[3] + Math.max(p[4], 0);
		}
	}

	/** count copies of animation anim of s at random offsets within spread (1/256 px; -1: 16 px). */
	public Animation(int mode, int count, Sprite s, int anim, int x, int y, int spread) {
		this(1, new int[] {anim}, s, x, y);
		if (spread == -1) {
			spread = 16 << 8;
		}
		offsets = new int[count * 2];
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = random.nextInt() % (spread + 1);
		}
	}

	/** Restarts with animation a, from its first frame. */
	public void setAnimation(int a) {
		anim = a;
		elapsed = 0;
		state = 1;
		duration = ticksBefore(Integer.MAX_VALUE);
	}

	/** Jumps to animation frame aframe and plays on from there. */
	public void setFrame(int aframe) {
		elapsed = ticksBefore(aframe);
		state = 1;
	}

	/** Positions are read straight from x and y: nothing to recompute. */
	public void refresh() {
	}

	public boolean isFinished() {
		return state == 0;
	}

	/** One tick: counts the delay down, then plays and moves; state 0 once duration ticks have run. */
	public void update() {
		if (state == 0) {
			return;
		}
		if (delay > 0) {
			delay--;
			return;
		}
		elapsed++;
		if (moveTicks > 0) {
			int k = Math.min(elapsed, moveTicks);
			x = startX + (targetX - startX) * k / moveTicks;
			y = startY + (targetY - startY) * k / moveTicks;
		}
		if (elapsed >= duration) {
			state = 0;
		}
	}

	public void paint(Graphics g) {
		if (state == 0 || delay > 0 || sprite == null) {
			return;
		}
		int px = x >> 8;
		int py = y >> 8;
		int old = sprite.getPalette();
		sprite.setPalette(palette);
		if (type == 1) {
			int n = sprite.frameCount(anim);
			int aframe = 0;
			for (int t = elapsed; aframe < n && t >= sprite.frameTicks(anim, aframe); aframe++) {
				t -= sprite.frameTicks(anim, aframe);
			}
			if (offsets == null) {
				sprite.drawAnimationFrame(g, anim, aframe, px, py, 0, 0, 0);
			} else {
				for (int i = 0; i < offsets.length; i += 2) {
					sprite.drawAnimationFrame(g, anim, aframe, px + (offsets[i] >> 8), py + (offsets[i + 1] >> 8), 0, 0, 0);
				}
			}
		} else if (type == 4 || type == 2) {
			sprite.drawString(g, type == 2 && params[2] == 1 ? GameCanvas.getString(params[0]) : String.valueOf(params[0]), px, py,
					Graphics.HCENTER | Graphics.VCENTER);
		} else if (type == 5) {
			sprite.drawFrame(g, params[2], px, py, 0, 0, 0);
		}
		sprite.setPalette(old);
	}

	/** Ticks of the animation frames before aframe. */
	private int ticksBefore(int aframe) {
		int n = sprite == null ? 0 : Math.min(aframe, sprite.frameCount(anim));
		int sum = 0;
		for (int i = 0; i < n; i++) {
			sum += sprite.frameTicks(anim, i);
		}
		return sum;
	}
}
