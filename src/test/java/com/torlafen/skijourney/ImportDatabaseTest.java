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
import android.net.Uri;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ImportDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** J16: a ski area file shared by the list is imported into an empty store after OK; cancel stores nothing. */
    @Test
    public void importsSharedSkiArea() throws Exception {
        SkiArea area = TestSupport.area("Alpha");
        TestSupport.store(context, area);
        File file = SkiAreasTest.sharedFile(SkiAreasTest.act(SkiAreasTest.openSkiAreas(), 0, R.id.action_share_skiarea));
        context.deleteDatabase(MySQLiteHelper.DATABASE_NAME);

        open(file, DialogInterface.BUTTON_NEGATIVE, SkiAreasActivity.class);
        assertNull(stored(context, d -> d.getSkiArea(area.ID)));
        open(file, DialogInterface.BUTTON_POSITIVE, SkiAreasActivity.class);
        SkiArea imported = stored(context, d -> d.getSkiArea(area.ID));
        assertEquals("Alpha", imported.Name);
        Gson gson = new Gson();
        assertEquals(gson.toJson(Arrays.asList(area.Lifts, area.Runs, area.BaseLocations)),
                gson.toJson(Arrays.asList(imported.Lifts, imported.Runs, imported.BaseLocations)));
    }

    /** J17: a database made by the app's store is copied in after OK (same uuid replaced); cancel imports nothing. */
    @Test
    public void importsJourneysDatabase() throws Exception {
        SkiArea area = TestSupport.area("Alpha");
        Journey journey = TestSupport.journey(area, SkiAreasTest.START);
        TestSupport.store(context, area, journey);
        File copy = new File(context.getExternalFilesDir(null), "journeys.db");
        Files.copy(context.getDatabasePath(MySQLiteHelper.DATABASE_NAME).toPath(), copy.toPath());
        context.deleteDatabase(MySQLiteHelper.DATABASE_NAME);
        journey.Titre = "Here before";
        TestSupport.store(context, area, journey);

        open(copy, DialogInterface.BUTTON_NEGATIVE, JourneyHistoryActivity.class);
        assertEquals("Here before", stored(context, d -> d.getJourney(journey.ID)).Titre);
        open(copy, DialogInterface.BUTTON_POSITIVE, JourneyHistoryActivity.class);
        Journey imported = stored(context, d -> d.getJourney(journey.ID));
        assertEquals("Alpha", imported.Titre);
        assertEquals(journey.Segments.size(), imported.Segments.size());
        assertEquals("Alpha", imported.CurrentSkiArea.Name);
        assertEquals(1, (int) stored(context, d -> d.getNumberOfJourneys()));
    }

    /** J17: a damaged database, one of another schema and a broken area file get the error, then history; none is deleted. */
    @Test
    public void unreadableFilesGoBack() throws Exception {
        File dir = context.getExternalFilesDir(null);
        SkiArea alpha = TestSupport.area("Alpha");
        TestSupport.store(context, alpha, TestSupport.journey(alpha, SkiAreasTest.START));
        File damaged = new File(dir, "damaged.db");
        byte[] bytes = Files.readAllBytes(context.getDatabasePath(MySQLiteHelper.DATABASE_NAME).toPath());
        Arrays.fill(bytes, 4096, bytes.length, (byte) 0x5a);
        Files.write(damaged.toPath(), bytes);
        context.deleteDatabase(MySQLiteHelper.DATABASE_NAME);
        File other = new File(dir, "other.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(other, null);
        db.execSQL("create table journey (uuid text primary key, title text)");
        db.close();
        File area = new File(dir, "broken.skijourneyarea");
        Files.write(area.toPath(), "<SkiArea><Name>half".getBytes());

        for (File file : new File[] { damaged, other, area }) {
            open(file, DialogInterface.BUTTON_POSITIVE, JourneyHistoryActivity.class);
            assertTrue(file.exists());
        }
        assertEquals(0, (int) stored(context, d -> d.getNumberOfJourneys()));
        assertEquals(0, stored(context, d -> d.getAllSkiAreasFromRegion(new SkiArea().Region)).size());
    }

    /** Opens the file as a file manager would, presses the dialog's button and checks where it leads. */
    private void open(File file, int button, Class<?> next) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        ImportDatabase activity = Robolectric.buildActivity(ImportDatabase.class, view).setup().get();
        SkiAreasTest.click(ShadowAlertDialog.getLatestAlertDialog(), button);
        assertEquals(next.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
