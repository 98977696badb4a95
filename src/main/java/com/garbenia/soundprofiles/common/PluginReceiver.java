/*
 * Switches the active sound profile when the plug-in host fires a setting. The id read from the
 * intent's bundle must be above zero and belong to an existing profile before SQL marks it active
 * and Helper applies it.
 */
package com.garbenia.soundprofiles.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PluginReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (!PluginBundle.ACTION_FIRE_SETTING.equals(intent.getAction()))
			return;
		BundleScrubber.scrub(intent);
		
		int profileId = PluginBundle.readBundle(intent);

		if (profileId > 0)
		{
			if (isProfileIdValid(profileId))
			{
				SQL.setActiveProfile(profileId);
				Profile myp = SQL.readProfile(profileId);
				Helper.activateProfile(myp, false, context);
			}
		}
	}

	// checks that a profile with this id exists
	private boolean isProfileIdValid(int profileId)
	{
		Profile profileToProof = SQL.readProfile(profileId);
		if (profileToProof.id > 0L)
			return true;
		else
			return false;
	}

}
