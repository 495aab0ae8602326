package org.brickred.socialauth.android;

/** Stand-in for socialauth-android's listener of a provider call's outcome. */
public interface SocialAuthListener<T> {

    void onExecute(String provider, T t);

    void onError(SocialAuthError error);
}
