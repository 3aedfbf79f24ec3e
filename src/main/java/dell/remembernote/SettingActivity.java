/*
 * Shows the settings screen by placing a preference fragment inflated from R.xml.setting into the
 * activity content, and reacts to its entries. Changing the service entry or the main-notification
 * entry shows the main notification only when both settings are on, and otherwise cancels it.
 * Changing the language updates the resources, recreates the screen, then rebuilds the main
 * notification in the new language. Two further entries open web pages in an external viewer. The
 * fragment's listeners reach the activity and a context through static fields that onCreate sets,
 * so they depend on onCreate having run first.
 */
package dell.remembernote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.util.Locale;

public class SettingActivity extends PreferenceActivity {

    @SuppressLint("StaticFieldLeak")
    private static Activity activity;
    @SuppressLint("StaticFieldLeak")
    private static Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replacing android.R.id.content puts the fragment in place of any content view; the
        // fragment's onCreate then attaches all the listeners.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new MyPreferenceFragment())
                .commit();

        // Kept static because MyPreferenceFragment is a static nested class with no reference to
        // its activity; the language listener calls recreate on it.
        activity = SettingActivity.this;
        //noinspection ConstantConditions
        mContext = getBaseContext(); // used by the preference listeners as SettingActivity.mContext

    }



    public static class MyPreferenceFragment extends PreferenceFragment {


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.setting);



            // findPreference looks entries up by key, which is also the SharedPreferences key that
            // ReceiverCall and MyReceiverBroadcast read.
            final Preference pref_ServiceName = findPreference("settingServiceName");

            pref_ServiceName.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A fresh NotificationToolBar is enough for clear, because the managers it
                    // cancels through are static and were set by an earlier post in this process.
                    NotificationToolBar notificationToolBar = new NotificationToolBar(mContext);
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    Boolean settingNotificationPrincipal = sharedPrefs.getBoolean("settingNotificationPrincipal",true);
                    // Both settings default to true when missing, matching the defaults
                    // ReceiverCall uses.
                    if (sharedPrefs.getBoolean("settingServiceName",true) && settingNotificationPrincipal)
                    {
                        notificationToolBar.principalNotification();
                    }
                    else {notificationToolBar.clear();}
                    return true;

                }
            });

            final Preference pref_NotificationPrincipal = findPreference("settingNotificationPrincipal");
            pref_NotificationPrincipal.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    NotificationToolBar notificationToolBar = new NotificationToolBar(mContext);
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                     Boolean settingNotificationPrincipal = sharedPrefs.getBoolean("settingNotificationPrincipal",true);
                     Boolean settingServiceName = sharedPrefs.getBoolean("settingServiceName",true);

                    // This follows the same rule as the service entry, so the two listeners agree
                    // whichever of the two settings the user changes last.
                    if (settingNotificationPrincipal && settingServiceName)
                    {
                        notificationToolBar.principalNotification();
                    }
                    else {notificationToolBar.clear();}
                    return true;

                }
            });


            final Preference pref_Languages = findPreference("settingChangeLanguages");
            pref_Languages.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the value about to be stored; it is applied to this fragment's
                    // resources before the setting is saved.
                    String lang = (String) newValue;
                    Locale locale = new Locale(lang);
                    Resources resources = getResources();
                    DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                    Configuration configuration = resources.getConfiguration();
                    configuration.locale = locale;
                    resources.updateConfiguration(configuration, displayMetrics);

                    try {
                        // Recreating reloads the screen so all titles use the new language; the
                        // fade transition softens the reload.
                        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        activity.recreate();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The toast asks the user to refresh by hand; the language has still been
                        // applied to the resources above.
                        Toast.makeText(mContext, SettingActivity.MyPreferenceFragment.this.getString(R.string.setting_update_languages_refresh), Toast.LENGTH_LONG).show();
                    } finally {
                        // Runs whether or not recreate worked. Posting means it cannot run until
                        // this listener has returned true and the new language is stored, which
                        // principalNotification reads through langResources. Clearing first means
                        // the main notification is posted again with the new text.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                                Boolean settingNotificationPrincipal = sharedPrefs.getBoolean("settingNotificationPrincipal", true);
                                Boolean settingServiceName = sharedPrefs.getBoolean("settingServiceName", true);

                                // Skipped when either setting is off, so switching language never
                                // brings back a hidden notification.
                                if (settingNotificationPrincipal && settingServiceName) {
                                    NotificationToolBar notificationToolBar = new NotificationToolBar(mContext);
                                    notificationToolBar.clear();
                                    notificationToolBar.principalNotification();
                                }
                            }
                        }, 300);
                    }

                    return true;
                }
            });

            final Preference urlVideo = findPreference("watchTheVideo");

            urlVideo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the page in whatever app handles ACTION_VIEW for web addresses;
                    // returning true marks the click as handled.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=lBpOGYX4Glo"));
                    startActivity(intent);
                    return true;

                }
            });

            final Preference privacy = findPreference("watchPrivacy");
            privacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Follows the same pattern for the privacy page.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://privacy-policy.example/"));
                    startActivity(intent);
                    return true;

                }
            });
        }
    }
}
