package javax.microedition.lcdui;

import android.view.View;

/**
 * Part of a Form. Its view is built and used on the UI thread.
 */
public abstract class Item {

	private String label;
	/** Set by the Form that holds the item. */
	Displayable owner;

	public Item(String label) {
		this.label = label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public Displayable getOwner() {
		return owner;
	}

	/**
	 * The listener of the owner's screen, or null when the item is in no Form.
	 */
	public CommandListener getCommandListener() {
		return owner == null ? null : owner.getCommandListener();
	}

	public void setCommand(Command command) {
	}

	public abstract View getView();

	protected void hideKeyboard() {
	}

	protected void removeFocus() {
	}

	void showNotify() {
	}

	/**
	 * Form calls this on the handler for each item when the form hides. Subclasses hook in by
	 * overriding hideKeyboard and removeFocus.
	 */
	void hideNotify() {
		hideKeyboard();
		removeFocus();
	}
}
