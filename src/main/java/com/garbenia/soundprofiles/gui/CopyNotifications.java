/*
 * Replaces the notification rows of the profile passed in the "profile" extra with a copy of
 * another profile's rows. The spinner is filled from ProfileList.fillNamesWithException using the
 * current profile id, with an ids array parallel to the names. OK asks for confirmation, and copy
 * then deletes the target's rows and reinserts each source row with its profile column set to the
 * target, all in one transaction. The screen closes only after that transaction commits.
 */
package com.garbenia.soundprofiles.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.Datenbank;
import com.garbenia.soundprofiles.common.MyApp;
import com.garbenia.soundprofiles.common.ProfileList;

import java.util.ArrayList;

public class CopyNotifications extends Activity {
	
	/**
	 * Target profile of the copy; it stays 0 when the intent has no extras.
	 */
	int profileId = 0;


	// onCreate ===================================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.setTheme(android.R.style.Theme_Holo_Dialog);
		}
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.copy_notifications);
		this.setTitle(this.getString(R.string.cn_title));
		
		Bundle extras = getIntent().getExtras();
		if(extras != null){
		    profileId = extras.getInt("profile");
		}
		
		final Spinner profSp = (Spinner) findViewById(R.id.cnSp);
		ImageButton okBtn = (ImageButton) findViewById(R.id.cnOkBtn);
		ImageButton cancelBtn = (ImageButton) findViewById(R.id.cnCancelBtn);

		// spinner befuellen
		ProfileList prof = new ProfileList();
		prof.fillNamesWithException(profileId);
		String[] items = prof.names;
		// ids[i] is the profile shown at items[i], so the selected spinner position gives the
		// source id.
		final long[] ids = prof.ids;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		profSp.setAdapter(adapter);
		// The spinner starts on the position that ProfileList reports in stdProfPos.
		int stdProf = prof.stdProfPos;
		profSp.setSelection(stdProf, true);
		
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This local profileId is the source of the copy; the field, read as
				// CopyNotifications.this.profileId, is the target.
				long profileId = ids[profSp.getSelectedItemPosition()];
				confirmCopy(profileId, CopyNotifications.this.profileId);
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	
	// copy =======================================================================================
	private void copy(long fromId, long toId) {
		SQLiteDatabase sdb = null;
		Cursor cursor = null;
		try {
			sdb = new Datenbank(MyApp.getApp()).getWritableDatabase();
			// The delete and the inserts are one transaction, so a failure keeps the target's rows.
			sdb.beginTransaction();

			sdb.execSQL("delete from notifications where profile=" + toId);

			// select * makes the copied column list follow whatever columns the table has.
			cursor = sdb.rawQuery("select * from notifications where profile=" + fromId, null);
			while (cursor.moveToNext()) {
				String[] tableColumns = cursor.getColumnNames();
				String komma = "";
				String columns = "";
				String values = "";
				ArrayList<String> args = new ArrayList<String>();
				if (tableColumns != null) {
					// first column (_id) is skipped, the profile column gets the target profile
					for (int i = 1; i < tableColumns.length; i++) {
						columns = columns + komma + tableColumns[i];
						// Every value is read as a string and bound as an argument, so it is
						// copied unchanged.
						String s = cursor.getString(i);
						if (tableColumns[i].equals("profile")) {
							s = "" + toId;
						}
						// A null value is bound as SQL NULL.
						values = values + komma + "?";
						args.add(s);
						komma = ",";
					}
					if (columns.length() > 0) {
						// Example: with columns (_id, profile, x), copying a row from profile 3 to
						// profile 7 runs insert into notifications (profile,x) values(?,?) with
						// arguments "7" and the row's x.
						sdb.execSQL("insert into notifications (" + columns + ") values(" + values + ")", args.toArray());
					}
				}
			}
			// Without this mark, endTransaction in the finally block rolls back both the delete
			// and the inserts.
			sdb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			// The screen stays open, as nothing was copied.
			return;
		} finally {
			if (cursor != null) cursor.close();
			if (sdb != null) {
				// endTransaction runs on both the success and the exception path, committing only
				// when the transaction was marked successful.
				sdb.endTransaction();
				sdb.close();
			}
		}
		// Reached only after a committed copy.
		finish();
	}
	

	// confirmCopy ================================================================================
	private void confirmCopy(final long fromId, final long toId) {
		// No and back-cancel do nothing, so the screen stays open for another choice.
		new AlertDialog.Builder(this)
				.setTitle("")
				.setMessage(getString(R.string.cn_confirmCopy))
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								copy(fromId, toId);
							}
						})
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
					}
				}).show();
	}
	
}
