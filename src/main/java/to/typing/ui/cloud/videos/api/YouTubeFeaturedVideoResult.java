/*
 * Feed entry result that starts with zero rating and views, an empty author, and both flags false.
 */
package to.typing.ui.cloud.videos.api;

import to.typing.core.widgets.YoutubeMessage;

public class YouTubeFeaturedVideoResult extends YoutubeMessage
{
	public boolean noEmbed = false;
	public boolean restricted = false;
	
	public YouTubeFeaturedVideoResult()
	{
		super();
		setRating(0.0f);
		setViewCount(0);
		setAuthor("");
	}
}
