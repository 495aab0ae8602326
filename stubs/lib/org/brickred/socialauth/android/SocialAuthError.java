package org.brickred.socialauth.android;

/** Stand-in for socialauth-android's error, with the message and the exception behind it. */
public class SocialAuthError extends Exception {

    public SocialAuthError(String message, Exception cause) {
        super(message, cause);
    }
}
