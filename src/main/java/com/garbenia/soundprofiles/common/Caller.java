package com.garbenia.soundprofiles.common;

/**
 * Data container for known contacts. Contact in sql table can also be a phone number.<br>
 *
 */
public class Caller{
    /**
     * Numbers start at 0, text fields at "" or "_default_". customSystemRt, ringToneFile and
     * smsToneFile start null, so readers must allow for null.
     */
    public long id=0;
    public int profile=0;
    public String key="";
    public String name="";
    public int ringVol=0;
    public int ringVolIncrease=0;
    public int ringVibr=0;
    public int smsVibr=0;
    public int smsVol=0;
    public int smsVolIncrease=0;
    /** ring rising allowed */
    public String risingRing ="on";
    public String customRingtone="_default_";
    public String customSmsSound="_default_";
    public String globalCustomRingtone="_default_";
    public String globalCustomSmsSound="_default_";
    public String orderString="";
    public String customSystemRt=null;
    public String type="contact";
    public boolean inContacts=false;

  public String ringToneFile = null;

	public String smsToneFile=null;

};
