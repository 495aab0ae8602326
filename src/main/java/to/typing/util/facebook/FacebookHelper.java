package to.typing.util.facebook;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import android.content.Context;

import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Page;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnActionListener;
import com.sromku.simple.fb.listeners.OnFriendsListener;

import to.typing.Log;

/**
 * Blocking Facebook Graph look-ups for the contact sync, through the SimpleFacebook session that
 * the sign-in opened. Callers run them on a background thread; the answers arrive on the main
 * thread. Each returns null when there is no signed-in session, the request fails, or no answer
 * comes within TIMEOUT_SECONDS.
 */
public class FacebookHelper {
	private static final String TAG = FacebookHelper.class.getSimpleName();
	private static final int TIMEOUT_SECONDS = 60;

	/**
	 * The Facebook ids of the user's friends who use the app.
	 */
	public static List<String> getMyFacebookFriendsUsingTheApp(Context context) {
		SimpleFacebook facebook = SimpleFacebook.getInstance(context);
		if (!facebook.isLogin()) {
			return null;
		}
		final Result result = new Result();
		facebook.getFriends(new OnFriendsListener() {
			@Override
			public void onComplete(List<Profile> friends) {
				List<String> ids = new ArrayList<String>();
				for (Profile friend : friends) {
					ids.add(friend.getId());
				}
				result.done(ids);
			}

			@Override
			public void onFail(String reason) {
				Log.w(TAG, "friends request failed: " + reason);
				result.done(null);
			}

			@Override
			public void onException(Throwable throwable) {
				Log.e(TAG, "friends request failed", throwable);
				result.done(null);
			}
		});
		return result.await();
	}

	/**
	 * The ids of the pages the user likes (Graph edge me/likes).
	 */
	public static List<String> getMyFacebookLikes(Context context) {
		SimpleFacebook facebook = SimpleFacebook.getInstance(context);
		if (!facebook.isLogin()) {
			return null;
		}
		final Result result = new Result();
		facebook.get("me", "likes", null, new OnActionListener<List<Page>>() {
			@Override
			public void onComplete(List<Page> pages) {
				List<String> ids = new ArrayList<String>();
				for (Page page : pages) {
					ids.add(page.getId());
				}
				result.done(ids);
			}

			@Override
			public void onFail(String reason) {
				Log.w(TAG, "likes request failed: " + reason);
				result.done(null);
			}

			@Override
			public void onException(Throwable throwable) {
				Log.e(TAG, "likes request failed", throwable);
				result.done(null);
			}
		});
		return result.await();
	}

	private static final class Result {
		private final CountDownLatch mLatch = new CountDownLatch(1);
		private volatile List<String> mIds;

		void done(List<String> ids) {
			mIds = ids;
			mLatch.countDown();
		}

		List<String> await() {
			try {
				if (!mLatch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
					Log.w(TAG, "no answer from Facebook within " + TIMEOUT_SECONDS + " s");
					return null;
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
			return mIds;
		}
	}
}
