/*
 * Gson holder for one page of an activity feed; the empty Items list set in the constructor stays
 * when the JSON has no "items" key.
 */
package com.torlafen.skijourney;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

class FitnessActivityFeed {

  @SerializedName("next")
  public String Next;

  @SerializedName("size")
  public int Size;

  @SerializedName("items")
  public ArrayList<Item> Items;

  public ArrayList<FitnessActivity> Activities;

  public FitnessActivityFeed()
  {
    Items = new ArrayList<Item>();
  }

}
