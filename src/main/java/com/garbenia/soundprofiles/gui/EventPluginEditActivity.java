/*
 * Acts as the configuration screen of a Tasker event plugin: it shows a message naming the event
 * variable, and its button returns the plugin bundle as the result and closes the screen.
 */
package com.garbenia.soundprofiles.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.PluginBundle;
import com.garbenia.soundprofiles.common.TaskerPlugin;

public class EventPluginEditActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.event_plugin_edit_activity);
		
		Button editButton = (Button)findViewById(R.id.eventPluginEditButton);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnResult();
			}
		});
		
		TextView textView = (TextView)findViewById(R.id.eventPluginEditTextView);
		textView.setText(getString(R.string.tasker_plugin_message) + " " + PluginBundle.EVENT_VAR);
	}
	
	/**
	 * Builds the result from PluginBundle.generateBundle with the id -1 and the event blurb. When
	 * the host supports relevant variables, it also adds one entry that joins the variable name,
	 * its label and its description with newlines.
	 */
	private void returnResult() {
		Intent resultReturnIntent = new Intent();
		
		Bundle resultBundle = PluginBundle.generateBundle(getApplicationContext(), -1);
		if (TaskerPlugin.hostSupportsRelevantVariables(getIntent().getExtras())) {
			final String varName = PluginBundle.EVENT_VAR;
			final String[] varNames = { varName + "\n" + getString(R.string.tasker_plugin_varname) + "\n" + getString(R.string.tasker_plugin_vardescription) };
			
			TaskerPlugin.addRelevantVariableList(resultReturnIntent, varNames);
		}
		
		resultReturnIntent.putExtra(PluginBundle.BUNDLE_RESULT_KEY, resultBundle);
		resultReturnIntent.putExtra(PluginBundle.EXTRA_STRING_BLURB, getString(R.string.tasker_plugin_event));
		// The result is set before finish, so the host receives it when the screen closes.
		setResult(RESULT_OK, resultReturnIntent);
		finish();
	}

}
