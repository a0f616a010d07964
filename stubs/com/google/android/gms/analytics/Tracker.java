// Stand-in for Google Analytics' Tracker (a tracking service, not served here): hits are dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void send(Map<String, String> hit) {
    }
}
