/*
 * Robolectric tests for schedules: building them through SchedEdit and its time and wifi screens,
 * the rows left in schedules, schedule_week, schedule_wifi and sched_ms, and the alarms and
 * broadcasts that switch profiles. Screens started for a result are opened with forResult, and
 * their reply goes back through returnTo, so a test walks the same chain of screens a user does.
 * Armed alarms are identified by their alarmID extra, which equals a sched_ms _id, and fire hands
 * one to AlarmReceiver directly. Some cases, such as the AND and OR logic, are set up by inserting
 * rows straight into the database.
 */
package com.garbenia.soundprofiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.garbenia.soundprofiles.common.AlarmReceiver;
import com.garbenia.soundprofiles.common.Datenbank;
import com.garbenia.soundprofiles.common.Helper;
import com.garbenia.soundprofiles.common.MyApp;
import com.garbenia.soundprofiles.common.SQL;
import com.garbenia.soundprofiles.gui.SchedEdit;
import com.garbenia.soundprofiles.gui.SchedTimeEdit;
import com.garbenia.soundprofiles.gui.SchedWifiEdit;
import com.garbenia.soundprofiles.gui.Schedules;
import com.garbenia.soundprofiles.gui.SelectProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {

	private Context ctx;
	private SelectProfile main;
	private SQLiteDatabase db;
	private AlarmManager am;

	@Before
	public void start() {
		main = Robolectric.buildActivity(SelectProfile.class).setup().get();
		ctx = MyApp.getAppCtx();
		db = new Datenbank(MyApp.getApp()).getWritableDatabase();
		am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Returns the first column of the first row as a long, or -1 when the query returns no rows.
	 * The cursor is always closed.
	 */
	private long one(String sql) {
		Cursor c = db.rawQuery(sql, null);
		long v = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		return v;
	}

	/**
	 * Message of the most recent AlertDialog, used to check validation errors.
	 */
	private static String dialogMessage() {
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
	}

	/**
	 * Selects the entry equal to item. With no match the selection is left as it was; if several
	 * entries match, the last one wins.
	 */
	private static void select(Spinner sp, String item) {
		for (int i = 0; i < sp.getCount(); i++)
			if (item.equals(sp.getItemAtPosition(i))) sp.setSelection(i);
	}

	/**
	 * Takes the next for-result start from from, checks that it targets cls, and stores it in
	 * out[0] for returnTo. The one-element array lets the caller get the request back along with
	 * the activity built from its intent.
	 */
	private static <T extends Activity> T forResult(Activity from, Class<T> cls, ShadowActivity.IntentForResult[] out) {
		out[0] = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(cls.getName(), out[0].intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, out[0].intent).setup().get();
	}

	/**
	 * Hands from's result code and intent back to the activity under the original request intent,
	 * as happens when an activity started for a result finishes.
	 */
	private static void returnTo(Activity to, ShadowActivity.IntentForResult req, Activity from) {
		shadowOf(to).receiveResult(req.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/**
	 * Goes from the main screen to Schedules to its add button, each step using the intent the
	 * previous screen started, and returns an empty SchedEdit.
	 */
	private SchedEdit newSchedule() {
		main.findViewById(R.id.selSchedBtn).performClick();
		Schedules s = Robolectric.buildActivity(Schedules.class, shadowOf(main).getNextStartedActivity()).setup().get();
		s.findViewById(R.id.schedAddBtn).performClick();
		return Robolectric.buildActivity(SchedEdit.class, shadowOf(s).getNextStartedActivity()).setup().get();
	}

	/**
	 * Off as the schedule's profile and Standard as its fallback, then save.
	 */
	private static void saveWithProfiles(SchedEdit ed) {
		select(ed.findViewById(R.id.edsProfileSp), "Off");
		select(ed.findViewById(R.id.edsFallbackProfileSp), "Standard");
		ed.findViewById(R.id.edsSaveBtn).performClick();
	}

	/** Monday 08:00 to 09:00, Off, falling back to Standard, made through the screens. */
	private long timeSchedule() {
		// Saving with no condition ticked shows eds_error_noselection. Ticking time without
		// setting one shows eds_error_notime.
		SchedEdit ed = newSchedule();
		ed.findViewById(R.id.edsSaveBtn).performClick();
		assertEquals(ed.getString(R.string.eds_error_noselection), dialogMessage());
		ed.<CheckBox>findViewById(R.id.edsTimeOnCb).setChecked(true);
		ed.findViewById(R.id.edsSaveBtn).performClick();
		assertEquals(ed.getString(R.string.eds_error_notime), dialogMessage());

		ed.findViewById(R.id.edsTimeTv).performClick();
		ShadowActivity.IntentForResult[] req = new ShadowActivity.IntentForResult[1];
		SchedTimeEdit te = forResult(ed, SchedTimeEdit.class, req);
		TimePicker from = te.findViewById(R.id.edtsStarttimeTp), until = te.findViewById(R.id.edtsStoptimeTp);
		// 8:00 to 9:00 with no weekday is refused, and the time screen stays open. Ticking Monday
		// lets it finish.
		from.setHour(8); from.setMinute(0); until.setHour(9); until.setMinute(0);
		te.findViewById(R.id.edtsSaveBtn).performClick();
		assertEquals(te.getString(R.string.edts_error_wd), dialogMessage());
		assertFalse(te.isFinishing());
		te.<CheckBox>findViewById(R.id.edtsMonCb).setChecked(true);
		te.findViewById(R.id.edtsSaveBtn).performClick();
		// The chosen time is carried back into SchedEdit before the profiles are picked and saved.
		returnTo(ed, req[0], te);

		saveWithProfiles(ed);
		assertTrue(ed.isFinishing());
		// The schedule just saved is the one with the largest _id.
		return one("select max(_id) from schedules");
	}

	/**
	 * alarmID extras of every alarm the shadow holds. For schedule alarms these are sched_ms ids.
	 */
	private List<Long> alarmIds() {
		List<Long> ids = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			ids.add(shadowOf(a.operation).getSavedIntent().getLongExtra("alarmID", 0));
		return ids;
	}

	/**
	 * Delivers an alarm straight to AlarmReceiver, as if it had gone off.
	 */
	private void fire(long alarmId) {
		new AlarmReceiver().onReceive(ctx, new Intent(ctx, AlarmReceiver.class).putExtra("alarmID", alarmId));
	}

	@Test
	public void timeScheduleIsStoredArmedAndItsAlarmsSwitchProfiles() {
		long id = timeSchedule();
		// Off is stored as profile 2 and Standard as fallback 1. The week row stores Monday only,
		// with start 8:00 and stop 9:00.
		assertEquals(1, one("select count(*) from schedules where _id=" + id + " and time_on=1 and profile=2 and fallback_profile=1 and sched_on=1"));
		assertEquals(1, one("select count(*) from schedule_week where sched_id=" + id + " and mon=1 and tue=0 and h_start=8 and m_start=0 and stop_on=1 and h_stop=9"));
		// Arming writes one sched_ms row for the start and one for the stop, each with its target
		// profile. Both ids must be among the armed alarms.
		long startId = one("select _id from sched_ms where sched_id=" + id + " and type='start' and profile=2");
		long stopId = one("select _id from sched_ms where sched_id=" + id + " and type='stop' and profile=1");
		assertTrue(alarmIds().contains(startId));
		assertTrue(alarmIds().contains(stopId));

		// The start switches to 2 and sets the schedule's active column to 2. The stop returns to
		// 1 and sets it to 1.
		fire(startId);
		assertEquals(2, SQL.getActiveProfile());
		assertEquals(2, one("select active from schedules where _id=" + id));
		fire(stopId);
		assertEquals(1, SQL.getActiveProfile());
		assertEquals(1, one("select active from schedules where _id=" + id));

		// a schedule stored without a stop time lists only its start
		db.execSQL("update schedule_week set stop_on=0, h_stop=0 where sched_id=" + id);
		// A freshly built Schedules screen reads the changed row, and this schedule is its first
		// item.
		ListView lv = Robolectric.buildActivity(Schedules.class).setup().get().findViewById(R.id.schedLv);
		assertTrue(((Map<?, ?>) lv.getAdapter().getItem(0)).get("conditions").toString().endsWith(" 08:00am-"));
	}

	/**
	 * Sends a wifi network-state broadcast in the given state and idles the looper so receivers
	 * handle it. mTypeName is set by reflection so the info reports type name WIFI.
	 */
	private void wifi(NetworkInfo.DetailedState state) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
				state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		ctx.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wifiScheduleFromConfiguredNetworksSwitchesOnConnectAndFallsBack() {
		WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		WifiConfiguration home = new WifiConfiguration();
		// Configured SSIDs are kept in quotes, the platform's form for text SSIDs. The screen
		// lists this one as Home.
		home.SSID = "\"Home\"";
		wm.addNetwork(home);

		SchedEdit ed = newSchedule();
		ed.<CheckBox>findViewById(R.id.edsWifiOnCb).setChecked(true);
		ed.findViewById(R.id.esdWifiTv).performClick();
		ShadowActivity.IntentForResult[] req = new ShadowActivity.IntentForResult[1];
		SchedWifiEdit we = forResult(ed, SchedWifiEdit.class, req);
		Spinner sp = we.findViewById(R.id.edwsWifiSp);
		// With one configured network, the spinner holds three entries.
		assertEquals(3, sp.getCount());
		select(sp, "Home");
		we.findViewById(R.id.edwsSaveBtn).performClick();
		returnTo(ed, req[0], we);
		saveWithProfiles(ed);
		long id = one("select max(_id) from schedules");
		assertEquals(1, one("select count(*) from schedule_wifi where sched_id=" + id + " and ssid='Home'"));

		// The connection info names Home, which matches the stored ssid. Connecting switches to
		// Off (2) and marks the schedule active; disconnecting falls back to Standard (1).
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf(wm).setConnectionInfo(info);
		wifi(NetworkInfo.DetailedState.CONNECTED);
		assertEquals(2, SQL.getActiveProfile());
		assertEquals(2, one("select active from schedules where _id=" + id));
		wifi(NetworkInfo.DetailedState.DISCONNECTED);
		assertEquals(1, SQL.getActiveProfile());
	}

	/**
	 * Inserts a schedule with both time and wifi conditions joined by logic ('and' or 'or'),
	 * profile 2, fallback 1 and a wifi row for Home.
	 */
	private long wifiTimeSchedule(String logic) {
		ContentValues v = new ContentValues();
		v.put("time_on", 1); v.put("wifi_on", 1); v.put("logic_conn", logic); v.put("profile", 2); v.put("fallback_profile", 1);
		long id = db.insert("schedules", null, v);
		v = new ContentValues();
		v.put("sched_id", id); v.put("ssid", "Home");
		db.insert("schedule_wifi", null, v);
		return id;
	}

	/**
	 * Inserts a sched_ms row one hour (3600000 ms) ahead and returns its _id, which serves as an
	 * alarmID for fire.
	 */
	private long alarm(long schedId, String type, int profile) {
		ContentValues v = new ContentValues();
		v.put("sched_id", schedId); v.put("type", type); v.put("profile", profile); v.put("ms_start", System.currentTimeMillis() + 3600000);
		return db.insert("sched_ms", null, v);
	}

	@Test
	public void wifiAndTimeAlarmsWorkWhileTheNetworkReportsNoName() {
		// Wifi is reported connected, but the connection info returns a null SSID, so the network
		// cannot be matched to Home.
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setConnectionInfo(new WifiInfo() {
			@Override
			public String getSSID() {
				return null;
			}
		});

		// AND: the start waits for the schedule's network
		fire(alarm(wifiTimeSchedule("and"), "start", 2));
		// With AND, the start alarm leaves profile 1 active.
		assertEquals(1, SQL.getActiveProfile());
		// OR: the stop applies, as the network is not known to be the schedule's
		SQL.setActiveProfile(2);
		// With OR, profile 2 was made active beforehand so that the stop's switch back to 1 can be
		// seen.
		fire(alarm(wifiTimeSchedule("or"), "stop", 1));
		assertEquals(1, SQL.getActiveProfile());
	}

	@Test
	public void bootAndTimeZoneChangeArmTheAlarmsAgain() {
		long id = timeSchedule();
		// A running timer is stored as well, so boot must re-arm its -444 alarm along with the
		// schedule's. All alarms are then cancelled so the test starts from none.
		Helper.writeTimerPrefs(1, System.currentTimeMillis() + 600000);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) am.cancel(a.operation);
		assertTrue(alarmIds().isEmpty());

		// Boot arms both again: the timer alarm and the alarm for the start row's id.
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alarmIds().contains(-444L));
		long startId = one("select _id from sched_ms where sched_id=" + id + " and type='start'");
		assertTrue(alarmIds().contains(startId));

		// After a time-zone change the start row is replaced by one with a new _id, and only the
		// new id is armed.
		ctx.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).setPackage(ctx.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		long newStartId = one("select _id from sched_ms where sched_id=" + id + " and type='start'");
		assertTrue(newStartId != startId);
		assertTrue(alarmIds().contains(newStartId));
		assertFalse(alarmIds().contains(startId));
	}

	@Test
	public void globalSwitchOffKeepsProfileAtScheduleStart() {
		// With the global switch off, firing the start leaves Standard (1) active. Ticking the
		// switch again turns schedules back on.
		long id = timeSchedule();
		Schedules s = Robolectric.buildActivity(Schedules.class).setup().get();
		CheckBox on = s.findViewById(R.id.schedActivateCb);
		assertTrue(on.isChecked());
		on.setChecked(false);
		assertFalse(Helper.isSchedActivated());
		fire(one("select _id from sched_ms where sched_id=" + id + " and type='start'"));
		assertEquals(1, SQL.getActiveProfile());
		on.setChecked(true);
		assertTrue(Helper.isSchedActivated());
	}

	@Test
	public void deleteRemovesTheScheduleAndItsRows() {
		long id = timeSchedule();
		// Opening SchedEdit with schedId edits an existing schedule. Once the delete is confirmed,
		// the schedule row and its rows in all three child tables are gone.
		SchedEdit ed = Robolectric.buildActivity(SchedEdit.class, new Intent().putExtra("schedId", id)).setup().get();
		ed.findViewById(R.id.edsDelBtn).performClick();
		BackupHelpPluginsTest.confirm();
		assertTrue(ed.isFinishing());
		for (String t : new String[] { "schedule_week", "schedule_wifi", "sched_ms" })
			assertEquals(0, one("select count(*) from " + t + " where sched_id=" + id));
		assertEquals(0, one("select count(*) from schedules where _id=" + id));
	}
}
