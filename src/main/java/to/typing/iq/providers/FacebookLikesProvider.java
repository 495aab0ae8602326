package to.typing.iq.providers;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import to.typing.iq.FacebookLikesIQ;

/**
 * The IQProvider that creates facebook like objects from the server.
 */
public class FacebookLikesProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        // Returns an empty IQ; nothing is read from the parser, so no field comes from the stanza.
        FacebookLikesIQ iq = new FacebookLikesIQ();
        return iq;
    }
}
