/*
 * Defines and evolves the app's SQLite schema: sound profiles, per-caller overrides, schedules
 * with their week, wifi, ms and history child tables, and the notification tables. Android's open
 * helper calls onCreate for a new file and onUpgrade when the stored version is below 16. onCreate
 * builds every table and then seeds data through Helper, while onUpgrade re-runs the notification
 * table checks and then applies steps gated on the old version. The notification builders look in
 * sqlite_master first, so both paths can share them and repeated runs never create or seed
 * anything twice. The 2.0 migration rebuilds profiles and caller through temporary copies that
 * keep each _id, and only then aligns caller vibration with the caller's profile.
 */
package com.garbenia.soundprofiles.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garbenia.soundprofiles.R;

/**
 * Opens soundprofiles.db at VERSION. The framework chooses onCreate or onUpgrade when a database
 * is first obtained from this helper, so every schema change needs a VERSION bump plus a matching
 * onUpgrade step.
 */
public class Datenbank extends SQLiteOpenHelper {
    /**
     * File name handed to SQLiteOpenHelper; changing it would open a separate, empty database
     * instead of migrating the existing one.
     */
    public static final String NAME = "soundprofiles.db";
    /**
     * Stored schema version. A device holding a lower number gets onUpgrade with that number as
     * oldVersion, which the thresholds 2 and 9 are compared against.
     */
    private static final int VERSION = 16;
    /**
     * Context from the constructor, kept only so onCreate can pass it to
     * Helper.setBuiltinProfiles.
     */
    private Context _ctx = null;
    /**
     * Log tag used by onCreate; the other methods log under the literal "ssp" instead.
     */
    public static final String TAG = "Soundprofiles";
    
    public Datenbank(final Context context) {
        super(context, NAME, null, VERSION);
        _ctx = context;
    }

    /**
     * Builds the full current schema on a new database file, then fills it. The profiles, caller
     * and schedule tables here are also defined in onUpgrade and the 2.0 migration, so a change to
     * one definition must be mirrored in the other, or new and upgraded installs end up with
     * different columns.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
    	
        // Each profile row holds volume, tone, vibration and rising or repeat settings per
        // channel, and plh0 to plh9 are spare text columns. Columns with NOT NULL DEFAULT get that
        // value when an insert leaves them out.
        db.execSQL("CREATE TABLE profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        	"active INTEGER NOT NULL DEFAULT 0," +
        	"editable INTEGER NOT NULL DEFAULT 0," +
        	"deletable INTEGER NOT NULL DEFAULT 0," +
        	"name TEXT," +
        	"icon TEXT," +
        	"use_current_vol INTEGER NOT NULL DEFAULT 0," +
        	"ring_vol INTEGER," +
        	"ring_vol_increase INTEGER," +
        	"ring_tone_name TEXT," +
        	"ring_tone_uri TEXT," +
        	"ring_vibr INTEGER," +
        	"rising_mode TEXT," +
        	"rising_interval INTEGER NOT NULL DEFAULT 0," +
        	"sms_vol INTEGER," +
        	"sms_vol_increase INTEGER," +
        	"sms_tone_name TEXT," +
        	"sms_tone_uri TEXT," +
        	"sms_vibr INTEGER," +
        	"sms_rising_mode TEXT NOT NULL DEFAULT 'off'," +
        	"sms_rising_interval INTEGER NOT NULL DEFAULT 0," +
        	"sms_repeat_mode TEXT," +
        	"sms_repeat_cancel_mode TEXT," +
        	"sms_repeat_interval INTEGER NOT NULL DEFAULT 0," +
        	"sms_repeat_time INTEGER NOT NULL DEFAULT 0," +
        	"sms_repeat_num INTEGER NOT NULL DEFAULT 0," +
        	"notify_vol INTEGER," +
        	"notify_tone_name TEXT," +
        	"notify_tone_uri TEXT," +
        	"alarm_vol INTEGER," +
        	"alarm_tone_name TEXT," +
        	"alarm_tone_uri TEXT," +
        	"media_vol INTEGER," +
        	"system_vol INTEGER," +
        	"plh0 TEXT," +
        	"plh1 TEXT," +
        	"plh2 TEXT," +
        	"plh3 TEXT," +
        	"plh4 TEXT," +
        	"plh5 TEXT," +
        	"plh6 TEXT," +
        	"plh7 TEXT," +
        	"plh8 TEXT," +
        	"plh9 TEXT" +
        	" )");
 
        // profile holds a profiles _id and upgradeDataTo20 joins on it. A bare insert is active
        // (1), of type 'contact' and not global (0).
        db.execSQL("CREATE TABLE caller (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
    			"key TEXT," +
    			"active INTEGER NOT NULL DEFAULT 1," +
    			"type TEXT NOT NULL DEFAULT 'contact'," +
    			"order_str TEXT," +
    			"name TEXT," +
    			"profile INTEGER NOT NULL DEFAULT 0," +
    			"global INTEGER NOT NULL DEFAULT 0," +
    			"ring_vol INTEGER," +
    			"ring_vol_increase INTEGER," +
    			"rising_ringtone TEXT," +
    			"sms_vol INTEGER," +
    			"sms_vol_increase INTEGER," +
    			"ring_tone_name TEXT," +
    			"ring_tone_uri TEXT," +
    			"sms_tone_name TEXT," +
    			"sms_tone_uri TEXT," +
    			"ring_vibr INTEGER," +
    			"sms_vibr INTEGER," +
    			"plh0 TEXT," +
    			"plh1 TEXT," +
    			"plh2 TEXT," +
    			"plh3 TEXT," +
    			"plh4 TEXT," +
    			"plh5 TEXT," +
    			"plh6 TEXT," +
    			"plh7 TEXT," +
    			"plh8 TEXT," +
    			"plh9 TEXT" +
    			" )");
        // Parent of the four tables that follow, which point back through sched_id. No foreign key
        // is declared, so removing a schedule does not remove its child rows.
        db.execSQL("CREATE TABLE schedules (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        		"sched_on INTEGER NOT NULL DEFAULT 1," +
        		"active INTEGER NOT NULL DEFAULT 1," +
        		"time_on INTEGER NOT NULL DEFAULT 0," +
        		"wifi_on INTEGER NOT NULL DEFAULT 0," +
        		"logic_conn TEXT," +
        		"profile INTEGER NOT NULL DEFAULT 0," + 
        		"fallback_profile INTEGER NOT NULL DEFAULT 0," +
        		"stick INTEGER NOT NULL DEFAULT 0," +
        		"plh0 TEXT," +
    			"plh1 TEXT," +
    			"plh2 TEXT" +
        		")");
        // Each day is a separate flag defaulting to 0, and start and stop are each stored as hour,
        // minute and an ms value, with stop_on as its own flag. The tab after some column names is
        // plain whitespace to SQLite.
        db.execSQL("CREATE TABLE schedule_week (_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
        		"sched_id INTEGER NOT NULL DEFAULT 0," +
        		
        		"mon	INTEGER NOT NULL DEFAULT 0," +
        		"tue	INTEGER NOT NULL DEFAULT 0," +
        		"wed	INTEGER NOT NULL DEFAULT 0," +
        		"thu	INTEGER NOT NULL DEFAULT 0," +
        		"fri	INTEGER NOT NULL DEFAULT 0," +
        		"sat	INTEGER NOT NULL DEFAULT 0," +
        		"sun	INTEGER NOT NULL DEFAULT 0," +
        		
        		"h_start INTEGER NOT NULL DEFAULT 0," +
        		"m_start INTEGER NOT NULL DEFAULT 0," +
        		"ms_start INTEGER NOT NULL DEFAULT 0," +
        		
        		"stop_on INTEGER NOT NULL DEFAULT 0," +
        		"h_stop	INTEGER NOT NULL DEFAULT 0," +
        		"m_stop	INTEGER NOT NULL DEFAULT 0," +
        		"ms_stop INTEGER NOT NULL DEFAULT 0," +
        		
        		"plh0 TEXT," +
    			"plh1 TEXT," +
    			"plh2 TEXT" +
        		")");
        
        // ip, ssid and bsid are plain text without NOT NULL, so any of them may be absent in a
        // row.
        db.execSQL("CREATE TABLE schedule_wifi (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        		"sched_id INTEGER NOT NULL DEFAULT 0," +
        		"ip TEXT," +
        		"ssid TEXT," +
        		"bsid TEXT," +
        		"plh0 TEXT," +
    			"plh1 TEXT," +
    			"plh2 TEXT" +
        		")");
        // type defaults to 'start' and profile to 0 when an insert omits them.
        db.execSQL("CREATE TABLE sched_ms (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        		"sched_id INTEGER NOT NULL DEFAULT 0," +
        		"type TEXT NOT NULL DEFAULT 'start'," +
        		"week INTEGER NOT NULL DEFAULT 0," +
        		"month INTEGER NOT NULL DEFAULT 0," +
        		"ms_start INTEGER NOT NULL DEFAULT 0," +
        		"start_at INTEGER NOT NULL DEFAULT 0," +
        		"profile INTEGER NOT NULL DEFAULT 0," + 
        		"plh0 TEXT," +
    			"plh1 TEXT," +
    			"plh2 TEXT" +
        		")");
        
        // Start and stop ms for a schedule, both 0 unless written.
        db.execSQL("CREATE TABLE sched_history (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        		"sched_id INTEGER NOT NULL DEFAULT 0," +
        		"ms_start INTEGER NOT NULL DEFAULT 0," +
        		"ms_stop INTEGER NOT NULL DEFAULT 0," +
        		"plh0 TEXT," +
    			"plh1 TEXT," +
    			"plh2 TEXT" +
        		")");
        
        // Uses the same existence-checked helpers as onUpgrade, so the notification schema is
        // defined once. On a new file every check counts 0, so all four tables are created and
        // supported_apps is seeded.
        createNotificationTables(db);
        createNotificationLog(db);
        
        Log.w(TAG, "Creating database");
        // Runs only after every table exists, since it receives this open db, and uses the context
        // kept by the constructor.
        Helper.setBuiltinProfiles(db, _ctx);
        Helper.saveExpirationMs();
    }
        

    /**
     * Runs for a stored version below VERSION, inside the helper's transaction. Steps are
     * cumulative by threshold: a database at version 2 gets the notification checks, the schedule
     * tables and the 2.0 migration; one at 5 gets the checks and the migration; one at 10 to 15
     * gets only the checks.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
      	Log.w("ssp", "Upgrading Database from " + oldVersion + " to " + newVersion);
      	
      	// Unconditional because both helpers check sqlite_master first, so a database that already
      	// holds these tables passes through unchanged.
      	createNotificationTables(db);
      	createNotificationLog(db);
      	
      	// These CREATE statements have no IF NOT EXISTS, so this branch requires that databases at
      	// version 2 or below hold none of the schedule tables.
      	if (oldVersion <= 2) {
      		Log.w("ssp", "creating schedule tables");
      		db.execSQL("CREATE TABLE schedules (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
	        		"sched_on INTEGER NOT NULL DEFAULT 1," +
	        		"active INTEGER NOT NULL DEFAULT 1," +
	        		"time_on INTEGER NOT NULL DEFAULT 0," +
	        		"wifi_on INTEGER NOT NULL DEFAULT 0," +
	        		"logic_conn TEXT," +
	        		"profile INTEGER NOT NULL DEFAULT 0," + 
	        		"fallback_profile INTEGER NOT NULL DEFAULT 0," +
	        		"stick INTEGER NOT NULL DEFAULT 0," +
	        		"plh0 TEXT," +
	    			"plh1 TEXT," +
	    			"plh2 TEXT" +
	        		")");
	        db.execSQL("CREATE TABLE schedule_week (_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
	        		"sched_id INTEGER NOT NULL DEFAULT 0," +
	        		
	        		"mon	INTEGER NOT NULL DEFAULT 0," +
	        		"tue	INTEGER NOT NULL DEFAULT 0," +
	        		"wed	INTEGER NOT NULL DEFAULT 0," +
	        		"thu	INTEGER NOT NULL DEFAULT 0," +
	        		"fri	INTEGER NOT NULL DEFAULT 0," +
	        		"sat	INTEGER NOT NULL DEFAULT 0," +
	        		"sun	INTEGER NOT NULL DEFAULT 0," +
	        		
	        		"h_start INTEGER NOT NULL DEFAULT 0," +
	        		"m_start INTEGER NOT NULL DEFAULT 0," +
	        		"ms_start INTEGER NOT NULL DEFAULT 0," +
	        		
	        		"stop_on INTEGER NOT NULL DEFAULT 0," +
	        		"h_stop	INTEGER NOT NULL DEFAULT 0," +
	        		"m_stop	INTEGER NOT NULL DEFAULT 0," +
	        		"ms_stop INTEGER NOT NULL DEFAULT 0," +
	        		
	        		"plh0 TEXT," +
	    			"plh1 TEXT," +
	    			"plh2 TEXT" +
	        		")");
	        
	        db.execSQL("CREATE TABLE schedule_wifi (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
	        		"sched_id INTEGER NOT NULL DEFAULT 0," +
	        		"ip TEXT," +
	        		"ssid TEXT," +
	        		"bsid TEXT," +
	        		"plh0 TEXT," +
	    			"plh1 TEXT," +
	    			"plh2 TEXT" +
	        		")");
	        db.execSQL("CREATE TABLE sched_ms (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
	        		"sched_id INTEGER NOT NULL DEFAULT 0," +
	        		"type TEXT NOT NULL DEFAULT 'start'," +
	        		"week INTEGER NOT NULL DEFAULT 0," +
	        		"month INTEGER NOT NULL DEFAULT 0," +
	        		"ms_start INTEGER NOT NULL DEFAULT 0," +
	        		"start_at INTEGER NOT NULL DEFAULT 0," +
	        		"profile INTEGER NOT NULL DEFAULT 0," + 
	        		"plh0 TEXT," +
	    			"plh1 TEXT," +
	    			"plh2 TEXT" +
	        		")");
	        
	        db.execSQL("CREATE TABLE sched_history (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
	        		"sched_id INTEGER NOT NULL DEFAULT 0," +
	        		"ms_start INTEGER NOT NULL DEFAULT 0," +
	        		"ms_stop INTEGER NOT NULL DEFAULT 0," +
	        		"plh0 TEXT," +
	    			"plh1 TEXT," +
	    			"plh2 TEXT" +
	        		")");
      	}
      	
      	// Order matters: profiles and caller are rebuilt first, and only then does upgradeDataTo20
      	// read profiles.ring_vibr and write into the new caller rows, whose sms_vibr is still null
      	// at that point.
      	if (oldVersion <= 9) {
      		Log.w("ssp", "upgrading data to 2.0");
        	upgradeProfilesTo20(db);
        	upgradeCallerTo20(db);        	
        	upgradeDataTo20(db);
      	}
    }
    
    
	
	/**
	 * Creates notifications, notification_exceptions and supported_apps one at a time, each only
	 * when sqlite_master has no entry of that name. An aggregate count() without grouping returns
	 * exactly one row, so getInt(0) reads 0 or a positive count. Seeding is tied to creating
	 * supported_apps, so calling this on every upgrade never inserts the default apps twice.
	 */
	private void createNotificationTables(final SQLiteDatabase db) {
		String sql = "";
		Cursor cw = db.query(false, "sqlite_master", new String[] { "count()"}, "name='notifications'",
                null, null, null, "", "");
		if (cw.moveToFirst()) {
			if (cw.getInt(0) == 0) { // table doesn't exist yet, so create it
				Log.w("ssp", "creating table notifications");
				// package defaults to '', the volume, vibrate and repeat fields to 0, and
				// rising_mode to 'off', so a row needs little more than a package to be valid.
				sql = "CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
	        			"active INTEGER NOT NULL DEFAULT 0," +
	    				"profile INTEGER NOT NULL DEFAULT 0," +
	    				"package TEXT NOT NULL DEFAULT ''," +
	        			"ringtone_name TEXT," +
	    				"ringtone_uri TEXT," +
	        			"vol0 INTEGER NOT NULL DEFAULT 0," +
	    				"vol1 INTEGER NOT NULL DEFAULT 0," +
	    				"vibrate INTEGER NOT NULL DEFAULT 0," +
	    				"rising_mode TEXT NOT NULL DEFAULT 'off'," +
	    				"rising_interval INTEGER NOT NULL DEFAULT 0," +
	    				"repeat_mode TEXT," +
	    				"repeat_cancel_mode TEXT," +
	    				"repeat_interval INTEGER NOT NULL DEFAULT 0," +
	    				"repeat_time INTEGER NOT NULL DEFAULT 0," +
	    				"repeat_num INTEGER NOT NULL DEFAULT 0," +
	        			"plh0 TEXT," +
	        			"plh1 TEXT," +
	        			"plh2 TEXT," +
	        			"plh3 TEXT," +
	        			"plh4 TEXT," +
	        			"plh5 TEXT," +
	        			"plh6 TEXT," +
	        			"plh7 TEXT," +
	        			"plh8 TEXT," +
	        			"plh9 TEXT)";
	    		db.execSQL(sql);
			}
		}
		cw.close();
		
		cw = db.query(false, "sqlite_master", new String[] { "count()"}, "name='notification_exceptions'",
                null, null, null, "", "");
		if (cw.moveToFirst()) {
			if (cw.getInt(0) == 0) {
				// Carries the same sound and repeat fields as notifications, plus user_id,
				// user_name, compare_with (default 'none') and compare_string.
				sql = "CREATE TABLE notification_exceptions (_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
	        			"active INTEGER NOT NULL DEFAULT 0," +
	        			"user_id INTEGER NOT NULL DEFAULT 0," + 
	        			"user_name TEXT," +
	    				"profile INTEGER NOT NULL DEFAULT 0," +
	    				"package TEXT NOT NULL DEFAULT ''," +
	    				"compare_with TEXT NOT NULL DEFAULT 'none'," +
	    				"compare_string TEXT," +	    				
	        			"ringtone_name TEXT," +
	    				"ringtone_uri TEXT," +
	    				"vol0 INTEGER NOT NULL DEFAULT 0," +
	    				"vol1 INTEGER NOT NULL DEFAULT 0," +
	    				"vibrate INTEGER NOT NULL DEFAULT 0," +
	    				"rising_mode TEXT NOT NULL DEFAULT 'off'," +
	    				"rising_interval INTEGER NOT NULL DEFAULT 0," +
	    				"repeat_mode TEXT," +
	    				"repeat_cancel_mode TEXT," +
	    				"repeat_interval INTEGER NOT NULL DEFAULT 0," +
	    				"repeat_time INTEGER NOT NULL DEFAULT 0," +
	    				"repeat_num INTEGER NOT NULL DEFAULT 0," +
	        			"plh0 TEXT," +
	        			"plh1 TEXT," +
	        			"plh2 TEXT," +
	        			"plh3 TEXT," +
	        			"plh4 TEXT," +
	        			"plh5 TEXT," +
	        			"plh6 TEXT," +
	        			"plh7 TEXT," +
	        			"plh8 TEXT," +
	        			"plh9 TEXT)";
	    		db.execSQL(sql);
	    		Log.w("ssp", "creating table notification_exceptions");
			}
		}
		cw.close();
		
		cw = db.query(false, "sqlite_master", new String[] { "count()"}, "name='supported_apps'",
                null, null, null, "", "");
		if (cw.moveToFirst()) {
			if (cw.getInt(0) == 0) {
				// Package list; the exception_* columns are plain text with no defaults.
				sql = "CREATE TABLE supported_apps (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
	        			"active INTEGER NOT NULL DEFAULT 0," +    				
	    				"package TEXT NOT NULL DEFAULT ''," +
	        			"name TEXT," +
	        			"icon TEXT," +
	        			"app_type TEXT," +
	        			"description TEXT," +
	        			"exception_field TEXT," +
	        			"exception_extra_key TEXT," +
	        			"exception_contact_detail TEXT," +
	        			"plh0 TEXT," +
	        			"plh1 TEXT," +
	        			"plh2 TEXT," +
	        			"plh3 TEXT," +
	        			"plh4 TEXT," +
	        			"plh5 TEXT," +
	        			"plh6 TEXT," +
	        			"plh7 TEXT," +
	        			"plh8 TEXT," +
	        			"plh9 TEXT)";
	    		db.execSQL(sql);
	    		Log.w("ssp", "creating table supported_apps");
	    		// Seeds only in the same branch that just created the table, so rows already
	    		// present are never duplicated.
	    		insertNotifications(db);
			}
		}
		cw.close();
	}
	
	/**
	 * Uses the same sqlite_master check as createNotificationTables and is called right after it
	 * on both the create and upgrade paths.
	 */
	private void createNotificationLog(final SQLiteDatabase db) {
		String sql = "";
		Cursor cw = db.query(false, "sqlite_master", new String[] { "count()"}, "name='notification_log'",
                null, null, null, "", "");
		if (cw.moveToFirst()) {
			if (cw.getInt(0) == 0) { // table doesn't exist yet, so create it
				Log.w("ssp", "creating table notification_log");
				// ts is NOT NULL with no default, so every insert into notification_log must
				// supply it or it fails.
				sql = "CREATE TABLE notification_log (_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
	        			"ts INTEGER NOT NULL," + // timestamp
	        			"package TEXT NOT NULL DEFAULT ''," +
	        			"nf_id TEXT," +
	        			"nf_tag TEXT," +
	        			"nf_filter TEXT," +
	        			"nf_text TEXT," +
	        			"plh0 TEXT," +
	        			"plh1 TEXT," +
	        			"plh2 TEXT," +
	        			"plh3 TEXT," +
	        			"plh4 TEXT," +
	        			"plh5 TEXT," +
	        			"plh6 TEXT," +
	        			"plh7 TEXT," +
	        			"plh8 TEXT," +
	        			"plh9 TEXT)";
	    		db.execSQL(sql);
			}
		}
		cw.close();
	}
	
	/**
	 * Copies each caller's vibration from the profile it points to. A caller whose profile has
	 * ring_vibr 1 gets 1 in both ring_vibr and sms_vibr, and one whose profile has 0 gets 0 in
	 * both. Callers whose profile has null or another value, or whose profile id matches no row,
	 * keep what upgradeCallerTo20 wrote, which leaves sms_vibr null.
	 */
	private void upgradeDataTo20(SQLiteDatabase db) {
		db.execSQL("update caller set ring_vibr=1,sms_vibr=1 where profile in (select _id from profiles where ring_vibr=1)");
		db.execSQL("update caller set ring_vibr=0,sms_vibr=0 where profile in (select _id from profiles where ring_vibr=0)");
		
	}
	
	/**
	 * Adds three active rows with fixed package names and localized display names taken from the
	 * application context rather than _ctx. Called only right after supported_apps is created.
	 */
	private void insertNotifications(SQLiteDatabase db) {
		Log.w("ssp", "inserting default notifications");
		// app names are bound as arguments so quotes in translations don't break the statement
		db.execSQL("insert into supported_apps (package,name,active) values('com.google.android.gm',?,1)", new Object[] { MyApp.getAppCtx().getString(R.string.apps_dbGmail) });
		db.execSQL("insert into supported_apps (package,name,active) values('com.google.android.calendar',?,1)", new Object[] { MyApp.getAppCtx().getString(R.string.apps_dbGoogleKalender) });
		db.execSQL("insert into supported_apps (package,name,active) values('com.google.android.apps.plus',?,1)", new Object[] { MyApp.getAppCtx().getString(R.string.apps_dbGPlus) });
	}
	
	/**
	 * Rebuilds profiles in the current schema. It copies the old table aside, drops and recreates
	 * it, then copies each old row across with some columns remapped. _id is carried over so
	 * caller.profile values still match.
	 */
	private void upgradeProfilesTo20(SQLiteDatabase db) {
		// A leftover profiles_tmp would make the CREATE ... AS below fail, so it is dropped first.
		String sqlt = "DROP TABLE IF EXISTS profiles_tmp";		
		db.execSQL(sqlt);
		// CREATE TABLE AS copies the rows and column names without keys or defaults, which is
		// enough for a source that is only read and then dropped.
		sqlt = "CREATE TABLE profiles_tmp as select * from profiles";
		db.execSQL(sqlt);
		db.execSQL("DROP TABLE IF EXISTS profiles");
		db.execSQL("CREATE TABLE profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
	        	"active INTEGER NOT NULL DEFAULT 0," +
	        	"editable INTEGER NOT NULL DEFAULT 0," +
	        	"deletable INTEGER NOT NULL DEFAULT 0," +
	        	"name TEXT," +
	        	"icon TEXT," +
	        	"use_current_vol INTEGER NOT NULL DEFAULT 0," +
	        	"ring_vol INTEGER," +
	        	"ring_vol_increase INTEGER," +
	        	"ring_tone_name TEXT," +
	        	"ring_tone_uri TEXT," +
	        	"ring_vibr INTEGER," +
	        	"rising_mode TEXT," +
	        	"rising_interval INTEGER NOT NULL DEFAULT 0," +
	        	"sms_vol INTEGER," +
	        	"sms_vol_increase INTEGER," +
	        	"sms_tone_name TEXT," +
	        	"sms_tone_uri TEXT," +
	        	"sms_vibr INTEGER," +
	        	"sms_rising_mode TEXT NOT NULL DEFAULT 'off'," +
	        	"sms_rising_interval INTEGER NOT NULL DEFAULT 0," +
	        	"sms_repeat_mode TEXT," +
	        	"sms_repeat_cancel_mode TEXT," +
	        	"sms_repeat_interval INTEGER NOT NULL DEFAULT 0," +
	        	"sms_repeat_time INTEGER NOT NULL DEFAULT 0," +
	        	"sms_repeat_num INTEGER NOT NULL DEFAULT 0," +
	        	"notify_vol INTEGER," +
	        	"notify_tone_name TEXT," +
	        	"notify_tone_uri TEXT," +
	        	"alarm_vol INTEGER," +
	        	"alarm_tone_name TEXT," +
	        	"alarm_tone_uri TEXT," +
	        	"media_vol INTEGER," +
	        	"system_vol INTEGER," +
	        	"plh0 TEXT," +
	        	"plh1 TEXT," +
	        	"plh2 TEXT," +
	        	"plh3 TEXT," +
	        	"plh4 TEXT," +
	        	"plh5 TEXT," +
	        	"plh6 TEXT," +
	        	"plh7 TEXT," +
	        	"plh8 TEXT," +
	        	"plh9 TEXT" +
	        	" )");
		
		// put values which also exist in old table in new table
		ContentValues val = new ContentValues();
		// Rows are read in _id order. The old table must contain every column named below,
		// including plh0, plh1 and plh2, since getColumnIndex returns -1 for a missing name.
		Cursor cw = db.query(false, "profiles_tmp", new String[] { "*"}, "", null, null,
                null, "_id", "");
		while (cw.moveToNext()) {
			// val is reused across rows, but every key is put on every pass, so no value from one
			// row carries into the next.
			val.put("_id", cw.getInt(cw.getColumnIndex("_id")));
			val.put("active", cw.getInt(cw.getColumnIndex("active")));
			val.put("editable", cw.getInt(cw.getColumnIndex("editable")));
			val.put("deletable", cw.getInt(cw.getColumnIndex("deletable")));			
			val.put("name", cw.getString(cw.getColumnIndex("name")));
			// Settings held in the old spare columns move to named ones: plh2 becomes icon, plh0
			// rising_mode and plh1 rising_interval.
			val.put("icon", cw.getString(cw.getColumnIndex("plh2")));
			val.put("ring_vol", cw.getInt(cw.getColumnIndex("ring_vol")));
			val.put("ring_vol_increase", cw.getInt(cw.getColumnIndex("ring_vol_increase")));
			val.put("ring_tone_name", cw.getString(cw.getColumnIndex("ring_tone_name")));
			val.put("ring_tone_uri", cw.getString(cw.getColumnIndex("ring_tone_uri")));
			val.put("ring_vibr", cw.getInt(cw.getColumnIndex("ring_vibr")));
			val.put("rising_mode", cw.getString(cw.getColumnIndex("plh0")));
			val.put("rising_interval", cw.getInt(cw.getColumnIndex("plh1")));
			// The new SMS settings start from the old notification ones. A profile with notify_vol
			// 5 gets 5 in both sms_vol and sms_vol_increase, and sms_vibr copies ring_vibr.
			val.put("sms_vol", cw.getInt(cw.getColumnIndex("notify_vol")));
			val.put("sms_vol_increase", cw.getInt(cw.getColumnIndex("notify_vol")));
			val.put("sms_tone_name", cw.getString(cw.getColumnIndex("notify_tone_name")));
			val.put("sms_tone_uri", cw.getString(cw.getColumnIndex("notify_tone_uri")));
			val.put("sms_vibr", cw.getInt(cw.getColumnIndex("ring_vibr")));
			val.put("notify_vol", cw.getInt(cw.getColumnIndex("notify_vol")));
			val.put("notify_tone_name", cw.getString(cw.getColumnIndex("notify_tone_name")));
			val.put("notify_tone_uri", cw.getString(cw.getColumnIndex("notify_tone_uri")));
			val.put("alarm_vol", cw.getInt(cw.getColumnIndex("alarm_vol")));
			val.put("alarm_tone_name", cw.getString(cw.getColumnIndex("alarm_tone_name")));
			val.put("alarm_tone_uri", cw.getString(cw.getColumnIndex("alarm_tone_uri")));
			val.put("media_vol", cw.getInt(cw.getColumnIndex("media_vol")));
			val.put("system_vol", cw.getInt(cw.getColumnIndex("system_vol")));			
			
			// Columns not put take their schema defaults, such as use_current_vol 0 and
			// sms_rising_mode 'off', or null. A row the insert rejects is logged and skipped, the
			// loop goes on, and profiles_tmp is still dropped afterwards, so that row is kept
			// nowhere.
			try {
				db.insertOrThrow("profiles", null, val);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
									
		}
		cw.close();
		sqlt = "DROP TABLE IF EXISTS profiles_tmp";
		db.execSQL(sqlt);
		
	}
	
	/**
	 * Applies the same copy-aside-and-rebuild as upgradeProfilesTo20 to caller, keeping _id and
	 * profile so each caller still points at the profile ids that were just preserved.
	 */
	private void upgradeCallerTo20(SQLiteDatabase db) {
		String sqlt = "DROP TABLE IF EXISTS caller_tmp";		
		db.execSQL(sqlt);
		sqlt = "CREATE TABLE caller_tmp as select * from caller";
		db.execSQL(sqlt);
		db.execSQL("DROP TABLE IF EXISTS caller");
		db.execSQL("CREATE TABLE caller (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
	        	"key TEXT," +
	        	"active INTEGER NOT NULL DEFAULT 1," +
	        	"type TEXT NOT NULL DEFAULT 'contact'," +
	        	"order_str TEXT," +
	        	"name TEXT," +
	        	"profile INTEGER NOT NULL DEFAULT 0," +
	        	"global INTEGER NOT NULL DEFAULT 0," +
	        	"ring_vol INTEGER," +
	        	"ring_vol_increase INTEGER," +
	        	"rising_ringtone TEXT," +
	        	"sms_vol INTEGER," +
	        	"sms_vol_increase INTEGER," +
	        	"ring_tone_name TEXT," +
	        	"ring_tone_uri TEXT," +
	        	"sms_tone_name TEXT," +
	        	"sms_tone_uri TEXT," +
	        	"ring_vibr INTEGER," +
	        	"sms_vibr INTEGER," +
	        	"plh0 TEXT," +
	        	"plh1 TEXT," +
	        	"plh2 TEXT," +
	        	"plh3 TEXT," +
	        	"plh4 TEXT," +
	        	"plh5 TEXT," +
	        	"plh6 TEXT," +
	        	"plh7 TEXT," +
	        	"plh8 TEXT," +
	        	"plh9 TEXT" +
	        	" )");
		
		// put values which also exist in old table in new table
		ContentValues val = new ContentValues();
		// The old caller table must have every column read below. active, type and global are not
		// copied, so each migrated row takes the defaults 1, 'contact' and 0.
		Cursor cw = db.query(false, "caller_tmp", new String[] { "*"}, "", null, null,
                null, "_id", "");
		while (cw.moveToNext()) {
			val.put("_id", cw.getInt(cw.getColumnIndex("_id")));
			val.put("key", cw.getString(cw.getColumnIndex("key")));
			// The old ring_tone_name column feeds order_str, while the new ring_tone_name and
			// sms_tone_name stay null.
			val.put("order_str", cw.getString(cw.getColumnIndex("ring_tone_name")));
			val.put("name", cw.getString(cw.getColumnIndex("name")));
			val.put("profile", cw.getInt(cw.getColumnIndex("profile")));
			val.put("ring_vol", cw.getInt(cw.getColumnIndex("ring_vol")));
			val.put("ring_vol_increase", cw.getInt(cw.getColumnIndex("ring_vol_increase")));
			val.put("rising_ringtone", cw.getString(cw.getColumnIndex("plh0")));
			// Both tone URIs are set to the literal "_default_" rather than copied from the old
			// row.
			val.put("ring_tone_uri", "_default_");
			// sms_vibr is not set here and stays null until upgradeDataTo20 fills it from the
			// caller's profile.
			val.put("ring_vibr", cw.getInt(cw.getColumnIndex("ring_vibr")));
			val.put("sms_vol", cw.getInt(cw.getColumnIndex("sms_vol")));
			val.put("sms_vol_increase", cw.getInt(cw.getColumnIndex("sms_vol_increase")));
			val.put("sms_tone_uri", "_default_");
			
			// As with profiles, a rejected row is logged and skipped, and it is lost once
			// caller_tmp is dropped below.
			try {
				db.insertOrThrow("caller", null, val);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
									
		}
		cw.close();
		sqlt = "DROP TABLE IF EXISTS caller_tmp";
		db.execSQL(sqlt);
		
	}
	
	
    
}
