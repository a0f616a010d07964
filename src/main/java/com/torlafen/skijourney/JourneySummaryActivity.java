/*
 * Reads the journey named by the "ID" extra on a background thread, with a data source opened and
 * closed there, while an indeterminate progress dialog covers the screen. Back on the UI thread it
 * either shows an alert, when the journey can't be read, or fills every view through UpdateUI. The
 * unit preference is read once before loading and decides how each length and speed is shown.
 * Tapping the graph switches it between altitude and speed.
 */
package com.torlafen.skijourney;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Shows a stored journey: its figures, an altitude or speed graph and its segments. Tapping a
 * segment opens it in JourneyDetailsActivity, whose save comes back here.
 */
public class JourneySummaryActivity extends ActionBarActivity {

    /**
     * Written by the loading thread and read only after runOnUiThread hands control back. It stays
     * null when getJourney finds nothing, and then UpdateUI is never called.
     */
    private Journey journey;
    /**
     * Set once in onCreate before the thread starts. It is also passed to the graph and the
     * segment adapter, so every figure on the screen uses the same units.
     */
    private Boolean isMetric = true;
    private SkiGraphView Graph;
    /**
     * The mode the graph opens in. The graph's click listener flips it each time the graph is
     * tapped.
     */
    private SkiGraphView.MODE graphMode = SkiGraphView.MODE.ALTITUDE;
    private ListView ListSegments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journey_summary);

        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        application.getTracker(MyApplication.TrackerName.APP_TRACKER).enableAdvertisingIdCollection(true);

        Graph = (SkiGraphView) findViewById(R.id.summaryGraph);
        ListSegments = (ListView) findViewById(R.id.listSummarySegments);

        // Only the value "2" switches to imperial.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("pref_unit_system", "1").equals("2"))
            isMetric = false;

        // Final so the loading thread can capture it.
        final String journeyId = getIntent().getStringExtra("ID");

        final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.processing_data), getString(R.string.please_wait), true);
        new Thread(new Runnable() {
            public void run() {
                // A data source of its own, opened and closed within this thread, so none stays
                // open once loading ends.
                SkiJourneyDataSource dataSource = new SkiJourneyDataSource(JourneySummaryActivity.this);
                dataSource.open();
                journey = dataSource.getJourney(journeyId);
                dataSource.close();

                // This is needed because we can't modify views outside of UI thread
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Dismissed before either branch, so the dialog never outlives the load.
                        progress.dismiss();
                        // On a null journey only the alert is shown, and the views keep their
                        // layout defaults.
                        if (journey == null) {
                            SkiHelpers.ShowAlert(JourneySummaryActivity.this, getString(R.string.summary_journey_unreadable));
                        } else {
                            UpdateUI();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Must run on the UI thread, and only once journey is non-null. Every getter and field it
     * reads comes from that one loaded journey.
     */
    private void UpdateUI() {
        setTitle(journey.Titre);

        ((TextView) findViewById(R.id.txtSummaryTitle)).setText(journey.Titre);
        ((TextView) findViewById(R.id.txtSummarySkiArea)).setText(String.format(getString(R.string.summary_ski_area), journey.getSkiAreaName()));
        ((TextView) findViewById(R.id.txtSummaryDate)).setText(String.format(getString(R.string.summary_date), journey.getReadableDate(), journey.getReadableStartTime()));
        ((TextView) findViewById(R.id.txtSummaryDuration)).setText(String.format(getString(R.string.summary_duration), journey.getReadableDuration()));
        ((TextView) findViewById(R.id.txtSummaryRunsLifts)).setText(String.format(getString(R.string.summary_runs_lifts), journey.getNumberOfRuns(), journey.getNumberOfLifts()));
        ((TextView) findViewById(R.id.txtSummarySkiDistance)).setText(String.format(getString(R.string.summary_ski_distance), length(journey.getSkiDistance())));
        ((TextView) findViewById(R.id.txtSummaryDownhillVertical)).setText(String.format(getString(R.string.summary_downhill_vertical), length(journey.DownhillDistance)));
        ((TextView) findViewById(R.id.txtSummaryTotalVertical)).setText(String.format(getString(R.string.summary_total_vertical), length(journey.getTotalVertical())));
        ((TextView) findViewById(R.id.txtSummaryMinAltitude)).setText(String.format(getString(R.string.summary_min_altitude), length(journey.MinAltitude)));
        ((TextView) findViewById(R.id.txtSummaryMaxAltitude)).setText(String.format(getString(R.string.summary_max_altitude), length(journey.MaxAltitude)));

        // MaxSpeed is in m/s: km/h (x3.6) or mph (x2.25), as on the other screens.
        String maxSpeed;
        // For example, a MaxSpeed of 10 m/s gives "36.0 km/h", or "22.5 mph" in imperial.
        if (isMetric) maxSpeed = String.format("%.1f km/h", journey.MaxSpeed * 3.6);
        else maxSpeed = String.format("%.1f mph", journey.MaxSpeed * 2.25);
        ((TextView) findViewById(R.id.txtSummaryMaxSpeed)).setText(String.format(getString(R.string.summary_max_speed), maxSpeed));

        // The steepest run's grade, a rise-over-run ratio, in degrees as in the segment list.
        double degreeSlope = Math.atan(journey.getMaxGrade()) * 180 / Math.PI;
        ((TextView) findViewById(R.id.txtSummaryMaxGrade)).setText(String.format(getString(R.string.summary_max_grade), String.format("%.1f°", degreeSlope)));

        // Starts with the current graphMode, so the graph opens in altitude mode.
        Graph.initSkiData(graphMode, journey, isMetric);
        Graph.updateGraph();
        Graph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There are only two modes, so each tap swaps them. setMode is followed by
                // updateGraph to redraw.
                if (graphMode == SkiGraphView.MODE.ALTITUDE) graphMode = SkiGraphView.MODE.SPEED;
                else graphMode = SkiGraphView.MODE.ALTITUDE;
                Graph.setMode(graphMode);
                Graph.updateGraph();
            }
        });

        // Rows follow the order of journey.Segments, so a row's position is also that segment's
        // index.
        ListSegments.setAdapter(new SegmentDetailsListAdapter(this, journey.Segments, journey.CurrentSkiArea, isMetric));
        ListSegments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(JourneySummaryActivity.this, JourneyDetailsActivity.class);
                intent.putExtra("ID", journey.ID);
                // The list position doubles as the segment's index in the journey.
                intent.putExtra("SegmentNb", position);
                startActivity(intent);
            }
        });
    }

    /**
     * Metres shown as metres, or as feet (x3.28084) in imperial.
     */
    private String length(double metres) {
        // For example, 1500 m shows as "1500 m", or as "4921 ft" in imperial (1500 × 3.28084 =
        // 4921.26, with no decimals kept).
        if (isMetric) return String.format("%.0f m", metres);
        else return String.format("%.0f ft", metres * 3.28084);
    }
}
