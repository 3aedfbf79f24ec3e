/*
 * Keeps one SQLite table of contact notes. The helper creates the table on first use and rebuilds
 * it when the version changes. open() connects and keeps a writable handle, which callers reach
 * through getOurDatabase(), and remove() deletes one row by its _id. open() must run before
 * getOurDatabase(), remove() or close(), since the helper and the handle stay null until then.
 */
package dell.remembernote;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseRn {


    // impostazioni di base
    private static final String DATABASE_NAME = "rememberDb";
    /**
     * Raising this value makes onUpgrade run on existing installs, which drops the table with
     * every stored note and creates it empty again.
     */
    private static final int DATABASE_VERSION = 2;

    private DbHelper ourHelper;
    private Context ourContext;
    private SQLiteDatabase ourDatabase;

    static final String KEY_ID = "_id";
    static final String KEY_PHONECONTACTID = "phonecontactid";
    static final String KEY_NAME = "name";
    static final String KEY_NOTA = "nota";
    static final String KEY_PHOTO = "photo";

    static final String KEY_TABELLA = "tabella1";

    SQLiteDatabase getOurDatabase()
    {
        return ourDatabase;
    }

    DataBaseRn(Context c)
    {
        ourContext = c;
    }


    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // creo il database
            db.execSQL("CREATE TABLE "+ KEY_TABELLA + "( " +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    " " + KEY_PHONECONTACTID + " LONG, " +
                    " " + KEY_NAME +" text not null, " +
                    " "+ KEY_NOTA +" text not null, " +
                    " " + KEY_PHOTO + " text" +
                    ");");


        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion)
        {
            // upgrade il database se esiste
            db.execSQL("DROP TABLE IF EXISTS " + KEY_TABELLA);
            // The table is rebuilt with the same layout as a fresh install, so old rows are not
            // carried over.
            onCreate(db);
        }

    }

    // apro il database
    public DataBaseRn open() throws SQLException
    {
        // Each call builds a new helper, so every open() needs a close() before the next open()
        // replaces ourHelper.
        ourHelper = new DbHelper(ourContext);
        ourDatabase = ourHelper.getWritableDatabase();
        return this;
    }

    // chiudo il database
    void close()
    {
        ourHelper.close();
    }

    boolean remove(long id)
    {
        // The id is a long, so the quoted literal holds only digits and maybe a minus sign. The
        // INTEGER affinity of _id lets '12' match row 12. An id with no row deletes nothing and
        // still returns true.
        String sql = "DELETE FROM " + KEY_TABELLA + " WHERE " + KEY_ID
                + " = '" + String.valueOf(id) + "'";
        try{
            ourDatabase.execSQL(sql);
        }
        catch (Exception e){
            // A failed delete is printed and returns false, so the caller knows the note is still
            // stored.
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
