/*
 * Represents a named run as an ordered list of track points with a random UUID id. Simple XML
 * reads it from Run, ID, Name and a WayPoints list, and AppendXML writes the same shape by hand.
 * GetMinDistance measures how near a point comes to the run.
 */
package com.torlafen.skijourney;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.xmlpull.v1.XmlSerializer;

@Root(name = "Run")
public class SkiRun {

    public SkiRun()
    {
        TrackPoints = new ArrayList<SkiLocation>();
        ID = UUID.randomUUID().toString();
    }

    public SkiRun(String name)
    {
        SkiLocation tagLocation = new SkiLocation();
        TrackPoints = new ArrayList<SkiLocation>();
        this.Name = name;
        tagLocation.Latitude = 0.0;
        tagLocation.Longitude = 0.0;
        tagLocation.Altitude = 0.0;
        this.ID = UUID.randomUUID().toString();
    }

    public SkiRun(String name, ArrayList<SkiLocation> tracks)
    {
        this.ID = UUID.randomUUID().toString();
        // Keeps the caller's list itself, so later changes to that list show up in the run.
        this.TrackPoints = tracks;
        this.Name = name;
    }

    @ElementList(name = "WayPoints")
    public ArrayList<SkiLocation> TrackPoints;

    @Element(name = "ID")
    public String ID;

    @Element(name = "Name")
    public String Name;


    /**
     * Each point writes its own Position element inside WayPoints.
     */
    public void AppendXML(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "Run");
        AddXML(serializer, "ID", ID);
        AddXML(serializer, "Name", Name);
        serializer.startTag(null, "WayPoints");
        for(int i=0;i < TrackPoints.size(); i++) {
            TrackPoints.get(i).AppendXML(serializer);
        }
        serializer.endTag(null, "WayPoints");
        serializer.endTag(null, "Run");
    }

    private static void AddXML(XmlSerializer serializer, String Tag, String content) throws IOException {
        serializer.startTag(null, Tag);
        serializer.text(content);
        serializer.endTag(null, Tag);
    }

    /**
     * Returns the smallest DistanceToWithAltitude to any track point, capped at 20000. With no
     * points, or with every point farther away, it returns 20000; with points at 50 and 35 it
     * returns 35.
     */
    public double GetMinDistance(SkiLocation skiLocation) {
        double distance = 20000;
        for(int i=0;i < TrackPoints.size();i++)
        {
            double d = TrackPoints.get(i).DistanceToWithAltitude(skiLocation);
            if(d < distance)
            {
                distance = d;
            }
        }
        return distance;
    }
}
