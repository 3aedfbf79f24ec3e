/*
 * Connects the notes table of DataBaseRn with the phone's contacts. It finds notes by phone number
 * or stored contact id, reads a contact's name and photo from the contacts provider, and inserts,
 * updates, refreshes or deletes notes. Most queries go through the one shared SimpleCursorLoader:
 * they are configured with setAllSimpleCursor, run with loadInBackground, and each cursor is then
 * passed to onCanceled. Methods that touch the table open db themselves and close it before they
 * return, and the db and loader fields are shared by all of them.
 */
package dell.remembernote;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.widget.Toast;

class FindEditPersonMethod {

    //ATTRIBUTI
    private Context myContext;
    private DataBaseRn db;
    /**
     * One loader serves every query. Each query is configured with setAllSimpleCursor and loaded
     * before the next one is configured.
     */
    private SimpleCursorLoader operationCursor;

    //COSTRUTTORI

    FindEditPersonMethod(Context myContext){
        this.myContext=myContext;
        operationCursor=new SimpleCursorLoader(myContext);
        db = new DataBaseRn(myContext);
    }

    //METODI


    Person getParametersDbFromNumberPhone(String number){
        if(number==null)
            return null;

        db.open();
        Person p = new Person();
        operationCursor.setAllSimpleCursor(db, SimpleCursorLoader.TipoQuery.GetAllDb,
                null, null, null, null);
        Cursor c = operationCursor.loadInBackground();
        db.close();
        int icontactid;
        int iid;
        if(c!=null && c.moveToFirst()){
            icontactid = c.getColumnIndex(DataBaseRn.KEY_PHONECONTACTID);
            iid = c.getColumnIndex(DataBaseRn.KEY_ID);
            do{
                // A lookup that throws for one note is printed and the scan goes on with the next
                // note. Each note's contact cursor is closed in finally.
                Cursor records = null;
                try {

                    // The stored phonecontactid is used as a raw contact id here, which matches
                    // the RAW_CONTACT_ID that getContactIdFromRubric stores.
                    String id = c.getString(icontactid);
                    //operazioni con pref e controlli necessari
                    operationCursor.setAllSimpleCursor(null , SimpleCursorLoader.TipoQuery.GetParametersRubric,
                            null, Phone.RAW_CONTACT_ID + " = ?", new String[]{id},
                            Phone.CONTENT_URI);
                    records = operationCursor.loadInBackground();

                    // records is not checked for null; a null cursor throws, the catch prints it,
                    // and the scan moves on to the next note.
                    while (records.moveToNext()) {
                        String phonerecord = records.getString(records.getColumnIndex(Phone.NUMBER));
                        //controllo
                        if (PhoneNumberUtils.compare(phonerecord, number)) {
                            int iname;
                            //utilizzo la variabile numero che abbia un indice corrente nel mentre che chiamo l'altroo vettore stringa
                            p.setIdDbDelete(c.getString(iid));
                            p.setIdContact(c.getString(icontactid));
                            iname = c.getColumnIndex(DataBaseRn.KEY_NAME);
                            p.setName(c.getString(iname));
                            iname = c.getColumnIndex(DataBaseRn.KEY_NOTA);
                            p.setNota(c.getString(iname));
                            iname = c.getColumnIndex(DataBaseRn.KEY_PHOTO);
                            p.setPhoto(c.getString(iname));
                            String msg = myContext.getString(R.string.receivercall_find) + "\n" + p.getName() + " : " + phonerecord;
                            Toast.makeText(myContext, msg, Toast.LENGTH_LONG).show();
                            // The return inside try still runs the finally below, so records also
                            // reaches onCanceled on this path, after c.
                            operationCursor.onCanceled(c);
                            operationCursor.reset();
                            return p;

                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                } finally {
                    operationCursor.onCanceled(records);
                }
            }while(c.moveToNext());
        }
        operationCursor.onCanceled(c);
        operationCursor.reset();
        return p;
    }

    /**
     * Upserts by name. A row with the same name gets its name, note and photo replaced and keeps
     * its phonecontactid. Only when no row matched is the contact id added and a new row inserted,
     * so saving "Anna" twice updates the first row. Returns false only when the insert returns -1;
     * a null Person returns false without opening the database.
     */
    boolean addNoteFloating(Person p){

        if(p==null)
            return false;
        db.open();
        ContentValues cv = new ContentValues();
        cv.put(DataBaseRn.KEY_NAME, p.getName());
        cv.put(DataBaseRn.KEY_NOTA, p.getNota());
        cv.put(DataBaseRn.KEY_PHOTO , p.getPhoto());


        // update returns how many rows changed, and every row sharing the name gets the same
        // values.
        int i=db.getOurDatabase().update(DataBaseRn.KEY_TABELLA,  cv,DataBaseRn.KEY_NAME + "=?", new String[] {p.getName()});
        if(i<=0){
            cv.put(DataBaseRn.KEY_PHONECONTACTID, p.getIdContact());
            if(db.getOurDatabase().insert(DataBaseRn.KEY_TABELLA,//nome tabella dove inserire
                null,//null column hack parameter
                cv)//oggetto da inserire
                == -1) {
                    // The database is closed on the failure path too, so open and close stay
                    // paired.
                    db.close();
                    return false;
                }
        }
        db.close();
        return true;
    }

    /**
     * Resolves number in three provider queries. PhoneLookup gives the contact _ID; the Data table
     * gives a RAW_CONTACT_ID for that contact, stored as idContact; the Phone rows of that raw
     * contact give the display name and photo URI. If PhoneLookup finds nothing, the Person comes
     * back with no fields set, and a null number gives null. The notes table is not opened here.
     */
    Person getContactIdFromRubric(String number){
        if(number==null)
            return null;
        long id = -1;
        long idPhone =-1;
        Cursor c = null;
        Person p= new Person();
        //id CONTACT
        Uri desiredUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        //set uri
        //dtrie è il parametro per ritornare questo cursore contenente solo _id
        operationCursor.setAllSimpleCursor(null, SimpleCursorLoader.TipoQuery.GetParametersRubric, new String[]{PhoneLookup._ID}, null, null, desiredUri);
        try {
            c = operationCursor.loadInBackground();
            if (c != null) {
                // When several contacts share the number, id ends as the _ID of the last row.
                while (c.moveToNext()) {
                    id = c.getLong(c.getColumnIndexOrThrow(PhoneLookup._ID));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            operationCursor.onCanceled(c);
        }

        //id PHONE
        if (id != -1) {
            operationCursor.setAllSimpleCursor(null, SimpleCursorLoader.TipoQuery.GetParametersRubric,
                    new String[]{ContactsContract.Data.RAW_CONTACT_ID}, ContactsContract.Data.CONTACT_ID + " = ? ", new String[]{"" + id}, ContactsContract.Data.CONTENT_URI);
            try {
                c = operationCursor.loadInBackground();
                // Only the first Data row is read, so a contact with several raw contacts gives
                // whichever comes first.
                if (c != null && c.moveToNext()) {
                    idPhone = c.getLong(c.getColumnIndexOrThrow(ContactsContract.Data.RAW_CONTACT_ID));
                    p.setIdContact(String.valueOf(idPhone));
                }
            } finally {
                operationCursor.onCanceled(c);
            }

            // If no Data row was found, idPhone is still -1 and the Phone query looks for raw
            // contact -1.
            try {
                operationCursor.setAllSimpleCursor(null , SimpleCursorLoader.TipoQuery.GetParametersRubric,
                        null, Phone.RAW_CONTACT_ID + " = ?", new String[] {String.valueOf(idPhone)},
                        Phone.CONTENT_URI);
                c = operationCursor.loadInBackground();
                if (c != null && c.moveToNext()) {
                    int i;
                    i = c.getColumnIndex(Phone.DISPLAY_NAME);
                    p.setName(c.getString(i));
                    i = c.getColumnIndex(Phone.PHOTO_URI);
                    p.setPhoto(c.getString(i));
                }
            } catch (Exception e) {
                // A failure while reading the Phone row clears the photo; a name already set
                // stays.
                p.setPhoto(null);
                e.printStackTrace();
            } finally {
                operationCursor.onCanceled(c);
            }
        }
        operationCursor.reset();

        return p;

    }

    /**
     * Reads name and photo again from the contacts provider for every stored note and writes them
     * back. Unlike getParametersDbFromNumberPhone, it keeps db open through the loop because each
     * note ends with an update. A failure for one note is printed and the loop goes on; a failure
     * outside the per-note try ends the loop, and db is still closed afterwards.
     */
    void refreshAllDatabaseForView(){

        db.open();
        //--prima cosa aggiorno la lUri con _id e verifico che ci sia-------
        operationCursor.setAllSimpleCursor(db , SimpleCursorLoader.TipoQuery.GetAllDb, null, null, null, null);
        Cursor c = operationCursor.loadInBackground();
        if(c!=null && c.moveToFirst()){
            try {
                int idName = c.getColumnIndex(DataBaseRn.KEY_PHONECONTACTID);//primo elemento del cursore
                //faccio un ciclo per cercare il primo elemento del cursore
                do {
                    long id = c.getLong(idName);
                    //------------------------------------------------------------------------------
                    // non ho capito come fare con Contacts.CONTENT_URI out of project
                    operationCursor.setAllSimpleCursor(null , SimpleCursorLoader.TipoQuery.GetParametersRubric,
                            null, null, null, ContentUris.withAppendedId(RawContacts.CONTENT_URI, id));
                    Cursor q = null;
                    try {
                        q = operationCursor.loadInBackground();
                        if ((q != null) && (q.moveToFirst())) {
                            //---------------  ALL ITEM REFRESH -----
                            // refresh photo, name ecc
                            String idPhone = q.getString(q.getColumnIndex(Contacts._ID));
                            String name = q.getString(q.getColumnIndex(Contacts.DISPLAY_NAME));
                            //I prendo l'URI DELLA FOTO riferito sempre a phone
                            /*
                            PROBLEMA: il contact id è indice per rubrica.
                            quindi io ho l'uri che punta all'indice ma io mi
                            ritrovo l'id riferito al phone
                             */
                            String photo = null;
                            Cursor records = null;
                            try {
                                operationCursor.setAllSimpleCursor(null , SimpleCursorLoader.TipoQuery.GetParametersRubric,
                                        null, Phone.RAW_CONTACT_ID + " = ?", new String[]{idPhone},
                                        Phone.CONTENT_URI);
                                records = operationCursor.loadInBackground();
                                if (records != null) {
                                    // When the raw contact has several phone rows, photo ends as
                                    // the thumbnail of the last row; with none it stays null.
                                    while(records.moveToNext()){
                                        photo = records.getString(records.getColumnIndex(Phone.PHOTO_THUMBNAIL_URI));
                                        // suppongo un solo record anche perchè non possiamo avere due insert con lo
                                        //stesso id in questo modo. Potrei mettere la query all'inizio con *.
                                        //Il problema però rimane perchè noi dobbiamo poter cmq
                                        //modificare la nota di cui potrebbe non esserci la foto
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                operationCursor.onCanceled(records);
                            }
                            //modifica -----------------
                            /*faccio update della nota con i dati prelevati*/
                            ContentValues cv = new ContentValues();
                            // A null photo is written too, so a contact with no thumbnail clears
                            // the stored photo; the note column is left untouched.
                            cv.put(DataBaseRn.KEY_PHOTO, photo);
                            cv.put(DataBaseRn.KEY_NAME, name);
                            // Every note with this phonecontactid is updated, not only the current
                            // row.
                            db.getOurDatabase().update(DataBaseRn.KEY_TABELLA, cv, DataBaseRn.KEY_PHONECONTACTID + "=?", new String[]{idPhone});
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        operationCursor.onCanceled(q);
                    }
                } while (c.moveToNext());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        db.close();
        operationCursor.onCanceled(c);
        operationCursor.reset();
    }

    /**
     * Inserts a note only when the Person has a name and a contact id other than "-1", the value
     * that marks a number not in the contacts; otherwise it only shows a toast asking for a
     * contact. It does not look for an existing row first, so calling it again stores a second
     * row.
     */
    void addNoteActivity(Person p){
        if(p==null)
            return;
        ContentValues cv = new ContentValues();
        // getIdContact() must not be null once the name is set, since compareTo is called on it.
        if(p.getName()!=null && p.getIdContact().compareTo("-1")!=0) {
            //devo ricavare _ID dal numero di telefono che mi ricavo se in un if
            //confrontando quell'id con quello insert nel database
            cv.put(DataBaseRn.KEY_NAME, p.getName());
            cv.put(DataBaseRn.KEY_PHONECONTACTID, p.getIdContact());
            cv.put(DataBaseRn.KEY_NOTA, p.getNota());
            cv.put(DataBaseRn.KEY_PHOTO, p.getPhoto());
            db.open();
            db.getOurDatabase().insert(DataBaseRn.KEY_TABELLA, null, cv);
            db.close();
            String msg = myContext.getString(R.string.inserteditcontactdb_insert) + "\n" + p.getName();
            Toast.makeText(myContext, msg, Toast.LENGTH_LONG).show();
        }
        else{
            String msg = myContext.getString(R.string.inserteditcontactdb_question_contact);
            Toast.makeText(myContext,msg,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates every row whose name equals p's name and overwrites name, contact id, note and photo
     * with p's values. With a null name nothing is updated, yet the toast still shows.
     */
    void editNotaActivity(Person p){
        if(p==null)
            return;

        db.open();
        ContentValues cv = new ContentValues();
        cv.put(DataBaseRn.KEY_NAME, p.getName());
        cv.put(DataBaseRn.KEY_PHONECONTACTID, p.getIdContact());
        cv.put(DataBaseRn.KEY_NOTA, p.getNota());
        cv.put(DataBaseRn.KEY_PHOTO, p.getPhoto());
        if(p.getName()!=null) {
            db.getOurDatabase().update(DataBaseRn.KEY_TABELLA, cv, DataBaseRn.KEY_NAME + "=?",
                    new String[]{p.getName()});
        }
        String msg = myContext.getString(R.string.inserteditcontactdb_mod) + "\n" + p.getName();
        Toast.makeText(myContext,msg,Toast.LENGTH_LONG).show();
        db.close();
    }

    /**
     * Returns true for the id "-1" without querying; otherwise it returns true when at least one
     * note stores that phonecontactid. A null id gives false, and the database is opened and
     * closed even for "-1".
     */
    boolean controlExistNameDbFromIdContact(String idcontact){
        if(idcontact == null)
            return false;
        boolean flag = false;
        db.open();
        //controllo che non sia un id PubblicoPersonale o un nuovo contatto
        if(idcontact.compareTo("-1") == 0)
            flag=true;
        else {
            // queryNumEntries counts the matching rows, so two notes for contact "57" give 2 and
            // the flag becomes true.
            long id = DatabaseUtils.queryNumEntries(db.getOurDatabase(), DataBaseRn.KEY_TABELLA,
                    "phonecontactid = ?", new String[]{idcontact});
            if(id>0)
                flag=true;
        }
        db.close();
        return flag;
    }

    /**
     * Loads the first note whose phonecontactid equals idContact into a new Person. With no match
     * the Person keeps its defaults, and a null id returns null. The whole SELECT goes in the
     * selection slot with the GetDbParametersFromNumber type, and arrayargs supplies its bound
     * value.
     */
    Person getParametersDbFromIdContact(String idContact){
        if(idContact == null)
            return null;
        int inumber;
        int iname;
        Person p = new Person();
        db.open();
        String arrayargs[] = {idContact};
        operationCursor.setAllSimpleCursor(db , SimpleCursorLoader.TipoQuery.GetDbParametersFromNumber,
                null, "SELECT * FROM " + DataBaseRn.KEY_TABELLA + " WHERE " + DataBaseRn.KEY_PHONECONTACTID + "=?",
                arrayargs, Phone.CONTENT_URI);
        Cursor c = operationCursor.loadInBackground();
        if(c!=null && c.moveToFirst()){
            inumber = c.getColumnIndex(DataBaseRn.KEY_ID);
            p.setIdDbDelete(c.getString(inumber));
            inumber = c.getColumnIndex(DataBaseRn.KEY_PHONECONTACTID);
            p.setIdContact(c.getString(inumber));
            iname = c.getColumnIndex(DataBaseRn.KEY_NAME);
            p.setName(c.getString(iname));
            iname = c.getColumnIndex(DataBaseRn.KEY_NOTA);
            p.setNota(c.getString(iname));
            iname = c.getColumnIndex(DataBaseRn.KEY_PHOTO);
            p.setPhoto(c.getString(iname));
        }
        db.close();
        operationCursor.onCanceled(c);
        operationCursor.reset();
        return p;
    }

    // cancella la nota con l'_id dato, se diverso da -1; false only when the delete failed
    boolean deleteNoteFromIdContact(String id){
        if(id==null)
            return true;
        db.open();
        // remove compares id with the note's _id, not with a contact id. "12" deletes row 12,
        // while "-1" skips remove and returns true. parseInt throws NumberFormatException for text
        // that is not a number.
        int idint = Integer.parseInt(id);
        boolean removed = true;
        if (idint != -1) {
            removed = db.remove(idint);
        }
        db.close();
        return removed;
    }

}
