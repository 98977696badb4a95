/*
 * Lets the user pick the WiFi condition for a schedule from a spinner and returns it as the "wifi"
 * result extra. onCreate lists the device's configured networks, strips quotes from their SSIDs
 * and sorts them case-insensitively. It places them after two fixed entries for any network and no
 * network, in the ssids field that the save handler later indexes by spinner position. The
 * incoming "ssid" extra preselects a matching entry. Debug text goes through Helper.writeDebug
 * only when the "debugLog" preference is set, and an exception during setup is logged and ends
 * onCreate.
 */
package com.garbenia.soundprofiles.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.Helper;
import com.garbenia.soundprofiles.common.MyApp;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SchedWifiEdit extends Activity {

	private static final String DEBUG_TAG 	= "SchedWifiEdit";
	/**
	 * Static, so it is overwritten from preferences on each onCreate and shared by every instance.
	 */
	private static boolean debugLog = false;
	
	/**
	 * Spinner contents: index 0 and 1 are the fixed any/no WiFi labels, and real SSIDs start at
	 * index 2.
	 */
	String[] ssids;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo_Dialog);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedwifi_edit);

        final Spinner wifiSp = (Spinner) findViewById(R.id.edwsWifiSp);

		final ImageButton saveBtn = (ImageButton) findViewById(R.id.edwsSaveBtn);
		final ImageButton cancelBtn = (ImageButton) findViewById(R.id.edwsCancelBtn);
		
		ContextWrapper appCtx = MyApp.getAppCtx();
		SharedPreferences prefs = appCtx.getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", Context.MODE_PRIVATE);
	    debugLog = prefs.getBoolean("debugLog", false);

	    try {

	    	WifiManager mainWifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE); 
			boolean wifiActive = mainWifi.isWifiEnabled();
			
			// List configured networks
			List<WifiConfiguration> configs = mainWifi.getConfiguredNetworks();
			int wCnt = 0; 
			// A null list leaves wCnt at 0, so the loop below adds no networks.
			if (configs != null) {
				try {
					// If reading the size fails, wCnt falls back to 0 and the spinner holds only
					// the two fixed entries.
					wCnt = configs.size();
				} catch (Exception e) {
					if (debugLog) {
						Helper.writeDebug(DEBUG_TAG, "Error initializing WiFi list: " + e.toString());
					}
					wCnt = 0;
				}
			}
			// Disabled WiFi or an empty network list only produces a toast; the spinner and
			// buttons are still set up.
			if (! wifiActive) {
				Toast.makeText(this, getString(R.string.edws_error_disabled), Toast.LENGTH_LONG).show();														
			} else {
				if (wCnt == 0) {
					Toast.makeText(this, getString(R.string.edws_error_nocons), Toast.LENGTH_LONG).show();														
				}
			}

			StringBuilder buf = new StringBuilder();
			buf.append("Whole WiFi list:\n");
			
			List<String> l = new ArrayList<String>();
			for (int i=0; i<wCnt; i++) {
				String ssid = configs.get(i).SSID;
				buf.append("SSID=" + ssid);
				buf.append("\n");
				
				if (ssid != null) {
					// Configured SSIDs are reported wrapped in double quotes, so every quote
					// character is removed to leave the bare name; null SSIDs are logged but not
					// listed.
					ssid = ssid.replace("\"", "");
					l.add(ssid);
				}
			}
			
			if (debugLog) {
				Helper.writeDebug(DEBUG_TAG, buf.toString());
			}
			
			Collections.sort(l, String.CASE_INSENSITIVE_ORDER);
			// Two extra slots hold the fixed entries: three networks give an array of 5 with the
			// sorted SSIDs at 2 to 4.
			ssids = new String[l.size()+2];
			ssids[0] = "--" + getString(R.string.sched_anyWifi) + "--";
			ssids[1] = "--" + getString(R.string.sched_noWifi) + "--";
			for (int i=0; i<l.size(); i++) {
				ssids[i+2] = l.get(i);
			}

	        // adapt list to spinners
	        ArrayAdapter<String> wifiAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ssids);
	        wifiSp.setAdapter(wifiAdapter);
	        wifiAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        
	        // The buffer is reused to log each entry compared while searching for the current
	        // selection.
	        buf.setLength(0);
			buf.append("Wifis until current:\n");
	        try {
	    		String currWifi = "";

	    		Bundle extras = getIntent().getExtras();
	    		if (extras != null) {
	    			if (extras.getString("ssid") != null) currWifi = extras.getString("ssid");
	    			if (currWifi.length() > 0) {
		                // The not-connected marker selects the fixed entry at index 1; any other
		                // value is compared by exact text against every entry, and with no match
		                // the spinner keeps its initial selection.
		                if (currWifi.equals(MyApp.wifiNotConnected)) {
		                	wifiSp.setSelection(1);
		    			} else {
			                for (int i=0; i<ssids.length; i++) { 
			                	
			                	buf.append(ssids[i]);
			        			buf.append("\n");

			                	if (ssids[i] != null) {
				                	if (ssids[i].equals(currWifi)) {
				                		wifiSp.setSelection(i);
				                		break;
				                	}
			                	}
			                }
		                }
	    			}
	    		}
	        } catch (Exception e2) {
	        	// A failure here only loses the preselection; setup continues with the buttons.
	        	if (debugLog) {
					Helper.writeDebug(DEBUG_TAG, "Error while setting current selection: " + e2.toString() + "\n" + buf.toString());
				}
			}

			if (debugLog) {
				Helper.writeDebug(DEBUG_TAG, buf.toString());
			}

	        
			// Listener - Buttons
			saveBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// return data
					Intent data = new Intent((String) null, (Uri) null);
					
					String ssidSelected = "---";
					// Positions 0 and 1 are returned as the MyApp marker values rather than their
					// display labels; other positions return the stripped SSID text, the same form
					// the preselection compares against.
					if (ssids.length > 0) {
						if (wifiSp.getSelectedItemPosition() == 0) {
							ssidSelected = MyApp.anyWifiConnected;
						} else if (wifiSp.getSelectedItemPosition() == 1) {
							ssidSelected = MyApp.wifiNotConnected;
						} else {
							ssidSelected = ssids[wifiSp.getSelectedItemPosition()];
						}
					}
					data.putExtra("wifi", ssidSelected);
					
					setResult(RESULT_OK, data);
					finish();
				}
			});
			
			
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

		} catch (Exception e) {
			// Setup errors are printed to the standard log, and the full stack trace also goes to
			// the debug log when enabled.
			e.printStackTrace();
	        if (debugLog) { 
				StringWriter sw = new StringWriter();
			    PrintWriter pw = new PrintWriter(sw);
			    e.printStackTrace(pw);
				Helper.writeDebug(DEBUG_TAG, "Error/Common:\n" + sw.toString() + "\n");
	        }
		}
	}

	
	
	// -----------------------------------------------------------------------------------------------
	// helper functions
	
	private void errorMessage(String msg) {
		// Unlike the one in SchedTimeEdit, pressing Ok here finishes the activity, without setting
		// a result.
		new AlertDialog.Builder(this)
		.setTitle("")
		.setMessage(msg)
		.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				})
		.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
					}
				})
		.show();			
	}

}
