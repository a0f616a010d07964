package com.torlafen.skijourney;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Made-up ski areas and days shared by the tests, and a wait for the screens' worker threads. */
final class TestSupport {

    static final double BASE_LAT = 46.1000;
    static final double BASE_LON = -74.6000;
    /** Degrees of latitude between the base and the summit, about 1 km. */
    static final double RISE = 0.0090;

    private TestSupport() {
    }

    /** An area with its base at BASE, a lift from the base to the summit and a run back down. */
    static SkiArea area(String name) {
        SkiArea area = new SkiArea(name, BASE_LAT, BASE_LON);
        area.Lifts.add(new SkiLift("Summit chair", BASE_LAT, BASE_LON, 400, BASE_LAT + RISE, BASE_LON, 700));
        ArrayList<SkiLocation> runPoints = new ArrayList<SkiLocation>();
        for (int i = 0; i <= 4; i++) {
            runPoints.add(new SkiLocation(BASE_LAT + RISE * (4 - i) / 4, BASE_LON - 0.0010, 700 - 75 * i));
        }
        area.Runs.add(new SkiRun("Big descent", runPoints));
        return area;
    }

    /**
     * Fixes of a made-up morning, one each 10 s: a run from the summit down to the base (700 m to
     * 400 m), then the lift back up to the summit.
     */
    static List<Location> runThenLift(long start) {
        List<Location> fixes = new ArrayList<Location>();
        int n = 40;
        for (int i = 0; i <= n; i++) {
            fixes.add(fix(start + i * 10000L, BASE_LAT + RISE * (n - i) / n, BASE_LON - 0.0010, 700 - 300.0 * i / n, 12));
        }
        for (int i = 1; i <= n; i++) {
            fixes.add(fix(start + (n + i) * 10000L, BASE_LAT + RISE * i / n, BASE_LON, 400 + 300.0 * i / n, 3));
        }
        return fixes;
    }

    static Location fix(long time, double lat, double lon, double alt, float speed) {
        Location l = new Location("gps");
        l.setTime(time);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setSpeed(speed);
        l.setAccuracy(5);
        return l;
    }

    /** A journey of the made-up morning at the area, with its segments detected. */
    static Journey journey(SkiArea area, long start) {
        Journey journey = new Journey();
        journey.setPrefs(40, 200, 0.95, 40, 5);
        journey.CurrentSkiArea = area;
        for (Location fix : runThenLift(start)) {
            journey.addLocation(fix);
        }
        journey.stopJourney();
        journey.Titre = area.Name;
        return journey;
    }

    /** Stores the area and the journeys the way the app does. */
    static void store(Context context, SkiArea area, Journey... journeys) {
        SkiJourneyDataSource dataSource = new SkiJourneyDataSource(context);
        dataSource.open();
        dataSource.createSkiArea(area);
        for (Journey journey : journeys) {
            dataSource.createJourney(journey);
        }
        dataSource.close();
    }

    /** Runs the main looper until the condition holds, for screens that load on a worker thread. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
