package to.typing.core.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PrivacyList;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.PrivacyItem;
import org.jivesoftware.smack.provider.ProviderManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import to.typing.App;
import to.typing.content_providers.Cloud9imDatabase;
import to.typing.federation.Account;
import to.typing.federation.RegisterManager;
import to.typing.iq.providers.C9IMRosterProvider;
import to.typing.stubserver.ChatServer;

/**
 * What the app keeps while offline: the roster (table roster, read by Roster.dbRoster) and the
 * privacy list that blocks a user (tables privacy_list and privacy_item), both created by
 * Cloud9imDatabase.onCreate.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsStorageTest {

    @Test
    public void rosterIsStoredAfterLogin() throws Exception {
        ChatServer server = new ChatServer(0).start();
        server.addAccount("a@typing.test", "pa");
        server.addAccount("b@typing.test", "pb");
        ProviderManager.getInstance().addIQProvider("iq", "jabber:client", new C9IMRosterProvider());
        // b stays offline: one device keeps one user's roster, and b's answer is not needed for
        // a's request (ask="subscribe") to make b a contact.
        XMPPConnection a = login(server, "a", "pa");
        a.getRoster().createEntry("b@typing.test", "Bea", null);
        for (int i = 0; i < 50 && (a.getRoster().getEntry("b@typing.test") == null
                || !a.getRoster().getEntry("b@typing.test").isContact()); i++) {
            Thread.sleep(100);
        }
        a.disconnect();
        server.stop();
        assertTrue(Roster.dbRoster(RuntimeEnvironment.getApplication()).getEntry("b@typing.test").isContact());
    }

    private static XMPPConnection login(ChatServer server, String user, String password) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", server.getPort(), "typing.test");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        XMPPConnection connection = new XMPPConnection(config, RuntimeEnvironment.getApplication());
        Account account = new Account();
        account.username = user;
        account.service_name = "typing.test";
        account.password = password;
        // As the app does: QuickPacketWriter logs in with RegisterManager's account (and it picks the resource).
        RegisterManager.getInstance().setAccountInfo(account);
        connection.setAccount(account);
        connection.connect();
        return connection;
    }

    @Test
    public void blockedUserSurvivesRestart() throws Exception {
        PrivacyItem deny = new PrivacyItem("jid", false, 0);
        deny.setFilterMessage(true);
        deny.setValue("a@typing.test");
        List<PrivacyItem> items = new ArrayList<PrivacyItem>();
        items.add(deny);
        new PrivacyList(true, true, "B", items, "3").save();

        SQLiteDatabase db = Cloud9imDatabase.getInstance(App.getInstance()).getReadableDatabase();
        PrivacyList stored = PrivacyList.loadPrivacyLists(db).get(0);
        assertEquals("3", stored.getListVersion());
        PrivacyItem item = stored.getItems().get(0);
        assertEquals(PrivacyItem.Type.jid, item.getType());
        assertEquals("a@typing.test", item.getValue());
        assertFalse(item.isAllow());
        assertTrue(item.isFilterMessage());
    }
}
