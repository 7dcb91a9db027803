package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Nokia's extension: f = getDirectGraphics.
 */
public class DirectUtils {

	public static DirectGraphics f(Graphics g) {
		return new DirectGraphics(g);
	}
}
