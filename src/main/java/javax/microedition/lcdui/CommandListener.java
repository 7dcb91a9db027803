package javax.microedition.lcdui;

public interface CommandListener {

	void commandAction(Command c, Displayable d);

	/**
	 * An item's command reaches the listener of the screen that holds the item.
	 */
	default void commandAction(Command c, Item item) {
		// The owner screen is passed in place of the item itself.
		commandAction(c, item.getOwner());
	}
}
