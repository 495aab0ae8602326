/*
 * Handles an ACTION_ATTACH_DATA image intent by asking the first activity that answers the crop
 * action for a 256x256 square bitmap. On a successful result it saves that bitmap as a JPEG in the
 * external cache, writes the file's absolute path to the private file set_as.txt, and starts the
 * app's launcher activity. onCreate starts the crop with startActivityForResult, and
 * onActivityResult consumes it under request code CROP_IMAGE. Any non-OK or unknown result backs
 * out of the activity.
 */
package to.typing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

public class SetAsActivity extends Activity {
	private static final String TAG = "SetAsActivity";
	/**
	 * Request code sent with the crop intent and matched in onActivityResult.
	 */
	private static final int CROP_IMAGE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_as);

		// Get intent, action and MIME type
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		// Other actions, or non-image types, leave the activity showing its layout without
		// starting a crop.
		if (Intent.ACTION_ATTACH_DATA.equals(action) && type != null
				&& type.startsWith("image/")) {
			setUserImage(intent);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.set_as, menu);
		return true;
	}

	/**
	 * The path read from the DATA column is only logged; the crop is given the original content
	 * URI.
	 */
	private void setUserImage(Intent intent) {
		Uri userSelectedImageUri = intent.getData();
		if (userSelectedImageUri != null) {
			System.gc();
			Cursor returnCursor = getContentResolver().query(
					userSelectedImageUri, null, null, null, null);
			if (returnCursor.moveToFirst()) {
				int dataIndex = returnCursor
						.getColumnIndex(MediaStore.MediaColumns.DATA);
				String filePath = dataIndex >= 0 ? returnCursor.getString(dataIndex) : null;
				returnCursor.close();
				Log.d(TAG, "Here is the filepath: " + filePath);
				Intent callCropper = new Intent("com.android.camera.action.CROP");

				callCropper.setType("image/*");

				// Activities handling the crop action are listed first, so when none exists the
				// user sees a toast instead of a failed start.
				List<ResolveInfo> list = getPackageManager()
						.queryIntentActivities(callCropper, 0);

				int size = list.size();

				if (size == 0) {
					Toast.makeText(this, "Can not find image crop app",
							Toast.LENGTH_SHORT).show();
				} else {
					callCropper.setData(userSelectedImageUri);

					// Asks for a 1:1 aspect ratio scaled to 256 by 256 pixels, and for the bitmap
					// to come back in the result extras under "data", which onActivityResult
					// reads.
					callCropper.putExtra("aspectX", 1).putExtra("aspectY", 1)
							.putExtra("outputX", 256).putExtra("outputY", 256)
							.putExtra("scale", true)
							.putExtra("scaleUpIfNeeded", true)
							.putExtra("return-data", true)
							.putExtra("outputFormat",
									Bitmap.CompressFormat.JPEG.toString());

					Intent i = new Intent(callCropper);
					// The first matching activity is set as an explicit component, so no chooser
					// appears when several apps match.
					ResolveInfo res = list.get(0);

					i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

					startActivityForResult(i, CROP_IMAGE);
				}
			} else {
				returnCursor.close();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-OK result, such as a cancelled crop, backs out before the request code is
		// checked.
		if (resultCode != RESULT_OK) {
			onBackPressed();
			return;
		}

		switch (requestCode) {
		case CROP_IMAGE:
			try {
				// A null intent, missing extras or a missing bitmap skips saving, but the activity
				// still finishes below.
				Bundle extras = data != null ? data.getExtras() : null;
				Bitmap photo = extras != null ? (Bitmap) extras.getParcelable("data") : null;

				if (photo != null) {

					// createTempFile inserts a generated part between prefix and suffix, giving a
					// name like camera_<digits>.jpg in the external cache directory.
					File localMediaFile = File.createTempFile("camera_", // prefix
							".jpg", // suffix
							this.getExternalCacheDir() // directory
					);

					FileOutputStream cameraOutputStream = new FileOutputStream(
							localMediaFile.getAbsolutePath());

					photo.compress(Bitmap.CompressFormat.JPEG, // formato de
																// saida
							100, // qualidade
							cameraOutputStream);
					cameraOutputStream.close();

					// Write file
					String filename = "set_as.txt";

					try {
						// MODE_PRIVATE replaces earlier content, so set_as.txt holds only the
						// latest path, with no trailing newline.
						FileOutputStream fOut = openFileOutput(filename,
								Context.MODE_PRIVATE);
						OutputStreamWriter osw = new OutputStreamWriter(fOut);
						String message = localMediaFile.getAbsolutePath();
						osw.write(message);
						osw.flush();
						osw.close();

					} catch (IOException e) {
						Log.e("Exception", "File write failed: " + e.toString());
					}
					
					Intent launchIntent = this.getPackageManager()
							.getLaunchIntentForPackage("to.typing");
					if (launchIntent != null) {
						launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(launchIntent);
					}

				}

			} catch (FileNotFoundException e) {
				Log.e(TAG, "error compressing user photo", e);
			} catch (IOException e) {
				Log.e(TAG, "error creating temporary file:", e);
			}
			// Reached after a save and after a caught save failure alike, so the activity closes
			// in both cases.
			this.finish();
			break;
		default:
			onBackPressed();
			break;
		}
	}
}
