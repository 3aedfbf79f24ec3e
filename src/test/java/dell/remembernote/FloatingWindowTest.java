/*
 * Tests for FloatingWindowActivity, the service that shows a contact's note in a window during a
 * call. They cover its layout and dragging, the size setting, speech, editing, deleting, and
 * hiding into a notification. showNote seeds one contact with a note, rings from its number,
 * creates the window service from the recorded start and keeps its controller in window. Tests
 * then find views by the drawable resource of their background and click them. Button states are
 * checked by which of those drawables are visible.
 */
package dell.remembernote;

import android.app.Notification;
import android.content.Context;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 to 15: the note window shown over a call. */
public class FloatingWindowTest extends AppTest {

    /**
     * Set by showNote; tests use it to reach the running service or to destroy it.
     */
    private ServiceController<FloatingWindowActivity> window;

    /** A call from a contact with a note, and the system creating the window service it starts. */
    private ViewGroup showNote() {
        addContact(1, "Anna Rossi", "+39 333 1234567");
        addNote(1, "Anna Rossi", "Bring the book");
        startService();
        call("RINGING", "3331234567");
        window = Robolectric.buildService(FloatingWindowActivity.class, shadowOf(app).getNextStartedService()).create();
        return shownWindow();
    }

    private ViewGroup shownWindow() {
        // The window-manager shadow lists the views added to it. The newest is taken as the
        // current window, and null means none is shown, as after hide or delete.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        return views.isEmpty() ? null : (ViewGroup) views.get(views.size() - 1);
    }

    /** The visible view of the window that shows the given picture. */
    private static View shown(ViewGroup window, int drawable) {
        // Only direct children are searched, and a view counts only while visible, so buttons
        // swapped in and out by visibility are told apart.
        for (int i = 0; i < window.getChildCount(); i++) {
            View v = window.getChildAt(i);
            if (v.getVisibility() == View.VISIBLE && v.getBackground() != null
                    && shadowOf(v.getBackground()).getCreatedFromResId() == drawable) return v;
        }
        return null;
    }

    private static void assertNormalButtons(ViewGroup w) {
        // The normal state shows speak, hide, delete and edit, and hides the yes button used only
        // while confirming.
        for (int button : new int[]{R.drawable.speakerbutton, R.drawable.hidebutton, R.drawable.cancelbutton, R.drawable.editbutton})
            assertNotNull(shown(w, button));
        assertNull(shown(w, R.drawable.yesbuttoncircular));
    }

    private String savedNote() {
        // Reads the stored note of raw contact 11, the id addContact and addNote give contact 1.
        return new FindEditPersonMethod(app).getParametersDbFromIdContact("11").getNota();
    }

    private TextToSpeech readyToSpeak() {
        // The language must be reported available and the init listener called with SUCCESS before
        // the speak button is expected to become enabled.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    public void windowShowsTheNoteWithItsButtonsAndIsDragged() {
        ViewGroup w = showNote();

        // The note is shown after a leading newline; child 0 is expected to show the launcher icon
        // and child 1 the targetbutton3 picture.
        assertEquals("\nBring the book", ((TextView) shown(w, R.drawable.paper)).getText().toString());
        assertEquals(R.mipmap.ic_launcher, shadowOf(((ImageView) w.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.targetbutton3, shadowOf(((ImageView) w.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertNormalButtons(w);

        // pressed on the frame's corner, where no button is
        w.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
        // Moving from (2,2) to (52,32) is a shift of 50 and 30 pixels, so the window's x and y are
        // expected to move by exactly that, from 0 to 50 and 30.
        w.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 52, 32, 0));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) w.getLayoutParams();
        assertEquals(50, params.x);
        assertEquals(30, params.y);
    }

    @Test
    public void sizeSettingMakesTheWindowLargerOrSmaller() {
        int normal = showNote().getLayoutParams().width;
        // Creating another window service makes it read the size setting again; only the widths
        // for "bg" and "sm" relative to the default are compared.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settingChangeDisplay", "bg").commit();
        Robolectric.buildService(FloatingWindowActivity.class).create();
        int big = shownWindow().getLayoutParams().width;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settingChangeDisplay", "sm").commit();
        Robolectric.buildService(FloatingWindowActivity.class).create();
        int small = shownWindow().getLayoutParams().width;

        assertTrue(big > normal);
        assertTrue(small < normal);
    }

    @Test
    public void speakReadsTheNoteOnceReadyAndStopsWhenPressedWhileSpeaking() {
        View speak = shown(showNote(), R.drawable.speakerbutton);
        // The speak button stays disabled until the speech engine reports a successful init.
        assertFalse(speak.isEnabled());
        TextToSpeech tts = readyToSpeak();
        assertTrue(speak.isEnabled());

        speak.performClick();
        assertEquals("\nBring the book", shadowOf(tts).getLastSpokenText());
        // Reporting the utterance as started makes the window treat the engine as speaking, so the
        // second click stops speech instead of speaking again.
        shadowOf(tts).getUtteranceProgressListener().onStart("note"); // the engine starts speaking
        speak.performClick();
        assertTrue(shadowOf(tts).isStopped());
    }

    @Test
    public void editAndYesSaveTheNewNote() {
        ViewGroup w = showNote();
        shown(w, R.drawable.editbutton).performClick();
        TextView note = (TextView) shown(w, R.drawable.paper);
        assertTrue(note.isFocusableInTouchMode());
        // The leading newline the window shows is typed too, and the note is expected to be saved
        // without it.
        note.setText("\nBring two books");
        shown(w, R.drawable.yesbuttoncircular).performClick();

        assertEquals("Note saved\nAnna Rossi", ShadowToast.getTextOfLatestToast());
        assertEquals("Bring two books", savedNote());
        assertNormalButtons(w);
    }

    @Test
    public void editBackKeepsTheOldNoteAndYesSavesAClearedText() {
        ViewGroup w = showNote();
        TextView note = (TextView) shown(w, R.drawable.paper);
        shown(w, R.drawable.editbutton).performClick();
        note.setText("\nBring two books");
        // Back leaves edit mode without saving: the text stops being editable, the normal buttons
        // return and the stored note is unchanged.
        shown(w, R.drawable.backcircular).performClick();
        assertFalse(note.isFocusableInTouchMode());
        assertNormalButtons(w);
        assertEquals("Bring the book", savedNote());

        shown(w, R.drawable.editbutton).performClick();
        // Empty text is expected to be saved as an empty note rather than refused.
        note.setText("");
        shown(w, R.drawable.yesbuttoncircular).performClick();
        assertEquals("", savedNote());
    }

    @Test
    public void deleteAndYesRemoveTheNoteAndCloseTheWindowAndBackReturns() {
        ViewGroup w = showNote();
        shown(w, R.drawable.cancelbutton).performClick();
        shown(w, R.drawable.backcircular).performClick();
        assertNormalButtons(w);

        shown(w, R.drawable.cancelbutton).performClick();
        shown(w, R.drawable.yesbuttoncircular).performClick();
        // Confirming the delete removes the row, removes the window and makes the service stop
        // itself.
        assertFalse(new FindEditPersonMethod(app).controlExistNameDbFromIdContact("11"));
        assertNull(shownWindow());
        assertTrue(shadowOf(window.get()).isStoppedBySelf());
    }

    @Test
    public void hideStopsSpeechAndPutsTheNoteInANotificationThatOpensItAgain() {
        ViewGroup w = showNote();
        TextToSpeech tts = readyToSpeak();
        shown(w, R.drawable.speakerbutton).performClick();
        // Hiding while speaking is expected to stop speech and remove the window, leaving the note
        // in a notification.
        shown(w, R.drawable.hidebutton).performClick();

        assertTrue(shadowOf(tts).isStopped());
        assertNull(shownWindow());
        Notification n = notifications().get(0);
        assertEquals("Note: Bring the book", text(n, Notification.EXTRA_BIG_TEXT));

        window.destroy();
        // Destroying the service shuts the speech engine down.
        assertTrue(shadowOf(tts).isShutdown());
        // A new service created from the notification's content intent is expected to show the
        // same note again.
        Robolectric.buildService(FloatingWindowActivity.class, shadowOf(n.contentIntent).getSavedIntent()).create();
        assertEquals("\nBring the book", ((TextView) shown(shownWindow(), R.drawable.paper)).getText().toString());
    }
}
