/*
 * Lets the user pick a song from genre charts on a screen of its own, and holds the static helpers
 * that MusicVideoFragment reuses. setupGenres builds the genre tabs and selects the first one at
 * once, which creates the first MusicVideoAdapter over songsOfGenre. A preview counts as wanted
 * while its URI is in mPlayUri (setPlayUri). When mPlayMusicListener hears that such a download
 * has finished, startPreview plays the file and mProgressUpdater reports progress to the adapter
 * every 100 ms. Choosing a song stops playback, downloadChosen fetches the song, and resultFor
 * packs the entry and the local path into the RESULT_OK intent.
 */
package to.typing.ui.ping.musicVideo;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import to.typing.Log;
import to.typing.R;
import to.typing.core.musicvideo.MusicVideo;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.ITunesSongEntry;
import to.typing.ui.MainActivity;
import to.typing.ui.widgets.C9IMFragmentActivity;
import to.typing.util.C9IMAudioDownloadManager;
import to.typing.util.C9IMDownloadManagerListener;
import to.typing.util.GenreCachedData;
import to.typing.util.GenreInfo;
import to.typing.util.MuGenreCache;
import to.typing.util.Utils;

/**
 * The song picker as a screen of its own: genre charts from MuGenreCache in a grid, a preview
 * player, and, once a song is chosen and its preview downloaded, a RESULT_OK with the song's
 * extras (music_path is the local preview file).
 */
public class MusicVideoActivity extends C9IMFragmentActivity {
	private static final String TAG = MusicVideoActivity.class.getSimpleName();

	/**
	 * Static, so it outlives this activity and is read through userHasChosenASong. Only
	 * downloadChosen sets it, to true, once a chosen song has downloaded; nothing here sets it
	 * back.
	 */
	private static boolean sUserHasChosenASong = false;

	MediaPlayer mediaPlayer = null;
	C9IMDownloadManagerListener mPlayMusicListener;
	/**
	 * URI string of the preview wanted now, or null when none is wanted. Download results for any
	 * other URI are ignored, so a preview that finishes after the user has moved on does not start
	 * playing.
	 */
	private String mPlayUri = null;
	private MusicVideoAdapter mAdapter = null;
	private GridView mGrid = null;
	private final Handler mHandler = new Handler();
	private Runnable mProgressUpdater;

	public static boolean userHasChosenASong() {
		return sUserHasChosenASong;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_music_video);
		mGrid = (GridView) findViewById(R.id.music_video_grid);
		// Brings the screen back to the no-preview state: player released, nothing wanted, and
		// cells redrawn by reload. It runs when a preview ends, fails to play or fails to
		// download.
		final Runnable stopped = new Runnable() {
			@Override
			public void run() {
				shutdownMediaPlayer();
				mPlayUri = null;
				mAdapter.reload();
			}
		};
		mProgressUpdater = new Runnable() {
			@Override
			public void run() {
				// Reschedules itself every 100 ms while a player with a known duration exists, and
				// stops once the player is gone. Progress is a whole percent: 15000 ms into a
				// 30000 ms preview gives 15000 * 100 / 30000 = 50.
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
				// Only the preview still in mPlayUri is played, and the old player is released
				// first so two never play together. If startPreview fails it returns null, and the
				// posted updater then stops on its first run.
				if (uri.toString().equals(mPlayUri)) {
					shutdownMediaPlayer();
					mediaPlayer = startPreview(cacheFile, stopped);
					mHandler.post(mProgressUpdater);
				}
			}

			@Override
			public void downloadFinishedWithError(Uri uri, Cloud9Message message) {
				if (uri.toString().equals(mPlayUri)) {
					stopped.run();
				}
			}

			@Override
			public void downloadDidHaveProgress(Uri uri, Integer progress, Cloud9Message message) {
			}
		};
		// setupGenres selects the first tab before it returns, so mAdapter is set by the end of
		// onCreate; the stopped runnable and setChosenMusicVideo call mAdapter without a null
		// check.
		setupGenres(getLayoutInflater(), findViewById(android.R.id.content), new GenreListener() {
			@Override
			public void genreSelected(int code) {
				// Switching genre stops the current preview and replaces the adapter with one over
				// a fresh copy of that genre's songs.
				shutdownMediaPlayer();
				mPlayUri = null;
				mAdapter = new MusicVideoAdapter(songsOfGenre(code), getLayoutInflater(), MusicVideoActivity.this,
						MusicVideoActivity.this, C9IMAudioDownloadManager.getInstance_2());
				mGrid.setAdapter(mAdapter);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Playback stops whenever the screen is left; reload lets the cells drop their playing
		// state.
		shutdownMediaPlayer();
		mPlayUri = null;
		if (mAdapter != null) {
			mAdapter.reload();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Utils.setLeaveAnimation(this);
	}

	public String getPlayUri() {
		return mPlayUri;
	}

	public void setPlayUri(String uri) {
		mPlayUri = uri;
	}

	public void shutdownMediaPlayer() {
		// Progress updates stop before the release. A null player is skipped, so this can be
		// called when nothing plays.
		mHandler.removeCallbacks(mProgressUpdater);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public void setChosenMusicVideo(final MusicVideo musicVideo, View cell) {
		// Any preview is stopped before the chosen song downloads. Once the song is ready, the
		// result is set before finish so that the caller receives it.
		shutdownMediaPlayer();
		mPlayUri = null;
		mAdapter.reload();
		downloadChosen(musicVideo, new SongListener() {
			@Override
			public void songReady(ITunesSongEntry entry, String path) {
				setResult(RESULT_OK, resultFor(entry, path));
				finish();
				Utils.setLeaveAnimation(MusicVideoActivity.this);
			}
		});
	}

	// Shared with MusicVideoFragment

	interface GenreListener {
		void genreSelected(int code);
	}

	interface SongListener {
		void songReady(ITunesSongEntry entry, String path);
	}

	/** One tab per genre of MuGenreCache; selecting one lists its songs. The first is selected. */
	static void setupGenres(LayoutInflater inflater, View root, final GenreListener listener) {
		final ViewGroup holder = (ViewGroup) root.findViewById(R.id.music_video_genres);
		// Each tab carries its genre code as an Integer tag. A click marks only the clicked tab as
		// selected and bright, dims the rest, and reports the code.
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < holder.getChildCount(); i++) {
					TextView tab = (TextView) holder.getChildAt(i);
					tab.setSelected(tab == v);
					tab.setTextColor(v.getResources().getColor(tab == v ? R.color.start_text : R.color.start_text_dim));
				}
				listener.genreSelected((Integer) v.getTag());
			}
		};
		for (GenreInfo genre : MuGenreCache.generateGenreMap()) {
			TextView tab = (TextView) inflater.inflate(R.layout.music_video_genre_tab, holder, false);
			tab.setText(genre.name);
			tab.setTag(genre.code);
			tab.setOnClickListener(click);
			holder.addView(tab);
		}
		// Selects the first tab without a touch, so the listener builds the first song list before
		// setupGenres returns.
		click.onClick(holder.getChildAt(0));
	}

	/** The cached songs of a genre (-1: the overall tops); empty while the cache has none. */
	static ArrayList<MusicVideo> songsOfGenre(int code) {
		MuGenreCache cache = MuGenreCache.getInstance();
		List<MusicVideo> songs = null;
		// -1 stands for the overall tops. Any other code is looked up as a genre, and a genre with
		// no cached data leaves songs null.
		if (code == -1) {
			songs = cache.getCurrentCachedTops();
		} else {
			GenreCachedData data = cache.getCurrentCachedGenre(code);
			if (data != null) {
				songs = data.musicVideos;
			}
		}
		if (songs == null || songs.isEmpty()) {
			// nothing cached yet: start a run (refused while one is going)
			cache.doGenreCacheAsync(false);
			return new ArrayList<MusicVideo>();
		}
		// A copy, so the adapter's list does not change when the cache does.
		return new ArrayList<MusicVideo>(songs);
	}

	/** Plays a downloaded preview; done runs when it ends or cannot play (then null is returned). */
	static MediaPlayer startPreview(File file, final Runnable done) {
		// prepare is synchronous, so the file is read before start on the caller's thread. Any
		// exception from set-up or start releases the player, runs done and returns null; callers
		// treat null as stopped.
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(file.getAbsolutePath());
			player.prepare();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					done.run();
				}
			});
			player.start();
			return player;
		} catch (Exception e) {
			Log.e(TAG, "cannot play preview " + file, e);
			player.release();
			done.run();
			return null;
		}
	}

	/** Downloads the chosen song's preview, then hands it on with its entry. */
	static void downloadChosen(final MusicVideo musicVideo, final SongListener listener) {
		// On success, the flag is set, the entry built from musicVideo is passed to
		// MUArtistAndTrackInfoManager, and listener gets that entry with the cache file's absolute
		// path. On error, only a log line is written and listener is not called.
		C9IMAudioDownloadManager.getInstance_2().download(Uri.parse(musicVideo.getUrlMusic()), new C9IMDownloadManagerListener() {
			@Override
			public void downloadFinishedWithSuccess(Uri uri, File cacheFile, Cloud9Message message) {
				sUserHasChosenASong = true;
				ITunesSongEntry entry = musicVideo.toSongEntry();
				MUArtistAndTrackInfoManager.getInstance().maybeFetchInfoForSongEntry(entry);
				listener.songReady(entry, cacheFile.getAbsolutePath());
			}

			@Override
			public void downloadFinishedWithError(Uri uri, Cloud9Message message) {
				Log.e(TAG, "cannot download the chosen song " + uri);
			}

			@Override
			public void downloadDidHaveProgress(Uri uri, Integer progress, Cloud9Message message) {
			}
		}, null, true);
	}

	static Intent resultFor(ITunesSongEntry entry, String path) {
		// The extras use MainActivity's keys: the local preview path plus the entry's artist,
		// track, thumbnail, iTunes link, ID, media link and artist ID.
		Intent result = new Intent();
		result.putExtra(MainActivity.RESULT_MUSIC_PATH, path);
		result.putExtra(MainActivity.ARTIST_NAME, entry.artist);
		result.putExtra(MainActivity.TRACK_NAME, entry.trackName);
		result.putExtra(MainActivity.THUMB_LINK, entry.thumbLink);
		result.putExtra(MainActivity.ITUNES_LINK, entry.iTunesLink);
		result.putExtra(MainActivity.ITUNES_ID, entry.ID);
		result.putExtra(MainActivity.MEDIA_LINK, entry.mediaLink);
		result.putExtra(MainActivity.ARTIST_ID, entry.artistID);
		return result;
	}
}
