/*
 * Plays one video in a fragment, reading from the fragment arguments the media URI, whether it is
 * a status video, and whether to loop. onCreateView inflates the layout and keeps the VideoView,
 * and onActivityCreated, which runs after it, sets the path and listeners on that view. The local
 * path is built from the file name taken from the URI, with "/dec" put in front for media that are
 * not status videos. onPrepared starts playback, and onCompletion starts it again only when
 * looping is on.
 */
package to.typing.ui.player;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import to.typing.Config;
import to.typing.R;
import to.typing.util.EncryptUtils;

public class VideoPlayerFragment extends Fragment implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {

    public static final String EXTRA_MEDIA_URI = "media_uri";
    public static final String EXTRA_IS_STATUS = "is_status";
    public static final String EXTRA_LOOP = "loop";

    private String mMediaUri;
    private boolean mPlayLoop;
    private VideoView mVideoPlayer;
    private boolean mIsStatus = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        mMediaUri = args.getString(EXTRA_MEDIA_URI);
        // Without the key, mIsStatus keeps its default of false.
        if (args.containsKey(EXTRA_IS_STATUS)) {
            mIsStatus = args.getBoolean(EXTRA_IS_STATUS, false);
        }
        // Bundle.getBoolean without a default gives false when the key is absent, so looping is
        // off unless it is asked for.
        mPlayLoop = args.getBoolean(EXTRA_LOOP);

        if (mIsStatus) {
            mVideoPlayer.setVideoPath(Config.getFilePath(EncryptUtils.getFileNameFromUri(mMediaUri)));
        } else {
            mVideoPlayer.setVideoPath(Config.getFilePath("/dec" + EncryptUtils.getFileNameFromUri(mMediaUri)));
        }
        mVideoPlayer.setOnCompletionListener(this);
        mVideoPlayer.setOnPreparedListener(this);
        // The path was set just before, so the video may not be prepared yet; onPrepared calls
        // start again once it is.
        mVideoPlayer.start();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_player, container, false);
        mVideoPlayer = (VideoView) rootView.findViewById(R.id.video_container);
        return rootView;
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mPlayLoop) {
            // VideoView.resume reopens the current video, so the following start plays it again
            // from the beginning.
            mVideoPlayer.resume();
            mVideoPlayer.start();
        }
   }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mVideoPlayer.start();
    }
}
