/*
 * Calls the up IQ handler of a ChatServer directly, with no socket and with hand-built sessions. A
 * set from a stores a profile and returns its version. A get from b naming a with an older version
 * then returns a's profile, and naming the current version returns no children.
 */
package to.typing.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Profiles (up) on the stand-in: an update is what another user's fetch returns, once per version. */
public class ProfileHandlerTest {

    /**
     * Only jid and domain are set, with null passed to the constructor for the second argument;
     * the handler gets nothing else about the caller.
     */
    private static Session session(ChatServer server, String jid) {
        Session session = new Session(server, null);
        session.jid = jid;
        session.domain = "typing.test";
        return session;
    }

    @Test
    public void updateIsSeenByAnotherUsersFetchUntilTheyHaveItsVersion() throws Exception {
        // The server is never started; the handler is called in-process.
        ChatServer server = new ChatServer(0);
        server.addAccount("a@typing.test", "pa");
        server.addAccount("b@typing.test", "pb");
        IqHandler profiles = server.iqHandler("up");

        Node set = new Node("iq", "jabber:client").attr("type", "set")
                .add(new Node("query", "up").add(new Node("u", null).text("Ann")).add(new Node("m", null).text("hi")));
        String version = profiles.handle(session(server, "a@typing.test"), set).attr("v");

        Node get = new Node("iq", "jabber:client").attr("type", "get").attr("to", "typing.test")
                .add(new Node("query", "up").add(new Node("ul", null).add(new Node("us", null).attr("j", "a").attr("v", "1"))));
        Node answer = profiles.handle(session(server, "b@typing.test"), get);
        Node user = answer.child("us", null);
        assertEquals("a@typing.test", user.attr("j"));
        assertEquals(version, user.attr("v"));
        assertEquals("Ann", user.childText("u"));
        assertEquals("hi", user.childText("m"));

        // The client's v is set to the returned version; once it is current, the answer is empty.
        get.children.get(0).children.get(0).children.get(0).attr("v", version);
        assertTrue(profiles.handle(session(server, "b@typing.test"), get).children.isEmpty());
    }
}
