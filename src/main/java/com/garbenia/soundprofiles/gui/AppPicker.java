/*
 * Lets the user pick an installed app and stores it as a row in the supported_apps table. onResume
 * rebuilds the shared list field from the package manager, sorted by label, and binds it to the
 * ListView. A tap uses the same list position to check the table, insert the app with active set
 * to 1, and return its package name as the "package" result extra. If the package is already
 * stored, a toast appears and the screen stays open.
 */
package com.garbenia.soundprofiles.gui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.Datenbank;
import com.garbenia.soundprofiles.common.MyApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppPicker extends Activity {

	/**
	 * Each entry maps "name" to an app label and "package" to its package name. List positions
	 * match ListView positions, so the click handler can index it directly.
	 */
	private final List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	
	// onCreate ===================================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme is set before super.onCreate so that it applies to the layout. Devices below
		// API 11 keep the default theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.setTheme(android.R.style.Theme_Holo);
		}
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.app_picker);
		this.setTitle(this.getString(R.string.apps_addTitle));

		ListView lv = (ListView) findViewById(R.id.appPickerLv);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int listPos, long arg3) {
				// A package already in supported_apps is not inserted again, and the picker stays
				// open.
				if(!alreadyInList(listPos)){
					saveApp(listPos);
					Toast.makeText(AppPicker.this, list.get(listPos).get("package")
						+ " " + getString(R.string.apps_appSaved), Toast.LENGTH_LONG).show();
					// The result intent has no action or data; callers read only the "package"
					// extra.
					Intent i = new Intent((String) null, (Uri) null);
					i.putExtra("package", list.get(listPos).get("package").toString());
					setResult(Activity.RESULT_OK, i);
					finish();
				}
				else{
					Toast.makeText(AppPicker.this, getString(R.string.apps_error_inUse), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}


	// onResume ===================================================================================
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on each resume picks up apps installed or removed while the picker was in the
		// background.
		fillList();
	}


	// appPickerCloseClicked ======================================================================
	public void appPickerCloseClicked(View v) {
		this.finish();
	}

	// fillList ===================================================================================
	private void fillList() {

		// Clearing first keeps repeated resumes from appending the same apps again.
		list.clear();

		PackageManager pm = getPackageManager();
		List<PackageInfo> packList = pm.getInstalledPackages(0);
		String[] packageNames;
		String[] appNames;
		int apps = 0;

		// Both arrays are sized for every installed package, but only the first apps slots are
		// filled and used afterwards.
		packageNames = new String[packList.size()];
		appNames = new String[packList.size()];
		for (int i = 0; i < packList.size(); i++) {
			PackageInfo packInfo = packList.get(i);
			ApplicationInfo appInfo = packInfo.applicationInfo;
			// Packages whose label equals their package name are skipped, as is this app itself.
			if (packInfo.packageName != null
					&& appInfo.loadLabel(pm) != null
					&& !packInfo.packageName.equals(appInfo.loadLabel(pm))
					&& !packInfo.packageName.equals("com.garbenia.soundprofiles")) {
				packageNames[apps] = packInfo.packageName;
				appNames[apps] = appInfo.loadLabel(pm).toString();
				apps++;
			}
		}


		// sort appnames
		for (int i = 0; i < apps - 1; i++) {
			for (int j = i + 1; j < apps; j++) {
				if ((appNames[i].compareTo(appNames[j])) > 0) {
					String temp = appNames[i];
					String temp1 = packageNames[i];
					appNames[i] = appNames[j];
					packageNames[i] = packageNames[j];
					appNames[j] = temp;
					packageNames[j] = temp1;
				}
			}
		}

		// fill list for listview
		for (int i = 0; i < apps; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", appNames[i]);
			map.put("package", packageNames[i]);
			list.add(map);
		}

		ListView lv = (ListView) findViewById(R.id.appPickerLv);
		// "name" is shown in appNameTv and "package" in appPackageTv.
		SimpleAdapter adapter = new SimpleAdapter(
				this,
				list,
				R.layout.apps_list_item,
				new String[] { "name",
						"package" },
				new int[] { R.id.appNameTv, R.id.appPackageTv });


		lv.setAdapter(adapter);
		adapter.notifyDataSetChanged(); // aktualisiere listview
	}


	// alreadyInList ==============================================================================
	private boolean alreadyInList(int listPos) {
		boolean found = false;
		String n = list.get(listPos).get("package").toString();

		Datenbank db = new Datenbank(MyApp.getApp());
		SQLiteDatabase sdb = db.getReadableDatabase();
		String sql = "select _id"
		           + " from supported_apps"
		         + " where package=?";
		final Cursor cursor = sdb.rawQuery(sql, new String[] { n });
		// The loop body runs at most once, so found is true exactly when at least one row matches
		// the package.
		boolean next = cursor.moveToFirst();
		while (next) {
			found = true;
			next = false;
		}
		cursor.close();
		// The cursor, then the database, then the helper are closed on every call, because a new
		// helper is opened for each check.
		sdb.close();
		db.close();

		return found;
	}


	// saveApp ====================================================================================
	private void saveApp(int listPos) {
		// Name and package come from the entry at the clicked position, which alreadyInList has
		// just checked.
		String p = list.get(listPos).get("package").toString();
		String n = list.get(listPos).get("name").toString();

		Datenbank db = new Datenbank(MyApp.getApp());
		SQLiteDatabase sdb = db.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("active", 1);
		cv.put("package", p);
		cv.put("name", n);
		sdb.insert("supported_apps", null, cv);
		sdb.close();
		db.close();
	}

}
