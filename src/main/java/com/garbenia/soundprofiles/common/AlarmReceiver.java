package com.garbenia.soundprofiles.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import java.util.Calendar;

/**
 * Receives alarms which are triggered when a schedule starts or stops<br>
 * <br>
 *         -222 = stop alarm response<br>
 *         -333 = listen to the VOLUME_DOWN key again<br>
 *         -444 = timer alarm for "return to profile xyz" function<br>
 *         -555 = alarm to stop playing the notification sound<br>
 *         -666 = play the notification sound<br>
 * 
 *         > 0 = id of a sched_ms entry to execute a schedule start/stop
 * 
 */

public class AlarmReceiver extends BroadcastReceiver {

  /**
   * Dispatches on the long extra "alarmID". Negative values are the fixed commands listed above.
   * Any other value is a sched_ms row id.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    Bundle extras = intent.getExtras();
    long msg = 0;
    if (extras != null) {
      // getLong gives 0 when the key is absent, so such an intent takes the schedule branch, not a
      // command.
      msg = extras.getLong("alarmID");
    }
    if (msg < 0) {
      // Stops playback and the orientation listener, unmutes notifications and, outside a ringing
      // call, restores the alarm volume from the active profile.
      if (msg == -222) { // alarm for sound stop
        if (MyApp.ringtone != null) {
          MyApp.ringtone.stop();
          MyApp.ringtone = null;
        }
        if (MyApp.mp2 != null) {
          // Silenced before stop so no tail is heard. Released and nulled so the null checks above
          // skip it next time.
          MyApp.mp2.setVolume(0, 0);
          MyApp.mp2.stop();
          MyApp.mp2.reset();
          MyApp.mp2.release();
          MyApp.mp2 = null;
        }
        if (MyApp.sm != null && MyApp.sel != null) {
          MyApp.sm.unregisterListener(MyApp.sel);
        }
        MyApp.sel = null;
        MyApp.sm = null;
        MyApp.sensor = null;
        MyApp.GET_ORIENTATION = false;
        AudioManager am = (AudioManager) MyApp.getAppCtx().getSystemService(Context.AUDIO_SERVICE);
        // On older platforms setStreamMute requests stack per app, so two unmute calls undo up to
        // two earlier mutes.
        am.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
        am.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
        MyApp.NF_STREAM_MUTED--;
        // During a ringing call the volume-key listener, display listener and alarm volume are
        // left as they are.
        if (!MyApp.phoneState.equals(android.telephony.TelephonyManager.EXTRA_STATE_RINGING)) {
          Helper.unregisterDisplayDownListener();
          MyApp.LISTEN_TO_VOLUME_DOWN_KEY = false;
          Datenbank db = new Datenbank(MyApp.getApp());
          SQLiteDatabase dbase = db.getReadableDatabase();
          Cursor cursor = dbase.rawQuery("select alarm_vol from profiles where active=1", null);
          // Used as the alarm volume when no profile row has active=1.
          int alarmVol = 4;
          if (cursor.moveToFirst()) {
            alarmVol = cursor.getInt(cursor.getColumnIndex("alarm_vol"));
          }
          cursor.close();
          dbase.close();
          db.close();
          // Raised just before the alarm volume is set below.
          MyApp.VOLUME_CHANGED_INTERN = true;
          am.setStreamVolume(AudioManager.STREAM_ALARM, alarmVol, 0);
        }
        MyApp.NLS_POCESSING = false;
      }
      if (msg == -333) { // enabled listening for VOLUME_DOWN KEY event again
        MyApp.LISTEN_TO_VOLUME_DOWN_KEY = true;
      }
      if (msg == -444) { // timer for return to X has expired
        // "<package>_preferences" is the default shared-preferences file name, so this reads the
        // same store as the app's default preferences.
        SharedPreferences sp = MyApp.getAppCtx().getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // With no stored timer this falls back to profile 0.
        int timerReturnToProfile = sp.getInt("timerReturnToProfile", 0);
        boolean timerReactivateSchedules = sp.getBoolean("timerReactivateSchedules", false);
        SQL.setActiveProfile(timerReturnToProfile);
        Helper.activateProfile(SQL.readProfile(timerReturnToProfile), false, context);
        if (timerReactivateSchedules) Helper.setSchedStatus(true);
        Helper.writeTimerPrefs(0, 0);
      }
      if (msg == MyApp.ALARM_RESET_SMS) { // alarm for stop to notify stream
        // 6 applies only when there are no extras. With extras but no "resetVol" key, getInt gives
        // 0.
        int resetVol = 6;
        if (extras != null) {
          resetVol = extras.getInt("resetVol");
        }
        MyApp.smsIsProcessing = false;
        if (MyApp.ringtone != null) {
          MyApp.ringtone.stop();
          MyApp.ringtone = null;
        }
        if (MyApp.mp2 != null) {
          MyApp.mp2.setVolume(0, 0);
          MyApp.mp2.stop();
          MyApp.mp2.reset();
          MyApp.mp2.release();
          MyApp.mp2 = null;
        }
        if (MyApp.sm != null && MyApp.sel != null) {
          MyApp.sm.unregisterListener(MyApp.sel);
        }
        MyApp.sel = null;
        MyApp.sm = null;
        MyApp.sensor = null;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
        am.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
        if (!MyApp.phoneState.equals(android.telephony.TelephonyManager.EXTRA_STATE_RINGING)) {
          Helper.unregisterDisplayDownListener();
          MyApp.LISTEN_TO_VOLUME_DOWN_KEY = false;
          am.setStreamVolume(AudioManager.STREAM_ALARM, resetVol, 0);
        }

      }
      // The sound plays only if neither orientation handling nor an earlier play has already
      // happened.
      if (msg == MyApp.ALARM_STOP_SENSOR_LISTENER) { // alarm to play the notification sound
        int resetVol = 6;
        String ringtone = null;
        if (extras != null) {
          resetVol = extras.getInt("resetVol");
          ringtone = extras.getString("ringtone");
        }
        if (MyApp.sm != null && MyApp.sel != null) {
          MyApp.sm.unregisterListener(MyApp.sel);
        }
        MyApp.sel = null;
        MyApp.sm = null;
        MyApp.sensor = null;
        if (!Helper.orientationProcessed && !Helper.nfPlayed) {
          Helper.playNotification(AudioManager.STREAM_ALARM, resetVol, ringtone);
        }

      }
    } else {
      // interpret the command as sched_ms id >0 used for start/stop
      // messages
      Schedule sched = new Schedule();
      // Without extras nothing is read or changed, but the change broadcast below is still sent.
      if (extras != null) {
        Datenbank db = new Datenbank(MyApp.getApp());
        SQLiteDatabase dbase = db.getWritableDatabase();
        int schedId = 0;
        String type = "";
        int schedProfile = 0;
        boolean apply = false;
        boolean reactivateFinished = false;
        Cursor cursor = dbase.rawQuery(String.format("select profile,sched_id,type from sched_ms where _id=%d", (int) msg), null);
        if (cursor.moveToNext()) {
          schedProfile = cursor.getInt(0);
          schedId = cursor.getInt(1);
          type = cursor.getString(2);
        }
        cursor.close();
        // With no matching row schedProfile stays 0 and nothing changes. Rows executed earlier are
        // deleted before this one is marked, so this row remains until the next alarm.
        if (schedProfile > 0) {
          // delete waiting points
          dbase.execSQL("delete from sched_ms where ms_start=0");
          // mark this entry as executed
          dbase.execSQL("update sched_ms set ms_start=0 where _id=" + msg);
          // read data about the schedule scheduled with this alarm
          int wifiOn = 0;
          // These defaults remain if the schedule row is missing: no Wi-Fi condition and schedule
          // off.
          int profileOfSchedule = 0;
          int schedOn = 0;
          String logicConnStr = "";
          String plh0 = null;
          cursor = dbase.rawQuery("select wifi_on,logic_conn,profile,fallback_profile,sched_on,plh0 from schedules" + " where _id=" + schedId, null);
          while (cursor.moveToNext()) {
            wifiOn = cursor.getInt(0);
            logicConnStr = cursor.getString(1);
            profileOfSchedule = cursor.getInt(2);
            schedOn = cursor.getInt(cursor.getColumnIndex("sched_on"));
            plh0 = cursor.getString(cursor.getColumnIndex("plh0"));
          }
          cursor.close();
          // Any type other than "start" is handled as a stop.
          if (type.equals("start")) {
            // write start time into the next stop of sched_ms
            cursor = dbase.rawQuery(String.format(
                "select _id from sched_ms where sched_id=%d and type='stop' and ms_start>0 and _id>%d order by _id limit 1", schedId,
                msg), null);
            // Stamps the start time onto the next pending stop of the same schedule, the one with
            // the smallest higher _id.
            while (cursor.moveToNext()) {
              dbase.execSQL(String.format("update sched_ms set start_at=%d where _id=%d", System.currentTimeMillis(), cursor.getLong(0)));
            }
            cursor.close();
            // without wifi condition or in OR mode always activate at start
            if (wifiOn == 0 || logicConnStr.equals("or")) apply = true;
            else {
              // apply state change from [SUSPENDED] to [ACTIVATED] only if
              // correct ssid has been connected
              String ssid = "";
              // Only the first schedule_wifi row of the schedule is compared.
              cursor = dbase.rawQuery("select ssid from schedule_wifi where sched_id=" + schedId, null);
              if (cursor.moveToNext()) {
                ssid = cursor.getString(0);
              }
              cursor.close();
              ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
              // Two marker values in ssid stand for "any network connected" and "no network
              // connected". Every other value must equal the connected SSID.
              NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
              // If wlan is connected
              if (mWifi.getDetailedState() == DetailedState.CONNECTED) {
                // check ssid
                if (!ssid.equals(MyApp.anyWifiConnected)) {
                  WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                  WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                  String connectedSsid = wifiInfo.getSSID();
                  // getSSID reports the name wrapped in double quotes, so they are stripped before
                  // comparing.
                  if (connectedSsid != null) connectedSsid = connectedSsid.replace("\"", "");
                  if (ssid.equals(connectedSsid)) {
                    apply = true;
                  }
                } else apply = true;
              }
              // If wlan is disconnected
              else if (mWifi.getDetailedState() == DetailedState.DISCONNECTED) {
                // check ssid
                if (ssid.equals(MyApp.wifiNotConnected)) apply = true;
              }
            }
            // an active sticky schedule stays, only log this start
            if (apply && Helper.isActSchedSticky(dbase)) {
              // The start is not applied, but it is logged in sched_history so it can be picked
              // from there later.
              apply = false;
              // log schedule start if sched_on==1
              if (schedOn == 1) {
                dbase.execSQL(String.format("insert into sched_history (sched_id,ms_start) values(%d,%d)", schedId, System
                    .currentTimeMillis()));
              }
            }
            // set if schedule has priority - else activate log entry
            if (apply && !hasPriority(schedId,dbase)) {
              // Same handling when the active schedule outranks this one: log only, no switch.
              apply = false;
              // log schedule start if sched_on==1
              if (schedOn == 1) {
                dbase.execSQL(String.format("insert into sched_history (sched_id,ms_start) values(%d,%d)", schedId, System
                    .currentTimeMillis()));
              }
            }
          } else {
            String ssid = "";
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWifi.getDetailedState() == DetailedState.CONNECTED) {
              WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
              WifiInfo wifiInfo = wifiManager.getConnectionInfo();
              ssid = wifiInfo.getSSID();
              if (ssid != null) ssid = ssid.replace("\"", "");
            }
            // An empty SSID means Wi-Fi is not connected or its name is not reported, and then the
            // stop always applies.
            String currentSsid = ssid == null ? "" : ssid;
            // if not a wifi schedule in OR mode or no wifi is connected
            if (wifiOn != 1 || logicConnStr.equals("and") || currentSsid.length() == 0) apply = true;
            else {
              // verify that ssids are different
              // read ssid from schedule_wifi
              String schedSsid = "";
              cursor = dbase.rawQuery("select ssid from schedule_wifi where sched_id=" + schedId, null);
              if (cursor.moveToNext()) {
                schedSsid = cursor.getString(0);
              }
              cursor.close();
              // Under an OR Wi-Fi condition the stop applies only if the connected network differs
              // from the schedule's.
              if (!currentSsid.equals(schedSsid)) apply = true;
            }
            // check if the active schedule is really this one
            // when schedule are overlapping they might have not been
            // activated anyway that's why prevent wrong schedule to be
            // deactivated
            if ((int) SQL.getActiveProfile() != profileOfSchedule) {
              // Another profile is active, so this schedule is not the one in effect. Its active
              // mark is cleared and nothing is switched back.
              dbase.execSQL("update schedules set active=1 where active=2");
              apply = false;
            }

            // check for a schedule in the log which could be
            // activated now
            if (apply) {
              // A logged schedule with id > 0 supplies the profile to switch to, in place of the
              // one stored in sched_ms.
              sched = Helper.getFallbackFromHistory(currentSsid, dbase);
              if (sched.id > 0) {
                schedProfile = sched.profile;
              }
            }
            // execute deactivate_at_profile commands
            if (plh0 != null && plh0.equals("1")) {
              dbase.execSQL("update schedules set sched_on=0 where _id=" + schedId);
            }

          }
          // Only enabled schedules change anything. Profile and active marks change only while
          // schedules are globally on, but a start is logged even when they are off.
          if (apply && schedOn == 1) {
            if (Helper.isSchedActivated()) {
              // activate the profile of this alarm
              SQL.setActiveProfile(schedProfile);
              Helper.activateProfile(SQL.readProfile(schedProfile), false, context);
              // Clears the previous active mark before this or the logged schedule is set to 2.
              dbase.execSQL("update schedules set active=1 where active=2");
            }
            if (type.equals("start")) {
              // activate this schedule
              if (Helper.isSchedActivated()) dbase.execSQL("update schedules set active=2 where _id=" + schedId);
              // log schedule start
              dbase.execSQL(String.format("insert into sched_history (sched_id,ms_start) values(%d,%d)", schedId, System
                  .currentTimeMillis()));
            } else // is stop
            // activate the schedule taken from the log
            if (sched.id > 0) {
              if (Helper.isSchedActivated()) dbase.execSQL("update schedules set active=2 where _id=" + sched.id);
            }
          }
          // check if this schedule timespans are completed
          cursor = dbase.rawQuery("select _id from sched_ms where sched_id=" + schedId + " and ms_start>0", null);
          // No pending entries left: the schedule's timespans are written again from its week
          // data.
          if (!cursor.moveToNext()) {
            // reactivate the schedule
            reactivateFinished = true;
          }
          cursor.close();
        }
        dbase.close();
        if (reactivateFinished) {
          // prepare values
          Schedule finishedSched = SQL.readSchedule(schedId);
          WeekSched weekSched = SQL.readWeekSched(schedId);
          // now activate it and it's dependants (always at start)
          Helper.writeSchedMs(finishedSched.timeOn == 1, finishedSched.profile, finishedSched.fallbackProfile, weekSched, true, true);
        }
        db.close();
      }
      // Sent on every schedule alarm, whether or not anything changed.
      Intent i = new Intent();
      i.setAction(MyApp.SCHEDULE_CHANGED_BROADCAST_ACTION);
      MyApp.appCtx.sendBroadcast(i);
    }

  }
  /**
   * Returns false only if an active=2 schedule with a Wi-Fi AND condition runs today and starts at
   * the same hour and minute as the given schedule. The given schedule's first schedule_week row
   * is used, regardless of weekday.
   */
  private boolean hasPriority(int schedIdToCompare,SQLiteDatabase dbase) {
    boolean result=true;
    String[] days = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
    Calendar kalender = Calendar.getInstance();
    // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday). For example, Monday = 2 gives days[1] = "mon",
    // the column tested below.
    String weekday = days[kalender.get(Calendar.DAY_OF_WEEK) - 1];
    long activeScheduleId = 0;
    String logicConnStr = "and";
    int wifiOn=0;
    Cursor cursor = dbase.rawQuery("select _id,wifi_on,logic_conn from schedules where active=2", null);
    if (cursor.moveToNext()) {
      activeScheduleId = cursor.getLong(0);
      wifiOn = cursor.getInt(1);
      logicConnStr = cursor.getString(2);
    }
    cursor.close();
    if (activeScheduleId>0){
      //apply and logic only if on same weekday at same time
      // read schedule_week from active schedule and this one
      int activeHour = 0;
      int activeMinute = 0;
      int hourToCompare = 0;
      int minuteToCompare = 0;
      boolean activeRunsToday = false;
      // start time of the active schedule on this weekday
      cursor = dbase.rawQuery(String.format("select h_start,m_start from schedule_week where sched_id=%d and %s=1", activeScheduleId, weekday), null);
      if (cursor.moveToNext()) {
        activeHour = cursor.getInt(0);
        activeMinute = cursor.getInt(1);
        activeRunsToday = true;
      }
      cursor.close();
      // start time of the schedule to compare
      cursor = dbase.rawQuery("select h_start,m_start from schedule_week where sched_id=" + schedIdToCompare, null);
      if (cursor.moveToNext()) {
        hourToCompare = cursor.getInt(0);
        minuteToCompare = cursor.getInt(1);
      }
      cursor.close();
      // activeRunsToday requires that the active schedule actually runs on today's weekday.
      if (activeRunsToday && activeHour == hourToCompare && activeMinute == minuteToCompare) {
        if (wifiOn==1 && logicConnStr.equals("and"))result=false;
      }
    }
    return result;
  }
}
