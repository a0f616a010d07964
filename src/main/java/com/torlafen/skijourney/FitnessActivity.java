/*
 * Gson data holder for one fitness activity record, read from JSON. Each field's SerializedName
 * gives the exact JSON key it is filled from, so a Java field can be renamed without breaking
 * parsing, but the key cannot. Fields declared as ArrayList<Object> take Gson's generic values,
 * such as maps, lists, strings and numbers. Distance and Path are read as typed lists of their own
 * classes. A key missing from the JSON leaves its field at the Java default: null, 0 or false.
 */
package com.torlafen.skijourney;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

class FitnessActivity {

  @SerializedName("activity")
  public String Activity;

  @SerializedName("calories")
  public ArrayList<Object> Calories;

  @SerializedName("climb")
  public double Climb;

  @SerializedName("distance")
  public ArrayList<Distance> Distance;

  @SerializedName("duration")
  public double Duration;

  @SerializedName("equipment")
  public String Equipment;

  @SerializedName("heart_rate")
  public ArrayList<Object> HeartRate;

  @SerializedName("images")
  public ArrayList<Object> Images;

  @SerializedName("is_live")
  public boolean IsLive;

  @SerializedName("nearest_nutrition")
  public String NearestNutrition;

  @SerializedName("nearest_teammate_background_activities")
  public ArrayList<Object> NearestTeammateBackgroundActivities;

  @SerializedName("nearest_teammate_diabetes")
  public ArrayList<Object> NearestTeammateDiabetes;

  @SerializedName("nearest_teammate_fitness_activities")
  public ArrayList<String> NearestTeammateFitnessActivities;

  @SerializedName("nearest_teammate_general_measurements")
  public ArrayList<Object> NearestTeammateGeneralMeasurements;

  @SerializedName("nearest_teammate_nutrition")
  public ArrayList<Object> NearestTeammateNutrition;

  @SerializedName("nearest_teammate_sleep")
  public ArrayList<Object> NearestTeammateSleep;

  @SerializedName("nearest_teammate_strength_training_activities")
  public ArrayList<Object> NearestTeammateStrengthTrainingActivities;

  @SerializedName("nearest_teammate_weight")
  public ArrayList<Object> NearestTeammateWeight;

  @SerializedName("nearest_weight")
  public String NearestWeight;

  @SerializedName("notes")
  public String Notes;

  @SerializedName("path")
  public ArrayList<Path> Path;

  @SerializedName("previous")
  public String Previous;

  @SerializedName("source")
  public String Source;

  /**
   * Kept as the raw JSON string; it is not parsed into a date here.
   */
  @SerializedName("start_time")
  public String StartTime;

  @SerializedName("total_calories")
  public int TotalCalories;

  /**
   * Filled from the "total_distance" key with no unit conversion.
   */
  @SerializedName("total_distance")
  public double TotalDistanceInMeters;

  @SerializedName("type")
  public String Type;

  @SerializedName("uri")
  public String Uri;

  /**
   * This key is camel case, unlike the other keys, and Gson matches it exactly as written.
   */
  @SerializedName("userID")
  public int UserID;

}
