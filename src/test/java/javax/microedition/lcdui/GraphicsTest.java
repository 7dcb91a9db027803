package javax.microedition.lcdui;

import static org.junit.Assert.assertArrayEquals;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import pellezo.az.MidpTestRunner;

/** Where the MIDP draw calls the game makes put their pixels. */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {

	/**
	 * These are opaque ARGB colours; W is also what untouched pixels read.
	 */
	private static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, W = 0xFFFFFFFF;

	/**
	 * The image is 4 by 2 pixels, so row returns the four pixels of one row.
	 */
	private final Image screen = Image.createImage(4, 2);
	private final Graphics g = screen.getGraphics();

	private int[] row(int y) {
		int[] px = new int[4];
		screen.getRGB(px, 0, 4, 0, y, 4, 1);
		return px;
	}

	@Test
	public void regionIsMirroredAndAnchoredAtItsBottomRight() {
		// the region G,B of R,G,B, mirrored, its bottom right corner at (3,2), so it covers (1,1) and (2,1)
		g.drawRegion(Image.createRGBImage(new int[] {R, G, B}, 3, 1, true), 1, 0, 2, 1, 2, 3, 2, Graphics.BOTTOM | Graphics.RIGHT);
		assertArrayEquals(new int[] {W, W, W, W}, row(0));
		assertArrayEquals(new int[] {W, B, G, W}, row(1));
	}

	@Test
	public void flippedImageIsCutByTheClip() {
		// Painter's way to draw the flipped cell 0 of R,G,B: the whole flipped image, clipped
		g.setClip(2, 0, 1, 1);
		DirectUtils.getDirectGraphics(g).drawImage(Image.createRGBImage(new int[] {R, G, B}, 3, 1, true), 0, 0, 0, DirectGraphics.FLIP_HORIZONTAL);
		// Flipped at (0,0), R,G,B reads B,G,R; the one-pixel clip at x 2 keeps only R.
		assertArrayEquals(new int[] {W, W, R, W}, row(0));
	}

	@Test
	public void rgbWithScanZeroRepeatsItsRowOpaque() {
		// Scan length 0 makes both rows read the same two pixels. With alpha off they are drawn
		// opaque, so 0x00123456 reads back as 0xFF123456.
		g.drawRGB(new int[] {0x00123456, 0x00654321}, 0, 0, 1, 0, 2, 2, false);
		assertArrayEquals(new int[] {W, 0xFF123456, 0xFF654321, W}, row(1));
	}

	@Test
	public void lineWithEqualEndsPlotsOnePixel() {
		// The colour is given as RGB without alpha and reads back as opaque R.
		g.setColor(0xFF0000);
		g.drawLine(1, 1, 1, 1);
		assertArrayEquals(new int[] {W, W, W, W}, row(0));
		assertArrayEquals(new int[] {W, R, W, W}, row(1));
	}
}
