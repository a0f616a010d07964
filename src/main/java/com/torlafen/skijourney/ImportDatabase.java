package com.torlafen.skijourney;

import android.net.Uri;
import android.support.v7.app.ActionBarActivity;

// SKELETON: to be written under its issue
public class ImportDatabase extends ActionBarActivity {
    SkiJourneyDataSource datasource;

    void goBackToSkiAreas() {
    }

    void goBackToHistory() {
    }

    void importDatabase(Uri uri) {
    }
}
