/*
 * Lists contacts that have a phone number and returns the chosen contact's lookup key and name as
 * result extras. A contact whose key is already stored in the caller table for the profile passed
 * as the "profile" extra is refused with a toast. fillList runs on every resume: it first builds a
 * map from raw contact ids to account names, then queries contacts sorted by display name and
 * attaches an account and photo id to each ContactItem. The finished list goes to
 * ContactPickerAdapter. The two static methods at the end decode image bytes, scaled down toward a
 * requested size.
 */
package com.garbenia.soundprofiles.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.ContactItem;
import com.garbenia.soundprofiles.common.Datenbank;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("NewApi")
public class ContactPicker extends Activity {

	/**
	 * Positions in this list match the adapter's positions, so the click handler reads the chosen
	 * contact from it.
	 */
	private final ArrayList<ContactItem> list = new ArrayList<ContactItem>();
	/**
	 * Keys are raw contact _ID values as strings, and values are their account names. fillList
	 * replaces this map each time through getRawContactsAccounts.
	 */
	private HashMap<String, String> accounts = new HashMap<String, String>();
	/**
	 * Profile whose caller rows are checked for duplicates; it stays 0 when no extras are given.
	 */
	private long profile = 0;
	

	// onCreate ===================================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.setTheme(android.R.style.Theme_Holo);
		}
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.contact_picker);
		this.setTitle(this.getString(R.string.ced_contactPickerTitle));
		// The up arrow is enabled only on API 14 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			profile = extras.getLong("profile", 0);
		}

		ListView lv = (ListView) findViewById(R.id.contactPickerLv);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int listPos, long arg3) {
				String key = list.get(listPos).lookupKey;
				if (!alreadyInList(key)) {
					Intent i = new Intent((String) null, (Uri) null);
					i.putExtra("key", key);
					i.putExtra("name", list.get(listPos).name);
					setResult(Activity.RESULT_OK, i);
					finish();
				} else {
					Toast.makeText(ContactPicker.this, getString(R.string.ced_error_exists),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}


	// onResume ===================================================================================
	@Override
	public void onResume() {
		super.onResume();
		fillList();
	}


	// onOptionsItemSelected ======================================================================
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}
		return true;
	}


	// fillList ===================================================================================
	private void fillList() {

		list.clear();

		String[] projection = { ContactsContract.Contacts.DISPLAY_NAME,
				                ContactsContract.Contacts.LOOKUP_KEY, 
				                ContactsContract.Contacts.PHOTO_ID,
				                ContactsContract.CommonDataKinds.Phone.NAME_RAW_CONTACT_ID };
		// The account map must exist before the contact loop below, which looks up each contact's
		// name raw contact id in it.
		getRawContactsAccounts();

		try {
			// Only contacts with HAS_PHONE_NUMBER = 1 are returned, sorted by display name. The
			// adapter's section index assumes this ascending order.
			Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection,
                      ContactsContract.Contacts.HAS_PHONE_NUMBER+" = 1",
                      null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE UNICODE");

			while (c.moveToNext()) {
				if (c.getColumnCount() > 0) {
					ContactItem ci = new ContactItem();
					ci.name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					ci.lookupKey = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
					// The account comes from the raw contact that supplies the displayed name, so
					// each contact shows one account. The value is null when that id is not in the
					// map.
					ci.account = accounts.get(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NAME_RAW_CONTACT_ID)));
					ci.fotoId = c.getString(c.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
					list.add(ci);
				}
			}
			c.close();

		} catch (Exception e) {
			Log.w("SSP Debug", "ContactPicker exception: " + e);
		}

		ListView lv = (ListView) findViewById(R.id.contactPickerLv);
		ContactPickerAdapter adapter = new ContactPickerAdapter(this, list);
		lv.setAdapter(adapter);
		adapter.notifyDataSetChanged(); // aktualisiere listview
	}


	// getAccountName =============================================================================
	@SuppressWarnings("unused")
	private String getAccountName(String contactId) {

		String[] projection = { ContactsContract.RawContacts.ACCOUNT_NAME };
		String selection = ContactsContract.RawContacts.CONTACT_ID + "=?";
		String[] selectionArgs = { contactId };
		String sortOrder = null;
		String accountName = null;

		Cursor cursor = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
				projection, selection, selectionArgs, sortOrder);
		if (cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME);
			accountName = cursor.getString(columnIndex);
		}
		cursor.close();
		return accountName;
	}


	// getRawContactsAccounts =====================================================================
	private void getRawContactsAccounts() {

		// A new map is built each time, so raw contacts deleted since the last resume drop out.
		accounts = new HashMap<String, String>();

		String[] projection = { ContactsContract.RawContacts._ID, 
				                ContactsContract.RawContacts.ACCOUNT_NAME };
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;

		Cursor cursor = getContentResolver().query(
				ContactsContract.RawContacts.CONTENT_URI,
				projection, 
				selection, 
				selectionArgs, 
				sortOrder);
		while (cursor.moveToNext()) {
			accounts.put(
					cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts._ID)),
					cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME)));
		}
		cursor.close();
	}


	// alreadyInList ==============================================================================
	private boolean alreadyInList(String key) {
		
		boolean found = false;
		Datenbank db = new Datenbank(ContactPicker.this);
		SQLiteDatabase sdb = db.getReadableDatabase();
		// The numeric profile id is concatenated into the SQL, while the lookup key is bound as an
		// argument.
		String q = "select _id"
		        + " from caller"
		      + " where profile=" + profile 
		        + " and key=?";
		final Cursor cursor = sdb.rawQuery(q, new String[] { key });
		// The loop runs at most once; found is true when the caller table already has this key for
		// the profile.
		boolean next = cursor.moveToFirst();
		while (next) {
			found = true;
			next = false;
		}
		cursor.close();
		sdb.close();
		db.close();
		return found;
	}


	// loadContactFoto ============================================================================
	public static Bitmap loadContactFoto(byte[] fotoId, int width, int height) {
		Bitmap thumbnail = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
		    thumbnail = BitmapFactory.decodeByteArray(fotoId, 0, fotoId.length, o);
	        o.inSampleSize = calculateInSampleSize(o, width, height);
	        o.inJustDecodeBounds = false;
		    thumbnail = BitmapFactory.decodeByteArray(fotoId, 0, fotoId.length, o);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return thumbnail;
	}

	
	// calculateInSampleSize ======================================================================
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    if (height > reqHeight || width > reqWidth) {
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }
	    return inSampleSize;
	}

}
