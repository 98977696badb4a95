/*
 * Edits one caller entry's custom ringtone and SMS sound: a contact or contact group is chosen
 * through a context menu, the sounds through the system ringtone picker, and the result is stored
 * with SQL.writeCaller. The entry is loaded by the "id" extra, and id 0 starts a new one. Fields
 * carry state between the steps: customRt/customNs hold what will be saved, while
 * currentRt/currentNs hold what each picker preselects. An unchecked checkbox forces the saved
 * value to "_default_". Each time the screen leaves the foreground, onPause re-applies the active
 * profile through Helper.activateProfile.
 */
package com.garbenia.soundprofiles.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
public class EditGlobalCallerRingtones extends Activity {
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	static final int PICKER_ID = 0;
	static final int RT_PICKER_ID = 1;
	static final int NS_PICKER_ID = 2;
	static final int GROUP_PICKER_ID = 3;
    /**
     * These ids equal the positions at which onCreateContextMenu adds its items, so reordering the
     * items there changes which action each one runs.
     */
    static final int MENU_CONTACT = 0;
    static final int MENU_GROUP = 1;
    static final int MENU_CANCEL = 2;
	
	private boolean pickerOpen = false;
	/**
	 * Row _id of the caller being edited, used to load, save and delete it; 0 means a new entry.
	 */
	private long id = 0;
	/**
	 * Never changed here, so the contact and group pickers always receive -1 as "profile".
	 */
	private long profileId = -1;
	private Caller caller = null;
	private String ringtoneStr = "";
	private String notifytoneStr = "";
	/**
	 * Value written on save: null, "_default_" or a sound URI string.
	 */
	private String customRt = null;
	private String customNs = null;
	/**
	 * URI preselected when a picker opens; unlike customRt, it is not overwritten with "_default_"
	 * when a checkbox is unchecked.
	 */
	private String currentRt = null;
	private String currentNs = null;
	private TextView rtPickerTv;
	private TextView nsPickerTv;
    private CheckBox rtCb;
    private CheckBox ntCb;
	
	public void onCreate(Bundle savedInstanceState) {
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	setTheme(android.R.style.Theme_Holo);	
	    }
	    
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.edit_global_caller_ringtones);
	    
	    Intent startIntent = getIntent();
	    Bundle b = startIntent.getExtras();
	    if (b != null)
	    	id = b.getLong("id");
	    
	    this.setTitle(getString(R.string.gcr_title));
		
		caller = SQL.readCaller(id);
		// A new entry starts with an empty key, which makes the save button refuse to store it
		// until a contact or group is picked.
		if (id == 0) {
			caller.key = "";
			caller.profile = -1;
		}
		
		LinearLayout pickerLl = (LinearLayout) findViewById(R.id.gcrContactPickerLl);
		TextView pickerTv = (TextView) findViewById(R.id.gcrContactPickerTv);
	    ImageButton delBtn = (ImageButton) findViewById(R.id.gcrDelBtn);
	    ImageButton saveBtn = (ImageButton) findViewById(R.id.gcrSaveBtn);
	    ImageButton cancelBtn = (ImageButton) findViewById(R.id.gcrCancelBtn);
	    rtPickerTv = (TextView) findViewById(R.id.gcrRingtonePickerTv);
	    nsPickerTv = (TextView) findViewById(R.id.gcrSmsPickerTv);
	    rtCb = (CheckBox) findViewById(R.id.gcrRingtoneCb);
	    ntCb = (CheckBox) findViewById(R.id.gcrNotifyCb);
	    
	    // The box is checked unless the stored value is exactly "_default_"; a null value also
	    // checks it.
	    if (caller.customRingtone == null)
	    	rtCb.setChecked(true);
	    else if (!caller.customRingtone.equals("_default_"))
	    	rtCb.setChecked(true);
	    
	    if (caller.customSmsSound == null)
	    	ntCb.setChecked(true);
	    else if (!caller.customSmsSound.equals("_default_"))
	    	ntCb.setChecked(true);
	    
	    final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
	    
	    // read custom ringtone/sms-tone of the caller
	    initCustomSounds();
	    // Copied before setPickerVisibility runs, because that call may replace customRt/customNs
	    // with "_default_" while the picker should still preselect the real sound.
	    currentRt = customRt;
		currentNs = customNs;
		
		// get current ringtone/sms-tone title from path
		initCustomSoundNames();
		
		// Must follow initCustomSoundNames, since an unchecked box overwrites the label that was
		// just set.
		setPickerVisibility();
	    
	    // For an existing entry the display name is resolved again from the key; getContactName
	    // clears caller.key when the contact is gone, so saving is then refused.
	    if (id != 0) {
		    if (caller.key != null && caller.key.contains("_GROUP_ID_"))
		    	caller.name = Helper.getGroupTitle(caller.key);
		    else
		    	caller.name = getContactName(caller.key);
		    pickerTv.setText(caller.name);
		    delBtn.setVisibility(View.VISIBLE);
	    }
	    
	    // A plain tap opens the same menu as a long press; openContextMenu only works because
	    // registerForContextMenu is called below.
	    pickerLl.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	        	openContextMenu(view);
	        }
	    });
	    
	    registerForContextMenu(pickerLl);
	    
	    rtPickerTv.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	        	Uri curPickedRt = null;
	        	if (currentRt != null)
		        	curPickedRt = Uri.parse(currentRt);
	            // Offers ringtones without a "default" entry and preselects currentRt, or nothing
	            // when it is null.
	            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
	            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
	            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
	            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.ed_select_ringtone));
	            if (curPickedRt != null)
	            	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, curPickedRt);
	            else
	            	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
	            // Before the picker opens, a muted ring stream is raised to level 4 and the ringer
	            // switched to normal. Opening the picker pauses this screen, so onPause runs
	            // Helper.activateProfile.
	            if (am.getStreamVolume(AudioManager.STREAM_RING) == 0)
	            	am.setStreamVolume(AudioManager.STREAM_RING, 4, 0);
	            if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
	            	am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
	            pickerOpen = true;
	            startActivityForResult(intent, RT_PICKER_ID);
	        }
	    });
	    
	    nsPickerTv.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	        	Uri curPickedNs = null;
	        	if (currentNs != null)
		        	curPickedNs = Uri.parse(currentNs);
	            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
	            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
	            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
	            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.ed_select_notify));
	            if (curPickedNs != null)
	            	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, curPickedNs);
	            else
	            	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
	            if (am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0)
	            	am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 4, 0);
	            if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
	            	am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
	            pickerOpen = true;
	            startActivityForResult(intent, NS_PICKER_ID);
	        }
	    });
	    
	    // Toggling either box re-runs setPickerVisibility for both. Re-checking a box only shows
	    // the picker again; customRt stays "_default_" until a new sound is picked.
	    rtCb.setOnCheckedChangeListener(new android.widget.CheckBox.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setPickerVisibility();
			}
		});
	    
	    ntCb.setOnCheckedChangeListener(new android.widget.CheckBox.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setPickerVisibility();
			}
		});
	    
	    saveBtn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	        	// An empty key means no contact or group is linked, so only a toast is shown and
	        	// nothing is written.
	        	if (caller.key.length() == 0) {
	        		// handle non existing caller contact name & number
	    			Toast.makeText(EditGlobalCallerRingtones.this, getString(R.string.ced_err_noname), Toast.LENGTH_LONG).show();
	    		} else {
		    		// File paths are resolved only for real URIs; for null or "_default_",
		    		// ringToneFile and smsToneFile keep whatever value they already had.
		    		caller.customRingtone = customRt;
		    		caller.customSmsSound = customNs;
		    		if (caller.customRingtone != null && !caller.customRingtone.equals("_default_"))
		    			caller.ringToneFile = Helper.getRealPathFromURI(caller.customRingtone);
		    		if (caller.customSmsSound != null && !caller.customSmsSound.equals("_default_"))
		    			caller.smsToneFile = Helper.getRealPathFromURI(caller.customSmsSound);
		    		
		    		// The type follows from the key: any key containing "_GROUP_ID_" is stored as
		    		// a group.
		    		if (caller.key != null && caller.key.contains("_GROUP_ID_"))
		    			caller.type = "group";
		    		else
		    			caller.type = "contact";
		    		
		    		// Only newly added groups get an order string; an edited entry keeps its
		    		// existing one.
		    		if ((id == 0) && (caller.key != null && caller.key.contains("_GROUP_ID_"))) {
		    			// add group to list
		    			caller.orderString = getOrderStr();
		    		}
		    		
		    		SQL.writeCaller(caller, id);
		            finish();
	    		}
	        }
	    });
	    
	    delBtn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	        	confirmDelete();
	        }
	    });
	    
	    cancelBtn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	        	finish();
	        }
	    });
	}
	
	/**
	 * Runs whenever the screen leaves the foreground, including each time one of the pickers
	 * opens.
	 */
	public void onPause() {
		super.onPause();
		
		Helper.activateProfile(SQL.readProfile(SQL.getActiveProfile()), false, EditGlobalCallerRingtones.this);
	}
	
	/**
	 * Each item's id and order equal its index (0 contact, 1 group, 2 cancel), matching the MENU_*
	 * constants.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(getString(R.string.ced_selectMenuTitle));
        
        ArrayList<String> menuItems = new ArrayList<String>();
        menuItems.add(getString(R.string.ced_menuContact));
        menuItems.add(getString(R.string.ced_menuGroup));
        menuItems.add(getString(R.string.ced_menuCancel));

        for (int i = 0; i < menuItems.size(); i++) {
            menu.add(Menu.NONE, i, i, menuItems.get(i));
        }
    }
    
    /**
     * Cancel consumes the click and does nothing; unknown ids return false.
     */
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        
        int index = item.getItemId();
        switch (index) {
            case MENU_CONTACT: {
            	Intent intent = new Intent(EditGlobalCallerRingtones.this, ContactPicker.class);
	            intent.putExtra("profile", profileId);
	            startActivityForResult(intent, PICKER_ID);
                return true;
            }
            
            case MENU_GROUP: {
            	Intent intent = new Intent(EditGlobalCallerRingtones.this, GroupPicker.class);
	            intent.putExtra("profile", profileId);
	            startActivityForResult(intent, GROUP_PICKER_ID);
                return true;
            }
            
            case MENU_CANCEL: {
                return true;
            }
        }
        return false;
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
	        // The contact picker returns "key" and "name" extras, which replace the caller's link
	        // and the shown name.
	        case PICKER_ID:
	            if (resultCode == RESULT_OK) {
	            	caller.key = data.getStringExtra("key");
	            	caller.name = data.getStringExtra("name");
	            	
	            	TextView pickerTv = (TextView) findViewById(R.id.gcrContactPickerTv);
	            	
	            	pickerTv.setText(caller.name);
	            }
	            break;
	        // A RESULT_OK with no picked URI (the picker's silent choice) stores null, so the
	        // label shows the "silent" text; a cancelled picker changes nothing.
	        case RT_PICKER_ID:
	        	pickerOpen = false;
	        	if (resultCode == RESULT_OK) {
	                Uri newRt  = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
	                if (newRt != null)
	                	customRt = newRt.toString();
	                else
	                	customRt = null;
	                rtPickerTv.setText(getNameFromUriStr(customRt));
	                currentRt = customRt;
	        	}
	            break;
	        case NS_PICKER_ID:
	        	pickerOpen = false;
	        	if (resultCode == RESULT_OK) {
	                Uri newNs  = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
	                if (newNs != null)
	                	customNs = newNs.toString();
	                else
	                	customNs = null;
	                nsPickerTv.setText(getNameFromUriStr(customNs));
	                currentNs = customNs;
	        	}
	            break;
	        // The group id arrives as a string, and a missing id counts as 0. The two special ids
	        // map to fixed keys and keep the title as is. Any other id, e.g. "7", gives key
	        // "_GROUP_ID_7" and a name prefixed with the ced_groupTitle text.
	        case GROUP_PICKER_ID:
	            if (resultCode == RESULT_OK) {
	            	String rcvId = data.getStringExtra("id");
	            	String rcvTitle = data.getStringExtra("title");
	            	int groupId = 0;
	            	if (rcvId != null)
	            		groupId = Integer.parseInt(rcvId);
	            	if (groupId == MyApp.GROUP_UNKNOWN_ID) {
		            	caller.key = "_GROUP_ID_UNKNOWN";
		            	caller.name = rcvTitle;
	            	} else if (groupId == MyApp.GROUP_HIDDEN_ID) {
		            	caller.key = "_GROUP_ID_HIDDEN";
		            	caller.name = rcvTitle;
	            	} else {
		            	caller.key = "_GROUP_ID_" + groupId;
		            	caller.name = getString(R.string.ced_groupTitle) + " " + rcvTitle;
	            	}
	            	
	            	TextView pickerTv = (TextView) findViewById(R.id.gcrContactPickerTv);
	            	
	            	pickerTv.setText(caller.name);
	            }
	            break;
        }
    }
	
	/**
	 * Queries the contact's DISPLAY_NAME through its lookup URI. When the contact is not found,
	 * the result stays empty: the ced_noLink text is returned and caller.key is cleared as a side
	 * effect.
	 */
	private String getContactName(final String lookupKey) {
		String result = "";
		Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
	    
	    final String[] projection = new String[] {
	    		ContactsContract.Contacts.DISPLAY_NAME };
	
	    Cursor cursor = getContentResolver().query(lookupUri, projection, null, null, null);
	    
	    try {
	    	if (cursor.moveToFirst()) {
	    		result = cursor.getString(0); 
	    	}
	    } catch (Exception e) {}
	    finally {
	    	cursor.close();
	    }
	    
	    if (result.equals("")) {
	    	result = getString(R.string.ced_noLink);
	    	caller.key = "";
	    }
	    return result;
	}
	
	/**
	 * "Yes" deletes the row and closes the screen; "no" or cancelling only dismisses the dialog.
	 */
	private void confirmDelete() {
		new AlertDialog.Builder(this).setTitle("").setMessage(getString(R.string.ced_confirm_delete))
			.setPositiveButton(getString(R.string.yes), new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					delContact();
					finish();	
				}
			})
			.setNegativeButton(getString(R.string.no), new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})				
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
			}
		})
		.show();
	}
	
	/**
	 * Deletes the caller row whose _id equals id.
	 */
	private void delContact() {
		Datenbank dbase = new Datenbank(MyApp.getApp());
    	SQLiteDatabase myWritableDb = dbase.getWritableDatabase();
    	myWritableDb.execSQL(String.format("delete from caller where _id=%d",
    			id));
    	myWritableDb.close();
    	dbase.close();
	}
	
	private boolean keyExists(String key, long profile) {
		boolean result = false;
		Datenbank dbase = new Datenbank(MyApp.getApp());
    	SQLiteDatabase myReadDb = dbase.getReadableDatabase();
    	Cursor cursor = myReadDb.rawQuery("select _id from caller where key=? and profile=" + profile,
    			new String[] { String.valueOf(key) });
        if (cursor.moveToFirst()) {
            result = true;
        }
        cursor.close();
    	myReadDb.close();
    	dbase.close();
    	return result;
	}
	
	/**
	 * Maps both "_default_" and an empty string to null and keeps any other URI string. For
	 * example, "" gives null and "_default_" gives null.
	 */
	private void initCustomSounds() {
		String cRt = caller.customRingtone != null && !caller.customRingtone.equals("_default_") ? caller.customRingtone : null;	
		String cNs = caller.customSmsSound != null && !caller.customSmsSound.equals("_default_") ? caller.customSmsSound : null;

		cRt = (cRt != null && cRt.length() == 0) ? null : cRt;
		cNs = (cNs != null && cNs.length() == 0) ? null : cNs;

		customRt = cRt;
		customNs = cNs;
	}
	
	/**
	 * Label rules: a null stored value shows the "silent" text, "_default_" shows
	 * gcr_noOwnRingtone, and anything else shows the title for customRt. A stored empty string
	 * therefore becomes null in customRt and also shows "silent".
	 */
	private void initCustomSoundNames() {
		
		String rtName = caller.customRingtone != null ? !caller.customRingtone.equals("_default_") ? getNameFromUriStr(customRt) : getString(R.string.gcr_noOwnRingtone) : getString(R.string.silent);
		String nsName = caller.customSmsSound != null ? !caller.customSmsSound.equals("_default_") ? getNameFromUriStr(customNs) : getString(R.string.gcr_noOwnRingtone) : getString(R.string.silent);
		
		rtPickerTv.setText(rtName);
		nsPickerTv.setText(nsName);
	}

	/**
	 * Returns the "silent" text for null and gcr_noOwnRingtone for "_default_". For other strings
	 * it returns the ringtone's title, or "Unknown" when no Ringtone is found or the lookup
	 * throws.
	 */
	private String getNameFromUriStr(String uri) {
		String result = "Unknown";
		if (uri != null) {
			if (uri.equals("_default_"))
				result = getString(R.string.gcr_noOwnRingtone);
			else {
				try {
		        	Ringtone rt = RingtoneManager.getRingtone(this, Uri.parse(uri));
		        	result = rt != null ? rt.getTitle(this) : result;
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	result = "Unknown";
		        }
			}
		}
		else
			result = getString(R.string.silent);
		return result;
	}
	
	/**
	 * Reads the largest order_str among global group rows (profile -1). The text after ';' plus
	 * one becomes the new number, e.g. "1;004" gives "1;005", and no rows give "1;000".
	 * Zero-padding to three digits keeps the text sort used here in numeric order up to 999.
	 */
	private String getOrderStr() {
		String result = "";
        Datenbank dbase = new Datenbank(MyApp.getApp());
        SQLiteDatabase myDb = dbase.getReadableDatabase();
        Cursor cur = myDb.rawQuery("select order_str from caller where profile=-1 and key like '_GROUP_ID_%' order by order_str desc", null);
        if (cur.moveToFirst()) {
        	result = cur.getString(0);
        }
        cur.close();
        myDb.close();
        dbase.close();
        
        int groupNr = 0;
        try {
        	if (result != null && result.length() > 0) {
	        	// An order string without a ';' part, or one that fails to parse, leaves groupNr
	        	// at 0.
	        	String[] tmpStr = TextUtils.split(result, ";");
	        	if (tmpStr != null && tmpStr.length > 1)
	        		groupNr = Integer.parseInt(tmpStr[1]) + 1;
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
		return "1;" + String.format("%03d", groupNr);
	}
	
	/**
	 * An unchecked box hides its picker, forces the saved value to "_default_" and sets the
	 * matching label; a checked box only makes the picker visible.
	 */
	private void setPickerVisibility() {
		if (rtCb.isChecked())
			rtPickerTv.setVisibility(View.VISIBLE);
		else {
			rtPickerTv.setVisibility(View.GONE);
			customRt = "_default_";
			rtPickerTv.setText(getString(R.string.gcr_noOwnRingtone));
		}
		if (ntCb.isChecked())
			nsPickerTv.setVisibility(View.VISIBLE);
		else {
			nsPickerTv.setVisibility(View.GONE);
			customNs = "_default_";
			nsPickerTv.setText(getString(R.string.gcr_noOwnRingtone));
		}
	}
}
