package javax.microedition.lcdui;

import android.view.View;
import android.widget.TextView;

import org.briviro.core.ApplicationManager;

/**
 * Shown by Display.setCurrent as a dialog over the current screen, never as the current screen.
 */
public class Alert extends Screen {

	/** 4: an OK command. */
	public static final Command DISMISS_COMMAND = new Command("", 4, 0);

	private String text;
	/** -2 keeps the dialog up; zero or below uses the default timeout. */
	private int timeout;

	public Alert(String title, String text) {
		super(title);
		this.text = text;
	}

	public String getString() {
		return text;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * In milliseconds; used when the timeout is zero or below, as it is on a new alert.
	 */
	public int getDefaultTimeout() {
		return 2000;
	}

	@Override
	public View getView() {
		// A new view is built on every call.
		TextView view = new TextView(ApplicationManager.getActivity());
		view.setText(text);
		return view;
	}

	@Override
	public int getScreenType() {
		return ALERT;
	}
}
