/*
 * Builds a ski day from a stream of GPS fixes. Each fix passed to an addLocation method gets a
 * slope, goes through an altitude state machine and is appended to Tracks, while totals such as
 * TotalDistance, DownhillDistance, MinAltitude, MaxAltitude and MaxSpeed are updated.
 * checkAltitudeDelta and changeState track currentDirection, turningPt and the
 * lastMaxIndex/lastMinIndex turning points. Each confirmed turn closes a RUN or LIFT SkiSegment
 * through addSegment, which also matches the segment to a run or lift of CurrentSkiArea.
 * stopJourney closes the segment still open at the end. Thresholds are static, so setPrefs or
 * getPrefs on any instance changes them for every Journey, and Gson skips the transient fields.
 */
package com.torlafen.skijourney;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.UUID;

public class Journey {

    private final static transient String TAG = "Journey";

    /**
     * Fraction (0 to 1) used by findWeightedMaxSlope to pick a high-percentile slope instead of
     * the absolute maximum; getPrefs stores the preference value divided by 100.
     */
    private static transient double SLOPE_PERCENTILE;
    /**
     * Altitude change that directionDelta must reach, in either sign, before checkAltitudeDelta
     * switches direction.
     */
    private static transient int ALTITUDETRIGGER;
    /**
     * Minimum straight-line distance from turningPt required before a direction change is
     * accepted, so short bumps near a turn do not open new segments.
     */
    private static transient int SEGMENT_MIN_LENGTH;
    /**
     * Minimum distance back along the track used as the base for a slope; a candidate more than
     * twice this far away yields slope 0.
     */
    private static transient int SLOPE_DISTANCE;
    /**
     * Number of fixes, the new one included, averaged by computeAltitudeAverage.
     */
    private static transient int ALTITUDE_AVERAGE;
    /**
     * Distance in metres from turningPt to the latest fix, refreshed on every checkAltitudeDelta
     * call after the first point.
     */
    public transient double NewSegLength;
    /**
     * Altitude change accumulated since the last reset; checkAltitudeDelta clamps it so that it
     * only collects movement against the current direction.
     */
    private transient double directionDelta;
    @SerializedName("starttime")
    public long StartTime = 0;
    @SerializedName("titre")
    public String Titre = "";
    @SerializedName("skiareaid")
    public String SkiAreaID = "";
    @SerializedName("downhilldistance")
    public double DownhillDistance = 0;
    @SerializedName("numberofruns")
    public int NumberOfRuns = 0;
    @SerializedName("minaltitude")
    public double MinAltitude = 0;
    @SerializedName("totaldistance")
    public double TotalDistance = 0;
    @SerializedName("maxaltitude")
    public double MaxAltitude = 0;
    @SerializedName("maxspeed")
    public float MaxSpeed = 0;
    /**
     * String form of the track for serialization; Tracks itself is transient and is not written by
     * Gson.
     */
    @SerializedName("tracks")
    public String SerializedTracks = "";
    @SerializedName("runkeeperid")
    public String RunKeeperID = "";
    /**
     * Fix where the current segment began; it is set from the first fix and moved to the turning
     * point each time a segment is closed.
     */
    private transient Location turningPt;
    /**
     * Per-instance flag, while the thresholds it guards are static; the addLocation methods call
     * getPrefs when it is false.
     */
    private transient boolean arePrefsLoaded = false;
    /**
     * Altitude of the previously processed fix, used to compute each step's change.
     */
    private transient double currentLastAlt;

    public transient ArrayList<SkiLocation> Tracks = new ArrayList<>();
    public transient ArrayList<SkiSegment> Segments = new ArrayList<>();
    public transient SkiArea CurrentSkiArea = new SkiArea();

    /**
     * Target number of points per run built by CreateRun; getPrefs lowers it to 10 when an app
     * context exists.
     */
    private static transient int RUN_RESOLUTION = 20;
    private transient SKIDIRECTION currentDirection = SKIDIRECTION.UNKNOWN;

    @SerializedName("id")
    public String ID = UUID.randomUUID().toString();
    /**
     * Index in Tracks of the latest high turning point, the start of a RUN or the end of a LIFT; 0
     * until a turn is found.
     */
    private transient int lastMaxIndex;
    /**
     * Index in Tracks of the latest low turning point, the start of a LIFT or the end of a RUN; 0
     * until a turn is found.
     */
    private transient int lastMinIndex;

    public enum SKIDIRECTION {
        UP,
        DOWN,
        UNKNOWN,
    }

    /**
     * Sets the static thresholds for every Journey and marks this instance loaded so getPrefs is
     * skipped; RUN_RESOLUTION is left unchanged.
     */
    public void setPrefs(int altitude_delta, int min_seg_length, double slope_percentile, int slope_distance, int alt_average) {
        ALTITUDETRIGGER = altitude_delta;
        SEGMENT_MIN_LENGTH = min_seg_length;
        SLOPE_PERCENTILE = slope_percentile;
        SLOPE_DISTANCE = slope_distance;
        ALTITUDE_AVERAGE = alt_average;
        arePrefsLoaded = true;
    }

    public double getMaxSpeed() {
        return MaxSpeed;
    }

    /**
     * Samples the range at a fixed index step of (end - start) / RUN_RESOLUTION with a floor of 1,
     * copies those points into a new SkiRun and registers it in CurrentSkiArea.Runs.
     */
    public SkiRun CreateRun_DEPRECATED(String name, int startPtIndex, int endPtIndex) {

        int increment = Math.round((endPtIndex - startPtIndex) / RUN_RESOLUTION);

        if (increment < 1) {
            increment = 1;
        }
        ArrayList<SkiLocation> trackPts = new ArrayList<SkiLocation>();

        for (int i = startPtIndex; i < endPtIndex; i+= increment) {

            SkiLocation loc = new SkiLocation(Tracks.get(i).Latitude, Tracks.get(i).Longitude, Tracks.get(i).Altitude);
            trackPts.add(loc);
        }

        SkiRun newRun = new SkiRun(name, trackPts);
        this.CurrentSkiArea.Runs.add(newRun);

        return newRun;
    }

    /**
     * Builds a SkiRun whose point spacing is the smaller of distance / RUN_RESOLUTION and
     * MainMenu.MaxPtDistance. With distance 1000, RUN_RESOLUTION 10 and MaxPtDistance 50, 1000/50
     * = 20 >= 10, so the spacing is 50 and about 20 points are kept. With distance 300, 300/50 = 6
     * < 10, so the spacing is 30 and about 10 points are kept. The start point is never copied. A
     * zero-length range gives spacing 0, which keeps every point.
     */
    public SkiRun CreateRun(String name, int startPtIndex, int endPtIndex) {

        double distance = getLength(startPtIndex, endPtIndex);
        double distanceForMinResolution = distance / RUN_RESOLUTION;
        double resolutionForMinDistance = distance / MainMenu.MaxPtDistance;

        double maxDistanceBtwPts = 0;

        if (resolutionForMinDistance < RUN_RESOLUTION) {
            maxDistanceBtwPts = distanceForMinResolution;
        }
        if (resolutionForMinDistance >= RUN_RESOLUTION) {
            maxDistanceBtwPts = MainMenu.MaxPtDistance;
        }

        ArrayList<SkiLocation> trackPts = new ArrayList<SkiLocation>();
        double currentDistance = 0;

        // Walks the track accumulating step distances and emits a point each time the running sum
        // reaches the spacing, then restarts the sum at zero.
        for (int i = startPtIndex + 1; i < endPtIndex; i++) {

            currentDistance += SkiHelpers.GetDistanceTo(Tracks.get(i - 1), Tracks.get(i));
            if (currentDistance >= maxDistanceBtwPts) {
                SkiLocation loc = new SkiLocation(Tracks.get(i).Latitude, Tracks.get(i).Longitude, Tracks.get(i).Altitude);
                trackPts.add(loc);
                currentDistance = 0;
            }
        }

        SkiRun newRun = new SkiRun(name, trackPts);
        // The new run is added to the area's list, so later findClosestRun calls can match
        // segments against it.
        this.CurrentSkiArea.Runs.add(newRun);

        return newRun;
    }

    /**
     * Scores each run of CurrentSkiArea by summing GetMinDistance from every track point in
     * [start, end) to that run, and returns the lowest score. Because the comparison is <=, the
     * last of several equal scores wins. It returns null when there is no area or no run. An empty
     * point range leaves all scores at 0, so the last run is returned.
     */
    public SkiRun findClosestRun(int startPtIndex, int endPtIndex) {
        SkiRun closestRun = null;

        if (this.CurrentSkiArea != null) {

            Hashtable<Integer, Double> distances = new Hashtable<Integer, Double>();

            for (int r = 0; r < this.CurrentSkiArea.Runs.size(); r++) {
                distances.put(r, (double) 0);
            }

            for (int p = startPtIndex; p < endPtIndex; p++) {
                for (int r = 0; r < this.CurrentSkiArea.Runs.size(); r++) {
                    double newDist = this.CurrentSkiArea.Runs.get(r).GetMinDistance(Tracks.get(p));
                    double oldDist = distances.get(r);
                    distances.put(r, oldDist + newDist);

                }
            }
            // find min distance
            if (distances.size() >= 1) {
                double minDistance = distances.get(0);

                for (int i = 0; i < distances.size(); i++) {

                    if (distances.get(i) <= minDistance) {
                        closestRun = this.CurrentSkiArea.Runs.get(i);
                        minDistance = distances.get(i);
                    }
                }
            }
        }

        return closestRun;
    }

    /**
     * For every run point, finds the nearest journey point in the range and sums those minima into
     * the run's score. The run with the lowest score below 20000 is kept, and the scan over runs
     * starts at index 1.
     */
    public SkiRun findClosestRun_DEPRECATED(int startPtIndex, int endPtIndex) {
        double minRunDistance = 20000;
        SkiRun closestRun = null;

        // foreach runs
        for (int r = 1; r < this.CurrentSkiArea.Runs.size(); r++) {

            double distanceToRun = 0;
            // foreach pts of run

            for (int p = 0; p < this.CurrentSkiArea.Runs.get(r).TrackPoints.size(); p++) {
                SkiLocation locPt = this.CurrentSkiArea.Runs.get(r).TrackPoints.get(p);

                double minPtDistance = 20000;
                // foreach pts of journey, find the closest pt and distance
                for (int i = startPtIndex; i < endPtIndex; i++) {

                    double distance = Tracks.get(i).DistanceTo(locPt);
                    if (distance < minPtDistance) {
                        minPtDistance = distance;
                    }
                }

                // minimum distance found, add to distanceToRun
                distanceToRun += minPtDistance;
            }

            if (distanceToRun < minRunDistance) {
                // run may be the closest run to this segment
                closestRun = this.CurrentSkiArea.Runs.get(r);
                minRunDistance = distanceToRun;
            }
        }

        return closestRun;
    }

    /**
     * Counts RUN segments actually stored; the serialized NumberOfRuns is instead incremented in
     * getClosestSegmentId.
     */
    public int getNumberOfRuns() {
        int numberOfRuns = 0;
        for (int i = 0; i < Segments.size(); i++) {
            if (Segments.get(i).Direction == SkiJourneyTracker.RUN) {
                numberOfRuns++;
            }
        }
        return numberOfRuns;
    }

    public int getNumberOfLifts() {
        int numberOfLifts = 0;
        for (int i = 0; i < Segments.size(); i++) {
            if (Segments.get(i).Direction == SkiJourneyTracker.LIFT) {
                numberOfLifts++;
            }
        }
        return numberOfLifts;
    }

    public String getReadableStartTime() {
        return SkiHelpers.GetReadableTime(StartTime, "HH:mm:ss");
    }

    /**
     * Uses the time span from the first to the last stored fix, unlike getDurationString, which
     * measures to the current clock; it returns an empty string with fewer than two points.
     */
    public String getReadableDuration() {
        String s = "";

        if (Tracks.size() < 2) {
            s = "";
        } else {
            int duration = Math.round(Tracks.get(Tracks.size() - 1).Time - Tracks.get(0).Time);
            s = SkiHelpers.GetReadableDurationWithHours(duration);
        }

        return s;
    }

    public double getSkiDistance() {
        double skiDistance = 0;
        for (int i = 0; i < Segments.size(); i++) {
            if (Segments.get(i).Direction == SkiJourneyTracker.RUN) {
                skiDistance += Segments.get(i).Length;
            }
        }
        return skiDistance;
    }

    /**
     * Sums absolute altitude changes between consecutive points, so climbs and descents both add;
     * 100 up then 100 down gives 200.
     */
    public double getTotalVertical() {
        double totalVertical = 0;

        for (int i = 1; i < Tracks.size(); i++) {
            totalVertical += Math.abs(Tracks.get(i - 1).Altitude - Tracks.get(i).Altitude);
        }

        return totalVertical;
    }

    /**
     * Scans only segment start and end altitudes, so it returns 10000 when no segment exists;
     * getMaxAltitude likewise returns -10000.
     */
    public double getMinAltitude() {
        double minAltitude = 10000;
        for (int i = 0; i < Segments.size(); i++) {
            if (Segments.get(i).EndAltitude < minAltitude) {
                minAltitude = Segments.get(i).EndAltitude;
            }
            if (Segments.get(i).StartAltitude < minAltitude) {
                minAltitude = Segments.get(i).StartAltitude;
            }
        }
        return minAltitude;
    }

    public double getMaxAltitude() {
        double maxAltitude = -10000;
        for (int i = 0; i < Segments.size(); i++) {
            if (Segments.get(i).EndAltitude > maxAltitude) {
                maxAltitude = Segments.get(i).EndAltitude;
            }
            if (Segments.get(i).StartAltitude > maxAltitude) {
                maxAltitude = Segments.get(i).StartAltitude;
            }
        }
        return maxAltitude;
    }

    /**
     * Considers only RUN segments; lift grades are ignored.
     */
    public double getMaxGrade() {
        double maxGrade = 0;
        for (int i = 0; i < Segments.size(); i++) {
            if (Segments.get(i).MaxGrade > maxGrade && Segments.get(i).Direction == SkiJourneyTracker.RUN) {
                maxGrade = Segments.get(i).MaxGrade;
            }
        }
        return maxGrade;
    }

    public String getReadableDate() {
        return SkiHelpers.GetReadableTime(StartTime, "yyyy-MM-dd");
    }

    public String getSkiAreaName() {
        String name;
        if (CurrentSkiArea != null) {
            name = CurrentSkiArea.Name;
        } else {
            name = "[...]";
        }

        return name;
    }

    /**
     * Closes the segment left open when tracking ends, running from the last turning point to the
     * final fix. The guard on the last segment's EndPtIndex stops a second call from adding the
     * same segment again.
     */
    public void stopJourney() {

        if (Tracks.size() < 2) {
            // SKI NOT STARTED
            return;
        }
        if (Segments.size() > 0 && Segments.get(Segments.size() - 1).EndPtIndex == Tracks.size() - 1) {
            // no points have been added since last segment
            return;
        }

        switch (currentDirection) {
            case DOWN:
                lastMinIndex = Tracks.size() - 1;
                addSegment(SkiJourneyTracker.RUN, lastMaxIndex, lastMinIndex);
                break;
            case UP:
                lastMaxIndex = Tracks.size() - 1;
                addSegment(SkiJourneyTracker.LIFT, lastMinIndex, lastMaxIndex);
                break;
            // If no turn was ever detected (both indices still 0), the whole track becomes one
            // segment, a RUN when the first altitude is at least the last and a LIFT otherwise;
            // for example 2000 to 1500 gives a RUN. Once any turn exists, UNKNOWN adds nothing.
            case UNKNOWN:

                if (lastMaxIndex == 0 && lastMinIndex == 0) {
                    int startIndex = 0;
                    int endIndex = Tracks.size() - 1;

                    if (Tracks.get(startIndex).Altitude >= Tracks.get(endIndex).Altitude) {
                        addSegment(SkiJourneyTracker.RUN, startIndex, endIndex);
                    } else {
                        addSegment(SkiJourneyTracker.LIFT, startIndex, endIndex);
                    }
                }
                break;
        }
    }

    public String getDirection() {
        String dir = "---";

        if (currentDirection == SKIDIRECTION.DOWN) {
            dir = "\u2198";
        }
        if (currentDirection == SKIDIRECTION.UP) {
            dir = "\u2197";
        }

        return dir;
    }

    /**
     * Loads the static thresholds from default SharedPreferences, where each is stored as a
     * string. Integer.parseInt throws on a non-integer entry. Without an app context it falls back
     * to the same defaults and leaves RUN_RESOLUTION as it was.
     */
    public void getPrefs() {

        if (MainMenu.getAppContext() != null) {
            Context context = MainMenu.getAppContext();

            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
            ALTITUDETRIGGER = Integer.parseInt(SP.getString("min_segment_delta", "40"));
            RUN_RESOLUTION = 10;

            SEGMENT_MIN_LENGTH = Integer.parseInt(SP.getString("min_segment_length", "200"));

            // A stored 95 becomes 0.95; the double cast keeps the division from truncating to 0.
            SLOPE_PERCENTILE = Integer.parseInt(SP.getString("slope_percentile", "95")) / (double) 100;
            SLOPE_DISTANCE = Integer.parseInt(SP.getString("slope_distance", "40"));
            ALTITUDE_AVERAGE = Integer.parseInt(SP.getString("altitude_smoothing_factor", "5"));

            arePrefsLoaded = true;
        }
        else
        {
            Log.w(TAG, "getPrefs, no context, using default");

            ALTITUDETRIGGER = 40;
            SEGMENT_MIN_LENGTH = 200;
            SLOPE_PERCENTILE = 0.95;
            SLOPE_DISTANCE = 40;
            ALTITUDE_AVERAGE = 5;

            arePrefsLoaded = true;
        }
    }

    /**
     * The call that finds preferences unloaded loads them first, then records its location.
     */
    public void addLocation(Location location) {

        // Preferences must be loaded before the thresholds are read in checkAltitudeDelta and
        // computeSlope.
        if (!arePrefsLoaded) {
            getPrefs();
        }

        // StartTime and turningPt come from the first fix received, even one without altitude that
        // is then dropped.
        if (Tracks.size() < 1) {
            this.StartTime = location.getTime();
            turningPt = location;
        }

        // Fixes with no altitude are discarded entirely, since every later step depends on
        // altitude.
        if (location.hasAltitude()) {

            // average the altitude over x points (via ALTITUDE_AVERAGE) to avoid variations
            computeAltitudeAverage(location);

            // Slope, direction and totals are computed before Tracks.add, so inside those calls
            // the last element of Tracks is still the previous fix.
            SkiLocation loc = new SkiLocation(location);
            computeSlope(loc);
            checkAltitudeDelta(location);
            updateTotalDistance();
            updateTotalVertical();
            checkMaxSpeed(loc);

            Tracks.add(loc);
        }
    }

    /**
     * Replays an already built SkiLocation with no altitude smoothing; an altitude of exactly 0 is
     * treated as missing and the point is skipped.
     */
    public void addLocation(SkiLocation location) {

        if (!arePrefsLoaded) {
            getPrefs();
        }
        if (Tracks.size() < 1) {
            this.StartTime = location.Time;
            turningPt = SkiHelpers.GetLocation(location);
        }

        if (location.Altitude != 0) {

            computeSlope(location);
            checkAltitudeDelta(SkiHelpers.GetLocation(location));
            updateTotalDistance();
            updateTotalVertical();
            checkMaxSpeed(location);

            Tracks.add(location);
        }
    }

    /**
     * Replaces the fix's altitude with the mean of itself and up to ALTITUDE_AVERAGE - 1 previous
     * stored altitudes. With ALTITUDE_AVERAGE 5 and 10 stored points, indices 6 to 9 plus the new
     * fix give j = 5 values. With only 2 stored points, both are used and j = 3.
     */
    private void computeAltitudeAverage(Location location) {

        int startIndex = 0;
        if (Tracks.size() >= ALTITUDE_AVERAGE - 1) {
            startIndex = Tracks.size() - ALTITUDE_AVERAGE + 1;
        }
        int endIndex = Tracks.size();

        double avgAltitude = location.getAltitude();
        int j = 1;

        for (int i = startIndex; i < endIndex; i++) {
            j++;
            avgAltitude += Tracks.get(i).Altitude;
        }

        // j begins at 1 for the new fix and grows once per stored altitude, so it is always the
        // count of values summed.
        avgAltitude /= j;

        location.setAltitude(avgAltitude);
    }

    /**
     * Slope of the incoming point. The scan walks back through the last 50 stored points, needs
     * more than 50 points, and stops at the first point at least SLOPE_DISTANCE away. If that
     * point is also within twice SLOPE_DISTANCE and the altitude differs, the slope is |Δaltitude|
     * / distance: with SLOPE_DISTANCE 40, a point 50 m back and 10 m higher gives 0.2. Otherwise
     * the slope stays 0.
     */
    private void computeSlope(SkiLocation locTo) {
        double slope = 0;

        if (Tracks.size() > 50) {
            int startIndex = Tracks.size() - 1;
            int endindex = Tracks.size() - 50;

            boolean found = false;

            for (int i = startIndex; i >= endindex; i--) {

                if (found) {
                    break;
                }

                double distance = SkiHelpers.GetDistanceTo(locTo, Tracks.get(i));

                if (distance >= SLOPE_DISTANCE) {

                    double delta = Math.abs(locTo.Altitude - Tracks.get(i).Altitude);

                    if (delta != 0 && distance <= SLOPE_DISTANCE * 2) {

                        slope = delta / distance;
                    }
                    found = true;
                }

            }
        }

        locTo.Slope = slope;
    }

    /**
     * Same rule as computeSlope, but for an already stored point. The window of up to 51 indices
     * includes the point itself, and it is clipped at 0, so early points also get a slope.
     */
    public void reComputeSlope(int locIndex) {

        double slope = 0;
        int endindex =  Math.max(0,locIndex - 50);

        boolean found = false;

        for (int i = locIndex; i >= 0 && i >= endindex; i--) {

            if (found) {
                break;
            }

            double distance = SkiHelpers.GetDistanceTo(Tracks.get(locIndex), Tracks.get(i));

            if (distance >= SLOPE_DISTANCE) {

                double delta = Math.abs(Tracks.get(locIndex).Altitude - Tracks.get(i).Altitude);

                if (delta != 0 && distance <= SLOPE_DISTANCE * 2) {

                    slope = delta / distance;
                }
                found = true;
            }

        }

        Tracks.get(locIndex).Slope = slope;
    }

    /**
     * Mean Speed of the last five stored points; it returns 0 until more than five points exist.
     */
    public double getAverageSpeed() {
        double sustainedSpeed = 0;
        if (Tracks.size() > 5) {
            int end = Tracks.size();
            int start = Tracks.size() - 5;

            for (int i = start; i < end; i++) {
                sustainedSpeed += Tracks.get(i).Speed;
            }

            sustainedSpeed /= 5;
        }

        return sustainedSpeed;
    }

    /**
     * The MaxSpeed == 0 test lets the first point set the value even when its speed is 0.
     */
    private void checkMaxSpeed(SkiLocation loc) {
        if (loc.Speed > MaxSpeed || MaxSpeed == 0) {
            MaxSpeed = loc.Speed;
        }
    }

    /**
     * Adds the distance between the two most recently stored points in Tracks; it reads Tracks as
     * it stands at the time of the call.
     */
    private void updateTotalDistance() {
        double distance = 0;
        if (Tracks.size() >= 2) {
            distance = SkiHelpers.GetDistanceTo(Tracks.get(Tracks.size() - 2), Tracks.get(Tracks.size() - 1));
        }
        TotalDistance += distance;
    }

    /**
     * Only drops in altitude are added, so DownhillDistance holds total descent in altitude units:
     * 1800 followed by 1790 adds 10, and a climb adds nothing.
     */
    private void updateTotalVertical() {
        double vertical = 0;
        if (Tracks.size() >= 2) {
            vertical = Tracks.get(Tracks.size() - 2).Altitude - Tracks.get(Tracks.size() - 1).Altitude;
        }

        if (vertical > 0) {
            DownhillDistance += vertical;
        }
    }

    /**
     * Sorts the range's slopes and takes the SLOPE_PERCENTILE position, so a few noisy spikes do
     * not set the grade. With 20 points at 0.95, round(19.0) = 19 is the largest value. With 10
     * points, round(9.5) = 10 is clamped to 9. The range must not be empty: with start == end the
     * index becomes -1 and the access throws.
     */
    public double findWeightedMaxSlope(int startIndex, int endIndex) {

        int size = endIndex - startIndex;
        double[] slopeArray = new double[size];

        for (int i = startIndex; i < endIndex; i++) {
            slopeArray[i - startIndex] = Tracks.get(i).Slope;
        }

        Arrays.sort(slopeArray);

        // Caps the shared static threshold itself, which affects every instance.
        if (SLOPE_PERCENTILE > 1) {
            SLOPE_PERCENTILE = 1;
        }

        int index = (int) Math.round(size * SLOPE_PERCENTILE);

        if (index >= slopeArray.length) {
            index = slopeArray.length - 1;
        }

        double maxSlope = slopeArray[index];


        return maxSlope;
    }

    public double findMaxSlope(int startIndex, int endIndex) {

        double maxSlope = 0;

        for (int i = startIndex; i < endIndex; i++) {
            if (Tracks.get(i).Slope > maxSlope) {
                maxSlope = Tracks.get(i).Slope;
            }
        }

        return maxSlope;
    }

    /**
     * Direction state machine fed with each new fix before it is stored. The first fix only seeds
     * currentLastAlt and the min and max altitudes.
     */
    private void checkAltitudeDelta(Location location) {

        double altitude = location.getAltitude();

        if (Tracks.size() == 0) {
            currentLastAlt = altitude;
            MinAltitude = altitude;
            MaxAltitude = altitude;
        } else {

            // get new min and max
            if (altitude > MaxAltitude) {
                MaxAltitude = altitude;
            }
            if (altitude < MinAltitude) {
                MinAltitude = altitude;
            }

            // Example with ALTITUDETRIGGER 40: while UP, steps of -15, -15 and -15 bring
            // directionDelta to -45. Rises in between are clamped back toward 0 by the UP rule
            // below.
            double altVariation = altitude - currentLastAlt;
            directionDelta += altVariation;

            // if going down
            if (currentDirection == SKIDIRECTION.DOWN && directionDelta < 0) {
                directionDelta = 0;
            }

            // if going up
            if (currentDirection == SKIDIRECTION.UP && directionDelta > 0) {
                directionDelta = 0;
            }

            currentLastAlt = altitude;

            // check to see if a change in ski direction (up or down) has occured
            NewSegLength = location.distanceTo(turningPt);

            if (directionDelta <= -ALTITUDETRIGGER && NewSegLength > SEGMENT_MIN_LENGTH && currentDirection != SKIDIRECTION.DOWN) {
                changeState(SKIDIRECTION.DOWN);
            }

            if (directionDelta >= ALTITUDETRIGGER && NewSegLength > SEGMENT_MIN_LENGTH && currentDirection != SKIDIRECTION.UP) {
                changeState(SKIDIRECTION.UP);
            }

        }
    }

    public double getDelta() {
        return directionDelta;
    }

    /**
     * On a turn, resets the accumulator, finds the turning point among stored points and, if the
     * old direction was the opposite one, closes that segment and moves turningPt to the turn.
     * Leaving UNKNOWN only sets the direction.
     */
    private void changeState(SKIDIRECTION dir) {

        if (lastMaxIndex >= Tracks.size() || lastMaxIndex >= Tracks.size()) {
            return;
        }

        switch (dir) {
            case UP:
                directionDelta = 0;

                // Lowest stored point from the previous high onward becomes the end of the run
                // that is closing.
                lastMinIndex = findLastMinIndex(lastMaxIndex);

                if (currentDirection == SKIDIRECTION.DOWN) {
                    addSegment(SkiJourneyTracker.RUN, lastMaxIndex, lastMinIndex);
                    turningPt = SkiHelpers.GetLocation(Tracks.get(lastMinIndex));
                }

                currentDirection = SKIDIRECTION.UP;
                break;
            case DOWN:
                directionDelta = 0;
                lastMaxIndex = findLastMaxIndex(lastMinIndex);

                if (currentDirection == SKIDIRECTION.UP) {
                    addSegment(SkiJourneyTracker.LIFT, lastMinIndex, lastMaxIndex);
                    turningPt = SkiHelpers.GetLocation(Tracks.get(lastMaxIndex));
                }

                currentDirection = SKIDIRECTION.DOWN;
                break;
            default:
                break;
        }
    }

    /**
     * The parameter shadows the field lastMinIndex. Only strictly higher altitudes move the
     * result, so the earliest of equal peaks wins. When no later point is higher, the field
     * lastMaxIndex keeps and returns its previous value; findLastMinIndex mirrors this for lows.
     */
    private int findLastMaxIndex(int lastMinIndex) {

        double maxAltitude = Tracks.get(lastMinIndex).Altitude;

        for (int i = lastMinIndex; i < Tracks.size(); i++) {
            if (Tracks.get(i).Altitude > maxAltitude) {
                maxAltitude = Tracks.get(i).Altitude;
                lastMaxIndex = i;
            }
        }

        return lastMaxIndex;
    }

    private int findLastMinIndex(int lastMaxIndex) {

        double minAltitude = Tracks.get(lastMaxIndex).Altitude;

        for (int i = lastMaxIndex; i < Tracks.size(); i++) {

            if (Tracks.get(i).Altitude < minAltitude) {
                minAltitude = Tracks.get(i).Altitude;
                lastMinIndex = i;
            }
        }

        return lastMinIndex;
    }

    /**
     * Looks up the area run or lift matching a segment and returns its ID, or null. NumberOfRuns
     * is incremented for every RUN request, whether or not a run was found.
     */
    public String getClosestSegmentId(int dir, int startindex, int endindex) {

        String id = null;
        SkiRun run = null;
        SkiLift lift;

        switch (dir) {
            case SkiJourneyTracker.RUN:
                run = findClosestRun(startindex, endindex);
                if (run != null) {
                    id = run.ID;
                }
                NumberOfRuns++;
                break;
            case SkiJourneyTracker.LIFT:
                lift = findClosestLift(Tracks.get(startindex), Tracks.get(endindex));
                if (lift != null) {
                    id = lift.ID;
                }
                break;
            default:
                break;
        }


        return id;
    }

    /**
     * Builds and stores a segment only when start < end and both are valid Tracks indices.
     * Otherwise it returns an unstored SkiSegment that carries just the journey ID.
     */
    public SkiSegment addSegment(int dir, int startindex, int endindex) {

        SkiSegment s = new SkiSegment(ID);

        if (startindex < endindex && startindex < Tracks.size() && endindex < Tracks.size()) {

            s.Direction = dir;
            s.StartTime = Tracks.get(startindex).Time;

            // Runs record peak point speed; lifts record an average of moving points, which
            // getAvgSpeed computes.
            if (dir == SkiJourneyTracker.RUN) {
                s.MaxSpeed = getMaxSpeed(startindex, endindex);
            }

            if (dir == SkiJourneyTracker.LIFT) {
                s.MaxSpeed = getAvgSpeed(startindex, endindex);
            }

            // The range must not be empty here; the guard above ensures start < end.
            s.MaxGrade = findWeightedMaxSlope(startindex, endindex);
            s.StartAltitude = Tracks.get(startindex).Altitude;
            s.EndAltitude = Tracks.get(endindex).Altitude;
            s.Duration = Tracks.get(endindex).Time - Tracks.get(startindex).Time;
            s.StartPtIndex = startindex;
            s.EndPtIndex = endindex;
            s.JourneyID = ID;
            s.Length = getLength(startindex, endindex);
            s.id = UUID.randomUUID().toString();
            double distance = 0;

            for (int i = startindex; i < endindex-1;i++)
            {
                distance += SkiHelpers.GetDistanceTo(Tracks.get(i), Tracks.get(i+1));
            }

            s.Length = distance;

            // Matching runs after the segment's geometry is set and may increment NumberOfRuns.
            s.RunOrLiftId = getClosestSegmentId(dir, startindex, endindex);

            Segments.add(s);
        }

        return s;
    }

    /**
     * Sums step distances for consecutive pairs starting at startindex, with the loop stopping
     * before endindex.
     */
    private double getLength(int startindex, int endindex) {
        double length = 0;
        for (int i = startindex + 1; i < endindex; i++) {
            length += SkiHelpers.GetDistanceTo(Tracks.get(i-1), Tracks.get(i));
        }
        return length;
    }

    private double getMaxSpeed(int start, int stop) {

        double maxSpeed = 0;

        for (int i = start; i < stop; i++) {
            if (Tracks.get(i).Speed > maxSpeed) {
                maxSpeed = Tracks.get(i).Speed;
            }
        }

        return maxSpeed;
    }

    /**
     * Averages only speeds above 1, so stopped samples do not pull the figure down: speeds 0, 2
     * and 4 give 3. It returns 0 when no point qualifies.
     */
    private double getAvgSpeed(int start, int stop) {


        double avgSpeed = 0;

        double totalSpeed = 0;
        int nbOfPts = 0;

        for (int i = start; i < stop; i++) {
            if (Tracks.get(i).Speed > 1) {
                nbOfPts++;
                totalSpeed += Tracks.get(i).Speed;
            }
        }

        if (totalSpeed > 0 && nbOfPts > 0) {
            avgSpeed = totalSpeed / nbOfPts;
        }


        return avgSpeed;
    }

    public SkiLift findClosestLift(SkiLocation start, SkiLocation end) {
        SkiLift lift = null;

        if (this.CurrentSkiArea != null) {
            lift = this.CurrentSkiArea.FindClosestLift(start, end);
        }

        return lift;
    }

    /**
     * Elapsed time from the first stored fix to the current system clock, so the value keeps
     * growing while tracking is live.
     */
    public String getDurationString() {
        String s = "";

        if (Tracks.size() < 1) {
            s = "00:00:00";
        } else {
            long duration = System.currentTimeMillis() - Tracks.get(0).Time;
            s = SkiHelpers.GetReadableDurationWithHours(duration);
        }

        return s;
    }

    public long getDuration() {

        if (Tracks.size() < 1) {
            return 0;
        } else {
            long duration = System.currentTimeMillis() - Tracks.get(0).Time;
            return duration;
        }

    }

    /**
     * Span between the first and last stored fixes, independent of the clock; 0 with fewer than
     * two points.
     */
    public long getDurationMillis() {
        if (Tracks.size() < 2) {
            return 0;
        }

        long duration = Tracks.get(Tracks.size() - 1).Time - Tracks.get(0).Time;

        return duration;
    }

    public SkiLocation getLastSkiLocation() {
        SkiLocation last = null;

        if (Tracks.size() > 0) {
            last = Tracks.get(Tracks.size() - 1);
        }

        return last;
    }

    /**
     * Rebuilds a stored segment's figures from Tracks after its point indices or points have
     * changed. Out-of-range segment numbers are ignored.
     */
    public void updateSegmentStats(int segNb) {

        if (segNb < 0 || segNb >= Segments.size()) {
            return;
        }

        SkiSegment seg = Segments.get(segNb);


        // Slopes are recomputed first because MaxGrade depends on them.
        computeSlope(seg);

        // re compute length
        seg.Length = getLength(seg.StartPtIndex, seg.EndPtIndex);

        // re compute max speed
        seg.MaxSpeed = getMaxSpeed(seg.StartPtIndex, seg.EndPtIndex);

        seg.StartTime = Tracks.get(seg.StartPtIndex).Time;

        seg.Duration = Tracks.get(seg.EndPtIndex).Time - Tracks.get(seg.StartPtIndex).Time;
        seg.StartAltitude = Tracks.get(seg.StartPtIndex).Altitude;
        seg.EndAltitude = Tracks.get(seg.EndPtIndex).Altitude;
    }

    /**
     * Recomputes the stored slope of each point in the segment, then derives MaxGrade from those
     * values with the percentile rule.
     */
    public void computeSlope(SkiSegment seg) {

        // re compute slope
        int startIndex = seg.StartPtIndex;
        int endIndex = seg.EndPtIndex;

        for (int i = startIndex; i < endIndex; i++) {
            reComputeSlope(i);
        }


        seg.MaxGrade = findWeightedMaxSlope(seg.StartPtIndex, seg.EndPtIndex);
    }

    public void computeAllSlopes(){
        for (int i = 0; i < Tracks.size(); i++) {
            reComputeSlope(i);
        }
    }

    /**
     * Unlike addLocation, this does not set StartTime. It also derives speed from the previous
     * point.
     */
    public void addLocationFromRunKeeper(SkiLocation loc) {

        if (!arePrefsLoaded) {
            getPrefs();
        }

        if (Tracks.size() < 1) {
            turningPt = SkiHelpers.GetLocation(loc);
        }

        if (loc.Altitude != 0) {

            computeSlope(loc);
            computeSpeed(loc);
            checkAltitudeDelta(SkiHelpers.GetLocation(loc));
            updateTotalDistance();
            updateTotalVertical();
            checkMaxSpeed(loc);

            Tracks.add(loc);
        }


    }

    /**
     * Derives speed from the last stored point and this one only when more than two points exist;
     * otherwise loc keeps the speed it came with.
     */
    private void computeSpeed(SkiLocation loc) {
        if (Tracks.size() > 2) {
            loc.Speed = (float) SkiHelpers.GetRealSpeed(Tracks.get(Tracks.size() - 1), loc);
        }
    }
}
