/*
 * Shows the apps stored in the supported_apps table and lets the user remove one through a context
 * menu. Removing an app also deletes its rows from the notifications table. The list is reloaded
 * from the database on each resume, so apps added through AppPicker appear when the user returns.
 * A tap opens the context menu, onCreateContextMenu records the tapped row's id in clickedItemId,
 * and onContextItemSelected then acts on that id.
 */
package com.garbenia.soundprofiles.gui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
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

public class SupportedApps extends Activity {
	// delete App option in context menu
	private static final int DELETE = 0;

	/**
	 * Menu item ids come from the loop index in onCreateContextMenu, so DELETE and CLOSE must
	 * match the order in which the delete and cancel labels are added there.
	 */
	private static final int CLOSE = 1;

	// the list of apps which should be supported
	private final List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	// the clicked item id
	private static int clickedItemId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so that the views are inflated
		// with it; it is applied only on API 11 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Android 3.0 Holo Theme auf Activity setzen
			this.setTheme(android.R.style.Theme_Holo);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.supported_apps);

		setTitle(getString(R.string.apps_Title));
		ListView lv = (ListView) findViewById(R.id.appsLv);
		// ********* Context menu on tap *****
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A plain tap opens the same menu as a long press, which is built by
				// onCreateContextMenu.
				lv.showContextMenuForChild(view);
			}
		});
		registerForContextMenu(lv);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloading here also refreshes the list after returning from AppPicker, which the add
		// button starts.
		fillList();
	}

	// Context Menu configuration
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// info.position indexes list, the adapter's own data, so the header and id belong to the
		// tapped row.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.setHeaderTitle(list.get(info.position).get("name").toString());
		// The row's id string is parsed back to an int, for example "7" becomes 7, and kept until
		// a menu item is chosen.
		clickedItemId = Integer
				.parseInt(list.get(info.position).get("id").toString());

		// options offered for the selected app
		ArrayList<String> al = new ArrayList<String>();
		al.add(getString(R.string.apps_menuDelete));
		al.add(getString(R.string.apps_menuCancel));

		// generate the list to display in menu
		for (int i = 0; i < al.size(); i++) {
			// Each item id equals its index, so delete gets 0 and cancel gets 1.
			menu.add(Menu.NONE, i, i, al.get(i));
		}
	}

	// Context menu onClick
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		switch (item.getItemId()) {
		case DELETE:
			deleteApp(clickedItemId);
			Toast.makeText(this, R.string.apps_deleted, Toast.LENGTH_SHORT)
					.show();
			// The list is reloaded so the deleted row disappears at once.
			fillList();
			return true;

		case CLOSE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Apps-Handler
	 */
	public void appsAddBtnClicked(View v) {
		Intent intent = new Intent(this, AppPicker.class);
		startActivity(intent);
	}

	/**
	 * Apps-Handler
	 */
	public void appsCancelBtnClicked(View v) {
		finish();
	}

	/**
	 * refresh the list of apps
	 */
	private void fillList() {
		Datenbank data = new Datenbank(MyApp.getApp());
		SQLiteDatabase theDB = data.getReadableDatabase();
		String[] notificationNames;
		String[] notificationPackages;
		String sqlText;
		long[] notificationIDs;
		Cursor dbc;

		// ************* List data preparation **************//
		list.clear();

		// fills the columns of list which is passed to listview
		sqlText = "select _id,name,package from supported_apps order by name";
		dbc = theDB.rawQuery(sqlText, null);
		// The arrays are sized from the row count and filled in cursor order, which is sorted by
		// name.
		notificationNames = new String[dbc.getCount()];
		notificationPackages = new String[dbc.getCount()];
		notificationIDs = new long[dbc.getCount()];

		int a = 0;
		while (dbc.moveToNext()) {
			notificationIDs[a] = dbc.getLong(0);
			notificationNames[a] = dbc.getString(1);
			notificationPackages[a] = dbc.getString(2);
			a++;
		}
		// The values are already copied into the arrays, so the cursor, database and helper can be
		// closed before the maps are built.
		dbc.close();
		theDB.close();
		data.close();

		// fills all rows of list which is passed to listview
		for (int i = 0; i < notificationIDs.length; i++) {
			Map<String, String> m = new HashMap<String, String>();
			// The id is stored as text because each row map holds strings; onCreateContextMenu
			// parses it back, so 12 becomes "12" here.
			m.put("id", "" + notificationIDs[i]);
			m.put("name", notificationNames[i]);
			m.put("package", notificationPackages[i]);
			list.add(m);
		}

		ListView appsList = (ListView) findViewById(R.id.appsLv);
		// Only name and package are bound to views; the id stays in the map for the context menu.
		SimpleAdapter notificationsListAdapter = new SimpleAdapter(this, list,
				R.layout.apps_list_item, new String[] { "name", "package" },
				new int[] { R.id.appNameTv, R.id.appPackageTv });
		appsList.setAdapter(notificationsListAdapter);
		notificationsListAdapter.notifyDataSetChanged();
	}

	private void deleteApp(int id) {
		Datenbank data = new Datenbank(MyApp.getApp());
		SQLiteDatabase theDB = data.getWritableDatabase();
		String sqlText;

		// get application's package name
		Cursor dbc = theDB
				.rawQuery("select package from supported_apps where _id=" + id,
						null);
		// The package is read before the row is deleted, because the notification settings are
		// keyed by package rather than by id.
		String packageName = dbc.moveToFirst() ? dbc.getString(0) : "";
		dbc.close();

		// delete from supported_apps table
		sqlText = "delete from supported_apps where _id=" + id;
		theDB.execSQL(sqlText);

		// delete user's settings from notifications table
		sqlText = "delete from notifications where package=?";
		// The package is passed as a bound argument rather than joined into the SQL text.
		theDB.execSQL(sqlText, new Object[] { packageName });

		theDB.close();
		data.close();
	}
}
