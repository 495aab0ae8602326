/*
 * Builds a favorites IQ in the "bf" namespace that does two jobs. As a GET it asks for a page of
 * favorites and can target another user's list. As a SET it sends a batch of add, switch and
 * delete operations, queued in call order. The same object also holds the reply, since mImages and
 * mTotal are filled from outside. getImages and hasMore then read that state back in display order
 * and page terms. getChildElementXML emits XML only for GET and SET and returns null for any other
 * type or on a serializer error.
 */
package to.typing.iq;

import android.util.SparseArray;
import android.util.Xml;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlSerializer;

import to.typing.Log;
import to.typing.core.widgets.BingMessage;

public class BingFavoritesIQ extends IQ
{
	/**
	 * Queued add operation; being a non-static inner class, each instance is created through this
	 * IQ and keeps a reference to it.
	 */
	public class AddImageOp
	{
		public BingMessage getImage()
		{
			return mImage;
		}

		public void setImage(BingMessage image)
		{
			this.mImage = image;
		}

		/**
		 * The order is read from the image at call time, so changing the image's order after
		 * queuing changes what is reported and sent.
		 */
		public int getImageOrder()
		{
			return mImage.getOrder();
		}

		BingMessage mImage;

		public AddImageOp(BingMessage image)
		{
			mImage = image;
		}
	}

	/**
	 * Queued reorder operation holding the old and new order positions, which the SET XML sends as
	 * the o and n attributes.
	 */
	public class SwitchOp
	{
		int mOldOrder;
		int mNewOrder;

		public int getNewOrder()
		{
			return mNewOrder;
		}

		public int getOldOrder()
		{
			return mOldOrder;
		}

		public SwitchOp(int oldOrder, int newOrder)
		{
			mOldOrder = oldOrder;
			mNewOrder = newOrder;
		}
	}

	/**
	 * Queued delete operation; the order sent is read from the message when the XML is built, not
	 * when it is queued.
	 */
	public class DeleteOp
	{
		public int getDeleteOrder()
		{
			return message.getOrder();
		}

		public BingMessage message;

		public DeleteOp(BingMessage m)
		{
			message = m;
		}

	}

	private static final String TAG = BingFavoritesIQ.class.getSimpleName();

	/**
	 * Paging is 1-based here: the first page starts at index 1, and a start index below this
	 * suppresses the index and count elements.
	 */
	public static final int BASE_INDEX = 1;

	// protocol data

	private String mVersion = "";
	private int mStartIndex = 1;
	/**
	 * Zero means no page size, so the GET request carries no index or count and hasMore depends
	 * only on the start index.
	 */
	private int mLimit = 0;
	private boolean mReverse = false;
	private String mUserJID = null;

	private int mTotal = 0;

	/**
	 * Reply images keyed by their order value; a second image with the same order replaces the
	 * first.
	 */
	public SparseArray<BingMessage> mImages = new SparseArray<BingMessage>();

	/**
	 * Mixed list of AddImageOp, SwitchOp and DeleteOp in insertion order, which is the order the
	 * server receives them; it is never cleared, so every call to getChildElementXML re-emits all
	 * queued operations.
	 */
	private ArrayList<Object> mOperations = new ArrayList<Object>();

	// member functions
	public BingFavoritesIQ()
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

	public boolean isReversedListing()
	{
		return mReverse;
	}

	public void setReversedListing(boolean reverse)
	{
		this.mReverse = reverse;
	}

	public String getUserJIDToRetrieveFavorites()
	{
		return mUserJID;
	}

	public void setUserJIDToRetrieveFavorites(String userJID)
	{
		this.mUserJID = userJID;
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
		return getStartIndex() == 1;
	}

	/**
	 * Computes the last 1-based index of the current page and compares it with the total. With
	 * start 1, limit 20 and total 45, 1+20-1=20 < 45 gives true. With start 41, 41+20-1=60 gives
	 * false. A total of 0 always gives false.
	 */
	public boolean hasMore()
	{
		return getTotal() > 0
		    && (getStartIndex() + getLimit() - 1) < getTotal();
	}

	public void AddImage(BingMessage img)
	{
		mOperations.add(this.new AddImageOp(img));
	}

	public void SwitchImages(int oldOrder, int newOrder)
	{
		mOperations.add(this.new SwitchOp(oldOrder, newOrder));
	}

	public void DeleteImage(BingMessage m)
	{
		mOperations.add(this.new DeleteOp(m));
	}

	/**
	 * Copies the order keys out of mImages and sorts them, then looks each image up by its key.
	 * The result therefore follows the reverse flag: keys {3,1,2} give images 1,2,3 normally and
	 * 3,2,1 when reversed.
	 */
	public ArrayList<BingMessage> getImages()
	{
		int size = mImages.size();
		ArrayList<Integer> orders = new ArrayList<Integer>(size); // int = order
		for (int i = 0; i < size; ++i)
		{
			int order = mImages.keyAt(i);
			orders.add(order);
		}
		if (isReversedListing())
		{
			Collections.sort(orders, new Comparator<Integer>()
			{
				@Override
				public int compare(Integer s1, Integer s2)
				{
					return s2.compareTo(s1);
				}
			});
		}
		else
		{

			Collections.sort(orders, new Comparator<Integer>()
			{
				@Override
				public int compare(Integer s1, Integer s2)
				{
					return s1.compareTo(s2);
				}
			});
		}
		ArrayList<BingMessage> images = new ArrayList<BingMessage>(size);
		for (Integer integerOrder : orders)
		{
			int order = integerOrder.intValue();
			images.add(mImages.get(order));
		}
		return images;
	}

	// iq code
	public ArrayList<Object> getOperations()
	{
		return mOperations;
	}

	@Override
	public String getTo()
	{
		// When a target user is set, the IQ is addressed to the server part of that JID, e.g.
		// "name@host/res" goes to "host"; otherwise the normal recipient is used.
		return mUserJID != null ? StringUtils.parseServer(mUserJID) : super
		    .getTo();
	}

	@Override
	public String getChildElementXML()
	{
		String res = null;
		XmlSerializer serializer = Xml.newSerializer();
		if (getType() == IQ.Type.GET)
		{
			try
			{
				StringWriter writer = new StringWriter();
				serializer.setOutput(writer);

				serializer.setPrefix("", "bf");
				serializer.startTag("bf", "query");

				// mVersion defaults to "", so v="" is still written unless the version was set to
				// null.
				if (mVersion != null)
				{
					serializer.attribute(null, "v", mVersion);
				}

				if (mUserJID != null)
				{
					// Only the local part of the target JID is sent; the server part is already
					// used as the IQ's recipient in getTo.
					serializer.startTag(null, "u");
					serializer.text(StringUtils.parseName(mUserJID));
					serializer.endTag(null, "u");
				}

				// Index and count are written together or not at all, and only for a positive
				// limit and a 1-based start.
				if (mLimit > 0 && mStartIndex >= BASE_INDEX)
				{
					serializer.startTag(null, "index");
					serializer.text(Integer.toString(mStartIndex));
					serializer.endTag(null, "index");

					serializer.startTag(null, "count");
					serializer.text(Integer.toString(mLimit));
					serializer.endTag(null, "count");
				}

				serializer.startTag(null, "reverse");
				// The reverse flag is always sent, as "1" or "0".
				serializer.text(mReverse ? "1" : "0");
				serializer.endTag(null, "reverse");
				serializer.endTag("bf", "query");
				serializer.flush();
				res = writer.toString();
			}
			catch (Exception e)
			{
				Log.e(TAG, "exception building xml for iq:", e);
			}
		}
		else if (getType() == IQ.Type.SET)
		{
			try
			{
				StringWriter writer = new StringWriter();
				serializer.setOutput(writer);

				serializer.setPrefix("", "bf");
				serializer.startTag("bf", "query");

				if (mVersion != null)
				{
					serializer.attribute(null, "v", mVersion);
				}

				// Each operation becomes one child element in queue order: f for add, s for
				// switch, d for delete; objects of any other class are skipped.
				for (Object op : mOperations)
				{
					if (op instanceof AddImageOp)
					{
						AddImageOp addImageOp = (AddImageOp) op;
						serializer.startTag(null, "f");
						serializer.attribute(null, "o",
						    Integer.toString(addImageOp.mImage.getOrder()));

						serializer.startTag(null, "i");
						// The i element carries file size, width and height as attributes and the
						// remote media URI as its text.
						serializer.attribute(null, "s",
						    Integer.toString(addImageOp.mImage
						        .getImageFileSize()));
						serializer.attribute(null, "w",
						    Integer.toString(addImageOp.mImage.getImageWidth()));
						serializer.attribute(null, "h",
						    Integer.toString(addImageOp.mImage
						        .getImageHeight()));
						serializer.text(addImageOp.mImage.getRemoteMediaUri());
						serializer.endTag(null, "i");

						serializer.startTag(null, "t");
						// The t element's text is the image's private value stored under "l".
						serializer.text(addImageOp.mImage.getPrivateValue("l"));
						serializer.endTag(null, "t");

						serializer.endTag(null, "f");
					}
					else if (op instanceof SwitchOp)
					{
						SwitchOp switchOp = (SwitchOp) op;
						serializer.startTag(null, "s");
						serializer.attribute(null, "o",
						    Integer.toString(switchOp.mOldOrder));
						serializer.attribute(null, "n",
						    Integer.toString(switchOp.mNewOrder));

						serializer.endTag(null, "s");
					}
					else if (op instanceof DeleteOp)
					{
						DeleteOp deleteOp = (DeleteOp) op;
						serializer.startTag(null, "d");
						serializer.attribute(null, "o",
						    Integer.toString(deleteOp.message.getOrder()));

						serializer.endTag(null, "d");
					}
				}

				serializer.endTag("bf", "query");
				serializer.flush();
				res = writer.toString();
			}
			catch (Exception e)
			{
				Log.e(TAG, "exception building xml for iq:", e);
			}
		}

		// Null here means either the type was neither GET nor SET or the serializer threw, and the
		// error was logged.
		return res;
	}

}
