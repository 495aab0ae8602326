/*
 * Wraps MediaPlayer with a tracked state, so that calls not allowed in that state are dropped
 * before they reach the player. The calls that change state update mState. The constructor takes
 * the superclass's prepared, completion and error callbacks for itself, and forwards the first two
 * to listeners set through the overridden setters.
 */
package to.typing.ui.widgets;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * MediaPlayer that follows its own state and drops the calls that state does not allow (stop
 * before prepare, isPlaying after release...), which a plain MediaPlayer answers with an
 * IllegalStateException.
 */
public class C9IMMediaPlayer extends MediaPlayer {

	private enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, STOPPED, ERROR, RELEASED }

	private State mState = State.IDLE;
	private OnPreparedListener mOnPreparedListener = null;
	private OnCompletionListener mOnCompletionListener = null;

	public C9IMMediaPlayer() {
		super();
		super.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mState = State.PREPARED;
				if (mOnPreparedListener != null)
					mOnPreparedListener.onPrepared(mp);
			}
		});
		super.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// A looping player keeps STARTED on completion, and an ERROR state is not
				// overwritten.
				if (mState != State.ERROR && !isLooping())
					mState = State.COMPLETED;
				if (mOnCompletionListener != null)
					mOnCompletionListener.onCompletion(mp);
			}
		});
		super.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false makes MediaPlayer go on to call the completion listener, which
				// keeps ERROR because of its check.
				mState = State.ERROR;
				return false;
			}
		});
	}

	private boolean isIn(State... states) {
		for (State s : states)
			if (mState == s)
				return true;
		return false;
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	@Override
	public void setDataSource(String path) throws IOException {
		super.setDataSource(path);
		mState = State.INITIALIZED;
	}

	@Override
	public void prepare() throws IOException {
		// Set before the call, so the prepared listener, if it fires, moves the state on. If
		// prepare throws, the state stays PREPARING.
		mState = State.PREPARING;
		super.prepare();
		// The prepared listener has run by now unless the preparation failed.
		if (mState == State.PREPARING)
			mState = State.PREPARED;
	}

	@Override
	public void prepareAsync() {
		mState = State.PREPARING;
		super.prepareAsync();
	}

	@Override
	public void start() {
		// Start is ignored from IDLE, INITIALIZED, PREPARING, STOPPED, ERROR and RELEASED; after
		// stop, the player must be prepared again before it can start.
		if (isIn(State.PREPARED, State.STARTED, State.PAUSED, State.COMPLETED)) {
			super.start();
			mState = State.STARTED;
		}
	}

	@Override
	public void pause() {
		if (isIn(State.STARTED, State.PAUSED)) {
			super.pause();
			mState = State.PAUSED;
		}
	}

	@Override
	public void stop() {
		if (isIn(State.PREPARED, State.STARTED, State.PAUSED, State.COMPLETED, State.STOPPED)) {
			super.stop();
			mState = State.STOPPED;
		}
	}

	@Override
	public boolean isPlaying() {
		return mState == State.STARTED && super.isPlaying();
	}

	@Override
	public int getCurrentPosition() {
		// Returns 0 in the states where the real player has no position to give.
		return isIn(State.IDLE, State.ERROR, State.RELEASED) ? 0 : super.getCurrentPosition();
	}

	@Override
	public void reset() {
		if (mState != State.RELEASED) {
			super.reset();
			mState = State.IDLE;
		}
	}

	@Override
	public void release() {
		// A second release is ignored. After release, start, pause, stop and reset are ignored
		// too, and isPlaying returns false.
		if (mState != State.RELEASED) {
			super.release();
			mState = State.RELEASED;
		}
	}
}
