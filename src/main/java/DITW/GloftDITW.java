package DITW;

import jukebox.GameEngine;
import jukebox.cMIDlet;

/**
 * The game's entry class, made by name by cMIDlet.loadGame. It borrows the launcher's MIDlet and
 * shows the game canvas.
 */
public class GloftDITW implements GameEngine {
	static cMIDlet midlet;
	static GloftDITW instance;

	public void begin() {
		midlet = cMIDlet.instance;
		instance = this;
		new GameCanvas().show();
	}
}
