package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.game.platform.ui.DeviceFont;

/**
 * MIDP graphics over an Android canvas.
 */
public class Graphics {

	/**
	 * Anchor bits. With neither HCENTER nor RIGHT, x is the left edge. With neither VCENTER nor
	 * BOTTOM, y is the top.
	 */
	public static final int HCENTER = 1;

	public static final int VCENTER = 2;

	public static final int RIGHT = 8;

	public static final int BOTTOM = 32;

	public static final int BASELINE = 64;

	private final android.graphics.Canvas canvas;
	private final Paint paint = new Paint();
	private final int width, height;

	public Graphics(Bitmap bitmap) {
		canvas = new android.graphics.Canvas(bitmap);
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		// Without smoothing, shapes and scaled bitmaps keep hard pixel edges.
		paint.setAntiAlias(false);
		paint.setFilterBitmap(false);
		// This makes the save count 2, so the restoreToCount(1) in setClip always drops back to
		// the unclipped state.
		canvas.save();
		setColor(0);
	}

	/** Clears the clip back to the whole surface, as each canvas render starts. */
	void reset() {
		setClip(0, 0, width, height);
	}

	public void setColor(int rgb) {
		// Alpha is forced opaque, so 0x123456 draws as 0xFF123456.
		paint.setColor(0xFF000000 | rgb);
	}

	/** MIDP replaces the clip rather than intersecting it. */
	public void setClip(int x, int y, int w, int h) {
		canvas.restoreToCount(1);
		canvas.save();
		canvas.clipRect(x, y, x + w, y + h);
	}

	public void fillRect(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + w, y + h, paint);
	}

	/** Both end points are drawn, so equal points plot one pixel. */
	public void drawLine(int x1, int y1, int x2, int y2) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(0);
		// The .5 offsets put the one-pixel line on pixel centres.
		canvas.drawLine(x1 + .5f, y1 + .5f, x2 + .5f, y2 + .5f, paint);
		canvas.drawPoint(x2 + .5f, y2 + .5f, paint);
	}

	/** An outline covering w+1 by h+1 pixels; MIDP angles turn counter-clockwise. */
	public void drawArc(int x, int y, int w, int h, int start, int arc) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(0);
		// Android angles run clockwise, hence the negation. Start 0 and arc 90 sweep from 3
		// o'clock up to 12 o'clock.
		canvas.drawArc(new RectF(x + .5f, y + .5f, x + w + .5f, y + h + .5f), -start, -arc, false, paint);
	}

	public void fillArc(int x, int y, int w, int h, int start, int arc) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawArc(new RectF(x, y, x + w, y + h), -start, -arc, true, paint);
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, anchor);
	}

	/**
	 * Transforms 0 (none), 1 (vertical flip), 2 (mirror) and 3 (both, a half turn),
	 * the ones that keep the region's width and height.
	 */
	public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		// HCENTER wins over RIGHT. With HCENTER, w 10 and x 50, the region starts at 45.
		x -= (anchor & HCENTER) != 0 ? w / 2 : (anchor & RIGHT) != 0 ? w : 0;
		y -= (anchor & VCENTER) != 0 ? h / 2 : (anchor & BOTTOM) != 0 ? h : 0;
		canvas.save();
		// Scaling by -1 about the region's centre flips it in place.
		canvas.scale((transform & 2) != 0 ? -1 : 1, (transform & 1) != 0 ? -1 : 1, x + w / 2f, y + h / 2f);
		canvas.drawBitmap(img.bitmap, new Rect(sx, sy, sx + w, sy + h), new Rect(x, y, x + w, y + h), paint);
		canvas.restore();
	}

	/** TOP, BASELINE or BOTTOM against the font's ascent and descent. */
	public void drawString(String str, int x, int y, int anchor) {
		paint.setStyle(Paint.Style.FILL);
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		int w = (int) Math.ceil(paint.measureText(str));
		x -= (anchor & HCENTER) != 0 ? w / 2 : (anchor & RIGHT) != 0 ? w : 0;
		// Android's ascent is negative. For the top, an ascent of -12 moves the baseline from y 0
		// down to 12.
		y -= (anchor & BOTTOM) != 0 ? fm.descent : (anchor & BASELINE) != 0 ? 0 : fm.ascent;
		canvas.drawText(str, x, y, paint);
	}

	public void setFont(DeviceFont font) {
		font.apply(paint);
	}

	/**
	 * Row r is read from offset + r * scanlength, so a scanlength of 0 repeats one row on
	 * every line. Without processAlpha the pixels are opaque.
	 */
	public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int w, int h, boolean processAlpha) {
		int[] pixels = new int[w * h];
		for (int r = 0; r < h; r++) {
			// rgb must hold offset + (h - 1) * scanlength + w values, or the copy throws.
			System.arraycopy(rgb, offset + r * scanlength, pixels, r * w, w);
		}
		// Anchor 0 makes x and y the top-left corner.
		drawImage(Image.createRGBImage(pixels, w, h, processAlpha), x, y, 0);
	}
}
