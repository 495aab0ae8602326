/*
 * Shows either the comments or the likes of one status, chosen by an intent extra, and lets the
 * user post a comment in comment mode. A CursorLoader reads matching rows by status id and status
 * jid in creation order into a list adapter, and a timer redraws the list every 30 seconds while
 * the screen is resumed. Posting runs a background task that sends an extra-info IQ over XMPP and
 * waits for the reply with the same packet id. On success the input is cleared, and the comment is
 * saved locally only when the server's previous comments version matches the local one. mPostId
 * and mComment are shared between the UI thread and that task.
 */
package to.typing.ui.status;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;

import to.typing.R;
import to.typing.content_providers.Status24Manager;
import to.typing.content_providers.contracts.Status24CommentsContract;
import to.typing.content_providers.contracts.Status24LikesContract;
import to.typing.core.status24.Status24;
import to.typing.core.status24.Status24Comments;
import to.typing.federation.RegisterManager;
import to.typing.iq.Status24ExtraInfoIQ;
import to.typing.ui.widgets.C9IMFragmentActivity;
import to.typing.util.AutoRunnable;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.FontUtils;
import to.typing.util.KeyboardUtils;
import to.typing.util.MessageNotificationTask;
import to.typing.util.Utils;

public class Status24ExtraInfoActivity extends C9IMFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	private ListView mList;
	private CursorAdapter mListAdapter = null;
	private EditText mEditText = null;
	private Button mPostButton = null;
	/**
	 * Set once in onCreate from EXTRA_IS_COMMENT, defaulting to false; true means comments with
	 * the post box shown, false means a read-only likes list.
	 */
	private boolean mIsComment = false;
	public Status24ExtraInfoActivity myInstance = null;
	private RelativeLayout mPostHolder = null;
	private String mStatusId;
	private String mStatusJid;
	/**
	 * Post id of the last send not yet confirmed; it is kept while the text is unchanged so that
	 * resending the same comment reuses it, and it is cleared when the text changes or after a
	 * reply.
	 */
	private String mPostId = null;
	/**
	 * Text of the last submitted comment; postClick compares it with the current input to tell a
	 * resend from a new comment.
	 */
	private String mComment = null;
	/**
	 * Created in onResume and cancelled and nulled in onPause or onDestroy, so a new timer exists
	 * only while the activity is resumed.
	 */
	private Timer mTimer = null;
	
	@SuppressWarnings("unused")
	private static final String TAG = Status24ExtraInfoActivity.class.getSimpleName();
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        
        Typeface font = FontUtils.getTypefaceAvenirNextCondensedRegular();
        
        
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
        
        
        TextView txt = (TextView) findViewById(R.id.title);
        txt.setTypeface(font);
        
        // The background post task reads this field to raise its failure notifications.
        myInstance = this;
        
        Intent intent = getIntent();
        
        mIsComment = intent.getBooleanExtra(EXTRA_IS_COMMENT, false);
        mStatusId  = intent.getStringExtra(EXTRA_STATUS_ID);
        mStatusJid = intent.getStringExtra(EXTRA_STATUS_JID);
        
        mList = (ListView) findViewById(R.id.comments_list);
        mList.setEmptyView(findViewById(R.id.emptyView));
        mPostButton = (Button) findViewById(R.id.post_button);
        // Starts disabled because the field is empty; afterTextChanged then enables it only while
        // the text has at least one character.
        mPostButton.setEnabled(false);
        mEditText = (EditText) findViewById(R.id.text_comment);
        mEditText.setTypeface(font);
        mEditText.setHint(getResources().getString(R.string.comments_hint));
        mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				mPostButton.setEnabled(s.toString().length() > 0);
			}
		});
        
        
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        TextView emptyText = (TextView) findViewById(R.id.emptyViewText);
        emptyText.setTypeface(font);
        
        if (mIsComment) {
        	emptyText.setText(R.string.status_comments_empty_text);
        	txt.setText(R.string.status_comments_title);
        	mListAdapter = new CommentsAdapter(this, null, true);
        	mList.setAdapter(mListAdapter);
        	mPostHolder = (RelativeLayout) findViewById(R.id.post_holder);
    		mPostHolder.setVisibility(View.VISIBLE);
    		// Cancels notification id 0 whose tag is built from a mode prefix plus the status id
    		// and jid, so opening this screen clears the matching comment or like notification.
    		notificationManager.cancel(MessageNotificationTask.notificationTagForStatusWithPrefix("statusComments", mStatusId, mStatusJid), 0);
    		
		} else {
			emptyText.setText(R.string.status_likes_empty_text);
			txt.setText(R.string.status_likes_title);
			mListAdapter = new LikesAdapter(this, null, true);
			mList.setAdapter(mListAdapter);
			mPostHolder = (RelativeLayout) findViewById(R.id.post_holder);
			mPostHolder.setVisibility(View.GONE);
			notificationManager.cancel(MessageNotificationTask.notificationTagForStatusWithPrefix("statusLikes", mStatusId, mStatusJid), 0);
		}

        // Loader id 0; onCreateLoader builds the query and onLoadFinished feeds the adapter.
        getSupportLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	protected void onResume() {
		mTimer = new Timer();
		
		TimerTask tt = new TimerTask() {
			
			@Override
			public void run() {
				new AutoRunnable() {
					
					@Override
					public void run() {
						if (mListAdapter != null) mListAdapter.notifyDataSetChanged();						
					}
				};
				
			}
		};
		
		// First run after 30 seconds, then every 30 seconds; it redraws rows from the current
		// cursor without querying again.
		mTimer.scheduleAtFixedRate(tt, 30000, 30000);
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		
		// The null check lets onPause and onDestroy both run without cancelling the same timer
		// twice.
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Keys the caller must put in the starting intent; a missing id or jid yields null selection
	 * arguments.
	 */
	public static final String EXTRA_IS_COMMENT = "is_comment";
	public static final String EXTRA_STATUS_ID = "status_id";
	public static final String EXTRA_STATUS_JID = "status_jid";

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cl = null;
		// Order matches the placeholders: status_id first, then status_jid.
		final String[] where_variables = {mStatusId, mStatusJid};
		if(mIsComment) {
			cl = new CursorLoader
					(this,
					Status24CommentsContract.CONTENT_URI, 
					null, 
					"status_id=? and status_jid =?", 
					where_variables, 
					"created_at ASC");
		} else {
			cl = new CursorLoader
					(this,
					Status24LikesContract.CONTENT_URI,
					null,
					"status_id=? and status_jid =?",
					where_variables,
					"created_at ASC");
		}
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mListAdapter.swapCursor(data);
		// Only the first load jumps to the last row, which is the newest because rows are sorted
		// by created_at ascending; later reloads keep the user's position. The post defers this
		// until the list has the new rows, so with 5 rows it selects index 4, and with 0 rows it
		// does nothing.
		if(!mDidInitialScrollToBottom) {
			mDidInitialScrollToBottom = true;
			mList.post(new Runnable() {				
				@Override
				public void run() {
					int c = mList.getAdapter().getCount();
					if(c > 0){
						mList.setSelection(c - 1);
					}
				}
			});
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the old cursor so the adapter no longer holds it once the loader resets.
		mListAdapter.swapCursor(null);
	}
	private boolean mDidInitialScrollToBottom = false;
	/**
	 * Does nothing when the input is empty.
	 */
	public void postClick(View view) {
		if (mEditText.getText().length() > 0) {
			
			hideSoftKeyboard();
			
			// If the text equals the previous attempt, mPostId stays so the send reuses its post
			// id; if the text differs, the old id is dropped and the new text recorded.
			if (mComment == null) {
				mComment = mEditText.getText().toString();
			} else {
				if (!mComment.equals(mEditText.getText().toString())) {
					mPostId = null;
					mComment = mEditText.getText().toString();
				}
			}
			
			C9IMAsyncTask<Object, Void, Void> mPostCommentTask = new C9IMAsyncTask<Object, Void, Void>() {

				@Override
				protected Void doInBackground() {
					String tag = "CommentsActivity";
					// Parameters are read by index in the order given to start: activity,
					// resolver, status id, status jid.
					Status24ExtraInfoActivity activity = (Status24ExtraInfoActivity) getParams()[0];
					ContentResolver cr = (ContentResolver) getParams()[1];
					String statusId = (String) getParams()[2];
					String statusJid = (String) getParams()[3];
					// A jid like "name@host" splits into username "name" and server "host", which
					// are used to load and update the local status row.
					String [] parts = statusJid.split("@");
					String username = parts[0];
					String server = parts[1];
					
					Status24Manager m = Status24Manager.getInstance();
					if(m != null) {
						ArrayList<Status24Comments> comments = new ArrayList<Status24Comments>();
						Status24Comments statusComment = new Status24Comments();
						statusComment.setStatusId(Long.parseLong(statusId));
						statusComment.setStatusJid(statusJid);
						statusComment.setDeleted(false);
						statusComment.setJid(RegisterManager.getInstance().getAccount().getJid());
						statusComment.setComment(mEditText.getText().toString());
						
						comments.add(statusComment);
						// On a first attempt the IQ's own post id is stored; on a resend the
						// stored id overrides it.
						Status24ExtraInfoIQ extraInfo = Status24ExtraInfoIQ.setStatus24ExtraInfoIQ(mStatusId, comments);
						if(mPostId == null) {
							mPostId = extraInfo.getPostId();
						} else {
							extraInfo.setPostId(mPostId);
						}
						
						PacketIDFilter packetFilter;
						// The collector is created from the packet id before sending, so it
						// receives only the reply to this IQ and cannot miss one that arrives
						// quickly.
						packetFilter = new PacketIDFilter(extraInfo.getPacketID());						
						XMPPConnection connection = m.getConnection();
						if(connection != null) {
							
							PacketCollector collector = connection.createPacketCollector(packetFilter);
							if(connection.isAuthenticated()){
								
								connection.sendPacket(extraInfo);
								
								// Wait up to a certain number of seconds for a reply.
								Packet result = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
								// Cancelled right after waiting, so the collector is released
								// whether or not a reply came.
								collector.cancel();
								
								// Process the received reply, if any.
								
								if (result == null) {
									Log.e(tag, "No response from server related to extra info.");
									Utils.simpleNotification(myInstance, R.string.failed_post_comment, 1);
									return null;
								}
								
								XMPPError error = result.getError();
								if(error != null){
									Utils.simpleNotification(myInstance, R.string.failed_post_comment);
									Log.e(tag, "Error xmpp" + error);
									return null;
								}
								
								// The input is a view, so it is cleared on the UI thread;
								// resetting mComment there marks the next post as new text.
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										mEditText.getText().clear();
										mComment = null;
										
									}
								});
								
								Status24ExtraInfoIQ postResponse = (Status24ExtraInfoIQ) result;
								// Cleared after a successful reply so the next comment gets a
								// fresh post id.
								mPostId = null;
								statusComment.setCreatedAt(Long.parseLong(postResponse.getCreatedAtReturned()));
								statusComment.setIdComment(Long.parseLong(postResponse.getCommentIdReturned()));
								statusComment.setVersion(postResponse.getNewVersionReturned());
								
								Status24 status = Status24.loadFromCursor(statusId, username, server);
								// Null versions become "", so a status with no local version and a
								// reply with no old version still count as equal and take the save
								// path.
								final String localCommentsVersion = status.getCommentsVersion() == null ? "" : status.getCommentsVersion();
								final String oldCommentsVersion = postResponse.getOldVersionReturned() == null ? "" : postResponse.getOldVersionReturned();
								// Equal versions mean the local copy was current before this post.
								// The comment is then stored directly, with the count raised by
								// one (for example 4 becomes 5) and the new version recorded;
								// otherwise nothing local is changed here.
								if (localCommentsVersion.equals(oldCommentsVersion)) {
									// is up to date, we can use without fetch again.
									statusComment.save(cr);
									int newCommentsCount = status.getCommentsCount() + 1;
									status.setCommentsCount(newCommentsCount);
									status.setCommentsVersion(postResponse.getNewVersionReturned());
									status.setCommentsReady(true);
									status.update(statusId, username, server);
									m.processNotifications();
								}
								
								return null;
							} else {
								collector.cancel();
								Log.e(tag, "not authenticated in server");
								return null;
							}
						}
						
					}
					// Reached when the manager or its connection is null, so the user still sees a
					// failure.
					Utils.simpleNotification(myInstance, R.string.failed_post_comment);
					return null;
				}
				
				@Override
				protected void onPostExecute(Exception exception, Void result) {
					// An exception thrown by doInBackground arrives here and raises the same
					// failure notification.
					if (exception != null) {
						Utils.simpleNotification(myInstance, R.string.failed_post_comment);
					}
				}
				
			};
			mPostCommentTask.setTaskName("Status24ExtraInfo set Comment");
			mPostCommentTask.start(this, getContentResolver(), mStatusId, mStatusJid);
			
		}
		
		
	}
	
	private void hideSoftKeyboard() {
		KeyboardUtils.hideSoftKeyboard(this, mEditText.getWindowToken());
	}
	
}
