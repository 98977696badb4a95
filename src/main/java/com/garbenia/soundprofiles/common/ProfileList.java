package com.garbenia.soundprofiles.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garbenia.soundprofiles.R;

/**
 * Parallel arrays indexed by list position, so entry i of each array describes the same profile.
 * fillNamesWithException refills only names and ids, so the other arrays may then hold a different
 * length and order.
 */
public class ProfileList {

	public String[] names;
	public long[] ids;
	public int[] active;
	public int[] icons;
	public boolean[] includeCycle;
	/**
	 * Nothing sets silentProfPos. If id 1 is not listed, stdProfPos keeps its earlier
	 * value, which is 0 at first.
	 */
	public int stdProfPos = 0;
	public int silentProfPos = 0;
	private static final String INKLUDE_CYCLE_COL = "plh6"; 
	
	/**
	 * Fills names array with profile names and ids array with 
	 * the correspondent profile IDs.
	 * 
	 * Names and IDs can be accessed by index. So names[0] is the first name and
	 * ids[0] the correspondent profile ID.
	 */
	public void fill() {
		SharedPreferences settings = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", Context.MODE_PRIVATE);
		String hideSilentProfileClause = "";
		// Id 2 is the silent profile. The clause starts with "where" here because this query has
		// no other condition, while the other fills append with "and".
		if (settings.getBoolean("hideSilentProfile", false)) 
			hideSilentProfileClause = " where _id!=2 ";
		
		Datenbank db = new Datenbank(MyApp.getApp());
		SQLiteDatabase sql = db.getReadableDatabase();
		// Sorted by plh5 as a number, so "10" comes after "9", with name as tiebreak.
		Cursor cursor = sql.rawQuery("select _id,active,name,icon,plh6 from profiles " + hideSilentProfileClause + " order by cast(plh5 as integer),name", null);
		// All arrays are sized from the cursor count before iterating, so current never runs past
		// their end.
		names = new String[cursor.getCount()];
		ids = new long[cursor.getCount()];
		active = new int[cursor.getCount()];
		icons = new int[cursor.getCount()];
		includeCycle = new boolean[cursor.getCount()];
	
		int current = 0;
		while(cursor.moveToNext()) {
			ids[current] = cursor.getLong(0);
			names[current] = cursor.getString(cursor.getColumnIndex("name"));
			active[current] = cursor.getInt(cursor.getColumnIndex("active"));	
			// Set special profile icon
			if (ids[current] == 2)
				icons[current] = R.drawable.widget_all_off;
			else
				icons[current] = Helper.getWidgetIcon(cursor.getString(cursor.getColumnIndex("icon")));
			// A profile is in the cycle only when plh6 is null. Any stored value excludes it.
			includeCycle[current] = (cursor.getString(cursor.getColumnIndex(INKLUDE_CYCLE_COL)) == null);
								
			current ++;	
		}
		cursor.close();
		sql.close();
		db.close();
		
		// Search for standard profile and set stdProfPos
		for (int i=0; i<ids.length; i++) {
			if (ids[i] == 1) {
				stdProfPos = i;
				break;
			}
		}
	}
	
	/**
	 * Returns 0 when the id is not found, which looks the same as a match at position 0. A fill
	 * must run first, or ids is null.
	 */
	public int getPos(long profileID) {
		int pos = 0;
		for (int i=0; i<ids.length; i++) {
			if (ids[i] == profileID) {
				pos = i;
				break;
			}
		}
		return pos;
	}
	
	
	/**
	 * Fills names array with profile names and ids array with 
	 * the correspondent profile IDs.
	 * Only profiles which are included in cycle will be included.
	 * 
	 * Names and IDs can be accessed by index. So names[0] is the first name and
	 * ids[0] the correspondent profile ID.
	 */
	public void fillCycleProfiles() {
		SharedPreferences settings = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", Context.MODE_PRIVATE);
		String hideSilentProfileClause = "";
		if (settings.getBoolean("hideSilentProfile", false)) 
			hideSilentProfileClause = " and _id!=2 ";
		
		Datenbank db = new Datenbank(MyApp.getApp());
		SQLiteDatabase sql = db.getReadableDatabase();
		// Uses the same plh6 null test as includeCycle, so every includeCycle entry filled here is
		// true.
		Cursor cursor = sql.rawQuery("select _id,active,name,icon,plh6 from profiles where plh6 is null " + hideSilentProfileClause + " order by cast(plh5 as integer),name", null);
		names = new String[cursor.getCount()];
		ids = new long[cursor.getCount()];
		active = new int[cursor.getCount()];
		icons = new int[cursor.getCount()];
		includeCycle = new boolean[cursor.getCount()];
	
		int current = 0;
		while(cursor.moveToNext()) {
			ids[current] = cursor.getLong(0);
			names[current] = cursor.getString(cursor.getColumnIndex("name"));
			active[current] = cursor.getInt(cursor.getColumnIndex("active"));	
			// Set special profile icon
			if (ids[current] == 2)
				icons[current] = R.drawable.widget_all_off;
			else
				icons[current] = Helper.getWidgetIcon(cursor.getString(cursor.getColumnIndex("icon")));
			includeCycle[current] = (cursor.getString(cursor.getColumnIndex(INKLUDE_CYCLE_COL)) == null);
								
			current ++;	
		}
		cursor.close();
		sql.close();
		db.close();
		
		// Search for standard profile and set stdProfPos
		for (int i=0; i<ids.length; i++) {
			if (ids[i] == 1) {
				stdProfPos = i;
				break;
			}
		}
	}
	
	/**
	 * Fills names array with profile names and ids array with 
	 * the correspondent profile IDs.
	 * The profile with id="exception" won't be included to arrays at all.
	 * 
	 * Names and IDs can be accessed by index. So names[0] is the first name and
	 * ids[0] the correspondent profile ID.
	 */
	public void fillNamesWithException(long exception) {
		SharedPreferences settings = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", Context.MODE_PRIVATE);
		String hideSilentProfileClause = "";
		if (settings.getBoolean("hideSilentProfile", false)) 
			hideSilentProfileClause = " and _id!=2 ";
		
		Datenbank db = new Datenbank(MyApp.getApp());
		SQLiteDatabase sql = db.getReadableDatabase();
		// Only ids and names are rebuilt. Read active, icons and includeCycle only after fill or
		// fillCycleProfiles.
		Cursor cursor = sql.rawQuery("select _id,name from profiles where _id!=" + exception + hideSilentProfileClause + " order by cast(plh5 as integer),name", null);
		names = new String[cursor.getCount()];
		ids = new long[cursor.getCount()];
	
		int current = 0;
		while(cursor.moveToNext()) {
			ids[current] = cursor.getLong(0);
			names[current] = cursor.getString(cursor.getColumnIndex("name"));
			current ++;	
		}
		cursor.close();
		sql.close();
		db.close();
	}
}
