/*
 * Runs a two-step Facebook sign-up for the chat client. Step one logs in through SimpleFacebook if
 * needed, reads the profile id and access token, and asks the register server which federation the
 * account belongs to. It then tells the listener whether the id is new or already registered. Step
 * two starts when the caller invokes finishRegisterWithListener: it connects the bound
 * TypingService to that federation over XMPP, creates or recovers the account, moves local data
 * from the dummy user to the new jid, and merges Facebook and dummy profile details. mFederation,
 * mFbId, mFbToken, mProfile and mAlreadyRegistered carry state from step one into step two, so
 * step one must succeed first.
 */
package to.typing.ui.widgets.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.utils.Attributes;
import com.sromku.simple.fb.utils.PictureAttributes;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.spark.util.DummySSLSocketFactory;
import org.json.JSONException;
import org.json.JSONObject;

import to.typing.App;
import to.typing.C9ImKeystore;
import to.typing.Config;
import to.typing.Log;
import to.typing.R;
import to.typing.TypingService;
import to.typing.content_providers.SMSManager;
import to.typing.content_providers.contracts.PingChatContract;
import to.typing.content_providers.contracts.PingMessageContract;
import to.typing.content_providers.contracts.UserContract;
import to.typing.core.user.User;
import to.typing.federation.Account;
import to.typing.federation.RegisterManager;
import to.typing.ui.me.UpdateUserProfileTask;
import to.typing.ui.me.UploadUserImageTask;
import to.typing.util.AutoRunnable;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.FileUtils;
import to.typing.util.GCD;
import to.typing.util.ImageUtils;
import to.typing.util.Utils;

/**
 * Only doRegisterWithListener creates instances, since the constructor is private. Each listener
 * callback passes the instance back, and the caller uses that same object to run step two.
 */
public class FacebookRegister
{
	private static final String TAG = FacebookRegister.class.getSimpleName();

	private FacebookRegisterListener mListener = null;
	private Activity mContext                  = null;

	/**
	 * mIsAuth is set once login completes, and it is cleared together with a SimpleFacebook logout
	 * when the server answers Invalid ID. mIsAuthorizing and mRequestingIdAndToken mark which
	 * stage operationFailed is ending.
	 */
	private boolean mIsAuth             = false;
	private boolean mIsAuthorizing      = false;
	private boolean mRequestingIdAndToken = false;
	/**
	 * The profile request fills these three fields, and the XMPP and merge tasks read them later.
	 */
	private Profile mProfile            = null;
	private String  mFbId               = null;
	private String  mFbToken            = null;
	
	private AsyncHttpClient mAsyncHttpClient = null;
	// held here, as nothing holds this object: android-async-http 1.4.4 holds a response handler
	// only weakly while its answer waits for the main thread, and one held by nothing loses it
	private static JsonHttpResponseHandler mResponseHandler;
    private static final String REGISTER_PATH = "get_token";
    /**
     * Federation name returned by the register server; step two connects to it.
     */
    private String 	mFederation = null;
    /**
     * True when the server answered with an error body that still named a federation; step two
     * sends it as the recover flag.
     */
    private boolean mAlreadyRegistered;
    private ProgressDialog mDialog = null;

    
	/**
	 * Step1 reports the server answer, and the caller then decides whether to call
	 * finishRegisterWithListener. DidFinishWithSuccess comes after the account exists and the
	 * dummy data has been moved. DidFail follows an error toast.
	 */
	public interface FacebookRegisterListener
	{
    	public abstract void facebookRegisterDidFinishStep1WithSuccess(FacebookRegister reg, boolean alreadyRegistered);
    	public abstract void facebookRegisterDidFinishWithSuccess(FacebookRegister reg, String cloudId, String jid, String password);
    	public abstract void facebookRegisterDidFail(FacebookRegister reg);
	}


    /**
	 * Constructor
	 */
	private FacebookRegister(Activity context, FacebookRegisterListener listener)
	{
		mContext = context;
		mListener = listener;
		mAsyncHttpClient = new AsyncHttpClient();
        // Requests to the register server use a socket factory built by C9ImKeystore with its
        // additional certificates.
        mAsyncHttpClient.setSSLSocketFactory(C9ImKeystore.createAdditionalCertsSSLSocketFactory(context));
        mDialog = new ProgressDialog(context);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog can't be cancelled by the user; only hideSpinner closes it.
        mDialog.setCancelable(false);
        mDialog.setMessage(context.getResources().getString(R.string.loading));
	}

    //---
    public static void doRegisterWithListener(Activity context, FacebookRegisterListener listener)
    {
        new FacebookRegister(context, listener).startRegister();
    }
    //---
    
    //---
    public void finishRegisterWithListener(FacebookRegisterListener listener)
    {
    	// Step two must follow facebookRegisterDidFinishStep1WithSuccess, because it reads
    	// mFederation, mFbId, mFbToken and mAlreadyRegistered. The boolean is sent as the string
    	// true or false, and the task turns it back with Boolean.parseBoolean.
    	this.mListener = listener;
    	showSpinner();
    	new FBRegisterInXMPPTask(mContext, this).start(mFederation, mFbId, mFbToken, ""+mAlreadyRegistered);
    }
    //---

    
    //---
    public Profile getFacebookResult()
    {
    	// Profile from step one; null until the profile request completes.
    	return mProfile;
    }
    //---
    
    
    //---
    private void startRegister()
    {
    	// When this object has already completed login, it goes straight to the profile request;
    	// otherwise authorize requests the profile once login finishes.
    	if( isAuthorized() == true )
    	{
    		requestFbIdAndToken();
    	}
    	else
    	{
    		authorize();
    	}
    }
    //---


    //---
    private boolean isAuthorized()
    {
    	return mIsAuth;
    }
    //---

    //---
    private void authorize()
    {
    	// The flag makes onComplete start the profile request and tells operationFailed which
    	// stage ended. If a SimpleFacebook session already exists, onComplete runs at once and no
    	// login screen appears.
    	mIsAuthorizing = true;
		try
		{
			SimpleFacebook sf = SimpleFacebook.getInstance(mContext);

			if( sf.isLogin() == false )
			{
				sf.login(new FacebookRegisterOnLoginListener());
			}
			else
			{
				onComplete(null);
			}
		}
		catch (Exception e)
		{
			operationFailed(e);
		}
    }
    //---

    //---
	private void requestFbIdAndToken()
	{
		// Cleared when the profile arrives or in operationFailed.
		mRequestingIdAndToken = true;
		
		try
		{
	        PictureAttributes picAttrib = Attributes.createPictureAttributes();
	        // Asks for a 568 by 568 square picture; the merge task downloads its URL when the user
	        // has no photo from any other source.
	        picAttrib.setHeight(568);
	        picAttrib.setWidth(568);
	        picAttrib.setType(PictureAttributes.PictureType.SQUARE);

	        Profile.Properties properties = new Profile.Properties.Builder() 
	                .add("picture", picAttrib) 
	                .add("name")
	                .add("gender")
	                .add("locale")
	                .add("id")
	                .build();
			
			SimpleFacebook.getInstance(mContext).getProfile(properties, new OnProfileListener() 
			{ 
		        @Override
		        public void onFail(String reason)
		        {
		        	operationFailed(new Exception(reason));
		        }
		        @Override
		        public void onException(Throwable throwable)
		        {
		        	operationFailed(new Exception(throwable));
		        }
		        @Override 
		        public void onComplete(Profile response) 
		        {
		        	Log.d(TAG, "Response: " + response.toString()); 
					mRequestingIdAndToken = false;
					mProfile  = response;
		        	mFbId    = response.getId();
		        	// The token comes from the current SimpleFacebook session, not from the
		        	// profile response.
		        	mFbToken = SimpleFacebook.getInstance(mContext).getSession().getAccessToken();
		        	// A null or empty id or token ends with the error toast, and no server request
		        	// is made.
		        	if( mFbId == null || mFbToken == null || mFbId.length() <= 0 || mFbToken.length() <= 0)
		        	{
		        		showError();
		        	}
		        	else
		        	{
		        		validateWithServer();
		        	}
		        } 
			});
			
		}
		catch(Exception e)
		{
			operationFailed(e);
		}
	}
	//---
	
	//---
	private void showError()
	{
		// Hands the Facebook connect error toast and the facebookRegisterDidFail callback to an
		// AutoRunnable.
		new AutoRunnable()
		{
			@Override
        	public void run()
        	{
        		Toast.makeText(mContext, R.string.fb_connect_error, Toast.LENGTH_LONG).show();
        		mListener.facebookRegisterDidFail(FacebookRegister.this);
			}
		};
	}
	
	/**
	 * Same as showError but with the service error text; register server and XMPP failures use it.
	 */
	private void genericErrorAlert()
	{
		new AutoRunnable()
		{
			@Override
        	public void run()
        	{
        		Toast.makeText(mContext, R.string.fb_connect_service_error, Toast.LENGTH_LONG).show();
        		mListener.facebookRegisterDidFail(FacebookRegister.this);
			}
		};
	}
	//---
	
	   
	//---
	public void onComplete(Bundle values)
	{
		// The login listener or authorize calls this. The flag ensures that only a call made while
		// authorizing starts the profile request, and it marks the session as authorized.
		if( mIsAuthorizing == true )
		{
			mIsAuthorizing = false;
			mIsAuth = true;
			requestFbIdAndToken();
		}
		operationSuccess();
	}
	//---
	
	//---
	public void onCancel()
	{
		// Cancel and back are both treated as failures, each ending in the error toast and
		// facebookRegisterDidFail.
		operationFailed(new Exception("canceled"));
	}
	//---
	
	//---
	public void onBack()
	{
		operationFailed(new Exception("back pressed"));
	}
	//---

	//---
	private void operationSuccess()
	{
	}
	//---
	
	//---
    private void operationFailed()
    {
    	operationFailed(new Exception("unknown"));
    }
    //---
    
	//---
	private void operationFailed(Exception e)
    {
    	// Clears at most one stage flag, checking authorizing first, then always shows the
    	// Facebook error.
    	if( mIsAuthorizing == true )
    	{
    		mIsAuthorizing = false;
    	}
    	else if(mRequestingIdAndToken)
    	{
    		mRequestingIdAndToken = false;
    	}
    	showError();
    }
	//---

	//---
    class FacebookRegisterOnLoginListener implements OnLoginListener
    {
        /**
         * Routes each login outcome back to this object: a completed login goes to onComplete,
         * while fail, exception or refused permissions go to operationFailed.
         */
        @Override
        public void onFail(String reason) 
        {
            operationFailed(new Exception(reason));
        }
        @Override
        public void onException(Throwable throwable) 
        {
            operationFailed(new Exception(throwable));
        }
        @Override
        public void onThinking() 
        {
        }
        @Override
        public void onLogin()
        {
        	onComplete(null);
        }
        @Override
        public void onNotAcceptingPermissions(Permission.Type type) 
        {
            operationFailed();
        }
    }
    //---
    
    //---
    private void showSpinner()
    {
    	showProgressDialog();
    }
    //---
    
    //---
    private void hideSpinner()
    {
    	hideProgressDialog();
    }
    //---
    
    //---
	private void showProgressDialog()
	{
		mDialog.show();
	}
	//---

	//---
	private void hideProgressDialog()
	{
		mDialog.dismiss();
	}
	//---

	
	
    //---
    private void validateWithServer()
    {
    	// The spinner is handed to an AutoRunnable, and the request below is issued from this
    	// method without waiting for it.
    	new AutoRunnable()
    	{
			@Override
        	public void run()
        	{
        		showSpinner();
			}
    	};
    	

		// Joined with a single slash, giving REGISTER_URL followed by /get_token.
		String url = String.format("%s/%s", Config.REGISTER_URL, REGISTER_PATH);
		// The Facebook id and token travel as request headers; no request parameters are passed.
		Header[] headers = new Header[]{new BasicHeader("Facebook", mFbId),new BasicHeader("FacebookToken", mFbToken)};

        final FacebookRegister register = this;

		// Each call replaces the stored static handler with this one.
		mAsyncHttpClient.get(mContext, url, headers,null,mResponseHandler = new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(JSONObject response)
			{
				// A success body with a Federation key means a new registration at that
				// federation; a body without it is reported through onFailedToGetFederation.
				try
				{
					String federation = response.getString("Federation");
					register.onReceivedFederation(federation);
				}
				catch(JSONException e)
				{
					register.onFailedToGetFederation(e.toString());
				}
			}

			@Override
			public void onFailure(Throwable error, String content)
			{
				register.onFailedToGetFederation(error.toString());
			}

			// An error body is read three ways in turn. A Federation key means the id is already
			// registered there; otherwise an Error key, then an error key, gives the reason.
			// Example: a body of {"error":"Invalid ID"} fails the first two lookups, logs out of
			// SimpleFacebook, clears mIsAuth and reports Invalid ID.
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse)
			{
				try
				{
					String federation = errorResponse.getString("Federation");
					register.onAlreadyRegisteredAtFederation(federation);
				}
				catch(JSONException e1)
				{
					try
					{
						String error = errorResponse.getString("Error");
						if( error != null && error.equals("Invalid ID") )
						{
							SimpleFacebook.getInstance(mContext).logout(null);
							mIsAuth = false;
						}			
						register.onFailedToGetFederation(error);
					}
					catch(JSONException e2)
					{
						try
						{
							String error = errorResponse.getString("error");
							if( error != null && error.equals("Invalid ID") )
							{
								SimpleFacebook.getInstance(mContext).logout(null);
								mIsAuth = false;
							}
							register.onFailedToGetFederation(error);
						}	
						catch(JSONException e3)
						{
							// If none of the three keys is present, the JSON exception text
							// becomes the reason.
							register.onFailedToGetFederation(e3.toString());
						}
					}
				}
			}
		});
	}
    
    /**
     * Closes the spinner and shows the service error, which also reports facebookRegisterDidFail.
     */
    void onFailedToGetFederation(String reason)
    {
    	Log.e(TAG, "failed to get federation: " + reason);
    	hideSpinner();
    	genericErrorAlert();
    }
    
    void onAlreadyRegisteredAtFederation(String federation)
    {
    	Log.i(TAG, "already registered at federation: " + federation);
    	hideSpinner();
    	// Both success answers store the federation and the registered state, then hand control
    	// back to the caller to start step two.
    	mFederation = federation;
    	mAlreadyRegistered = true;
    	mListener.facebookRegisterDidFinishStep1WithSuccess( this, mAlreadyRegistered );
    }
    
    void onReceivedFederation(String federation)
    {
    	Log.i(TAG, "new register at federation: " + federation);
    	hideSpinner();
    	mFederation = federation;
    	mAlreadyRegistered = false;
    	mListener.facebookRegisterDidFinishStep1WithSuccess( this, mAlreadyRegistered );
    }




    //---
    private class FBRegisterInXMPPTask extends C9IMAsyncTask<String, Void, Object>
    {
    	/**
    	 * Runs the XMPP part of step two. The constructor binds TypingService, doInBackground
    	 * polls until the binding delivers it, and onPostExecute treats an Account result as
    	 * success and anything else as failure.
    	 */
    	private final String TAG = FBRegisterInXMPPTask.class.getName();

    	private Context      mContext        = null;
    	private FacebookRegister mRegister   = null;
        private boolean      mBinded         = false;
        private TypingService mService     	 = null;

        public FBRegisterInXMPPTask(Context context, FacebookRegister register)
        {
        	this.setTaskName("FBRegisterInXMPPTask");
        	mContext = context;
        	mRegister = register;
            Intent intent = new Intent(context, TypingService.class);
            context.bindService(intent, mServConn, Context.BIND_AUTO_CREATE);
        }

        @Override
        protected Object doInBackground()
        {
            // Parameters are read by index in the order start passes them: federation, Facebook
            // id, token, then the recover flag.
            String federation = getParams()[0];
            String fbId = getParams()[1];
            String fbToken = getParams()[2];
            Boolean recover = Boolean.parseBoolean( getParams()[3]);

            ConnectionConfiguration config; 

            // When Config.XmppHost is set, the socket goes to that host and federation becomes the
            // XMPP service name; otherwise federation is also the host name. The port is 443 in
            // both cases.
            if (Config.XmppHost != null) 
            {
                config = new ConnectionConfiguration(Config.XmppHost, 443, federation);
            } 
            else 
            {
                config = new ConnectionConfiguration(federation, 443);
            }

            config.setDebuggerEnabled(true);
            config.setSecurityMode(Config.ConfigMode);


            // The platform default SSL socket factory is used unless the security mode is
            // disabled.
            if (Config.ConfigMode != ConnectionConfiguration.SecurityMode.disabled)
            {
                config.setSocketFactory(SSLSocketFactory.getDefault());
            }

            XMPPConnection connection = new XMPPConnection(config, this.mContext);

            // Polls every 100 ms until onServiceConnected sets mService, with no time limit.
            while (mService == null)
            {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                }
            }

            try 
            {
                // A live connection is replaced only when its service name differs from the
                // federation. With no live connection, the new one is installed only if the
                // service holds none, and then connect runs.
                if (TypingService.isConnected())
                {
                    if (!mService.getConnection().getServiceName().equals(federation))
                    {
                        mService.getConnection().disconnect();
                        mService.setConnection(connection);
                        mService.connect();
                    } 	
                } 
                else 
                {
                    if (mService.getConnection() == null)
                    {
                        mService.setConnection(connection);
                    }
                    mService.connect();
                }
            }
            catch (XMPPException e) 
            {
                // A connect failure returns the exception, which onPostExecute treats as failure
                // because it is not an Account.
                return e;
            }

            Object result;
            try 
            {
                AccountManager am = mService.getAccountManager();
                // Step one's recover flag is passed along with the Facebook id and token. The
                // country comes from the Facebook profile locale, so getFacebookResult must be
                // non-null here.
                Account account = am.createOrRecoverFBAccount(fbId,fbToken,recover);
                account.countryIso3166 = Utils.getCountryFromLocaleFormat(mRegister.getFacebookResult().getLocale());
                Log.d(TAG, "countryIso: " + account.countryIso3166);
                RegisterManager rm = RegisterManager.getInstance();
                rm.setAccountInfo(account);
                rm.endRegistration();
                // Reconnects only after the account is set on the new connection, and logs in
                // after that connect.
                mService.disconnect();
                connection.setAccount(account);
                mService.connect();
                mService.login();
                result = account;
            }
            catch (XMPPException e) 
            {
                // A non-null XMPPError takes the place of the exception. Neither is an Account, so
                // both end in fbRegisterInXMPPTaskFailed.
                result = e;
                XMPPError error = e.getXMPPError();
                if( error != null )
                	result = error;
            }

            return result;
        }




        /**
         * Sets mService, which the polling loop waits for; mBinded decides whether onPostExecute
         * unbinds.
         */
        ServiceConnection mServConn = new ServiceConnection() 
        {

            @Override
            public void onServiceDisconnected(ComponentName name) 
            {
                mBinded = false;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) 
            {
                mBinded = true;
                TypingService.LocalBinder binder = (TypingService.LocalBinder) service;
                mService = binder.getService();
            }
        };



        @Override
        protected void onPostExecute(Exception exception, Object result) 
        {
        	// On success, SMSManager.getInstance is run on a GCD runnable named loadSmsTask before
        	// the outer object is told.
        	if( result instanceof Account )
        	{
                Log.d(TAG, "Successfully registered/recovered");
                new GCD.GCDRunnable("loadSmsTask")
                {
					public void run() 
					{
						SMSManager.getInstance();
					}
                }; 
                mRegister.fbRegisterInXMPPTaskFinishedWithSuccess((Account) result);
        	}
        	else
        	{
        		mRegister.fbRegisterInXMPPTaskFailed();
        	}
        	// Unbinds only if the service connected; both success and failure reach this step.
        	if (mBinded && mServConn != null) 
        	{
        		mContext.unbindService(mServConn);
        	}
        }
    }
    //---

    //---
    public void fbRegisterInXMPPTaskFinishedWithSuccess(Account account)
    {
    	// The dummy user is read here, before task2 starts and deletes its row, so the merge task
    	// still receives its name, gender, birth date and photo.
    	FBMergeUserProfileTask task = new FBMergeUserProfileTask(mContext, account, User.findByJid(Account.DUMMY_JID));
    	task.start();
    	// Moves local data from the dummy jid to the account jid: it deletes the dummy user row,
    	// then rewrites the chat partner, message partner, sender and recipient columns.
    	// Parameters are this object, the listener and the account, read by index.
    	C9IMAsyncTask<Object, Void, Void> task2 = new C9IMAsyncTask<Object, Void, Void>()
    	{
			@Override
			protected Void doInBackground() throws Exception 
			{
				Account account = (Account) getParams()[2];
				
				String myJid = account.getJid();
				String[] dummyParam = { Account.DUMMY_JID };
				ContentResolver cr = App.getInstance().getContentResolver();
				
				cr.delete(UserContract.CONTENT_URI, "jid=?", dummyParam);

				ContentValues values = new ContentValues();
				values.put("chat_with", myJid);
				cr.update(PingChatContract.CONTENT_URI, values, "chat_with=?", dummyParam);
				
				values = new ContentValues();
				values.put("chat_with_jid", myJid);
				cr.update(PingMessageContract.CONTENT_URI, values, "chat_with_jid=?", dummyParam);
				
				values = new ContentValues();
				values.put("from_jid", myJid);
				cr.update(PingMessageContract.CONTENT_URI, values, "from_jid=?", dummyParam);
				
				values = new ContentValues();
				values.put("to_jid", myJid);
				cr.update(PingMessageContract.CONTENT_URI, values, "to_jid=?", dummyParam);
				
				return null;
			}

			@Override
			protected void onPostExecute(Exception ex, Void result)
			{
				// Success is reported once the rewrite finishes; nothing here waits for the merge
				// task.
				hideSpinner();
		    	FacebookRegister reg = (FacebookRegister) getParams()[0];
		    	FacebookRegisterListener listener = (FacebookRegisterListener) getParams()[1];
		    	Account account = (Account) getParams()[2];
		    	listener.facebookRegisterDidFinishWithSuccess(reg, account.cloudId, account.getJid(), account.password);
			}
    	};
    	task2.setTaskName("TransitionFromDummyUser");
    	task2.start(this, mListener, account);    	
    }
    //---
    
    //---
    public void fbRegisterInXMPPTaskFailed()
    {
    	Log.e(TAG, "fbRegisterInXMPPTaskFailed");
    	// XMPP failures close the spinner and show the service error, which reports
    	// facebookRegisterDidFail.
    	hideSpinner();
    	genericErrorAlert();
    }
    //---
    
    
    //---
    private class FBMergeUserProfileTask extends C9IMAsyncTask<Void, Void, Void> implements UpdateUserProfileTask.UpdateUserProfileListenner
    {
		private Context 		 		mContext 			= null;
		private Account 		 	    mAccount 			= null;
		/**
		 * The shared onSuccess and onFailure callbacks use these stage flags to tell whether an
		 * image upload or a profile update finished.
		 */
		private boolean 		 		mUploadingUserImage = false;
		private boolean 		    	mUpdatingProfile 	= false;
		private Bitmap 			 	    mPhoto 				= null;
		private Map<String, Object> 	mValues 			= null;
		private boolean 			 	mBinded 			= false;
		private TypingService  	 			mService 			= null;
		private UploadUserImageTask     mUploadImageTask 	= null;
		private User 				    mDummyUser			= null;
    	
		
		/**
		 * Binds TypingService at construction; the upload and update steps poll until mService is
		 * set.
		 */
		public FBMergeUserProfileTask(Context context, Account account, User dummyUser)
		{
			setTaskName("MergeProfileTask");
        	this.mContext = context;
        	this.mAccount = account;
        	mDummyUser = dummyUser;
            Intent intent = new Intent(context, TypingService.class);
            context.bindService(intent, mServConn, Context.BIND_AUTO_CREATE);
		}
		
    	@Override
    	protected Void doInBackground() throws Exception
    	{
    		Account account = mAccount;
			String myJid = account.getJid();
			User u = null;
			
			// Wait until the registered user with its Facebook id is stored locally
			while( true )
			{
					// Polls every 100 ms, with no limit, until the account's user row exists and
					// carries a Facebook id.
					u = User.findByJid(myJid);
					if( u != null && u.hasFacebookId() )
					{
						Map<String, Object> newValues = new HashMap<String, Object>();
						// Facebook values are added first and dummy values second, so a dummy name
						// or gender replaces the Facebook one under the same key. Example:
						// Facebook gender male and dummy gender female leave g as female.
						updateUserWithFacebookInfoIntoValues(u, newValues);
						updateUserWithDummyUserInfoIntoValues(u, newValues);
						// NewProfileImage is taken out of the map so only profile fields reach
						// updateProfile; p holds a photo URL.
						String profilePhoto = (String)newValues.get("p");
						Bitmap newProfileImage = (Bitmap) newValues.get("NewProfileImage");
						newValues.remove("NewProfileImage");

						// The Facebook picture is downloaded only when the user has no photo and
						// neither the values nor the dummy user supplied one. Any exception leaves
						// newProfileImage null, and the merge goes on without a photo.
						if( u.hasPhoto() == false &&
							(profilePhoto == null || profilePhoto.length() == 0) && 
							newProfileImage == null )
						{
							try 
							{
								String picture = null;
								if( mProfile != null )
								{
									picture = mProfile.getPicture();
								}
								if( picture != null && picture.length() > 0 )
								{
									InputStream in = (InputStream) new URL(picture).getContent();
									try { newProfileImage = BitmapFactory.decodeStream(in); } finally { in.close(); }
								}
							} 
							catch (Exception e){}
						}
						
						updateUserProfileWithValuesAndPhoto(newValues, newProfileImage);
						break;
					}
					else
					{
						Thread.sleep(100);
					}
			}
			return null;
    	}
    	
		private void updateUserWithFacebookInfoIntoValues(User u, Map<String, Object> values) 
		{
			boolean canOverrideNameWithFacebookName = false;
			// The Facebook name is applied only when the user's version string equals 0000.
			if( u.getVersion().equals("0000") )
			{
				canOverrideNameWithFacebookName = true;
			}
			
			if( canOverrideNameWithFacebookName )
			{
				String name = mProfile.getName();
				if( name!= null && name.length() > 0 )
				{
					values.put("u", name);
				}
			}
			
			// Gender comes from Facebook only when the user has none and Facebook says male or
			// female in any letter case; any other value is dropped.
			if( u.hasGender() == false )
			{
				String gender = mProfile.getGender();
				if( gender != null )
				{
					if( gender.equalsIgnoreCase("male") )
					{
						values.put("g", "male");
					}
					else if( gender.equalsIgnoreCase("female") )
					{
						values.put("g", "female");
					}
				}
			}
		}

		private void updateUserWithDummyUserInfoIntoValues (User u, Map<String, Object> values) 
		{
			// A null dummy user adds nothing. Its username is skipped when empty or equal to
			// User.dummyUsername, ignoring case.
			if( mDummyUser != null )
			{
				if( mDummyUser.getUsername().length() > 0 &&
					mDummyUser.getUsername().equalsIgnoreCase(User.dummyUsername()) == false )
				{
					values.put("u", mDummyUser.getUsername());
				}
				if( mDummyUser.getGender() != null )
				{
					values.put("g", mDummyUser.getGender());
				}
				if( mDummyUser.getBirthDate() != null )
				{
					values.put("bd", mDummyUser.getBirthDate());
				}
				if( mDummyUser.hasPhoto() )
				{
					// Decodes the dummy user's photo file as ARGB_8888 and passes it on under
					// NewProfileImage.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getCleanFilePath(mDummyUser.getPhotoURL()), options);
					values.put("NewProfileImage", bitmap);
				}

			}
		}

		private void updateUserProfileWithValuesAndPhoto( Map<String, Object> values, Bitmap newPhoto ) 
		{
			mValues = values;
			mPhoto  = newPhoto;
			
			// With a photo, the upload runs first, and its callback puts the URL under p and then
			// updates the profile. Without a photo, the update runs at once.
			if( newPhoto != null )
			{
				uploadUserImage();
			}
			else
			{
				updateProfile();
			}
		}
		
		private void uploadUserImage() 
		{
			// The bitmap is written to a temp file for upload, and mPhoto is cleared because the
			// file now holds the image.
			File file = Config.getExternalTempFile("user_photo", "");
			ImageUtils.saveBitmaponFile(mPhoto, file.getAbsolutePath());
			mPhoto = null;
			while( mService == null )
			{
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			// Set before the start call so the callbacks know the upload, not a profile update,
			// has finished.
			mUploadingUserImage = true;
	        mUploadImageTask = new UploadUserImageTask(mContext, mService, null, this, true);
	        mUploadImageTask.start( file );
		}
		
		private void updateProfile() 
		{
			Set<String> keys = mValues.keySet();
			
			// An empty map skips the server update and only unbinds.
			if( keys.isEmpty() == false )
			{
				while( mService == null )
				{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				mUpdatingProfile = true;
				UpdateUserProfileTask task = new UpdateUserProfileTask(mContext, mService, this);
				// Keys p, u, g and bd map to setters; any other key is ignored.
				Iterator<String> iter = keys.iterator();
				while( iter.hasNext() == true )
				{
					String key = iter.next();
					if( key.equals("p") )
					{
						task.setPhoto( (String) mValues.get(key));
					}
					else if( key.equals("u") )
	    			{
						task.setUsername( (String) mValues.get(key));
	    			}
					else if( key.equals("g") )
					{
						task.setGender( (String) mValues.get(key));
					}
					else if( key.equals("bd") )
					{
						task.setBirthdate( (Date) mValues.get(key));
					}
				}
				task.start();
			}
			else
			{
				mUpdatingProfile = false;
				if (mBinded && mServConn != null)
				{
					mContext.unbindService(mServConn);
				}	
			}
		}

    	
        ServiceConnection mServConn = new ServiceConnection() 
        {

            @Override
            public void onServiceDisconnected(ComponentName name) 
            {
                mBinded = false;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) 
            {
                mBinded = true;
                TypingService.LocalBinder binder = (TypingService.LocalBinder) service;
                mService = binder.getService();
            }
        };


		@Override
		protected void onPostExecute(Exception ex, Void result)
		{

		}

		@Override
		public void onSuccess() 
		{
			// Checks the update flag first. A finished update unbinds the service. A finished
			// upload stores its URL under p and starts the profile update, which calls back here
			// with mUpdatingProfile set.
			if( mUpdatingProfile == true )
			{
				mUpdatingProfile = false;
				if( mBinded && mServConn != null )
				{
					mContext.unbindService(mServConn);
		    	}
			}
			else if( mUploadingUserImage == true )
			{
				mUploadingUserImage = false;

    			mValues.put("p", mUploadImageTask.getUploadUrl());

    			mUploadImageTask = null;
				mPhoto = null;
    			
    			updateProfile();
			}
			
		}

		@Override
		public void onFailure() 
		{
			// A failed update only unbinds. A failed upload still runs the profile update, just
			// without a p value.
			if( mUpdatingProfile == true )
			{
				mUpdatingProfile = false;
				if( mBinded && mServConn != null )
				{
					mContext.unbindService(mServConn);
		    	}
			}
			else if( mUploadingUserImage == true )
			{
				mUploadingUserImage = false;
				
				mUploadImageTask = null;
				mPhoto = null;
    			
    			updateProfile();
			}
		}	    
    }
  //---
}
