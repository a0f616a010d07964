package com.torlafen.skijourney;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.simpleframework.xml.core.Persister;

/**
 * Opens a file handed over by a VIEW intent: a shared ski area (.skijourneyarea, Simple XML) or
 * a journeys database of this app's schema (MySQLiteHelper). A dialog asks before anything is
 * stored. Its listeners are the top-level classes ImportDatabase$1..$5, so this class must hold
 * no anonymous or inner class of its own.
 */
public class ImportDatabase extends ActionBarActivity {

    private static final String TAG = "ImportDatabase";

    /** The columns copied from each table of an imported database, as MySQLiteHelper makes them. */
    private static final String[][] TABLES = {
            { "journey", "uuid", "starttime", "title", "jsonjourney", "skiareaid", "runkeeperid" },
            { "segments", "uuid", "journeyid", "runorliftid", "starttime", "skiareaid", "direction", "maxspeed", "jsonsegment" },
            { "skiareas", "uuid", "region", "jsonskiarea", "name" } };

    SkiJourneyDataSource datasource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        application.getTracker(MyApplication.TrackerName.APP_TRACKER).enableAdvertisingIdCollection(true);

        datasource = new SkiJourneyDataSource(this);

        Uri uri = getIntent().getData();
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        // Only a button leaves this screen, so the dialog can't be dismissed without one.
        adb.setCancelable(false);

        if (uri.getPath().endsWith(".skijourneyarea")) {
            SkiArea area = readSkiArea(uri);
            if (area != null) {
                adb.setTitle(getString(R.string.import_ski_area));
                adb.setMessage(getString(R.string.import_ski_area_question, area.Name));
                adb.setNegativeButton(getString(R.string.btn_cancel), new ImportDatabase$1(this));
                adb.setPositiveButton("Ok", new ImportDatabase$2(this, area));
                adb.show();
                return;
            }
        } else if (isJourneysDatabase(uri)) {
            adb.setTitle(getString(R.string.import_journeys));
            adb.setMessage(getString(R.string.import_journeys_question));
            adb.setNegativeButton(getString(R.string.btn_cancel), new ImportDatabase$3(this));
            adb.setPositiveButton("Ok", new ImportDatabase$4(this, uri));
            adb.show();
            return;
        }

        adb.setTitle(getString(R.string.warning));
        adb.setMessage(getString(R.string.import_unreadable_file));
        adb.setPositiveButton("Ok", new ImportDatabase$5(this));
        adb.show();
    }

    void goBackToSkiAreas() {
        startActivity(new Intent(this, SkiAreasActivity.class));
        finish();
    }

    void goBackToHistory() {
        startActivity(new Intent(this, JourneyHistoryActivity.class));
        finish();
    }

    /**
     * Copies every journey, segment and ski area row of the database at uri into the app's
     * database, all or nothing. A row whose uuid is already stored replaces it.
     */
    void importDatabase(Uri uri) {
        MySQLiteHelper helper = new MySQLiteHelper(this);
        SQLiteDatabase source = null;
        try {
            source = openCopy(uri);
            SQLiteDatabase target = helper.getWritableDatabase();
            target.beginTransaction();
            try {
                for (String[] table : TABLES) {
                    copyRows(source, target, table);
                }
                target.setTransactionSuccessful();
            } finally {
                target.endTransaction();
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.import_unreadable_file), Toast.LENGTH_LONG).show();
        } finally {
            helper.close();
            closeCopy(source);
        }
    }

    /** The SkiArea written by SkiAreasActivity's share, or null when the file holds none. */
    private SkiArea readSkiArea(Uri uri) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            try {
                return new Persister().read(SkiArea.class, in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** True when the file is an SQLite database holding the three tables with their columns. */
    private boolean isJourneysDatabase(Uri uri) {
        SQLiteDatabase source = null;
        try {
            source = openCopy(uri);
            for (String[] table : TABLES) {
                source.query(table[0], columns(table), null, null, null, null, null, "1").close();
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeCopy(source);
        }
    }

    /**
     * Opens a read-only copy of the file in the cache. SQLite's corruption handler deletes a file
     * it can't read, so only the copy must ever be at risk.
     */
    private SQLiteDatabase openCopy(Uri uri) throws Exception {
        File copy = new File(getCacheDir(), "import.db");
        InputStream in = getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(copy);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
        return SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    private void closeCopy(SQLiteDatabase source) {
        if (source != null) source.close();
        SQLiteDatabase.deleteDatabase(new File(getCacheDir(), "import.db"));
    }

    private static String[] columns(String[] table) {
        String[] columns = new String[table.length - 1];
        System.arraycopy(table, 1, columns, 0, columns.length);
        return columns;
    }

    private static void copyRows(SQLiteDatabase source, SQLiteDatabase target, String[] table) {
        Cursor cursor = source.query(table[0], columns(table), null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String column = cursor.getColumnName(i);
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER: values.put(column, cursor.getLong(i)); break;
                        case Cursor.FIELD_TYPE_FLOAT: values.put(column, cursor.getDouble(i)); break;
                        case Cursor.FIELD_TYPE_NULL: values.putNull(column); break;
                        case Cursor.FIELD_TYPE_BLOB: values.put(column, cursor.getBlob(i)); break;
                        default: values.put(column, cursor.getString(i)); break;
                    }
                }
                target.insertWithOnConflict(table[0], null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } finally {
            cursor.close();
        }
    }
}
