package to.typing.util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import to.typing.App;
import to.typing.Config;
import to.typing.Log;
import to.typing.R;
import to.typing.core.user.User;
import to.typing.core.widgets.Cloud9Message;
import to.typing.ui.theme.DefaultTheme;
import to.typing.ui.theme.Theme;

/**
 * Static helpers shared by the screens: theme lookups, window flags and transitions, screen and
 * keyboard metrics, toasts and dialogs, media URLs and gallery files, installed-app checks and
 * country codes.
 */
public class Utils {

	private static final String TAG = Utils.class.getSimpleName();

	// Package names of the apps that shares can go to.
	public static final String WHATSAPP = "com.whatsapp";
	public static final String INSTAGRAM = "com.instagram.android";
	public static final String FBMESSENGER = "com.facebook.orca";

	/** Set when MainActivity is created; 0 until then. */
	public static long appLaunchTime = 0;
	public static boolean hasNewContacts = false;
	/** When set, MainActivity restarts itself with the current theme on its next resume. */
	public static boolean changedTheme = false;
	public static boolean fromMusicVideo = false;
	public static boolean updateFavorites = false;
	public static int actionBarHeight = 0;

	// The stored media URLs name this host; with the proxy on they are fetched through the
	// proxy host, which keeps the same bucket/key path (see S3FileUploader).
	private static final String S3_HOST = "://s3.amazonaws.com/";
	private static final String S3_PROXY_HOST = "://storage.proxy.example/";

	private static final String KEYBOARD_PREFS = "keyboard_prefs";
	private static final String KEYBOARD_HEIGHT_KEY = "keyboard_height";
	// Used until a keyboard has been measured.
	private static final int DEFAULT_KEYBOARD_HEIGHT_DP = 260;

	// Indexed by theme number.
	private static final Theme[] THEMES = { new DefaultTheme() };
	private static int sTheme = 0;

	public interface YesNoDialogListener {
		void yesPressed(DialogInterface dialog);

		void noPressed(DialogInterface dialog);
	}

	public interface BitmapInterfaceListener {
		void ended(Cloud9Message message, Bitmap bitmap);
	}

	// ---- Theme ----

	/**
	 * Makes theme the current one and restarts the activity so that it is created with it.
	 */
	public static void changeToTheme(Activity activity, int theme) {
		sTheme = theme;
		activity.finish();
		activity.startActivity(new Intent(activity, activity.getClass()));
	}

	public static int getTheme() {
		return sTheme;
	}

	public static Theme getThemeClass() {
		return THEMES[sTheme];
	}

	public static int getColorFromTheme(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	public static Drawable getDrawableFromTheme(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		Drawable drawable = a.getDrawable(0);
		a.recycle();
		return drawable;
	}

	/**
	 * The resource the context's theme sets for attr. An id that is no theme attribute (a plain
	 * R.drawable id) comes back as it is.
	 */
	public static int getResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int id = a.getResourceId(0, attr);
		a.recycle();
		return id;
	}

	// ---- Window and transitions ----

	public static void setActivityInFullscreen(Activity activity) {
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static void setActivityWithStatusbar(Activity activity) {
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}

	/** After starting a screen: it comes in from the right. */
	public static void setEnterAnimation(Activity activity) {
		activity.overridePendingTransition(R.anim.utils_enter_from_right, R.anim.utils_leave_to_left);
	}

	/** After finishing a screen: it leaves to the right. */
	public static void setLeaveAnimation(Activity activity) {
		activity.overridePendingTransition(R.anim.utils_enter_from_left, R.anim.utils_leave_to_right);
	}

	// ---- Metrics ----

	public static float convertDpToPixel(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
	}

	public static float convertPixelsToDp(float px, Context context) {
		return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
	}

	/** Size of the device's display in pixels. */
	public static Point getScreenSize() {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	public static int getDisplayWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDisplayWidth(View view) {
		return getDisplayWidth(view.getContext());
	}

	public static int getDisplayHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** The last measured soft keyboard height in pixels, or a default before any. */
	public static int getKeyboardSize(Context context) {
		return context.getSharedPreferences(KEYBOARD_PREFS, 0).getInt(KEYBOARD_HEIGHT_KEY,
				(int) convertDpToPixel(DEFAULT_KEYBOARD_HEIGHT_DP, context));
	}

	public static void setKeyboardHeigth(Context context, int height) {
		context.getSharedPreferences(KEYBOARD_PREFS, 0).edit().putInt(KEYBOARD_HEIGHT_KEY, height).commit();
	}

	public static boolean hasKeyboardHeightStored(Context context) {
		return context.getSharedPreferences(KEYBOARD_PREFS, 0).contains(KEYBOARD_HEIGHT_KEY);
	}

	/** Width the text view needs to show its text on one line, paddings included. */
	public static int getWidthOfSingleLineTextView(TextView textView) {
		float textWidth = textView.getPaint().measureText(textView.getText().toString());
		return (int) Math.ceil(textWidth) + textView.getCompoundPaddingLeft() + textView.getCompoundPaddingRight();
	}

	/** The colour with its alpha replaced, alpha from 0 to 1. */
	public static int colorWithAlphaComponent(int color, float alpha) {
		return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
	}

	// ---- Toasts and dialogs ----

	public static void simpleNotification(Context context, int resId) {
		simpleNotification(context, context.getString(resId), Toast.LENGTH_SHORT);
	}

	public static void simpleNotification(Context context, int resId, int toastDuration) {
		simpleNotification(context, context.getString(resId), toastDuration);
	}

	public static void simpleNotification(Context context, String text) {
		simpleNotification(context, text, Toast.LENGTH_SHORT);
	}

	// Callers on worker threads get the toast shown on the main thread.
	private static void simpleNotification(final Context context, final String text, final int toastDuration) {
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, toastDuration).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}

	public static void addSimpleDialog(Context context, String message) {
		addSimpleDialog(context, null, message);
	}

	public static void addSimpleDialog(Context context, int titleId, int messageId) {
		addSimpleDialog(context, context.getString(titleId), context.getString(messageId));
	}

	public static void addSimpleDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.utils_ok, null).show();
	}

	public static void addSimpleDialogWithPositiveClick(Context context, int titleId, int messageId, int buttonId,
			DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setTitle(titleId).setMessage(messageId)
				.setPositiveButton(buttonId, listener).setCancelable(false).show();
	}

	public static void addYesNoDialog(Context context, String message, YesNoDialogListener listener) {
		yesNoDialog(context, message, listener).show();
	}

	/** As addYesNoDialog, with the layout titleLayoutId as the dialog's title. */
	public static void addYesNoCustomTitleDialog(Context context, String message, int titleLayoutId,
			YesNoDialogListener listener) {
		yesNoDialog(context, message, listener)
				.setCustomTitle(LayoutInflater.from(context).inflate(titleLayoutId, null)).show();
	}

	private static AlertDialog.Builder yesNoDialog(Context context, String message, final YesNoDialogListener listener) {
		return new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(R.string.utils_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.yesPressed(dialog);
					}
				}).setNegativeButton(R.string.utils_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.noPressed(dialog);
					}
				});
	}

	public static void addUpgradeAndroidVersion(Activity activity) {
		addSimpleDialog(activity, R.string.utils_upgrade_android_title, R.string.utils_upgrade_android_message);
	}

	public static void addCommingSoonDialog(Activity activity) {
		addSimpleDialog(activity, R.string.utils_coming_soon_title, R.string.utils_coming_soon_message);
	}

	/** A button listener that only closes the dialog. */
	public static DialogInterface.OnClickListener getIgnoreDialogClickListener(final String tag) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d(tag, "dialog dismissed");
				dialog.dismiss();
			}
		};
	}

	/**
	 * A list menu of items. Picking item i calls listeners.get(i); items past the listeners (a
	 * trailing "Cancel") only close the menu.
	 */
	public static void genericMenuCreation(Activity activity, CharSequence[] items,
			final List<View.OnClickListener> listeners) {
		new AlertDialog.Builder(activity).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which < listeners.size()) {
					listeners.get(which).onClick(((AlertDialog) dialog).getListView());
				}
			}
		}).show();
	}

	/** Offers to open the store page of packageName. */
	public static void showDialogForAppInstall(final Activity activity, String title, String message,
			final String packageName) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.utils_install, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + packageName)));
					}
				}).setNegativeButton(R.string.utils_cancel, null).show();
	}

	/** Tells that the named people are not on the app yet. */
	public static void showTemporaryUserDialog(ArrayList<String> names, Activity activity) {
		addSimpleDialog(activity, activity.getString(R.string.utils_temporary_users_message, TextUtils.join(", ", names)));
	}

	/** Asks whether to invite the users by SMS and, on yes, opens the messaging app for them. */
	public static void promptSMSInvite(final ArrayList<User> users, final Activity activity) {
		InviteAlertHelper.inviteAlertDialogForUsers(activity, users, new YesNoDialogListener() {
			@Override
			public void yesPressed(DialogInterface dialog) {
				// A negative request code asks for no result.
				InviteAlertHelper.showInviteToUsersForResult(activity, users, -1);
			}

			@Override
			public void noPressed(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
	}

	// ---- Media and files ----

	/**
	 * The URL to fetch a stored media URL from. With the app's proxy on, S3 URLs go through the
	 * proxy host; anything else (local paths, other hosts, null) is returned as it is.
	 */
	public static String convertUrl(String url) {
		if (url != null && App.getInstance().useProxy()) {
			return url.replace(S3_HOST, S3_PROXY_HOST);
		}
		return url;
	}

	/** Has the media scanner add the file to the gallery. */
	public static void galleryAddFile(String path, Context context) {
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}

	/** Writes the bitmap as a new JPEG in the photo gallery folder. */
	public static void saveImageToGallery(Bitmap bitmap) {
		File file = Config.getPhotoGalleryPath();
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
			out.close();
			galleryAddFile(file.getAbsolutePath(), App.getInstance());
		} catch (Exception e) {
			Log.e(TAG, "Error saving image to gallery", e);
		}
	}

	/** Duration of the video at uri in milliseconds, 0 if it cannot be read. */
	public static int getVideoDuration(Context context, String uri) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(context, Uri.parse(uri));
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return duration == null ? 0 : Integer.parseInt(duration);
		} catch (Exception e) {
			Log.e(TAG, "Error reading video duration of " + uri, e);
			return 0;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				Log.e(TAG, "Error releasing retriever", e);
			}
		}
	}

	// ---- Installed apps ----

	public static boolean checkIfApplicationIsInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean checkIfActivityExistsThatHandlesIntent(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	// ---- Misc ----

	public static boolean booleanFromInteger(int value) {
		return value != 0;
	}

	/** The device's country code in lower case, e.g. "pt". */
	public static String getCountryLowercase() {
		return Locale.getDefault().getCountry().toLowerCase(Locale.US);
	}

	/**
	 * The country part of a locale name: "pt_PT" and "pt-PT" give "PT". A name with no country
	 * part gives the device's country.
	 */
	public static String getCountryFromLocaleFormat(String locale) {
		String[] parts = locale == null ? new String[0] : locale.split("[_-]");
		if (parts.length > 1 && parts[1].length() > 0) {
			return parts[1].toUpperCase(Locale.US);
		}
		return Locale.getDefault().getCountry();
	}

	public static void saveConversationTabOnPreferences(Context context, String prefsName, String key, boolean value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
}
