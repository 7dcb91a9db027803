package javax.microedition.lcdui;

/**
 * The elements that a ChoiceItem shows, one of which is selected.
 */
public interface Choice {

	int size();

	String getString(int index);

	/**
	 * index runs from 0 to size() - 1.
	 */
	void setSelectedIndex(int index, boolean selected);
}
