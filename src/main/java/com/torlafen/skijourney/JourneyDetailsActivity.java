/*
 * Shows a recorded ski journey one segment at a time and lets the user edit it before saving.
 * onCreate loads the journey on a worker thread and posts UpdateUI to the UI thread. UpdateUI
 * binds the lift and run spinners to the current ski area and shows the segment index given by the
 * intent. updateDetails refreshes the range bar, stats, spinner choice and map for one segment,
 * and every edit path (range drag, delete, restore, slope or altitude recompute, area change) ends
 * by calling it again, either directly or through UpdateUI. The fields journey, segment and
 * currentSegNb are shared by all these paths and by the background threads. Segment deletes go to
 * the database at once, while all other edits stay in memory until saveJourney writes the area and
 * the journey.
 */
package com.torlafen.skijourney;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the map callback so the segment can be drawn once the map exists, and the picker
 * listener so a chosen index into areas replaces the journey's ski area.
 */
public class JourneyDetailsActivity extends AppCompatActivity implements OnMapReadyCallback, SkiAreaPickerDlg.SkiAreaPickerListener {

    private TextView TxtCursor;
    private MapFragment SegmentMap;
    private EditText EditJourneyTitle;
    private TextView TxtJourneyDate;
    private Button BtnNext;
    private Button BtnPrev;
    private TextView TxtDirection;
    private LinearLayout LayoutLiftSpinner;
    private LinearLayout LayoutRunSpinner;
    private Spinner SpinnerLift;
    private Spinner SpinnerRun;

    private static final String TAG = "ViewSegmentDetailsAct";
    /**
     * Set by the loader thread in onCreate and replaced wholesale by CorrectAltitudes; UI code
     * reads it only after the loader has posted UpdateUI.
     */
    private Journey journey;
    /**
     * Opened by the loader thread and kept open for segment deletes and saving until onDestroy
     * closes it.
     */
    private SkiJourneyDataSource dataSource;
    /**
     * The segment that updateDetails last showed; the spinner listeners, the range bar, createLift
     * and createRun all read or write it.
     */
    private SkiSegment segment;
    private LiftAdapter liftAdapter;
    private RunAdapter runAdapter;
    private TextView TxtSegLenght;
    private TextView TxtSegAltMin;
    private TextView TxtSegAltDelta;
    private TextView TxtSegMaxSpeed;
    private TextView TxtSegMaxSlope;
    private TextView TxtSegmentNumber;
    private TextView TxtSegDuration;
    private TextView TxtSegTime;
    /**
     * Zero-based index of the shown segment, seeded from the SegmentNb extra; updateDetails sets
     * it back to 0 when it is past the end of the list.
     */
    private int currentSegNb;
    /**
     * False only when the pref_unit_system preference is "2"; it picks metre or foot labels and
     * conversions in updateDetails.
     */
    private Boolean isMetric = true;
    /**
     * The polyline currently on the map; it is removed before a new one is added, so only one
     * segment's line is shown.
     */
    private Polyline poly;
    /**
     * Set by onMapReady; UpdateMap draws nothing until then, so an early updateDetails leaves the
     * map empty until onMapReady redraws the current segment.
     */
    private boolean isMapReady = false;
    GoogleMap segMap;
    private Marker startMarker;
    private Marker endMarker;
    /**
     * Ski areas behind the picker entries; picker index i maps to areas.get(i), so this list is
     * replaced every time a new picker is built, from the database or from the online lookup.
     */
    ArrayList<SkiArea> areas;
    private boolean mIsPremium = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journey_details);

        // TRACKING
        Tracker t = ((MyApplication) this.getApplication()).getTracker(
                MyApplication.TrackerName.APP_TRACKER);
        t.enableAdvertisingIdCollection(true);

        // The map is a framework fragment found through getFragmentManager, while the picker
        // dialog below goes through the support fragment manager.
        SegmentMap = (MapFragment) getFragmentManager().findFragmentById(R.id.segmentMap);

        TxtCursor = (TextView) findViewById(R.id.txtCursor);
        TxtSegLenght = (TextView) findViewById(R.id.txtSegLenght);
        TxtSegDuration = (TextView) findViewById(R.id.txtSegDuration);
        TxtSegTime = (TextView) findViewById(R.id.txtSegTime);
        TxtSegAltMin = (TextView) findViewById(R.id.txtSegAltMin);
        TxtSegAltDelta = (TextView) findViewById(R.id.txtSegAltDelta);
        TxtSegMaxSpeed = (TextView) findViewById(R.id.txtSegMaxSpeed);
        TxtSegMaxSlope = (TextView) findViewById(R.id.txtSegMaxSlope);
        TxtJourneyDate = (TextView) findViewById(R.id.txtJourneyDate);
        EditJourneyTitle = (EditText) findViewById(R.id.editJourneyTitle);
        TxtDirection = (TextView) findViewById(R.id.txtDetailsDirection);
        TxtSegmentNumber = (TextView) findViewById(R.id.txtSegmentNumber);
        BtnNext = (Button) findViewById(R.id.btnNext);
        BtnPrev = (Button) findViewById(R.id.btnPrevious);
        LayoutLiftSpinner = (LinearLayout) findViewById(R.id.layoutLiftSpinner);
        LayoutRunSpinner = (LinearLayout) findViewById(R.id.layoutRunSpinner);
        SpinnerLift = (Spinner) findViewById(R.id.spinnerLift);
        SpinnerRun = (Spinner) findViewById(R.id.spinnerRun);
        Intent intent = getIntent();
        // ID selects the journey to load and SegmentNb the zero-based segment shown first, 0 when
        // the extra is absent.
        final String journeyId = intent.getStringExtra("ID");
        mIsPremium = intent.getBooleanExtra("IsPremium", false);
        currentSegNb = intent.getIntExtra("SegmentNb", 0);

        // Get all units info
        SharedPreferences default_prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Any value other than "2", including the default "1", keeps metric units.
        String str = default_prefs.getString("pref_unit_system", "1");
        if (str.equals("2"))
            isMetric = false;

        // Indeterminate progress shown while loading; each branch of the loader thread dismisses
        // it.
        final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.processing_data), getString(R.string.please_wait), true);
        // Database work runs off the UI thread; journey and dataSource are set here before
        // UpdateUI is posted, so no UI code may read them earlier.
        new Thread(new Runnable() {
            public void run() {
                dataSource = new SkiJourneyDataSource(JourneyDetailsActivity.this);
                dataSource.open();
                journey = dataSource.getJourney(journeyId);
                if (journey == null) {
                    progress.dismiss();
                    // On a failed load the progress is dismissed and UpdateUI is never posted, so
                    // the views are never bound to a journey.
                    SkiHelpers.ShowAlert(JourneyDetailsActivity.this, "There has been a problem accessing DB. Please report the problem to: support@slopelog.example");
                } else {
                    // If the journey has no segments, build them
                    if (journey.Segments.size() == 0) {
                        journey.stopJourney();
                    }

                    // This is needed because we can't modify views outside of UI thread
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            UpdateUI();
                            progress.dismiss();

                        }
                    });
                }
            }
        }).start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loader thread may not have opened it yet.
        if (dataSource != null)
            dataSource.close();
    }

    /**
     * Rebinds the whole screen to the current journey: it requests the map, rebuilds both adapters
     * over the area's run and lift lists, reattaches the spinner listeners and shows the segment
     * at currentSegNb. It is called again after restore, area change and altitude correction,
     * because those change the lists or segments that the old adapters and views were built on.
     */
    private void UpdateUI() {

        // The map arrives later through onMapReady, which then draws the current segment.
        SegmentMap.getMapAsync(this);

        // Update view
        setTitle(journey.Titre);

        // The adapters keep the area's own lists, so items that createLift or createRun add later
        // appear after notifyDataSetChanged.
        runAdapter = new RunAdapter(this, journey.CurrentSkiArea.Runs);
        liftAdapter = new LiftAdapter(this, journey.CurrentSkiArea.Lifts);
        SpinnerLift.setAdapter(liftAdapter);
        SpinnerRun.setAdapter(runAdapter);

        SpinnerLift.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The chosen lift's ID is written to whichever segment updateDetails last set,
                // which links that segment to the lift.
                SkiLift lift = (SkiLift) SpinnerLift.getSelectedItem();
                if (lift != null)
                    segment.RunOrLiftId = lift.ID;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        SpinnerRun.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // As with lifts, the selected run's ID becomes the current segment's RunOrLiftId.
                SkiRun run = (SkiRun) SpinnerRun.getSelectedItem();
                if (run != null)
                    segment.RunOrLiftId = run.ID;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        TxtJourneyDate.setText(SkiHelpers.GetReadableTime(
                journey.StartTime, "yyyy-MM-dd HH:mm"));
        EditJourneyTitle.setText(journey.Titre);

        // Without an area or any segment there is nothing to show, so the segment views keep their
        // layout defaults.
        if (journey.CurrentSkiArea != null
                && journey.Segments.size() > 0) {

            // Move to segment
            updateDetails(currentSegNb);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_view_segment_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // TRACKING
        Tracker t = ((MyApplication) getApplication()).getTracker(
                MyApplication.TrackerName.APP_TRACKER);

        // Each editing action below first sends an analytics event labelled with the journey title
        // and valued with the segment count; settings does not.
        if (id == R.id.action_delete_segment) {
            // TRACKING
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Editing Menu")
                    .setAction("Delete segment")
                    .setLabel(journey.Titre)
                    .setValue(journey.Segments.size())
                    .build());

            // Deleting needs at least two segments, so this menu never removes a journey's last
            // segment.
            if (journey.Segments.size() > 1) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(getString(R.string.remove_segment));
                adb.setMessage(getString(R.string.would_you_like_to_delete_seg));
                adb.setNegativeButton(getResources().getString(R.string.btn_cancel), null);
                adb.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeSegment();
                        // Deleting the last entry leaves the index equal to the new size, so it
                        // steps back: with 3 segments and index 2 the list drops to 2 and the
                        // index becomes 1. A merge around index 1 of 3 segments leaves a single
                        // segment, and the index likewise drops to 0.
                        if (currentSegNb == journey.Segments.size()) {
                            currentSegNb--;
                        }
                        updateDetails(currentSegNb);
                    }
                });
                adb.show();
            }
        }

        // Saving also leaves this screen for the journey summary.
        if (id == R.id.action_update_details) {
            saveJourney();
        }

        if (id == R.id.action_change_ski_area) {
            // TRACKING
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Editing Menu")
                    .setAction("Change ski area")
                    .setLabel(journey.Titre)
                    .setValue(journey.Segments.size())
                    .build());
            changeSkiArea();
        }

        if (id == R.id.action_check_online_ski_area) {
            // TRACKING
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Editing Menu")
                    .setAction("Check online ski area")
                    .setLabel(journey.Titre)
                    .setValue(journey.Segments.size())
                    .build());
            checkOnlineSkiArea();
        }

        if (id == R.id.action_restore_segments) {
            // TRACKING
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Editing Menu")
                    .setAction("Restore segment")
                    .setLabel(journey.Titre)
                    .setValue(journey.Segments.size())
                    .build());
            // Restoring needs at least two segments, because gaps are only looked for between
            // neighbours.
            if (journey.Segments.size() > 1) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(getString(R.string.restore_segments));
                adb.setMessage(getString(R.string.would_you_like_to_restore_seg));
                adb.setNegativeButton(getResources().getString(R.string.btn_cancel), null);
                adb.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restoreMissingSegments();
                    }
                });
                adb.show();
            }
        }

        if (id == R.id.action_correct_altitudes) {
            // TRACKING
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Editing Menu")
                    .setAction("Correct altitudes")
                    .setLabel(journey.Titre)
                    .setValue(journey.Segments.size())
                    .build());
            CorrectAltitudes();
        }

        if (id == R.id.action_compute_slope) {
            // TRACKING
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Editing Menu")
                    .setAction("Compute slopes")
                    .setLabel(journey.Titre)
                    .setValue(journey.Segments.size())
                    .build());

            // The menu uses the weighted slope finder, while the altitude correction path uses the
            // plain one; the shown segment is then refreshed with the new grade.
            computeSlopes(true);
            updateDetails(currentSegNb);
        }

        if (id == R.id.action_settings) {
            // Settings returns at once, without passing through the handler of the base class.
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_edit_description) {
            // TRACKING
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Editing Menu")
                    .setAction("Edit description")
                    .setLabel(journey.Titre)
                    .setValue(journey.Segments.size())
                    .build());

            // Editing the title changes only the in-memory journey and the screen title; it
            // reaches the database through saveJourney.
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(getResources().getString(R.string.edit_description));

            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            input.setText(journey.Titre);
            final float scale = this.getResources().getDisplayMetrics().density;
            // 12 dp converted to pixels and rounded: at density 2.0 this is 24 px, and at 2.625 it
            // is (int) 32.0 = 32 px.
            int dpAsPixels = (int) (12 * scale + 0.5f);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(dpAsPixels, 0, dpAsPixels, 0);
            layout.addView(input, params);
            adb.setView(layout);
            adb.setNegativeButton("Cancel", null);
            adb.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    journey.Titre = input.getText().toString();
                    JourneyDetailsActivity.this.setTitle(journey.Titre);

                }
            });
            adb.show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes the journey's slope data, then sets each segment's MaxGrade from the points
     * between its StartPtIndex and EndPtIndex, using the weighted or the plain finder as the flag
     * asks.
     */
    private void computeSlopes(Boolean isWeighted) {
        journey.getPrefs();
        journey.computeAllSlopes();
        for (int s = 0; s < journey.Segments.size(); s++) {
            SkiSegment seg = journey.Segments.get(s);
            int startIndex = seg.StartPtIndex;
            int endIndex = seg.EndPtIndex;
            if (isWeighted)
                journey.Segments.get(s).MaxGrade = journey.findWeightedMaxSlope(startIndex, endIndex);
            else
                journey.Segments.get(s).MaxGrade = journey.findMaxSlope(startIndex, endIndex);
        }
    }

    /**
     * Offers the stored ski areas of one fixed region in a picker. Names are added in the same
     * order as areas, so the index the picker returns to onDialogPositiveClick selects the
     * matching area. It opens and closes its own data source, separate from the activity's.
     */
    private void changeSkiArea() {
        SkiJourneyDataSource datasource = new SkiJourneyDataSource(this);
        datasource.open();
        areas = datasource.getAllSkiAreasFromRegion("CANADA/QU\u00c9BEC");
        datasource.close();
        List<String> listItems = new ArrayList<String>();
        for (int i = 0; i < areas.size(); i++) {
            listItems.add(areas.get(i).Name);
        }

        CharSequence[] charSequenceItems = listItems
                .toArray(new CharSequence[listItems.size()]);

        SkiAreaPickerDlg newFragment = SkiAreaPickerDlg.newInstance(charSequenceItems, false);
        newFragment.show(getSupportFragmentManager(), "dialog");

    }

    /**
     * Looks for ski areas in a box of plus or minus 0.1 degrees around the first track point; for
     * a start at 46.00, 7.00 the box spans latitudes 45.90 to 46.10 and longitudes 6.90 to 7.10.
     */
    private void checkOnlineSkiArea() {
        double dist = 0.1;

        final SkiLocation firstPt = journey.Tracks.get(0);
        final double minLat = firstPt.Latitude - dist;
        final double maxLat = firstPt.Latitude + dist;
        final double minLon = firstPt.Longitude - dist;
        final double maxLon = firstPt.Longitude + dist;

        final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.looking_up_online), getString(R.string.please_wait_30_sec), true);
        new Thread(new Runnable() {
            public void run() {
                // Do network action in this function
                try {
                    GetOnlineSkiAreas process = new GetOnlineSkiAreas();
                    // get() blocks this worker thread until the lookup task finishes; a null
                    // result is turned into an exception, so the catch below shows the error
                    // alert.
                    ArrayList<SkiArea> onlineAreas = process.execute(minLat, maxLat, minLon, maxLon).get();
                    if (onlineAreas == null)
                        throw new IOException("Online ski area lookup failed");

                    List<String> listItems = new ArrayList<String>();
                    // areas is swapped before the picker is shown, so the index the user picks
                    // maps into this online list.
                    areas = onlineAreas;
                    progress.dismiss();
                    for (int i = 0; i < onlineAreas.size(); i++) {
                        listItems.add(onlineAreas.get(i).Name);
                    }

                    CharSequence[] charSequenceItems = listItems
                            .toArray(new CharSequence[listItems.size()]);

                    SkiAreaPickerDlg newFragment = SkiAreaPickerDlg.newInstance(charSequenceItems, false);
                    newFragment.show(getSupportFragmentManager(), "dialog");

                } catch (Exception e) {
                    // Any failure, including a null result, dismisses the progress and shows one
                    // error alert.
                    e.printStackTrace();
                    progress.dismiss();
                    SkiHelpers.ShowAlert(JourneyDetailsActivity.this, getString(R.string.error_getting_online_areas));
                }

            }
        }).start();
    }

    /**
     * Removes the current segment from the database and from the list. When that segment sits
     * between two segments of the same direction, those two are also replaced by one segment
     * spanning from the first one's start to the second one's end, so removing a run between two
     * lift segments leaves a single lift segment.
     */
    private void removeSegment() {
        // Try to merge segments before and after
        if (currentSegNb >= 1 && currentSegNb < journey.Segments.size() - 1) {

            SkiSegment nextSeg = journey.Segments.get(currentSegNb + 1);
            SkiSegment prevSeg = journey.Segments.get(currentSegNb - 1);
            if (nextSeg.Direction == prevSeg.Direction) {
                // Merge these segments and create a new one
                int dir = prevSeg.Direction;
                Log.v(TAG, "Merging segment " + (currentSegNb - 1) + " and "
                        + (currentSegNb + 1));
                int startIndex = prevSeg.StartPtIndex;
                int endIndex = nextSeg.EndPtIndex;
                // The merged segment takes prevSeg's start index and nextSeg's end index; only
                // after it is added are the two old ones dropped from the database and the list.
                journey.addSegment(dir, startIndex, endIndex);
                // Delete previous segments
                dataSource.deleteSegment(nextSeg.id);
                dataSource.deleteSegment(prevSeg.id);
                journey.Segments.remove(prevSeg);
                journey.Segments.remove(nextSeg);
                // The current segment is still removed by index below, so the list order after
                // this sort decides which entry that index reaches.
                Collections.sort(journey.Segments, new StartTimeComparator());
            }
        }
        // Delete segment from DB (if it was already there)
        dataSource.deleteSegment(journey.Segments.get(currentSegNb).id);
        journey.Segments.remove(currentSegNb);
    }

    /**
     * Asks before leaving, and only Ok runs the normal back behaviour. Segment deletes have
     * already reached the database, but other edits not yet saved with saveJourney are lost.
     */
    public void onBackPressed() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.warning));
        adb.setMessage(getResources().getString(R.string.all_unsaved_data_be_lost));
        adb.setNegativeButton(getResources().getString(R.string.btn_cancel), null);
        adb.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                JourneyDetailsActivity.super.onBackPressed();
            }
        });
        adb.show();
    }

    /**
     * Writes the current ski area first and then the journey, then opens the summary for this
     * journey ID. FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing summary instance
     * in the task instead of stacking a new one.
     */
    void saveJourney() {
        dataSource.createSkiArea(journey.CurrentSkiArea);
        dataSource.createJourney(journey);
        Intent intent = new Intent(this, JourneySummaryActivity.class);
        intent.putExtra("ID", journey.ID);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Shows one segment: it clamps the index, sets the range bar bounds from the neighbours, fills
     * in direction, stats and spinner choice, and redraws the map. It returns at once for a
     * journey without segments.
     */
    private void updateDetails(int segNb) {

        if (journey.Segments.size() == 0)
            return;

        // Verify that the GUI isn't trying to access non-existing segments
        if (segNb >= journey.Segments.size()) {
            segNb = currentSegNb = 0;
        }

        // Final copy for the range bar listener, which keeps working on this segment index.
        final int seg = segNb;
        segment = journey.Segments.get(segNb);

        // Update range seek bar for this segment
        int absMinValue;
        int absMaxValue;
        // Get max value
        if (segNb < journey.Segments.size() - 1) {
            BtnNext.setEnabled(true);
            // The upper bound is the next segment's end minus one; the last segment cannot grow
            // past its own end.
            absMaxValue = journey.Segments.get(segNb + 1).EndPtIndex - 1;
        } else {
            BtnNext.setEnabled(false);
            absMaxValue = journey.Segments.get(segNb).EndPtIndex;
        }
        // Get min value
        if (segNb > 0) {
            BtnPrev.setEnabled(true);
            // The lower bound is the previous segment's start plus one; the first segment cannot
            // move before its own start.
            absMinValue = journey.Segments.get(segNb - 1).StartPtIndex + 1;
        } else {
            BtnPrev.setEnabled(false);
            absMinValue = journey.Segments.get(segNb).StartPtIndex;
        }
        // Get initial selected min and max value
        int selMinValue = segment.StartPtIndex;
        int selMaxValue = segment.EndPtIndex;
        ViewGroup layout = (ViewGroup) findViewById(R.id.layoutSummaryRangeSlider);
        // The old bar is discarded because its bounds change with every segment and every drag; a
        // new one is built each time.
        layout.removeAllViews();
        // Setup the new range seek bar
        RangeSeekBar<Integer> seekBar = new RangeSeekBar<Integer>(absMinValue,
                absMaxValue, this);
        // Add to layout
        layout.addView(seekBar);
        seekBar.setSelectedMinValue(selMinValue);
        seekBar.setSelectedMaxValue(selMaxValue);
        // Bind listener
        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            // Segments stay contiguous: segment i ends on the track point where segment i+1
            // starts. Dragging the max from 400 to 450 also moves the next segment's start to 450.
            // Each change recomputes the stats of all three segments and rebuilds the bar with the
            // new range. The bar stops one point short of the neighbours' far ends, and thumbs
            // that meet leave the segments as they were, so each segment keeps a point.
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
                                                    Integer minValue, Integer maxValue) {
                if (minValue >= maxValue) {
                    updateDetails(seg);
                    return;
                }
                // handle changed range values
                segment.StartPtIndex = minValue;
                segment.EndPtIndex = maxValue;
                journey.updateSegmentStats(seg);
                // Also update next and prev segment
                if (seg < journey.Segments.size() - 1) {
                    journey.Segments.get(seg + 1).StartPtIndex = maxValue;
                    journey.updateSegmentStats(seg + 1);
                }
                if (seg > 0) {
                    journey.Segments.get(seg - 1).EndPtIndex = minValue;
                    journey.updateSegmentStats(seg - 1);
                }
                updateDetails(seg);
            }
        });
        // Shows a 1-based position and the total, so index 0 of 12 segments reads as 1 and 12.
        TxtCursor.setText(String.format(getString(R.string.segment_cursor),
                segNb + 1, journey.Segments.size()));

        // Update direction (1 = lift, 0 = run)
        if (segment.Direction == SkiJourneyTracker.LIFT) {
            TxtDirection.setText(getString(R.string.lift));
            LayoutLiftSpinner.setVisibility(View.VISIBLE);
            LayoutRunSpinner.setVisibility(View.GONE);
            // Lift speed is shown per second: 2.5 m/s becomes 8.2 ft/s at 3.28084 ft per metre.
            if (isMetric)
                TxtSegMaxSpeed.setText(String.format("%.1f m/s", segment.MaxSpeed));
            else
                TxtSegMaxSpeed.setText(String.format("%.1f ft/s", segment.MaxSpeed * 3.28084));

            // Find lift
            SkiLift lift = journey.CurrentSkiArea.GetSkiLift(segment.RunOrLiftId);
            if (lift != null) {
                // indexOf gives the spinner position because the adapter shows Lifts in list
                // order.
                int i = journey.CurrentSkiArea.Lifts.indexOf(lift);
                SpinnerLift.setSelection(i);
            } else {
                Log.w(TAG, "Lift spinner ID is NULL");
                SpinnerLift.setSelection(0);
            }
        }
        if (segment.Direction == SkiJourneyTracker.RUN) {
            TxtDirection.setText(getString(R.string.run));
            LayoutLiftSpinner.setVisibility(View.GONE);
            LayoutRunSpinner.setVisibility(View.VISIBLE);
            // Run speed is shown per hour: 10 m/s times 3.6 is 36.0 km/h, and times 2.25 it is
            // 22.5 mph.
            if (isMetric)
                TxtSegMaxSpeed.setText(String.format("%.1f km/h", segment.MaxSpeed * 3.6));
            else
                TxtSegMaxSpeed.setText(String.format("%.1f mph", segment.MaxSpeed * 2.25));

            // Find run
            SkiRun run = journey.CurrentSkiArea.GetSkiRun(segment.RunOrLiftId);
            if (run != null) {
                int i = journey.CurrentSkiArea.Runs.indexOf(run);
                SpinnerRun.setSelection(i);
            } else {
                SpinnerRun.setSelection(0);
            }

        }

        // Update map
        UpdateMap(segNb, true);

        TxtSegmentNumber.setText(String.format("%d", segNb + 1));
        if (isMetric){
            // Length and altitudes are stored in metres and multiplied by 3.28084 for feet, so a
            // 1200 m run shows as 3937 ft.
            TxtSegLenght.setText(String.format("%.0f m", segment.Length));
            TxtSegAltMin.setText(String.format("%s %.0f m %s %.0f m", getString(R.string.from), segment.StartAltitude, getString(R.string.to), segment.EndAltitude));
            // The delta is end altitude minus start altitude, so a descent is negative: 1800 m
            // down to 1500 m shows -300 m.
            TxtSegAltDelta.setText(String.format("\u2206 %.0f m", segment.EndAltitude - segment.StartAltitude));
        }else {
            TxtSegLenght.setText(String.format("%.0f ft", segment.Length * 3.28084));
            TxtSegAltMin.setText(String.format("%s %.0f ft %s %.0f ft", getString(R.string.from), segment.StartAltitude*3.28084, getString(R.string.to), segment.EndAltitude*3.28084));
            TxtSegAltDelta.setText(String.format("\u2206 %.0f ft", (segment.EndAltitude - segment.StartAltitude) * 3.28084));
        }

        TxtSegDuration.setText(String.format("%s",
                SkiHelpers.GetReadableDuration(segment.Duration)));
        TxtSegTime.setText(String.format("%s",
                SkiHelpers.GetReadableTime(segment.StartTime, "HH:mm")));

        // Slope
        double degreeSlope = Math.atan(segment.MaxGrade) * 180 / Math.PI;
        TxtSegMaxSlope.setText(String.format("%.1f\u00b0", degreeSlope));
    }

    /**
     * Bound from the layout. updateDetails disables Next on the last segment and Prev on the
     * first, which keeps both steps inside the list.
     */
    public void GoToNext(View v) {
        currentSegNb++;
        updateDetails(currentSegNb);
    }

    public void GoToPrevious(View v) {
        currentSegNb--;
        updateDetails(currentSegNb);
    }

    /**
     * Asks for a name and passes it to createLift; Cancel closes the dialog without changes.
     */
    public void AddLift(View v) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getString(R.string.new_lift));

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        final float scale = this.getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (12 * scale + 0.5f);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(dpAsPixels, 0, dpAsPixels, 0);
        layout.addView(input, params);
        adb.setView(layout);
        adb.setNegativeButton(getResources().getString(R.string.btn_cancel), null);
        adb.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String value = input.getText().toString();
                createLift(value);

            }
        });
        adb.show();
    }

    /**
     * The new lift runs from the track point at the segment's start to the one at its end, with
     * their positions and altitudes. It is added to the area's lift list, which the adapter
     * shares, and is then selected in the spinner.
     */
    private void createLift(String name) {
        SkiLocation start = journey.Tracks.get(segment.StartPtIndex);
        SkiLocation stop = journey.Tracks.get(segment.EndPtIndex);
        SkiLift newLift = new SkiLift(name, start.Latitude, start.Longitude,
                start.Altitude, stop.Latitude, stop.Longitude, stop.Altitude);
        journey.CurrentSkiArea.Lifts.add(newLift);
        int pos = journey.CurrentSkiArea.Lifts.indexOf(newLift);
        liftAdapter.notifyDataSetChanged();
        SpinnerLift.setSelection(pos);
    }

    /**
     * Creating a run goes through the journey, which receives the segment's index range; the
     * returned run is then found in the area's run list so the spinner can select it.
     */
    private void createRun(String name) {
        SkiRun newRun = journey.CreateRun(name, segment.StartPtIndex,
                segment.EndPtIndex);
        int pos = journey.CurrentSkiArea.Runs.indexOf(newRun);
        runAdapter.notifyDataSetChanged();
        SpinnerRun.setSelection(pos);
    }

    /**
     * Same dialog as AddLift, ending in createRun.
     */
    public void AddRun(View v) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getString(R.string.new_run));

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        final float scale = this.getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (12 * scale + 0.5f);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(dpAsPixels, 0, dpAsPixels, 0);
        layout.addView(input, params);
        adb.setView(layout);
        adb.setNegativeButton(getResources().getString(R.string.btn_cancel), null);
        adb.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String value = input.getText().toString();
                createRun(value);

            }
        });
        adb.show();
    }

    /**
     * This may run before or after updateDetails; drawing here covers the case where the segment
     * was shown before the map existed.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        isMapReady = true;
        segMap = map;
        UpdateMap(currentSegNb, true);
    }

    /**
     * Draws the segment's track on a hybrid map as a wide, half-transparent yellow line with start
     * and end markers, replacing the previous drawing. When frameMap is set, it fits the camera to
     * the drawn points once the map has loaded. It does nothing for an index past the end or while
     * the map isn't ready.
     */
    private void UpdateMap(int segNb, boolean frameMap) {
        if (segNb >= journey.Segments.size())
            return;

        final LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        if (isMapReady) {
            if (segMap.getMapType()!= GoogleMap.MAP_TYPE_HYBRID)
                segMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

            // Spans over 100 points are thinned to about 100: a span of 250 gives 250 / 100 = 2 in
            // integer division before Math.round, so every second point is drawn, while 199 gives
            // 1.
            int increment = 1;

            SkiSegment segment = journey.Segments.get(segNb);
            PolylineOptions trackLine = new PolylineOptions();
            trackLine.width(10);
            trackLine.color(Color.argb(127, 255, 255, 0));

            // Lower the number of points if too high
            if (((segment.EndPtIndex - segment.StartPtIndex) > 100))
                increment = Math.round((segment.EndPtIndex - segment.StartPtIndex) / 100);
            else
                increment = 1;

            // Delete start and end markers
            if (startMarker != null)
                startMarker.remove();
            if (endMarker != null)
                endMarker.remove();
            // One options object serves both markers; its position is set again before the end
            // marker is added.
            MarkerOptions options = new MarkerOptions();
            startMarker = segMap.addMarker(options.position(new LatLng(journey.Tracks.get(segment.StartPtIndex).Latitude, journey.Tracks.get(segment.StartPtIndex).Longitude)));
            endMarker = segMap.addMarker(options.position(new LatLng(journey.Tracks.get(segment.EndPtIndex).Latitude, journey.Tracks.get(segment.EndPtIndex).Longitude)));
            // Points from the start up to, but not including, EndPtIndex go into the line and the
            // camera bounds; the end point appears only as a marker.
            for (int i = segment.StartPtIndex; i < segment.EndPtIndex; i+=increment){
                LatLng pt = new LatLng(journey.Tracks.get(i).Latitude, journey.Tracks.get(i).Longitude);

                trackLine.add(pt);

                bounds.include(pt);

                if(poly!=null){
                    poly.remove();
                }

                poly = segMap.addPolyline(trackLine);
            }
            // The bounds are applied with 60 px padding when the map reports that it has loaded.
            if(frameMap) {
                segMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        segMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 60));
                    }
                });
            }
        }
    }

    /**
     * A gap exists where a segment's end differs from the next segment's start. Each gap is filled
     * with a new segment over the missing points. Only gaps between segments are handled, not
     * before the first or after the last. New segments go to the end of the list until the sort,
     * so only the segments that were there before are compared.
     */
    void restoreMissingSegments() {
        for (int i = 0, n = journey.Segments.size() - 1; i < n; i++) {
            if (journey.Segments.get(i).EndPtIndex != journey.Segments.get(i + 1).StartPtIndex) {
                // A segment is missing
                SkiSegment prevSeg = journey.Segments.get(i);
                SkiSegment nextSeg = journey.Segments.get(i + 1);
                SkiLocation startLoc = journey.Tracks
                        .get(prevSeg.EndPtIndex);
                SkiLocation endLoc = journey.Tracks
                        .get(nextSeg.StartPtIndex);
                int direction;
                // Going down is a run (0), going up is a lift (1)
                if (startLoc.Altitude >= endLoc.Altitude)
                    direction = SkiJourneyTracker.RUN;
                else
                    direction = SkiJourneyTracker.LIFT;
                // The gap segment covers the range from the previous segment's end to the next
                // segment's start. Example: segments ending at 300 and starting at 340 get a new
                // segment 300–340, which is a lift if the altitude rises from 1500 m to 1600 m.
                journey.addSegment(direction, prevSeg.EndPtIndex, nextSeg.StartPtIndex);
            }
        }
        // Sorting by start time moves the appended gap segments into place before UpdateUI rebinds
        // the views to the changed list.
        Collections.sort(journey.Segments, new StartTimeComparator());
        UpdateUI();
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // A negative SelectedArea means no area was chosen, so nothing changes.
        SkiAreaPickerDlg dlg = (SkiAreaPickerDlg) dialog;

        if (dlg.SelectedArea >= 0) {
            // areas holds whichever list fed the latest picker, from the database or from the
            // online lookup.
            SkiArea newArea = areas.get(dlg.SelectedArea);
            ReplaceSkiArea(newArea);
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }

    /**
     * Makes newArea the journey's area and, for every segment, sets the lift or run that
     * getClosestSegmentId returns for its direction and index range. This work runs on a worker
     * thread, and the views are then rebuilt on the UI thread because the spinners must show the
     * new area's lists. Only memory changes here; saveJourney stores the area.
     */
    private void ReplaceSkiArea(SkiArea newArea) {
        final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.processing_data), getString(R.string.please_wait), true);
        final SkiArea area = newArea;
        new Thread(new Runnable() {
            public void run() {
                journey.CurrentSkiArea = area;

                for (int i = 0; i < journey.Segments.size(); i++) {
                    SkiSegment seg = journey.Segments.get(i);
                    seg.RunOrLiftId = journey.getClosestSegmentId(seg.Direction,
                            seg.StartPtIndex, seg.EndPtIndex);
                }
                SkiJourneyDataSource ds = new SkiJourneyDataSource(
                        JourneyDetailsActivity.this);

                // This is needed because we can't modify views outside of UI thread
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        UpdateUI();
                        progress.dismiss();

                    }
                });
            }
        }).start();
    }

    /**
     * Replaces the track's altitudes with values from an online elevation lookup, limited by a
     * stored request counter that starts at 5. The lookup returns a thinned copy of the track, so
     * a new journey is built from it. stopJourney rebuilds its segments, slopes are recomputed
     * with the plain finder, and the new journey replaces the current one, keeping the title, IDs
     * and area.
     */
    private void CorrectAltitudes() {
        Context context = MainMenu.getAppContext();
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        int altitudes_resquest_left = SP.getInt("altitudes_resquest_left", 5);
        // At zero or below no lookup is made; the counter is decremented only after a successful
        // lookup, in ConsumeAltRequest.
        if (altitudes_resquest_left<=0){
            Toast.makeText(this, R.string.no_alt_requests_left,Toast.LENGTH_LONG).show();
        }
        else
        {
            final ProgressDialog progress = ProgressDialog.show(this,
                    getString(R.string.getting_altitudes_online),
                    getString(R.string.experimental_feature),
                    true);
            new Thread(new Runnable() {
                public void run() {
                    Journey newJourney = new Journey();
                    ArrayList<SkiLocation> newLocs = null;
                    try {
                        // The lookup task runs while this worker thread blocks on get(). An
                        // interrupted wait, an exception escaping the task, or the task's own null
                        // result all leave newLocs null.
                        newLocs = new GetAltitudes().execute(journey.Tracks).get();
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    } catch (ExecutionException e1) {
                        e1.printStackTrace();
                    }
                    if (newLocs==null)
                    {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                progress.dismiss();
                                Toast.makeText(JourneyDetailsActivity.this,
                                        R.string.error_getting_altitudes,
                                        Toast.LENGTH_SHORT).show();

                            }
                        });
                    }
                    else
                    {

                        newJourney.CurrentSkiArea = journey.CurrentSkiArea;
                        for (int i = 0; i < newLocs.size(); i++) {
                            newJourney.addLocation(newLocs.get(i));
                        }
                        newJourney.Titre = journey.Titre;
                        newJourney.RunKeeperID = journey.RunKeeperID;
                        newJourney.ID = journey.ID;
                        // stopJourney builds the segments for the new track, as it does in
                        // onCreate for a journey without segments.
                        newJourney.stopJourney();
                        // The field is replaced on this worker thread before UpdateUI is posted,
                        // so the UI sees the new journey only from then on.
                        journey = newJourney;
                        computeSlopes(false);

                        // This is needed because we can't modify views outside of UI thread
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // A request is consumed only on success, and before UpdateUI runs.
                                ConsumeAltRequest();
                                UpdateUI();
                                progress.dismiss();
                            }
                        });
                    }
                }
            }).start();

        }

    }

    /**
     * Decrements the stored counter, with 5 as the default when it is missing, and reports what is
     * left: a stored 5 becomes 4 and the toast shows 4. It also sends two analytics events, one
     * with the title and segment count and one with the first track point's coordinates.
     */
    private void ConsumeAltRequest(){

        // Consume one request
        Context context = MainMenu.getAppContext();
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        int altitudes_resquest_left = SP.getInt("altitudes_resquest_left", 5); // # of requests left
        altitudes_resquest_left = altitudes_resquest_left - 1;
        SharedPreferences.Editor editor = SP.edit();
        editor.putInt("altitudes_resquest_left", altitudes_resquest_left);
        // commit writes the new count synchronously before the events are sent.
        editor.commit();

        // Note coordinates of ski area
        double longitude = journey.Tracks.get(0).Longitude;
        double latitude = journey.Tracks.get(0).Latitude;

        // TRACKING
        Tracker t = ((MyApplication) getApplication()).getTracker(
                MyApplication.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Altitudes")
                .setAction("Ski Area Name")
                .setLabel(journey.Titre)
                .setValue(journey.Segments.size())
                .build());
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Altitudes")
                .setAction("Ski Area Coordinates")
                .setLabel("Lat: " + latitude + " ; Lon: " + longitude)
                .build());

        Toast.makeText(this, String.format(getString(R.string.success_alt_request), altitudes_resquest_left), Toast.LENGTH_LONG).show();
    }

    private void ReplaceSkiArea_DEPRECATED(SkiArea newArea) {
        final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.processing_data), getString(R.string.please_wait), true);
        final SkiArea area = newArea;
        new Thread(new Runnable() {
            public void run() {
                Journey newJourney = new Journey();

                newJourney.CurrentSkiArea = area;
                for (int i = 0; i < journey.Tracks.size(); i++) {
                    newJourney.addLocation(journey.Tracks.get(i));
                }
                newJourney.Titre = journey.Titre;
                newJourney.RunKeeperID = journey.RunKeeperID;
                newJourney.ID = journey.ID;
                newJourney.stopJourney();

                journey = newJourney;

                dataSource.deleteJourney(journey.ID);
                dataSource.createJourney(newJourney);

                // This is needed because we can't modify views outside of UI thread
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        UpdateUI();
                        progress.dismiss();

                    }
                });
            }
        }).start();
    }

    /**
     * Spinner adapter over the area's own lift list, showing each lift's Name; item IDs are simply
     * positions.
     */
    private class LiftAdapter extends BaseAdapter {

        private ArrayList<SkiLift> listData;
        private LayoutInflater layoutInflater;

        public LiftAdapter(Context context, ArrayList<SkiLift> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LiftViewHolder holder;
            // A recycled row already carries its holder as a tag, so the name view is looked up
            // only once for each inflated row.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.spinner_lift,
                        parent, false);
                holder = new LiftViewHolder();
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.txtSpinnerLiftName);

                convertView.setTag(holder);
            } else {
                holder = (LiftViewHolder) convertView.getTag();
            }

            holder.nameView.setText(listData.get(position).Name);

            return convertView;
        }
    }

    /**
     * Holds the name view of one spinner row between getView calls.
     */
    private static class LiftViewHolder {
        TextView nameView;
    }

    /**
     * Works like LiftAdapter, but for runs, using the spinner_run row layout.
     */
    private class RunAdapter extends BaseAdapter {

        private ArrayList<SkiRun> listData;
        private LayoutInflater layoutInflater;

        public RunAdapter(Context context, ArrayList<SkiRun> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RunViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.spinner_run,
                        parent, false);
                holder = new RunViewHolder();
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.txtSpinnerRunName);

                convertView.setTag(holder);
            } else {
                holder = (RunViewHolder) convertView.getTag();
            }

            holder.nameView.setText(listData.get(position).Name);

            return convertView;
        }
    }

    private static class RunViewHolder {
        TextView nameView;
    }

    /**
     * Fetches elevations for a thinned copy of the track. At most about 1024 points are sent as a
     * comma-separated latitude,longitude list in a form-encoded POST, and the elevations in
     * resourceSets[0].resources[0] are written onto the kept points. It returns null on any error,
     * or when the number of values returned differs from the number sent, so callers treat null as
     * failure.
     */
    class GetAltitudes extends AsyncTask<ArrayList<SkiLocation>, Void, ArrayList<SkiLocation>> {

        @Override
        protected ArrayList<SkiLocation> doInBackground(
                ArrayList<SkiLocation>... params) {
            ArrayList<SkiLocation> locs = params[0];
            // Reduce the number of points sent by using an increment
            ArrayList<SkiLocation> locsWithAlt = new ArrayList<SkiLocation>();
            int increment = 1;

            // Keep at most about 1024 points
            if (locs.size() > 1024) {
                // Example: 3000 points give ceil(3000 / 1024) = 3, so indices 0, 3, ..., 2997 are
                // kept, 1000 points; 1025 points give 2, and 513 are kept.
                increment = (int) Math.ceil(locs.size() / 1024F);
            }

            if (increment < 1)
                increment = 1;

            String pts = "points=";
            String locStr = "";
            for (int i = 0; i < locs.size(); i = i + increment) {
                // A comma goes before every pair except the first, so the text reads
                // lat,lon,lat,lon with no trailing comma.
                if (i >= 1) {
                    locStr += ",";
                }
                String Lat = String.valueOf(locs.get(i).Latitude);
                String Lon = String.valueOf(locs.get(i).Longitude);
                locStr += Lat + "," + Lon;
                // The kept points are collected in send order, so each returned elevation lines up
                // with its point by index.
                locsWithAlt.add(locs.get(i).Clone());
            }
            try {
                pts += locStr;
            } catch (Exception e) {
                e.printStackTrace();
            }
            String key = "YOUR_BING_MAPS_KEY";
            // The request URL is the elevation_url resource with the key appended.
            String uri = getString(R.string.elevation_url) + key;
            try {

                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(uri);
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(
                        1);
                // The body is a single form field, points, that holds the pair list.
                nameValuePair.add(new BasicNameValuePair("points", locStr));

                post.setEntity(new UrlEncodedFormEntity(nameValuePair));

                HttpResponse response = client.execute(post);
                String jsonString = EntityUtils.toString(response
                        .getEntity());

                // create JSON object from result
                JSONObject json = new JSONObject(jsonString);

                // A missing key or an empty array throws here, and the catch below turns that into
                // a null result.
                JSONArray resourceSets = json.getJSONArray("resourceSets");
                JSONObject resourceSet = resourceSets.getJSONObject(0);
                JSONArray resources = resourceSet.getJSONArray("resources");
                JSONObject resource = resources.getJSONObject(0);
                JSONArray alts = resource.getJSONArray("elevations");

                // Replace the old altitudes with the new ones only if
                // the number of returned altitudes matches the points sent; else it is a failure
                if (alts.length() == locsWithAlt.size()) {
                    for (int i = 0; i < alts.length(); i++)
                        locsWithAlt.get(i).Altitude = alts.getInt(i);
                } else {
                    locsWithAlt = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                locsWithAlt = null;
            }

            return locsWithAlt;
        }
    }

}
