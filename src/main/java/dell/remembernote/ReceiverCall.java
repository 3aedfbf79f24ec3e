package dell.remembernote;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

/**
 * Sticky service that listens for phone state. On a call it shows the floating note window or a
 * notification, and on hang-up it restores the main notification.
 */
public class ReceiverCall extends Service {

    private Context myContext;
    private NotificationToolBar notificationBar;
    public static Boolean incomingCall = false;
    final BroadcastReceiver myReceiverBroadcast = new MyReceiverBroadcast();
    private FindEditPersonMethod findEditPersonMethod;
    private boolean floatingWindowActive;
    private SharedPreferences sharedPrefs;
    /**
     * Shared through the static methods at the bottom. It stays null until onCreate runs, so
     * receiverPerson returns null and setNoteServiceForNotification throws before then.
     */
    private static Person  person;


    @Override
    public void onCreate() // One-time action Create
    {
        super.onCreate();
        MyHandler.attach(this);

        myContext = getApplicationContext();
        findEditPersonMethod = new FindEditPersonMethod(myContext);
        person = new Person();
        notificationBar = new NotificationToolBar(myContext);
        floatingWindowActive = false; // Floating turned off
        incomingCall = false; // Stop outgoing calls
        IntentFilter intentFilter = new IntentFilter();
        IntentFilter intentFilterOut = new IntentFilter();
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        intentFilterOut.addAction("android.permission.CALL_PRIVILEGED");
        // One receiver is registered under two filters. A single unregisterReceiver in onDestroy
        // removes both registrations.
        registerReceiver(receiverCall, intentFilterOut);
        registerReceiver(receiverCall, intentFilter);

        IntentFilter filter = new IntentFilter("youWillNeverKillMeRememberNote");
        registerReceiver(myReceiverBroadcast, filter);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean settingServiceName = sharedPrefs.getBoolean("settingServiceName",true); //if serviceName is in stop (true = service on)
        Boolean settingNotificationPrincipal = sharedPrefs.getBoolean("settingNotificationPrincipal",true);
        if (settingServiceName && settingNotificationPrincipal) {notificationBar.principalNotification();} // Run the notification if it has not done it

        //Fast refresh field for the notes
        findEditPersonMethod.refreshAllDatabaseForView();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);
        // After the system kills the service it is recreated and called again with a null intent,
        // which this method never reads.
        return Service.START_STICKY;
    }

    //Avvio l'alarm manager finchÃ¨ non viene avviato l'onDestroy quindi avvio il service prima
    @Override
    public void onTaskRemoved(Intent rootIntent)  // remove Android Task
    {
        PendingIntent pendingIntent = PendingIntent.getService(this, 1, new Intent(myContext, ReceiverCall.class), PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Fires 15 seconds later. Request code 1 means it replaces an alarm already pending from
        // MyHandler or MyReceiverBroadcast.
        if (alarmManager != null) {alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15000, pendingIntent);}
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public void onDestroy() {

        notificationBar.clearFloating();

        stopService(new Intent(myContext, ReceiverCall.class)); //stop ReceiverCall service

        // MyReceiverBroadcast handles this action and schedules ReceiverCall again, unless the
        // service still shows as running or is switched off.
        sendBroadcast(new Intent("youWillNeverKillMeRememberNote"));

        try
        {
            // Both are in one try, so if the first call throws, the second receiver stays
            // registered.
            unregisterReceiver(receiverCall);
            unregisterReceiver(myReceiverBroadcast);
        }catch (Exception e){e.printStackTrace();}

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent){return null;}

    BroadcastReceiver receiverCall = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            // Read on every broadcast, so switching the service off takes effect without
            // restarting it.
            if (sharedPrefs.getBoolean("settingServiceName",true)) // If is true the user has turned off in settings. (true = service started)
            {
                String stateExtra;

                if (intent.hasExtra(TelephonyManager.EXTRA_STATE)){stateExtra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);}else stateExtra = null;

                if (stateExtra != null)
                {
                    // Null when the broadcast carries no number, as on an outgoing call's
                    // OFFHOOK; callFloating then shows nothing.
                    String numberPhone = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);


                    switch (stateExtra)
                    {
                        case "RINGING": callFloating(numberPhone); //Incoming call
                            break;
                        // An answered incoming call goes from RINGING to OFFHOOK. The
                        // floatingWindowActive guard keeps that second broadcast from repeating
                        // the lookup.
                        case "OFFHOOK":if (!floatingWindowActive) {callFloating(numberPhone);} //Outgoing call
                            break;
                        case "IDLE":
                            // Teardown and restoring the main notification happen only if a window
                            // or call notification was shown for this call.
                            if (floatingWindowActive) // Stop call
                            {
                                notificationBar.clearFloating(); // Clear floating and all services
                                stopService(new Intent(myContext, FloatingWindowActivity.class)); // MAIN removal
                                floatingWindowActive = false; // Floating turned off
                                incomingCall = false;
                                person.reset();
                                Boolean settingNotificationPrincipal = sharedPrefs.getBoolean("settingNotificationPrincipal",true); //if serviceNotificationPrincipal is in stop (true = notification on)
                                if (settingNotificationPrincipal)
                                    notificationBar.principalNotification(); //Notification TRUE
                            }
                            break;
                    }
                }
            }
        }
    };

    private void callFloating(String cellPhoneNumber)
    {
        // Skipped entirely while a floating window is already showing, or when the call has no number.
        if (!FloatingWindowActivity.stateFloating && cellPhoneNumber != null)  // If is false the floating has not started yet.
        {

            person = findEditPersonMethod.getParametersDbFromNumberPhone(cellPhoneNumber); //searching database

            // The main notification is cleared only when a window or call notification is shown,
            // so a call that shows nothing leaves it as it was.
            if (person.verification()) // The note exists in the database
            {
                try{notificationBar.clearFloating();}catch (Exception e){e.printStackTrace();} // clear of all
                try {startService(new Intent(this, FloatingWindowActivity.class));}catch (Exception e){e.printStackTrace();} // MAIN start
                floatingWindowActive = true; // Floating turned on

            }else // The rubric is truncated
            {
                person = findEditPersonMethod.getContactIdFromRubric(cellPhoneNumber); // search the android address book
                person.setNota("");
                // A contact id of "-1" is treated as no match: no notification is posted and
                // floatingWindowActive stays false.
                if (person != null && person.getIdContact() != null && person.getIdContact().compareTo("-1") != 0)
                {
                    try{notificationBar.clearFloating();}catch (Exception e){e.printStackTrace();} // clear of all
                    notificationBar.addRemoveNotification(person.getName(),person.getNota()); // Add notification
                    floatingWindowActive = true;
                }
            }
        }
    }

    /**
     * Returns the shared instance, so callers see later resets and replacements.
     */
    public static Person receiverPerson(){return person;}

    public static void setNoteServiceForNotification(String nota){person.setNota(nota);}
}
