package com.sromku.simple.fb;

/** Stand-in for android-simple-facebook's Facebook permissions (see {@link SimpleFacebook}). */
public enum Permission {
    /**
     * Only these three of the library's permissions are defined here.
     */
    USER_LIKES("user_likes", Type.READ),
    USER_FRIENDS("user_friends", Type.READ),
    PUBLISH_ACTION("publish_actions", Type.PUBLISH);

    public enum Type {
        READ, PUBLISH
    }

    private final String mValue;
    private final Type mType;

    Permission(String value, Type type) {
        mValue = value;
        mType = type;
    }

    @Override
    public String toString() {
        return mValue + " (" + mType + ")";
    }
}
