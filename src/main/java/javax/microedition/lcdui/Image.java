package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

/**
 * MIDP image over an Android bitmap.
 */
public class Image {

	final Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** Reads a PNG resource; a missing or unreadable one throws IOException. */
	public static Image createImage(String name) throws IOException {
		InputStream in = MIDPHelper.getResourceAsStream(Image.class, name);
		if (in == null) {
			throw new IOException(name);
		}
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null) {
				throw new IOException(name);
			}
			return new Image(bitmap);
		} finally {
			// The stream is closed on success and on every throw after it was opened.
			in.close();
		}
	}

	/** Data that is no image throws IllegalArgumentException. */
	public static Image createImage(byte[] data, int offset, int length) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
		if (bitmap == null) {
			throw new IllegalArgumentException();
		}
		return new Image(bitmap);
	}

	/** Without processAlpha the pixels are opaque. */
	public static Image createRGBImage(int[] rgb, int w, int h, boolean processAlpha) {
		if (!processAlpha) {
			// The array is cloned so the caller's values stay unchanged; 0x00123456 becomes
			// 0xFF123456.
			rgb = rgb.clone();
			for (int i = 0; i < rgb.length; i++) {
				rgb[i] |= 0xFF000000;
			}
		}
		// rgb must hold at least w * h values.
		return new Image(Bitmap.createBitmap(rgb, w, h, Bitmap.Config.ARGB_8888));
	}

	/** A mutable image, white as MIDP creates it. */
	public static Image createImage(int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFFFFFFFF);
		return new Image(bitmap);
	}

	public Graphics getGraphics() {
		// Each call returns a new Graphics that starts black and unclipped. No two share colour or
		// clip.
		return new Graphics(bitmap);
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	public void getRGB(int[] rgb, int offset, int scanlength, int x, int y, int w, int h) {
		bitmap.getPixels(rgb, offset, scanlength, x, y, w, h);
	}
}
