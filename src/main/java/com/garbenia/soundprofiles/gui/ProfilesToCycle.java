/*
 * Shows a scrollable dialog with one checkbox per profile, each checked when that profile's
 * includeCycle flag is set, and writes the choices back to the profiles table. The whole layout is
 * built in code: a heading, the boxes, then a row with activate and cancel buttons. Activate
 * updates every profile row and closes the screen; cancel closes without writing.
 */
package com.garbenia.soundprofiles.gui;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.Datenbank;
import com.garbenia.soundprofiles.common.MyApp;
import com.garbenia.soundprofiles.common.ProfileList;

public class ProfilesToCycle extends Activity {
	/**
	 * Name of the column in the profiles table that holds each profile's cycle setting; it is
	 * concatenated straight into the update statements.
	 */
	private static final String INCLUDE_CYCLE_STRING = "plh6";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo_Dialog);
		}
		super.onCreate(savedInstanceState);
		
		// fill loads the profile data into parallel arrays. ids, names and includeCycle are all
		// indexed by the same i below, so names and includeCycle must be at least as long as ids.
		final ProfileList profList = new ProfileList();
		profList.fill();
		
		LinearLayout.LayoutParams addParasOverlay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// setMargins takes pixels: 20 above the button row, and 10 on the left plus 20 below the
		// heading text.
		addParasOverlay.setMargins(0, 20, 0, 0);
		LinearLayout.LayoutParams tvPara = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tvPara.setMargins(10, 0, 0, 20);
		LinearLayout base = new LinearLayout(this);
		base.setOrientation(LinearLayout.VERTICAL);
		
		TextView tv = new TextView(this);
		tv.setText(getString(R.string.prefs_cycleProfilesText));
		tv.setTextSize(15f);
		base.addView(tv, tvPara);
		
		final CheckBox[] profileCbs = new CheckBox[profList.ids.length];
		
		//create checkboxes and check them if the profile is included in the cycle
		for(int i=0; i<profList.ids.length; i++) {
			profileCbs[i] = new CheckBox(this);
			profileCbs[i].setText(profList.names[i]);
			profileCbs[i].setChecked(profList.includeCycle[i]);
			
			//the profile with id 1 can't be changed
			if(profList.ids[i]==1L) {
				// The box for id 1 is disabled but still added and still read on activate, so that
				// row is rewritten with the state it was loaded with.
				profileCbs[i].setEnabled(false);
			}
			
			base.addView(profileCbs[i]);
		}
		
		LinearLayout overlay = new LinearLayout(this);
		overlay.setOrientation(LinearLayout.HORIZONTAL);
		overlay.setGravity(Gravity.CENTER);
		final ImageButton activateBtn = new ImageButton(this);
		activateBtn.setImageResource(R.drawable.activate);
		ImageButton cancelBtn = new ImageButton(this);
		cancelBtn.setImageResource(R.drawable.cancel);
		// A zero width with weight 1 gives each button an equal half of the row.
		activateBtn.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1f));
		cancelBtn.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1f));
		overlay.addView(activateBtn);
		overlay.addView(cancelBtn);
		base.addView(overlay, addParasOverlay);
		
		// A ScrollView holds only one direct child, so everything sits in base and a long profile
		// list can scroll.
		ScrollView ScV = new ScrollView(this);
		ScV.addView(base);		
		setContentView(ScV);
		
		activateBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//set new setup to database
				Datenbank dbHelper = new Datenbank(MyApp.getApp());
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				// Every profile row is updated, changed or not: an unchecked box stores '0' and a
				// checked box stores null in the cycle column. Example: with ids {1, 2}, the first
				// box checked and the second cleared, id 1 gets null and id 2 gets '0'.
				for(int i=0; i<profList.ids.length; i++) {
					if(!profileCbs[i].isChecked()) {
						db.execSQL("update profiles set "+INCLUDE_CYCLE_STRING+"='0' where _id="+profList.ids[i]);
					}
					else {
						db.execSQL("update profiles set "+INCLUDE_CYCLE_STRING+"=null where _id="+profList.ids[i]);
					}
				}
				// The database is closed before its helper, and finish runs only after all the
				// updates.
				db.close();
				dbHelper.close();
				finish();
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
}
