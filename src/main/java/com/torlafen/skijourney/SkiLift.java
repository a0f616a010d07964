/*
 * Holds a lift's name, id, base and summit. Simple XML reads it through the annotations, and
 * AppendXML writes the same Lift, ID, Name, Base and Summit elements by hand.
 */
package com.torlafen.skijourney;

import java.io.IOException;
import java.util.UUID;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.xmlpull.v1.XmlSerializer;

@Root(name = "Lift")
public class SkiLift {

    public SkiLift(){

    }

    /**
     * Each call draws a fresh random UUID, so two lifts built from the same data still differ by
     * ID. The no-argument constructor leaves every field null for the XML reader to fill.
     */
    public SkiLift(String name, double baseLat, double baseLng, double baseAlt, double summitLat, double summitLng, double summitAlt)
    {
        Name = name;

        Base = new SkiLocation();
        Base.Latitude = baseLat;
        Base.Longitude = baseLng;
        Base.Altitude = baseAlt;

        Summit = new SkiLocation();
        Summit.Latitude = summitLat;
        Summit.Longitude = summitLng;
        Summit.Altitude = summitAlt;

        ID = UUID.randomUUID().toString();
    }

    @Element(name = "Name")
    public String Name;

    @Element(name = "ID")
    public String ID;

    @Element(name = "Base")
    public SkiLocation Base;

    @Element(name = "Summit")
    public SkiLocation Summit;

    /**
     * Base and Summit must be non-null. Their Lat, Lon and Alt are written straight inside the
     * Base and Summit tags, with no Position element.
     */
    public void AppendXML(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "Lift");
        AddXML(serializer, "ID", ID);
        AddXML(serializer, "Name", Name);
        serializer.startTag(null, "Base");
        Base.AppendXMLDataOnly(serializer);
        serializer.endTag(null, "Base");
        serializer.startTag(null, "Summit");
        Summit.AppendXMLDataOnly(serializer);
        serializer.endTag(null, "Summit");
        serializer.endTag(null, "Lift");
    }

    private static void AddXML(XmlSerializer serializer, String Tag, String content) throws IOException {
        serializer.startTag(null, Tag);
        serializer.text(content);
        serializer.endTag(null, Tag);
    }
}
