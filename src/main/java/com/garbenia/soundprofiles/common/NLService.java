/*
 * Watches posted and removed notifications and, for packages set up under the active sound
 * profile, plays the profile's own alert with its volume and vibration. A posted notification is
 * first reduced to a text string. The string comes from the extras on Lollipop and later, or from
 * RemoteViews actions read by reflection before that. It is then checked against notification_log
 * for duplicates, and against the profile's notifications rows and their text filters. A match
 * mutes the notification stream, may vibrate, hands playback to Helper.setIncomingVol and
 * schedules AlarmReceiver alarms. Static MyApp flags coordinate this work with other code.
 */
package com.garbenia.soundprofiles.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

@TargetApi(value = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NLService extends NotificationListenerService
{
   final static String aquamailPackageName = "org.kman.AquaMail";
   final static String gmailPackageName = "com.google.android.gm";

   // separator between the collected text parts of a notification
   final static String DELIMETER = "<__>";

   @Override
   public void onCreate()
   {
      super.onCreate();
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
   }

   /**
    * Appends each non-null value among seven extras keys in a fixed order, each followed by
    * DELIMETER. For example, title "Title" and text "Hi" give "Title<__>Hi<__>". Missing keys are
    * skipped, so the result can be empty but is never null. The order matters because
    * alreadyNotified compares the whole string exactly.
    */
   @TargetApi(Build.VERSION_CODES.LOLLIPOP)
   private String getNotificationText5(StatusBarNotification sbn)
   {
      String[] extras2extract = { "android.title", "android.title.big", "android.text", "android.bigText", "android.infoText", "android.subText",
            "android.summaryText" };

      Notification notification = sbn.getNotification();
      StringBuilder text = new StringBuilder();

      Bundle extras = notification.extras;
      for (String key : extras2extract)
      {
         if (extras.containsKey(key))
         {
            if (extras.get(key) != null)
            {
               // extras.get returns an Object, and append uses its toString, so styled
               // CharSequence values are flattened to plain text.
               text.append(extras.get(key)).append(DELIMETER);
            }
         }
      }
      return text.toString();
   }

   @Override
   @TargetApi(Build.VERSION_CODES.KITKAT)
   public void onNotificationPosted(StatusBarNotification sbn)
   {
      // a new WhatsApp notification stops the ringtone that is currently playing
      if (sbn.getPackageName().equals("com.whatsapp"))
      {
         if (MyApp.NLS_POCESSING)
            stopRingtone();
      }

      // A notification that arrives while mp is playing is dropped, not queued.
      boolean mediaPlayerIsPlaying = MyApp.mp != null && MyApp.mp.isPlaying();

      // Nothing is handled while a call is off-hook or while a previous alert is still processing;
      // such notifications are not retried later.
      if (!MyApp.isOffhooked && !MyApp.NLS_POCESSING && !mediaPlayerIsPlaying)
      {
         String packageName = sbn.getPackageName();

         // Gmail and AquaMail notifications without tickerText are ignored
         if (packageName.equals(gmailPackageName) || packageName.equals(aquamailPackageName))
         {
            Notification notification = sbn.getNotification();
            if (notification.tickerText == null)
            {
               return;

            }
         }

         checkNfEntry(sbn);
      }
   }

   @Override
   @SuppressLint("NewApi")
   public void onNotificationRemoved(StatusBarNotification sbn)
   {
      // While an SMS alert is processing, from KitKat on only removal of the default SMS app's
      // notification stops the sound; on older releases any removal does.
      if (MyApp.smsIsProcessing)
      {
         if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
         {
            String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(MyApp.getAppCtx());
            if (sbn.getPackageName().equals(defaultSmsApp))
               stopRingtone();
         }
         else
            stopRingtone();
      }

      // Runs on every removal, whether or not a sound plays, so the same text from that package
      // can trigger again later.
      deleteLog(sbn.getPackageName());
   }

   // reads the texts of the RemoteViews actions via reflection
   private String getNotificationText(Notification mNotification)
   {
      RemoteViews views = null;
      // use bigContentView if present, otherwise contentView
      if (mNotification.bigContentView != null)
         views = mNotification.bigContentView;
      else
         views = mNotification.contentView;

      // Returns null rather than an empty string when the notification has neither view.
      if (views == null)
         return null;

      String text = "";
      try
      {
         // mActions is a private field of RemoteViews, so it is read by reflection. Any failure
         // there or during parsing is caught and logged, and the text collected up to that point
         // is returned.
         Field field = views.getClass().getDeclaredField("mActions");
         field.setAccessible(true);
         ArrayList<Parcelable> actions = (ArrayList<Parcelable>) field.get(views);
         Parcel p;
         for (Parcelable action : actions)
         {
            // Each action is written to a fresh Parcel and read back from position 0. The reads
            // below must follow the same field order as the action's own serialisation.
            p = Parcel.obtain();
            action.writeToParcel(p, 0);
            p.setDataPosition(0);
            // Actions whose leading int is not 2 are skipped. The Parcel is recycled before each
            // continue, so every path hands it back to the pool.
            if (2 != p.readInt())
            {
               p.recycle();
               continue;
            }
            p.readInt(); // view ID
            String methodName = p.readString();
            if (methodName == null)
            {
               p.recycle();
               continue;
            }
            else if (methodName.equals("setText"))
            {
               p.readInt(); // Parameter type
               String temp = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(p).toString().trim();
               text = text + temp + DELIMETER;
            }
            // captures "setTime" RemoteViews
            else if (methodName.equals("setTime"))
            {
               p.readInt(); // Parameter type
               Date d = new Date(p.readLong());
               // Formats as hour, minutes and AM/PM, for example 1:05 PM, using the default locale
               // and time zone.
               text = text + new SimpleDateFormat("h:mm a").format(d) + DELIMETER;
            }
            p.recycle();
         }
      }
      catch (Exception e)
      {
         Log.e("NotificationClassifier", e.toString());
      }
      return text;
   }

   private void checkNfEntry(StatusBarNotification sbn)
   {
      String nfText;

      // Obtain the text string from the notification's parcel
      String packageName = sbn.getPackageName();
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
         nfText = getNotificationText5(sbn);
      else
         nfText = getNotificationText(sbn.getNotification());

      // Duplicates stop here, before any database is opened.
      if (alreadyNotified(packageName, nfText))
         return;

      // These defaults apply when no active profile row exists or plh0 is null. A profile id of 0
      // skips all further handling.
      String mode = "mode_normal";
      int profileId = 0;
      Datenbank datenbank = new Datenbank(MyApp.getApp());
      SQLiteDatabase db = datenbank.getReadableDatabase();

      // read the active profile and its mode
      String SQL_Statement = "select _id,plh0 from profiles where active=1";
      Cursor pr = db.rawQuery(SQL_Statement, null);
      // Only the first active row is used.
      if (pr.moveToFirst())
      {
         profileId = pr.getInt(0);
         if (pr.getString(pr.getColumnIndex("plh0")) != null)
            mode = pr.getString(pr.getColumnIndex("plh0"));
      }
      pr.close();

      if (profileId > 0)
      {
         String rt = null;
         int volRing = 0;
         int volNoti = 0;
         int vibrate = 0;
         boolean filterPassed = false;
         boolean triggerNotification = false;

         // Rows come in ascending numeric order of plh0, so the first row whose filter passes
         // wins.
         SQL_Statement = "select _id,package,ringtone_uri,vol0,vol1,vibrate,plh2 from notifications where profile=" + String.valueOf(profileId)
               + " and active=1 and package=? order by cast(plh0 as integer)";

         Cursor nf = db.rawQuery(SQL_Statement, new String[] { packageName });
         // Each row overwrites rt and the volumes before its filter is checked, so after the break
         // they belong to the matching row. If no row passes, filterPassed ends false and nothing
         // plays.
         while (nf.moveToNext())
         {
            rt = nf.getString(nf.getColumnIndex("ringtone_uri"));
            volRing = nf.getInt(nf.getColumnIndex("vol0"));
            volNoti = nf.getInt(nf.getColumnIndex("vol1"));
            vibrate = nf.getInt(nf.getColumnIndex("vibrate"));

            String filterString = nf.getString(nf.getColumnIndex("plh2"));
            // An empty or null plh2 matches any text.
            if (filterString != null && filterString.length() > 0)
            {
               filterPassed = testFilterString(nfText, filterString);
            }
            else
               filterPassed = true;

            if (filterPassed)
            {
               break;
            }
         }
         nf.close();

         if (filterPassed)
         {
            MyApp.NLS_POCESSING = true;

            // mute stream_notification
            AudioManager aMan = (AudioManager) MyApp.getAppCtx().getSystemService(Context.AUDIO_SERVICE);
            // The notification volume is read before muting, because mode_useCurrentVol plays at
            // this level.
            int currentNfVolume = aMan.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            aMan.setStreamMute(AudioManager.STREAM_ALARM, false);
            aMan.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
            MyApp.NF_STREAM_MUTED++;

            // mode_normal vibrates only when the row's vibrate flag is 1, and mode_vibration
            // always vibrates. mode_useCurrentVol follows the ringer: in vibrate mode it always
            // vibrates, in normal mode only when the flag is 1, and in silent mode never. Any
            // other mode string never vibrates.
            if (mode.equals("mode_normal"))
            {
               if (vibrate == 1)
                  triggerNotification = true;
            }
            else if (mode.equals("mode_vibration"))
               triggerNotification = true;
            else if (mode.equals("mode_useCurrentVol"))
            {
               int ringerMode = aMan.getRingerMode();
               if (ringerMode == AudioManager.RINGER_MODE_NORMAL)
               {
                  if (vibrate == 1)
                     triggerNotification = true;
               }
               else if (ringerMode != AudioManager.RINGER_MODE_SILENT)
                  triggerNotification = true;
            }

            if (triggerNotification)
            {
               Vibrator vibr = (Vibrator) MyApp.getAppCtx().getSystemService(Context.VIBRATOR_SERVICE);
               // Off 0 ms, on 300 ms, off 200 ms, on 300 ms; the repeat index -1 means the pattern
               // plays once.
               long[] pattern = new long[] { 0, 300, 200, 300 };
               vibr.vibrate(pattern, -1);
            }

            // No sound is played in mode_vibration. In mode_useCurrentVol the notification volume
            // becomes the level read before muting. In other modes currentNfVolume is replaced by
            // vol0, so with vol0 5 and vol1 3, setIncomingVol receives 5 and 3.
            if (!mode.equals("mode_vibration"))
            {
               if (mode.equals("mode_useCurrentVol"))
               {
                  volNoti = currentNfVolume;
               }
               else
               {
                  currentNfVolume = volRing;
               }

               Intent alarmIntent = new Intent(MyApp.getAppCtx(), AlarmReceiver.class);
               alarmIntent.putExtra(MyApp.EXTRA_ALARM_ID, -333L);
               AlarmManager alarmManager = (AlarmManager) MyApp.getAppCtx().getSystemService(Context.ALARM_SERVICE);
               // Because the request code -333 is fixed and FLAG_UPDATE_CURRENT is used, a second
               // match within 1.5 s replaces this pending alarm instead of adding another.
               PendingIntent pIntentIncoming = PendingIntent.getBroadcast(MyApp.getAppCtx(), -333, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
               alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1500, pIntentIncoming);

               // rt is the matching row's ringtone_uri and may be null if that column is null.
               Helper.setIncomingVol(MyApp.getApp(), -111, 0, currentNfVolume, volNoti, "", 0, rt);
            }

            // remember the notification, so it is not processed twice and can be found on removal
            writeLog(packageName, nfText);

            // A second alarm with id -222 fires 30 s later with RTC_WAKEUP, so it goes off even
            // while the device sleeps; a repeat within that window replaces it.
            Intent alarmIntent2 = new Intent(MyApp.getAppCtx(), AlarmReceiver.class);
            alarmIntent2.putExtra(MyApp.EXTRA_ALARM_ID, -222L);
            AlarmManager alarmManager2 = (AlarmManager) MyApp.getAppCtx().getSystemService(Context.ALARM_SERVICE);
            PendingIntent pIntentIncoming2 = PendingIntent.getBroadcast(MyApp.getAppCtx(), -222, alarmIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager2.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 30, pIntentIncoming2);
         }
      }

      // Reached on every path after the profile query, whether or not a profile was active.
      db.close();
      datenbank.close();
   }

   private boolean testFilterString(String nfText, String filterString)
   {
      boolean returnValue = false;
      try
      {
         // plh2 holds five parts separated by NF_SPLIT: test type 1, search text 1, and/or, test type 2, search text 2
         String[] splittedFilterString = filterString.split(MyApp.NF_SPLIT);
         // String.split drops trailing empty strings, so an empty last field leaves fewer than
         // five parts and the filter fails.
         if (splittedFilterString != null && splittedFilterString.length == 5)
         {
            String filterString1 = splittedFilterString[0];
            String testFilter = splittedFilterString[1];
            String andOrOr = splittedFilterString[2];
            String filterString2 = splittedFilterString[3];
            String testFilter2 = splittedFilterString[4];

            boolean filterResult1 = false;
            boolean filterResult2 = false;

            // If the search-text field equals NF_EMPTY, that half counts as passed; otherwise the
            // test-type field chooses the test.
            if (testFilter.equals(MyApp.NF_EMPTY))
               filterResult1 = true;
            else
               filterResult1 = testFilter(nfText, testFilter, filterString1);

            if (testFilter2.equals(MyApp.NF_EMPTY))
               filterResult2 = true;
            else
               filterResult2 = testFilter(nfText, testFilter2, filterString2);

            // Any combiner other than NF_AND or NF_OR leaves the result false. For example,
            // NF_CONTAINS "sale", NF_OR, NF_DOESNOTCONTAIN "ad" on text "Big Sale<__>" gives true
            // OR true, so the result is true.
            if (andOrOr.equals(MyApp.NF_AND))
               returnValue = filterResult1 && filterResult2;
            else if (andOrOr.equals(MyApp.NF_OR))
               returnValue = filterResult1 || filterResult2;
         }

      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return returnValue;
   }

   /**
    * Case-insensitive substring test against the whole joined text, DELIMETER included. An unknown
    * test type returns false.
    */
   private boolean testFilter(String nfText, String searchText, String testType)
   {
      boolean filterResult = false;
      try
      {
         if (testType.equals(MyApp.NF_CONTAINS))
         {
            if (nfText.toLowerCase().contains(searchText.toLowerCase()))
               filterResult = true;
         }
         else if (testType.equals(MyApp.NF_DOESNOTCONTAIN))
         {
            if (!nfText.toLowerCase().contains(searchText.toLowerCase()))
               filterResult = true;
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      return filterResult;
   }

   private void writeLog(String packageName, String nfText)
   {
      // alreadyNotified applies the same quote replacement before comparing, so stored and
      // looked-up text match.
      nfText = nfText.replace("\"", "'");
      ContentValues values = new ContentValues();
      // ts drives the 23-hour purge in alreadyNotified.
      values.put("ts", System.currentTimeMillis());
      values.put("package", packageName);
      values.put("nf_text", nfText);

      Datenbank datenbank = new Datenbank(MyApp.getApp());
      SQLiteDatabase db = datenbank.getWritableDatabase();
      db.insert("notification_log", null, values);
      db.close();
      datenbank.close();
   }

   /**
    * Returns true for any log row with the same package and exact text. Before the lookup, each
    * call deletes entries older than 23 hours. For example, at now = 100,000,000 ms the cutoff is
    * 17,200,000, so identical text can trigger again after that.
    */
   private boolean alreadyNotified(String packageName, String nfText)
   {
      // Gmail notifications about deleted mails are ignored
      if (packageName != null && packageName.equals(gmailPackageName)
            && (nfText.startsWith("Gelöscht") || nfText.startsWith("Deleted")))
      {
         // Returns without touching the database.
         return true;
      }
      else
      {
         long tsNow = System.currentTimeMillis();
         long twentyThreeHoursAgo = tsNow - 1000 * 60 * 60 * 23;

         Datenbank datenbank = new Datenbank(MyApp.getApp());
         SQLiteDatabase db = datenbank.getWritableDatabase();

         String SQL_Statement = "delete from notification_log where ts<" + twentyThreeHoursAgo;
         db.execSQL(SQL_Statement);

         SQL_Statement = "select _id from notification_log where package=? and nf_text=?";
         Cursor nlog = db.rawQuery(SQL_Statement, new String[] { packageName, nfText.replace("\"", "'") });
         boolean returnValue = nlog.moveToFirst();
         nlog.close();
         db.close();
         datenbank.close();
         return returnValue;
      }
   }

   /**
    * Stops playback only when a log row for this package existed, then deletes all of the
    * package's rows either way.
    */
   private void deleteLog(String packageName)
   {
      Datenbank datenbank = new Datenbank(MyApp.getApp());
      SQLiteDatabase db = datenbank.getWritableDatabase();

      if (MyApp.NLS_POCESSING)
      {
         String SQL_Statement = "select _id from notification_log where package=?";
         Cursor nl = db.rawQuery(SQL_Statement, new String[] { packageName });
         // only stop, when it is a logged notification
         if (nl.moveToFirst())
         {
            stopRingtone();
         }
         nl.close();
      }

      String SQL_Statement = "delete from notification_log where package=?";
      db.execSQL(SQL_Statement, new Object[] { packageName });
      db.close();
      datenbank.close();
   }

   /**
    * Each resource is released and nulled, so a second call does nothing more. mp2 is silenced
    * with setVolume(0, 0) before stop, reset and release. The sensor listener is unregistered only
    * when both the manager and the listener are set.
    */
   private void stopRingtone()
   {
      if (MyApp.ringtone != null)
      {
         MyApp.ringtone.stop();
         MyApp.ringtone = null;
      }

      if (MyApp.mp2 != null)
      {
         MyApp.mp2.setVolume(0, 0);
         MyApp.mp2.stop();
         MyApp.mp2.reset();
         MyApp.mp2.release();
         MyApp.mp2 = null;
      }

      if (MyApp.sm != null && MyApp.sel != null)
      {
         MyApp.sm.unregisterListener(MyApp.sel);
         MyApp.sel = null;
         MyApp.sm = null;
         MyApp.sensor = null;
      }
   }
}
