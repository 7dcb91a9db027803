/*
 * Checks that an image path is read from the app's assets under a running activity, and that a
 * missing resource yields a null stream.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.enhance.MIDPHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import pellezo.az.AppActivity;
import pellezo.az.MidpTestRunner;

/** The game's resources, read from the app's assets. */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest {

	@Test
	public void imageIsReadFromAssetsAndAMissingResourceIsNull() throws Exception {
		ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
		// The asset at this path must decode to a 30 by 32 image.
		Image logo = Image.createImage("/l/g.png");
		assertEquals(30, logo.getWidth());
		assertEquals(32, logo.getHeight());
		assertNull(MIDPHelper.getResourceAsStream(Image.class, "/l/none.png"));
		app.pause().stop().destroy();
	}
}
