package javax.microedition.lcdui;

/**
 * Only stored by its screen: nothing shows it.
 */
public class Ticker {
}
