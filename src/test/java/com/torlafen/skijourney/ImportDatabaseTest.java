/*
 * Robolectric tests of the ImportDatabase activity, driven as a file manager would drive it: each
 * resolves an ACTION_VIEW intent for a file or content Uri, checks ImportDatabase comes first,
 * builds it with that intent, presses a button of its latest alert dialog and checks which
 * activity starts next and that the importer finishes. Fixtures are written through the app's own
 * store with TestSupport, then copied or altered on disk, and the app's database is deleted before
 * each import so what is later read back through SkiAreasTest.stored shows whether the import ran.
 */
package com.torlafen.skijourney;

import static com.torlafen.skijourney.SkiAreasTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ImportDatabaseTest {

    /** The app's folder on a device's shared storage: its dots are in every path under it. */
    private static final File APP_FOLDER = new File("/storage/emulated/0/Android/data/com.torlafen.skijourney/files");
    /**
     * The Robolectric application, shared by the fixtures, the store and the activities under
     * test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A ski area file shared by the list, dots in its name, is imported into an empty store after OK; cancel stores nothing. */
    @Test
    public void importsSharedSkiArea() throws Exception {
        SkiArea area = TestSupport.area("Mont St. Sauveur");
        TestSupport.store(context, area);
        // Shares the first row of the ski area list and takes the file that share writes, so the
        // imported file has the app's own format.
        File file = SkiAreasTest.sharedFile(SkiAreasTest.act(SkiAreasTest.openSkiAreas(), 0, R.id.action_share_skiarea));
        // Empties the store, so the lookups below find the area only if an import wrote it.
        context.deleteDatabase(MySQLiteHelper.DATABASE_NAME);

        // Cancel comes first; the same file then imports on OK, showing cancel left nothing
        // stored.
        open(file, DialogInterface.BUTTON_NEGATIVE, SkiAreasActivity.class);
        assertNull(stored(context, d -> d.getSkiArea(area.ID)));
        open(file, DialogInterface.BUTTON_POSITIVE, SkiAreasActivity.class);
        SkiArea imported = stored(context, d -> d.getSkiArea(area.ID));
        assertEquals("Mont St. Sauveur", imported.Name);
        // A path under the app's folder, dots included, must also resolve to the importer.
        assertOffered(Uri.fromFile(new File(APP_FOLDER, file.getName())));
        Gson gson = new Gson();
        // Lifts, runs and base locations are compared through their JSON so every nested field is
        // checked.
        assertEquals(gson.toJson(Arrays.asList(area.Lifts, area.Runs, area.BaseLocations)),
                gson.toJson(Arrays.asList(imported.Lifts, imported.Runs, imported.BaseLocations)));
    }

    /** A database made by the app's store, handed over as a content Uri, is copied in after OK (same uuid replaced); cancel imports nothing. */
    @Test
    public void importsJourneysDatabase() throws Exception {
        SkiArea area = TestSupport.area("Alpha");
        Journey journey = TestSupport.journey(area, SkiAreasTest.START);
        TestSupport.store(context, area, journey);
        File copy = new File(context.getExternalFilesDir(null), "journeys.2026-01.db");
        // Snapshot of the store holding the journey as first saved, later expected back under the
        // title Alpha.
        Files.copy(context.getDatabasePath(MySQLiteHelper.DATABASE_NAME).toPath(), copy.toPath());
        context.deleteDatabase(MySQLiteHelper.DATABASE_NAME);
        journey.Titre = "Here before";
        // Same uuid, another title, so the import must replace this row rather than add one.
        TestSupport.store(context, area, journey);

        open(copy, DialogInterface.BUTTON_NEGATIVE, JourneyHistoryActivity.class);
        // After cancel the local title is still there.
        assertEquals("Here before", stored(context, d -> d.getJourney(journey.ID)).Titre);
        Uri content = Uri.parse("content://com.example.files/document/journeys.2026-01.db");
        // The content Uri has no file behind it, so the shadow resolver serves the copy's bytes
        // for it.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(content, () -> open(copy));
        open(content, DialogInterface.BUTTON_POSITIVE, JourneyHistoryActivity.class);
        // A file named journeys.db in the app's folder must be offered too.
        assertOffered(Uri.fromFile(new File(APP_FOLDER, "journeys.db")));
        Journey imported = stored(context, d -> d.getJourney(journey.ID));
        assertEquals("Alpha", imported.Titre);
        assertEquals(journey.Segments.size(), imported.Segments.size());
        assertEquals("Alpha", imported.CurrentSkiArea.Name);
        // One journey, not two: the imported row replaced the local one with the same uuid.
        assertEquals(1, (int) stored(context, d -> d.getNumberOfJourneys()));
    }

    /** A damaged database, one of another schema and a broken area file get the error, then history; none is deleted. */
    @Test
    public void unreadableFilesGoBack() throws Exception {
        File dir = context.getExternalFilesDir(null);
        SkiArea alpha = TestSupport.area("Alpha");
        TestSupport.store(context, alpha, TestSupport.journey(alpha, SkiAreasTest.START));
        File damaged = new File(dir, "damaged.db");
        byte[] bytes = Files.readAllBytes(context.getDatabasePath(MySQLiteHelper.DATABASE_NAME).toPath());
        // Overwrites every byte from offset 4096 to the end, keeping the file's start as the store
        // wrote it.
        Arrays.fill(bytes, 4096, bytes.length, (byte) 0x5a);
        Files.write(damaged.toPath(), bytes);
        // The store is emptied so the final counts show whether any bad file got in.
        context.deleteDatabase(MySQLiteHelper.DATABASE_NAME);
        File other = new File(dir, "other.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(other, null);
        // A journey table lacking the store's other columns and tables.
        db.execSQL("create table journey (uuid text primary key, title text)");
        db.close();
        File area = new File(dir, "broken.skijourneyarea");
        Files.write(area.toPath(), "<SkiArea><Name>half".getBytes());

        for (File file : new File[] { damaged, other, area }) {
            // Even on OK, each unreadable file must lead back to JourneyHistoryActivity.
            open(file, DialogInterface.BUTTON_POSITIVE, JourneyHistoryActivity.class);
            // A failed import leaves its source file on disk.
            assertTrue(file.exists());
        }
        assertEquals(0, (int) stored(context, d -> d.getNumberOfJourneys()));
        // Queried under the region a default-constructed SkiArea carries.
        assertEquals(0, stored(context, d -> d.getAllSkiAreasFromRegion(new SkiArea().Region)).size());
    }

    private void open(File file, int button, Class<?> next) {
        open(Uri.fromFile(file), button, next);
    }

    /** Opens the file as a file manager would, once the app is offered, presses the dialog's button and checks where it leads. */
    private void open(Uri uri, int button, Class<?> next) {
        Intent view = assertOffered(uri);
        // setup() takes the activity through create, start and resume before its dialog is looked
        // up.
        ImportDatabase activity = Robolectric.buildActivity(ImportDatabase.class, view).setup().get();
        SkiAreasTest.click(ShadowAlertDialog.getLatestAlertDialog(), button);
        // getNextStartedActivity gives null when nothing was started, and the test then fails
        // here.
        assertEquals(next.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Asks, as a file manager does, which activities view the file; ImportDatabase is the one. */
    private Intent assertOffered(Uri uri) {
        // Typed as generic binary data, so the importer's filter must accept that type together
        // with the Uri.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/octet-stream");
        List<ResolveInfo> offered = context.getPackageManager().queryIntentActivities(view, 0);
        // Only the first match is checked, so ImportDatabase must rank first among the resolved
        // activities.
        assertEquals(ImportDatabase.class.getName(), offered.get(0).activityInfo.name);
        return view;
    }

    private static InputStream open(File file) {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            // Wrapped unchecked because the supplier lambda that calls this cannot throw
            // IOException.
            throw new UncheckedIOException(e);
        }
    }
}
