/*
 * Edits one caller rule for a profile: a contact or a contact group, with its own ring and
 * notification volumes, vibration, rising ringtone and custom sounds. onCreate reads the caller by
 * the intent's id, where 0 means a new caller seeded from the profile values passed as extras. It
 * then fills the widgets and wires listeners that write straight into the shared caller object.
 * Contact, group and sound pickers are started for results, and onActivityResult folds them back
 * into caller, customRt and customNs. Save passes caller to SQL.writeCaller. Sound previews play
 * on the alarm stream, and stopSound resets that stream to defaultAlarmVol.
 */
package com.garbenia.soundprofiles.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.Caller;
import com.garbenia.soundprofiles.common.Datenbank;
import com.garbenia.soundprofiles.common.Helper;
import com.garbenia.soundprofiles.common.MyApp;
import com.garbenia.soundprofiles.common.SQL;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class EditCaller extends Activity {

	// globals...
	private long id = 0;
	private long profileId = 0;
	/**
	 * Shared by every listener: each widget change is written here at once, and the save button
	 * stores this object as it stands.
	 */
	private Caller caller = null;
	
	private String name = "";
	/**
	 * Only "mode_useCurrentVol" and "mode_vibration" change the screen in onCreate; any other
	 * value leaves the default layout.
	 */
	private String profMode = "mode_normal";
	
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	static final int PICKER_ID = 0;
	static final int RT_PICKER_ID = 1;
	static final int NS_PICKER_ID = 2; 
	static final int GROUP_PICKER_ID = 3;

	/**
	 * These must equal the item ids given in onCreateContextMenu, where each id is the index in
	 * the order of adding: contact, group, cancel.
	 */
	static final int MENU_CONTACT = 0;
	static final int MENU_GROUP = 1;
	static final int MENU_CANCEL = 2;
	
	/**
	 * Set just before a sound picker starts and cleared when its result arrives, so onPause leaves
	 * the raised volumes alone while the picker is in front.
	 */
	private boolean pickerOpen = false; //to know if picker is opened or has been closed
	/**
	 * The sound that the seek bar previews play: the custom sound while its checkbox is checked,
	 * otherwise the profile's default sound.
	 */
	private String currentRt;
	private String currentNs;
	/**
	 * The profile's default sounds from the extras; used when a checkbox is unchecked or the
	 * stored caller sound is "_default_".
	 */
	private String ringtoneStr = "";
	private String notifytoneStr = "";
	private String customRt = null; //activated custom ringtone
	private String customNs = null; //activated custom notify sound
	
	private Ringtone ringtone = null;
	private Handler handler;
	private Runnable stopRunnable; // stops playing sound after 5 seconds
	private int defaultAlarmVol; // to reset ringtone volume
	/**
	 * Profile values from the extras; used only to seed a new caller (id 0). The ...1 values seed
	 * the increase volumes.
	 */
	private int ringVol = 0;
	private int notifyVol = 0;
	private int ringVol1 = 0;
	private int notifyVol1 = 0;
	private int ringVibrate = 0;
	private int notifyVibrate = 0;
	
	private TextView rtPickerTv;
	private TextView nsPickerTv;
	private CheckBox rtCb;
	private CheckBox nsCb;
	/**
	 * An empty value hides the rising ringtone row.
	 */
	private String riseRtMode="";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so that the inflated views use
		// it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) this.setTheme(android.R.style.Theme_Holo);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_caller);

		// get caller, profile and sound settings from intent
		Bundle extras = getIntent().getExtras();
		if (extras != null)  {
			id = extras.getLong("id");	
			profileId = extras.getLong("profile");
			profMode=extras.getString("mode");
			ringtoneStr = extras.getString("ringtone");
			notifytoneStr = extras.getString("notifytone");
			riseRtMode=extras.getString("riseRtMode");
			ringVol = extras.getInt("ringVol");
			notifyVol = extras.getInt("notifyVol");
			ringVibrate = extras.getInt("ringVibrate");
			notifyVibrate = extras.getInt("notifyVibrate");
			ringVol1 = extras.getInt("ringVol1");
			notifyVol1 = extras.getInt("notifyVol1");
		} 

		this.setTitle(getString(R.string.ced_title));
		
		// Every preview changes the alarm stream volume, and stopSound and the preview timer reset
		// it to this profile value.
		defaultAlarmVol = SQL.readProfile(profileId).alarmVol;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getActionBar().setIcon(Helper.getWidgetIcon(Helper.getProfileIconStr((int)profileId)));
		}	
		
		//get system audio manager to read volume range
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		//read existing caller
		caller = SQL.readCaller(id);		
		// With id 0 the object read is filled with the profile's settings and an empty key, which
		// the save button rejects until a contact or group is picked.
		if (id == 0) {
			//new caller --> initialize with profile and caller properties
			caller.key = "";
			caller.profile = (int)profileId;
			caller.ringVol = ringVol;
			caller.ringVolIncrease = ringVol1;
			caller.smsVol = notifyVol;
			caller.smsVolIncrease = notifyVol1;
			caller.ringVibr = ringVibrate;
			caller.smsVibr = notifyVibrate;
		}		
		
		final LinearLayout contactPickerLl = (LinearLayout)findViewById(R.id.contactPickerLl);
		final SeekBar ringVolSb = (SeekBar) findViewById(R.id.callerRingVolSb);
		final SeekBar ringVol2Sb = (SeekBar) findViewById(R.id.callerRingVol2Sb);
		final SeekBar smsVolSb = (SeekBar) findViewById(R.id.callerSmsVolSb);
		final SeekBar smsVol2Sb = (SeekBar) findViewById(R.id.callerSmsVol2Sb);
		final TextView ringVolTv = (TextView)findViewById(R.id.callerRingVolTv);
		final TextView ringVol2Tv = (TextView)findViewById(R.id.callerRingVol2Tv);
		final TextView smsVolTv = (TextView)findViewById(R.id.callerSmsVolTv);
		final TextView smsVol2Tv = (TextView)findViewById(R.id.callerSmsVol2Tv);
		final int ringVolMax = am.getStreamMaxVolume(AudioManager.STREAM_RING);
		final int smsVolMax = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		final TextView contactPickerTv = (TextView)findViewById(R.id.contactPickerTv);
		final ImageButton delBtn = (ImageButton)findViewById(R.id.callerEdtDelBtn);
		final ImageButton saveBtn =  (ImageButton)findViewById(R.id.callerEdtSaveBtn);;
		final ImageButton cancelBtn =  (ImageButton)findViewById(R.id.callerEdtCancelBtn);
		final CheckBox risingRtCb = (CheckBox) findViewById(R.id.callerRisingRtCb); 
		final CheckBox ringVibrateCb = (CheckBox)findViewById(R.id.callerRingVibrCb);
		final CheckBox notifyVibrateCb = (CheckBox)findViewById(R.id.callerNotifyVibrCb);
		final TableRow risingRtRow = (TableRow) findViewById(R.id.callerRisingRtCbRow);
		
		rtPickerTv = (TextView)findViewById(R.id.callerRingtonePickerTv);
		nsPickerTv = (TextView)findViewById(R.id.callerNotifyPickerTv);
		rtCb = (CheckBox) findViewById(R.id.callerRingtoneCb);
		nsCb = (CheckBox) findViewById(R.id.callerNotifyCb);
		// Order matters: initCustomSoundNames reads customRt and customNs, so initCustomSounds
		// must run first. The checkbox listeners are attached later, so the setChecked calls made
		// here do not overwrite currentRt or currentNs.
		initCustomSounds();
		
		// For a caller stored with "_default_", customRt is already ringtoneStr, so this start
		// value matches the unchecked state, e.g. currentRt = ringtoneStr.
		currentRt = customRt;
		currentNs = customNs;
		initCustomSoundNames();
		
		if (riseRtMode.equals("")) {
			risingRtRow.setVisibility(View.GONE);
		} else {
			risingRtRow.setVisibility(View.VISIBLE);
		}
		// Any value other than "on" is normalised to "off" so that the stored field has only these
		// two values.
		if (caller.risingRing.equals("on")) risingRtCb.setChecked(true);
		else {
			risingRtCb.setChecked(false);
			caller.risingRing = "off";
		}
		
		if (caller.ringVibr==1) ringVibrateCb.setChecked(true);
		else ringVibrateCb.setChecked(false);
		if (caller.smsVibr==1) notifyVibrateCb.setChecked(true);
		else notifyVibrateCb.setChecked(false);
		
		// Bars span 0 to the stream's maximum, and the labels show "value/max", e.g. "5/7".
		ringVolSb.setMax(ringVolMax);
		ringVolSb.setProgress(caller.ringVol);
		ringVol2Sb.setMax(ringVolMax);
		ringVol2Sb.setProgress(caller.ringVolIncrease);
		smsVolSb.setMax(smsVolMax);
		smsVolSb.setProgress(caller.smsVol);
		smsVol2Sb.setMax(smsVolMax);
		smsVol2Sb.setProgress(caller.smsVolIncrease);
		ringVolTv.setText(caller.ringVol+"/"+ringVolMax);
		ringVol2Tv.setText(caller.ringVolIncrease+"/"+ringVolMax);
		smsVolTv.setText(caller.smsVol+"/"+smsVolMax);
		smsVol2Tv.setText(caller.smsVolIncrease+"/"+smsVolMax);
		// For an existing caller, a key with "_GROUP_ID_" is shown as a group title. Otherwise the
		// contact name is looked up, and getContactName clears caller.key when no contact is
		// found.
		if (id != 0) {
			if (caller.key != null && caller.key.contains("_GROUP_ID_")) {
				caller.name = Helper.getGroupTitle(caller.key);
			} else caller.name=getContactName(caller.key);
			contactPickerTv.setText(caller.name);
			delBtn.setVisibility(View.VISIBLE);
		}
		// The increase bar only makes sense above a base volume, so it stays locked while the base
		// is 0.
		if (caller.ringVol == 0) ringVol2Sb.setEnabled(false);
		if (caller.smsVol == 0) smsVol2Sb.setEnabled(false);

		// mode_useCurrentVol hides both volume tables. mode_vibration checks and locks both
		// vibrate boxes, so the save button stores 1 for both.
		if (profMode.equals("mode_useCurrentVol")) {
			TableLayout ringVolTl = (TableLayout)findViewById(R.id.callerRingVolTl);
			ringVolTl.setVisibility(View.GONE);
			TableLayout smsVolTl = (TableLayout)findViewById(R.id.callerSmsVolTl);
			smsVolTl.setVisibility(View.GONE);		
		} else if (profMode.equals("mode_vibration")) {
			ringVibrateCb.setChecked(true);
			ringVibrateCb.setEnabled(false);
			notifyVibrateCb.setChecked(true);
			notifyVibrateCb.setEnabled(false);			
		}
		
		//event handlers
		contactPickerLl.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				//open context menu
				openContextMenu(v);
			}
		});
		// Registering is needed for the openContextMenu call above to show the contact/group menu
		// built in onCreateContextMenu.
		registerForContextMenu(contactPickerLl); //context menu
		
		//RT PICKER BUTTON
		rtPickerTv.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				stopSound();
				Uri ringtoneUri = null;
				if (currentRt != null) ringtoneUri = Uri.parse(customRt);
				
				Intent rtIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				rtIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
				rtIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
				rtIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.ed_select_ringtone));
				// Preselects the current custom sound in the system picker, or passes a null URI
				// so that no sound is preselected.
				if (ringtoneUri !=null) rtIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
					else rtIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
				// A muted ring stream is raised to 4 and the ringer mode is forced to normal so
				// that the picker's own previews are audible.
				if (am.getStreamVolume(AudioManager.STREAM_RING) == 0) am.setStreamVolume(AudioManager.STREAM_RING, 4, 0);
				if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);		
				pickerOpen = true;
				startActivityForResult(rtIntent, RT_PICKER_ID);
			}
		});		
		
		//NS PICKER BUTTON
		nsPickerTv.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				stopSound();
				Uri ringtoneUri = null;
				if (currentNs != null) ringtoneUri = Uri.parse(customNs);
				
				Intent nsIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				nsIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				nsIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
				nsIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.ed_select_notify));
				if (ringtoneUri !=null) nsIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
					else nsIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
				if (am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0) am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 4, 0);
				if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);				
				pickerOpen = true;
				startActivityForResult(nsIntent, NS_PICKER_ID);				
			}
		});		
		
		// Unchecking switches to the profile default but keeps customRt, so checking the box again
		// restores the chosen custom sound.
		rtCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					rtPickerTv.setVisibility(View.VISIBLE);
					currentRt = customRt;
				} else {
					rtPickerTv.setVisibility(View.GONE);
					currentRt = ringtoneStr;
				}
			}
		});
		
		nsCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					nsPickerTv.setVisibility(View.VISIBLE);
					currentNs = customNs;
				} else {
					nsPickerTv.setVisibility(View.GONE);
					currentNs = notifytoneStr;
				}
			}
		});
		
		// Moving the base bar drags the increase bar to the same value: base 3 → 5 sets both to 5.
		// Releasing the bar previews currentRt at the base volume on the alarm stream.
		ringVolSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {	
			public void onStopTrackingTouch(SeekBar seekBar) {
				playRingtone(AudioManager.STREAM_ALARM, caller.ringVol, currentRt);
			}
			// Silences any running preview while the user drags.
			public void onStartTrackingTouch(SeekBar seekBar) {
				stopSound();
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					caller.ringVol = progress;
					caller.ringVolIncrease = progress;
					ringVolTv.setText(caller.ringVol+"/"+ringVolMax);
					ringVol2Sb.setProgress(progress);
					ringVol2Tv.setText(caller.ringVolIncrease+"/"+ringVolMax);
					if (progress == 0) ringVol2Sb.setEnabled(false);
					else ringVol2Sb.setEnabled(true);
				}
			}
		});
		
		// No stopSound on touch here, so a running preview keeps playing until release, when
		// playRingtone stops it.
		ringVol2Sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				playRingtone(AudioManager.STREAM_ALARM, caller.ringVolIncrease, currentRt);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// Keeps the invariant ringVolIncrease >= ringVol: dragging below the base
					// volume snaps back to it and stores the base volume.
					if (progress < caller.ringVol) {
						ringVol2Sb.setProgress(caller.ringVol);
						caller.ringVolIncrease = caller.ringVol;
						ringVol2Tv.setText(caller.ringVolIncrease+"/"+ringVolMax);
					}
					else {
						caller.ringVolIncrease = progress;
						ringVol2Tv.setText(caller.ringVolIncrease+"/"+ringVolMax);
					}
				}
			}
		});
		
		// Mirrors the ring bars for notification volume and sound.
		smsVolSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {	
			public void onStopTrackingTouch(SeekBar seekBar) {
				playRingtone(AudioManager.STREAM_ALARM, caller.smsVol, currentNs);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				stopSound();
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					caller.smsVol = progress;
					caller.smsVolIncrease = progress;
					smsVolTv.setText(caller.smsVol+"/"+smsVolMax);
					smsVol2Sb.setProgress(progress);
					smsVol2Tv.setText(caller.smsVolIncrease+"/"+smsVolMax);
					if (progress == 0) smsVol2Sb.setEnabled(false);
					else smsVol2Sb.setEnabled(true);
				}
			}
		});
		
		smsVol2Sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				playRingtone(AudioManager.STREAM_ALARM, caller.smsVolIncrease, currentNs);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				stopSound();
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// Same clamp as the ring increase bar: smsVolIncrease never drops below
					// smsVol.
					if (progress < caller.smsVol) {
						smsVol2Sb.setProgress(caller.smsVol);
						caller.smsVolIncrease = caller.smsVol;
						smsVol2Tv.setText(caller.smsVolIncrease+"/"+smsVolMax);
					}
					else {
						caller.smsVolIncrease = progress;
						smsVol2Tv.setText(caller.smsVolIncrease+"/"+smsVolMax);
					}
				}
			}
		});		
		
		// Toggling writes "on" or "off" straight into caller.
		risingRtCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) caller.risingRing = "on";
				else caller.risingRing = "off";
			}
		});
		
		//SAVE PUSHBUTTON
		saveBtn.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				// An empty key (nothing picked, or a contact that could not be found) only shows a
				// toast, and nothing is saved.
				if (caller.key.length() == 0) Toast.makeText(EditCaller.this, getString(R.string.ced_err_noname), Toast.LENGTH_LONG).show();
				else {
					//set custom sounds depending on checkboxes
					if (rtCb.isChecked()) caller.customRingtone = customRt;
					else caller.customRingtone = "_default_";
					if (nsCb.isChecked()) caller.customSmsSound = customNs;
					else caller.customSmsSound = "_default_";
					
					//get real file name
					if (caller.customRingtone != null && !caller.customRingtone.equals("_default_")) {
						caller.ringToneFile = Helper.getRealPathFromURI(caller.customRingtone);
					}
					if (caller.customSmsSound != null && !caller.customSmsSound.equals("_default_")) {
						caller.smsToneFile = Helper.getRealPathFromURI(caller.customSmsSound);
					}	
					
					if (ringVibrateCb.isChecked()) caller.ringVibr=1;
					else caller.ringVibr=0;
					if (notifyVibrateCb.isChecked()) caller.smsVibr=1;
					else caller.smsVibr=0;
					
					// The stored type follows from the key prefix.
					if (caller.key != null && caller.key.contains("_GROUP_ID_")) caller.type = "group";
					else caller.type = "contact";
					
					// Only a new group rule gets an order string, placed after the profile's
					// existing group rules.
					if (id == 0 && caller.key != null && caller.key.contains("_GROUP_ID_")) caller.orderString = getOrderStr();
					
					SQL.writeCaller(caller, id);
					// The preview is stopped before finishing so that the alarm volume is reset to
					// defaultAlarmVol.
					stopSound();
					finish();
				}
			}
		});
		

		delBtn.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				stopSound();
				confirmDelete();
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				stopSound();
				finish();
			}
		});
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// Re-activating the active profile undoes volume and ringer changes made by previews and
		// picker preparation. It is skipped only for the sound pickers, because the contact and
		// group pickers do not set pickerOpen.
		if (!pickerOpen) {
			//activate active profile again (volumes may have been changed here)
			Helper.activateProfile(SQL.readProfile(SQL.getActiveProfile()), false, this); 
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A preview still playing is stopped without its timer, which would otherwise set the
		// alarm volume over the profile that onPause re-applied.
		if (handler != null) handler.removeCallbacks(stopRunnable);
		if (ringtone != null) ringtone.stop();
	}
	
	
	//context menu: choose contact or group
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(getString(R.string.ced_selectMenuTitle));
		ArrayList<String> menuList = new ArrayList<String>(); 
		menuList.add(getString(R.string.ced_menuContact));
		menuList.add(getString(R.string.ced_menuGroup));
		menuList.add(getString(R.string.ced_menuCancel));
		// The item id and order are both the list index, which the MENU_ constants rely on.
		for(int i = 0; i < menuList.size(); i++) {
			menu.add(Menu.NONE, i, i, menuList.get(i));
		}
	}
	
	//item selection: open corresponding picker
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		// Cancel consumes the selection without action; unknown ids return false.
		switch (item.getItemId()) {
			case MENU_CONTACT: {
				Intent pickIntent = new Intent(this, ContactPicker.class);
				pickIntent.putExtra("profile", profileId);
				startActivityForResult(pickIntent, PICKER_ID);
				return true;
			}
			case MENU_GROUP: {
				Intent pickIntent = new Intent(this, GroupPicker.class);
				pickIntent.putExtra("profile", profileId);
				startActivityForResult(pickIntent, GROUP_PICKER_ID);
				return true;
			}
			case MENU_CANCEL: {
				return true;
			}
		}
	    return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch(requestCode) { 
			case (PICKER_ID) : { 
				if (resultCode == Activity.RESULT_OK) { 
					//pick contact: simply use returned data
					caller.key = intent.getStringExtra("key");
					caller.name = intent.getStringExtra("name");
					TextView tv = (TextView)findViewById(R.id.contactPickerTv);
					tv.setText(caller.name);
				}
				break; 
			} 
			case (RT_PICKER_ID) : { 
				// Cleared whatever the result code is, so backing out of the picker also lets
				// onPause re-apply the profile again.
				pickerOpen = false;
				if (resultCode == Activity.RESULT_OK) { 
					//get picked ringtone uri
					Uri pickedUri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					// A null picked URI is kept as null, which getNameFromUriStr shows as the
					// silent label.
					if (pickedUri != null) customRt = pickedUri.toString(); 
					else customRt = null;
					rtPickerTv.setText(getNameFromUriStr(customRt));
					currentRt = customRt;
				}
				break; 
			} 
			case (NS_PICKER_ID) : { 
				pickerOpen = false;
				if (resultCode == Activity.RESULT_OK) { 
					//get NS intent uri
					Uri pickedUri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if (pickedUri != null) customNs = pickedUri.toString(); 
					else customNs = null;
					nsPickerTv.setText(getNameFromUriStr(customNs));
					currentNs = customNs;
				}
				break; 
			}
			case (GROUP_PICKER_ID) : { 
				if (resultCode == Activity.RESULT_OK) { 
					String idStr = intent.getStringExtra("id");
					String title = intent.getStringExtra("title");
					int groupId = 0;
					// A missing id stays 0. The two special group ids get fixed keys and the raw
					// title. Any other id, e.g. 12, gives key "_GROUP_ID_12" and the group label
					// followed by the title.
					if (idStr != null) groupId = Integer.parseInt(idStr);
					if (groupId == MyApp.GROUP_UNKNOWN_ID) {
						caller.key = "_GROUP_ID_UNKNOWN";
						caller.name = title;
					} else if (groupId == MyApp.GROUP_HIDDEN_ID) {
						caller.key = "_GROUP_ID_HIDDEN";
						caller.name = title;
					} else {
						caller.key = "_GROUP_ID_"+groupId;
						caller.name = getString(R.string.ced_groupTitle)+" "+title;
					}
					TextView tv = (TextView)findViewById(R.id.contactPickerTv);
					tv.setText(caller.name);
				}
				break; 
			} 
		}
	} 
	
	/**
	 * Returns the _ID of the first row for the given data URI, or -1 when the query has no rows.
	 */
	private static long getContactIdByDataUri(Context context, Uri dataUri) {
		  String[] projection = new String[] { BaseColumns._ID };
		  Cursor cursor = context.getContentResolver().query(dataUri, projection, null, null, null);
		  if (cursor.moveToFirst()) {
		    return cursor.getLong(0);
		  } else {
		    return -1;
		  }
	}
	
	// Read display name of contact by key
	private String getContactName(String key) {
		String str="";
		Uri lookupUri = Uri.withAppendedPath(
				ContactsContract.Contacts.CONTENT_LOOKUP_URI, key);
		Cursor cursor = getContentResolver().query(
				lookupUri,
				new String[]{ContactsContract.Data.DISPLAY_NAME},
				null,
				null,
				null);
		try {
			if (cursor.moveToFirst()) str = cursor.getString(0);
		} catch (Exception e) {	 
		} finally {
		    cursor.close();
		}
		if (str.equals("")) {
			str = getString(R.string.ced_noLink);
			caller.key = "";
		}
		return str;
	}
	
	// Get group title
	private String getGroupTitle(String key) {
		String groupId = key.replace("_GROUP_ID_", "");
		Cursor cursor =  getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[] {ContactsContract.Groups.TITLE}, 
				ContactsContract.Groups._ID + "=?", new String[] {groupId}, null); 
		String title = "";
		if (cursor.moveToFirst()) title = cursor.getString(0);
		cursor.close();
		return title;
	}	
	
	//ask before deleting caller
    private void confirmDelete() {
    	new AlertDialog.Builder(this)
        .setTitle("")
        .setMessage(getString(R.string.ced_confirm_delete))
        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		delContact();
        		// finish activity 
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
	
    //delete caller
 	private void delContact() {
 		// Opens its own database helper for this single delete of the row with this id, then
 		// closes both the database and the helper.
 		Datenbank dbHelper = new Datenbank(MyApp.getApp());
 		SQLiteDatabase db = dbHelper.getWritableDatabase();
 		String sqlStr = String.format("delete from caller where _id=%d", id);
 		db.execSQL(sqlStr);	
 		db.close();
 		dbHelper.close();
 	}	
 	
 	
 	//check if key exists already within the same profile
 	private boolean keyExists(String key, long profile) {
 		// True when any caller row in the given profile already has this key; the key is passed as
 		// a bound argument.
 		Datenbank dbHelper = new Datenbank(MyApp.getApp());
 		SQLiteDatabase db = dbHelper.getReadableDatabase();
 		String sqlStr = "select _id from caller where key=? and profile="+profile;
 		Cursor c = db.rawQuery(sqlStr, new String[] {key});
 		boolean exists = false;
 		if (c.moveToFirst()) exists = true;
 		c.close();
 		db.close();
 		dbHelper.close();
 		return exists;
 	}			
 	
 	
	//start playing ringtone
	private void playRingtone(int streamMode, final int streamVol, final String uriStr) {
		try {
			// Stops any earlier preview and its timer first, so only one ringtone plays at a time
			// and the alarm volume is reset before it is changed again.
			stopSound();
			
			Uri uri = null;
			// A null or empty string means silence, so nothing is played and the volume is left
			// untouched.
			if (uriStr != null && uriStr.length() > 0) uri = Uri.parse(uriStr);
			if (uri != null) {	
				//play ringtone with given stream
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);			
				am.setStreamVolume(streamMode, streamVol, 0);
				ringtone = RingtoneManager.getRingtone(this, uri);
				if (ringtone != null) {
					ringtone.setStreamType(streamMode);
					ringtone.play();
					
					//stop sound again after 5 secs
					final int stream = streamMode;
					final AudioManager am1 = am;
					stopRunnable = new Runnable() {		
						public void run() {
							// The null check keeps the timer from acting after stopSound has
							// already ended this preview.
							if (ringtone != null) {
								ringtone.stop();
								ringtone = null;
								am1.setStreamVolume(stream, defaultAlarmVol, 0);
							}
						}	
					};	
					// A new Handler is bound to the current thread's looper; stopSound removes the
					// callback from the latest one.
					handler = new Handler();
					handler.postDelayed(stopRunnable, 5000);
				}
			}
		} catch (Exception e) {
			Log.w("soundprof", "Exception while playing ringtone:"+e);
		}
	}		
	
	
	//initialize currently activated customized sounds
	private void initCustomSounds() {
		String cr = null;
		if (caller.customRingtone != null) {
			if (caller.customRingtone.equals("_default_")) cr = ringtoneStr;
			else cr = caller.customRingtone;
		}
		String cs = null;
		if (caller.customSmsSound != null) {
			if (caller.customSmsSound.equals("_default_")) cs = notifytoneStr;
			else cs = caller.customSmsSound;
		}
		if (cr != null && cr.length() == 0) cr = null;
		if (cs != null && cs.length() == 0) cs = null;
		customRt = cr;
		customNs = cs;
	}
	
	
	//initialize names of currently activated sounds (must be already set to customRt and customNs)
	private void initCustomSoundNames() {
		//checkboxes are checked unless the caller uses the default sound
		String cr = customRt;
		String cs = customNs;
		// A null stored sound also counts as checked, meaning a custom "silent" choice rather than
		// the profile default.
		boolean crCheck = true;
		boolean csCheck = true;
		if (caller.customRingtone != null && caller.customRingtone.equals("_default_")) crCheck = false;
		if (caller.customSmsSound != null && caller.customSmsSound.equals("_default_")) csCheck = false;
		
		String crName = getNameFromUriStr(cr);
		String csName = getNameFromUriStr(cs);
		rtPickerTv.setText(crName);
		nsPickerTv.setText(csName);
		if (crCheck) {
			rtCb.setChecked(true);
			rtPickerTv.setVisibility(View.VISIBLE);
		} else {
			rtCb.setChecked(false);
			rtPickerTv.setVisibility(View.GONE);
		}
		if (csCheck) {
			nsCb.setChecked(true);
			nsPickerTv.setVisibility(View.VISIBLE);
		} else {
			nsCb.setChecked(false);
			nsPickerTv.setVisibility(View.GONE);
		}
	}
  
	
	/**
	 * A null string gives the silent label; a URI that cannot be resolved or raises an exception
	 * gives "Unknown".
	 */
	private String getNameFromUriStr(String ringtoneUriStr) {
		String name = "Unknown";
		if (ringtoneUriStr != null) {
			try {
				Uri ringtone = Uri.parse(ringtoneUriStr);            
				Ringtone rt = RingtoneManager.getRingtone(this, ringtone);
				if (rt != null) name = rt.getTitle(this);
			} catch (Exception e) {
				e.printStackTrace();
				name = "Unknown";
			}
		} else {
			name = getString(R.string.silent);
		}
	    return name;
	}
	
	//stop playing last sound
	private void stopSound() {
		// Acts only while a preview is running. It cancels the pending timer and sets the alarm
		// stream back to defaultAlarmVol, the stream that every preview in this editor uses.
		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
			handler.removeCallbacks(stopRunnable);
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			am.setStreamVolume(AudioManager.STREAM_ALARM, defaultAlarmVol, 0);
		}		
	}
	
	/**
	 * Reads the largest order_str among this profile's group rules. It parses the number after the
	 * first ";", adds 1, and returns "1;" plus that number as three digits. Zero padding keeps the
	 * descending string sort numeric up to 999. With no rows or a parse failure the number is 0.
	 */
	private String getOrderStr() {
		String orderStr = "";		
		Datenbank dbHelper = new Datenbank(MyApp.getApp());
 		SQLiteDatabase db = dbHelper.getReadableDatabase();
 		String sqlStr = "select order_str from caller where profile="+profileId+" and key like '_GROUP_ID_%' order by order_str desc";
 		Cursor c = db.rawQuery(sqlStr, null);
 		if (c.moveToFirst()) orderStr = c.getString(0);
 		c.close();
		db.close();
		dbHelper.close();
		
		int num = 0;
		try {
			if (orderStr != null && orderStr.length() > 0) {
				String parts[] = TextUtils.split(orderStr, ";");
				if (parts != null && parts.length > 1) num = Integer.parseInt(parts[1])+1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			num = 0;
		}
		
		// For example, a highest value of "1;004" yields "1;005", and no group rows yield "1;000".
		return "1;"+String.format("%03d", num);
	}
	

	
}
