package to.typing.util;

import android.content.Context;
import android.util.AttributeSet;

import to.typing.ui.widgets.C9IMMusicVideoView;

/**
 * Video view of the ping and status readers, which replay their video from the start.
 */
public class MUVideoPlayerView extends C9IMMusicVideoView {

	public MUVideoPlayerView(Context context) {
		super(context);
	}

	public MUVideoPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MUVideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void seekToStart() {
		seekTo(0);
	}
}
