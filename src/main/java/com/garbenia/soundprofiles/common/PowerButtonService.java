/*
 * Keeps a PowerButtonReceiver registered for screen-on and screen-off broadcasts for as long as
 * the service lives. ServiceReceiver starts the service while a call rings and stops it when the
 * call goes idle or off hook, so turning the screen off mid-ring stops the ringing.
 */
package com.garbenia.soundprofiles.common;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class PowerButtonService extends Service {

	private static final String DEBUG_TAG = "PowerButtonService";
	boolean debugLog = false;
	BroadcastReceiver mReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		
		debugLog = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean("debugLog", false);
		if (debugLog) Helper.writeDebug(DEBUG_TAG, "onCreate\n");

		final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.setPriority(1000);
		
		mReceiver = new PowerButtonReceiver();
		// Screen-on and screen-off broadcasts reach only receivers registered at runtime, so the
		// receiver is registered here in code.
		registerReceiver(mReceiver, filter);
		if (debugLog) Helper.writeDebug(DEBUG_TAG, "Registered PowerButtonReceiver\n");	
	}
	
	@Override
	public void onDestroy() {
		if (debugLog) Helper.writeDebug(DEBUG_TAG, "onDestroy\n");
		// Dropping the registration here keeps the receiver from outliving the service, so it
		// stops acting on later screen-off events.
		unregisterReceiver(mReceiver);
		if (debugLog) Helper.writeDebug(DEBUG_TAG, "Unregistered PowerButtonReceiver\n");
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		if (debugLog) Helper.writeDebug(DEBUG_TAG, "onStart\n");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		if (debugLog) Helper.writeDebug(DEBUG_TAG, "onBind\n");
		// Returning null means the service can only be started, not bound.
		return null;
	}
	

}
