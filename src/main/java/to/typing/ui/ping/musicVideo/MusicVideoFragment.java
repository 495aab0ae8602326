/*
 * Shows the same song picker as a page of MainActivity's pager, reusing MusicVideoActivity's
 * static helpers for tabs, song lists, preview playback and the chosen-song download. onCreate
 * builds the stop, progress and download-listener objects. onCreateView builds the tabs, and their
 * first selection sets mGenre and creates the adapter. The pager drives the page through
 * willActivate, willDeactivate and resetFragment, and each of these stops any preview. The latest
 * created instance is reachable through getInstance.
 */
package to.typing.ui.ping.musicVideo;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.io.File;

import to.typing.R;
import to.typing.core.musicvideo.MusicVideo;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.ITunesSongEntry;
import to.typing.ui.MainActivity;
import to.typing.ui.widgets.MuFragment;
import to.typing.util.C9IMAudioDownloadManager;
import to.typing.util.C9IMDownloadManagerListener;

/**
 * The song picker as page SONG_PICKER_TAB of MainActivity's auxiliary pager. A chosen song goes
 * to MainActivity's composers (setITunesSongEntry) and the pager closes.
 */
public class MusicVideoFragment extends MuFragment {
	/**
	 * Set in onCreate. onDestroy clears it only if it still points to this instance, so a newer
	 * fragment's registration survives an older one's teardown.
	 */
	private static MusicVideoFragment mInstance = null;

	MediaPlayer mediaPlayer = null;
	C9IMDownloadManagerListener mPlayMusicListener;
	private String mPlayUri = null;
	private MusicVideoAdapter mAdapter = null;
	private GridView mGrid = null;
	/**
	 * -1 means the overall tops until a tab is selected; the first tab selection in onCreateView
	 * replaces it at once.
	 */
	private int mGenre = -1;
	private final Handler mHandler = new Handler();
	private Runnable mProgressUpdater;
	private Runnable mStopped;

	public static MusicVideoFragment getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;
		mStopped = new Runnable() {
			@Override
			public void run() {
				shutdownMediaPlayer();
				mPlayUri = null;
				// showGenre runs this before its first adapter exists (from the first tab
				// selection in onCreateView), hence the null check.
				if (mAdapter != null) {
					mAdapter.reload();
				}
			}
		};
		mProgressUpdater = new Runnable() {
			@Override
			public void run() {
				if (mediaPlayer != null && mediaPlayer.getDuration() > 0) {
					mAdapter.setCurrentPlayProgress(mediaPlayer.getCurrentPosition() * 100 / mediaPlayer.getDuration());
					mHandler.postDelayed(this, 100);
				}
			}
		};
		// The adapter's cells forward their preview downloads here; a preview still asked for is played.
		mPlayMusicListener = new C9IMDownloadManagerListener() {
			@Override
			public void downloadFinishedWithSuccess(Uri uri, File cacheFile, Cloud9Message message) {
				if (uri.toString().equals(mPlayUri)) {
					shutdownMediaPlayer();
					// Same flow as the activity's listener: the preview plays only if it is still
					// wanted, and the old player is stopped first.
					mediaPlayer = MusicVideoActivity.startPreview(cacheFile, mStopped);
					mHandler.post(mProgressUpdater);
				}
			}

			@Override
			public void downloadFinishedWithError(Uri uri, Cloud9Message message) {
				if (uri.toString().equals(mPlayUri)) {
					mStopped.run();
				}
			}

			@Override
			public void downloadDidHaveProgress(Uri uri, Integer progress, Cloud9Message message) {
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_music_video, container, false);
		mGrid = (GridView) root.findViewById(R.id.music_video_grid);
		MusicVideoActivity.setupGenres(inflater, root, new MusicVideoActivity.GenreListener() {
			@Override
			public void genreSelected(int code) {
				mGenre = code;
				showGenre();
			}
		});
		return root;
	}

	private void showGenre() {
		// Stopping first means a preview from the old list does not play on; the adapter is then
		// rebuilt over a fresh copy of the genre's cached songs.
		mStopped.run();
		mAdapter = new MusicVideoAdapter(MusicVideoActivity.songsOfGenre(mGenre), LayoutInflater.from(getActivity()), getActivity(), this,
				C9IMAudioDownloadManager.getInstance_2());
		mGrid.setAdapter(mAdapter);
	}

	@Override
	public void onDestroy() {
		shutdownMediaPlayer();
		if (mInstance == this) {
			mInstance = null;
		}
		super.onDestroy();
	}

	public void onBackPressed() {
		MainActivity.getInstance().reachAuxiliarViewPager(this, false, 0);
	}

	/** The pager shows this page: list the genre again, as the cache may have filled since. */
	public void willActivate() {
		// mGrid is null until onCreateView has run; before that there is no list to refresh.
		if (mGrid != null) {
			showGenre();
		}
	}

	public void willDeactivate() {
		mStopped.run();
	}

	public void resetFragment() {
		mStopped.run();
		if (mGrid != null) {
			// Scrolls the grid back to its first item.
			mGrid.setSelection(0);
		}
	}

	@Override
	public void notifyOfUpperFragmentDeactivation(Fragment deactivatedFragment, ViewPager mainPager) {
		// nothing lies above the picker
	}

	public String getPlayUri() {
		return mPlayUri;
	}

	public void setPlayUri(String uri) {
		mPlayUri = uri;
	}

	public void shutdownMediaPlayer() {
		mHandler.removeCallbacks(mProgressUpdater);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public void setChosenMusicVideo(MusicVideo musicVideo, View cell) {
		// Once the song is ready, MainActivity gets the entry and the local path, and then the
		// pager is left by the same call onBackPressed makes.
		mStopped.run();
		MusicVideoActivity.downloadChosen(musicVideo, new MusicVideoActivity.SongListener() {
			@Override
			public void songReady(ITunesSongEntry entry, String path) {
				MainActivity main = MainActivity.getInstance();
				main.setITunesSongEntry(entry, path);
				main.reachAuxiliarViewPager(MusicVideoFragment.this, false, 0);
			}
		});
	}
}
