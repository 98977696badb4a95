/*
 * Answers the plug-in host's condition queries. A plain query, one with no pass-through data or
 * with sender "condition", is satisfied only when the profile id in the intent's bundle equals the
 * active profile id. Any other sender is treated as an event: the active profile's name is
 * returned as a variable and the result is satisfied.
 */
package com.garbenia.soundprofiles.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PluginConditionReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (!PluginBundle.ACTION_QUERY_CONDITION.equals(intent.getAction()))
			return;

		BundleScrubber.scrub(intent);
		
		Bundle receivedData = TaskerPlugin.Event.retrievePassThroughData(intent);
		String sender = receivedData != null ? receivedData.getString("sender") : "condition";
		
		if (sender.equals("condition"))
		{
			int storedProfileId = PluginBundle.readBundle(intent);
			long currentActiveProfile = SQL.getActiveProfile();
			
			// A missing bundle yields -1 from readBundle, which is widened to long for the
			// comparison.
			if (storedProfileId == currentActiveProfile)
				setResultCode(PluginBundle.RESULT_CONDITION_SATISFIED);
			else
				setResultCode(PluginBundle.RESULT_CONDITION_UNSATISFIED);
		}
		else
		{
			String activeProfileName = "Unknown";
			long activeProfileId = SQL.getActiveProfile();
			if (activeProfileId > 0L)
			{
				Profile currentProfile = SQL.readProfile(activeProfileId);
				activeProfileName = currentProfile.name;
			}
			
			if (TaskerPlugin.Condition.hostSupportsVariableReturn(intent.getExtras()))
			{
				Bundle localBundle = new Bundle();
				localBundle.putString(PluginBundle.EVENT_VAR, activeProfileName);
				
				Bundle resultExtras = getResultExtras(true);
				TaskerPlugin.addVariableBundle(resultExtras, localBundle);
			}
			
			setResultCode(PluginBundle.RESULT_CONDITION_SATISFIED);
		}
	}
}
