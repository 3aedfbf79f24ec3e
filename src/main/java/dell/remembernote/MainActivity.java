/*
 * Home screen that lists every stored note in a grid and opens InsertEditActivity to view, edit or
 * create notes. refreshListView loads the rows from DataBaseRn through SimpleCursorLoader and runs
 * on every onStart and onResume. A row click copies that row into the static Person returned by
 * getPerson(), which InsertEditActivity reads when it is created; a long click asks before
 * removing the row. onCreate applies the saved language, asks for overlay permission on Android M
 * and later, and requests contact and phone-state permissions. onStart starts the ReceiverCall
 * service unless a setting turns it off.
 */
package dell.remembernote;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.util.Locale;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private Context mContext;
    private DataBaseRn db;
    private static final int RESULT_SETTINGS=1;
    private Toolbar mToolbar;
    private SimpleCursorLoader operationCursor;
    private SharedPreferences sharedStartStop;
    private GridView listView;
    private Cursor cursorAll;
    private PopupWindow popupWindow;
    /**
     * Static, so InsertEditActivity can read it through getPerson(); filled by the grid's item
     * click.
     */
    private static Person person;
    private RequestPermissionHandler mRequestPermissionHandler;
    /**
     * Request codes for the runtime permission request and for the overlay settings screen.
     */
    public static final int MY_PERMISSIONS_REQUEST_CONTACTS_PHONE = 123, MY_PERMISSIONS_REQUEST_OVERLAY = 1234;

    @Override
    protected void onStart(){

        refreshListView();

        // The service is started unless the preference is stored as false; a missing preference
        // counts as true.
        if(sharedStartStop.getBoolean("settingServiceName", true)) {
            Intent intent=new Intent(MainActivity.this, ReceiverCall.class);
            try {
                startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ContentValues", "Exception_RememberNote_M: " +
                        Log.getStackTraceString(e));
            }
        }
        setSupportActionBar(mToolbar);
        mContext=getApplicationContext();
        // Listeners are set again on every onStart, and each call replaces the previous ones.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The click position moves the cursor to the row, while the row id passed by the grid
            // becomes the Person's stored id, which InsertEditActivity uses to choose edit mode
            // and to delete.
            if(cursorAll!=null)
            if (cursorAll.moveToPosition(position)) {
                person.setIdDbDelete(String.valueOf(id));
                    person.setName(cursorAll.getString(cursorAll.getColumnIndex("name")));
                    person.setIdContact(cursorAll.getString(cursorAll.getColumnIndex("phonecontactid")));
                    person.setNota(cursorAll.getString(cursorAll.getColumnIndex("nota")));
                    person.setPhoto(cursorAll.getString(cursorAll.getColumnIndex("photo")));
                    Intent in = new Intent(mContext, InsertEditActivity.class);
                    startActivity(in);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so the item click listener is not also
                // triggered.
                callPopupDelete(id);
                return true;
            }
        });
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContext=getApplicationContext();
        FindEditPersonMethod findEditPersonMethod=new FindEditPersonMethod(mContext);
        // A fresh Person is stored in the static field each time this screen is created.
        person =new Person();

        mRequestPermissionHandler = new RequestPermissionHandler();
        mToolbar=findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setTitleTextColor(Color.WHITE);
        cursorAll=null;
        operationCursor=new SimpleCursorLoader(mContext);
        db=new DataBaseRn(this);
        listView=findViewById(R.id.listViewNote);
        sharedStartStop= PreferenceManager.getDefaultSharedPreferences(this);

        // If the setting has never been stored, the device language is kept. Because this runs
        // after setContentView, it affects only resources resolved from here on.
        String languages=PreferenceManager.getDefaultSharedPreferences(this).
                getString("settingChangeLanguages", Locale.getDefault().getLanguage());
        Locale locale=new Locale(languages);
        Resources res=getResources();
        DisplayMetrics displayMetrics=res.getDisplayMetrics();
        Configuration configuration=res.getConfiguration();
        configuration.locale=locale;
        res.updateConfiguration(configuration, displayMetrics);
        findEditPersonMethod.refreshAllDatabaseForView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent popup = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(popup, MY_PERMISSIONS_REQUEST_OVERLAY);
            }
        }
        checkPermission();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==R.id.action_settings){//se vado nelle impostazioni
            startActivityForResult(new Intent(getApplicationContext(), SettingActivity.class),
                    RESULT_SETTINGS);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded to the handler that issued the request in checkPermission.
        mRequestPermissionHandler.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshListView();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The loader is cancelled with the current grid cursor and then reset.
        operationCursor.onCanceled(cursorAll);
        operationCursor.onReset();
    }

    @Override
    public void onClick(View v) {
        // Each click routed here opens InsertEditActivity without touching the shared Person, so
        // that screen sees whatever getPerson() holds at that moment.
        Intent newNote=new Intent(mContext, InsertEditActivity.class);
        startActivity(newNote);
    }

    public void checkPermission(){
        // On failure a short toast is shown; success needs no action.
        mRequestPermissionHandler.requestPermission(this, new String[] {
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE }, MY_PERMISSIONS_REQUEST_CONTACTS_PHONE,
                new RequestPermissionHandler.RequestPermissionListener() {
            @Override
            public void onSuccess() {
                // all permissions are accepted at this moment
            }

            @Override
            public void onFailed() {
                Toast.makeText(MainActivity.this, "request permission failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns the static field itself, so changes made through it by InsertEditActivity are seen
     * here too.
     */
    public static Person getPerson(){
        return person;
    }

    private void refreshListView(){

        // The list's last cursor is replaced below, so it is closed first.
        if(cursorAll!=null) cursorAll.close();
        // The database is opened only for the load and closed right after, before the adapter
        // reads the cursor.
        db.open();
        operationCursor.setAllSimpleCursor(db, SimpleCursorLoader.TipoQuery.GetAllDb,
                null, null, null, null);
        cursorAll=operationCursor.loadInBackground();
        db.close();
        MyCursorAdapter myCursorAdapter;
        // moveToFirst also checks that there is at least one row; with none, the adapter gets a
        // null cursor and the grid shows nothing.
        if(cursorAll!=null&&cursorAll.moveToFirst()) {
            myCursorAdapter = new MyCursorAdapter(this, android.R.layout.simple_expandable_list_item_2,
                    cursorAll, new String[]{"name"}, new int[]{android.R.id.text1}, 0);
        }
        else{
            myCursorAdapter = new MyCursorAdapter(this, android.R.layout.simple_expandable_list_item_2,
                    null, new String[]{"name"}, new int[]{android.R.id.text1}, 0);
        }
        listView.setAdapter(myCursorAdapter);
    }

    private void callPopupDelete(final long id){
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
                    db.open();
                    // The row is removed by the grid's row id, and the grid is reloaded before the
                    // popup closes.
                    db.remove(id);
                    db.close();
                    refreshListView();
                    popupWindow.dismiss();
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
