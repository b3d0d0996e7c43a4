/*
 * Serves ContactHelper's contact queries from an in-memory SQLite database. The phones view joins
 * each phone row to its raw contact's structured-name row, which supplies display_name.
 */
package com.quavotro.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the device's Contacts provider (ContactsContract.AUTHORITY), which is part of the
 * Android host and missing under Robolectric. Register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY). Backed by
 * SQLite, it serves only what ContactHelper uses: RawContacts insert and delete, Data insert and
 * update, Phone.CONTENT_URI and Phone.CONTENT_FILTER_URI queries, and a contact's photo directory.
 * Each raw contact is its own contact (contact_id is the raw contact's id); batches go through
 * ContentProvider's own applyBatch. Its in-memory database closes on shutdown().
 */
public class ContactsProvider extends ContentProvider {

    private static final String PHONES_VIEW = "CREATE VIEW phones AS SELECT p._id AS _id, "
            + "p.contact_id AS contact_id, n.data1 AS display_name, p.data1 AS data1, "
            + "p.data4 AS data4, 1 AS has_phone_number FROM data p LEFT JOIN data n "
            + "ON n.raw_contact_id = p.raw_contact_id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "' "
            + "WHERE p.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "contact_id INTEGER, account_type TEXT, account_name TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "raw_contact_id INTEGER NOT NULL, contact_id INTEGER, mimetype TEXT NOT NULL, "
                        + "data1 TEXT, data2 TEXT, data4 TEXT, data15 BLOB, is_super_primary INTEGER)");
                db.execSQL(PHONES_VIEW);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    private static boolean is(Uri uri, Uri base) {
        return uri.toString().equals(base.toString());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (is(uri, ContactsContract.RawContacts.CONTENT_URI)) {
            long id = db.insertOrThrow("raw_contacts", null, values);
            ContentValues contact = new ContentValues();
            contact.put("contact_id", id);
            db.update("raw_contacts", contact, "_id=?", new String[]{String.valueOf(id)});
            return Uri.withAppendedPath(uri, String.valueOf(id));
        }
        if (is(uri, ContactsContract.Data.CONTENT_URI)) {
            ContentValues row = new ContentValues(values);
            try (Cursor raw = db.query("raw_contacts", new String[]{"contact_id"}, "_id=?",
                    new String[]{values.getAsString(ContactsContract.Data.RAW_CONTACT_ID)}, null, null, null)) {
                if (!raw.moveToFirst()) {
                    throw new IllegalArgumentException("No raw contact for " + values);
                }
                row.put("contact_id", raw.getLong(0));
            }
            return Uri.withAppendedPath(uri, String.valueOf(db.insertOrThrow("data", null, row)));
        }
        throw new UnsupportedOperationException("insert " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (is(uri, ContactsContract.Data.CONTENT_URI)) {
            return db.update("data", values, selection, selectionArgs);
        }
        throw new UnsupportedOperationException("update " + uri);
    }

    /**
     * Deleting raw contacts deletes their data rows too.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (is(uri, ContactsContract.RawContacts.CONTENT_URI)) {
            // Rows are removed here at once, whereas Android's Contacts provider, unless the
            // caller is a sync adapter, only marks raw contacts as deleted.
            db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + selection + ")", selectionArgs);
            return db.delete("raw_contacts", selection, selectionArgs);
        }
        throw new UnsupportedOperationException("delete " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (is(uri, Phone.CONTENT_URI)) {
            return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
        }
        if (uri.toString().startsWith(Phone.CONTENT_FILTER_URI + "/")) {
            return queryFilter(uri.getLastPathSegment(), projection, selection, selectionArgs, sortOrder);
        }
        List<String> path = uri.getPathSegments();
        if (path.size() == 3 && path.get(0).equals(ContactsContract.Contacts.CONTENT_URI.getLastPathSegment())
                && path.get(2).equals(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)) {
            return db.query("data", projection, "contact_id=? AND mimetype=?",
                    new String[]{path.get(1), Photo.CONTENT_ITEM_TYPE}, null, null, null);
        }
        throw new UnsupportedOperationException("query " + uri);
    }

    /**
     * The phone rows whose number is the same as the filter's, as PhoneNumberUtils.compare sees
     * it, narrowed by the selection.
     */
    private Cursor queryFilter(String number, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        List<String> marks = new ArrayList<>();
        try (Cursor phones = db.query("phones", new String[]{"_id", Phone.NUMBER}, null, null, null, null, null)) {
            while (phones.moveToNext()) {
                if (PhoneNumberUtils.compare(phones.getString(1), number)) {
                    args.add(phones.getString(0));
                    marks.add("?");
                }
            }
        }
        String where = "_id IN (" + TextUtils.join(",", marks) + ")";
        if (!TextUtils.isEmpty(selection)) {
            where += " AND (" + selection + ")";
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return db.query("phones", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI here, whereas Android's Contacts provider gives a MIME type for
        // the URIs it serves.
        return null;
    }

    @Override
    public void shutdown() {
        db.close();
    }
}
