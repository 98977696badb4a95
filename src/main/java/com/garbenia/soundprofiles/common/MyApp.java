/*
 * Holds process-wide state as public static fields, shared by the app's receivers and services:
 * the application context, preference keys, marker strings and negative ids, plus mutable flags
 * and the media player, ringtone and sensor objects that playback code sets and the notification
 * listener stops. onCreate stores this instance in the context fields. getApp and getAppCtx return
 * null before that, while getInstance throws instead.
 */
package com.garbenia.soundprofiles.common;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.os.Handler;

public class MyApp extends Application
{
   /**
    * Kept private so callers go through getInstance, which rejects the state before onCreate has
    * run.
    */
   private static MyApp instance;

   /**
    * After onCreate, app and appCtx both point at this Application object and differ only in
    * static type, Context versus ContextWrapper; neither getter checks for null.
    */
   public static Context app;
   public static ContextWrapper appCtx;

   public static final String noConnectionString = "<__--11no25487WIFI99--__>";
   public static final String wifiNotConnected = "<--wIFI__iS__nOT__cONNEctED-->";
   public static final String CALLER_DEFAULT = "_default_";
   public static final String CALLER_GROUP_ID = "_GROUP_ID_";
   public static final String GROUP_UNKNOWN = "UNKNOWN";
   public static final String GROUP_HIDDEN = "HIDDEN";
   public static final String RISERT_CUR_TO_MAX = "curToMax";
   public static final String RISERT_1_TO_CUR = "1ToCur";
   public static final String EXTRA_RINGTONE_STRING = "ringtone";
   public static final String EXTRA_RESET_VOL = "resetVol";
   public static final String EXTRA_ALARM_ID = "alarmID";
   public static final String PREFS_PREV_PROFILE = "previousProfileId";
   public static final String PREFS_SCHED_ACTIVATED_KEY = "schedActivated";
   public static final String PREFS_HIDE_WIDGET_TEXT_KEY = "hideWidgetText";
   public static final String PREFS_CYCLE_WIDGET_KEY = "cycleWidget";
   public static final String PREFS_NFICON_ACTIVATED_KEY = "nfIconActivated";
   public static final String PREFS_NFICON_LEFT_KEY = "nfIconLeft";
   public static final String PREFS_NFICON_HIDE_LOCKSCREEN_KEY = "nfIconHideLockscreen";
   public static final String PREFS_MUTE_ON_DISPLAY_DOWN = "muteOnDisplayDown";
   public static final String PREFS_HIDE_SILENT = "hideSilentProfile";
   public static final String PREFS_CONTACTS_ONLY = "ringContactsOnly";
   public static final String PREFS_DEBUGLOG = "debugLog";
   public static final String PREFS_TIMER_DURATION = "timerDuration";
   public static final String PREFS_TIMER_RETURN_PROFILE = "timerReturnToProfile";
   public static final String PREFS_TIMER_REACTIVATE_SCHEDULES = "timerReactivateSchedules";
   public static final String PREFS_ORIENTATION_INSTEAD_PROXIMITY = "orientationInsteadProximity";
   public static final String PREFS_TIMER_ALARM_MS = "timerAlarmMs";
   public static final String PREFS_MUTE_VOLUME = "muteVolumeButtons";
   public static final String PREFS_MUTE_POWER = "mutePowerButton";
   public static final String PREFS_NORING_DISPLAY_TABLE = "noringDisplayTable";
   public static final String PREFS_MOTO_CAMPAT_MODE = "motoCompatMode";
   public static final String PREFS_MOTO_CAMPAT_MSG = "motoCompatMsg";
   /**
    * Negative int codes. GROUP_UNKNOWN_ID and GROUP_HIDDEN_ID sit next to the GROUP_UNKNOWN and
    * GROUP_HIDDEN strings and share their names.
    */
   public static final int ALARM_RESET_SMS = -555;
   public static final int ALARM_STOP_SENSOR_LISTENER = -666;
   public static final int GROUP_UNKNOWN_ID = -1;
   public static final int GROUP_HIDDEN_ID = -2;
   // string for logging and debugging purposes
   public static final String APP_TAG = "SSP Debug";
   public static final String DEBUG_LOGFILE = "DebugLog.txt";
   public static final String demoPackage = "com.garbenia.soundprofilesfree";
   /**
    * Not final, so other code can change these limits at run time; both start at 99.
    */
   public static int demoProfiles = 99;
   public static int demoCallers = 99;
   public static final String demoBackupFile = "demo_backup.db";
   public static final String backupDir = "smartsoundprofiles";
   public static final String backupFile = "backup.db";
   // error codes for backup and restore
   public static int errSdNotPresent = 1;
   public static int errBackupIncomplete = 2;
   public static int errUnknown = 99;
   public static String SCHEDULE_CHANGED_BROADCAST_ACTION = "com.garbenia.soundprofiles.SCHEDULE_CHANGED";
   public static String phoneState = "IDLE";
   /**
    * NLService skips notification handling while mp is playing; its stopRingtone silences, stops,
    * releases and nulls mp2.
    */
   public static MediaPlayer mp;
   public static MediaPlayer mp2;
   public static boolean isOffhooked;
   public static boolean alarmSet;
   public static Ringtone ringtone;
   public static boolean smsIsProcessing;
   public static boolean notificationIsProcessing;
   /**
    * NLService sets this to true when a matching notification starts its alert. While it is true,
    * further notifications are not processed, and removing a logged notification stops the sound.
    */
   public static boolean NLS_POCESSING;
   /**
    * NLService increments this each time it mutes the notification stream.
    */
   public static int NF_STREAM_MUTED;
   public static Handler[] handlers;
   public static Runnable rn;
   public static int appVersion;
   public static int apiVersion = 7;
   public static boolean VOLUME_CHANGED_INTERN;
   public static SensorManager displayDownSensorManager;
   public static Sensor displayDownSensor;
   public static SensorEventListener displayDownSensorEventListener;
   public static boolean displayDownTable;
   public static boolean listenForDisplayDown;
   public static boolean ringingIsProcessing;
   public static boolean LISTEN_TO_VOLUME_DOWN_KEY;
   public static boolean GET_ORIENTATION;
   /**
    * NLService.stopRingtone unregisters sel from sm and then nulls sm, sensor and sel together, so
    * the three are treated as one group.
    */
   public static SensorManager sm;
   public static Sensor sensor;
   public static SensorEventListener sel;
   /**
    * Markers that encode notification filters in NLService. NF_SPLIT separates the five fields,
    * NF_EMPTY disables one test, NF_CONTAINS or NF_DOESNOTCONTAIN chooses a test, and NF_AND or
    * NF_OR combines the two results.
    */
   public static final String NF_SPLIT = "<--x__SPlit__y-->";
   public static final String NF_EMPTY = "<--x__EMPty__y-->";
   public static final String NF_CONTAINS = "<--x__CONTains__y-->";
   public static final String NF_DOESNOTCONTAIN = "<--x__DOESNOTcontain__y-->";
   public static final String NF_AND = "<--x__ANd__y-->";
   public static final String NF_OR = "<--x__Or__y-->";
   public static final String anyWifiConnected = "<--aNy_wIFI__iS__cONNEctED-->";

   public static Context getApp()
   {
      return app;
   }

   public static ContextWrapper getAppCtx()
   {
      return appCtx;
   }

   /**
    * Throws IllegalStateException instead of returning null when it is called before onCreate.
    */
   public static MyApp getInstance()
   {
      checkInstance();

      return instance;
   }

   private static void checkInstance()
   {
      if (instance == null)
         throw new IllegalStateException("Application not created yet!");
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      // The system creates the Application before it starts any receiver or service, so the static
      // getters used in those components can rely on these assignments.
      app = this;
      appCtx = this;
      
      instance = this;
   }
}
