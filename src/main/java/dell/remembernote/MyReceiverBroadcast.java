/*
 * Restarts the ReceiverCall service when the device finishes booting, when power is connected or
 * disconnected, or when the custom broadcast that ReceiverCall sends from onDestroy arrives. It
 * does so only if the user setting settingServiceName is on, with a missing value counting as on,
 * and the service is not already listed as running. turnOn then asks the alarm manager to start
 * the service one second later.
 */
package dell.remembernote;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

public class MyReceiverBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context); // Create sharedPreferences
        boolean settingServiceName = sharedPreferences.getBoolean("settingServiceName",true); // Variable settingServiceName in false = the service is turned off by the user

        if (!isMyServiceRunning(ReceiverCall.class,context)&& settingServiceName) // Verification variable and method
        {
            String action = intent.getAction();

            // A null action, or any action not listed below, does nothing.
            if (action != null)
                switch (action)
                {
                    case "android.intent.action.BOOT_COMPLETED": turnOn(context);
                        break;
                    case "android.intent.action.ACTION_POWER_CONNECTED": turnOn(context);
                        break;
                    case "android.intent.action.ACTION_POWER_DISCONNECTED": turnOn(context);
                        break;
                    case "youWillNeverKillMeRememberNote": turnOn(context);
                        break;
                }
        }
    }

    private void turnOn(Context context)
    {
        // The request code and intent are the same as those of the alarms in MyHandler and
        // ReceiverCall.onTaskRemoved, so setting this replaces a pending one. For example, a 15000
        // ms alarm from onTaskRemoved followed by this call fires after 1000 ms instead.
        PendingIntent pendingIntent=PendingIntent.getService(context, 1, new Intent(context, ReceiverCall.class), PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, pendingIntent);}
    }

    private boolean isMyServiceRunning(Class<?> serviceClass,Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null)
        {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
