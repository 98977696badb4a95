/*
 * Lets the user pick a contact group, or one of two fixed entries (hidden and unknown), for the
 * profile passed in the "profile" extra, and returns the choice to the activity that started it.
 * fillList rebuilds the rows on every resume from the system contact groups, and always puts the
 * two fixed entries first. A tap asks alreadyInList whether the caller table already holds that
 * group's key for the profile. If the key is free, the activity returns RESULT_OK with the id and
 * a display title; if not, it shows a toast and stays open.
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

@SuppressLint("NewApi")
public class GroupPicker extends Activity
{
	/**
	 * Stays 0 when no "profile" extra is passed.
	 */
	private long profile = 0;
	private final List<Map<String, ?>> list = new ArrayList<Map<String, ?>>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_picker);
		setTitle(getString(R.string.ced_groupPickerTitle));
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			getActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			profile = extras.getLong("profile", 0);
		}

		ListView groupLv = (ListView) findViewById(R.id.groupPickerLv);
		groupLv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				if (!alreadyInList(position)) {
					// The result intent has no action or data and carries only the "id" and
					// "title" extras.
					Intent intent = new Intent((String) null, (Uri) null);
					intent.putExtra("id", list.get(position).get("id").toString());
					// The title is built as the group title with the account in parentheses: title
					// T and account A give "T (A)". The two fixed entries have no account, so they
					// return only their title.
					String title = "";
					if (list.get(position) != null) {
						if (list.get(position).get("title") != null) {
							title += list.get(position).get("title").toString();
						}
						if (list.get(position).get("account") != null) {
							title += " (" + list.get(position).get("account").toString() + ")";
						}
					}
					intent.putExtra("title", title);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					Toast.makeText(GroupPicker.this, getString(R.string.ced_errorGroupInUse), Toast.LENGTH_SHORT).show();				
				}				
			}
		});
	}

	@Override
	public void onResume()
	{
	    super.onResume();
		fillList();
	}

    /**
     * Every menu item is reported as handled, but only the home button closes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
        }
        return true;
    }

	/**
	 * Closes without setting a result, so the starting activity receives RESULT_CANCELED.
	 */
	public void groupPickerCloseClicked(View view)
	{
		finish();
	}
	
	private void fillList()
	{
		list.clear();
		String[] groupProj = new String[] { ContactsContract.Groups._ID, ContactsContract.Groups.TITLE, ContactsContract.Groups.ACCOUNT_NAME };
		// Queries every contact group with no filter and no sort order.
		Cursor cursor = getContentResolver().query(ContactsContract.Groups.CONTENT_URI, groupProj, null, null, null);
		int count = cursor.getCount();
		String ids[] = new String[count];
		String titles[] = new String[count];
		String accounts[] = new String[count];
		int j = 0;
		while (cursor.moveToNext()) {
			ids[j] = cursor.getString(0);
			titles[j] = cursor.getString(1);
			accounts[j] = cursor.getString(2);
			j++;
		}
		cursor.close();

		// always show hidden group as first entry
		@SuppressWarnings("rawtypes")
		HashMap map = new HashMap();
		map.put("id", MyApp.GROUP_HIDDEN_ID);
		map.put("title", getString(R.string.ced_groupHidden));
		list.add(map);

		// always show unknown group as second entry
		map = new HashMap();
		map.put("id", MyApp.GROUP_UNKNOWN_ID);
		map.put("title", getString(R.string.ced_groupUnknown));
		list.add(map);

		// Group rows come after the two fixed entries, so cursor row i appears at list index i +
		// 2.
		for (int i = 0; i < count; i++) {
			@SuppressWarnings("rawtypes")
			HashMap item = new HashMap();
			item.put("id", ids[i]);
			item.put("title", titles[i]);
			item.put("account", accounts[i]);
			list.add(item);
		}
		ListView lv = (ListView) findViewById(R.id.groupPickerLv);
		String[] from = new String[] { "title", "account" };
		int[] to = new int[] { R.id.groupNameTv, R.id.groupAccountNameTv };

		SimpleAdapter listAdapter = new SimpleAdapter(this, list, R.layout.group_list_item, from, to);
		lv.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Turns the row id into a caller key: "-2" maps to the hidden-group key, "-1" to the
	 * unknown-group key, and any other id is appended to CALLER_GROUP_ID, so id "7" gives
	 * CALLER_GROUP_ID + "7". It returns true when the caller table already has a row with that key
	 * for this profile.
	 */
	private boolean alreadyInList(int position)
	{
		String groupId = "";
		if (list.get(position).get("id").toString().equals("-2")) {
			groupId = MyApp.CALLER_GROUP_ID + MyApp.GROUP_HIDDEN;
		} else if (list.get(position).get("id").toString().equals("-1")) {
			groupId = MyApp.CALLER_GROUP_ID + MyApp.GROUP_UNKNOWN;
		} else {
			groupId = MyApp.CALLER_GROUP_ID + list.get(position).get("id").toString();
		}
		Datenbank dbh = new Datenbank(MyApp.getApp());
		SQLiteDatabase db = dbh.getReadableDatabase();
	    Cursor mcursor=db.rawQuery("select _id from caller where profile=" + profile + " and key=?", new String[] { groupId });
		boolean found = mcursor.moveToFirst();
		mcursor.close();
		db.close();
		dbh.close();
		return found;
	}

}
