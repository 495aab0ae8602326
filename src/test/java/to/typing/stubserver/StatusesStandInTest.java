/*
 * Runs status, memory, favourite and storage-credential IQs over real Smack connections against a
 * ChatServer wired to a WebStandIn. setUp starts both servers and points Config at the web one. It
 * registers one generic provider that reads any query in svq, svqx, mem, bf and bt into a Node,
 * plus StorageTokenProvider for st. Requests go out as RawIq carrying handwritten child XML, and
 * ask matches each reply by packet ID and fails on an error. Every connection login opens is kept
 * in a list, so tearDown closes them all before stopping the servers.
 */
package to.typing.stubserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.TransferManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import to.typing.federation.Account;
import to.typing.federation.RegisterManager;
import to.typing.iq.S3Credentials;
import to.typing.iq.providers.StorageTokenProvider;

/**
 * The stand-in's status, memory, favourite and storage IQs through the fork's connection. The
 * app's IQ classes for svq, svqx, mem and bf are still excluded, so those requests are written as
 * their getChildElementXML writes them and the answers read as Nodes.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusesStandInTest {

    private static final String DOMAIN = "typing.test";
    private ChatServer server;
    private WebStandIn web;
    /**
     * Filled by login and drained by tearDown, so connections are closed even when a test fails
     * midway.
     */
    private final List<XMPPConnection> connections = new ArrayList<XMPPConnection>();

    /** An IQ whose child is given as XML, or read into a Node. */
    static class RawIq extends IQ {
        /**
         * xml is sent as-is as the child element; child is filled only on replies parsed by the
         * provider in setUp.
         */
        final String xml;
        Node child;

        RawIq(IQ.Type type, String xml) {
            setType(type);
            this.xml = xml;
        }

        public String getChildElementXML() {
            return xml;
        }
    }

    @Before
    public void setUp() throws Exception {
        web = new WebStandIn(0).start();
        StandInSettings.pointAt(web.getPort());
        // setWeb links the chat server to the web server before start; the bt count below depends
        // on the web server's data file.
        server = new ChatServer(0).setWeb(web).start();
        server.addAccount("a@" + DOMAIN, "pa");
        server.addAccount("b@" + DOMAIN, "pb");
        IQProvider raw = new IQProvider() {
            public IQ parseIQ(XmlPullParser parser) throws Exception {
                // xml stays null because a parsed reply is read only through child.
                RawIq iq = new RawIq(IQ.Type.RESULT, null);
                iq.child = Node.parse(parser);
                return iq;
            }
        };
        // One provider instance serves all five namespaces, so every answer in them arrives as a
        // RawIq.
        for (String ns : new String[] {"svq", "svqx", "mem", "bf", "bt"}) {
            ProviderManager.getInstance().addIQProvider("query", ns, raw);
        }
        // As TypingService registers it.
        ProviderManager.getInstance().addIQProvider("query", "st", new StorageTokenProvider());
    }

    @After
    public void tearDown() throws Exception {
        for (XMPPConnection connection : connections) {
            connection.disconnect();
        }
        // Clients are closed before the servers stop.
        server.stop();
        web.stop();
    }

    /**
     * RegisterManager holds a single account, so each login replaces it; the order of logins
     * decides which account each connect uses.
     */
    private XMPPConnection login(String user, String password) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", server.getPort(), DOMAIN);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        XMPPConnection connection = new XMPPConnection(config, RuntimeEnvironment.getApplication());
        Account account = new Account();
        account.username = user;
        account.service_name = DOMAIN;
        account.password = password;
        // As the app does: QuickPacketWriter logs in with RegisterManager's account (and it picks the resource).
        RegisterManager.getInstance().setAccountInfo(account);
        connection.setAccount(account);
        connections.add(connection);
        connection.connect();
        return connection;
    }

    private static IQ ask(XMPPConnection connection, IQ iq) {
        // The collector exists before the send, so a fast answer is still caught. It waits up to
        // 5000 ms, and a timeout or an error reply fails the test.
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        connection.sendPacket(iq);
        IQ answer = (IQ) collector.nextResult(5000);
        // cancel stops the collector from gathering more packets once the answer is in.
        collector.cancel();
        assertNotNull(answer);
        assertNull(answer.getError());
        return answer;
    }

    private static Node ask(XMPPConnection connection, IQ.Type type, String ns, String content) {
        // Wraps content in a query of namespace ns and returns the parsed child; the cast holds
        // only for namespaces given the raw provider in setUp.
        return ((RawIq) ask(connection, new RawIq(type, "<query xmlns=\"" + ns + "\">" + content + "</query>"))).child;
    }

    @Test
    public void statusPostedByAIsListedForBAndBsLikeAndCommentChangeAsCounts() throws Exception {
        XMPPConnection a = login("a", "pa");
        XMPPConnection b = login("b", "pb");
        // As Status24IQ writes a post: the message XML escaped inside m.
        String id = ask(a, IQ.Type.SET, "svq", "<m>&lt;message id=&quot;p1&quot;&gt;&lt;body&gt;hi&lt;/body&gt;&lt;/message&gt;</m>"
                + "<pi>77</pi><ttl>0</ttl><ss>0</ss>").childText("si");
        // An empty get from b lists all statuses. The first st is a's post, with m unescaped back
        // to XML and like count slc at 0.
        Node listed = ask(b, IQ.Type.GET, "svq", "").child("st", null);
        assertEquals(id, listed.attr("si"));
        assertEquals("a@" + DOMAIN, listed.attr("j"));
        assertEquals("<message id=\"p1\"><body>hi</body></message>", listed.childText("m"));
        assertEquals("0", listed.childText("slc"));
        // Only what came after the last id the client has.
        assertNull(ask(b, IQ.Type.GET, "svq", "<j>a</j><lsi>" + id + "</lsi>").child("st", null));

        // la with llk 1 likes the status; the answer reports old value ov 0 and new value nv 1.
        Node liked = ask(b, IQ.Type.SET, "svqx", "<la si=\"" + id + "\" llk=\"1\"/>");
        assertEquals("0", liked.childText("ov"));
        assertEquals("1", liked.childText("nv"));
        ask(b, IQ.Type.SET, "svqx", "<ca si=\"" + id + "\" cpi=\"12\">nice</ca>");
        // Liked and commented, it is listed again past the client's last id.
        Node seenByA = ask(a, IQ.Type.GET, "svq", "<lsi>" + id + "</lsi>").child("st", null);
        // slc and scc each count the one like and one comment from b; slbm stays 0.
        assertEquals("1", seenByA.childText("slc"));
        assertEquals("1", seenByA.childText("scc"));
        assertEquals("0", seenByA.childText("slbm"));
        // A svqx get by si returns the comment list cl and the like list ll, whose liker lj is b.
        Node extra = ask(a, IQ.Type.GET, "svqx", "<si>" + id + "</si>");
        assertEquals("nice", extra.child("cl", null).child("ci", null).text);
        assertEquals("b@" + DOMAIN, extra.child("ll", null).child("li", null).attr("lj"));

        // Only its poster deletes it; then it is listed as deleted.
        RawIq foreign = new RawIq(IQ.Type.SET, "<query xmlns=\"svq\"><d>" + id + "</d></query>");
        // b's delete is sent without waiting for an answer; the assertion below checks only the
        // state after a's own delete.
        b.sendPacket(foreign);
        ask(a, IQ.Type.SET, "svq", "<d>" + id + "</d>");
        // sd 1 marks the status as deleted in b's listing.
        assertEquals("1", ask(b, IQ.Type.GET, "svq", "").child("st", null).attr("sd"));
    }

    @Test
    public void memoryAddedIsListedAfterItsIdAndRemoved() throws Exception {
        XMPPConnection a = login("a", "pa");
        // Adds a memory with URL u, preview p, type image and ou naming b; the answer's m carries
        // the new id i.
        Node added = ask(a, IQ.Type.SET, "mem", "<u>http://h/m.jpg</u><p>http://h/t.jpg</p><t>image</t><ou>b@" + DOMAIN + "</ou>")
                .child("m", null);
        String id = added.childText("i");
        Node listed = ask(a, IQ.Type.GET, "mem", "").child("m", null);
        assertEquals(id, listed.childText("i"));
        assertEquals("http://h/m.jpg", listed.childText("u"));
        // Asking with i set to the newest id returns nothing newer.
        assertNull(ask(a, IQ.Type.GET, "mem", "<i>" + id + "</i>").child("m", null));
        // b sees none of the memories a added.
        assertNull(ask(login("b", "pb"), IQ.Type.GET, "mem", "").child("m", null));
        // r removes by id, after which a's list is empty.
        ask(a, IQ.Type.SET, "mem", "<r>" + id + "</r>");
        assertNull(ask(a, IQ.Type.GET, "mem", "").child("m", null));
    }

    @Test
    public void favouriteAddedOnOneDeviceIsListedOnAnotherAndTopsTheTopRated() throws Exception {
        XMPPConnection phone = login("a", "pa");
        // Only the image URL of this favourite is checked later.
        ask(phone, IQ.Type.SET, "bf", "<f o=\"1\"><i s=\"10\" w=\"4\" h=\"3\">http://h/cat.png</i><t>http://h/cat-t.png</t></f>");
        // The phone disconnects before the tablet logs in as the same user, so the favourite can
        // only come from the server.
        phone.disconnect();
        XMPPConnection tablet = login("a", "pa");
        // Index 1, count 20; the answer's c counts a's favourites, here 1.
        Node favourites = ask(tablet, IQ.Type.GET, "bf", "<index>1</index><count>20</count><reverse>0</reverse>");
        assertEquals("1", favourites.attr("c"));
        assertEquals("http://h/cat.png", favourites.child("f", null).childText("i"));
        // Another user reads a's favourites by name.
        XMPPConnection b = login("b", "pb");
        // u names the owner whose favourites b reads.
        assertEquals("http://h/cat.png", ask(b, IQ.Type.GET, "bf", "<u>a</u><reverse>1</reverse>").child("f", null).childText("i"));

        // Index 0, count 3 returns three children: the top-rated favourite first, then images from
        // the data file. c counts them all, so with 5 rows in bing.tsv it would be "6".
        Node top = ask(b, IQ.Type.GET, "bt", "<index>0</index><count>3</count>");
        assertEquals("http://h/cat.png", top.child("topRated", null).childText("i"));
        // Then the data file's images.
        assertEquals(3, top.children.size());
        assertEquals(Integer.toString(1 + web.rows("bing.tsv").size()), top.attr("c"));
    }

    @Test
    public void storageCredentialsFromStSignAnUploadTheStoreAccepts() throws Exception {
        XMPPConnection a = login("a", "pa");
        // ask returns the reply as built by StorageTokenProvider, cast to S3Credentials.
        S3Credentials st = (S3Credentials) ask(a, new S3Credentials());
        // As S3FileUploader.uploadFile builds its client and key.
        AmazonS3Client client = new AmazonS3Client(new BasicSessionCredentials(st.mAccessKeyID, st.mSecretAccessKey,
                st.mSessionToken), new ClientConfiguration());
        client.setEndpoint(to.typing.Config.S3_ENDPOINT);
        File file = File.createTempFile("status", ".jpg");
        Files.write(file.toPath(), "jpeg".getBytes());
        // The key is the prefix from st followed by the path used for message images.
        String key = st.mFileUploadPrefix + "/messages/images/1_status.jpg";
        // The upload goes to the bucket named by st, signed with the session credentials from st.
        new TransferManager(client).upload(new PutObjectRequest(st.mBucket, key, file)).waitForCompletion();
        // A plain GET of endpoint/bucket/key must return the same four bytes.
        assertArrayEquals("jpeg".getBytes(), EntityUtils.toByteArray(new DefaultHttpClient().execute(
                new HttpGet(to.typing.Config.S3_ENDPOINT + "/" + st.mBucket + "/" + key)).getEntity()));
    }
}
