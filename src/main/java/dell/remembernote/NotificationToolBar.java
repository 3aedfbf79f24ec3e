/*
 * Builds and removes the app's status-bar notifications. One is a persistent main notification
 * that opens MainActivity; the other is a per-call notification that shows a contact name and note
 * and starts FloatingWindowActivity as a service. Both posting methods first apply the user's
 * chosen language to the context resources, and on Android O and later they register a channel
 * before posting. Both post under id 1, so each replaces the other. The managers used for posting
 * are kept in static fields, which clearFloating and clear later use to cancel everything, so
 * cancelling reaches only managers stored by an earlier post in this process.
 */
package dell.remembernote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Locale;

import static android.content.ContentValues.TAG;

class NotificationToolBar
{



    private Context myContext;
    /**
     * Static so that a new instance, such as the one SettingActivity creates on each click, can
     * cancel what another instance posted. The pre-O branches set this field; the O-and-later
     * branches set the field below.
     */
    private static NotificationManager mNotificationManager;
    private static  NotificationManager notificationManager;

    NotificationToolBar(Context context){myContext=context;}


    void principalNotification()
    {
        // Must come before the getString calls below so that the title and text appear in the
        // chosen language.
        langResources();
        Intent intent = new Intent(myContext, MainActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(myContext, 0, intent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            notificationManager = (NotificationManager) myContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Both methods use this one channel id. Once a channel exists, creating it again only
            // updates its name and description, so the light, sound and vibration settings of
            // whichever method ran first are the ones kept.
            String id = "my_notification_channel";
            CharSequence name = "My Notifications";
            String description = "Channel description";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setSound(null, null);
            mChannel.enableVibration(false);
            if (null != notificationManager) notificationManager.createNotificationChannel(mChannel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(myContext,id)
                    .setSmallIcon(R.drawable.callnote)
                    .setAutoCancel(false)
                    .setContentIntent(pIntent)
                    .setContentTitle(myContext.getString(R.string.notification_text_call_main))
                    .setContentText(myContext.getString(R.string.notification_text_note_main))
                    .setOngoing(true);
            // Id 1 is shared with addRemoveNotification, so posting here replaces a call
            // notification and the other way round.
            if (null != notificationManager) notificationManager.notify(1, builder.build());
        }
        else {
            // Before O there is no channel; minimum priority keeps this ongoing notification low
            // in the shade.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(myContext)
                            .setSmallIcon(R.drawable.callnote)
                            .setContentTitle(myContext.getString(R.string.notification_text_call_main))
                            .setContentText(myContext.getString(R.string.notification_text_note_main))
                            .setContentIntent(pIntent)
                            .setAutoCancel(false)
                            .setOngoing(true)
                            .setPriority(Notification.PRIORITY_MIN);

            mNotificationManager =
                    (NotificationManager) myContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != mNotificationManager) {mNotificationManager.notify(1, mBuilder.build());}
        }
    }

    /**
     * message goes into the collapsed text after the call prefix string, and note goes into the
     * expanded big-text view after the note prefix. ReceiverCall passes the contact name and an
     * empty note.
     */
    void addRemoveNotification(String message, String note)
    {

        langResources();

        Intent contentIntent = new Intent(myContext, FloatingWindowActivity.class);

        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this request code and intent
        // before making the new one, so only the latest one works.
        PendingIntent pIntent = PendingIntent.getService(myContext, 1, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            notificationManager = (NotificationManager) myContext.getSystemService(Context.NOTIFICATION_SERVICE);
            String id = "my_notification_channel";
            CharSequence name = "My Notifications";
            String description = "Channel description";

            int importance =NotificationManager.IMPORTANCE_DEFAULT;


            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setSound(null, null);
            mChannel.setLightColor(Color.RED);
            if (null != notificationManager) notificationManager.createNotificationChannel(mChannel);

            // The content tap and the extra action both use pIntent, so either one starts the
            // floating window service.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(myContext,id)
                    .setSmallIcon(R.drawable.callnote)
                    .setAutoCancel(false)
                    .setContentIntent(pIntent)
                    .setOngoing(true)
                    .setContentTitle(myContext.getString(R.string.notification_title))
                    .setContentText(myContext.getString(R.string.notification_text_call)+message)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(myContext.getString(R.string.notification_text_note)+note))
                    .addAction(R.drawable.callnote, "RN PRO",pIntent);

            if (null != notificationManager) notificationManager.notify(1, builder.build());
        }
        else
        {

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(myContext)
                    .setSmallIcon(R.drawable.callnote)
                    .setContentTitle(myContext.getString(R.string.notification_title))
                    .setContentText(myContext.getString(R.string.notification_text_call)+message)
                    .setContentIntent(pIntent)
                    .setAutoCancel(false) // No clicks and cancels
                    .setOngoing(true) // No cancellations
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(myContext.getString(R.string.notification_text_note)+note))
                    .addAction(R.drawable.callnote, "RN PRO",pIntent);

            mNotificationManager =
                    (NotificationManager) myContext.getSystemService(Context.NOTIFICATION_SERVICE);

            if (null != mNotificationManager) {mNotificationManager.notify(1, mBuilder.build());}
        }
    }

    void clearFloating()
    {
        // The floating windows are removed first, so nothing from the call stays on screen once
        // the notifications go.
        if (FloatingWindowActivity.stateFloating) FloatingWindowActivity.removeWindows(); // Remove all windows if there is a floating

        if (mNotificationManager != null)
        {
            // Each cancel has its own try, so a failure on one manager does not skip the other.
            try {mNotificationManager.cancelAll();}
            catch (Exception e) {e.printStackTrace();Log.e(TAG, "Exception_RememberNote_N: " + Log.getStackTraceString(e));}
        }

        if (notificationManager != null)
        {
            try {notificationManager.cancelAll();}
            catch (Exception e) {e.printStackTrace();Log.e(TAG, "Exception_RememberNote_N: " + Log.getStackTraceString(e));}
        }
    }

    void clear()
    {
        // Unlike clearFloating, this leaves floating windows alone and lets a cancel failure
        // propagate.
        if (mNotificationManager != null){mNotificationManager.cancelAll();}
        if (notificationManager != null){notificationManager.cancelAll();}
    }

    private void langResources()
    {
        // The Locale is built from the stored language code. updateConfiguration then changes the
        // shared resources of myContext, so later getString calls on it use that language, not
        // only the calls for these notifications.
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(myContext);
        // With no saved choice, the device language is kept.
        String lang = sharedPreferences.getString("settingChangeLanguages", Locale.getDefault().getLanguage());
        Locale locale = new Locale(lang);
        Resources resources = myContext.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration,displayMetrics);

    }


}
