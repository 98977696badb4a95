/*
 * Lets the user pick one sound profile and hands it back as a result to the app that started this
 * screen. onCreate loads the profile list and reads the previously stored profile id from the
 * incoming intent. It then builds, entirely in code, a scrollable radio list with one button per
 * profile, plus an enable button and a cancel button. Enable packs the checked id into a result
 * bundle with a short text blurb, and cancel returns RESULT_CANCELED. The profList field is filled
 * in onCreate and read again by getNameFromId, so it must be filled before any button handler
 * runs.
 */
package com.garbenia.soundprofiles.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.PluginBundle;
import com.garbenia.soundprofiles.common.ProfileList;

public class PluginEdit extends Activity {

	private ProfileList profList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.HONEYCOMB)
			setTheme(android.R.style.Theme_Holo);

		super.onCreate(savedInstanceState);

		// get list of profiles
		profList = new ProfileList();
		profList.fill();

		// Decides which radio button starts checked. If the stored id matches none of the listed
		// profiles, no button is checked.
		final int profId = PluginBundle.readBundle(getIntent()); 

		LinearLayout layoutView = new LinearLayout(this);
		layoutView.setOrientation(LinearLayout.VERTICAL);
		layoutView.setMinimumHeight(200);
		
		// one radio button per profile, the stored profile is checked
		final RadioGroup rg = new RadioGroup(this);
		rg.setOrientation(LinearLayout.VERTICAL );
		for (int i=0; i<profList.ids.length; i++)  {
			RadioButton dynamic = new RadioButton(this);   
			// Each button's view id is the profile id narrowed to int, so the group's checked id
			// is the selected profile id that returnResult receives.
			dynamic.setId((int) profList.ids[i]);
			dynamic.setText(profList.names[i]);
			if (profList.ids[i] == profId)
				dynamic.setChecked(true);
			rg.addView(dynamic);
		}
		layoutView.addView(rg);
		
		LinearLayout buttonLayout = new LinearLayout(this);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setGravity(Gravity.CENTER);
		final ImageButton buttonEnable = new ImageButton(this);
		buttonEnable.setImageResource(R.drawable.activate);
		final ImageButton buttonDisable = new ImageButton(this);
		buttonDisable.setImageResource(R.drawable.cancel);
		buttonEnable.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));		
		buttonDisable.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		buttonLayout.addView(buttonEnable);
		buttonLayout.addView(buttonDisable);
		layoutView.addView(buttonLayout);
		
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(layoutView);
		setContentView(scrollView);
		
		// "enable" button: return the selected profile
		buttonEnable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// With no button checked this gives -1, which is still passed on to returnResult.
				int selId = rg.getCheckedRadioButtonId();
				// send data back to Locale
				returnResult(selId);
			}
		});

		buttonDisable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				returnCancel();
			}
		});
	
	}

	
	/**
	 * Returns the result Intent with the bundle and the blurb for the selected profile and closes the activity.
	 * 
	 * @param profileId The id of the selected profile
	 */
	private void returnResult(int profileId) {
		Intent resultIntent = new Intent();
		
		resultIntent.putExtra(PluginBundle.BUNDLE_RESULT_KEY, PluginBundle.generateBundle(getApplicationContext(), profileId));

		// the blurb is the profile name, shortened to 20 characters
		String blurb = getNameFromId(profileId);
		if (blurb != null) {
			if (blurb.length() > 20)
				blurb = blurb.substring(0, 20);
			if (blurb.length() == 0)
				blurb = "Unknown";
		} else
			blurb = "Unknown";
			

		// Store the blurb as a String. 
		resultIntent.putExtra(PluginBundle.EXTRA_STRING_BLURB, blurb);

		this.setResult(RESULT_OK, resultIntent);
		
		this.finish();
	}
		
	private void returnCancel() {
		this.setResult(RESULT_CANCELED, null);		
		this.finish();
	}
		
	private String getNameFromId(int id) {
		// The search starts from position 0, so an id found nowhere, such as -1 when nothing is
		// checked, gives the first profile's name as the blurb.
		int pos = 0;
		for (int i=0; i<profList.ids.length; i++) {
			if (id == profList.ids[i]) {
				pos = i;
				break;
			}
		}
		return profList.names[pos];
	}
	
}
