/*
 * Shows one profile's settings on a dialog-styled screen and lets the user activate, edit or
 * delete it. onCreate reads the profile id from the "id" extra and wires the buttons. onResume
 * reloads the profile, applies it again if it is the active one, and calls showProfile, which
 * fills the text views and queries the caller and notification tables. Activating profile id 2
 * pauses a running schedule and records that it did so, and activating any other profile resumes
 * the schedule when that record is set. The `profile` field loaded in onResume is shared by the
 * activate button, showProfile and getMode.
 */
package com.garbenia.soundprofiles.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.Datenbank;
import com.garbenia.soundprofiles.common.Helper;
import com.garbenia.soundprofiles.common.MyApp;
import com.garbenia.soundprofiles.common.Profile;
import com.garbenia.soundprofiles.common.SQL;

public class ShowProfile extends Activity {

	/**
	 * Profile id taken from the "id" extra. It stays 0 when there are no extras and is reset to 0
	 * after a deletion.
	 */
	private long selProfile = 0;
	/**
	 * Loaded in onResume and null before that. The button handlers rely on onResume having run
	 * first.
	 */
	private Profile profile = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
				
	    // The dialog theme must be set before super.onCreate and setContentView to take effect.
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
	    	 setTheme(android.R.style.Theme_Holo_Dialog);
		
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.show_profile);
		
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			// getLong returns 0 when the key is missing.
			selProfile = bundle.getLong("id");
		}
		
		// set on click listener for activate button
		
		ImageButton bt = (ImageButton)findViewById(R.id.selActivateBtn);
		bt.setOnClickListener(new View.OnClickListener() {
				
			public void onClick(View v) {
					
				SQL.setActiveProfile(selProfile);
				// The database flag is set first, and then the `profile` loaded in the last
				// onResume is applied with it.
				Helper.activateProfile(profile, false, ShowProfile.this);
				
				// schedule handling for off profile
				
				if (selProfile == 2) {
					
					// check if schedule activated
					
					if (Helper.isSchedActivated()) {
						
						// store status for reactivation
						
						Helper.setSchedReactivateStatus(true);
						
						// set schedule inactive
						
						Helper.setSchedStatus(false);
						
						// Reached only when a schedule was running. It is turned off and the
						// reactivation flag records this, so choosing another profile later turns
						// it back on.
						Toast.makeText(ShowProfile.this, getString(R.string.sched_deactivated_msg), Toast.LENGTH_SHORT).show();
					}
					
				} else {
					
					// reactivate schedule
					
					if (Helper.getSchedReactivateStatus()) {
						// Any profile other than id 2 resumes a schedule that the off profile
						// paused. The flag is cleared, so this happens only once.
						Helper.setSchedStatus(true);
						Helper.setSchedReactivateStatus(false);
						Toast.makeText(ShowProfile.this, getString(R.string.sched_activated_msg), Toast.LENGTH_SHORT).show();
					}
				}
				
				// Closes after activating. The list screen refills on resume and shows the new
				// active marker.
				finish();
			}
			
		});
		
		// set on click listener for edit button
		
		bt = (ImageButton)findViewById(R.id.selEditBtn);
		bt.setOnClickListener(new View.OnClickListener() {
				
			public void onClick(View v) {
					
				Intent i = new Intent(ShowProfile.this, EditProfile.class);
				// EditProfile gets the same id. When it returns, onResume reloads the profile
				// here.
				i.putExtra("id",selProfile);
				startActivity(i);
			}
			
		});

		// set on click listener for cancel button
		
		bt = (ImageButton)findViewById(R.id.selCancelBtn);
		bt.setOnClickListener(new View.OnClickListener() {
				
			public void onClick(View v) {
					
				finish();
			}
			
		});

		// set on click listener for delete button
		
		bt = (ImageButton)findViewById(R.id.selDelBtn);
		bt.setOnClickListener(new View.OnClickListener() {
				
			public void onClick(View v) {
					
				// The profile is deleted only after the user confirms in the dialog.
				confirmDelete();
			}
			
		});
	
		
	}
	
	/* onResume */
	
	@Override
	public void onResume() {
		
		super.onResume();
	
		// Reloaded on every resume, so changes saved in EditProfile are shown.
		profile = SQL.readProfile(selProfile);
		
		// set title
        
        setTitle(profile.name);
		
		// if profile active activate it again
		
		if (profile.active == 1) { 	
			// An active profile is applied again after the reload, so edits to it take effect
			// right away.
			Helper.activateProfile(profile, false, this);			
		}
		
		showProfile();
		
	}
	
	/* confirm delete  */
	
	private void confirmDelete() {
	
		// Yes deletes the profile and closes this screen. No and cancel leave everything
		// unchanged.
		new AlertDialog.Builder(this)
			    .setTitle("")
			    .setMessage(getString(R.string.sel_confirm_delete))
			    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {

						SQL.delProfile(selProfile);
						
						// reset selProfile
						
						selProfile = 0;

						// finish this view
						
						finish();

			        }
			    })
			    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        }
			    })
	        	.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        		public void onCancel(DialogInterface dialog) {
	        		}
        	 })
			    .show();
    }

    /* showProfile: display selected profile */
    
    private void showProfile() {
    	
    	final TextView tvHeader = (TextView)findViewById(R.id.showCpHeaderTv);
        final TextView tvRingVol = (TextView)findViewById(R.id.selCpRingVolTv);
        final TextView tvRing = (TextView)findViewById(R.id.selCpRingtoneTv);
        final TextView tvRingVibr = (TextView)findViewById(R.id.selCpRingVibrTv);
        final TextView tvSms = (TextView)findViewById(R.id.selCpSmsToneTv);
        final TextView tvSmsVolTv = (TextView)findViewById(R.id.selCpSmsVolTv);
        final TextView tvSmsVibr = (TextView)findViewById(R.id.selCpSmsVibrTv);
        final TextView tvNotifyVol = (TextView)findViewById(R.id.selCpNotifyVolTv);
        final TextView tvNotify = (TextView)findViewById(R.id.selCpNotifytoneTv);
        final TextView tvNotifyVibr = (TextView)findViewById(R.id.selCpNotifyVibrTv);
        final TextView tvAlarmVol = (TextView)findViewById(R.id.selCpAlarmVolTv);
        final TextView tvAlarm = (TextView)findViewById(R.id.selCpAlarmtoneTv);
        final TextView tvAlarmVibr = (TextView)findViewById(R.id.selCpAlarmVibrTv);
        final TextView tvMediaVol = (TextView)findViewById(R.id.selCpMediaVolTv);
        final TextView tvSystemVol = (TextView)findViewById(R.id.selCpSystemVolTv);
        final TextView tvVoiceVol = (TextView)findViewById(R.id.selCpVoicecallVolTv);
        final TextView tvCallerList = (TextView)findViewById(R.id.selCpCallerListTv);
        final TextView tvRising = (TextView)findViewById(R.id.selCpRisingTv);
        final TextView tvNotificationList = (TextView)findViewById(R.id.selCpNotificationListTv);
        final LinearLayout ll = (LinearLayout)findViewById(R.id.selCpLl);
    	final ImageButton activateBtn = (ImageButton)findViewById(R.id.selActivateBtn);
    	final ImageButton editBtn = (ImageButton)findViewById(R.id.selEditBtn);
    	final ImageButton delBtn = (ImageButton)findViewById(R.id.selDelBtn);
    	ImageView iv = (ImageView)findViewById(R.id.showCpIcon);
    	
    	// if it's the off profile use off icon
    	
    	if (profile.id == 2) {
    		// Profile id 2 always shows the off icon, whatever icon is stored for it.
    		iv.setImageResource(R.drawable.widget_all_off);
    		
    	// else use stored icon
    			
    	} else {
        	iv.setImageResource(Helper.getWidgetIcon(profile.icon));
    	}
    	
		Resources appResources = MyApp.getAppCtx().getResources();
    
		ll.setVisibility(LinearLayout.VISIBLE);

		// shorten ring, sms, notify and alarm tone name to 15 chars 
		
		if (profile.ringtoneName.length() > 15)
			profile.ringtoneName = profile.ringtoneName.substring(0, 15);
		// Like the ring tone name above, each name longer than 15 characters is cut to its first
		// 15 in the profile object itself. The next onResume reloads the full names.
		if (profile.smsToneName.length() > 15)
			profile.smsToneName = profile.smsToneName.substring(0, 15);
		if (profile.notifytoneName.length() > 15)
			profile.notifytoneName = profile.notifytoneName.substring(0, 15);
		if (profile.alarmtoneName.length() > 15)
			profile.alarmtoneName = profile.alarmtoneName.substring(0, 15);
		
        // get number of items in caller list
    	
    	Datenbank dh = new Datenbank(MyApp.getApp());				    	
    	SQLiteDatabase db = dh.getReadableDatabase();

    	// Counts the caller rows that belong to this profile. The cursor's getCount gives the
    	// number, which is 0 when there are none.
    	Cursor c = db.rawQuery("select _id from caller where profile=" + profile.id, null);
    	
    	int items = c.getCount();
    	
    	c.close();
    	
    	db.close();
    	dh.close();
		
		// build strings
		
		tvHeader.setText(getString(R.string.ed_modeTv) + ": " + getMode());
		
		// The increase value is added in parentheses only when it is above the base volume. For
		// example, ringVol 3 with ringVolIncrease 7 shows "3 (7)", while an increase of 3 or less
		// shows just "3".
		String s = profile.ringVol + "";
		String si = profile.ringVolIncrease + "";
        
		tvRingVol.setText( profile.ringVolIncrease > profile.ringVol ? 
							s + " (" + si + ")"
							: s
						  );
        
        tvRing.setText(profile.ringtoneName);
        if (profile.ringVibr == 1)
        	tvRingVibr.setText(appResources.getString(R.string.vibr_on));
        else
        	tvRingVibr.setText(appResources.getString(R.string.vibr_off));
        
		s = profile.smsVol + "";
		si = profile.smsVolIncrease + "";
		
		// Same rule for SMS: smsVol 2 with smsVolIncrease 5 shows "2 (5)".
		tvSmsVolTv.setText( profile.smsVolIncrease > profile.smsVol ? 
				s + " (" + si + ")"
				: s
			  );
        tvSms.setText(profile.smsToneName);
        if (profile.smsVibr == 1)
        	tvSmsVibr.setText(appResources.getString(R.string.vibr_on));
        else
        	tvSmsVibr.setText(appResources.getString(R.string.vibr_off));
        
        tvNotifyVol.setText(profile.notifyVol + "");
        tvNotify.setText(profile.notifytoneName);
        // Notification and alarm have no vibration setting to show, so a dash is displayed.
        tvNotifyVibr.setText("-");
        
        tvAlarmVol.setText(profile.alarmVol + "");
        tvAlarm.setText(profile.alarmtoneName);
        tvAlarmVibr.setText("-");
        
        tvMediaVol.setText(profile.mediaVol + "");
        tvSystemVol.setText(profile.systemVol + "");
        
        // The voice call volume is shown one higher than the stored value, so a stored 4 shows
        // "5". The off profile shows a dash instead.
        if (profile.id == 2)
        	tvVoiceVol.setText("-");
        else
        	tvVoiceVol.setText(profile.voiceCallVol + 1 + "");
        
        tvCallerList.setText(appResources.getString(R.string.sel_caller_list) + " " + items);
        
        // set rising ringtone label
        
        if (!profile.riseRtMode.equals("")) {
        	// The rising label appears whenever riseRtMode is non-empty. Otherwise it is GONE and
        	// takes no space in the layout.
        	tvRising.setText(appResources.getString(R.string.risingRingShort));
        	tvRising.setVisibility(TextView.VISIBLE);
        	
        } else {
        	tvRising.setVisibility(TextView.GONE);
        }
                
        // set configured notification label
        
        String s_notification = getConfiguredNotifications();
        
        // The notification line appears only when at least one app is configured, and it ends with
        // two line breaks.
        if (s_notification.length() > 0) {
        	tvNotificationList.setText(getString(R.string.sel_confNotificationsTv) + " " + s_notification + "\n\n");
        	tvNotificationList.setVisibility(TextView.VISIBLE);
        } else
        	tvNotificationList.setVisibility(TextView.GONE);
        
    	// deactivate button if profile is active
        
        if (profile.active == 1)
        	activateBtn.setEnabled(false);
        else
            activateBtn.setEnabled(true);
  
    	// deactivate edit button if needed
        
        if (profile.editable == 1)
        	editBtn.setEnabled(true);
        
        else
            editBtn.setEnabled(false);

    	// deactivate delete button if needed
        
        if (profile.deletable == 1 && profile.active != 1)
        	delBtn.setEnabled(true);
        
        else
            delBtn.setEnabled(false);
    }
    

	/* getConfiguredNotifications: get comma-separated apps with configured notifications of actual profile */

    private String getConfiguredNotifications() {
    	
    	String s_notification = "";

    	Datenbank dh = new Datenbank(MyApp.getApp());				    	
    	SQLiteDatabase db = dh.getReadableDatabase();

    	// Joins supported_apps to notifications on package, for this profile's active notification
    	// rows. DISTINCT lists each app name once.
    	Cursor c = db.rawQuery("select distinct name from supported_apps,notifications where " +
    			                   "profile=" + selProfile + " and notifications.active=1 and " +
    			                   "supported_apps.package=notifications.package;", null);

    	int i=0;
    	
    	while (c.moveToNext()) {
    		
    		// The separator goes only before the second and later names, giving "A, B, C". With no
    		// rows the result is the empty string.
    		s_notification += (i==0 ? "" : ", ") + c.getString(0);
    		i++;
    	}
    	
    	c.close();
    	
    	db.close();
    	dh.close();
 
    	return s_notification;
    }
	
	/* getMode: get mode */
	
	private String getMode() {
		
		String intMode = "";
		// profilmodus_werte and profilmodus_anzeige are read as parallel arrays: the index of the
		// matching internal value selects the display text. If nothing matches, an empty string is
		// returned.
		String[] internaModus = getResources().getStringArray(R.array.profilmodus_werte);			
		
		for (int i=0; i<internaModus.length; i++) {
			
			if (profile.mode.equals(internaModus[i])) {
				intMode = getResources().getStringArray(R.array.profilmodus_anzeige)[i];
				break;
			}
		}
		
		return intMode;
	}
}
