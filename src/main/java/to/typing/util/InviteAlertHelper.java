package to.typing.util;

import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import to.typing.R;
import to.typing.core.user.User;

/**
 * Invites phone-book contacts who are not on the app yet (temporary users) by SMS: first a yes/no
 * prompt naming them, then the messaging app with their numbers and the invite text.
 */
public class InviteAlertHelper {

	/**
	 * Asks whether to invite the users, e.g. "Ana, Rui are not on Typing yet. Invite them by
	 * SMS?"; the answer goes to the listener.
	 */
	public static void inviteAlertDialogForUsers(Activity activity, List<User> users, Utils.YesNoDialogListener listener) {
		StringBuilder names = new StringBuilder();
		for (User user : users) {
			if (names.length() > 0) {
				names.append(", ");
			}
			names.append(user.getName());
		}
		Utils.addYesNoDialog(activity, activity.getString(R.string.invite_alert_message, names.toString()), listener);
	}

	/**
	 * Opens the messaging app addressed to each user's principal phone number, e.g.
	 * "smsto:+351911111111;+351922222222"; the caller's onActivityResult gets requestCode when it
	 * returns.
	 */
	public static void showInviteToUsersForResult(Activity activity, List<User> users, int requestCode) {
		StringBuilder numbers = new StringBuilder();
		for (User user : users) {
			String number = user.getPrincipalPhoneNumber();
			if (number != null) {
				if (numbers.length() > 0) {
					numbers.append(';');
				}
				numbers.append(number);
			}
		}
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers));
		intent.putExtra("sms_body", activity.getString(R.string.invite_alert_sms_body));
		activity.startActivityForResult(intent, requestCode);
	}
}
