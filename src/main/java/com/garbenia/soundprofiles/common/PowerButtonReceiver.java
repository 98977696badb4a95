package com.garbenia.soundprofiles.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;

/**
 * Registered in code by PowerButtonService for screen on and off. Turning the screen off while a
 * call rings is taken as the power button press that silences the ringing.
 */
public class PowerButtonReceiver extends BroadcastReceiver {

	private static final String DEBUG_TAG = "PowerButtonReceiver";
	private boolean screenOff;
	private Context context;
	boolean debugLog = false;
	
	@Override
	public void onReceive(Context context, Intent intent) { 
		// Kept so that stopRinging can reach the audio service. It holds the context of the latest
		// broadcast only.
		this.context = context;
		// Read on every broadcast, so a changed debug setting applies without registering the
		// receiver again.
		debugLog = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean("debugLog", false);
		
		// Listen for screen on / screen off events; turning the screen off stops ringing
    	if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
    		screenOff = true;
    		if (debugLog) 
    			Helper.writeDebug(DEBUG_TAG, "Received action sreen off\n");
    		stopRinging();
    		
    	} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
    		screenOff = false;
    	}
	}
	
	/**
	 * Tears down all ringing state that ServiceReceiver set up. Each field is nulled after
	 * release, so a later resetToProfile finds nothing left to stop. A player that was never
	 * prepared cannot be stopped and is released as it is. Any other exception is printed and
	 * skips every later step.
	 */
	private void stopRinging() {
		if (debugLog) Helper.writeDebug(DEBUG_TAG, "=== STOP RINGING ===\n");
		try {
			// Stop vibration
			Vibrator vibrate = (Vibrator) MyApp.getAppCtx().getSystemService(Context.VIBRATOR_SERVICE);
			vibrate.cancel();
			
			Helper.unregisterDisplayDownListener();
	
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
			
			if (debugLog) Helper.writeDebug(DEBUG_TAG, "Handlers should be removed\n");
			
			// Mute alarm stream and stop MediaPlayer
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// Playback during a call runs while the alarm stream is soloed, so zeroing that stream
			// silences output the players below have not stopped yet.
			am.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
			
			if (MyApp.mp != null) {
				MyApp.mp.setVolume(0, 0);
				try { MyApp.mp.stop(); } catch (IllegalStateException e) { }
				if (debugLog) 
					Helper.writeDebug(DEBUG_TAG, "MediaPlayer stop\n");	
				// Calling any method after release throws, so the field is nulled right after.
				MyApp.mp.reset();
				MyApp.mp.release();
				MyApp.mp = null;
			}
			
			if (MyApp.mp2 != null) {
				MyApp.mp2.setVolume(0, 0);
				try { MyApp.mp2.stop(); } catch (IllegalStateException e) { }
				MyApp.mp2.reset();
				MyApp.mp2.release();
				MyApp.mp2 = null;
			}
			
			
			if (debugLog) 
				Helper.writeDebug(DEBUG_TAG, "MediaPlayer should be stopped\n");
				
			// Stop ringtone if playing
			if (MyApp.ringtone != null) {
				MyApp.ringtone.stop();
				MyApp.ringtone = null;
			}
					
			if (MyApp.sm != null && MyApp.sel != null) {
				MyApp.sm.unregisterListener(MyApp.sel);
			}
			MyApp.sel = null;
			MyApp.sm = null;
			MyApp.sensor = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
