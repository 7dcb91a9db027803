package javax.microedition.lcdui;

/**
 * A displayable shown as Android views. getType gives getScreenType unless a subclass overrides it.
 */
public abstract class Screen extends Displayable {

	public Screen(String title) {
		setTitle(title);
	}

	public int getScreenType() {
		return FORM;
	}

	@Override
	public int getType() {
		return getScreenType();
	}

	/** Called on the UI thread when the screen is hidden. */
	@Override
	protected void hideNotify() {
		// Both hooks do nothing here. TextBox overrides them to close the soft keyboard and clear
		// editor focus.
		hideKeyboard();
		removeFocus();
	}

	protected void hideKeyboard() {
	}

	protected void removeFocus() {
	}
}
