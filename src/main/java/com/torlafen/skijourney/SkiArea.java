/*
 * Holds a ski area's identity together with its lifts, runs and base locations, and finds lifts
 * and runs by ID or by how close they are to a pair of positions. The three lists are transient
 * and travel as JSON strings instead. PrepareForSerialization writes the strings from the lists
 * and RestoreFromSerialization rebuilds the lists from them, so the first must run before storing
 * and the second after loading. A nested class takes record fields that hold JSON text, renames
 * some keys and goes through the same restore path to build a SkiArea.
 */
package com.torlafen.skijourney;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.UUID;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="SkiArea")
public class SkiArea {

    private static final String TAG = "SkiArea";

    @Element(name="Region")
    public String Region;

    @Element(name="ID")
    public String ID;

    @Element(name="Name")
    public String Name;

    /**
     * Transient, so Gson leaves these counters and the lists below out when it serializes a
     * SkiArea.
     */
    public transient int TotalRuns = 0;
    public transient long LastVisit = 0;
    public transient int TotalJourneys = 0;
    private String JsonBaseLocations;
    private String JsonLifts;
    private String JsonRuns;

    @ElementList(name="Lifts")
    public transient ArrayList<SkiLift> Lifts = new ArrayList<>();

    @ElementList(name="Runs")
    public transient ArrayList<SkiRun> Runs = new ArrayList<>();

    @ElementList(name="Bases")
    public transient ArrayList<SkiLocation> BaseLocations = new ArrayList<>();

    public SkiArea() {
        Region = "CANADA/QUÉBEC";
        ID = "";
        Name = "[...]";
    }

    /**
     * Starts the area with one base at the given position (third argument 0), a fresh random ID
     * and a placeholder run and lift named ---. The name-and-region constructor adds none of
     * these.
     */
    public SkiArea(String name, double lat, double lng){
        SkiLocation base = new SkiLocation(lat, lng, 0);
        BaseLocations.add(base);
        Name = name;
        Region = "CANADA/QUÉBEC";
        ID = UUID.randomUUID().toString();
        AddUnknownRunAndLift();
    }

    public SkiArea(String name, String region){
        Name = name;
        Region = region;
        ID = UUID.randomUUID().toString();
    }

    /**
     * Scans every lift without stopping at a match, so with duplicate IDs the last one wins;
     * returns null when none match. GetSkiRun works the same way over Runs.
     */
    public SkiLift GetSkiLift(String id)
    {
        SkiLift lift = null;
        for(int i =0; i<Lifts.size(); i++)
        {
            if(Lifts.get(i).ID.equals(id)) lift = Lifts.get(i);
        }

        return lift;
    }

    public SkiRun GetSkiRun(String id)
    {
        SkiRun run = null;
        for(int i =0; i<Runs.size(); i++)
        {
            if(Runs.get(i).ID.equals(id)) run = Runs.get(i);
        }

        return run;
    }

    private void AddUnknownRunAndLift()
    {
        SkiRun run = new SkiRun("---");
        Runs.add(run);

        SkiLift lift = new SkiLift("---", 0, 0, 0, 0,0, 0);
        Lifts.add(lift);
    }

    public void PrepareForSerialization()
    {
        Gson gson = new Gson();
        JsonBaseLocations = gson.toJson(this.BaseLocations);
        JsonLifts = gson.toJson(this.Lifts);
        JsonRuns = gson.toJson(this.Runs);
    }

    public void RestoreFromSerialization()
    {
        Gson gson = new Gson();
        Type baseLocationsType = new TypeToken<ArrayList<SkiLocation>>(){}.getType();
        Type liftsType = new TypeToken<ArrayList<SkiLift>>(){}.getType();
        Type runsType = new TypeToken<ArrayList<SkiRun>>(){}.getType();

        // Each list is replaced by a newly parsed one, so references held to the old lists no
        // longer see the area's contents.
        BaseLocations = gson.fromJson(JsonBaseLocations, baseLocationsType);
        Runs = gson.fromJson(JsonRuns, runsType);
        Lifts = gson.fromJson(JsonLifts, liftsType);
    }

    /**
     * Scores each lift as the distance from startLocation to its Base plus the distance from
     * endLocation to its Summit, and keeps the lowest score below 20000; given scores of 150 and
     * 90, the second lift is chosen. Ties keep the earlier lift. The result is null when the list
     * is empty or no score is below 20000.
     */
    public SkiLift FindClosestLift(SkiLocation startLocation, SkiLocation endLocation)
    {
        SkiLift lift = null;
        double minDistance = 20000;

        for (int i =0;i<Lifts.size(); i++)
        {
            double distance = SkiHelpers.GetDistanceTo(startLocation, Lifts.get(i).Base) + SkiHelpers.GetDistanceTo(endLocation, Lifts.get(i).Summit);

            if(distance<minDistance)
            {
                minDistance = distance;
                lift = Lifts.get(i);
            }
        }


        return lift;
    }



     /**
      * Bases, Lifts and Runs hold JSON text. ToSkiArea copies ID, Name and Region and parses those
      * three; the other fields play no part in the conversion.
      */
     public class AzureSkiArea {
         public String ID;
         public String Name;
         public String Region;
         public String Bases;
         public String Lifts;
         public String Runs;
         public double Longitude;
         public double Latitude;
         public int Version;
         public int Access;
         public String Author;

         public AzureSkiArea(){

         }

         public SkiArea ToSkiArea()
         {
             SkiArea a = new SkiArea();
             a.ID = ID;
             a.Region = Region;
             a.Name = Name;

             a.JsonBaseLocations = CorrectJsonString(Bases);
             a.JsonRuns = CorrectJsonString(Runs);
             a.JsonLifts = CorrectJsonString(Lifts);

             a.RestoreFromSerialization();

             return a;
         }

         /**
          * Lowercases the listed key names wherever they occur in the text, including inside
          * longer words, so StartTime becomes Starttime and MaxSpeed becomes Maxspeed.
          */
         private String CorrectJsonString(String s)
         {
             String res = s.replace("Latitude", "latitude");
             res = res.replace("Longitude", "longitude");
             res = res.replace("Altitude", "altitude");
             res = res.replace("Time", "time");
             res = res.replace("Speed", "speed");

             return res;
         }
     }

}
