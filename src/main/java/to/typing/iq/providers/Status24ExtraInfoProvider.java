/*
 * Parses an XMPP IQ reply about a status's comments and likes into a Status24ExtraInfoIQ, reading
 * pull-parser events until the closing query tag. Version attributes from cl and ll elements are
 * kept in instance fields and stamped onto each later comment or like item, so a version element
 * must come before its items to apply to them. Items whose attributes fail to parse are logged and
 * skipped instead of aborting the IQ. Elements returned by send operations (new comment id, old
 * and new versions, timestamp) are copied onto the IQ as text.
 */
package to.typing.iq.providers;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import to.typing.Log;
import to.typing.core.status24.Status24Comments;
import to.typing.core.status24.Status24Likes;
import to.typing.iq.Status24ExtraInfoIQ;

public class Status24ExtraInfoProvider implements IQProvider {

	private static final String TAG = Status24ExtraInfoProvider.class
			.getSimpleName();
	/**
	 * Neither version field is reset when parseIQ starts, so a reply without cl or ll reuses the
	 * versions from the previous reply parsed by this provider; the first value is "".
	 */
	private String mCommentVersion = "";
	private String mLikesVersion = "";

	public String getCommentVersion() {
		return mCommentVersion;
	}

	public String getLikesVersion() {
		return mLikesVersion;
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		Status24ExtraInfoIQ iq = new Status24ExtraInfoIQ();
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			if (eventType == XmlPullParser.START_TAG) {

				if ("cl".equals(elementName)) { // current Version Comments
					mCommentVersion = parser.getAttributeValue(null, "v"); // v
				}

				if ("ll".equals(elementName)) { // current Version Likes
					mLikesVersion = parser.getAttributeValue(null, "v"); // v
				}

				if ("ci".equals(elementName)) { // Comment Item

					try {
						// Long.parseLong throws NumberFormatException when cu or clc is missing or
						// not numeric, and the catch below turns that into a logged skip of this
						// one comment.
						long commentId = Long.parseLong(parser
								.getAttributeValue(null, "cu"));// cu
						String deleted = parser
								.getAttributeValue(null, "cd");// cd
						String jid = parser.getAttributeValue(null, "cj"); // cj
						long createdAt = Long.parseLong(parser
								.getAttributeValue(null, "clc")); // clc
						// nextText consumes the text and the ci end tag, so the outer loop resumes
						// after this item.
						String comment = parser.nextText();
						String version = mCommentVersion;

						Status24Comments commentFromIQ;
						// Only the exact string "1" marks the comment deleted; a missing attribute
						// or any other value gives false.
						if ("1".equals(deleted)) {
							commentFromIQ = new Status24Comments(commentId,
									jid, createdAt, comment, version, true);
						} else {
							commentFromIQ = new Status24Comments(commentId,
									jid, createdAt, comment, version, false);
						}
												
						iq.getComments().add(commentFromIQ);
						iq.setCommentsVersion(mCommentVersion);

					} catch (Exception e) {
						Log.e(TAG, "Error parsing comments", e);
					}

				}

				if ("li".equals(elementName)) { // Like Item

					try {
						String like = parser.getAttributeValue(null, "llk");// llk
						String jid = parser.getAttributeValue(null, "lj"); // lj
						long createdAt = Long.parseLong(parser
								.getAttributeValue(null, "llc")); // llc
						String version = mLikesVersion;

						Status24Likes likeFromIQ;
						// llk "1" passes false as the last constructor flag, and any other value,
						// including a missing attribute, passes true.
						if ((like != null && ("1".equals(like)))) {

							likeFromIQ = new Status24Likes(jid, createdAt,
									version, false);
						} else {

							likeFromIQ = new Status24Likes(jid, createdAt,
									version, true);
						}

						iq.getLikes().add(likeFromIQ);
						iq.setLikesVersion(mLikesVersion);

					} catch (Exception e) {
						Log.e(TAG, "Error parsing like", e);
					}
				}

				// TAGs from send operations
				if ("cu".equals(elementName)) {
					iq.setCommentIdReturned(parser.nextText());
				}

				if ("ov".equals(elementName)) {
					iq.setOldVersionReturned(parser.nextText());
				}

				if ("nv".equals(elementName)) {
					iq.setNewVersionReturned(parser.nextText());
				}

				// Both clc and llc write the same createdAt field, so if a reply holds both, the
				// later one wins.
				if ("clc".equals(elementName)) { // Timestamp - reuse old var
					iq.setCreatedAtReturned(parser.nextText());
				}

				if ("llc".equals(elementName)) { // Timestamp - reuse old var
					iq.setCreatedAtReturned(parser.nextText());
				}

			} else if (eventType == XmlPullParser.END_TAG
					&& "query".equals(elementName)) {
				// Only the query end tag stops the loop; end tags of items and other elements are
				// ignored.
				done = true;
			}

		}
		return iq;
	}

}
