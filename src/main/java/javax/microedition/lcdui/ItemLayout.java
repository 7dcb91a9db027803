package javax.microedition.lcdui;

/**
 * Only stored by CommandItem: nothing lays items out by it.
 */
public class ItemLayout {
}
