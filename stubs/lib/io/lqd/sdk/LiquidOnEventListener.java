package io.lqd.sdk;

/** Stand-in for the Liquid SDK's listener of variable fetches (see {@link Liquid}). */
public interface LiquidOnEventListener {

    void onValuesReceived();

    void onValuesLoaded();
}
