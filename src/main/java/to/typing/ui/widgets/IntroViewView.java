package to.typing.ui.widgets;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import to.typing.util.MUVideoPlayerView;

/**
 * Intro page: a full-size video under the page's own views (the layout's title and subtitle).
 */
public class IntroViewView extends RelativeLayout {

	private final MUVideoPlayerView mVideoView;

	public IntroViewView(Context context) {
		this(context, null);
	}

	public IntroViewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mVideoView = new MUVideoPlayerView(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		lp.addRule(CENTER_IN_PARENT);
		// Added first, so the views inflated from the layout come on top of it.
		addView(mVideoView, 0, lp);
	}

	public void setDataSource(Uri uri) {
		mVideoView.setVideoURI(uri);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		mVideoView.setOnPreparedListener(listener);
	}

	public void start() {
		mVideoView.start();
	}

	public void pause() {
		mVideoView.pause();
	}

	public void seekToStart() {
		mVideoView.seekToStart();
	}
}
