package com.garbenia.soundprofiles.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.Helper;
import com.garbenia.soundprofiles.common.ProfileList;

/**
 * Dialog that creates a profile from scratch or as a copy of an existing one. Both paths continue
 * in EditProfile with the add flag set.
 */
public class NewProfile extends Activity {

	boolean duplicate;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView for it to take effect.
		if(android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo_Dialog);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_profile);

		setTitle(getString(R.string.newprof_title));

		// Starts in "new" mode. Only the duplicate radio button switches to copying.
		duplicate = false;
		
		Spinner spinner = (Spinner) findViewById(R.id.newProfSp);
		CheckBox cbContacts = (CheckBox) findViewById(R.id.newProfCopyContactsCb);
		CheckBox cbNotifications = (CheckBox) findViewById(R.id.newProfCopyNotificationsCb);
		ImageButton btnContinue = (ImageButton) findViewById(R.id.newProfContinueBtn);
		ImageButton btnCancel = (ImageButton) findViewById(R.id.newProfCancelBtn);
		RadioGroup rgModes = (RadioGroup) findViewById(R.id.newProfRg);
		final LinearLayout spinnerLayout = (LinearLayout) findViewById(R.id.newProfSelectLl);
		
		// only show the 'duplicate Notifications' option on Android version >= 4.3
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			cbNotifications.setVisibility(View.GONE);
		}
		
		// get list of profiles and fill the spinner
		ProfileList profList = new ProfileList();
		profList.fill();
		final String[] shownNames = profList.names;
		// names and ids are parallel arrays, so spinner position i refers to profileIds[i] when
		// copying.
		final long[] profileIds = profList.ids;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, shownNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(profList.stdProfPos, true);

		
		// radiogroup to show/hide the spinner to select the profile to copy
		rgModes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any other checked id leaves both the spinner visibility and the mode unchanged.
				switch (checkedId) {
				case R.id.newProfNewRb:
					spinnerLayout.setVisibility(View.GONE);
					duplicate = false;
					break;
				case R.id.newProfDuplRb:
					spinnerLayout.setVisibility(View.VISIBLE);
					duplicate = true;
					break;
				}
			}
		});


		// button "OK": create new profile and go to "edit profile" activity
		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// check if a copy or a complete new profile should be created
				if (duplicate) {
					// copy the profile selected in the spinner
					long newId = Helper.copyProfile(profileIds[spinner.getSelectedItemPosition()],cbContacts.isChecked(),cbNotifications.isChecked());
					// call edit activity with new profile id
					Intent intent = new Intent(NewProfile.this, EditProfile.class);
					// hand over the new ID and the add-flag
					intent.putExtra("id", newId);
					// In this branch the copy already exists under newId when EditProfile starts.
					intent.putExtra("add", true);
					startActivity(intent);
				} else {
					// call edit activity with ID=0 and add-flag=true
					Intent intent = new Intent(NewProfile.this, EditProfile.class);
					// A blank profile is requested with id 0. The copy branch passes the id of the
					// profile it just created instead.
					intent.putExtra("id", 0L);
					intent.putExtra("add", true);
					startActivity(intent);
				}
				// close this dialog
				finish();
			}
		});

		// button "Cancel"
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
