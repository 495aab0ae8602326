package to.typing.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Hands each incoming SMS (sender and text) to its SmsProcessor, in the order the intent carries
 * them, until the processor needs no more.
 */
public class SmsListener extends BroadcastReceiver {
	public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	public interface SmsProcessor {
		void processSms(String from, String body);

		void dealWithException(Exception e);

		boolean needMoreSMS();
	}

	private final SmsProcessor mProcessor;

	/**
	 * The instance the manifest declares has no processor and ignores what it receives.
	 */
	public SmsListener() {
		this(null);
	}

	private SmsListener(SmsProcessor processor) {
		mProcessor = processor;
	}

	public static BroadcastReceiver getInstance(SmsProcessor processor) {
		return new SmsListener(processor);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mProcessor == null || !SMS_RECEIVED.equals(intent.getAction())) {
			return;
		}
		try {
			for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
				mProcessor.processSms(sms.getOriginatingAddress(), sms.getMessageBody());
				if (!mProcessor.needMoreSMS()) {
					break;
				}
			}
		} catch (Exception e) {
			mProcessor.dealWithException(e);
		}
	}
}
