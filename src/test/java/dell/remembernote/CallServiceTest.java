/*
 * Tests for the ReceiverCall service. They cover what it does on start and how it reacts to
 * RINGING, OFFHOOK and IDLE broadcasts from contacts with and without notes. They also cover how
 * it schedules its own restart through AlarmManager after task removal, destruction, boot or power
 * changes. Each test seeds contacts and notes through the AppTest helpers, starts the service and
 * drives it with call(). It then inspects toasts, started or stopped services, notifications and
 * the next alarm. KeptCursors replaces the contacts provider in one test to check that the lookup
 * closes its cursors.
 */
package dell.remembernote;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 to 10: the call service and the parts that keep it alive. */
public class CallServiceTest extends AppTest {

    /**
     * Returns the next scheduled alarm, or null if there is none. When there is one, it also
     * asserts that the alarm is an elapsed-realtime wakeup aimed at ReceiverCall, so every
     * trigger-time check also checks the alarm's target.
     */
    private ShadowAlarmManager.ScheduledAlarm restartAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        if (alarm != null) {
            assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
            assertEquals(ReceiverCall.class.getName(),
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        return alarm;
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void onCreatePostsTheMainNotificationRefreshesTheNotesAndListens() {
        addContact(1, "Anna Rossi", "+39 333 1234567");
        addNote(1, "Anna", "Bring the book");
        startService();

        assertEquals("Notes on calls are on", text(notifications().get(0), Notification.EXTRA_TITLE));
        // The note was saved under "Anna" but the contact is "Anna Rossi"; reading back the full
        // name shows the stored names were refreshed from the contacts when the service was
        // created.
        assertEquals("Anna Rossi", new FindEditPersonMethod(app).getParametersDbFromIdContact("11").getName());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("android.intent.action.PHONE_STATE")));
        // The service is expected to listen for its own custom action as well as for phone state.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("youWillNeverKillMeRememberNote")));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MyHandler);
    }

    @Test
    public void eitherSwitchOffPostsNoMainNotification() {
        // Either preference alone turns off the main notification: first the
        // principal-notification switch off, then that switch on with the service switch off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settingNotificationPrincipal", false).commit();
        startService();
        assertTrue(notifications().isEmpty());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settingNotificationPrincipal", true)
                .putBoolean("settingServiceName", false).commit();
        startService();
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void callFromAContactWithANoteStartsTheWindowOnce() {
        addContact(1, "Anna Rossi", "+39 333 1234567", "02 555 0101");
        addNote(1, "Anna Rossi", "Bring the book");
        startService();
        // The incoming number has no spaces or country prefix, yet it is expected to match "+39
        // 333 1234567"; the toast shows the stored form of the number.
        call("RINGING", "3331234567");

        assertEquals("Note found\nAnna Rossi : +39 333 1234567", ShadowToast.getTextOfLatestToast());
        assertEquals(new ComponentName(app, FloatingWindowActivity.class),
                shadowOf(app).getNextStartedService().getComponent());
        assertEquals("Bring the book", ReceiverCall.receiverPerson().getNota());
        // The first window start was consumed at the check above, so a null here means OFFHOOK for
        // the same call did not start the window a second time.
        call("OFFHOOK", "3331234567");
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The contacts stand-in, keeping each cursor it hands out. */
    public static class KeptCursors extends ContactsStubProvider {
        /**
         * Static so the test can read the cursors the provider instance handed out. It is cleared
         * once the service has started, so only the cursors opened by the call lookup are counted.
         */
        static final List<Cursor> given = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor c = super.query(uri, projection, selection, selectionArgs, sortOrder);
            given.add(c);
            return c;
        }
    }

    @Test
    public void callLookupClosesTheContactCursorOfEveryNote() {
        Robolectric.setupContentProvider(KeptCursors.class, "com.android.contacts");
        addContact(1, "Anna Rossi", "+39 333 1234567");
        addContact(2, "Marco Bianchi", "02 555 0101");
        addNote(1, "Anna Rossi", "Bring the book");
        addNote(2, "Marco Bianchi", "Call back");
        startService();
        KeptCursors.given.clear();
        // The number matches the second contact. Two cursors means one contacts query per stored
        // note, and each of them must end closed.
        call("RINGING", "025550101");

        assertEquals("Call back", ReceiverCall.receiverPerson().getNota());
        assertEquals(2, KeptCursors.given.size());
        for (Cursor c : KeptCursors.given) assertTrue(c.isClosed());
    }

    @Test
    public void callFromAContactWithNoNoteNamesItAndAnUnknownNumberShowsNothing() {
        addContact(2, "Marco Bianchi", "02 555 0101");
        startService();
        // A contact without a note gets a "Call" notification naming the caller instead of a
        // window.
        call("RINGING", "025550101");
        Notification n = notifications().get(0);
        assertEquals("Call", text(n, Notification.EXTRA_TITLE));
        assertEquals("Calling: Marco Bianchi", text(n, Notification.EXTRA_TEXT));
        call("IDLE", "025550101");

        // An unknown number starts no window, and after IDLE the single notification left is the
        // main one, so the caller notification does not remain.
        call("RINGING", "0699999999");
        assertNull(shadowOf(app).getNextStartedService());
        call("IDLE", "0699999999");
        assertEquals(1, notifications().size());
        assertEquals("Notes on calls are on", text(notifications().get(0), Notification.EXTRA_TITLE));
    }

    @Test
    public void callWithoutANumberShowsNothingAndTheNextCallStillWorks() {
        addContact(1, "Anna Rossi", "+39 333 1234567");
        addNote(1, "Anna Rossi", "Bring the book");
        startService();
        // A null number on OFFHOOK and IDLE must not start the window or disturb the main
        // notification; the RINGING that follows shows calls are still handled.
        call("OFFHOOK", null);
        call("IDLE", null);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Notes on calls are on", text(notifications().get(0), Notification.EXTRA_TITLE));

        call("RINGING", "3331234567");
        assertEquals(new ComponentName(app, FloatingWindowActivity.class),
                shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void callEndRemovesTheWindowAndPostsTheMainNotificationAgain() {
        addContact(1, "Anna Rossi", "+39 333 1234567");
        addNote(1, "Anna Rossi", "Bring the book");
        startService();
        // The international form without spaces is also expected to find the contact.
        call("RINGING", "+393331234567");
        // Robolectric only records a started service, so the test creates the window service
        // itself from the recorded intent.
        ServiceController<FloatingWindowActivity> window = Robolectric.buildService(FloatingWindowActivity.class,
                shadowOf(app).getNextStartedService()).create();
        assertTrue(FloatingWindowActivity.alreadyHide);

        call("IDLE", null);
        assertEquals(new ComponentName(app, FloatingWindowActivity.class),
                shadowOf(app).getNextStoppedService().getComponent());
        window.destroy();
        // Destroying the window clears the static alreadyHide flag that its creation set.
        assertFalse(FloatingWindowActivity.alreadyHide);
        assertEquals(1, notifications().size());
        assertEquals("Notes on calls are on", text(notifications().get(0), Notification.EXTRA_TITLE));

        // With the principal switch off, the end of a call leaves no notification at all.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settingNotificationPrincipal", false).commit();
        call("RINGING", "+393331234567");
        call("IDLE", null);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void removedTaskAndDestroyedServiceSetTheRestartAlarm() {
        ServiceController<ReceiverCall> service = startService();
        service.get().onTaskRemoved(new Intent());
        // onTaskRemoved is expected to schedule the restart 15000 ms of elapsed realtime ahead;
        // the Robolectric clock does not advance here, so the sum is exact.
        assertEquals(SystemClock.elapsedRealtime() + 15000, restartAlarm().getTriggerAtMs());

        // The first alarm is cancelled so that peekNextScheduledAlarm then sees only the one
        // destroy sets, 1000 ms ahead.
        alarms().cancel(restartAlarm().operation);
        service.destroy();
        idle();
        assertEquals(SystemClock.elapsedRealtime() + 1000, restartAlarm().getTriggerAtMs());
    }

    @Test
    public void bootAndPowerSetTheAlarmUnlessSwitchedOffOrRunning() {
        for (String action : new String[]{"android.intent.action.BOOT_COMPLETED",
                "android.intent.action.ACTION_POWER_CONNECTED", "android.intent.action.ACTION_POWER_DISCONNECTED"}) {
            app.sendBroadcast(new Intent(action));
            idle();
            // Each of the three broadcasts must set an alarm 1000 ms ahead; the action is the
            // failure message, and each alarm is cancelled before the next broadcast.
            assertEquals(action, SystemClock.elapsedRealtime() + 1000, restartAlarm().getTriggerAtMs());
            alarms().cancel(restartAlarm().operation);
        }

        // With ReceiverCall listed as running by the ActivityManager shadow, a boot broadcast is
        // expected to schedule nothing.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ReceiverCall.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        app.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        idle();
        assertNull(restartAlarm());

        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
        // With no running services but the service switch off, boot again schedules nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settingServiceName", false).commit();
        app.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        idle();
        assertNull(restartAlarm());
    }
}
