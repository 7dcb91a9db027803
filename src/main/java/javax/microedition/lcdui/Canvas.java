package javax.microedition.lcdui;

import android.view.View;

import org.briviro.core.DeviceManager;

/**
 * A screen the MIDlet paints itself. It draws into the device's off-screen graphics, which the
 * display then flushes to the virtual device's screen view.
 */
public abstract class Canvas extends Displayable {

	/**
	 * The game action values are the MIDP ones.
	 */
	public static final int UP = 1;

	public static final int DOWN = 6;

	public static final int LEFT = 2;

	public static final int RIGHT = 5;

	public static final int FIRE = 8;

	public Canvas() {
	}

	protected abstract void paint(Graphics g);

	/** Called by the display: the clip is reset to the whole screen before paint. */
	public void render(Graphics g) {
		g.reset();
		paint(g);
	}

	public void repaint() {
		Display.instance.requestRepaint(this);
	}

	/** repaint paints at once when the display is ready, and else queues; this waits for the queued one. */
	public void serviceRepaints() {
		Display.instance.serviceRepaints(this);
	}

	/** The arrow codes -1..-5 (up, down, left, right, fire) and the keys 2, 8, 4, 6, 5. */
	public int getGameAction(int keyCode) {
		switch (keyCode) {
		// '2' is the character code of the digit key, not the number 2.
		case -1: case '2': return UP;
		case -2: case '8': return DOWN;
		case -3: case '4': return LEFT;
		case -4: case '6': return RIGHT;
		case -5: case '5': return FIRE;
		}
		// Any other key has no game action.
		return 0;
	}

	@Override
	public View getView() {
		// Every canvas returns the same shared screen widget.
		return DeviceManager.virtualDevice.getScreenWidget();
	}

	@Override
	public int getType() {
		return CANVAS;
	}
}
