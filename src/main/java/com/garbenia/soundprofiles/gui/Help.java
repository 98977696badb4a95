/*
 * Shows a help and about screen: the app's version name with a suffix, an HTML page from assets
 * chosen by the "content" extra, and three links. One click listener serves the rate button, the
 * feedback button and the other-apps area, and tells them apart by comparing view references.
 */
package com.garbenia.soundprofiles.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.Helper;

public class Help extends Activity implements View.OnClickListener{
	Button rateButton, feedbackButton;
	/**
	 * Also used in the subject line of the feedback mail.
	 */
	String versionName = "";
	LinearLayout morphLl, otherAppsLl;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// If the package can't be found, versionName stays empty and only the parenthesised suffix
		// is shown.
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
			versionName = pInfo.versionName;			
		} catch (PackageManager.NameNotFoundException e) {			
		}
		versionName += " (" + getString(R.string.fullversion) + ")";
		TextView av = (TextView) findViewById(R.id.aboutVersionName);
		av.setText(versionName);

		WebView wv = (WebView) findViewById(R.id.helpWv);
		// The transparent background lets the layout's background show behind the page.
		wv.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		// disable auto-hide scrollbars
		wv.setScrollbarFadingEnabled(false);

		// get help html and show it
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String help = extras.getString("content");
			// The value "common" is mapped to the asset name "help". Any other value is passed to
			// Helper.readAssetText as given.
			if (help.equals("common") ) help = "help"; 
			String helpContent = Helper.readAssetText(help);
			// The HTML is loaded as a string with an explicit UTF-8 content type.
			wv.loadDataWithBaseURL("app:baseurl", helpContent, "text/html; charset=UTF-8", null,null);
		}
		rateButton = (Button) findViewById(R.id.helpRateBtn);
		feedbackButton = (Button)findViewById(R.id.helpFeedbackBtn);
		otherAppsLl = (LinearLayout) findViewById(R.id.helpOtherAppsLl);
		rateButton.setOnClickListener(this);
		feedbackButton.setOnClickListener(this);
		otherAppsLl.setOnClickListener(this);
	}
	
    /**
     * Every menu item is reported as handled, but only the home button closes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
        }
        return true;
    }
	
	@Override
	public void onClick(View clickedView) {
		// Opens the store details page for this app's own package name.
		if (clickedView == rateButton) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + getPackageName()));
			startActivity(intent);
		} else if (clickedView == feedbackButton) {
			// The message/rfc822 type limits the chooser to apps that handle mail. The subject
			// carries the app name and the version string.
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"feedback@mail.example"});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback " + getString(R.string.app_name) + " " +  versionName);
			startActivity(Intent.createChooser(emailIntent, "Select email application."));
		} else if (clickedView == otherAppsLl) {
			// Opens a store search for the publisher's other apps.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://search?q=pub:Example Publisher"));
			startActivity(intent);
		} 
	}
}
