package to.typing.ui.widgets;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base of the ping and status viewer pages. The reader activities talk to the current page
 * through it: clicks on the page's views, the end of the media decoding, "see next" and reply.
 */
public class C9IMSherlockFragment extends Fragment {

	/** Set once the page's media has been decoded. */
	protected boolean mIsDecoded = false;
	/** Set by a page that asked to play before its media was decoded. */
	protected boolean mIsToPlayAfterDecoding = false;

	/**
	 * Click on one of the page's views, forwarded by the reader.
	 */
	public void onClick(View v) {
	}

	/**
	 * The reader finished decoding the page's media into mediaUri.
	 */
	public void endedDecoding(String mediaUri) {
		mIsDecoded = true;
	}

	/**
	 * The reader is about to replace this page with the next one.
	 */
	public void animateandSeeNext() {
	}

	/**
	 * The reader is leaving this page to reply to it.
	 */
	public void reply() {
	}
}
