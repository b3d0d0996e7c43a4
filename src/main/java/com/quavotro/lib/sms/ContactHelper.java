/*
 * Reads, creates, updates and deletes entries in the Android contacts provider through static
 * methods that take a ContentResolver or Context. Lookups query phone data rows by contact id,
 * display name, substring or the phone filter URI, and return cursors that the caller must close.
 * Writes are built as ContentProviderOperation lists and sent in one applyBatch call. Numbers that
 * are written or searched are paired with an E.164 form built from the device locale's country
 * when one can be made. The photo helpers compress a Bitmap into the photo data row or read the
 * stored photo bytes back.
 */
package com.quavotro.lib.sms;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.quavotro.lib.utils.android.UtilImage;
import com.quavotro.lib.utils.core.UtilFile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public final class ContactHelper {

    /**
     * Returns every phone data row of contactId, one row per number, or null when the query
     * throws. The cursor starts before its first row, and the caller owns it and must close it.
     */
    public static Cursor getContactCursor(ContentResolver resolver, long contactId) {
        Cursor result;
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                , ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                , ContactsContract.CommonDataKinds.Phone.NUMBER
                , ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER};

        try {
            result = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI //
                    , projection //
                    , ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?" //
                    , new String[]{String.valueOf(contactId)} //
                    , null);
        } catch (Exception e) {
            result = null;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * @param exact if true search contacts with name.equal(${name});<br>
     *              if false search contacts with name.like(${name%});
     * */
    public static Cursor getContactCursor(ContentResolver resolver, String name, boolean exact) {
        Cursor result;

        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                , ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                , ContactsContract.CommonDataKinds.Phone.NUMBER
                , ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER};
        try {

            // A null or empty name applies no filter and returns all phone rows sorted by name.
            if (name != null && !name.equals("")) {
                StringBuilder where = new StringBuilder(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                String[] whereArgs;

                // Exact mode binds the name as given. Prefix mode appends %, so "Ann" matches
                // "Anna" and "Annette" but not "Joanne".
                if (exact) {
                    where.append("=?");
                    whereArgs = new String[]{name};
                } else {
                    where.append(" like ?");
                    whereArgs = new String[]{name + "%"};
                }

                result = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI //
                        , projection //
                        , where.toString() //
                        , whereArgs //
                        , ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            } else {
                result = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI //
                        , projection //
                        , null //
                        , null //
                        , ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            }


        } catch (Exception e) {
            // Any exception from the query yields null instead of reaching the caller.
            result = null;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Searches the name, raw number and normalized number at once for the text as a substring, so
     * it serves both typed names and partial numbers. Unlike the other getters it does not catch
     * exceptions, and it returns a cursor already moved to its first row.
     */
    public static Cursor getContactCursorByNumberOrName(ContentResolver resolver, String number) {
        // Both sides of the name comparison are upper-cased, so case does not matter. With "55",
        // each of the three args becomes "%55%" and matches any name or number containing 55
        // anywhere.
        String where = "UPPER(" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + ") LIKE " +
                "UPPER(?) OR " +
                ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? OR " +
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ?";
        String[] args = new String[]{"%" + number + "%", "%" + number + "%", "%" + number + "%"};

        // The row cap rides on the sort-order string, which the provider places after ORDER BY, so
        // at most 100 rows come back.
        String order = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                + " ASC"
                + " LIMIT 100";

        Cursor contact = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI //
                , new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                        , ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                        , ContactsContract.CommonDataKinds.Phone.NUMBER
                        , ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
                        , ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER //
                } //
                , where //
                , args //
                , order //
        );

        // The cursor is already on row 0 when it is returned. A caller that loops with
        // while(moveToNext()) would skip the first match, so read the current row first.
        if (contact != null) {
            contact.moveToFirst();
        }

        return contact;
    }

    /**
     * Queries the <code>CONTENT_FILTER_URI</code> directory for phone data rows matching the
     * given number.
     *
     * @param context   The current context.
     * @param number    The phone number to lookup.
     * @param selectAll If true, no selection and no sort order are applied to the filter query.
     * @return A cursor moved to its first row, or null.
     */
    public static Cursor findByPhoneNumber(Context context, String number, boolean selectAll) {
        // For "(650) 555-1234" under a US locale the normalized form is "+16505551234", so a
        // stored number in either format can match.
        String normalizedNumber = normalizePhoneNumber(context, number);
        String where = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?";
        String[] args = {number};

        // A null or empty E.164 form leaves a single equality test on the number exactly as
        // passed.
        if (!TextUtils.isEmpty(normalizedNumber)) {
            args = new String[]{number, normalizedNumber};
            where = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? OR "
                    + ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " = ?";
        }

        // The filter URI already limits rows to numbers the provider considers matching. Unless
        // selectAll is set, the where clause narrows them further to exact equality.
        Uri personUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(number));
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(personUri, new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                        , ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                        , ContactsContract.CommonDataKinds.Phone.NUMBER
                        , ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER //
                } //
                , selectAll ? null : where //
                , selectAll ? null : args //
                , selectAll ? null : ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC" //
        );

        // As in getContactCursorByNumberOrName, the cursor is returned already on its first row,
        // if there is one.
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Takes the country from the resource configuration locale, so the result follows the locale
     * setting (en_GB gives "GB"). Returns "" when the locale has no country. PhoneNumberUtils may
     * return null for a number it cannot format, so callers test the result with
     * TextUtils.isEmpty.
     */
    private static String normalizePhoneNumber(Context context, String number) {
        String normalizedNumber = "";
        Locale locale = context.getResources().getConfiguration().locale;
        String iso = locale.getCountry();
        if (!TextUtils.isEmpty(iso)) {
            normalizedNumber = PhoneNumberUtils.formatNumberToE164(number, iso);
        }
        return normalizedNumber;
    }

    /**
     * Resolves a number to the contact id of the first row from the phone filter URI. Returns -1
     * when nothing matches or the query fails, and closes the cursor on every path.
     */
    private static long getContactID(ContentResolver resolver, String phoneNumber) {
        Uri contactUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = null;
        long result = -1;

        String[] projection = {ContactsContract.PhoneLookup.CONTACT_ID};

        try {
            cursor = resolver.query(contactUri, projection, null, null, null);

            if (cursor.moveToFirst()) {
                int contactIdIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.CONTACT_ID);

                result = cursor.getLong(contactIdIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Creates one account-less raw contact with a structured name and one mobile phone row in a
     * single batch. Returns true only when applyBatch completes, and false on any exception
     * without logging it.
     */
    public static boolean insertContact(Context context, String name, String phone) {
        String DEFAULT_ACCOUNT_TYPE = null;
        String DEFAULT_ACCOUNT = null;

        // Creates a contact entry without an account.
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        //  CREATE A CONTENT PROVIDEROPERATION.BUILDER OBJECT THAT FOR THE NEW RAW CONTACT
        ContentProviderOperation.Builder builder = ContentProviderOperation //
                .newInsert(ContactsContract.RawContacts.CONTENT_URI) //
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, DEFAULT_ACCOUNT_TYPE) //
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, DEFAULT_ACCOUNT);

        //  BUILD THE OPERATION AND ADD IT TO THE LIST
        ContentProviderOperation insertOp = builder.build();
        // This insert must stay at index 0, because both data-row operations below back-reference
        // index 0 to get the new raw contact id.
        operationList.add(insertOp);

        //  CREATE A CONTENT PROVIDERPERATION.BUILDER
        //  FOR THE NEW RAW CONTACT’S DATA ROWS
        //   The second argument of withValueBackReference is the index in the
        //   operation list, not an actual record ID
        builder = ContentProviderOperation //
                .newInsert(ContactsContract.Data.CONTENT_URI) //
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0) //
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) //
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);

        //  BUILD THE REST OF THE OPERATION AND ADD IT TO THE LIST
        insertOp = builder.build();
        operationList.add(insertOp);

        //  CREATE A NEW OPERATION FOR THE PHONE NUMBER
        builder = ContentProviderOperation //
                .newInsert(ContactsContract.Data.CONTENT_URI) //
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0) //
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) //
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone) //
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);

        // NORMALIZED_NUMBER is added only when a locale-based E.164 form exists; otherwise the row
        // is written without it.
        setNormalizedNumber(context, builder, phone);

        //  BUILD A NEW CONTACTPERATION AND ADD IT TO THE LIST
        insertOp = builder.build();
        operationList.add(insertOp);

        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets NORMALIZED_NUMBER on the builder when normalization gives a non-empty value, and
     * otherwise leaves the builder untouched. Inserts and updates both call it, so both store the
     * same normalized form.
     */
    private static void setNormalizedNumber(Context context,
                                            ContentProviderOperation.Builder builder,
                                            String phone) {
        String normalizedNumber = normalizePhoneNumber(context, phone);

        if (!TextUtils.isEmpty(normalizedNumber)) {
            builder.withValue(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER, normalizedNumber);
        }
    }

    /**
     * Deletes the contact that owns the first filter match for fromNumber. When no contact
     * matches, the id is -1 and the delete runs with -1 as its selection argument.
     */
    public static boolean deleteContactByNumber(ContentResolver resolver, String fromNumber) {
            long cId = getContactID(resolver, fromNumber);

            return deleteContactById(resolver, cId);
    }

    /**
     * Deletes every raw contact whose contact id equals contactId. True means the batch ran
     * without RemoteException or OperationApplicationException; it does not report how many rows
     * were removed. Other exceptions, such as SecurityException, propagate.
     */
    public static boolean deleteContactById(ContentResolver resolver, long contactId) {
        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?";
        String[] args = new String[]{String.valueOf(contactId)};

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                .withSelection(selection, args) //
                .build());

        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The selection is a lone placeholder bound to "1", which SQLite evaluates as true for each
     * row, so every raw contact matches. The return value has the same meaning as in
     * deleteContactById.
     */
    public static boolean deleteAllContacts(ContentResolver resolver) {
        String selection = "?";
        String[] args = new String[]{"1"};

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                .withSelection(selection, args) //
                .build());

        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Rewrites the display name on the contact's structured-name rows and the number on its phone
     * rows in one batch. Each update matches on contact id plus mimetype, so a contact with
     * several phone rows gets the same number on all of them, and the phone type is left as it
     * was. Any exception is logged and returns false.
     */
    public static boolean updateContact(Context context, long contactId, String name, String phone) {
        String nameWhere = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=? AND " //
                + ContactsContract.Data.MIMETYPE + "=?";
        String[] nameWhereArgs = new String[]{String.valueOf(contactId)
                , ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};

        String phoneWhere = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=? AND " //
                + ContactsContract.Data.MIMETYPE + "=?";
        String[] phoneWhereArgs = new String[]{String.valueOf(contactId)
                , ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        ContentProviderOperation.Builder nameOp = ContentProviderOperation //
                .newUpdate(ContactsContract.Data.CONTENT_URI);

        nameOp.withSelection(nameWhere, nameWhereArgs);
        nameOp.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);

        ops.add(nameOp.build());

        ContentProviderOperation.Builder phoneOp = ContentProviderOperation //
                .newUpdate(ContactsContract.Data.CONTENT_URI);

        phoneOp.withSelection(phoneWhere, phoneWhereArgs);
        phoneOp.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        // Refreshing the normalized number with the number keeps NORMALIZED_NUMBER searches in
        // step. If normalization fails, the old normalized value stays.
        setNormalizedNumber(context, phoneOp, phone);

        ops.add(phoneOp.build());

        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Replaces the photo blob of the contact's existing photo data rows with a JPEG of bmp at
     * quality 75. Because this is an update, only existing rows change, so a contact without a
     * photo row gets none. Any Throwable, compression failures included, is logged and turned into
     * false.
     */
    public static boolean updateContactPhoto(ContentResolver resolver, long contactId, Bitmap bmp) {

        try {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            ContentProviderOperation.Builder builderWrite;

            String whereWrite = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=? AND " //
                    + ContactsContract.Data.MIMETYPE + "=?";

            String[] whereParamsWrite = new String[]{String.valueOf(contactId) //
                    , ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE};

            builderWrite = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);

            builderWrite.withSelection(whereWrite, whereParamsWrite);
            setContactPhoto(builderWrite, bmp);

            ops.add(builderWrite.build());

            resolver.applyBatch(ContactsContract.AUTHORITY, ops);

            return true;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Writes bitmap as PNG into the photo data row and marks that row super primary. Here
     * contactId is compared with Data.RAW_CONTACT_ID rather than CONTACT_ID. A null bitmap returns
     * false without touching the provider.
     */
    public static boolean updateContactPhoto1(ContentResolver resolver, long contactId, Bitmap bitmap) {

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        if (bitmap != null) {
            // PNG is lossless, so Bitmap.compress ignores the quality value of 75.
            bitmap.compress(Bitmap.CompressFormat.PNG, 75, bao);

            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(
                    ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                            new String[]{String.valueOf(contactId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE})
                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, bao.toByteArray());
            operations.add(builder.build());

            try {
                bao.flush();
                resolver.applyBatch(ContactsContract.AUTHORITY, operations);
                return true;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Compresses bmp to JPEG at quality 75 through UtilImage and stores the bytes in the builder's
     * PHOTO column. Returns the same builder for chaining.
     */
    private static ContentProviderOperation.Builder setContactPhoto(ContentProviderOperation.Builder builder, Bitmap bmp) {

        byte[] bytes = UtilImage.compress(bmp, Bitmap.CompressFormat.JPEG, 75);

        builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, bytes);

        return builder;
    }

    /**
     * Reads the photo blob from the contact's photo sub-directory. Returns null when the query
     * gives no cursor or the contact has no photo row.
     */
    public static byte[] getContactPhoto(final Context context, final long contactId) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoURI = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

        Cursor cursor = context.getContentResolver().query(photoURI, //
                new String[]{ContactsContract.Contacts.Photo.PHOTO} //
                , null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                // Column 0 is PHOTO because the projection holds only that column.
                return cursor.getBlob(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Finds a contact id for phoneNumber through the phone filter URI, then reads that contact's
     * photo with openContactPhotoInputStream. Returns null when the contact has no photo. It also
     * returns null when no contact matches, because Long.valueOf on the null id throws and the
     * Throwable handler swallows the exception.
     */
    public static byte[] getContactPhoto(final Context context, String phoneNumber) {
        // Look up the contact id for the number, then open the photo
        // with the openContactPhotoInputStream() API.
        String contactId = null;
        Cursor matchingContacts = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(phoneNumber)),
                new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.CONTACT_ID}, null, null, null);

        if (matchingContacts != null) {
            // Each row overwrites contactId, so the last matching row decides whose photo is read.
            while (matchingContacts.moveToNext()) {

                contactId = matchingContacts.getString(matchingContacts.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
            }
            matchingContacts.close();
        }
        byte[] photoBytes = null;
        try {
            // Open an InputStream for the photo (or null if photo's not set)
            InputStream photoInputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId)));

            if (photoInputStream != null) {
                photoBytes = UtilFile.readFromInputStream(photoInputStream);
            }

            photoInputStream.close();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return photoBytes;
    }
}
