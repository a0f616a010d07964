package com.torlafen.skijourney;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.microsoft.windowsazure.mobileservices.MobileServiceClient;

/**
 * The launcher screen: its buttons open tracking, the journey history, the ski areas and the
 * settings. It also sets up what the other screens share: the online ski area service client and
 * the application context.
 */
public class MainMenu extends ActionBarActivity {

    /** Client of the online ski area service, made from the settings in onCreate. */
    public static MobileServiceClient mClient;

    /** Spacing in metres of the track points kept in a run created from a segment. */
    public static double MaxPtDistance = 50;

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        appContext = getApplicationContext();
        mClient = new MobileServiceClient(getString(R.string.azure_url), getString(R.string.azure_key), this);
    }

    public void showTracking(View v) {
        startActivity(new Intent(this, TrackingActivity.class));
    }

    public void showHistory(View v) {
        startActivity(new Intent(this, JourneyHistoryActivity.class));
    }

    public void showSkiAreas(View v) {
        startActivity(new Intent(this, SkiAreasActivity.class));
    }

    public void showSettings(View v) {
        startActivity(new Intent(this, SettingsActivity.class));
    }
}
