/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), whose implementation is not
 * served: it keeps the hits in memory and sends nothing. Only the members that the app calls.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** Nothing is queued for a server here, so there is no dispatch period and nothing to dispatch. */
    public void setLocalDispatchPeriod(int seconds) {
    }

    public void dispatchLocalHits() {
    }

    /** The configuration resource is only named; each call makes a new tracker. */
    public Tracker newTracker(int configResId) {
        // configResId is ignored here, whereas Google Analytics loads the tracker's settings from
        // that resource.
        return new Tracker();
    }
}
