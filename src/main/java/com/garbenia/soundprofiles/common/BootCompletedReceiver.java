/*
 * Restores scheduling after the device boots. It shows the system notification if that option is
 * on and re-arms the return-to-profile timer from the stored alarm time. Then setActiveSchedule
 * rebuilds all start/stop points and the history from the schedule tables. Five seconds later it
 * activates the first Wi-Fi schedule matching the current connection, unless a schedule is already
 * active. The delayed step relies on the history rows and the active flags written just before it.
 */
package com.garbenia.soundprofiles.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

/**
 * Restores the timer alarm and the schedules after boot
 * 
 */

public class BootCompletedReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (Helper.isNfIconActivated()) {
      Helper.setSystemNotification();
    }
    // create alarm if timer is active
    SharedPreferences sp=MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", Context.MODE_PRIVATE);
    // The stored value is an absolute wall-clock time in milliseconds and is passed straight to
    // the RTC_WAKEUP alarm; 0 means no timer is running.
    long alarmMillis=sp.getLong("timerAlarmMs", 0);
    if (alarmMillis>0) {
      Intent i = new Intent(context, AlarmReceiver.class);
      // AlarmReceiver treats -444 as the expired return-to-profile timer; using -444 as the
      // request code with FLAG_UPDATE_CURRENT replaces an existing identical pending intent
      // instead of adding a second one.
      i.putExtra("alarmID", (long) -444);
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      PendingIntent pAlarmIntent = PendingIntent.getBroadcast(context, -444, i, PendingIntent.FLAG_UPDATE_CURRENT);
      am.set(AlarmManager.RTC_WAKEUP, alarmMillis, pAlarmIntent);
    }
    setActiveSchedule();
  }

  public static void setActiveSchedule() {
    // first clear sched_ms and sched_history
    final Datenbank db = new Datenbank(MyApp.getApp());
    SQLiteDatabase dbase = db.getWritableDatabase();
    // Every start/stop point and history row is thrown away here and rebuilt below, so nothing
    // left over from before the boot survives.
    dbase.execSQL("delete from sched_ms");
    dbase.execSQL("delete from sched_history");
    //delete all active
    dbase.execSQL("update schedules set active=1 where active=2");
    String wificonnected = Helper.getWifiConn();
    // The inner joins skip any schedule that lacks a schedule_week or schedule_wifi row; only
    // enabled schedules with time_on=1 are read.
    Cursor cursor = dbase
        .rawQuery(
            "select schedules._id,wifi_on,logic_conn,profile,fallback_profile,ssid from schedules,schedule_week,schedule_wifi"
                + " where sched_on=1 and time_on=1 and schedules._id=schedule_week.sched_id and schedules._id=schedule_wifi.sched_id order by time_on+wifi_on desc,logic_conn asc,h_start desc,m_start desc",
            null);
    while (cursor.moveToNext()) {
      long id = cursor.getLong(cursor.getColumnIndex("_id"));
      int profileId = cursor.getInt(cursor.getColumnIndex("profile"));
      int fallBackProfileId = cursor.getInt(cursor.getColumnIndex("fallback_profile"));
      int wifion = cursor.getInt(cursor.getColumnIndex("wifi_on"));
      String logic_conn = cursor.getString(cursor.getColumnIndex("logic_conn"));
      String ssid = cursor.getString(cursor.getColumnIndex("ssid"));
      WeekSched weekSched = SQL.readWeekSched(id);
      Helper.writeSchedMs(true, profileId, fallBackProfileId, weekSched, false, false);
      // An OR-mode Wi-Fi schedule whose SSID equals the current connection gets a history row
      // dated one second in the past, so it already shows as started.
      if (wifion == 1 && logic_conn.equals("or")) {
        if (wificonnected.equals(ssid)) {
          dbase.execSQL(String.format("insert into sched_history (sched_id,ms_start) values(%d,%d)", id, (System.currentTimeMillis() - 1000)));
        }

      }
    }
    cursor.close();
    dbase.close();
    // apply the wifi schedules after 5 seconds
    Handler h = new Handler();
    Runnable r = new Runnable() {
        public void run() {
          SQLiteDatabase dbase = db.getWritableDatabase();
          boolean runCheck = true;
          String wificonnected = Helper.getWifiConn();
          int schedId = 0;
          int profileForActivation = 0;
          Cursor cursor = dbase.rawQuery(
              "select schedules._id,profile,ssid from schedules,schedule_wifi where sched_on=1 and wifi_on=1 and (time_on=0 or logic_conn='or') and schedules._id=schedule_wifi.sched_id",
              null);
          while (cursor.moveToNext()) {
            String ssid = cursor.getString(cursor.getColumnIndex("ssid"));
            if (ssid.equals(wificonnected)) {
              int id = cursor.getInt(cursor.getColumnIndex("_id"));
              int profileId = cursor.getInt(cursor.getColumnIndex("profile"));
              // Only the first matching row is chosen for activation, but every match is logged,
              // with a start time 7 seconds in the past.
              if (schedId == 0) {
                schedId = id;
                profileForActivation = profileId;
              }

              dbase.execSQL(String.format("insert into sched_history (sched_id,ms_start) values(%d,%d)", id, (System.currentTimeMillis() - 7000)));
            }
          }
          cursor.close();
          // check if there is already an active schedule either AND or OR;
          // an active schedule must remain active and no fallback
          // activation must happen
          cursor = dbase.rawQuery("select _id from schedules where active=2", null);
          // Any schedule already marked active=2 blocks activation here, so a running schedule
          // stays in place.
          if (cursor.moveToNext()) runCheck = false;
          cursor.close();
          if (schedId > 0 && Helper.isSchedActivated() && runCheck) {
            SQL.setActiveProfile(profileForActivation);
            Helper.activateProfile(SQL.readProfile(profileForActivation), false, MyApp.getAppCtx());
            SQLiteDatabase dbase2 = db.getWritableDatabase();
            dbase2.execSQL("update schedules set active=1 where active=2");
            dbase2.execSQL("update schedules set active=2 where _id=" + schedId);
            dbase2.execSQL(String.format("insert into sched_history (sched_id,ms_start) values(%d,%d)", schedId, System.currentTimeMillis()));
            dbase2.close();
            runCheck = false;
          }else runCheck=true;
          dbase.close();
          // only when no schedule was activated here
          if (runCheck) Helper.correctUris();
        }
      };
    h.postDelayed(r, 5000);
    db.close();
    MyApp.alarmSet = true;

  }
}
