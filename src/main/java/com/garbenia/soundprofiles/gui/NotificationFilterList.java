package com.garbenia.soundprofiles.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.Datenbank;
import com.garbenia.soundprofiles.common.Helper;
import com.garbenia.soundprofiles.common.MyApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the notification filters of one profile in their stored order. Drag and drop reorders them
 * and saves the new order to the plh0 column.
 */
@SuppressLint("NewApi")
public class NotificationFilterList extends Activity {

	/**
	 * These defaults apply when no extras arrive. The values are only forwarded to
	 * EditNotificationFilter and used for display.
	 */
	private int profile = 0;
	private String mode = "mode_normal";
	private String ringtone;
	private int vol0 = 0;
	private int vol1 = 0;
	private boolean vibrate = false;
	private final List<Map<String, ?>> list = new ArrayList<Map<String, ?>>();
	private SimpleAdapter listAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.HONEYCOMB)
			setTheme(android.R.style.Theme_Holo);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_filter_list);

		// read data hand over from old activity
		Bundle extras = getIntent().getExtras();  
		if (extras != null) {
			profile = extras.getInt("profile");
			mode = extras.getString("mode");
			ringtone = extras.getString("ringtone");
			vol0 = extras.getInt("vol0",0);
			vol1 = extras.getInt("vol1",0);
			vibrate = extras.getBoolean("vibrate",false);
		}
		// read profile name from database
		String profName = "";
		Datenbank db = new Datenbank(MyApp.getApp());
		SQLiteDatabase sqldb = db.getReadableDatabase();
		// If no row matches, for example for profile 0, the name stays empty and the "new profile"
		// title is used.
		Cursor cursor = sqldb.rawQuery("select name from profiles where _id=" + profile, null);
		if (cursor.moveToFirst()) {
			profName = cursor.getString(0);
		}
		cursor.close();
		sqldb.close();
		db.close();

		// set activity title with activity name + profile 
		if (profName.length() > 0) setTitle(getString(R.string.sel_caller_title) + ": " + profName);
		else setTitle(getString(R.string.sel_caller_new_title));

		// set icon on Android 4.0 and later
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			this.getActionBar().setIcon(Helper.getWidgetIcon(Helper.getProfileIconStr(profile)));

		// the list: set listener for clicks on a list item
		final ListView lv = (ListView) findViewById(R.id.selNotificationLv);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// read application data from selected list item
				Map<String, ?> item = list.get(position);
				// The map holds the row id as a Long and is typed generically, so the value is
				// read back through its string form. It is passed as an int, like the 0 sent by
				// the add button.
				long filterId = Long.parseLong(item.get("id").toString());
				// call notification filter list
				Intent intent = new Intent(NotificationFilterList.this, EditNotificationFilter.class);
				intent.putExtra("filterId", (int)filterId);
				intent.putExtra("profile", profile);
				intent.putExtra("mode", mode);
				intent.putExtra("ringtone", ringtone);
				intent.putExtra("vol0", vol0);
				intent.putExtra("vol1", vol1);
				intent.putExtra("vibrate", vibrate);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onResume() {
		// The list is rebuilt on every resume so that filters added, edited or copied in the
		// started activities appear on return.
		super.onResume();
		// get applications and fill list
		fillList();
	}

	// "plus" button: call "edit notification filter" 
	public void appsAddBtnClicked(View v) {
		Intent intent = new Intent(this, EditNotificationFilter.class);
		// filterId 0 is sent when adding a new filter. List clicks send an existing row id.
		intent.putExtra("filterId",0);
		intent.putExtra("profile",profile);
		intent.putExtra("mode", mode);
		intent.putExtra("ringtone", ringtone);
		intent.putExtra("vol0", vol0);
		intent.putExtra("vol1", vol1);
		intent.putExtra("vibrate", vibrate);
		startActivity(intent);
	}
	// "copy" button: call "copy notification filters" from other profile
	public void appsCopyBtnClicked(View v) {
		Intent intent = new Intent(this, CopyNotifications.class);
		intent.putExtra("profile",profile);
		startActivity(intent);
	}
	// "help" button: call help dialog when clicked on help button
	public void appsHelpBtnClicked(View v) {
		Intent intent = new Intent(this, ContextHelp.class);
		intent.putExtra("content", "notificationListener");
		startActivity(intent);
	}
	// "back" button: go back to caller
	public void appsBackBtnClicked(View v) {
		finish();
	}


	// list view drag & drop stuff: change positions when item is dropped
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener()
	{
		@Override
		public void drop(int from, int to)
		{
			// Dropping an item onto its own position changes nothing and skips the database write.
			if (from != to) {
				// determine which item was dropped where
				Map<String, ?> item = list.get(from);
				// Each map holds a distinct row id, so removing by object removes the entry at
				// "from". Example: [A,B,C,D] with from=1, to=3 becomes [A,C,D,B].
				list.remove(item);
				list.add(to, item);
				listAdapter.notifyDataSetChanged();
				// The new order is saved immediately after every drop.
				storeOrder();
			}
		}
	};

	// list view drag & drop stuff: remove listener doing nothing
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		// Removal is disabled in the controller, so this listener has nothing to do.
		@Override
		public void remove(int which) {
		}
	};

	// fill list view with notification names
	private void fillList() {
		// clear array list
		list.clear();
		// prepare prefs list
		StringBuilder prefsString;
		// read application names
		HashMap<String, String> appNames = Helper.getAppNames();
		long[] dbAppId = null;
		String[] dbAppName = null;
		String[] dbAppPrefs = null;
		// get entries from database
		Datenbank db = new Datenbank(MyApp.getApp());
		SQLiteDatabase sqldb = db.getReadableDatabase();
		String query = "select _id,package,active,ringtone_name,vol0,vol1,vibrate,plh2,plh3 from notifications where profile=" +
				profile + " order by cast(plh0 as integer), plh3, package";
		Cursor cursor = sqldb.rawQuery(query, null);
		// All three arrays are sized to the row count and filled in cursor order, so index i
		// refers to the same row in each.
		dbAppId = new long[cursor.getCount()];
		dbAppName = new String[cursor.getCount()];
		dbAppPrefs = new String[cursor.getCount()];
		int index = 0;
		while (cursor.moveToNext()) {
			dbAppId[index] = cursor.getLong(0);
			String dbPackage = cursor.getString(cursor.getColumnIndex("package"));
			int dbVolume0 = cursor.getInt(cursor.getColumnIndex("vol0"));
			int dbVolume1 = cursor.getInt(cursor.getColumnIndex("vol1"));
			int dbVibrate = cursor.getInt(cursor.getColumnIndex("vibrate"));
			int dbActive = cursor.getInt(cursor.getColumnIndex("active"));
			String dbRingtoneName = cursor.getString(cursor.getColumnIndex("ringtone_name"));
			String dbFilterFull = cursor.getString(cursor.getColumnIndex("plh2"));
			String dbName = cursor.getString(cursor.getColumnIndex("plh3"));
			String appFilterName = "";
			// Without a custom name, the label becomes "<app name> / <filter>". If the package is
			// not among the known apps, the app part is empty.
			if (dbName == null || dbName.length() == 0) {
				String appName = "";
				if (appNames.containsKey(dbPackage))
					appName = appNames.get(dbPackage);
				if (dbFilterFull == null || dbFilterFull.length() == 0)
					appFilterName = getString(R.string.nsel_nofilter);
				else
					appFilterName = getFilterName(dbFilterFull);
				appFilterName = appName + " / " + appFilterName;
				dbName = appFilterName;
			}
			dbAppName[index] = dbName;
			prefsString = new StringBuilder("");
			// Only active == 1 shows sound, volume and vibration. Any other value shows the
			// "deactivated" text.
			if (dbActive == 1) {
				prefsString.append(getString(R.string.nsel_sound)).append(": ");
				if (dbRingtoneName != null && dbRingtoneName.length() > 0) {
					prefsString.append(dbRingtoneName);
				} else {
					prefsString.append(getString(R.string.silent));
				}
				// don't show volume, if "use current volume" is set
				if (!mode.equals("mode_useCurrentVol"))
					prefsString.append("; ").append(getString(R.string.nsel_volume)).append(": ").append(dbVolume0).append(" (").append(dbVolume1).append(")");
				prefsString.append("; Vibration: ");
				// Vibration shows as on if the row flag is 1 or the profile mode is vibration.
				if (dbVibrate == 1 || mode.equals("mode_vibration")) {
					prefsString.append(getString(R.string.nsel_vibrOn));
				} else {
					prefsString.append(getString(R.string.nsel_vibrOff));
				}
			} else {
				prefsString.append(getString(R.string.nsel_deactivated));
			}
			dbAppPrefs[index] = prefsString.toString();
			index++;
		}
		cursor.close();
		sqldb.close();
		db.close();

		// fill list items
		for (int i=0; i<dbAppPrefs.length; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("id", dbAppId[i]);
			item.put("name", dbAppName[i]);
			item.put("prefs", dbAppPrefs[i]);
			item.put("drag", R.drawable.drag_updown);
			list.add(item);
		}

		// Listview stuff: put the list into the listview
		DragSortListView lv = (DragSortListView) findViewById(R.id.selNotificationLv);
		// A new adapter replaces the old one on each fill. onDrop uses the field, so it always
		// notifies the current adapter.
		listAdapter = new SimpleAdapter(this, 
				list, 
				R.layout.notification_list_item, 
				new String[] {"name","prefs","drag"}, 
				new int[] {R.id.notificationNameTv, R.id.notificaitonPrefsTv, R.id.notificationDragIv});
		lv.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
		// listeners for drag & drop mechanism
		lv.setDropListener(onDrop);
		lv.setRemoveListener(onRemove);
		// set drag & drop controller
		DragSortController controller = new DragSortController(lv);
		// Dragging starts only from the handle image. Sorting is allowed and removal is not.
		controller.setDragHandleId(R.id.notificationDragIv);
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_DRAG);
		lv.setFloatViewManager(controller);
		lv.setOnTouchListener(controller);
		lv.setDragEnabled(true);
	}


	// get filter name for display in list
	private String getFilterName(String dbFilter) {
		/*
		 *  required data format: five parts separated by <--x__SPlit__y-->
		 *  <filter type1>
		 *  <filter name1>
		 *  <and / or: <--x__ANd__y-->, <--x__Or__y-->>
		 *  <filter type2>
		 *  <filter name2>
		 */
		String filterType1;
		String filterName1;
		String filterAndOr;
		String filterType2;
		String filterName2;
		String name1;
		String name2;
		String filterName = "";

		try {
			// split the components
			String[] filterFullComponents = dbFilter.split(MyApp.NF_SPLIT);
			// don't handle empty data
			if (filterFullComponents != null && filterFullComponents.length == 5) {
				// data is ok: further step: read the data from the splitted array
				filterType1 = filterFullComponents[0];
				filterName1 = filterFullComponents[1];
				filterAndOr = filterFullComponents[2];
				filterType2 = filterFullComponents[3];
				filterName2 = filterFullComponents[4];

				name1 = getFilterNamePart(filterName1, filterType1);
				name2 = getFilterNamePart(filterName2, filterType2);
				// Both parts are empty or marked empty, so the "no filter" text is shown.
				if (name1.length() == 0 && name2.length() == 0) {
					filterName = getString(R.string.nsel_nofilter);
				} else {
					// first part of the name (only if first filter name is defined)
					if (name1.length() > 0) filterName = "" + name1;
					if (name2.length() > 0) {
						// The and/or word appears only between two non-empty parts. Any other
						// connector value adds no word and leaves two spaces between the parts.
						if (name1.length() > 0) {
							filterName = filterName + " ";
							if (filterAndOr.equals(MyApp.NF_AND))
								filterName = filterName + getResources().getStringArray(R.array.nfilter_condition2_localized)[0];
							else if (filterAndOr.equals(MyApp.NF_OR))
								filterName = filterName + getResources().getStringArray(R.array.nfilter_condition2_localized)[1];
						}
						filterName = filterName + " " + name2;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filterName;
	}

	/**
	 * Builds the name for one part of a filter
	 * @param filterName the part of the filter
	 * @param filterType the filter type containing information on what type of filter it is
	 * @return the display name of the filter part, or an empty string for an empty filter
	 */
	private String getFilterNamePart(String filterName, String filterType) {
		String name = "";

		try {
			// ignore empty filter
			if (filterName == null || filterName.length() == 0 || filterName.equals(MyApp.NF_EMPTY))
				name = "";
			else {
				// create name containing the part of the filter type and the name
				if (filterType != null && filterType.equals(MyApp.NF_CONTAINS))
					name = getResources().getStringArray(R.array.nfilter_condition_localized)[0];
				else if (filterType != null && filterType.equals(MyApp.NF_DOESNOTCONTAIN))
					name = getResources().getStringArray(R.array.nfilter_condition_localized)[1];
				// Example: the "contains" type with name foo gives "<localized contains> 'foo'".
				name = name + " '" + filterName + "'";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}

	// Store order of notifications
	private void storeOrder() {
		// create DB connection
		Datenbank db = new Datenbank(MyApp.getApp());
		SQLiteDatabase sqldb = db.getWritableDatabase();

		// loop through all notifications of the profile and store the index number
		// with the notification primary key (_id)
		String whereClause = "";
		int index = 0;
		// index always equals i here, so row i gets position i.
		for (int i=0; i<list.size(); i++) {
			whereClause = String.format("update notifications set plh0='%s' where _id=%d",
					String.format("%d",index++), list.get(i).get("id"));
			sqldb.execSQL(whereClause);
		}

		sqldb.close();
		db.close();
	}

}
