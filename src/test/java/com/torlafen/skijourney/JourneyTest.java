package com.torlafen.skijourney;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JourneyTest {

    /** A run then a lift become a run segment matched to the area's run and a lift segment matched to its lift. */
    @Test
    public void detectsRunThenLift() {
        SkiArea area = TestSupport.area("Mont Test");
        Journey journey = TestSupport.journey(area, 1768050000000L);

        assertEquals(2, journey.Segments.size());
        SkiSegment run = journey.Segments.get(0);
        SkiSegment lift = journey.Segments.get(1);
        assertEquals(0, run.Direction);
        assertEquals(1, lift.Direction);
        assertEquals(area.Runs.get(1).ID, run.RunOrLiftId);
        assertEquals(area.Lifts.get(1).ID, lift.RunOrLiftId);
        assertEquals(run.EndPtIndex, lift.StartPtIndex);
        assertEquals(journey.Tracks.size() - 1, lift.EndPtIndex);
    }
}
