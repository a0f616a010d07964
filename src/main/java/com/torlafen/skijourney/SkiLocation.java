/*
 * Stores one point with latitude, longitude and altitude, plus speed and time when built from an
 * Android Location. Gson names come from SerializedName, and Simple XML reads Lat, Lon and Alt.
 * Slope is transient, so Gson leaves it out. Distances are computed through
 * android.location.Location, and AppendXML writes the three values that Simple XML reads.
 */
package com.torlafen.skijourney;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.xmlpull.v1.XmlSerializer;

@Root(name = "Position")
public class SkiLocation {

    @SerializedName("latitude")
    @Element(name = "Lat")
    public double Latitude;

    @SerializedName("longitude")
    @Element(name= "Lon")
    public double Longitude;

    @SerializedName("altitude")
    @Element(name= "Alt")
    public double Altitude;

    /**
     * Filled by callers; Clone copies it, but the Location constructor leaves it at zero.
     */
    public transient double Slope;

    @SerializedName("speed")
    public float Speed;

    @SerializedName("time")
    public long Time;

    public SkiLocation(){

    }

    public SkiLocation(double lat, double lng, double alt)
    {
        Latitude = lat;
        Longitude = lng;
        Altitude = alt;
    }

    /**
     * Copies all six fields into a new object. They are primitives, so changing the copy never
     * touches this point.
     */
    public SkiLocation Clone(){
        SkiLocation c = new SkiLocation();
        c.Time = this.Time;
        c.Latitude = this.Latitude;
        c.Longitude = this.Longitude;
        c.Altitude = this.Altitude;
        c.Slope = this.Slope;
        c.Speed = this.Speed;
        return c;
    }

    public SkiLocation(Location location){
        this.Altitude = location.getAltitude();
        this.Latitude = location.getLatitude();
        this.Longitude = location.getLongitude();
        this.Speed = location.getSpeed();
        this.Time = location.getTime();
    }

    /**
     * Builds two temporary Locations and returns Location.distanceTo in metres. That is a ground
     * distance from latitude and longitude, so the altitudes set here do not change it.
     */
    public double DistanceTo(SkiLocation loc) {
        Location loc1 = new Location("");
        loc1.setAltitude(this.Altitude);
        loc1.setLatitude(this.Latitude);
        loc1.setLongitude(this.Longitude);

        Location loc2 = new Location("");
        loc2.setAltitude(loc.Altitude);
        loc2.setLatitude(loc.Latitude);
        loc2.setLongitude(loc.Longitude);

        return loc1.distanceTo(loc2);
    }

    /**
     * Adds the height difference to the ground distance; e.g. points 300 m apart at altitudes 1500
     * and 1420 give 380.
     */
    public double DistanceToWithAltitude(SkiLocation loc) {
        return DistanceTo(loc) + Math.abs(this.Altitude - loc.Altitude);
    }

    public void AppendXML(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "Position");
        // Concatenating with an empty string gives the Double.toString form, e.g. "45.5".
        AddXML(serializer, "Lat", this.Latitude + "");
        AddXML(serializer, "Lon", this.Longitude+ "");
        AddXML(serializer, "Alt", this.Altitude+ "");
        serializer.endTag(null, "Position");
    }
    private static void AddXML(XmlSerializer serializer, String Tag, String content) throws IOException {
        serializer.startTag(null, Tag);
        serializer.text(content);
        serializer.endTag(null, Tag);
    }

    /**
     * Writes the three values without a Position wrapper, for callers such as SkiLift that supply
     * the enclosing tag.
     */
    public void AppendXMLDataOnly(XmlSerializer serializer) throws IOException {

        AddXML(serializer, "Lat", this.Latitude + "");
        AddXML(serializer, "Lon", this.Longitude+ "");
        AddXML(serializer, "Alt", this.Altitude+ "");
    }
}
