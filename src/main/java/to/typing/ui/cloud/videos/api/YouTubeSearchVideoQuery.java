/*
 * Turns one search-feed entry DOM node into a result by walking its direct children, and descends
 * into media:group and app:control. It collects title, description, id, duration, views, rating,
 * media URI, author, a related-feed URL, and the narrowest and widest thumbnails. Three things set
 * the restricted flag: a country deny rule matching getRestriction(), a denied syndicate or embed
 * access control, or a restricted yt:state. Once the flag is set, further restriction checks are
 * skipped.
 */
package to.typing.ui.cloud.videos.api;

import java.util.Arrays;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class YouTubeSearchVideoQuery extends AbstractYouTubeSearchQuery<YouTubeSearchVideoResult>
{
	/**
	 * Returns getPath() unchanged.
	 */
	@Override
	public String getQueryPath()
	{
		return this.getPath();
	}
	@Override
	public YouTubeSearchVideoResult parseEntry(Node entry)
	{
		// The constructor presets rating 0, view count 0 and an empty author, which remain when
		// the matching elements are absent.
		YouTubeSearchVideoResult returnable = new YouTubeSearchVideoResult();
		try
		{
			// Bounds start at Integer.MAX_VALUE and 0, so the first thumbnail with a positive
			// width sets both; widths 90, 360, 180 end with smallest 90 and largest 360.
			int smallest = Integer.MAX_VALUE;
			int largest = 0;
			
			String smallestThumb = null;
			String largestThumb = null;
			
			NodeList l1kids = entry.getChildNodes();
			for(int i = 0; i < l1kids.getLength(); i++)
			{
				Node l1kid = l1kids.item(i);
				
				String nodeName = l1kid.getNodeName();
				// Children are matched by qualified name with the prefix included, so the same
				// element under another prefix matches no branch.
				if(nodeName == null)
					continue; //Ignore invalid nodes. 
				
				else if(nodeName.equals("yt:noembed"))
					returnable.noEmbed = true;
				else if(nodeName.equals("link"))
				{
					// The first link with the related rel wins; once the URL is set, later links
					// are not examined.
					if(returnable.getRelatedUrl() == null)
					{
						NamedNodeMap attrs = l1kid.getAttributes();
						if(attrs != null)
						{
							Node rel = attrs.getNamedItem("rel");
							if(rel != null)
							{
								if(rel.getNodeValue().equals("http://gdata.youtube.com/schemas/2007#video.related"))
								{
									// "&format=" and getVideoFormat() are appended to the href; a
									// missing href raises NullPointerException, which stops the
									// walk via the catch below.
									returnable.setRelatedUrl(attrs.getNamedItem("href").getNodeValue() + "&format=" + getVideoFormat());
								}
							}
						}
					}
				}
				else if(nodeName.equals("media:group"))
				{
					NodeList l2kids = l1kid.getChildNodes();
					for(int j = 0; j < l2kids.getLength(); j++)
					{
						Node l2kid = l2kids.item(j);
						String l2NodeName = l2kid.getNodeName();
						if(l2NodeName.equals("media:restriction"))
						{
							if(!returnable.restricted)
							{
								// Without a restriction value, country rules never affect the
								// flag.
								if(getRestriction() != null)
								{
									NamedNodeMap attrs = l2kid.getAttributes();
									if(attrs != null)
									{
										// Absent attributes become empty strings so the equals
										// checks fail rather than throw; text "US CA" with
										// restriction "CA" splits into US and CA and sets
										// restricted.
										String type = "";
										String relationship = "";
										Node tmp = attrs.getNamedItem("type");
										if(tmp != null)
											type = tmp.getNodeValue();
										tmp = attrs.getNamedItem("relationship");
										if(tmp != null)
											relationship = tmp.getNodeValue();
										
										// Only a country deny rule whose space-separated list
										// contains getRestriction() sets restricted.
										if(type.equals("country") && relationship.equals("deny"))
											returnable.restricted |= Arrays.asList(l2kid.getTextContent().trim().split("\\s+")).contains(getRestriction());
									}
								}
							}
						}
						else if(l2NodeName.equals("media:title"))
							returnable.setTitle(l2kid.getTextContent());
						else if(l2NodeName.equals("media:description"))
							returnable.setSummary(l2kid.getTextContent());
						else if(l2NodeName.equals("yt:videoid"))
							returnable.setVideoID(l2kid.getTextContent());
						else if(l2NodeName.equals("yt:duration"))
						{
							NamedNodeMap attrs = l2kid.getAttributes();
							if(attrs != null)
							{
								Node tmp = attrs.getNamedItem("seconds");
								if(tmp != null)
									returnable.setDuration(Integer.parseInt(tmp.getNodeValue()));
							}
						}
						else if(l2NodeName.equals("media:thumbnail"))
						{
							NamedNodeMap attrs = l2kid.getAttributes();
							if(attrs != null)
							{
								Node tmp = attrs.getNamedItem("width");
								if(tmp != null)
								{
									int width = Integer.parseInt(tmp.getNodeValue());
									// Both tests run on every thumbnail, so a single one can fill
									// both slots; a bound moves even when url is missing, keeping
									// the earlier url.
									if(width > largest)
									{
										largest = width;
										tmp = attrs.getNamedItem("url");
										if(tmp != null)
										{
											largestThumb = tmp.getNodeValue();
										}
									}
									if(width < smallest)
									{
										smallest = width;
										tmp = attrs.getNamedItem("url");
										if(tmp != null)
										{
											smallestThumb = tmp.getNodeValue();
										}
									}
								}
							}
						}
					}
				}
				else if(nodeName.equals("yt:accessControl"))
				{
					// Either a syndicate or an embed action with permission denied sets
					// restricted; other actions are ignored.
					if(!returnable.restricted)
					{
						NamedNodeMap attrs = l1kid.getAttributes();
						if(attrs != null)
						{
							String action = "";
							String permission = "";
							Node tmp = attrs.getNamedItem("action");
							if(tmp != null)
								action = tmp.getNodeValue();
							tmp = attrs.getNamedItem("permission");
							if(tmp != null)
								permission = tmp.getNodeValue();
							
							if(action.equals("syndicate"))
								returnable.restricted |= permission.equals("denied");
							else if(action.equals("embed"))
								returnable.restricted |= permission.equals("denied");
						}
					}
				}
				else if(nodeName.equals("app:control"))
				{
					// A yt:state child named restricted sets the flag regardless of its other
					// attributes.
					if(!returnable.restricted)
					{
						NodeList l2kids = l1kid.getChildNodes();
						for(int j = 0; j < l2kids.getLength(); j++)
						{
							Node l2kid = l2kids.item(j);
							String l2NodeName = l2kid.getNodeName();
							if(l2NodeName.equals("yt:state"))
							{
								NamedNodeMap attrs = l2kid.getAttributes();
								if(attrs != null)
								{
									String name = "";
									Node tmp = attrs.getNamedItem("name");
									if(tmp != null)
										name = tmp.getNodeValue();
									
									if(name.equals("restricted"))
										returnable.restricted = true;
								}
							}
						}
					}
				}
				else if(nodeName.equals("yt:statistics"))
				{
					NamedNodeMap attrs = l1kid.getAttributes();
					if(attrs != null)
					{
						Node tmp = attrs.getNamedItem("viewCount");
						if(tmp != null)
							returnable.setViewCount(Integer.parseInt(tmp.getNodeValue()));
					}
				}
				else if(nodeName.equals("gd:rating"))
				{
					NamedNodeMap attrs = l1kid.getAttributes();
					if(attrs != null)
					{
						Node tmp = attrs.getNamedItem("average");
						if(tmp != null)
							returnable.setRating(Float.parseFloat(tmp.getNodeValue()));
					}
				}
				else if(nodeName.equals("content"))
				{
					NamedNodeMap attrs = l1kid.getAttributes();
					if(attrs != null)
					{
						Node tmp = attrs.getNamedItem("src");
						if(tmp != null)
							returnable.setRemoteMediaUri(tmp.getNodeValue());
					}
				}
				else if(nodeName.equals("author"))
				{
					// The name attribute is read first and each name child then overrides it, so
					// the last name child decides the author.
					NamedNodeMap attrs = l1kid.getAttributes();
					if(attrs != null)
					{
						Node tmp = attrs.getNamedItem("name");
						if(tmp != null)
							returnable.setAuthor(tmp.getNodeValue());
					}
					NodeList authorKids = l1kid.getChildNodes();
					for(int j = 0; j < authorKids.getLength(); j++)
						if("name".equals(authorKids.item(j).getNodeName()))
							returnable.setAuthor(authorKids.item(j).getTextContent());
				}
			}
			
			// Thumbnail URLs are set only when found, so otherwise the result keeps its prior
			// values.
			if(smallestThumb != null)
				returnable.setThumbnailURL(smallestThumb);
			if(largestThumb != null)
				returnable.setHqThumbnailURL(largestThumb);
		}
		catch(NullPointerException ex)
		{
			// Only NullPointerException is caught; after printing the trace, the partly filled
			// result is returned.
			ex.printStackTrace();
		}
		
		return returnable;
	}
}
