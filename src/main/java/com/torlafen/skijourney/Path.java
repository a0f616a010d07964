package com.torlafen.skijourney;

import com.google.gson.annotations.SerializedName;

/**
 * A point of a RunKeeper activity's path; timestamp is in seconds from the activity's start.
 */
class Path {

  @SerializedName("timestamp")
  public double Timestamp;

  @SerializedName("latitude")
  public double Latitude;

  @SerializedName("longitude")
  public double Longitude;

  @SerializedName("altitude")
  public double Altitude;

  @SerializedName("type")
  public String Type;

}
