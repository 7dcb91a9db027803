package com.game.platform.ui;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * MIDP font on Android's default typeface. Face, style and size take the MIDP values
 * (STYLE_BOLD 1, STYLE_ITALIC 2; SIZE_SMALL 8, SIZE_MEDIUM 0, SIZE_LARGE 16).
 */
public class DeviceFont {

	private static Typeface typeface;

	private final Paint paint = new Paint();

	private DeviceFont(int style, int size) {
		// & 3 keeps only the bold and italic bits, which Typeface uses with the same values.
		paint.setTypeface(Typeface.create(typeface, style & 3));
		// Small maps to 16 px, large to 24, and any other size to 20.
		paint.setTextSize(size == 8 ? 16 : size == 16 ? 24 : 20);
	}

	public static void initialize() {
		typeface = Typeface.DEFAULT;
	}

	/**
	 * face is not used.
	 */
	public static DeviceFont getFont(int face, int style, int size) {
		return new DeviceFont(style, size);
	}

	/** Sets this font's typeface and size on a graphics paint. */
	public void apply(Paint target) {
		target.setTypeface(paint.getTypeface());
		target.setTextSize(paint.getTextSize());
	}

	public int getHeight() {
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// ascent is negative, so ascent -19 and descent 5 give a height of 24.
		return fm.descent - fm.ascent;
	}

	public int charWidth(char c) {
		return (int) Math.ceil(paint.measureText(String.valueOf(c)));
	}

	public int substringWidth(String str, int offset, int len) {
		return (int) Math.ceil(paint.measureText(str, offset, offset + len));
	}
}
