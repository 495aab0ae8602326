/*
 * Holds the views of one music video grid cell and acts as the download listener for that cell's
 * audio. Each download callback acts only when its URI equals the URI the cell is currently bound
 * to, so events for an item whose cell was recycled are ignored; matching events update the cell
 * and are passed on to the host's listener. The selected flag, set on every bind, decides whether
 * download progress swaps the playback ring for a spinner.
 */
package to.typing.ui.ping.musicVideo;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.todddavies.components.progressbar.ProgressWheel;

import java.io.File;

import to.typing.core.musicvideo.MusicVideo;
import to.typing.core.widgets.Cloud9Message;
import to.typing.ui.widgets.RatioRoundedImageView;
import to.typing.util.C9IMDownloadManagerListener;

public class MusicVideoHolder implements C9IMDownloadManagerListener {
    public RatioRoundedImageView thumbImageView = null;
    public ImageView playPauseButton = null;
    public TextView artistName = null;
    public TextView musicName = null;
    public View cell = null;
    public MusicVideo musicVideo = null;
    public ProgressWheel progress = null, progressbg = null;
    public C9IMDownloadManagerListener downloadListener = null;
    public Uri uri = null;
    public ProgressBar progressBar;
    private boolean mIsSelectedToPlay = false;

    @Override
    public void downloadFinishedWithSuccess(Uri turi, File cacheFile, Cloud9Message message) {
        // When the download ends, the ring returns at zero and the spinner hides, ready to show
        // playback progress.
        if (uri != null && uri.equals(turi)) {
            progress.setProgress(0);
            progress.setVisibility(View.VISIBLE);
            progressbg.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            if (downloadListener != null) {
                downloadListener.downloadFinishedWithSuccess(uri, cacheFile, message);
            }
        }
    }

    @Override
    public void downloadFinishedWithError(Uri turi, Cloud9Message message) {
        // An error restores the same idle look as success before forwarding.
        if (uri != null && uri.equals(turi)) {
            progress.setProgress(0);
            progress.setVisibility(View.VISIBLE);
            progressbg.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            if (downloadListener != null) {
                downloadListener.downloadFinishedWithError(uri, message);
            }
        }
    }

    @Override
    public void downloadDidHaveProgress(Uri turi, Integer progress, Cloud9Message message) {
        if (uri != null && uri.equals(turi)) {
            // Only the selected cell trades its ring for the spinner; the other cells just forward
            // the event.
            if (mIsSelectedToPlay) {
                this.progress.setVisibility(View.INVISIBLE);
                progressbg.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }
            if (downloadListener != null) {
                downloadListener.downloadDidHaveProgress(uri, progress, message);
            }
        }
    }

    public void setIsSelectedToPlay(boolean isSelectedToPlay) {
        mIsSelectedToPlay = isSelectedToPlay;
        // Deselecting restores the idle look; selecting changes nothing on screen until download
        // progress arrives.
        if (!isSelectedToPlay) {
            progress.setProgress(0);
            progress.setVisibility(View.VISIBLE);
            progressbg.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    public void setMediaPlayProgress(int playProgress) {
        // Converts percent to degrees with integer math, multiplying first: 50 gives 180, and 1
        // gives 3 rather than 0.
        progress.setProgress(playProgress * 360 / 100);
    }
}
