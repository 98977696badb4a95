/*
 * Edits one sound profile and writes it back to the database. onCreate loads the profile by id, or
 * copies template profile 1 when no id is given, and fills the volume bars, tone pickers,
 * vibration boxes, mode spinner, rising-ringtone controls and icon from it. Every widget listener
 * writes directly into the shared Profile p, and only the save button persists p. Previews share
 * the fields r, rn and handler: playRingtone plays a five-second sample, testRisingRingtone
 * schedules stepwise volume steps, and each one stops the previous sound first. pickerOpen keeps
 * onPause from calling Helper.activateProfile while a system tone picker is in front.
 */
package com.garbenia.soundprofiles.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.Helper;
import com.garbenia.soundprofiles.common.MyApp;
import com.garbenia.soundprofiles.common.Profile;
import com.garbenia.soundprofiles.common.SQL;

public class EditProfile extends Activity {
	/**
	 * Database id of the profile being edited. A value of 0 means the caller gave none, and
	 * onCreate then replaces it with the id of a fresh copy of the template.
	 */
	private long id = 0;
	private Profile p = null;
	/**
	 * True when the caller passed "add". Cancel then offers to delete the row instead of simply
	 * closing the screen.
	 */
	private boolean newProfil = false;
	/**
	 * The single preview sound currently playing, or null. Every path that starts, stops or hands
	 * off playback stops it and clears it first.
	 */
	private Ringtone r = null;
	/**
	 * Checked by each scheduled rising step before it changes the volume. Clearing the flag turns
	 * queued steps into no-ops even if they were not removed from a handler.
	 */
	private boolean risingTestActive = false;
	/**
	 * Replaced by a new Handler in playRingtone and riseRingtone. removeCallbacks only reaches
	 * messages posted through the instance it is called on, so earlier rising steps are halted by
	 * risingTestActive rather than by removal.
	 */
	private Handler handler;
	private Runnable rn;
	/**
	 * Starting values only. onCreate overwrites both with the ring and notification stream
	 * maximums, which serve as seek bar maxima and as the denominator in the "n/max" labels.
	 */
	int ringVolMax = 7;
	int notifyVolMax = 7;
	/**
	 * Request codes for startActivityForResult. onActivityResult switches on them to decide which
	 * profile field the result updates.
	 */
	static final int SET_RINGTONE = 0;
	static final int SET_NOTIFYTONE = 1;
	static final int SET_ALARMTONE = 2;
	static final int SET_ICON = 3;
	static final int SET_SMSTONE = 4;
	/**
	 * Set just before a tone picker starts and cleared by every tone branch of onActivityResult.
	 * While it is true, onPause skips Helper.activateProfile. The icon editor does not set it.
	 */
	private boolean pickerOpen = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before setContentView inflates the views, or it would not apply to
		// them.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)  {
			setTheme(android.R.style.Theme_Holo);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_profile);
		ImageButton notificationsBtn = (ImageButton) findViewById(R.id.edtNotificationsBtn);
		// The notification filter button is hidden below API 18, so its listener further down can
		// only be reached on newer systems.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)  {
			notificationsBtn.setVisibility(View.GONE);
		}
		handler = new Handler();
		setTitle(getString(R.string.ed_title));

		// Each stream's own maximum is read, so every bar position is a raw volume index of that
		// stream. For example, a ring maximum of 7 gives the ring bars the range 0 to 7.
		int ringVolMaxSystem, notifyVolMaxSystem, alarmVolMaxSystem, mediaVolMaxSystem, systemVolMaxSystem, voicecallVolMaxSystem;
		final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		ringVolMaxSystem = am.getStreamMaxVolume(AudioManager.STREAM_RING);
		notifyVolMaxSystem = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		alarmVolMaxSystem = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		mediaVolMaxSystem = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		systemVolMaxSystem = am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		voicecallVolMaxSystem = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		ringVolMax = ringVolMaxSystem;
		notifyVolMax = notifyVolMaxSystem;


		// When no id extra arrives, or it is 0, profile 1 is copied through Helper and the
		// returned id is what is read and later saved.
		long templateId = 1;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			id = extras.getLong("id");
			newProfil = extras.getBoolean("add", false);
		}
		if (id == 0)
			id = Helper.copyProfile(templateId, false, false);
		p = SQL.readProfile(id);

		findViewById(R.id.edTopView).requestFocus();


		SeekBar ringVolSb = (SeekBar) findViewById(R.id.ringVolSb);
		SeekBar ringVol2Sb = (SeekBar) findViewById(R.id.ringVol2Sb);
		SeekBar smsVolSb = (SeekBar) findViewById(R.id.smsVolSb);
		SeekBar smsVol2Sb = (SeekBar) findViewById(R.id.smsVol2Sb);
		SeekBar notifyVolSb = (SeekBar) findViewById(R.id.notifyVolSb);
		SeekBar alarmVolSb = (SeekBar) findViewById(R.id.alarmVolSb);
		SeekBar mediaVolSb = (SeekBar) findViewById(R.id.mediaVolSb);
		SeekBar systemVolSb = (SeekBar) findViewById(R.id.systemVolSb);
		SeekBar voicecallVolSb = (SeekBar) findViewById(R.id.voicecallVolSb);

		final TextView ringVolTv = (TextView) findViewById(R.id.ringVolTv);
		final TextView ringVol2Tv = (TextView) findViewById(R.id.ringVol2Tv); // increase
		final TextView smsVolTv = (TextView) findViewById(R.id.smsVolTv);
		final TextView smsVol2Tv = (TextView) findViewById(R.id.smsVol2Tv); // increase
		final TextView notifyVolTv = (TextView) findViewById(R.id.notifyVolTv);
		final TextView alarmVolTv = (TextView) findViewById(R.id.alarmVolTv);
		final TextView mediaVolTv = (TextView) findViewById(R.id.mediaVolTv);
		final TextView systemVolTv = (TextView) findViewById(R.id.systemVolTv);
		final TextView voicecallVolTv = (TextView) findViewById(R.id.voicecallVolTv);
		TextView ringtonePickerTv = (TextView) findViewById(R.id.ringtonePickerTv);
		TextView smstonePickerTv = (TextView) findViewById(R.id.smstonePickerTv);
		TextView notifytonePickerTv = (TextView) findViewById(R.id.notifytonePickerTv);
		TextView alarmtonePickerTv = (TextView) findViewById(R.id.alarmtonePickerTv);
		final ImageView ringVibrHelpIv = (ImageView) findViewById(R.id.ringVibrHelpIv);
		final ImageView smsSoundHelpIv = (ImageView) findViewById(R.id.smsSoundHelpIv);
		final ImageView notifySoundHelpIv = (ImageView) findViewById(R.id.notifySoundHelpIv);
		final ImageView systemVolHelpIv = (ImageView) findViewById(R.id.sysetmVolHelpIv);

		final EditText nameEdt = (EditText) findViewById(R.id.edNameEdt);
		CheckBox ringVibrCb = (CheckBox) findViewById(R.id.ringVibrCb);
		CheckBox smsVibrCb = (CheckBox) findViewById(R.id.smsVibrCb);
		CheckBox risingRtCb = (CheckBox) findViewById(R.id.risingRtCb);
		Spinner risingIntervalSp = (Spinner) findViewById(R.id.edtRisingIntervalSp);
		final Button risingTestBtn = (Button) findViewById(R.id.edtRisingTestBtn);
		final Button stopRisingBtn = (Button) findViewById(R.id.edtRisingStopBtn);
		final Spinner modeSp = (Spinner) findViewById(R.id.edpModeSp);
		ImageView edpIconIv = (ImageView) findViewById(R.id.edpIconIv);

		// setMode runs before the bars get their maximum and progress below. In vibration and
		// current-volume modes it rewrites p's sound levels first, so the values loaded into the
		// bars below already match the mode.
		setModeSpinner(p.mode);
		setMode(p.mode);
		modeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The selected position indexes R.array.profilmodus_werte, so the spinner entries
				// must be in the same order as that value array.
				p.mode = getResources().getStringArray(R.array.profilmodus_werte)[modeSp.getSelectedItemPosition()]; 
				setMode(p.mode);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		edpIconIv.setImageResource(Helper.getWidgetIcon(p.icon));

		// Rising intervals are in seconds. A stored interval of 3 selects index 2 with the label
		// "3 " plus ed_riseSeconds. A stored value not in the list leaves selection at 0, which
		// shows 1 second.
		final int[] risingIntervals = new int[] {1, 2, 3, 4, 5};
		String[] risingIntervalsStr = new String[risingIntervals.length];
		String strSeconds = getString(R.string.ed_riseSeconds);
		int selection = 0;
		for (int i = 0; i < risingIntervals.length; i++) {
			risingIntervalsStr[i] = risingIntervals[i] + " " + strSeconds; 
			if (p.riseRtInterval == risingIntervals[i])
				selection = i;
		}
		ArrayAdapter<String> risingAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, risingIntervalsStr);
		risingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		risingIntervalSp.setAdapter(risingAdapter);
		risingIntervalSp.setSelection(selection);
		setRisingRbText();

		nameEdt.setText(p.name);
		// Ring and SMS bars share the ring or notification maximum, while the other bars use their
		// own stream maximum fetched above.
		ringVolSb.setMax(ringVolMax);
		ringVolSb.setProgress(p.ringVol);
		ringVol2Sb.setMax(ringVolMax);
		ringVol2Sb.setProgress(p.ringVolIncrease);
		smsVolSb.setMax(notifyVolMax);
		smsVolSb.setProgress(p.smsVol);
		smsVol2Sb.setMax(notifyVolMax);
		smsVol2Sb.setProgress(p.smsVolIncrease);
		notifyVolSb.setMax(notifyVolMax);
		notifyVolSb.setProgress(p.notifyVol);
		alarmVolSb.setMax(alarmVolMaxSystem);
		alarmVolSb.setProgress(p.alarmVol);
		mediaVolSb.setMax(mediaVolMaxSystem);
		mediaVolSb.setProgress(p.mediaVol);
		systemVolSb.setMax(systemVolMaxSystem);
		systemVolSb.setProgress(p.systemVol);
		voicecallVolSb.setMax(voicecallVolMaxSystem);
		voicecallVolSb.setProgress(p.voiceCallVol);

		ringVolTv.setText(p.ringVol + "/" + ringVolMax);
		ringVol2Tv.setText(p.ringVolIncrease + "/" + ringVolMax);
		smsVolTv.setText(p.smsVol + "/" + notifyVolMax);
		smsVol2Tv.setText(p.smsVolIncrease + "/" + notifyVolMax);
		notifyVolTv.setText(p.notifyVol + "/" + notifyVolMax);
		alarmVolTv.setText(p.alarmVol + "/" + alarmVolMaxSystem);
		mediaVolTv.setText(p.mediaVol + "/" + mediaVolMaxSystem);
		systemVolTv.setText(p.systemVol + "/" + systemVolMaxSystem);
		// Voice-call volume is shown one-based while stored zero-based. Progress 0 with a stream
		// maximum of 5 shows "1/6".
		voicecallVolTv.setText((p.voiceCallVol + 1) + "/" + (voicecallVolMaxSystem + 1));
		ringtonePickerTv.setText(p.ringtoneName);
		smstonePickerTv.setText(p.smsToneName);
		notifytonePickerTv.setText(p.notifytoneName);
		alarmtonePickerTv.setText(p.alarmtoneName);

		// Vibration is stored as an int, and only the value 1 checks a box. The checkbox listeners
		// are attached later, so these calls do not write back to p.
		if (p.ringVibr == 1)
			ringVibrCb.setChecked(true);
		if (p.smsVibr == 1)
			smsVibrCb.setChecked(true);
		// A base level of 0 disables the matching second bar, because a rising level above silence
		// has nothing to start from.
		if (p.ringVol == 0) 
			ringVol2Sb.setEnabled(false);
		if (p.smsVol == 0) 
			smsVol2Sb.setEnabled(false);

		// Rising is considered on only for these two mode strings. The first bar then shows
		// ringVolIncrease instead of ringVol; the setProgress call is not from the user, so
		// p.ringVol keeps its value. Any other string turns rising off, and
		// setRisingRtStatus(false) stores "".
		if (p.riseRtMode.equals("1ToCur") || p.riseRtMode.equals("curToMax")) {
			risingRtCb.setChecked(true);
			setRisingRtStatus(true);
			ringVolSb.setProgress(p.ringVolIncrease);
			ringVol2Sb.setEnabled(false);
		} else {
			risingRtCb.setChecked(false);
			setRisingRtStatus(false);
		}

		LinearLayout edpIconLl = (LinearLayout) findViewById(R.id.edpIconLl); 
		// Sends the current icon string to IconEditor. The chosen one comes back through the
		// SET_ICON branch of onActivityResult.
		edpIconLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(EditProfile.this, IconEditor.class);
				i.putExtra("iconStr", p.icon);
				startActivityForResult(i, SET_ICON);
			}
		});

		ringVolSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar arg0, int progress,
					boolean fromUser) {
				// Only user drags write to p. Programmatic setProgress calls, from setMode or
				// other listeners, only move the bar.
				if (fromUser) {
					p.ringVol = progress;
					// Dragging the base bar also resets the second bar to the same level. Dragging
					// to 5 sets ringVol and ringVolIncrease to 5 and both labels to "5/7".
					p.ringVolIncrease = progress; // default: use the pressed level
					ringVolTv.setText(p.ringVol + "/" + ringVolMax);
					ringVol2Sb.setProgress(progress);
					ringVol2Tv.setText(p.ringVol + "/" + ringVolMax);
					if (progress == 0) {
						ringVol2Sb.setEnabled(false);
					} else {
						// The second bar comes back only when the mode is not useCurrentVol and
						// rising is off, meaning riseRtMode is empty.
						if (!p.mode.equals("mode_useCurrentVol") && p.riseRtMode.equals(""))
							ringVol2Sb.setEnabled(true);
					}
					setRisingRbText();
					// In useCurrentVol mode the SMS, SMS second and notification levels all follow
					// the ring level, matching what setMode copied when the mode was chosen.
					if (p.mode.equals("mode_useCurrentVol")) {
						p.smsVol = p.smsVolIncrease = p.notifyVol = progress;
						smsVolSb.setProgress(progress);
						smsVol2Sb.setProgress(progress);
						notifyVolSb.setProgress(progress);
						smsVolTv.setText(progress + "/" + notifyVolMax);
						smsVol2Tv.setText(progress + "/" + notifyVolMax);
						notifyVolTv.setText(progress + "/" + notifyVolMax);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				if (r != null) {
					r.stop();
					r = null;
					handler.removeCallbacks(rn);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				// Previews at the new base level once the finger lifts.
				playRingtone(AudioManager.STREAM_RING, RingtoneManager.TYPE_RINGTONE, p.ringVol, p.ringtoneUri);
			}
		});
		ringVol2Sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar arg0, int progress,
					boolean fromUser) {
				if (fromUser) {
					// The rising level may never be below the base level: dragging under p.ringVol
					// snaps back and sets ringVolIncrease to ringVol, keeping ringVolIncrease >=
					// ringVol.
					if (progress < p.ringVol) {
						ringVol2Sb.setProgress(p.ringVol);
						p.ringVolIncrease = p.ringVol;
						ringVol2Tv.setText(p.ringVolIncrease + "/" + ringVolMax);
					} else {
						p.ringVolIncrease = progress;		
						ringVol2Tv.setText(p.ringVolIncrease + "/" + ringVolMax);
					}
					setRisingRbText();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				if (r != null) {
					r.stop();
					r = null;
					handler.removeCallbacks(rn);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				// Previews at the rising level rather than the base level.
				playRingtone(AudioManager.STREAM_RING, RingtoneManager.TYPE_RINGTONE, p.ringVolIncrease, p.ringtoneUri);
			}
		});
		smsVolSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar arg0, int progress,
					boolean fromUser) {
				if (fromUser) {
					p.smsVol = progress;
					p.smsVolIncrease = progress; // first value for seekbar one should be the current progress
					smsVol2Sb.setProgress(progress);
					smsVolTv.setText(p.smsVol + "/" + notifyVolMax);
					smsVol2Tv.setText(p.smsVolIncrease + "/" + notifyVolMax);
					if (progress == 0) {
						smsVol2Sb.setEnabled(false);
					} else {
						if (!p.mode.equals("mode_useCurrentVol"))
							smsVol2Sb.setEnabled(true);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				if (r != null) {
					r.stop();
					r = null;
					handler.removeCallbacks(rn);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				playRingtone(AudioManager.STREAM_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION, p.smsVol, p.smsToneUri);
			}
		});
		smsVol2Sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar arg0, int progress,
					boolean fromUser) {
				if (fromUser) {
					// The same clamp as the ring second bar keeps smsVolIncrease at or above
					// smsVol. With smsVol 4, a drag to 2 snaps back to 4.
					if (progress < p.smsVol) {
						smsVol2Sb.setProgress(p.smsVol);
						p.smsVolIncrease = p.smsVol;
						smsVol2Tv.setText(p.smsVolIncrease + "/" + notifyVolMax);
					} else {
						p.smsVolIncrease = progress;		
						smsVol2Tv.setText(p.smsVolIncrease + "/" + notifyVolMax);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				if (r != null) {
					r.stop();
					r = null;
					handler.removeCallbacks(rn);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				// SMS previews use the notification tone type with the profile's SMS tone URI.
				playRingtone(AudioManager.STREAM_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION, p.smsVolIncrease, p.smsToneUri);
			}
		});
		notifyVolSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar arg0, int progress,
					boolean fromUser) {
				if (fromUser) {
					p.notifyVol = progress;
					notifyVolTv.setText(p.notifyVol + "/" + notifyVolMax);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				if (r != null) {
					r.stop();
					r = null;
					handler.removeCallbacks(rn);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				playRingtone(AudioManager.STREAM_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION, p.notifyVol, p.notifytoneUri);
			}
		});
		alarmVolSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar arg0, int progress,
					boolean fromUser) {
				if (fromUser) {
					p.alarmVol = progress;
					alarmVolTv.setText(p.alarmVol + "/" + alarmVolMaxSystem);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				if (r != null) {
					r.stop();
					r = null;
					handler.removeCallbacks(rn);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				playRingtone(AudioManager.STREAM_ALARM, RingtoneManager.TYPE_ALARM, p.alarmVol, p.alarmtoneUri);
			}
		});
		// The media, system and voice-call bars only store their value. They play no preview, and
		// their tracking callbacks are empty.
		mediaVolSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar arg0, int progress,
					boolean fromUser) {
				if (fromUser) {
					p.mediaVol = progress;
					mediaVolTv.setText(p.mediaVol + "/" + mediaVolMaxSystem);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}
		});
		systemVolSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar arg0, int progress,
					boolean fromUser) {
				if (fromUser) {
					p.systemVol = progress;
					systemVolTv.setText(p.systemVol + "/" + systemVolMaxSystem);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}
		});
		voicecallVolSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar arg0, int progress,
					boolean fromUser) {
				if (fromUser) {
					p.voiceCallVol = progress;
					voicecallVolTv.setText((progress + 1) + "/" + (voicecallVolMaxSystem + 1));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}
		});

		LinearLayout ringtonePickerLl = (LinearLayout) findViewById(R.id.ringtonePickerLl);
		ringtonePickerLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops any preview so it does not overlap the picker's own samples.
				if (r != null) {
					r.stop();
					r = null;
				}
				Uri uri = null;
				if (p.ringtoneUri != null)
					uri = Uri.parse(p.ringtoneUri);
				// The picker is opened on the profile's current tone, or on none if the URI is
				// null. SHOW_DEFAULT false hides the default-tone entry.
				Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
				ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
				ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.ed_select_ringtone));
				if (uri != null)
					ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
				else
					ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
				// If the ring stream is at 0, it is raised to index 4 and the ringer is forced to
				// normal mode before the picker opens. These changes go to the device itself, not
				// to p.
				if (am.getStreamVolume(AudioManager.STREAM_RING) == 0)
					am.setStreamVolume(AudioManager.STREAM_RING, 4, 0);
				if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
					am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				// Set before starting the picker, because the picker's arrival triggers onPause,
				// which must already see the flag.
				pickerOpen = true;
				startActivityForResult(ringtoneIntent, SET_RINGTONE);
			}
		});
		LinearLayout smsPickerLl = (LinearLayout) findViewById(R.id.smsPickerLl);
		smsPickerLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (r != null) {
					r.stop();
					r = null;
				}
				Uri uri = null;
				if (p.smsToneUri != null)
					uri = Uri.parse(p.smsToneUri);
				Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
				ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.ed_select_smstone));
				if (uri != null)
					ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
				else
					ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
				// The SMS picker lists notification sounds and raises the notification stream,
				// because SMS tones use the notification type.
				if (am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0)
					am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 4, 0);
				if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
					am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				pickerOpen = true;
				startActivityForResult(ringtoneIntent, SET_SMSTONE);
			}
		});
		LinearLayout notifyPickerLl = (LinearLayout) findViewById(R.id.notifyPickerLl);
		notifyPickerLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (r != null) {
					r.stop();
					r = null;
				}
				Uri uri = null;
				if (p.notifytoneUri != null)
					uri = Uri.parse(p.notifytoneUri);
				Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
				ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.ed_select_notify));
				if (uri != null)
					ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
				else
					ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
				if (am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0)
					am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 4, 0);
				if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
					am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				pickerOpen = true;
				startActivityForResult(ringtoneIntent, SET_NOTIFYTONE);
			}
		});
		// Unlike the other pickers, this one neither stops a playing preview nor changes the
		// ringer mode; it only raises the alarm stream when it is at 0.
		LinearLayout alarmPickerLl = (LinearLayout) findViewById(R.id.alarmPickerLl);
		alarmPickerLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = null;
				if (p.alarmtoneUri != null)
					uri = Uri.parse(p.alarmtoneUri);
				Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
				ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
				ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.ed_select_alarm));
				if (uri != null)
					ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
				else
					ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
				if (am.getStreamVolume(AudioManager.STREAM_ALARM) == 0)
					am.setStreamVolume(AudioManager.STREAM_ALARM, 4, 0);
				pickerOpen = true;
				startActivityForResult(ringtoneIntent, SET_ALARMTONE);
			}
		});
		ImageView modusHelpIv = (ImageView) findViewById(R.id.modusHelpIv);
		// Each help icon opens ContextHelp with a string key naming the topic to show.
		modusHelpIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(EditProfile.this, ContextHelp.class);
				i.putExtra("content", "profilmodus");
				startActivity(i);
			}
		});
		ringVibrHelpIv.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				Intent i = new Intent(EditProfile.this, ContextHelp.class);
				i.putExtra("content", "ringVibrate");
				startActivity(i);
			}
		});
		smsSoundHelpIv.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				Intent i = new Intent(EditProfile.this, ContextHelp.class);
				i.putExtra("content", "smsSettings");
				startActivity(i);
			}
		});
		systemVolHelpIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(EditProfile.this, ContextHelp.class);
				i.putExtra("content", "systemVol");
				startActivity(i);
			}
		});
		notifySoundHelpIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(EditProfile.this, ContextHelp.class);
				// The notification help topic key differs below and from API 18, the same boundary
				// that hides the notification button.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)  {
					i.putExtra("content", "notifySettings");
				} else {
					i.putExtra("content", "notifySettings4.3");	
				}
				startActivity(i);
			}
		});
		ImageButton edtSaveBtn = (ImageButton) findViewById(R.id.edtSaveBtn);
		edtSaveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save stops any preview. An empty name shows a toast and keeps the screen open.
				// Otherwise it derives file paths from the four tone URIs through Helper, writes p
				// under id, and closes.
				if (r != null)
					r.stop();
				risingTestActive = false;
				p.name = nameEdt.getText().toString();
				if (p.name.length() == 0) {
					Toast.makeText(EditProfile.this, getString(R.string.ed_err_noname), Toast.LENGTH_LONG).show();
				} else {
					p.ringToneFile = Helper.getRealPathFromURI(p.ringtoneUri);
					p.smsToneFile = Helper.getRealPathFromURI(p.smsToneUri);
					p.notifyToneFile = Helper.getRealPathFromURI(p.notifytoneUri);
					p.alarmToneFile = Helper.getRealPathFromURI(p.alarmtoneUri);
					SQL.writeProfile(p, id);
					finish();
				}
			}
		});
		ImageButton edtContactBtn = (ImageButton) findViewById(R.id.edtContactBtn);
		edtContactBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				risingTestActive = false;
				if (r != null) {
					r.stop();
					r = null;
				}
				// Passes the current unsaved values of p, not the stored row. The SMS tone and SMS
				// levels travel under the "notifytone", "notifyVol" and "notifyVol1" keys.
				Intent i = new Intent(EditProfile.this, SelectCaller.class);
				i.putExtra("profile", id);
				i.putExtra("mode", p.mode);
				i.putExtra("ringtone", p.ringtoneUri);
				i.putExtra("notifytone", p.smsToneUri);
				i.putExtra("riseRtMode", p.riseRtMode);
				i.putExtra("ringVol",p.ringVol);
				i.putExtra("notifyVol", p.smsVol);
				i.putExtra("ringVol1", p.ringVolIncrease);
				i.putExtra("notifyVol1", p.smsVolIncrease);
				i.putExtra("ringVibrate", p.ringVibr);
				i.putExtra("notifyVibrate", p.smsVibr);
				startActivity(i);
			}
		});
		notificationsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				risingTestActive = false;
				if (r != null) {
					r.stop();
					r = null;
				}
				// The id is cast to int for this screen. "ringtone" carries the notification tone,
				// "vol0" carries notifyVol and "vol1" carries smsVolIncrease. The int vibration
				// flags are converted to booleans.
				Intent i = new Intent(EditProfile.this, NotificationFilterList.class);
				i.putExtra("profile", (int) id);
				i.putExtra("mode", p.mode);
				i.putExtra("ringtone", p.notifytoneUri);
				i.putExtra("vol0", p.notifyVol);
				i.putExtra("vol1", p.smsVolIncrease);
				if (p.ringVibr == 1)
					i.putExtra("vibrate", true);
				else
					i.putExtra("vibrate", false);
				if (p.smsVibr == 1)
					i.putExtra("notifyVibrate", true);
				else
					i.putExtra("notifyVibrate", false);
				startActivity(i);
			}
		});
		ImageButton edtCancelBtn = (ImageButton) findViewById(R.id.edtCancelBtn);
		edtCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel never writes p, so edits are dropped. For a newly added profile it asks
				// whether to delete the row created in onCreate.
				risingTestActive = false;
				if (r != null)
					r.stop();
				if (newProfil)
					confirmDelete();
				else
					finish();
			}
		});
		risingTestBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag must be set before testRisingRingtone, because each scheduled step
				// checks it when it runs. The two buttons then swap enabled state.
				risingTestActive = true;
				testRisingRingtone();
				stopRisingBtn.setEnabled(true);
				risingTestBtn.setEnabled(false);
			}
		});
		stopRisingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				risingTestActive = false;
				stopRisingRingtone();
				stopRisingBtn.setEnabled(false);
				risingTestBtn.setEnabled(true);
			}
		});
		// These listeners also fire on programmatic setChecked calls, such as setMode forcing both
		// boxes on in vibration mode, and then store 1 in p.
		ringVibrCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					p.ringVibr = 1;
				} else {
					p.ringVibr = 0;
				}
			}
		});
		smsVibrCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					p.smsVibr = 1;
				} else {
					p.smsVibr = 0;
				}
			}
		});
		risingRtCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Turning rising on shows ringVolIncrease on the first bar and locks the second;
				// turning it off re-enables the second bar, unless volume 0 or the mode locks it.
				if (isChecked) {
					setRisingRtStatus(true);
					ringVolSb.setProgress(p.ringVolIncrease);
					ringVol2Sb.setEnabled(false);
				} else {
					setRisingRtStatus(false);
					// The second bar is re-enabled only in mode_normal with a ring level above 0,
					// matching the rules used by setMode.
					if (p.ringVol > 0 && p.mode.equals("mode_normal"))
						ringVol2Sb.setEnabled(true);
				}
			}
		});
		RadioGroup edtRisingModeRg = (RadioGroup) findViewById(R.id.edtRisingModeRg);
		edtRisingModeRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Radio ids map to the two stored mode strings. Any other id leaves p.riseRtMode
				// as it was.
				if (checkedId == R.id.edtRising1toCurRb)
					p.riseRtMode = "1ToCur";
				if (checkedId == R.id.edtRisingCurToMaxRb) 					
					p.riseRtMode = "curToMax";
			}
		});
		risingIntervalSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1,
					int position, long arg3) {
				// The position indexes risingIntervals, so the adapter order built above must
				// match that array.
				p.riseRtInterval = risingIntervals[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}		
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen stops the preview and any rising test, and resets both rising
		// buttons.
		if (r != null) {
			r.stop();
			r = null;
		}
		risingTestActive = false;
		handler.removeCallbacks(rn);		
		Button risingTestBtn = (Button) findViewById(R.id.edtRisingTestBtn);
		Button stopRisingBtn = (Button) findViewById(R.id.edtRisingStopBtn);
		stopRisingBtn.setEnabled(false);
		risingTestBtn.setEnabled(true);	
		// Previews set system default tones and stream volumes, so unless a tone picker is open,
		// the profile SQL reports as active is passed to Helper.activateProfile.
		if (!pickerOpen)
			Helper.activateProfile(SQL.readProfile(SQL.getActiveProfile()), false, EditProfile.this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {

		case SET_RINGTONE: 
			// pickerOpen is cleared whatever the result code. A cancelled picker leaves p
			// unchanged.
			pickerOpen = false;
			// Under RESULT_OK, a null picked URI means the user chose silence. The URI is then
			// stored as null and labelled with R.string.silent.
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (uri != null) {
					p.ringtoneUri = uri.toString();
					boolean error = false;
					// If getRingtone returns null or getTitle throws, the exception is caught and
					// the name falls back to "Unknown".
					try {
						// works not for all sounds
						Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
						p.ringtoneName = ringtone.getTitle(this);
					} catch (Exception e) {
						error = true;
					}
					if (error)
						p.ringtoneName = "Unknown";
				} else {
					p.ringtoneUri = null;
					p.ringtoneName = getString(R.string.silent);
				}
				TextView tv = (TextView) findViewById(R.id.ringtonePickerTv);
				tv.setText(p.ringtoneName);
			}
			break;
		case SET_NOTIFYTONE: 
			pickerOpen = false;
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (uri != null) {
					p.notifytoneUri = uri.toString();
					// As for the ringtone, a sound that cannot be opened is named "Unknown".
					p.notifytoneName = Helper.getNameFromUriStr(p.notifytoneUri);

				} else {
					p.notifytoneUri = null;
					p.notifytoneName = getString(R.string.silent);
				}
				TextView tv = (TextView) findViewById(R.id.notifytonePickerTv);
				tv.setText(p.notifytoneName);
			}
			break; 
		case SET_SMSTONE: 
			pickerOpen = false;
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (uri != null) {
					p.smsToneUri = uri.toString();
					// As for the ringtone, a sound that cannot be opened is named "Unknown".
					p.smsToneName = Helper.getNameFromUriStr(p.smsToneUri);

				} else {
					p.smsToneUri = null;
					p.smsToneName = getString(R.string.silent);
				}
				TextView tv = (TextView) findViewById(R.id.smstonePickerTv);
				tv.setText(p.smsToneName);
			}
			break;
		case SET_ALARMTONE: 
			pickerOpen = false;
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (uri != null) {
					p.alarmtoneUri = uri.toString();
					// As for the ringtone, a sound that cannot be opened is named "Unknown".
					p.alarmtoneName = Helper.getNameFromUriStr(p.alarmtoneUri);

				} else {
					p.alarmtoneUri = null;
					p.alarmtoneName = getString(R.string.silent);
				}
				TextView tv = (TextView) findViewById(R.id.alarmtonePickerTv);
				tv.setText(p.alarmtoneName);
			}
			break;
		case SET_ICON: 
			// The icon editor returns its choice under the same "iconStr" key it was given. The
			// preview image is then refreshed through Helper.getWidgetIcon.
			if (resultCode == Activity.RESULT_OK) {
				p.icon = data.getStringExtra("iconStr");
				ImageView edpIconIv = (ImageView) findViewById(R.id.edpIconIv);
				edpIconIv.setImageResource(Helper.getWidgetIcon(p.icon));
			}
			break;
		}
	}

	/**
	 * The discard button deletes the profile row and closes the screen. The cancel button and
	 * dismissing the dialog both leave the screen open with the row kept.
	 */
	private void confirmDelete() {
		new AlertDialog.Builder(this)
		.setTitle("")
		.setMessage(getString(R.string.ed_conf_delete))
		.setPositiveButton(getString(R.string.ed_discard_btn), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int button) 
			{
				SQL.delProfile(id);
				finish();
			}
		})
		.setNegativeButton(getString(R.string.ed_cancel_btn), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int button) 
			{

			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
			}
		}).show();				
	}

	/**
	 * OK stores android4Msg = true in the preferences file named after the package plus
	 * "_preferences", commits it synchronously and closes the screen.
	 */
	private void showAndroid4Message() {
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.ed_android4_title))
		.setMessage(getString(R.string.ed_android4_message))
		.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int button) 
			{
				SharedPreferences sp = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences",
						MODE_PRIVATE);					
				SharedPreferences.Editor ed = sp.edit();						
				ed.putBoolean("android4Msg", true);
				ed.commit();				
				finish();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
			}
		}).show();
	}

	/**
	 * Plays a five-second sample of one tone type. It resets the rising controls and flag, stops
	 * any previous sound, points the system default for ringtoneType at the profile's tone, and
	 * sets the alarm stream to volume. It then plays that default on the alarm stream. Releasing
	 * the ring bar at 5 sets alarm volume 5 and plays the ringtone default. Any exception is only
	 * logged.
	 */
	private void playRingtone(int audioStream, int ringtoneType, int volume, String ringtoneUri) {
		Button risingTestBtn = (Button) findViewById(R.id.edtRisingTestBtn);
		Button stopRisingBtn = (Button) findViewById(R.id.edtRisingStopBtn);
		stopRisingBtn.setEnabled(false);
		risingTestBtn.setEnabled(true);		
		risingTestActive = false;
		try {
			if (r != null) {
				r.stop();		
				r = null;
				handler.removeCallbacks(rn);		
			}

			AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			// getDefaultUri returns the settings-level default for the type, which resolves to
			// whatever was just stored here. The profile's tone is therefore played through that
			// default.
			RingtoneManager.setActualDefaultRingtoneUri(EditProfile.this, ringtoneType, ringtoneUri == null ? null : Uri.parse(ringtoneUri));
			am.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
			Uri uri = RingtoneManager.getDefaultUri(ringtoneType);
			if (uri != null) {			
				r = RingtoneManager.getRingtone(EditProfile.this, uri);
				if (r != null) {
					r.setStreamType(AudioManager.STREAM_ALARM);
					r.play();
					// The stop runnable checks r because another action may already have stopped
					// and cleared it before the five seconds pass.
					rn = new Runnable() { public void run() { if (r != null) {r.stop();r=null;} }};
					handler = new Handler();
					handler.postDelayed(rn, 5000);	
				}
			}
		} catch (Exception e) {
			Log.w("soundprof", "Exception while playing ringtone:"+e); 
		}
	}

	/**
	 * Uses the same default-URI path as playRingtone but on the ring stream. It does not play
	 * directly: riseRingtone's first step, posted with no delay, starts playback.
	 */
	private void testRisingRingtone() {
		try {
			if (r != null) {
				r.stop();		
				r = null;
				handler.removeCallbacks(rn);		
			}
			AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			RingtoneManager.setActualDefaultRingtoneUri(EditProfile.this, RingtoneManager.TYPE_RINGTONE, p.ringtoneUri == null ? null : Uri.parse(p.ringtoneUri));
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			if (uri != null) {			
				r = RingtoneManager.getRingtone(EditProfile.this, uri);
				if (r != null) {
					r.setStreamType(AudioManager.STREAM_RING);
					riseRingtone(am, uri);
				}
			}
		} catch (Exception e) {
			Log.w("soundprof", "Exception while playing ringtone:"+e); 
		}
	}
	/**
	 * Chooses the volume range from riseRtMode. "1ToCur" rises from 1 to ringVolIncrease. Any
	 * other value rises from ringVolIncrease to the ring stream maximum. If the bottom exceeds the
	 * top, for example 1ToCur with ringVolIncrease 0, no step is scheduled and nothing plays.
	 */
	private void riseRingtone(final AudioManager am, final Uri uri) {
		int min = p.ringVolIncrease;
		if (p.riseRtMode.equals("1ToCur")) {
			min = 1;
		} 			
		int max = am.getStreamMaxVolume(AudioManager.STREAM_RING);
		if (p.riseRtMode.equals("1ToCur")) {
			max = p.ringVolIncrease;
		} 			
		int i = 0, stepCount = 0;
		// one delayed volume step per interval, from min up to max
		while (i + min <= max) {
			// Each step sets the ring volume and starts the sound if it is not playing. After the
			// last step the tone keeps playing at the top level until it is stopped. rn and
			// handler end up referring only to the final step.
			final int vol = i + min;
			rn = new Runnable() {
				public void run() {
					if (risingTestActive) {
						if (r != null) {
							am.setStreamVolume(AudioManager.STREAM_RING, vol, 0);
							if (!r.isPlaying())
								r.play();
						}
					}
				}
			};
			handler = new Handler();
			// The delay is stepCount * interval seconds. For curToMax with ringVolIncrease 4, a
			// maximum of 7 and interval 2, volumes 4, 5, 6 and 7 are set at 0, 2, 4 and 6 seconds.
			handler.postDelayed(rn, stepCount * p.riseRtInterval * 1000);
			i++;
			stepCount++;
		}
	}
	private void stopRisingRingtone() {
		if (r != null) {
			r.stop();		
			r = null;
			// This clears every pending message on the current handler only, and only when a sound
			// is still held in r.
			handler.removeCallbacksAndMessages(null);		
		}
	}

	/**
	 * Shows or hides the three rising rows. On enable it syncs the radio buttons with
	 * p.riseRtMode; if p holds neither value, it takes the mode from the checked radio, defaulting
	 * to "1ToCur". On disable it stores "", which the rest of the class treats as rising off.
	 */
	private void setRisingRtStatus(boolean status) {
		TableRow edtRisingRtRgRow = (TableRow) findViewById(R.id.edtRisingRtRgRow);
		TableRow edtRisingRtSpRow = (TableRow) findViewById(R.id.edtRisingRtSpRow);
		TableRow edtRisingRtTestRow = (TableRow) findViewById(R.id.edtRisingTestRow);
		RadioButton edtRising1toCurRb = (RadioButton) findViewById(R.id.edtRising1toCurRb);
		RadioButton edtRisingCurToMaxRb = (RadioButton) findViewById(R.id.edtRisingCurToMaxRb);
		if (status) {
			edtRisingRtRgRow.setVisibility(View.VISIBLE);
			edtRisingRtSpRow.setVisibility(View.VISIBLE);
			edtRisingRtTestRow.setVisibility(View.VISIBLE);
			if (p.riseRtMode.equals("1ToCur"))
				edtRising1toCurRb.setChecked(true);
			else if (p.riseRtMode.equals("curToMax"))
				edtRisingCurToMaxRb.setChecked(true);
			else // occurs not normally
				if (edtRising1toCurRb.isChecked())
					p.riseRtMode = "1ToCur";
				else if (edtRisingCurToMaxRb.isChecked())
					p.riseRtMode = "curToMax";
				else
					p.riseRtMode = "1ToCur";
		} else {
			edtRisingRtRgRow.setVisibility(View.GONE);
			edtRisingRtSpRow.setVisibility(View.GONE);
			edtRisingRtTestRow.setVisibility(View.GONE);
			p.riseRtMode = "";
		}
	}
	/**
	 * Both labels show the higher of ringVol and ringVolIncrease. With ringVol 3 and
	 * ringVolIncrease 5, the labels read ed_rising1ToCur plus " 5" and "5 " plus
	 * ed_risingCurToMax. A ring level of 0 shows "0" on both.
	 */
	private void setRisingRbText() {
		RadioButton edtRising1toCurRb = (RadioButton) findViewById(R.id.edtRising1toCurRb);
		RadioButton edtRisingCurToMaxRb = (RadioButton) findViewById(R.id.edtRisingCurToMaxRb);
		String maxVol = "";
		if (p.ringVolIncrease > p.ringVol)
			maxVol = p.ringVolIncrease + "";
		else
			maxVol = p.ringVol + "";
		String text1ToCur = getString(R.string.ed_rising1ToCur) + " " + maxVol;
		String textCurToMax = maxVol + " " + getString(R.string.ed_risingCurToMax);
		if (p.ringVol == 0) {
			text1ToCur = textCurToMax = "0";
		}
		edtRising1toCurRb.setText(text1ToCur);
		edtRisingCurToMaxRb.setText(textCurToMax);
	}

	private void setMode(String mode) {
		SeekBar ringVolSb = (SeekBar) findViewById(R.id.ringVolSb);
		SeekBar smsVolSb = (SeekBar) findViewById(R.id.smsVolSb);
		SeekBar ringVol2Sb = (SeekBar) findViewById(R.id.ringVol2Sb);
		SeekBar smsVol2Sb = (SeekBar) findViewById(R.id.smsVol2Sb);
		SeekBar notifyVolSb = (SeekBar) findViewById(R.id.notifyVolSb);
		CheckBox ringVibrCb = (CheckBox) findViewById(R.id.ringVibrCb);
		CheckBox smsVibrCb = (CheckBox) findViewById(R.id.smsVibrCb);
		TextView ringVolTv = (TextView) findViewById(R.id.ringVolTv);
		TextView ringVol2Tv = (TextView) findViewById(R.id.ringVol2Tv); // increase
		TextView smsVolTv = (TextView) findViewById(R.id.smsVolTv);
		TextView smsVol2Tv = (TextView) findViewById(R.id.smsVol2Tv); // increase
		TextView notifyVolTv = (TextView) findViewById(R.id.notifyVolTv);

		// In normal mode every control is enabled, except that a second bar stays disabled at
		// progress 0, and the ring second bar also stays disabled while rising is on. A mode
		// string that matches no branch changes nothing.
		if (mode.equals("mode_normal")) {
			ringVolSb.setEnabled(true);
			smsVolSb.setEnabled(true);
			if (ringVol2Sb.getProgress() > 0 && p.riseRtMode.equals(""))
				ringVol2Sb.setEnabled(true);
			if (smsVol2Sb.getProgress() > 0)
				smsVol2Sb.setEnabled(true);
			notifyVolSb.setEnabled(true);
			ringVibrCb.setEnabled(true);
			smsVibrCb.setEnabled(true);
		} else if (mode.equals("mode_vibration")) {
			// disable and set vol 0
			ringVolSb.setProgress(0);
			// Vibration mode zeroes all five ring, SMS and notification levels in both the bars
			// and p, then locks them. Alarm, media, system and voice-call levels are left alone.
			ringVol2Sb.setProgress(0);
			notifyVolSb.setProgress(0);
			smsVolSb.setProgress(0);
			smsVol2Sb.setProgress(0);
			ringVolTv.setText("0" + "/" + ringVolMax);
			ringVol2Tv.setText("0" + "/" + ringVolMax);
			smsVolTv.setText("0" + "/" + notifyVolMax);
			smsVol2Tv.setText("0" + "/" + notifyVolMax);
			notifyVolTv.setText("0" + "/" + notifyVolMax);
			ringVolSb.setEnabled(false);
			smsVolSb.setEnabled(false);
			ringVol2Sb.setEnabled(false);
			smsVol2Sb.setEnabled(false);
			notifyVolSb.setEnabled(false);
			p.ringVol = 0;
			p.ringVolIncrease = 0;
			p.smsVol = 0;
			p.smsVolIncrease = 0;
			p.notifyVol = 0;
			// vibr
			ringVibrCb.setChecked(true);
			smsVibrCb.setChecked(true);
			ringVibrCb.setEnabled(false);
			smsVibrCb.setEnabled(false);
		} else if (mode.equals("mode_useCurrentVol")) {
			// In current-volume mode the ring level is copied into the rising, SMS and
			// notification levels, and only the first ring bar stays editable. A ringVol of 3
			// makes all five labels show 3.
			p.ringVolIncrease = p.ringVol;
			p.smsVol = p.ringVol;
			p.smsVolIncrease = p.ringVol;
			p.notifyVol = p.ringVol;
			ringVol2Sb.setProgress(p.ringVol);
			smsVolSb.setProgress(p.smsVol);
			smsVol2Sb.setProgress(p.smsVol);
			notifyVolSb.setProgress(p.notifyVol);
			ringVolTv.setText(p.ringVol + "/" + ringVolMax);
			ringVol2Tv.setText(p.ringVolIncrease + "/" + ringVolMax);
			smsVolTv.setText(p.smsVol + "/" + notifyVolMax);
			smsVol2Tv.setText(p.smsVolIncrease + "/" + notifyVolMax);
			notifyVolTv.setText(p.notifyVol + "/" + notifyVolMax);
			ringVolSb.setEnabled(true);
			ringVol2Sb.setEnabled(false);
			smsVolSb.setEnabled(false);
			smsVol2Sb.setEnabled(false);
			notifyVolSb.setEnabled(false);
			ringVibrCb.setEnabled(true);
			smsVibrCb.setEnabled(true);
		}
	}
	/**
	 * Selects the first spinner entry whose value equals mode. With no match the selection stays
	 * unchanged.
	 */
	private void setModeSpinner(String mode) {
		String[] modeArray = getResources().getStringArray(R.array.profilmodus_werte);
		for (int i = 0; i < modeArray.length; i++) {
			if (mode.equals(modeArray[i])) {
				Spinner modeSp = (Spinner) findViewById(R.id.edpModeSp);
				modeSp.setSelection(i, true);
				break;
			}
		}
	}
}
