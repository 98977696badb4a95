/*
 * Robolectric tests for per-profile caller rules and global caller ringtones. They cover editing
 * through SelectCaller, EditCaller and the contact and group pickers. They also cover applying the
 * rules when a call rings, when the screen goes off or the volume key is pressed, and when an SMS
 * arrives. A stub contacts provider supplies one contact in one group before each test. Outcomes
 * are read from the database with count, from the alarm stream volume, the shared MyApp.mp player
 * and the vibrator shadow.
 */
package com.garbenia.soundprofiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.garbenia.soundprofiles.common.Caller;
import com.garbenia.soundprofiles.common.Datenbank;
import com.garbenia.soundprofiles.common.MyApp;
import com.garbenia.soundprofiles.common.PowerButtonService;
import com.garbenia.soundprofiles.common.Profile;
import com.garbenia.soundprofiles.common.SQL;
import com.garbenia.soundprofiles.gui.EditCaller;
import com.garbenia.soundprofiles.gui.EditGlobalCallerRingtones;
import com.garbenia.soundprofiles.gui.EditProfile;
import com.garbenia.soundprofiles.gui.GlobalCallerRingtones;
import com.garbenia.soundprofiles.gui.GroupPicker;
import com.garbenia.soundprofiles.gui.Prefs;
import com.garbenia.soundprofiles.gui.SelectCaller;
import com.garbenia.soundprofiles.gui.SelectProfile;
import com.garbenia.soundprofiles.stubs.ContactsProviderStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CallersTest {

	static final String ANNA = "+491701234567";
	/**
	 * The two tone URIs differ only in their media id, so the player's data source shows whether
	 * the rule's or the profile's tone is playing.
	 */
	static final String ANNA_TONE = "content://media/internal/audio/media/7";
	static final String PROFILE_TONE = "content://media/internal/audio/media/3";
	private Context ctx;
	private AudioManager am;

	/** The phone's contacts: Anna, in the group Family. */
	static void addContacts() {
		// The stub provider is registered under the contacts authority, so the app's contact and
		// group queries read these rows.
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		ContentResolver cr = MyApp.getAppCtx().getContentResolver();
		ContentValues v = new ContentValues();
		// The lookup value is what caller rules store as their key, and name_raw_contact_id 10
		// ties the contact to the raw contact below.
		v.put("display_name", "Anna"); v.put("lookup", "anna-key"); v.put("name_raw_contact_id", "10"); v.put("number", ANNA);
		cr.insert(ContactsContract.Contacts.CONTENT_URI, v);
		v = new ContentValues();
		// Raw contact 10 belongs to contact 1 and carries the account name that the group label
		// later shows in parentheses.
		v.put("_id", 10); v.put("contact_id", 1); v.put("account_name", "anna@mail.example");
		cr.insert(ContactsContract.RawContacts.CONTENT_URI, v);
		v = new ContentValues();
		// Group id 5 yields the rule key _GROUP_ID_5, and its title yields the label Group:
		// Family.
		v.put("_id", 5); v.put("title", "Family"); v.put("account_name", "anna@mail.example");
		cr.insert(ContactsContract.Groups.CONTENT_URI, v);
		v = new ContentValues();
		// A group-membership data row whose data1 holds the group id 5 puts contact 1 into Family.
		v.put("contact_id", 1); v.put("mimetype", ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE); v.put("data1", "5");
		cr.insert(ContactsContract.Data.CONTENT_URI, v);
	}

	@Before
	public void start() {
		Robolectric.buildActivity(SelectProfile.class).setup();
		ctx = MyApp.getAppCtx();
		am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		addContacts();
		// Every media source reports a length of 10000 ms, so the shadow MediaPlayer can prepare
		// and play tone URIs that have no real files.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Chooses the context menu entry, then picks the given row in the picker it opens. */
	private static void pick(Activity editor, int menuItem, Class<? extends Activity> picker, int row) {
		// The menuItem value becomes the item id; in these tests 0 opens the contact picker and 1
		// opens the group picker.
		editor.onContextItemSelected(new RoboMenuItem(menuItem));
		ShadowActivity.IntentForResult toPicker = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(picker.getName(), toPicker.intent.getComponent().getClassName());
		Activity p = Robolectric.buildActivity(picker, toPicker.intent).setup().get();
		ListView lv = p.findViewById(picker == GroupPicker.class ? R.id.groupPickerLv : R.id.contactPickerLv);
		shadowOf(lv).performItemClick(row);
		// The picker's result is handed back as the system would, so the editor fills in the
		// picked contact or group.
		shadowOf(editor).receiveResult(toPicker.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
	}

	static int count(String sql, String... args) {
		// Each call opens its own helper, counts the matching rows and closes the cursor.
		Cursor c = new Datenbank(MyApp.getApp()).getReadableDatabase().rawQuery(sql, args);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void callerRulesForContactGroupAndUnknownAreAddedEditedAndDeleted() {
		EditProfile ep = Robolectric.buildActivity(EditProfile.class, new Intent().putExtra("id", 1L)).setup().get();
		ep.findViewById(R.id.edtContactBtn).performClick();
		SelectCaller sc = Robolectric.buildActivity(SelectCaller.class, shadowOf(ep).getNextStartedActivity()).setup().get();

		// a contact
		sc.findViewById(R.id.selCallerAddBtn).performClick();
		EditCaller ec = Robolectric.buildActivity(EditCaller.class, shadowOf(sc).getNextStartedActivity()).setup().get();
		pick(ec, 0, com.garbenia.soundprofiles.gui.ContactPicker.class, 0);
		SeekBar sb = ec.findViewById(R.id.callerRingVolSb);
		// Moving the ring volume bar to 6 is what the saved ring_vol=6 must reflect.
		shadowOf(sb).getOnSeekBarChangeListener().onProgressChanged(sb, 6, true);
		ec.findViewById(R.id.callerEdtSaveBtn).performClick();
		assertTrue(ec.isFinishing());
		assertEquals(1, count("select _id from caller where profile=1 and key='anna-key' and ring_vol=6"));

		// the same contact again is refused by the picker
		sc.findViewById(R.id.selCallerAddBtn).performClick();
		ec = Robolectric.buildActivity(EditCaller.class, shadowOf(sc).getNextStartedActivity()).setup().get();
		pick(ec, 0, com.garbenia.soundprofiles.gui.ContactPicker.class, 0);
		ec.findViewById(R.id.callerEdtSaveBtn).performClick();
		// Save refuses a key the profile already has, so the editor stays open.
		assertFalse(ec.isFinishing());

		// a group, and unknown numbers; the group picker lists each entry once after coming back
		for (int row : new int[] { 2, 1 }) {
			sc.findViewById(R.id.selCallerAddBtn).performClick();
			ActivityController<EditCaller> c = Robolectric.buildActivity(EditCaller.class, shadowOf(sc).getNextStartedActivity()).setup();
			pick(c.get(), 1, GroupPicker.class, row);
			c.get().findViewById(R.id.callerEdtSaveBtn).performClick();
		}
		ActivityController<GroupPicker> gp = Robolectric.buildActivity(GroupPicker.class).setup();
		// Pausing and resuming reloads the list; the count of 3 would fail if the reload added its
		// entries a second time.
		gp.pause().resume();
		assertEquals(3, gp.get().<ListView>findViewById(R.id.groupPickerLv).getAdapter().getCount());
		assertEquals(1, count("select _id from caller where profile=1 and key='_GROUP_ID_5' and name='Group: Family (anna@mail.example)'"));
		assertEquals(1, count("select _id from caller where profile=1 and key='_GROUP_ID_UNKNOWN'"));

		// the list: unknown numbers, the contact, then the group; edit the contact, delete the group
		sc = Robolectric.buildActivity(SelectCaller.class, new Intent().putExtra("profile", 1L).putExtra("mode", "mode_normal").putExtra("riseRtMode", "")).setup().get();
		ListView lv = sc.findViewById(R.id.selCallerLv);
		assertEquals(3, lv.getAdapter().getCount());
		shadowOf(lv).performItemClick(1);
		ec = Robolectric.buildActivity(EditCaller.class, shadowOf(sc).getNextStartedActivity()).setup().get();
		assertEquals("Anna", ec.<android.widget.TextView>findViewById(R.id.contactPickerTv).getText().toString());
		ec.<android.widget.CheckBox>findViewById(R.id.callerRingVibrCb).setChecked(true);
		ec.findViewById(R.id.callerEdtSaveBtn).performClick();
		assertEquals(1, count("select _id from caller where profile=1 and key='anna-key' and ring_vibr=1"));
		// A new SelectCaller reads the rules back after the save, so its row 1 summary shows the
		// stored values.
		ListView fresh = Robolectric.buildActivity(SelectCaller.class, sc.getIntent()).setup().get().findViewById(R.id.selCallerLv);
		View row = fresh.getAdapter().getView(1, null, fresh);
		assertEquals("Calls: volume 6; rising on; vibration on\n", ((android.widget.TextView) row.findViewById(R.id.callerPrefsTv)).getText().toString());

		shadowOf(lv).performItemClick(2);
		ec = Robolectric.buildActivity(EditCaller.class, shadowOf(sc).getNextStartedActivity()).setup().get();
		// The delete button is visible when an existing rule is opened, and deleting asks for
		// confirmation first.
		assertEquals(View.VISIBLE, ec.findViewById(R.id.callerEdtDelBtn).getVisibility());
		ec.findViewById(R.id.callerEdtDelBtn).performClick();
		BackupHelpPluginsTest.confirm();
		assertEquals(0, count("select _id from caller where key='_GROUP_ID_5'"));

		// a rule whose contact was deleted is marked once, however often the list comes back
		Caller gone = new Caller();
		gone.key = "gone-key"; gone.name = "Bob"; gone.profile = 1;
		// Writing with id 0 adds a new row whose key matches no contact in the stub provider.
		SQL.writeCaller(gone, 0);
		// Pause and resume make the list load twice, yet the name must be wrapped in parentheses
		// and given the sel_caller_noLink suffix only once.
		Robolectric.buildActivity(SelectCaller.class, sc.getIntent()).setup().pause().resume();
		assertEquals(1, count("select _id from caller where key='gone-key' and name=?", "(Bob) - " + ctx.getString(R.string.sel_caller_noLink)));
	}

	/**
	 * Profile 1 is active with alarm volume 2 while profile 2, with 5, is edited. Releasing the
	 * ring bar at 6 previews on the alarm stream. After the editor is destroyed and 6 seconds
	 * pass, the stream must return to 2, the active profile's value, not the edited one's.
	 */
	@Test
	public void leavingTheCallerEditorDuringAPreviewKeepsTheActiveProfilesAlarmVolume() {
		Profile active = SQL.readProfile(1);
		active.alarmVol = 2;
		SQL.writeProfile(active, 1);
		Profile edited = SQL.readProfile(2);
		edited.alarmVol = 5;
		SQL.writeProfile(edited, 2);
		ActivityController<EditCaller> c = Robolectric.buildActivity(EditCaller.class,
				new Intent().putExtra("profile", 2L).putExtra("mode", "mode_normal").putExtra("riseRtMode", "").putExtra("ringtone", PROFILE_TONE)).setup();
		SeekBar sb = c.get().findViewById(R.id.callerRingVolSb);
		shadowOf(sb).getOnSeekBarChangeListener().onProgressChanged(sb, 6, true);
		shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_ALARM));
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_ALARM));
	}

	/**
	 * Global caller ringtones are caller rows with profile -1. Picking a tone stores its URI, and
	 * unchecking the ringtone box later stores _default_.
	 */
	@Test
	public void globalCallerRingtoneIsAddedAndEdited() {
		Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
		prefs.findViewById(R.id.prefsGcrBtn).performClick();
		GlobalCallerRingtones g = Robolectric.buildActivity(GlobalCallerRingtones.class, shadowOf(prefs).getNextStartedActivity()).setup().get();
		g.findViewById(R.id.gcrAddBtn).performClick();
		EditGlobalCallerRingtones e = Robolectric.buildActivity(EditGlobalCallerRingtones.class, shadowOf(g).getNextStartedActivity()).setup().get();
		pick(e, 0, com.garbenia.soundprofiles.gui.ContactPicker.class, 0);
		e.<android.widget.CheckBox>findViewById(R.id.gcrRingtoneCb).setChecked(true);
		e.findViewById(R.id.gcrRingtonePickerTv).performClick();
		ShadowActivity.IntentForResult toTone = shadowOf(e).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, toTone.intent.getAction());
		// The picked URI comes back under EXTRA_RINGTONE_PICKED_URI, as the system picker returns
		// it.
		shadowOf(e).receiveResult(toTone.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(ANNA_TONE)));
		e.findViewById(R.id.gcrSaveBtn).performClick();
		assertTrue(e.isFinishing());
		assertEquals(1, count("select _id from caller where profile=-1 and key='anna-key' and ring_tone_uri='" + ANNA_TONE + "'"));

		ActivityController<GlobalCallerRingtones> gc = Robolectric.buildActivity(GlobalCallerRingtones.class).setup();
		ListView lv = gc.get().findViewById(R.id.gcrLv);
		assertEquals(1, lv.getAdapter().getCount());
		shadowOf(lv).performItemClick(0);
		e = Robolectric.buildActivity(EditGlobalCallerRingtones.class, shadowOf(gc.get()).getNextStartedActivity()).setup().get();
		e.<android.widget.CheckBox>findViewById(R.id.gcrRingtoneCb).setChecked(false);
		e.findViewById(R.id.gcrSaveBtn).performClick();
		assertEquals(1, count("select _id from caller where profile=-1 and key='anna-key' and ring_tone_uri='_default_'"));
	}

	/** Rings as Android 9 and later do: the number comes in a second broadcast, sent only to apps that request READ_CALL_LOG. */
	private void ring(String number) throws Exception {
		// The requested permissions are read from the app's own package info to decide whether the
		// second broadcast, the one carrying the number, is sent.
		String[] requested = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		Intent i = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		ctx.sendBroadcast(i);
		idle();
		if (Arrays.asList(requested).contains(Manifest.permission.READ_CALL_LOG))
			ctx.sendBroadcast(new Intent(i).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		// Waiting 1600 ms lets the delayed ringing work run, so tone, volume and vibration can be
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
	}

	private void idleState() {
		ctx.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		// Waiting 3100 ms lets the restore after the call ends run before the next ring.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
	}

	private void setUpProfileAndAnnasRule() {
		// Profile 1 rings at volume 3 with the profile tone and no vibration, and keeps alarm
		// volume 2. The contact's rule rings at 6 with its own tone and vibration, and sets SMS
		// volume 4 with the same tone and vibration.
		Profile p = SQL.readProfile(1);
		p.ringVol = 3; p.ringVolIncrease = 3; p.ringtoneUri = PROFILE_TONE; p.ringVibr = 0; p.alarmVol = 2;
		SQL.writeProfile(p, 1);
		Caller c = new Caller();
		c.key = "anna-key"; c.name = "Anna"; c.profile = 1; c.ringVol = 6; c.ringVolIncrease = 6; c.ringVibr = 1;
		c.customRingtone = ANNA_TONE; c.smsVol = 4; c.smsVolIncrease = 4; c.customSmsSound = ANNA_TONE; c.smsVibr = 1;
		SQL.writeCaller(c, 0);
	}

	private Vibrator vibrator() {
		return (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Test
	public void ringingAppliesCallerRuleOrProfileAndIdleRestores() throws Exception {
		setUpProfileAndAnnasRule();
		ring(ANNA);
		// The rule wins: its tone plays, the alarm stream is at its volume 6 and the phone
		// vibrates.
		assertEquals(DataSource.toDataSource(ctx, Uri.parse(ANNA_TONE)), shadowOf(MyApp.mp).getDataSource());
		assertTrue(MyApp.mp.isPlaying());
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_ALARM));
		assertTrue(shadowOf(vibrator()).isVibrating());

		// The idle state drops the shared player, ends vibration and puts the alarm stream back to
		// the profile's 2.
		idleState();
		assertNull(MyApp.mp);
		assertFalse(shadowOf(vibrator()).isVibrating());
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_ALARM));

		// A number not found among the contacts falls back to the profile: its tone, volume 3 and,
		// with ringVibr 0, no vibration.
		ring("+4930555555");
		assertEquals(DataSource.toDataSource(ctx, Uri.parse(PROFILE_TONE)), shadowOf(MyApp.mp).getDataSource());
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_ALARM));
		assertFalse(shadowOf(vibrator()).isVibrating());
		idleState();

		// Anna's rule keeps the default tone while her global ringtone is silent
		Caller global = new Caller();
		// A global row with no ringtone and the rule's tone set to _default_ make the profile tone
		// play, while the rule's volume 6 still applies.
		global.key = "anna-key"; global.profile = -1; global.customRingtone = null;
		SQL.writeCaller(global, 0);
		new Datenbank(MyApp.getApp()).getWritableDatabase().execSQL("update caller set ring_tone_uri='_default_' where profile=1");
		ring(ANNA);
		assertEquals(DataSource.toDataSource(ctx, Uri.parse(PROFILE_TONE)), shadowOf(MyApp.mp).getDataSource());
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_ALARM));
		idleState();
	}

	@Test
	public void screenOffAndVolumeKeyStopRinging() throws Exception {
		setUpProfileAndAnnasRule();
		ring(ANNA);
		assertTrue(MyApp.mp.isPlaying());
		// Ringing starts PowerButtonService, but Robolectric only records the start, so the
		// service is created by hand before the screen-off broadcast.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PowerButtonService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(PowerButtonService.class, service).create();
		ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertNull(MyApp.mp);
		assertFalse(shadowOf(vibrator()).isVibrating());
		idleState();

		ring(ANNA);
		assertTrue(MyApp.LISTEN_TO_VOLUME_DOWN_KEY);
		// A VOLUME_CHANGED_ACTION for the ring stream, sent while LISTEN_TO_VOLUME_DOWN_KEY is
		// set, silences the call and leaves the alarm stream at 0.
		ctx.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
				.putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_RING)
				.putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0)
				.putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0));
		idle();
		assertNull(MyApp.mp);
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_ALARM));
		idleState();
	}

	/** An SMS-DELIVER PDU from ANNA with the text "Hi". */
	static byte[] pdu() {
		String hex = "00" + "04" + "0C91" + "947110325476" + "00" + "00" + "62211251000000" + "02" + "C834";
		// Each pair of hex digits becomes one byte, so the string must have even length and gives
		// half as many bytes as it has characters.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	@Test
	public void incomingSmsPlaysCallersSoundAtItsVolumeAndSchedulesReset() {
		setUpProfileAndAnnasRule();
		// The SMS_RECEIVED broadcast with one 3gpp PDU reaches SmsReceiver, which mutes the
		// notification stream and raises smsIsProcessing. The alarm stream at 4 and the vibration
		// follow the rule's smsVol and smsVibr.
		ctx.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu() }).putExtra("format", "3gpp"));
		idle();
		assertTrue(MyApp.smsIsProcessing);
		assertTrue(am.isStreamMute(AudioManager.STREAM_NOTIFICATION));
		assertEquals(4, am.getStreamVolume(AudioManager.STREAM_ALARM));
		assertTrue(shadowOf(vibrator()).isVibrating());
		AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// The reset is the next scheduled alarm, whose intent carries alarmID -555; delivering it
		// to AlarmReceiver by hand clears smsIsProcessing.
		Intent reset = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(-555L, reset.getLongExtra("alarmID", 0));
		new com.garbenia.soundprofiles.common.AlarmReceiver().onReceive(ctx, reset);
		assertFalse(MyApp.smsIsProcessing);
	}
}
