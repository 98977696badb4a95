/*
 * Holds the SQLite table layouts for sound profiles, per-contact caller overrides, schedules and
 * their weekly and Wi-Fi conditions. It also provides static helpers that move Profile, Caller,
 * Schedule, WeekSched and WifiSched objects between those tables and memory. Every helper except
 * getProfilesContentValues opens a new Datenbank helper, runs its query or write, then closes the
 * database and the helper, so no connection is shared between calls. Each write method inserts
 * when the given id is 0 and returns the new row id; otherwise it updates that row and returns the
 * id unchanged. Each read method returns a freshly constructed object that keeps its default field
 * values when no row matches.
 */
package com.garbenia.soundprofiles.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.text.TextUtils;

/**
 * Static-only container: it holds the schema strings and the row mapping, and no instance state.
 */
public class SQL {
	/**
	 * Profiles layout with three plh columns plus ring_force_mute and ignore_caller_list, which
	 * the layout below lacks. Both strings create a table named profiles, so only one of them can
	 * be applied to a given database.
	 */
	public static final String CREATE_PROFILES_TABLE_old =
			"CREATE TABLE profiles ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "active INTEGER NOT NULL DEFAULT 0,"
			+ "editable INTEGER NOT NULL DEFAULT 0,"
			+ "deletable INTEGER NOT NULL DEFAULT 0,"
			+ "name TEXT,"

			+ "ring_vol INTEGER,"
			+ "ring_vol_increase INTEGER,"
			+ "ring_force_mute INTEGER,"
			+ "ring_tone_name TEXT,"
			+ "ring_tone_uri TEXT,"
			+ "ring_vibr INTEGER,"

			+ "notify_vol INTEGER,"
			+ "sms_vol_increase INTEGER,"
			+ "notify_tone_name TEXT,"
			+ "notify_tone_uri TEXT,"
			+ "notify_vibr INTEGER,"

			+ "alarm_vol INTEGER,"
			+ "alarm_tone_name TEXT,"
			+ "alarm_tone_uri TEXT,"
			+ "alarm_vibr INTEGER,"

			+ "media_vol INTEGER,"
			+ "system_vol INTEGER,"

			+ "ignore_caller_list INTEGER,"

			+ "plh0 TEXT,plh1 TEXT,plh2 TEXT"
			+ " )";

	/**
	 * Current profiles layout. The columns use_current_vol, sms_rising_*, sms_repeat_* and plh5,
	 * plh6, plh8 and plh9 are neither read by readProfile nor set by getProfilesContentValues. On
	 * insert they therefore take their declared defaults or NULL, and an update leaves them as
	 * they were.
	 */
	public static final String CREATE_PROFILES_TABLE =
			"CREATE TABLE profiles ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "active INTEGER NOT NULL DEFAULT 0,"
			+ "editable INTEGER NOT NULL DEFAULT 0,"
			+ "deletable INTEGER NOT NULL DEFAULT 0,"
			+ "name TEXT,"
			+ "icon TEXT,"

			+ "use_current_vol INTEGER NOT NULL DEFAULT 0,"

			+ "ring_vol INTEGER,"
			+ "ring_vol_increase INTEGER,"
			+ "ring_tone_name TEXT,"
			+ "ring_tone_uri TEXT,"
			+ "ring_vibr INTEGER,"
			+ "rising_mode TEXT,"
			+ "rising_interval INTEGER NOT NULL DEFAULT 0,"

			+ "sms_vol INTEGER,"
			+ "sms_vol_increase INTEGER,"
			+ "sms_tone_name TEXT,"
			+ "sms_tone_uri TEXT,"
			+ "sms_vibr INTEGER,"
			+ "sms_rising_mode TEXT NOT NULL DEFAULT 'off',"
			+ "sms_rising_interval INTEGER NOT NULL DEFAULT 0,"
			+ "sms_repeat_mode TEXT,"
			+ "sms_repeat_cancel_mode TEXT,"
			+ "sms_repeat_interval INTEGER NOT NULL DEFAULT 0,"
			+ "sms_repeat_time INTEGER NOT NULL DEFAULT 0,"
			+ "sms_repeat_num INTEGER NOT NULL DEFAULT 0,"

			+ "notify_vol INTEGER,"
			+ "notify_tone_name TEXT,"
			+ "notify_tone_uri TEXT,"

			+ "alarm_vol INTEGER,"
			+ "alarm_tone_name TEXT,"
			+ "alarm_tone_uri TEXT,"

			+ "media_vol INTEGER,"
			+ "system_vol INTEGER,"

			+ "plh0 TEXT,plh1 TEXT,plh2 TEXT,plh3 TEXT,plh4 TEXT,"
			+ "plh5 TEXT,plh6 TEXT,plh7 TEXT,plh8 TEXT,plh9 TEXT"
			+ " )";

	// plh0 = mode
	// plh1 = ringtone copy file name
	// plh2 = sms tone copy file name
	// plh3 = notification sound copy file name
	// plh4 = alarm tone copy file name
	// plh7 = voice call volume

	public static final String CREATE_CALLER_TABLE_old =
			"CREATE TABLE caller ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "key TEXT,"
			+ "name TEXT,"
			+ "profile INTEGER NOT NULL DEFAULT 0,"
			+ "ring_vol INTEGER,"
			+ "ring_vol_increase INTEGER,"

			+ "sms_vol INTEGER,"
			+ "sms_vol_increase INTEGER,"

			+ "ring_tone_name TEXT,"
			+ "ring_tone_uri TEXT,"
			+ "ring_vibr INTEGER,"
			+ "plh0 TEXT,plh1 TEXT,plh2 TEXT"
			+ " )";

	/**
	 * Caller rows are per-contact overrides tied to a profile through the profile column.
	 * writeCaller never sets active, global, ring_tone_name or sms_tone_name, so an inserted
	 * caller gets active=1, global=0 and NULL names.
	 */
	public static final String CREATE_CALLER_TABLE =
			"CREATE TABLE caller ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "key TEXT,"
			+ "active INTEGER NOT NULL DEFAULT 1,"
			+ "type TEXT NOT NULL DEFAULT 'contact',"
			+ "order_str TEXT,"
			+ "name TEXT,"
			+ "profile INTEGER NOT NULL DEFAULT 0,"
			+ "global INTEGER NOT NULL DEFAULT 0,"
			+ "ring_vol INTEGER,"
			+ "ring_vol_increase INTEGER,"
			+ "rising_ringtone TEXT,"

			+ "sms_vol INTEGER,"
			+ "sms_vol_increase INTEGER,"

			+ "ring_tone_name TEXT,"
			+ "ring_tone_uri TEXT,"

			+ "sms_tone_name TEXT,"
			+ "sms_tone_uri TEXT,"

			+ "ring_vibr INTEGER,"
			+ "sms_vibr INTEGER,"
			+ "plh0 TEXT,plh1 TEXT,plh2 TEXT,"
			+ "plh3 TEXT,plh4 TEXT,plh5 TEXT,"
			+ "plh6 TEXT,plh7 TEXT,plh8 TEXT,"
			+ "plh9 TEXT"
			+ " )";

	// plh1 : ring tone file copy name
	// plh2 : sms tone file copy name

	public static final String CREATE_SCHEDULES_TABLE =
			"CREATE TABLE schedules ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "sched_on INTEGER NOT NULL DEFAULT 1,"
			+ "active INTEGER NOT NULL DEFAULT 1,"
			+ "time_on INTEGER NOT NULL DEFAULT 0,"
			+ "wifi_on INTEGER NOT NULL DEFAULT 0,"
			+ "logic_conn TEXT,"
			+ "profile INTEGER NOT NULL DEFAULT 0,"
			+ "fallback_profile INTEGER NOT NULL DEFAULT 0,"
			+ "stick INTEGER NOT NULL DEFAULT 0,"
			+ "plh0 TEXT,plh1 TEXT,plh2 TEXT"
			+ ")";

	// plh0: flag for one time execution
	// plh1: schedule name

	public static final String CREATE_SCHED_MS_TABLE =
			"CREATE TABLE sched_ms ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "sched_id INTEGER NOT NULL DEFAULT 0,"
			+ "type TEXT NOT NULL DEFAULT 'start',"
			+ "week INTEGER NOT NULL DEFAULT 0,"
			+ "month INTEGER NOT NULL DEFAULT 0,"
			+ "ms_start INTEGER NOT NULL DEFAULT 0,"
			+ "start_at INTEGER NOT NULL DEFAULT 0,"
			+ "profile INTEGER NOT NULL DEFAULT 0,"
			+ "plh0 TEXT,plh1 TEXT,plh2 TEXT"
			+ ")";

	/**
	 * Each row pairs a sched_id with a start and stop value in ms columns. No method in this class
	 * reads or writes this table.
	 */
	public static final String CREATE_SCHED_HISTORY_TABLE =
			"CREATE TABLE sched_history ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "sched_id INTEGER NOT NULL DEFAULT 0,"
			+ "ms_start INTEGER NOT NULL DEFAULT 0,"
			+ "ms_stop INTEGER NOT NULL DEFAULT 0,"
			+ "plh0 TEXT,plh1 TEXT,plh2 TEXT"
			+ ")";

	/**
	 * The tab between a day name and INTEGER is ordinary SQL whitespace, so the columns are named
	 * mon, tue and so on, as readWeekSched and writeWeekSched expect. The hour and minute of the
	 * start and stop times are kept apart from the ms_start and ms_stop values.
	 */
	public static final String CREATE_WEEKSCHED_TABLE =
			"CREATE TABLE schedule_week ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "sched_id INTEGER NOT NULL DEFAULT 0,"

			+ "mon\tINTEGER NOT NULL DEFAULT 0,"
			+ "tue\tINTEGER NOT NULL DEFAULT 0,"
			+ "wed\tINTEGER NOT NULL DEFAULT 0,"
			+ "thu\tINTEGER NOT NULL DEFAULT 0,"
			+ "fri\tINTEGER NOT NULL DEFAULT 0,"
			+ "sat\tINTEGER NOT NULL DEFAULT 0,"
			+ "sun\tINTEGER NOT NULL DEFAULT 0,"

			+ "h_start INTEGER NOT NULL DEFAULT 0,"
			+ "m_start INTEGER NOT NULL DEFAULT 0,"
			+ "ms_start INTEGER NOT NULL DEFAULT 0,"

			+ "stop_on INTEGER NOT NULL DEFAULT 0,"

			+ "h_stop\tINTEGER NOT NULL DEFAULT 0,"
			+ "m_stop\tINTEGER NOT NULL DEFAULT 0,"
			+ "ms_stop INTEGER NOT NULL DEFAULT 0,"
			+ "plh0 TEXT,plh1 TEXT,plh2 TEXT"
			+ ")";

	/**
	 * A Wi-Fi condition row for one schedule, matched by sched_id, with ip, ssid and bsid stored
	 * as plain text.
	 */
	public static final String CREATE_WIFISCHED_TABLE =
			"CREATE TABLE schedule_wifi ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "sched_id INTEGER NOT NULL DEFAULT 0,"
			+ "ip TEXT,"
			+ "ssid TEXT,"
			+ "bsid TEXT,"
			+ "plh0 TEXT,plh1 TEXT,plh2 TEXT"
			+ ")";

	/**
	 * Looks up one profile by primary key. The id is narrowed to int before it is formatted into
	 * the query. Because _id is unique, the loop body runs at most once. If no row matches, the
	 * returned Profile keeps all its constructor defaults, including id.
	 */
	public static Profile readProfile(long profileId) {
		Profile p = new Profile();
		Datenbank dbHelper = new Datenbank(MyApp.getApp());
		SQLiteDatabase db1 = dbHelper.getReadableDatabase();
		Cursor cursor = db1.rawQuery(String.format("select * from profiles where _id=%d", (int) profileId), null);
		while (cursor.moveToNext()) {
			// Column 0 is _id because select * follows the CREATE order, where _id comes first.
			p.id = cursor.getLong(0);
			p.active = cursor.getInt(cursor.getColumnIndex("active"));
			p.editable = cursor.getInt(cursor.getColumnIndex("editable"));
			p.deletable = cursor.getInt(cursor.getColumnIndex("deletable"));
			p.name = cursor.getString(cursor.getColumnIndex("name"));
			p.icon = cursor.getString(cursor.getColumnIndex("icon"));

			// A NULL plh0 keeps the mode already set by the Profile constructor instead of
			// overwriting it with null.
			if (cursor.getString(cursor.getColumnIndex("plh0")) != null) p.mode = cursor.getString(cursor.getColumnIndex("plh0"));
			p.ringVol = cursor.getInt(cursor.getColumnIndex("ring_vol"));
			p.ringVolIncrease = cursor.getInt(cursor.getColumnIndex("ring_vol_increase"));
			p.ringtoneName = cursor.getString(cursor.getColumnIndex("ring_tone_name"));
			p.ringtoneUri = cursor.getString(cursor.getColumnIndex("ring_tone_uri"));
			p.ringVibr = cursor.getInt(cursor.getColumnIndex("ring_vibr"));
			// As with mode, a NULL rising_mode keeps the Profile default rather than storing null.
			if (cursor.getString(cursor.getColumnIndex("rising_mode")) != null) p.riseRtMode = cursor.getString(cursor.getColumnIndex("rising_mode"));
			p.riseRtInterval = cursor.getInt(cursor.getColumnIndex("rising_interval"));

			p.smsVol = cursor.getInt(cursor.getColumnIndex("sms_vol"));
			p.smsVolIncrease = cursor.getInt(cursor.getColumnIndex("sms_vol_increase"));
			p.smsVibr = cursor.getInt(cursor.getColumnIndex("sms_vibr"));
			p.smsToneName = cursor.getString(cursor.getColumnIndex("sms_tone_name"));
			p.smsToneUri = cursor.getString(cursor.getColumnIndex("sms_tone_uri"));

			p.notifyVol = cursor.getInt(cursor.getColumnIndex("notify_vol"));
			p.notifytoneName = cursor.getString(cursor.getColumnIndex("notify_tone_name"));
			p.notifytoneUri = cursor.getString(cursor.getColumnIndex("notify_tone_uri"));

			p.alarmVol = cursor.getInt(cursor.getColumnIndex("alarm_vol"));
			p.alarmtoneName = cursor.getString(cursor.getColumnIndex("alarm_tone_name"));
			p.alarmtoneUri = cursor.getString(cursor.getColumnIndex("alarm_tone_uri"));

			p.mediaVol = cursor.getInt(cursor.getColumnIndex("media_vol"));
			p.systemVol = cursor.getInt(cursor.getColumnIndex("system_vol"));
			// Per the schema notes, plh1 to plh4 hold the file names of copied ringtone, SMS,
			// notification and alarm sounds.
			p.ringToneFile = cursor.getString(cursor.getColumnIndex("plh1"));
			p.smsToneFile = cursor.getString(cursor.getColumnIndex("plh2"));
			p.notifyToneFile = cursor.getString(cursor.getColumnIndex("plh3"));
			p.alarmToneFile = cursor.getString(cursor.getColumnIndex("plh4"));
			// plh7 is a TEXT column, so the volume comes back as a string and is parsed. For
			// example, a stored "5" gives voiceCallVol 5. When the column is NULL, the device's
			// current voice-call stream volume is used instead, so profiles saved without this
			// value still get a sensible level.
			if (cursor.getString(cursor.getColumnIndex("plh7")) != null) {
				// an unparsable stored value leaves the voice call volume untouched
				try { p.voiceCallVol = Integer.parseInt(cursor.getString(cursor.getColumnIndex("plh7"))); }
				catch (Exception e) {}
			}
			else {
				AudioManager am = (AudioManager) MyApp.getAppCtx().getSystemService(Context.AUDIO_SERVICE);
				p.voiceCallVol = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			}

		}
		// Closes in reverse order of opening: cursor first, then the database, then the helper.
		cursor.close();
		db1.close();
		dbHelper.close();
		return p;
	}

	/**
	 * profileId 0 means a new profile: the row is inserted and the id assigned by SQLite is
	 * returned. Android's insert returns -1 on failure, and that value is passed straight back. A
	 * nonzero id is updated in place and returned as given, whether or not a row matched.
	 */
	public static long writeProfile(Profile p, long profileId) {
		Datenbank dbHelper = new Datenbank(MyApp.getApp());
		SQLiteDatabase db1 = dbHelper.getWritableDatabase();
		ContentValues v = getProfilesContentValues(p);
		if (profileId == 0) profileId = db1.insert("profiles", null, v);
		else {
			db1.update("profiles", v, String.format("_id=%d", (int) profileId), null);
		}
		db1.close();
		dbHelper.close();
		return profileId;
	}

	/**
	 * Builds the column/value map shared by insert and update. The active, editable and deletable
	 * flags are written as stored in the Profile, so writing a profile can change which one is
	 * active. Columns absent from this map are untouched on update.
	 */
	public static ContentValues getProfilesContentValues(Profile p) {
		ContentValues v = new ContentValues();
		v.put("active", p.active);
		v.put("editable", p.editable);
		v.put("deletable", p.deletable);
		v.put("name", p.name);
		v.put("icon", p.icon);
		v.put("plh0", p.mode);
		v.put("ring_vol", p.ringVol);
		v.put("ring_vol_increase", p.ringVolIncrease);
		v.put("ring_tone_name", p.ringtoneName);
		v.put("ring_tone_uri", p.ringtoneUri);
		v.put("ring_vibr", p.ringVibr);
		v.put("rising_mode", p.riseRtMode);
		// The interval is put as text, but the INTEGER affinity of rising_interval converts
		// numeric text back. An interval of 30 becomes "30" and is stored as the integer 30.
		v.put("rising_interval", "" + p.riseRtInterval);
		v.put("sms_vol", p.smsVol);
		v.put("sms_vol_increase", p.smsVolIncrease);
		v.put("sms_vibr", p.smsVibr);
		v.put("sms_tone_name", p.smsToneName);
		v.put("sms_tone_uri", p.smsToneUri);
		v.put("notify_vol", p.notifyVol);
		v.put("notify_tone_name", p.notifytoneName);
		v.put("notify_tone_uri", p.notifytoneUri);
		v.put("alarm_vol", p.alarmVol);
		v.put("alarm_tone_name", p.alarmtoneName);
		v.put("alarm_tone_uri", p.alarmtoneUri);
		v.put("media_vol", p.mediaVol);
		v.put("system_vol", p.systemVol);
		// An int put into the TEXT column plh7 is stored as text, which is why readProfile parses
		// it back with Integer.parseInt.
		v.put("plh7", p.voiceCallVol);

		// The copy file names share the same plh slots that readProfile reads them from: plh1 for
		// ringtone, plh2 for SMS, plh3 for notification and plh4 for alarm.
		v.put("plh1", p.ringToneFile);
		v.put("plh2", p.smsToneFile);
		v.put("plh3", p.notifyToneFile);
		v.put("plh4", p.alarmToneFile);
		return v;
	}

	/**
	 * Removes the profile row, then every caller row and every notifications row whose profile
	 * column equals this id. This keeps overrides from pointing at a profile that no longer
	 * exists. The notifications table must already exist, because its creation is not among the
	 * strings here.
	 */
	public static void delProfile(long profileId) {
		Datenbank dbHelper = new Datenbank(MyApp.getApp());
		SQLiteDatabase db1 = dbHelper.getWritableDatabase();
		db1.execSQL(String.format("delete from profiles where _id=%d", (int) profileId));
		db1.execSQL(String.format("delete from caller where profile=%d", (int) profileId));
		db1.execSQL(String.format("delete from notifications where profile=%d", (int) profileId));
		db1.close();
		dbHelper.close();
	}

	/**
	 * Reads one caller by _id, with the same single-row and default-on-miss behaviour as
	 * readProfile. The ring and SMS tone URIs are mapped to customRingtone and customSmsSound.
	 */
	public static Caller readCaller(long cid) {
		Caller caller = new Caller();
		Datenbank dbHelper = new Datenbank(MyApp.getApp());
		SQLiteDatabase db1 = dbHelper.getReadableDatabase();
		Cursor cursor = db1.rawQuery(String.format("select * from caller where _id=%d", (int) cid), null);
		while (cursor.moveToNext()) {
			caller.id = cursor.getLong(0);
			caller.profile = cursor.getInt(cursor.getColumnIndex("profile"));
			caller.key = cursor.getString(cursor.getColumnIndex("key"));
			caller.name = cursor.getString(cursor.getColumnIndex("name"));
			caller.ringToneFile = cursor.getString(cursor.getColumnIndex("plh1"));
			caller.smsToneFile = cursor.getString(cursor.getColumnIndex("plh2"));
			caller.ringVol = cursor.getInt(cursor.getColumnIndex("ring_vol"));
			caller.ringVolIncrease = cursor.getInt(cursor.getColumnIndex("ring_vol_increase"));
			caller.smsVol = cursor.getInt(cursor.getColumnIndex("sms_vol"));
			caller.smsVolIncrease = cursor.getInt(cursor.getColumnIndex("sms_vol_increase"));
			caller.ringVibr = cursor.getInt(cursor.getColumnIndex("ring_vibr"));
			caller.smsVibr = cursor.getInt(cursor.getColumnIndex("sms_vibr"));
			caller.orderString = cursor.getString(cursor.getColumnIndex("order_str"));
			caller.customRingtone = cursor.getString(cursor.getColumnIndex("ring_tone_uri"));
			caller.customSmsSound = cursor.getString(cursor.getColumnIndex("sms_tone_uri"));
			caller.type = cursor.getString(cursor.getColumnIndex("type"));
			// Only a non-empty rising_ringtone replaces the Caller default, so both NULL and ""
			// keep it.
			if (cursor.getString(cursor.getColumnIndex("rising_ringtone")) != null && cursor.getString(cursor.getColumnIndex("rising_ringtone")).length() > 0)
			caller.risingRing = cursor.getString(cursor.getColumnIndex("rising_ringtone"));
		}
		cursor.close();
		db1.close();
		dbHelper.close();
		return caller;
	}

	/**
	 * Writes the caller's fields and uses the same rule as writeProfile: id 0 inserts, anything
	 * else updates. active, global and the tone name columns are left out of the map, so updates
	 * never change them.
	 */
	public static long writeCaller(Caller caller, long cid) {
		Datenbank dbHelper = new Datenbank(MyApp.getApp());
		SQLiteDatabase db1 = dbHelper.getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("key", caller.key);
		v.put("profile", caller.profile);
		v.put("name", caller.name);
		v.put("ring_vol", caller.ringVol);
		v.put("ring_vol_increase", caller.ringVolIncrease);
		v.put("sms_vol", caller.smsVol);
		v.put("sms_vol_increase", caller.smsVolIncrease);
		v.put("ring_vibr", caller.ringVibr);
		v.put("sms_vibr", caller.smsVibr);
		v.put("order_str", caller.orderString);
		v.put("rising_ringtone", caller.risingRing);
		v.put("ring_tone_uri", caller.customRingtone);
		v.put("sms_tone_uri", caller.customSmsSound);
		v.put("type", caller.type);
		v.put("plh1", caller.ringToneFile);
		v.put("plh2", caller.smsToneFile);
		if (cid == 0) cid = db1.insert("caller", null, v);
		else {
			db1.update("caller", v, String.format("_id=%d", (int) cid), null);
		}
		db1.close();
		dbHelper.close();
		return cid;
	}

	/**
	 * Returns the _id of the active profile, or 0 when none is active. If several rows have
	 * active=1, the loop overwrites id each time and the last row returned wins. setActiveProfile
	 * is what keeps at most one profile marked active.
	 */
	public static long getActiveProfile() {
		long id = 0;
		Datenbank dbHelper = new Datenbank(MyApp.getAppCtx());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select _id from profiles where active=1", null);
		while (cursor.moveToNext()) {
			id = cursor.getLong(0);
		}
		cursor.close();
		db.close();
		dbHelper.close();
		return id;
	}

	/**
	 * Ids below 1 are ignored. The current active id is saved as previousProfileId before the
	 * target is checked, so the preference is updated even when the target row does not exist.
	 */
	public static void setActiveProfile(long id) {
		if (id < 1) return;
		// remember the currently active profile before switching
		Helper.savePref("previousProfileId", (int) getActiveProfile());

		Datenbank dbHelper = new Datenbank(MyApp.getAppCtx());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean profileFound = false;
		// Unlike the other queries, the id is concatenated as a long and not narrowed to int.
		Cursor cursor = db.rawQuery("select _id from profiles where _id=" + id, null);
		if (cursor.moveToFirst()) {
			// An existing row is required before any flags change, so an unknown id never leaves
			// every profile inactive.
			if (cursor.getLong(0) > 0) profileFound = true;
		}
		cursor.close();
		if (profileFound) {
			// The target is set to 1 and every other row to 0. Afterwards exactly one profile is
			// active, whatever flags were there before.
			db.execSQL(String.format("update profiles set active=1 where _id=%d", (int) id));
			db.execSQL(String.format("update profiles set active=0 where _id!=%d", (int) id));
		}
		db.close();
		dbHelper.close();
	}

	/**
	 * Reads one schedule by _id; a missing row returns a default Schedule.
	 */
	public static Schedule readSchedule(long sid) {
		Schedule schedule = new Schedule();
		Datenbank dbHelper = new Datenbank(MyApp.getApp());
		SQLiteDatabase db1 = dbHelper.getReadableDatabase();
		Cursor cursor = db1.rawQuery(String.format("select * from schedules where _id=%d", (int) sid), null);
		while (cursor.moveToNext()) {
			schedule.id = cursor.getLong(0);
			schedule.active = cursor.getInt(cursor.getColumnIndex("active"));
			schedule.timeOn = cursor.getInt(cursor.getColumnIndex("time_on"));
			schedule.wifiOn = cursor.getInt(cursor.getColumnIndex("wifi_on"));
			schedule.logicConn = cursor.getString(cursor.getColumnIndex("logic_conn"));
			schedule.profile = cursor.getInt(cursor.getColumnIndex("profile"));
			schedule.fallbackProfile = cursor.getInt(cursor.getColumnIndex("fallback_profile"));
			schedule.schedOn = cursor.getInt(cursor.getColumnIndex("sched_on"));
			schedule.stick = cursor.getInt(cursor.getColumnIndex("stick"));
			// plh0 holds the one-time flag as text. Only the exact string "1" sets
			// oneTimeExecution, while "0", NULL or any other text leaves the default.
			String oneTimeString = cursor.getString(cursor.getColumnIndex("plh0"));
			if (oneTimeString != null && oneTimeString.equals("1")) schedule.oneTimeExecution = true;

			// plh1 holds the schedule name; a NULL keeps the Schedule's default name.
			String schedName = cursor.getString(cursor.getColumnIndex("plh1"));
			if (schedName != null) schedule.name = schedName;
		}
		cursor.close();
		db1.close();
		dbHelper.close();
		return schedule;
	}

	/**
	 * Uses the same insert-or-update rule on id 0 as the other writers.
	 */
	public static long writeSchedule(Schedule s, long sid) {
		Datenbank dbHelper = new Datenbank(MyApp.getApp());
		SQLiteDatabase db1 = dbHelper.getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("active", s.active);
		v.put("time_on", s.timeOn);
		v.put("wifi_on", s.wifiOn);
		v.put("logic_conn", s.logicConn);
		v.put("profile", s.profile);
		v.put("fallback_profile", s.fallbackProfile);
		v.put("sched_on", s.schedOn);
		v.put("stick", s.stick);
		v.put("plh1", s.name);
		// The flag is always written as "1" or "0", the form readSchedule compares against.
		if (s.oneTimeExecution) v.put("plh0", "1");
		else v.put("plh0", "0");
		if (sid == 0) {
			sid = db1.insert("schedules", null, v);
		}
		else {
			db1.update("schedules", v, String.format("_id=%d", (int) sid), null);
		}
		db1.close();
		dbHelper.close();
		return sid;
	}

	/**
	 * Looks up the row by its own _id, not by sched_id, so callers must pass the week row's id.
	 * The ms_start and ms_stop columns are read with getLong, unlike the int-sized hour and minute
	 * fields.
	 */
	public static WeekSched readWeekSched(long sid) {
		WeekSched wsched = new WeekSched();
		Datenbank dbHelper = new Datenbank(MyApp.getApp());
		SQLiteDatabase db1 = dbHelper.getReadableDatabase();
		Cursor cursor = db1.rawQuery(String.format("select * from schedule_week where _id=%d", (int) sid), null);
		while (cursor.moveToNext()) {
			wsched.id = cursor.getLong(0);
			wsched.schedId = cursor.getInt(cursor.getColumnIndex("sched_id"));
			wsched.mon = cursor.getInt(cursor.getColumnIndex("mon"));
			wsched.tue = cursor.getInt(cursor.getColumnIndex("tue"));
			wsched.wed = cursor.getInt(cursor.getColumnIndex("wed"));
			wsched.thu = cursor.getInt(cursor.getColumnIndex("thu"));
			wsched.fri = cursor.getInt(cursor.getColumnIndex("fri"));
			wsched.sat = cursor.getInt(cursor.getColumnIndex("sat"));
			wsched.sun = cursor.getInt(cursor.getColumnIndex("sun"));
			wsched.hStart = cursor.getInt(cursor.getColumnIndex("h_start"));
			wsched.mStart = cursor.getInt(cursor.getColumnIndex("m_start"));
			wsched.msStart = cursor.getLong(cursor.getColumnIndex("ms_start"));

			wsched.stopOn = cursor.getInt(cursor.getColumnIndex("stop_on"));
			wsched.hStop = cursor.getInt(cursor.getColumnIndex("h_stop"));
			wsched.mStop = cursor.getInt(cursor.getColumnIndex("m_stop"));
			wsched.msStop = cursor.getLong(cursor.getColumnIndex("ms_stop"));
		}
		cursor.close();
		db1.close();
		dbHelper.close();
		return wsched;
	}

	/**
	 * Writes every week column, including the parent sched_id. As elsewhere, id 0 inserts and any
	 * other id updates that row.
	 */
	public static long writeWeekSched(WeekSched wsched, long sid) {
		Datenbank dbHelper = new Datenbank(MyApp.getApp());
		SQLiteDatabase db1 = dbHelper.getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("sched_id", wsched.schedId);
		v.put("mon", wsched.mon);
		v.put("tue", wsched.tue);
		v.put("wed", wsched.wed);
		v.put("thu", wsched.thu);
		v.put("fri", wsched.fri);
		v.put("sat", wsched.sat);
		v.put("sun", wsched.sun);
		v.put("h_start", wsched.hStart);
		v.put("m_start", wsched.mStart);
		v.put("ms_start", wsched.msStart);

		v.put("stop_on", wsched.stopOn);
		v.put("h_stop", wsched.hStop);
		v.put("m_stop", wsched.mStop);
		v.put("ms_stop", wsched.msStop);

		if (sid == 0) {
			sid = db1.insert("schedule_week", null, v);
		}
		else {
			db1.update("schedule_week", v, String.format("_id=%d", (int) sid), null);
		}
		db1.close();
		dbHelper.close();
		return sid;
	}

	/**
	 * Like readWeekSched, this matches the Wi-Fi row by its own _id; a miss returns a default
	 * WifiSched.
	 */
	public static WifiSched readWifiSched(long sid) {
		WifiSched wsched = new WifiSched();
		Datenbank dbHelper = new Datenbank(MyApp.getApp());
		SQLiteDatabase db1 = dbHelper.getReadableDatabase();
		Cursor cursor = db1.rawQuery(String.format("select * from schedule_wifi where _id=%d", (int) sid), null);
		while (cursor.moveToNext()) {
			wsched.id = cursor.getLong(0);
			wsched.schedId = cursor.getInt(cursor.getColumnIndex("sched_id"));
			wsched.bsid = cursor.getString(cursor.getColumnIndex("bsid"));
			wsched.ssid = cursor.getString(cursor.getColumnIndex("ssid"));
			wsched.ip = cursor.getString(cursor.getColumnIndex("ip"));
		}
		cursor.close();
		db1.close();
		dbHelper.close();
		return wsched;
	}

	/**
	 * Stores the three network identifiers and the owning schedule id, with the usual id 0 insert
	 * rule.
	 */
	public static long writeWifiSched(WifiSched wsched, long sid) {
		Datenbank dbHelper = new Datenbank(MyApp.getApp());
		SQLiteDatabase db1 = dbHelper.getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("bsid", wsched.bsid);
		v.put("ssid", wsched.ssid);
		v.put("ip", wsched.ip);
		v.put("sched_id", wsched.schedId);
		if (sid == 0) {
			sid = db1.insert("schedule_wifi", null, v);
		}
		else {
			db1.update("schedule_wifi", v, String.format("_id=%d", (int) sid), null);
		}
		db1.close();
		dbHelper.close();
		return sid;
	}

	/**
	 * Sets the repeat columns and plh0 to plh9 to NULL in every notifications row, since the
	 * statement has no WHERE clause.
	 */
	public static void deleteNullFromNotificationTable() {
		Datenbank dbHelper = new Datenbank(MyApp.getApp());
		SQLiteDatabase db1 = dbHelper.getWritableDatabase();
		String[] cols = new String[] { "repeat_mode", "repeat_cancel_mode", "plh0", "plh1", "plh2", "plh3", "plh4", "plh5", "plh6", "plh7", "plh8", "plh9" };
		// join puts "=null, " only between names, so the last one needs its own "=null". For
		// example, {"a","b"} becomes "a=null, b" and then "set a=null, b=null".
		String set = "set " + TextUtils.join("=null, ", cols) + "=null";
		// A failing update, for example a missing column, is caught and printed, so the database
		// and helper below are still closed.
		try { db1.execSQL("update notifications " + set); }
		catch (Exception e) { e.printStackTrace(); }
		db1.close();
		dbHelper.close();
	}

}
