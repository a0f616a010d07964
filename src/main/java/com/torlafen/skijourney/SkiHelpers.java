package com.torlafen.skijourney;

import android.app.Activity;
import android.app.AlertDialog;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Conversions and formatting shared by the model and the screens.
 */
class SkiHelpers {

    /** Ground distance in metres between two points; altitudes are ignored. */
    public static double GetDistanceTo(SkiLocation from, SkiLocation to) {
        float[] results = new float[1];
        Location.distanceBetween(from.Latitude, from.Longitude, to.Latitude, to.Longitude, results);
        return results[0];
    }

    public static String GetReadableTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /** Minutes and seconds, as 12:05; minutes go past 59 for long durations. */
    public static String GetReadableDuration(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Hours, minutes and seconds, as 02:12:05. */
    public static String GetReadableDurationWithHours(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    public static Location GetLocation(SkiLocation skiLocation) {
        Location location = new Location("");
        location.setLatitude(skiLocation.Latitude);
        location.setLongitude(skiLocation.Longitude);
        location.setAltitude(skiLocation.Altitude);
        location.setSpeed(skiLocation.Speed);
        location.setTime(skiLocation.Time);
        return location;
    }

    /** Speed in m/s from the distance and the time between two points; 0 when no time passed. */
    public static double GetRealSpeed(SkiLocation prev, SkiLocation next) {
        long millis = next.Time - prev.Time;
        if (millis <= 0) {
            return 0;
        }
        return GetDistanceTo(prev, next) / (millis / 1000.0);
    }

    /** Shows a message with an OK button; may be called from any thread. */
    public static void ShowAlert(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}
