/*
 * Binds YouTube messages read from a cursor to list rows. parseCursorEntry wraps each cursor row
 * in a holder. getView fills a recycled or newly inflated cell with duration, rating, title and
 * view count, then loads the thumbnail asynchronously through the image loader. The class is
 * abstract; a subclass such as the favorites adapter supplies the cursor and the paging.
 */
package to.typing.ui.cloud.videos;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import to.typing.R;
import to.typing.content_providers.YouTubeManager;
import to.typing.core.widgets.YoutubeMessage;
import to.typing.ui.cloud.CloudAdapter;
import to.typing.util.ImageUtils;

public abstract class CloudVideosAdapter extends CloudAdapter
{
	protected YouTubeManager mYouTubeManager = null;  
	
	/**
	 * Display options with the default YouTube thumbnail as placeholder, built once in the
	 * constructor and passed to every thumbnail request in getView.
	 */
	protected DisplayImageOptions mDisplayImageOptionsWithoutFade = null; 
	
	public CloudVideosAdapter(Context context, int total, int retrieveAmount)
	{
		super(context, total, retrieveAmount);
		mYouTubeManager = YouTubeManager.getInstance();
		mDisplayImageOptionsWithoutFade = ImageUtils.getBasicImageDisplayOptions(R.drawable.youtube_default_thumbnail);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		DataHolder d = (DataHolder) getItem(position);
		
		YoutubeMessage message = d.message;
				
		ImageLoader imageLoader = mImageLoader;
		
		ViewHolder vh;
		if (convertView == null) 
		{
			convertView = mLayoutInflater.inflate(R.layout.cloud_video_list_cell, parent, false);
			vh = new ViewHolder();
			
			vh.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
			vh.duration = (TextView) convertView.findViewById(R.id.duration);
			vh.rating = (TextView) convertView.findViewById(R.id.rating);
			vh.title = (TextView) convertView.findViewById(R.id.title);
			vh.viewCount = (TextView) convertView.findViewById(R.id.viewCount);
			
			convertView.setTag(vh);
		} 
		else 
		{
			vh = (ViewHolder)convertView.getTag();
			// If the recycled row's thumbnail view is already loading this same URI, the row is
			// returned as it stands, skipping both the text rebind and a new image request.
			String uri = imageLoader.getLoadingUriForView(vh.thumbnail);
		    if (uri != null && uri.equals(message.getThumbnailUri()))
		    {
				return convertView;
		    }
		    // Otherwise the pending load for the old URI is cancelled, so it cannot finish later
		    // into this recycled row.
		    imageLoader.cancelDisplayTask(vh.thumbnail);
		}
	    vh.duration.setText(YoutubeMessage.getPrettyDuration(message.getDuration().intValue()));
	    // Converts a rating on a five-point scale into a truncated whole percentage: a rating of
	    // 4.5 gives 4.5*100/5 = 90, shown as "90%".
	    vh.rating.setText(""+(((int)((message.getRating()*100)/5)))+"%");
	    vh.title.setText(message.getTitle());
	    vh.viewCount.setText(mContext.getResources().getString(R.string.view_count, message.getViewCount()));
		// The placeholder is set first, so the previous row's image does not show while the new
		// thumbnail loads.
		vh.thumbnail.setImageResource(R.drawable.youtube_default_thumbnail);
		imageLoader.displayImage(message.getThumbnailUri(), vh.thumbnail, mDisplayImageOptionsWithoutFade);
		return convertView;
	}	

	private class DataHolder
	{
		public YoutubeMessage message;
	}
	
	private class ViewHolder 
	{	
		ImageView thumbnail = null;
		TextView duration = null;
		TextView title = null;
		TextView viewCount = null;
		TextView rating = null;
	}
	
	/**
	 * Converts the current cursor row into a holder carrying the parsed message, which is the type
	 * getView casts its items to.
	 */
	@Override
	public DataHolder parseCursorEntry(Cursor cursor) 
	{
		DataHolder d = new DataHolder();
		d.message = YouTubeManager.loadFromCursor(cursor);
		return d;
	}
}
