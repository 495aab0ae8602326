package com.sromku.simple.fb.entities;

/** Stand-in for android-simple-facebook's page: only its id. */
public class Page {

    private final String mId;

    public Page(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
