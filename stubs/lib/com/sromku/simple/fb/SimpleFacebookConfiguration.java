package com.sromku.simple.fb;

import java.util.Arrays;

/** Stand-in for android-simple-facebook's configuration (see {@link SimpleFacebook}). */
public class SimpleFacebookConfiguration {

    private final String mAppId;
    private final String mNamespace;
    private final Permission[] mPermissions;
    private final boolean mAllAtOnce;

    private SimpleFacebookConfiguration(Builder b) {
        mAppId = b.mAppId;
        mNamespace = b.mNamespace;
        mPermissions = b.mPermissions;
        mAllAtOnce = b.mAllAtOnce;
    }

    @Override
    public String toString() {
        return "appId=" + mAppId + " namespace=" + mNamespace + " permissions=" + Arrays.toString(mPermissions)
                + " askForAllPermissionsAtOnce=" + mAllAtOnce;
    }

    public static class Builder {
        private String mAppId;
        private String mNamespace;
        private Permission[] mPermissions = new Permission[0];
        private boolean mAllAtOnce;

        public Builder setAppId(String appId) {
            mAppId = appId;
            return this;
        }

        public Builder setNamespace(String namespace) {
            mNamespace = namespace;
            return this;
        }

        public Builder setPermissions(Permission[] permissions) {
            mPermissions = permissions;
            return this;
        }

        public Builder setAskForAllPermissionsAtOnce(boolean allAtOnce) {
            mAllAtOnce = allAtOnce;
            return this;
        }

        public SimpleFacebookConfiguration build() {
            return new SimpleFacebookConfiguration(this);
        }
    }
}
