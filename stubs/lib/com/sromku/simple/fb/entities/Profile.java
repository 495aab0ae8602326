package com.sromku.simple.fb.entities;

import java.util.LinkedHashMap;
import java.util.Map;

import com.sromku.simple.fb.utils.PictureAttributes;

/**
 * Stand-in for android-simple-facebook's user profile: the fields asked for in
 * {@link Properties}, each null when not asked for or not known.
 */
public class Profile {

    private final Map<String, String> mFields;

    public Profile(Map<String, String> fields) {
        mFields = fields;
    }

    public String getId() {
        return mFields.get("id");
    }

    public String getName() {
        return mFields.get("name");
    }

    public String getGender() {
        return mFields.get("gender");
    }

    public String getLocale() {
        return mFields.get("locale");
    }

    /** The picture's URL. */
    public String getPicture() {
        return mFields.get("picture");
    }

    @Override
    public String toString() {
        return "Profile" + mFields;
    }

    /** The profile fields to fetch, with the picture's attributes. */
    public static class Properties {

        private final Map<String, PictureAttributes> mFields;

        private Properties(Map<String, PictureAttributes> fields) {
            mFields = fields;
        }

        public boolean has(String field) {
            return mFields.containsKey(field);
        }

        public PictureAttributes attributes(String field) {
            return mFields.get(field);
        }

        public static class Builder {
            private final Map<String, PictureAttributes> mFields = new LinkedHashMap<String, PictureAttributes>();

            public Builder add(String field) {
                mFields.put(field, null);
                return this;
            }

            public Builder add(String field, PictureAttributes attributes) {
                mFields.put(field, attributes);
                return this;
            }

            public Properties build() {
                return new Properties(mFields);
            }
        }
    }
}
