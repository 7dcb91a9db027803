package com.calrero.display;

/**
 * Only stored by its screen: nothing shows it.
 */
public class Ticker {
}
