/*
 * Base page view for a status pager that renders one Status24 message: emoji text placed, scaled
 * and rotated over the page, a song-details strip, up to four corner watermark images and a
 * progress spinner shown while the status downloads. Subclasses inflate the layout and must call
 * loadViews before binding; setStatus then either renders at once or waits for the download
 * callback, and renderStatus fills the text, song and watermark views. setStatusMayShow tracks
 * whether this page is the one on screen, marking the status seen or raising its download
 * priority. prepareForReuse and cleanup clear the bound status, and every asynchronous callback
 * compares against mStatus, so work started for an older status is dropped.
 */
package to.typing.ui.status;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONException;
import org.json.JSONObject;

import to.typing.Log;
import to.typing.R;
import to.typing.content_providers.Status24Manager;
import to.typing.core.status24.Status24;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.ITunesSongEntry;
import to.typing.ui.ping.ReadStatusInterface;
import to.typing.util.EmojiUtils;
import to.typing.util.FontUtils;
import to.typing.util.ImageUtils;
import to.typing.util.PingTemplate;
import to.typing.util.Utils;

public abstract class StatusPagerBaseView extends RelativeLayout {
    private static final String               TAG                         = StatusPagerBaseView.class.getSimpleName();
    /**
     * Static and shared by every instance; commonInit builds it once and populateSongEntry uses it
     * for the song thumbnail.
     */
    private static DisplayImageOptions        mDisplayITunesPhotoOptions  = null;
    protected Cloud9Message                   mMessage;
    protected Status24                        mStatus;
    protected ITunesSongEntry                 mSongEntry;
    /**
     * Page index that setMediaProgress passes to the ReadStatusInterface along with the progress.
     */
    public int                                position;
    protected ReadStatusInterface             mReadStatusInterface;

    protected RelativeLayout                  mTextGroup;
    protected FrameLayout                     mTextArea;
    protected ImageView                       mTextBG;
    protected TextView                        mTextView;
    protected RelativeLayout                  mTextRotationGroup;

    protected LinearLayout                    mTopWatermarks;
    protected ImageView                       mTopWatermarkLeft;
    protected ImageView                       mTopWatermarkRight;

    protected LinearLayout                    mBottomWatermarks;
    protected ImageView                       mBottomWatermarkLeft;
    protected ImageView                       mBottomWatermarkRight;

    protected RelativeLayout                  mSongDetailsGroup;
    protected TextView                        mSongDetailArtistAndTrack;
    protected TextView                        mSongDetailSee;
    protected ImageView                       mSongDetailImage;

    protected RelativeLayout                  mProgressContainer;
    protected ProgressBar                     mProgressBar;

    /**
     * True while this page is the visible one; renderStatus reads it to mark a status as seen once
     * it finishes downloading.
     */
    protected boolean                         mMayShow;

    private int                               mLayout;

    /**
     * returns the status this StatusPagerBaseView is displaying at the moment.
     * 
     * @return
     */
    public Status24 getStatus() {
        return mStatus;
    }

    /**
     * Indicates the current playing progress of media if this status shows any. This may be called for statuses without progress as well.
     * 
     * @param progress
     */
    protected void setMediaProgress(float progress) {
        if (mReadStatusInterface != null) {
            mReadStatusInterface.setMediaProgress(progress, position);
        }
    }

    /**
     * Tells to this status view which layout is supposed to render on it. A layout is a number defined by the user and handled by the implementation of {@link StatusPagerBaseView}.
     * 
     * @param layout
     */
    public void setLayout(int layout) {
        this.mLayout = layout;
    }

    /**
     * Returns the identifier of the layout int this page
     * 
     * @return
     */
    public int getLayout() {
        return mLayout;
    }

    /**
     * used to notify parent about read-state changes
     * 
     * @param readStatusInterface
     */
    public void setReadStatusInterface(ReadStatusInterface readStatusInterface) {
        this.mReadStatusInterface = readStatusInterface;
    }

    /**
     * Sets the status24 that is to be rendered in this PagerBaseView
     * 
     * @param status
     */
    public void setStatus(Status24 status) {
        // Rebinding the same or an equal status is ignored, so a page already showing it is not
        // re-rendered or re-downloaded.
        if (mStatus == status || mStatus != null && mStatus.equals(status)) {
            return;
        }
        boolean firstTime;
        if (mStatus == null) {
            firstTime = true;
        } else {
            firstTime = false;
        }
        this.mStatus = status;

        // The message and song entry are cached here and read by the render and populate methods
        // without going back through mStatus.
        mMessage = status.getMessage();
        mSongEntry = mMessage.getSongEntry();

        if (mStatus.getIsReadyToShow()) {
            // The first bind after construction or cleanup renders through post, so it runs on a
            // later pass of the main thread rather than inside the caller; positionTextView reads
            // view widths, which are zero until the view has been laid out.
            if (firstTime) {
                // only do this the first time
                final Status24 postedStatus = status;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // cleanup may clear mStatus before the posted render runs. A view cleaned
                        // up or rebound to another status in the meantime then skips rendering.
                        if (mStatus == postedStatus) {
                            renderStatus();
                        }
                    }
                });
            } else {
                renderStatus();
            }
        } else {
            // Not downloaded yet: the song strip is filled and the spinner shown now, and
            // renderStatus, which hides the spinner, runs from the download callback.
            populateSongEntry();
            mProgressContainer.setVisibility(VISIBLE);
            mStatus.downloadIfNeeded(new Status24Manager.StatusDownloaderListener() {
                @Override
                public void downloadHasFinished(Status24 status) {
                    // A callback for a status this view no longer shows, including after cleanup
                    // nulled mStatus, is ignored.
                    if (mStatus == null || !mStatus.equals(status)) {
                        return;
                    }
                    // update to latest status
                    mStatus = status;
                    mMessage = status.getMessage();
                    renderStatus();
                }

            }, true);
        }
    }

    /**
     * Hook consulted by markAsSeen; returning false stops this page from reporting the status as
     * seen.
     */
    protected boolean canMarkAsSeen() {
        return true;
    }

    protected void markAsSeen() {
        if (mReadStatusInterface != null && canMarkAsSeen()) {
            mReadStatusInterface.markAsSeen();
        }
    }

    protected boolean isScreenshot() {
        return false;
    }

    protected boolean isFailedUpload() {
        // True only for the viewer's own message whose state is FAILED.
        return mMessage.getMessageState() == Cloud9Message.MessageState.FAILED && mMessage.isMyMessage();
    }

    /**
     * Tell the View whether this status may be shown currently. A Status mayShow if it is currently the status rendered on screen by the pager. (This is used currently to let a status start playing animation and media.)
     * 
     * @param mayShow
     */
    public void setStatusMayShow(boolean mayShow) {
        // A failed upload of the viewer's own message is always treated as not showable, so it is
        // never marked seen and statusMayShowChanged is never told it may show.
        if (mayShow && isFailedUpload()) {
            mayShow = false;
        }
        // Work runs only on an actual change, so repeated calls with the same value do nothing and
        // do not call statusMayShowChanged again.
        if (mMayShow != mayShow) {
            mMayShow = mayShow;
            if (mayShow) {
                // mark as seen right away if the status is already downloaded
                if (mStatus.getIsReadyToShow()) {
                    markAsSeen();
                } else {
                    // putting on top for preloading if the status is not yet downloaded
                    mStatus.maybeIncreaseDownloadPriority();
                }
            }
            statusMayShowChanged();
        }
    }

    /**
     * Empty hook called after every change of mMayShow; the new value is readable from mMayShow.
     */
    protected void statusMayShowChanged() {
    }

    public StatusPagerBaseView(Context context) {
        super(context);
        commonInit();
    }

    public StatusPagerBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public StatusPagerBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    /**
     * Every constructor calls this; the static options are built only by the first instance and
     * reused afterwards.
     */
    protected void commonInit() {
        if (mDisplayITunesPhotoOptions == null) {
            mDisplayITunesPhotoOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        }
    }

    /**
     * Must run once after the layout is inflated and before setStatus, renderStatus or cleanup,
     * since they all dereference these fields without null checks.
     */
    public void loadViews() {
        mTextArea = (FrameLayout) findViewById(R.id.status_text_area);
        mTextGroup = (RelativeLayout) mTextArea.findViewById(R.id.status_text_group);
        mTextBG = (ImageView) mTextGroup.findViewById(R.id.status_text_bg);
        mTextRotationGroup = (RelativeLayout) mTextGroup.findViewById(R.id.status_text_rotation_group);
        mTextView = (TextView) mTextRotationGroup.findViewById(R.id.status_text);

        mTopWatermarks = (LinearLayout) findViewById(R.id.top_watermarks);
        mTopWatermarkLeft = (ImageView) mTopWatermarks.findViewById(R.id.top_watermarks_left);
        mTopWatermarkRight = (ImageView) mTopWatermarks.findViewById(R.id.top_watermarks_right);

        mBottomWatermarks = (LinearLayout) findViewById(R.id.bottom_watermarks);
        mBottomWatermarkLeft = (ImageView) mBottomWatermarks.findViewById(R.id.bottom_watermarks_left);
        mBottomWatermarkRight = (ImageView) mBottomWatermarks.findViewById(R.id.bottom_watermarks_right);

        mSongDetailsGroup = (RelativeLayout) findViewById(R.id.songDetails);
        mSongDetailImage = (ImageView) mSongDetailsGroup.findViewById(R.id.songDetailImage);
        mSongDetailSee = (TextView) mSongDetailsGroup.findViewById(R.id.songDetailView);
        mSongDetailArtistAndTrack = (TextView) mSongDetailsGroup.findViewById(R.id.songDetailArtistAndTrack);

        mProgressContainer = (RelativeLayout) findViewById(R.id.progress_container);
        mProgressBar = (ProgressBar) mProgressContainer.findViewById(R.id.progressBar);

        Drawable drawable = mProgressBar.getIndeterminateDrawable().mutate(); // mutate prevents changing all other drawables
        // Tints the spinner by multiplying its colors with a fixed ARGB color.
        drawable.setColorFilter(0xFFFF237E, PorterDuff.Mode.MULTIPLY);
        mProgressBar.setIndeterminateDrawable(drawable);

        // the song details open the song's iTunes link when clicked
        mSongDetailsGroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mSongEntry.iTunesLink));
                mReadStatusInterface.startActivity(browserIntent);
            }
        });

        mSongDetailArtistAndTrack.setTypeface(FontUtils.getTypefaceRobotoCondensedLight());
        mSongDetailSee.setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());
    }

    /**
     * Hides the song strip when the message has no song entry; otherwise loads the thumbnail
     * asynchronously and shows "artist - trackName".
     */
    protected void populateSongEntry() {
        if (mSongEntry == null) {
            mSongDetailsGroup.setVisibility(GONE);
        } else {
            mSongDetailsGroup.setVisibility(VISIBLE);
            ImageLoader.getInstance().displayImage(mSongEntry.thumbLink, mSongDetailImage, mDisplayITunesPhotoOptions, ImageUtils.getBasicImageLoadingListener(TAG));

            TextView songArtistAndTrack = mSongDetailArtistAndTrack;
            songArtistAndTrack.setText(mSongEntry.artist + " - " + mSongEntry.trackName);
            // Selected state is what a TextView needs for marquee scrolling of text wider than the
            // view.
            songArtistAndTrack.setSelected(true);

            // Brutal HACK:(

            TextView tmp = new TextView(songArtistAndTrack.getContext());
            tmp.setTypeface(songArtistAndTrack.getTypeface());
            tmp.setTextSize(songArtistAndTrack.getTextSize());
            tmp.setText(songArtistAndTrack.getText());
            tmp.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            int widthMeasureSpec = MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.EXACTLY);
            int heightMeasureSpec = MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.EXACTLY);
            tmp.measure(widthMeasureSpec, heightMeasureSpec);

            int oneLineTextWidth = tmp.getMeasuredWidth();
            int viewWidth = songArtistAndTrack.getMeasuredWidth();

            if (oneLineTextWidth <= viewWidth) {
                songArtistAndTrack.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            } else {
                songArtistAndTrack.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            }
            Utils.getWidthOfSingleLineTextView(songArtistAndTrack);
            Utils.getDisplayWidth(StatusPagerBaseView.this);
        }
    }

    /** renders the stored status data. This is where the views are actually painted. */
    protected void renderStatus() {
        // Reaching this point means the status data is present, so the download spinner is hidden.
        mProgressContainer.setVisibility(GONE);

        // Covers a page that became visible before its download finished: setStatusMayShow skipped
        // markAsSeen then, so it happens here.
        if (mMayShow) {
            markAsSeen();
        }
        TextView txtView = mTextView;
        Cloud9Message message = mMessage;
        String textMessage = message.getText();
        // A null message text is shown as empty; the length check below then hides the whole text
        // group and positionTextView is skipped.
        if (textMessage == null) {
            txtView.setText("");
        } else {
            txtView.setText(EmojiUtils.getInstance().emojifyTaggedText(textMessage));
        }

        if (txtView.length() == 0) {
            mTextGroup.setVisibility(GONE);
        } else {
            mTextGroup.setVisibility(VISIBLE);
            positionTextView();
        }
        populateSongEntry();
        showWatermarks();
        isFailedUpload();
    }

    /**
     * Styles the text from the message's named PingTemplate and places it using relative
     * coordinates stored as strings; a scale or rotation that is not a number makes parseFloat
     * throw, and the exception leaves renderStatus.
     */
    private void positionTextView() {
        Cloud9Message msg = mMessage;
        float scale = Float.parseFloat(msg.getMessagePingMediaTextScale());
        float rotation = Float.parseFloat(msg.getMessagePingMediaTextRotationDegrees());

        PingTemplate template = PingTemplate.getPingTemplateByName(msg.getMessagePingMediaTextTemplate());

        TextView txtView = mTextView;

        boolean isTextBoxDisabled = msg.getMessagePingMediaTextDisableTextBox();

        // check for text-disabled. If yes use white or black (based on black_font tag)
        if (isTextBoxDisabled) {
            txtView.setTextColor(msg.getMessagePingMediaTextEnableBlackFont() ? Color.BLACK : Color.WHITE);
        } else {
            txtView.setTextColor(template.getFontColorColor());
        }
        // Sets the template size in scaled pixels; the later call reads that size back in pixels
        // and multiplies it by scale, so this must come first or scaling would apply to a stale
        // size.
        txtView.setTextSize(template.getFontSizeSize());
        txtView.setTypeface(template.getTypeface());

        // set to colored BG if not text-box is disabled
        if (!isTextBoxDisabled) {
            if (template.isIsColor()) {
                mTextBG.setBackgroundColor(template.getBackgroundColorColor());
            } else {
                mTextBG.setBackgroundResource(template.getBackgroundImageSmall());
            }
        }

        int dw = mTextArea.getWidth();

        // The text is wrapped at the text area width times scale; for example dw 1000 and scale
        // 0.8 give a maximum width of 800 pixels.
        txtView.setMaxWidth((int) (dw * scale));
        Double x = Double.valueOf(msg.getMessagePingMediaTextRelativePositionX());
        Double y = Double.valueOf(msg.getMessagePingMediaTextRelativePositionY());

        // compensate for the preview holder's size relative to this view
        View ph = getPreviewHolder();
        x = (x * ph.getWidth()) / this.getWidth();
        y = (y * ph.getHeight()) / this.getHeight();

        int centerPointX = (int) (x / 100.0 * dw);
        int centerPointY = (int) (y / 100.0 * mTextArea.getHeight());

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mTextGroup.getLayoutParams());
        // The same pixel amount, converted from 1000 dp for this display, is subtracted from both
        // margins, so the group's placement depends on its layout being sized to match that
        // offset.
        double d = Utils.convertDpToPixel(1000.0f, getContext());
        lp.topMargin = (int) (centerPointY - d);
        lp.leftMargin = (int) (centerPointX - d);

        mTextGroup.setLayoutParams(lp);
        txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtView.getTextSize() * scale);

        // The text and its background are rotated by the same angle so the box stays aligned with
        // the text.
        mTextRotationGroup.setRotation(rotation);
        mTextBG.setRotation(rotation);
    }

    /**
     * Builds a JSON object keyed by corner prefix (bl, br, tl, tr): each corner with a non-null
     * URL gets "<prefix>_url" and "<prefix>_ratio". When no corner has an image the object is
     * empty, and showWatermarks then clears all four views.
     */
    private JSONObject getWatermarkObject() throws JSONException {
        Cloud9Message m = mMessage;
        String bl = m.getPingMediaOverlayImageBottomLeft();
        String br = m.getPingMediaOverlayImageBottomRight();
        String tl = m.getPingMediaOverlayImageTopLeft();
        String tr = m.getPingMediaOverlayImageTopRight();
        JSONObject json = new JSONObject();

        if (bl != null) {
            json.put("bl_url", bl);
            json.put("bl_ratio", m.getPingMediaOverlayImagePercentageBottomLeft());
        }
        if (br != null) {
            json.put("br_url", br);
            json.put("br_ratio", m.getPingMediaOverlayImagePercentageBottomRight());
        }
        if (tl != null) {
            json.put("tl_url", tl);
            json.put("tl_ratio", m.getPingMediaOverlayImagePercentageTopLeft());
        }
        if (tr != null) {
            json.put("tr_url", tr);
            json.put("tr_ratio", m.getPingMediaOverlayImagePercentageTopRight());
        }
        return json;
    }

    /**
     * Replaces the view's layout params with zero width and the given weight, so its width comes
     * only from its share of the parent's weight sum.
     */
    private void changeWeight(View view, int weight) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, weight);
        view.setLayoutParams(lp);
    }

    /**
     * Loads through a NonViewAware sized to the screen, so the loader does not bind to
     * imageView. The bitmap is set by hand once it is rescaled.
     */
    private void loadImageViewFittingWidth(final String prefix, final ImageView imageView, final JSONObject wmInfo) {
        // The bound status is captured so a bitmap that arrives after the view was cleaned up or
        // rebound is discarded.
        final Status24 loadStatus = mStatus;
        try {
            // A missing "<prefix>_url" key makes getString throw before any load starts; that case
            // is logged by the outer catch.
            ImageLoader.getInstance().displayImage(wmInfo.getString(prefix + "_url"), new NonViewAware(new ImageSize(Utils.getScreenSize().x, Utils.getScreenSize().y), ViewScaleType.CROP), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (mStatus != loadStatus) {
                        return;
                    }
                    try {
                        // Width is the stored ratio of the screen width, and height keeps the
                        // bitmap's aspect. Example: ratio 0.25 on a 1080-pixel-wide screen gives
                        // 270; a 400x200 bitmap then gives height 135.
                        float ratio = (float) wmInfo.getDouble(prefix + "_ratio");
                        float newWidth = ratio * Utils.getScreenSize().x;
                        float newHeight = ((float) loadedImage.getHeight() / loadedImage.getWidth()) * newWidth;
                        imageView.setImageBitmap(ImageUtils.aspectFitBitmap(loadedImage, (int) newWidth, (int) newHeight));
                    } catch (Exception e) {
                        Log.e(TAG, "Error loading (imageloader) fitting" + e.getMessage());
                    }
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "Error loading fitting", e);
        }
    }

    /**
     * For each top and bottom row: both corners present means weight sum 2 with weight 1 each, so
     * each takes half the width; one corner present means weight sum 1 with the other weight 0, so
     * it takes the full width. An absent corner has its bitmap cleared.
     */
    private void showWatermarks() {
        try {
            JSONObject wmInfo = getWatermarkObject();

            if (wmInfo != null) {
                boolean hasBL = wmInfo.has("bl_url");
                boolean hasBR = wmInfo.has("br_url");
                boolean hasTL = wmInfo.has("tl_url");
                boolean hasTR = wmInfo.has("tr_url");

                // bottom left and right
                if (hasBL) {
                    changeWeight(mBottomWatermarkLeft, 1);
                    if (!hasBR) {
                        mBottomWatermarks.setWeightSum(1.0f);
                        changeWeight(mBottomWatermarkRight, 0);
                    } else {
                        mBottomWatermarks.setWeightSum(2.0f);
                    }
                    loadImageViewFittingWidth("bl", mBottomWatermarkLeft, wmInfo);
                } else {
                    mBottomWatermarkLeft.setImageBitmap(null);
                }

                if (hasBR) {
                    changeWeight(mBottomWatermarkRight, 1);
                    if (!hasBL) {
                        mBottomWatermarks.setWeightSum(1.0f);
                        changeWeight(mBottomWatermarkLeft, 0);
                    }
                    loadImageViewFittingWidth("br", mBottomWatermarkRight, wmInfo);
                } else {
                    mBottomWatermarkRight.setImageBitmap(null);
                }

                // top corners
                if (hasTL) {
                    changeWeight(mTopWatermarkLeft, 1);
                    if (!hasTR) {
                        mTopWatermarks.setWeightSum(1.0f);
                        changeWeight(mTopWatermarkRight, 0);
                    } else {
                        mTopWatermarks.setWeightSum(2.0f);
                    }
                    loadImageViewFittingWidth("tl", mTopWatermarkLeft, wmInfo);
                } else {
                    mTopWatermarkLeft.setImageBitmap(null);
                }
                if (hasTR) {
                    changeWeight(mTopWatermarkRight, 1);
                    if (!hasTL) {
                        mTopWatermarks.setWeightSum(1.0f);
                        changeWeight(mTopWatermarkLeft, 0);
                    }
                    loadImageViewFittingWidth("tr", mTopWatermarkRight, wmInfo);
                } else {
                    mTopWatermarkRight.setImageBitmap(null);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "got exception while handling watermarks", e);
        }

    }

    /**
     * Returns the view whose size positionTextView uses to rescale the stored text position
     * against this view's size.
     */
    protected abstract ViewGroup getPreviewHolder();

    /**
     * Empty lifecycle hooks; calling them here has no effect.
     */
    public void onPause() {

    }

    public void onResume() {

    }

    public void onStop() {

    }

    /**
     * setStatusMayShow(false) runs before cleanup, so statusMayShowChanged still sees the bound
     * status when the page stops being the visible one.
     */
    public void prepareForReuse() {
        setStatusMayShow(false);
        cleanup();
    }

    /**
     * Nulling mStatus makes the pending posted render, the download callback and the watermark
     * load callbacks skip their work, and makes the next setStatus count as a first bind and
     * render through post.
     */
    protected void cleanup() {
        mStatus = null;
        mMessage = null;
        mSongEntry = null;
        mTextBG.setBackgroundColor(Color.TRANSPARENT);
        mTextView.setText(null);
        mBottomWatermarkLeft.setImageBitmap(null);
        mBottomWatermarkRight.setImageBitmap(null);
        mTopWatermarkLeft.setImageBitmap(null);
        mTopWatermarkRight.setImageBitmap(null);
    }

}
