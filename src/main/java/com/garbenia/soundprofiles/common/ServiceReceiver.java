package com.garbenia.soundprofiles.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

/**
 * On ringing it takes over ring volume, tone and vibration. On idle or offhook it undoes that and
 * restores the active profile's volumes. Static fields carry state between broadcasts.
 */
public class ServiceReceiver extends BroadcastReceiver {
	@SuppressWarnings("unused")
	private static final String DEBUG_TAG = "ServiceReceiver";

	// For debugging
	private static boolean debugLog = false;
		
	/** This is set to the incoming number
	 when phone is ringing */
	private static String incomingNumber;
	
	/**
	 * Set at the start of each onReceive and read by resetToProfile in the same call.
	 */
	private String state = null;
	
	private static boolean ringingDetected = false; 
    
	@Override
	public void onReceive(final Context context, Intent intent) {
		
		state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		// Only some broadcasts carry the number. A number seen earlier is kept until the state
		// leaves ringing.
		String numberFromIntent = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		if (numberFromIntent != null)
			incomingNumber = numberFromIntent;

		MyApp.phoneState = state;
		
		if (!state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
			// Reset ringing detection when not ringing
			ringingDetected = false;
			incomingNumber = null;
			
			Helper.unregisterDisplayDownListener();
		} else {
			
			// When in calling state for the first time, the incoming call was detected
			if (!ringingDetected) {
				ringingDetected = true;
				
				// From Android P on, the first ringing broadcast is skipped
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
					return;
			}
		}
		
		SharedPreferences settings = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", Context.MODE_PRIVATE);
		// Defaults to true, unlike the other settings read here.
		final boolean mutePowerButton = settings.getBoolean("mutePowerButton", true);
		debugLog = settings.getBoolean("debugLog", false);
		
		if (debugLog) Helper.writeDebug(DEBUG_TAG, "PHONE STATUS IS NOW: " + state);
		
		// Set before the ringing check, so a ring that arrives during an active call is not
		// handled.
		if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
			MyApp.isOffhooked = true;
		} 
		if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			MyApp.isOffhooked = false;
		}
		
		// IMPORTANT: the following must be "if / else if" not "if / if"!!!
		if (state.equals(TelephonyManager.EXTRA_STATE_RINGING) && !MyApp.isOffhooked){
			// Only control ringing if ringing isn't already being controlled
			if (!MyApp.ringingIsProcessing) {
				// Set before controlRinging, so later ringing broadcasts for the same call do
				// nothing. Only idle or offhook clears it.
				MyApp.ringingIsProcessing = true;
				controlRinging(context, incomingNumber);
				if (mutePowerButton) {
					Intent powerButtonIntent = new Intent(context, PowerButtonService.class);
					// Started whenever mutePowerButton is on, even if controlRinging returned
					// early without ringing.
					context.startService(powerButtonIntent);
				}
			}
		} else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)
				|| state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
			ringingDetected = false;
			incomingNumber = null;
			MyApp.ringingIsProcessing = false;
			
			// TelephonyManager.EXTRA_STATE_IDLE: Call ends when hanging up
			// TelephonyManager.EXTRA_STATE_OFFHOOK: Call ends when catching up
			resetToProfile(context);
			if (mutePowerButton) {
				Intent powerButtonIntent = new Intent(context, PowerButtonService.class);
				// Stopping the service unregisters PowerButtonReceiver in its onDestroy.
				context.stopService(powerButtonIntent);
			}
		}
		
	}
	
	/**
	 * Soloes the alarm stream and mutes the ring stream, then hands volume and tone to
	 * Helper.setIncomingVol. It returns early when there is no active profile, when
	 * ringContactsOnly is on and the caller is not a contact, or for an unknown caller in
	 * vibration mode. The stream changes made before such a return stay until resetToProfile.
	 */
	private void controlRinging(Context context, String incomingNumber) {
		
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		am.setStreamMute(AudioManager.STREAM_ALARM, false);
		am.setStreamMute(AudioManager.STREAM_ALARM, false);
		
		// Read before the ring stream is muted. mode_useCurrentVol uses this value.
		int currentRingVol = am.getStreamVolume(AudioManager.STREAM_RING);
	
		// Set alarm stream solo to avoid TTS popups etc.
		am.setStreamSolo(AudioManager.STREAM_ALARM, true);
		am.setStreamMute(AudioManager.STREAM_RING, true);
		
		boolean ringContactsOnly = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean("ringContactsOnly", false);

		if (debugLog) Helper.writeDebug(DEBUG_TAG, "INCOMING CALL: controlRinging");
		Profile activeProfile = SQL.readProfile(SQL.getActiveProfile());
		
		if (activeProfile.id > 0) {
			
			// To avoid a race condition with activity-based volume down change
			// work-around through handler is needed
			Handler startListeningHandler = new Handler();
			// The flag stays set until resetToProfile clears it 1.5 s after the call ends, unless
			// a ringtone is still playing.
			startListeningHandler.postDelayed(new Runnable(){
				public void run() {
					MyApp.LISTEN_TO_VOLUME_DOWN_KEY = true;
				}}, 1500);

			
			Caller caller = Helper.searchContact(incomingNumber, (int) activeProfile.id);
			
			// If contact not found, use default settings
			if (caller.id == 0) {
				caller.ringVol = activeProfile.ringVol;
				caller.ringVolIncrease = activeProfile.ringVolIncrease;
				caller.ringVibr = activeProfile.ringVibr;
				if (caller.globalCustomRingtone == null) {
					caller.customRingtone = null;
				} else 	if (!caller.globalCustomRingtone.equals("_default_")) {
					caller.customRingtone = caller.globalCustomRingtone;	
				} else {
					caller.customRingtone = activeProfile.ringtoneUri;
				}
				
			} else {				
				// For a matched contact, "_default_" falls back to the global tone, then, if that is
				// "_default_" or null, to the profile tone. A null tone is left alone.
				if (caller.customRingtone != null) {
					if (caller.customRingtone.equals("_default_")) {
						if (caller.globalCustomRingtone != null && !caller.globalCustomRingtone.equals("_default_")) {
							caller.customRingtone = caller.globalCustomRingtone;	
						} else {
							caller.customRingtone = activeProfile.ringtoneUri;
						}
					}
				}
				
				// A contact with risingRing "off" clears the rising mode passed to setIncomingVol.
				if (caller.risingRing.equals("off"))
					activeProfile.riseRtMode = "";
			}

			if (ringContactsOnly && !caller.inContacts)
				return;
			
			if (activeProfile.mode.equals("mode_vibration") && caller.id == 0)
				return;
			
			if (activeProfile.mode.equals("mode_useCurrentVol")) {
				// Both volume values take the ring volume read before muting.
				caller.ringVol = currentRingVol;
				caller.ringVolIncrease = caller.ringVol;
			}
			
			// Let phone vibrate
			boolean vibrate = 
				(
					(activeProfile.mode.equals("mode_normal") && (caller.ringVibr == 1)) // If caller settings loaded, consider caller vibration setting 
					|| (activeProfile.mode.equals("mode_vibration") && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)) // In vibrate mode, vibrate manually only on old Android versions
					|| (activeProfile.mode.equals("mode_useCurrentVol") 
						&& (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) 
						&& (caller.ringVibr == 1)
					)
				);
			
			if (vibrate) {
				if (debugLog) Helper.writeDebug(DEBUG_TAG, "Starting vibration");
				Vibrator vibrator = (Vibrator) MyApp.getAppCtx().getSystemService(Context.VIBRATOR_SERVICE);
				// Repeat index 0 loops the pattern: wait 1 s, vibrate 1 s, and so on until
				// cancel().
				vibrator.vibrate(new long[] {1000 ,1000}, 0);
			}
			
			if (debugLog) Helper.writeDebug(DEBUG_TAG, "Calling setIncomingVol, profile: " + activeProfile.id + ", ringtone: " + caller.customRingtone
				+ ", profile vol: " + activeProfile.ringVol 
				+ ", caller vol: " + caller.ringVol 
				+ " (" + caller.ringVolIncrease + ")" 
				+ ", rising mode: " + activeProfile.riseRtMode + " (" + activeProfile.riseRtInterval + " secs)\n"
			);
			
			// Set volume for incoming call
			Helper.setIncomingVol(context, AudioManager.STREAM_RING, activeProfile.ringVol, caller.ringVol, caller.ringVolIncrease, activeProfile.riseRtMode, activeProfile.riseRtInterval, caller.customRingtone);
		}	
	}
	
	/**
	 * Runs on every idle or offhook broadcast, even if no ring came before it.
	 */
	private void resetToProfile(Context context) {
		
		// Stop listening to VOLUME_DOWN unless the ringtone is still playing.
		// Delayed to avoid a race condition with activity-based volume down change.
		Handler stopListeningHandler = new Handler();
		stopListeningHandler.postDelayed(new Runnable(){
			public void run() {
				boolean ringtonePlaying = (MyApp.ringtone == null) ? false : MyApp.ringtone.isPlaying();
				if (!ringtonePlaying)
					MyApp.LISTEN_TO_VOLUME_DOWN_KEY = false;
			}}, 1500);
		
		// Remove handler callbacks
		if (MyApp.handlers != null) {
			for (int i=0;i<MyApp.handlers.length;i++) {
				if (MyApp.handlers[i] != null) {
					MyApp.handlers[i].removeCallbacksAndMessages(null);
					MyApp.handlers[i] = null;
				}
			}
		}
		
		MyApp.rn = null;
		
		if (MyApp.mp != null) {
			MyApp.mp.setVolume(0, 0);
			MyApp.mp.stop();
			MyApp.mp.reset();
			MyApp.mp.release();
			MyApp.mp = null;
			if (debugLog) Helper.writeDebug(DEBUG_TAG, "stopping MediaPlayer");
		}
		
		// Remove Shake Event Listener if SensorManager is available
		if (MyApp.sm != null && MyApp.sel != null){
			MyApp.sm.unregisterListener(MyApp.sel);
		}
		
		MyApp.sel = null;
		MyApp.sm = null;
		MyApp.sensor = null;
		
		Vibrator vibrate = (Vibrator) MyApp.getAppCtx().getSystemService(Context.VIBRATOR_SERVICE);
		vibrate.cancel();
		if (debugLog) Helper.writeDebug(DEBUG_TAG, "Vibration cancelled");
		
				
		final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamSolo(AudioManager.STREAM_ALARM, false);
		am.setStreamMute(AudioManager.STREAM_RING, false);
		am.setStreamMute(AudioManager.STREAM_RING, false);
		
		// To avoid alarms called after hanging up, let alarm stream volume be 0 when OFFHOOK.
		if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
			am.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
			if (debugLog) Helper.writeDebug(DEBUG_TAG, "OFFHOOK: setting alarm stream to 0");
		}
		
		// Load active profile and reset volumes
		final Profile profile = SQL.readProfile(SQL.getActiveProfile());
		
		if (profile.id > 0) {
			boolean ringtonePlaying = (MyApp.ringtone == null) ? false : MyApp.ringtone.isPlaying();
			
			MyApp.VOLUME_CHANGED_INTERN = true;
			
			if (!profile.mode.equals("mode_useCurrentVol")) {
				// On android Pie don't change ring volume when in call mode
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && profile.riseRtMode.equals("1ToCur")) {
					am.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
				} else if (!(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)) {
					// Below API 28 the ring volume goes back to the profile value. From 28 on it
					// is left as it was during the call.
					am.setStreamVolume(AudioManager.STREAM_RING, profile.ringVol, 0);
				}
				
				// From API 16 on don't change system stream volume anymore
				if (!(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN))
					am.setStreamVolume(AudioManager.STREAM_SYSTEM, profile.systemVol, 0);
				
				// Notification volume is also restored only below API 28.
				if (!(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)) {
					am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, profile.notifyVol, 0);
				}
			
			}
			
			if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				
				if (debugLog) Helper.writeDebug(DEBUG_TAG, "IDLE: initializing handler for resetting alarm volume");
				
				// When ringtone is playing, don't reset now, because this would stop alarm, too
				if (!ringtonePlaying) {
					// Delayed, so that a following EXTRA_STATE_OFFHOOK can
					// set the alarm volume to 0 first
					final Handler resetAlarmVolumeBugHandler = new Handler();
					resetAlarmVolumeBugHandler.postDelayed(new Runnable(){
					    public void run() { 
							am.setStreamVolume(AudioManager.STREAM_ALARM, profile.alarmVol, 0);
							if (debugLog) Helper.writeDebug(DEBUG_TAG, "Handler: resetting alarm volume to " + profile.alarmVol);
					    }
					}, 3000);
				}
			}
			
	
			if (profile.id == 2) {
				// Restoring volumes does not silence the phone, so the silent profile sets the
				// ringer mode explicitly.
				am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			}
			
		}
	}
	
	
}
