/*
 * Edits one notification rule of a profile and stores it as one row of the notifications table.
 * The rule holds an app package, a sound with two volume levels, vibration, an active flag, a rule
 * name and an optional two-part text filter. onCreate reads the launch extras, then either loads
 * the row through loadPrefs (filterId above zero) or seeds defaults through initPrefs, before it
 * fills the widgets and wires the listeners. The seek bars and both picker results update shared
 * fields, and save combines those fields with the checkboxes and spinners to insert or update the
 * row. Volume previews play on the alarm stream and set it back to the profile's alarm volume when
 * they stop.
 */
package com.garbenia.soundprofiles.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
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
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.Datenbank;
import com.garbenia.soundprofiles.common.Helper;
import com.garbenia.soundprofiles.common.MyApp;
import com.garbenia.soundprofiles.common.SQL;

@SuppressLint("NewApi") 
public class EditNotificationFilter extends Activity {
	/**
	 * Request codes that onActivityResult uses to tell the ringtone picker result from the app
	 * picker result.
	 */
	static final int SET_RINGTONE = 0;
	static final int ADD_APP_ID = 11;
	
	private EditText ruleNameEdt;
	private Spinner appSp;

	/**
	 * Row id of the rule being edited; 0 means a new rule, so initPrefs seeds the fields and save
	 * inserts rather than updates.
	 */
	private int filterId = 0;
	/**
	 * Profile id from the extras; it selects the title, the action bar icon, the alarm volume to
	 * restore and the profile column written on insert.
	 */
	private int profile = 0;
	
	/**
	 * Launch defaults from the extras, read only by initPrefs when a new rule is created.
	 */
	private int defVol0 = 0;
	private int defVol1 = 0;
	private boolean defVibrState = false;
	private String defRingtoneUriStr = null;
	
	/**
	 * Preview currently playing, or null; both stopSound and the delayed stop task clear it, and
	 * stopSound does nothing while it is null.
	 */
	private Ringtone currentRingtone = null;
	private Handler handler;
	private Runnable stopRingtoneTask;
	/**
	 * The profile's stored alarm volume, written back to the alarm stream whenever a preview ends.
	 */
	private int defaultAlarmVol;
	
	/**
	 * mode_vibration forces vibration on and locks its checkbox; mode_useCurrentVol hides the
	 * volume section.
	 */
	private String mode = "mode_normal"; //mode_normal, mode_useCurrentVol, mode_vibration
	/**
	 * Set just before the system ringtone picker starts and cleared when its result arrives.
	 */
	private boolean pickerOpen = false;
	
	private CheckBox activeCb;
	private CheckBox vibrCb;
	private EditText expression1Edt;
	private EditText expression2Edt;
	private Spinner comparator1Sp;
	private Spinner comparator2Sp;
	private Spinner conditonSp;
	private CheckBox filterCb;
	
	private LinearLayout filterLl;
	
	// Informations to save
	private String packageName = "";
	/**
	 * Filter in the five-field form that setFilter parses and generateFilterString builds; it is
	 * stored in the plh2 column.
	 */
	private String filter = "";
	/**
	 * Stored in the plh3 column.
	 */
	private String ruleName = "";
	/**
	 * The seek bar listeners keep vol1 at or above vol0, and vol1 is reset to vol0 whenever vol0
	 * moves.
	 */
	private int vol0 = 0;
	private int vol1 = 0;
	private boolean vibrate = false;
	/**
	 * Null when the user picked silence.
	 */
	private String ringtoneUriStr = null;
	private String ringtoneName = null;
	private boolean active = false;
	
	/**
	 * Package names in the same order as the app spinner's entries, rebuilt by each getAppAdapter
	 * call, so a spinner position indexes this array.
	 */
	private String[] appPackages;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so that the layout is inflated
		// with it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo);
		}
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.edit_notification_filter);

	    final SeekBar vol0Sb = (SeekBar) findViewById(R.id.nedtVol0Sb);
	    final SeekBar vol1Sb = (SeekBar) findViewById(R.id.nedtVol1Sb);
	    final TextView soundNameTv = (TextView) findViewById(R.id.nedt_soundpickerTv);
	    final TextView vol0Tv =  (TextView) findViewById(R.id.nedtVol0Tv);
	    final TextView vol1Tv =  (TextView) findViewById(R.id.nedtVol1Tv);
	    activeCb = (CheckBox) findViewById(R.id.nedtActiveCb);
	    filterCb = (CheckBox) findViewById(R.id.nedtFilterCb);
	    vibrCb = (CheckBox) findViewById(R.id.nedtVibrateCb);
	    filterLl = (LinearLayout) findViewById(R.id.nedtFilterLl);
	    final AudioManager am = (AudioManager) EditNotificationFilter.this.getSystemService(Context.AUDIO_SERVICE);
	    // Both seek bars use this notification stream maximum as their range.
	    final int volMax = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
	    
        final LinearLayout soundPickerLl = (LinearLayout) findViewById(R.id.nedtSoundpickerLl);
        final ImageButton cancelBtn = (ImageButton) findViewById(R.id.nedtCancelBtn);
        final ImageButton saveBtn = (ImageButton) findViewById(R.id.nedtSaveBtn);
        final ImageButton delBtn = (ImageButton) findViewById(R.id.nedtDelBtn);
        final ImageButton addAppBtn = (ImageButton) findViewById(R.id.nedtAddAppBtn);
        ruleNameEdt = (EditText) findViewById(R.id.nedtNameEdt);
        expression1Edt = (EditText) findViewById(R.id.nedtExpression1Edt);
        expression2Edt = (EditText) findViewById(R.id.nedtExpression2Edt);
        comparator1Sp = (Spinner) findViewById(R.id.nedtComperator1Sp);
        comparator2Sp = (Spinner) findViewById(R.id.nedtComperator2Sp);
        appSp = (Spinner) findViewById(R.id.nedtAppSp);
        conditonSp = (Spinner) findViewById(R.id.nedtConditionSp);

	    // Without extras every field keeps its initializer, so profile and filterId stay 0 and the
	    // screen opens as a new rule.
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	    	profile = extras.getInt("profile", 0);
	    	mode = extras.getString("mode");
	    	filterId = extras.getInt("filterId", 0);
	    	defRingtoneUriStr = extras.getString("ringtone");
	    	defVol0 = extras.getInt("vol0", 0);
	    	// For a new rule the upper level starts equal to the lower one.
	    	defVol1 = defVol0;
	    	defVibrState = extras.getBoolean("vibrate", false);
	    }
	    
	    // This must run before the spinner selection and setFilter below, because they read
	    // packageName and filter.
	    if (filterId > 0) {
		    loadPrefs();
	    } else {
	    	initPrefs();
	    }
	    
	    // The adapter is set first because getAppAdapter fills appPackages, which
	    // getAppSpinnerPosition searches.
	    appSp.setAdapter(getAppAdapter());
	    if (filterId > 0) {
	    	// Only an existing rule selects its stored app and shows the delete button; a new rule
	    	// stays on spinner position 0.
	    	appSp.setSelection(this.getAppSpinnerPosition(),true);
	    	delBtn.setVisibility(View.VISIBLE);
	    }
	    // Runs after loadPrefs so that the stored filter string is already in place.
	    setFilter();
	    setTitle(getTitle(profile));
	    
		defaultAlarmVol = SQL.readProfile(profile).alarmVol;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getActionBar().setIcon(Helper.getWidgetIcon(Helper.getProfileIconStr(profile)));
		}

	    if (ruleName != null && ruleName.length() >0) {
		    ruleNameEdt.setText(ruleName);
	    }
	    
        vol0Sb.setMax(volMax);
        vol1Sb.setMax(volMax);
        vol0Sb.setProgress(vol0);
        vol1Sb.setProgress(vol1);
        vol0Tv.setText(vol0 + "/" + volMax);
        vol1Tv.setText(vol1 + "/" + volMax);
        
        // A lower level of 0 disables the upper bar, the same rule the vol0 listener applies when
        // it is dragged to 0.
        if (vol0 == 0) {
        	vol1Sb.setEnabled(false);
        }
        if (vibrate) {
        	vibrCb.setChecked(true);
        } else {
        	vibrCb.setChecked(false);
        }
        if (active) {
        	activeCb.setChecked(true);
        } else {
        	activeCb.setChecked(false);
        }
        if (ringtoneName != null && ringtoneName.length() >0 ) {
        	soundNameTv.setText(ringtoneName);
        } else {
        	soundNameTv.setText("Unknown sound");
        }
        // These mode checks come after the checkbox setup, so they override the loaded vibrate
        // state.
        if (mode.equals("mode_vibration")) {
        	vibrCb.setChecked(true);
        	vibrCb.setEnabled(false);
        } else if (mode.equals("mode_useCurrentVol")) {
        	LinearLayout volLl = (LinearLayout) findViewById(R.id.nedtVolLl);
        	volLl.setVisibility(View.GONE);
        }
        
        
        vol0Sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // Only user drags count; the vol1Sb.setProgress call below fires vol1Sb's listener
                // with fromUser false, which that listener ignores.
                if (fromUser) {
                	// Moving the lower level resets the upper to the same value, e.g. dragging
                	// vol0 to 5 sets vol1 to 5 even if it was 9.
                	vol0 = progress;
                	vol1 = progress;
                    vol0Tv.setText(vol0 + "/" + volMax);
                    vol1Sb.setProgress(progress);
                    vol1Tv.setText(vol0 + "/" + volMax);
                    if (progress == 0) {
                    	vol1Sb.setEnabled(false);
                    } else {
                    	vol1Sb.setEnabled(true);
                    }
                }
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
    				// Grabbing a bar ends any running preview and restores the alarm volume before
    				// the new level is chosen.
    				stopSound();
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            	// Previews at the released level; playRingtone sets the alarm stream to vol0
            	// before playing.
            	playRingtone(AudioManager.STREAM_ALARM, vol0, ringtoneUriStr);
            }
        });
        
        vol1Sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                if (fromUser) {
                	// Dragging below vol0 snaps the bar back, e.g. vol0 = 3 and a drag to 1 resets
                	// it and vol1 to 3.
                	if (progress < vol0) {
                		vol1Sb.setProgress(vol0);
                		vol1 = vol0;
                		vol1Tv.setText(vol1 + "/" + volMax);
                	} else {
                		vol1 = progress;
                		vol1Tv.setText(vol1 + "/" + volMax);
                	}
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
    				stopSound();
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            	// Previews the upper level the same way.
            	playRingtone(AudioManager.STREAM_ALARM, vol1, ringtoneUriStr);
            }
        });
        
        
        
        soundPickerLl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// A running preview is stopped before the picker opens; the current URI is passed
				// so the picker can mark the current choice.
				stopSound();
				Uri mUri = null;
				if (ringtoneUriStr != null) {
					mUri = Uri.parse(ringtoneUriStr);
				}

				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				// The picker offers no default entry, only concrete notification sounds or
				// silence.
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, EditNotificationFilter.this.getString(R.string.ed_select_notify));

				if (mUri != null) {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, mUri);
				} else {
					// The cast selects the Uri overload of putExtra, so the extra holds a null Uri
					// and the call is not ambiguous.
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri)null);
				}

				// Before the picker opens, a muted notification stream is raised to level 4 and
				// the ringer is switched to normal.
				if (am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0) {
					am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 4, 0);
				}
				if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
				    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				}
				
				pickerOpen = true;
				EditNotificationFilter.this.startActivityForResult(intent, SET_RINGTONE);
			}
		});
        
        filterCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The checkbox only shows or hides the filter section; whether its content is kept
				// is decided in save.
				if (isChecked == true) {
					filterLl.setVisibility(LinearLayout.VISIBLE);
				} else {
					filterLl.setVisibility(LinearLayout.GONE);
				}
			}
		});
        addAppBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(EditNotificationFilter.this,
						AppPicker.class);
				startActivityForResult(intent, ADD_APP_ID);
			}

		});

        
        saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Saves before finishing, and stops any preview so the alarm volume is restored
				// before the screen closes.
				save();
				stopSound();
				handler = null;
				finish();
			}
		});
        
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				stopSound();
				finish();
			}
		});
        
        delBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Stops the preview first, because the dialog may lead to finish.
				stopSound();
				confirmDelete();
			}
		});
	}
	
	/**
	 * Handles both pickers: SET_RINGTONE stores the chosen URI and its title, and ADD_APP_ID
	 * stores the returned package and rebuilds the app spinner to select it. A result other than
	 * RESULT_OK leaves every field unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    switch(requestCode) {
			case SET_RINGTONE:
				pickerOpen = false;
				int noError = 0;
				if (resultCode == RESULT_OK) {
					Uri mUri = null;
					noError = 1;
					
					    // A null picked URI means the user chose silence, so the URI is cleared
					    // and the name becomes the silent label.
					    mUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

						if (mUri != null) {
							ringtoneUriStr = mUri.toString();
							// If the title lookup throws, the URI is still kept and the shown name
							// falls back to Unknown.
							try {
								Ringtone eRingtone = RingtoneManager.getRingtone(this, mUri);
								ringtoneName = eRingtone.getTitle(this);
							} catch (Exception e) {
								noError = 0;
							}
							if (noError == 0) {
								ringtoneName = "Unknown";
							}
						} else {
							ringtoneUriStr = null;
							ringtoneName = this.getString(R.string.silent);
						}
				
					TextView soundNameTv = (TextView) findViewById(R.id.nedt_soundpickerTv);
					soundNameTv.setText(ringtoneName);
				}
	    		break;
			case ADD_APP_ID:
				if (resultCode == RESULT_OK) {
					packageName = data.getStringExtra("package");
					// The adapter is rebuilt so that the list and appPackages match the current
					// supported_apps rows before the returned package's position is looked up.
					appSp.setAdapter(getAppAdapter());
					appSp.setSelection(this.getAppSpinnerPosition(),true);
				}
			break;
	    }
	}
	
	/**
	 * Fills the editing fields from the notifications row whose _id is filterId; if no row
	 * matches, the fields keep their initializers. vibrate and active are stored as 1 for true,
	 * and any other value is read as false.
	 */
	private void loadPrefs() {
		Datenbank datenbank = new Datenbank(MyApp.getApp());
		SQLiteDatabase db = datenbank.getReadableDatabase();
		Cursor c = db.rawQuery("select package,active,ringtone_name,ringtone_uri,vol0,vol1,vibrate,plh2,plh3 from notifications where _id=" +filterId, null);
		if (c.moveToFirst()) {
			packageName 			= c.getString(c.getColumnIndex("package"));
			filter 					= c.getString(c.getColumnIndex("plh2"));
			ruleName				= c.getString(c.getColumnIndex("plh3"));
			vol0 					= c.getInt(c.getColumnIndex("vol0"));
			vol1 					= c.getInt(c.getColumnIndex("vol1"));
			if (c.getInt(c.getColumnIndex("vibrate")) == 1) {
				vibrate 			= true;
			} else {
				vibrate 			= false;
			}
			if (c.getInt(c.getColumnIndex("active")) == 1) {
				active 				= true;
			} else {
				active 				= false;
			}
			ringtoneName 			= c.getString(c.getColumnIndex("ringtone_name"));
			ringtoneUriStr 			= c.getString(c.getColumnIndex("ringtone_uri"));
		}
		c.close();
		db.close();
		datenbank.close();
	}
	
	/**
	 * Returns the package of the supported_apps row with the given id, or an empty string when
	 * none matches.
	 */
	private String getPackage(int id) {
		String pkg = "";
		Datenbank datenbank = new Datenbank(MyApp.getApp());
		SQLiteDatabase db = datenbank.getReadableDatabase();
		Cursor c = db.rawQuery("select package from supported_apps where _id=" + id, null);
		if (c.moveToFirst()) {
			pkg = c.getString(0);
		}

		c.close();
		db.close();
		datenbank.close();

		return pkg;
	}
	
	/**
	 * Returns the name of the profile row with the given id, or an empty string when none matches;
	 * onCreate uses it as the screen title.
	 */
	private String getTitle(int id) {
		String title = "";
		Datenbank datenbank = new Datenbank(MyApp.getApp());
		SQLiteDatabase db = datenbank.getReadableDatabase();
		Cursor c = db.rawQuery("select name from profiles where _id=" + id, null);
		if (c.moveToFirst()) {
			title = c.getString(0);
		}

		c.close();
		db.close();
		datenbank.close();

		return title;
	}
	
	/**
	 * Seeds a new rule from the launch defaults and makes it active. The name is looked up from
	 * the default URI and stays null when there is no URI or no ringtone resolves, which onCreate
	 * shows as Unknown sound.
	 */
	private void initPrefs() {
		vol0 = defVol0;
		vol1 = defVol1;
		vibrate = defVibrState;
		active = true;
		ringtoneUriStr = defRingtoneUriStr;
		ringtoneName = null;
		if (ringtoneUriStr != null && ringtoneUriStr.length() > 0) {
			Uri mUri = Uri.parse(ringtoneUriStr);
			Ringtone eRingtone = RingtoneManager.getRingtone(this, mUri);
			if (eRingtone != null) {
				ringtoneName = eRingtone.getTitle(this);
			}
		}
	}
	
	/**
	 * Stops any earlier preview, sets streamType to volume, and plays the ringtone at uriStr on
	 * that stream for at most 5 seconds. Nothing plays when uriStr is null or empty or no ringtone
	 * resolves, and any exception is logged rather than thrown.
	 */
	private void playRingtone(final int streamType, int volume, String uriStr) {
		try {
			stopSound();

			Uri uri = null;
			if (uriStr != null && uriStr.length() > 0) {
				uri = Uri.parse(uriStr);
			}
			
			if (uri != null) {
				final AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
				am.setStreamVolume(streamType, volume, 0);
				
				currentRingtone = RingtoneManager.getRingtone(this, uri);
				
				if (currentRingtone != null) {
					currentRingtone.setStreamType(streamType);
					currentRingtone.play();
				
					// stops the preview after 5 seconds and restores the alarm volume
					stopRingtoneTask = new Runnable() {
						@Override
						public void run() {
							if (currentRingtone != null) {
								currentRingtone.stop();
								currentRingtone = null;
								am.setStreamVolume(streamType, defaultAlarmVol, 0);
							}
						}
					};
				
					// Each preview gets a fresh handler; stopSound uses it to cancel this task
					// when the preview ends early.
					handler = new Handler();
					handler.postDelayed(stopRingtoneTask, 5000);
				}
			}
		} catch (Exception e) {
			Log.w("soundprof", "Exception while playing ringtone:" + e);
		}
	}
	
	/**
	 * Restores the filter widgets from the stored string. It acts only when the string splits into
	 * exactly five fields; any other count, or an empty or null string, leaves the widgets at
	 * their defaults and the section hidden.
	 */
	private void setFilter() {
		//0 = comparator1
		//1 = expression1
		//2 = condition
		//3 = comparator2
		//4 = expression2
		String parts[];
		boolean filterActive = false;

		if (filter != null && filter.length() > 0) {
			// String.split treats NF_SPLIT as a regular expression.
			parts = filter.split(MyApp.NF_SPLIT);
			if (parts != null && parts.length == 5) {
				String comparator1 = parts[0];
				String expression1 = parts[1];
				String condition = parts[2];
				String comparator2 = parts[3];
				String expression2 = parts[4];
				
				
				// The section counts as in use when either expression differs from NF_EMPTY.
				if (expression1 != null && !expression1.equals(MyApp.NF_EMPTY)) {
					filterActive = true;
					expression1Edt.setText(expression1);
				}
				if (expression2 != null && !expression2.equals(MyApp.NF_EMPTY)) {
					filterActive = true;
					expression2Edt.setText(expression2);
				}
				// Spinner position 1 stands for the negated comparator or the or condition, and
				// position 0 for the default, matching generateFilterString.
				if (comparator1 != null && comparator1.equals(MyApp.NF_DOESNOTCONTAIN)) {
					comparator1Sp.setSelection(1, true);
				}
				if (comparator2 != null && comparator2.equals(MyApp.NF_DOESNOTCONTAIN)) {
					comparator2Sp.setSelection(1, true);
				}
				if (condition != null && condition.equals(MyApp.NF_OR)) {
					conditonSp.setSelection(1, true);
				}
			}
		}
		if (filterActive) {
			filterCb.setChecked(true);
			filterLl.setVisibility(LinearLayout.VISIBLE);
		}
	}
	
	/**
	 * Writes the rule to the notifications table: it inserts with the profile when filterId is 0
	 * and otherwise updates that row, returning the new row id on insert or 0 on update. The
	 * vibrate and active columns come from the checkboxes, not from the loaded fields.
	 */
	private int save() {
		Datenbank datenbank = new Datenbank(MyApp.getApp());
		SQLiteDatabase db = datenbank.getWritableDatabase();
		ContentValues values = new ContentValues();
		int vibr = 0;
		int active = 0;
		if (vibrCb.isChecked()) {
			vibr = 1;
		} else {
			vibr = 0;
		}
		if (activeCb.isChecked()) {
			active = 1;
		} else {
			active = 0;
		}
		int id = 0;
		
		ruleName = ruleNameEdt.getText().toString();
		// With the filter section unchecked the expressions are blanked first, so
		// generateFilterString writes NF_EMPTY for both and setFilter later leaves the section
		// hidden.
		if (!filterCb.isChecked()) {
			expression1Edt.setText("");
			expression2Edt.setText("");
		}
		values.put("ringtone_name", ringtoneName);
		values.put("ringtone_uri", ringtoneUriStr);
		values.put("vol0", vol0);
		values.put("vol1", vol1);
		values.put("vibrate", vibr);
		values.put("active", active);
		values.put("plh2", generateFilterString());
		values.put("plh3", ruleName);
		// The package is written only when the spinner has no more entries than appPackages, so
		// the selected position is inside the array; otherwise an update keeps the stored package.
		if (appPackages != null && appPackages.length > 0
				&& appSp.getCount() <= appPackages.length) {
			values.put("package", appPackages[appSp.getSelectedItemPosition()]);
		}
		// Only an insert sets the profile column; an update leaves the row's profile unchanged.
		if (filterId == 0) {
			values.put("profile", profile);
			id = (int) db.insert("notifications", null, values);
		} else {
			db.update("notifications", values, String.format("_id=%d", filterId), null);
		}
		
	    
	    db.close();
	    datenbank.close();
	    return id;
	}
	
	/**
	 * Reads every supported_apps row into two parallel arrays, package names into appPackages and
	 * display names into the returned adapter, so spinner position i names appPackages[i]. With no
	 * rows both arrays are empty.
	 */
	private ArrayAdapter<String> getAppAdapter() {
		Datenbank datenbank = new Datenbank(MyApp.getApp());
		SQLiteDatabase db = datenbank.getReadableDatabase();
		Cursor c = db.rawQuery("select package, name from supported_apps",
				null);
		int i = 0;
		
		appPackages = new String[c.getCount()];
		String[] appNames = new String[c.getCount()];
		while (c.moveToNext()) {
			appPackages[i] = c.getString(0);
			appNames[i] = c.getString(1);
			
			i++;
		}
		c.close();
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, appNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		db.close();
		datenbank.close();
		
		return adapter;
	}
	
	/**
	 * Returns the index of packageName in appPackages, or 0 when it is absent, which selects the
	 * first app.
	 */
	private int getAppSpinnerPosition() {
		if (appPackages != null) {
			for (int i = 0; i < appPackages.length; i++) {
				if (appPackages[i] != null && appPackages[i].equals(packageName)) {
					return i;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Builds the string that setFilter parses: comparator1, expression1, condition, comparator2
	 * and expression2, joined by NF_SPLIT. Position 0 maps to NF_CONTAINS or NF_AND and any other
	 * position to NF_DOESNOTCONTAIN or NF_OR, and a blank expression becomes NF_EMPTY. For
	 * example, positions 1, 0, 0 with the texts a and b give NF_DOESNOTCONTAIN, a, NF_AND,
	 * NF_CONTAINS, b.
	 */
	private String generateFilterString() {
		String filterString = "";
		
		String expression1 = expression1Edt.getText().toString();
		String expression2 = expression2Edt.getText().toString();
		int comparator1 = comparator1Sp.getSelectedItemPosition();
		int comparator2 = comparator2Sp.getSelectedItemPosition();
		int condition = conditonSp.getSelectedItemPosition();
		
		
		if (comparator1 == 0) {
			filterString += MyApp.NF_CONTAINS;
		} else {
			filterString += MyApp.NF_DOESNOTCONTAIN;
		}
		filterString += MyApp.NF_SPLIT;
		
		if (expression1.length() > 0) {
			filterString += expression1;
		} else {
			filterString += MyApp.NF_EMPTY;
		}
		filterString += MyApp.NF_SPLIT;
		
		if (condition == 0) {
			filterString += MyApp.NF_AND;
		} else {
			filterString += MyApp.NF_OR;
		}
		filterString += MyApp.NF_SPLIT;
		
		if (comparator2 == 0) {
			filterString += MyApp.NF_CONTAINS;
		} else {
			filterString += MyApp.NF_DOESNOTCONTAIN;
		}
		filterString += MyApp.NF_SPLIT;
		
		if (expression2.length() > 0) {
			filterString += expression2;
		} else {
			filterString += MyApp.NF_EMPTY;
		}
		
		return filterString;
	}

	/**
	 * Ends a running preview early: it stops the sound, cancels the pending 5 second task and
	 * restores the alarm stream to defaultAlarmVol. It does nothing when no preview is playing.
	 */
	private void stopSound() {
		if (currentRingtone != null) {
			currentRingtone.stop();
			currentRingtone = null;
			handler.removeCallbacks(stopRingtoneTask);
			handler = null;
			AudioManager am = (AudioManager) EditNotificationFilter.this.getSystemService(Context.AUDIO_SERVICE);
			am.setStreamVolume(AudioManager.STREAM_ALARM, defaultAlarmVol, 0);
		}
	}
	
	/**
	 * Asks for confirmation; only the positive button deletes the row and closes the screen, while
	 * no and cancel just dismiss the dialog.
	 */
	private void confirmDelete() {
		new AlertDialog.Builder(this)
		.setTitle("")
		.setMessage(getString(R.string.nedt_confirm_delete))
		.setPositiveButton(
			getString(R.string.yes),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					delRule();
					finish();
				}
			})
		.setNegativeButton(
			getString(R.string.no),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
		.setOnCancelListener(
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			})
		.show();
	}

	/**
	 * Deletes the notifications row whose _id is filterId.
	 */
	private void delRule() {
		Datenbank datenbank = new Datenbank(MyApp.getApp());
		SQLiteDatabase db = datenbank.getWritableDatabase();
		db.execSQL(String.format("delete from notifications where _id=%d", filterId));
		db.close();
		datenbank.close();
	}
}
