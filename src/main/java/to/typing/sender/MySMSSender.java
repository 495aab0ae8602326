package to.typing.sender;

import android.content.Context;
import android.telephony.SmsManager;

import to.typing.core.widgets.SmsMessage;

/**
 * Sends an SMS chat message to its number, split into parts when it is longer than one SMS.
 */
public class MySMSSender {
	public static void send(Context context, SmsMessage message) {
		SmsManager smsManager = SmsManager.getDefault();
		smsManager.sendMultipartTextMessage(message.getSmsNumber(), null,
				smsManager.divideMessage(message.getSmsContent()), null, null);
	}
}
