package com.torlafen.skijourney;

import com.google.gson.annotations.SerializedName;

/**
 * The distance covered, in metres, at a time of a RunKeeper activity (seconds from its start).
 */
class Distance {

  @SerializedName("timestamp")
  public double Timestamp;

  @SerializedName("distance")
  public double Distance;

}
