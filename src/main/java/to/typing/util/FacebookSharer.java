/*
 * Shares links, images and videos to Facebook through one SocialAuthAdapter and reports each
 * outcome to the caller's authorization or publishing listener. authorize starts SocialAuth's
 * Facebook login, whose DialogListener callbacks end in operationSuccess or operationFailed; each
 * publish method records what is being shared and starts a background task, whose HTTP status
 * comes back through onExecute, where 200, 201 and 204 count as success. Only one operation is
 * tracked at a time, as every authorize and publish call first clears the current listeners. A
 * first failed publish signs out, re-authorizes with this object as listener and repeats the saved
 * publish once, and a second failure reaches the caller.
 */
package to.typing.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;
import org.brickred.socialauth.util.MethodType;
import org.brickred.socialauth.util.Response;

import to.typing.Log;
import to.typing.R;

public class FacebookSharer implements SharerInterface, DialogListener, SocialAuthListener<Integer>, SharerInterface.SharerInterfaceAuthorizationListener {

    private static final String TAG = FacebookSharer.class.getSimpleName();





    /**
     * Created lazily by getInstance; the synchronized getter lets only one instance be built.
     */
    private static FacebookSharer myInstance = null;

    // state vars
    private boolean mIsAuth = false;


    //shared vars
    private SocialAuthAdapter mSocialAuthAdapter = null;
    /**
     * Context from the latest authorize or publish call; signOut and the retry reuse it.
     */
    private Context mContext = null;

    // current task vars
    private SharerInterfaceAuthorizationListener mCurrentAuthListener = null;
    /**
     * Each authorize or publish call clears both of these and then sets just one, and
     * operationSuccess and operationFailed test the authorization listener first.
     */
    private SharerInterfacePublishingListener mCurrentPublishListener = null;
    /**
     * Holds the caller's publishing listener while the retry's re-authorization runs, because
     * authorize clears mCurrentPublishListener.
     */
    private SharerInterfacePublishingListener mCurrentRetryPublishListener = null;
    /**
     * True from the first failed publish until the retry ends; it limits each publish to a single
     * retry.
     */
    private boolean mRetriedPublish = false;
    /**
     * These fields keep the last publish request so sharerAuthorizedSuccessfully can repeat it
     * after re-authorization.
     */
    private String mCurrentPublishUrl = null;
    private String mCurrentPublishText = null;
    private Bitmap mCurrentPublishBitmap = null;
    private String mCurrentPublishFileName = null;
    private boolean mCurrentPublishIsImage = false;
    private File mCurrentPublishFile = null;




    private FacebookSharer () {
        super();
        // This object receives the login dialog's callbacks.
        mSocialAuthAdapter = new SocialAuthAdapter(this);
    }

    public static synchronized FacebookSharer getInstance() {
        if (myInstance == null) {
            myInstance = new FacebookSharer();
        }

        return myInstance;
    }


    @Override
    public boolean isAuthorized() {
        return mIsAuth;
    }

    /**
     * mCurrentRetryPublishListener is left alone here, so the saved listener survives the
     * authorize call made by the retry.
     */
    private void resetCurrentListeners() {
        mCurrentAuthListener = null;
        mCurrentPublishListener = null;
    }

    @Override
    public void authorize(Context context,
                          SharerInterfaceAuthorizationListener authorizationListener) {
        resetCurrentListeners();
        mContext = context;
        mCurrentAuthListener = authorizationListener;

        try {
            // The outcome arrives later through onComplete, onError, onCancel or onBack.
            mSocialAuthAdapter.authorize(context, SocialAuthAdapter.Provider.FACEBOOK);
        }
        catch (Exception e) {
            // Exceptions thrown while starting the login take the same failure path as dialog
            // errors.
            operationFailed(e);
        }
    }

    @Override
    public void publish(Context context, String url, SharerInterfacePublishingListener publishingListener) {
        resetCurrentListeners();

        mContext = context;
        mCurrentPublishListener = publishingListener;
        mCurrentPublishUrl = url;
        // Clearing the image flag and the file makes a retry take the link branch.
        mCurrentPublishIsImage = false;
        mCurrentPublishFile = null;

        try {
            Map<String, String> params = new HashMap<String, String>();

            String checkOutStatus = mContext.getResources().getString(R.string.share_check_out_app_name_status);
            
            params.put("link", url);
            params.put("name", checkOutStatus);

            StringBuilder strb;
            strb = new StringBuilder();
            // The token parameter is "access_token=" followed by the key of the current provider's
            // access grant; if reading it throws, the catch below sends the failure through
            // operationFailed, which on a first failure re-authorizes and retries.
            strb.append("access_token").append("=").append(mSocialAuthAdapter.getCurrentProvider().getAccessGrant().getKey());

            String StoryResult = strb.toString();

            // Posts the link and caption to the feed in MyStoryTask; the status is reported later
            // through onExecute.
            new MyStoryTask(StoryResult, this).start(params);

        }
        catch (Exception e) {
            operationFailed(e);
        }
    }

    @Override
    public void publish(Context context, String textToPublish, Bitmap bitmap, String fileName, SharerInterfacePublishingListener publishingListener) {
        resetCurrentListeners();

        mContext = context;
        mCurrentPublishListener = publishingListener;
        mCurrentPublishText = textToPublish;
        mCurrentPublishBitmap = bitmap;
        mCurrentPublishFileName = fileName;
        // Marks the request as an image and clears any file, so a retry uploads the same bitmap
        // again.
        mCurrentPublishIsImage = true;
        mCurrentPublishFile = null;

        try {
            new MyImageTask(this, textToPublish, bitmap, fileName).start();
        }
        catch (Exception e) {
            operationFailed(e);
        }
    }
    
    

    @Override
    public void signOut() {
        // The flag is cleared before the call, so isAuthorized returns false even if the sign-out
        // itself fails.
        mIsAuth = false;

        try {
            // Uses the context saved by the last authorize or publish call; failures are only
            // logged.
            if (!mSocialAuthAdapter.signOut(mContext, SocialAuthAdapter.Provider.FACEBOOK.toString())) {
                Log.w(TAG, "failed to signOut");
            }
        }
        catch (Exception e) {
            Log.e(TAG, "got exception while signing out");
        }
    }

    private String getTagToPublish() {
        // Appended to the text of image and video uploads; a null text becomes just this tag.
        return " #musicyou";
    }




    /**
     * An authorization listener takes precedence over a publishing listener; a successful publish
     * also clears the retry flag.
     */
    private void operationSuccess() {
        if (mCurrentAuthListener != null) {
            mIsAuth = true;
            mCurrentAuthListener.sharerAuthorizedSuccessfully(this);
        }
        else if (mCurrentPublishListener != null) {
            mRetriedPublish = false;
            mCurrentPublishListener.sharerPublishedSuccessfully(this);
        }
    }

    /**
     * Used when the status is null, so the listener still receives an exception.
     */
    private void operationFailed() {
        operationFailed(new Exception("unknown"));
    }


    private void operationFailed(Exception e) {
        if (mCurrentAuthListener != null) {
            // The cause is wrapped in a new Exception each time it passes through here.
            mCurrentAuthListener.sharerFailedToAuthorize(this, new Exception(e));
        }
        else if (mCurrentPublishListener != null) {
            // if fails try again
            if (!mRetriedPublish) {
                // First failure of a publish: sign out, keep the listener and log in again with
                // this object as listener, so sharerAuthorizedSuccessfully or
                // sharerFailedToAuthorize carries the flow on.
                signOut();
                mRetriedPublish = true;

                mCurrentRetryPublishListener = mCurrentPublishListener;
                authorize(mContext, this);
            }
            else {
                // Second failure: the flag and the saved listener are reset before reporting, so
                // the next publish gets its own retry.
                mRetriedPublish = false;
                mCurrentRetryPublishListener = null;

                mCurrentPublishListener.sharerFailedToPublish(this, new Exception(e));
            }
        }
    }

    // DialogListener

    @Override
    public void onComplete(Bundle values) {
        operationSuccess();
    }

    @Override
    public void onError(SocialAuthError e) {
        operationFailed(new Exception(e));
    }

    @Override
    public void onCancel() {
        operationFailed(new Exception("canceled"));
    }

    @Override
    public void onBack() {
        operationFailed(new Exception("back pressed"));
    }

    // SocialAuthListener

    @Override
    public void onExecute(String provider, Integer t) {
        // Example: status 201 succeeds, while 403 fails with the message "status 403", which on a
        // first publish failure starts the retry.
        if (t != null && (t == 200 || t == 201 || t == 204)) {
            operationSuccess();
        }
        else if (t == null) {
            // A missing status also counts as a failure, reported as "unknown".
            operationFailed();
        }
        else {
            operationFailed(new Exception("status " +  t));
        }
    }


    // SharerInterfaceAuthorizationListener listeners

    @Override
    public void sharerAuthorizedSuccessfully(SharerInterface sharer) {
        // The retry repeats the last publish (link, image or video) with the saved
        // listener. mRetriedPublish stays true, so a second failure is reported to the caller
        // rather than retried.
        if (mCurrentPublishFile != null) {
            // A non-null file means the last request was a video, because the link and image
            // publish methods both clear it.
            publishVideo(mContext, mCurrentPublishText, mCurrentPublishFile, mCurrentRetryPublishListener);
        }
        else if (mCurrentPublishIsImage) {
            publish(mContext, mCurrentPublishText, mCurrentPublishBitmap, mCurrentPublishFileName, mCurrentRetryPublishListener);
        }
        else {
            publish(mContext, mCurrentPublishUrl, mCurrentRetryPublishListener);
        }
        // The repeated publish now holds the listener as mCurrentPublishListener, so the saved
        // copy is dropped.
        mCurrentRetryPublishListener = null;
    }

    @Override
    public void sharerFailedToAuthorize(SharerInterface sharer, Exception error) {
        // With the authorization listener cleared and the publishing one restored, operationFailed
        // reports to the publisher, and because mRetriedPublish is already true the error goes to
        // the caller instead of starting another retry.
        mCurrentAuthListener = null;
        mCurrentPublishListener = mCurrentRetryPublishListener; // in case we were in the midst of a publish
        mCurrentRetryPublishListener = null;

        operationFailed(error);
    }





    // Facebook Tasks

    private class MyStoryTask extends C9IMAsyncTask<Map<String, String>, Void, Integer> {
        private final String UPDATE_STATUS_URL = "https://graph.facebook.com/me/feed";
        private FacebookSharer mSharer = null;
        private String mStoryResult = null;

        private MyStoryTask (String StoryResult, FacebookSharer sharer) {
            super();
            mSharer = sharer;
            mStoryResult = StoryResult;
        }

        @Override
        protected Integer doInBackground() throws Exception {
            Map<String, String> paramsMap = getParams()[0];

            Response response;

            response = mSharer.mSocialAuthAdapter.api(UPDATE_STATUS_URL, MethodType.POST.toString(), paramsMap,
                    null, mStoryResult);
            Log.d("Status", String.valueOf(response.getStatus()));

            return response.getStatus();
        }

        @Override
        protected void onPostExecute(Exception exception, Integer result) {
            if (exception != null) {
                // An exception from the request becomes an onError call, which takes the same
                // failure path as a bad status.
                mSharer.onError(new SocialAuthError("Message Not Posted", exception));
            }
            else {
                mSharer.onExecute(mSharer.mSocialAuthAdapter.getCurrentProvider().toString(), result);
            }
        }
    }

    /**
     * Uploads the file passed to start() with the tagged text; onPostExecute hands the result to
     * onExecute as the status.
     */
    private class MyVideoTask extends C9IMAsyncTask<File, Void, Integer> {

        private FacebookSharer mSharer = null;
        private String mTextToPublish = null;

        private MyVideoTask(FacebookSharer sharer, String textToPublish) {
            super();
            mSharer = sharer;
            mTextToPublish = textToPublish;
        }

        @Override
        protected Integer doInBackground() throws Exception {
            // As for a photo: the text gets the tag, and the file is the single argument passed
            // to start().
            String concatenedText = (mTextToPublish != null ? mTextToPublish : "").concat(getTagToPublish());

            return mSharer.mSocialAuthAdapter.uploadVideo(concatenedText, getParams()[0]);
        }

        @Override
        protected void onPostExecute(Exception exception, Integer result) {
            if (exception != null) {
                mSharer.onError(new SocialAuthError("Message Not Posted", exception));
            }
            else {
                mSharer.onExecute(mSharer.mSocialAuthAdapter.getCurrentProvider().toString(), result);
            }
        }
    }

    /**
     * All inputs come through the constructor, so start() takes no arguments.
     */
    private class MyImageTask extends C9IMAsyncTask<Void, Void, Integer> {
        private FacebookSharer mSharer = null;
        private Bitmap mBitmap = null;
        private String mFileName = null;
        private String mText = null;

        private MyImageTask(FacebookSharer sharer, String text, Bitmap bitmap, String fileName) {
            super();
            mSharer = sharer;
            mBitmap = bitmap;
            mFileName = fileName;
            mText = text;
        }

        @Override
        protected Integer doInBackground() throws Exception {
            String concatenedText = (mText != null ? mText : "").concat(getTagToPublish());

            return mSharer.mSocialAuthAdapter.uploadImage(concatenedText, mFileName, mBitmap, 100);
        }

        @Override
        protected void onPostExecute(Exception exception, Integer result) {
            if (exception != null) {
                mSharer.onError(new SocialAuthError("Message Not Posted", exception));
            }
            else {
                mSharer.onExecute(mSharer.mSocialAuthAdapter.getCurrentProvider().toString(), result);
            }
        }
    }

    @Override
    public void publishVideo(Context context, String textToPublish, File file, SharerInterfacePublishingListener publishingListener) {
        // file must be non-null, since its path is read outside the try block; a null file throws
        // to the caller instead of reaching the listener.
        resetCurrentListeners();

        mContext = context;
        mCurrentPublishListener = publishingListener;
        // The text and file are kept so a retry can upload the video again.
        mCurrentPublishUrl = file.getAbsolutePath();
        mCurrentPublishText = textToPublish;
        mCurrentPublishFile = file;
        mCurrentPublishIsImage = false;

        try {
            new MyVideoTask(this, textToPublish).start(file);
        }
        catch (Exception e) {
            operationFailed(e);
        }
    }
}
