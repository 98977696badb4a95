/*
 * Draws every home-screen widget instance of this provider from the currently active profile. It
 * reads that profile once, then builds one RemoteViews per widget id with the profile's icon, its
 * name and a tap action, and pushes each one through the AppWidgetManager. A shared setting
 * decides the tap action: it either sends a broadcast to the profile cycler or opens the quick
 * profile picker.
 */
package com.garbenia.soundprofiles.gui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.CycleProfiles;
import com.garbenia.soundprofiles.common.Helper;
import com.garbenia.soundprofiles.common.MyApp;
import com.garbenia.soundprofiles.common.Profile;
import com.garbenia.soundprofiles.common.SQL;

public class MyAppWidget extends AppWidgetProvider {
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		// get active profile
		long actProfileId = SQL.getActiveProfile();
		final Profile profile = SQL.readProfile(actProfileId);
		// Caps the label at 15 characters, so a 21-character name "Weekend Meetings Room" becomes
		// "Weekend Meeting". The change is made on the Profile object read here, once for all
		// widgets.
		if (profile.name.length() > 15) profile.name = profile.name.substring(0,15);

		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int i=0; i<N; i++) {
			// create a view
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
			// create a PendingIntent and assign to the view to be executed when the image is touched
			Intent intent;
			PendingIntent pendingIntent;
			if (Helper.isCycleWidgetActivated()) {
				intent = new Intent(context, CycleProfiles.class);
				// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent for every
				// widget id, so all instances share one tap action.
				pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				intent = new Intent(context, QuickProfileSelect.class);
				pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			views.setOnClickPendingIntent(R.id.widgetIv, pendingIntent);

			// set an image
			if (profile.id == 2) {
				views.setImageViewResource(R.id.widgetIv, R.drawable.widget_all_off);
				views.setTextViewText(R.id.widgetTv, MyApp.getAppCtx().getString(R.string.widget_builtin_title));
			} else {
				views.setImageViewResource(R.id.widgetIv, Helper.getWidgetIcon(profile.icon));
				views.setTextViewText(R.id.widgetTv, profile.name);
			}
			if (Helper.isWidgetTextHidden()) {
				views.setViewVisibility(R.id.widgetTv, View.GONE);
				views.setViewVisibility(R.id.widgetSpaceLl, View.GONE);
			} else {
				views.setViewVisibility(R.id.widgetTv, View.VISIBLE);
				views.setViewVisibility(R.id.widgetSpaceLl, View.VISIBLE);
			}
				

			// update the widget
			appWidgetManager.updateAppWidget(appWidgetIds[i], views);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

}
