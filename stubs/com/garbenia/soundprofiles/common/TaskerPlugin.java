/*
 * Capability checks AND the host's bits with one flag, so null extras or an absent key read as
 * unsupported. The other members only put or get extras under the named keys.
 */
package com.garbenia.soundprofiles.common;

import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the plug-in host's helper class, which no registry serves: only the members the
 * app calls. The host announces what it supports in an int of capability bits, and reads returned
 * variables and pass-through data from the extras named here.
 */
public class TaskerPlugin {

	public static final String EXTRA_HOST_CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
	public static final int CAPABILITY_CONDITION_RETURN_VARIABLES = 1;
	public static final int CAPABILITY_RELEVANT_VARIABLES = 2;
	public static final String EXTRA_VARIABLES_BUNDLE = "net.dinglisch.android.tasker.extras.VARIABLES";
	public static final String EXTRA_RELEVANT_VARIABLES = "net.dinglisch.android.tasker.extras.RELEVANT_VARIABLES";
	public static final String EXTRA_PASS_THROUGH_DATA = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";

	private static boolean hostSupports(Bundle extras, int capability) {
		return extras != null && (extras.getInt(EXTRA_HOST_CAPABILITIES, 0) & capability) != 0;
	}

	public static boolean hostSupportsRelevantVariables(Bundle extras) {
		return hostSupports(extras, CAPABILITY_RELEVANT_VARIABLES);
	}

	public static void addRelevantVariableList(Intent intent, String[] variableNames) {
		intent.putExtra(EXTRA_RELEVANT_VARIABLES, variableNames);
	}

	public static void addVariableBundle(Bundle resultExtras, Bundle variables) {
		resultExtras.putBundle(EXTRA_VARIABLES_BUNDLE, variables);
	}

	public static class Condition {

		public static boolean hostSupportsVariableReturn(Bundle extras) {
			return hostSupports(extras, CAPABILITY_CONDITION_RETURN_VARIABLES);
		}
	}

	public static class Event {

		public static void addPassThroughData(Intent intent, Bundle data) {
			intent.putExtra(EXTRA_PASS_THROUGH_DATA, data);
		}

		public static Bundle retrievePassThroughData(Intent intent) {
			return intent.getBundleExtra(EXTRA_PASS_THROUGH_DATA);
		}
	}
}
