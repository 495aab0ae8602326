package com.sromku.simple.fb.listeners;

/** Stand-in for android-simple-facebook's logout listener. */
public interface OnLogoutListener {

    void onLogout();
}
