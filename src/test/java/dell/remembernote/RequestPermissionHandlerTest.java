/*
 * Checks how RequestPermissionHandler reports to its listener, which appends one word for each
 * callback to answers, so the string records the outcomes in order. A permission already granted
 * on the application shadow gives success with no system request. Otherwise only the missing
 * permissions are requested, and the later results decide the outcome only when they come back
 * under the request code that was passed in.
 */
package dell.remembernote;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class RequestPermissionHandlerTest extends AppTest {

    /**
     * Each word ends with a space, so a run of callbacks compares as one concatenated string.
     */
    private final StringBuilder answers = new StringBuilder();
    private final RequestPermissionHandler handler = new RequestPermissionHandler();
    private final RequestPermissionHandler.RequestPermissionListener listener =
            new RequestPermissionHandler.RequestPermissionListener() {
                @Override
                public void onSuccess() {
                    answers.append("success ");
                }

                @Override
                public void onFailed() {
                    answers.append("failed ");
                }
            };

    @Test
    public void grantedPermissionsSucceedAtOnceWithoutAsking() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        handler.requestPermission(activity, new String[]{Manifest.permission.READ_CONTACTS}, 7, listener);

        assertEquals("success ", answers.toString());
        // A null last request proves no permission dialog was started.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void onlyMissingPermissionsAreAskedAndTheAnswerDecides() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        String[] asked = {Manifest.permission.READ_PHONE_STATE};
        handler.requestPermission(activity, new String[]{Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE}, 7, listener);
        // READ_CONTACTS was granted above, so only READ_PHONE_STATE is expected in the request.
        assertArrayEquals(asked, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Expected trace: code 8 differs from the 7 used above and adds nothing, the denial adds
        // "failed ", the empty result array also adds "failed ", and the grant adds "success ".
        handler.onRequestPermissionsResult(8, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        handler.onRequestPermissionsResult(7, asked, new int[]{PackageManager.PERMISSION_DENIED});
        handler.onRequestPermissionsResult(7, asked, new int[0]);
        handler.onRequestPermissionsResult(7, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("failed failed success ", answers.toString());
    }
}
