/*
 * A plain data holder for one weekly schedule entry, with weekday flags, start time and stop time,
 * all public.
 */
package com.garbenia.soundprofiles.common;

/**
 * Holds one row of schedule_week: the weekdays, start and stop time of a time schedule. Everything
 * starts at 0.
 */
public class WeekSched {

	public long id=0;
	public int schedId=0;
	public int mon=0,tue=0,wed=0,thu=0,fri=0,sat=0,sun=0;
	public int hStart=0,mStart=0;
	public long msStart=0;
	public int stopOn=0,hStop=0,mStop=0;
	public long msStop=0;
}
