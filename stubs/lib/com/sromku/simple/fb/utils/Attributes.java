package com.sromku.simple.fb.utils;

/** Stand-in for android-simple-facebook's attribute factory. */
public class Attributes {

    public static PictureAttributes createPictureAttributes() {
        return new PictureAttributes();
    }
}
