/*
 * Application subclass that builds one Google Analytics tracker for a fixed property ID on first
 * request and returns that same instance afterwards; synchronized, so concurrent first calls
 * create only one.
 */
package com.mivaria.playrabbits.Comman;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTrackerApplication extends Application {

    private static final String GA_PROPERTY_ID = "UA-XXXX-Y";
    private Tracker mTracker;

    // One tracker is shared by every screen of the app.
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(GA_PROPERTY_ID);
        }
        return mTracker;
    }
}
