/*
 * Lets the user pick weekdays plus a start and stop time for a schedule, and hands the choice back
 * to the launching activity as a result. onCreate fills a WeekSched from the intent extras and
 * copies it into the checkboxes and two time pickers. When all four time fields are zero, it uses
 * the current clock time instead. Both pickers share one rule: when either changes, the warning
 * text is shown if the stop time lies before the start time. The save handler rejects an empty
 * weekday set or identical start and stop times through errorMessage; otherwise it returns
 * RESULT_OK with the chosen values under new keys.
 */
package com.garbenia.soundprofiles.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.Helper;
import com.garbenia.soundprofiles.common.WeekSched;

import java.util.Calendar;

public class SchedTimeEdit extends Activity {
	
	/**
	 * Identifier from the "schedId" extra; stays 0 when the intent carries no extras.
	 */
	long schedId				= 0; 
	/**
	 * Working copy of the incoming values; the widgets are filled from it, but saving reads the
	 * widgets, not this object.
	 */
	WeekSched sched;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedtime_edit);
		
		sched = new WeekSched();
		// Because this is already 1, the later stopOn test in the defaults branch always passes;
		// only the stop hour and minute depend on the caller's stopOn extra.
		sched.stopOn = 1; // always true
		
		final CheckBox monCb = (CheckBox) findViewById(R.id.edtsMonCb);
		final CheckBox tueCb = (CheckBox) findViewById(R.id.edtsTueCb);
		final CheckBox wedCb = (CheckBox) findViewById(R.id.edtsWedCb);
		final CheckBox thuCb = (CheckBox) findViewById(R.id.edtsThuCb);
		final CheckBox friCb = (CheckBox) findViewById(R.id.edtsFriCb);
		final CheckBox satCb = (CheckBox) findViewById(R.id.edtsSatCb);
		final CheckBox sunCb = (CheckBox) findViewById(R.id.edtsSunCb);
		final TimePicker startTp = (TimePicker) findViewById(R.id.edtsStarttimeTp);
		final TimePicker stopTp = (TimePicker) findViewById(R.id.edtsStoptimeTp);
		final TextView stopTv = (TextView) findViewById(R.id.edtsStoptimeTv);
		
		final ImageButton saveBtn = (ImageButton) findViewById(R.id.edtsSaveBtn);
		final ImageButton cancelBtn = (ImageButton) findViewById(R.id.edtsCancelBtn);
		
		// 24-hour display is switched on only when the system language code is "de"; other
		// languages keep the picker's default format.
		if (Helper.getSystemLanguage().equals("de")){
			startTp.setIs24HourView(true);
			stopTp.setIs24HourView(true);
		}
				
		// The stop picker is shown unconditionally, consistent with stopOn being fixed at 1.
		stopTp.setVisibility(View.VISIBLE);

		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			schedId 	= extras.getLong("schedId");
			
			// Bundle.getInt returns 0 for a missing key, so a day is marked only when its extra is
			// exactly 1; any other value leaves the field as WeekSched initialised it.
			if (extras.getInt("mon")==1) sched.mon = 1;
			if (extras.getInt("tue")==1) sched.tue = 1;
			if (extras.getInt("wed")==1) sched.wed = 1;
			if (extras.getInt("thu")==1) sched.thu = 1;
			if (extras.getInt("fri")==1) sched.fri = 1;
			if (extras.getInt("sat")==1) sched.sat = 1;
			if (extras.getInt("sun")==1) sched.sun = 1;
			
			sched.hStart 	= extras.getInt("hStart");
			sched.mStart 	= extras.getInt("mStart");
			
			// Stop hour and minute are read only when the extra stopOn is 1; otherwise they keep
			// WeekSched's own values.
			if (extras.getInt("stopOn")==1) {
				sched.stopOn = 1;
				sched.hStop 	= extras.getInt("hStop");
				sched.mStop 	= extras.getInt("mStop");
			}
			
			if (sched.mon==1) monCb.setChecked(true);
			if (sched.tue==1) tueCb.setChecked(true);
			if (sched.wed==1) wedCb.setChecked(true);
			if (sched.thu==1) thuCb.setChecked(true);
			if (sched.fri==1) friCb.setChecked(true);
			if (sched.sat==1) satCb.setChecked(true);
			if (sched.sun==1) sunCb.setChecked(true);
			
			// All four fields being zero is taken to mean a new schedule, so a stored frame of
			// 00:00 to 00:00 looks the same and also gets the current time.
			if (sched.hStart==0 && sched.mStart==0 && sched.hStop==0 && sched.mStop==0) {
				// no defaults available - schedule created just now -> set to current time
				Calendar c = Calendar.getInstance();
				int hours = c.get(Calendar.HOUR_OF_DAY);
				int mins = c.get(Calendar.MINUTE);
				
				// Start and stop get the same time, e.g. 14:35 for both, so saving without
				// changing either picker fails the equal-times check.
				startTp.setCurrentHour(hours);
				startTp.setCurrentMinute(mins);
				stopTp.setCurrentHour(hours);
				stopTp.setCurrentMinute(mins);
			} else {
				// defaults available from stored timeframe
				startTp.setCurrentHour(sched.hStart);
				startTp.setCurrentMinute(sched.mStart);
				if (sched.stopOn==1) {
					stopTp.setCurrentHour(sched.hStop);
					stopTp.setCurrentMinute(sched.mStop);
					stopTp.setVisibility(View.VISIBLE);
				}
	
				// error message if stop time is before start time
				if ((sched.hStop < sched.hStart) || ((sched.hStop == sched.hStart) && (sched.mStop < sched.mStart))) {
					// Reached for e.g. start 22:30, stop 06:00 (6 < 22), or start 08:15, stop
					// 08:10 (same hour, 10 < 15).
					stopTv.setVisibility(View.VISIBLE);
				} else {
					stopTv.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		
		// visual feedback while editing time 
		startTp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Reads all four values from the pickers rather than the callback arguments, so
				// the same comparison works whichever picker fired; the warning is advisory only,
				// since save does not reject an overnight frame.
				int startHour = startTp.getCurrentHour();
				int startMinute = startTp.getCurrentMinute();
				int stopHour = stopTp.getCurrentHour();
				int stopMinute = stopTp.getCurrentMinute();
				
				if ((stopHour < startHour) || ((stopHour == startHour) && (stopMinute < startMinute))) {
					stopTv.setVisibility(View.VISIBLE);
				} else {
					stopTv.setVisibility(View.INVISIBLE);
				}
			}
			
		});
		// Mirror of the start listener, so editing either end re-evaluates the stop-before-start
		// warning.
		stopTp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				int startHour = startTp.getCurrentHour();
				int startMinute = startTp.getCurrentMinute();
				int stopHour = stopTp.getCurrentHour();
				int stopMinute = stopTp.getCurrentMinute();
				
				if ((stopHour < startHour) || ((stopHour == startHour) && (stopMinute < startMinute))) {
					stopTv.setVisibility(View.VISIBLE);
				} else {
					stopTv.setVisibility(View.INVISIBLE);
				}
			}
			
		});
	
		
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Checks run in order and each only if the earlier one passed, so at most one
				// error dialog appears per click.
				boolean ok = true;
				
				// at least one weekday must be checked
				if (monCb.isChecked() || tueCb.isChecked() || wedCb.isChecked() || thuCb.isChecked() ||
					friCb.isChecked() || satCb.isChecked() || sunCb.isChecked()) {
					// OK
				} else {
					ok = false;
					errorMessage(getString(R.string.edts_error_wd));
				}
				
				// rule out total zero time frame
				if (ok) {
					// Only an exactly equal start and stop is rejected; a stop earlier than the
					// start passes and is returned as is.
					if (startTp.getCurrentHour() == stopTp.getCurrentHour() && 
						startTp.getCurrentMinute() == stopTp.getCurrentMinute()) {
						ok = false;
						errorMessage(getString(R.string.edts_error_time));
					}
				}
				
				// everything ok: return data
				if (ok) {
					// Keys differ from the incoming extras (startHour/startMin/stopHour/stopMin
					// instead of hStart/mStart/hStop/mStop), and stoptimeOn is always true; the
					// caller has to read these names.
					Intent data = new Intent((String) null, (Uri) null);
					data.putExtra("stoptimeOn", true);
					data.putExtra("mon", monCb.isChecked());
					data.putExtra("tue", tueCb.isChecked());
					data.putExtra("wed", wedCb.isChecked());
					data.putExtra("thu", thuCb.isChecked());
					data.putExtra("fri", friCb.isChecked());
					data.putExtra("sat", satCb.isChecked());
					data.putExtra("sun", sunCb.isChecked());
					data.putExtra("startHour", startTp.getCurrentHour());
					data.putExtra("startMin", startTp.getCurrentMinute());
					data.putExtra("stopHour", stopTp.getCurrentHour());
					data.putExtra("stopMin", stopTp.getCurrentMinute());
					
					// A result is set only on this path; cancel and the back key finish without
					// setResult, which the caller sees as RESULT_CANCELED.
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});		
		
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});		
	}

	// -----------------------------------------------------------------------------------------------
	// helper functions
	
	private void errorMessage(String msg) {
		// Shows msg in a dialog whose button and cancel handlers do nothing, so the activity stays
		// open for correction.
		new AlertDialog.Builder(this)
		.setTitle("")
		.setMessage(msg)
		.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
		.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
					}
				})
		.show();			
	}

}
