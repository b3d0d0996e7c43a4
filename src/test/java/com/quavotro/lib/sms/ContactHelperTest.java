/*
 * Exercises ContactHelper's insert, query, update, photo and delete calls against a
 * ContactsProvider registered under the Contacts authority in Robolectric. Each test starts from
 * two contacts, Anna and Joanne, inserted in setUp. Results are checked as "name number" lines in
 * the order the cursor returns them. Helpers turn a cursor into those lines and look up a contact
 * id by exact name, so tests assert on content rather than raw rows.
 */
package com.quavotro.lib.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;

import com.quavotro.lib.utils.android.UtilImage;
import com.quavotro.stubs.ContactsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactHelperTest {

    private Application context;
    private ContentResolver resolver;
    private ContactsProvider provider;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // Registering under the real authority routes every ContactHelper resolver call to this
        // provider, so it must happen before the inserts below.
        provider = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        assertTrue(ContactHelper.insertContact(context, "Anna", "2025550143"));
        assertTrue(ContactHelper.insertContact(context, "Joanne", "2025550178"));
    }

    @After
    public void tearDown() {
        // Shuts down the provider that setUp created; each test registers its own in setUp.
        provider.shutdown();
    }

    /** Each row's display name and number, from the first row on; closes the cursor. */
    private static List<String> rows(Cursor cursor) {
        List<String> rows = new ArrayList<>();
        // Rewinds to before the first row because a cursor may arrive already positioned, as the
        // one from getContactCursorByNumberOrName does, so row 0 is never skipped.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(cursor.getColumnIndexOrThrow(Phone.DISPLAY_NAME)) + " "
                    + cursor.getString(cursor.getColumnIndexOrThrow(Phone.NUMBER)));
        }
        cursor.close();
        return rows;
    }

    private List<String> all() {
        // A null name with false lists every contact.
        return rows(ContactHelper.getContactCursor(resolver, null, false));
    }

    private long idOf(String name) {
        // true asks for an exact name match, and the assert fails the test when no contact has
        // that name.
        try (Cursor cursor = ContactHelper.getContactCursor(resolver, name, true)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getLong(cursor.getColumnIndexOrThrow(Phone.CONTACT_ID));
        }
    }

    @Test
    public void insertedContactsAreFoundByIdAndByName() {
        try (Cursor cursor = ContactHelper.getContactCursor(resolver, idOf("Anna"))) {
            assertTrue(cursor.moveToFirst());
            assertEquals("2025550143", cursor.getString(cursor.getColumnIndexOrThrow(Phone.NUMBER)));
            // The normalized form is stored beside the number as typed: "2025550143" reads back as
            // "+12025550143", with country code 1 added.
            assertEquals("+12025550143", cursor.getString(cursor.getColumnIndexOrThrow(Phone.NORMALIZED_NUMBER)));
        }
        // false means a prefix match: "Ann" finds Anna, while Joanne, which holds "ann" only in
        // the middle, is left out.
        assertEquals(Collections.singletonList("Anna 2025550143"), rows(ContactHelper.getContactCursor(resolver, "Ann", false)));
        // true means the whole name, and no contact is named exactly "Ann", so the cursor is
        // empty.
        assertEquals(Collections.emptyList(), rows(ContactHelper.getContactCursor(resolver, "Ann", true)));
        assertEquals(Arrays.asList("Anna 2025550143", "Joanne 2025550178"), all());
    }

    @Test
    public void numberOrNameMatchesPartOfANumberAndANameInAnyCase() {
        // "555017" is part of Joanne's 2025550178 only, so numbers match on a fragment. The name
        // is read without a move, so the cursor comes back already on its first row.
        Cursor byNumber = ContactHelper.getContactCursorByNumberOrName(resolver, "555017");
        assertEquals("Joanne", byNumber.getString(byNumber.getColumnIndexOrThrow(Phone.DISPLAY_NAME)));
        assertEquals(Collections.singletonList("Joanne 2025550178"), rows(byNumber));
        // Lower-case "anna" still finds Anna, so name matching ignores case.
        assertEquals(Collections.singletonList("Anna 2025550143"), rows(ContactHelper.getContactCursorByNumberOrName(resolver, "anna")));
    }

    @Test
    public void findByPhoneNumberMatchesTheNormalizedNumber() {
        // The formatted "(202) 555-0143" still finds Anna, so the lookup compares normalized
        // numbers rather than the typed text.
        Cursor cursor = ContactHelper.findByPhoneNumber(context, "(202) 555-0143", false);
        assertEquals(Collections.singletonList("Anna 2025550143"), rows(cursor));
    }

    @Test
    public void updateContactChangesNameAndNumber() {
        long id = idOf("Anna");
        // The later query by the same id must show the new normalized number, so the update
        // rewrites the phone data as well as the name.
        assertTrue(ContactHelper.updateContact(context, id, "Annabel", "2025550199"));

        try (Cursor cursor = ContactHelper.getContactCursor(resolver, id)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("+12025550199", cursor.getString(cursor.getColumnIndexOrThrow(Phone.NORMALIZED_NUMBER)));
        }
        // Joanne is unchanged; only the contact with that id changes.
        assertEquals(Arrays.asList("Annabel 2025550199", "Joanne 2025550178"), all());
    }

    @Test
    public void updatedPhotoIsReadBackByIdAndByNumber() {
        long id = idOf("Anna");
        // the photo row that a contacts app leaves for a contact with a photo
        ContentValues photoRow = new ContentValues();
        photoRow.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        photoRow.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        resolver.insert(ContactsContract.Data.CONTENT_URI, photoRow);
        // A small solid-colour bitmap gives short encoded bytes that can be compared byte for
        // byte.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);

        assertTrue(ContactHelper.updateContactPhoto(resolver, id, bitmap));

        // Encoding the same bitmap as JPEG at quality 75 gives the bytes that updateContactPhoto
        // is expected to have stored.
        byte[] jpeg = UtilImage.compress(bitmap, Bitmap.CompressFormat.JPEG, 75);
        // 0xFF 0xD8 is the JPEG start-of-image marker, confirming the format of the reference
        // bytes.
        assertEquals("JPEG", (byte) 0xFF, jpeg[0]);
        assertEquals("JPEG", (byte) 0xD8, jpeg[1]);
        assertArrayEquals(jpeg, ContactHelper.getContactPhoto(context, id));
        // Looking the photo up by Anna's number must reach the same data as the lookup by id.
        assertArrayEquals(jpeg, ContactHelper.getContactPhoto(context, "2025550143"));

        bitmap.eraseColor(Color.BLUE);
        // updateContactPhoto1 stores PNG instead, so after it the read-back must equal the PNG
        // encoding of the now blue bitmap.
        assertTrue(ContactHelper.updateContactPhoto1(resolver, id, bitmap));
        assertArrayEquals(UtilImage.compress(bitmap, Bitmap.CompressFormat.PNG, 75), ContactHelper.getContactPhoto(context, id));
        // Joanne has no photo row, so the lookup returns null rather than empty bytes.
        assertNull(ContactHelper.getContactPhoto(context, idOf("Joanne")));
    }

    @Test
    public void deletesRemoveWhatTheyNameAndNothingElse() {
        // A third contact shows that each delete removes only its target.
        assertTrue(ContactHelper.insertContact(context, "Bob", "2025550111"));

        // Deleting by Joanne's number leaves Anna and Bob.
        assertTrue(ContactHelper.deleteContactByNumber(resolver, "2025550178"));
        assertEquals(Arrays.asList("Anna 2025550143", "Bob 2025550111"), all());

        assertTrue(ContactHelper.deleteContactById(resolver, idOf("Anna")));
        assertEquals(Collections.singletonList("Bob 2025550111"), all());

        // Clearing everything leaves no rows to list.
        assertTrue(ContactHelper.deleteAllContacts(resolver));
        assertEquals(Collections.emptyList(), all());
    }

    @Test
    public void aNumberNobodyHasFindsNothingAndDeletesNothing() {
        // An unknown number gives an empty cursor, not null.
        assertEquals(0, ContactHelper.findByPhoneNumber(context, "2025550000", false).getCount());
        // The result isn't asserted; what matters is that both contacts survive.
        ContactHelper.deleteContactByNumber(resolver, "2025550000");
        assertEquals(Arrays.asList("Anna 2025550143", "Joanne 2025550178"), all());
    }
}
