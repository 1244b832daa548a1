/*
 * Serves one in-memory table for every URI, ignoring the URI in each call, unlike the real
 * contacts provider, which routes each URI to its own data.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts): its phone numbers
 * with their contact names, in an in-memory SQLite table, queried and filled through
 * Phone.CONTENT_URI.
 */
public class PhoneContactsProvider extends ContentProvider {

    private static final String TABLE = "phone";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (" + Phone._ID + " INTEGER PRIMARY KEY, "
                + Phone.NUMBER + " TEXT, " + Phone.DISPLAY_NAME + " TEXT, "
                + Phone.DISPLAY_NAME_ALTERNATIVE + " TEXT, "
                + Phone.HAS_PHONE_NUMBER + " INTEGER NOT NULL DEFAULT 1)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(TABLE, null, values));
    }

    /**
     * Returns the item type for every URI, where the real provider gives a directory type for
     * Phone.CONTENT_URI.
     */
    @Override
    public String getType(Uri uri) {
        return Phone.CONTENT_ITEM_TYPE;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(TABLE, values, selection, selectionArgs);
    }
}
