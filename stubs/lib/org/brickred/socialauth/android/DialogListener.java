package org.brickred.socialauth.android;

import android.os.Bundle;

/** Stand-in for socialauth-android's sign-in dialog listener (see {@link SocialAuthAdapter}). */
public interface DialogListener {

    void onComplete(Bundle values);

    void onError(SocialAuthError error);

    void onCancel();

    void onBack();
}
