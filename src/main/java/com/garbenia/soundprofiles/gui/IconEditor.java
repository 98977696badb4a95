/*
 * Lets the user choose an icon as a type and a colour, held in one string of the form type_color,
 * and returns that string. The incoming "iconStr" extra sets the preview and the start position of
 * both spinners. Each later spinner change rebuilds iconStr from the two value arrays and updates
 * the preview. Save returns RESULT_OK with the current iconStr, and cancel finishes without
 * setting a result.
 */
package com.garbenia.soundprofiles.gui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.Helper;

public class IconEditor extends Activity {
	private Spinner iconSp = null;
	private Spinner colorSp = null;
	private ImageView iv;
	private String iconStr;
	/**
	 * The first selection callback for each spinner is skipped, so the incoming iconStr is kept
	 * until the user changes something. Without this, a type or colour missing from the value
	 * arrays would be replaced at once by the entry at position 0.
	 */
	boolean colorInit = false, iconInit = false;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.icon_editor);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			iconStr = extras.getString("iconStr");
		}

		iv = (ImageView) findViewById(R.id.iconEdtIv);
		iv.setImageResource(Helper.getWidgetIcon(iconStr));

		iconSp = (Spinner) findViewById(R.id.iconEdtIconSp);
		colorSp = (Spinner) findViewById(R.id.iconEdtColorSp);
		// The positions are set before the listeners are attached.
		iconSp.setSelection(getSelectedIconPos(), true);
		colorSp.setSelection(getSelectedColorPos(), true);

		iconSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				if (iconInit) {
					setIcon();
				}
				iconInit = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		colorSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				if (colorInit) {
					setIcon();
				}
				colorInit = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// save button
		ImageButton saveBtn = (ImageButton) findViewById(R.id.iconEdtSaveBtn);
		saveBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// If no spinner was changed, the original extra is returned unchanged, even when
				// it was null.
				Intent intent = new Intent((String) null, (Uri) null);
				intent.putExtra("iconStr", iconStr);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		// cancel button
		ImageButton cancelBtn = (ImageButton) findViewById(R.id.iconEdtCancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	/**
	 * Reads the value arrays at the spinners' current positions, so each value array must line up
	 * with the entries its spinner shows. For example, icon value "a" and colour value "b" give
	 * "a_b".
	 */
	private void setIcon()
	{
		String color = getResources().getStringArray(R.array.colorSpinner_werte)[colorSp.getSelectedItemPosition()];
		iconStr = getResources().getStringArray(R.array.iconSpinner_werte)[iconSp.getSelectedItemPosition()];
		iconStr += "_" + color;
		iv.setImageResource(Helper.getWidgetIcon(iconStr));
	}

	/**
	 * Splits iconStr on "_" and uses the first part only when there are exactly two parts.
	 * Otherwise, or when the type isn't in the value array, it returns position 0. For example,
	 * "a_b" looks up "a", while "a_b_c" falls back to 0.
	 */
	private int getSelectedIconPos()
	{
		String iconType = "";
		int result = 0;

		if (iconStr != null) {
			String split[] = iconStr.split("_");
			if (split.length == 2) {
				iconType = split[0];
			}
		}

		for (int i = 0; i < getResources().getStringArray(R.array.iconSpinner_werte).length; i++) {
			if (getResources().getStringArray(R.array.iconSpinner_werte)[i].equals(iconType)) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Works like getSelectedIconPos but uses the second part. For example, "a_b" looks up "b", and
	 * a null or one-part string gives position 0.
	 */
	private int getSelectedColorPos()
	{
		String color = "";
		int result = 0;

		if (iconStr != null) {
			String split[] = iconStr.split("_");
			if (split.length == 2) {
				color = split[1];
			}
		}

		for (int i = 0; i < getResources().getStringArray(R.array.colorSpinner_werte).length; i++) {
			if (getResources().getStringArray(R.array.colorSpinner_werte)[i].equals(color)) {
				result = i;
				break;
			}
		}
		return result;
	}
}
