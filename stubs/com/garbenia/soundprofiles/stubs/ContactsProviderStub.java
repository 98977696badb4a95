/*
 * Every table lives in one in-memory database made in onCreate, and a uri's first path segment
 * names the table that is queried or inserted into.
 */
package com.garbenia.soundprofiles.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. Tests and the start register it as the host's provider; the app does not. It
 * keeps the rows given to it through insert in an in-memory database and answers the queries the
 * app makes, with the columns the app reads: contacts (display_name, lookup, photo_id,
 * name_raw_contact_id, has_phone_number, and the number and custom_ringtone that a phone lookup
 * answers), contacts/lookup/KEY, phone_lookup/NUMBER, raw_contacts (_id, contact_id,
 * account_name), data (_id, contact_id, mimetype, data1, data15) and groups (_id, title,
 * account_name).
 */
public class ContactsProviderStub extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table contacts (_id integer primary key, display_name text, lookup text, photo_id text, "
				+ "name_raw_contact_id text, has_phone_number integer default 1, number text, custom_ringtone text)");
		db.execSQL("create table raw_contacts (_id integer primary key, contact_id integer, account_name text)");
		db.execSQL("create table data (_id integer primary key, contact_id integer, mimetype text, data1 text, data15 blob)");
		db.execSQL("create table \"groups\" (_id integer primary key, title text, account_name text)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.get(0).equals("phone_lookup"))
			return db.query("contacts", projection, "number=?", new String[] { path.get(1) }, null, null, sortOrder);
		if (path.get(0).equals("contacts") && path.size() > 2 && path.get(1).equals("lookup"))
			return db.query("contacts", projection, "lookup=?", new String[] { path.get(2) }, null, null, sortOrder);
		return db.query("\"" + path.get(0) + "\"", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("\"" + uri.getPathSegments().get(0) + "\"", null, values));
	}

	/**
	 * Update and delete change nothing and return 0, unlike Android's contacts provider, which
	 * changes the matching rows.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
