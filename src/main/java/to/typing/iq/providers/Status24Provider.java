/*
 * Parses a status-list IQ into a Status24IQ. Each st element becomes a Status24 built by
 * parseStatus, and top-level si, c and sl elements set the status id, post time and share link
 * returned by a post. parseStatus reads the children of one st and creates the Status24 through
 * initStatus24 on the first recognised child. initStatus24 splits the jid into username and
 * server, and it marks a status unread unless the jid matches the account jid cached in mMyJid. A
 * status flagged deleted gets only its id, its jid parts and a to-delete flag.
 */
package to.typing.iq.providers;

import java.io.IOException;
import java.util.Date;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import to.typing.core.status24.Status24;
import to.typing.core.widgets.Cloud9Message;
import to.typing.federation.RegisterManager;
import to.typing.iq.Status24IQ;

public class Status24Provider implements IQProvider {


	/**
	 * Fetched from RegisterManager on first use and kept for this provider's lifetime, so it is
	 * not looked up again afterwards.
	 */
	private String mMyJid = null;

	private String getMyJid() {

		if (mMyJid == null)
			mMyJid = RegisterManager.getInstance().getAccount().getJid();
		return mMyJid;

	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		Status24IQ iq = new Status24IQ();
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			if (eventType == XmlPullParser.START_TAG) {
				
				
				
				if ("st".equals(elementName)) { // Status element
					// si is required: Long.parseLong throws on a missing value, and nothing here
					// catches it, so the whole parse fails.
					long id = Long.parseLong(parser.getAttributeValue(null, "si"));
					String jid = parser.getAttributeValue(null, "j"); // j
					Status24 status = parseStatus(parser, id, jid);
					// status can be null when the st has no recognised child before its end tag;
					// it is added to the list either way.
					iq.getStatus().add(status);
				}

				if ("si".equals(elementName)) { // Status id
					iq.setStatusId(Long.parseLong(parser.nextText()));
				}
				
				if ("c".equals(elementName)) { // Post time
					iq.setPostTime(Long.parseLong(parser.nextText()));
				}

				if ("sl".equals(elementName)) { // Share link
					iq.setShareLink(parser.nextText());
				}

			} else if (eventType == XmlPullParser.END_TAG
					&& "query".equals(elementName)) {
				done = true;
			}

		}
		return iq;
	}

	/**
	 * Returns null if no m, ttl, c, scc, scv, slc, slv or slbm child appears. The loop stops at
	 * the first END_TAG of any name. Each handled child's end tag is consumed by nextText, so that
	 * is normally the st end tag, but an unrecognised child element would end the loop at its own
	 * end tag.
	 */
	private Status24 parseStatus(XmlPullParser parser, long id, String jid)
			throws XmlPullParserException, IOException {

		boolean done = false;
		Status24 status = null;
		
		String deleted = parser.getAttributeValue(null, "sd");
		
		// Any sd other than "1", including a missing one, means the children are read.
		if (!"1".equals(deleted))
		{	
		
			while (!done) {
				int eventType = parser.next();
				String elementName = parser.getName();
				if (eventType == XmlPullParser.START_TAG) {
					if ("m".equals(elementName)) { // Message
						if (status == null)
							status = initStatus24(id, jid);					
						boolean ready = status.setMessageFromString(parser.nextText(), jid, status.getStatusId());
						// If c came earlier, its timestamp dates the message here; if c comes
						// later, the c branch below sets the date on the message, so either order
						// ends with the date set.
						long c = status.getCreatedAt();
						if (c > 0)
							status.getMessage().setDate(new Date(c));
						status.setIsReadyToShow(ready);					
					}
					if ("ttl".equals(elementName)) { // TTL
						if (status == null)
							status = initStatus24(id, jid);					
						int hours = Integer.parseInt(parser.nextText());
						status.setTimeToLive(hours);
					}
					if ("c".equals(elementName)) { // Timestamp
						if (status == null)
							status = initStatus24(id, jid);					
						long c = Long.parseLong(parser.nextText());
						status.setCreatedAt(c);
						Cloud9Message m = status.getMessage();
						if (m != null)
							m.setDate(new Date(c));					
					}
					
					
					if ("scc".equals(elementName)) { // Status Comment Count
						if (status == null)
							status = initStatus24(id, jid);					
						int c = Integer.parseInt(parser.nextText());
						status.setCommentsCount(c);
					}
					
					if ("scv".equals(elementName)) { // Status Comment Version
						if (status == null)
							status = initStatus24(id, jid);					
						String version = parser.nextText();
						status.setCommentsVersion(version);
					}

					if ("slc".equals(elementName)) { // Status Likes Count
						if (status == null)
							status = initStatus24(id, jid);					
						int c = Integer.parseInt(parser.nextText());
						status.setLikesCount(c);
					}
					
					if ("slv".equals(elementName)) { // Status Likes Version
						if (status == null)
							status = initStatus24(id, jid);					
						String version = parser.nextText();
						status.setLikesVersion(version);
					}
					
					if ("slbm".equals(elementName)) { // Status Likes By Me
						if (status == null)
							status = initStatus24(id, jid);					
						int c = Integer.parseInt(parser.nextText());
						// Any non-zero number, for example 2, counts as liked by me.
						if (c == 0)
							status.setLikedByMe(false);
						else
							status.setLikedByMe(true);
					}

				} else if (eventType == XmlPullParser.END_TAG) {
					done = true;
				}
			}
		}
		else {
			// The children are not read here, so the parser is still on the st start tag when this
			// returns.
			status = initStatus24(id, jid);
			status.setIsToDelete(true);
		}
		return status;
	}
	
	/**
	 * For "user@host", split gives username "user" and server "host". A jid without '@' has only
	 * one part, so separated[1] throws ArrayIndexOutOfBoundsException.
	 */
	private Status24 initStatus24(long id, String jid) {
		
		Status24 status = new Status24();
		status.setStatusId(id);
		String[] separated = jid.split("@");
		status.setUsername(separated[0]);			
		status.setServer(separated[1]);
		// This is an exact string comparison with the cached account jid.
		boolean isMyStatus = jid.equals(getMyJid()); //Don't mark own status as unread.
		status.setIsUnread(!isMyStatus);
		return status ;
	}

}
