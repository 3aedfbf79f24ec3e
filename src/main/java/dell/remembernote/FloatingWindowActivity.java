/*
 * Shows a draggable overlay window over other apps with the note of the person returned by
 * ReceiverCall.receiverPerson, but only when that person has a contact id. onCreate sizes every
 * part from the screen size scaled by a display-size preference, builds the views, adds the frame
 * to the WindowManager and sets click handlers that swap a main button set for confirm and back
 * pairs used for editing and deleting. Saves and deletes go through FindEditPersonMethod; hiding
 * or a successful delete removes the window, passes the note or an empty string to ReceiverCall
 * and notificationBar, and stops the service. The static flags stateFloating and alreadyHide
 * record the window's state, and the static removeWindows lets other code take the window down
 * while alreadyHide is true. A TextToSpeech engine reads the note aloud once initialised, and
 * onDestroy resets the flags and shuts the engine down.
 */
package dell.remembernote;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

import static android.content.ContentValues.TAG;

/**
 * Runs as a started Service with no binding; all of its work happens in onCreate and in the
 * listeners set up there.
 */
public class FloatingWindowActivity extends Service {

    /**
     * Created only when a person with a contact id is found, so it stays null otherwise; speakStop
     * and onDestroy check for null before using it.
     */
    private TextToSpeech tts;
    /**
     * True while an utterance is playing, kept in step by the progress listener and cleared by
     * speakStop; the speak button reads it to choose between starting and stopping speech.
     */
    private Boolean speakBoolean = false;

    /**
     * Static so the static removeWindows can reach the frame and the window manager; each onCreate
     * replaces both.
     */
    private static TouchableButton windowFrame;
    private static WindowManager wm;
    /**
     * Filled in onCreate and, during a delete, possibly replaced by the record loaded by contact
     * id.
     */
    private Person person;

    ImageView iconTitle;
    ImageView photoContact;
    private TextView viewNote;

    private ImageButton hideNote;
    private ImageButton deleteNote;
    private ImageButton speakButton;

    private ImageButton yesDelete;
    private ImageButton backDelete;

    private ImageButton yesModNote;
    private ImageButton backModNote;

    private ImageButton editButton;
    private ImageButton backSetting;

    private FindEditPersonMethod findEditPersonMethod;
    private NotificationToolBar notificationBar;

    /**
     * Becomes true once the frame has been added to the window manager and goes back to false in
     * onDestroy.
     */
    public static Boolean stateFloating = false;
    /**
     * True from the moment a person with a contact id is found until hide, a successful delete,
     * removeWindows or onDestroy sets it back to false; removeWindows only acts while it is true.
     */
    public static Boolean alreadyHide = false;

    /**
     * Builds and shows the window. When receiverPerson returns null, or a person whose contact id
     * is null, only the sizes and window parameters are computed and nothing is added to the
     * window manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Context context = getApplicationContext();

        // Stays true for the whole life of this service; onDestroy sets it back to false.
        ReceiverCall.incomingCall = true;
        speakBoolean = false;
        notificationBar = new NotificationToolBar(context);
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        findEditPersonMethod = new FindEditPersonMethod(context);

        /***************** check setting display ***************************/
        String sizeDisplay = PreferenceManager.getDefaultSharedPreferences(this).getString("settingChangeDisplay", "NULL");
        float defaultSize;

        // The value "bg" scales every measure by 1.15 and "sm" by 0.75; any other value, including
        // the "NULL" default used when the preference is missing, keeps 1.0.
        if (sizeDisplay.compareTo("bg") == 0) {
            defaultSize = 1.15F;
        }
        else if(sizeDisplay.compareTo("sm") == 0){
            defaultSize = 0.75F;
        }
        else {
            defaultSize = 1.0F;
        }
        Log.e("sizeDisplay", String.valueOf(defaultSize));

        // scaled screen size used as base for all window measures
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Both screen axes are scaled first, and every size below is a fraction of these scaled
        // values. For a 1080 x 1920 screen with "sm", the base is 810 x 1440, so the window is 360
        // px tall (1440 * 0.25) and the note box is 506 px wide (810 * 0.625 = 506.25, truncated
        // by the int cast).
        int howMuchToShrink = (int) (defaultSize * metrics.heightPixels);
        int howMuchToShrinkWidth = (int) (defaultSize * metrics.widthPixels);

        int windowHeight = (int) (howMuchToShrink * 0.25F);
        int windowWidth = (int) (howMuchToShrinkWidth * 0.8333333F);

        int noteTextWidth = (int) (howMuchToShrinkWidth * 0.625F);
        int noteTextHeight = (int) (howMuchToShrink * 0.1625F);

        int sizeIconTitle = (int) (howMuchToShrinkWidth * 0.1041666F);
        int sizePhotoContact = (int) (howMuchToShrinkWidth * 0.14583333F);

        // All five button sizes use one factor, so every button is square and the same size; at a
        // scaled width of 1080 each one is 101 px (101.25 truncated).
        int sizeButtonHide = (int) (howMuchToShrinkWidth * 0.09375F);
        int sizeButtonContact = (int) (howMuchToShrinkWidth * 0.09375F);
        int sizeButtonDelete = (int) (howMuchToShrinkWidth * 0.09375F);
        int sizeButtonDeleteNo = (int) (howMuchToShrinkWidth * 0.09375F);
        int sizeButtonSpeak = (int) (howMuchToShrinkWidth * 0.09375F);

        // Margins are also derived from the scaled width, so spacing grows and shrinks together
        // with the window.
        int m1 = (int) (howMuchToShrinkWidth * 0.010416666F);
        int m2 = (int) (howMuchToShrinkWidth * 0.01875F);
        int m3 = (int) (howMuchToShrinkWidth * 0.02916666F);
        int m7 = (int) (howMuchToShrinkWidth * 0.045833334F);

        /***************** create frame ***************************/
        windowFrame = new TouchableButton(this);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        /*****************set background frame***************************/
        try {
            // If the frame drawable cannot be applied, the catch falls back to a solid opaque
            // colour so the window still has a background.
            windowFrame.setBackgroundResource(R.drawable.frame);

        }catch (Exception e) {
            windowFrame.setBackgroundColor(Color.argb(255, 255, 240, 180));
            Log.e(TAG, "Exception_RememberNote_F: " + Log.getStackTraceString(e));}

        windowFrame.setLayoutParams(layout);

        /*****************setup size and light frame***************************/
        WindowManager.LayoutParams parameters;
        /*************** version windows***************************/
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            parameters = new WindowManager.LayoutParams(
                    windowWidth,
                    windowHeight,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
        }
        else {
            parameters = new WindowManager.LayoutParams(
                    windowWidth,
                    windowHeight,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);
        }
        // With centre gravity, x and y are offsets from the screen centre, so 0,0 starts the
        // window centred and the drag listener moves it by changing these offsets.
        parameters.gravity = Gravity.CENTER;
        parameters.x = 0;
        parameters.y = 0;

        // Everything that builds, shows and wires up the window depends on this person being
        // present with a contact id.
        person = ReceiverCall.receiverPerson();
        if(person != null) {
            if (person.getIdContact() != null) {
                // Set before the window is added; from this point removeWindows will try to remove
                // the frame.
                alreadyHide = true;

                /********************  allocation bottons and text ***************************/
                hideNote = new ImageButton(this);
                deleteNote = new ImageButton(this);
                speakButton = new ImageButton(this);

                yesDelete = new ImageButton(this);
                backDelete = new ImageButton(this);

                yesModNote = new ImageButton(this);
                backModNote = new ImageButton(this);

                editButton = new ImageButton(this);
                backSetting = new ImageButton(this);

                /********************  setting buttons ***************************/

                hideNote.setBackgroundResource(R.drawable.hidebutton);
                deleteNote.setBackgroundResource(R.drawable.cancelbutton);
                speakButton.setBackgroundResource(R.drawable.speakerbutton);
                // Stays disabled until onInit reports success with a supported language, because
                // speaking needs a ready engine.
                speakButton.setEnabled(false);

                yesDelete.setBackgroundResource(R.drawable.yesbuttoncircular);
                backDelete.setBackgroundResource(R.drawable.backcircular);

                yesModNote.setBackgroundResource(R.drawable.yesbuttoncircular);
                backModNote.setBackgroundResource(R.drawable.backcircular);

                editButton.setBackgroundResource(R.drawable.editbutton);
                backSetting.setBackgroundResource(R.drawable.backcircular);

                /********************  allocation photo (icon title) ***************************/
                iconTitle = new ImageView(this);
                try {
                    iconTitle.setImageResource(R.mipmap.ic_launcher);

                }catch (Exception e) {
                    // If the launcher icon cannot be set, a green background marks the icon spot
                    // instead of leaving it empty.
                    iconTitle.setBackgroundColor(Color.GREEN);
                    Log.e(TAG, "Exception_RememberNote_F: " + Log.getStackTraceString(e));
                }

                /********************  allocation target (photo) contact ***************************/
                photoContact = new ImageView(this);
                // The default image is set first, so it stays in place when the person has no
                // photo, the bitmap cannot be loaded, or cropping throws.
                photoContact.setImageResource(R.drawable.targetbutton3);
                Bitmap bm = null;
                try {
                    if(person.getPhoto() != null)
                        bm = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(person.getPhoto()));

                    if(bm != null) {
                        // The loaded bitmap is shown only in its cropped form from
                        // RoundedImageView, never as loaded.
                        Bitmap b = RoundedImageView.getCroppedBitmap(bm, 150);
                        photoContact.setImageDrawable(new BitmapDrawable(context.getResources(), b));
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Exception_RememberNote_F: " + Log.getStackTraceString(e));}


                /********************  alloca and set text ***************************/
                viewNote = new TextView(this);
                // The leading newline is only for display. Because Java string concatenation turns
                // null into the word "null", a person with a null note shows that text.
                String note = "\n" + person.getNota();
                viewNote.setText(note);
                viewNote.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); // makes multiline
                viewNote.setBackgroundResource(R.drawable.paper);
                viewNote.setTextColor(Color.BLACK);
                // ScrollingMovementMethod lets a note longer than the fixed-size box be scrolled
                // inside it.
                viewNote.setMovementMethod(new ScrollingMovementMethod());

                /******************** parameter layouts ***************************/
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                        sizeIconTitle, sizeIconTitle);

                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                        sizePhotoContact, sizePhotoContact);

                RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
                        sizeButtonSpeak, sizeButtonSpeak);

                RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
                        sizeButtonDeleteNo, sizeButtonDeleteNo);

                RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(
                        sizeButtonDelete, sizeButtonDelete);

                RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(
                        sizeButtonContact, sizeButtonContact);

                RelativeLayout.LayoutParams params8 = new RelativeLayout.LayoutParams(
                        sizeButtonHide, sizeButtonHide);

                RelativeLayout.LayoutParams params9 = new RelativeLayout.LayoutParams(
                        noteTextWidth, noteTextHeight);

                // The icon sits in the top left corner and the note box in the top right; the
                // photo is centred vertically near the left edge.
                params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params1.setMargins(m7, m2, 0, 0); //left, top, right, bottom

                params2.addRule(RelativeLayout.CENTER_VERTICAL);
                params2.addRule(RelativeLayout.ALIGN_LEFT);
                params2.setMargins(m2, m1, 0, 0); //left, top, right, bottom

                params9.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params9.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params9.setMargins(0, m2, m3, 0); //left, top, right, bottom

                params4.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params4.setMargins(0, 0, 0, m2);  //left, top, right, bottom

                params6.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params6.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params6.setMargins(m2, 0, 0, m2);  //left, top, right, bottom

                params7.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params7.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // The left margin places the edit button a quarter of the window width in from the
                // left, plus a third of a button, using integer division at each step; a 900 px
                // window with 101 px buttons gives 225 + 33 = 258 px.
                params7.setMargins(windowWidth/2/2+sizeButtonContact/3, 0, 0, m2);  //left, top, right, bottom

                params8.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params8.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params8.setMargins(0, 0, m2, m2);  //left, top, right, bottom

                params5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // Mirrors the edit button's margin from the right side; speakButton takes these
                // params, so speak and edit sit inward from hide and delete along the bottom.
                params5.setMargins(0, 0, windowWidth/2/2+sizeButtonSpeak/3, m2); //left, top, right, bottom

                iconTitle.setLayoutParams(params1);
                photoContact.setLayoutParams(params2);
                viewNote.setLayoutParams(params9);
                speakButton.setLayoutParams(params5);
                hideNote.setLayoutParams(params8);
                deleteNote.setLayoutParams(params6);

                // The confirm buttons reuse hideNote's bottom-right params and the back buttons
                // reuse deleteNote's bottom-left params, so each confirm and back pair appears
                // exactly where hide and delete were. They start invisible, and the click handlers
                // swap the sets.
                yesDelete.setLayoutParams(params8);
                backDelete.setLayoutParams(params6);
                yesModNote.setLayoutParams(params8);
                backModNote.setLayoutParams(params6);
                yesDelete.setVisibility(View.INVISIBLE);
                backDelete.setVisibility(View.INVISIBLE);

                yesModNote.setVisibility(View.INVISIBLE);
                backModNote.setVisibility(View.INVISIBLE);

                backSetting.setVisibility(View.INVISIBLE);
                editButton.setLayoutParams(params7);
                backSetting.setLayoutParams(params6);

                /******************** insert ***************************/
                windowFrame.addView(iconTitle);
                windowFrame.addView(photoContact);

                windowFrame.addView(viewNote);

                windowFrame.addView(speakButton);
                windowFrame.addView(hideNote);
                windowFrame.addView(deleteNote);

                windowFrame.addView(yesDelete);
                windowFrame.addView(backDelete);

                windowFrame.addView(yesModNote);
                windowFrame.addView(backModNote);

                windowFrame.addView(editButton);
                windowFrame.addView(backSetting);

                wm.addView(windowFrame, parameters);
                stateFloating = true;
                // The listener keeps this same params object and changes its x and y in place on
                // every move.
                final WindowManager.LayoutParams touchParams = parameters;

                windowFrame.setOnTouchListener(new View.OnTouchListener() {
                    WindowManager.LayoutParams updatedParameters = touchParams;
                    double x;
                    double y;
                    double pressedX;
                    double pressedY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            // Records the window's offset and the raw screen position of the
                            // pointer at the moment of the press.
                            case MotionEvent.ACTION_DOWN:
                                v.performClick();
                                x = updatedParameters.x;
                                y = updatedParameters.y;

                                pressedX = event.getRawX();
                                pressedY = event.getRawY();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                v.performClick();
                                // The new offset is the recorded offset plus how far the pointer
                                // has moved on screen; a press at raw x 300 with the window at x
                                // 0, moved to 350, gives x 50.
                                updatedParameters.x = (int) (x + (event.getRawX() - pressedX));
                                updatedParameters.y = (int) (y + (event.getRawY() - pressedY));

                                wm.updateViewLayout(windowFrame, updatedParameters);
                            default:
                                break;
                        }

                        return false;
                    }
                });

                /********************  text to speech ***************************/
                tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        // On any status other than ERROR the language is first set to Italian; on
                        // SUCCESS it is then set to the device default, and only the result of
                        // that second call decides whether speakButton is enabled.
                        if (status != TextToSpeech.ERROR) {
                            tts.setLanguage(Locale.ITALY);
                        }

                        if (status == TextToSpeech.SUCCESS) {
                            int result = tts.setLanguage(Locale.getDefault());
                            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                Log.e("TTS", "This Language is not supported");
                            } else {
                                speakButton.setEnabled(true);
                            }
                        } else {
                            Log.e("TTS", "Initilization Failed!");
                        }

                        if (status == TextToSpeech.SUCCESS) {
                            // Keeps speakBoolean in step with playback: true when an utterance
                            // starts, false when it finishes or fails. This is what lets one
                            // button switch between speaking and stopping.
                            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                @Override
                                public void onStart(String utteranceId) {
                                    speakBoolean = true;
                                }

                                @Override
                                public void onDone(String utteranceId) {
                                    speakBoolean = false;
                                }

                                @Override
                                public void onError(String utteranceId) {
                                    speakBoolean = false;
                                }
                            });

                        } else {
                            Log.e("MainActivity", "Initilization Failed!");
                        }
                    }
                });


                /*********************************** back setting*****************************************************/
                backSetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leaves only speak and hide visible from the main set; delete and edit
                        // stay hidden until another handler shows them again.
                        deleteNote.setVisibility(View.INVISIBLE);
                        editButton.setVisibility(View.INVISIBLE);
                        backSetting.setVisibility(View.INVISIBLE);

                        speakButton.setVisibility(View.VISIBLE);
                        hideNote.setVisibility(View.VISIBLE);

                    }
                });

                /*********************************** speak*****************************************************/
                speakButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While nothing is playing, the note is read aloud, using the
                        // four-argument speak from Lollipop on and the older map-based call before
                        // it; while speech is playing, a press stops it.
                        if (!speakBoolean) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                speakText();
                            } else {
                                speakTextUnderLollipop();
                            }
                        } else {
                            speakStop();
                        }
                    }
                });

                /*********************************** editNote*****************************************************/
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        yesModNote.setVisibility(View.VISIBLE);
                        backModNote.setVisibility(View.VISIBLE);

                        speakButton.setVisibility(View.INVISIBLE);
                        deleteNote.setVisibility(View.INVISIBLE);
                        editButton.setVisibility(View.INVISIBLE);
                        hideNote.setVisibility(View.INVISIBLE);

                        // Turns on the cursor and touch focus of the note box while only the
                        // confirm and back buttons are visible.
                        editNote(true);
                    }
                });


                yesModNote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Editing is switched off and the keyboard hidden before the text is read
                        // and saved.
                        editNote(false);

                        try {
                            // Drops the newline added for display, when the text still starts with
                            // it, so a cleared text saves an empty note.
                            String text = viewNote.getText().toString();
                            person.setNota(text.startsWith("\n") ? text.substring(1) : text);

                        }catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "Exception_RememberNote_F: " + Log.getStackTraceString(e));}

                        // The result only chooses which toast is shown; the buttons go back to the
                        // main set whether the save succeeded or failed.
                        boolean result = findEditPersonMethod.addNoteFloating(person);

                        if (result) {
                            Toast.makeText(getBaseContext(), getString(R.string.inserteditcontactdb_insert) + "\n" + person.getName(), Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(getBaseContext(), "Failed to insert", Toast.LENGTH_LONG).show();

                        yesModNote.setVisibility(View.INVISIBLE);
                        backModNote.setVisibility(View.INVISIBLE);

                        speakButton.setVisibility(View.VISIBLE);
                        deleteNote.setVisibility(View.VISIBLE);
                        editButton.setVisibility(View.VISIBLE);
                        hideNote.setVisibility(View.VISIBLE);

                    }
                });

                backModNote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leaves editing without saving: the typed text stays in the note box, but
                        // person keeps its old note, and speak reads the text that is shown.
                        editNote(false);

                        yesModNote.setVisibility(View.INVISIBLE);
                        backModNote.setVisibility(View.INVISIBLE);

                        speakButton.setVisibility(View.VISIBLE);
                        deleteNote.setVisibility(View.VISIBLE);
                        editButton.setVisibility(View.VISIBLE);
                        hideNote.setVisibility(View.VISIBLE);
                    }
                });

                /*********************************** hide windows*****************************************************/
                hideNote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Speech is stopped first so it does not go on after the window is gone.
                        // The note is passed on before the frame is removed, and stopSelf then
                        // leads to onDestroy.
                        speakStop();
                        ReceiverCall.setNoteServiceForNotification(person.getNota());
                        notificationBar.addRemoveNotification(person.getName(), person.getNota());
                        wm.removeView(windowFrame);
                        alreadyHide = false;
                        stopSelf();
                    }
                });

                /******************************************delete note********************************************************/
                deleteNote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Replaces the main buttons with the yes and back delete pair; nothing is
                        // deleted until yesDelete is pressed.
                        yesDelete.setVisibility(View.VISIBLE);
                        backDelete.setVisibility(View.VISIBLE);

                        speakButton.setVisibility(View.INVISIBLE);
                        deleteNote.setVisibility(View.INVISIBLE);
                        editButton.setVisibility(View.INVISIBLE);
                        hideNote.setVisibility(View.INVISIBLE);
                    }
                });

                /*******************************************yes delete********************************************************/
                yesDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean deleted = false;
                        try {
                            // When the database id is "-1", person is replaced by the record
                            // loaded by contact id, and that record's id is used for the delete.
                            // If the id is null, compareTo throws, the catch handles it, and
                            // deleted stays false.
                            if (person.getIdDbDelete().compareTo("-1") == 0)
                                person = findEditPersonMethod.getParametersDbFromIdContact(person.getIdContact());

                            deleted = findEditPersonMethod.deleteNoteFromIdContact(person.getIdDbDelete());
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "Exception_RememberNote_F: " + Log.getStackTraceString(e));
                        }
                        // When the delete fails the note is still stored, so the window stays open.
                        if (!deleted) {
                            Toast.makeText(getBaseContext(), "Failed to delete", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // After a successful delete an empty note is passed on in place of the old
                        // one, and the window closes the same way as with hide.
                        ReceiverCall.setNoteServiceForNotification("");
                        notificationBar.addRemoveNotification(person.getName(), "");
                        wm.removeView(windowFrame);
                        alreadyHide = false;
                        stopSelf();
                    }
                });

                /*******************************************back delete********************************************************/
                backDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancels the delete and brings back all four main buttons.
                        yesDelete.setVisibility(View.INVISIBLE);
                        backDelete.setVisibility(View.INVISIBLE);

                        speakButton.setVisibility(View.VISIBLE);
                        deleteNote.setVisibility(View.VISIBLE);
                        editButton.setVisibility(View.VISIBLE);
                        hideNote.setVisibility(View.VISIBLE);
                    }
                });


            }
        }
    }

    @Override
    public void onDestroy() {
        // Resets the static state so the next call starts fresh, stops any speech in progress and
        // releases the text to speech engine.
        ReceiverCall.incomingCall = false;
        stateFloating = false;
        alreadyHide = false;
        speakStop();
        if(tts != null) tts.shutdown();
        stopSelf();
        super.onDestroy();
    }

    /**
     * With true, the note box shows a cursor and can take focus by touch; with false, both are
     * turned off and the soft keyboard is hidden using the note box's window token. The null check
     * covers the case where getSystemService returns no InputMethodManager.
     */
    private void editNote(Boolean flag){
        viewNote.setCursorVisible(flag);
        viewNote.setFocusableInTouchMode(flag);

        if(!flag){
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(viewNote.getWindowToken(), 0);
            }
        }
    }

    /**
     * The overlay's root layout; the drag listener calls its performClick on every down and move
     * event.
     */
    class TouchableButton extends RelativeLayout {
        public TouchableButton(Context context) {
            super(context);
        }
        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void speakText(){
        String toSpeak = viewNote.getText().toString();
        String utteranceId = "" + hashCode();
        tts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
    }

    @SuppressWarnings("deprecation")
    private void speakTextUnderLollipop(){
        String toSpeak = viewNote.getText().toString();
        HashMap<String, String> map = new HashMap<>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "SOME MESSAGE");
        tts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, map);
    }

    /**
     * Clears speakBoolean right away instead of waiting for a listener callback, so the next press
     * starts speaking again; it does nothing before the engine exists.
     */
    public void speakStop(){
        if(tts != null){
            speakBoolean = false;
            tts.stop();
        }
    }

    /**
     * Removes the frame only while alreadyHide is true and then clears the flag, so repeated
     * calls, or calls after hide or delete, do nothing.
     */
    public static void removeWindows(){
        if(alreadyHide) {
            wm.removeView(windowFrame);
            alreadyHide = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
