/*
 * Stores ski areas, journeys and their segments in SQLite. Each object is saved as a Gson JSON
 * blob next to a few plain columns that the queries filter and sort on. open() must be called
 * before any other method, because every query goes through the database field that open() sets,
 * and close() releases the helper. createJourney replaces a journey row and rewrites all its
 * segment rows; getJourney reverses this through cursorToJourney, which rebuilds tracks, segments
 * and the ski area. The count, last-visit and run-list queries read the plain columns and never
 * rebuild whole journeys.
 */
package com.torlafen.skijourney;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

class SkiJourneyDataSource
{
	// Database fields
	private SQLiteDatabase database;
	/**
	 * Owns the connection; database stays null until open() asks this helper for it.
	 */
	private MySQLiteHelper dbHelper;

	private static final String TAG = "JourneysDataSource"; // for debug

	/**
	 * Only builds the helper; no database is opened until open() is called.
	 */
	public SkiJourneyDataSource(Context context)
	{
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException
	{
		// Every other method uses this field, so calling them before open() fails on a null
		// database.
		database = dbHelper.getWritableDatabase();
	}

	public void close()
	{
		dbHelper.close();
	}

	/**
	 * CONFLICT_REPLACE makes this an upsert: an area whose uuid is already stored replaces that
	 * row. Returns the new row id, or -1 on failure.
	 */
	public long createSkiArea(SkiArea area)
	{
		// Paired with RestoreFromSerialization in cursorToSkiArea, so the JSON holds whatever
		// state this step prepares.
		area.PrepareForSerialization();
		Gson gson = new Gson();

		String jsonArea = gson.toJson(area);

		ContentValues skiAreaValues = new ContentValues();
		skiAreaValues.put("uuid", area.ID);
		skiAreaValues.put("region", area.Region);
		skiAreaValues.put("jsonskiarea", jsonArea);
		skiAreaValues.put("name", area.Name);

		return database.insertWithOnConflict("skiareas", null, skiAreaValues, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Unlike createSkiArea this never inserts; it returns the number of rows whose uuid matched, 0
	 * if the area was never stored.
	 */
	public long updateSkiArea(SkiArea area)
	{
		area.PrepareForSerialization();
		Gson gson = new Gson();

		String jsonArea = gson.toJson(area);

		ContentValues skiAreaValues = new ContentValues();
		skiAreaValues.put("uuid", area.ID);
		skiAreaValues.put("region", area.Region);
		skiAreaValues.put("jsonskiarea", jsonArea);
		skiAreaValues.put("name", area.Name);
		
		return database.update("skiareas", skiAreaValues, "uuid = ?", new String[] { String.valueOf(area.ID) });
	}

	/**
	 * Appends the second journey onto the first, saves the result under the first id and then
	 * deletes the second.
	 */
	public void mergeJourneys(String id1, String id2)
	{
		Journey j1 = getJourney(id1);
		Journey j2 = getJourney(id2);
		
		// If either id has no stored journey, nothing is changed.
		if(j1 == null || j2 == null) return;
		
		// The offset must be read before addAll; for example, if j1 has 100 points, a j2 segment
		// spanning 5..20 becomes 105..120 and so points into the combined track list.
		int indexOffset = j1.Tracks.size();
		for(int i = 0; i < j2.Segments.size(); i++)
		{
			SkiSegment seg = j2.Segments.get(i);
			seg.StartPtIndex += indexOffset;
			seg.EndPtIndex += indexOffset;
			seg.JourneyID = j1.ID;
		}
		
		j1.Tracks.addAll(j2.Tracks);
		j1.Segments.addAll(j2.Segments);		

		// Extremes take the more extreme of the two values, while distances are summed.
		if(j2.MinAltitude < j1.MinAltitude) j1.MinAltitude = j2.MinAltitude;
		if(j2.MaxAltitude > j1.MaxAltitude) j1.MaxAltitude = j2.MaxAltitude;
		if(j2.MaxSpeed > j1.MaxSpeed) j1.MaxSpeed = j2.MaxSpeed;
		
		j1.TotalDistance += j2.TotalDistance;
		j1.DownhillDistance += j2.DownhillDistance;

		// Saving j1 first writes j2's segments under j1's id; deleting j2 afterwards removes its
		// journey row and any segment rows still carrying j2's id.
		createJourney(j1);
		deleteJourney(j2.ID);
	}
	
	public long createJourney(Journey journey)
	{
		// CurrentSkiArea must be set, or this line throws before anything is written.
		journey.SkiAreaID = journey.CurrentSkiArea.ID;
		Gson gson = new Gson();
		// Tracks are turned into a string before the journey itself is serialized, so they travel
		// inside the journey JSON; cursorToJourney parses them back out.
		journey.SerializedTracks = gson.toJson(journey.Tracks);
		String jsonJourney = gson.toJson(journey);

		ContentValues journeyValues = new ContentValues();
		journeyValues.put("uuid", journey.ID);
		journeyValues.put("starttime", journey.StartTime);
		journeyValues.put("title", journey.Titre);
		journeyValues.put("jsonjourney", jsonJourney);
		journeyValues.put("skiareaid", journey.SkiAreaID);
		journeyValues.put("runkeeperid", journey.RunKeeperID);

		// If the insert throws, -1 is returned and the segment rows are left untouched.
		long id = -1;
		try
		{
			id = database.insertWithOnConflict("journey", null, journeyValues, SQLiteDatabase.CONFLICT_REPLACE);
		}
		catch(Exception e)
		{
			return id;
		}
		
		// delete the segments related to this journey
		database.delete("segments", "journeyid = ?", new String[] { String.valueOf(journey.ID) });

		// Segments were just deleted, so only the current list survives. Each row repeats the ski
		// area id, direction and max speed so the per-area queries can filter without decoding
		// JSON.
		for(int i = 0; i < journey.Segments.size(); i++)
		{
			SkiSegment segment = journey.Segments.get(i);
			ContentValues segmentValues = new ContentValues();
			segmentValues.put("uuid", segment.id);
			segmentValues.put("journeyid", journey.ID);
			segmentValues.put("runorliftid", segment.RunOrLiftId);
			segmentValues.put("starttime", segment.StartTime);
			segmentValues.put("skiareaid", journey.SkiAreaID);
			segmentValues.put("direction", segment.Direction);
			segmentValues.put("maxspeed", segment.MaxSpeed);

			String jsonSegment = gson.toJson(segment);
			segmentValues.put("jsonsegment", jsonSegment);

			database.insertWithOnConflict("segments", null, segmentValues, SQLiteDatabase.CONFLICT_REPLACE);
		}

		return id;
	}

	/**
	 * Removes the journey and every segment row that references it.
	 */
	public void deleteJourney(String id)
	{
		database.delete("journey", "uuid = ?", new String[] { String.valueOf(id) });
		database.delete("segments", "journeyid = ?", new String[] { String.valueOf(id) });
	}

	public void deleteSegment(String id)
	{
		database.delete("segments", "uuid = ?", new String[] { String.valueOf(id) });
	}

	public void deleteSkiArea(String id)
	{
		database.delete("skiareas", "uuid = ?", new String[] { String.valueOf(id) });
	}

	/**
	 * Lightweight list, newest first: only four columns are selected, and cursorToJourney with
	 * false reads just those, without tracks, segments or area.
	 */
	public ArrayList<Journey> getAllJourneyStubs()
	{
		ArrayList<Journey> journeys = new ArrayList<Journey>();

		Cursor cursor = database.rawQuery(
				"select uuid, starttime , skiareaid , title from journey order by starttime desc", null);

		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while(!cursor.isAfterLast())
		{
			Journey journey = cursorToJourney(cursor, false);
			journeys.add(journey);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return journeys;
	}

	public ArrayList<SkiArea> getAllSkiAreasFromRegion(String skiRegion)
	{
		ArrayList<SkiArea> skiAreas = new ArrayList<SkiArea>();

		Cursor cursor = database.rawQuery("select * from skiareas where region = ? order by name",
				new String[] { String.valueOf(skiRegion) });

		cursor.moveToFirst();
		while(!cursor.isAfterLast())
		{
			SkiArea area = cursorToSkiArea(cursor);
			skiAreas.add(area);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return skiAreas;
	}

	/**
	 * True when at least one journey row carries this runkeeper id.
	 */
	public Boolean isRunKeeperActivityPresent(String uri)
	{
		Boolean answer = false;

		Cursor cursor = database.rawQuery("select * from journey where runkeeperid = ?",
				new String[] { String.valueOf(uri) });

		if(cursor.moveToFirst())
		{
			answer = true;
		}
		cursor.close();

		return answer;
	}

	/**
	 * Returns null when no area has this uuid.
	 */
	public SkiArea getSkiArea(String id)
	{
		Cursor cursor = database.rawQuery("select * from skiareas where uuid = ?",
				new String[] { String.valueOf(id) });

		SkiArea skiArea = null;

		if(cursor.getCount() > 0)
		{
			if(cursor.moveToFirst())
			{
				skiArea = cursorToSkiArea(cursor);
			}
		}
		// Make sure to close the cursor
		cursor.close();
		return skiArea;
	}

	/**
	 * Full load through cursorToJourney(…, true); returns null when the id is unknown.
	 */
	public Journey getJourney(String id)
	{
		Cursor cursor = database.rawQuery("select * from journey where uuid = ?",
				new String[] { String.valueOf(id) });

		Journey journey = null;
		if(cursor.getCount() > 0)
		{
			if(cursor.moveToFirst())
			{
				journey = cursorToJourney(cursor, true);
				
				// segments are missing for a recorded journey, rebuild them
				if(journey.Segments.size() == 0 && journey.Tracks.size() > 10)
				{
					// Segments rebuilt here exist only in memory until the journey is saved again
					// with createJourney.
					journey.stopJourney();
				}
			}
		}
		// Make sure to close the cursor
		cursor.close();

		return journey;
	}

	/**
	 * Counts the journey rows that reference this area.
	 */
	public int getTotalJourneys(String id)
	{
		int totalJourneys = 0;
		Cursor cursor = database.rawQuery("select * from journey where skiareaid = ?",
				new String[] { String.valueOf(id) });
		if(cursor != null) totalJourneys = cursor.getCount();
		if(cursor != null) cursor.close();
		return totalJourneys;
	}

	/**
	 * Counts segment rows with direction 0, the same filter that getRunsByMaxSpeed and
	 * getRunsByDate use.
	 */
	public int getTotalRuns(String id)
	{
		int totalRuns = 0;
		Cursor cursor = database.rawQuery("select * from segments where skiareaid = ? AND direction = 0",
				new String[] { String.valueOf(id) });
		if(cursor != null) totalRuns = cursor.getCount();
		if(cursor != null) cursor.close();
		return totalRuns;
	}

	/**
	 * Start time of the latest journey at this area, found by sorting descending and reading the
	 * first row; 0 if the area has no journeys.
	 */
	public long getLastVisit(String id)
	{
		long lastVisit = 0;

		Cursor cursor = database.rawQuery("select * from journey where skiareaid = ? order by starttime desc",
				new String[] { String.valueOf(id) });
		if(cursor != null)
		{
			if(cursor.getCount() > 0)
			{
				if(cursor.moveToFirst())
				{
					int column = cursor.getColumnIndex("starttime");
					lastVisit = cursor.getLong(column);
				}
			}
			if(cursor != null) cursor.close();
		}
		return lastVisit;
	}

	/**
	 * Only areas of one fixed region are searched, and every base location of every area is
	 * compared.
	 */
	public SkiArea GetCurrentSkiArea(Location currentLoc)
	{
		// load the area locations, compare for close location
		ArrayList<SkiArea> skiAreas = getAllSkiAreasFromRegion("CANADA/QU\u00c9BEC");

		// Starting at 10000 m means only a base strictly closer is ever picked. With bases at 3000
		// m and 12000 m the first wins; if all are beyond 10000 m the result stays null.
		float minDistance = 10000.0f;
		// One Location object is reused for every base; distanceTo returns meters.
		Location areaLoc = new Location("");
		SkiArea closestArea = null;

		// find the closest, none if too far
		for(int i = 0; i < skiAreas.size(); i++)
		{
			for(int j = 0; j < skiAreas.get(i).BaseLocations.size(); j++)
			{
				SkiLocation currentBase = skiAreas.get(i).BaseLocations.get(j);
				areaLoc.setLatitude(currentBase.Latitude);
				areaLoc.setLongitude(currentBase.Longitude);
				float currentDistance = currentLoc.distanceTo(areaLoc);

				if(currentDistance < minDistance)
				{
					minDistance = currentDistance;
					closestArea = skiAreas.get(i);
				}
			}
		}

		if(minDistance > 10000.0f)
		{
			closestArea = null;
		}

		return closestArea;
	}

	/**
	 * Two modes. Without tracks it fills only id, start time, title and ski area id from the stub
	 * columns. With tracks it decodes the full JSON, then reloads tracks, segments and the area.
	 * Any exception yields a placeholder journey with an explanatory title, so callers get a
	 * non-null object.
	 */
	private Journey cursorToJourney(Cursor cursor, boolean withTracks)
	{
		Journey journey;
		
		try
		{
			
			if(withTracks)
			{
				Gson gson = new Gson();
				int jsonIndex = cursor.getColumnIndex("jsonjourney");
				journey = gson.fromJson(cursor.getString(jsonIndex), Journey.class);
	
				// get all the tracks from this serialized data
				Type trackListType = new TypeToken<ArrayList<SkiLocation>>()
				{
				}.getType();
	
				journey.Tracks = gson.fromJson(journey.SerializedTracks, trackListType);
	
				// Segments come only from the segments table, so those embedded in the JSON are
				// discarded first.
				journey.Segments.clear();
				Cursor segCursor = database.rawQuery("select * from segments where journeyid = ?",
						new String[] { String.valueOf(journey.ID) });
	
				if(segCursor.getCount() > 0)
				{
					if(segCursor.moveToFirst())
					{
						while(!segCursor.isAfterLast())
						{
							SkiSegment segment = cursorToSkiSegment(segCursor);
							journey.Segments.add(segment);
							segCursor.moveToNext();
						}
					}
				}
				segCursor.close();
	
				Cursor areaCursor = database.rawQuery("select * from skiareas where uuid = ?",
						new String[] { String.valueOf(journey.SkiAreaID) });
	
				if(areaCursor.getCount() > 0)
				{
					if(areaCursor.moveToFirst())
					{
						journey.CurrentSkiArea = cursorToSkiArea(areaCursor);
					}
				}
				else
				{
					// When the area row is gone, the area decoded from the journey JSON is kept
					// and only its name is replaced.
					journey.CurrentSkiArea.Name = "Deleted?";
				}
				areaCursor.close();
			}
			else
			{
				journey = new Journey();
				int idIndex = cursor.getColumnIndex("uuid");
				journey.ID = cursor.getString(idIndex);
				int startTimeIndex = cursor.getColumnIndex("starttime");
				journey.StartTime = cursor.getLong(startTimeIndex);
				int titreIndex = cursor.getColumnIndex("title");
				journey.Titre = cursor.getString(titreIndex);
				int skiAreaIndex = cursor.getColumnIndex("skiareaid");
				journey.SkiAreaID = cursor.getString(skiAreaIndex);
			}
		}
		catch(Exception e)
		{
			Journey j = new Journey();
			j.Titre = "Journey is unreadable. Sorry.";
			return j;
		}

		return journey;
	}

	/**
	 * Only the JSON column is decoded; the plain columns of the row are ignored.
	 */
	private SkiSegment cursorToSkiSegment(Cursor cursor)
	{
		Gson gson = new Gson();
		int jsonIndex = cursor.getColumnIndex("jsonsegment");
		SkiSegment segment = gson.fromJson(cursor.getString(jsonIndex), SkiSegment.class);
		return segment;
	}

	private SkiArea cursorToSkiArea(Cursor cursor)
	{
		Gson gson = new Gson();
		int jsonIndex = cursor.getColumnIndex("jsonskiarea");
		SkiArea skiarea = gson.fromJson(cursor.getString(jsonIndex), SkiArea.class);
		// Undoes what PrepareForSerialization set up before the area was saved.
		skiarea.RestoreFromSerialization();
		return skiarea;
	}

	/**
	 * Runs at one area, fastest first by the stored maxspeed column.
	 */
	public ArrayList<SkiSegment> getRunsByMaxSpeed(String areaID)
	{
		ArrayList<SkiSegment> runs = new ArrayList<SkiSegment>();
		String query = "SELECT * FROM segments WHERE skiareaid = ?"
				+ "  AND direction = 0 ORDER BY maxspeed DESC";

		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(areaID) });
		cursor.moveToFirst();
		while(!cursor.isAfterLast())
		{
			SkiSegment segment = cursorToSkiSegment(cursor);
			runs.add(segment);
			cursor.moveToNext();
		}
		cursor.close();

		return runs;
	}
	
	/**
	 * Runs at one area, most recent first by segment start time.
	 */
	public ArrayList<SkiSegment> getRunsByDate(String id)
	{
		ArrayList<SkiSegment> runs = new ArrayList<SkiSegment>();
		String query = "SELECT * FROM segments WHERE skiareaid = ?"
				+ "  AND direction = 0 ORDER BY starttime DESC";

		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(id) });
		cursor.moveToFirst();
		while(!cursor.isAfterLast())
		{
			SkiSegment segment = cursorToSkiSegment(cursor);
			runs.add(segment);
			cursor.moveToNext();
		}
		cursor.close();
		return runs;
	}
	
	/**
	 * Counts every journey row, whatever its area.
	 */
	public int getNumberOfJourneys()
	{
		int totalJourneys = 0;
		Cursor cursor = database.rawQuery("select * from journey", null);
		if(cursor != null) totalJourneys = cursor.getCount();
		if(cursor != null) cursor.close();
		return totalJourneys;
	}

	/**
	 * True only when no journey row references this area id.
	 */
	public boolean isSkiAreaUnused(String id)
	{
		boolean result = false;
		
		Cursor cursor = database.rawQuery("select skiareaid from journey where skiareaid = ?",
				new String[] { String.valueOf(id) });
		
		if(cursor != null)
		{
			if(cursor.getCount() == 0)
			{
				result = true;
			}
		}
		
		if(cursor != null) cursor.close();
		
		return result;
	}
	
	/**
	 * Returns an empty string when no area has this uuid.
	 */
	public String getSkiAreaName(String id)
	{
		String name = "";
		Cursor cursor = database.rawQuery("select name from skiareas where uuid = ?",
				new String[] { String.valueOf(id) });
		
		if (cursor.moveToFirst())
		{
		    int col = cursor.getColumnIndex("name");
		    name = cursor.getString(col);
		}
		
		cursor.close();
		
		return name;
	}
}
