package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Creates players; the content type is left to Android's MediaPlayer (MIDI among others).
 */
public class Manager {

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reads the whole stream into memory until read returns -1; the stream is not closed here.
		for (int n; (n = stream.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return new Player(out.toByteArray());
	}
}
