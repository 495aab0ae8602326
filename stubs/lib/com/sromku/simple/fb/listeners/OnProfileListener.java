package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.entities.Profile;

/** Stand-in for android-simple-facebook's profile listener. */
public interface OnProfileListener extends OnActionListener<Profile> {

    void onComplete(Profile profile);
}
