/*
 * Robolectric tests that drive the journey editor through its menu, buttons, dialogs and range
 * bar, then check what the database holds. open() stores the area and journey, sets up the main
 * menu, builds the editor from an intent and waits until the range bar is laid out. save() picks
 * the save item, checks that the summary screen was started and reads the journey back by the
 * intent's ID. confirm() and answer() press the latest alert's OK button and then drain the main
 * looper, so work posted by the dialog finishes before the next assertion. Two tests start a local
 * HTTP server on stubs/data and stop it in a finally block.
 */
package com.torlafen.skijourney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torlafen.skijourney.localserver.LocalServer;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JourneyDetailsTest {

    /**
     * A fixed millisecond start time, so the made-up fixes get the same timestamps on every run.
     */
    private static final long START = 1768050000000L;

    /** Dragged boundaries move both neighbours, each keeping a point; they, a new lift and the title are saved; back asks first. */
    @Test
    public void editsAndSavesSegments() {
        SkiArea area = TestSupport.area("Mont Test");
        // Segment numbers in the intent are zero-based: 1 opens the lift, which the cursor shows
        // as "Segment 2 of 3".
        JourneyDetailsActivity activity = open(area, runLiftRun(area), 1);
        TextView cursor = (TextView) activity.findViewById(R.id.txtCursor);
        assertEquals("Segment 2 of 3", cursor.getText().toString());
        assertEquals(area.Lifts.get(1).ID, ((SkiLift) ((Spinner) activity.findViewById(R.id.spinnerLift)).getSelectedItem()).ID);

        // The bar spans the three segments (0..120, the lift about 40..80): its start goes to 1/5, its end to 4/5.
        drag(activity, 1 / 3f, 1 / 5f);
        // The second drag starts on the lift's end thumb at 2/3 of the width.
        drag(activity, 2 / 3f, 4 / 5f);
        // Adding a lift asks for its name in a dialog; answer() fills it in, and the current
        // segment is then tied to the new lift (checked after saving).
        activity.findViewById(R.id.btnAddLift).performClick();
        answer("Gondola");
        // The title is edited through the same kind of text dialog and is stored as Titre.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_description));
        answer("Good morning");
        // On the last segment Next is disabled, so the cursor cannot run past the end.
        activity.findViewById(R.id.btnNext).performClick();
        assertEquals("Segment 3 of 3", cursor.getText().toString());
        assertFalse(activity.findViewById(R.id.btnNext).isEnabled());

        // save() reads from the database, so the assertions below check what was stored, not the
        // editor's objects.
        Journey saved = save(activity);
        SkiSegment lift = saved.Segments.get(1);
        int from = lift.StartPtIndex, to = lift.EndPtIndex;
        // Worked numbers: on 0..120 points, 1/5 is about point 24 and 4/5 about point 96; the
        // margins allow for where the thumbs land in pixels.
        assertTrue(from > 15 && from < 30 && to > 90 && to < 105);
        // Neighbours share boundary points, so no point falls between two segments after a drag.
        assertEquals(from, saved.Segments.get(0).EndPtIndex);
        assertEquals(to, saved.Segments.get(2).StartPtIndex);
        // Boundary altitudes and the lift's duration are taken again from the track points at the
        // new indices.
        assertEquals(saved.Tracks.get(from).Altitude, saved.Segments.get(0).EndAltitude, 0.001);
        assertEquals(saved.Tracks.get(to).Altitude, saved.Segments.get(2).StartAltitude, 0.001);
        assertEquals(saved.Tracks.get(to).Time - saved.Tracks.get(from).Time, lift.Duration);
        assertEquals("Good morning", saved.Titre);
        // The new lift is expected at index 2 of the area's lifts, after the fixture's own.
        SkiLift gondola = saved.CurrentSkiArea.Lifts.get(2);
        assertEquals("Gondola", gondola.Name);
        assertEquals(gondola.ID, lift.RunOrLiftId);
        // The last segment's start dragged to the bar's start leaves the lift one step; then onto its end, nothing moves.
        drag(activity, 0.8f, 0);
        drag(activity, 0, 1);
        saved = save(activity);
        // Worked: with the lift starting at from, it keeps exactly one step and ends at from + 1,
        // which is also where the last run starts.
        assertEquals(from + 1, saved.Segments.get(1).EndPtIndex);
        assertEquals(from + 1, saved.Segments.get(2).StartPtIndex);
        // The second drag, onto the bar's end, moves nothing, so the last run still has points.
        assertTrue(saved.Segments.get(2).EndPtIndex > from + 1);

        // The settings item starts SettingsActivity, which the shadow records as the next started
        // activity.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Back does not finish at once; it asks first, and only OK in confirm() makes the activity
        // finish.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        confirm();
        assertTrue(activity.isFinishing());
    }

    /** Restore fills each gap between segments once; deleting a middle one merges its neighbours. */
    @Test
    public void restoresAndDeletesSegments() {
        SkiArea area = TestSupport.area("Mont Test");
        // runLiftRun gives three segments: run, lift, run.
        Journey journey = runLiftRun(area);
        SkiSegment lift = journey.Segments.get(1);
        int liftStart = lift.StartPtIndex, liftEnd = lift.EndPtIndex;
        // Pulling the lift in by 3 points at each end leaves two gaps that no segment covers.
        lift.StartPtIndex += 3;
        lift.EndPtIndex -= 3;
        // Stats for segment 1 are recomputed after its indices were changed by hand.
        journey.updateSegmentStats(1);
        // A segment number past the end shows the first segment, and the screen stays on it.
        JourneyDetailsActivity activity = open(area, journey, 3);
        TextView cursor = (TextView) activity.findViewById(R.id.txtCursor);
        assertEquals("Segment 1 of 3", cursor.getText().toString());

        // Restore fills the two gaps: 3 segments plus 2 gaps gives the 5 shown after OK.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_restore_segments));
        confirm();
        assertEquals("Segment 1 of 5", cursor.getText().toString());
        List<SkiSegment> restored = save(activity).Segments;
        assertEquals(5, restored.size());
        // Four checks for five segments: every end index equals the next start, so the restored
        // list has no hole.
        for (int i = 0; i < 4; i++) {
            assertEquals(restored.get(i).EndPtIndex, restored.get(i + 1).StartPtIndex);
        }
        SkiSegment gap = restored.get(1);
        // The gap before the lift starts at the lift's original start and is stored as a lift
        // (Direction 1) with the area's second lift.
        assertEquals(1, gap.Direction);
        assertEquals(liftStart, gap.StartPtIndex);
        assertEquals(area.Lifts.get(1).ID, gap.RunOrLiftId);
        // The gap after the lift ends where the lift ended before it was shortened.
        assertEquals(liftEnd, restored.get(3).EndPtIndex);

        // The shortened lift goes and the two gaps around it merge; then the lift goes and the runs merge.
        activity.findViewById(R.id.btnNext).performClick();
        // Two Next clicks move from index 0 to index 2, the shortened lift.
        activity.findViewById(R.id.btnNext).performClick();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_segment));
        confirm();
        // Worked: deleting the lift merges the gaps on each side, so 5 segments become 3; Previous
        // then lands on the merged gap at index 1.
        activity.findViewById(R.id.btnPrevious).performClick();
        assertEquals("Segment 2 of 3", cursor.getText().toString());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_segment));
        confirm();
        // Deleting the merged gap joins the two runs: 3 segments become 1.
        assertEquals("Segment 1 of 1", cursor.getText().toString());
        Journey merged = save(activity);
        assertEquals(1, merged.Segments.size());
        // The single run left is a run (Direction 0) covering the whole track, from point 0 to the
        // last.
        assertEquals(0, merged.Segments.get(0).Direction);
        assertEquals(0, merged.Segments.get(0).StartPtIndex);
        assertEquals(journey.Tracks.size() - 1, merged.Segments.get(0).EndPtIndex);
    }

    /** Another stored area picked from the list replaces the journey's; segments re-matched. */
    @Test
    public void changesSkiArea() {
        SkiArea area = TestSupport.area("Mont Test");
        SkiArea other = TestSupport.area("Val Autre");
        // Storing a second area gives the picker two entries.
        TestSupport.store(RuntimeEnvironment.getApplication(), other);
        JourneyDetailsActivity activity = open(area, TestSupport.journey(area, START), 0);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_change_ski_area));
        // Index 1 picks "Val Autre"; the names check that both stored areas are listed in this
        // order.
        pickArea(activity, 1, "Mont Test", "Val Autre");
        Journey saved = save(activity);
        assertEquals(other.ID, saved.SkiAreaID);
        // Runs and lifts are matched again against the new area's runs and lifts.
        assertEquals(other.Runs.get(1).ID, saved.Segments.get(0).RunOrLiftId);
        assertEquals(other.Lifts.get(1).ID, saved.Segments.get(1).RunOrLiftId);
    }

    /** Out of reach, the lookup says it failed; then the areas near the first point are offered (a far one is not); the one picked replaces the area. */
    @Test
    public void picksOnlineSkiArea() throws Exception {
        SkiArea area = TestSupport.area("Mont Test");
        JourneyDetailsActivity activity = open(area, TestSupport.journey(area, START), 0);
        // No server is listening yet, so the lookup fails and an error alert is shown.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_check_online_ski_area));
        String failed = activity.getString(R.string.error_getting_online_areas);
        TestSupport.waitFor(() -> failed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // No progress dialog may stay showing after the failure.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        // LocalServer serves the files in stubs/data on the fixed port.
        HttpServer server = LocalServer.start(LocalServer.PORT, new File("stubs/data"));
        try {
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_check_online_ski_area));
            // Index 0 picks "Mont Exemple"; "Pic du Test" is listed too, while the far area in the
            // stub data is not.
            pickArea(activity, 0, "Mont Exemple", "Pic du Test");
            Journey saved = save(activity);
            // The expected IDs come from the stub files.
            assertEquals("a1f0c2d4-0001-4c5e-9a10-000000000001", saved.SkiAreaID);
            assertEquals("a1f0c2d4-0001-4c5e-9a10-0000000000b1", saved.Segments.get(0).RunOrLiftId);
            assertEquals("a1f0c2d4-0001-4c5e-9a10-0000000000a1", saved.Segments.get(1).RunOrLiftId);
        } finally {
            server.stop(0);
        }
    }

    /** Altitudes come from the elevation service's grid, using one request; with none left none is made. */
    @Test
    public void correctsAltitudesWithinQuota() throws Exception {
        SkiArea area = TestSupport.area("Mont Test");
        Journey journey = TestSupport.journey(area, START);
        HttpServer server = LocalServer.start(LocalServer.PORT, new File("stubs/data"));
        try {
            JourneyDetailsActivity activity = open(area, journey, 0);
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_correct_altitudes));
            // The toast is posted from background work, so the test waits for it; it reports the
            // quota left after the correction.
            TestSupport.waitFor(() -> "Altitudes corrected, 4 requests left".equals(ShadowToast.getTextOfLatestToast()));
            Journey saved = save(activity);
            // Every point takes the heights of stubs/data/elevation-grid.txt, here at 46.109,-74.601 and 46.109,-74.6.
            assertEquals(journey.Tracks.size(), saved.Tracks.size());
            assertEquals(530, saved.Tracks.get(0).Altitude, 0);
            assertEquals(531, saved.Tracks.get(saved.Tracks.size() - 1).Altitude, 0);

            // The quota lives in default shared preferences under this key; setting it to 0 leaves
            // no request.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("altitudes_resquest_left", 0).commit();
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_correct_altitudes));
            // With no quota the toast appears at once, before the looper is idled.
            assertEquals(activity.getString(R.string.no_alt_requests_left), ShadowToast.getTextOfLatestToast());
            shadowOf(Looper.getMainLooper()).idle();
            // The stored value is still 0 after idling, so no request was counted; the default 5
            // would only be returned if the key were missing.
            assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("altitudes_resquest_left", 5));
        } finally {
            server.stop(0);
        }
    }

    /** Slopes are recomputed over the whole track, so the run (recorded before any slope) gets its grade. */
    @Test
    public void computesSlopes() {
        SkiArea area = TestSupport.area("Mont Test");
        Journey journey = TestSupport.journey(area, START);
        // The fixture journey has no grade before slopes are computed.
        assertEquals(0, journey.Segments.get(0).MaxGrade, 0);
        JourneyDetailsActivity activity = open(area, journey, 0);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_compute_slope));
        double grade = save(activity).Segments.get(0).MaxGrade;
        assertTrue(grade > 0.2);
        // Grade is rise over distance, shown as degrees with one decimal: worked, atan(0.2) =
        // 0.197 rad = 11.3°.
        assertEquals(String.format("%.1f\u00b0", Math.toDegrees(Math.atan(grade))),
                ((TextView) activity.findViewById(R.id.txtSegMaxSlope)).getText().toString());
    }

    /** Stores the journey, starts the app, then opens the editor with the intent the summary sends, once loaded. */
    private static JourneyDetailsActivity open(SkiArea area, Journey journey, int segmentNb) {
        // The journey must be stored before the editor starts, as the editor loads it by ID.
        TestSupport.store(RuntimeEnvironment.getApplication(), area, journey);
        Robolectric.setupActivity(MainMenu.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JourneyDetailsActivity.class)
                .putExtra("ID", journey.ID).putExtra("SegmentNb", segmentNb);
        JourneyDetailsActivity activity = Robolectric.buildActivity(JourneyDetailsActivity.class, intent).setup().get();
        ViewGroup slider = (ViewGroup) activity.findViewById(R.id.layoutSummaryRangeSlider);
        // drag() places touches from the bar's width; at width 0 every touch would land at x = 0.
        TestSupport.waitFor(() -> slider.getChildCount() > 0 && slider.getChildAt(0).getWidth() > 0);
        return activity;
    }

    /** Saves from the menu: the journey's summary opens; returns the journey as stored. */
    private static Journey save(JourneyDetailsActivity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_update_details));
        // getNextStartedActivity removes the intent from the queue, so each save sees only its own
        // summary intent.
        Intent summary = shadowOf(activity).getNextStartedActivity();
        assertEquals(JourneySummaryActivity.class.getName(), summary.getComponent().getClassName());
        SkiJourneyDataSource dataSource = new SkiJourneyDataSource(activity);
        dataSource.open();
        Journey journey = dataSource.getJourney(summary.getStringExtra("ID"));
        dataSource.close();
        return journey;
    }

    /** Checks the picker's names, picks one, and waits for the screen to show the new area. */
    private static void pickArea(JourneyDetailsActivity activity, int index, String... names) {
        // The picker may be shown only after loading, so the test waits for it.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog picker = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(names.length, picker.getListView().getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], picker.getListView().getAdapter().getItem(i).toString());
        }
        // The old run spinner adapter is kept; a new adapter is the sign that the new area is on
        // screen.
        Object oldAdapter = ((Spinner) activity.findViewById(R.id.spinnerRun)).getAdapter();
        // The click selects the item, and OK applies it.
        picker.getListView().performItemClick(null, index, index);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> ((Spinner) activity.findViewById(R.id.spinnerRun)).getAdapter() != oldAdapter);
    }

    private static void confirm() {
        // Presses OK on the latest alert; idling the main looper lets the work posted by the click
        // run before the caller checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text into the latest dialog's field and presses OK. */
    private static void answer(String text) {
        ((EditText) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0)).setText(text);
        // The field is taken to be the first child of the dialog's custom view.
        confirm();
    }

    /** Drags a thumb of the range bar by touch, from and to fractions of its width. */
    private static void drag(JourneyDetailsActivity activity, float from, float to) {
        View bar = ((ViewGroup) activity.findViewById(R.id.layoutSummaryRangeSlider)).getChildAt(0);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // DOWN is placed at the from fraction, MOVE and UP at the to fraction; worked, on a
            // 600 px bar, from 1/3 and to 1/5 give x = 200 then x = 120.
            MotionEvent event = MotionEvent.obtain(0, 0, action, bar.getWidth() * (action == MotionEvent.ACTION_DOWN ? from : to), 1, 0);
            bar.dispatchTouchEvent(event);
            // Each event is recycled after it has been dispatched.
            event.recycle();
        }
        // Runs whatever the bar posted to the main thread while handling the touches.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The made-up morning, then a second run down from the summit. */
    private static Journey runLiftRun(SkiArea area) {
        Journey journey = new Journey();
        journey.setPrefs(40, 200, 0.95, 40, 5);
        journey.CurrentSkiArea = area;
        // runThenLift returns the first run and the lift; the loop adds the second run after them.
        List<Location> fixes = TestSupport.runThenLift(START);
        // Worked: 40 fixes 10 s apart, latitude falling from BASE_LAT + RISE·39/40 to BASE_LAT and
        // altitude from 692.5 m to 400 m, slightly west of BASE_LON.
        for (int i = 1; i <= 40; i++) {
            fixes.add(TestSupport.fix(START + (80 + i) * 10000L, TestSupport.BASE_LAT + TestSupport.RISE * (40 - i) / 40,
                    TestSupport.BASE_LON - 0.0010, 700 - 300.0 * i / 40, 12));
        }
        for (Location fix : fixes) {
            journey.addLocation(fix);
        }
        // The journey is stopped only after every fix has been added.
        journey.stopJourney();
        return journey;
    }
}
