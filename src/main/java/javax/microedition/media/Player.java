/*
 * Plays a whole media file held in a byte array through one MediaPlayer, which reads it through an
 * in-memory data source. The state climbs from UNREALIZED to REALIZED, PREFETCHED and STARTED, and
 * each step calls the one before it, so start alone realizes and prepares. stop goes back to
 * PREFETCHED, and close ends in CLOSED, after which realize, prefetch, start and stop throw
 * MediaException.
 */
package javax.microedition.media;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import javax.microedition.media.control.VolumeControl;

/**
 * A MIDP player over Android's MediaPlayer, playing from memory.
 */
public class Player {

	public static final int CLOSED = 0;

	public static final int UNREALIZED = 100;

	public static final int REALIZED = 200;

	public static final int PREFETCHED = 300;

	public static final int STARTED = 400;

	private final MediaPlayer player = new MediaPlayer();
	private final VolumeControl volume = new VolumeControl(player);
	private int state = UNREALIZED;

	Player(final byte[] data) {
		player.setDataSource(new MediaDataSource() {

			@Override
			public int readAt(long position, byte[] buffer, int offset, int size) {
				// A position at or past the end returns -1, the data source's end of data.
				if (position >= data.length) {
					return -1;
				}
				// Clamps to the bytes left: with 10 bytes, position 8 and size 4, two bytes are
				// copied and 2 is returned.
				size = (int) Math.min(size, data.length - position);
				System.arraycopy(data, (int) position, buffer, offset, size);
				return size;
			}

			@Override
			public long getSize() {
				return data.length;
			}

			@Override
			public void close() {
			}
		});
	}

	public void realize() throws MediaException {
		check();
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	/** Prefetching prepares the media player, realizing first when needed. */
	public void prefetch() throws MediaException {
		realize();
		// prepare runs only from REALIZED, so prefetching again while prefetched or started does
		// nothing.
		if (state == REALIZED) {
			try {
				player.prepare();
			} catch (Exception e) {
				throw new MediaException(e.toString());
			}
			state = PREFETCHED;
		}
	}

	/** -1 loops for ever; any other count plays once. */
	public void setLoopCount(int count) {
		player.setLooping(count == -1);
	}

	public void start() throws MediaException {
		prefetch();
		player.start();
		state = STARTED;
	}

	/** Stopping pauses: a later start goes on from there. */
	public void stop() throws MediaException {
		check();
		if (state == STARTED) {
			player.pause();
			state = PREFETCHED;
		}
	}

	public void close() {
		if (state != CLOSED) {
			// release runs only once, so a second close does nothing.
			player.release();
			state = CLOSED;
		}
	}

	public int getState() {
		return state;
	}

	public Object getControl(String type) {
		// Only the exact name "VolumeControl" matches; any other type gives null.
		return "VolumeControl".equals(type) ? volume : null;
	}

	private void check() throws MediaException {
		if (state == CLOSED) {
			throw new MediaException("closed");
		}
	}
}
