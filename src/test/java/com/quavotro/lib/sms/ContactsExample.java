/*
 * Inserts two contacts, finds Anna by name prefix and by formatted number, renames her, deletes
 * her by id, and after each step prints the id, name, number and normalized number of every row.
 */
package com.quavotro.lib.sms;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.quavotro.stubs.ContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example of ContactHelper, not a test: it runs under Robolectric with the Contacts
 * provider's stand-in registered, and prints what each call returns.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsExample {

    @Test
    public void run() {
        Application context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        // The provider must be registered before any ContactHelper call, and run shuts it down at
        // the end.
        ContactsProvider provider = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);

        System.out.println("insertContact Anna: " + ContactHelper.insertContact(context, "Anna", "2025550143"));
        System.out.println("insertContact Joanne: " + ContactHelper.insertContact(context, "Joanne", "2025550178"));
        System.out.println("getContactCursor \"Ann\" (prefix):" + rows(ContactHelper.getContactCursor(resolver, "Ann", false)));
        Cursor found = ContactHelper.findByPhoneNumber(context, "(202) 555-0143", false);
        // The id is read without moving the cursor, so findByPhoneNumber returns it already on its
        // first row.
        long id = found.getLong(found.getColumnIndexOrThrow(Phone.CONTACT_ID));
        System.out.println("findByPhoneNumber (202) 555-0143:" + rows(found));
        System.out.println("updateContact " + id + " to Annabel 2025550199: " + ContactHelper.updateContact(context, id, "Annabel", "2025550199"));
        // A null name with false lists every contact, showing Annabel's new name and number beside
        // Joanne.
        System.out.println("all:" + rows(ContactHelper.getContactCursor(resolver, null, false)));
        System.out.println("deleteContactById " + id + ": " + ContactHelper.deleteContactById(resolver, id));
        System.out.println("all:" + rows(ContactHelper.getContactCursor(resolver, null, false)));
        provider.shutdown();
    }

    private static String rows(Cursor cursor) {
        StringBuilder rows = new StringBuilder();
        // Rewinds first because a cursor such as the one from findByPhoneNumber has already been
        // read at its first row.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            rows.append(" [id ").append(cursor.getLong(cursor.getColumnIndexOrThrow(Phone.CONTACT_ID)))
                    .append(", ").append(cursor.getString(cursor.getColumnIndexOrThrow(Phone.DISPLAY_NAME)))
                    .append(", ").append(cursor.getString(cursor.getColumnIndexOrThrow(Phone.NUMBER)))
                    .append(", ").append(cursor.getString(cursor.getColumnIndexOrThrow(Phone.NORMALIZED_NUMBER))).append("]");
        }
        cursor.close();
        // An empty cursor prints " none" so no line ends with a bare colon.
        return rows.length() == 0 ? " none" : rows.toString();
    }
}
