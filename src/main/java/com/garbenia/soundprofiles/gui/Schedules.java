/*
 * Shows every stored schedule in a list with its name, profile, conditions and fallback profile,
 * and lets the user open, add or globally enable schedules. fillList reads the schedules and
 * profiles tables and builds one map per schedule through SQL.readSchedule, readWeekSched and
 * readWifiSched. It then binds the shared list field to a SimpleAdapter. Item clicks and the add
 * button start SchedEdit with a schedule id, where 0 means a new one. The checkbox switches
 * schedule use by updating the database and the "schedActivated" preference, and a receiver
 * registered between onResume and onPause refreshes the list on schedule changes.
 */
package com.garbenia.soundprofiles.gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.Datenbank;
import com.garbenia.soundprofiles.common.Helper;
import com.garbenia.soundprofiles.common.MyApp;
import com.garbenia.soundprofiles.common.SQL;
import com.garbenia.soundprofiles.common.Schedule;
import com.garbenia.soundprofiles.common.WeekSched;
import com.garbenia.soundprofiles.common.WifiSched;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Schedules extends Activity {
	
	/**
	 * Rows backing the adapter; fillList clears and refills it in place, so click positions map
	 * directly to entries here.
	 */
	private final List<Map<String, ?>> list = new ArrayList<Map<String, ?>>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedules);
		
		setTitle(getString(R.string.sched_title));
		
		final CheckBox activateCb = (CheckBox) findViewById(R.id.schedActivateCb);
		final ListView lv = (ListView) findViewById(R.id.schedLv);

		// set whether to use schedules or not
		activateCb.setChecked(Helper.isSchedActivated());
		
		// handler for schedule list
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parentView, final View childView, final int position, final long id) {			
				// The row's "id" value is the schedules _id stored by fillList; parsing its text
				// turns it back into the long extra SchedEdit receives.
				long lSchedId = Long.parseLong((list.get(position)).get("id").toString());

				Intent intent = new Intent(Schedules.this, SchedEdit.class);
				intent.putExtra("schedId", lSchedId);
				startActivity(intent);	
			}
		});

		// change whether to use schedules or not
		activateCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Datenbank db = new Datenbank(MyApp.getApp());
				SQLiteDatabase writeable = db.getWritableDatabase();
				if (isChecked) {
					// "activating" a schedule means to activate the current fallback profile and
					// to select the appropriate schedule for usage (set it active), although this
					// schedule must not be actually entered already and its conditions may not 
					// match at all !!!
					// so this is a pure "try" - snapshot of the current fallback scenario

					Schedule schedule = Helper.getFallbackFromHistory(Helper.getWifiConn(), writeable);
					// Only a fallback with both a profile and a schedule id above 0 changes
					// anything, activating that profile and marking the schedule active=2;
					// otherwise nothing is activated, but the preference below is still saved as
					// on.
					if (schedule.profile>0 && schedule.id>0) {
						SQL.setActiveProfile(schedule.profile);
						Helper.activateProfile(SQL.readProfile(schedule.profile), false, Schedules.this);

						// set schedule active
						writeable.execSQL("update schedules set active=2 where _id=" + schedule.id);
					}
				} else {
					// take the currently active schedule as first one, then reset all active schedules
					Helper.setActiveSchedFirst(writeable);
					// setActiveSchedFirst runs while the active=2 mark still exists; afterwards
					// every such row is demoted to 1.
					writeable.execSQL("update schedules set active=1 where active=2");
					Helper.setSchedReactivateStatus(false);
				}
				// The connection is closed before fillList, which opens its own, so the refreshed
				// list shows the new active marks.
				writeable.close();
				db.close();

				fillList();
				
				ContextWrapper appContext = MyApp.getAppCtx();
				SharedPreferences prefs = appContext.getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", Context.MODE_PRIVATE);
		        SharedPreferences.Editor editor = prefs.edit();
		        // commit writes synchronously, and the flag is saved in both directions, even when
		        // no schedule could be activated.
		        editor.putBoolean("schedActivated", isChecked);
		        editor.commit();
			}
		});

		
		final ImageButton addBtn = (ImageButton) findViewById(R.id.schedAddBtn);

		addBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Schedules.this, SchedEdit.class);
				// new schedule (id==0)
				intent.putExtra("schedId", 0L);
				startActivity(intent);				
			}
		});		

		final ImageButton backBtn = (ImageButton) findViewById(R.id.schedBackBtn);
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}
	
	@Override
	public void onResume() {
		super.onResume();
		fillList();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MyApp.SCHEDULE_CHANGED_BROADCAST_ACTION);
        // Pairs with unregisterReceiver in onPause; unregistering a receiver that is not
        // registered throws, so both calls must stay in these matching lifecycle methods.
        registerReceiver(receiver, filter);
        
        CheckBox activateCb = (CheckBox) findViewById(R.id.schedActivateCb);
		// If the stored flag differs from the box's state, setChecked fires the change listener,
		// which runs the same database updates as a user toggle.
		activateCb.setChecked(Helper.isSchedActivated());
	}

    @Override
    protected void onPause() {
    	unregisterReceiver(receiver);
    	super.onPause();
    }

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent serviceIntent) {
			// Rebuilds the whole list on each schedule-changed broadcast received while the
			// activity is resumed.
			fillList();
		}
	};

	// populate listview with schedules
    private void fillList() {
    	Datenbank db = new Datenbank(MyApp.getApp());
    	SQLiteDatabase readable = db.getReadableDatabase();
    	
    	HashMap<Integer, String> profiles = new HashMap<Integer, String>();
    	String condition = "";
    	String conn = "";
  
    	list.clear();
    	// The schedules cursor is opened first but iterated only after the profile names are
    	// loaded into the map.
    	Cursor csr_sched = readable.rawQuery("select _id,active from schedules", null);  	
    	
    	Cursor csr_profiles = readable.rawQuery("select _id,name from profiles", null); 
		while (csr_profiles.moveToNext()) {
			// Profile ids are narrowed to int to match the Integer keys looked up through
			// sc.profile and sc.fallbackProfile.
			int id = (int) csr_profiles.getLong(0);
			String name = csr_profiles.getString(1);
			profiles.put(id, name);
		}
		csr_profiles.close();

    	int i = 0;
    	int activePos = -1;
		while (csr_sched.moveToNext()) {
			long id = csr_sched.getLong(0);
			int active = csr_sched.getInt(1);
			
			condition = "";			
			conn = "";
			Schedule sc = SQL.readSchedule(id);
			WeekSched wSc = SQL.readWeekSched(id);
			WifiSched wifiSc = SQL.readWifiSched(id);

			// The and/or connector is shown only when both time and WiFi conditions are on; any
			// logicConn other than "and" reads as or.
			if (sc.timeOn==1 && sc.wifiOn==1) {					
				if (sc.logicConn.equals("and")) conn = getString(R.string.sched_conn_and);
				else conn = getString(R.string.sched_conn_or);
			}
    	
			String textProf = getString(R.string.sched_profile) + " " + profiles.get(sc.profile);
			if (sc.name.length() > 0) textProf = sc.name + "\n" + textProf;
			
			// Disabled schedules (schedOn 0) get the off label as their first line.
			if (sc.schedOn==0) textProf = getString(R.string.sched_off) + "\n" + textProf;
			String textProfFallback = getString(R.string.sched_fbprofile) + " " + profiles.get(sc.fallbackProfile);
			String textTime = "";
			if (sc.timeOn==1) {
				String textWd = Helper.getWeekSchedText(wSc);
				String textTime2 = Helper.getTimeSchedText(wSc); 
				textTime = textWd + " " + textTime2; 
			}
			String textWifi = "";
			if (sc.wifiOn==1) {
				// The two WiFi marker values are shown as fixed texts; any other value is shown as
				// the SSID itself.
				if (wifiSc.ssid.equals(MyApp.anyWifiConnected)) {
					textWifi = getString(R.string.sched_wifi) + " " + getString(R.string.sched_anyWifiConnected);				
				} else if (wifiSc.ssid.equals(MyApp.wifiNotConnected)) {
					textWifi = getString(R.string.sched_noWifi);										
				} else {
					textWifi = getString(R.string.sched_wifi) + " " + wifiSc.ssid;					
				}
			}
			
			// Example: time and WiFi both on with logicConn "and" give the time text, a newline,
			// the and-word, a newline, then the WiFi text; with stick 1 a priority line is
			// appended.
			if (sc.timeOn==1) condition = condition + textTime;
			if (sc.wifiOn==1 && sc.timeOn==1) condition = condition + "\n" + conn + "\n";
			if (sc.wifiOn==1) condition = condition + textWifi;
			if (sc.stick==1) condition = condition + "\n" + getString(R.string.sched_priority);
			
    		Map<String, Object> h = new HashMap<String, Object>();
    		h.put("id", id);
    		// active 2 marks the running schedule and selects the activate icon; any other value
    		// shows the inactive one.
    		if (active==2) h.put("image", R.drawable.activate);
    		else h.put("image", R.drawable.inactive_profile);
    		h.put("profile", textProf);
    		h.put("fallbackProfile", textProfFallback);
    		h.put("conditions", condition);
			list.add(h);
			
			// If several rows are marked 2, the last one becomes the scroll target.
			if (active==2) activePos = i;
			
			i++;
		}
      
		csr_sched.close();

		readable.close();
		db.close();
		
		ListView lv = (ListView) findViewById(R.id.schedLv);
		// The "id" entry is bound to no view; it is kept only for the click handler.
		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.schedule_list_item,
						new String[] {"image", "profile", "conditions", "fallbackProfile" }, 
						new int[] {R.id.schedIv, R.id.schedProfileTv, R.id.schedConditionTv, R.id.schedFallbackTv });
		lv.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		if (activePos != -1) {
			// Scrolls so the active schedule is in view after each rebuild.
			lv.setSelection(activePos);
		}
    }

}
