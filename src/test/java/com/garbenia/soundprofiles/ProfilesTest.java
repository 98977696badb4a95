/*
 * Robolectric tests that drive the profile screens the way a user would: the list in
 * SelectProfile, ShowProfile's activate and delete buttons, NewProfile's blank and duplicate
 * paths, and EditProfile with its IconEditor. Each test takes the intent a screen started through
 * next and hands it to launch, so screens are chained as in the running app. Results are checked
 * both in the views and in the stored rows, read through SQL or raw queries. A fresh SelectProfile
 * is set up before every test. The assertions rely on the two default profiles: Standard with id
 * 1, which is active, and Off with id 2.
 */
package com.garbenia.soundprofiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.garbenia.soundprofiles.common.Caller;
import com.garbenia.soundprofiles.common.Datenbank;
import com.garbenia.soundprofiles.common.Helper;
import com.garbenia.soundprofiles.common.MyApp;
import com.garbenia.soundprofiles.common.Profile;
import com.garbenia.soundprofiles.common.SQL;
import com.garbenia.soundprofiles.gui.EditProfile;
import com.garbenia.soundprofiles.gui.IconEditor;
import com.garbenia.soundprofiles.gui.NewProfile;
import com.garbenia.soundprofiles.gui.SelectProfile;
import com.garbenia.soundprofiles.gui.ShowProfile;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

	/**
	 * Rebuilt inside a test after rows change, so that the list is filled from the current
	 * database state.
	 */
	private SelectProfile main;

	@Before
	public void start() {
		// setup runs the whole create-to-resume sequence, so the list is already filled before any
		// test looks at it.
		main = Robolectric.buildActivity(SelectProfile.class).setup().get();
	}

	/**
	 * Pops the most recent startActivity intent from a's shadow queue, so each call returns the
	 * next one, or null if no activity was started.
	 */
	private Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Builds an activity of cls and runs it through the full lifecycle, with i as its starting
	 * intent.
	 */
	private static <T extends Activity> T launch(Class<T> cls, Intent i) {
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/**
	 * The id goes in as a long extra named id, the same form SelectProfile is shown to send.
	 */
	private static ShowProfile show(long id) {
		return launch(ShowProfile.class, new Intent().putExtra("id", id));
	}

	@Test
	public void dragStoresOrderInPlh5AndListKeepsIt() throws Exception {
		// The copy of Standard is renamed Work, so the list reads Off, Standard, Work before the
		// drag.
		long id = Helper.copyProfile(1, false, false);
		Profile p = SQL.readProfile(id);
		p.name = "Work";
		SQL.writeProfile(p, id);
		// A new screen is built so that its list includes the renamed copy.
		main = Robolectric.buildActivity(SelectProfile.class).setup().get();
		DragSortListView lv = main.findViewById(R.id.sel_profilLv);
		assertEquals("Off", name(lv, 0));
		// The drop listener is a private field of DragSortListView, so it is read by reflection
		// and called directly. drop(2, 0) moves Work from position 2 to the top, as a finished
		// drag would.
		Field f = DragSortListView.class.getDeclaredField("mDropListener");
		f.setAccessible(true);
		((DragSortListView.DropListener) f.get(lv)).drop(2, 0);

		// Rebuilding the screen shows that the new order was stored and not only kept in the
		// adapter. The moved profile's plh5 now holds '0', its new index.
		main = Robolectric.buildActivity(SelectProfile.class).setup().get();
		lv = main.findViewById(R.id.sel_profilLv);
		assertEquals("Work", name(lv, 0));
		assertEquals("Off", name(lv, 1));
		assertEquals("Standard", name(lv, 2));
		assertEquals(1, CallersTest.count("select _id from profiles where _id=" + id + " and plh5='0'"));
	}

	@SuppressWarnings("unchecked")
	private static String name(ListView lv, int pos) {
		return (String) ((Map<String, ?>) lv.getAdapter().getItem(pos)).get("text");
	}

	@Test
	public void tapOpensShowProfileAndActivateAppliesItAndHandlesSchedules() {
		// Position 1 is Standard, so the started intent must carry id 1.
		ListView lv = main.findViewById(R.id.sel_profilLv);
		shadowOf(lv).performItemClick(1);
		Intent i = next(main);
		assertEquals(ShowProfile.class.getName(), i.getComponent().getClassName());
		assertEquals(1L, i.getLongExtra("id", 0));

		// Standard gets four different stream volumes, 3 to 6, so each stream can be checked
		// separately after activation.
		Profile std = SQL.readProfile(1);
		std.ringVol = 3; std.notifyVol = 4; std.alarmVol = 5; std.mediaVol = 6;
		SQL.writeProfile(std, 1);
		AudioManager am = (AudioManager) MyApp.getAppCtx().getSystemService(android.content.Context.AUDIO_SERVICE);
		// Schedules are switched on first, so the test can see how activating each profile changes
		// that flag.
		Helper.setSchedStatus(true);
		assertTrue(Helper.isSchedActivated());

		// Activating Off (id 2) closes the screen, sets the ringer to silent and switches
		// schedules off.
		ShowProfile off = show(2);
		assertTrue(off.findViewById(R.id.selActivateBtn).isEnabled());
		off.findViewById(R.id.selActivateBtn).performClick();
		assertTrue(off.isFinishing());
		assertEquals(2, SQL.getActiveProfile());
		assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
		assertFalse(Helper.isSchedActivated());

		// Activating Standard again clears Off's active flag, restores normal ringing with the
		// stored volumes and turns schedules back on. After that its own activate button is
		// disabled.
		ShowProfile s = show(1);
		s.findViewById(R.id.selActivateBtn).performClick();
		assertEquals(1, SQL.getActiveProfile());
		assertEquals(0, SQL.readProfile(2).active);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(4, am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(Helper.isSchedActivated());
		assertFalse(show(1).findViewById(R.id.selActivateBtn).isEnabled());
	}

	@Test
	public void notificationLineShowsOnceARuleIsAdded() {
		// The controller is kept so the same activity can be paused and resumed later.
		ActivityController<ShowProfile> ctl = Robolectric.buildActivity(ShowProfile.class, new Intent().putExtra("id", 1L)).setup();
		android.view.View line = ctl.get().findViewById(R.id.selCpNotificationListTv);
		// No notification rule exists yet, so the line is hidden.
		assertEquals(android.view.View.GONE, line.getVisibility());
		ContentValues v = new ContentValues();
		v.put("profile", 1); v.put("package", "com.google.android.gm"); v.put("active", 1);
		// The rule for profile 1 is written straight into the notifications table, with no screen
		// involved.
		new Datenbank(MyApp.getApp()).getWritableDatabase().insert("notifications", null, v);
		// The line is checked only after a pause and resume, which lets the screen pick up the new
		// row. It then shows a readable app name, not the raw package id.
		ctl.pause().resume();
		assertEquals(android.view.View.VISIBLE, line.getVisibility());
		assertTrue(((android.widget.TextView) line).getText().toString().contains("Gmail"));
	}

	@Test
	public void deleteAsksAndRemovesInactiveProfile() {
		// A copy is used because the active profile's delete button is disabled, as the next check
		// shows.
		long id = Helper.copyProfile(1, false, false);
		ShowProfile s = show(id);
		assertTrue(s.findViewById(R.id.selDelBtn).isEnabled());
		assertFalse(show(1).findViewById(R.id.selDelBtn).isEnabled());
		s.findViewById(R.id.selDelBtn).performClick();
		// Deletion happens only after the confirmation is accepted.
		BackupHelpPluginsTest.confirm();
		assertTrue(s.isFinishing());
		// Reading an id that no longer exists gives a Profile whose id is 0.
		assertEquals(0, SQL.readProfile(id).id);
	}

	@Test
	public void newBlankProfileIsEditedAndSaved() {
		// Continuing with NewProfile's default choice starts EditProfile with id 0, and saving
		// there stores a new profile.
		main.findViewById(R.id.selAddBtn).performClick();
		NewProfile np = launch(NewProfile.class, next(main));
		np.findViewById(R.id.newProfContinueBtn).performClick();
		Intent i = next(np);
		assertEquals(0L, i.getLongExtra("id", -1));
		EditProfile ep = launch(EditProfile.class, i);
		((EditText) ep.findViewById(R.id.edNameEdt)).setText("Meeting");
		ep.findViewById(R.id.edtSaveBtn).performClick();
		assertTrue(ep.isFinishing());
		// An anonymous ProfileList subclass calls fill() in its initializer. Three ids means the
		// two defaults plus Meeting.
		assertEquals(3, new com.garbenia.soundprofiles.common.ProfileList() {{ fill(); }}.ids.length);
	}

	@Test
	public void duplicateCopiesCallerAndNotificationRules() {
		// Profile 1 gets a caller rule, a plh1 value and a notification rule, so each table has
		// something for the duplicate to copy. The caller's ringToneFile is stored in the caller
		// table's plh1.
		Caller c = new Caller();
		c.key = "lookup-1"; c.name = "Anna"; c.profile = 1; c.ringToneFile = "/sdcard/anna.ogg";
		SQL.writeCaller(c, 0);
		SQLiteDatabase db = new Datenbank(MyApp.getApp()).getWritableDatabase();
		db.execSQL("update profiles set plh1='/sdcard/ring.ogg' where _id=1");
		ContentValues v = new ContentValues();
		v.put("profile", 1); v.put("package", "com.example.chat"); v.put("active", 1);
		db.insert("notifications", null, v);

		NewProfile np = launch(NewProfile.class, new Intent());
		// Choosing duplicate shows the source selector, which starts on Standard. Both copy boxes
		// are ticked so caller and notification rules come along.
		np.<android.widget.RadioButton>findViewById(R.id.newProfDuplRb).setChecked(true);
		assertEquals(android.view.View.VISIBLE, np.findViewById(R.id.newProfSelectLl).getVisibility());
		Spinner sp = np.findViewById(R.id.newProfSp);
		assertEquals("Standard", sp.getSelectedItem());
		np.<android.widget.CheckBox>findViewById(R.id.newProfCopyContactsCb).setChecked(true);
		np.<android.widget.CheckBox>findViewById(R.id.newProfCopyNotificationsCb).setChecked(true);
		np.findViewById(R.id.newProfContinueBtn).performClick();
		// The new profile's id is read from the intent that NewProfile started.
		long id = next(np).getLongExtra("id", 0);

		// Each query matches only if the copy kept, under the new id, the plh1 value, the caller
		// fields and the notification package.
		assertEquals(1, CallersTest.count("select _id from profiles where _id=" + id + " and plh1='/sdcard/ring.ogg'"));
		assertEquals(1, CallersTest.count("select _id from caller where profile=" + id + " and key='lookup-1' and name='Anna' and plh1='/sdcard/anna.ogg'"));
		assertEquals(1, CallersTest.count("select _id from notifications where profile=" + id + " and package='com.example.chat'"));
	}

	@Test
	public void editRefusesEmptyNameAndStoresValuesIconAndFollowingVolumes() {
		long id = Helper.copyProfile(1, false, false);
		ActivityController<EditProfile> ctl = Robolectric.buildActivity(EditProfile.class, new Intent().putExtra("id", id)).setup();
		EditProfile ep = ctl.get();

		// The copy starts without a usable name, so the first save is refused with a toast and the
		// screen stays open.
		ep.findViewById(R.id.edtSaveBtn).performClick();
		assertEquals(ep.getString(R.string.ed_err_noname), ShadowToast.getTextOfLatestToast());
		assertFalse(ep.isFinishing());

		// "use current volume": the SMS and notification bars follow the ring bar
		ep.<Spinner>findViewById(R.id.edpModeSp).setSelection(2);
		// Idling the main looper lets the posted item-selected callback of the spinner run.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		SeekBar ring = ep.findViewById(R.id.ringVolSb);
		// The listener is called directly with fromUser true, which mimics dragging the ring bar
		// to 2. At the end smsVol, smsVolIncrease and notifyVol are also 2.
		shadowOf(ring).getOnSeekBarChangeListener().onProgressChanged(ring, 2, true);

		// the icon editor returns "kind_colour"
		ep.findViewById(R.id.edpIconLl).performClick();
		// IconEditor is started with a plain startActivity. Its result is handed back by hand with
		// receiveResult.
		Intent toEditor = next(ep);
		assertEquals(IconEditor.class.getName(), toEditor.getComponent().getClassName());
		IconEditor ie = launch(IconEditor.class, toEditor);
		// Icon position 3 and colour position 2 produce loud_rot.
		ie.<Spinner>findViewById(R.id.iconEdtIconSp).setSelection(3);
		ie.<Spinner>findViewById(R.id.iconEdtColorSp).setSelection(2);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ie.findViewById(R.id.iconEdtSaveBtn).performClick();
		assertEquals("loud_rot", shadowOf(ie).getResultIntent().getStringExtra("iconStr"));
		shadowOf(ep).receiveResult(toEditor, Activity.RESULT_OK, shadowOf(ie).getResultIntent());

		// a notification sound that cannot be opened is named "Unknown"
		ep.findViewById(R.id.notifyPickerLl).performClick();
		// The tone picker is started for a result, so its request comes from the for-result queue,
		// and the reply is returned under that request's intent.
		org.robolectric.shadows.ShadowActivity.IntentForResult toPicker = shadowOf(ep).getNextStartedActivityForResult();
		shadowOf(ep).receiveResult(toPicker.intent, Activity.RESULT_OK,
				new Intent().putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, android.net.Uri.parse("content://media/internal/audio/media/99")));
		assertEquals("Unknown", ep.<android.widget.TextView>findViewById(R.id.notifytonePickerTv).getText().toString());

		((EditText) ep.findViewById(R.id.edNameEdt)).setText("Loud");
		ep.findViewById(R.id.edtSaveBtn).performClick();
		assertTrue(ep.isFinishing());
		// The profile is read back from the database so every field is shown to have reached
		// storage. Mode position 2 is stored as mode_useCurrentVol.
		Profile p = SQL.readProfile(id);
		assertEquals("Loud", p.name);
		assertEquals("mode_useCurrentVol", p.mode);
		assertEquals("loud_rot", p.icon);
		assertEquals(2, p.ringVol);
		assertEquals(2, p.smsVol);
		assertEquals(2, p.smsVolIncrease);
		assertEquals(2, p.notifyVol);
	}
}
