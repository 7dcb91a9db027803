package javax.microedition.enhance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.briviro.core.ApplicationManager;

/**
 * The MIDlet's resources, served from the app's assets.
 */
public class MIDPHelper {

	/**
	 * The path is absolute ("/s/n.hy" is the asset "s/n.hy"); a missing resource gives null. The
	 * whole resource is read first, so one read of n bytes returns all n, as the game's loaders
	 * expect.
	 */
	public static InputStream getResourceAsStream(Class<?> c, String name) {
		try {
			// substring(1) drops the leading '/'. An empty name throws
			// StringIndexOutOfBoundsException, which is not caught here.
			InputStream in = ApplicationManager.getActivity().getAssets().open(name.substring(1));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads until the end of the stream, where read returns -1.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return new ByteArrayInputStream(out.toByteArray());
		} catch (IOException e) {
			return null;
		}
	}
}
