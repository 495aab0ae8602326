/*
 * Backs a grid of music videos, building each cell from a reusable holder and wiring its thumbnail
 * and play button to a host, which is either a MusicVideoFragment or a MusicVideoActivity.
 * Playback state lives in the host: the adapter reads the host's play URI and media player, and
 * bindView gives the pause icon to each cell whose music URL equals that URI. Tapping play on
 * another item sets the new URI, shuts down the old player and starts an audio download with that
 * cell's holder as listener, then rebinds the visible cells. The host pushes playback percentages
 * back through setCurrentPlayProgress, which finds the selected cell again if it was recycled.
 */
package to.typing.ui.ping.musicVideo;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;

import to.typing.Log;
import to.typing.R;
import to.typing.core.musicvideo.MusicVideo;
import to.typing.ui.widgets.RatioRoundedImageView;
import to.typing.util.C9IMAudioDownloadManager;
import to.typing.util.C9IMDownloadManagerListener;
import to.typing.util.FontUtils;

public class MusicVideoAdapter extends BaseAdapter {
    protected static final String TAG = MusicVideoAdapter.class.getSimpleName();

    private LayoutInflater mInflater;
    private C9IMAudioDownloadManager mAudioDownloadManager = null;
    private DisplayImageOptions mImageDisplayOptions = null;
    private View.OnClickListener mClickListener = null;

    Context mContext;
    ArrayList<MusicVideo> mItems;
    /**
     * Item count taken once at construction and returned by getCount, so reload refreshes the
     * cells but never changes how many there are.
     */
    int mCount;
    /**
     * Holder whose cell shows the playing item, set in bindView and re-pointed by
     * setCurrentPlayProgress; null when no bound cell matches the play URI.
     */
    private MusicVideoHolder currentSelectedHolder = null;
    private ImageLoader mImageLoader;
    /**
     * Parent from the first getView call, scanned by setCurrentPlayProgress to find a cell that
     * was rebound.
     */
    private ViewGroup mParent = null;
    private Drawable mProgressDrawable = null;

    /**
     * Only one of these two hosts is set, by whichever constructor ran; every delegating method
     * below uses the fragment when it is non-null and the activity otherwise.
     */
    private MusicVideoActivity myActivityInstance;
    private MusicVideoFragment myInstance;

    public MusicVideoAdapter(ArrayList<MusicVideo> items, LayoutInflater inflater, Context context, MusicVideoActivity instance, C9IMAudioDownloadManager downloadManager) {
        myActivityInstance = instance;
        commonConstructor(items, inflater, context, downloadManager);
    }

    public MusicVideoAdapter(ArrayList<MusicVideo> items, LayoutInflater inflater, Context context, MusicVideoFragment instance, C9IMAudioDownloadManager downloadManager) {
        myInstance = instance;
        commonConstructor(items, inflater, context, downloadManager);
    }

    /**
     * Setup shared by both constructors. A null list becomes an empty one, and the items are added
     * to a new list, so later adds or removals on the caller's list do not reach the adapter.
     */
    public void commonConstructor(ArrayList<MusicVideo> items, LayoutInflater inflater, Context context, C9IMAudioDownloadManager downloadManager) {
        mInflater = inflater;
        if (items == null) {
            items = new ArrayList<MusicVideo>();
        }
        mCount = items.size();
        mItems = new ArrayList<MusicVideo>();
        mContext = context;
        mAudioDownloadManager = downloadManager;
        mImageLoader = ImageLoader.getInstance();
        // Thumbnails are cached in memory and on disc, and a failed load shows the download-failed
        // icon.
        mImageDisplayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .showImageOnFail(R.drawable.cloud_images_download_failed_icon)
                .build();

        for (MusicVideo item : items) {
            mItems.add(item);
        }
        // One listener serves every thumbnail; it reads the holder that bindView stores as the
        // image's tag, so a click reports the item currently bound to that cell.
        mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicVideoHolder holder = (MusicVideoHolder) v.getTag();
                setChosenMusicVideo(holder.musicVideo, holder.cell);
            }
        };
    }

    public void reload() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Only the first parent is kept; setCurrentPlayProgress scans it when the selected cell
        // has been recycled.
        if (mParent == null) mParent = parent;
        // Views are inflated and wired only when no recycled view is offered; in both cases
        // bindView then fills the cell for this position.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.music_video_grid_cell, parent, false);

            MusicVideoHolder holder = new MusicVideoHolder();
            holder.artistName = (TextView) convertView.findViewById(R.id.artistName);
            holder.musicName = (TextView) convertView.findViewById(R.id.musicName);
            holder.thumbImageView = (RatioRoundedImageView) convertView.findViewById(R.id.thumbImageView);
            holder.thumbImageView.setOnClickListener(mClickListener);
            holder.playPauseButton = (ImageView) convertView.findViewById(R.id.playPauseButton);
            holder.progress = (ProgressWheel) convertView.findViewById(R.id.progress);
            holder.progressbg = (ProgressWheel) convertView.findViewById(R.id.progress_bg);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressbar);
            if (mProgressDrawable == null) {
                // Each cell's drawable is mutated and tinted on its own, so every cell keeps its
                // own callback. Mutating keeps the tint off other users of the same drawable.
                mProgressDrawable = holder.progressBar.getIndeterminateDrawable().mutate();
                mProgressDrawable.setColorFilter(0xFFFF237E, PorterDuff.Mode.MULTIPLY);
            }
            Drawable cellProgressDrawable = holder.progressBar.getIndeterminateDrawable().mutate();
            cellProgressDrawable.setColorFilter(0xFFFF237E, PorterDuff.Mode.MULTIPLY);
            holder.progressBar.setIndeterminateDrawable(cellProgressDrawable);
            // The background wheel is drawn full; setMediaPlayProgress fills the foreground wheel
            // on the same 0 to 360 scale.
            holder.progressbg.setProgress(360);
            convertView.setTag(holder);

            holder.artistName.setTypeface(FontUtils.getTypefaceAvenirNextCondensedRegular());
            holder.musicName.setTypeface(FontUtils.getTypefaceAvenirNextCondensedDemiBold());

            holder.cell = convertView;
            // The play button's tag is the holder, which the play click listener reads back to get
            // the download target.
            holder.playPauseButton.setTag(holder);

            // The holder passes its filtered download events on to the host's listener.
            holder.downloadListener = getPlayMusicListener();
        }
        bindView(convertView, position);
        return convertView;
    }

    /**
     * This method and the delegates below read or change playback state held by the host, not by
     * the adapter.
     */
    public String getPlayUri() {
        return myInstance != null?myInstance.getPlayUri():myActivityInstance.getPlayUri();
    }

    public MediaPlayer getMediaPlayer() {
        return myInstance != null?myInstance.mediaPlayer:myActivityInstance.mediaPlayer;
    }

    public void setPlayUri(String uri) {
        if (myInstance != null) {
            myInstance.setPlayUri(uri);
        } else {
            myActivityInstance.setPlayUri(uri);
        }
    }

    public void shutdownMediaPlayer() {
        if (myInstance != null) {
            myInstance.shutdownMediaPlayer();
        } else {
            myActivityInstance.shutdownMediaPlayer();
        }
    }

    public void setChosenMusicVideo(MusicVideo musicVideo, View v) {
        if (myInstance != null) {
            myInstance.setChosenMusicVideo(musicVideo, v);
        } else {
            myActivityInstance.setChosenMusicVideo(musicVideo, v);
        }
    }

    public C9IMDownloadManagerListener getPlayMusicListener() {
        return myInstance != null?myInstance.mPlayMusicListener:myActivityInstance.mPlayMusicListener;
    }

    /**
     * The holder's item and URI are reset on every bind, since a recycled cell may now show
     * another item and its download callbacks are matched against this URI.
     */
    private void bindView(View view, final int position) {
        final MusicVideoHolder holder;
        holder = (MusicVideoHolder) view.getTag();
        final MusicVideo musicVideo = mItems.get(position);

        TextView artist = holder.artistName;
        TextView music = holder.musicName;
        RatioRoundedImageView image = holder.thumbImageView;
        holder.musicVideo = musicVideo;
        holder.uri = Uri.parse(musicVideo.getUrlMusic());
        image.setTag(holder);
        final ImageView play = holder.playPauseButton;
        if (getPlayUri() != null && getPlayUri().equals(musicVideo.getUrlMusic())) {
            // source is same
            play.setImageResource(R.drawable.mus_music_pause_icon);
            holder.setIsSelectedToPlay(true);
            currentSelectedHolder = holder;
        } else {
            play.setImageResource(R.drawable.mus_music_play_icon);
            holder.setIsSelectedToPlay(false);
            // A recycled holder that was the selected one but now shows another item must stop
            // receiving play progress.
            if (currentSelectedHolder == holder) {
                currentSelectedHolder = null;
            }
        }
        // A new listener is set on each bind so that it captures this bind's item.
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(musicVideo.getUrlMusic());
                boolean sameMusic = false;
                if (getPlayUri() != null && getPlayUri().equals(musicVideo.getUrlMusic())) {
                    // source is same
                    sameMusic = true;
                }
                // Tapping the playing item stops it: the player is paused if running, and the play
                // URI is cleared either way, so the rebind below shows the play icon again.
                if (sameMusic) {
                    if (getMediaPlayer() != null && getMediaPlayer().isPlaying()) {
                        Log.d(TAG, "pausing");
                        getMediaPlayer().pause();
                        setPlayUri(null);
                    } else {
                        setPlayUri(null);
                    }
                } else {
                    Log.d(TAG, "downloading");
                    // The URI is set before the old player is shut down, so the rebind below marks
                    // this cell as selected.
                    setPlayUri(uri.toString());
                    if (getMediaPlayer() != null) {
                        shutdownMediaPlayer();
                    }
                    MusicVideoHolder holder = (MusicVideoHolder) v.getTag();
                    // Reports zero progress through the holder, which forwards it to the host's
                    // listener; the holder switches to the spinner only once it is marked
                    // selected, which the rebind below does.
                    holder.downloadDidHaveProgress(uri, 0, null);
                    // The holder is the download listener and ignores callbacks for any URI other
                    // than the one its cell is bound to at that moment.
                    mAudioDownloadManager.download(uri, holder, null, true);
                }
                // Rebinds the visible cells so each one's icon and selection follow the new play
                // URI.
                notifyDataSetChanged();
            }
        });
        // The placeholder is set first so a recycled cell does not show its previous thumbnail
        // while the new one loads.
        image.setImageResource(R.drawable.black_pixel);
        mImageLoader.displayImage(musicVideo.getUrlImage(), image, mImageDisplayOptions);

        artist.setText(musicVideo.getArtistName());
        music.setText(musicVideo.getSongName());
    }

    /**
     * Takes playback as a percentage, which the holder scales to degrees. Nothing happens while no
     * cell is selected.
     */
    public void setCurrentPlayProgress(int progress) {
        if (currentSelectedHolder != null) {
            if (currentSelectedHolder.cell.getParent() == null) {
                // the selected cell was recycled; look for the visible cell playing the current uri
                if (mParent == null) return;
                String puri = getPlayUri();
                // A null play URI is replaced so the equals call below is never made on null.
                if (puri == null) puri = "";
                // Scans only the parent's attached children; if none shows the playing URL, this
                // update is dropped and the detached holder stays selected for the next call.
                for (int i = 0; i < mParent.getChildCount(); i++){
                    MusicVideoHolder holder = (MusicVideoHolder) mParent.getChildAt(i).getTag();
                    if (puri.equals(holder.musicVideo.getUrlMusic())) {
                        currentSelectedHolder = holder;
                        currentSelectedHolder.setMediaPlayProgress(progress);
                        return;
                    }
                }
                return;
            }
            currentSelectedHolder.setMediaPlayProgress(progress);
        }
    }
}
