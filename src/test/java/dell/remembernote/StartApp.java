package dell.remembernote;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as a phone does: the contacts stand-in holds two
 * contacts, the launcher starts MainActivity, and the system creates the ReceiverCall service that
 * MainActivity starts. Prints the notes the main screen lists and the notifications posted.
 * Run it with the README's start command; it is not part of the test run.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        addContact(1, "Anna Rossi", "+39 333 123 4567");
        addContact(2, "Marco Bianchi", "02 555 0101");

        MainActivity main = startMain().get();
        Intent service = shadowOf(app).getNextStartedService();
        System.out.println("Service started: " + (service == null ? "none" : service.getComponent().getShortClassName()));
        if (service != null) Robolectric.buildService(ReceiverCall.class, service).create().startCommand(0, 1);

        System.out.println("Notes listed: " + listedNames(main));
        for (Notification n : notifications()) {
            System.out.println("Notification: " + text(n, Notification.EXTRA_TITLE) + " / " + text(n, Notification.EXTRA_TEXT));
        }
    }
}
