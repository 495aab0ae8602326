/*
 * Holds the views of one history row so getView can refill a recycled row without looking them up
 * again.
 */
package to.typing.ui.ping.history;

import android.widget.ImageView;
import android.widget.TextView;

public class HistoryHolder {
	public TextView 		mMeText;
	public TextView 		mTextReceived;
	public TextView 		mTextSent;
	public ImageView 		mSentIcon;
	public ImageView 		mReceivedIcon;
	public ImageView 		mBottomSeparator;
}
