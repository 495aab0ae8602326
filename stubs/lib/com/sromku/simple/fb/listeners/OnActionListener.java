package com.sromku.simple.fb.listeners;

/** Stand-in for android-simple-facebook's listener of one Graph request. */
public interface OnActionListener<T> {

    void onComplete(T response);

    void onFail(String reason);

    void onException(Throwable throwable);
}
