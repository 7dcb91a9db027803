package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nokia's direct graphics over a MIDP graphics: drawImage with a flip manipulation.
 */
public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 8192;

	public static final int FLIP_VERTICAL = 16384;

	private final Graphics g;

	/**
	 * Made only through DirectUtils in this package.
	 */
	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/**
	 * The whole image is flipped in place at (x,y) and cut by the clip: FLIP_HORIZONTAL is the
	 * MIDP mirror (2), FLIP_VERTICAL the vertical flip (1), both the half turn (3).
	 */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		// Other manipulation bits are ignored. Both flips, 8192 | 16384 = 24576, give 2 | 1 = 3.
		int transform = ((manipulation & FLIP_HORIZONTAL) != 0 ? 2 : 0) | ((manipulation & FLIP_VERTICAL) != 0 ? 1 : 0);
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
