/*
 * Builds S3Credentials from a storage-token IQ, copying the text of each one-letter child element
 * into the matching credential field until the closing query tag. Element names are
 * case-sensitive: t is the session token and T is its TTL. The expiration date is tried against
 * two DelayInformation formats from Smack, then against a UTC pattern with a literal Z.
 */
package to.typing.iq.providers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.xmlpull.v1.XmlPullParser;

import to.typing.iq.S3Credentials;

public class StorageTokenProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		S3Credentials storageToken = new S3Credentials();
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String elementName = parser.getName();
				if ("a".equals(elementName)) { // AccesKeyId
					storageToken.mAccessKeyID = parser.nextText();
				}

				else if ("s".equals(elementName)) { // SecretAccessKey
					storageToken.mSecretAccessKey = parser.nextText();
				}

				else if ("t".equals(elementName)) { // SessionToken
					storageToken.mSessionToken = parser.nextText();
				}

				else if ("e".equals(elementName)) { // ExpirationDate
					String dateString = parser.nextText();
					Date stamp;
					try {
						// SimpleDateFormat is not thread-safe, and these formats are shared static
						// fields, so each parse holds that format's lock.
						synchronized (DelayInformation.UTC_FORMAT) {
							stamp = DelayInformation.UTC_FORMAT
									.parse(dateString);
						}
					} catch (ParseException e) {
						try {

							synchronized (DelayInformation.NEW_UTC_FORMAT) {
								stamp = DelayInformation.NEW_UTC_FORMAT
										.parse(dateString);
							}

						}

						catch (ParseException e1) {
							// This is the last fallback: if it also throws ParseException, the
							// exception leaves parseIQ and the whole IQ is lost.
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", 
									Locale.getDefault());
							formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
							stamp = formatter.parse(dateString);
						}
					}

					storageToken.mExpirationDate = stamp;
				}

				else if ("T".equals(elementName)) { // SessionToken TTL
					// Long.parseLong throws on text that is not numeric, which aborts the parse.
					storageToken.mSessionTokenTTL = Long.parseLong(parser
							.nextText());
				}

				else if ("b".equals(elementName)) { // bucket
					storageToken.mBucket = parser.nextText();
				}
				
				else if ("f".equals(elementName)) { // file upload prefix
					storageToken.mFileUploadPrefix = parser.nextText();
				}
				
				else if ("l".equals(elementName)) { // log upload prefix
					storageToken.mLogUploadPrefix = parser.nextText();
				}
				
				else if ("c".equals(elementName)) { // crash upload prefix
					storageToken.mCrashUploadPrefix = parser.nextText();
				}

			} else if (eventType == XmlPullParser.END_TAG
					&& "query".equals(parser.getName())) {
				done = true;
			}
		}
		return storageToken;
	}
}
