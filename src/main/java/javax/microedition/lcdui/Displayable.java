/*
 * Base type for every screen: it keeps an ordered command list, a command listener, a title, a
 * ticker, a cached size and a visibility flag. onShow and onHide register or unregister the
 * commands with CommandRegistry on every call. They call showNotify or hideNotify only when
 * visibility actually flips. Adding or removing a command while shown posts a hide followed by a
 * show, so registrations and any views built in onShow follow the new list.
 */
package javax.microedition.lcdui;

import android.util.Log;

import java.util.ArrayList;

import org.briviro.core.ApplicationManager;
import org.briviro.core.CommandRegistry;
import org.briviro.core.DeviceManager;
import org.briviro.core.ScreenManager;

public abstract class Displayable implements ScreenManager.Page {

	public static final int CANVAS = 0;

	public static final int GAMECANVAS = 1;

	public static final int FORM = 2;

	public static final int LIST = 3;

	public static final int TEXTBOX = 4;

	public static final int ALERT = 5;

	//**********************************************//

	protected Display display = null;
	private boolean isVisible;
	private CommandListener commandListener = null;
	private String title;
	private Ticker ticker;
	/**
	 * -1 means not read yet. The first getWidth or getHeight loads both values from the device,
	 * and they are cached after that.
	 */
	private int width = -1, height = -1;

	public boolean locked = false;

	/**********************************************/
	private ArrayList<Command> commands = new ArrayList<Command>();

	Displayable() {
	}

	public void addCommand(final Command commd) {
		Log.d("Displayable", commd.getLabel() + " has added.");
		final int priority = commd.getPriority();
		boolean isAdded = false;
		// Inserts before the first command whose priority is equal or greater, so equal priorities
		// put the newcomer first: adding 3 to priorities [1,3] gives [1,new 3,3], and adding 5
		// appends.
		for (int i = 0; i < commands.size(); i++) {
			if (priority <= commands.get(i).getPriority()) {
				commands.add(i, commd);
				refresh();
				isAdded = true;
				break;
			}
		}
		if (!isAdded) {
			commands.add(commd);
			refresh();
		}
	}

	private void refresh() {
		// Runs only while shown, and on the handler, so that onHide and onShow execute in order
		// with other queued UI work.
		if (isVisible) {
			ApplicationManager.getHandler().post(new Runnable() {
				@Override
				public void run() {
					onHide();
					onShow();
				}
			});
		}
	}

	public void removeCommand(Command cmd) {
		// Refreshes even when the command was not in the list.
		commands.remove(cmd);
		refresh();
	}

	public void setCommandListener(CommandListener l) {
		commandListener = l;
	}

	public void setTicker(Ticker ticker) {
		this.ticker = ticker;
	}

	@Override
	public boolean isPopup() {
		return false;
	}

	@Override
	public void onShow() {
		// Commands are registered on every call, even when already visible; the notify runs only
		// on the change from hidden to shown.
		for (Command c : commands) {
			CommandRegistry.register(c);
		}
		if (!isVisible) {
			try {
				showNotify();
				Log.d(Displayable.class.getSimpleName(), getClass()
						.getSimpleName() + " shownotify called.");
			} catch (Exception e) {
				Log.w(Displayable.class.getSimpleName(), e);
			}
			isVisible = true;
		}
	}

	@Override
	public void onHide() {
		for (Command c : commands) {
			CommandRegistry.unregister(c);
		}
		if (isVisible) {
			try {
				hideNotify();
				Log.d(Displayable.class.getSimpleName(), getClass()
						.getSimpleName() + " hidenotify called.");
			} catch (Exception e) {
				Log.w(Displayable.class.getSimpleName(), e);
			}
			isVisible = false;
		}
	}

	//**********************************************//
	protected void hideNotify() {

	}

	protected void showNotify() {

	}

	protected void keyPressed(int keyCode) {

	}

	protected void keyReleased(int keyCode) {

	}

	protected void keyRepeated(int keyCode) {

	}

	protected void pointerPressed(int x, int y) {

	}

	protected void pointerReleased(int x, int y) {

	}

	protected void pointerDragged(int x, int y) {

	}

	protected void pointerMoved(int x, int y) {

	}

	//**********************************************//
	public abstract int getType();

	public boolean isShown() {
		return isVisible;
	}

	/**
	 * getWidth and getHeight return the cached values, and later device size changes are not
	 * reflected.
	 */
	public int getHeight() {
		if (height == -1) {
			updateSize();
		}
		return height;
	}

	public String getTitle() {
		return title;
	}

	public int getWidth() {
		if (width == -1) {
			updateSize();
		}
		return width;
	}

	private void updateSize() {
		width = DeviceManager.device.getWidth();
		height = DeviceManager.device.getHeight();
	}

	public ArrayList<Command> getCommands() {
		return commands;
	}

	public Ticker getTicker() {
		return ticker;
	}

	public CommandListener getCommandListener() {
		return commandListener;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
