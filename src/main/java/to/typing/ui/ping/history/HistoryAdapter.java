/*
 * Supplies the rows of a message history list, showing each Cloud9Message as a sent cell, a
 * received cell, or an invisible cell when the entry is null. getView fills either a recycled row
 * or a newly inflated one through a HistoryHolder kept in the row's tag, and picks icons and
 * labels by message and widget type through the two setup helpers. While
 * setSendListenerNotification(true) is in effect, it also records the last rendered position and
 * tells a registered ImScrolling listener whether the requested row lies above or below that
 * position. canScrollUp and getLastPositionRendered expose that recorded position to callers.
 */
package to.typing.ui.ping.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import to.typing.R;
import to.typing.core.widgets.Cloud9Message;
import to.typing.util.Utils;

public class HistoryAdapter extends BaseAdapter
{
	private Context 							mContext;
	private List<Cloud9Message> 				mMessages;
	private LayoutInflater 						mLayoutInflater;
	/**
	 * -1 means no position recorded yet; it only changes in getView while notifications are on.
	 */
	private int									mLastPositionRendered = -1;
	private ImScrolling 						mScrollingListener;
	/**
	 * Holds the row most recently built or reused by getView, and is reassigned on every getView
	 * call.
	 */
	private View 								mContentView = null;
	/**
	 * When false, getView neither notifies the listener nor records positions.
	 */
	boolean 									mSendListenerNotification = false ;


	public HistoryAdapter(Context context,
							 List<Cloud9Message> messages,
							 LayoutInflater layoutInflater)
	{
		super();
		mContext = context;
		// The list is kept by reference, so getCount and getView read whatever the caller's list
		// holds at each call.
		mMessages = messages;
		mLayoutInflater = layoutInflater;
	}

	@Override
	public int getCount() {
		return mMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return mMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids follow the row position, not the message, so they shift when messages are inserted
		// before a row.
		return position;
	}

	public void setImScrollingLister(ImScrolling listener)
	{
		mScrollingListener = listener;
	}

	public void setSendListenerNotification(boolean value)
	{
		mSendListenerNotification = value;
	}

	public int getLastPositionRendered()
	{
		return mLastPositionRendered;
	}

	public boolean canScrollUp()
	{
		// True before any position is recorded or when the last recorded row is the final one;
		// with 20 messages, 19 or -1 give true and 10 gives false.
		return (mLastPositionRendered == (getCount() - 1) || mLastPositionRendered == -1 );
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// No scrolling notification while the last rendered message
		// is at the very bottom or very top of the list
		boolean isToSendNotification = mSendListenerNotification;
		// Example: with 20 messages, a last position of 0 or 19 sends nothing, but the new
		// position is still recorded below, so the next call compares against it.
		if (mLastPositionRendered == -1 || mLastPositionRendered == 0 || mLastPositionRendered == mMessages.size() -1 )
		{
			isToSendNotification =false;
		}

		// Listener for up scrolling
		if (position > mLastPositionRendered && isToSendNotification && mScrollingListener != null )
		{
			// Example: with last position 5, getView(6) calls scrollingUp and getView(4) calls
			// scrollingDown; an equal position calls neither.
			mScrollingListener.scrollingUp();
		}
		// Listener for down scrolling
		else  if (position < mLastPositionRendered && isToSendNotification && mScrollingListener != null)
		{
			mScrollingListener.scrollingDown();
		}

		// Remember the rendered position to detect the scrolling direction
		if (mSendListenerNotification)
		{
			// Recorded after the direction check, so each call compares against the position of
			// the previous call.
			mLastPositionRendered = position;
		}

		mContentView = convertView;
		HistoryHolder holderHistory;

		// Reuse old cell or create new one
		if (mContentView == null)
		{
			// The new holder is stored as the tag at the end of this method, which the else branch
			// relies on when this row comes back recycled.
			mContentView = mLayoutInflater.inflate (R.layout.history_table_cell, parent, false);
			holderHistory = new HistoryHolder();
			holderHistory.mMeText = (TextView) mContentView.findViewById(R.id.me_text);
			holderHistory.mTextReceived = (TextView) mContentView.findViewById(R.id.text_received);
			holderHistory.mTextSent = (TextView) mContentView.findViewById(R.id.text_sent);
			holderHistory.mSentIcon = (ImageView) mContentView.findViewById(R.id.icon_sent);
			holderHistory.mReceivedIcon = (ImageView) mContentView.findViewById(R.id.icon_received);
			holderHistory.mBottomSeparator = (ImageView) mContentView.findViewById(R.id.separatorHistory);

		} else
		{
			// A recycled row must come from this adapter, since its tag is cast to HistoryHolder.
			holderHistory = (HistoryHolder)mContentView.getTag();
		}

		Cloud9Message message = (Cloud9Message) mMessages.get(position);
		boolean isSentMessage = false;

		if (message != null)
		{
			isSentMessage = message.isMyMessage();
		}

		// Alpha is set to zero only if the message is null
		mContentView.setAlpha(1.0f);

		// Setup the sent message cell
		if (message != null && isSentMessage )
		{
			// Each text and icon view gets its visibility set in every branch because a recycled
			// row keeps the state of the message it showed before.
			holderHistory.mMeText.setVisibility(View.VISIBLE);
			holderHistory.mMeText.setTextColor(Utils.getColorFromTheme(mContext, R.attr.theme_ColorHistoryMeText));

			holderHistory.mTextReceived.setVisibility(View.GONE);
			holderHistory.mTextSent.setVisibility(View.VISIBLE);
			holderHistory.mTextSent.setTextColor(Utils.getColorFromTheme(mContext, R.attr.theme_ColorHistoryTextMe));

			holderHistory.mSentIcon.setVisibility(View.VISIBLE);
			holderHistory.mReceivedIcon.setVisibility(View.GONE);
			mContentView.setBackgroundColor(Utils.getColorFromTheme(mContext,R.attr.theme_ColorSentHistoryCell));

			// Runs after mSentIcon is made visible; for text messages it hides the icon again.
			setupSentIcon(message, holderHistory);

			// A null or empty body hides the sent text instead of showing a blank line.
			if (message.getBody() != null && message.getBody().length() > 0)
			{
				holderHistory.mTextSent.setText(message.getBody());
			} else
			{
				holderHistory.mTextSent.setVisibility(View.GONE);
			}

			holderHistory.mBottomSeparator.setBackgroundColor(Utils.getColorFromTheme(mContext, R.attr.theme_ColorHistoryCellSeparatorMe));
		}
		// Setup the received message cell
		else if (message != null)
		{
			holderHistory.mMeText.setVisibility(View.GONE);
			holderHistory.mTextReceived.setVisibility(View.VISIBLE);
			holderHistory.mTextReceived.setTextColor(Utils.getColorFromTheme(mContext, R.attr.theme_ColorHistoryText));

			holderHistory.mReceivedIcon.setVisibility(View.VISIBLE);
			holderHistory.mTextSent.setVisibility(View.GONE);
			holderHistory.mSentIcon.setVisibility(View.GONE);
			mContentView.setBackgroundColor(Utils.getColorFromTheme(mContext,R.attr.theme_ColorReceivedHistoryCell));

			// Sets both the icon and the label, since received cells show a description of the
			// message type rather than its body.
			setupReceivedIconAndText(message, holderHistory);
			holderHistory.mBottomSeparator.setBackgroundColor(Utils.getColorFromTheme(mContext, R.attr.theme_ColorHistoryCellSeparator));

		}
		// Setup the null message cell
		else if (message == null)
		{
			// The row still takes a place in the list but is drawn fully transparent; its
			// background and separator keep their previous colors.
			mContentView.setAlpha(0.0f);
			holderHistory.mMeText.setVisibility(View.GONE);
			holderHistory.mTextReceived.setVisibility(View.GONE);
			holderHistory.mTextSent.setVisibility(View.GONE);
			holderHistory.mSentIcon.setVisibility(View.GONE);
			holderHistory.mReceivedIcon.setVisibility(View.GONE);

		}
		// Set on every path so that a row inflated above can be recycled later.
		mContentView.setTag(holderHistory);
		return  mContentView;
	}

	// Scrolling direction listener
	public interface ImScrolling
	{
		/**
		 * Called from getView when the requested position is above the last recorded one;
		 * scrollingDown is called when it is below.
		 */
		public void scrollingUp();
		public void scrollingDown();
	}

	/**
	 * Configure the image indicator for the message sent
	 */
	private void setupSentIcon(Cloud9Message message, HistoryHolder holderHistory)
	{
		// Only TEXT, IMAGE and VIDEO are handled; for any other type the icon keeps the drawable
		// it already had.
		Cloud9Message.WidgetType widgetType = message.getWidgetType();
		Cloud9Message.MessageType messageType = message.getMessageType();

		if (messageType == Cloud9Message.MessageType.TEXT)
		{
			// Text messages show no sent icon, so the drawable set below for stickers stays
			// hidden.
			holderHistory.mSentIcon.setVisibility(View.GONE);

			// Text + camera icon case
			if (widgetType == Cloud9Message.WidgetType.STICKER)
			{
				holderHistory.mSentIcon.setImageDrawable(Utils.getDrawableFromTheme(mContext, R.attr.theme_DrawableHistoryPhotoVideoMe));
			}
		}
		else if(messageType == Cloud9Message.MessageType.IMAGE || messageType == Cloud9Message.MessageType.VIDEO)
		{
			// BING and MUSIC_VIDEO widgets get their own drawables; any other widget falls back to
			// the photo/video drawable.
			if (widgetType == Cloud9Message.WidgetType.BING)
			{
				holderHistory.mSentIcon.setImageDrawable(Utils.getDrawableFromTheme(mContext, R.attr.theme_DrawableHistoryWebImageMe));
			} else
				if (widgetType == Cloud9Message.WidgetType.MUSIC_VIDEO)
			{
				holderHistory.mSentIcon.setImageDrawable(Utils.getDrawableFromTheme(mContext, R.attr.theme_DrawableHistoryMusicVideoMe));
			} else
			{
				holderHistory.mSentIcon.setImageDrawable(Utils.getDrawableFromTheme(mContext, R.attr.theme_DrawableHistoryPhotoVideoMe));
			}
		}
	}


	/**
	 * Configure the image indicator and text for the message received
	 */
	private void setupReceivedIconAndText(Cloud9Message message, HistoryHolder holderHistory)
	{
		Cloud9Message.WidgetType widgetType = message.getWidgetType();
		Cloud9Message.MessageType messageType = message.getMessageType();

		if (messageType == Cloud9Message.MessageType.TEXT)
		{
			holderHistory.mReceivedIcon.setImageDrawable(Utils.getDrawableFromTheme(mContext, R.attr.theme_DrawableHistoryText));
			// Default icon and label for text, overwritten below for sticker widgets.
			holderHistory.mTextReceived.setText(R.string.history_text_received);

			// Text + camera icon case
			if (widgetType == Cloud9Message.WidgetType.STICKER)
			{
				holderHistory.mReceivedIcon.setImageDrawable(Utils.getDrawableFromTheme(mContext, R.attr.theme_DrawableHistoryPhotoVideo));
				holderHistory.mTextReceived.setText(R.string.history_photo_received);
			}
		}
		else if(messageType == Cloud9Message.MessageType.IMAGE || messageType == Cloud9Message.MessageType.VIDEO)
		{
			if (widgetType == Cloud9Message.WidgetType.BING)
			{
				holderHistory.mReceivedIcon.setImageDrawable(Utils.getDrawableFromTheme(mContext, R.attr.theme_DrawableHistoryWebImage));
				holderHistory.mTextReceived.setText(R.string.history_web_image_received);
			} else
				if (widgetType == Cloud9Message.WidgetType.MUSIC_VIDEO)
			{
				holderHistory.mReceivedIcon.setImageDrawable(Utils.getDrawableFromTheme(mContext, R.attr.theme_DrawableHistoryMusicVideo));
				holderHistory.mTextReceived.setText(R.string.history_music_video_received);
			} else
			{
				holderHistory.mReceivedIcon.setImageDrawable(Utils.getDrawableFromTheme(mContext, R.attr.theme_DrawableHistoryPhotoVideo));
				// Image and video share the photo/video icon and differ only in the label.
				if (messageType == Cloud9Message.MessageType.IMAGE)
				{
					holderHistory.mTextReceived.setText(R.string.history_photo_received);
				} else
				{
					holderHistory.mTextReceived.setText(R.string.history_video_received);
				}
			}
		}
	}

}
