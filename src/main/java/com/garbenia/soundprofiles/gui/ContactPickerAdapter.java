/*
 * Adapter for ContactPicker's list: it shows each contact's name, account and photo, and offers
 * fast-scroll sections by first letter. The constructor builds the letter index once from the list
 * it receives, so later changes to that list do not update the sections. getView reuses rows
 * through a ViewHolder stored as the view tag and starts a LoadImage task for each row it binds.
 */
package com.garbenia.soundprofiles.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.ContactItem;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

public class ContactPickerAdapter extends BaseAdapter implements SectionIndexer {

	private LayoutInflater layoutInflater;
	private ArrayList<ContactItem> mContacts;
	private Context mContext;
	/**
	 * Maps an upper-cased first letter to the lowest list position whose name starts with it.
	 */
	HashMap<String, Integer> alphaIndexer;
	/**
	 * Section letters in collator order; getPositionForSection receives indexes into this array.
	 */
	String[] sections;
	

	// ContactPickerAdapter =======================================================================
	public ContactPickerAdapter(Context c, ArrayList<ContactItem> contacts){
        mContacts = contacts;
        mContext = c;
        layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        alphaIndexer = new LinkedHashMap<String, Integer>();
        // The loop walks backwards, so the last put for each letter stores its smallest position.
        // Example: "Anna", "anton", "Bert" at 0, 1, 2 store B→2, then A→1, then A→0.
        for (int i = contacts.size() - 1; i >= 0; i--) {
            ContactItem f = contacts.get(i);
            // Every name must be non-null and at least one character long, or substring throws.
            String ch = f.name.substring(0, 1).toUpperCase(Locale.GERMANY); // liste ist aufsteigend sortiert (Groß-kleinschreibung ignoriert)
            alphaIndexer.put(ch, i);
        }
        Set<String> sectionLetters = alphaIndexer.keySet();
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
        // A LinkedHashMap keeps insertion order, which here is reversed, so the letters are sorted
        // with the default-locale collator.
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.TERTIARY);
        Collections.sort(sectionList, collator);
        sections = new String[sectionList.size()]; // String-Array
        sectionList.toArray(sections);
	}
	
	
	// getCount ===================================================================================
	@Override
	public int getCount() {
		return mContacts.size();
	}

	
	// getItem ====================================================================================
	@Override
	public Object getItem(int listPos) {
		return mContacts.get(listPos);
	}


	// getItemId ==================================================================================
	@Override
	public long getItemId(int listPos) {
		// The list position doubles as the item id.
		return listPos;
	}

	
	// getView ====================================================================================
	@Override
	public View getView(int listPos, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary calls.
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.contact_picker_item,
					parent, false);
			holder.cImage = (ImageView) convertView.findViewById(R.id.contactPickerIv);
			holder.cName = (TextView) convertView.findViewById(R.id.contactPickerNameTv);
			holder.cAccount = (TextView) convertView.findViewById(R.id.contactPickerAccountTv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A recycled row still shows the previous contact's image, so the placeholder is set
		// before LoadImage gets the new photo id.
		holder.cImage.setImageResource(R.drawable.ic_action_person);
		ContactItem ci = mContacts.get(listPos);
		LoadImage loadImage = new LoadImage(holder.cImage);
		loadImage.execute(ci.fotoId);
		holder.cName.setText(ci.name);
		holder.cAccount.setText(ci.account);
		return convertView;
	}


	/**
	 * Keeps the three child views found once per inflated row, so reused rows skip findViewById.
	 */
	static class ViewHolder {
		private ImageView cImage;
		private TextView cName;
		private TextView cAccount;
	}
	

	// getSections ================================================================================
	public Object[] getSections() {
	    return sections;
	}
	
	
	// getPositionForSection ======================================================================
	public int getPositionForSection(int section) {
	    // section must be below sections.length; the result is the first position for that letter.
	    return alphaIndexer.get(sections[section]);
	}



	// getSectionForPosition ======================================================================
	public int getSectionForPosition(int arg0) {
	    return 0;
	}

}
