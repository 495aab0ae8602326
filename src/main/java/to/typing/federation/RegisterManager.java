/*
 * Singleton that keeps the signed-in account in a private SharedPreferences file and sends phone
 * registration requests to the federation mapper over HTTP. getInstance builds it once, and init,
 * which acts only on its first call, loads a saved account or marks registration as in process.
 * setAccountInfo saves an account with a fresh resource string. getAccount falls back to a dummy
 * account. register and resendToken send the country code and phone number as headers and turn
 * each JSON reply into exactly one RegisterHandler callback.
 */
package to.typing.federation;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import to.typing.Config;
import to.typing.App;
import to.typing.C9ImKeystore;
import to.typing.Log;
import to.typing.TypingService;

public class RegisterManager {

	private static final String TAG = "RegisterManager";

    /**
     * Preferences file containing saved account info
     */
	public static final String XMPP_PREFS = "account";

    /**
     * Pref JID username key
     */
	public static final String USERNAME = "username";

    /**
     * Pref JID domain key
     */
	public static final String SERVICE_NAME = "service_name";

    /**
     * Pref JID password
     */
	public static final String PASSWORD = "password";

    /**
     * Pref Cloud-ID key
     */
	public static final String CLOUD_ID = "cloudid";

    /**
     * Pref hostname key
     */
	public static final String HOST = "host";

    /**
     * Pref Country ISO key
     */
	private static final String COUNTRY_ISO = "country_iso";

    /**
     * Pref resource key - fingerprint of app that is used in the JID
     */
	public static final String RESOURCE = "resource";

    /**
     * Pref time of install key
     */
	public static final String INSTALL_DATE = "install_date";


	/**
	 * Each path is joined to Config.FEDERATION_MAPPER_URL with a slash.
	 */
	private static final String REGISTER_PATH = "get_token";
	private static final String RESEND_PATH = "resend_token";

	/**
	 * register reports through onReceivedFederation, onAlreadyRegisteredAtFederation and
	 * onFailedToGetFederation; resendToken reports through onTokenResent and onFailedResendToken.
	 */
	public static interface RegisterHandler {
		void onReceivedFederation(String federation);

		void onAlreadyRegisteredAtFederation(String federation);

        void onTokenResent(String federation);

        void onFailedToGetFederation(String error);

        void onFailedResendToken(String error);

    }

    /**
     * Set by init when no saved username exists; cleared only by endRegistration.
     */
    private boolean mIsRegisterInProcess = false;

    public boolean isRegisterInProcess() {
        return mIsRegisterInProcess;
    }

    public void endRegistration() {
        mIsRegisterInProcess = false;
    }

    /**
     * Loaded by init, replaced by setAccountInfo, or filled with the dummy account by getAccount.
     */
    private Account mAccount;

    private static RegisterManager mInstance;

    private AsyncHttpClient mAsyncHttpClient = null;
    // android-async-http 1.4.4 holds a response handler only weakly while its answer waits for the
    // main thread, so each request's handler is kept here; one held by nothing may lose its answer.
    private JsonHttpResponseHandler mRegisterHandler, mResendHandler;

    private SharedPreferences mPrefs;
	private Context mContext;

	private RegisterManager() {
		// The client must exist before init runs, because init sets its SSL socket factory.
		mAsyncHttpClient = new AsyncHttpClient();
		init(App.getInstance());
	}

	/**
	 * Synchronized so that concurrent first calls build a single instance.
	 */
	public static synchronized RegisterManager getInstance() {
		if (mInstance == null) {
			mInstance = new RegisterManager();
		}

		return mInstance;
	}

    /**
     * After the first call init returns at once, so the first context is the one kept.
     */
    private boolean inited = false;

	public synchronized void init(Context context) {
        if (inited)
            return;
        inited = true;

		mContext = context;

		mAsyncHttpClient.setSSLSocketFactory(C9ImKeystore.createAdditionalCertsSSLSocketFactory(context));

		mPrefs = context.getSharedPreferences(XMPP_PREFS, Context.MODE_PRIVATE);

        // When the stored host contains that text, the whole account file is cleared before
        // loading, so the user is treated as unregistered below; any exception is only logged.
        String host = mPrefs.getString(HOST, null);
        try {
            if(host != null && host.contains("oldhost.example")) {
                mPrefs.edit().clear().commit();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error clearing prefs for typing user: " + ex.getMessage());
        }

		// A saved username alone decides whether an account loads; the other fields may come back
		// null.
		if (mPrefs.getString(USERNAME, null) != null) {
		    mAccount = new Account();

		    mAccount.username = mPrefs.getString(USERNAME, null);
		    mAccount.service_name = mPrefs.getString(SERVICE_NAME, null);
		    mAccount.password = mPrefs.getString(PASSWORD, null);
		    mAccount.cloudId = mPrefs.getString(CLOUD_ID, null);
		    mAccount.host = mPrefs.getString(HOST, null);
		    mAccount.countryIso3166 = mPrefs.getString(COUNTRY_ISO, null);
		    mAccount.resource = mPrefs.getString(RESOURCE, null);

            checkAccountCountry();
	    } else {
            mIsRegisterInProcess = true;
        }
	}

    /**
     * Seconds since the epoch, saved by setAccountInfo; 0 if nothing has been saved.
     */
    public long getInstallDate() {
        return mPrefs.getLong(INSTALL_DATE, 0);
    }

	/**
	 * Does nothing unless both username and service_name are set. The resource takes the form
	 * "a<SDK>-<versionName>-<5 random chars>".
	 */
	public void setAccountInfo(Account account) {
		if(account != null && account.getJid() != null) {
			String resource = "a" + Build.VERSION.SDK_INT + "-";
			try {
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				resource += pInfo.versionName + "-";
			} catch(Exception ex) {
				Log.d(TAG, "Could not determine app version", ex);
				// When the package lookup fails, the build's incremental string takes the
				// version's place.
				resource += Build.VERSION.INCREMENTAL + "-";
			}

            // An install date saved earlier is kept; the first save records the current time in
            // seconds.
            long installDate = mPrefs.getLong(INSTALL_DATE, 0);
            if (installDate == 0) {
                installDate = System.currentTimeMillis() / 1000;
            }

			SharedPreferences.Editor editor = mPrefs.edit();
			// A new random suffix on every call means every save, including updateAccountInfo,
			// changes the resource.
			resource += StringUtils.randomString(5);

            account.resource = resource;

			// commit writes synchronously before the in-memory account is replaced.
			editor.putString(USERNAME, account.username)
			.putString(SERVICE_NAME, account.service_name)
			.putString(PASSWORD, account.password)
			.putString(CLOUD_ID, account.cloudId)
			.putString(HOST, account.host)
			.putString(COUNTRY_ISO, account.countryIso3166)
            .putString(RESOURCE, account.resource)
            .putLong(INSTALL_DATE, installDate)
			.commit();

            mAccount = account;
            // This runs after the commit, so a country taken from the locale stays in memory only
            // until the next save.
            checkAccountCountry();
		}
	}

    public Account getAccount() {
        if (mAccount == null) {
            // The dummy account has username "me" and service "dummy"; its country is then taken
            // from the locale.
            mAccount = Account.dummyAccount();
            checkAccountCountry();
        }

        return mAccount;
    }

    private void checkAccountCountry() {
        // A null or empty country is replaced by the default locale's country, which can itself be
        // empty.
        if(mAccount != null && (mAccount.countryIso3166 == null || mAccount.countryIso3166.length()==0)) {
            mAccount.countryIso3166 = Locale.getDefault().getCountry();
        }
    }

    /**
     * Re-saves the current account with a new resource. A dummy account passes the JID check, so
     * it gets saved, and init will later load it as a saved account.
     */
    public void updateAccountInfo() {
        setAccountInfo(getAccount());
    }

	public void register(Context context, String countryCode, String phoneNumber, final RegisterHandler listener) {
		// GET with no query parameters; the phone data travels only in the Country and PhoneNumber
		// headers.
		String url = String.format("%s/%s", Config.FEDERATION_MAPPER_URL, REGISTER_PATH);

		Header[] headers = { new BasicHeader("Country", countryCode), new BasicHeader("PhoneNumber", phoneNumber) };

		// Assigning the handler to a field keeps it held while the request is pending.
		mAsyncHttpClient.get(context, url, headers, null, mRegisterHandler = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject data) {
				try {
					String federation = data.getString("Federation");
					listener.onReceivedFederation(federation);
				} catch (JSONException ex) {
					listener.onFailedToGetFederation(ex.toString());
				}
			}

			@Override
			public void onFailure(Throwable e, String data) {
				listener.onFailedToGetFederation(e.toString());
			}

			@Override
			public void onFailure(Throwable e, JSONObject data) {
                if(data == null) {
                    listener.onFailedToGetFederation(e.toString());
                    return;
                }
				try {
					String federation = data.getString("Federation");
					listener.onAlreadyRegisteredAtFederation(federation);
				} catch (JSONException ex) {
					try {
                        String error = data.getString("Error");
                        listener.onFailedToGetFederation(error);
                    } catch (JSONException ex1) {
                        try {
                            String error = data.getString("error");
                            listener.onFailedToGetFederation(error);
                        } catch (JSONException ex2) {
                            listener.onFailedToGetFederation(ex2.toString());
                        }
                    }
				}
			}
		});
	}


	public void resendToken(Context context, String countryCode, String phoneNumber, final RegisterHandler listener) {
		String url = String.format("%s/%s", Config.FEDERATION_MAPPER_URL, RESEND_PATH);

		Header[] headers = { new BasicHeader("Country", countryCode), new BasicHeader("PhoneNumber", phoneNumber) };

		// The same request shape as register, sent to the resend path with its own retained
		// handler.
		mAsyncHttpClient.get(context, url, headers, null, mResendHandler = new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject data) {
				try {
					// Success needs "Federation", which is passed to onTokenResent.
					String federation = data.getString("Federation");
					listener.onTokenResent(federation);
				} catch (JSONException ex) {
					listener.onFailedResendToken(ex.toString());
				}
			}

			@Override
			public void onFailure(Throwable e, String data) {
				listener.onFailedResendToken(e.toString());
			}

			@Override
			public void onFailure(Throwable e, JSONObject data) {
                // Unlike register, a failure body is never read for "Federation"; only "Error" and
                // then "error" are tried before the exception text.
                if(data != null) {
                    try {
                        String error = data.getString("Error");
                        listener.onFailedResendToken(error);
                    } catch (JSONException ex1) {
                        try {
                            String error = data.getString("error");
                            listener.onFailedResendToken(error);
                        } catch (JSONException ex2) {
                            listener.onFailedResendToken(ex2.toString());
                        }
                    }
                } else {
                    listener.onFailedResendToken(e.toString());
                }
			}
		});
	}

	public void validateToken(final TypingService service, final String federation, final String phone,
			final String token, final boolean registration) {
	}
}
