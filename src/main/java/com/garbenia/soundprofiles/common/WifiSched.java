/*
 * Plain holder pairing a schedule id with Wi-Fi identifiers; fields default to zero or empty.
 */
package com.garbenia.soundprofiles.common;

public class WifiSched {

	public long id=0;
	public int schedId=0;
	public String ip="",ssid="",bsid="";
}
