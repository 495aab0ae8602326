/*
 * Android service that owns a single static XMPP connection from the Smack library and shares it
 * with bound clients through LocalBinder. onCreate forces several manager classes to load and
 * registers IQ and packet-extension parsers with Smack's ProviderManager, so incoming packets can
 * be parsed before any connection exists. Binding or starting the service then calls
 * connectIfRegistered, which builds the connection once from the stored account and starts an
 * asynchronous connect and login. Because the field is static, the static status helpers and
 * sendGCMRegistrationId see the same connection as every instance. onDestroy disconnects it but
 * keeps the object, so a later bind reuses it.
 */
package to.typing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.google.android.gcm.GCMRegistrar;

import javax.net.ssl.SSLSocketFactory;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.AwayPresence;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.PrivacyProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.LastActivity;
import org.jivesoftware.smackx.provider.DataFormProvider;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverItemsProvider;
import org.jivesoftware.smackx.provider.MUCAdminProvider;
import org.jivesoftware.smackx.provider.MUCOwnerProvider;
import org.jivesoftware.smackx.provider.MUCUserProvider;

import to.typing.core.S3FileUploader;
import to.typing.core.user.UserManager;
import to.typing.core.widgets.WidgetManager;
import to.typing.core.widgets.WidgetMessagePacketExtensionProvider;
import to.typing.federation.Account;
import to.typing.federation.RegisterManager;
import to.typing.iq.UserSettingsIQ;
import to.typing.iq.providers.BingFavoritesProvider;
import to.typing.iq.providers.BingTopRatedProvider;
import to.typing.iq.providers.C9IMRosterProvider;
import to.typing.iq.providers.ChatHistoryProvider;
import to.typing.iq.providers.ContactListProvider;
import to.typing.iq.providers.FacebookLikesProvider;
import to.typing.iq.providers.MemoriesProvider;
import to.typing.iq.providers.Status24ExtraInfoProvider;
import to.typing.iq.providers.Status24Provider;
import to.typing.iq.providers.StorageTokenProvider;
import to.typing.iq.providers.UserProfileProvider;
import to.typing.iq.providers.UserSettingsProvider;
import to.typing.iq.providers.YoutubeFavoritesProvider;
import to.typing.iq.providers.YoutubeTopRatedProvider;
import to.typing.muc.providers.MucInvitedUserProvider;
import to.typing.muc.providers.MucInviterUserProvider;
import to.typing.muc.providers.MucLeaveProvider;
import to.typing.packetExtensions.ControlExtensionProvider;
import to.typing.packetExtensions.MessageStateProvider;
import to.typing.packetExtensions.NewContactProvider;

public class TypingService extends Service {
	private final static String TAG = TypingService.class.getSimpleName();

	/**
	 * Handed to every binding client; getService on it returns this service instance.
	 */
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Static so the static helpers below work without a service reference; in this class it is
	 * assigned only in connectIfRegistered and setConnection.
	 */
	private static XMPPConnection mConnection = null;
	/**
	 * Binds minus unbinds; in this class the value is only logged.
	 */
	private int mBindCount = 0;

	public XMPPConnection getConnection() {
		return mConnection;
	}

	public class LocalBinder extends Binder {
		public TypingService getService() {
			return TypingService.this;
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind also tries to connect, so a client that binds before an account exists gets no
		// connection until a later bind or start.
		mBindCount++;
		Log.i(TAG, "binded count:" + mBindCount);
		connectIfRegistered();
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		mBindCount--;
		Log.i(TAG, "binded count:" + mBindCount);
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		configure();
	}

	@Override
	public void onDestroy() {

		// Only disconnects; the field keeps the object, so connectIfRegistered will reuse it
		// rather than build a new one.
		if (mConnection != null && mConnection.isConnected()) {
			mConnection.disconnect();

		}
		Log.i(TAG, "service destroyed");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		connectIfRegistered();
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onStartCommand again and so reconnects.
		return START_STICKY;
	}

	/**
	 * Returns without action for a missing account, one with no jid, or a dummy account. The
	 * connection and its manager setup happen only on the first call; later calls just repeat
	 * connectAndAuthenticateAsync on the same object.
	 */
	public void connectIfRegistered() {
		RegisterManager rm = RegisterManager.getInstance();
		Account account = rm.getAccount();
		if (account == null || account.getJid() == null || account.isDummy())
			return;
		if (mConnection == null) {
			// The host is Config.XmppHost when set, otherwise the account's service name; the port
			// is always 443 and the service name is the XMPP domain. With no XmppHost, the host
			// and the domain are the same value.
			ConnectionConfiguration config = new ConnectionConfiguration(
					Config.XmppHost != null ? Config.XmppHost
							: account.service_name, 443,
					account.service_name);
			config.setDebuggerEnabled(true);
			config.setSecurityMode(Config.ConfigMode);
			// A TLS socket factory is installed for every security mode except disabled.
			if (Config.ConfigMode != ConnectionConfiguration.SecurityMode.disabled)
				config.setSocketFactory(SSLSocketFactory.getDefault());
			mConnection = new XMPPConnection(config, this);
			mConnection.setAccount(account);
			Log.d(TAG, "VOU FAZER CONFIGURE AO UserManager no if registered");
			// The user and widget managers get the new connection before it connects, once per
			// connection object.
			UserManager.configure(mConnection, this);
			WidgetManager.configure(mConnection, this);
		}
		mConnection.connectAndAuthenticateAsync();
	}

	/**
	 * Loads the listed classes by name so their static initializers run before any connection is
	 * made. It then sets the reply timeout and registers parsers, each keyed by element name and
	 * namespace.
	 */
	private void configure() {
		// force the static initialization of these classes
		try {
			Class r = Class.forName(ReconnectionManager.class.getName());
			Log.d(TAG,
					"hack for ReconnectionManager static initialization be called"
							+ r.toString());
			r = Class.forName(UserManager.class.getName());
			Log.d(TAG,
					"hack for Cloud9UserManager static initialization be called"
							+ r.toString());
			r = Class.forName(WidgetManager.class.getName());
			Log.d(TAG,
					"hack for WidgetManager static initialization be called"
							+ r.toString());
			
			r = Class.forName(S3FileUploader.class.getName());
			Log.d(TAG,
					"hack for S3FileUploader static initialization be called"
							+ r.toString());

			r = Class.forName(RegisterManager.class.getName());
			Log.d(TAG,
					"hack for RegisterManager static initialization be called"
							+ r.toString());

			r = Class.forName(ServiceDiscoveryManager.class.getName());
			r = Class.forName(MultiUserChat.class.getName());
		} catch (ClassNotFoundException e) {
			// A class that fails to load stops the loading of those after it, but the timeout and
			// provider registration below still run.
			Log.e(TAG, "exception applying hack for ReconnectionManager: ", e);
		}
		// Reply timeout in milliseconds; sendGCMRegistrationId reads it back as its wait limit.
		SmackConfiguration.setPacketReplyTimeout(10000);

		ProviderManager pm = ProviderManager.getInstance();
		// The roster parser is registered both for the standard roster query and for a bare iq
		// element in the jabber:client namespace.
		pm.addIQProvider("query", "jabber:iq:roster",
				new C9IMRosterProvider());
		pm.addIQProvider("iq", "jabber:client",
				new C9IMRosterProvider());
		pm.addIQProvider("query", "up",
				new UserProfileProvider());
		pm.addIQProvider("query", "us",
				new UserSettingsProvider());
		pm.addIQProvider("query", "st",
				new StorageTokenProvider());
		pm.addIQProvider("query", "uc",
				new ContactListProvider());
		pm.addIQProvider("query", "miris:chat:history",
				new ChatHistoryProvider());
		pm.addIQProvider("query", "bt", new BingTopRatedProvider());
		pm.addIQProvider("query", "bf", new BingFavoritesProvider());
		pm.addIQProvider("query", "yt", new YoutubeTopRatedProvider());
		pm.addIQProvider("query", "yf", new YoutubeFavoritesProvider());
		pm.addIQProvider("query", "ufblk", new FacebookLikesProvider());
		pm.addIQProvider("query", "jabber:iq:privacy", new PrivacyProvider());
		pm.addIQProvider("query", "jabber:iq:last",
				new LastActivity.Provider());
		pm.addIQProvider("query", "svq", new Status24Provider());
		pm.addIQProvider("query", "mem", new MemoriesProvider());
		pm.addIQProvider("query", "svqx", new Status24ExtraInfoProvider());
		pm.addExtensionProvider("w", "w",
				new WidgetMessagePacketExtensionProvider());
		pm.addExtensionProvider("C", "C", new ControlExtensionProvider());
		// Both delay and resend elements in urn:xmpp:delay are parsed as delay info.
		pm.addExtensionProvider("delay", "urn:xmpp:delay",
				new DelayInfoProvider());
		pm.addExtensionProvider("resend", "urn:xmpp:delay",
				new DelayInfoProvider());
		// Four element names in namespace S share the same message-state parser.
		pm.addExtensionProvider("r", "S", new MessageStateProvider());
		pm.addExtensionProvider("s", "S", new MessageStateProvider());
		pm.addExtensionProvider("f", "S", new MessageStateProvider());
		pm.addExtensionProvider("A", "S", new MessageStateProvider());
		pm.addExtensionProvider("x", "jabber:x:conference",
				new GroupChatInvitation.Provider());
		pm.addIQProvider("query",
				"http://jabber.org/protocol/disco#items",
				new DiscoverItemsProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/disco#info",
				new DiscoverInfoProvider());

		// Data Forms
		pm.addExtensionProvider("x", "jabber:x:data",
				new DataFormProvider());

		// MUC User
		pm.addExtensionProvider("x",
				"http://jabber.org/protocol/muc#user",
				new MUCUserProvider());
		pm.addIQProvider("query",
				"http://jabber.org/protocol/muc#admin",
				new MUCAdminProvider());
		pm.addIQProvider("query",
				"http://jabber.org/protocol/muc#owner",
				new MUCOwnerProvider());
		pm.addExtensionProvider("invitee", "muc_invited",
				new MucInvitedUserProvider());
		pm.addExtensionProvider("i", "muc_inviter",
				new MucInviterUserProvider());
		pm.addExtensionProvider("l", "muc_leave",
				new MucLeaveProvider());
		pm.addExtensionProvider("nc", "nc",
				new NewContactProvider());

	}

	/**
	 * Accepts a connection only while none exists. Unlike connectIfRegistered, it configures no
	 * managers; connect() does that when called afterwards.
	 */
	public void setConnection(XMPPConnection connection) throws XMPPException {
		if (mConnection != null)
			throw new XMPPException("Already have a connection setup");
		mConnection = connection;
	}

	/**
	 * Logs in with the stored account's username, password and resource, so the connection must
	 * already be connected.
	 */
	public void login() throws XMPPException {
		Account account = RegisterManager.getInstance().getAccount();
		mConnection.login(account.username, account.password, account.resource);
	}

	/**
	 * Configures the managers with the application context rather than the service, then connects
	 * synchronously and lets any XMPPException reach the caller.
	 */
	public void connect() throws XMPPException {
		Log.d(TAG, "VOU FAZER CONFIGURE AO UserManager");
		UserManager.configure(mConnection, getApplicationContext());
		WidgetManager.configure(mConnection, getApplicationContext());
		mConnection.connect();
	}

	public void disconnect() {
		if (isConnected())
			mConnection.disconnect();
	}

	/**
	 * Presence updates are skipped without notice while disconnected.
	 */
	public void away() {
		if (isConnected())
			mConnection.sendPacket(new AwayPresence());
	}

	public void available() {
		if (isConnected())
			mConnection
					.sendPacket(new Presence(Presence.Type.available));
	}

	public AccountManager getAccountManager() {
		return mConnection.getAccountManager();
	}

	public static boolean isConnected() {
		return mConnection != null && mConnection.isConnected();
	}

	public static boolean isAuthenticated() {
		return mConnection != null && mConnection.isAuthenticated();
	}

	/**
	 * Synchronized on the class, so only one token update runs at a time. It does nothing when GCM
	 * already marks the id as sent, or when there is no connection. Otherwise it sends a SET
	 * UserSettingsIQ carrying the registration id under key "A" and waits up to the reply timeout
	 * for the packet with the same id. Only a reply without an error marks the id as registered;
	 * no reply or an error reply is logged and leaves the flag false, so a later call tries again.
	 */
	public static synchronized void sendGCMRegistrationId(Context context) {

		if (GCMRegistrar.isRegisteredOnServer(context) == false
				&& mConnection != null) {
			UserSettingsIQ updateTokenRequest = new UserSettingsIQ();
			updateTokenRequest.setType(IQ.Type.SET);
			updateTokenRequest.setToken("A",
					GCMRegistrar.getRegistrationId(context));
			// The collector is created before sending so a fast reply cannot arrive unseen.
			PacketFilter responseFilter = new PacketIDFilter(
					updateTokenRequest.getPacketID());
			PacketCollector collector = mConnection
					.createPacketCollector(responseFilter);
			mConnection.sendPacket(updateTokenRequest);
			Packet response = collector.nextResult(SmackConfiguration
					.getPacketReplyTimeout());
			// Cancelling removes the collector from the connection whatever the outcome.
			collector.cancel();
			if (response == null) {
				XMPPException e = new XMPPException("no response from server");
				Log.e(TAG, "failed to send GCM registration id to server", e);
			} else if (response.getError() != null) {
				XMPPException e = new XMPPException(response.getError());
				Log.e(TAG, "failed to send GCM registration id to server", e);
			} else {
				GCMRegistrar.setRegisteredOnServer(context, true);
			}
		}
	}
}
