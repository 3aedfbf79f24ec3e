/*
 * Screen for writing a note tied to one phone contact: it creates a new note, or edits or deletes
 * one that MainActivity has already selected. onCreate reads the shared Person from
 * MainActivity.getPerson(). If that Person carries a stored row id, the layout switches to edit
 * mode; otherwise the screen waits for the user to pick a contact. onActivityResult turns the
 * picked contact into a Person through FindEditPersonMethod. It then chooses insert or edit mode
 * depending on whether that contact already has a note. Each call to finish() here is preceded by
 * person.reset() and getCursor.onReset(), either directly or from a confirmation popup.
 */
package dell.remembernote;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

public class InsertEditActivity extends AppCompatActivity implements View.OnClickListener{

    private Button contactCurrent, insertContact, editContact, deleteContact;
    private ImageButton targetContact;
    private Context myContext;
    private FindEditPersonMethod findEditPersonMethod;
    /**
     * Static, and replaced by a new loader in every onCreate; onActivityResult also uses it to
     * query the picked contact.
     */
    private static SimpleCursorLoader getCursor;
    /**
     * Starts as the Person shared by MainActivity and is replaced by what FindEditPersonMethod
     * returns once a contact is picked; the note text is copied into it only when a button or back
     * is pressed.
     */
    private Person person;
    public static final int PICK_CONTACT=1;
    /**
     * True while the note box holds text loaded from a stored note; picking a contact that has no
     * note yet then clears the box once and sets this back to false.
     */
    private Boolean resetText;
    private TextView boxText;
    private ImageView buttonNotTarget;
    /**
     * The note as it was when loaded, compared with the box text on back press to decide whether
     * to ask before leaving; empty for a new note.
     */
    private String noteOld;
    /**
     * Holds the popup shown last, so the listeners of its buttons can dismiss it.
     */
    private PopupWindow popupWindow;

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; ids not listed here are ignored.
        switch (v.getId()){
            case R.id.buttonAddContactSquare:{
                pickContact();
                break;
            }

            case R.id.buttonDeleteContact:{
                callPopupDelete();
                break;
            }

            case R.id.buttonEditContact:{
                // Edit saves only when the current contact already has a stored note; otherwise
                // the click does nothing and the screen stays open.
                if(findEditPersonMethod.controlExistNameDbFromIdContact(person.getIdContact()))
                {
                    person.setNota(((EditText)findViewById(R.id.editTextInsertNota)).getText().toString());
                    findEditPersonMethod.editNotaActivity(person);
                    person.reset();
                    getCursor.onReset();
                    finish();
                }
                break;
            }

            case R.id.buttonInsertContact:{
                person.setNota(((EditText)findViewById(R.id.editTextInsertNota)).getText().toString());
                // A missing name and an empty note are reported separately. With no name and no
                // text, one combined toast appears; otherwise there is one toast per missing part,
                // e.g. a name with empty text gives only the write-note toast.
                boolean check_nota=(person.getNota().compareTo("")==0);
                if((person.getName()==null)&&(check_nota)){
                    Toast.makeText(getBaseContext(), getString(R.string.inserteditcontactdb_complete),
                            Toast.LENGTH_LONG).show();
                } else{
                    if(check_nota){
                        Toast.makeText(getBaseContext(), getString(R.string.inserteditcontactdb_write_note),
                                Toast.LENGTH_LONG).show();
                    }
                    if (person.getName()==null){
                        Toast.makeText(getBaseContext(), getString(R.string.inserteditcontactdb_question_contact),
                                Toast.LENGTH_LONG).show();
                    }
                }
                // Saving needs both a contact and a non-empty note. If the contact already has a
                // note, addNoteActivity is not called and the screen just closes.
                if((person.getName()!=null)&&(!(check_nota))){
                    if (!findEditPersonMethod.controlExistNameDbFromIdContact(person.getIdContact())){
                        person.setNota(((EditText)findViewById(R.id.editTextInsertNota)).getText().toString());
                        findEditPersonMethod.addNoteActivity(person);
                        person.reset();
                        getCursor.onReset();
                        finish();
                    } else{
                        person.reset();
                        getCursor.onReset();
                        finish();
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_dbase_note);

        // A new loader is stored in the static field each time the screen is created.
        getCursor=new SimpleCursorLoader(getApplicationContext());
        myContext=getApplicationContext();
        person=new Person();
        findEditPersonMethod=new FindEditPersonMethod(myContext);
        contactCurrent=findViewById(R.id.buttonAddContactSquare);//pulsante per andare a scegliere il contatto
        boxText=findViewById(R.id.editTextInsertNota);//dove viene scritta nota
        editContact=findViewById(R.id.buttonEditContact);//bottone editare
        deleteContact=findViewById(R.id.buttonDeleteContact);//bottone cancella
        insertContact=findViewById(R.id.buttonInsertContact);//bottone inserisci
        buttonNotTarget=findViewById(R.id.buttonnottarget);
        targetContact=findViewById(R.id.buttontarget);
        // Both images start disabled; the target image becomes visible only once a contact is
        // known.
        targetContact.setVisibility(View.INVISIBLE);
        buttonNotTarget.setEnabled(false);
        targetContact.setEnabled(false);
        resetText=false;
        // The Person filled by MainActivity's list click; its getIdDbDelete value decides between
        // edit mode and new-note mode.
        person=MainActivity.getPerson();
        // If getIdDbDelete() returns null, the resulting NullPointerException is caught below and
        // the layout set above is kept.
        try{
            if(person.getIdDbDelete().compareTo("-1")!=0) {//se l'id è -1 allora non ho nulla altrimenti avrei uno o più contatti
                // Edit mode hides the insert button and the placeholder image and shows the stored
                // contact's name and note.
                insertContact.setVisibility(View.INVISIBLE);
                buttonNotTarget.setVisibility(View.INVISIBLE);
                targetContact.setVisibility(View.VISIBLE);
                contactCurrent.setText(person.getName());
                boxText.setText(person.getNota());//mostro la nota
                resetText = true;//serve per far rimanere il testo dentro nota se torno in cerca di contatti
                noteOld = person.getNota();//salvo così se esco, non avendo modificato nulla esco e basta
                if (person.getPhoto() != null) {//se ho una foto
                    try {
                        // The photo URI is loaded through MediaStore and cropped with
                        // RoundedImageView; a failure is only printed, and the image is left as it
                        // was.
                        Bitmap bm = RoundedImageView.getCroppedBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(),
                                Uri.parse(person.getPhoto())), 500);
                        targetContact.setImageDrawable(new BitmapDrawable(myContext.getResources(), bm));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else{
                // New-note mode: delete and edit are hidden, and the contact button shows a prompt
                // instead of a name.
                noteOld="";
                deleteContact.setVisibility(View.INVISIBLE);
                editContact.setVisibility(View.INVISIBLE);
                contactCurrent.setText(getString(R.string.inserteditcontactdb_question_insert));
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed(){
        // Leaving closes the screen at once when no typed text would be lost; otherwise it asks
        // through the discard popup, which only lets the user discard or stay, since saving
        // happens through the buttons.
        person.setNota(((EditText)findViewById(R.id.editTextInsertNota)).getText().toString());
        boolean check_nota=(person.getNota().compareTo("")==0);
        // True when the note is unchanged. For a new note noteOld is "", so any non-empty text
        // counts as a change.
        boolean nota_unchanged=(person.getNota().compareTo(noteOld)==0);
        // For example, editing a stored note from "a" to "ab" shows the popup, and leaving it as
        // "a" closes at once; a new note with text but no contact shows the popup plus a toast.
        if((person.getName()!=null)&&(!(check_nota))) {//se ho dato un nome e ho scritto una nota
            if(nota_unchanged) {//se avevo già una nota e non l'ho cambiata esco subito e non faccio nulla
                person.reset();
                getCursor.onReset();
                finish();
            }
            else {//se ho fatto cambiamenti qualunquie essi siano, mi esce un popup a chiedere se voglio salvare
                callPopupDiscard();
            }
        }
        else{//se manca il nome o la nota
            if((check_nota)){//nota vuota: esco senza chiedere nulla
                person.reset();
                getCursor.onReset();
                finish();
            } else{//popup per salvare o no
                callPopupDiscard();
                if (person.getName()==null){//se ho una nota ma manca il contatto, lo segnalo
                    Toast.makeText(getBaseContext(), getString(R.string.inserteditcontactdb_question_contact),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    //apre la scelta di un numero dalla rubrica
    private void pickContact() {
        // The type restricts the picker to phone entries, so the returned URI points at a phone
        // data row that has NUMBER and DISPLAY_NAME.
        Intent intent=new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);

        //controllo anche qui se è acceso il contatto
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

            // Permissions are requested only when no rationale is due, and the picker below is
            // started in every case without waiting for the answer.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CONTACTS,
                                Manifest.permission.WAKE_LOCK,
                                Manifest.permission.DISABLE_KEYGUARD},
                        11);

            }
        }

        startActivityForResult(intent, PICK_CONTACT);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent intent){
        // Only a successful pick with request code PICK_CONTACT is handled; a cancelled pick
        // leaves the screen as it was.
        if(resultCode== Activity.RESULT_OK){
            if(reqCode==PICK_CONTACT){
                Uri contactData=intent.getData();//qui prendo l'uri del contatto scelto

                String[] columns=new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts
                .DISPLAY_NAME};

                // The loader is set up to query the returned contact URI for the two columns, with
                // no selection and no database.
                getCursor.setAllSimpleCursor(null, SimpleCursorLoader.TipoQuery.GetParametersRubric,
                        columns, null, null, contactData);
                Cursor cursor = null;
                try {
                    //qui costruisco la query dandogli l'uri e lui mi ritorna questo oggetto ciursor
                    cursor = getCursor.loadInBackground();

                    // A null or empty cursor leaves the screen unchanged.
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        contactCurrent= findViewById(R.id.buttonAddContactSquare);
                        contactCurrent.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                        //riporto nel bottone il nome della richpiesta.
                        String rubrica = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));//riporto qui la stringa del numero scelto

                        // From here on, person is the object returned for this number, not the one
                        // shared with MainActivity.
                        person=findEditPersonMethod.getContactIdFromRubric(rubrica);//conservo il nome, id ed anche il numero

                        // The contact has no note yet, so the screen enters insert mode with the
                        // contact's photo. Text typed for a new note is kept, but text loaded from
                        // another stored note is cleared once.
                        if(!findEditPersonMethod.controlExistNameDbFromIdContact(person.getIdContact())){//verifico che non c'è già
                            targetContact.setVisibility(View.VISIBLE);
                            insertContact.setVisibility(View.VISIBLE);
                            setPhotoActivity();
                            buttonNotTarget.setVisibility(View.INVISIBLE);
                            deleteContact.setVisibility(View.INVISIBLE);
                            editContact.setVisibility(View.INVISIBLE);
                            if (resetText) {
                                resetText = false;
                                boxText.setText("");//resetto
                            }
                        } else{
                            //qui se è stato già messo scarico dal db tutto quello che serve anche id, interno
                            Toast.makeText(getBaseContext(), getString(R.string.inserteditcontactdb_exist),
                                    Toast.LENGTH_LONG).show();
                            // The contact already has a note, so the stored note replaces the box
                            // text and becomes the baseline for onBackPressed, with null turned
                            // into an empty string so that comparison can run. The screen then
                            // switches to edit mode.
                            resetText =true;
                            person=findEditPersonMethod.getParametersDbFromIdContact(person.getIdContact());

                            setPhotoActivity();
                            noteOld=person.getNota();
                            if(noteOld==null) noteOld="";
                            boxText.setText(person.getNota());
                            targetContact.setVisibility(View.VISIBLE);
                            insertContact.setVisibility(View.INVISIBLE);
                            buttonNotTarget.setVisibility(View.INVISIBLE);
                            deleteContact.setVisibility(View.VISIBLE);
                            editContact.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // The cursor is closed whether or not the work above threw.
                    if(cursor!=null)
                    { cursor.close(); }
                }
            }
        }
    }

    /**
     * Shows the current person's photo cropped by RoundedImageView, or the selecttarget drawable
     * when there is no photo or it cannot be loaded.
     */
    private void setPhotoActivity(){
        if(person.getPhoto()!=null) {//se il contatto ha una foto me lo mette
            try {
                Bitmap bm = RoundedImageView.getCroppedBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(),
                        Uri.parse(person.getPhoto())), 500);
                targetContact.setImageDrawable(new BitmapDrawable(myContext.getResources(), bm));
            } catch (Exception e) {
                targetContact.setImageResource(R.drawable.selecttarget);
                e.printStackTrace();
            }
        }
        else{//se non ce l'ha me lo metto la foto di default di bersaglio.
            targetContact.setImageResource(R.drawable.selecttarget);
        }
    }

    /**
     * Shows a centered, focusable popup with two choices. Discard resets the shared state and
     * closes the screen; the other button only dismisses the popup so editing can go on. If no
     * inflater or view is obtained, nothing is shown and the back press has no visible effect.
     */
    private void callPopupDiscard(){
        View popupView=null;
        LayoutInflater layoutInflater
                = (LayoutInflater)getBaseContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        if(layoutInflater != null) {
            popupView = layoutInflater.inflate(R.layout.popup_discard, null);
        }
        if(popupView!= null){
            popupWindow = new PopupWindow(
                    popupView,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    true);
            popupWindow.setTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
            View button = popupView.findViewById(R.id.buttonDiscard);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    person.reset();
                    getCursor.onReset();
                    finish();
                    popupWindow.dismiss();
                }
            });

            button = popupView.findViewById(R.id.buttonNoDiscard);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });
        }
    }

    /**
     * Asks before deleting the stored note; confirming deletes by getIdDbDelete() and closes the
     * screen, while cancelling only dismisses the popup.
     */
    private void callPopupDelete(){
        View popupView=null;
        LayoutInflater layoutInflater
                = (LayoutInflater)getBaseContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        if(layoutInflater != null) {
            popupView = layoutInflater.inflate(R.layout.popup_security_delete, null);
        }
        if(popupView!= null){
            popupWindow = new PopupWindow(
                    popupView,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    true);
            popupWindow.setTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
            View button = popupView.findViewById(R.id.buttonCeckmarkDelete);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no stored id the delete is skipped, but the screen still closes.
                    if(person.getIdDbDelete()!=null)
                    findEditPersonMethod.deleteNoteFromIdContact(person.getIdDbDelete());
                    popupWindow.dismiss();
                    person.reset();
                    getCursor.onReset();
                    finish();
                }
            });

            button = popupView.findViewById(R.id.buttonNoDelete);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });
        }
    }
}
