/*
 * Keeps the application context in a static field set in onCreate, a tracking flag, and analytics
 * trackers made on first request and kept for reuse.
 */
package com.torlafen.skijourney;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Holds the state shared by the whole app: its context, whether the tracker service is
 * recording, and the analytics trackers.
 */
public class MyApplication extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    /**
     * Set in onCreate, so getContext returns null until then.
     */
    private static Context context;

    /**
     * Starts false, and no method here changes it.
     */
    public boolean isTracking = false;

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Synchronized so that two first calls can't both create a tracker for the same name. The enum
     * constant's name, such as "APP_TRACKER", is passed to newTracker.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(trackerId.name()));
        }
        return mTrackers.get(trackerId);
    }
}
