package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/** Stand-in for the YouTube Android Player API's reasons a player could not start. */
public enum YouTubeInitializationResult {
    /** The YouTube app is not installed; the user can install it. */
    SERVICE_MISSING(true),
    /** No usable developer key was given. */
    DEVELOPER_KEY_INVALID(false);

    private final boolean mUserRecoverable;

    YouTubeInitializationResult(boolean userRecoverable) {
        mUserRecoverable = userRecoverable;
    }

    public boolean isUserRecoverableError() {
        return mUserRecoverable;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(toString())
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
