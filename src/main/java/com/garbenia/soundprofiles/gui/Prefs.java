/*
 * Shows the settings screen from the prefs layout and keeps each checkbox in step with a boolean
 * in the app's private preferences file. onCreate first reads every key, each with its own
 * default, to set the boxes. It then hides or shows the dependent controls, and only after that
 * attaches the listeners, so loading the values writes nothing back. Each listener stores its key
 * at once through savePrefs; some also call Helper to refresh the notification or widget, or show
 * and hide a dependent box. The four click methods open other screens or close this one.
 */
package com.garbenia.soundprofiles.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.Helper;
import com.garbenia.soundprofiles.common.MyApp;
import com.garbenia.soundprofiles.common.SQL;

public class Prefs extends Activity {
	/**
	 * Built when the activity object is constructed, before onCreate runs, from the application
	 * context. The file name packageName plus "_preferences" is the one the platform's default
	 * shared preferences use, so code reading the default preferences sees the same values.
	 */
	final SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName()+"_preferences", Context.MODE_PRIVATE);
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The Holo theme is set before super.onCreate and setContentView so the views are inflated
		// with it; older releases keep whatever theme the manifest gives.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs);
		setTitle(getString(R.string.prefs_title));
		
		final CheckBox nfIconCb = (CheckBox) findViewById(R.id.prefsNfCb);
		final CheckBox nfLeftCb = (CheckBox) findViewById(R.id.prefsNfLeftCb);
        final CheckBox nfHideLockscreenCb = (CheckBox) findViewById(R.id.prefsNfHideLockscreenCb);
		final CheckBox cycleWidgetCb = (CheckBox) findViewById(R.id.prefsCycleWidgetCb);
		final CheckBox hideWidgetTextCb = (CheckBox) findViewById(R.id.prefsHideWidgetTextCb);
		final CheckBox contactsOnlyCb = (CheckBox) findViewById(R.id.prefsContactsOnlyCb);
		final CheckBox mutePowerCb = (CheckBox) findViewById(R.id.prefsMutePowerCb);
		final CheckBox muteVolumeCb = (CheckBox) findViewById(R.id.prefsMuteVolumeCb);
		final Button appsBtn = (Button) findViewById(R.id.prefsAppsBtn);
		final Button cycleBtn = (Button) findViewById(R.id.prefsCycleBtn);
		final CheckBox debugCb = (CheckBox) findViewById(R.id.prefsDebugCb);
		final CheckBox hideSilentCb = (CheckBox) findViewById(R.id.prefsHideSilentCb);
		final CheckBox orientationCb = (CheckBox) findViewById(R.id.prefsOrientationInsteadProximityCb);
		final CheckBox muteDisplayDownCb = (CheckBox) findViewById(R.id.prefsMuteDisplayDownCb);
		final CheckBox noringDisplayTableCb = (CheckBox) findViewById(R.id.prefsNoringDisplayTableCb);
        final CheckBox motoCompatCb = (CheckBox) findViewById(R.id.prefsMotoCombatModeCb);
		
		// The apps button is hidden below API 18 and the lock-screen box below Lollipop. Later
		// code re-shows the lock-screen box only on Lollipop or newer, so it stays gone on older
		// devices.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR2) {
			appsBtn.setVisibility(View.GONE);
		}
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
            nfHideLockscreenCb.setVisibility(View.GONE);
        }
		
		//initialize contacts only checkbox
		contactsOnlyCb.setChecked(prefs.getBoolean("ringContactsOnly", false));
		
		//initialize mute buttons checkboxes
		mutePowerCb.setChecked(prefs.getBoolean("mutePowerButton", true));
		// The two mute keys and nfIconActivated default to true when never stored; every other key
		// read here defaults to false. The same defaults are repeated in the visibility checks
		// below, so changing one means changing both places.
		muteVolumeCb.setChecked(prefs.getBoolean("muteVolumeButtons", true));
		
		//initialize notification icon checkbox
		nfIconCb.setChecked(prefs.getBoolean("nfIconActivated", true));
		
		//notification icon sub settings
		nfLeftCb.setChecked(prefs.getBoolean("nfIconLeft", false));
        nfHideLockscreenCb.setChecked(prefs.getBoolean("nfIconHideLockscreen", false));
		
		//initialize widget checkbox
		cycleWidgetCb.setChecked(prefs.getBoolean("cycleWidget", false));
		
		hideWidgetTextCb.setChecked(prefs.getBoolean("hideWidgetText", false));
		
		//initialize debug checkbox
		debugCb.setChecked(prefs.getBoolean("debugLog", false));
		
		hideSilentCb.setChecked(prefs.getBoolean("hideSilentProfile", false));
		
		orientationCb.setChecked(prefs.getBoolean("orientationInsteadProximity", false));
		
		muteDisplayDownCb.setChecked(prefs.getBoolean("muteOnDisplayDown", false));
		
		noringDisplayTableCb.setChecked(prefs.getBoolean("noringDisplayTable", false));

        // As with every box, the listener is attached after setChecked, so restoring the stored
        // value does not save it again.
        motoCompatCb.setChecked(prefs.getBoolean("motoCompatMode", false));
        motoCompatCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                savePrefs("motoCompatMode", isChecked);
            }
        });
		
		// This reads the stored value again rather than the box, with the same default, to decide
		// whether the table option is offered. Example: a fresh install has nothing stored, so the
		// default false hides the table box.
		if(prefs.getBoolean("muteOnDisplayDown", false)) {
			noringDisplayTableCb.setEnabled(true);
			noringDisplayTableCb.setVisibility(View.VISIBLE);
		}
		else {
			noringDisplayTableCb.setEnabled(false);
			noringDisplayTableCb.setVisibility(View.GONE);
		}
		
		// Both notification sub-options depend on the icon being active. With the default true on
		// a fresh install they are shown, the lock-screen one only on Lollipop or later.
		if(prefs.getBoolean("nfIconActivated", true)) {
			nfLeftCb.setEnabled(true);
			nfLeftCb.setVisibility(View.VISIBLE);

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                nfHideLockscreenCb.setEnabled(true);
                nfHideLockscreenCb.setVisibility(View.VISIBLE);
            }
		}
		else {
			nfLeftCb.setEnabled(false);
			nfLeftCb.setVisibility(View.GONE);
            nfHideLockscreenCb.setEnabled(false);
            nfHideLockscreenCb.setVisibility(View.GONE);
		}
		
		// There is no else branch: when the cycle widget is off, the button keeps whatever
		// visibility the layout gave it.
		if(prefs.getBoolean("cycleWidget", false)) {
			cycleBtn.setVisibility(View.VISIBLE);
		}
		
		muteDisplayDownCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				// The value is saved before the dependent box is toggled. Hiding the table box
				// does not change its own stored value, which stays as last set.
				savePrefs("muteOnDisplayDown", isChecked);
				if(isChecked) {
					noringDisplayTableCb.setEnabled(true);
					noringDisplayTableCb.setVisibility(View.VISIBLE);
				}
				else {
					noringDisplayTableCb.setEnabled(false);
					noringDisplayTableCb.setVisibility(View.GONE);
				}
			}
		});

        noringDisplayTableCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                savePrefs("noringDisplayTable", isChecked);
            }
        });
		
		// Turning the icon on posts the notification through Helper, and turning it off cancels
		// it; in both cases the flag is stored only after that Helper call.
		nfIconCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if(isChecked) {
					nfLeftCb.setEnabled(true);
					nfLeftCb.setVisibility(View.VISIBLE);

                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                        nfHideLockscreenCb.setEnabled(true);
                        nfHideLockscreenCb.setVisibility(View.VISIBLE);
                    }
					Helper.setSystemNotification();
				}
				else {
					nfLeftCb.setEnabled(false);
					nfLeftCb.setVisibility(View.GONE);
                    nfHideLockscreenCb.setEnabled(false);
                    nfHideLockscreenCb.setVisibility(View.GONE);
					Helper.cancelSystemNotification();
				}
				savePrefs("nfIconActivated", isChecked);
			}
		});

        nfLeftCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                // The value is stored before Helper.setSystemNotification is called, the same
                // order used for the lock-screen option below.
                savePrefs("nfIconLeft", isChecked);
                Helper.setSystemNotification();
            }
        });

        nfHideLockscreenCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                savePrefs("nfIconHideLockscreen", isChecked);
                Helper.setSystemNotification();
            }
        });
		
		// The button that opens ProfilesToCycle is shown only while the cycle widget is on. The
		// flag is saved before the widget is refreshed.
		cycleWidgetCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if(isChecked) {
					cycleBtn.setVisibility(View.VISIBLE);
				}
				else {
					cycleBtn.setVisibility(View.GONE);
				}
				savePrefs("cycleWidget", isChecked);
				// The active profile id from SQL is turned into a full profile record only to pass
				// its name to the widget update.
				Helper.updateWidget(SQL.readProfile(SQL.getActiveProfile()).name);
			}
		});
		
		hideWidgetTextCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				savePrefs("hideWidgetText", isChecked);
				Helper.updateWidget(SQL.readProfile(SQL.getActiveProfile()).name);
			}
		});
		
		contactsOnlyCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				savePrefs("ringContactsOnly", isChecked);
			}
		});
		
		hideSilentCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				savePrefs("hideSilentProfile", isChecked);
			}
		});
		
		orientationCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				savePrefs("orientationInsteadProximity", isChecked);
			}
		});
		
		mutePowerCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				savePrefs("mutePowerButton", isChecked);
			}
		});
		
		muteVolumeCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				savePrefs("muteVolumeButtons", isChecked);
			}
		});
		
		debugCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				savePrefs("debugLog", isChecked);
			}
		});
	}
	
	/**
	 * The four click methods are public and take one View, the shape a layout's onClick attribute
	 * requires; none is wired to a listener in this class.
	 */
	public void addAppClicked(View v) {
		startActivity(new Intent(this, SupportedApps.class));
	}
	
	public void gcrBtnClicked(View v) {
		startActivity(new Intent(this, GlobalCallerRingtones.class));
	}
	
	public void cycleBtnClicked(View v) {
		startActivity(new Intent(this, ProfilesToCycle.class));
	}
	
	public void prefsCloseClicked(View v) {
		finish();
	}
	
	private void savePrefs(String name, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(name, value);
        // commit writes the change synchronously on the calling thread before returning, and its
        // result is not used here.
        editor.commit();
    }
	
	@SuppressWarnings("unused")
	private boolean readPrefs(String name) {
        // Unlike the reads in onCreate, this falls back to true for any key that has never been
        // stored.
        return prefs.getBoolean(name, true);
    }
}
