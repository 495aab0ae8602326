package to.typing.ui.widgets.facebook;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import to.typing.R;

/**
 * "Connect with Facebook" button for dummy accounts. A click runs the FacebookRegister flow
 * (sign-in, federation token, then the XMPP account); when the account is in place the listener
 * hears facebookRegisterViewFinishedRegister.
 */
public class FacebookRegisterView extends FrameLayout implements FacebookRegister.FacebookRegisterListener {

	public interface FacebookRegisterViewListener {
		void facebookRegisterViewFinishedRegister();
	}

	private final Button mButton;
	private Activity mActivity = null;
	private FacebookRegisterViewListener mListener = null;

	public FacebookRegisterView(Context context) {
		this(context, null);
	}

	public FacebookRegisterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (context instanceof Activity)
			mActivity = (Activity) context;

		mButton = new Button(context);
		mButton.setText(R.string.views_facebook_connect);
		mButton.setTextColor(getResources().getColor(R.color.views_bar_text));
		mButton.setBackgroundResource(R.drawable.views_facebook_button);
		addView(mButton, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));
		setUseSmallButton(false);

		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One registration at a time: the button comes back only if it fails.
				mButton.setEnabled(false);
				FacebookRegister.doRegisterWithListener(mActivity, FacebookRegisterView.this);
			}
		});
	}

	/**
	 * The activity the sign-in dialogs and results go through.
	 */
	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	public void setListener(FacebookRegisterViewListener listener) {
		mListener = listener;
	}

	public void setButtonText(String text) {
		mButton.setText(text);
	}

	/**
	 * The small button is the one in lists and settings; the big one fills its page.
	 */
	public void setUseSmallButton(boolean small) {
		mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, small ? 14 : 18);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, small ? 6 : 14,
				getResources().getDisplayMetrics());
		mButton.setPadding(padding, padding, padding, padding);
	}

	@Override
	public void facebookRegisterDidFinishStep1WithSuccess(FacebookRegister reg, boolean alreadyRegistered) {
		// Signed in and known to the federation: create or recover the account.
		reg.finishRegisterWithListener(this);
	}

	@Override
	public void facebookRegisterDidFinishWithSuccess(FacebookRegister reg, String cloudId, String jid, String password) {
		mButton.setEnabled(true);
		if (mListener != null)
			mListener.facebookRegisterViewFinishedRegister();
	}

	@Override
	public void facebookRegisterDidFail(FacebookRegister reg) {
		mButton.setEnabled(true);
	}
}
