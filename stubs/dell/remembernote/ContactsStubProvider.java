package dell.remembernote;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. It keeps one in-memory table of phone rows (one row a number: _id, contact_id,
 * raw_contact_id, display_name, data1 = the number, photo_uri, photo_thumb_uri), filled by the run
 * or test that registers it through insert(), and answers the queries the app makes from it:
 * phone_lookup/NUMBER, data, data/phones, data/ID and raw_contacts/ID.
 */
public class ContactsStubProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " raw_contact_id INTEGER, display_name TEXT, data1 TEXT, photo_uri TEXT,"
                + " photo_thumb_uri TEXT)");
        db.execSQL("CREATE VIEW raw_contacts AS SELECT DISTINCT raw_contact_id AS _id, contact_id,"
                + " display_name FROM data");
        db.execSQL("CREATE VIEW phone_lookup AS SELECT _id AS data_id, contact_id AS _id,"
                + " display_name, data1 AS number, photo_uri, photo_thumb_uri FROM data");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table = path.get(0);
        String last = path.size() > 1 ? path.get(path.size() - 1) : null;
        if (table.equals("phone_lookup")) {
            // Numbers match as the phone app matches them, whatever their format.
            List<String> ids = new ArrayList<>();
            Cursor all = db.query("data", new String[]{"_id", "data1"}, null, null, null, null, null);
            while (all.moveToNext()) {
                if (PhoneNumberUtils.compare(all.getString(1), last)) ids.add(all.getString(0));
            }
            all.close();
            String[] marks = new String[ids.size()];
            Arrays.fill(marks, "?");
            selection = DatabaseUtils.concatenateWhere(selection,
                    "data_id IN (" + String.join(",", marks) + ")");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, ids.toArray(new String[0]));
        } else if (last != null && last.matches("\\d+")) { // data/ID, raw_contacts/ID
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{last});
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insert("data", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("data", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("data", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
