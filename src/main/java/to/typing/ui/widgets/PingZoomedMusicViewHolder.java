/*
 * Zoomed preview holder that turns off skip-if-unchanged in every constructor, so it re-lays out
 * its zoomed children on each layout pass even when its bounds stay the same.
 */
package to.typing.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class PingZoomedMusicViewHolder extends PingZoomedPreviewHolder {

	public PingZoomedMusicViewHolder(Context context) {
		super(context);
		
		setSkipIfNotChanged(false);
	}

	public PingZoomedMusicViewHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setSkipIfNotChanged(false);
	}

	public PingZoomedMusicViewHolder(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		setSkipIfNotChanged(false);
	}
}
