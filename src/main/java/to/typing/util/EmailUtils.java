/*
 * Builds and launches an email share. It looks up the current account's username through the user
 * content provider, fills a localized subject and body, attaches the file returned by the caller's
 * saveToStorage, and opens a chooser.
 */
package to.typing.util;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import to.typing.R;
import to.typing.content_providers.contracts.UserContract;
import to.typing.core.widgets.Cloud9Message;
import to.typing.federation.RegisterManager;

public class EmailUtils {

	public static void shareByEmail(Cloud9Message cloud9Message,
			Activity activity, ShareMessagesByEmail event) {
		String emailBody = null;
		String productName = "sampleapp";
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND, Uri.parse("mailto:"));
		// This placeholder subject is replaced below by the localized one.
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "EXTRA_SUBJECT");
		emailIntent.setType("text/html");
		String username = "";
		String userJid = RegisterManager.getInstance().getAccount().getJid();
		
		// Asks only for the username column of the row whose jid is the registered account's; if
		// no row matches, username stays empty in the subject.
		Cursor c = activity.getContentResolver().query(UserContract.CONTENT_URI,
				new String[] {  
					"username", 
				},
				"jid=?",
				new String[] {
					userJid 
				},null);
		
		if (c.moveToFirst())
		{
			username = c.getString(0);
		}
		c.close();
		
		Resources res = activity.getResources();
		// Using string resources to have internationalized messages
		String emailSubject = res.getString(R.string.share_image_subject, username, productName); 
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
		emailBody = res.getString(R.string.click_to_download_the_app, "http://www.sampleapp.example/join");
		emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
		// The caller writes the attachment; the returned File becomes a file Uri for EXTRA_STREAM.
		File test = event.saveToStorage();
		Uri uri = Uri.fromFile(test);
		emailIntent.putExtra(Intent.EXTRA_STREAM,uri);
		String sendEmail = res.getString(R.string.send_Email);
		activity.startActivity(Intent.createChooser(emailIntent, sendEmail));
		Utils.setEnterAnimation(activity);
	}
	
	/**
	 * Implemented by the caller to write the content being shared to a file and return that file.
	 */
	public static interface ShareMessagesByEmail {
		
		public File saveToStorage();
	}
}
