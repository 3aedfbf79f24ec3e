package dell.remembernote;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as a phone does: the contacts stand-in holds two
 * contacts, the launcher starts MainActivity, and the system creates the ReceiverCall service that
 * MainActivity starts. Prints the notes the main screen lists and the notifications posted.
 * Run it with the README's start command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsStubProvider.class, "com.android.contacts");
        addContact(app, 1, 11, "Anna Rossi", "+39 333 123 4567");
        addContact(app, 2, 12, "Marco Bianchi", "02 555 0101");
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        System.out.println("Service started: " + (service == null ? "none" : service.getComponent().getShortClassName()));
        if (service != null) Robolectric.buildService(ReceiverCall.class, service).create().startCommand(0, 1);

        ListAdapter notes = ((GridView) main.findViewById(R.id.listViewNote)).getAdapter();
        System.out.println("Notes listed: " + notes.getCount());
        for (int i = 0; i < notes.getCount(); i++) {
            TextView name = notes.getView(i, null, null).findViewById(R.id.namecontactview);
            System.out.println("  " + name.getText());
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    static void addContact(Application app, long contactId, long rawContactId, String name, String number) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.CONTACT_ID, contactId);
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }
}
