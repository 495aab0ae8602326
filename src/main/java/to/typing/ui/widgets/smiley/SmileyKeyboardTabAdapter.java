/*
 * Supplies the icon buttons of the smiley keyboard's tab strip as list-adapter rows. The
 * constructor fills the tab list once, so the set of tabs is fixed for the adapter's life, and
 * each tab pairs a group key with a selector drawable. getView recycles row views through a holder
 * kept in the view tag and marks the row whose position equals the selected index.
 * setSelectedTabIndex moves that index and asks attached views to redraw, while getTabGroup maps a
 * position back to its group key.
 */
package to.typing.ui.widgets.smiley;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import to.typing.Config;
import to.typing.R;
import to.typing.util.Utils;

public class SmileyKeyboardTabAdapter extends BaseAdapter {
    private Context mContext = null;

    private LayoutInflater mLayoutInflater = null;

    private List<SmileyKeyboardTabObject> mTabs = null;
    /**
     * Position of the highlighted tab. It starts at 0, so the first tab (recents) shows as
     * selected until setSelectedTabIndex is called.
     */
    private int mSelectedTabIndex;

    public SmileyKeyboardTabAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mTabs = new ArrayList<SmileyKeyboardTabObject>();
        initTabs();
    }

    private void initTabs() {
        Resources res = mContext.getResources();

        // These two icons are resolved through theme attributes, so they follow the active theme,
        // while the other tabs use fixed drawables.
        int recentsSelectorId = Utils.getResourceId(mContext, R.attr.theme_PopupRecentsSelector);
        int smileysSelectorId = Utils.getResourceId(mContext, R.attr.theme_PopupSmileySelector);

        mTabs.add(new SmileyKeyboardTabObject("recents", res.getDrawable(recentsSelectorId)));
        mTabs.add(new SmileyKeyboardTabObject("smileys", res.getDrawable(smileysSelectorId)));
        mTabs.add(new SmileyKeyboardTabObject("lion", res.getDrawable(R.drawable.lion_selector)));
        mTabs.add(new SmileyKeyboardTabObject("meme", res.getDrawable(R.drawable.rage_selector)));

        // The pack is described here only to test for its marker file. Because of the [COUNTRY]
        // placeholder, the checked path depends on the device's country value.
        StickerGroupInfo worldCup2014 = new StickerGroupInfo(
                1, 20, "world_cup_2014",
                "world_cup_2014_[COUNTRY]_sticker_%d", "world_cup_2014_[COUNTRY]_sticker_\\d+.png",
                "world_cup_2014_[COUNTRY]-%s.zip",
                Config.STICKERS_URL + "/world_cup_2014/world_cup_2014_[COUNTRY]-%s.zip",
                Config.STICKERS_URL + "/world_cup_2014/", "world_cup_2014_download", true);

        // The pack's tab is added only when its marker file exists, giving four tabs before a
        // download and five after. This runs only in the constructor, so a later download shows up
        // only in a newly built adapter.
        if (worldCup2014.isDownloaded()) {
            mTabs.add(new SmileyKeyboardTabObject("world_cup_2014",
                    res.getDrawable(R.drawable.world_cup_2014_selector)));
        }

    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public Object getItem(int i) {
        return mTabs.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, which stays stable because the list never changes after
        // construction.
        return i;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        SmileyKeyboardTabViewHolder holder;
        // A null view means there is nothing to recycle, so the button is inflated and its
        // ImageView cached in the tag, letting recycled rows skip findViewById.
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.smiley_keyboard_tab_button, viewGroup, false);
            holder = new SmileyKeyboardTabViewHolder();
            holder.imageView = (ImageView) view.findViewById(R.id.smiley_keyboard_tab_image);
            view.setTag(holder);
        } else {
            holder = (SmileyKeyboardTabViewHolder) view.getTag();
        }

        SmileyKeyboardTabObject obj = (SmileyKeyboardTabObject) this.getItem(index);
        holder.imageView.setImageDrawable(obj.src);
        // Selection is set on every bind because a recycled view may still carry the selected
        // state of another position.
        holder.imageView.setSelected(index == mSelectedTabIndex);

        return view;
    }

    public void setSelectedTabIndex(int tabIndex) {
        mSelectedTabIndex = tabIndex;
        // Rebinding all visible rows moves the highlight from the old tab to the new one.
        notifyDataSetChanged();
    }

    public String getTabGroup(int tabIndex) {
        return ((SmileyKeyboardTabObject) getItem(tabIndex)).group;
    }


    private class SmileyKeyboardTabObject {
        public String group = null;
        public Drawable src = null;

        public SmileyKeyboardTabObject(String group, Drawable src) {
            this.group = group;
            this.src = src;
        }
    }

    private class SmileyKeyboardTabViewHolder {
        public ImageView imageView;
    }
}
