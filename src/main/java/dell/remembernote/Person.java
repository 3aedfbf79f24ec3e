package dell.remembernote;

/**
 * Mutable holder for one looked-up contact and its note. "-1" is the initial and reset value of
 * idDbDelete.
 */
class Person // Class for scroll information data
{
    private String idDbDelete="-1",idContact=null,name=null,nota=null,photo=null;

    String getIdDbDelete(){return idDbDelete;} // Used for database
    String getIdContact(){return idContact;}  // Your contact in Android
    String getName(){return name;}  // Your contact in Android
    String getNota(){return nota;}  // This is a note
    String getPhoto(){return photo;}  // Your photo in Android

    void setIdDbDelete(String string){idDbDelete=string;} // Used for database
    void setIdContact(String string){idContact=string;} // Your contact in Android
    void setName(String string){name=string;} // Your contact in Android
    void setNota(String string){nota=string;} // This is a note
    void setPhoto(String string){photo=string;} // Your photo in Android

    /**
     * Counts as a match only when both contact id and name are set; note and photo may stay null.
     */
    boolean verification(){return idContact != null && name != null;}

    /**
     * Restores exactly the values the field initializers give.
     */
    void reset()
    {
        idDbDelete="-1";
        idContact=null;
        name=null;
        nota=null;
        photo=null;
    }
}
