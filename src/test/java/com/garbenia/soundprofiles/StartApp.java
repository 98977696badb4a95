/*
 * Finds the launcher activity by resolving a MAIN/LAUNCHER intent limited to the app's own
 * package, builds that activity through Robolectric, then walks its content view recursively. A
 * list prints one line per adapter row, joining the row's texts and image resource names. A
 * visible text view prints its text, and any other leaf prints its content description.
 */
package com.garbenia.soundprofiles;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenia.soundprofiles.stubs.ContactsProviderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Plays the host: registers the contacts stand-in as Android's contacts provider, starts the app
 * as the launcher does (run it with mvn test -Dtest=StartApp) and prints the screen:
 * the title and the rows of each list.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Registration must come before buildActivity so that contact queries made while the
		// activity starts find a provider for this authority.
		Robolectric.setupContentProvider(ContactsProviderStub.class, android.provider.ContactsContract.AUTHORITY);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) throws if the manifest declares no launcher activity, and when several match, the
		// first one resolved is used.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		System.out.println("== " + activity.getTitle() + " (" + cls.getSimpleName() + ") ==");
		// android.R.id.content is the parent of the layout the activity set, so the window decor
		// and title bar views are not walked.
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
	}

	private static void print(View v) {
		// ListView is tested before ViewGroup because it is one. Its rows are built from the
		// adapter rather than taken from its children, so rows that are not laid out still print.
		if (v instanceof ListView) {
			ListView lv = (ListView) v;
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				System.out.println("  row " + i + ": " + texts(lv.getAdapter().getView(i, null, lv)).trim());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
		} else if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			System.out.println("  " + ((TextView) v).getText());
		} else if (v.getContentDescription() != null) {
			System.out.println("  [" + v.getContentDescription() + "]");
		}
	}

	private static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			// A drawable not created from a resource gives a non-positive id, and such an image
			// adds nothing to the row.
			int id = Shadows.shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
			return id > 0 ? "[" + v.getResources().getResourceEntryName(id) + "] " : "";
		}
		// For example, a row holding a text view "Off" followed by an image made from
		// R.drawable.inactive_profile yields "Off [inactive_profile] ", and print trims the
		// trailing space.
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}
}
