/*
 * Applies Wi-Fi based schedules when a Wi-Fi network disconnects or connects. On disconnect it
 * looks up enabled schedules bound to the MyApp.wifiNotConnected SSID value. On connect it looks
 * up the current SSID, or, if no schedule matches it, the MyApp.anyWifiConnected value. Among rows
 * passing testStart, the first one switches the profile and takes active=2, the previous holder
 * drops to 1, and every passing row is logged in sched_history. If no row switches the profile,
 * fallBack may restore a fallback profile. A SCHEDULE_CHANGED broadcast follows every intent.
 */
package com.garbenia.soundprofiles.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {	
		NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		// Holds the id from the row most recently read.
		int schedId = 0;
		
		// Other network types skip the database entirely and only send the broadcast.
		if(networkInfo.getTypeName().equals("WIFI")){
			final Datenbank db = new Datenbank(MyApp.getApp());
			final SQLiteDatabase dbs = db.getWritableDatabase();
			if(networkInfo.getDetailedState()==NetworkInfo.DetailedState.DISCONNECTED){
				// Ordering puts schedules with a time condition first and "and" before "or", so
				// the first passing row is the most constrained one.
				final String sql = String.format("select sched_id,time_on,logic_conn,profile from schedule_wifi,schedules " +
						"where sched_on=1 and wifi_on=1 and ssid=\"%s\" and schedule_wifi.sched_id=schedules._id " +
						"order by time_on desc,logic_conn asc",MyApp.wifiNotConnected);
				boolean found = false;
				final Cursor c = dbs.rawQuery(sql, null);
				while(c.moveToNext()){
					schedId=c.getInt(0);
					int profile=c.getInt(c.getColumnIndex("profile"));
					if(testStart(dbs, c)){
						// found limits profile activation to the first passing row, but every
						// passing row still gets a history entry.
						if(Helper.isSchedActivated() && !found){
							// A sticky active schedule keeps its profile, yet found is still set,
							// which keeps fallBack from running.
							if(!Helper.isActSchedSticky(dbs)){
								SQL.setActiveProfile(profile);
								Helper.activateProfile(SQL.readProfile(profile), false, ctx);
								
								// Demoting first and then promoting leaves schedId as the only row
								// with active=2.
								dbs.execSQL("update schedules set active=1 where active=2");
								dbs.execSQL("update schedules set active=2 where _id="+schedId);
							}
							found = true;
						}
						dbs.execSQL(String.format("insert into sched_history (sched_id,ms_start) values(%d,%d)",
								schedId,System.currentTimeMillis()));
					}

				}
				c.close();
				
				// Also runs when scheduling is deactivated, since found then stays false.
				if(!found) fallBack(ctx, dbs);
			}
			else if(networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED){
				// True when the schedule in effect is bound to the not-connected value; on connect
				// this overrides stickiness and allows fallBack.
				boolean fallback = isActiveScheduleWifiDisconnected(dbs);
				
				WifiManager wifi_service = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				
				String sqlWifiSsid = "";
				WifiInfo wifiinfo = null;
				if(wifi_service!=null){ //Wifi_service could be null on some devices
					wifiinfo = wifi_service.getConnectionInfo();
					// The SSID's surrounding quotes are stripped, e.g. "\"Home\"" becomes Home. A
					// null SSID becomes a fixed placeholder so the bound query still has a value.
					String s = wifiinfo.getSSID();
					if(s!=null) s = s.replace("\"", "");
					else s = "<__nullString__>";
					sqlWifiSsid = s;
				}else{
					sqlWifiSsid = "<__nullString__>";
				}
				
				String sql = "select sched_id,time_on,logic_conn,profile from schedule_wifi,schedules " +
				"where sched_on=1 and wifi_on=1 and ssid=? and schedule_wifi.sched_id=schedules._id " +
				"order by time_on desc,logic_conn asc";
				final Cursor c_ssid = dbs.rawQuery(sql,new String[]{sqlWifiSsid});
				// When no schedule names this SSID, the any-Wi-Fi schedules are tried instead; the
				// empty cursor is closed first.
				if(c_ssid.getCount()==0){
					sql = String.format("select sched_id,time_on,logic_conn,profile from schedule_wifi,schedules " +
							"where sched_on=1 and wifi_on=1 and ssid=\"%s\" and schedule_wifi.sched_id=schedules._id " +
							"order by time_on desc,logic_conn asc",MyApp.anyWifiConnected);
					c_ssid.close();
					
					final Cursor c_any_wifi = dbs.rawQuery(sql, null);
					boolean found = false;
					while(c_any_wifi.moveToNext()){
						schedId=c_any_wifi.getInt(0);
						int profile=c_any_wifi.getInt(c_any_wifi.getColumnIndex("profile"));
						if(testStart(dbs, c_any_wifi)){
							if(Helper.isSchedActivated() && !found){
								if(!Helper.isActSchedSticky(dbs) || fallback){
									SQL.setActiveProfile(profile);
									Helper.activateProfile(SQL.readProfile(profile), false, ctx);

									dbs.execSQL("update schedules set active=1 where active=2");
									dbs.execSQL("update schedules set active=2 where _id="+schedId);
								}
								found = true;
							}
							dbs.execSQL(String.format("insert into sched_history (sched_id,ms_start) values(%d,%d)",
									schedId,System.currentTimeMillis()));

						}
					}
					c_any_wifi.close();
					
					
					// Falls back only if the schedule in effect was a not-connected one.
					if(!found && fallback) fallBack(ctx, dbs);
				}
				else{

					boolean found = false;
					while(c_ssid.moveToNext()){
						schedId=c_ssid.getInt(0);
						int profile=c_ssid.getInt(c_ssid.getColumnIndex("profile"));
						if(testStart(dbs, c_ssid)){
							if(Helper.isSchedActivated() && !found){
								if(!Helper.isActSchedSticky(dbs) || fallback){
									SQL.setActiveProfile(profile);
									Helper.activateProfile(SQL.readProfile(profile), false, ctx);

									dbs.execSQL("update schedules set active=1 where active=2");
									dbs.execSQL("update schedules set active=2 where _id="+schedId);
								}
								found = true;
							}
							dbs.execSQL(String.format("insert into sched_history (sched_id,ms_start) values(%d,%d)",
									schedId,System.currentTimeMillis()));
						
						}
					}
					c_ssid.close();
					
					if(!found && fallback) fallBack(ctx, dbs);
				} //else
				
			} //connected

			dbs.close();
			db.close();
		} 
		
		// Sent for every received intent, including non-Wi-Fi ones and those that changed nothing.
		final Intent schedChangedIntent = new Intent();
		schedChangedIntent.setAction(MyApp.SCHEDULE_CHANGED_BROADCAST_ACTION);
		MyApp.appCtx.sendBroadcast(schedChangedIntent);
	}
	
	
	/**
	 * Returns true at once for a schedule without a time condition or one joined by "or".
	 * Otherwise it needs a sched_ms row that is either a start with ms_start 0 or a stop with both
	 * ms_start and start_at positive. For example, time_on 1 with "and" and no such row gives
	 * false.
	 */
	public boolean testStart(SQLiteDatabase dbs, Cursor c){
		long sched_id = c.getLong(c.getColumnIndex("sched_id"));
		int timeOn = c.getInt(c.getColumnIndex("time_on"));
		String logicConn = c.getString(c.getColumnIndex("logic_conn"));
		
		if(timeOn==0 || logicConn.equals("or")) return true;
		else{
			Cursor ms = dbs.rawQuery(String.format("select _id from sched_ms where " +
					"sched_id=%d and ( (type='start' and ms_start=0) or (type='stop' and ms_start>0 and start_at>0) )",sched_id), null);
			boolean next = ms.moveToNext();
			ms.close();
			return next;
		}
	}
	
	/**
	 * Reads the schedule with active=2; if several rows match, the last one's values win, and if
	 * none match, wifi_on stays 0 and nothing changes.
	 */
	public void fallBack(Context ctx, SQLiteDatabase dbs){
		boolean fallback = false;
		
		long sched_id=0;
		int wifi_on=0;
		String logic_conn="";
		int fbProfile = 0;
		int time_on=0;
		int profile = 0;
		int sched_on = 0;
		final Cursor c_active = dbs.rawQuery(String.format("select _id,wifi_on,logic_conn,fallback_profile,time_on,profile,sched_on " +
				"from schedules where active=%d",2), null);
		
		while(c_active.moveToNext()){
			sched_id=c_active.getLong(0);
			wifi_on=c_active.getInt(1);
			logic_conn=c_active.getString(2);
			fbProfile=c_active.getInt(3); //fallback_profile
			time_on=c_active.getInt(4);
			profile=c_active.getInt(5);
			sched_on=c_active.getInt(c_active.getColumnIndex("sched_on"));
		}
		c_active.close();

		if(wifi_on==1){
			// The sched_ms query is the same one testStart uses; here a missing row means
			// fallback.
			if(logic_conn.equals("and") || time_on==0) fallback = true;
			else{
				final Cursor c = dbs.rawQuery(String.format("select _id from sched_ms where " +
						"sched_id=%d and ( (type='start' and ms_start=0) or (type='stop' and ms_start>0 and start_at>0) )",sched_id), null);
				if(c.moveToNext()) fallback=false;
				else fallback=true;
				c.close();
			}

			int actProf = (int) SQL.getActiveProfile();
			// If the profile now in use is not this schedule's, the schedule is only demoted.
			if(fallback && profile!=actProf) dbs.execSQL("update schedules set active=1 where _id="+sched_id);
			
			// A fallback_profile of -1 skips the switch.
			if(fbProfile!=-1 && fallback){
				if(profile==actProf){
					// A positive history profile different from the current one replaces
					// fallback_profile; fbSched is promoted only when its id is positive.
					Schedule fbSched = Helper.getFallbackFromHistory("", dbs);
					
					if(fbSched.profile>0) {
						if(fbSched.profile!=actProf) fbProfile = fbSched.profile;
					}
					
					if(Helper.isSchedActivated() && sched_on==1){
						SQL.setActiveProfile(fbProfile);
						Helper.activateProfile(SQL.readProfile(fbProfile), false, ctx);

						dbs.execSQL("update schedules set active=1 where _id="+sched_id);
						if(fbSched.id>0) dbs.execSQL("update schedules set active=2 where _id="+fbSched.id);
					}
				}
			}

		}
	}

	/**
	 * True when the schedule holding active=2 is an enabled one bound to the not-connected value.
	 */
	private boolean isActiveScheduleWifiDisconnected(SQLiteDatabase dbs) {
		String sql = String.format("select sched_id from schedule_wifi,schedules " +
				"where schedules.active=%d and sched_on=1 and wifi_on=1 and ssid=\"%s\" and schedule_wifi.sched_id=schedules._id " +
				"order by time_on desc,logic_conn asc",2,MyApp.wifiNotConnected);
		final Cursor c = dbs.rawQuery(sql,null);
		
		boolean ret = c.moveToFirst();
		c.close();
		return ret;
	}

}
