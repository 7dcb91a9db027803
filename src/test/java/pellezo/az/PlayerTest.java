package pellezo.az;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The game's music: a MIDI track started, looped and stopped as GameAssets plays it. */
@RunWith(MidpTestRunner.class)
public class PlayerTest {

	private MediaPlayer android;
	private ShadowMediaPlayer media;

	@Test
	public void trackLoopsAtItsVolumeUntilStoppedAndClosed() throws Exception {
		// Every data source gets default media info, whatever its bytes; the stream below holds
		// only a MIDI header tag.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// Keeps the Android player the MIDP player creates, and its shadow, for the assertions.
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> {
			android = player;
			media = shadow;
		});
		Player player = Manager.createPlayer(new ByteArrayInputStream("MThd".getBytes()), "audio/midi");
		player.realize();
		player.prefetch();
		// -1 loops without end, so the Android player must be looping.
		player.setLoopCount(-1);
		((VolumeControl) player.getControl("VolumeControl")).setLevel(48);
		player.start();
		assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
		assertTrue(android.isLooping());
		// Level 48 of 0..100 arrives as 0.48.
		assertEquals(.48f, media.getLeftVolume(), 0);
		player.stop();
		// Stopping returns to PREFETCHED and only pauses the Android player.
		assertEquals(Player.PREFETCHED, player.getState());
		assertEquals(ShadowMediaPlayer.State.PAUSED, media.getState());
		player.close();
		assertEquals(ShadowMediaPlayer.State.END, media.getState());
		// A closed player must refuse with MediaException; if start returns normally, the test
		// fails below.
		try {
			player.start();
		} catch (MediaException e) {
			return;
		}
		throw new AssertionError("a closed player started");
	}
}
