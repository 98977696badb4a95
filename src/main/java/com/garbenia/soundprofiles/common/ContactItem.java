/*
 * Holds one contact's display data: photo id and bitmap, name, lookup key and account.
 */
package com.garbenia.soundprofiles.common;

import android.graphics.Bitmap;

/**
 * Data container for known contacts
 * 
 */
public class ContactItem {
    public String fotoId;
    public Bitmap fotoBitmap;
    public String name;
    public String lookupKey;
    public String account;

}
