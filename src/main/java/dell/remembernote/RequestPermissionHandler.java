/*
 * Checks each requested permission, asks the system only for those not yet held, and reports the
 * outcome to one listener. requestPermission stores the request code and listener that
 * onRequestPermissionsResult later reads, so it must run first, and a later request replaces both.
 * When every permission is already held, onSuccess runs at once and no system request is made.
 */
package dell.remembernote;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions not yet granted and reports the answer to one listener. The activity
 * forwards its onRequestPermissionsResult here.
 */
class RequestPermissionHandler {

    /**
     * Compared with the code of each forwarded result, so answers to other requests are ignored.
     */
    private int requestCode;
    private RequestPermissionListener listener;

    void requestPermission(Activity activity, String[] permissions, int requestCode,
                           RequestPermissionListener listener) {
        this.requestCode = requestCode;
        this.listener = listener;
        List<String> notGranted = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                notGranted.add(permission);
        }
        if (notGranted.isEmpty()) listener.onSuccess();
        else ActivityCompat.requestPermissions(activity, notGranted.toArray(new String[0]), requestCode);
    }

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != this.requestCode) return;
        // An empty result means the request was interrupted: nothing was granted.
        boolean granted = grantResults.length > 0;
        // One denial fails the whole request: for results {GRANTED, DENIED}, granted goes from
        // true to false, so onFailed runs.
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        if (granted) listener.onSuccess();
        else listener.onFailed();
    }

    interface RequestPermissionListener {
        void onSuccess();
        void onFailed();
    }
}
