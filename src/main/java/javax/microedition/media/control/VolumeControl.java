/*
 * Keeps a clamped 0–100 level and a mute flag, and after every change pushes level/100, or 0 when
 * muted, to both MediaPlayer channels, so unmuting restores the level.
 */
package javax.microedition.media.control;

import android.media.MediaPlayer;

/**
 * A player's volume, 0 to 100, which mute silences without losing.
 */
public class VolumeControl {

	private final MediaPlayer player;
	private int level = 100;
	private boolean muted;

	public VolumeControl(MediaPlayer player) {
		this.player = player;
	}

	public int setLevel(int level) {
		this.level = Math.max(0, Math.min(100, level));
		apply();
		return this.level;
	}

	public void setMute(boolean mute) {
		muted = mute;
		apply();
	}

	private void apply() {
		float v = muted ? 0 : level / 100f;
		player.setVolume(v, v);
	}
}
