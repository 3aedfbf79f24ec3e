/*
 * Tests for MainActivity and InsertEditActivity. They cover the note list with names and photos
 * refreshed from the contacts, permission handling and service start, and adding, editing,
 * discarding and deleting notes. Each test seeds contacts and notes and starts MainActivity
 * through the AppTest helpers. It reaches the editor by a click, then builds InsertEditActivity
 * from the intent MainActivity started, because Robolectric only records that start. A contact
 * pick is answered with the data-row URI addContact returned.
 */
package dell.remembernote;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 4: the main screen and the note editor. */
public class MainScreenTest extends AppTest {

    @Test
    public void startListsTheNotesRefreshedFromTheContactsAndStartsTheService() throws Exception {
        addContact(1, "Anna Rossi", "+39 333 1234567");
        // The note is saved under the short name "Anna"; expecting "Anna Rossi" in the list shows
        // names are refreshed from the contacts when the screen starts.
        addNote(1, "Anna", "Bring the book");
        addContact(2, "Marco Bianchi", "02 555 0101");
        addNote(2, "Marco Bianchi", "Call back");
        // A 40 by 40 PNG is written to the cache and set as the thumbnail of raw contact 11, the
        // rows addContact made for Anna.
        File picture = new File(app.getCacheDir(), "anna.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues photo = new ContentValues();
        photo.put(ContactsContract.Data.PHOTO_THUMBNAIL_URI, Uri.fromFile(picture).toString());
        app.getContentResolver().update(ContactsContract.Data.CONTENT_URI, photo, "raw_contact_id = 11", null);
        MainActivity main = startMain().get();

        assertEquals(Arrays.asList("Anna Rossi", "Marco Bianchi"), listedNames(main));
        GridView grid = main.findViewById(R.id.listViewNote);
        ImageView anna = grid.getAdapter().getView(0, null, grid).findViewById(R.id.imagecontactview);
        // The 40-pixel photo is expected back 150 pixels wide in the grid, while Marco, who has no
        // photo, gets the targetbutton3 drawable.
        assertEquals(150, ((BitmapDrawable) anna.getDrawable()).getBitmap().getWidth());
        ImageView marco = grid.getAdapter().getView(1, null, grid).findViewById(R.id.imagecontactview);
        assertEquals(R.drawable.targetbutton3, shadowOf(marco.getDrawable()).getCreatedFromResId());
        assertNotNull(main.getSupportActionBar());
        ShadowActivity shadow = shadowOf(main);
        Intent overlay;
        // Started activities are skipped until the overlay-permission settings screen appears
        // among them.
        do overlay = shadow.getNextStartedActivity();
        while (!Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(overlay.getAction()));
        // Both permissions are expected in one request, contacts first and then phone state.
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE},
                shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(ReceiverCall.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refusedPermissionGivesItsToastAndServiceSwitchedOffIsNotStarted() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settingServiceName", false).commit();
        MainActivity main = startMain().get();
        // One denied result among the two is enough for the failure toast; with the service switch
        // off, no service start is recorded either.
        main.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_CONTACTS_PHONE,
                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertEquals("request permission failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void newNoteFromAPickedContactIsSavedAndListed() {
        Uri anna = addContact(1, "Anna Rossi", "+39 333 1234567");
        ActivityController<MainActivity> main = startMain();
        InsertEditActivity editor = openEditor(main.get(), R.id.buttonAddNote);
        // A new note hides the edit button until a contact with a note is picked.
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.buttonEditContact).getVisibility());

        pick(editor, anna);
        // The picked contact's name becomes the pick button's text.
        assertEquals("Anna Rossi", ((Button) editor.findViewById(R.id.buttonAddContactSquare)).getText().toString());
        ((EditText) editor.findViewById(R.id.editTextInsertNota)).setText("Bring the book");
        editor.findViewById(R.id.buttonInsertContact).performClick();

        assertEquals("Note saved\nAnna Rossi", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        // Pausing and resuming reloads the list, which then holds the new note.
        main.pause().resume();
        assertEquals(Collections.singletonList("Anna Rossi"), listedNames(main.get()));
    }

    @Test
    public void insertWithAMissingPartGivesItsToastAndSavesNothing() {
        Uri anna = addContact(1, "Anna Rossi", "+39 333 1234567");
        MainActivity main = startMain().get();
        InsertEditActivity editor = openEditor(main, R.id.buttonAddNote);
        View insert = editor.findViewById(R.id.buttonInsertContact);
        EditText note = editor.findViewById(R.id.editTextInsertNota);

        // Each missing part gets its own toast: both missing, then only the contact, then only the
        // note, with the contact picked and the text cleared.
        insert.performClick();
        assertEquals("Choose a contact and write a note", ShadowToast.getTextOfLatestToast());
        note.setText("Bring the book");
        insert.performClick();
        assertEquals("Choose a contact", ShadowToast.getTextOfLatestToast());
        pick(editor, anna);
        note.setText("");
        insert.performClick();
        assertEquals("Write a note", ShadowToast.getTextOfLatestToast());

        assertFalse(editor.isFinishing());
        // Raw id 11 is contact 1; none of the three attempts may have stored a row or closed the
        // editor.
        assertFalse(new FindEditPersonMethod(app).controlExistNameDbFromIdContact("11"));
    }

    @Test
    public void pickingAContactWithANoteLoadsItInEditMode() {
        Uri anna = addContact(1, "Anna Rossi", "+39 333 1234567");
        addNote(1, "Anna Rossi", "Bring the book");
        InsertEditActivity editor = openEditor(startMain().get(), R.id.buttonAddNote);
        // Picking a contact that already has a note loads that note and swaps the insert button
        // for the edit button.
        pick(editor, anna);

        assertEquals("This contact already has a note", ShadowToast.getTextOfLatestToast());
        assertEquals("Bring the book", ((EditText) editor.findViewById(R.id.editTextInsertNota)).getText().toString());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.buttonEditContact).getVisibility());
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.buttonInsertContact).getVisibility());
    }

    @Test
    public void tappedNoteIsEditedAndSaved() {
        addContact(1, "Anna Rossi", "+39 333 1234567");
        addNote(1, "Anna Rossi", "Bring the book");
        ActivityController<MainActivity> main = startMain();
        InsertEditActivity editor = openListItem(main.get());
        EditText note = editor.findViewById(R.id.editTextInsertNota);
        assertEquals("Bring the book", note.getText().toString());

        note.setText("Bring two books");
        // The edit button saves the changed text for the same contact and closes the editor.
        editor.findViewById(R.id.buttonEditContact).performClick();

        assertTrue(editor.isFinishing());
        assertEquals("Bring two books", new FindEditPersonMethod(app).getParametersDbFromIdContact("11").getNota());
        main.pause().resume();
        assertEquals(Collections.singletonList("Anna Rossi"), listedNames(main.get()));
    }

    @Test
    public void backAfterAChangeAsksToDiscardAndBackWithoutOneCloses() {
        addContact(1, "Anna Rossi", "+39 333 1234567");
        addNote(1, "Anna Rossi", "Bring the book");
        MainActivity main = startMain().get();
        InsertEditActivity editor = openListItem(main);
        // Back with no change closes the editor without asking.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());

        editor = openListItem(main);
        ((EditText) editor.findViewById(R.id.editTextInsertNota)).setText("Bring two books");
        editor.onBackPressed();
        // With a change, back shows a popup; the no-discard button hides it and keeps the editor
        // open.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.buttonNoDiscard).performClick();
        assertFalse(popup.isShowing());
        assertFalse(editor.isFinishing());

        editor.onBackPressed();
        // Discarding closes the editor and leaves the stored note as it was.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.buttonDiscard).performClick();
        assertTrue(editor.isFinishing());
        assertEquals("Bring the book", new FindEditPersonMethod(app).getParametersDbFromIdContact("11").getNota());
        // the next new note starts empty, not on the discarded one
        editor = openEditor(main, R.id.buttonAddNote);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.buttonInsertContact).getVisibility());
    }

    @Test
    public void longPressAndCheckMarkDeleteTheNoteAndTheOtherButtonKeepsIt() {
        addContact(1, "Anna Rossi", "+39 333 1234567");
        addNote(1, "Anna Rossi", "Bring the book");
        MainActivity main = startMain().get();
        GridView grid = main.findViewById(R.id.listViewNote);

        // Calls the grid's long-click listener for the first cell: buttonNoDelete keeps the note
        // and buttonCeckmarkDelete removes it.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, grid.getAdapter().getItemId(0));
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.buttonNoDelete).performClick();
        assertEquals(1, listedNames(main).size());

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, grid.getAdapter().getItemId(0));
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.buttonCeckmarkDelete).performClick();
        assertEquals(Collections.emptyList(), listedNames(main));
    }

    @Test
    public void editorDeleteRemovesTheOpenNote() {
        addContact(1, "Anna Rossi", "+39 333 1234567");
        addNote(1, "Anna Rossi", "Bring the book");
        ActivityController<MainActivity> main = startMain();
        InsertEditActivity editor = openListItem(main.get());

        // The editor's delete button asks through the same confirm popup, and confirming closes
        // the editor.
        editor.findViewById(R.id.buttonDeleteContact).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.buttonCeckmarkDelete).performClick();

        assertTrue(editor.isFinishing());
        main.pause().resume();
        assertEquals(Collections.emptyList(), listedNames(main.get()));
    }

    private InsertEditActivity openEditor(MainActivity main, int button) {
        main.findViewById(button).performClick();
        return startedEditor();
    }

    private InsertEditActivity openListItem(MainActivity main) {
        GridView grid = main.findViewById(R.id.listViewNote);
        // Clicks the first cell, which is expected to open the editor on that note.
        grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
        return startedEditor();
    }

    private InsertEditActivity startedEditor() {
        Intent intent;
        // Drains the recorded starts, skipping others such as the overlay-permission screen, until
        // the editor's intent. It builds the editor from that same intent so its extras reach it.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (InsertEditActivity.class.getName().equals(intent.getComponent().getClassName()))
                return Robolectric.buildActivity(InsertEditActivity.class, intent).setup().get();
        }
        throw new AssertionError("the editor was not started");
    }

    /** Answers the contact pick as the phone's picker does. */
    private void pick(InsertEditActivity editor, Uri contact) {
        editor.findViewById(R.id.buttonAddContactSquare).performClick();
        // The click must have started an activity for result; that intent is answered with
        // RESULT_OK and the contact's data-row URI, as the picker would answer it.
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
    }
}
