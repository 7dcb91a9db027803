/*
 * Maps the MIDP display calls onto the Android screen and message layers through a single instance
 * that is registered as a message callback. The static current displayable receives input and
 * canvas paints. Pointer and key events reach it only while the app is active, and most of them
 * are held back just after a switch. A canvas paints at once when no paint is running. Otherwise
 * the paint is posted as a message that handleMessage serves later. handleMessage also finishes
 * canvas switches and runs the runnables passed to callSerially.
 */
package javax.microedition.lcdui;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import javax.microedition.lcdui.game.GameCanvas;

import javax.microedition.midlet.MIDlet;

import org.briviro.core.ApplicationManager;
import org.briviro.core.AppState;
import org.briviro.core.DeviceManager;
import org.briviro.core.MessageManager;
import org.briviro.core.ScreenManager;
import org.briviro.plugin.device.MIDPDevice;

public final class Display implements MessageManager.Callback {

	/** The id of the color to query for the background color. */
	public static final int COLOR_BACKGROUND = 0;
	
	/** The id of the color to query for the foreground color. */
	public static final int COLOR_FOREGROUND = 1;
	
	/** The id of the color to query for the highlighted background color. */
	public static final int COLOR_HIGHLIGHTED_BACKGROUND = 2;
	
	/** The id of the color to query for the highlighted foreground color. */
	public static final int COLOR_HIGHLIGHTED_FOREGROUND = 3;
	
	/** The id of the color to query for the border color. */
	public static final int COLOR_BORDER = 4;
	
	/** The id of the color to query for the highlighted border color. */
	public static final int COLOR_HIGHLIGHTED_BORDER = 5;
    
	/**
	 * Tag used for log output.
	 */
	public static final String LOG_TAG = "Display";

	/** 
	 * This identifies a List element.
	 */
	public static final int LIST_ELEMENT = 1;


	/** 
	 * This identifies a ChoiceGroup element.
	 */
	public static final int CHOICE_GROUP_ELEMENT = 2;


	/** 
	 * This identifies an Alert element.
	 */
	public static final int ALERT = 3;

	/**
	 * The fast canvas path in setCurrent assigns this directly, and handleMessage assigns it when
	 * a 23041 message carries a displayable.
	 */
	private static Displayable current = null;
	private static MIDlet midlet;
	/**
	 * Set when a set-current message is handled. Until a press clears it, releases, drags and
	 * repeats are dropped, so a gesture begun on the previous screen does not finish on the new
	 * one.
	 */
	private boolean switching;
	/**
	 * False while a paint renders and flushes. It is volatile because serviceRepaints polls it
	 * from other threads.
	 */
	private volatile boolean ready = true;
	/**
	 * Counts repaints deferred while a paint was busy. With 0 one is scheduled and the count
	 * becomes 1, with 1 another is scheduled and it becomes 2, and with 2 nothing more is queued
	 * until a direct paint resets it.
	 */
	private static volatile int repaintRetries;
	// 44035: call-serially message
	private Message serialMessage = MessageManager.obtainMessage(
			44035, null, 0, -13295);

	public static final Display instance = new Display();

	private Display() {
		MessageManager.register(this);
	}

	/**
	 * A null midlet keeps the one stored earlier.
	 */
	public static Display getInstance(MIDlet midlet) {
		if (midlet != null) {
			Display.midlet = midlet;
		}
		return instance;
	}

	//============================================================//

	private final void showAlert(final Alert alert) {
		final int time = alert.getTimeout();
		// Without commands or a listener, the alert's own view is shown in a dialog. Otherwise a
		// message dialog with a single button passes DISMISS_COMMAND to the alert's listener.
		if (alert.getCommands().isEmpty() || alert.getCommandListener() == null) {
			ScreenManager.showViewDialog(alert.getTitle(), null, alert.getView(), false, null);
		} else {
			ScreenManager.showMessageDialog(alert.getTitle(), alert.getString(), "关闭",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							alert.getCommandListener().commandAction(Alert.DISMISS_COMMAND, alert);
						}
					});
		}
		// -2: the alert is not dismissed automatically
		if (time != -2) {
			// A timeout of zero or less, other than -2, uses the alert's default, so 0 gives the
			// default.
			ScreenManager.dismissDialogLater(time <= 0 ? alert.getDefaultTimeout() : time);
		}
	}

	private final void paint(Canvas canvas) {
		// ready stays false through the render and the flush, so repaint requests in that window
		// are deferred. An exception from render is logged and the screen is still flushed.
		ready = false;
		try {
			canvas.render(getDevice().getGraphics());
		} catch (Exception e) {
			Log.w(LOG_TAG, "Exception in paint!" + e);
			e.printStackTrace();
		}
		flushScreen();
		ready = true;
	}

	/**
	 * handleMessage paints whatever canvas is current when this message arrives.
	 */
	private final void scheduleRepaint(Canvas canvas) {
		// 44287: repaint-later message
		MessageManager.sendEmptyMessage(44287);
	}

	private final void postSerially(Runnable runnable) {
		serialMessage.obj = runnable;
		// A message already in the queue is not sent twice; it runs the runnable that was stored
		// last.
		if (!MessageManager.isQueued(serialMessage)) {
			MessageManager.sendMessage(serialMessage);
		}
	}

	private static final MIDPDevice getDevice() {
		return DeviceManager.device;
	}

	private final boolean isActive() {
		return AppState.isActive();
	}

	private final boolean isCanvasReady() {
		return current != null && (current.getType() == Displayable.CANVAS || current.getType() == Displayable.GAMECANVAS);
	}

	// ---Handle pointers events---//

	public final synchronized void pointerPressed(int x, int y) {
		if (switching) {
			switching = false;
		}
		// The press clears switching first, so the release and drags that follow reach the new
		// displayable.
		if (current != null && isActive()) {
			try {
				current.pointerPressed(x, y);
			} catch (Exception e) {
				Log.w(LOG_TAG, e);
			}
		}
	}

	public final synchronized void pointerReleased(int x, int y) {
		if (!switching && current != null && isActive()) {
			try {
				current.pointerReleased(x, y);
			} catch (Exception e) {
				Log.w(LOG_TAG, e);
			}
		}
	}

	public final synchronized void pointerDragged(int x, int y) {
		if (!switching && current != null && isActive()) {
			try {
				current.pointerDragged(x, y);
			} catch (Exception e) {
				Log.w(LOG_TAG, e);
			}
		}
	}

	/**
	 * Unlike the other pointer events, this is forwarded whatever the switching and active state.
	 */
	public void pointerMoved(int x, int y) {
		if (current != null) {
			current.pointerMoved(x, y);
		}
	}

	// ---other methods---//

	/**
	 * 设置显示一个警告对话框
	 */
	public void setCurrentAlert(final Alert alert, Displayable next) {
		setCurrent(next);
		showAlert(alert);
	}

	public void dispatchCommand(Command cmd) {
		// Without a command listener the command does nothing.
		if (current != null && current.getCommandListener() != null) {
			current.getCommandListener().commandAction(cmd, current);
		}
	}

	public void setCurrent(Displayable next) {
		// Re-showing the current displayable or passing null does nothing.
		if (next == current || next == null) {
			return;
		}
		// alert is always a special case...
		if (next.getType()==Displayable.ALERT) {
			showAlert((Alert)next);
			return;
		}
		if (current!=null && current.getType()==Displayable.ALERT) {
			ScreenManager.dismissDialog();
		}
		if (current != null && current.isShown()) {
			current.display = null;
		}
		// Canvas to canvas skips showPage: the old canvas is hidden, the page is swapped, and the
		// 23041 message makes handleMessage set switching and request a repaint.
		if (current != null && (current.getType() == Displayable.CANVAS || 
				current.getType() == Displayable.GAMECANVAS)) {
			if(next.getType() == Displayable.CANVAS || next.getType() == Displayable.GAMECANVAS) {
				current.onHide();
				next.display = Display.instance;
				ScreenManager.swapPage(next);
				current = next;
				current.onShow();
				// 23041: set-current message
				MessageManager.sendMessage(23041, next);
				Log.d(LOG_TAG, "Fast switch canvas end.");
				return;
			}
		}
		
		// current is not assigned on this path.
		ScreenManager.showPage(next);
	}

	/**
	 * This is a shortcut of
	 * <code>setCurrent( item.getOwner() )</code>.
	 */
	public void setCurrentItem(Item item) {
		setCurrent(item.getOwner());
	}

	public void callSerially(Runnable runnable) {
		postSerially(runnable);
	}

	// ===========================================================//

	@Override
	public boolean handleMessage(Message msg) {
		// Repaints only while a canvas is current. If a paint is still running, the retry count
		// drops by one and this message is not sent again.
		if ((msg.what == 44287
				|| msg.what == 40965)
				&& isCanvasReady()) {
			if (ready) {
				Log.d(LOG_TAG, "Repaint later now.");
				paint((Canvas) current);
			} else {
				if (repaintRetries > 0) {
					repaintRetries--;
				}
				Log.d(LOG_TAG, "Still not ready for repaint. Try later for "
						+ repaintRetries);
			}
		} else if (msg.what == 23041) {
			if (msg.obj != null && msg.obj instanceof Displayable) {
				current = (Displayable) msg.obj;
				current.display = this;
				switching = true;
				// Only a plain CANVAS is repainted here, not a GAMECANVAS.
				if(current.getType() == Displayable.CANVAS) {
					requestRepaint((Canvas) current);
				}
			}
		} else if (msg.what == 44035) {
			Log.d(LOG_TAG, "MIDP_DISPLAY_CALL_SERIALLY");
			// The runnable runs on the thread that handles the message; only this message is
			// reported as handled.
			if (msg.obj != null) {
				((Runnable) msg.obj).run();
			}
			return true;
		}
		return false;
	}

	// ===========================================================//
	// ---Handle keys events---//
	public final void keyReleased(int keyCode) {
		if (!switching && current != null && isActive()) {
			// GameCanvas gets key state 1 on release and 0 on press before its own key callback
			// runs.
			if (current.getType() == Displayable.GAMECANVAS) {
				((GameCanvas) current).updateKeyState(1, keyCode);
			}
			current.keyReleased(keyCode);
		}
	}

	public final void keyRepeated(int keyCode) {
		if (!switching && current != null && isActive()) {
			current.keyRepeated(keyCode);
		}
	}

	// ---------------------other key things---------------------//

	public boolean isKeyMapped(int gameAction) {
		// Always false, whatever game action is given.
		return false;
	}

	public int getBestImageWidth(int imageType) {
		// Both image sizes fall back to 15 when the device property is absent, whatever the image
		// type.
		return DeviceManager.device.getIntProperty("BestImageWidth", 15);
	}

	public int getBestImageHeight(int imageType) {
		return DeviceManager.device.getIntProperty("BestImageHeight", 15);
	}

	public final boolean vibrate(int duration) {
		ApplicationManager.vibrate(duration);
		return true;
	}

	public final void requestRepaint(Canvas canvas) {
		// Only the canvas that is current is painted; all other requests are dropped.
		if (!isCanvasReady() || canvas != current) {
			Log.d(LOG_TAG, "Not a valid canvas. Skip repaint.");
			return;
		}
		if (ready) {
			repaintRetries = 0;
			paint(canvas);
		} else if (repaintRetries <= 1) {
			scheduleRepaint(canvas);
			repaintRetries++;
		}
	}

	/**
	 * Returns once the canvas's queued repaint and a paint in progress have ended, or at once on the
	 * UI thread, which paints them, and while the canvas is not shown.
	 */
	public final void serviceRepaints(Canvas canvas) {
		// Never waits on the main looper, which has to paint, and stops as soon as the canvas is
		// no longer current or the app goes inactive.
		while (canvas == current && isActive() && Looper.myLooper() != Looper.getMainLooper()
				&& (!ready || MessageManager.hasMessages(44287))) {
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public final void yieldCpu() {
		Thread.yield();
	}

	public int getColor(int color) {
		switch (color) {
		case COLOR_BACKGROUND:
		case COLOR_HIGHLIGHTED_FOREGROUND:
		case COLOR_HIGHLIGHTED_BORDER: {
			// Background, highlighted foreground and highlighted border are white; every other id,
			// including unknown ones, gives 0.
			return 0xFFFFFF;
		}
		}
		return 0;
	}

	public int getAlphaLevelCount() {
		return DeviceManager.device.getIntProperty("alphaLevelCount", 255);
	}

	public int getColorCount() {
		return DeviceManager.device.getIntProperty("colorCount", 65535);
	}

	public Displayable getCurrent() {
		return current;
	}

	public boolean isColor() {
		return DeviceManager.device.getBooleanProperty("isColor", true);
	}

	public final void flushScreen() {
		getDevice().flushGraphics();
	}

	public final void keyPressed(int keyCode) {
		if (switching) {
			switching = false;
		}
		if (current != null && isActive()) {
			// Soft key 1 fires the first command and soft key 2 the second when there are two or
			// more. Because addCommand sorts by priority, the first command has the lowest
			// priority value. The key is still passed to keyPressed afterwards.
			if (!current.getCommands().isEmpty()) {
				if (keyCode == DeviceManager.device.getSoftKeyCode(1)) {
					dispatchCommand(current.getCommands().get(0));
				} else if (current.getCommands().size() > 1
						&& keyCode == DeviceManager.device
								.getSoftKeyCode(2)) {
					dispatchCommand(current.getCommands().get(1));
				}
			}
			if (current.getType() == Displayable.GAMECANVAS) {
				((GameCanvas) current).updateKeyState(0, keyCode);
			}
			current.keyPressed(keyCode);
		}
	}

	public int toInt(boolean bool) {
		return bool ? 1 : 0;
	}

	public final void paintCurrent(Graphics g) {
		// Renders into the given graphics without flushing the screen.
		if (!isCanvasReady()) {
			return;
		}
		((Canvas) current).render(g);
	}

}
