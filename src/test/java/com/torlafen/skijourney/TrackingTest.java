package com.torlafen.skijourney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private static final long START = 1768050000000L;
    private Application app;
    private TrackingActivity activity;
    /** Held as the OS holds a running service: its handler only keeps a weak reference. */
    private SkiJourneyTracker service;

    /** The OS's part: the tracker service to bind and the location permission. */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = Robolectric.buildService(SkiJourneyTracker.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SkiJourneyTracker.class),
                service.onBind(null));
    }

    /** As a user leaves the screen: tracking stopped (the tracker's state is static). */
    @After
    public void tearDown() {
        if (activity != null && SkiJourneyTracker.isTracking) {
            click(R.id.btnStartStop);
        }
    }

    /** Descents and climbs near a stored area are recorded, listed, shown, temp-saved, saved and summarised. */
    @Test
    public void recordsAndSavesASkiDay() {
        SkiArea area = TestSupport.area("Mont Test");
        TestSupport.store(app, area);
        openAndStart();
        assertTrue(SkiJourneyTracker.isTracking);

        feed(TestSupport.runThenLift(START));
        Journey journey = SkiJourneyTracker.CurrentJourney;
        assertEquals(area.ID, journey.CurrentSkiArea.ID);
        ListView segments = activity.getSupportFragmentManager().findFragmentById(R.id.trackingSegmentsFragment)
                .getView().findViewById(R.id.listTrackingSegments);
        assertEquals(1, segments.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Mont Test", gpsText(R.id.txtTrackingSkiArea));
        assertEquals(app.getString(R.string.live_runs, 1), gpsText(R.id.txtTrackingRuns));
        assertEquals(app.getString(R.string.live_speed, "10.8 km/h"), gpsText(R.id.txtTrackingSpeed));
        assertEquals(app.getString(R.string.live_gps_status, app.getString(R.string.good)),
                gpsText(R.id.txtTrackingGPSStatus));
        // Two more mornings make 243 points: at 180 the day is temp-saved with a live title, which saving replaces.
        feed(TestSupport.runThenLift(START + 810000));
        feed(TestSupport.runThenLift(START + 1620000));
        assertEquals("[LIVE @ Mont Test]", storedJourney(journey.ID).Titre);

        click(R.id.btnSaveJourney);
        Intent summary = shadowOf(activity).getNextStartedActivity();
        assertEquals(JourneySummaryActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals(journey.ID, summary.getStringExtra("ID"));
        Journey stored = storedJourney(journey.ID);
        assertEquals("Mont Test", stored.Titre);
        assertEquals(area.ID, stored.SkiAreaID);
        // The last climb nears the last turn before it rises 60 m, so it is not 300 m away and stays in the last run.
        assertEquals(5, stored.Segments.size());
        assertEquals(3 * TestSupport.runThenLift(START).size(), stored.Tracks.size());
        // Tracking stopped and the tracker holds a new, empty journey.
        assertFalse(SkiJourneyTracker.isTracking);
        assertNotSame(journey, SkiJourneyTracker.CurrentJourney);
        assertEquals(0, segments.getAdapter().getCount());
    }

    /** Fixes without altitude are not recorded, and the GPS status says so. */
    @Test
    public void fixesWithoutAltitudeAreNotRecorded() {
        openAndStart();
        List<Location> fixes = TestSupport.runThenLift(START).subList(0, 5);
        for (Location fix : fixes) {
            fix.removeAltitude();
        }
        feed(fixes);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(app.getString(R.string.live_gps_status, app.getString(R.string.no_altitude)),
                gpsText(R.id.txtTrackingGPSStatus));
        assertEquals(0, SkiJourneyTracker.CurrentJourney.Tracks.size());
        assertEquals(0, SkiJourneyTracker.CurrentJourney.TotalDistance, 0);
    }

    /** The min_segment_length setting reaches the journey: a climb shorter than it is no new segment. */
    @Test
    public void minSegmentLengthSettingHoldsBackShortSegments() {
        TestSupport.store(app, TestSupport.area("Mont Test"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("min_segment_length", "1500").commit();
        openAndStart();
        feed(TestSupport.runThenLift(START));
        assertEquals(0, SkiJourneyTracker.CurrentJourney.Segments.size());
    }

    /** The tracker destroyed while tracking asks for no more fixes, and tracking ends with it. */
    @Test
    public void destroyedTrackerStopsLocationUpdates() {
        openAndStart();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        service.onDestroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertFalse(SkiJourneyTracker.isTracking);
    }

    /**
     * Far from any area the picker appears; left unanswered, it comes back on save, and "create
     * new" with a name stores an area at the best location, then the journey with it.
     */
    @Test
    public void farFromAnyAreaAnAreaIsCreatedHere() {
        TestSupport.store(app, TestSupport.area("Mont Test"));
        openAndStart();
        double lat = TestSupport.BASE_LAT + 0.5;
        feed(List.of(TestSupport.fix(START, lat, TestSupport.BASE_LON, 500, 5),
                TestSupport.fix(START + 10000, lat - 0.0003, TestSupport.BASE_LON, 480, 5)));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        picker.dismiss();

        click(R.id.btnSaveJourney);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) ((ViewGroup) shadowOf(ask).getView()).getChildAt(0);
        name.setText("Mont Loin");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        SkiJourneyDataSource dataSource = new SkiJourneyDataSource(app);
        dataSource.open();
        List<SkiArea> areas = dataSource.getAllSkiAreasFromRegion("CANADA/QU\u00c9BEC");
        dataSource.close();
        assertEquals(2, areas.size());
        SkiArea created = areas.get(0);
        assertEquals("Mont Loin", created.Name);
        assertEquals(lat - 0.0003, created.BaseLocations.get(0).Latitude, 1e-9);
        Intent summary = shadowOf(activity).getNextStartedActivity();
        Journey stored = storedJourney(summary.getStringExtra("ID"));
        assertEquals(created.ID, stored.SkiAreaID);
        assertEquals("Mont Loin", stored.Titre);
    }

    /** From MainMenu's Track button; Reset then Start, as a user begins a day. */
    private void openAndStart() {
        MainMenu menu = Robolectric.setupActivity(MainMenu.class);
        menu.findViewById(R.id.btnTrack).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        activity = Robolectric.buildActivity(TrackingActivity.class, next).setup().get();
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(SkiJourneyTracker.class.getName(), service.getComponent().getClassName());
        idle();
        click(R.id.btnResetJourney);
        click(R.id.btnStartStop);
    }

    /** The platform drops fixes closer in time than the interval, so each is stamped with its own time. */
    private void feed(List<Location> fixes) {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (Location fix : fixes) {
            fix.setElapsedRealtimeNanos(fix.getTime() * 1000000L);
            shadowOf(locationManager).simulateLocation(fix);
            idle();
        }
    }

    private Journey storedJourney(String id) {
        SkiJourneyDataSource dataSource = new SkiJourneyDataSource(app);
        dataSource.open();
        Journey journey = dataSource.getJourney(id);
        dataSource.close();
        return journey;
    }

    private String gpsText(int id) {
        View gps = activity.getSupportFragmentManager().findFragmentById(R.id.trackingGpsFragment).getView();
        return ((TextView) gps.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
