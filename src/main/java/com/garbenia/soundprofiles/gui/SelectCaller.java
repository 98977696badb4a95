/*
 * Lists the callers and contact groups stored for one sound profile, each with a summary of how
 * its ringtone, volume, rising-ring and vibration settings differ from the profile values passed
 * in by the intent. On every resume, stored names are first refreshed from the contacts provider
 * or from group titles. The rows are then read with a sort column that puts hidden and unknown
 * entries first, individual contacts next and regular groups last in their saved order. Tapping a
 * row or the add button opens EditCaller with the profile values. Dragging a regular group writes
 * a new order back to the caller table, and firstGroupPos limits where a group may be dropped.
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
import android.widget.TextView;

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
public class SelectCaller extends Activity {

	/**
	 * Row id of the profile whose callers are shown, embedded as a number in every query here. If
	 * no profile row matches, the title for a new profile is used.
	 */
	private long profile = 0;
	private String profMode = "mode_normal";
	private SimpleAdapter listAdapter;
	@SuppressWarnings("unchecked")
	private final List<Map<String, ?>> list = new ArrayList<Map<String, ?>>();
	/**
	 * Position in list of the first regular group, or -1 when there is none. It is static, so
	 * every instance of this activity shares it, and both fillProfileList and storeOrder reset it.
	 */
	private static int firstGroupPos = -1;
	private int callers = 0;
	private static long clickedItemId;
	/**
	 * Profile settings taken from the intent; getDiffs compares each caller against them, and the
	 * click handlers hand them on to EditCaller.
	 */
	private String ringtoneStr = "";
	private String notifytoneStr = "";
	private String riseRtMode = "";
	private int ringVol = 0;
	private int ringVol1 = 0;
	private int notifyVol = 0;
	private int notifyVol1 = 0;
	private int ringVibrate = 0;
	private int notifyVibrate = 0;
	private static final int MENU_EDIT = 0;
	private static final int MENU_UP = 1;
	private static final int MENU_DOWN = 2;
	private static final int MENU_CLOSE = 3;

	public void onCreate(final Bundle savedInstanceState) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			setTheme(android.R.style.Theme_Holo);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_caller);

		// Without extras the fields keep their defaults, so profile stays 0.
		final Bundle extras = getIntent().getExtras();
		if ( extras != null ) {
			profile = extras.getLong("profile");
			profMode = extras.getString("mode");
			ringtoneStr = extras.getString("ringtone");
			notifytoneStr = extras.getString("notifytone");
			riseRtMode = extras.getString("riseRtMode");
			ringVol = extras.getInt("ringVol");
			notifyVol = extras.getInt("notifyVol");
			ringVol1 = extras.getInt("ringVol1");
			notifyVol1 = extras.getInt("notifyVol1");

			ringVibrate = extras.getInt("ringVibrate");
			notifyVibrate = extras.getInt("notifyVibrate");
		}
		String profName = "";
		final Datenbank dbHelper = new Datenbank(MyApp.getApp());
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		final Cursor c = db.rawQuery("select name from profiles where _id=" + profile, null);

		if ( c.moveToFirst() ) {
			profName = c.getString(0);
		}
		c.close();

		db.close();
		dbHelper.close();

		if ( profName.length() > 0 ) {
			setTitle(getString(R.string.sel_caller_title) + ": " + profName);
		} else {
			setTitle(getString(R.string.sel_caller_new_title));
		}

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			getActionBar().setIcon(Helper.getWidgetIcon(Helper.getProfileIconStr((int)profile)));
		}

		final TextView tv = (TextView)findViewById(R.id.selCallerProfileSettingsTv);
		final ListView lv = (ListView)findViewById(R.id.selCallerLv);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// The position indexes the backing list, whose order matches the adapter because
				// fillProfileList and onDrop change both together.
				final long callerId = Long.parseLong(list.get(position).get("id").toString());

				final Intent in = new Intent(SelectCaller.this, EditCaller.class);
				in.putExtra("id", callerId);
				in.putExtra("mode", profMode);
				in.putExtra("profile", profile);
				in.putExtra("ringtone", ringtoneStr);
				in.putExtra("notifytone", notifytoneStr);
				in.putExtra("riseRtMode", riseRtMode);
				in.putExtra("ringVol", ringVol);
				in.putExtra("notifyVol", notifyVol);
				in.putExtra("ringVol1", ringVol1);
				in.putExtra("notifyVol1", notifyVol1);

				startActivity(in);
			}
		});

		final ImageButton btnAdd = (ImageButton)findViewById(R.id.selCallerAddBtn);

		btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				final Intent in = new Intent(SelectCaller.this, EditCaller.class);
				// Id 0 is passed instead of the row id of an existing caller.
				in.putExtra("id", 0L);
				in.putExtra("profile", profile);
				in.putExtra("mode", profMode);
				in.putExtra("ringtone", ringtoneStr);
				in.putExtra("notifytone", notifytoneStr);
				in.putExtra("riseRtMode", riseRtMode);
				in.putExtra("ringVol", ringVol);
				in.putExtra("notifyVol", notifyVol);
				in.putExtra("ringVibrate", ringVibrate);
				in.putExtra("notifyVibrate", notifyVibrate);
				in.putExtra("ringVol1", ringVol1);
				in.putExtra("notifyVol1", notifyVol1);
				startActivity(in);
			}
		});

		final ImageButton btnHelp = (ImageButton)findViewById(R.id.selCallerHelpBtn);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				final Intent in = new Intent(SelectCaller.this, ContextHelp.class);
				in.putExtra("content", "caller");
				startActivity(in);
			}
		});

		final ImageButton btnBack = (ImageButton)findViewById(R.id.selCallerBackBtn);

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refilling on every resume makes edits made in EditCaller show up after returning to this
		// screen.
		fillProfileList();
	}

	private void fillProfileList() {
		aktualisiereNamen(); // unbedingt vor dem Füllen der Liste

		final Datenbank dbHelper = new Datenbank(MyApp.getApp());
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The ord column drives the sort of the whole union as text: '' (hidden) before '0'
		// (unknown) before '1' (contacts) before group strings such as "1;000" and "1;001". UNION
		// drops only rows that are identical in all four columns.
		final String sqlStr =
				"select _id,name,key,'' as ord from caller where profile=" + profile + " and key like '%HIDDEN'" +
				" union " +
				"select _id,name,key,'0' as ord from caller where profile=" + profile + " and key like '%UNKNOWN'" +
				" union " +
				"select _id,name,key,'1' as ord from caller where profile=" + profile + " and key not like '_GROUP_ID_%'" +
				" union " +
				"select _id,name,key,order_str as ord from caller where profile=" + profile +
				" and key like '_GROUP_ID_%' and key not like '%HIDDEN' and key not like '%UNKNOWN' order by ord;";

		list.clear();
		// Reset so that a stale position from an earlier fill can't survive when no regular group
		// is left.
		firstGroupPos = -1;

		final Cursor c = db.rawQuery(sqlStr, null);
		// The arrays are sized from the row count, so the loop index i never passes their end.
		final String[] names = new String[c.getCount()];
		final long[] ids = new long[c.getCount()];
		final String[] prefs = new String[c.getCount()];
		final String[] keys = new String[c.getCount()];
		int i = 0;

		while ( c.moveToNext() ) {
			ids[i] = c.getLong(0);
			names[i] = c.getString(c.getColumnIndex("name"));
			// getDiffs reads the caller again through SQL.readCaller for each row.
			prefs[i] = getDiffs(c.getLong(0));
			keys[i] = c.getString(c.getColumnIndex("key"));

			// Uses the same regular-group test as onDrop and storeOrder, so the first match marks
			// where dragging may begin.
			if ( keys[i] != null && keys[i].startsWith("_GROUP_ID_") && !keys[i].contains("HIDDEN") && !keys[i].contains("UNKNOWN") &&
					firstGroupPos == -1 ) {
				firstGroupPos = i;
			}

			i++;
		}
		callers = i;

		c.close();
		db.close();
		dbHelper.close();

		// showing the caller's differing ringtone/volume settings as prefs in the listview
		for ( int j = 0; j < ids.length; j++ ) {
			final HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("id", ids[j]);
			item.put("name", names[j]);
			item.put("prefs", prefs[j]);
			item.put("key", keys[j]);

			// only regular groups can be reordered
			if ( keys[j] != null && keys[j].contains("_GROUP_ID_") && !keys[j].contains("UNKNOWN") && !keys[j].contains("HIDDEN") ) {
				item.put("drag", R.drawable.drag_updown);
			} else {
				item.put("drag", R.drawable.inactive_profile);
			}
			list.add(item);
		}

		final DragSortListView lv = (DragSortListView)findViewById(R.id.selCallerLv);
		// Only name, prefs and drag are bound to views; id and key stay in each map for the click
		// and drop handlers.
		listAdapter = new SimpleAdapter(this, list, R.layout.caller_list_item, new String[] { "name", "prefs", "drag" }, new int[] {
				R.id.callerNameTv, R.id.callerPrefsTv, R.id.callerDragIv } );
		lv.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
		lv.setDropListener(onDrop);
		lv.setRemoveListener(onRemove);

		// Dragging starts only from the drag image of a row, and swipe removal is switched off.
		final DragSortController controller = new DragSortController(lv);
		controller.setDragHandleId(R.id.callerDragIv);
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_DRAG);
		lv.setFloatViewManager(controller);
		lv.setOnTouchListener(controller);
		lv.setDragEnabled(true);
	}

	/**
	 * Resolves a contact lookup key to its current display name, falling back to a marked form of
	 * the stored name.
	 */
	private String getContactName(final String uriStr, final String defStr) {
		String name = "";
		try {
			final Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, uriStr);
			final Cursor cur = getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			if ( cur.moveToFirst() ) {
				if ( cur.getColumnCount() > 0 ) {
					name = cur.getString(0);
				}
			}
			// If query returns null, moveToFirst throws a NullPointerException, which the catch
			// below handles, so the stored-name fallback is used.
			cur.close();
		} catch ( final Exception e ) {
			Log.w("SSP", "exception: " + e);
		}
		// If the lookup finds no name or throws, the stored name is shown in parentheses with a
		// "no link" marker. A stored name that already has the marker is kept as it is.
		if ( name.length() == 0 ) {
			final String noLink = ") - " + getString(R.string.sel_caller_noLink);
			name = defStr != null && defStr.endsWith(noLink) ? defStr : "(" + defStr + noLink;
		}
		return name;
	}

	/**
	 * Must run before the rows are read, because the names it writes are the ones the list shows.
	 */
	private void aktualisiereNamen() { // Check auf fehlerhafte Namen und fehlerhafte Namen durch korrekte ersetzen.
		final Datenbank dbHelper = new Datenbank(MyApp.getApp());
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		final Cursor c = db.rawQuery("select _id,name,key from caller where profile=" + profile, null);

		while ( c.moveToNext() ) {
			final long callerId = c.getLong(0);
			final String gespName = c.getString(c.getColumnIndex("name"));
			final String gespKey = c.getString(c.getColumnIndex("key"));
			String newName = "";
			// Group keys get their title from Helper; any other key is treated as a contact lookup
			// key.
			if ( gespKey != null && gespKey.contains("_GROUP_ID_") ) {
				newName = Helper.getGroupTitle(gespKey);
			} else {
				newName = getContactName(gespKey, gespName);
			}
			// Writes only when the name changed. A stored name that already carries the no-link
			// marker comes back unchanged, so the parentheses are not nested again on later
			// resumes. Double quotes are stripped because the name sits inside a double-quoted SQL
			// literal.
			if ( gespName != null && newName != null && !gespName.equals(newName) ) {
				db.execSQL("update caller set name=\"" + newName.replace("\"", "") + "\" where _id=" + callerId);
			}
		}

		c.close();
		db.close();
		dbHelper.close();
	}

	/**
	 * Builds a two-part summary of the settings in which caller id differs from this profile. Each
	 * part starts with its header, and the result is empty when nothing differs.
	 */
	private String getDiffs(final long id) {
		String callPrefs = "";
		String smsPrefs = "";

		final Caller caller = SQL.readCaller(id);

		// This sets only the object read for this summary, so in vibration mode every caller
		// counts as vibrating.
		if ( profMode.equals("mode_vibration") ) {
			caller.ringVibr = 1;
			caller.smsVibr = 1;
		}

		// A null ringtone is shown as silent; "_default_" adds nothing, because it follows the
		// profile.
		if ( caller.customRingtone != null ) {
			if ( !caller.customRingtone.equals("_default_") ) {
				callPrefs = getString(R.string.sel_caller_ringtone) + " " + Helper.getNameFromUriStr(caller.customRingtone);
			}
		} else {
			callPrefs = getString(R.string.sel_caller_ringtone) + " " + getString(R.string.silent);
		}

		// Example: profile ringVol 5 and ringVol1 5, caller 3 and 7, gives "<vol> 3 (7)". The
		// value in parentheses appears only when the increase is above the start volume.
		if ( !profMode.equals("mode_useCurrentVol") ) {
			if ( caller.ringVol != ringVol || caller.ringVolIncrease != ringVol1 ) {
				if ( callPrefs.length() > 0 ) {
					callPrefs += "; ";
				}
				callPrefs += getString(R.string.sel_caller_vol) + " " + caller.ringVol;

				if ( caller.ringVolIncrease > caller.ringVol ) {
					callPrefs = callPrefs + " (" + caller.ringVolIncrease + ")";
				}
			}
		}

		// rising ringtone differs from the profile setting
		if ( caller.risingRing != null && riseRtMode != null && (
				riseRtMode.equals("") &&
				caller.risingRing.equals("on") ||
				!riseRtMode.equals("") && caller.risingRing.equals("off") ) ) {
			// Reached when the profile has rising ring off (empty riseRtMode) and the caller has
			// it on, or the profile has it on and the caller off. && binds tighter than ||.
			if ( callPrefs.length() > 0 ) {
				callPrefs += "; ";
			}
			if ( caller.risingRing.equals("on") ) {
				callPrefs += getString(R.string.sel_caller_rising) + " " + getString(R.string.sel_caller_vibr_on);
			} else {
				callPrefs += getString(R.string.sel_caller_rising) + " " + getString(R.string.sel_caller_vibr_off);
			}
		}

		// In vibration mode caller.ringVibr was forced to 1 above, so this shows only when
		// ringVibrate is not 1.
		if ( ringVibrate != caller.ringVibr ) {
			if ( callPrefs.length() > 0 ) {
				callPrefs += "; ";
			}
			if ( caller.ringVibr == 1 ) {
				callPrefs += getString(R.string.sel_caller_vibr) + " " + getString(R.string.sel_caller_vibr_on);
			} else {
				callPrefs += getString(R.string.sel_caller_vibr) + " " + getString(R.string.sel_caller_vibr_off);
			}
		}

		// Same rules as the ringtone above, applied to the message sound.
		if ( caller.customSmsSound != null ) {
			if ( !caller.customSmsSound.equals("_default_") ) {
				smsPrefs = getString(R.string.sel_caller_nfSound) + " " + Helper.getNameFromUriStr(caller.customSmsSound);
			}
		} else {
			smsPrefs = getString(R.string.sel_caller_nfSound) + " " + getString(R.string.silent);
		}

		if ( !profMode.equals("mode_useCurrentVol") ) {
			if ( caller.smsVol != notifyVol || caller.smsVolIncrease != notifyVol1 ) {
				if ( smsPrefs.length() > 0 ) {
					smsPrefs += "; ";
				}
				smsPrefs += getString(R.string.sel_caller_vol) + " " + caller.smsVol;

				if ( caller.smsVolIncrease > caller.smsVol ) {
					smsPrefs = smsPrefs + " (" + caller.smsVolIncrease + ")";
				}
			}
		}

		if ( notifyVibrate != caller.smsVibr ) {
			if ( smsPrefs.length() > 0 ) {
				smsPrefs += "; ";
			}
			if ( caller.smsVibr == 1 ) {
				smsPrefs += getString(R.string.sel_caller_vibr) + " " + getString(R.string.sel_caller_vibr_on);
			} else {
				smsPrefs += getString(R.string.sel_caller_vibr) + " " + getString(R.string.sel_caller_vibr_off);
			}
		}

		// The call part ends with a newline, so the message part starts on a second line of the
		// list item.
		if ( callPrefs.length() > 0 ) {
			callPrefs = getString(R.string.sel_caller_callsHeader) + ": " + callPrefs + "\n";
		}

		if ( smsPrefs.length() > 0 ) {
			smsPrefs = getString(R.string.sel_caller_smsHeader) + ": " + smsPrefs;
		}

		return callPrefs + smsPrefs;
	}

	/**
	 * Moves a dragged regular group within list and then saves the new order of all groups.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(final int from, int to) {

			// groups cannot be moved above the first regular group
			if ( to < firstGroupPos ) {
				// Example: with firstGroupPos 4, a drop at 1 lands at 4, the top of the group
				// block.
				to = firstGroupPos;
			}

			if ( from != to ) {
				final String key = list.get(from).get("key").toString();
				// Contacts and hidden or unknown entries keep their place even if dragged.
				if ( key != null && key.contains("_GROUP_ID_") && !key.contains("HIDDEN") && !key.contains("UNKNOWN") ) {

					// The item is removed before it is inserted at to, so to counts positions in
					// the shortened list, which matches the target index of the drop.
					final Map<String, ?> item = list.get(from);
					list.remove(item);
					list.add(to, item);

					listAdapter.notifyDataSetChanged();

					storeOrder();
				}
			}
		}
	};

	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		public void remove(final int which) {

		}
	};

	/**
	 * Rewrites order_str for every regular group in its current list position and recomputes
	 * firstGroupPos.
	 */
	private void storeOrder() {
		final Datenbank dbHelper = new Datenbank(MyApp.getApp());
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		String orderStr = "";
		firstGroupPos = -1;

		int count = 0;
		for ( int j = 0; j < list.size(); j++ ) {
			final String key = list.get(j).get("key").toString();
			if ( key != null && key.startsWith("_GROUP_ID_") && !key.contains("HIDDEN") && !key.contains("UNKNOWN") ) {
				if ( firstGroupPos == -1 ) {
					firstGroupPos = j;
				}
				// Zero-padding to three digits keeps text order equal to numeric order up to 999
				// groups. For example, count=2 gives "1;002" and count=12 gives "1;012", and "1;002" sorts
				// before "1;012".
				orderStr = "1;" + String.format("%03d", count);
				count++;
				// The "1;" prefix makes every group string sort after the '1' used for contacts in
				// fillProfileList. Each group is written by its own update statement.
				db.execSQL(String.format("update caller set order_str='%s' where _id=%d", orderStr, list.get(j).get("id")));
			}
		}

		db.close();
		dbHelper.close();
	}
}
