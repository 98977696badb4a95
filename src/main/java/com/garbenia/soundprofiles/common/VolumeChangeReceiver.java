/*
 * Reacts to volume-change broadcasts. It reads two settings from the app's default shared
 * preferences and can log the broadcast extras. When the app is listening for volume keys and
 * muting by key is on, some volume events count as a request to silence the current alert.
 * stopRinging then tears down the alert state kept in MyApp statics. Afterwards, unless the phone
 * is ringing, setRingerMode brings the ringer mode in line with the active profile. Both helpers
 * read the context field, so they work only after onReceive has stored it.
 */
package com.garbenia.soundprofiles.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;

public class VolumeChangeReceiver extends BroadcastReceiver{

	private static final String DEBUG_TAG = "VolumeChangeReceiver";
	/**
	 * Reloaded from preferences on every broadcast, so a change to the setting applies from the
	 * next volume event.
	 */
	boolean debugLog = false;
	/**
	 * Holds the receiver's Context so the private helpers can reach system services; it is valid
	 * only once onReceive has assigned it.
	 */
	private Context context;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras;
		this.context = context;
		
		// Uses the package name plus "_preferences", the file Android's default preference screens
		// write to; mode 0 is MODE_PRIVATE.
		final SharedPreferences prefs = MyApp.getAppCtx().
				getSharedPreferences(MyApp.getAppCtx().getPackageName()+"_preferences", 0);
		final boolean muteVolButtons = prefs.getBoolean("muteVolumeButtons", true);
		debugLog = prefs.getBoolean("debugLog", false);
		
		if(debugLog){
			String msg="Current phone state: "+MyApp.phoneState+"\n";
			msg+="Mute per volume buttons: "+muteVolButtons+"\n";
			msg+="Listen to volume buttons: "+MyApp.LISTEN_TO_VOLUME_DOWN_KEY+"\n";
			extras = intent.getExtras();
			if(extras!=null){
				msg+="Stream type...: "+extras.get("android.media.EXTRA_VOLUME_STREAM_TYPE").toString()+"\n";
				msg+="Current volume: "+extras.get("android.media.EXTRA_VOLUME_STREAM_VALUE").toString()+"\n";
				msg+="Prev. volume..: "+extras.get("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE").toString()+"\n";
			}
			Helper.writeDebug(DEBUG_TAG, msg);
		}
		
		if(MyApp.LISTEN_TO_VOLUME_DOWN_KEY && muteVolButtons){
			// Defaults for missing extras: type 0 takes the stop-ringing branch, and -1 versus -2
			// keeps two missing volumes from comparing equal.
			int strtyp = 0;
			int curvol = -1;
			int prevvol = -2;
			extras = intent.getExtras();
			if(extras!=null){
				if(extras.get("android.media.EXTRA_VOLUME_STREAM_TYPE")!=null)
					strtyp = Integer.valueOf(extras.get("android.media.EXTRA_VOLUME_STREAM_TYPE").toString());
				if(extras.get("android.media.EXTRA_VOLUME_STREAM_VALUE")!=null)
					curvol = Integer.valueOf(extras.get("android.media.EXTRA_VOLUME_STREAM_VALUE").toString());
				if(extras.get("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE")!=null)
					prevvol = Integer.valueOf(extras.get("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE").toString());
				
				// 0 is both the missing-extra default and AudioManager.STREAM_VOICE_CALL; either
				// way the alert is silenced.
				if(strtyp==0){
					if(debugLog) Helper.writeDebug(DEBUG_TAG, "Stream type == 0 !!\n");
					stopRinging();
				}
				else if(strtyp==AudioManager.STREAM_RING || strtyp==AudioManager.STREAM_NOTIFICATION){
					String msg="Stream type...: "+extras.get("android.media.EXTRA_VOLUME_STREAM_TYPE").toString()+"\n";
					msg+="Current volume: "+extras.get("android.media.EXTRA_VOLUME_STREAM_VALUE").toString()+"\n";
					msg+="Prev. volume..: "+extras.get("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE").toString()+"\n";
					msg+="Delta prev-cur: "+String.valueOf(Math.abs(prevvol-curvol))+"\n";
					if(debugLog) Helper.writeDebug(DEBUG_TAG, msg);
					
					// An unchanged volume means the key press could not move it, e.g. pressing
					// down at 0 gives prev 0 and cur 0, or pressing up at maximum gives prev 7 and
					// cur 7; prev 3 and cur 2 stops nothing. The first test is a case of the
					// second and differs only in its log text.
					if(curvol==0&&prevvol==0){
						if(debugLog) Helper.writeDebug(DEBUG_TAG, "cur==0 && prev==0\n");
						stopRinging();
					}
					else if(curvol==prevvol){
						if(debugLog) Helper.writeDebug(DEBUG_TAG, "cur==prev\n");
						stopRinging();
					}
				}
			}
		}
		
		// Runs even when muting was skipped, but never while the state is "RINGING", so an
		// incoming call's ringer mode is left alone.
		if(!MyApp.phoneState.equals("RINGING")) setRingerMode();
	}

	private void setRingerMode() {

		// Only a profile with a positive id is applied, and a profile without a mode is treated as
		// "mode_normal".
		final Profile actProf = SQL.readProfile(SQL.getActiveProfile());
		if(actProf.id>0){
			if(actProf.mode==null) actProf.mode="mode_normal";
			final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			// In normal mode a ringer left on vibrate is switched to silent instead.
			if(actProf.mode.equals("mode_normal")) {
				if(am.getRingerMode()==AudioManager.RINGER_MODE_VIBRATE)
					am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			}
			else if(actProf.mode.equals("mode_vibration")) {
				if(am.getRingerMode()==AudioManager.RINGER_MODE_SILENT 
						|| am.getRingerMode()==AudioManager.RINGER_MODE_NORMAL)
					am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			}
			else if(actProf.mode.equals("mode_useCurrentVol")) {
				// Copies the ring volume onto the notification stream, skipped while SMS or
				// notification handling is running or when both are already equal; flag 0 shows no
				// UI and plays no sound.
				if(!MyApp.smsIsProcessing && !MyApp.NLS_POCESSING && am.getStreamVolume(AudioManager.STREAM_RING)!=am.getStreamVolume(AudioManager.STREAM_NOTIFICATION)){
					am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, am.getStreamVolume(AudioManager.STREAM_RING), 0);
				}
			}
		}
	}
	
	private void stopRinging(){
		if(debugLog) Helper.writeDebug(DEBUG_TAG, "=== STOP RINGING ===\n");
		try{
			((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).cancel();

			Helper.unregisterDisplayDownListener();
			
			if(MyApp.handlers!=null){
				if(debugLog) Helper.writeDebug(DEBUG_TAG, "Remove handlers\n");
				// Each handler's pending callbacks are removed before the array is dropped, so
				// queued alert steps cannot fire after the alert was silenced.
				for(int i=0;i<MyApp.handlers.length;i++){
					if(MyApp.handlers[i]!=null){
						MyApp.handlers[i].removeCallbacksAndMessages(null);
						MyApp.handlers[i]=null;
					}
				}
			}
			
			MyApp.handlers=null;
			MyApp.rn=null;
			if(debugLog) Helper.writeDebug(DEBUG_TAG, "Handlers should be removed\n");


			((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
			// The volume is set to 0 first, then the player is stopped, reset and released; after
			// release it is unusable, so the shared reference is cleared.
			if(MyApp.mp!=null){
				MyApp.mp.setVolume(0.0f, 0.0f);
				MyApp.mp.stop();
				if(debugLog) Helper.writeDebug(DEBUG_TAG, "MediaPlayer stop\n");
				MyApp.mp.reset();
				MyApp.mp.release();
				MyApp.mp=null;
			}
			if(debugLog) Helper.writeDebug(DEBUG_TAG, "MediaPlayer should be stopped\n");

			
			if(MyApp.ringtone!=null){
				MyApp.ringtone.stop();
				if(debugLog) Helper.writeDebug(DEBUG_TAG, "Notification ringtone stop\n");
				MyApp.ringtone=null;
			}
			if(debugLog) Helper.writeDebug(DEBUG_TAG, "Notification ringtone should be stopped\n");
			
			// The listener is unregistered only when both references exist, but all three sensor
			// references are cleared either way.
			if(MyApp.sm!=null && MyApp.sel!=null){
				MyApp.sm.unregisterListener(MyApp.sel);
				if(debugLog) Helper.writeDebug(DEBUG_TAG, "Sensor listener remove\n");
			}
			MyApp.sel=null;
			MyApp.sm=null; MyApp.sensor=null;
			if(debugLog) Helper.writeDebug(DEBUG_TAG, "Sensor listener should be removed\n");
			
		}catch(Exception ex){
			// Any exception skips the remaining teardown steps, so resources after the failing
			// step stay as they were.
			ex.printStackTrace();
			if(debugLog) Helper.writeDebug(DEBUG_TAG, "EXCEPTION IN STOP_RINGING:\n" + ex.toString() + "\n");
		}
	}
}
