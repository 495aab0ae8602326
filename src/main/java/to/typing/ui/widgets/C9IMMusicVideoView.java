package to.typing.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import java.io.File;

/**
 * VideoView that remembers the file it plays, so that file can be made unreadable to other
 * apps again once playing is over (setVideoPathNonReadable).
 */
public class C9IMMusicVideoView extends VideoView {

	private String mVideoPath = null;

	public C9IMMusicVideoView(Context context) {
		super(context);
	}

	public C9IMMusicVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public C9IMMusicVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setVideoPath(String path) {
		mVideoPath = path;
		super.setVideoPath(path);
	}

	/**
	 * Takes back the read permission given to everyone so the media server could open the file.
	 */
	public void setVideoPathNonReadable() {
		if (mVideoPath != null) {
			File file = new File(mVideoPath);
			file.setReadable(false, false);
			file.setReadable(true, true);
		}
	}
}
