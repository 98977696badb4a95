/*
 * Robolectric tests that drive the app's activities and receivers end to end. They cover database
 * backup and restore in the smartsoundprofiles folder on external storage, upgrading an old
 * backup, importing a demo backup on first start, the help pages, and the plugin setting,
 * condition and event flows. Most tests first build SelectProfile so the app and its database
 * exist. They then click views and read back dialogs, toasts, result intents or rows through SQL.
 * The looper is idled after each step because dialogs and broadcasts are handled there, and
 * confirm is shared with the other test classes.
 */
package com.garbenia.soundprofiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.garbenia.soundprofiles.common.Datenbank;
import com.garbenia.soundprofiles.common.Helper;
import com.garbenia.soundprofiles.common.MyApp;
import com.garbenia.soundprofiles.common.PluginBundle;
import com.garbenia.soundprofiles.common.Profile;
import com.garbenia.soundprofiles.common.SQL;
import com.garbenia.soundprofiles.common.TaskerPlugin;
import com.garbenia.soundprofiles.gui.Backup;
import com.garbenia.soundprofiles.gui.ContextHelp;
import com.garbenia.soundprofiles.gui.EventPluginEditActivity;
import com.garbenia.soundprofiles.gui.Help;
import com.garbenia.soundprofiles.gui.PluginConditionEdit;
import com.garbenia.soundprofiles.gui.PluginEdit;
import com.garbenia.soundprofiles.gui.SelectProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BackupHelpPluginsTest {

	/**
	 * Building the main activity through setup creates the app's database with its starting
	 * profiles, which the tests then read and change.
	 */
	private static SelectProfile start() {
		return Robolectric.buildActivity(SelectProfile.class).setup().get();
	}

	/**
	 * Runs everything queued on the main looper, so posted dialog updates and sent broadcasts are
	 * handled before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Presses the positive button of the latest dialog, which the restore, delete and copy flows
	 * show before acting, and then lets the follow-up work run.
	 */
	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Returns the text of the most recent dialog, which is how the backup screen reports both
	 * success and errors.
	 */
	private static String dialogMessage() {
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
	}

	/**
	 * Changes a profile's name directly in the database so that a later restore can be seen
	 * undoing it.
	 */
	private static void rename(long id, String name) {
		Profile p = SQL.readProfile(id);
		p.name = name;
		SQL.writeProfile(p, id);
	}

	/**
	 * The backup button writes backup.db under external storage; after profile 1 is renamed,
	 * restoring that file must bring back its saved name Standard.
	 */
	@Test
	public void backupThenRestoreBringsTheProfileBack() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SelectProfile main = start();
		main.findViewById(R.id.selBackupBtn).performClick();
		Backup b = Robolectric.buildActivity(Backup.class, shadowOf(main).getNextStartedActivity()).setup().get();
		b.findViewById(R.id.dbBackupBtn).performClick();
		assertEquals(b.getString(R.string.backup_finishedText), dialogMessage());
		// A non-empty file shows the database was copied, not just created.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "smartsoundprofiles/backup.db").length() > 0);

		rename(1, "Changed");
		b.findViewById(R.id.dbRestoreBtn).performClick();
		// Restore asks first, and nothing is replaced until the dialog is confirmed.
		confirm();
		assertEquals(b.getString(R.string.backup_restoreFinishedText), dialogMessage());
		assertEquals("Standard", SQL.readProfile(1).name);
	}

	@Test
	public void restoredBackupFromVersion9IsUpgraded() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "smartsoundprofiles");
		dir.mkdirs();
		// profiles and caller as version 9 had them, with no sms columns in profiles
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(dir, "backup.db"), null);
		// Only profiles and caller are written in their old form; the schedule tables use the
		// current statements from SQL.
		old.execSQL("CREATE TABLE profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, active INTEGER, editable INTEGER, deletable INTEGER,"
				+ " name TEXT, ring_vol INTEGER, ring_vol_increase INTEGER, ring_tone_name TEXT, ring_tone_uri TEXT, ring_vibr INTEGER,"
				+ " notify_vol INTEGER, notify_tone_name TEXT, notify_tone_uri TEXT, alarm_vol INTEGER, alarm_tone_name TEXT,"
				+ " alarm_tone_uri TEXT, media_vol INTEGER, system_vol INTEGER, plh0 TEXT, plh1 TEXT, plh2 TEXT)");
		old.execSQL("CREATE TABLE caller (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, name TEXT, profile INTEGER, ring_vol INTEGER,"
				+ " ring_vol_increase INTEGER, ring_tone_name TEXT, ring_vibr INTEGER, sms_vol INTEGER, sms_vol_increase INTEGER, plh0 TEXT)");
		for (String table : new String[] { SQL.CREATE_SCHEDULES_TABLE, SQL.CREATE_WEEKSCHED_TABLE, SQL.CREATE_WIFISCHED_TABLE,
				SQL.CREATE_SCHED_MS_TABLE, SQL.CREATE_SCHED_HISTORY_TABLE })
			old.execSQL(table);
		old.execSQL("insert into profiles (active,editable,deletable,name,ring_vol,ring_vol_increase,ring_vibr,notify_vol,alarm_vol,media_vol,system_vol,plh0,plh1,plh2)"
				+ " values (1,1,1,'Office',4,4,1,3,2,5,1,'',0,'wi_std_weiss')");
		// setVersion stores the user version that SQLiteOpenHelper compares when the file is next
		// opened, so the restored file must go through the upgrade before profile 1 can be read.
		old.setVersion(9);
		old.close();

		Backup b = Robolectric.buildActivity(Backup.class).setup().get();
		b.findViewById(R.id.dbRestoreBtn).performClick();
		confirm();
		assertEquals(b.getString(R.string.backup_restoreFinishedText), dialogMessage());
		Profile p = SQL.readProfile(1);
		assertEquals("Office", p.name);
		// The expected 3 matches the row's notify_vol, and no other inserted volume column holds
		// 3.
		assertEquals(3, p.smsVol);
		assertEquals(3, p.smsVolIncrease);
	}

	/**
	 * With storage unmounted, both backup and restore end in the error_noSd dialog; restore shows
	 * it only after its confirmation.
	 */
	@Test
	public void withoutExternalStorageTheErrorDialogSaysSo() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Backup b = Robolectric.buildActivity(Backup.class).setup().get();
		b.findViewById(R.id.dbBackupBtn).performClick();
		assertEquals(b.getString(R.string.error_noSd), dialogMessage());
		b.findViewById(R.id.dbRestoreBtn).performClick();
		confirm();
		assertEquals(b.getString(R.string.error_noSd), dialogMessage());
	}

	@Test
	public void failedRestoreReportsARestoreError() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "smartsoundprofiles");
		dir.mkdirs();
		// a valid backup whose copy fails: the database path is a folder
		Context ctx = start();
		// A copy of the live database serves as a valid backup. The database file is then replaced
		// by a folder of the same name, so the restore cannot write over it and must report
		// error_restoreUnknown.
		Files.copy(ctx.getDatabasePath(Datenbank.NAME).toPath(), new File(dir, "backup.db").toPath());
		ctx.deleteDatabase(Datenbank.NAME);
		ctx.getDatabasePath(Datenbank.NAME).mkdirs();
		Backup b = Robolectric.buildActivity(Backup.class).setup().get();
		b.findViewById(R.id.dbRestoreBtn).performClick();
		confirm();
		assertEquals(b.getString(R.string.error_restoreUnknown), dialogMessage());
	}

	@Test
	public void firstStartImportsTheDemoBackup() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
		// Datenbank creates the database with its starting rows, and profile 1 is renamed so the
		// imported data can be told apart.
		SQLiteDatabase d = new Datenbank(ctx).getWritableDatabase();
		d.execSQL("update profiles set name='Demo Work' where _id=1");
		d.close();
		File dir = new File(Environment.getExternalStorageDirectory(), "smartsoundprofiles");
		dir.mkdirs();
		// The renamed database becomes demo_backup.db and the live one is deleted. The next start
		// therefore finds no database, imports the demo file and shows the sel_demoImported toast.
		Files.copy(ctx.getDatabasePath(Datenbank.NAME).toPath(), new File(dir, "demo_backup.db").toPath(), StandardCopyOption.REPLACE_EXISTING);
		ctx.deleteDatabase(Datenbank.NAME);

		SelectProfile main = start();
		assertEquals(main.getString(R.string.sel_demoImported), ShadowToast.getTextOfLatestToast());
		ListView lv = main.findViewById(R.id.sel_profilLv);
		boolean found = false;
		// Each adapter item is a map whose text entry is the shown profile name; any row named
		// Demo Work proves the import.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			found |= "Demo Work".equals(((Map<?, ?>) lv.getAdapter().getItem(i)).get("text"));
		assertTrue(found);
	}

	/**
	 * Help loads its page with a base URL while ContextHelp loads plain data, so each page is read
	 * from the matching WebView shadow record. The content extra names the page that ContextHelp
	 * shows.
	 */
	@Test
	public void helpAndContextHelpLoadTheirPages() {
		SelectProfile main = start();
		main.findViewById(R.id.selHelpBtn).performClick();
		Help h = Robolectric.buildActivity(Help.class, shadowOf(main).getNextStartedActivity()).setup().get();
		WebView wv = h.findViewById(R.id.helpWv);
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("A profile holds"));
		ContextHelp c = Robolectric.buildActivity(ContextHelp.class, new Intent().putExtra("content", "schedule_help")).setup().get();
		assertTrue(shadowOf((WebView) c.findViewById(R.id.helpWv)).getLastLoadData().data.contains("fallback profile"));
		c.findViewById(R.id.helpCloseBtn).performClick();
		assertTrue(c.isFinishing());
	}

	/**
	 * The de qualifier runs the test with German resources, so Help must pick the German page; the
	 * expected text is HTML-escaped as it is stored in that page.
	 */
	@Test
	@Config(qualifiers = "de")
	public void helpOnAGermanDeviceShowsTheGermanPage() {
		SelectProfile main = start();
		main.findViewById(R.id.selHelpBtn).performClick();
		Help h = Robolectric.buildActivity(Help.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertTrue(shadowOf((WebView) h.findViewById(R.id.helpWv)).getLastLoadDataWithBaseURL().data.contains("Ein Profil enth&auml;lt"));
	}

	/**
	 * Builds the intent a plugin host sends to apply a setting, with the saved bundle under
	 * BUNDLE_RESULT_KEY.
	 */
	private static Intent fire(Bundle bundle) {
		return new Intent(PluginBundle.ACTION_FIRE_SETTING).putExtra(PluginBundle.BUNDLE_RESULT_KEY, bundle);
	}

	@Test
	public void pluginActionReturnsTheChosenProfileAndFiringActivatesIt() {
		start();
		PluginEdit pe = Robolectric.buildActivity(PluginEdit.class).setup().get();
		// RadioGroup.check takes a view id, so this checks the button whose id is 2; the expected
		// blurb Off is the name of profile 2, which firing must then activate.
		QuickWidgetPrefsTest.all(pe.getWindow().getDecorView(), RadioGroup.class).get(0).check(2);
		QuickWidgetPrefsTest.all(pe.getWindow().getDecorView(), android.widget.ImageButton.class).get(0).performClick();
		Intent result = shadowOf(pe).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(pe).getResultCode());
		assertEquals("Off", result.getStringExtra(PluginBundle.EXTRA_STRING_BLURB));
		Bundle bundle = result.getBundleExtra(PluginBundle.BUNDLE_RESULT_KEY);

		Context ctx = MyApp.getAppCtx();
		// A bundle for id 99 is fired first and must leave profile 1 active; only the bundle
		// returned by the editor switches it to 2. setPackage keeps delivery within this app.
		ctx.sendBroadcast(fire(PluginBundle.generateBundle(ctx, 99)).setPackage(ctx.getPackageName()));
		idle();
		assertEquals(1, SQL.getActiveProfile());
		ctx.sendBroadcast(fire(bundle).setPackage(ctx.getPackageName()));
		idle();
		assertEquals(2, SQL.getActiveProfile());
	}

	/** Sends QUERY_CONDITION as the host does and returns the result code and extras. */
	private static Object[] query(Intent i) {
		// The ordered broadcast ends in the anonymous final receiver, which runs after the app's
		// receiver has set the result and copies its code and extras into out.
		Context ctx = MyApp.getAppCtx();
		final Object[] out = new Object[2];
		ctx.sendOrderedBroadcast(i.setAction(PluginBundle.ACTION_QUERY_CONDITION).setPackage(ctx.getPackageName()), null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent in) {
				out[0] = getResultCode();
				// With true, getResultExtras returns an empty bundle instead of null when the
				// app's receiver set none.
				out[1] = getResultExtras(true);
			}
		}, null, 0, null, null);
		// The final receiver runs only while the looper is idled, so without this step out would
		// still hold nulls.
		idle();
		return out;
	}

	@Test
	public void pluginConditionIsSatisfiedOnlyForTheActiveProfile() {
		start();
		Context ctx = MyApp.getAppCtx();
		// Profile 1 is active after start, so a condition for profile 1 is satisfied and one for
		// profile 2 is not.
		Intent q = new Intent().putExtra(PluginBundle.BUNDLE_RESULT_KEY, PluginBundle.generateBundle(ctx, 1));
		assertEquals(PluginBundle.RESULT_CONDITION_SATISFIED, query(q)[0]);
		q = new Intent().putExtra(PluginBundle.BUNDLE_RESULT_KEY, PluginBundle.generateBundle(ctx, 2));
		assertEquals(PluginBundle.RESULT_CONDITION_UNSATISFIED, query(q)[0]);

		// enabling with no profile checked names no profile in the blurb
		PluginConditionEdit edit = Robolectric.buildActivity(PluginConditionEdit.class).setup().get();
		QuickWidgetPrefsTest.all(edit.getWindow().getDecorView(), android.widget.ImageButton.class).get(0).performClick();
		assertEquals("Unknown", shadowOf(edit).getResultIntent().getStringExtra(PluginBundle.EXTRA_STRING_BLURB));
	}

	@Test
	public void pluginEventIsRequestedOnChangeAndAnsweredWithTheProfileName() {
		start();
		// Declaring the relevant-variables capability makes the editor return its variable list,
		// whose first entry begins with the variable name and a newline.
		EventPluginEditActivity ev = Robolectric.buildActivity(EventPluginEditActivity.class,
				new Intent().putExtra(TaskerPlugin.EXTRA_HOST_CAPABILITIES, TaskerPlugin.CAPABILITY_RELEVANT_VARIABLES)).setup().get();
		ev.findViewById(R.id.eventPluginEditButton).performClick();
		Intent result = shadowOf(ev).getResultIntent();
		assertEquals(ev.getString(R.string.tasker_plugin_event), result.getStringExtra(PluginBundle.EXTRA_STRING_BLURB));
		assertTrue(result.getBundleExtra(PluginBundle.BUNDLE_RESULT_KEY) != null);
		assertTrue(result.getStringArrayExtra(TaskerPlugin.EXTRA_RELEVANT_VARIABLES)[0].startsWith("%sspactiveprofile\n"));

		// Changing the active profile is expected to broadcast REQUEST_QUERY naming the event
		// editor; the loop keeps the last such intent.
		Helper.activateProfile(SQL.readProfile(2), false, MyApp.getAppCtx());
		SQL.setActiveProfile(2);
		Intent request = null;
		for (Intent i : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (PluginBundle.ACTION_REQUEST_QUERY.equals(i.getAction())
					&& EventPluginEditActivity.class.getName().equals(i.getStringExtra(PluginBundle.EXTRA_ACTIVITY)))
				request = i;
		Bundle passThrough = TaskerPlugin.Event.retrievePassThroughData(request);
		assertEquals("event", passThrough.getString("sender"));

		// The query returns the request's pass-through data together with the return-variables
		// capability. The answer must be satisfied, with EVENT_VAR holding Off, the name of
		// profile 2.
		Intent q = new Intent().putExtra(TaskerPlugin.EXTRA_HOST_CAPABILITIES, TaskerPlugin.CAPABILITY_CONDITION_RETURN_VARIABLES);
		TaskerPlugin.Event.addPassThroughData(q, passThrough);
		Object[] answer = query(q);
		assertEquals(PluginBundle.RESULT_CONDITION_SATISFIED, answer[0]);
		assertEquals("Off", ((Bundle) answer[1]).getBundle(TaskerPlugin.EXTRA_VARIABLES_BUNDLE).getString(PluginBundle.EVENT_VAR));
	}
}
