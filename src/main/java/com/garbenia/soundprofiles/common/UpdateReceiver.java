/*
 * Re-runs setActiveSchedule and, when the notification icon is on, setSystemNotification, but only
 * for broadcasts whose package is this app.
 */
package com.garbenia.soundprofiles.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

public class UpdateReceiver extends BroadcastReceiver {
	@Override        
	public void onReceive(Context context, Intent intent) { 
		
		// Removing the "package:" prefix turns the data URI into a bare package name.
		String packageName = intent.getDataString().replace("package:", "");
		ContextWrapper cw = MyApp.getAppCtx();
		
		if (packageName.equals(cw.getPackageName())) {
			BootCompletedReceiver.setActiveSchedule();
			
			if (Helper.isNfIconActivated()) 
				Helper.setSystemNotification();
		}
	}
}
