/*
 * A composite keyboard view that inflates a horizontal tab strip above a grid page and handles
 * clicks from both. A tab click turns the zero-based position into a 1-based index, stores it in
 * private preferences and reselects the page. A grid click records the item through
 * RecentsGroupInfo and then passes it to one listener shared by every keyboard. Tab selection is
 * posted to the grid, so the column count, adapter group and empty-view state change after the
 * current call returns, in that order. The most recently built keyboard is kept weakly in a static
 * field for getInstance.
 */
package to.typing.ui.widgets.smiley;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.meetme.android.horizontallistview.HorizontalListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import to.typing.R;

public class SmileyKeyboard extends RelativeLayout implements AdapterView.OnItemClickListener
{
    /**
     * Receives a chosen grid item. For the recents page the group is the item's own group, not
     * "recents". isSticker is true for every group except "smileys".
     */
    public static interface OnSmileyClickedListener
    {
        public void onSmileyClicked(final String SmileyText, final String group,
                final boolean isSticker);
    }

    /**
     * Group names compared with the names returned by the tab and page adapters; "recents" also
     * decides whether the no-recents view is shown on an empty page.
     */
    public static final String SMILEY_KEYBOARD_RECENTS = "recents";
    public static final String SMILEY_KEYBOARD_SMILEYS = "smileys";

    /**
     * Preference key holding the last chosen tab as a 1-based index.
     */
    private static final String SMILEY_KEYBOARD_SELECTED_TAB = "smiley_keyboard_selected_tab";

    private static final String SMILEY_KEYBOARD_PREFERENCES = "smiley_keyboard_prefs";

    private HorizontalListView mSmileyKeyboardTab = null;
    private GridView mSmileyKeyboardPage = null;

    private SmileyKeyboardTabAdapter mSmileyKeyboardTabAdapter = null;
    private SmileyKeyboardPageAdapter mSmileyKeyboardPageAdapter = null;

    /**
     * Static and weak: one listener serves all keyboard instances, and it is not kept alive here,
     * so the caller must hold it strongly or clicks stop being forwarded.
     */
    private static WeakReference<OnSmileyClickedListener> mSmileyClickedListener = null;

    private ViewGroup mEmptyView = null;

    private ViewGroup mNoRecents = null;

    private ViewGroup mRetryView = null;

    /**
     * Every child of the empty view that is hidden before selectTab decides which one, if any, to
     * show.
     */
    private List<ViewGroup> mSubEmptyViewsList = null;

    /**
     * Overwritten by every constructor through commonInit, so it tracks the last keyboard built,
     * not the one on screen.
     */
    private static WeakReference<SmileyKeyboard> currentKeybard = null;
    
    /**
     * Returns the most recently constructed keyboard, or null before any has been built or once it
     * has been garbage collected. Every
     * constructor overwrites it through commonInit.
     */
    public static synchronized SmileyKeyboard getInstance(){
    	return currentKeybard != null ? currentKeybard.get() : null;
    }

    public SmileyKeyboard(final Context context)
    {
        super(context);
        commonInit(context);
    }

    public SmileyKeyboard(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        commonInit(context);
    }

    public SmileyKeyboard(final Context context, final AttributeSet attrs,
            final int defStyle)
    {
        super(context, attrs, defStyle);
        commonInit(context);
    }

    private void commonInit(final Context context)
    {
        SmileyKeyboard.currentKeybard = new WeakReference<SmileyKeyboard>(this);
    	final LayoutInflater layoutInflator = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this RelativeLayout and
        // the findViewById calls below can find them.
        layoutInflator.inflate(R.layout.smiley_keyboard, this, true);

        mSmileyKeyboardTab = (HorizontalListView) findViewById(R.id.smiley_keyboard_tab);
        mSmileyKeyboardTabAdapter = new SmileyKeyboardTabAdapter(context);
        mSmileyKeyboardTab.setAdapter(mSmileyKeyboardTabAdapter);
        mSmileyKeyboardTab.setOnItemClickListener(this);

        mSmileyKeyboardPage = (GridView) findViewById(R.id.smiley_keyboard_page);
        mSmileyKeyboardPageAdapter = new SmileyKeyboardPageAdapter(context);
        mSmileyKeyboardPage.setAdapter(mSmileyKeyboardPageAdapter);
        // The adapter also gets the grid, so its own cell click handler can report onItemClick
        // with the grid as parent; onItemClick tells the grid apart from the tab strip by that
        // parent.
        mSmileyKeyboardPageAdapter.setOnItemClickListener(this,
                mSmileyKeyboardPage);

        mEmptyView = (ViewGroup) findViewById(R.id.smiley_keyboard_empty_view);

        mSubEmptyViewsList = new ArrayList<ViewGroup>();

        mNoRecents = (ViewGroup) mEmptyView.findViewById(R.id.no_recents);

        mSubEmptyViewsList.add(mNoRecents);

        mRetryView = (ViewGroup) mEmptyView.findViewById(R.id.retryView);
        mSubEmptyViewsList.add(mRetryView);

        // The grid shows this view whenever the adapter count is zero, as for an empty recents
        // list or a pack not yet on disk.
        mSmileyKeyboardPage.setEmptyView(mEmptyView);

        // Restores the saved tab. With nothing stored the index is 2, which selectTab turns into
        // position 1.
        selectTab(defaultSelectedTabIndex());
    }

    public static void setOnSmileyClickedListener(final OnSmileyClickedListener listener)
    {
        mSmileyClickedListener = new WeakReference<OnSmileyClickedListener>(
                listener);
    }

    public static OnSmileyClickedListener getOnSmileyClickedListener()
    {
        return mSmileyClickedListener != null ? mSmileyClickedListener.get()
                : null;
    }

    private int defaultSelectedTabIndex()
    {
        final SharedPreferences preferences = getContext()
                .getSharedPreferences(SMILEY_KEYBOARD_PREFERENCES,
                        Context.MODE_PRIVATE);
        // 2 is returned when no tab has been saved yet.
        return preferences.getInt(SMILEY_KEYBOARD_SELECTED_TAB, 2);
    }

    private void setDefaultSelectedTabIndex(final int selectedTabIndex)
    {
        final SharedPreferences preferences = getContext()
                .getSharedPreferences(SMILEY_KEYBOARD_PREFERENCES,
                        Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(SMILEY_KEYBOARD_SELECTED_TAB, selectedTabIndex);
        // commit writes synchronously, so the next defaultSelectedTabIndex call already sees the
        // new value.
        editor.commit();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        // Any parent other than the tab strip, including the grid passed in by the page adapter,
        // is handled as a page item.
        if (parent == mSmileyKeyboardTab)
        {
            // Tapping the first tab gives position 0 and index 1. Tapping the tab already saved
            // does nothing, so the page is not rebuilt.
            final int base1Index = position + 1;
            if (base1Index != defaultSelectedTabIndex())
            {
                setDefaultSelectedTabIndex(base1Index);
                selectTab(base1Index);
            }
        }
        else
        {
            final String smiley = (String) mSmileyKeyboardPageAdapter
                    .getItem(position);
            final String group = mSmileyKeyboardPageAdapter.getGroup(position);
            // Every group that is not "smileys" counts as a sticker. This includes the per-item
            // group reported for recents.
            final boolean isSticker = !group.equals(SMILEY_KEYBOARD_SMILEYS);

            // The item is recorded in recents before any listener runs.
            RecentsGroupInfo.onSmileyClicked(smiley, group, isSticker);

            final OnSmileyClickedListener listener = getOnSmileyClickedListener();
            if (listener != null)
            {
                listener.onSmileyClicked(smiley, group, isSticker);
            }
        }
    }

    private void selectTab(final int base1Index)
    {
        // Back to the zero-based position that the tab adapter uses.
        final int position = base1Index - 1;

        // Scrolls the grid to the top before its content is replaced.
        mSmileyKeyboardPage.setSelection(0);

        // Runs later from the grid's message queue. The final position is captured, so
        // back-to-back selections run in the order they were posted.
        mSmileyKeyboardPage.post(new Runnable()
        {
            @Override
            public void run()
            {
                mSmileyKeyboardTabAdapter.setSelectedTabIndex(position);

                final String group = mSmileyKeyboardTabAdapter.getTabGroup(position);
                final boolean isSmiley = group.equals(SMILEY_KEYBOARD_SMILEYS);

                if (isSmiley)
                {
                    // Seven columns for smileys, four for the larger stickers.
                    mSmileyKeyboardPage.setNumColumns(7);
                }
                else
                {
                    mSmileyKeyboardPage.setNumColumns(4);
                }

                // setSmileyGroup returns without change when the group is the same as before.
                mSmileyKeyboardPageAdapter.setSmileyGroup(group);

                // On an empty page all sub-views are hidden first. Only the recents group then
                // shows its no-recents view; for any other group every child, including the retry
                // view, stays hidden.
                if (mSmileyKeyboardPageAdapter.getCount() == 0)
                {
                    for (final ViewGroup subEmptyView : mSubEmptyViewsList)
                    {
                        subEmptyView.setVisibility(View.GONE);
                    }

                    if (group.equals(SMILEY_KEYBOARD_RECENTS))
                    {
                        mNoRecents.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }
}
