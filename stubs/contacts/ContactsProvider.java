/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric's
 * host does not have: the contacts' phone numbers with their display names, read from a text file
 * of one contact a line, "name;number" (stubs/contacts.txt, or the file of the system property
 * "contacts").
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ContactsProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    /** Every contact's number, sorted by name when the order names the display name. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Unlike the platform contacts provider, this stub ignores the uri, the selection and its
        // arguments, so every query returns all contacts in the file.
        List<String[]> contacts = new ArrayList<String[]>();
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("contacts", "stubs/contacts.txt")),
                    StandardCharsets.UTF_8)) {
                String[] contact = line.split(";", 2);
                if (contact.length == 2 && !contact[1].trim().isEmpty()) contacts.add(contact);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (order != null && order.startsWith(Phone.DISPLAY_NAME)) {
            contacts.sort(Comparator.comparing((String[] c) -> c[0].toLowerCase()));
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String[] contact : contacts) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = Phone.DISPLAY_NAME.equals(projection[i]) ? contact[0].trim()
                        : Phone.NUMBER.equals(projection[i]) ? contact[1].trim() : null;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return Phone.CONTENT_ITEM_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the contacts are read from the file");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("the contacts are read from the file");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("the contacts are read from the file");
    }
}
