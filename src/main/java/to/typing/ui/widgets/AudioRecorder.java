/*
 * A compound view that records microphone audio to an MP4 file, plays it back, and then either
 * sends or discards it, reporting each outcome to an AudioRecorderListener. onClick passes button
 * presses to the *Pressed methods. These drive a MediaRecorder or MediaPlayer and switch
 * visibility between the recording panel (start/stop buttons, countdown labels) and the playback
 * panel (seek bar, send button). Timers fire every 200 ms on their own threads and post empty
 * messages to Handlers, which update the labels and progress on the view's thread. mIsRecording,
 * mIsPlaying and mFileName are shared by all these paths. The saved instance state keeps only the
 * file name and whether the playback panel was showing.
 */
package to.typing.ui.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import to.typing.Config;
import to.typing.Log;
import to.typing.R;

public class AudioRecorder 
	extends RelativeLayout 
	implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener, View.OnClickListener
{
	private static final String LOG_TAG = AudioRecorder.class.getSimpleName();
	
	/**
	 * Overwritten in commonInit, so it holds the most recently constructed AudioRecorder.
	 */
	private static AudioRecorder myInstance = null;
	/**
	 * The same path is both the recording target and the playback source. startRecording fills it
	 * only when it is null, so after send it still points at the previous file until set or
	 * regenerated.
	 */
	private String mFileName = null;

	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;
	private boolean mIsRecording = false;
	private boolean mIsPlaying = false;
	
	private LinearLayout mStartRecord = null;
	private LinearLayout mStopRecord = null;
	private LinearLayout mSend = null;
	private RelativeLayout mCancel = null;
	
	private ImageView mStopImage = null;
	private TextView mSendText = null;
	private ImageView mStartPausePlay = null;
	private ImageView mAudioAnimationToRotate=null;
	private Context mContext= null;
	/**
	 * Set by onRestoreInstanceState when the child views are not yet bound, and consumed at the
	 * end of commonInit.
	 */
	private boolean mNeedsToSetInPostRecordingState = false;
	private AudioRecorderListener mListener = null;
	
	private TextView mTimeElapsed = null;
	private TextView mTimeRemaining = null;
	
	/**
	 * Limit in seconds. A value of zero or less blanks the countdown labels and skips the
	 * recording timer.
	 */
	private int mMaxDuration = 0; 
	private long mMaxFileSize = 0;
	private Timer mRecordingTimer = null;
	private Timer mPlayingTimer = null;
	private Handler mRecordingTimerHandler = null;
	private Handler mPlayingTimerHandler = null;
	/**
	 * Wall-clock milliseconds at recording start; the recording handler subtracts it to get the
	 * elapsed seconds.
	 */
	private long mRecordingStartedAt = 0;
	
	private SeekBar mPlayProgress = null;
	private TextView mPlayDuration = null;
	private ViewGroup mRecordingInfo = null;
	private ViewGroup mPlayingInfo = null;
	
	public AudioRecorder(Context context) {
		super(context);
		commonInit(context);
	}

	public AudioRecorder(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit(context);
	}

	public AudioRecorder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit(context);
	}

	public static AudioRecorder getInstance(){
		return myInstance;
	}
	
	private void commonInit(Context context) {
		mContext = context;
		((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.widget_audio_recorder, this, true);
		myInstance = this;
		
		mAudioAnimationToRotate = (ImageView)findViewById(R.id.audioAnimationToRotate);
		// The animation is attached and cancelled at once, so it stays idle until a record or play
		// action calls startNow.
		mAudioAnimationToRotate.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.rotate_indefinitely));
		mAudioAnimationToRotate.getAnimation().cancel();
		
		mStartRecord = (LinearLayout)findViewById(R.id.buttonStartRecord);
		mStartRecord.setOnClickListener(this);
		
		mStopRecord = (LinearLayout)findViewById(R.id.buttonStopRecord);
		mStopRecord.setOnClickListener(this);
		mStopImage = (ImageView)findViewById(R.id.img_stop);
		
		
		mCancel = (RelativeLayout)findViewById(R.id.buttonCancel);
		mCancel.setOnClickListener(this);

		mStartPausePlay = ((ImageView) findViewById(R.id.buttonStartPausePlay));
		mStartPausePlay.setOnClickListener(this);
		
		mSend = (LinearLayout)findViewById(R.id.buttonSend);
		mSend.setOnClickListener(this);
		mSendText = (TextView)findViewById(R.id.buttonSend_text);
		
		mRecordingInfo = (ViewGroup)findViewById(R.id.recordingInfo);
		mPlayingInfo = (ViewGroup)findViewById(R.id.playingInfo);
		
		mTimeElapsed = (TextView)findViewById(R.id.lblTimeElapsed);
		mTimeElapsed.setText("");
		mTimeRemaining = (TextView)findViewById(R.id.lblTimeRemaining);
		mTimeRemaining.setText("");
		
		mPlayProgress = (SeekBar)findViewById(R.id.playingProgress);
		// Consuming every touch stops the user from dragging the seek bar; only the playing
		// handler and stopRecording move it.
		mPlayProgress.setOnTouchListener(new OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mPlayDuration = (TextView)findViewById(R.id.lblPlayDuration);

		// The Timer thread cannot touch views, so it sends messages here. Example: started 65,400
		// ms ago with a 120 s limit gives 65 s, "1:05" elapsed and "0:55" remaining. The labels
		// change only when the printed text differs, so at most one of every five ticks updates
		// them.
		mRecordingTimerHandler = new Handler(new Handler.Callback() {
			@Override public boolean handleMessage(Message msg) {
				if(mRecordingTimer != null && mMaxDuration > 0){
					long currentTime = new Date().getTime();
					int currentDuration = (int) ((currentTime - mRecordingStartedAt) / 1000);
					String newCurrent = prettyPrintDuration(currentDuration);
				
					if(!newCurrent.equals(mTimeElapsed.getText().toString())){
						mTimeElapsed.setText(newCurrent);
						mTimeRemaining.setText(prettyPrintDuration(mMaxDuration - currentDuration));
					}
					
					
				}
				return false;
			}
		});
		mPlayingTimerHandler = new Handler(new Handler.Callback() {
			@Override public boolean handleMessage(Message msg) {
				if(mPlayingTimer != null && mPlayer!=null){
					// Progress is counted in tenths of a second to match
					// setMax(durationInMillis/100): a position of 2,350 ms gives 23. A result of
					// zero is skipped.
					int progress=mPlayer.getCurrentPosition()/100;
					  if(progress>0)
					   mPlayProgress.setProgress(progress);
				}
				return false;
			}
		});
		
		if(mNeedsToSetInPostRecordingState){
			mNeedsToSetInPostRecordingState = false;
			setInPostRecordingState();
		}
	}
	
	public void setAudioRecorderListener(AudioRecorderListener listener){
		mListener = listener;
	}
	
	public String generateOutputFilename() {
		// Uses the current epoch milliseconds so each call yields a new name under
		// Config.getFilePath, and stores it as the active file.
		mFileName = Config.getFilePath("recorded_audio_" + new Date().getTime() + ".mp4");
		return mFileName;
	}
	
	public String getOutputFilename(){
		return mFileName;
	}
	
	public void setOutputFilename(String output){
		mFileName = output;
	}
	
	/**
	 * Minutes are not capped: 65 gives "1:05" and 600 gives "10:00".
	 */
	private String prettyPrintDuration(int durationInSeconds){
		int minutes=durationInSeconds/60;
		int seconds = durationInSeconds % 60;
		
		return ""+minutes+":"+((seconds<10)?"0"+(seconds):(seconds));
	}
	
	/**
	 * Read when recording starts, so it must be set beforehand to take effect. It also resets the
	 * labels to the full countdown.
	 */
	public void setMaxDuration(int maxDurationInSeconds){
		mMaxDuration = maxDurationInSeconds;
		if(mMaxDuration > 0){
			mTimeElapsed.setText(prettyPrintDuration(0));
			mTimeRemaining.setText(prettyPrintDuration(mMaxDuration));
		}
		else {
			mTimeElapsed.setText("");
			mTimeRemaining.setText("");
		}
	}
	
	/**
	 * Read only when recording starts, where it is passed to MediaRecorder.
	 */
	public void setMaxFileSize(long maxFileSizeInBytes){
		mMaxFileSize = maxFileSizeInBytes;
	}
	
	private void onRecord(boolean start){
		if(start){
			startRecording();
		}
		else{
			stopRecording();
		}
	}
	
	private void onPlay(boolean start){
		if(start){
			startPlaying();
		}else{
			pausePlaying();
		}
	}
	
	private void startPressed(){
		mIsRecording = true;
		// startRecording clears mIsRecording if prepare fails. The check below then leaves the
		// buttons and animation unchanged.
		onRecord(mIsRecording);
		if(!mIsRecording)
			return;
		
		mStartRecord.setVisibility(View.INVISIBLE);
		mStopRecord.setVisibility(View.VISIBLE);
		mAudioAnimationToRotate.getAnimation().startNow();
	}
	
	private void playPausePressed(){
		// The flag is toggled before onPlay, so true means start or resume. startPlaying resets it
		// to false if the file cannot be prepared, which makes the else branch show the play icon.
		mIsPlaying = !mIsPlaying;
		onPlay(mIsPlaying);
		if(mIsPlaying){
			mStartPausePlay.setImageResource(R.drawable.voice_msg_pause_icon);
			mAudioAnimationToRotate.getAnimation().startNow();
		}
		else{
			mStartPausePlay.setImageResource(R.drawable.voice_msg_play_icon);
			mAudioAnimationToRotate.getAnimation().cancel();
		}
	}
	
	/**
	 * Also reached from onInfo and onError. It ends the recording, shows the playback panel, and
	 * reports audioRecorderRecorded.
	 */
	private void stopPressed(){
		mIsRecording = false;
		onRecord(mIsRecording);
		mPlayingInfo.setVisibility(View.VISIBLE);
		mRecordingInfo.setVisibility(View.INVISIBLE);
		mStopRecord.setVisibility(View.INVISIBLE);
		mSend.setVisibility(View.VISIBLE);
		mAudioAnimationToRotate.getAnimation().cancel();
		
		if(mListener != null){
			mListener.audioRecorderRecorded(this);
		}
	}
	
	/**
	 * Backs out one stage per call. If the playback panel is showing, playback is torn down and
	 * the recording panel returns, without a listener call. Otherwise any recording in progress is
	 * stopped and audioRecorderCancelled is reported.
	 */
	private void cancelPressed(){
		if(mPlayingInfo != null)
		{
			if(mPlayingInfo.getVisibility()==View.VISIBLE)
			{
				if(mPlayingTimer != null){
					mPlayingTimer.cancel();
					mPlayingTimer = null;
				}
				
				if(mPlayer != null)
				{
					stopPlaying();
		
					mStartPausePlay.setImageResource(R.drawable.voice_msg_play_icon);
					mAudioAnimationToRotate.getAnimation().cancel();
					
					mIsPlaying = false;
				}
			
				mPlayingInfo.setVisibility(View.INVISIBLE);
				mRecordingInfo.setVisibility(View.VISIBLE);
				mStartRecord.setVisibility(View.VISIBLE);
				mSend.setVisibility(View.INVISIBLE);
			}
			else{
				if(mIsRecording){
					onRecord(false);
					mAudioAnimationToRotate.getAnimation().cancel();
					mIsRecording = false;
					mStopRecord.setVisibility(View.INVISIBLE);
					mStartRecord.setVisibility(View.VISIBLE);
				}
				
				if(mListener != null){
					mListener.audioRecorderCancelled(this);
				}
			}
			
			if(mMaxDuration > 0){
				mTimeElapsed.setText(prettyPrintDuration(0));
				mTimeRemaining.setText(prettyPrintDuration(mMaxDuration));
			}
			else {
				mTimeElapsed.setText("");
				mTimeRemaining.setText("");
			}
		}
	}
	
	/**
	 * Stops playback and resets to the recording panel before reporting audioRecorderFinished. The
	 * listener therefore sees an idle widget and can still read getOutputFilename.
	 */
	private void sendPressed(){
		if(mPlayingTimer != null){
			mPlayingTimer.cancel();
			mPlayingTimer = null;
		}
		
		if(mPlayer != null)
		{
			stopPlaying();
			mAudioAnimationToRotate.getAnimation().cancel();
			mIsPlaying = false;
			mStartPausePlay.setImageResource(R.drawable.voice_msg_play_icon);
		}
		
		mPlayingInfo.setVisibility(View.INVISIBLE);
		mRecordingInfo.setVisibility(View.VISIBLE);
		mStartRecord.setVisibility(View.VISIBLE);
		mSend.setVisibility(View.INVISIBLE);
		
		if(mListener != null){
			mListener.audioRecorderFinished(this);
		}
		
		if(mMaxDuration > 0){
			mTimeElapsed.setText(prettyPrintDuration(0));
			mTimeRemaining.setText(prettyPrintDuration(mMaxDuration));
		}
		else {
			mTimeElapsed.setText("");
			mTimeRemaining.setText("");
		}
	}
	
	/**
	 * With no player, one is created, prepared synchronously from mFileName and started, and the
	 * progress timer begins. With an existing player, a paused playback resumes from its position.
	 */
	private void startPlaying(){
		if(mPlayer == null)
		{
			mPlayer = new MediaPlayer();
		
			try 
			{
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
					 @Override public void onCompletion(MediaPlayer mp) {
						// Acts only while playing. stopPlaying releases the player and its timer,
						// so the next play press builds a new player from the start.
						if(mIsPlaying){
							stopPlaying();
							mPlayProgress.setProgress(mPlayProgress.getMax());
							mStartPausePlay.setImageResource(R.drawable.voice_msg_play_icon);
							mAudioAnimationToRotate.getAnimation().cancel();
							mIsPlaying = false;
						}
					 }
				});
				mPlayer.setDataSource(mFileName);
				mPlayer.prepare();
				mPlayer.start();
			} 
			catch (IOException e) 
			{
				// Releasing and nulling the player here lets the next press retry with a fresh
				// one.
				Log.e(LOG_TAG, "prepare() failed");
				mPlayer.release();
				mPlayer = null;
				mIsPlaying = false;
				return;
			}
			
			mPlayProgress.setProgress(0);
			if(mPlayingTimer != null)
				mPlayingTimer.cancel();
			
			// Any earlier timer is cancelled above, so only one progress timer runs; it fires
			// immediately and then every 200 ms.
			mPlayingTimer = new Timer("AudioRecorder playing timer");
			mPlayingTimer.schedule(new TimerTask(){
				@Override
				public void run() {
					mPlayingTimerHandler.sendEmptyMessage(0);
				}}, 0, 200);
		}
		else
		{
			mPlayer.start();
			mAudioAnimationToRotate.getAnimation().startNow();
		}
	}
	
	/**
	 * Requires a non-null mPlayer; it is reached only through playPausePressed after startPlaying
	 * has created one.
	 */
	private void pausePlaying(){
		mPlayer.pause();
		mAudioAnimationToRotate.getAnimation().cancel();
		
	}
	
	/**
	 * Stops only the rotating animation; the recorder and player are not touched.
	 */
	public void pauseAnim(){
		mAudioAnimationToRotate.getAnimation().cancel();
	}
	
	/**
	 * Callers check mPlayer for null first, since release is called unconditionally.
	 */
	private void stopPlaying(){
		mPlayer.release();
		mPlayer = null;
		
		if(mPlayingTimer != null){
			mPlayingTimer.cancel();
			mPlayingTimer = null;
		}
	}
	
	@SuppressLint("InlinedApi")
	private void startRecording() {
		if(mFileName == null)
			mFileName = generateOutputFilename();
		
		// MediaRecorder requires this order: source, then output format, then file and encoder
		// settings, then prepare and start. From API 10 it records mono AAC at 44.1 kHz; before
		// that it uses the default encoder.
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setOutputFile(mFileName);
		mRecorder.setAudioChannels(1);
		
		if(Build.VERSION.SDK_INT >= 10)
		{
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setAudioSamplingRate(44100);
		}
		else
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		mRecorder.setAudioEncodingBitRate(24000);	//Bits per second (not per byte).
		// Converted to milliseconds; when mMaxDuration is 0 this passes 0, which MediaRecorder
		// treats as no duration limit.
		mRecorder.setMaxDuration(mMaxDuration * 1000);
		try{
		   mRecorder.setMaxFileSize(mMaxFileSize);
		}
		catch(Exception ex){
			Log.e(LOG_TAG, "Exception setting max file size "+ mMaxFileSize, ex);
			if(mMaxFileSize > 0)
				mRecorder.setMaxFileSize(mMaxFileSize);
		}
		// Reaching a limit or hitting an error calls back into onInfo or onError, which finish the
		// recording like the Stop button does.
		mRecorder.setOnInfoListener(this);
		mRecorder.setOnErrorListener(this);
		
		try {
			mRecorder.prepare();
		} catch (IOException e) {
			Log.e(LOG_TAG, "prepare() failed");
			mRecorder.release();
			mRecorder = null;
			// Clearing the flag tells startPressed that recording did not begin.
			mIsRecording = false;
			return;
		}
		
		mRecorder.start();
		
		// The countdown timer runs only when a duration limit exists. Any previous timer is
		// cancelled first, and the start time is captured just after start().
		if(mMaxDuration > 0){
			mTimeElapsed.setText(prettyPrintDuration(0));
			mTimeRemaining.setText(prettyPrintDuration(mMaxDuration));
			
			if(mRecordingTimer != null){
				mRecordingTimer.cancel();
			}
			mRecordingStartedAt = new Date().getTime();
			mRecordingTimer = new Timer("AudioRecorder timer");
			mRecordingTimer.schedule(new TimerTask(){
				@Override
				public void run() {
					mRecordingTimerHandler.sendEmptyMessage(0);
				}}, 0, 200);
		}
		else {
			mTimeElapsed.setText("");
			mTimeRemaining.setText("");
			if(mRecordingTimer != null){
				mRecordingTimer.cancel();
				mRecordingTimer = null;
			}
		}
	}

	/**
	 * Requires an active mRecorder. After stopping, a throwaway MediaPlayer reads the file's
	 * duration; any failure is swallowed and leaves 0. Example: 12,480 ms gives the label "0:12"
	 * and a seek-bar max of 124 tenths.
	 */
	private void stopRecording() {
		mRecorder.stop();
		mRecorder.release();
		mRecorder = null;
		
		mTimeElapsed.setText("");
		mTimeRemaining.setText("");
		
		MediaPlayer mp = new MediaPlayer();
		int durationInMillis = 0;
		try {
			mp.setDataSource(mFileName);
			mp.prepare();
			durationInMillis = mp.getDuration();
		} catch (Exception e) {}
		mp.release();
		
		mPlayDuration.setText(prettyPrintDuration(durationInMillis/1000));
		mPlayProgress.setProgress(0);
		mPlayProgress.setMax(durationInMillis/100);
		if(mRecordingTimer != null)
		{
			mRecordingTimer.cancel();
			mRecordingTimer = null;
		}
	}
	
	private void cleanup(){
		// Each cancelPressed call backs out one stage, so looping until neither the playback panel
		// nor a recording remains unwinds both. Any recorder, player or timers still left are then
		// released.
		while((mPlayingInfo != null && mPlayingInfo.getVisibility() == View.VISIBLE) || mIsRecording){
			cancelPressed();
		}
		
		if(mRecorder != null)
		{			
			stopRecording();
		}
		
		if(mPlayer != null)
		{
			stopPlaying();
		}
		
		if(mRecordingTimer != null){
			mRecordingTimer.cancel();
			mRecordingTimer = null;
		}
		
		if(mPlayingTimer != null){
			mPlayingTimer.cancel();
			mPlayingTimer = null;
		}
	}
	
	@Override protected Parcelable onSaveInstanceState(){
		// Cancelling first means an ongoing playback returns to the recording panel, so the flag
		// saved below is false in that case.
		if(mIsPlaying || mIsRecording){
			cancelPressed();
		}
		
		Bundle bundle = new Bundle();
		bundle.putParcelable("instanceState", super.onSaveInstanceState());
		bundle.putBoolean("inPostRecordingState", mPlayingInfo.getVisibility() == View.VISIBLE);
		bundle.putString("filename", mFileName);
		
		return bundle;
	}
	
	@Override protected void onRestoreInstanceState(Parcelable state){
		if(state instanceof Bundle){
			Bundle bundle = (Bundle) state;
			mFileName = bundle.getString("filename");
			// Defaults to true if the key is absent. mStartRecord being null means commonInit has
			// not bound the views, so the panel switch is deferred.
			boolean inPostRecording = bundle.getBoolean("inPostRecordingState", true);
			
			if(inPostRecording){
				if(mStartRecord != null){
					setInPostRecordingState();
				} else {
					mNeedsToSetInPostRecordingState = true;
				}
			}
			
			super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
		} 
		else {
			super.onRestoreInstanceState(state);
		}
	}
	
	/**
	 * Shows the playback panel without touching mPlayDuration or the seek-bar maximum.
	 */
	private void setInPostRecordingState(){
		mPlayingInfo.setVisibility(View.VISIBLE);
		mRecordingInfo.setVisibility(View.INVISIBLE);
		mStartRecord.setVisibility(View.INVISIBLE);
		mStopRecord.setVisibility(View.INVISIBLE);
		mSend.setVisibility(View.VISIBLE);
		
		mTimeElapsed.setText("");
		mTimeRemaining.setText("");
	}
	
	/**
	 * Public entry point that tears down everything through cleanup, then reports
	 * audioRecorderCancelled.
	 */
	public void cancel(){
		cleanup();
		if(mListener != null){
			mListener.audioRecorderCancelled(this);
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// The listener is cleared first so that cancel paths inside cleanup do not call back
		// during finalization.
		mListener = null;
		cleanup();
		
		super.finalize();
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// Either limit ends the recording exactly as the Stop button would, including the
		// audioRecorderRecorded callback.
		if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED 
				|| what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED){
			stopPressed();
		}
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		// Every recorder error is handled as a stop.
		stopPressed();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.buttonStartRecord:
			startPressed();
			break;
		case R.id.buttonStopRecord:
			stopPressed();
			break;
		case R.id.buttonSend:
			sendPressed();
			break;
		case R.id.buttonCancel:
			cancelPressed();
			break;
		case R.id.buttonStartPausePlay:
			playPausePressed();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * audioRecorderRecorded follows a stop, audioRecorderFinished follows send, and
	 * audioRecorderCancelled follows a cancel from the recording panel or cancel().
	 */
	public interface AudioRecorderListener {
		void audioRecorderCancelled(AudioRecorder recorder);
		void audioRecorderFinished(AudioRecorder recorder);
		void audioRecorderRecorded(AudioRecorder recorder);
	}
}
