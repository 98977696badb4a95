/*
 * Applies stored sound profiles to the device and drives incoming-call and SMS alerts. It also
 * turns weekly schedules into database rows and AlarmManager alarms, and covers expiry, backup,
 * icon, notification and preference handling. Nearly every method gets its context from
 * MyApp.getAppCtx() and opens its own Datenbank helper, so callers need no setup beyond a running
 * application. An incoming event flows from searchContact to setIncomingVol and then to
 * playRingtone or playNotification. These share this class's static flags and the MyApp fields mp,
 * mp2, ringtone, sel, sm, sensor and handlers, which stopRinging and unregisterDisplayDownListener
 * tear down again. All preferences live in the file named after the package plus "_preferences".
 */
package com.garbenia.soundprofiles.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.gui.EventPluginEditActivity;
import com.garbenia.soundprofiles.gui.MyAppWidget;
import com.garbenia.soundprofiles.gui.PluginConditionEdit;
import com.garbenia.soundprofiles.gui.QuickProfileSelect;
import com.garbenia.soundprofiles.gui.SelectProfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class Helper {
	/**
	 * Set by the first playRingtone call of an event so that later calls only change the stream
	 * volume; setIncomingVol resets it to false at the start of each event, and the one-second
	 * timeout checks it so it never starts a second player.
	 */
	static boolean ringPlayed = false;
	/**
	 * Same role as ringPlayed, but for playNotification: true after the first tone of the current
	 * event has been started.
	 */
	static boolean nfPlayed = false;
	/**
	 * Becomes true as soon as any orientation or proximity reading arrives; the one-second timeout
	 * in setIncomingVol plays at the increased volume only while it is still false.
	 */
	static boolean orientationProcessed = false;
	/**
	 * While true, playRingtone and playNotification return at once; the display-down listener sets
	 * it, and setIncomingVol and unregisterDisplayDownListener clear it.
	 */
	static boolean displayDownTable = false;
	/**
	 * Consecutive-reading counters for the display-down logic. displayNotDownCount counts non-Down
	 * readings during the table check, displayDownCount counts Down readings in a row and is reset
	 * by any other reading, and displayUpCount counts Up readings in a row.
	 */
	static int displayNotDownCount = 0,displayDownCount = 0,displayUpCount = 0;
	/**
	 * Cached copy of the debugLog preference, refreshed at the start of each setIncomingVol so
	 * that playRingtone and its ramp runnables need not read preferences.
	 */
	static boolean debugLog = false;

	/**
	 * Result type of getDisplayOrientation, computed from a single accelerometer reading.
	 */
	static enum DisplayOrientation { Undefined, Up, Down, DownTable }

	/**
	 * Returns the current Wi-Fi SSID, or MyApp.noConnectionString when the Wi-Fi NetworkInfo is
	 * not CONNECTED; testWifiSched compares stored SSIDs against this value.
	 */
	public static String getWifiConn() {
		String connSsid = MyApp.noConnectionString;
		ConnectivityManager conMan = (ConnectivityManager) MyApp.getAppCtx().getSystemService(Context.CONNECTIVITY_SERVICE);
		int networkType = ConnectivityManager.TYPE_WIFI;
		if (conMan.getNetworkInfo(networkType).getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
			WifiManager wim = (WifiManager)MyApp.getAppCtx().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo 	wi = wim.getConnectionInfo();
			connSsid = wi.getSSID();
		}
		// The platform reports SSIDs wrapped in double quotes, so a reported "Home" with quotes
		// becomes Home; a null SSID skips the replace and is returned as null.
		if (connSsid != null) { connSsid = connSsid.replace("\"",""); }
		return(connSsid);
	}
	/**
	 * Only the detailed state CONNECTED counts; connecting, authenticating or obtaining an address
	 * all return false.
	 */
	public static boolean isWifiConnected() {
		ConnectivityManager conMan = (ConnectivityManager) MyApp.getAppCtx().getSystemService(Context.CONNECTIVITY_SERVICE);
		int networkType = ConnectivityManager.TYPE_WIFI;
		if (conMan.getNetworkInfo(networkType).getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
			return true;
		}
		else {
			return false;
		}
	}
	/**
	 * Reduces the default locale to "de" or "en", with every other language mapped to "en";
	 * getTimeSchedText uses this to choose between 24-hour and am/pm output. The substring
	 * requires a language code of at least two characters.
	 */
	public static String getSystemLanguage() {
		String lang = Locale.getDefault().getLanguage();
		lang = lang.substring(0,2).toLowerCase();
		if (lang.equals("de")) { 
			lang = "de";
		}
		else {
			lang = "en";
		}
		return lang;
	}
	public static boolean isSchedActivated() {
		// Defaults differ between these readers: schedules and the notification icon count as on
		// when the key is missing, while the other flags count as off.
		SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences",0);
		return(prefs.getBoolean("schedActivated", true));
	}
	public static boolean isNfIconActivated() {
		SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences",0);
		return(prefs.getBoolean("nfIconActivated", true));
	}
	public static boolean isNfIconLeftActivated() {
		SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences",0);
		return(prefs.getBoolean("nfIconLeft", false));
	}
	public static boolean isCycleWidgetActivated() {
		SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences",0);
		return(prefs.getBoolean("cycleWidget", false));		
	}
	public static boolean isWidgetTextHidden() {
		SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences",0);
		return(prefs.getBoolean("hideWidgetText", false));		
	}
	/**
	 * Inserts the two initial rows of the profiles table, in this order. The first is an active,
	 * editable, non-deletable "Standard" profile that snapshots the device's current default tones
	 * and stream levels. The second is an inactive, non-editable profile in which every tone is
	 * silent and every volume is 0, except the voice call volume.
	 */
	public static void setBuiltinProfiles(SQLiteDatabase db,Context ctxt) {
		Profile 	pr = new Profile();
		Profile		editorPr = new Profile();
		Resources 	res = ctxt.getResources();
		String 		mostSilentProfile = res.getString(R.string.silent);
		String 		ringTone,ringUri = null;
		String 		smsTone, smsToneUri = null;
		String 		alarmTone, alarmToneUri = null;
		// Each tone type follows the same pattern. A null default yields a null URI and the
		// localized silent name. If the title lookup throws after the URI was read, the URI is
		// kept and the name becomes "Unknown".
		if (RingtoneManager.getActualDefaultRingtoneUri(ctxt, RingtoneManager.TYPE_RINGTONE) != null) {
			try { ringUri = RingtoneManager.getActualDefaultRingtoneUri(ctxt, RingtoneManager.TYPE_RINGTONE).toString(); 
			Ringtone rt = RingtoneManager.getRingtone(ctxt, RingtoneManager.getActualDefaultRingtoneUri(ctxt, RingtoneManager.TYPE_RINGTONE));
			ringTone = rt.getTitle(ctxt);  }
			catch (Exception e) {
				ringTone = "Unknown";
			}
		}
		else {
			ringUri = null; ringTone = mostSilentProfile;
		}
		if (RingtoneManager.getActualDefaultRingtoneUri(ctxt, RingtoneManager.TYPE_NOTIFICATION) != null) {
			try {
				smsToneUri = RingtoneManager.getActualDefaultRingtoneUri(ctxt, RingtoneManager.TYPE_NOTIFICATION).toString(); 
				Ringtone rt = RingtoneManager.getRingtone(ctxt, RingtoneManager.getActualDefaultRingtoneUri(ctxt, RingtoneManager.TYPE_NOTIFICATION));
				smsTone = rt.getTitle(ctxt); 
			}
			catch (Exception e) {
				smsTone = "Unknown";
			}
		}
		else {
			smsToneUri = null; smsTone = mostSilentProfile;
		}
		if (RingtoneManager.getActualDefaultRingtoneUri(ctxt, RingtoneManager.TYPE_ALARM) != null) {			
			try {
				alarmToneUri = RingtoneManager.getActualDefaultRingtoneUri(ctxt, RingtoneManager.TYPE_ALARM).toString(); 
				Ringtone rt = RingtoneManager.getRingtone(ctxt, RingtoneManager.getActualDefaultRingtoneUri(ctxt, RingtoneManager.TYPE_ALARM));
				alarmTone = rt.getTitle(ctxt); 
			}
			catch (Exception e) {
				alarmTone = "Unknown";
			}
		}
		else {
			alarmToneUri = null; alarmTone = mostSilentProfile;
		}
		// Stream levels are raw index values on each stream's own scale, not percentages, and are
		// stored in the profile unchanged.
		AudioManager aMa = (AudioManager) ctxt.getSystemService(Context.AUDIO_SERVICE);
		int ringVolScale = aMa.getStreamVolume(AudioManager.STREAM_RING);
		int smsVolScale = aMa.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		int alarmVolScale = aMa.getStreamVolume(AudioManager.STREAM_ALARM);
		int mediaVolScale = aMa.getStreamVolume(AudioManager.STREAM_MUSIC);
		int systemVolScale = aMa.getStreamVolume(AudioManager.STREAM_SYSTEM);
		int voiceCallVolScale = aMa.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		// Only VIBRATE_SETTING_ON (1) counts as vibrating; the off and only-silent settings are
		// both stored as 0.
		int vibrateRing = aMa.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		int vibrateSms = aMa.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
		pr.active = 1;
		pr.editable = 1;
		pr.deletable = 0;
		pr.name = "Standard";
		pr.ringVol = ringVolScale;
		// ringVolIncrease starts equal to ringVol, so setIncomingVol sees no difference and plays
		// directly without the sensor logic until the user sets a different raised level.
		pr.ringVolIncrease = ringVolScale;
		pr.ringtoneUri = ringUri;
		pr.ringtoneName = ringTone;
		// The smsVibr written here is replaced just below by the notification vibrate setting, so
		// this test decides only ringVibr.
		if (vibrateRing == 1) {
			pr.ringVibr = 1; pr.smsVibr = 1;
		}
		else {
			pr.ringVibr = 0; pr.smsVibr = 1;
		}
		pr.smsVol = smsVolScale;
		// The SMS and the general notification fields both take the notification stream's level
		// and default tone, because the device offers only one notification default.
		pr.notifyVol = smsVolScale;
		pr.smsVolIncrease = smsVolScale;
		pr.smsToneUri = smsToneUri;
		pr.smsToneName = smsTone;
		pr.notifytoneUri = smsToneUri;
		pr.notifytoneName = smsTone;
		if (vibrateSms == 1) {
			pr.smsVibr = vibrateSms;
		}
		else {
			pr.smsVibr = 0;
		}
		pr.alarmVol = alarmVolScale;
		pr.alarmtoneUri = alarmToneUri;
		pr.alarmtoneName = alarmTone;
		pr.mediaVol = mediaVolScale;
		pr.systemVol = systemVolScale;
		pr.voiceCallVol = voiceCallVolScale;
		// In this all-off profile, voice call volume is the only level taken from the device
		// rather than zeroed.
		editorPr.active = 0;
		editorPr.editable = 0;
		editorPr.deletable = 0;
		editorPr.name = res.getString(R.string.profile_off);
		editorPr.ringVol = 0;
		editorPr.ringVolIncrease = 0;
		editorPr.ringtoneUri = null;
		editorPr.ringtoneName = res.getString(R.string.silent);
		editorPr.ringVibr = 0;
		editorPr.notifyVol = 0;
		editorPr.smsVol = 0;
		editorPr.smsVolIncrease = 0;
		editorPr.smsToneUri = null;
		editorPr.smsToneName = res.getString(R.string.silent);
		editorPr.notifytoneUri = null;
		editorPr.notifytoneName = res.getString(R.string.silent);
		editorPr.smsVibr = 0;
		editorPr.alarmVol = 0;
		editorPr.alarmtoneUri = null;
		editorPr.alarmtoneName = res.getString(R.string.silent);
		editorPr.mediaVol = 0;
		editorPr.systemVol = 0;
		editorPr.voiceCallVol = voiceCallVolScale;
		// insertOrThrow raises an SQLException instead of returning -1, so a failure on the first
		// insert prevents the second one from running.
		db.insertOrThrow("profiles", null, SQL.getProfilesContentValues(pr));
		db.insertOrThrow("profiles", null, SQL.getProfilesContentValues(editorPr));		
	}

	/**
	 * Applies a profile to the device: stream volumes and ringer mode according to API level, then
	 * the default notification and alarm tones. Afterwards it refreshes widgets, broadcasts the
	 * schedule-changed action and re-posts the status notification. When the profile id differs
	 * from the saved previousProfileId, it also queries the plugin host. Ids below 1 are ignored.
	 * It does not mark the profile active in the database; callers such as setSchedStatus do that
	 * with SQL.setActiveProfile beforehand.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void activateProfile(Profile prof, boolean showToast,Context ctxt) {
		if (prof.id < 1) return;
		AudioManager aMa = (AudioManager) ctxt.getSystemService(Context.AUDIO_SERVICE);
		// correctUris rewrites stale tone URIs in the database from their saved file paths; the
		// Profile passed in was read earlier and keeps the strings it already holds.
		correctUris();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			// Before Lollipop the ringer is forced to normal first for every profile except id 2,
			// which is instead switched to silent at the very end of this method.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && prof.id != 2) {
				aMa.setRingerMode(AudioManager.RINGER_MODE_NORMAL);		
			}
			aMa.setStreamVolume(AudioManager.STREAM_ALARM, prof.alarmVol, 0);
			aMa.setStreamVolume(AudioManager.STREAM_MUSIC, prof.mediaVol, 0);
			aMa.setStreamVolume(AudioManager.STREAM_SYSTEM, prof.systemVol, 0);
			if (prof.id != 2) {aMa.setStreamVolume(AudioManager.STREAM_VOICE_CALL, prof.voiceCallVol, 0);}
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				// Before Ice Cream Sandwich, a profile with riseRtMode "1ToCur" starts the ring
				// stream at 1 instead of at its stored level.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && prof.riseRtMode.equals("1ToCur")) { aMa.setStreamVolume(AudioManager.STREAM_RING, 1, 0); }
				else {aMa.setStreamVolume(AudioManager.STREAM_RING, prof.ringVol, 0); }
				aMa.setStreamVolume(AudioManager.STREAM_NOTIFICATION, prof.notifyVol, 0);
			}
			else {
				// From Lollipop up to P, the ringer mode follows notifyVol. A non-zero
				// notification volume (and an id other than 2) gives normal mode with that volume;
				// otherwise the mode is silent and the notification stream is 0. The ring stream
				// itself is not set in this range.
				if (prof.id != 2 && prof.notifyVol != 0) {
					aMa.setRingerMode(AudioManager.RINGER_MODE_NORMAL);		
					aMa.setStreamVolume(AudioManager.STREAM_NOTIFICATION, prof.notifyVol, 0);
				}
				else {
					aMa.setRingerMode(AudioManager.RINGER_MODE_SILENT);		
					aMa.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);					
				}
			}
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// On P and later, the ring, system and notification streams are set only when
			// notifyVol is non-zero, and normal mode follows those volumes; with notifyVol 0, only
			// silent mode is set.
			aMa.setStreamVolume(AudioManager.STREAM_ALARM, prof.alarmVol, 0);
			aMa.setStreamVolume(AudioManager.STREAM_MUSIC, prof.mediaVol, 0);
			if (prof.id != 2) {aMa.setStreamVolume(AudioManager.STREAM_VOICE_CALL, prof.voiceCallVol, 0);}	
			if (prof.notifyVol == 0) {
				aMa.setRingerMode(AudioManager.RINGER_MODE_SILENT);		
			}
			else {
				aMa.setStreamVolume(AudioManager.STREAM_RING, prof.ringVol, 0);
				aMa.setStreamVolume(AudioManager.STREAM_SYSTEM, prof.systemVol, 0);
				aMa.setStreamVolume(AudioManager.STREAM_NOTIFICATION, prof.notifyVol, 0);
				aMa.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			}

			// A null mode counts as mode_normal, and that value is written back into the passed
			// Profile object.
			if (prof.mode == null) {prof.mode = "mode_normal"; }
			if (prof.mode.equals("mode_vibration")) {
				// Vibration mode overrides whichever ringer mode the branch above just chose: both
				// silent and normal become vibrate.
				if (aMa.getRingerMode() == AudioManager.RINGER_MODE_SILENT || aMa.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
					aMa.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
				}
			}
			else if (prof.mode.equals("mode_useCurrentVol")) {
				// mode_useCurrentVol copies the ring level to the notification stream. It skips
				// this while an SMS or notification-listener event is processing or a call is
				// ringing, and also when the two streams already match.
				if (!MyApp.smsIsProcessing && !MyApp.NLS_POCESSING && !MyApp.phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING) 
						&& aMa.getStreamVolume(AudioManager.STREAM_RING) != aMa.getStreamVolume(AudioManager.STREAM_NOTIFICATION)) {
					aMa.setStreamVolume(AudioManager.STREAM_NOTIFICATION,aMa.getStreamVolume(AudioManager.STREAM_RING),0);
				}
			}
		}

		Uri ringUri = null;
		Uri smsToneUri = null;
		Uri alarmToneUri = null;
		if (prof.ringtoneUri != null) { ringUri = Uri.parse(prof.ringtoneUri); }
		if (prof.notifytoneUri != null) { smsToneUri = Uri.parse(prof.notifytoneUri); }
		if (prof.alarmtoneUri != null) { alarmToneUri = Uri.parse(prof.alarmtoneUri); }
		// Each default-tone write has its own try, so a failure for one type (for example, missing
		// permission to write settings) still lets the others run; a null URI clears that default.
		try { RingtoneManager.setActualDefaultRingtoneUri(ctxt, RingtoneManager.TYPE_RINGTONE, null); }
		catch (Exception e) { e.printStackTrace(); }
		try { RingtoneManager.setActualDefaultRingtoneUri(ctxt, RingtoneManager.TYPE_NOTIFICATION, smsToneUri); } 
		catch (Exception e) { e.printStackTrace(); }
		try { RingtoneManager.setActualDefaultRingtoneUri(ctxt, RingtoneManager.TYPE_ALARM, alarmToneUri); }
		catch (Exception e) { e.printStackTrace(); }
		if (showToast) {
			Toast toast = Toast.makeText(ctxt, ctxt.getString(R.string.sel_profile_activated) + " " + prof.name, Toast.LENGTH_SHORT);	
			toast.show();
		}
		// Profile id 2 on pre-Lollipop devices ends in silent mode; this runs last so that it
		// overrides the earlier stream changes.
		if (prof.id == 2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { 
			aMa.setRingerMode(AudioManager.RINGER_MODE_SILENT); 
		}

		//wenn ein Widget existiert -> dieses auch aktualisieren
		updateWidget(prof.name);

		//Aenderung per Broadcast mitteilen
		Intent intent = new Intent();
		intent.setAction(MyApp.SCHEDULE_CHANGED_BROADCAST_ACTION);
		MyApp.appCtx.sendBroadcast(intent);

		//Notification anzeigen
		if (Helper.isNfIconActivated()) {
			Helper.setSystemNotification();
		}

		//Event Bundle an Tasker senden, wenn sich das Profil geaendert hat
		if ((int)prof.id != Helper.getPref("previousProfileId", -1)) {
			Intent taskerIntent = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY").putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", EventPluginEditActivity.class.getName());
			//pass through extra data
			final Bundle bundle = new Bundle();
			bundle.putString("sender", "event");
			TaskerPlugin.Event.addPassThroughData(taskerIntent, bundle);
			MyApp.appCtx.sendBroadcast(taskerIntent);

			taskerIntent = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY").putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", PluginConditionEdit.class.getName());
			//pass through extra data
			final Bundle bundle2 = new Bundle();
			bundle2.putString("sender", "condition");
			TaskerPlugin.Event.addPassThroughData(taskerIntent, bundle2);
			MyApp.appCtx.sendBroadcast(taskerIntent);

			Helper.savePref("previousProfileId", (int)prof.id);			
		}
	}
	/**
	 * Refreshes every placed MyAppWidget by calling onUpdate directly with all of their ids; when
	 * no widget is placed, nothing happens.
	 */
	public static void updateWidget(String activeProfileName) {
		//wenn ein Widget existiert -> dieses auch aktualisieren
		Context context = MyApp.getAppCtx();
		AppWidgetManager appManager = AppWidgetManager.getInstance(context);
		int[] ids = appManager.getAppWidgetIds(new ComponentName(context, MyAppWidget.class));
		if (ids.length > 0) {
			MyAppWidget wdg = new MyAppWidget();
			wdg.onUpdate(context, appManager, ids);
		}
	}
	/**
	 * Duplicates a profile as a new inactive, editable, deletable row with an empty name and
	 * returns the id that SQL.writeProfile gives it. Optionally it copies the profile's caller
	 * rows through SQL.readCaller and writeCaller, and its notifications rows column by column,
	 * onto the new id. Errors during copying are only printed, so a partial copy still returns the
	 * new id.
	 */
	public static long copyProfile(long profileId, boolean copyCallers, boolean copyNotifications) {
		Profile prof = SQL.readProfile(profileId);
		// Flags and name are reset before writing so that the copy starts inactive and
		// user-manageable, whatever the source profile was.
		prof.id = 0; prof.name = ""; prof.active = 0; prof.deletable=1; prof.editable=1;
		long newProfileId = SQL.writeProfile(prof,0);
		if (copyCallers || copyNotifications) {
			//Caller kopieren
			try {
				Datenbank dbHelper = new Datenbank(MyApp.getApp());
				if (copyCallers) {
					SQLiteDatabase db = dbHelper.getReadableDatabase();			
					String sql = "select _id from caller where profile=" + profileId;
					Cursor cc = db.rawQuery(sql, null);
					while (cc.moveToNext()) {
						Caller c = SQL.readCaller(cc.getInt(0));
						c.profile = (int)newProfileId;		
						SQL.writeCaller(c,0);
					}			
					cc.close(); db.close();
				}
				//Notifications kopieren
				if (copyNotifications) {
					SQLiteDatabase db = dbHelper.getWritableDatabase();			
					String sql = "select * from notifications where profile=" + profileId;
					Cursor cc = db.rawQuery(sql, null);
					while (cc.moveToNext()) {
						String[] cols = cc.getColumnNames();
						if (cols != null) {
							ContentValues cv = new ContentValues();
							// Copying starts at column index 1, so the first column of select * is
							// never carried over. The profile column is swapped for the new id and
							// nulls stay null; every value is copied as a string, leaving
							// conversion to SQLite's column affinity.
							for (int i=1; i < cols.length;i++) {
								String val = cc.getString(i);
								if (cols[i].equals("profile")) { val = newProfileId + ""; }
								if (val == null) { cv.putNull(cols[i]); }
								else { cv.put(cols[i], val); }
							}
							if (cv.size() > 0) {
								db.insertOrThrow("notifications", null, cv);
							}
						}
					}			
					cc.close(); db.close();
				}

				dbHelper.close();
			}
			catch (Exception e) {e.printStackTrace();}
		}

		return(newProfileId);
	}

	/**
	 * Shows a non-cancelable dialog whose positive button opens the app's store listing through an
	 * ACTION_VIEW intent and whose negative button only dismisses it; unlike expiredDialog, it
	 * never finishes the activity.
	 */
	public static void zeigeKaufenDialog(final Activity act) {
		AlertDialog.Builder dialog_alert = new AlertDialog.Builder(act);
		dialog_alert.setTitle(MyApp.getAppCtx().getString(R.string.demo_msg_title));
		dialog_alert.setCancelable(false);
		dialog_alert.setMessage(MyApp.getAppCtx().getString(R.string.demo_msg_txt));
		dialog_alert.setPositiveButton(MyApp.getAppCtx().getString(R.string.demo_buy), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.garbenia.soundprofiles"));
				act.startActivity(intent);   
			}
		})
		.setNegativeButton(MyApp.getAppCtx().getString(R.string.demo_exit), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			} 
		}).show();	
	}

	/**
	 * Resolves an incoming number to a Caller. It collects contact lookup keys and the contact's
	 * group memberships, then builds SQL IN-lists of those keys and of "_GROUP_ID_" keys. It
	 * queries caller rows twice: profile -1 rows supply the global ring and SMS tones, and rows of
	 * the given profile supply the Caller loaded by SQL.readCaller. Without a match it returns a
	 * fresh Caller (id 0) that still carries the global tones, or "_default_", plus the inContacts
	 * flag.
	 */
	public static Caller searchContact(String number, int prof) {
		Caller caller = new Caller();
		int callerId=0;
		boolean inContacts = false;
		boolean printlog = Helper.getPref("debugLog", false);
		if (printlog) { Helper.writeDebug("SEARCH NUMBER","" + number); }
		ContentResolver resolver = MyApp.getAppCtx().getContentResolver();
		String groupIdsStrIn = "";
		String contactLookupKeysStrIn = "";
		String globalCustomRingtone = "_default_";
		String globalCustomSmsSound = "_default_";
		String contactId = "";

		//phone lookup: lookup key, custom ringtone and row id of the contact with that number
		String[] columns = {ContactsContract.PhoneLookup.LOOKUP_KEY,ContactsContract.PhoneLookup.CUSTOM_RINGTONE,ContactsContract.PhoneLookup._ID};
		// Several contacts can share one number: every lookup key is collected, but contactId ends
		// up as the last row's _id, so group memberships are read for that contact only.
		Cursor cursor = resolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), columns, null, null, null);
		String [] contactLookupKeys;
		String[] clookupKeys;
		if (cursor != null) {
			contactLookupKeys = new String[cursor.getCount()];
			clookupKeys = new String[cursor.getCount()];
			int i = 0;
			while (cursor.moveToNext()) {
				contactLookupKeys[i] = cursor.getString(0);
				clookupKeys[i] = "?";
				contactId = cursor.getString(2);
				inContacts = true;
				i++;
			}
			cursor.close();
		}
		else {
			contactLookupKeys = new String[0];
		}
		// The keys are wrapped into a quoted, comma-separated list for the IN clauses below.
		contactLookupKeysStrIn = "'" + TextUtils.join("','", contactLookupKeys) + "'";

		//Querys for groups
		//get contact id and get contacts groups
		String[] groupIds = null;
		if (contactId != null) {
			if (contactId.length() > 0) {
				// Group membership rows carry the group's row id in DATA1; each one is prefixed
				// with "_GROUP_ID_" to match the form in which caller keys store groups.
				Cursor cGroups = resolver.query(ContactsContract.Data.CONTENT_URI,  new String[] {ContactsContract.Data.DATA1, ContactsContract.Data.CONTACT_ID }, ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.CONTACT_ID + "=?", new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, contactId }, null);
				if (cGroups != null) {
					groupIds = new String[cGroups.getCount()];
					int i=0;
					while (cGroups.moveToNext()) {	
						groupIds[i] = "_GROUP_ID_" + cGroups.getString(0);
						i++;
					}
					cGroups.close();
				}
				else {
					groupIds = new String[0];
				}
			}
		}

		//prepare in for sql group query
		if (groupIds != null) {
			groupIdsStrIn = "'" + TextUtils.join("','", groupIds) + "'";
			if (printlog) { Helper.writeDebug("SEARCH NUMBER","Found in groups: " + number); }
		}	

		//Check if a number is really on the contact
		if (inContacts == false) {
			if (number == null) {
				if (printlog) { Helper.writeDebug("SEARCH NUMBER","Number Hidden"); }
				if (groupIdsStrIn.length() > 0) { groupIdsStrIn += ","; }
				groupIdsStrIn += "'_GROUP_ID_HIDDEN'";
				groupIdsStrIn += "," + "'_GROUP_ID_UNKNOWN'";
			}
			else { 
				if (groupIdsStrIn.length() > 0) { groupIdsStrIn += ","; }
				groupIdsStrIn += "'_GROUP_ID_UNKNOWN'";
				if (printlog) { Helper.writeDebug("SEARCH NUMBER","Number unknown: " + number); }
			}
		}
		else {
			if (printlog) { Helper.writeDebug("SEARCH NUMBER","Found in contacts: " + number); }
		}

		//Query database global ringtones
		Datenbank dbHelper = new Datenbank(MyApp.getApp());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor2;
		String sql;
		// Each union branch gives its matches a sort key: HIDDEN keys get '', UNKNOWN keys get
		// '0', direct contact keys get '1', and real groups get their stored order_str. Sorting by
		// ord as text puts hidden first, then unknown, then the contact itself, then groups, and
		// only the first row is used. Example: a contact that has its own row and also belongs to
		// a group with order_str '5' sorts '1' before '5', so the contact's own tones win.
		sql = "select ring_tone_uri,sms_tone_uri,'' as ord from caller where profile=-1 and ( key in (" + contactLookupKeysStrIn + ") or key in (" + groupIdsStrIn + ") ) and key like '%HIDDEN' "
				+ "union select ring_tone_uri,sms_tone_uri,'0' as ord from caller where profile=-1 and ( key in (" + contactLookupKeysStrIn + ") or key in (" + groupIdsStrIn + ") ) and key like '%UNKNOWN' "
				+ "union select ring_tone_uri,sms_tone_uri,'1' as ord from caller where profile=-1 and ( key in (" + contactLookupKeysStrIn + ") or key in (" + groupIdsStrIn + ") ) and key not like '_GROUP_ID_%' "
				+ "union select ring_tone_uri,sms_tone_uri,order_str as ord from caller where profile=-1 and ( key in (" + contactLookupKeysStrIn + ") or key in (" + groupIdsStrIn + ") ) and key like '_GROUP_ID_%' and key not like '%HIDDEN' and key not like '%UNKNOWN' order by ord;";
		cursor2 = db.rawQuery(sql, null);
		if (cursor2.moveToFirst()) {
			// Either tone column may be null; processIncomingSmsMms treats a null SMS tone as no
			// sound, which differs from "_default_".
			globalCustomRingtone = cursor2.getString(cursor2.getColumnIndex("ring_tone_uri"));
			globalCustomSmsSound = cursor2.getString(cursor2.getColumnIndex("sms_tone_uri"));
			if (printlog) { Helper.writeDebug("SEARCH NUMBER","Found in global ringtones: " + number); }
		}
		cursor2.close();

		//Query database profile specific ringtones
		sql = "select _id,'' as ord from caller where profile=" + prof + " and ( key in (" + contactLookupKeysStrIn + ") or key in (" + groupIdsStrIn + ") ) and key like '%HIDDEN' "
				+ "union select _id,'0' as ord from caller where profile=" + prof + " and ( key in (" + contactLookupKeysStrIn + ") or key in (" + groupIdsStrIn + ") ) and key like '%UNKNOWN' "
				+ "union select _id,'1' as ord from caller where profile=" + prof + " and ( key in (" + contactLookupKeysStrIn + ") or key in (" + groupIdsStrIn + ") ) and key not like '_GROUP_ID_%' "
				+ "union select _id,order_str as ord from caller where profile=" + prof + " and ( key in (" + contactLookupKeysStrIn + ") or key in (" + groupIdsStrIn + ") ) and key like '_GROUP_ID_%' and key not like '%HIDDEN' and key not like '%UNKNOWN' order by ord;";
		cursor2 = db.rawQuery(sql, null);
		if (cursor2.moveToFirst()) {
			callerId = cursor2.getInt(0);
			if (printlog) { Helper.writeDebug("SEARCH NUMBER","Found in profile ringtones: " + number); }
		}

		cursor2.close();
		db.close();
		dbHelper.close();

		// A callerId of 0 means no row matched, so the fresh Caller keeps its default field
		// values.
		if (callerId > 0) {
			caller = SQL.readCaller(callerId);
		}
		caller.globalCustomRingtone = globalCustomRingtone;
		caller.globalCustomSmsSound = globalCustomSmsSound;
		if (inContacts == true) { caller.inContacts = true; }

		return caller;
	}
	/**
	 * Starts an incoming tone on the alarm stream. It first resets all per-event static state and
	 * can arm the accelerometer display-down listener. When ringVol differs from increasedVol and
	 * a tone is given, it registers an orientation or proximity listener that plays at
	 * increasedVol when the phone is tilted or covered and at ringVol otherwise. Otherwise it
	 * plays immediately. STREAM_RING routes to playRingtone and every other streamType to
	 * playNotification, with -111 handled on its own path.
	 */
	public static void setIncomingVol(final Context ctxt,final int streamType, final int profileVolume, int ringVol, final int increasedVol,final String riseRtMode,final int riseRtSec,final String ringtoneUri) {
		AudioManager aMa = (AudioManager) ctxt.getSystemService(Context.AUDIO_SERVICE);
		MyApp.VOLUME_CHANGED_INTERN = true;
		ringPlayed = false;
		nfPlayed = false;
		orientationProcessed = false;
		displayDownTable = false;
		displayNotDownCount = 0;
		displayDownCount = 0;
		displayUpCount = 0;
		MyApp.listenForDisplayDown = false;
		debugLog = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences",0).getBoolean("debugLog", false);

		//bei steigender Klingellautstaerke direkt mit der erhoehten Lautstaerke starten, wenn diese groesser ist
		if (!riseRtMode.equals("") && increasedVol > ringVol) { ringVol = increasedVol; }

		//im Tisch erkennen
		boolean orientationInsteadProximity = true;
		boolean muteOnDisplayDown = Helper.getPref("muteOnDisplayDown", false);
		boolean noRingDisplayOnTable = Helper.getPref("noringDisplayTable", false);
		final boolean noRingDisplayOnTable_CopyForSel = noRingDisplayOnTable;
		// Display-down handling is separate from the tone listener. With noringDisplayTable on,
		// the first Down reading marks displayDownTable and stops ringing, while five non-Down
		// readings switch that check off for this event. Independently, once listenForDisplayDown
		// is set by five Up readings in a row, five consecutive Down readings stop the ringing.
		if (muteOnDisplayDown) {
			// A listener left from an earlier event is removed first; that call also clears the
			// counters and sensor fields, which are recreated just below.
			unregisterDisplayDownListener();
			MyApp.displayDownSensorEventListener = new SensorEventListener() {
				// The table flag is copied into a listener field so it can be turned off for this
				// event without touching the preference.
				boolean noRingTable = noRingDisplayOnTable_CopyForSel;
				public void onSensorChanged(SensorEvent arg0) {
					DisplayOrientation dOr = Helper.getDisplayOrientation(arg0);

					//ringen unterdruecken,wenn Handy im Tisch umgedreht
					if (noRingTable) {
						if (dOr == DisplayOrientation.Down) {
							displayDownTable = true;
							unregisterDisplayDownListener();
							stopRinging();
						}
						else {
							displayNotDownCount++;
							if (displayNotDownCount >= 5) { noRingTable = false; }//nicht automatisch wieder einschalten
						}
					}

					//wieder aufhoeren zu klingeln (wenn Silent beim Entgegennehmen)
					if (MyApp.listenForDisplayDown) {
						if (dOr == DisplayOrientation.Down && displayDownCount >= 5) {
							unregisterDisplayDownListener();
							stopRinging();
						}
					}
				}
				public void onAccuracyChanged(Sensor arg0, int arg1) { }
			};

			//sensor for table checks
			if (MyApp.displayDownSensorManager == null) { MyApp.displayDownSensorManager = (SensorManager) MyApp.getAppCtx().getSystemService(Context.SENSOR_SERVICE); }
			if (MyApp.displayDownSensor == null) { MyApp.displayDownSensor = MyApp.displayDownSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); }
			// SENSOR_DELAY_FASTEST delivers readings quickly, so the five-reading thresholds cover
			// only a short moment.
			MyApp.displayDownSensorManager.registerListener(MyApp.displayDownSensorEventListener, MyApp.displayDownSensor,SensorManager.SENSOR_DELAY_FASTEST);
		}


		//ohne Naeherungssensor die Lautstaerke direkt setzen
		try {
			// For streamType -111, a device without a proximity sensor, or a failing lookup, sets
			// MyApp.GET_ORIENTATION, which makes the check below skip the sensor branch.
			if (streamType == -111) {
				SensorManager sman = (SensorManager) MyApp.getAppCtx().getSystemService(Context.SENSOR_SERVICE);
				Sensor sensor = sman.getDefaultSensor(Sensor.TYPE_PROXIMITY); 
				if (sensor == null) { MyApp.GET_ORIENTATION = true; }
			}
		}
		catch (Exception e) {e.printStackTrace(); MyApp.GET_ORIENTATION = true;}


		// Sensors are used only when the two volumes differ, a non-empty tone URI is given, and
		// this is not the -111 case with GET_ORIENTATION set. With differing volumes but a null or
		// empty URI, nothing plays here at all.
		if (ringVol != increasedVol && !(streamType == -111 && MyApp.GET_ORIENTATION)) { 
			if (ringtoneUri != null) {
				if (ringtoneUri.length() > 0) {
					//wann klingeln beim Entgegennehmen - checks
					orientationInsteadProximity = Helper.getPref("orientationInsteadProximity", false);

					final int ringVolCopy = ringVol;
					final boolean orientationSensor = orientationInsteadProximity;
					// The listener keeps firing after the first tone; because ringPlayed and
					// nfPlayed are already true, later calls only set the level, so the volume
					// follows the phone's position until the listener is removed.
					if (orientationInsteadProximity) {
						MyApp.sel = new SensorEventListener() {
							public void onSensorChanged(SensorEvent arg0) {
								boolean tilted = processOrientation(arg0);
								//gemaess Orientierung lauter oder normal klingeln
								if (tilted) {
									if (increasedVol > 0) {
										if (streamType == AudioManager.STREAM_RING) {
											playRingtone(AudioManager.STREAM_ALARM, increasedVol, riseRtMode, riseRtSec, ringtoneUri);
										}
										else { playNotification(AudioManager.STREAM_ALARM, increasedVol, ringtoneUri); }
									}
								}
								else {
									if (ringVolCopy > 0) { 
										if (streamType == AudioManager.STREAM_RING) {
											playRingtone(AudioManager.STREAM_ALARM, ringVolCopy, riseRtMode, riseRtSec, ringtoneUri);
										}
										else { playNotification(AudioManager.STREAM_ALARM, ringVolCopy, ringtoneUri); }
									}
								}
							}
							public void onAccuracyChanged(Sensor arg0, int arg1) { }
						};
					}
					else {
						MyApp.sel = new SensorEventListener() {
							public void onSensorChanged(SensorEvent arg0) {
								orientationProcessed = true;
								boolean covered = false;
								// A proximity distance of exactly 0 counts as covered; any other
								// reading counts as uncovered.
								if (arg0.values[0] == 0) { covered = true; }
								//gemaess Naeherungssensor lauter oder normal klingeln
								if (covered) {
									if (increasedVol > 0) {
										if (streamType == AudioManager.STREAM_RING) {
											playRingtone(AudioManager.STREAM_ALARM, increasedVol, riseRtMode, riseRtSec, ringtoneUri);
										}
										else { playNotification(AudioManager.STREAM_ALARM, increasedVol, ringtoneUri); }
									}
								}
								else {
									if (ringVolCopy > 0) { 
										if (streamType == AudioManager.STREAM_RING) {
											playRingtone(AudioManager.STREAM_ALARM, ringVolCopy, riseRtMode, riseRtSec, ringtoneUri);
										}
										else { playNotification(AudioManager.STREAM_ALARM, ringVolCopy, ringtoneUri);  }
									}
								}
							}
							public void onAccuracyChanged(Sensor arg0, int arg1) { }
						};
					}

					if (streamType == -111) {
						MyApp.GET_ORIENTATION = true;
					}
					//Sensorlistener registrieren
					if (MyApp.sm == null) { MyApp.sm = (SensorManager) MyApp.getAppCtx().getSystemService(Context.SENSOR_SERVICE); } 
					// MyApp.sensor is looked up only when it is null; stopRinging and the timeout
					// below reset it, so each event normally gets the sensor type chosen by the
					// preference.
					if (MyApp.sensor == null) { if (orientationSensor) { MyApp.sensor = MyApp.sm.getDefaultSensor(Sensor.TYPE_ORIENTATION); } else { MyApp.sensor = MyApp.sm.getDefaultSensor(Sensor.TYPE_PROXIMITY); } }

					MyApp.sm.registerListener(MyApp.sel,MyApp.sensor,SensorManager.SENSOR_DELAY_FASTEST);
					// For ordinary streams the listener is removed after one second. If no reading
					// arrived in that second, the tone plays at increasedVol unless it has already
					// started.
					if (streamType != -111) {
						new Handler().postDelayed(new Runnable() { 
							public void run() { 
								if (MyApp.sm != null && MyApp.sel != null) {
									MyApp.sm.unregisterListener(MyApp.sel);
								}
								MyApp.sel = null;
								MyApp.sm = null; MyApp.sensor = null; 						
								//kein Sensorwert erhalten -> mit erhoehter Lautstaerke klingeln
								if (!orientationProcessed) {
									if (increasedVol > 0) {
										if (streamType == AudioManager.STREAM_RING) {																								
											if (!ringPlayed) { playRingtone(AudioManager.STREAM_ALARM, increasedVol, riseRtMode, riseRtSec, ringtoneUri); }
										}
										else { if (!nfPlayed) { playNotification(AudioManager.STREAM_ALARM, increasedVol, ringtoneUri); } }
									}
								}
							} }, 1000);
					}
					else {
						// For -111 the removal runs instead through an AlarmManager broadcast to
						// AlarmReceiver one second later, carrying increasedVol and the tone;
						// FLAG_UPDATE_CURRENT replaces the extras of a pending one.
						Intent intentNews = new Intent(MyApp.getAppCtx(), AlarmReceiver.class);  
						intentNews.putExtra("alarmID", (long) MyApp.ALARM_STOP_SENSOR_LISTENER);  
						intentNews.putExtra("resetVol", increasedVol);
						intentNews.putExtra("ringtone", ringtoneUri);
						AlarmManager alarmManager = (AlarmManager)MyApp.getAppCtx().getSystemService(Context.ALARM_SERVICE);		  
						PendingIntent pendingIntent = PendingIntent.getBroadcast(MyApp.getAppCtx(), MyApp.ALARM_STOP_SENSOR_LISTENER, intentNews, PendingIntent.FLAG_UPDATE_CURRENT);
						alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent);	
					}
				}
			}
		}
		else {
			// Direct path: with ringVol 0 nothing plays and the alarm stream is set to 0; for -111
			// with GET_ORIENTATION, the notification plays at increasedVol instead of ringVol.
			if (ringVol > 0) {
				if (streamType == AudioManager.STREAM_RING) {
					playRingtone(AudioManager.STREAM_ALARM, ringVol, riseRtMode, riseRtSec, ringtoneUri);
				}
				else {
					if (streamType == -111 && MyApp.GET_ORIENTATION) { 
						playNotification(AudioManager.STREAM_ALARM, increasedVol, ringtoneUri); 
					}
					else {
						playNotification(AudioManager.STREAM_ALARM, ringVol, ringtoneUri); 
					}
				}
			}
			else {aMa.setStreamVolume(AudioManager.STREAM_ALARM,ringVol,0);} //ringvol auf 0 setzen
		}
	}

	/**
	 * Plays a looping tone through MediaPlayer on streamType and steps the stream volume up with
	 * one delayed runnable per level, riseRtSec seconds apart. Only the first call of an event
	 * builds the player; later calls just set the stream volume, which is how the sensor listeners
	 * change the level while it rings. Once displayDownTable is set, it does nothing.
	 */
	public static void playRingtone(final int streamType,int ringVol,final String riseRtMode,final int riseRtSec,final String ringtoneUri) {
		if (displayDownTable) { return; }
		MyApp.VOLUME_CHANGED_INTERN = true;
		final AudioManager aMa = (AudioManager) MyApp.getAppCtx().getSystemService(Context.AUDIO_SERVICE);
		if (!ringPlayed) {
			ringPlayed = true;
			try {
				// Any player left over is released first, so only one ringtone loop is ever held
				// in MyApp.mp.
				if (MyApp.mp != null) { MyApp.mp.stop(); MyApp.mp.reset(); MyApp.mp.release(); MyApp.mp = null; }
				Uri ringtoneUriParsed = null;
				if (ringtoneUri != null) {
					ringtoneUriParsed = Uri.parse(ringtoneUri);
					if (debugLog && ringtoneUriParsed == null) { Helper.writeDebug("Helper.playRingtone","ERROR parsing ringtone URI!"); }
				}
				if (ringtoneUriParsed != null) {
					MyApp.mp = new MediaPlayer();
					if (MyApp.mp != null) {
						MyApp.mp.setDataSource(MyApp.getAppCtx(), ringtoneUriParsed);
						MyApp.mp.setAudioStreamType(streamType);
						MyApp.mp.prepare();
						MyApp.mp.setLooping(true);
						// Ramp range: with an empty riseRtMode, j equals ringVol and there is a
						// single step. "1ToCur" ramps from 1 up to ringVol, and any other
						// non-empty mode ramps from ringVol up to the stream maximum. Example:
						// ringVol 3, "1ToCur" and riseRtSec 5 post volumes 1, 2 and 3 at 0, 5 and
						// 10 seconds.
						int j = ringVol; 
						if (!riseRtMode.equals("")) {
							if (riseRtMode.equals("1ToCur")) { j = 1; }
							else { j = ringVol; }
							if (!riseRtMode.equals("1ToCur")) { ringVol = aMa.getStreamMaxVolume(streamType); }
						}
						// One Handler per step is kept in MyApp.handlers so that stopRinging can
						// remove pending steps; the array size ringVol - j + 1 equals the loop
						// count, and ringVol 0 with no mode gives one step at volume 0.
						MyApp.handlers = new Handler[ringVol - j + 1];
						int k=-1;
						while(j <= ringVol) {
							final int l=j;
							MyApp.rn = new Runnable()
							{
								public void run()
								{
									// Each step checks MyApp.mp so that steps surviving a
									// stopRinging do nothing; start runs only when not already
									// playing, so the first step starts playback and the later
									// steps only raise the volume.
									if (MyApp.mp != null) {
										MyApp.VOLUME_CHANGED_INTERN = true;
										aMa.setStreamVolume(streamType, l, 0);

										//nicht doppelt starten
										if (!MyApp.mp.isPlaying()) {
											MyApp.mp.start(); 
										}
										if (debugLog) {
											if (MyApp.mp.isPlaying()) { Helper.writeDebug("Helper.playRingtone","MediaPlayer now playing, volume " + l); }
											else { Helper.writeDebug("Helper.playRingtone","ERROR: MediaPlayer NOT PLAYING!"); }
										}
									}
								}
							};
							k++;
							MyApp.handlers[k] = new Handler();
							MyApp.handlers[k].postDelayed(MyApp.rn, k * riseRtSec * 1000); 
							j++;
						}
					}
				}

			} catch (Exception e) {
				Log.w("soundprof", "Exception while playing ringtone:" + e);
			}
		}
		else {
			aMa.setStreamVolume(streamType, ringVol, 0);
		}		
	}
	/**
	 * Plays one non-looping notification tone at ringVol on STREAM_ALARM, whatever streamType is
	 * passed. The first call of an event sets the alarm volume and plays through a Ringtone, or,
	 * in motoCompatMode, through a silent raw clip chained to a MediaPlayer holding the tone;
	 * later calls only set the alarm volume. displayDownTable blocks it entirely.
	 */
	public static void playNotification(final int streamType,int ringVol,final String ringtoneUri) {
		if (displayDownTable) { return; }
		MyApp.VOLUME_CHANGED_INTERN = true;
		if (!nfPlayed) {
			nfPlayed = true;
			try {
				AudioManager aMa = (AudioManager) MyApp.getAppCtx().getSystemService(Context.AUDIO_SERVICE);
				if (MyApp.ringtone != null) {
					MyApp.ringtone.stop();
					MyApp.ringtone = null;
				}
				Uri ringtoneUriParsed = null;
				if (ringtoneUri != null) {
					// An empty URI string is treated like null, and nothing is played.
					if (ringtoneUri.length() > 0) {
						ringtoneUriParsed = Uri.parse(ringtoneUri);
					}
				}
				if (ringtoneUriParsed != null) {
					MyApp.ringtone = RingtoneManager.getRingtone(MyApp.getAppCtx(), ringtoneUriParsed);
					aMa.setStreamVolume(AudioManager.STREAM_ALARM, ringVol, 0);
					if (MyApp.ringtone != null) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							// From Lollipop, routing uses AudioAttributes with USAGE_ALARM; older
							// versions set the stream type directly.
							MyApp.ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
						}
						else {
							MyApp.ringtone.setStreamType(AudioManager.STREAM_ALARM);
						}
						// In compat mode the Ringtone is created but never played. testPlayer
						// plays the silent raw clip at volume 0, and setNextMediaPlayer starts mp2
						// with the real tone when the clip ends; mp2 is kept in MyApp so that
						// stopRinging can stop it.
						if (Helper.getPref("motoCompatMode", false)) {							
							//stummes Audio vorweg abspielen, danach den eigentlichen Ton
							final AssetFileDescriptor afd = MyApp.getAppCtx().getResources().openRawResourceFd(R.raw.silent);
							if (MyApp.mp2 != null) {
								MyApp.mp2.stop(); MyApp.mp2.reset(); MyApp.mp2.release(); MyApp.mp2 = null;
							}
							MediaPlayer testPlayer = new MediaPlayer();
							MyApp.mp2 = new MediaPlayer();
							testPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
							MyApp.mp2.setDataSource(MyApp.getAppCtx(), ringtoneUriParsed);
							testPlayer.setAudioStreamType(AudioManager.STREAM_ALARM); 
							MyApp.mp2.setAudioStreamType(AudioManager.STREAM_ALARM); 
							testPlayer.prepare();
							MyApp.mp2.prepare();
							testPlayer.setLooping(false);
							MyApp.mp2.setLooping(false);
							testPlayer.setVolume(0,0);
							testPlayer.start();
							testPlayer.setNextMediaPlayer(MyApp.mp2);
						}
						else {
							MyApp.ringtone.play();
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				Log.w("soundprof", "Exception while playing notification ringtone:" + e); 
			}
		}
		else {
			AudioManager aMa = (AudioManager) MyApp.getAppCtx().getSystemService(Context.AUDIO_SERVICE);
			aMa.setStreamVolume(AudioManager.STREAM_ALARM, ringVol, 0);
		}		
	}

	/**
	 * Flags that a reading arrived, then treats orientation values in degrees as tilted when roll
	 * (values[2]) exceeds 35 either way, or when the pitch magnitude (values[1]) lies strictly
	 * between 35 and 145. Example: pitch -90 with the phone held upright gives 90, which counts as
	 * tilted; pitch 10 with roll 5 counts as flat.
	 */
	public static boolean processOrientation(SensorEvent arg0) {
		orientationProcessed = true;
		boolean tilted = false;
		if (Math.abs(arg0.values[2]) > 35) { tilted = true; }
		else if (Math.abs(arg0.values[1]) < 145 && Math.abs(arg0.values[1]) > 35) { tilted = true; }
		else if (Math.abs(arg0.values[1]) > -145 && Math.abs(arg0.values[1]) < -35) { tilted = true; }
		return tilted;
	}

	/**
	 * Classifies one accelerometer reading in m/s². Down means z lies between -10 and -8.5 with x
	 * and y within ±2, so gravity points through the screen side. Up means z is above 3 with x and
	 * y within ±10. The same pass updates the consecutive counters; five Up readings in a row set
	 * MyApp.listenForDisplayDown. Example: (0.1, -0.3, -9.7) is Down and (1, 2, 9.8) is Up.
	 */
	public static DisplayOrientation getDisplayOrientation(SensorEvent arg0) {
		DisplayOrientation dOr = DisplayOrientation.Undefined;
		float x = arg0.values[0];
		float y = arg0.values[1];
		float z = arg0.values[2];
		//Display liegt nach unten
		if (z < -8.5 && z > -10 && y < 2 && y > -2 && x < 2 && x > -2) {
			dOr = DisplayOrientation.Down;
			displayDownCount++;
		}
		else {
			displayDownCount = 0;
		}
		//Display zeigt nach oben
		if (z > 3 && y < 10 && y > -10 && x < 10 && x > -10) {
			displayUpCount++;
			if (displayUpCount >= 5) { MyApp.listenForDisplayDown = true; }
			dOr = DisplayOrientation.Up;
		}
		else {
			displayUpCount = 0;
		}
		return dOr;
	}

	/**
	 * A stored ts of 0 (never saved) means not expired; otherwise the app counts as expired once
	 * now passes ts.
	 */
	public static boolean hasExpired() {
		boolean expired = false;
		long now = System.currentTimeMillis();
		SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences",0);
		long ts = prefs.getLong("ts",0);
		if (ts > 0) {
			if (now > ts) { expired = true; }
		}
		return expired;
	}
	/**
	 * Schedules a non-wakeup RTC alarm with id -111 one hour after ts, or one day from now if that
	 * hour has already passed, and records expiredAlarmSet. With onlyIfNotShownYet, nothing
	 * happens once that flag is stored. Example: ts at 10:00 and now 09:00 give 11:00, while now
	 * 12:00 gives 12:00 the next day.
	 */
	public static void setExpiredAlarm(boolean onlyIfNotShownYet) {
		long now = System.currentTimeMillis();
		SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences",0);
		long ts = prefs.getLong("ts",0);
		boolean alreadySet = prefs.getBoolean("expiredAlarmSet",false);

		if (!onlyIfNotShownYet || !alreadySet) {
			if (ts > 0) {
				long alarmMs = ts + 3600 * 1000,alarmAt = 0;
				if (now > alarmMs) {
					alarmAt = now + 86400 * 1000; // in einem tag
				}
				else { alarmAt = alarmMs; }
				AlarmManager am = (AlarmManager) MyApp.getAppCtx().getSystemService(Context.ALARM_SERVICE); 
				am.set(AlarmManager.RTC, alarmAt , Helper.getAlarmPendingIntent(-111));
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean("expiredAlarmSet", true);				
				prefsEditor.commit();
			}
		}
	}
	public static void setExpiredMsgShown() {
		SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences",0);
		SharedPreferences.Editor prefsEditor = prefs.edit();				
		prefsEditor.putBoolean("demoExpired", true);				
		prefsEditor.commit();
	}
	public static boolean expiredMsgShown() {
		SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences",0);
		return prefs.getBoolean("demoExpired", false);
	}
	public static void saveExpirationMs() {
		// 10 × 24 × 3600 × 1000 = 864,000,000 ms ahead of now, stored under ts for hasExpired.
		long alarmMs = System.currentTimeMillis() + (long)10 * (long)24 * (long)3600 * (long)1000; //10 Tage
		SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences",0);
		SharedPreferences.Editor prefsEditor = prefs.edit();				
		prefsEditor.putLong("ts", alarmMs);				
		prefsEditor.commit();
	}
	/**
	 * Non-cancelable, so back cannot dismiss it; both buttons finish the activity, and the
	 * positive one opens the store listing first.
	 */
	public static void expiredDialog(final Activity act) {
		Resources res = act.getResources();
		AlertDialog.Builder dialog_alert = new AlertDialog.Builder(act);
		dialog_alert.setTitle(res.getString(R.string.demo_expired_title));
		dialog_alert.setCancelable(false);
		dialog_alert.setMessage(res.getString(R.string.demo_expired_txt))
		.setPositiveButton(res.getString(R.string.demo_buy), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.garbenia.soundprofiles"));
				act.startActivity(intent);
				act.finish();
			}
		})
		.setNegativeButton(res.getString(R.string.demo_exit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				act.finish();
			}
		}).show();	
	}

	public static int prefsAppVersion() {
		int version = 0;
		SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences",0);

		// Returns 0 when no version has been stored yet.
		version = prefs.getInt("version",0);

		return version;
	}

	/**
	 * Returns true the first time it runs after the installed versionCode exceeds the stored one,
	 * and stores the new code so that later calls return false; the code is also cached in
	 * MyApp.appVersion. A fresh install counts as new because the stored default is 0.
	 */
	public static boolean newVersion() {
		boolean newerData = false;
		int prefsVersion = prefsAppVersion();
		int appVersion = getVersion();

		MyApp.appVersion = appVersion; //Versionsnummer abspeichern

		if (prefsVersion < appVersion) {
			newerData = true;
			setPrefsVersion(appVersion);
		}
		return newerData;
	}
	/**
	 * Returns the installed versionCode, or 0 if the package lookup fails.
	 */
	public static int getVersion() {
		int versionCode = 0;
		try {
			PackageInfo packageInfo = MyApp.getAppCtx().getPackageManager().getPackageInfo(MyApp.getAppCtx().getApplicationInfo().packageName , 0);
			versionCode = packageInfo.versionCode;
		} 
		catch (PackageManager.NameNotFoundException e1) {
		}
		return versionCode;
	}
	public static void setPrefsVersion(int version) {
		SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences",0);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt("version", version);				
		prefsEditor.commit();
	}
	/**
	 * Joins the localized names of days whose flag is 1 with ", ", starting at Monday and ending
	 * with Sunday; with no day selected, it returns the initial empty text.
	 */
	public static String getWeekSchedText(WeekSched ws) {
		String txt = "";
		Resources res = MyApp.getAppCtx().getResources();
		if (ws.mon == 1) {
			String glue = "";
			if (txt.length() > 0) { glue = ", "; }
			txt += glue + res.getString(R.string.edts_mon);
		}
		if (ws.tue == 1) {
			String glue = "";
			if (txt.length() > 0) { glue = ", "; }
			txt += glue + res.getString(R.string.edts_tue);
		}
		if (ws.wed == 1) {
			String glue = "";
			if (txt.length() > 0) { glue = ", "; }
			txt += glue + res.getString(R.string.edts_wed);
		}
		if (ws.thu == 1) {
			String glue = "";
			if (txt.length() > 0) { glue = ", "; }
			txt += glue + res.getString(R.string.edts_thu);
		}
		if (ws.fri == 1) {
			String glue = "";
			if (txt.length() > 0) { glue = ", "; }
			txt += glue + res.getString(R.string.edts_fri);
		}
		if (ws.sat == 1) {
			String glue = "";
			if (txt.length() > 0) { glue = ", "; }
			txt += glue + res.getString(R.string.edts_sat);
		}
		if (ws.sun == 1) {
			String glue = "";
			if (txt.length() > 0) { glue = ", "; }
			txt += glue + res.getString(R.string.edts_sun);
		}
		return txt;
	}
	/**
	 * German output is 24-hour "HH:MM-", followed by the stop time when stopOn is 1. Other
	 * languages use 12-hour am/pm, mapping hour 0 to 12 and subtracting 12 from hours above 12. A
	 * stop earlier than the start appends the next-day text. Example: 22:30 to 6:15 in English
	 * gives 10:30pm-06:15am plus the next-day string, and 12:00 gives 12:00pm.
	 */
	public static String getTimeSchedText(WeekSched ws) {
		String txt = "";
		String lang = getSystemLanguage();
		if (lang.equals("de")) {
			txt = String.format("%02d:%02d-",ws.hStart,ws.mStart);
			if (ws.stopOn == 1) {
				txt += String.format("%02d:%02d",ws.hStop,ws.mStop);
			}
		}
		else {
			String apm = "am",apm2="am";
			int h2 = ws.hStart;
			int h4 = ws.hStop;
			if (h2 >= 12) { apm = "pm"; }
			if (h4 >= 12) { apm2 = "pm"; }
			if (h2 > 12) { h2 -= 12; }
			if (h4 > 12) { h4 -= 12; }
			if (h2 == 0) { h2 = 12; }
			if (h4 == 0) { h4 = 12; }
			txt = String.format("%02d:%02d" + apm + "-",h2,ws.mStart);
			if (ws.stopOn == 1) {
				txt += String.format("%02d:%02d%s",h4,ws.mStop,apm2);
			}
		}
		if (ws.stopOn == 1 && (ws.hStop < ws.hStart || (ws.hStop == ws.hStart && ws.mStop < ws.mStart))) {
			txt += " " + MyApp.getAppCtx().getString(R.string.edts_nextday);
		}
		return txt;
	}
	/**
	 * Rebuilds the sched_ms rows of one weekly schedule. It cancels the alarms of the old rows and
	 * deletes them. Then, for each selected weekday, it inserts a start row and, with stopOn, a
	 * stop row, each storing its offset in ms from Sunday 00:00. Each new row gets a weekly alarm
	 * whose id is the row id. Unless silent, a start whose window contains now is fired at once
	 * and its id returned; otherwise the result is 0.
	 */
	public static long writeSchedMs(boolean isActive, int startProf, int stopProf,WeekSched ws, boolean silent, boolean showToast) {
		long firstId = 0;
		Datenbank dbHelper = new Datenbank(MyApp.getApp());
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		//Tage anlegen, an dennen er ausloesen soll
		int j=0;
		// Days are numbered 0 for Sunday through 6 for Saturday, matching Calendar.DAY_OF_WEEK
		// minus 1 used below; j ends up as the number of selected days.
		int[] weekday = new int[7];
		if (ws.sun == 1) { weekday[j] = 0; j++; }
		if (ws.mon == 1) { weekday[j] = 1; j++; }
		if (ws.tue == 1) { weekday[j] = 2; j++; }
		if (ws.wed == 1) { weekday[j] = 3; j++; }
		if (ws.thu == 1) { weekday[j] = 4; j++; }
		if (ws.fri == 1) { weekday[j] = 5; j++; }
		if (ws.sat == 1) { weekday[j] = 6; j++; }

		//zunaechst alte Eintraege loeschen
		String sql = "select _id from sched_ms where sched_id=" + ws.id;
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			// Alarm ids are the row ids, so the alarms must be cancelled while those ids can still
			// be read, before the rows are deleted.
			cancelAlarm(cursor.getLong(0));
		}
		cursor.close();
		sql = "delete from sched_ms where sched_id=" + ws.id;
		db.execSQL(sql);

		//neue Eintrage schreiben und gleich alarme setzen
		//nun fuer jedes Ereignis einen neuen Eintrag erstellen
		if (isActive) {
			//Aktuelle Zeit
			Calendar calNow = Calendar.getInstance();
			long nowMs = calNow.getTimeInMillis();
			int thisDay = calNow.get(Calendar.DAY_OF_WEEK) - 1;
			int thisH = calNow.get(Calendar.HOUR_OF_DAY);
			int thisM = calNow.get(Calendar.MINUTE);
			int thisS = calNow.get(Calendar.SECOND);

			for (int i=0;i<j;i++) {
				// Offset from Sunday midnight, e.g. Tuesday (2) at 07:30 gives 2·86,400,000 +
				// 7·3,600,000 + 30·60,000 = 199,800,000; the largest value, Saturday 23:59, is
				// 604,740,000, inside int range.
				long startM = (weekday[i] * 24 * 3600 * 1000) + (ws.hStart * 3600 * 1000) + ws.mStart * 60 * 1000;				
				// Storing 1 keeps this row distinct from the ms_start=0 start rows that
				// testTimeSched looks for.
				if (startM == 0) { startM = 1; }//fuer So,0:0 zB
				ContentValues ncv = new ContentValues();
				ncv.put("sched_id", ws.id);
				ncv.put("type", "start");
				ncv.put("week", 1);
				ncv.put("ms_start", startM);
				ncv.put("profile", startProf);
				long newId = db.insert("sched_ms", null, ncv);
				// The start hour is passed so that correctAlarmMs can restore the intended hour if
				// a daylight-saving change shifts the computed time.
				setWeeklyAlarm(newId, startM, false,0, ws.hStart);
				long stopM = 0;
				if (ws.stopOn == 1) {
					stopM = (weekday[i] * 24 * 3600 * 1000) + (ws.hStop * 3600 * 1000) + ws.mStop * 60 * 1000;
					//bei h,m< h,m start 24h in die Zukunft geschoben
					if ((ws.hStop < ws.hStart) || (ws.hStart == ws.hStop && ws.mStop < ws.mStart)) { 
						// Overnight stop wrapped past the week's end, e.g. Saturday 22:00 to 06:00
						// gives 518,400,000 + 21,600,000 + 86,400,000 = 626,400,000, above
						// 604,800,000, so it becomes 21,600,000, which is Sunday 06:00.
						stopM += 24 * 3600 * 1000;
						if (stopM > 7 * 24 * 3600 * 1000) { stopM -= 7 * 24 * 3600 * 1000; }
					}
					ncv = new ContentValues();
					ncv.put("sched_id", ws.id);
					ncv.put("type", "stop");
					ncv.put("week", 1);
					ncv.put("ms_start", stopM);
					ncv.put("profile", stopProf);
					long stopId = db.insert("sched_ms", null, ncv);
					setWeeklyAlarm(stopId, stopM, false,0, ws.hStop);
				}

				if (!silent) {
					//wenn zur Laufzeit start < jetzt und stop > jetzt -> diesen Eintrag nehmen und sofort starten
					long startM2 = nowMs - (thisDay * 24 * 3600 * 1000) - (thisH * 3600 * 1000) - (thisM * 60 * 1000) - (thisS * 1000) + startM;
					//Start am Samstag mit Stop am Sonntag: am Sonntag liegt der Start eine Woche zurueck
					if (weekday[i] == 6 && thisDay == 0 && ((ws.hStop < ws.hStart) || (ws.hStart == ws.hStop && ws.mStop < ws.mStart))) { startM2 -= 7 * 24 * 3600 * 1000; }

					long stopM2 = nowMs - (thisDay * 24 * 3600 * 1000) - (thisH * 3600 * 1000) - (thisM * 60 * 1000) - (thisS * 1000) + stopM;
					// A stop lying before the start in absolute time belongs to the following
					// week.
					if (stopM2 < startM2) {stopM2 +=  7 * 24 * 3600 * 1000; }
					if (startM2 < nowMs && stopM2 > nowMs) {
						// forceNow with setMs sets the alarm at the start time, which is already
						// past, so AlarmManager delivers it right away; setH -1 skips the hour
						// correction.
						setWeeklyAlarm(newId, startM, true, startM2, -1);
						firstId = newId;
					}
				}
			}
		}

		db.close();dbHelper.close();

		return firstId;
	}
	/**
	 * The request code is the alarm id cast to int, so equal ids yield equal PendingIntents; this
	 * is what lets cancelAlarm and a later set replace the same alarm. The id also travels as the
	 * alarmID extra to AlarmReceiver.
	 */
	public static PendingIntent getAlarmPendingIntent(long alarmId) {
		Context ctxt = MyApp.getAppCtx();
		Intent alarmIntent = new Intent(ctxt, AlarmReceiver.class);
		alarmIntent.putExtra("alarmID", alarmId);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctxt, (int)alarmId, alarmIntent, 0);
		return pendingIntent;
	}
	/**
	 * Turns a week offset into the next absolute time: this week's Sunday midnight plus startMS,
	 * pushed a week ahead unless it lies at least 500 ms in the future or forceNow is set. A
	 * positive setMs replaces the result, and a setH other than -1 corrects the hour. Example: on
	 * Wednesday, a Monday 08:00 offset has already passed this week, so the alarm is set for next
	 * Monday. M and later use exact idle-allowed alarms, KitKat uses exact alarms, and older
	 * versions use plain set.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static void setWeeklyAlarm(long alarmId, long startMS,boolean forceNow,long setMs, int setH) {
		Calendar calNow = Calendar.getInstance();
		long nowM = calNow.getTimeInMillis();
		int thisDay = calNow.get(Calendar.DAY_OF_WEEK) - 1;
		int thisH = calNow.get(Calendar.HOUR_OF_DAY);
		int thisM = calNow.get(Calendar.MINUTE);
		int thisS = calNow.get(Calendar.SECOND);

		long startMS2 = nowM - (thisDay * 24 * 3600 * 1000) - (thisH * 3600 * 1000) - (thisM * 60 * 1000) - (thisS * 1000) + startMS;
		if (!forceNow && startMS2 < nowM + 500) { startMS2 +=  7 * 24 * 3600 * 1000; }
		if (setMs > 0) { startMS2 = setMs; }
		if (setH != -1) { startMS2 = correctAlarmMs(startMS2,setH); }
		AlarmManager am = (AlarmManager) MyApp.getAppCtx().getSystemService(Context.ALARM_SERVICE); // Alarm Service
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startMS2 ,  getAlarmPendingIntent(alarmId)); 
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			am.setExact(AlarmManager.RTC_WAKEUP, startMS2 ,  getAlarmPendingIntent(alarmId)); 
		}
		else {
			am.set(AlarmManager.RTC_WAKEUP, startMS2 ,  getAlarmPendingIntent(alarmId)); 
		}
	}
	/**
	 * If the local hour of ms differs from hour, the time is shifted by the difference in whole
	 * hours; e.g. a computed 08:00 with an expected hour of 7 adds (7 − 8)·3,600,000 = −3,600,000.
	 */
	public static long correctAlarmMs(long ms,int hour) { 
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ms);
		int ch = cal.get(Calendar.HOUR_OF_DAY);
		if (ch != hour) {
			ms += (hour - ch) * 3600 *1000;
		}
		return ms;
	}
	/**
	 * Cancellation works because getAlarmPendingIntent builds an equal intent with the same
	 * request code for the same id.
	 */
	public static void cancelAlarm(long alarmId) {
		AlarmManager mgr = (AlarmManager) MyApp.getAppCtx().getSystemService(Context.ALARM_SERVICE);
		mgr.cancel(Helper.getAlarmPendingIntent(alarmId));
	}
	/**
	 * Walks sched_history newest first, skipping the schedule currently marked active=2, and
	 * returns the first one whose Wi-Fi and time conditions still hold under its logic_conn and
	 * whose sched_on is set. Each entry that fails is deleted as it is passed, so the history
	 * shrinks. With no survivor, it returns a newly constructed Schedule.
	 */
	public static Schedule getFallbackFromHistory(String currWifi,SQLiteDatabase db) {
		Schedule sched = new Schedule();
		String sql = "select _id from schedules where active=2";
		Cursor cc = db.rawQuery(sql, null);
		// Only the first active=2 row is used; if there is none, the id stays 0 and the exclusion
		// below matches nothing.
		int activeSchedId = 0;
		while (cc.moveToNext()) {
			activeSchedId = cc.getInt(0);
			break;
		}
		cc.close();
		sql = "select _id,sched_id from sched_history where sched_id!=" + activeSchedId + " order by ms_start desc";
		cc = db.rawQuery(sql, null);
		while (cc.moveToNext()) {
			int hId = cc.getInt(cc.getColumnIndex("_id"));
			int schedId = cc.getInt(cc.getColumnIndex("sched_id"));
			int activateWifi = 0,activateTime = 0,profId = 0,schedOn =0;
			String logicConn = "and";
			sql = "select * from schedules where _id=" + schedId;
			Cursor c = db.rawQuery(sql, null);
			if (c.moveToNext()) {
				profId = c.getInt(c.getColumnIndex("profile"));
				activateTime = c.getInt(c.getColumnIndex("time_on"));
				activateWifi = c.getInt(c.getColumnIndex("wifi_on"));
				schedOn = c.getInt(c.getColumnIndex("sched_on"));
				logicConn = c.getString(c.getColumnIndex("logic_conn"));
			}
			c.close();
			boolean check = true,checkWifi = true,checkTime = true;
			if (activateWifi == 1) {
				if (!testWifiSched(getWifiConn(),db,schedId)) { checkWifi = false; }
			}
			if (activateTime == 1) {
				if (!testTimeSched(db,schedId)) { checkTime = false; }
			}
			// With "and", a condition that is not enabled counts as passed. With "or", only an
			// enabled and passing condition counts, so a schedule with neither condition enabled
			// fails. Any other logic_conn value fails.
			if (logicConn.equals("and")) { //wenn und Verknuepfung
				if (!checkWifi || !checkTime) { check = false; } //dann muessen beide Tests positiv sein
			}
			else if (logicConn.equals("or")) { //wenn oder Verknuepfung
				if (!(activateWifi == 1 && checkWifi) && !(activateTime == 1 && checkTime)) { check = false; } //dann muss zumindest einer positiv sein				
			}
			else { check = false; }
			if (schedOn == 0) { check = false; }
			if (check) { 
				sched.id = schedId; sched.profile = profId; 
				break; 
			} 
			else { //nicht mehr gueltigen Eintrag aus der History loeschen
				sql = "delete from sched_history where sched_id=" + schedId;
				db.execSQL(sql);
			}
		}
		cc.close();
		return sched;
	}
	/**
	 * Only the first schedule_wifi row is checked, and no row means false. The stored ssid is
	 * either MyApp.anyWifiConnected (passes with any connection), MyApp.wifiNotConnected (passes
	 * only without one), or a concrete SSID compared exactly with currSSID.
	 */
	public static boolean testWifiSched(String currSSID,SQLiteDatabase db,int schedId) {
		boolean goodTestResult = false;
		isWifiConnected();
		String sql = "select ssid from schedule_wifi where sched_id=" + schedId;
		Cursor cc = db.rawQuery(sql, null);
		if (cc.moveToNext()) {
			String ssid = cc.getString(0);
			goodTestResult = true;
			if (ssid.equals(MyApp.anyWifiConnected)) {
				if (MyApp.noConnectionString.equals(currSSID)) { goodTestResult = false; }
			}
			else if (ssid.equals(MyApp.wifiNotConnected)) {
				if (!MyApp.noConnectionString.equals(currSSID)) { goodTestResult = false; }
			}
			else {
				if (!ssid.equals(currSSID)) { goodTestResult = false; }
			}
		}
		cc.close();
		return goodTestResult;
	}
	/**
	 * True when the schedule has a start row with ms_start 0, or a stop row with both ms_start and
	 * start_at positive; otherwise false.
	 */
	public static boolean testTimeSched(SQLiteDatabase db,int schedId) {
		boolean goodTestResult = false;
		String sql = "select _id from sched_ms where sched_id=" + schedId + " and type='start' and ms_start=0";
		Cursor cc = db.rawQuery(sql, null);
		if (cc.moveToNext()) { goodTestResult = true; }
		cc.close();
		sql = "select _id from sched_ms where sched_id=" + schedId + " and type='stop' and ms_start>0 and start_at>0 order by start_at limit 1";
		cc = db.rawQuery(sql, null);
		if (cc.moveToNext()) { goodTestResult = true; }
		cc.close();
		return goodTestResult;
	}
	public static boolean isActSchedSticky(SQLiteDatabase db) {
		boolean sticky = false;
		// The active schedule is the row with active=2; it counts as sticky when its stick flag is
		// also 1.
		String sql = "select _id from schedules where active=2 and stick=1";
		Cursor cc = db.rawQuery(sql, null);
		if (cc.moveToNext()) { sticky = true; }
		cc.close();
		return sticky;
	}
	/**
	 * Stamps the active schedule's history rows with the current time, so getFallbackFromHistory,
	 * which sorts by ms_start descending, sees it as the newest entry.
	 */
	public static void setActiveSchedFirst(SQLiteDatabase db) {
		String sql = "select _id from schedules where active=2";
		Cursor cc = db.rawQuery(sql, null);
		if (cc.moveToNext()) {
			long schedId = cc.getLong(0);
			sql = String.format("update sched_history set ms_start=%d where sched_id=%d",System.currentTimeMillis(), schedId);
			db.execSQL(sql);
		}
		cc.close();
	}
	/**
	 * Uses notification id 0, separate from the status notification's id 1; it disappears when
	 * tapped and opens SelectProfile.
	 */
	public static void setExpiredNotification() {
		Context ctxt = MyApp.getAppCtx();
		NotificationManager nm = (NotificationManager) ctxt.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(ctxt, SelectProfile.class);
		PendingIntent pending = PendingIntent.getActivity(ctxt, 0, intent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctxt);
		builder.setContentIntent(pending)
		.setSmallIcon(R.drawable.notification_expired)
		.setTicker(ctxt.getString(R.string.app_name))
		.setWhen(System.currentTimeMillis())
		.setContentTitle(MyApp.getAppCtx().getString(R.string.app_name))
		.setContentText(MyApp.getAppCtx().getString(R.string.demo_expired_title))
		.setAutoCancel(true);
		nm.notify(0, builder.build()); //ID=0
	}
	public static boolean isSdPresent() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	/**
	 * Copies the database file byte for byte to smartsoundprofiles/filename on external storage,
	 * creating the folder if needed. It returns 0 on success, MyApp.errSdNotPresent when storage
	 * is not mounted, and MyApp.errUnknown on any exception.
	 */
	public static int backupDatabase(String filename) {
		if (!Helper.isSdPresent()) { return MyApp.errSdNotPresent; }
		int intRetValue = 0;
		InputStream input = null;
		OutputStream os = null;
		try {
			ContextWrapper cw = MyApp.getAppCtx();
			String dbFilename = cw.getDatabasePath(Datenbank.NAME).getPath();
			File sdCard = Environment.getExternalStorageDirectory();
			input = new FileInputStream(dbFilename);
			File myDir = new File(sdCard + "/smartsoundprofiles");
			myDir.mkdirs();
			File file = new File(myDir, filename);
			os = new FileOutputStream(file);

			byte[] buffer = new byte[1024];
			int length;
			// The loop stops when read returns -1 at end of file; with a non-empty buffer a
			// FileInputStream returns 0 only at that point as well.
			while ((length = input.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}

			os.flush();
			os.close();
			input.close();
		}
		catch(Exception e) {
			Log.w("cc", "exception beim Schreiben:"+e);
			intRetValue = MyApp.errUnknown;
		}
		finally {
			// The finally block closes the streams again for the exception path; closing an
			// already closed file stream has no effect.
			try { if (os != null) os.close(); } catch (IOException e) { }
			try { if (input != null) input.close(); } catch (IOException e) { }
		}
		return intRetValue;
	}
	/**
	 * Validates the backup with isBackupValid and then overwrites the live database file in place
	 * with it; it returns the same codes as backupDatabase, plus MyApp.errBackupIncomplete when
	 * validation fails.
	 */
	public static int restoreDatabase(String filename) {
		if (!Helper.isSdPresent()) { return MyApp.errSdNotPresent; }
		if (!isBackupValid(filename)) { return MyApp.errBackupIncomplete; }
		int intRetValue = 0;
		InputStream input = null;
		OutputStream os = null;
		try {
			ContextWrapper cw = MyApp.getAppCtx();
			String dbFilename = cw.getDatabasePath(Datenbank.NAME).getPath();
			String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
			String dbSourceName =  sdCard + "/smartsoundprofiles/" + filename;
			input = new FileInputStream(dbSourceName);
			os = new FileOutputStream(dbFilename);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = input.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}

			os.flush();
			os.close();
			input.close();
		}
		catch(Exception e) {
			Log.w("soundprof", "exception beim Lesen:"+e);
			intRetValue = MyApp.errUnknown;
		}
		finally {
			try { if (os != null) os.close(); } catch (IOException e) { }
			try { if (input != null) input.close(); } catch (IOException e) { }
		}
		return intRetValue;
	}
	/**
	 * Checks existence by opening the file for reading, with FileNotFoundException meaning absent;
	 * it also returns false when external storage is not writable.
	 */
	public static boolean backupExists(String filename) {
		boolean exists = false;
		try {	
			File sdCard = Environment.getExternalStorageDirectory();
			if (sdCard.canWrite()) {
				try {
					File backupDB = new File(sdCard + "/smartsoundprofiles");
					File backup= new File(backupDB, filename);
					FileReader fis = new FileReader(backup);
					if (fis != null) { fis.close(); }			   	
				} catch(FileNotFoundException e) { return false; }
				exists = true;
			}
		}
		catch (IOException e) { }
		return exists;
	}
	/**
	 * Opens the backup read-only and counts sqlite_master entries named profiles; a non-zero count
	 * means valid, and an SQLiteException from a missing or non-database file means invalid.
	 */
	public static boolean isBackupValid(String filename) {
		//DB laden
		File sdCard = Environment.getExternalStorageDirectory();
		File backupDB = new File(sdCard + "/smartsoundprofiles");
		File backup= new File(backupDB, filename);
		boolean rc = false;
		try {
			SQLiteDatabase sdb = SQLiteDatabase.openDatabase(backup.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
			Cursor tabelleExistiert = sdb.query("sqlite_master", new String[]{"count()"},"name='profiles'", null,null,null,"","");   
			if (!tabelleExistiert.moveToFirst()) { rc = true; }
			else if(tabelleExistiert.getInt(0)!=0) { rc = true; }
			tabelleExistiert.close();
			sdb.close();
		}
		catch (SQLiteException e) { rc = false; }
		return rc;
	}
	/**
	 * Posts the ongoing status notification (id 1) for the active profile. The icon comes from the
	 * profile's icon string, or the all-off icon for profile id 2. The title shows the profile
	 * name and the text lists call, SMS, notification and alarm volumes, plus system volume below
	 * Jelly Bean. Tapping opens QuickProfileSelect, and each call replaces the previous
	 * notification.
	 */
	public static void setSystemNotification() {
		long activeProfId = SQL.getActiveProfile();
		Profile activeProfile = SQL.readProfile(activeProfId);
		Context act = MyApp.getAppCtx();
		int iconId = getNotificationIcon(activeProfile.icon);
		if (activeProfId == 2) { iconId = R.drawable.notification_all_off; }

		String txt =  act.getString(R.string.nf_title) + ": " + activeProfile.name;
		String content = "";
		content += act.getString(R.string.nf_callvol) + ":" + activeProfile.ringVol + " ";
		content += "SMS:" + activeProfile.smsVol + " ";
		content += act.getString(R.string.nf_nfvol) + ":" + activeProfile.notifyVol + " ";
		content += act.getString(R.string.nf_alarmvol) + ":" + activeProfile.alarmVol + " ";
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { //ab 4.1 keine Systemlaustaerke mehr
			content += act.getString(R.string.nf_sysvol) + ":" + activeProfile.systemVol;
		}
		NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(act,QuickProfileSelect.class);
		PendingIntent pending = PendingIntent.getActivity(act, 0, intent, 0);
		long time = 0;
		if (Helper.isNfIconLeftActivated()) { time = System.currentTimeMillis(); }
		else { time = Integer.MIN_VALUE; } //keine Zeit anzeigen
		NotificationCompat.Builder builder = new NotificationCompat.Builder(act);
		builder.setContentIntent(pending)
		.setSmallIcon(iconId)
		.setTicker(act.getString(R.string.app_name))
		.setWhen(time)
		.setContentTitle(txt)
		.setContentText(content)
		.setOngoing(true)
		.setPriority(NotificationCompat.PRIORITY_MAX);   

		// VISIBILITY_SECRET keeps the notification off the lock screen entirely.
		if (Helper.getPref("nfIconHideLockscreen", false)) { 
			builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
		}

		nm.notify(1, builder.build()); //ID=1
	} 
	/**
	 * Removes only the status notification (id 1); the expiry notification with id 0 stays.
	 */
	public static void cancelSystemNotification() {
		Context ctxt = MyApp.getAppCtx();
		NotificationManager nm = (NotificationManager) ctxt.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(1); //ID=1
	}
	/**
	 * Icon strings have the form type_color, e.g. "vibr_blau" maps to wi_vibration_blau; a string
	 * that does not split into exactly two parts, or an unknown type or color, falls back to
	 * wi_std_weiss.
	 */
	public static int getWidgetIcon(String icon) {
		int resId = R.drawable.wi_std_weiss;

		String type = "",color = "";
		if (icon != null) { 
			String[] parts = icon.split("_");
			if (parts.length == 2) {
				type = parts[0];
				color = parts[1];
			}
		}
		if (type.length() > 0 && color.length() > 0) {
			if (type.equals("std")) {
				if (color.equals("weiss")) { resId = R.drawable.wi_std_weiss; }
				else if (color.equals("blau")) { resId = R.drawable.wi_std_blau; }
				else if (color.equals("rot")) { resId = R.drawable.wi_std_rot; }
				else if (color.equals("gelb")) { resId = R.drawable.wi_std_gelb; }
				else if (color.equals("gruen")) { resId = R.drawable.wi_std_gruen; }
			}
			else if (type.equals("vibr")) {
				if (color.equals("weiss")) { resId = R.drawable.wi_vibration_weiss; }
				else if (color.equals("blau")) { resId = R.drawable.wi_vibration_blau; }
				else if (color.equals("rot")) { resId = R.drawable.wi_vibration_rot; }
				else if (color.equals("gelb")) { resId = R.drawable.wi_vibration_gelb; }
				else if (color.equals("gruen")) { resId = R.drawable.wi_vibration_gruen; }
			}
			else if (type.equals("silent")) {
				if (color.equals("weiss")) { resId = R.drawable.wi_lautlos_weiss; }
				else if (color.equals("blau")) { resId = R.drawable.wi_lautlos_blau; }
				else if (color.equals("rot")) { resId = R.drawable.wi_lautlos_rot; }
				else if (color.equals("gelb")) { resId = R.drawable.wi_lautlos_gelb; }
				else if (color.equals("gruen")) { resId = R.drawable.wi_lautlos_gruen; }
			}
			else if (type.equals("loud")) {
				if (color.equals("weiss")) { resId = R.drawable.wi_laut_weiss; }
				else if (color.equals("blau")) { resId = R.drawable.wi_laut_blau; }
				else if (color.equals("rot")) { resId = R.drawable.wi_laut_rot; }
				else if (color.equals("gelb")) { resId = R.drawable.wi_laut_gelb; }
				else if (color.equals("gruen")) { resId = R.drawable.wi_laut_gruen; }
			}		
			else if (type.equals("quiet")) {
				if (color.equals("weiss")) { resId = R.drawable.wi_leise_weiss; }
				else if (color.equals("blau")) { resId = R.drawable.wi_leise_blau; }
				else if (color.equals("rot")) { resId = R.drawable.wi_leise_rot; }
				else if (color.equals("gelb")) { resId = R.drawable.wi_leise_gelb; }
				else if (color.equals("gruen")) { resId = R.drawable.wi_leise_gruen; }
			}				
		}
		return resId;
	}
	/**
	 * Same type_color mapping as getWidgetIcon, but onto the ni_ drawables, with ni_std_weiss as
	 * the fallback.
	 */
	public static int getNotificationIcon(String icon) {
		int resId = R.drawable.ni_std_weiss;

		String type = "",color = "";
		if (icon != null) { 
			String[] parts = icon.split("_");
			if (parts.length == 2) {
				type = parts[0];
				color = parts[1];
			}
		}
		if (type.length() > 0 && color.length() > 0) {
			if (type.equals("std")) {
				if (color.equals("weiss")) { resId = R.drawable.ni_std_weiss; }
				else if (color.equals("blau")) { resId = R.drawable.ni_std_blau; }
				else if (color.equals("rot")) { resId = R.drawable.ni_std_rot; }
				else if (color.equals("gelb")) { resId = R.drawable.ni_std_gelb; }
				else if (color.equals("gruen")) { resId = R.drawable.ni_std_gruen; }
			}
			else if (type.equals("vibr")) {
				if (color.equals("weiss")) { resId = R.drawable.ni_vibration_weiss; }
				else if (color.equals("blau")) { resId = R.drawable.ni_vibration_blau; }
				else if (color.equals("rot")) { resId = R.drawable.ni_vibration_rot; }
				else if (color.equals("gelb")) { resId = R.drawable.ni_vibration_gelb; }
				else if (color.equals("gruen")) { resId = R.drawable.ni_vibration_gruen; }
			}
			else if (type.equals("silent")) {
				if (color.equals("weiss")) { resId = R.drawable.ni_lautlos_weiss; }
				else if (color.equals("blau")) { resId = R.drawable.ni_lautlos_blau; }
				else if (color.equals("rot")) { resId = R.drawable.ni_lautlos_rot; }
				else if (color.equals("gelb")) { resId = R.drawable.ni_lautlos_gelb; }
				else if (color.equals("gruen")) { resId = R.drawable.ni_lautlos_gruen; }
			}
			else if (type.equals("loud")) {
				if (color.equals("weiss")) { resId = R.drawable.ni_laut_weiss; }
				else if (color.equals("blau")) { resId = R.drawable.ni_laut_blau; }
				else if (color.equals("rot")) { resId = R.drawable.ni_laut_rot; }
				else if (color.equals("gelb")) { resId = R.drawable.ni_laut_gelb; }
				else if (color.equals("gruen")) { resId = R.drawable.ni_laut_gruen; }
			}		
			else if (type.equals("quiet")) {
				if (color.equals("weiss")) { resId = R.drawable.ni_leise_weiss; }
				else if (color.equals("blau")) { resId = R.drawable.ni_leise_blau; }
				else if (color.equals("rot")) { resId = R.drawable.ni_leise_rot; }
				else if (color.equals("gelb")) { resId = R.drawable.ni_leise_gelb; }
				else if (color.equals("gruen")) { resId = R.drawable.ni_leise_gruen; }
			}				
		}
		return resId;
	}

	/**
	 * Uses only the type part, mapped onto the symbol_ drawables, while getNotificationColorSdk23
	 * supplies the color; a malformed or unknown type gives ni_std_weiss.
	 */
	public static int getNotificationIconSdk23(String icon) {
		int resId = R.drawable.ni_std_weiss;

		String type = "";
		if (icon != null) { 
			String[] parts = icon.split("_");
			if (parts.length == 2) {
				type = parts[0];
			}
		}
		if (type.length() > 0) {
			if (type.equals("std")) { resId = R.drawable.symbol_standard; }
			else if (type.equals("vibr")) { resId = R.drawable.symbol_vibration; }
			else if (type.equals("silent")) { 	resId = R.drawable.symbol_lautlos;	}
			else if (type.equals("loud")) { 	resId = R.drawable.symbol_laut;	}
			else if (type.equals("quiet")) { 	resId = R.drawable.symbol_leise;	}
		}

		return resId;
	}
	/**
	 * Uses only the color part, mapped onto a color resource; "weiss", unknown colors and
	 * malformed strings all give notification_darkgrey.
	 */
	public static int getNotificationColorSdk23(String icon) {
		int resId = R.color.notification_darkgrey;

		String color = "";
		if (icon != null) { 
			String[] parts = icon.split("_");
			if (parts.length == 2) {
				color = parts[1];
			}
		}
		if (color.length() > 0) {
			if (color.equals("blau")) { resId = R.color.notification_blue; }
			else if (color.equals("rot")) { resId = R.color.notification_red; }
			else if (color.equals("gelb")) { resId = R.color.notification_yellow; }
			else if (color.equals("gruen")) { resId = R.color.notification_green; }
		}

		return resId;
	}
	/**
	 * A null URI gives the localized silent text, while an unresolvable or failing URI gives
	 * "Unknown".
	 */
	public static String getNameFromUriStr(String ringtoneUri) {
		String retValue = "Unknown";
		Context p = MyApp.getAppCtx();
		if (ringtoneUri != null) {
			try {
				Ringtone rt = RingtoneManager.getRingtone(p, Uri.parse(ringtoneUri));
				if (rt != null) {
					retValue = rt.getTitle(p);
				}
			} 
			catch (Exception e) { 
				e.printStackTrace(); 
				retValue = "Unknown";
			}
		}
		else { retValue = p.getString(R.string.silent); }
		return retValue;
	}
	/**
	 * Turns a caller key into display text. The pseudo-groups UNKNOWN and HIDDEN map to fixed
	 * strings; any other key is taken as a contact group _ID and shown with its title and account
	 * name. If that group row is not found, the result is an empty text.
	 */
	public static String getGroupTitle(String str) {
		Context p = MyApp.getAppCtx();
		String txt="";
		String groupKey = str.replace("_GROUP_ID_", "");
		if (groupKey.equals("UNKNOWN")) { txt += p.getString(R.string.ced_groupUnknown); }
		else if (groupKey.equals("HIDDEN")) { txt += p.getString(R.string.ced_groupHidden); }
		else {
			Cursor cGroup = MyApp.getAppCtx().getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups.TITLE,ContactsContract.Groups.ACCOUNT_NAME}, ContactsContract.Groups._ID + "=" + groupKey, null, null);	
			if (cGroup.moveToFirst()) {
				txt += p.getString(R.string.ced_groupTitle) + " " + cGroup.getString(0) + " (" + cGroup.getString(1) + ")";
			}
			cGroup.close();
		}
		return txt;
	}
	public static String getProfileIconStr(int profileId) {
		String retIcon = null;
		Datenbank dbh = new Datenbank(MyApp.getApp());
		SQLiteDatabase db = dbh.getReadableDatabase();
		// If several rows match, the last one read wins; with no match, null is returned.
		String sql = "select icon from profiles where _id=" + profileId;
		Cursor cc = db.rawQuery(sql, null);		
		while (cc.moveToNext()) {
			retIcon = cc.getString(0);
		}	
		cc.close();
		db.close();
		return retIcon;
	}
	/**
	 * Activates profile 1 without a toast, then explicitly sets its ringtone as the default
	 * ringtone, and finally marks every profile row inactive.
	 */
	public static void setToExpired() {
		//Profil 1
		Profile p = SQL.readProfile(1);
		activateProfile(p,false,MyApp.getAppCtx());
		try {
			Uri ringUri = null;
			if (p.ringtoneUri != null) { ringUri = Uri.parse(p.ringtoneUri); }
			RingtoneManager.setActualDefaultRingtoneUri(MyApp.getAppCtx(), RingtoneManager.TYPE_RINGTONE, ringUri);
		} catch (Exception e) { Log.w("soundprofile","Error while setting ringtone for phone calls"); }

		//alle deaktivieren
		Datenbank dbh = new Datenbank(MyApp.getApp());
		SQLiteDatabase db = dbh.getWritableDatabase();
		String sql;
		sql = "update profiles set active=0";
		db.execSQL(sql);
		db.close();
		dbh.close();
	}
	public static String[] getDeviceName(){
		// Element 0 holds the manufacturer and element 1 the model.
		String[] retStr = new String[2];
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		retStr[0] = manufacturer;
		retStr[1] = model;

		return retStr;
	}
	/**
	 * Handles an incoming SMS or MMS under the active profile. It enables volume-down listening
	 * after 1.5 s and resolves the sender with searchContact. It then fills in SMS settings,
	 * decides on vibration and sound from the mode, ringContactsOnly and the caller, and plays
	 * through setIncomingVol. Finally it schedules an ALARM_RESET_SMS broadcast resetSeconds later
	 * carrying the profile's alarm volume. Without an active profile, it only unmutes the
	 * notification stream after 1.5 s.
	 */
	public static void processIncomingSmsMms(final Context context,String incomingNumber, final int resetSeconds, final int currentSmsVol) {
		//aktives Profil holen
		final Profile prof = SQL.readProfile(SQL.getActiveProfile());
		if (prof.id > 0) {
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable()  { public void run() { MyApp.LISTEN_TO_VOLUME_DOWN_KEY = true; } }, 1500);

			Caller caller = searchContact(incomingNumber,(int)prof.id);
			//gefundenen caller uebertragen
			if (caller.id == 0) {
				caller.smsVol = prof.smsVol;
				caller.smsVolIncrease = prof.smsVolIncrease;
				if (caller.globalCustomSmsSound == null) { caller.customSmsSound = null; }
				else if (!caller.globalCustomSmsSound.equals("_default_")) { caller.customSmsSound = caller.globalCustomSmsSound; }
				else { caller.customSmsSound = prof.smsToneUri; } 
				caller.smsVibr = prof.smsVibr;
			}
			else {
				// A caller row whose tone is "_default_" falls back first to a set global tone and
				// then to the profile tone; a null tone stays null and plays nothing.
				if (caller.customSmsSound != null) {
					if (caller.customSmsSound.equals("_default_")) { 
						if (caller.globalCustomSmsSound != null && !caller.globalCustomSmsSound.equals("_default_")) { caller.customSmsSound = caller.globalCustomSmsSound; }
						else { caller.customSmsSound = prof.smsToneUri; } 
					}
				}
			}

			//BENACHRICHTIGUNG
			SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences",0);
			boolean ringContactsOnly = prefs.getBoolean("ringContactsOnly", false);
			boolean processBenachrichtigung = true;
			boolean processSound = true;
			// Normal mode vibrates only when smsVibr is 1. Vibration mode always vibrates but
			// plays sound only for callers with their own row. useCurrentVol follows the real
			// ringer mode, where normal depends on smsVibr, silent never vibrates and vibrate mode
			// always does. Unknown modes never vibrate.
			if (prof.mode.equals("mode_normal")) { 
				if (caller.smsVibr != 1) { processBenachrichtigung = false; }
			}
			else if (prof.mode.equals("mode_vibration")) {
				if (caller.id == 0) { processSound = false; }
			}
			else if (prof.mode.equals("mode_useCurrentVol")) {
				int ringerMode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
				if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
					if (caller.smsVibr != 1) { processBenachrichtigung = false; }
				}
				else if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
					processBenachrichtigung = false;
				}
			}
			else {
				processBenachrichtigung = false;
			}
			if (ringContactsOnly && !(caller.inContacts)) {
				processBenachrichtigung = false;
				processSound  = false;
			}
			// The pattern has no initial delay, then 300 ms on, 200 ms off and 300 ms on; -1 means
			// it plays once without repeating.
			if (processBenachrichtigung) { ((Vibrator) MyApp.getAppCtx().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[] { 0, 300, 200, 300 }, -1); }
			if (processSound) {
				// In useCurrentVol both levels become the current SMS volume, so setIncomingVol
				// sees equal volumes and plays at once without sensors.
				if (prof.mode.equals("mode_useCurrentVol")) { caller.smsVol = currentSmsVol; caller.smsVolIncrease = currentSmsVol; }
				setIncomingVol(context, AudioManager.STREAM_NOTIFICATION, prof.smsVol, caller.smsVol, caller.smsVolIncrease, "", 0, caller.customSmsSound);
			}
			Intent intent = new Intent(MyApp.getAppCtx(), AlarmReceiver.class);  
			intent.putExtra("alarmID", (long) MyApp.ALARM_RESET_SMS);  
			intent.putExtra("resetVol", prof.alarmVol);
			AlarmManager alarmManager = (AlarmManager)MyApp.getAppCtx().getSystemService(Context.ALARM_SERVICE);		  
			PendingIntent pendingIntent = PendingIntent.getBroadcast(MyApp.getAppCtx(), MyApp.ALARM_RESET_SMS, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// The reset fires resetSeconds after now, replacing any pending ALARM_RESET_SMS alarm
			// through FLAG_UPDATE_CURRENT.
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + resetSeconds * 1000, pendingIntent);	
		}
		else { //kein aktives Profil: Benachrichtigungston wieder freigeben
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable()  { public void run() { 
				MyApp.LISTEN_TO_VOLUME_DOWN_KEY = false; 
				AudioManager aMa = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				aMa.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
				aMa.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
			} }, 1500);
		}
	}

	public static void setSchedReactivateStatus(boolean reactivate) {
		SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences",0);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("reactivateSchedules",reactivate);
		prefsEditor.commit();
	}

	public static boolean getSchedReactivateStatus() {
		boolean reactivate = false;
		SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences",0);
		// Defaults to false when never stored.
		reactivate = prefs.getBoolean("reactivateSchedules",false);
		return reactivate;
	}

	/**
	 * With reactivate true, it picks a still-valid schedule from history, makes its profile active
	 * in the database and on the device, and marks that schedule active=2. With false, it moves
	 * the active schedule to the top of the history and then demotes active=2 rows to 1. Either
	 * way, it stores the flag in schedActivated, which isSchedActivated reads.
	 */
	public static void setSchedStatus(boolean reactivate) {
		Datenbank dbh = new Datenbank(MyApp.getApp());
		SQLiteDatabase db = dbh.getWritableDatabase();
		if (reactivate) {
			Schedule sched = getFallbackFromHistory(getWifiConn(),db);
			if (sched.profile > 0 && sched.id > 0) {
				SQL.setActiveProfile(sched.profile);
				Profile p = SQL.readProfile(sched.profile);
				Helper.activateProfile(p, false, MyApp.getAppCtx());
				db.execSQL("update schedules set active=2 where _id=" + sched.id);
			}
		}		
		else {
			// This must run before the update, because it finds the active schedule by active=2,
			// which the next statement removes.
			setActiveSchedFirst(db); //history vorher aktualisieren
			db.execSQL("update schedules set active=1 where active=2");
		}		
		db.close();dbh.close();
		SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences",0);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("schedActivated",reactivate);
		prefsEditor.commit();
	}
	/**
	 * For each tone column, records the file path behind its content URI in a companion column
	 * (plh1 to plh4), so correctUris can rebuild the URI later when the stored one no longer
	 * resolves.
	 */
	public static void storeSoundFiles() {
		storeSoundFilesInTable("profiles","ring_tone_uri","plh1");
		storeSoundFilesInTable("profiles","sms_tone_uri","plh2");
		storeSoundFilesInTable("profiles","notify_tone_uri","plh3");
		storeSoundFilesInTable("profiles","alarm_tone_uri","plh4");
		storeSoundFilesInTable("caller","ring_tone_uri","plh1");
		storeSoundFilesInTable("caller","sms_tone_uri","plh2");
		storeSoundFilesInTable("notifications","ringtone_uri","plh1");
	}
	public static void storeSoundFilesInTable(String tableName, String uriColumn,String fileColumn) {
		Datenbank dbh = new Datenbank(MyApp.getApp());
		SQLiteDatabase db = dbh.getWritableDatabase();
		String sql;
		// Rows whose URI is null or "_default_" are skipped; a URI that no longer resolves leaves
		// the previously stored path unchanged.
		sql = String.format("select _id,%s from %s where %s is not null and %s!='%s'",uriColumn,tableName,uriColumn,uriColumn,"_default_");
		Cursor cc = db.rawQuery(sql, null);
		while (cc.moveToNext()) {
			String ringtonePath = cc.getString(cc.getColumnIndex(uriColumn));
			long profileId = cc.getLong(cc.getColumnIndex("_id"));
			try {
				String resolvedPath = Helper.getRealPathFromURI(ringtonePath);
				if (resolvedPath != null) {
					sql = String.format("update %s set %s=? where _id=?",tableName,fileColumn);
					db.execSQL(sql, new Object[]{resolvedPath, profileId});	
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
		cc.close();
		db.close();
		dbh.close();
	}
	/**
	 * For the same column pairs as storeSoundFiles, replaces URIs that no longer resolve to a file
	 * with one found through the saved path.
	 */
	public static void correctUris() {
		correctUrisInTable("profiles","ring_tone_uri","plh1");
		correctUrisInTable("profiles","sms_tone_uri","plh2");
		correctUrisInTable("profiles","notify_tone_uri","plh3");
		correctUrisInTable("profiles","alarm_tone_uri","plh4");
		correctUrisInTable("caller","ring_tone_uri","plh1");
		correctUrisInTable("caller","sms_tone_uri","plh2");
		correctUrisInTable("notifications","ringtone_uri","plh1");
	}
	public static void correctUrisInTable(String tableName, String uriColumn,String fileColumn) {
		Datenbank dbh = new Datenbank(MyApp.getApp());
		SQLiteDatabase db = dbh.getWritableDatabase();
		String sql;
		sql = String.format("select _id,%s,%s from %s where %s is not null and %s!='%s'",uriColumn,fileColumn,tableName,uriColumn,uriColumn,"_default_");
		Cursor cc = db.rawQuery(sql, null);
		while (cc.moveToNext()) {
			String uriStr = cc.getString(cc.getColumnIndex(uriColumn));
			String filePath = cc.getString(cc.getColumnIndex(fileColumn));
			long profileId = cc.getLong(cc.getColumnIndex("_id"));
			// Only rows whose URI no longer resolves are touched; if no media row matches the
			// saved path, the URI is left as it is.
			if (Helper.getRealPathFromURI(uriStr) ==  null) {
				uriStr = getUriFromFilePath(filePath, uriStr);
				if (uriStr != null) {
					sql = String.format("update %s set %s='%s' where _id=%d",tableName,uriColumn,uriStr,profileId);
					db.execSQL(sql);	
				}
			}
		}
		cc.close();
		db.close();
		dbh.close();
	}
	/**
	 * Reads the MediaStore DATA column for the URI and returns the file path, or null when the URI
	 * does not resolve, no row is found, or any step of the query fails.
	 */
	public static String getRealPathFromURI(String contentUri) {
		String res = null;
		String[] proj = { MediaStore.Audio.Media.DATA };
		Cursor cursor = null;
		try {
			Uri uri = Uri.parse(contentUri);
			cursor = MyApp.getAppCtx().getContentResolver().query(uri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			if (cursor.moveToFirst() && cursor.getColumnCount() > 0) { 
				res = cursor.getString(column_index);  
			}
		} catch (Exception e) { e.printStackTrace(); }
		finally { if (cursor != null) { cursor.close(); } }
		return res;
	}
	/**
	 * Looks the saved path up in the external or internal audio table, chosen by whether the old
	 * URI contains "external", and builds a media URI from the found _ID. Example: an external
	 * match with _ID 42 gives the external audio media URI ending in /42. It returns null without
	 * a path or a match.
	 */
	public static String getUriFromFilePath(String filePath, String potentialContentUri) {
		if (filePath == null) { return null; }
		String res = null;
		try {
			String volumeName = "external";
			if (!potentialContentUri.contains("external")) { volumeName = "internal"; }
			Uri audio = MediaStore.Audio.Media.getContentUri(volumeName);
			String[] proj = { MediaStore.Audio.Media._ID };
			Cursor cursor = MyApp.getAppCtx().getContentResolver().query(audio, proj, MediaStore.Audio.Media.DATA + " LIKE ?", new String[]{filePath}, null );
			long audioId = -1;
			if (cursor.moveToFirst()) { audioId = cursor.getLong(cursor.getColumnIndex(proj[0])); }
			cursor.close();
			if (audioId != -1) {
				if (potentialContentUri.contains("external")) { res = "content://media/external/audio/media/" + audioId; }
				else { res = "content://media/internal/audio/media/" + audioId; }
			}
		} catch (Exception e) { e.printStackTrace(); }
		return res;
	}
	/**
	 * Stores the countdown and the profile to return to; timerReactivateSchedules is true only
	 * when a return profile above 0 is given and schedules are currently on.
	 */
	public static void writeTimerPrefs(long returnProfile, long countdown) {
		SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences",0);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putLong("timerAlarmMs", countdown);
		prefsEditor.putInt("timerReturnToProfile", (int)returnProfile);
		if (returnProfile > 0 && Helper.isSchedActivated()) { prefsEditor.putBoolean("timerReactivateSchedules", true); }
		else { prefsEditor.putBoolean("timerReactivateSchedules", false); }
		prefsEditor.commit();
	}
	/**
	 * Appends a timestamped block to smartsoundprofiles/DebugLog.txt on external storage, creating
	 * the folder if needed; Calendar.MONTH is zero-based, hence the +1, and any failure is only
	 * printed.
	 */
	public static void writeDebug(String label,String txt) {
		try {
			Calendar cal = Calendar.getInstance();
			int month = cal.get(Calendar.MONTH) + 1;
			String msStr = String.format("%d-%02d-%02d %02d:%02d:%02d", cal.get(Calendar.YEAR),month,cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));
			File sdCard = Environment.getExternalStorageDirectory();
			File logFile = new File(sdCard.toString() + "/smartsoundprofiles/DebugLog.txt");
			logFile.getParentFile().mkdirs();
			FileWriter fw = new FileWriter(logFile.toString(),true);
			fw.write("== " + msStr + "  " + label + " ==\n" + txt + "\n==========\n\n");
			fw.flush();
			fw.close();
		} catch (Exception e) { e.printStackTrace(); } 	
	}
	
	/**
	 * Maps package to display name for active supported apps; the name ordering of the query is
	 * not kept in the returned HashMap.
	 */
	public static HashMap<String, String> getAppNames() {
		HashMap<String, String> map = new HashMap<String, String>();
		Datenbank dbh = new Datenbank(MyApp.getApp());
		SQLiteDatabase db = dbh.getReadableDatabase();
		String sql = "select package,name from supported_apps where active=1 order by name";
		Cursor cSupportedApps = db.rawQuery(sql, null);
		while (cSupportedApps.moveToNext()) {
			map.put(cSupportedApps.getString(0),cSupportedApps.getString(1));
		}
		cSupportedApps.close();
		db.close();
		dbh.close();
		return map;
	}
	
	/**
	 * Loads filename plus "_de.html" or "_en.html" from assets according to the system language,
	 * decodes it as ISO-8859-1 and joins the lines without newlines. Black backgrounds are made
	 * transparent. If the asset cannot be read, the result is empty.
	 */
	public static String readAssetText(String filename) {
		String html = "";
		String locale = Locale.getDefault().getLanguage();
		locale = locale.substring(0,2).toLowerCase();
		if (!locale.equals("de")) { locale = "en";}	
		final String filename2 = filename + "_" + locale + ".html";

		StringBuilder builder = new StringBuilder();
		try {
			InputStream in = MyApp.getAppCtx().getAssets().open(filename2);
			BufferedReader in2 = new BufferedReader(new InputStreamReader(in, "ISO-8859-1")); //ISO-8859-1 (Latin 1)
			String str;
			while ((str=in2.readLine()) != null) {
				builder.append(str);
			}
			in2.close();
		} catch (IOException e) { e.printStackTrace();	}	
		if (builder != null) { html = builder.toString(); }
		
		html = html.replace("background-color:black", "background-color:transparent");
		
		return html;
	}
	
	//PREFS
	public static boolean getPref(String p,boolean def) {
		// These readers share the package preferences file; a missing key returns def, and a key
		// stored with a different type makes SharedPreferences throw ClassCastException.
		SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences",0);
		return(prefs.getBoolean(p, def));
	}
	public static int getPref(String p,int def) {
		SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences",0);
		return(prefs.getInt(p, def));
	}
	public static String getPref(String p,String def) {
		SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences",0);
		return(prefs.getString(p, def));
	}
	public static void savePref(String p,int def) {
		// commit writes synchronously before returning; its success result is not checked here.
		SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences",0);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt(p, def);				
		prefsEditor.commit();
	}
	public static void savePref(String p,boolean def) {
		SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences",0);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean(p, def);				
		prefsEditor.commit();
	}
	public static void savePref(String p,String val) {
		SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences",0);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(p, val);				
		prefsEditor.commit();
	}
	/**
	 * Stops everything an incoming event may have started: vibration, pending volume-ramp steps,
	 * both MediaPlayers, the Ringtone and the tone sensor listener. Each shared MyApp field is
	 * nulled so that the next setIncomingVol starts fresh. Stream volumes are not restored, and
	 * the display-down listener is left to unregisterDisplayDownListener.
	 */
	public static void stopRinging() {
		Context ctxt = MyApp.getAppCtx();
		try {  
			Vibrator v = ((Vibrator)ctxt.getSystemService(Context.VIBRATOR_SERVICE));
			v.cancel();
			if (MyApp.handlers != null) {
				for (int i=0;i< MyApp.handlers.length;i++) {
					if (MyApp.handlers[i] != null) {
						MyApp.handlers[i].removeCallbacksAndMessages(null); MyApp.handlers[i] = null;
					}
				}
			}
			MyApp.handlers = null; MyApp.rn = null;
			if (MyApp.mp != null) {
				// Each player is muted before it is stopped, reset and released, and the field is
				// cleared so that ramp steps still pending see null and do nothing.
				MyApp.mp.setVolume(0,0); MyApp.mp.stop(); MyApp.mp.reset(); MyApp.mp.release(); MyApp.mp = null;
			}
			if (MyApp.mp2 != null) {
				MyApp.mp2.setVolume(0,0); MyApp.mp2.stop(); MyApp.mp2.reset(); MyApp.mp2.release(); MyApp.mp2 = null;
			}
			if (MyApp.ringtone != null) { MyApp.ringtone.stop(); MyApp.ringtone = null; } 
			if (MyApp.sm != null) { 
				if (MyApp.sel != null) { MyApp.sm.unregisterListener(MyApp.sel); }
			}
			MyApp.sel = null; MyApp.sm = null; MyApp.sensor = null;					
		}
		catch (Exception e) { e.printStackTrace(); }				
	}
	/**
	 * Resets the display-down flags and counters even when no listener is registered; the sensor
	 * fields are cleared only when a listener was registered, and setIncomingVol recreates them.
	 */
	public static void unregisterDisplayDownListener() {
		MyApp.listenForDisplayDown = false;
		displayDownTable = false;
		displayDownCount = 0;
		displayNotDownCount = 0;
		displayUpCount = 0;
		if (MyApp.displayDownSensorManager != null) { 
			if (MyApp.displayDownSensorEventListener != null) {
				MyApp.displayDownSensorManager.unregisterListener(MyApp.displayDownSensorEventListener);
				MyApp.displayDownSensor = null;
				MyApp.displayDownSensorEventListener = null;
				MyApp.displayDownSensorManager = null;
			}
		}		
	}
}
