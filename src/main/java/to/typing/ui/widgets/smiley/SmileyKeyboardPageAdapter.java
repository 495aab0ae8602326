/*
 * Adapter that feeds grid cells for one group at a time, picking a descriptor from a map keyed by
 * group name. setSmileyGroup swaps the descriptor, resets the recents, smileys and download flags,
 * and notifies the grid. getView inflates one of three cell layouts and loads images on a static
 * two-thread pool, with results kept in static LRU caches shared by all instances. Each holder's
 * stickerName works as a token, so a load whose cell has since been rebound or filled from cache
 * drops its result. Cell clicks are relayed to a weakly held listener, reported against the weakly
 * held grid. The constructor also starts the sticker pack loaders.
 */
package to.typing.ui.widgets.smiley;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import to.typing.Config;
import to.typing.Log;
import to.typing.R;
import to.typing.util.AutoRunnable;

public class SmileyKeyboardPageAdapter extends BaseAdapter implements OnClickListener
{
    private static final String TAG = SmileyKeyboardPageAdapter.class
            .getSimpleName();

    /**
     * Created by the first adapter and then shared, like both caches, by every later instance.
     */
    private static ExecutorService mImageLoaderExecutor = null;
    /**
     * LruCache with the default sizeOf counts entries, so each cache holds at most 80 items.
     */
    static LruCache<String, Bitmap> mCachedStickers = null;
    static LruCache<String, Drawable> mCachedSmileys = null;

    /**
     * Target decode size in pixels: density 2.0 gives 140 by 140.
     */
    private int mDesiredStickerHeight;
    private int mDesiredStickerWidth;

    private Context mContext = null;
    private LayoutInflater mLayoutInflater = null;

    private String mCurrentGroup = null;

    private Map<String, StickerGroupInfo> mStickerGroupInfo = null;

    private StickerGroupInfo mCurrentStickerInfo = null;

    private boolean mIsSmileysGroup = false;
    private boolean mNeedsDownloadGroup = false;
    private boolean mIsRecentsGroup = false;

    private WeakReference<OnItemClickListener> mOnItemClickListener = null;
    private WeakReference<AdapterView<ListAdapter>> mOnItemClickListenerAdapterView = null;

    public SmileyKeyboardPageAdapter(final Context context)
    {

        mContext = context;

        mLayoutInflater = LayoutInflater.from(context);

        if (mImageLoaderExecutor == null)
        {
            mImageLoaderExecutor = Executors.newFixedThreadPool(2);
            // Lowers the priority, by one step, of the pool thread that happens to run this task.
            mImageLoaderExecutor.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
                }
            });
        }

        if (mCachedStickers == null)
        {
            mCachedStickers = new LruCache<String, Bitmap>(80);
        }

        if (mCachedSmileys == null)
        {
            mCachedSmileys = new LruCache<String, Drawable>(80);
        }

        /*
         * Desired sticker size in pixels, scaled by the screen density.
         */
        final float minStickerWidth = 70.0f;
        final float minStickerHeight = 70.0f;

        final DisplayMetrics displayMetrics = context.getResources()
                .getDisplayMetrics();
        final float scale = displayMetrics.density;

        // The cast truncates: density 1.5 gives 105, density 1.33 gives 93.
        mDesiredStickerWidth = (int) (minStickerWidth * scale);
        mDesiredStickerHeight = (int) (minStickerHeight * scale);

        mStickerGroupInfo = new HashMap<String, StickerGroupInfo>();

        // recents and smileys are always registered, and so are lion and meme, even before their
        // files exist. Those two then show no cells until their descriptor reports isDownloaded at
        // the time the group is selected.
        mStickerGroupInfo.put(SmileyKeyboard.SMILEY_KEYBOARD_RECENTS,
                new RecentsGroupInfo());

        mStickerGroupInfo.put(SmileyKeyboard.SMILEY_KEYBOARD_SMILEYS,
                new SmileyGroupInfo());

        mStickerGroupInfo
                .put("lion",
                        new StickerGroupInfo(
                                1,
                                24,
                                "lion",
                                "lion_c9im_sticker_%d",
                                "lion_c9im_sticker_\\d+.png",
                                "lion-%s.zip",
                                Config.STICKERS_URL + "/lion/lion-%s.zip",
                                Config.STICKERS_URL + "/lion/",
                                "lion_download",
                                false));

        mStickerGroupInfo
                .put("meme",
                        new StickerGroupInfo(
                                1,
                                37,
                                "meme",
                                "emoticons_rage_%d",
                                "emoticons_rage_\\d+.png",
                                "rage-%s.zip",
                                Config.STICKERS_URL + "/meme/rage-%s.zip",
                                Config.STICKERS_URL + "/meme",
                                "download",
                                false));

        // The local shares its type's name, so the isDownloaded call below goes through this
        // instance.
        final StickerGroupInfo StickerGroupInfo = new StickerGroupInfo(
                1,
                20,
                "world_cup_2014",
                "world_cup_2014_[COUNTRY]_sticker_%d",
                "world_cup_2014_[COUNTRY]_sticker_\\d+.png",
                "world_cup_2014_[COUNTRY]-%s.zip",
                Config.STICKERS_URL + "/world_cup_2014/world_cup_2014_[COUNTRY]-%s.zip",
                Config.STICKERS_URL + "/world_cup_2014/",
                "world_cup_2014_download",
                true);

        // Added only if the files exist when this adapter is built. Otherwise the lookup for this
        // group returns null and getCount returns 0.
        if (StickerGroupInfo.isDownloaded())
        {
            mStickerGroupInfo.put("world_cup_2014", StickerGroupInfo);
        }

        // The packs not yet on disk are fetched from the sticker host; each loader skips a pack
        // whose check file exists.
        for (AbstractSmileyLoadAsyncTask loader : new AbstractSmileyLoadAsyncTask[] {
                new LionSmileyLoadAsyncTask(context, context.getResources()),
                new RageSmileyLoadAsyncTask(context, context.getResources()),
                new WorldCup2014SmileyLoadAsyncTask(context, context.getResources())})
            loader.start();

    }

    /**
     * Values 0 to 2 stay below getViewTypeCount, which is 3, as the grid's view recycling
     * requires.
     */
    private static enum CellViewTypes
    {
        SMILEY_ITEM(0), STICKER_ITEM(1), RECENT_SMILEY_ITEM(2);

        private int value;

        private CellViewTypes(final int value)
        {
            this.value = value;
        }
    }

    /**
     * Both are held weakly. If either is cleared, onClick does nothing.
     */
    public void setOnItemClickListener(final OnItemClickListener listener,
            final AdapterView<ListAdapter> adapterView)
    {
        mOnItemClickListener = new WeakReference<OnItemClickListener>(listener);
        mOnItemClickListenerAdapterView = new WeakReference<AdapterView<ListAdapter>>(
                adapterView);
    }

    private OnItemClickListener getOnItemClickListener()
    {
        return mOnItemClickListener != null ? mOnItemClickListener.get() : null;
    }

    private AdapterView<ListAdapter> getOnItemClickListenerAdapterView()
    {
        return mOnItemClickListenerAdapterView != null ? mOnItemClickListenerAdapterView
                .get() : null;
    }

    /**
     * The smileys group has no stickers. In recents each item is checked by name through the
     * descriptor. Every item in any other group is a sticker.
     */
    private boolean isSticker(final int position)
    {
        final boolean isSmiley = mIsSmileysGroup
                || (mIsRecentsGroup && !mCurrentStickerInfo
                        .isSticker(mCurrentStickerInfo.getStickerName(position)));
        return !isSmiley;
    }

    @Override
    public int getItemViewType(final int position)
    {
        // A recents item that is not a sticker gets its own type, 2, so its cell layout is reused
        // only for other recent smileys.
        return isSticker(position) ? CellViewTypes.STICKER_ITEM.value
                : mIsRecentsGroup ? CellViewTypes.RECENT_SMILEY_ITEM.value
                        : CellViewTypes.SMILEY_ITEM.value;
    }

    @Override
    public int getViewTypeCount()
    {
        return CellViewTypes.values().length;
    }

    @Override
    public int getCount()
    {
        // 0 when there is no descriptor (an unknown name or an absent world cup pack) or when the
        // pack still needs downloading.
        return !mNeedsDownloadGroup && mCurrentStickerInfo != null ? mCurrentStickerInfo
                .getStickerCount() : 0;
    }

    @Override
    public Object getItem(final int position)
    {
        return !mNeedsDownloadGroup && mCurrentStickerInfo != null ? mCurrentStickerInfo
                .getStickerName(position) : null;
    }

    public String getGroup(final int position)
    {
        // Recents items report the group stored with each item; other pages report the current
        // group name.
        return mIsRecentsGroup ? mCurrentStickerInfo
                .getGroup(mCurrentStickerInfo.getStickerName(position))
                : mCurrentGroup;
    }

    @Override
    public long getItemId(final int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView,
            final ViewGroup parent)
    {
        SmileyKeyboardPageHolder holder = null;
        final boolean isSticker = isSticker(position);

        // A new cell's layout follows the same branches as getItemViewType, so a recycled cell
        // always has the matching layout.
        if (convertView == null)
        {
            holder = new SmileyKeyboardPageHolder();
            if (isSticker)
            {
                convertView = mLayoutInflater.inflate(
                        R.layout.smiley_keyboard_page_sticker_item, parent,
                        false);
            }
            else
            {
                if (mIsRecentsGroup)
                {
                    convertView = mLayoutInflater
                            .inflate(
                                    R.layout.smiley_keyboard_page_recent_smiley_item,
                                    parent, false);
                }
                else
                {
                    convertView = mLayoutInflater.inflate(
                            R.layout.smiley_keyboard_page_smiley_item, parent,
                            false);
                }
            }
            holder.imageView = (ImageView) convertView
                    .findViewById(R.id.smiley_keyboard_page_image);

            convertView.setTag(holder);

            // The click handler is set only when a cell is inflated, and only if a listener was
            // registered by then; recycled cells keep whatever they got.
            if (mOnItemClickListener != null)
            {
                convertView.setOnClickListener(this);
            }
        }
        else
        {
            holder = (SmileyKeyboardPageHolder) convertView.getTag();
        }

        // Saved for onClick, which reads the position from the holder instead of from the view.
        holder.position = position;

        if (isSticker)
        {
            loadSticker((String) getItem(position), mCurrentStickerInfo,
                    holder, mDesiredStickerWidth, mDesiredStickerHeight);
        }
        else
        {
            loadSmiley((String) getItem(position), mCurrentStickerInfo, holder);
        }

        return convertView;
    }

    private static void loadSmiley(final String smileyName,
            final StickerGroupInfo stickerInfo, final SmileyKeyboardPageHolder holder)
    {
        // On a cache hit the image is set at once and the token is cleared, so a load still
        // pending for this holder drops its result.
        final Drawable cachedDrawable = mCachedSmileys.get(smileyName);

        if (cachedDrawable != null)
        {
            holder.imageView.setImageDrawable(cachedDrawable);

            holder.stickerName = null;
        }
        else
        {
            // Clears the image left over from the cell's previous item while the new one loads.
            holder.imageView.setImageBitmap(null);

            final StickerGroupInfo fStickerInfo = stickerInfo;
            final String fStickerName = smileyName;
            final SmileyKeyboardPageHolder h = holder;

            // The token is checked twice: on the pool thread, so work is skipped for a cell
            // rebound before the task starts, and again just before the view is written.
            holder.stickerName = smileyName;
            mImageLoaderExecutor.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    if (h.stickerName != null
                            && h.stickerName.equals(fStickerName))
                    {
                        final Drawable drawable = fStickerInfo
                                .getDrawable(fStickerName);
                        if (drawable != null)
                        {
                            // A null drawable is not cached, so the next bind tries again.
                            mCachedSmileys.put(fStickerName, drawable);
                        }

                        // The view write is wrapped in an AutoRunnable. Its run checks the token
                        // again, because the holder may have been rebound while the drawable
                        // loaded.
                        new AutoRunnable()
                        {
                            @Override
                            public void run()
                            {
                                if (h.stickerName != null
                                        && h.stickerName.equals(fStickerName))
                                {
                                    h.imageView.setImageDrawable(drawable);

                                    // Clearing the token marks this holder's load as finished.
                                    h.stickerName = null;
                                }
                            }
                        };
                    }
                }
            });
        }
    }

    private static void loadSticker(final String stickerName,
            final StickerGroupInfo stickerInfo, final SmileyKeyboardPageHolder holder,
            final int desiredWidth, final int desiredHeight)
    {
        // Same flow as loadSmiley, except that the bitmap is decoded from the pack's file path at
        // the downsampled size.
        final Bitmap cachedBitmap = mCachedStickers.get(stickerName);

        if (cachedBitmap != null)
        {
            holder.imageView.setImageBitmap(cachedBitmap);

            holder.stickerName = null;
        }
        else
        {
            holder.imageView.setImageBitmap(null);

            final StickerGroupInfo fStickerInfo = stickerInfo;
            final String fStickerName = stickerName;
            final SmileyKeyboardPageHolder h = holder;
            final int dw = desiredWidth;
            final int dh = desiredHeight;

            holder.stickerName = stickerName;
            mImageLoaderExecutor.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    if (h.stickerName != null
                            && h.stickerName.equals(fStickerName))
                    {
                        // Decode the sticker downsampled to the desired size.
                        final Bitmap bmp = decodeSampledBitmapFromFile(fStickerInfo
                                .getFilePathForName(fStickerName), dw, dh);

                        if (bmp != null)
                        {
                            // Bitmaps that fail to decode are not cached, so they are tried again
                            // on the next bind.
                            mCachedStickers.put(fStickerName, bmp);
                        }

                        new AutoRunnable()
                        {
                            @Override
                            public void run()
                            {
                                if (h.stickerName != null
                                        && h.stickerName.equals(fStickerName))
                                {
                                    // A null bitmap leaves the cell blank.
                                    h.imageView.setImageBitmap(bmp);

                                    h.stickerName = null;
                                }
                            }
                        };
                    }
                }
            });
        }
    }

    /**
     * Reads the file twice: first for bounds only, then for pixels at the chosen sample size.
     */
    public static Bitmap decodeSampledBitmapFromFile(final String filename,
            final int reqWidth, final int reqHeight)
    {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled, and no bitmap is
        // returned.
        BitmapFactory.decodeFile(filename, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth,
                reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // Returns null if the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(filename, options);
    }

    /**
     * For a 300 by 200 image and a 140 by 140 request: the height ratio rounds 1.43 to 1 and the
     * width ratio rounds 2.14 to 2, so the result is 1.
     */
    public static int calculateInSampleSize(
            final BitmapFactory.Options options, final int reqWidth,
            final int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image within both limits keeps a sample size of 1, so it is decoded at full size.
        if (height > reqHeight || width > reqWidth)
        {
            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.round((float) height
                    / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * The group must not be null. Selecting the current group changes nothing and does not notify
     * the grid.
     */
    public void setSmileyGroup(final String group)
    {
        if (!group.equals(mCurrentGroup))
        {
            mCurrentGroup = group;

            loadGroupData();

            // Checked only when the group changes, so a pack finishing its download while shown
            // stays empty until another group is selected and then this one again.
            mNeedsDownloadGroup = (mCurrentStickerInfo != null && !mCurrentStickerInfo
                    .isDownloaded());

            try
            {
                notifyDataSetChanged();
            }
            catch (final NullPointerException npe)
            {
                // Just catch the exception. Don't crash.
                Log.e(TAG, "Error notifying data set changed on smileys", npe);
            }
        }
    }

    /**
     * Resets both flags before the lookup. All three branches read the same map, and an
     * unregistered name leaves the descriptor null.
     */
    private void loadGroupData()
    {
        mIsRecentsGroup = false;
        mIsSmileysGroup = false;
        if (mCurrentGroup
                .equals(SmileyKeyboard.SMILEY_KEYBOARD_RECENTS))
        {
            mCurrentStickerInfo = mStickerGroupInfo.get(mCurrentGroup);
            mIsRecentsGroup = true;
        }
        else if (mCurrentGroup
                .equals(SmileyKeyboard.SMILEY_KEYBOARD_SMILEYS))
        {
            mCurrentStickerInfo = mStickerGroupInfo.get(mCurrentGroup);
            mIsSmileysGroup = true;
        }
        else
        {
            mCurrentStickerInfo = mStickerGroupInfo.get(mCurrentGroup);
        }
    }

    /**
     * Per-cell state, written during binding and read from the loader tasks and from onClick.
     */
    class SmileyKeyboardPageHolder
    {
        public String stickerName;
        public ImageView imageView;
        public int position;
    }

    /**
     * Reports the position saved in the holder at the last bind, with that position also as the
     * id.
     */
    @Override
    public void onClick(final View v)
    {
        final OnItemClickListener listener = getOnItemClickListener();
        if (listener != null)
        {
            final AdapterView<ListAdapter> adapterView = getOnItemClickListenerAdapterView();
            if (adapterView != null)
            {
                final SmileyKeyboardPageHolder holder = (SmileyKeyboardPageHolder) v
                        .getTag();
                listener.onItemClick(adapterView, v, holder.position,
                        getItemId(holder.position));
            }
        }
    }
}
