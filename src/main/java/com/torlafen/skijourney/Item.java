/*
 * Plain data holders whose public fields Gson fills from JSON or writes to it, each field bound to
 * a snake_case key by its annotation; the outer type holds one activity's summary, and the inner
 * type repeats those keys and adds notes, a path and distance lists.
 */
package com.torlafen.skijourney;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Name:    Item
 * Access:  (package-private)
 */
class Item {
    @SerializedName("duration")
    public double Duration;

    @SerializedName("type")
    public String Type;

    @SerializedName("start_time")
    public String StartTime;

    @SerializedName("total_distance")
    public double TotalDistanceInMeters;

    @SerializedName("uri")
    public String Uri;

    /**
     * As a non-static inner class, it can only be created in Java code through an enclosing Item
     * instance.
     */
    public class FitnessActivityPost {

        @SerializedName("duration")
        public double Duration;

        @SerializedName("type")
        public String Type;

        @SerializedName("total_distance")
        public double TotalDistanceInMeters;

        @SerializedName("start_time")
        public String StartTime;

        @SerializedName("notes")
        public String Notes;

        @SerializedName("path")
        public ArrayList<Path> Path;

        @SerializedName("distance")
        public ArrayList<Distance> Distance;
    }//FitnessActivityPost
}//Item
