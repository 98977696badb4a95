/*
 * On each broadcast, cancels the alarm of every schedule id in sched_ms, closes the database, then
 * calls BootCompletedReceiver.setActiveSchedule.
 */
package com.garbenia.soundprofiles.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class TimeZoneChangedReceiver extends BroadcastReceiver {
	@Override        
	public void onReceive(Context context, Intent intent) {
		Datenbank db = new Datenbank(MyApp.getApp());
		SQLiteDatabase sql = db.getWritableDatabase();
		// The query has no where clause, so every schedule row is visited whether it is active or
		// not.
		Cursor cursor = sql.rawQuery("select _id from sched_ms", null);
		while(cursor.moveToNext()) {			
			// Cancel the alarm of each schedule
			Helper.cancelAlarm(cursor.getLong(0));
		}
		cursor.close();
		sql.close();
		db.close();
		
		// This runs only after every alarm is cancelled and the database is closed.
		BootCompletedReceiver.setActiveSchedule();
	}
}
