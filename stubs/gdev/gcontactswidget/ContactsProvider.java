package gdev.gcontactswidget;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.Contacts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric lacks:
 * contacts in memory, their photos as files in its cache folder.
 */
public class ContactsProvider extends ContentProvider {

    private final Map<String, ContentValues> contacts = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    // Takes a name, a thumbnail and a display photo (both optional) and returns the contact's lookup URI
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String id = String.valueOf(contacts.size() + 1);
        ContentValues row = new ContentValues();
        row.put(Contacts._ID, id);
        row.put(Contacts.LOOKUP_KEY, "lookup" + id);
        row.put(Contacts.DISPLAY_NAME, values.getAsString(Contacts.DISPLAY_NAME));
        putPhoto(row, values.getAsByteArray(Contacts.Photo.PHOTO), Contacts.Photo.CONTENT_DIRECTORY);
        putPhoto(row, values.getAsByteArray(Contacts.Photo.DISPLAY_PHOTO), Contacts.Photo.DISPLAY_PHOTO);
        contacts.put(id, row);
        return Contacts.getLookupUri(Long.parseLong(id), row.getAsString(Contacts.LOOKUP_KEY));
    }

    private void putPhoto(ContentValues row, byte[] photo, String name) {
        if (photo != null) {
            try {
                Files.write(file(row.getAsString(Contacts._ID), name).toPath(), photo);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            row.put(Contacts.PHOTO_ID, row.getAsString(Contacts._ID));
        }
    }

    private File file(String id, String name) {
        return new File(getContext().getCacheDir(), id + "_" + name);
    }

    // Contacts.CONTENT_URI comes with "_id = ?", a lookup URI (contacts/lookup/key/id) with its id
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only selectionArgs[0] is used, as the contact id, and the selection text is ignored,
        // unlike the real contacts provider, which applies the selection.
        ContentValues row = contacts.get(uri.equals(Contacts.CONTENT_URI) ? selectionArgs[0] : uri.getPathSegments().get(3));
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                : new String[] {Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME, Contacts.PHOTO_ID});
        if (row != null) {
            MatrixCursor.RowBuilder builder = cursor.newRow();
            row.keySet().forEach(column -> builder.add(column, row.get(column)));
        }
        return cursor;
    }

    // contacts/lookup/key/id/display_photo or .../photo; one the contact lacks is not found
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        return ParcelFileDescriptor.open(file(path.get(3), path.get(4)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI, unlike the real provider, which reports a contact MIME type such as
        // Contacts.CONTENT_ITEM_TYPE.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Removes nothing and reports 0 rows, unlike the real provider, which deletes the matching
        // contacts.
        return 0;
    }
}
