/*
 * containsKey forces the bundle to unparcel, so bad extras throw here.
 */
package com.garbenia.soundprofiles.common;

import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the plug-in host's helper class, which no registry serves: an intent from another
 * app may carry extras this app cannot unparcel, and reading them later would throw. scrub drops
 * all extras of such an intent and says whether it did.
 */
public class BundleScrubber {

	public static boolean scrub(Intent intent) {
		if (intent == null)
			return false;
		try {
			Bundle extras = intent.getExtras();
			if (extras != null)
				extras.containsKey(null);
			return false;
		} catch (RuntimeException e) {
			intent.replaceExtras((Bundle) null);
			return true;
		}
	}
}
