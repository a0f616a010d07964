/*
 * Tests the data source directly against its store, with no screen involved. Before each test a
 * data source is opened, and after it that data source is closed. Areas and journeys made by
 * TestSupport are stored and then read back through the query methods. The results are compared
 * with values traced from TestSupport's fixed coordinates and times.
 */
package com.torlafen.skijourney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkiJourneyDataSourceTest {

    private SkiJourneyDataSource dataSource;

    @Before
    public void open() {
        dataSource = new SkiJourneyDataSource(RuntimeEnvironment.getApplication());
        dataSource.open();
    }

    @After
    public void close() {
        dataSource.close();
    }

    /** An area comes back from the store with its bases, lifts and runs (points included). */
    @Test
    public void skiAreaRoundTrip() {
        // TestSupport.area gives one base, two lifts with the summit chair at index 1, and two
        // runs with its descent at index 1.
        SkiArea area = TestSupport.area("Mont Test");
        dataSource.createSkiArea(area);

        SkiArea stored = dataSource.getSkiArea(area.ID);
        assertEquals("Mont Test", stored.Name);
        assertEquals(1, stored.BaseLocations.size());
        assertEquals(TestSupport.BASE_LAT, stored.BaseLocations.get(0).Latitude, 1e-9);
        assertEquals(2, stored.Lifts.size());
        assertEquals("Summit chair", stored.Lifts.get(1).Name);
        // 700 m is the summit altitude TestSupport gives the chair.
        assertEquals(700, stored.Lifts.get(1).Summit.Altitude, 1e-9);
        assertEquals(2, stored.Runs.size());
        assertEquals(area.Runs.get(1).ID, stored.Runs.get(1).ID);
        // Five points, because TestSupport.area's loop runs i from 0 to 4.
        assertEquals(5, stored.Runs.get(1).TrackPoints.size());
    }

    /** Only an area with a base strictly closer than 10 km is the current one. */
    @Test
    public void currentSkiAreaWithin10Km() {
        SkiArea area = TestSupport.area("Mont Test");
        dataSource.createSkiArea(area);

        // Only the latitude changes, at about 111 km per degree, so 0.08 and 0.10 degrees fall on
        // either side of the 10 km limit.
        Location near = TestSupport.fix(0, TestSupport.BASE_LAT + 0.08, TestSupport.BASE_LON, 500, 0); // ~8.9 km
        Location far = TestSupport.fix(0, TestSupport.BASE_LAT + 0.10, TestSupport.BASE_LON, 500, 0); // ~11.1 km
        assertEquals(area.ID, dataSource.GetCurrentSkiArea(near).ID);
        assertNull(dataSource.GetCurrentSkiArea(far));
    }

    /** The last visit, the run count and the "unused" flag follow the journeys stored at an area. */
    @Test
    public void areaTotals() {
        SkiArea used = TestSupport.area("Mont Test");
        SkiArea unused = TestSupport.area("Pic Vide");
        dataSource.createSkiArea(unused);
        Journey first = TestSupport.journey(used, 1768050000000L);
        // This journey starts 86400000 ms (one day) after the first, so it is the later visit.
        Journey second = TestSupport.journey(used, 1768136400000L);
        dataSource.createSkiArea(used);
        dataSource.createJourney(first);
        dataSource.createJourney(second);

        // The last visit is the latest StartTime, here the second journey's, and an area with no
        // journeys gives 0.
        assertEquals(second.StartTime, dataSource.getLastVisit(used.ID));
        assertEquals(0, dataSource.getLastVisit(unused.ID));
        // Each journey has one run, its descent, so two journeys give 2.
        assertEquals(2, dataSource.getTotalRuns(used.ID));
        assertFalse(dataSource.isSkiAreaUnused(used.ID));
        assertTrue(dataSource.isSkiAreaUnused(unused.ID));
    }
}
