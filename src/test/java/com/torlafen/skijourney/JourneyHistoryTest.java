/*
 * Robolectric tests of the journey history list, same-day merging and the summary screen.
 * openHistory() reaches the history through the main menu's History button and builds it from the
 * started intent; openSummary() builds the summary from a given intent. Both wait for their list
 * adapter to be set, since loading runs in the background. Stored data is checked directly through
 * the data source from open(), and each caller closes it. draw() lays the graph out at 600×300 and
 * counts drawLine calls and drawn texts through a Canvas subclass; clickOk() presses OK and drains
 * the main looper.
 */
package com.torlafen.skijourney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JourneyHistoryTest {

    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final long START = 1768050000000L;

    /**
     * The application context shared by storage, preferences and data source calls.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Stored journeys are listed newest first with date and area; a tap opens the summary; long press, OK deletes. */
    @Test
    public void historyListsNewestFirstOpensAndDeletes() {
        SkiArea area = TestSupport.area("Mont Test");
        // The older journey starts two days before the newer one, so the newer one is listed
        // first.
        Journey older = titled(TestSupport.journey(area, START - 2 * DAY), "Older day");
        Journey newer = titled(TestSupport.journey(area, START), "Newer day");
        TestSupport.store(context, area, older, newer);

        JourneyHistoryActivity history = openHistory();
        ListView list = (ListView) history.findViewById(R.id.listJourneyHistory);
        assertEquals(2, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Newer day", text(row, R.id.txtJourneyName));
        // The date cell is the readable date, a space, then the start time as HH:mm.
        assertEquals(newer.getReadableDate() + " " + SkiHelpers.GetReadableTime(START, "HH:mm"), text(row, R.id.txtJourneyDate));
        assertEquals("Mont Test", text(row, R.id.txtJourneyArea));
        assertEquals("Older day", text(list.getAdapter().getView(1, null, list), R.id.txtJourneyName));

        // A tap opens the summary with the tapped journey's ID.
        list.performItemClick(row, 0, 0);
        Intent summary = shadowOf(history).getNextStartedActivity();
        assertEquals(JourneySummaryActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals(newer.ID, summary.getStringExtra("ID"));

        // The row view passed is the newer one, but position 1 is the older journey; the older one
        // is deleted, so deletion goes by position, not by view.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 1);
        clickOk();
        assertEquals(1, list.getCount());
        assertEquals(newer.ID, ((Journey) list.getItemAtPosition(0)).ID);
        SkiJourneyDataSource dataSource = open();
        assertNull(dataSource.getJourney(older.ID));
        // Only the newer journey's run is left among the area's segments.
        assertEquals(1, dataSource.getTotalRuns(area.ID));
        dataSource.close();
    }

    /** Two journeys of one day merge into the earlier one; then nothing is left to merge. */
    @Test
    public void mergesSameDayJourneys() {
        SkiArea area = TestSupport.area("Mont Test");
        Journey morning = titled(TestSupport.journey(area, START), "Morning");
        // The afternoon journey starts 3 hours after the morning one, so both fall on one day; the
        // third is 3 days earlier.
        Journey afternoon = titled(TestSupport.journey(area, START + 3 * 60 * 60 * 1000L), "Afternoon");
        Journey otherDay = titled(TestSupport.journey(area, START - 3 * DAY), "Other day");
        TestSupport.store(context, area, morning, afternoon, otherDay);

        JourneyHistoryActivity history = openHistory();
        history.onOptionsItemSelected(new RoboMenuItem(R.id.action_merge_journeys));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message names the later journey first.
        assertEquals("Would you like to merge Afternoon and Morning?", shadowOf(dialog).getMessage().toString());
        clickOk();

        ListView list = (ListView) history.findViewById(R.id.listJourneyHistory);
        // Three journeys become two after the merge.
        assertEquals(2, list.getCount());
        SkiJourneyDataSource dataSource = open();
        assertNull(dataSource.getJourney(afternoon.ID));
        Journey merged = dataSource.getJourney(morning.ID);
        dataSource.close();
        // Worked: the afternoon's points go after the morning's, so each of its indices is shifted
        // by the morning's point count.
        int offset = morning.Tracks.size();
        assertEquals(offset + afternoon.Tracks.size(), merged.Tracks.size());
        assertEquals(afternoon.Tracks.get(0).Time, merged.Tracks.get(offset).Time);
        List<String> expected = new ArrayList<>();
        for (SkiSegment s : morning.Segments) expected.add(s.StartPtIndex + "-" + s.EndPtIndex);
        for (SkiSegment s : afternoon.Segments) expected.add((s.StartPtIndex + offset) + "-" + (s.EndPtIndex + offset));
        List<String> actual = new ArrayList<>();
        for (SkiSegment s : merged.Segments) actual.add(s.StartPtIndex + "-" + s.EndPtIndex);
        // Both lists are sorted, since the order of the merged segments is not checked.
        actual.sort(null);
        expected.sort(null);
        assertEquals(expected, actual);

        history.onOptionsItemSelected(new RoboMenuItem(R.id.action_merge_journeys));
        // After one merge only journeys of different days remain.
        assertEquals("No journeys of the same day to merge", ShadowToast.getTextOfLatestToast());
    }

    /** The summary shows the journey's figures, both graphs and its segments; a tap opens the editor on one. */
    @Test
    public void summaryShowsFiguresGraphAndSegments() {
        SkiArea area = TestSupport.area("Mont Test");
        Journey journey = TestSupport.journey(area, START);
        TestSupport.store(context, area, journey);

        JourneyHistoryActivity history = openHistory();
        ListView journeys = (ListView) history.findViewById(R.id.listJourneyHistory);
        // The click passes a null view; the journey is found by position 0.
        journeys.performItemClick(null, 0, 0);
        Intent intent = shadowOf(history).getNextStartedActivity();
        JourneySummaryActivity summary = openSummary(intent);

        assertEquals("Mont Test", text(summary, R.id.txtSummaryTitle));
        assertEquals("Ski area: Mont Test", text(summary, R.id.txtSummarySkiArea));
        assertEquals(journey.getReadableDate() + " at " + journey.getReadableStartTime(), text(summary, R.id.txtSummaryDate));
        assertEquals("Duration: " + journey.getReadableDuration(), text(summary, R.id.txtSummaryDuration));
        // The fixture holds one run and one lift.
        assertEquals("1 runs, 1 lifts", text(summary, R.id.txtSummaryRunsLifts));
        // 43.2 km/h is 12 m/s times 3.6.
        assertEquals("Max speed: 43.2 km/h", text(summary, R.id.txtSummaryMaxSpeed));
        assertEquals(String.format("Min altitude: %.0f m", journey.MinAltitude), text(summary, R.id.txtSummaryMinAltitude));
        assertEquals(String.format("Total vertical: %.0f m", journey.getTotalVertical()), text(summary, R.id.txtSummaryTotalVertical));
        // Grade becomes degrees through atan, as in the editor.
        assertEquals(String.format("Max grade: %.1f°", Math.toDegrees(Math.atan(journey.getMaxGrade()))), text(summary, R.id.txtSummaryMaxGrade));

        SkiGraphView graph = (SkiGraphView) summary.findViewById(R.id.summaryGraph);
        List<String> legend = new ArrayList<>();
        // The first draw shows the altitude graph; a click switches it to speed.
        int lines = draw(graph, legend);
        assertTrue(legend.contains("altitude (m)"));
        // The count covers every drawLine call on the canvas, including axes.
        assertTrue(lines > 40);
        graph.performClick();
        assertTrue(draw(graph, legend) > 40);
        assertTrue(legend.contains("speed (km/h)"));

        ListView list = (ListView) summary.findViewById(R.id.listSummarySegments);
        assertEquals(2, list.getCount());
        View run = list.getAdapter().getView(0, null, list);
        // The segment number is shown with a trailing space.
        assertEquals("1 ", text(run, R.id.txtSegDetailsNumber));
        assertEquals("Big descent", text(run, R.id.txtSegDetailsName));
        assertEquals("Summit chair", text(list.getAdapter().getView(1, null, list), R.id.txtSegDetailsName));

        // Position 1 is sent as SegmentNb 1, which the editor shows as "Segment 2 of 2".
        list.performItemClick(null, 1, 1);
        Intent details = shadowOf(summary).getNextStartedActivity();
        assertEquals(journey.ID, details.getStringExtra("ID"));
        assertEquals(1, details.getIntExtra("SegmentNb", -1));
        JourneyDetailsActivity editor = Robolectric.buildActivity(JourneyDetailsActivity.class, details).setup().get();
        // The editor loads the journey in the background, so the cursor text is empty until it has
        // loaded.
        TestSupport.waitFor(() -> text(editor, R.id.txtCursor).length() > 0);
        assertEquals("Segment 2 of 2", text(editor, R.id.txtCursor));

        // Imperial units: feet and mph.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_unit_system", "2").commit();
        JourneySummaryActivity imperial = openSummary(intent);
        assertEquals("Max speed: 27.0 mph", text(imperial, R.id.txtSummaryMaxSpeed));
        // Metres are turned into feet with 3.28084 feet per metre.
        assertEquals(String.format("Max altitude: %.0f ft", journey.MaxAltitude * 3.28084), text(imperial, R.id.txtSummaryMaxAltitude));
    }

    private JourneyHistoryActivity openHistory() {
        MainMenu menu = Robolectric.setupActivity(MainMenu.class);
        menu.findViewById(R.id.btnHistory).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        JourneyHistoryActivity history = Robolectric.buildActivity(JourneyHistoryActivity.class, intent).setup().get();
        ListView list = (ListView) history.findViewById(R.id.listJourneyHistory);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        return history;
    }

    private JourneySummaryActivity openSummary(Intent intent) {
        JourneySummaryActivity summary = Robolectric.buildActivity(JourneySummaryActivity.class, intent).setup().get();
        ListView list = (ListView) summary.findViewById(R.id.listSummarySegments);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        return summary;
    }

    /** Lays the graph out and draws it, collecting the texts drawn; returns the number of lines drawn. */
    private static int draw(SkiGraphView graph, List<String> texts) {
        // Exact specs force a 600×300 size so the graph has room to draw.
        graph.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        graph.layout(0, 0, 600, 300);
        // A one-item array lets the anonymous canvas increment the count.
        int[] lines = {0};
        // Only drawLine and drawText are counted; other drawing calls go through unseen.
        graph.draw(new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
                lines[0]++;
                super.drawLine(x1, y1, x2, y2, paint);
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        return lines[0];
    }

    private static void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SkiJourneyDataSource open() {
        SkiJourneyDataSource dataSource = new SkiJourneyDataSource(context);
        dataSource.open();
        return dataSource;
    }

    /**
     * Sets the title on the same journey and returns it, so it can wrap the factory call.
     */
    private static Journey titled(Journey journey, String title) {
        journey.Titre = title;
        return journey;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The same lookup for an activity, which is not a View.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
