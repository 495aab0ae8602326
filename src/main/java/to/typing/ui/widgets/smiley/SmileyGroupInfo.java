package to.typing.ui.widgets.smiley;

import android.graphics.drawable.Drawable;

import to.typing.util.EmojiUtils;

/**
 * The smiley keyboard's "smileys" tab: every emoji of EmojiUtils' table, drawn from the app's
 * "smiley_" drawables. Nothing to download, and none of them is a sticker.
 */
public class SmileyGroupInfo extends StickerGroupInfo {

	private final String[] mNames = EmojiUtils.getEmojiNames();

	public SmileyGroupInfo() {
		super(0, 0, SmileyKeyboard.SMILEY_KEYBOARD_SMILEYS, "nameTemplate", "filenameTemplate", "downloadFile",
				"downloadUrl", "baseUrl", "checkFile", false);
	}

	@Override
	public boolean isDownloaded() {
		return true;
	}

	@Override
	public int getStickerCount() {
		return mNames.length;
	}

	@Override
	public String getStickerName(int index) {
		return mNames[index];
	}

	@Override
	public Drawable getDrawable(String name) {
		return EmojiUtils.getInstance().getEmojiDrawable(name);
	}

	@Override
	public boolean isSticker(String name) {
		return false;
	}
}
