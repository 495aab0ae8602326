/*
 * Receives share intents and turns each shared item into one line in a private text file for its
 * kind: images, video and audio give file paths, and plain text with no stream gives the text
 * itself. onCreate runs the whole flow in one pass. initFiles empties and opens all five files.
 * handleSend or handleSendMultiple route each item through the per-kind handlers, which write
 * through the shared writer fields and set mHasWritten. The app's launcher is then started, a
 * marker goes into send_to_chat.txt if anything was recorded, and closeFiles flushes everything
 * before the activity finishes.
 */
package to.typing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class SendFileActivity extends Activity {

	private static final String TAG = SendFileActivity.class.getName();
	public static final String EXTRA_TO_SEND_MESSAGE = "to_send_message";

	/**
	 * Each file has a raw stream plus a writer wrapping it. Both are opened in initFiles and
	 * closed in closeFiles, and each writer is flushed before its stream is closed so buffered
	 * lines are not lost.
	 */
	private FileOutputStream foSend;
	private OutputStreamWriter osSend;

	private FileOutputStream foImages;
	private OutputStreamWriter osImages;

	private FileOutputStream foVideos;
	private OutputStreamWriter osVideos;

	private FileOutputStream foSound;
	private OutputStreamWriter osSound;

	private FileOutputStream foYoutube;
	private OutputStreamWriter osYoutube;

	/**
	 * Set to true by any handler that writes a line; onCreate checks it to decide whether the
	 * marker text goes into send_to_chat.txt.
	 */
	private boolean mHasWritten = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_file);

		// Get intent, action and MIME type
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		// The files must be opened before dispatch, because the handlers write straight through
		// the writer fields.
		initFiles();

		// Any other action, or a send intent with no MIME type, records nothing, so only the
		// launch, the close and finish happen.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			handleSend(intent); // Handle single item being sent
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			handleSendMultiple(intent); // Handle multiple items being sent
		}

		// The app's own launcher activity is started in a new task whether or not anything was
		// shared; if the package has no launch intent the step is skipped.
		Intent launchIntent = this.getPackageManager()
				.getLaunchIntentForPackage("to.typing");
		if (launchIntent != null) {
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(launchIntent);
		}

		// The marker has no newline and is written only when at least one line was recorded, e.g.
		// sharing two images gives two lines in chat_with_images.txt and this single marker.
		if (mHasWritten) {
			try {
				osSend.write("is_send_to_chat");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Closing flushes all five writers; since initFiles emptied the files, every kind that got
		// no item ends up as an empty file.
		closeFiles();
		finish();
	}

	/**
	 * Flushes each writer before closing it so buffered lines reach disk, then closes the
	 * underlying stream; all five pairs share one try block.
	 */
	private void closeFiles() {
		try {
			osSend.flush();
			osSend.close();
			foSend.close();
			
			osImages.flush();
			osImages.close();
			foImages.close();
			
			osVideos.flush();
			osVideos.close();
			foVideos.close();
			
			osSound.flush();
			osSound.close();
			foSound.close();
			
			osYoutube.flush();
			osYoutube.close();
			foYoutube.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Deletes each file before reopening it so every share starts from empty files. MODE_PRIVATE
	 * opening also truncates, so nothing from an earlier share survives.
	 */
	private void initFiles() {
		try {
			deleteFile("send_to_chat.txt");
			foSend = this.openFileOutput("send_to_chat.txt",
					Context.MODE_PRIVATE);
			osSend = new OutputStreamWriter(foSend);

			deleteFile("chat_with_images.txt");
			foImages = this.openFileOutput("chat_with_images.txt",
					Context.MODE_PRIVATE);
			osImages = new OutputStreamWriter(foImages);

			deleteFile("chat_with_video.txt");
			foVideos = this.openFileOutput("chat_with_video.txt",
					Context.MODE_PRIVATE);
			osVideos = new OutputStreamWriter(foVideos);

			deleteFile("chat_with_sound.txt");
			foSound = this.openFileOutput("chat_with_sound.txt",
					Context.MODE_PRIVATE);
			osSound = new OutputStreamWriter(foSound);

			deleteFile("chat_with_youtube.txt");
			foYoutube = this.openFileOutput("chat_with_youtube.txt",
					Context.MODE_PRIVATE);
			osYoutube = new OutputStreamWriter(foYoutube);
		} catch (FileNotFoundException e) {
			Log.d(TAG, "Cloud not create file: " + e.toString());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.send_file, menu);
		return true;
	}

	/**
	 * Reads the list of content URIs from EXTRA_STREAM and queries each one. Unlike handleSend, it
	 * picks the handler from the row's MIME_TYPE column rather than the intent type, so one share
	 * can mix images, video and audio. A null or empty list does nothing.
	 */
	private void handleSendMultiple(Intent intent) {
		ArrayList<Uri> messagesUri = intent
				.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		if (messagesUri != null && !messagesUri.isEmpty()) {
			System.gc();
			for (Uri simgleMessageUri : messagesUri) {
				Cursor returnCursor = getContentResolver().query(
						simgleMessageUri, null, null, null, null);
				/*
				 * Move to the first row and dispatch on the MIME type of the
				 * shared item
				 */
				if (returnCursor.moveToFirst()) {
					int mimeIndex = returnCursor
							.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
					// getColumnIndex returns -1 when the provider has no MIME type column, and
					// that case is treated the same as a null value.
					String mimeType = mimeIndex < 0 ? null : returnCursor
							.getString(mimeIndex);
					// The type prefix picks the handler, e.g. image/jpeg goes to handleSendImage,
					// while a type such as application/pdf matches no branch and is dropped.
					if (mimeType == null) {
						// No type to dispatch on; the item is skipped.
					} else if (mimeType.startsWith("image/")) {
						handleSendImage(intent, returnCursor);
					} else if (mimeType.startsWith("video/")) {
						handleSendVideo(intent, returnCursor);
					} else if (mimeType.startsWith("audio/")) {
						handleSendAudio(intent, returnCursor);
					}
				}
				// Each cursor is closed after its row is handled, including when the query
				// returned no rows.
				returnCursor.close();
			}
		}		
	}

	/**
	 * Dispatches a single share on the intent's own MIME type. With a stream URI it queries that
	 * URI and routes image, video or audio rows. With no stream and a text/ type it passes
	 * EXTRA_TEXT to handleSendYoutube. A stream with a text/ type, or no stream with a non-text
	 * type, writes nothing.
	 */
	private void handleSend(Intent intent) {
		String type = intent.getType();
		Uri simgleMessageUri = (Uri) intent
				.getParcelableExtra(Intent.EXTRA_STREAM);
		if (simgleMessageUri != null) {
			System.gc();
			Cursor returnCursor = getContentResolver().query(simgleMessageUri,
					null, null, null, null);
			if (returnCursor.moveToFirst()) {
				if (type.startsWith("image/")) {
					handleSendImage(intent, returnCursor);
				} else if (type.startsWith("video/")) {
					handleSendVideo(intent, returnCursor);
				} else if (type.startsWith("audio/")) {
					handleSendAudio(intent, returnCursor);
				}
			}
			returnCursor.close();
		} else {
			if (type.startsWith("text/")) {
				handleSendYoutube(intent);
			}
		}
	}

	/**
	 * Appends the shared EXTRA_TEXT as one line to chat_with_youtube.txt; a missing text returns
	 * without setting mHasWritten.
	 */
	private void handleSendYoutube(Intent intent) {
		Bundle extras = intent.getExtras();
		String youtubeId = extras.getString(Intent.EXTRA_TEXT);
		if (youtubeId == null)
			return;
		try {
			osYoutube.write(youtubeId + "\n");
			mHasWritten = true;
		} catch (IOException e) {
			Log.d(TAG, "Cloud not write to file chat_with_youtube.txt due to: "
					+ e.toString());
		}
	}

	private void handleSendAudio(Intent intent, Cursor returnCursor) {
		int dataIndex = returnCursor
				.getColumnIndex(MediaStore.MediaColumns.DATA);
		String filePath = dataIndex < 0 ? null : returnCursor
				.getString(dataIndex);
		if (filePath == null
				|| (filePath.startsWith("http://") || filePath
						.startsWith("https://"))) {
			return;
		} else {
			try {
				osSound.write(filePath + "\n");
				mHasWritten = true;
			} catch (IOException e) {
				Log.d(TAG,
						"Cloud not write to file chat_with_sound.txt due to: "
								+ e.toString());
			}
		}
	}

	/**
	 * Applies the same path filter as handleSendAudio, writing accepted paths to
	 * chat_with_video.txt.
	 */
	private void handleSendVideo(Intent intent, Cursor returnCursor) {
		int dataIndex = returnCursor
				.getColumnIndex(MediaStore.MediaColumns.DATA);
		String filePath = dataIndex < 0 ? null : returnCursor
				.getString(dataIndex);
		if (filePath == null
				|| (filePath.startsWith("http://") || filePath
						.startsWith("https://"))) {
			return;
		} else {
			try {
				osVideos.write(filePath + "\n");
				mHasWritten = true;
			} catch (IOException e) {
				Log.d(TAG,
						"Cloud not write to file chat_with_video.txt due to: "
								+ e.toString());
			}
		}
	}

	/**
	 * Applies the same path filter again, writing to chat_with_images.txt; e.g. a path
	 * /storage/x.jpg is written as that path plus a newline.
	 */
	private void handleSendImage(Intent intent, Cursor returnCursor) {
		int dataIndex = returnCursor
				.getColumnIndex(MediaStore.MediaColumns.DATA);
		String filePath = dataIndex < 0 ? null : returnCursor
				.getString(dataIndex);
		if (filePath == null
				|| (filePath.startsWith("http://") || filePath
						.startsWith("https://"))) {
			return;
		} else {
			try {
				osImages.write(filePath + "\n");
				mHasWritten = true;
			} catch (IOException e) {
				Log.d(TAG,
						"Cloud not write to file chat_with_images.txt due to: "
								+ e.toString());
			}
		}
	}
}
