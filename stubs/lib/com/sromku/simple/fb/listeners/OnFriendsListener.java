package com.sromku.simple.fb.listeners;

import java.util.List;

import com.sromku.simple.fb.entities.Profile;

/** Stand-in for android-simple-facebook's friends listener. */
public interface OnFriendsListener extends OnActionListener<List<Profile>> {
}
