/*
 * Presents the user's recently used smileys and stickers as one sticker group. The list lives in
 * static fields shared by all instances. loadRecents reads it once from private SharedPreferences
 * as a JSON array of Gson-encoded SmileyHolder strings. onSmileyClicked moves the clicked item to
 * the front, caps the list at 24 and writes it back. Lookups by name go through mRecentMap:
 * special entries resolve to PNG files under the app directory, others to emoji drawable
 * resources.
 */
package to.typing.ui.widgets.smiley;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import to.typing.App;
import to.typing.Log;
import to.typing.util.EmojiUtils;

public class RecentsGroupInfo extends StickerGroupInfo {

	private static final String TAG = RecentsGroupInfo.class.getSimpleName();

	private static final int MAX_RECENTS = 24;

	private static final String RECENT_SMILEY_PREFS = "recent_smiley_prefs";
	private static final String RECENT_LIST = "recent_list";

	private static List<SmileyHolder> mRecents = null;
	/**
	 * Index from smiley name to holder, rebuilt together with mRecents on every click; the name
	 * alone is the key.
	 */
	private static Map<String, SmileyHolder> mRecentMap = null;

	private EmojiUtils mEmojiUtils = null;

	public RecentsGroupInfo() {
		super(0, 0, "recents", "nameTemplate", "filenameTemplate", "downloadFile", "downloadUrl", "baseUrl", "checkFile", false);
		mEmojiUtils = EmojiUtils.getInstance();
		// Loading here ensures mRecents is set before getStickerCount or getStickerName read it.
		loadRecents();
	}

	@Override
	public boolean isDownloaded() {
		return true;
	}

	@Override
	public int getStickerCount() {
		return mRecents.size();
	}

	/**
	 * Runs only while mRecents is null. A JSONException stops parsing but keeps the entries read
	 * before it; a missing preference leaves both collections empty.
	 */
	private static void loadRecents() {
		if (mRecents == null) {
			mRecents = new ArrayList<SmileyHolder>(MAX_RECENTS);
			mRecentMap = new HashMap<String, SmileyHolder>(MAX_RECENTS);
			Gson gson = new Gson();
			String jsonString = null;
			jsonString = App.getInstance().getSharedPreferences(RECENT_SMILEY_PREFS, Context.MODE_PRIVATE).getString(RECENT_LIST, null);
			if (jsonString != null) {
				try {
					JSONArray ja = new JSONArray(jsonString);
					for (int i = 0; i < ja.length(); i++) {
						jsonString = ja.getString(i);
						SmileyHolder sh = gson.fromJson(jsonString, SmileyHolder.class);
						mRecents.add(sh);
						mRecentMap.put(sh.smiley, sh);
					}
				}
				catch (JSONException e) {
					Log.e(TAG, "Failed to load recents", e);
				}
			}
		}
	}

	@Override
	public String getStickerName(int index) {
		return mRecents.get(index).smiley;
	}

	private SmileyHolder smileyHolderForName(String name) {
		return mRecentMap.get(name);
	}

	/**
	 * For stickers, builds <appDir>/<group>/<name>.png from the stored group. Names not in recents
	 * give null, and emoji entries throw a RuntimeException.
	 */
	@Override
	public String getFilePathForName(String name) {
		String s = null;
		SmileyHolder sh = smileyHolderForName(name);
		if (sh != null) {
			if (sh.isSpecial) {
				StringBuilder sb = new StringBuilder(String.valueOf(getAppDir()));
				sb.append("/");
				sb.append(sh.group);
				sb.append("/");
				sb.append(name);
				sb.append(".png");
				s = sb.toString();
			}
			else {
				throw new RuntimeException("getFilePathForName shouldn't be called for Smileys");
			}
		}
		return s;
	}

	/**
	 * Decodes anew on every call without caching; emoji come from the resource id that EmojiUtils
	 * returns, with bounds set to their intrinsic size.
	 */
	@Override
	public Drawable getDrawable(String name) {
		Drawable drawable = null;
		SmileyHolder sh = smileyHolderForName(name);
		if (sh != null) {
			if (sh.isSpecial) {
				String file = getFilePathForName(name);
				drawable = Drawable.createFromPath(file);
			}
			else {
				int id = mEmojiUtils.getEmojiResId(name);
				drawable = getDrawableForResId(id);
			}
		}
		return drawable;
	}

	private static Drawable getDrawableForResId(int id) {
		Drawable emoji = App.getInstance().getResources().getDrawable(id);
		int w = emoji.getIntrinsicWidth();
		int h = emoji.getIntrinsicHeight();
		emoji.setBounds(0, 0, w, h);
		return emoji;
	}

	@Override
	public boolean isSticker(String name) {
		SmileyHolder sh = smileyHolderForName(name);
		return sh != null ? sh.isSpecial : false;
	}

	@Override
	public String getGroup(String name) {
		SmileyHolder sh = smileyHolderForName(name);
		return sh != null ? sh.group : null;
	}

	/**
	 * Puts the clicked item first, then copies older entries in order, dropping any equal to it
	 * and stopping at 24. For example, recents A, B, C and a click on B give B, A, C. The result
	 * is saved synchronously with commit.
	 */
	public static void onSmileyClicked(String smiley, String group, boolean isSpecial) {
		SmileyHolder sh = new SmileyHolder(smiley, group, isSpecial);
		if (mRecents == null) {
			loadRecents();
		}
		// The map is cleared and refilled in step with the new list, so it holds only entries that
		// are kept.
		mRecentMap.clear();
		List<SmileyHolder> newRecents = new ArrayList<SmileyHolder>(MAX_RECENTS);
		newRecents.add(sh);
		mRecentMap.put(sh.smiley, sh);
		for (int i = 0; i < mRecents.size() && newRecents.size() < MAX_RECENTS; i++) {
			SmileyHolder recent = mRecents.get(i);
			if (!sh.equals(recent)) {
				newRecents.add(recent);
				mRecentMap.put(recent.smiley, recent);
			}
		}

		mRecents.clear();
		mRecents.addAll(newRecents);
		JSONArray ja = new JSONArray();
		Gson gson = new Gson();
		for (SmileyHolder recentToSave : mRecents) {
			ja.put(gson.toJson(recentToSave));
		}

		SharedPreferences prefs = App.getInstance().getSharedPreferences(RECENT_SMILEY_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(RECENT_LIST, ja.toString());
		editor.commit();
	}
}
