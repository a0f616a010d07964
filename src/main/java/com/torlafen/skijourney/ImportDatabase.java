package com.torlafen.skijourney;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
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
 * stored; its buttons' listeners are the nested classes at the end.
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
                adb.setNegativeButton(getString(R.string.btn_cancel), new CancelSkiAreaImportListener(this));
                adb.setPositiveButton("Ok", new ImportSkiAreaListener(this, area));
                adb.show();
                return;
            }
        } else if (isJourneysDatabase(uri)) {
            adb.setTitle(getString(R.string.import_journeys));
            adb.setMessage(getString(R.string.import_journeys_question));
            adb.setNegativeButton(getString(R.string.btn_cancel), new CancelJourneysImportListener(this));
            adb.setPositiveButton("Ok", new ImportJourneysListener(this, uri));
            adb.show();
            return;
        }

        adb.setTitle(getString(R.string.warning));
        adb.setMessage(getString(R.string.import_unreadable_file));
        adb.setPositiveButton("Ok", new UnreadableFileListener(this));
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

    /**
     * Name:    CancelSkiAreaImportListener
     * Access:  (package-private)
     */
    static class CancelSkiAreaImportListener implements DialogInterface.OnClickListener {
        /**
         * Method Name : onClick
         * Class : CancelSkiAreaImportListener
         * @param dialog : Type: DialogInterface
                The dialog interface
         * @param which : Type: int
                The button that was clicked
         * Access : public
         * Return : void
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Leaves for the ski area list without saving anything. dialog and which are ignored, so
            // any button given this listener acts the same.
            this.importDatabase.goBackToSkiAreas();
        }

        /**
         * Constructor for the CancelSkiAreaImportListener
         * @param outer the ImportDatabase that this listener belongs to
         */
        CancelSkiAreaImportListener(ImportDatabase outer) {
            this.importDatabase = outer;
        }
        final ImportDatabase importDatabase;
    }

    /**
     * Name:    ImportSkiAreaListener
     * Access:  (package-private)
     */
    static class ImportSkiAreaListener implements DialogInterface.OnClickListener {
        /**
         * Method Name : onClick
         * Class : ImportSkiAreaListener
         * @param dialog : Type: DialogInterface
                The dialog interface
         * @param which : Type: int
                The button that was clicked
         * Access : public
         * Return : void
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Create a new SkiArea
            this.importDatabase.datasource.open();
            // The data source is opened only for this insert and closed right after. Navigation
            // happens only once the source is closed again.
            this.importDatabase.datasource.createSkiArea(this.area);
            this.importDatabase.datasource.close();
            // Go back to SkiArea list
            this.importDatabase.goBackToSkiAreas();
        }

        /**
         * Constructor for the ImportSkiAreaListener
         * @param outer the ImportDatabase that this listener belongs to
         * @param area the SkiArea to create
         */
        ImportSkiAreaListener(ImportDatabase outer, final SkiArea area) {
            this.importDatabase = outer;
            this.area = area;
        }
        final ImportDatabase importDatabase;
        final SkiArea area;
    }

    /**
     * Name:    CancelJourneysImportListener
     * Access:  (package-private)
     */
    static class CancelJourneysImportListener implements DialogInterface.OnClickListener {
        /**
         * Method Name : onClick
         * Class : CancelJourneysImportListener
         * @param dialog : Type: DialogInterface
                The dialog interface
         * @param which : Type: int
                The button that was clicked
         * Access : public
         * Return : void
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Returns to the history screen with nothing imported. The button pressed is ignored, so
            // every button given this listener does the same.
            this.importDatabase.goBackToHistory();
        }//onClick

        /**
         * Constructor for the CancelJourneysImportListener
         * @param outer the ImportDatabase that this listener belongs to
         */
        CancelJourneysImportListener(ImportDatabase outer) {
            this.importDatabase = outer;
        }//constructor
        final ImportDatabase importDatabase;
    }//CancelJourneysImportListener

    /**
     * Name:    ImportJourneysListener
     * Access:  (package-private)
     */
    static class ImportJourneysListener implements DialogInterface.OnClickListener {
        /**
         * Method Name : onClick
         * Class : ImportJourneysListener
         * @param dialog : Type: DialogInterface
                The dialog interface
         * @param which : Type: int
                The button that was clicked
         * Access : public
         * Return : void
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The import runs on the calling thread before navigating. goBackToHistory is reached only
            // after importDatabase returns normally with the captured uri.
            this.importDatabase.importDatabase(this.uri);
            this.importDatabase.goBackToHistory();
        }//onClick

        /**
         * Constructor for the ImportJourneysListener
         * @param outer the ImportDatabase that this listener belongs to
         * @param uri the Uri of the database to import
         */
        ImportJourneysListener(ImportDatabase outer, final Uri uri) {
            this.importDatabase = outer;
            this.uri = uri;
        }//constructor
        final ImportDatabase importDatabase;
        final Uri uri;
    }//ImportJourneysListener

    /**
     * Name:    UnreadableFileListener
     * Access:  (package-private)
     */
    static class UnreadableFileListener implements DialogInterface.OnClickListener {
        /**
         * Method Name : onClick
         * Class : UnreadableFileListener
         * @param dialog : Type: DialogInterface
                The dialog interface
         * @param which : Type: int
                The button that was clicked
         * Access : public
         * Return : void
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Returns to history without importing. dialog and which are ignored, so this acts the
            // same for any button it is attached to.
            this.importDatabase.goBackToHistory();
        }

        /**
         * Constructor for the UnreadableFileListener
         * @param outer the ImportDatabase that this listener belongs to
         */
        UnreadableFileListener(ImportDatabase outer) {
            this.importDatabase = outer;
        }
        final ImportDatabase importDatabase;
    }//UnreadableFileListener
}
