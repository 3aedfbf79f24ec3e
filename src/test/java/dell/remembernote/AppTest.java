/*
 * Base for the Robolectric tests. Before each test it registers ContactsStubProvider under the
 * contacts authority, clears the two static FloatingWindowActivity flags and saves the default
 * uncaught-exception handler, which the @After method puts back. Its helpers seed contacts and
 * notes, start MainActivity or the ReceiverCall service, send phone-state broadcasts, and read
 * back the listed note names and the posted notifications.
 */
package dell.remembernote;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the contacts stand-in registered, the app's static state as on a new
 * start, and the uncaught-exception handler that ReceiverCall replaces put back afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    Application app;
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsStubProvider.class, "com.android.contacts");
        // Saved so that a test whose service installs MyHandler, as CallServiceTest checks, does
        // not carry that handler into later tests.
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // Static flags outlive a single test in the same JVM, so they are set back to their start
        // values here.
        FloatingWindowActivity.stateFloating = false;
        FloatingWindowActivity.alreadyHide = false;
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /** Puts a contact in the stand-in (raw contact id = contact id + 10); returns its first phone row. */
    Uri addContact(long contactId, String name, String... numbers) {
        Uri first = null;
        for (String number : numbers) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.CONTACT_ID, contactId);
            // The raw contact id is the contact id + 10, so contact 1 gets raw id 11; addNote and
            // the tests that look up "11" rely on this same offset.
            values.put(ContactsContract.Data.RAW_CONTACT_ID, contactId + 10);
            values.put(ContactsContract.Data.DISPLAY_NAME, name);
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            Uri row = app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            // Each number becomes its own data row, but only the first row's URI is returned; the
            // editor tests hand it to the contact picker.
            if (first == null) first = row;
        }
        return first;
    }

    /** Saves a note as the editor does. */
    void addNote(long contactId, String name, String note) {
        Person p = new Person();
        // Uses the raw contact id (contact id + 10), matching addContact, so the note refers to
        // that contact's rows.
        p.setIdContact(String.valueOf(contactId + 10));
        p.setName(name);
        p.setNota(note);
        new FindEditPersonMethod(app).addNoteActivity(p);
    }

    ActivityController<MainActivity> startMain() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    static List<String> listedNames(MainActivity main) {
        ListAdapter adapter = ((GridView) main.findViewById(R.id.listViewNote)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each cell is built with a null parent and its name view is read, so names come back
            // in adapter order.
            names.add(((TextView) adapter.getView(i, null, null).findViewById(R.id.namecontactview))
                    .getText().toString());
        }
        return names;
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    ServiceController<ReceiverCall> startService() {
        // Creates the service, then delivers one start command with no flags and start id 1.
        return Robolectric.buildService(ReceiverCall.class).create().startCommand(0, 1);
    }

    /** A phone state broadcast, as the phone sends it. */
    void call(String state, String number) {
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Runs the main looper so the receivers, and whatever they post, finish before the test
        // checks the results.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
