/*
 * Robolectric starts SelectProfile on a fresh state and checks that its list holds exactly the
 * rows Off and Standard, with only Standard showing the activate drawable. It then checks that the
 * prefs button and the exit button each start the expected activity. Row text comes from views the
 * adapter inflates on demand, and row images come from the adapter's backing maps.
 */
package com.garbenia.soundprofiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenia.soundprofiles.gui.Prefs;
import com.garbenia.soundprofiles.gui.SelectProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectProfileTest {

	@Test
	public void firstStartListsBuiltInProfilesWithStandardActive() {
		// setup drives the activity through create, start and resume, so the adapter is filled
		// before any assertion reads it.
		SelectProfile activity = Robolectric.buildActivity(SelectProfile.class).setup().get();
		ListView lv = activity.findViewById(R.id.sel_profilLv);

		// rows are ordered by plh5, then by name
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Off", rowText(lv, 0));
		assertEquals(R.drawable.inactive_profile, rowImage(lv, 0));
		assertEquals("Standard", rowText(lv, 1));
		assertEquals(R.drawable.activate, rowImage(lv, 1));

		activity.findViewById(R.id.selPrefsBtn).performClick();
		assertEquals(Prefs.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// getNextStartedActivity pops the queued intent, so this check sees only the intent fired
		// by the exit click and not the earlier prefs one.
		activity.findViewById(R.id.selExitBtn).performClick();
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	private static String rowText(ListView lv, int pos) {
		View row = lv.getAdapter().getView(pos, null, lv);
		return ((TextView) row.findViewById(R.id.profileListTv)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	private static Object rowImage(ListView lv, int pos) {
		// Adapter items are maps here, and their image key holds the drawable resource id that the
		// row shows.
		return ((java.util.Map<String, ?>) lv.getAdapter().getItem(pos)).get("image");
	}
}
