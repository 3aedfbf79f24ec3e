package dell.remembernote;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Runs one query at a time for its callers, who call loadInBackground() directly. The cursor is
 * filled before it is returned, so it stays readable after the caller closes the database.
 */
public class SimpleCursorLoader extends AsyncTaskLoader<Cursor> {

    enum TipoQuery {GetAllDb, GetParametersRubric, GetDbParametersFromNumber}

    private DataBaseRn db;
    private TipoQuery tipoQuery;
    private String[] projection;
    private String selection;
    private String[] selectionArgs;
    private Uri uri;
    private Cursor cursor;

    SimpleCursorLoader(Context context){super(context);}

    void setAllSimpleCursor(DataBaseRn db, TipoQuery tipoQuery, String[] projection, String selection,
                            String[] selectionArgs, Uri uri)
    {
        this.db = db;
        this.tipoQuery = tipoQuery;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.uri = uri;
    }

    @Override
    public Cursor loadInBackground() {
        // A cursor loaded before is not closed here: its caller may still be reading it.
        switch (tipoQuery) {
            case GetAllDb:
                cursor = db.getOurDatabase().query(DataBaseRn.KEY_TABELLA, projection, null, null,
                        null, null, null);
                break;
            case GetDbParametersFromNumber: // selection holds the whole SQL
                cursor = db.getOurDatabase().rawQuery(selection, selectionArgs);
                break;
            default: // GetParametersRubric: the contacts
                cursor = getContext().getContentResolver().query(uri, projection, selection,
                        selectionArgs, null);
        }
        if (cursor != null) cursor.getCount();
        return cursor;
    }

    @Override
    public void onCanceled(Cursor c) {
        if (c != null && !c.isClosed()) c.close();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onCanceled(cursor);
        cursor = null;
    }
}
