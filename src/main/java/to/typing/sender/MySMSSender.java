package to.typing.sender;

import android.content.Context;
import android.telephony.SmsManager;

import java.util.ArrayList;

import to.typing.core.widgets.SmsMessage;

/** Sends a chat's SMS through the phone's SMS service, split in parts when it is long. */
public class MySMSSender {

	public static void send(Context context, SmsMessage sms) {
		SmsManager manager = SmsManager.getDefault();
		ArrayList<String> parts = manager.divideMessage(sms.getSmsContent());
		manager.sendMultipartTextMessage(sms.getSmsNumber(), null, parts, null, null);
	}
}
