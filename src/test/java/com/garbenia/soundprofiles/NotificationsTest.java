/*
 * Robolectric tests for per-profile notification rules. They cover creating a rule through
 * EditNotificationFilter and AppPicker, reordering by drag, copying from another profile and
 * managing supported apps. They also cover how NLService reacts to posted and removed
 * notifications. A fake installed package gives the pickers one app to list. Where the editor is
 * not under test, rules are inserted directly into the notifications table. Results are read back
 * with CallersTest.count, the list adapters, the audio streams and MyApp.NLS_POCESSING.
 */
package com.garbenia.soundprofiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.garbenia.soundprofiles.common.AlarmReceiver;
import com.garbenia.soundprofiles.common.Datenbank;
import com.garbenia.soundprofiles.common.Helper;
import com.garbenia.soundprofiles.common.MyApp;
import com.garbenia.soundprofiles.common.NLService;
import com.garbenia.soundprofiles.gui.AppPicker;
import com.garbenia.soundprofiles.gui.CopyNotifications;
import com.garbenia.soundprofiles.gui.EditNotificationFilter;
import com.garbenia.soundprofiles.gui.EditProfile;
import com.garbenia.soundprofiles.gui.NotificationFilterList;
import com.garbenia.soundprofiles.gui.SelectProfile;
import com.garbenia.soundprofiles.gui.SupportedApps;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	static final String CHAT = "com.example.chat";
	static final String TONE = "content://media/internal/audio/media/9";
	private Context ctx;
	private SQLiteDatabase db;

	@Before
	public void start() {
		Robolectric.buildActivity(SelectProfile.class).setup();
		ctx = MyApp.getAppCtx();
		db = new Datenbank(MyApp.getApp()).getWritableDatabase();
		// The package has only a non-localized label, so Chat is the app name both shown and
		// stored.
		PackageInfo pi = new PackageInfo();
		pi.packageName = CHAT;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = CHAT;
		pi.applicationInfo.nonLocalizedLabel = "Chat";
		shadowOf(ctx.getPackageManager()).installPackage(pi);
	}

	private static ImageButton button(Activity a, int index) {
		return QuickWidgetPrefsTest.all(a.getWindow().getDecorView(), ImageButton.class).get(index);
	}

	private static String filter(String text) {
		// Builds a filter value as it is stored in plh2: a contains test on the text, the AND
		// joiner, then a second contains with the empty marker, all separated by NF_SPLIT.
		return MyApp.NF_CONTAINS + MyApp.NF_SPLIT + text + MyApp.NF_SPLIT + MyApp.NF_AND + MyApp.NF_SPLIT + MyApp.NF_CONTAINS + MyApp.NF_SPLIT + MyApp.NF_EMPTY;
	}

	private long rule(int profile, String name, String order) {
		ContentValues v = new ContentValues();
		// Both volumes are 5, vibration is on and the tone is TONE; plh3 holds the shown name and
		// plh0 the sort order as text.
		v.put("profile", profile); v.put("package", CHAT); v.put("active", 1); v.put("vol0", 5); v.put("vol1", 5);
		v.put("vibrate", 1); v.put("ringtone_uri", TONE); v.put("plh2", filter("meeting")); v.put("plh3", name); v.put("plh0", order);
		return db.insert("notifications", null, v);
	}

	private static NotificationFilterList ruleList(int profile) {
		return Robolectric.buildActivity(NotificationFilterList.class, new Intent().putExtra("profile", profile).putExtra("mode", "mode_normal")).setup().get();
	}

	@Test
	public void ruleForAnInstalledAppIsStoredAsNLServiceReadsItAndLabelled() {
		EditProfile ep = Robolectric.buildActivity(EditProfile.class, new Intent().putExtra("id", 1L)).setup().get();
		ep.findViewById(R.id.edtNotificationsBtn).performClick();
		NotificationFilterList list = Robolectric.buildActivity(NotificationFilterList.class, shadowOf(ep).getNextStartedActivity()).setup().get();
		button(list, 0).performClick();
		EditNotificationFilter ed = Robolectric.buildActivity(EditNotificationFilter.class, shadowOf(list).getNextStartedActivity()).setup().get();

		ed.findViewById(R.id.nedtAddAppBtn).performClick();
		ShadowActivity.IntentForResult toPicker = shadowOf(ed).getNextStartedActivityForResult();
		AppPicker picker = Robolectric.buildActivity(AppPicker.class, toPicker.intent).setup().get();
		ListView apps = picker.findViewById(R.id.appPickerLv);
		int pos = -1;
		for (int i = 0; i < apps.getAdapter().getCount(); i++)
			if (CHAT.equals(((Map<?, ?>) apps.getAdapter().getItem(i)).get("package"))) pos = i;
		shadowOf(apps).performItemClick(pos);
		// Picking an app also adds it to supported_apps under its label.
		assertEquals(1, CallersTest.count("select _id from supported_apps where package=? and name='Chat'", CHAT));
		shadowOf(ed).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("Chat", ed.<Spinner>findViewById(R.id.nedtAppSp).getSelectedItem());

		ed.<CheckBox>findViewById(R.id.nedtFilterCb).setChecked(true);
		ed.<EditText>findViewById(R.id.nedtExpression1Edt).setText("meeting");
		ed.findViewById(R.id.nedtSoundpickerLl).performClick();
		ShadowActivity.IntentForResult toTone = shadowOf(ed).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, toTone.intent.getAction());
		shadowOf(ed).receiveResult(toTone.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(TONE)));
		SeekBar vol = ed.findViewById(R.id.nedtVol0Sb);
		// Only the vol0 bar is moved, yet the saved row must also have vol1 equal to 5.
		shadowOf(vol).getOnSeekBarChangeListener().onProgressChanged(vol, 5, true);
		ed.<CheckBox>findViewById(R.id.nedtVibrateCb).setChecked(true);
		ed.findViewById(R.id.nedtSaveBtn).performClick();
		assertTrue(ed.isFinishing());

		assertEquals(1, CallersTest.count("select _id from notifications where profile=1 and package=? and active=1 and ringtone_uri=? and vol0=5 and vol1=5 and vibrate=1 and plh2=?",
				CHAT, TONE, filter("meeting")));
		ListView lv = ruleList(1).findViewById(R.id.selNotificationLv);
		// The list row labels the rule by its app name and filter text.
		assertEquals("Chat / contains 'meeting'", ((Map<?, ?>) lv.getAdapter().getItem(0)).get("name"));
	}

	@Test
	public void dragReordersRules() throws Exception {
		long first = rule(1, "First", "0");
		long second = rule(1, "Second", "1");
		DragSortListView lv = ruleList(1).findViewById(R.id.selNotificationLv);
		// The drop listener is a private field of DragSortListView, so it is fetched by reflection
		// and called as a finished drag from position 1 to 0 would call it.
		Field f = DragSortListView.class.getDeclaredField("mDropListener");
		f.setAccessible(true);
		((DragSortListView.DropListener) f.get(lv)).drop(1, 0);
		// The drop rewrites plh0 of both rules, so Second gets order 0 and First gets order 1, and
		// a rebuilt list shows Second first.
		assertEquals(1, CallersTest.count("select _id from notifications where _id=" + second + " and plh0='0'"));
		assertEquals(1, CallersTest.count("select _id from notifications where _id=" + first + " and plh0='1'"));
		lv = ruleList(1).findViewById(R.id.selNotificationLv);
		assertEquals("Second", ((Map<?, ?>) lv.getAdapter().getItem(0)).get("name"));
	}

	@Test
	public void copyTakesTheRulesOfAnotherProfile() {
		rule(1, "First", "0");
		// copyProfile returns the new profile's id; that profile's rule list then copies from the
		// profile named Standard through CopyNotifications.
		long target = Helper.copyProfile(1, false, false);
		NotificationFilterList list = ruleList((int) target);
		button(list, 1).performClick();
		CopyNotifications cn = Robolectric.buildActivity(CopyNotifications.class, shadowOf(list).getNextStartedActivity()).setup().get();
		Spinner from = cn.findViewById(R.id.cnSp);
		for (int i = 0; i < from.getCount(); i++)
			if ("Standard".equals(from.getItemAtPosition(i))) from.setSelection(i);
		cn.findViewById(R.id.cnOkBtn).performClick();
		BackupHelpPluginsTest.confirm();
		// The copy keeps the rule's name in plh3 and its filter in plh2.
		assertEquals(1, CallersTest.count("select _id from notifications where profile=" + target + " and plh3='First' and plh2=?", filter("meeting")));
	}

	@Test
	public void supportedAppIsAddedAndDeleted() {
		SupportedApps sa = Robolectric.buildActivity(SupportedApps.class).setup().get();
		button(sa, 0).performClick();
		Intent toPicker = shadowOf(sa).getNextStartedActivity();
		AppPicker picker = Robolectric.buildActivity(AppPicker.class, toPicker).setup().get();
		ListView apps = picker.findViewById(R.id.appPickerLv);
		// The app is picked by its package, which adds it to supported_apps.
		for (int i = 0; i < apps.getAdapter().getCount(); i++)
			if (CHAT.equals(((Map<?, ?>) apps.getAdapter().getItem(i)).get("package"))) shadowOf(apps).performItemClick(i);
		sa = Robolectric.buildActivity(SupportedApps.class).setup().get();
		ListView lv = sa.findViewById(R.id.appsLv);
		int pos = -1;
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (CHAT.equals(((Map<?, ?>) lv.getAdapter().getItem(i)).get("package"))) pos = i;
		shadowOf(lv).performItemClick(pos);
		// Context menu item 0 deletes the clicked app from supported_apps.
		sa.onContextItemSelected(new RoboMenuItem(0));
		assertEquals(0, CallersTest.count("select _id from supported_apps where package=?", CHAT));
	}

	/**
	 * The Notification.Builder constructor without a channel id is deprecated. The built
	 * StatusBarNotification has package CHAT, id 1 and no tag.
	 */
	@SuppressWarnings("deprecation")
	private static StatusBarNotification posted(Context ctx, String text) {
		Notification n = new Notification.Builder(ctx).setContentTitle("Chat").setContentText(text).setSmallIcon(R.drawable.icon).build();
		return new StatusBarNotification(CHAT, CHAT, 1, null, 0, 0, 0, n, Process.myUserHandle(), System.currentTimeMillis());
	}

	@Test
	public void matchingNotificationPlaysOnceAndRemovalClearsTheLog() {
		// An unnamed rule on profile 1 matches Chat notifications that contain meeting.
		rule(1, null, "0");
		NLService nls = Robolectric.setupService(NLService.class);
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		Vibrator vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);

		// The text contains meeting, so the service mutes the notification stream, vibrates, sets
		// the alarm stream to the rule's 5 and logs the notification.
		nls.onNotificationPosted(posted(ctx, "Team meeting at 10"));
		assertTrue(MyApp.NLS_POCESSING);
		assertTrue(am.isStreamMute(AudioManager.STREAM_NOTIFICATION));
		assertTrue(shadowOf(vib).isVibrating());
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals(1, CallersTest.count("select _id from notification_log where package=?", CHAT));

		// the app's own -222 reset ends the processing; the same text again is ignored
		new AlarmReceiver().onReceive(ctx, new Intent().putExtra(MyApp.EXTRA_ALARM_ID, -222L));
		assertFalse(MyApp.NLS_POCESSING);
		// The log row from the first post makes the repeated text do nothing.
		nls.onNotificationPosted(posted(ctx, "Team meeting at 10"));
		assertFalse(MyApp.NLS_POCESSING);
		// a text the filter leaves out is ignored
		nls.onNotificationPosted(posted(ctx, "Lunch?"));
		assertFalse(MyApp.NLS_POCESSING);

		// Removing the notification deletes its log row, so the same text would be processed
		// again.
		nls.onNotificationRemoved(posted(ctx, "Team meeting at 10"));
		assertEquals(0, CallersTest.count("select _id from notification_log where package=?", CHAT));

		// a styled ticker text is taken like a plain one
		StatusBarNotification styled = posted(ctx, "Team meeting at 11");
		styled.getNotification().tickerText = new SpannableString("Team meeting at 11");
		nls.onNotificationPosted(styled);
		assertTrue(MyApp.NLS_POCESSING);
	}
}
