/*
 * Shows the caller entries stored with profile -1 as a list, where each row has a name, a two-line
 * summary of its call and SMS sounds, and a drag handle. On every resume, fillProfileList first
 * refreshes the stored names from contacts or group titles, then rebuilds the rows from one union
 * query and sets up the drag-sort controller again. Dropping a group row moves it in the in-memory
 * list, and storeOrder writes the new positions back as order_str values, so the next query
 * returns the same order. Tapping a row opens EditGlobalCallerRingtones with that row's id, and
 * the add button opens it with 0.
 */
package com.garbenia.soundprofiles.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.Caller;
import com.garbenia.soundprofiles.common.Datenbank;
import com.garbenia.soundprofiles.common.Helper;
import com.garbenia.soundprofiles.common.MyApp;
import com.garbenia.soundprofiles.common.SQL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class GlobalCallerRingtones extends Activity
{
	private long profile = 0;
	private final List<Map<String, ?>> list = new ArrayList<Map<String, ?>>();
	private SimpleAdapter listAdapter;
	private static long clickedItemId;
	private int callers = 0;

	private static final int MENU_EDIT = 0;
	private static final int MENU_UP = 1;
	private static final int MENU_DOWN = 2;
	private static final int MENU_CLOSE = 3;

	/**
	 * Drop targets above firstGroupPos are clamped to it, so group rows can't be moved above the
	 * hidden, unknown and single-caller rows. Only rows whose key contains _GROUP_ID_ but neither
	 * HIDDEN nor UNKNOWN are moved, and any other drop leaves the list as it was.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener()
	{
		@Override
		public void drop(int from, int to)
		{
			// With firstGroupPos at 3, a drop at position 1 becomes a drop at position 3. When
			// firstGroupPos is -1, no target is clamped.
			if (to < firstGroupPos)
				to = firstGroupPos;
			if (from != to) {
				String key = list.get(from).get("key").toString();
				// only move allowed list items
				if (key != null && key.contains("_GROUP_ID_") && !key.contains("HIDDEN") && !key.contains("UNKNOWN")) {
					Map<String, ?> item = list.get(from);
					// Removing the item before inserting it lets to be used as its final index:
					// moving from 2 to 5 takes the item out and then places it at index 5.
					list.remove(item);
					list.add(to, item);
					listAdapter.notifyDataSetChanged();

					// Written at once, so the next fillProfileList query returns the rows in the
					// new order.
					storeOrder();
				}
			}
		}
	};

	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener()
	{
		@Override
		public void remove(int position)
		{
			// not relevant here
		}
	};

	private String ringtoneStr = "";
	private String notifytoneStr = "";
	private String riseRtMode = "";
	private int ringVol = 0;
	private int ringVol1 = 0;
	private int notifyVol = 0;
	private int notifyVol1 = 0;
	private int ringVibrate = 0;
	private int notifyVibrate = 0;

	/**
	 * Static, so it is shared by every instance of this activity. fillProfileList and storeOrder
	 * both reset it and set it again.
	 */
	private static int firstGroupPos = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.global_caller_ringtones);
		setTitle(getString(R.string.gcr_title));

		ListView callerLv = (ListView) findViewById(R.id.gcrLv);
		callerLv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3)
			{
				// open editor activity
				long callerId = Long.parseLong(list.get(position).get("id").toString());
				Intent intent = new Intent(GlobalCallerRingtones.this, EditGlobalCallerRingtones.class);
				intent.putExtra("id", callerId);
				startActivity(intent);
			}
		});

		registerForContextMenu(callerLv);

	    // add profile
		ImageButton btnAdd = (ImageButton)findViewById(R.id.gcrAddBtn);
		btnAdd.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(GlobalCallerRingtones.this, EditGlobalCallerRingtones.class);
	    		intent.putExtra("id", 0L); // new
	    		startActivity(intent);
			}
		});

	    // help button
	    ImageButton btnHelp = (ImageButton)findViewById(R.id.gcrHelpBtn);
	    btnHelp.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(GlobalCallerRingtones.this, ContextHelp.class);
				intent.putExtra("content", "globalCaller");
				startActivity(intent);
			}
		});

	    // close button
	    ImageButton btnClose = (ImageButton)findViewById(R.id.gcrBackBtn);
	    btnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	@Override
	public void onResume()
	{
	    super.onResume();
		// Rebuilding on each resume shows entries that were added or changed in the editor
		// activity.
		fillProfileList();
	}

	private void fillProfileList()
	{
		// Names are updated before the query, so the rows read back already carry the current
		// contact and group titles.
		aktualisiereNamen();

		// get list of caller		   
		Datenbank dbh = new Datenbank(MyApp.getApp());
		SQLiteDatabase db = dbh.getReadableDatabase();

		long[] ids = null;
		String[] namen = null;
		String[] prefs = null;
		String[] keys = null;
		list.clear();

		// Reset before the scan so an index from an earlier list isn't kept. The ord column of the
		// query below sorts as text: '' comes before '0', '0' comes before '1', and stored values
		// such as "1;000" come after '1' because they share its prefix and are longer.
		firstGroupPos = -1;
		// hidden group first, then unknown group, then single callers, then the other groups in stored order
		Cursor mcursor = db.rawQuery("select _id,name,key,'' as ord from caller where profile=-1 and key like '%HIDDEN'"
				+ " union select _id,name,key,'0' as ord from caller where profile=-1 and key like '%UNKNOWN'" 
				+ " union select _id,name,key,'1' as ord from caller where profile=-1 and key not like '_GROUP_ID_%'" 
				+ " union select _id,name,key,order_str as ord from caller where profile=-1 and key like '_GROUP_ID_%'" 
				+ " and key not like '%HIDDEN' and key not like '%UNKNOWN'"
				+ " order by ord;" , null);

		// The arrays are sized from the row count, so each cursor row fills exactly one slot.
		namen = new String[mcursor.getCount()];
		ids = new long[mcursor.getCount()];
		prefs = new String[mcursor.getCount()];
		keys = new String[mcursor.getCount()];

		int currPos = 0;
		while ( mcursor.moveToNext() ) {
			ids[currPos] = mcursor.getLong(0);
			namen[currPos] = mcursor.getString(mcursor.getColumnIndex("name"));
			// Each row's caller is read again through SQL.readCaller to build its sound summary.
			prefs[currPos] = getRingtoneSettings(mcursor.getLong(0));
			keys[currPos] = mcursor.getString(mcursor.getColumnIndex("key"));
			// Records the index of the first reorderable group row. If the query returns no such
			// row, firstGroupPos stays -1.
			if (keys[currPos] != null && keys[currPos].startsWith("_GROUP_ID_") && !keys[currPos].contains("HIDDEN") && !keys[currPos].contains("UNKNOWN")) {
				if (firstGroupPos == -1) {
					firstGroupPos = currPos;
				}
			}
			currPos++;
		}
		callers=currPos;

		mcursor.close();

		// The database can be closed here because every value needed later has already been copied
		// into the arrays.
		db.close();
		dbh.close();

		for (int i=0; i < ids.length; i++) {
			@SuppressWarnings("rawtypes")
			HashMap item = new HashMap();
			item.put("id", ids[i]);
			item.put("name", namen[i]);
			item.put("prefs", prefs[i]);
			item.put("key", keys[i]);
			// Rows that are not groups, and the hidden and unknown groups, get an empty drawable,
			// so they show no drag handle.
			if (keys[i] == null || !keys[i].contains("_GROUP_ID_") || keys[i].contains("UNKNOWN") || keys[i].contains("HIDDEN")) {
				item.put("drag", R.drawable.inactive_profile); // empty drawable
			} else {
				item.put("drag", R.drawable.drag_updown);
			}
			list.add(item);
		}

		DragSortListView lv = (DragSortListView) findViewById(R.id.gcrLv);
		String[] from = new String[] { "name", "prefs", "drag" };
		int[] to = new int[] { R.id.callerNameTv, R.id.callerPrefsTv, R.id.callerDragIv };

		// A new adapter is made on every rebuild, and it is bound to the same list object that
		// onDrop later reorders.
		listAdapter = new SimpleAdapter(this, list, R.layout.caller_list_item, from, to);
		lv.setAdapter(listAdapter);

		listAdapter.notifyDataSetChanged();

		// needed for drag up/down
		lv.setDropListener(onDrop);
		lv.setRemoveListener(onRemove);

		// A drag starts only from the handle image view, with removal turned off and sorting
		// turned on.
		DragSortController ctrl = new DragSortController(lv);
		ctrl.setDragHandleId(R.id.callerDragIv);
		ctrl.setRemoveEnabled(false);
		ctrl.setSortEnabled(true);
		ctrl.setDragInitMode(DragSortController.ON_DRAG);

		lv.setFloatViewManager(ctrl);
		lv.setOnTouchListener(ctrl);
		lv.setDragEnabled(true);
	}

	/**
	 * Resolves a contact lookup key to its current display name through the contacts lookup URI.
	 * Any exception is logged and counts as no match. When no name is found, it returns the stored
	 * name in parentheses followed by the not-linked text, so a stored name X gives "(X) - " plus
	 * that string.
	 */
	private String getContactName(String lookupVal, String defaultName)
	{
		String result="";
		try {
			Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupVal);  
			Cursor contactCursor = getContentResolver().query(uri, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
			if (contactCursor.moveToFirst()) {
				if (contactCursor.getColumnCount() > 0) {
					result = contactCursor.getString(0);
				}
			}
			contactCursor.close();
		} catch (Exception e) {
			Log.w("SSP Debug", "exception: " + e);
		}

		if (result.length() == 0) {
			result = "(" + defaultName + ") - " + getString(R.string.sel_caller_noLink);
		}

		return result;		
	}

	// update all names from contacts that are found
	private void aktualisiereNamen()
	{
		// A group key takes its name from Helper.getGroupTitle, and any other key from the
		// contacts lookup. A row is written only when its stored name and the new name are both
		// non-null and differ.
		Datenbank dbh = new Datenbank(MyApp.getApp());
		SQLiteDatabase db = dbh.getWritableDatabase();
		Cursor mcursor = db.rawQuery("select _id,name,key from caller where profile=-1", null);
		while ( mcursor.moveToNext() ) {
			long id = mcursor.getLong(0);
			String name = mcursor.getString(mcursor.getColumnIndex("name"));
			String lookupVal = mcursor.getString(mcursor.getColumnIndex("key"));
			String newName = "";
			if (lookupVal != null && lookupVal.contains("_GROUP_ID_")) {
				newName = Helper.getGroupTitle(lookupVal);			
			} else {
				newName = getContactName(lookupVal, name);
			}
			if (name != null && newName != null && !name.equals(newName)) {
				// Double quotes are removed from the new name before it is bound as a parameter.
				// The id is a long read from the row.
				db.execSQL("update caller set name=? where _id=" + id, new Object[] { newName.replace("\"", "") });
			}
		}
		mcursor.close();
		db.close();
		dbh.close();
	}

	/**
	 * Builds the two-line sound summary. A null custom tone means silent, "_default_" leaves that
	 * line empty, and any other value shows the name Helper derives from the URI string. For
	 * example, a null ringtone with a default SMS sound gives the calls title plus the silent
	 * text, then a newline and an empty second line.
	 */
	private String getRingtoneSettings(long callerId)
	{
		String ringTone = "";
		String sms = "";
		Caller caller = SQL.readCaller(callerId);
		
		// ringtone
		if (caller.customRingtone != null) {
			if (caller.customRingtone.equals("_default_")) {
				// nothing
			} else {
				ringTone = getString(R.string.gcr_calls_title) + " " + Helper.getNameFromUriStr(caller.customRingtone);
			}
		} else {
			ringTone = getString(R.string.gcr_calls_title) + " " + getString(R.string.silent);
		}
		
		// sound
		if (caller.customSmsSound != null) {
			if (caller.customSmsSound.equals("_default_")) {
				// nothing
			} else {
				sms = getString(R.string.gcr_sms_title) + " " + Helper.getNameFromUriStr(caller.customSmsSound);
			}
		} else {
			sms = getString(R.string.gcr_sms_title) + " " + getString(R.string.silent);
		}
		
		return ringTone + "\n" + sms;			
	}

	/**
	 * Walks the in-memory list and gives each reorderable group row an order_str of "1;" followed
	 * by a three-digit running count, so the first group gets "1;000" and the second "1;001". Rows
	 * that are skipped don't advance the count.
	 */
	private void storeOrder() 
	{
		// get current order and store to caller table
		Datenbank dbh = new Datenbank(MyApp.getApp());
		SQLiteDatabase db = dbh.getWritableDatabase();

		firstGroupPos = -1;
		int count = 0;
		for (int i=0; i < list.size(); i++) {
			String key = list.get(i).get("key").toString();
			if (key == null || !key.startsWith("_GROUP_ID_") || key.contains("HIDDEN") || key.contains("UNKNOWN")) {
				continue;
			}
			if (firstGroupPos == -1) {
				firstGroupPos = i;
			}
			// order
			String orderStr = "1;" + String.format("%03d", count++);
			db.execSQL(String.format("update caller set order_str='%s' where _id=%d", orderStr, list.get(i).get("id")));
		}

		db.close();
		dbh.close();
	}

}
