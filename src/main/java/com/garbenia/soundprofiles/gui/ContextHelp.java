/*
 * Shows a help page in a dialog-styled activity: the asset named by the "content" extra is read as
 * text and loaded into a web view as UTF-8 HTML, and the close button finishes the activity.
 */
package com.garbenia.soundprofiles.gui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.Helper;

public class ContextHelp extends Activity implements View.OnClickListener {
	Button closeButton;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so that the inflated views
		// pick it up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setTheme(android.R.style.Theme_Holo_Dialog);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.context_help);
		setTitle(getString(R.string.help));

		final WebView wv = (WebView) findViewById(R.id.helpWv);
		wv.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		wv.setScrollbarFadingEnabled(false);

		final Bundle extras = getIntent().getExtras();
		// Without extras, the web view stays empty.
		if (extras != null)
			wv.loadData(Helper.readAssetText(extras.getString("content")),
					"text/html; charset=UTF-8", null);

		closeButton = (Button) findViewById(R.id.helpCloseBtn);
		closeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		if (v == closeButton)
			finish();
	}
}
