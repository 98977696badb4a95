/*
 * Offers two buttons that back up or restore the app database using a file named "backup.db"
 * through Helper. A backup runs at once unless that file already exists; in that case frageDialog
 * asks before overwriting. A restore always asks first. Helper's result codes map to message
 * dialogs: 0 means success, MyApp.errSdNotPresent and MyApp.errBackupIncomplete have their own
 * texts, and any other code shows a generic error. After a successful restore, the active schedule
 * is set again and the active profile is applied.
 */
package com.garbenia.soundprofiles.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.BootCompletedReceiver;
import com.garbenia.soundprofiles.common.Helper;
import com.garbenia.soundprofiles.common.MyApp;
import com.garbenia.soundprofiles.common.SQL;

public class Backup extends Activity {

	// onCreate ===================================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.setTheme(android.R.style.Theme_Holo);
		}
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.backup);
		// The action-bar up arrow is enabled only on API 11 and later; onOptionsItemSelected
		// handles its tap.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// backup ----------------------------------------------------------------
		Button backupBtn = (Button) findViewById(R.id.dbBackupBtn);
		backupBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// An existing backup file leads to an overwrite question instead of an immediate
				// backup.
				boolean exists = Helper.backupExists("backup.db");
				if (exists) {
					frageDialog("backup", R.string.backup_title,
							R.string.backup_frageText);
				} else {
					int backupResult = Helper
							.backupDatabase("backup.db");
					if (backupResult == 0) {
						msgDialog(R.string.backup_finishedTitle,
								R.string.backup_finishedText);
					} else if (backupResult == MyApp.errSdNotPresent) {
						msgDialog(R.string.backup_errorTitle,
								R.string.error_noSd);
					} else if (backupResult == MyApp.errBackupIncomplete) {
						msgDialog(R.string.backup_errorTitle,
								R.string.error_noDbFile);
					} else {
						msgDialog(R.string.backup_errorTitle,
								R.string.error_backupUnknown);
					}
				}
			}
		});

		// restore ---------------------------------------------------------------
		Button restoreBtn = (Button) findViewById(R.id.dbRestoreBtn);
		restoreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				frageDialog("restore", R.string.backup_restoreTitle,
						R.string.backup_restoreFrageText);
			}
		});
	}

	
	// onOptionsItemSelected ======================================================================
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}
		// Returns true for every menu item, so each selection counts as handled.
		return true;
	}

	
	// frageDialog ================================================================================
	private void frageDialog(final String mode, final int titleResId,
			final int msgResId) {
		// mode selects the action: "backup" or "restore". Any other string leaves r at 0, and
		// neither success branch then shows a message. Because the dialog cannot be cancelled, the
		// user has to press one of the two buttons.
		new AlertDialog.Builder(this)
				.setTitle(getString(titleResId))
				.setCancelable(false)
				.setMessage(getString(msgResId))
				.setPositiveButton(getString(R.string.backup_okBtn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								int r = 0;
								if (mode.equals("backup")) {
									r = Helper
											.backupDatabase("backup.db");
								} else if (mode.equals("restore")) {
									r = Helper.restoreDatabase("backup.db");
									// The schedule is set again only when the restore returned 0,
									// so it is built from the restored data.
									if (r == 0) {
									    BootCompletedReceiver.setActiveSchedule();
									}
								}
								if (r == 0) {
									if (mode.equals("backup")) {
										msgDialog(R.string.backup_finishedTitle,
												R.string.backup_finishedText);
									} else if (mode.equals("restore")) {
										// Reads the active profile from the restored database and
										// applies it before the success message is shown.
										Helper.activateProfile(SQL.readProfile(SQL.getActiveProfile()), false, Backup.this);
										msgDialog(R.string.backup_finishedTitle,
												R.string.backup_restoreFinishedText);
									}
								} else if (r == MyApp.errSdNotPresent) {
									msgDialog(R.string.backup_errorTitle,
											R.string.error_noSd);
								} else if (r == MyApp.errBackupIncomplete) {
									msgDialog(R.string.backup_errorTitle,
											R.string.error_noDbFile);
								} else {
									// For an unknown error code, the message text depends on
									// whether a restore or a backup was attempted.
									msgDialog(R.string.backup_errorTitle, mode.equals("restore")
											? R.string.error_restoreUnknown : R.string.error_backupUnknown);
								}
							}
						})
				.setNegativeButton(
						MyApp.getAppCtx().getString(R.string.backup_cancelBtn),
						new DialogInterface.OnClickListener() {
							// Cancel only closes the dialog; nothing is backed up or restored.
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	
	// msgDialog ==================================================================================
	private void msgDialog(final int titleResId, final int msgResId) {
		// Shows an information dialog that cannot be cancelled; its only button closes it.
		new AlertDialog.Builder(this)
				.setTitle(getString(titleResId))
				.setCancelable(false)
				.setMessage(getString(msgResId))
				.setPositiveButton(getString(R.string.backup_okBtn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

}
