/*
 * Plain data holder for one sound profile, with its volumes, tones, vibration flags, mode and
 * rising-ring settings, filled by SQL.readProfile and read by ServiceReceiver.
 */
package com.garbenia.soundprofiles.common;

public class Profile {
	
	/**
	 * An id of 0 means no profile was loaded, and ServiceReceiver acts only when the id is above
	 * 0. An id of 2 makes resetToProfile set the silent ringer mode.
	 */
	public long id = 0;
	public int active;
	/**
	 * ServiceReceiver compares this with mode_normal, mode_vibration and mode_useCurrentVol.
	 */
	public String mode = "mode_normal";
	public int editable = 1;
	public int deletable = 1;
	public String name = "";
	public int ringVol = 0;
	public int ringVolIncrease = 0;
	public String ringtoneName = "";
	public String ringtoneUri = "";
	public int ringVibr = 0;
	public int smsVol = 0;
	public int smsVolIncrease = 0;
	public int smsVibr = 0;
	public String smsToneName = "";
	public String smsToneUri = "";
	public int notifyVol = 0;
	public String notifytoneName = "";
	public String notifytoneUri = "";
	public int alarmVol = 0;
	public String alarmtoneName = "";
	public String alarmtoneUri = "";
	public int mediaVol = 0;
	public int systemVol = 0;
	public int voiceCallVol = 0;
	public String riseRtMode = "";
	public int riseRtInterval = 0;
	public String icon = "std_weiss";
	
	public String ringToneFile = null;
	public String smsToneFile = null;
	public String notifyToneFile = null;
	public String alarmToneFile = null;

}
