/*
 * Drives the settings screen through Robolectric. openSettings clicks the main menu's settings
 * item, builds SettingActivity from the intent this starts, and reads the preference screen from
 * its fragment; tap clicks a row by position and choose picks an entry in the latest list dialog.
 * The tests check the stored shared preferences, the main notification being posted or cleared,
 * the chosen language on later screens, and the view intents the link rows start.
 */
package dell.remembernote;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the settings screen, opened from the main screen's menu. */
public class SettingsTest extends AppTest {

    /**
     * Positions of rows on the preference screen as passed to onItemClick, so they must follow the
     * order in which the rows appear.
     */
    private static final int SERVICE = 0, NOTIFICATION = 1, LANGUAGE = 2, DISPLAY = 3, VIDEO = 4, PRIVACY = 5;

    @Test
    public void switchesPostOrClearTheMainNotification() {
        PreferenceScreen screen = openSettings();
        // The expected results imply the service switch starts on: the first tap clears the
        // notification and the second posts it again.
        tap(screen, SERVICE);
        assertTrue(notifications().isEmpty());
        tap(screen, SERVICE);
        assertEquals("Notes on calls are on", text(notifications().get(0), Notification.EXTRA_TITLE));
        tap(screen, NOTIFICATION);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void anotherLanguageTranslatesTheNotificationAndTheScreens() {
        PreferenceScreen screen = openSettings();
        tap(screen, LANGUAGE);
        // Entry 1 of the language list is expected to store "it".
        choose(1);
        // Advances the main looper clock by 300 ms so that work posted with a delay up to then
        // runs before the checks.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);

        assertEquals("it", PreferenceManager.getDefaultSharedPreferences(app).getString("settingChangeLanguages", null));
        assertEquals("Le note sulle chiamate sono attive", text(notifications().get(0), Notification.EXTRA_TITLE));
        // A fresh MainActivity and the editor it opens must show the Italian strings, which proves
        // the choice reaches screens beyond the settings screen.
        MainActivity main = startMain().get();
        main.findViewById(R.id.buttonAddNote).performClick();
        // setup takes the editor through create, start and resume, using the intent that the
        // add-note click queued.
        InsertEditActivity editor = Robolectric.buildActivity(InsertEditActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Tocca per scegliere un contatto",
                ((android.widget.Button) editor.findViewById(R.id.buttonAddContactSquare)).getText().toString());
    }

    @Test
    public void displaySizeAndLinksAreOffered() {
        PreferenceScreen screen = openSettings();
        tap(screen, DISPLAY);
        // Entry 2 of the display list is expected to store "sm".
        choose(2);
        assertEquals("sm", PreferenceManager.getDefaultSharedPreferences(app).getString("settingChangeDisplay", null));

        tap(screen, VIDEO);
        // Link rows start ACTION_VIEW intents, which are read from the application shadow's queue
        // of started activities.
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=lBpOGYX4Glo"), video.getData());
        tap(screen, PRIVACY);
        assertEquals(Uri.parse("http://privacy-policy.example/"), shadowOf(app).getNextStartedActivity().getData());
    }

    private PreferenceScreen openSettings() {
        MainActivity main = startMain().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent;
        // Skips any other activities that were started earlier until the SettingActivity intent
        // comes up; the loop relies on the menu click having queued one.
        do intent = shadowOf(main).getNextStartedActivity();
        while (!SettingActivity.class.getName().equals(intent.getComponent().getClassName()));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // Idling before the lookup lets the fragment be attached, so findFragmentById can find it
        // in the content container.
        idle();
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content))
                .getPreferenceScreen();
    }

    /** A tap on an entry of the open list dialog. */
    private static void choose(int entry) {
        // The latest alert dialog is the one opened by the tap just before, since each tap on a
        // list row shows its own dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        // Calls the list's click listener directly, with both position and id set to the entry
        // index.
        list.getOnItemClickListener().onItemClick(list, null, entry, entry);
        dialog.dismiss(); // ListPreference posts this to the dialog's window, which is never drawn here
        idle();
    }

    /** A tap on a row of the settings list. */
    private static void tap(PreferenceScreen screen, int row) {
        // Only the position is used here; the parent and view are passed as null.
        screen.onItemClick(null, null, row, row);
    }
}
