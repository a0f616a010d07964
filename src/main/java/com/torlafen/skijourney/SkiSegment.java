/*
 * Holds one leg of a journey, run or lift, with a random id, the owning journey's id, point
 * indices, altitudes, timing and speed. Until callers fill them, fields hold zero, empty text, or
 * -1 for Direction.
 */
package com.torlafen.skijourney;

import java.util.UUID;

//A segment can point to a run or a lift
public class SkiSegment {
    /**
     * Transient, so Gson and Java serialization leave it out.
     */
    transient public int RunNumber;
    public String id = "";
    public String JourneyID = "";
    public double MaxSpeed = 0.0;
    public int Direction = -1;
    public int StartPtIndex = 0;
    public int EndPtIndex = 0;
    public double StartAltitude = 0.0;
    public double EndAltitude = 0.0;
    public String Name = "";
    public double Length = 0.0;
    public long StartTime = 0;
    public long Duration = 0;
    public double MaxGrade = 0.0;
    public String RunOrLiftId = "";

    public SkiSegment(String journeyID)
    {
        id = UUID.randomUUID().toString();
        JourneyID = journeyID;
    }
}
