/*
 * Builds a dialog-style screen in code for switching the active sound profile at once, turning
 * schedules on or off, or starting a timer that activates another profile and sets an alarm for
 * switching back. onCreate reads the profiles through ProfileList, builds the views, and then
 * attaches listeners that write through SQL and Helper and usually close the activity. A pending
 * timer is read from shared preferences, and while it exists the timer controls are shown locked.
 * Between onResume and onPause a broadcast receiver keeps the radio selection in line with the
 * stored active profile.
 */
package com.garbenia.soundprofiles.gui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.AlarmReceiver;
import com.garbenia.soundprofiles.common.Helper;
import com.garbenia.soundprofiles.common.MyApp;
import com.garbenia.soundprofiles.common.Profile;
import com.garbenia.soundprofiles.common.ProfileList;
import com.garbenia.soundprofiles.common.SQL;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class QuickProfileSelect extends Activity {

	/**
	 * Holds one radio button per profile, and each button's view id is the profile id, so a
	 * checked id can be used directly as a profile id.
	 */
	RadioGroup rg;
	/**
	 * Set while the buttons are built to the profile flagged active; stays 0 if no profile is
	 * flagged.
	 */
	long activeProfileId = 0;
	String activeProfileName = "";
	int durationMinutes = 15;
	
	int timerPrefsProfileId = 0;
	long timerPrefsMs = 0;
	boolean timerReactivateSchedules = false;
	/**
	 * False only while the receiver moves the selection in code, so that move does not activate a
	 * profile and close the screen.
	 */
	boolean rgChangeListenerOn = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // The theme must be set before super.onCreate for it to apply to the window.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	    	setTheme(android.R.style.Theme_Holo_Dialog);
	    }

	    super.onCreate(savedInstanceState);

	    // Converts 40 dp to pixels as the row height; at a density of 2.0 this gives 80 px.
	    int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
	    LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, pixels);
	    
	    final boolean schedActivated = Helper.isSchedActivated();	
	    final ProfileList plist = new ProfileList();
	    plist.fill();
	    RadioButton[] rb = new RadioButton[plist.ids.length];
	    
	    LinearLayout ll = new LinearLayout(this);
	    ll.setOrientation(LinearLayout.VERTICAL);
	    ll.setMinimumHeight(200);
	    
	    rg = new RadioGroup(this);
	    rg.setOrientation(RadioGroup.VERTICAL);
	    for (int i = 0; i < plist.ids.length; i++){
	    	rb[i] = new RadioButton(this);
	    	rb[i].setId((int)plist.ids[i]);
	    	rb[i].setText(plist.names[i]);
	    	rb[i].setLayoutParams(llp2);
	    	// An active value of 1 marks the current profile, whose name is later used in the
	    	// switch-back preview text.
	    	if (plist.active[i] == 1) {
	    		rb[i].setChecked(true);
	    		activeProfileId = plist.ids[i];
	    		activeProfileName = plist.names[i];
	    	}
	    	rg.addView(rb[i]);
	    }
	    ll.addView(rg);
		    
	    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    llp.setMargins(0, 20, 0, 0); // left, top, right, bottom
	    
	    LinearLayout.LayoutParams llp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    llp3.setMargins(20, 20, 0, 0); // left, top, right, bottom
	    
	    
	    final CheckBox schedCheckBox = new CheckBox(this);
	    schedCheckBox.setText(getString(R.string.widget_activatescheds));
	    schedCheckBox.setChecked(schedActivated);
	    schedCheckBox.setLayoutParams(llp2);
	    // Profile id 2 is handled on its own throughout: choosing it turns schedules off, and here
	    // the checkbox is locked while it is active and schedules are off.
	    if ((SQL.getActiveProfile() == 2) && (!schedActivated)) {
	    	schedCheckBox.setEnabled(false);
	    } else {
	    	schedCheckBox.setEnabled(true);
	    }
	    ll.addView(schedCheckBox, llp);
	    
	    final CheckBox timerCb = new CheckBox(this);
	    timerCb.setText(getString(R.string.quickselect_timerCb));
	    timerCb.setChecked(false);
	    timerCb.setLayoutParams(llp2);	    
	    ll.addView(timerCb);
	    
	    final LinearLayout timerLl = new LinearLayout(this);
	    timerLl.setOrientation(LinearLayout.VERTICAL);
	    timerLl.setGravity(Gravity.CENTER);
	    timerLl.setVisibility(View.GONE);
	    
	    final TextView profileTv = new TextView(this);
	    profileTv.setText(R.string.quickselect_profileSp);
	    final TextView durationTv = new TextView(this);
	    durationTv.setText(R.string.quickselect_durationSp);    
	    final TextView backTimeTv = new TextView(this);
    
	    
	    final ProfileList activeProfileExcludedList = new ProfileList();
	    // The spinner leaves out the active profile, and position N in the spinner is later used
	    // to index this list's ids, so names and ids must stay in the same order.
	    activeProfileExcludedList.fillNamesWithException(SQL.getActiveProfile());

	    final Spinner profileSp = new Spinner(this);
	    final Spinner durationSp = new Spinner(this);
		
	    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, activeProfileExcludedList.names);
	    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    profileSp.setAdapter(spinnerArrayAdapter);
	    
	    String[] durationTextArray = getResources().getStringArray(R.array.time_duration_anzeige);
	    ArrayAdapter<String> durationSpinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, durationTextArray);
	    durationSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    durationSp.setAdapter(durationSpinnerArrayAdapter);
	    
	    timerLl.addView(profileTv, llp3);	    
		timerLl.addView(profileSp);
		timerLl.addView(durationTv, llp3);
		timerLl.addView(durationSp);
		timerLl.addView(backTimeTv, llp3);
		backTimeTv.setMinWidth(Math.round(getResources().getDisplayMetrics().density * 200));
		
		ll.addView(timerLl);
		
		// Must run before the check below, which depends on the fields it fills.
		readTimerPrefs();
		// A stored profile id above 0 means a timer is pending. Passing 0 minutes makes the text
		// use the stored alarm time, and the pickers are hidden so a second timer cannot be set up
		// here. The checkbox states set here do not trigger listeners, because those are attached
		// later.
		if (timerPrefsProfileId > 0) {
			Profile tprofile = SQL.readProfile(timerPrefsProfileId);
			backTimeTv.setText(getSwitchBackText(timerPrefsMs, tprofile.name, 0));

			profileSp.setVisibility(View.GONE);
			profileTv.setVisibility(View.GONE);			
			durationSp.setVisibility(View.GONE);
			durationTv.setVisibility(View.GONE);
			
			timerCb.setChecked(true);
			timerLl.setVisibility(View.VISIBLE);
			schedCheckBox.setEnabled(false);				
		}
	    
	    final LinearLayout buttonRow = new LinearLayout(this);
	    buttonRow.setOrientation(LinearLayout.HORIZONTAL);
	    buttonRow.setGravity(Gravity.CENTER);	    
	    final ImageButton btnActivate = new ImageButton(this);
	    btnActivate.setImageResource(R.drawable.activate);
	    final ImageButton btnLaunch = new ImageButton(this);
	    btnLaunch.setImageResource(R.drawable.launch);
	    final ImageButton btnCancel = new ImageButton(this);
	    btnCancel.setImageResource(R.drawable.cancel);
	    btnActivate.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
	    btnLaunch.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
	    btnCancel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
	    buttonRow.addView(btnActivate);
	    buttonRow.addView(btnLaunch);
	    buttonRow.addView(btnCancel);
	    ll.addView(buttonRow, llp);
	    
	    ScrollView sv = new ScrollView(this);
	    sv.addView(ll);
        setContentView(sv);

        // Any selection activates the chosen profile at once and closes the screen. For id 2,
        // schedules that were on are flagged for reactivation and then turned off. For other ids,
        // a pending reactivation re-checks the schedule box, which also fires that box's listener
        // and stores the schedule status.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            	if (rgChangeListenerOn) {
                	long id = checkedId;
                	if (id == 2) {
                		if (Helper.isSchedActivated()) {
                			Helper.setSchedReactivateStatus(true);
                		}
                		schedCheckBox.setEnabled(false);
                		Helper.setSchedStatus(false);
                	} else {
                		if ((!schedCheckBox.isChecked()) && (Helper.getSchedReactivateStatus())) {
                			schedCheckBox.setChecked(true);
                			Toast.makeText(QuickProfileSelect.this, getString(R.string.sched_activated_msg), Toast.LENGTH_SHORT).show();
                		}
                		schedCheckBox.setEnabled(true);
                	}
                	// The active id is stored before the profile is read and applied.
                	SQL.setActiveProfile(id);
                	Profile profileToActivate = SQL.readProfile(id);
                	Helper.activateProfile(profileToActivate, true, QuickProfileSelect.this);
                	if (id == 2) {Toast.makeText(QuickProfileSelect.this, getString(R.string.sched_deactivated_msg), Toast.LENGTH_SHORT).show();}
                	
                	finish();
            	}
            }
        });
        
        // Works only with a profile chosen in the spinner when no timer is pending (timerPrefsMs
        // is 0); with a pending timer the button just closes. Without the timer box it applies the
        // checked radio button, whose id is -1 if none is checked.
        btnActivate.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			if (timerCb.isChecked()) {
    				if (timerPrefsMs == 0) {
    					int durationPos = durationSp.getSelectedItemPosition();
    					int[] durationInt = getResources().getIntArray(R.array.time_duration_werte);
    					// The values array matches the display array by position, so a spinner row
    					// meaning 30 gives an alarm at now plus 1,800,000 ms.
    					int durationInMinutes = durationInt[durationPos];
    					long ms = System.currentTimeMillis();
    					long alarmMs = ms + ((long) durationInMinutes * 60 * 1000);
    					// Stores the profile active before the switch together with the alarm
    					// time, so readTimerPrefs can find the pending timer later.
    					Helper.writeTimerPrefs(activeProfileId, alarmMs);
    					Helper.setSchedStatus(false);
    				
    					// fixed id of the timer switch-back alarm
    					Intent alarmIntent = new Intent(QuickProfileSelect.this, AlarmReceiver.class);
    					// The same -444 is used as the extra and as the request code; with
    					// FLAG_UPDATE_CURRENT a new timer reuses the same pending intent and its
    					// alarm replaces the earlier one.
    					alarmIntent.putExtra("alarmID", -444L);
    					AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);		
    					am.set(AlarmManager.RTC_WAKEUP, alarmMs, PendingIntent.getBroadcast(QuickProfileSelect.this, -444, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    					
    					long profileid = activeProfileExcludedList.ids[profileSp.getSelectedItemPosition()];					
    					SQL.setActiveProfile(profileid);
    					Profile profileToActivate = SQL.readProfile(profileid);				
    					Helper.activateProfile(profileToActivate, true, QuickProfileSelect.this);
    				}				
    			} else {
    				long id = rg.getCheckedRadioButtonId();
    				SQL.setActiveProfile(id);
    				Profile profileToActivate = SQL.readProfile(id);
    				Helper.activateProfile(profileToActivate, true, QuickProfileSelect.this);
    			}	      		
    			finish();
    		}
    	});
        
    	btnLaunch.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			Intent i = new Intent(QuickProfileSelect.this, SelectProfile.class);
    	    	startActivity(i);
    			finish();
    		}
    	});
    	
    	btnCancel.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			finish();
    		}
    	});
    	
        schedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	Helper.setSchedStatus(isChecked);
            	if (!isChecked) {
            		Helper.setSchedReactivateStatus(false);
            		Toast.makeText(QuickProfileSelect.this, getString(R.string.sched_deactivated_msg), Toast.LENGTH_SHORT).show();
            	} else {
            		Toast.makeText(QuickProfileSelect.this, getString(R.string.sched_activated_msg), Toast.LENGTH_SHORT).show();
            	}
            }
        });
        
        // Checking the box shows a preview for the selected duration. Unchecking it while a timer
        // is pending clears the stored timer, restores schedules if they were flagged, shows the
        // pickers again and resets the duration to its first entry.
        timerCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if(isChecked) {
            		timerLl.setVisibility(View.VISIBLE);
            		int durationPos = durationSp.getSelectedItemPosition();
    				int[] durationInt = getResources().getIntArray(R.array.time_duration_werte);
    				int durationInMinutes = durationInt[durationPos];
    				backTimeTv.setText(getSwitchBackText(0, activeProfileName, durationInMinutes));
            	} else {
            		timerLl.setVisibility(View.GONE);            		
            		
            		if (timerPrefsProfileId > 0) {		
            			Helper.writeTimerPrefs(0, 0);
            			timerPrefsMs = timerPrefsProfileId = 0;
            			if (timerReactivateSchedules) {schedCheckBox.setChecked(true);}
            			profileSp.setVisibility(View.VISIBLE);
            			profileTv.setVisibility(View.VISIBLE);			
            			durationSp.setVisibility(View.VISIBLE);
            			durationTv.setVisibility(View.VISIBLE);
            			durationSp.setSelection(0);
            			// Schedules stay locked while profile id 2 is active, in line with the
            			// radio listener.
            			if (activeProfileId != 2) {
            				schedCheckBox.setEnabled(true);
            			}
            		}
            	}
            }
        });
        
        durationSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	
        	public void onItemSelected(AdapterView<?> parent,
                    View view, int pos, long id) {
        		// Keeps the minutes and the preview in step with the chosen row; the preview time
        		// is counted from the moment of selection.
        		durationMinutes = getResources().getIntArray(R.array.time_duration_werte)[pos];
        		backTimeTv.setText(getSwitchBackText(0, activeProfileName, durationMinutes));
        	}	

        	public void onNothingSelected(AdapterView<?> parent) {}
		});
	    
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyApp.SCHEDULE_CHANGED_BROADCAST_ACTION); 
        // Registered here and removed in onPause, so the pair must stay balanced or
        // unregisterReceiver will throw.
        registerReceiver(receiver, intentFilter);
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() { 
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// The listener is muted around check() so this sync does not re-activate the profile
	    	// or call finish().
	    	rgChangeListenerOn = false;
	    	long activeProfile = SQL.getActiveProfile();
	    	rg.check((int) activeProfile);
	    	rgChangeListenerOn = true;
	    }
	};
	
	@Override
    protected void onPause() {
		unregisterReceiver(receiver);
		super.onPause();
	}
	
	private void readTimerPrefs(){
		// The package name plus "_preferences" is the default shared preferences file name, so
		// these are the same values Helper writes. Defaults of 0 and false mean no timer is
		// pending.
		SharedPreferences sharedPreferences = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", Context.MODE_PRIVATE);
		timerPrefsProfileId = sharedPreferences.getInt("timerReturnToProfile", 0);
		timerPrefsMs = sharedPreferences.getLong("timerAlarmMs", 0);
		timerReactivateSchedules = sharedPreferences.getBoolean("timerReactivateSchedules", false);
	}  
	
	/**
	 * With durationMinutes above 0 the time is now plus that many minutes; otherwise returnMsOld
	 * is used as the time. For example, 15 minutes from 14:00 gives "14:15" with the "H:mm"
	 * pattern, or "2:15PM" in an English locale with "h:mma".
	 */
	private String getSwitchBackText(long returnMsOld, String returnProfile, int durationMinutes){		
		long timeMsec;
		if (durationMinutes > 0){
			long ms = System.currentTimeMillis();
			timeMsec = ms + ((long) durationMinutes * 60 * 1000);			
		} else {
			timeMsec = returnMsOld;
		}
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeMsec);
		Date timeDate = calendar.getTime();	
		String text = getString(R.string.quickselect_timerText);	
		
		String deviceLanguage = Helper.getSystemLanguage();
		String dateFormatString;
		if(deviceLanguage.equals("de")) {dateFormatString = "H:mm";} 
		else {dateFormatString = "h:mma";}
		SimpleDateFormat sdf;
		// If building the chosen pattern throws, the 12-hour pattern is used instead.
		try {sdf = new SimpleDateFormat(dateFormatString);} 
		catch (Exception ex){ sdf = new SimpleDateFormat("h:mma");}
		
		// German AM/PM markers are replaced with am and pm, so the 12-hour form reads the same in
		// German.
		String timeString = sdf.format(timeDate)
				.replace("vorm.","am")
				.replace("nachm.","pm");			
		
		// Fills the _profName_ and _timeStr_ placeholders in the string resource.
		text = text.replace("_profName_", returnProfile)
				.replace("_timeStr_", timeString);
		
		return text;
	}

}
