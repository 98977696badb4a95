/*
 * Robolectric tests for the quick selector, the status notification, the home-screen widget and
 * the settings screen. Each test first sets up SelectProfile; the first test reads the status
 * notification that exists after that setup alone. Many views are found by type and label with the
 * recursive all helper, not by id. Profile changes are checked through SQL and stored prefs. The
 * timer tests also take the alarm the shadow AlarmManager holds and deliver it to AlarmReceiver by
 * hand.
 */
package com.garbenia.soundprofiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garbenia.soundprofiles.common.AlarmReceiver;
import com.garbenia.soundprofiles.common.Helper;
import com.garbenia.soundprofiles.common.MyApp;
import com.garbenia.soundprofiles.common.Profile;
import com.garbenia.soundprofiles.common.SQL;
import com.garbenia.soundprofiles.gui.MyAppWidget;
import com.garbenia.soundprofiles.gui.Prefs;
import com.garbenia.soundprofiles.gui.ProfilesToCycle;
import com.garbenia.soundprofiles.gui.QuickProfileSelect;
import com.garbenia.soundprofiles.gui.SelectProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickWidgetPrefsTest {

	private Context ctx;

	@Before
	public void start() {
		Robolectric.buildActivity(SelectProfile.class).setup();
		ctx = MyApp.getAppCtx();
	}

	/**
	 * Depth-first walk that collects v and every descendant that is an instance of cls, in tree
	 * order, so get(0) is the first match. A matching ViewGroup is added before its children.
	 */
	static <T extends View> List<T> all(View v, Class<T> cls) {
		List<T> out = new ArrayList<>();
		if (cls.isInstance(v)) out.add(cls.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(all(((ViewGroup) v).getChildAt(i), cls));
		return out;
	}

	private static QuickProfileSelect quick() {
		return Robolectric.buildActivity(QuickProfileSelect.class).setup().get();
	}

	/**
	 * The decor view is used so the search covers the whole window and not just the content
	 * layout.
	 */
	private static View root(android.app.Activity a) {
		return a.getWindow().getDecorView();
	}

	/**
	 * Finds the checkbox whose label equals the timer string and throws AssertionError if no
	 * checkbox shows that text.
	 */
	private static CheckBox timerBox(QuickProfileSelect q) {
		for (CheckBox cb : all(root(q), CheckBox.class))
			if (cb.getText().toString().equals(q.getString(R.string.quickselect_timerCb))) return cb;
		throw new AssertionError("no timer box");
	}

	/**
	 * Copies Standard (id 1) under the given name and returns the new id.
	 */
	private static long newProfile(String name) {
		long id = Helper.copyProfile(1, false, false);
		Profile p = SQL.readProfile(id);
		p.name = name;
		SQL.writeProfile(p, id);
		return id;
	}

	@Test
	public void statusNotificationShowsActiveProfileAndOpensQuickSelect() {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1 is the status notification. Its title names the active profile, and
		// its tap intent targets QuickProfileSelect.
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("Profile: Standard", n.extras.getString(Notification.EXTRA_TITLE));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(QuickProfileSelect.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void quickSelectSwitchesProfile() {
		QuickProfileSelect q = quick();
		// RadioGroup.check takes a view id, so this works only because the buttons carry the
		// profile ids. Picking one switches at once and closes the screen.
		all(root(q), RadioGroup.class).get(0).check(2);
		assertEquals(2, SQL.getActiveProfile());
		assertTrue(q.isFinishing());
	}

	@Test
	public void timerSwitchesAndAlarmReturnsToPreviousProfile() {
		QuickProfileSelect q = quick();
		// With the timer box ticked, the first image button switches to profile 2 and arms a
		// return alarm.
		timerBox(q).setChecked(true);
		all(root(q), ImageButton.class).get(0).performClick();
		assertEquals(2, SQL.getActiveProfile());

		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm next = shadowOf(am).peekNextScheduledAlarm();
		Intent alarm = shadowOf(next.operation).getSavedIntent();
		// The timer alarm carries alarmID -444, and its trigger time lies more than 14 minutes
		// ahead.
		assertEquals(-444L, alarm.getLongExtra("alarmID", 0));
		assertTrue(next.triggerAtTime > System.currentTimeMillis() + 14 * 60 * 1000);

		// Delivering the alarm by hand switches back to profile 1 and resets timerReturnToProfile
		// to 0.
		new AlarmReceiver().onReceive(ctx, alarm);
		assertEquals(1, SQL.getActiveProfile());
		assertEquals(0, Helper.getPref("timerReturnToProfile", 0));
	}

	@Test
	public void clearedTimerCanBeSetAgain() {
		QuickProfileSelect q = quick();
		timerBox(q).setChecked(true);
		all(root(q), ImageButton.class).get(0).performClick();
		assertEquals(2, SQL.getActiveProfile());

		// A new screen shows the box still ticked while the timer runs. Unticking and ticking it
		// again allows a second timer: the first button now leads to profile 1, and the stored
		// return target is 2, the profile that was active.
		q = quick();
		CheckBox timer = timerBox(q);
		assertTrue(timer.isChecked());
		timer.setChecked(false);
		timer.setChecked(true);
		all(root(q), ImageButton.class).get(0).performClick();
		assertEquals(1, SQL.getActiveProfile());
		assertEquals(2, Helper.getPref("timerReturnToProfile", 0));
	}

	@Test
	public void widgetShowsActiveProfileAndCyclesThroughChosenProfiles() {
		long work = newProfile("Work");
		AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
		// createWidget runs the provider's update for a new widget id, and getViewFor inflates the
		// RemoteViews it received.
		int wid = shadowOf(awm).createWidget(MyAppWidget.class, R.layout.widget);
		View w = shadowOf(awm).getViewFor(wid);
		assertEquals("Standard", ((TextView) w.findViewById(R.id.widgetTv)).getText().toString());
		// The icon is checked through the resource id its drawable was created from.
		assertEquals(R.drawable.wi_std_weiss, shadowOf(((ImageView) w.findViewById(R.id.widgetIv)).getDrawable()).getCreatedFromResId());

		// Settings: the cycle option shows the cycle button; leave Off out of the cycle
		Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
		// Ticking the cycle option reveals the cycle button. In ProfilesToCycle, Off is unticked
		// and the first image button saves the choice.
		prefs.<CheckBox>findViewById(R.id.prefsCycleWidgetCb).setChecked(true);
		assertEquals(View.VISIBLE, prefs.findViewById(R.id.prefsCycleBtn).getVisibility());
		prefs.findViewById(R.id.prefsCycleBtn).performClick();
		Intent toCycle = shadowOf(prefs).getNextStartedActivity();
		ProfilesToCycle ptc = Robolectric.buildActivity(ProfilesToCycle.class, toCycle).setup().get();
		for (CheckBox cb : all(root(ptc), CheckBox.class))
			if (cb.getText().toString().equals("Off")) cb.setChecked(false);
		all(root(ptc), ImageButton.class).get(0).performClick();

		// Work is made active and applied, so the widget can be read again showing its name.
		SQL.setActiveProfile(work);
		Helper.activateProfile(SQL.readProfile(work), false, ctx);
		w = shadowOf(awm).getViewFor(wid);
		assertEquals("Work", ((TextView) w.findViewById(R.id.widgetTv)).getText().toString());
		// A tap on the widget icon steps through the cycle. With Off left out, the step from Work
		// wraps to Standard (1). Idling lets the posted work run.
		w.findViewById(R.id.widgetIv).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, SQL.getActiveProfile());
		assertEquals("Standard", ((TextView) shadowOf(awm).getViewFor(wid).findViewById(R.id.widgetTv)).getText().toString());
	}

	@Test
	public void hideSilentSettingIsStoredAndHidesOffFromTheList() {
		Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
		CheckBox hide = prefs.findViewById(R.id.prefsHideSilentCb);
		assertFalse(hide.isChecked());
		// The box stores hideSilentProfile as soon as it is ticked, with no save step. A new list
		// then holds only Standard.
		hide.setChecked(true);
		assertTrue(Helper.getPref("hideSilentProfile", false));
		SelectProfile sp = Robolectric.buildActivity(SelectProfile.class).setup().get();
		ListView lv = sp.findViewById(R.id.sel_profilLv);
		assertEquals(1, lv.getAdapter().getCount());
	}

	@Test
	public void debugLogSettingWritesTheLogOnAFreshInstall() {
		// External storage is marked mounted so the log file can be written. An idle phone-state
		// broadcast then gives the app something to log, and the file must end up non-empty.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
		prefs.<CheckBox>findViewById(R.id.prefsDebugCb).setChecked(true);
		ctx.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "smartsoundprofiles/DebugLog.txt").length() > 0);
	}
}
