/*
 * Covers the ski areas list, its stats screen and its editor. Areas and journeys are stored with
 * TestSupport, the list is opened from the launcher, and actions go through the list's toolbar
 * after a row is selected. Each next screen is built from the intent the previous one recorded.
 * The main looper is idled after clicks, so posted work and dialog callbacks run before any
 * assertion. Reads of the store go through stored, which opens and closes its own data source for
 * each query.
 */
package com.torlafen.skijourney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.util.Arrays;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.simpleframework.xml.core.Persister;

@RunWith(RobolectricTestRunner.class)
public class SkiAreasTest {

    /**
     * A fixed epoch time in milliseconds keeps the shown dates stable; statsOrders adds 86400000
     * ms, one day, for its second journey.
     */
    static final long START = 1768050000000L;

    private final Context context = RuntimeEnvironment.getApplication();

    /** Totals per area; a used area can't be deleted, an unused one can; share writes XML that reads back. */
    @Test
    public void listDeletesAndShares() throws Exception {
        // Below, Alpha is taken as row 0 and Beta as row 1 of the list.
        SkiArea used = TestSupport.area("Alpha");
        TestSupport.store(context, used, TestSupport.journey(used, START));
        SkiArea unused = TestSupport.area("Beta");
        TestSupport.store(context, unused);
        SkiAreasActivity list = openSkiAreas();
        ListView rows = (ListView) list.findViewById(R.id.listSkiAreas);

        ViewGroup row = (ViewGroup) rows.getChildAt(0);
        // One runThenLift journey gives one run, the descent; the climb on the lift is not counted
        // as a run.
        assertEquals("1 journey", text(row, R.id.txtAreaTotalJourneys));
        assertEquals("1 run skied", text(row, R.id.txtAreaTotalRuns));
        assertEquals("Last visit: " + SkiHelpers.GetReadableTime(START, "yyyy-MM-dd"), text(row, R.id.txtAreaLastVisit));

        // act returns null here because deleting an area that a journey uses only shows a toast.
        assertNull(act(list, 0, R.id.action_delete_skiarea));
        assertEquals(context.getString(R.string.cannot_delete_area), ShadowToast.getTextOfLatestToast());
        act(list, 1, R.id.action_delete_skiarea);
        // Deletion waits for the confirmation's positive button, and click idles the looper so the
        // list has reloaded before its count is read.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rows.getAdapter().getCount());
        // After deletion the store returns null for that ID.
        assertNull(stored(context, d -> d.getSkiArea(unused.ID)));

        // Share wraps the send intent in a chooser, and sharedFile takes the stream URI out of it.
        Intent chooser = act(list, 0, R.id.action_share_skiarea);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File file = sharedFile(chooser);
        assertTrue(file.getPath().endsWith("/Documents/SkiJourney/Alpha_" + used.ID + ".skijourneyarea"));
        SkiArea read = new Persister().read(SkiArea.class, file);
        // ID and name are compared as one joined string; lifts, runs and bases are compared as
        // Gson JSON, so no equals method is needed on those classes.
        assertEquals(used.ID + used.Name, read.ID + read.Name);
        Gson gson = new Gson();
        assertEquals(gson.toJson(Arrays.asList(used.Lifts, used.Runs, used.BaseLocations)),
                gson.toJson(Arrays.asList(read.Lifts, read.Runs, read.BaseLocations)));
    }

    /** From the list's view action, the area's runs by max speed then by date; its menu opens the editor. */
    @Test
    public void statsOrders() {
        SkiArea area = TestSupport.area("Alpha");
        Journey older = TestSupport.journey(area, START);
        Journey newer = TestSupport.journey(area, START + 86400000L);
        // The older journey is the faster one, so it leads when sorted by max speed while the
        // newer one leads when sorted by date.
        older.Segments.get(0).MaxSpeed = 20;
        newer.Segments.get(0).MaxSpeed = 10;
        TestSupport.store(context, area, older, newer);

        Intent view = act(openSkiAreas(), 0, R.id.action_view_skiarea);
        SkiAreaStatsActivity stats = Robolectric.buildActivity(SkiAreaStatsActivity.class, view).setup().get();
        ListView runs = (ListView) stats.findViewById(R.id.listSkiAreaStats);
        assertEquals(older.Segments.get(0).id, firstId(runs));
        // The first item is read again after each order button, and switching back shows that the
        // sort can be reversed.
        stats.findViewById(R.id.btnOrderByDate).performClick();
        assertEquals(newer.Segments.get(0).id, firstId(runs));
        stats.findViewById(R.id.btnOrderByMaxSpeed).performClick();
        assertEquals(older.Segments.get(0).id, firstId(runs));

        stats.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_area));
        Intent edit = shadowOf(stats).getNextStartedActivity();
        // Class name and ID extra are joined, so one assertion checks both the target screen and
        // the area passed to it.
        assertEquals(EditSkiAreaActivity.class.getName() + area.ID, edit.getComponent().getClassName() + edit.getStringExtra("ID"));
    }

    /** Renames (typed as text) and a base deletion (one base always stays) are stored by update; back asks first; an area no longer stored has nothing to rename. */
    @Test
    public void editAndUpdate() {
        SkiArea area = TestSupport.area("Alpha");
        // A second base lets one be deleted while another still remains.
        area.BaseLocations.add(new SkiLocation(46.2, -74.5, 300));
        TestSupport.store(context, area);
        Intent intent = act(openSkiAreas(), 0, R.id.action_edit_skiarea);
        EditSkiAreaActivity edit = Robolectric.buildActivity(EditSkiAreaActivity.class, intent).setup().get();

        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_rename_skiarea));
        rename("Alpha Peak");
        ListView lifts = (ListView) edit.findViewById(R.id.listSkiAreaLifts);
        // Lift and run rows are renamed by long press, and the runs list is shown only after
        // btnShowRuns.
        longPress(lifts, 1);
        rename("Gondola");
        edit.findViewById(R.id.btnShowRuns).performClick();
        ListView runs = (ListView) edit.findViewById(R.id.listSkiAreaRuns);
        longPress(runs, 1);
        rename("Black diamond");

        ListView bases = (ListView) edit.findViewById(R.id.listSkiAreaBases);
        longPress(bases, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        // With one base left, the long press opens no new dialog, so the latest dialog is still
        // the first confirmation.
        longPress(bases, 0);
        assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());

        // The renames and the deletion reach the store only on update, after which the editor
        // returns to the list.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_update_skiarea));
        assertEquals(SkiAreasActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        SkiArea stored = stored(context, d -> d.getSkiArea(area.ID));
        assertEquals("Alpha Peak", stored.Name);
        assertEquals("Gondola", stored.GetSkiLift(area.Lifts.get(1).ID).Name);
        assertEquals("Black diamond", stored.GetSkiRun(area.Runs.get(1).ID).Name);
        assertEquals(1, stored.BaseLocations.size());
        // The base kept is the added one at 46.2, so the one deleted at row 0 was TestSupport's
        // base at BASE_LAT.
        assertEquals(46.2, stored.BaseLocations.get(0).Latitude, 1e-9);

        // Back only opens a confirmation dialog; the screen finishes after that dialog's positive
        // button.
        edit.onBackPressed();
        assertFalse(edit.isFinishing());
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());

        Intent gone = new Intent(context, EditSkiAreaActivity.class).putExtra("ID", "no such area");
        EditSkiAreaActivity empty = Robolectric.buildActivity(EditSkiAreaActivity.class, gone).setup().get();
        // For an ID not in the store the editor still sets up, and rename reports the item as not
        // handled.
        assertFalse(empty.onOptionsItemSelected(new RoboMenuItem(R.id.action_rename_skiarea)));
    }

    static SkiAreasActivity openSkiAreas() {
        MainMenu menu = Robolectric.setupActivity(MainMenu.class);
        menu.findViewById(R.id.btnSkiAreas).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        SkiAreasActivity list = Robolectric.buildActivity(SkiAreasActivity.class, intent).setup().get();
        // Idling lets any posted loading fill the rows before callers use getChildAt.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** Selects the row, performs the toolbar action, returns the activity it started (or null). */
    static Intent act(SkiAreasActivity list, int row, int action) {
        ListView rows = (ListView) list.findViewById(R.id.listSkiAreas);
        // The row's position is passed as both the position and the id.
        rows.performItemClick(rows.getChildAt(row), row, row);
        Toolbar tb = (Toolbar) list.findViewById(R.id.skiarea_toolbar);
        // performIdentifierAction returns false when the menu has no item for the action, so a
        // missing action fails here.
        assertTrue(tb.getMenu().performIdentifierAction(action, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(list).getNextStartedActivity();
    }

    static File sharedFile(Intent chooser) {
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser holds the share intent under EXTRA_INTENT, and the path of its EXTRA_STREAM
        // URI is used as a file path.
        return new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    /**
     * The data source is opened and closed around a single query, so the query must not keep it
     * after it returns.
     */
    static <T> T stored(Context context, Function<SkiJourneyDataSource, T> query) {
        SkiJourneyDataSource dataSource = new SkiJourneyDataSource(context);
        dataSource.open();
        T result = query.apply(dataSource);
        dataSource.close();
        return result;
    }

    private static void rename(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is a group whose first child is the name field.
        EditText field = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        // Masking with TYPE_MASK_CLASS keeps only the input class, so extra flags don't affect the
        // check.
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
        field.setText(name);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the click's posted callbacks before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void longPress(ListView list, int position) {
        // The listener is called directly with the position passed as both the position and the
        // id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
    }

    private static String firstId(ListView runs) {
        // The adapter holds SkiSegment items, and the id of the first shows which run sorted to
        // the top.
        return ((SkiSegment) runs.getAdapter().getItem(0)).id;
    }

    private static String text(ViewGroup row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
