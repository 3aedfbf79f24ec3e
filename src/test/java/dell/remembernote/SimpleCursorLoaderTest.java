/*
 * Runs SimpleCursorLoader against the app database and the registered contacts provider.
 * setAllSimpleCursor sets up the next load (database, query type, projection, selection,
 * arguments, URI), and the test calls loadInBackground directly. The first test checks the rows
 * each query type returns, and that these rows can still be read once the database is closed. The
 * second checks that onCanceled closes the cursor handed to it and reset closes the most recent
 * one.
 */
package dell.remembernote;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SimpleCursorLoaderTest extends AppTest {

    @Test
    public void eachQueryTypeRunsItsQueryAndItsCursorOutlivesTheDatabase() {
        addContact(1, "Anna Rossi", "+39 333 1234567");
        addNote(1, "Anna Rossi", "Bring the book");
        addNote(2, "Marco Bianchi", "Call back");
        DataBaseRn db = new DataBaseRn(app).open();
        SimpleCursorLoader loader = new SimpleCursorLoader(app);
        // GetAllDb needs only the database; the assertions expect both notes, with Marco Bianchi
        // last.
        loader.setAllSimpleCursor(db, SimpleCursorLoader.TipoQuery.GetAllDb, null, null, null, null);
        Cursor all = loader.loadInBackground();
        // The argument "12" is expected to match only the "Call back" note, giving one row whose
        // single column is nota.
        loader.setAllSimpleCursor(db, SimpleCursorLoader.TipoQuery.GetDbParametersFromNumber, null,
                "SELECT nota FROM tabella1 WHERE phonecontactid=?", new String[]{"12"}, Phone.CONTENT_URI);
        Cursor one = loader.loadInBackground();
        // The database is closed before any row is read, so the assertions below show the cursors
        // do not need it open.
        db.close();

        assertFalse(all.isClosed());
        assertEquals(2, all.getCount());
        assertTrue(all.moveToLast());
        assertEquals("Marco Bianchi", all.getString(all.getColumnIndex("name")));
        assertTrue(one.moveToFirst());
        assertEquals("Call back", one.getString(0));
        assertEquals(1, one.getCount());

        // With no database, the query goes through the Phone URI, and raw contact id "11" is
        // expected to find Anna Rossi.
        loader.setAllSimpleCursor(null, SimpleCursorLoader.TipoQuery.GetParametersRubric,
                new String[]{Phone.DISPLAY_NAME}, Phone.RAW_CONTACT_ID + " = ?", new String[]{"11"}, Phone.CONTENT_URI);
        Cursor contact = loader.loadInBackground();
        assertTrue(contact.moveToFirst());
        assertEquals("Anna Rossi", contact.getString(0));
    }

    @Test
    public void cancelClosesItsCursorAndResetClosesTheLastLoaded() {
        SimpleCursorLoader loader = new SimpleCursorLoader(app);
        loader.setAllSimpleCursor(null, SimpleCursorLoader.TipoQuery.GetParametersRubric, null, null, null, Phone.CONTENT_URI);
        Cursor first = loader.loadInBackground();
        // A second load with the same settings gives a separate cursor, so cancelling the first
        // must leave this one open.
        Cursor last = loader.loadInBackground();

        loader.onCanceled(first);
        assertTrue(first.isClosed());
        assertFalse(last.isClosed());
        // reset closes only the cursor loaded last, since onCanceled has already closed the first
        // one.
        loader.reset();
        assertTrue(last.isClosed());
    }
}
