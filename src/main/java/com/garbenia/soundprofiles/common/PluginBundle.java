package com.garbenia.soundprofiles.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Action names, extra keys and result codes of the plug-in host protocol; the host matches these
 * exact values.
 */
public class PluginBundle
{
	// action broadcast to request information from the plug-in about the condition, and to ask the condition to evaluate itself
	public static final String ACTION_REQUEST_QUERY = "com.twofortyfouram.locale.intent.action.REQUEST_QUERY";

	// event version
	public static final String EVENT_REQUEST_QUERY = "net.dinglisch.android.tasker.REQUEST_QUERY";

	// key in the bundle with the return value
	public static final String BUNDLE_RESULT_KEY = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	
	// the IntentFilter string in the receiver which is triggered on button click
	public static final String ACTION_FIRE_SETTING = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
	public static final String ACTION_QUERY_CONDITION = "com.twofortyfouram.locale.intent.action.QUERY_CONDITION";
	
	// key in the intent bundle
	public static final String BUNDLE_PROFILE_ID = "com.garbenia.soundprofiles.extra.PROFILE_ID";
	// Specifies that the condition is satisfied
	public static final int RESULT_CONDITION_SATISFIED = 16;
	// Specifies that the condition is unsatisfied
	public static final int RESULT_CONDITION_UNSATISFIED = 17;
	  
	public static final String BUNDLE_PROFILE_CHANGED = "com.example.taskereventplugin.extra.PROFILE_CHANGED";

	// Specifies the activity Intent.
	public static final String EXTRA_ACTIVITY = "com.twofortyfouram.locale.intent.extra.ACTIVITY";
	
	// Intent extra containing the blurb
	public static final String EXTRA_STRING_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
	
	/**
	 * Variable under which the receivers return the active profile name.
	 */
	public static final String EVENT_VAR = "%sspactiveprofile";
	

	/**
	 * Only the profile id is stored; readBundle reads it back.
	 */
	public static Bundle generateBundle(Context context, int profileId)
	{
		Bundle result = new Bundle();
		result.putInt(BUNDLE_PROFILE_ID, profileId);
		return result;
	}

	/**
	 * Returns -1 when the bundle or the id is missing; PluginReceiver ignores ids that are not
	 * above 0.
	 */
	public static int readBundle(Intent intent)
	{
		Bundle intentContainedBundle = intent.getBundleExtra(BUNDLE_RESULT_KEY);
		if (intentContainedBundle != null)
			return intentContainedBundle.getInt(BUNDLE_PROFILE_ID, -1); // contains the id of the requested state
		else
			return -1;
	}

}
