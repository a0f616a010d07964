package com.torlafen.skijourney;

import android.support.v7.app.ActionBarActivity;

// SKELETON: to be written under its issue
public class TrackingActivity extends ActionBarActivity {
}
