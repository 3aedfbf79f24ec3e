/*
 * Catches any exception that no thread handles, and before ending the process schedules the
 * ReceiverCall service to start again about one second later, unless the activity manager already
 * lists that service as running. attach installs one handler instance as the default for every
 * thread. uncaughtException then checks the running services through isMyServiceRunning, sets the
 * alarm and kills its own process.
 */
package dell.remembernote;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class MyHandler implements Thread.UncaughtExceptionHandler{
    private Context m_context;

     /**
      * Takes effect only once called; ReceiverCall calls it at the start of its onCreate.
      */
     static void attach (Context context){Thread.setDefaultUncaughtExceptionHandler(new MyHandler(context));}
    private MyHandler(Context context){m_context=context;}

    @Override
    public void uncaughtException(Thread thread, Throwable error) {


        System.out.println("ERROR IS "+error);

        if (!isMyServiceRunning(ReceiverCall.class)) // Launch call at the function isMyServiceRunning
        {

            Intent intent = new Intent(m_context.getApplicationContext(), ReceiverCall.class);
            // Request code 1 with a ReceiverCall intent gives a PendingIntent equal to the ones
            // the other restart alarms use, so this alarm replaces any of theirs still pending.
            PendingIntent pendingIntent=PendingIntent.getService(m_context, 1, intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmManager = (AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null)
            {alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, pendingIntent);}
        }

        // The alarm is registered before the kill, so the system can still fire it after this
        // process is gone.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }


    private boolean isMyServiceRunning(Class<?> serviceClass) { //verification on the functioning service
        ActivityManager manager = (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null)
        {

            // Matches on the fully qualified class name alone.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            {
                if (serviceClass.getName().equals(service.service.getClassName()))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
