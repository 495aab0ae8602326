/*
 * Builds a GET request for a page of top-rated images in the "bt" namespace, with optional version
 * and paging elements. The same object carries the reply: mImages and mTotal are filled from
 * outside, and hasMore uses them to decide whether another page exists. Paging here is 0-based,
 * unlike the favorites IQ.
 */
package to.typing.iq;

import android.util.Xml;

import java.io.StringWriter;
import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlSerializer;

import to.typing.Log;
import to.typing.core.widgets.BingMessage;

public class BingTopRatedIQ extends IQ
{
	private static final String TAG = BingTopRatedIQ.class.getSimpleName();

	/**
	 * 0-based paging: the first page starts at index 0, which is what isResultFromStart checks
	 * for.
	 */
	public static final int BASE_INDEX = 0;

	// protocol data

	private String mVersion = "";
	private int mStartIndex = 0;
	private int mLimit = 0;

	private int mTotal = 0;

	public ArrayList<BingMessage> mImages = new ArrayList<BingMessage>();

	// member functions
	public BingTopRatedIQ()
	{
	}

	public String getVersion()
	{
		return mVersion;
	}

	public void setVersion(String version)
	{
		this.mVersion = version;
	}

	public int getStartIndex()
	{
		return mStartIndex;
	}

	public void setStartIndex(int startIndex)
	{
		this.mStartIndex = startIndex;
	}

	public int getLimit()
	{
		return mLimit;
	}

	public void setLimit(int limit)
	{
		this.mLimit = limit;
	}

	public int getTotal()
	{
		return mTotal;
	}

	public void setTotal(int total)
	{
		this.mTotal = total;
	}

	public boolean isResultFromStart()
	{
		return getStartIndex() == BASE_INDEX;
	}

	public boolean hasMore()
	{
		// With start 0, limit 20 and total 45, 0+20+0=20 < 45 gives true. With start 40, 60 gives
		// false. A total of 0 always gives false.
		return getTotal() > 0
		    && (getStartIndex() + getLimit() + BASE_INDEX) < getTotal();
	}

	/**
	 * Returns the live reply list, so callers that change it change this IQ's contents.
	 */
	public ArrayList<BingMessage> getImages()
	{
		return mImages;
	}

	@Override
	public String getChildElementXML()
	{
		if (getType() == IQ.Type.GET)
		{
			XmlSerializer serializer = Xml.newSerializer();
			try
			{
				StringWriter writer = new StringWriter();
				serializer.setOutput(writer);

				serializer.setPrefix("", "bt");
				serializer.startTag("bt", "query");

				if (mVersion != null)
				{
					serializer.attribute(null, "v", mVersion);
				}

				// Index and count are sent together only for a positive limit and a non-negative
				// start; otherwise the server gets no paging.
				if (mLimit > 0 && mStartIndex >= BASE_INDEX)
				{
					serializer.startTag(null, "index");
					serializer.text(Integer.toString(mStartIndex));
					serializer.endTag(null, "index");

					serializer.startTag(null, "count");
					serializer.text(Integer.toString(mLimit));
					serializer.endTag(null, "count");
				}

				serializer.endTag("bt", "query");
				serializer.flush();
				return writer.toString();
			}
			catch (Exception e)
			{
				Log.e(TAG, "exception building xml for iq:", e);
			}
		}
		// Reached for any type other than GET or when serializing threw, so callers get null
		// instead of XML.
		return null;
	}

}
