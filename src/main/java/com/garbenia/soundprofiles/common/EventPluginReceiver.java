/*
 * Reports the active sound profile's name to the plug-in host whenever an event query arrives. The
 * intent is scrubbed first, the name is looked up through SQL, and the result code is set to
 * satisfied on every path.
 */
package com.garbenia.soundprofiles.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class EventPluginReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		BundleScrubber.scrub(intent);

		Bundle receivedData = TaskerPlugin.Event.retrievePassThroughData(intent);
		if (receivedData != null) {
			String receiver = receivedData.getString("receiver");
			Log.w("EventReceiver", "receiver: " + receiver);
		}

		String activeProfileName = "Unknown";
		long activeProfileId = SQL.getActiveProfile();
		if (activeProfileId > 0L) {
			Profile currentProfile = SQL.readProfile(activeProfileId);
			activeProfileName = currentProfile.name;
		}

		// The name is attached as a result variable only when the host's extras say it accepts
		// variables; the result code is set either way.
		if (TaskerPlugin.Condition.hostSupportsVariableReturn(intent.getExtras())) {
			Bundle localBundle = new Bundle();
			localBundle.putString(PluginBundle.EVENT_VAR, activeProfileName);
			
			Bundle resultExtras = getResultExtras(true);
			TaskerPlugin.addVariableBundle(resultExtras, localBundle);
		}
		
		setResultCode(PluginBundle.RESULT_CONDITION_SATISFIED);
	}
}
