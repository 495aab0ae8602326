package com.sromku.simple.fb.listeners;

/** Stand-in for android-simple-facebook's publish listener: told the id of the new post. */
public interface OnPublishListener {

    void onComplete(String postId);
}
