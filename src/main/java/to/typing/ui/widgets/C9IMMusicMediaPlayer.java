package to.typing.ui.widgets;

import android.media.AudioManager;

/**
 * C9IMMediaPlayer for the songs of music pings, played on the music stream.
 */
public class C9IMMusicMediaPlayer extends C9IMMediaPlayer {

	public C9IMMusicMediaPlayer() {
		super();
		setAudioStreamType(AudioManager.STREAM_MUSIC);
	}
}
