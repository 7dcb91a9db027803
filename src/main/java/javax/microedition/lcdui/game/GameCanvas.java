package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Canvas;

/**
 * MIDP game canvas: it latches key states from the display's press and release events.
 */
public abstract class GameCanvas extends Canvas {

	public static final int UP_PRESSED = 1 << UP;

	public static final int DOWN_PRESSED = 1 << DOWN;

	public static final int LEFT_PRESSED = 1 << LEFT;

	public static final int RIGHT_PRESSED = 1 << RIGHT;

	public static final int FIRE_PRESSED = 1 << FIRE;

	private int held, latched;

	/** event 0 is a press, 1 a release. A press stays latched until the next getKeyStates. */
	public void updateKeyState(int event, int keyCode) {
		// Shift binds before &, so this is (1 << action) & ~1. Action 0, a key with no game
		// action, gives bit 1, which is cleared, so it sets nothing.
		int bit = 1 << getGameAction(keyCode) & ~1;
		if (event == 0) {
			held |= bit;
			latched |= bit;
		} else {
			held &= ~bit;
		}
	}

	public int getKeyStates() {
		int states = held | latched;
		latched = 0;
		return states;
	}

	@Override
	public int getType() {
		return GAMECANVAS;
	}
}
