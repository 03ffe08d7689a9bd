/*
 * Checks the permission bridge under Robolectric: the grant check, the asynchronous request that
 * adds a fragment and starts the system request activity, and how each answer becomes a message to
 * a named game object. Messages are read back from the "Unity" log tag. request() starts a request
 * and returns its intent, and answer() delivers a dialog result for NAMES through the current
 * activity, so every test that answers must request first.
 */
package com.tallevel.unity.androidpermissions;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    /**
     * Three names let a single answer cover granted, denied, and denied-without-rationale at once.
     */
    private static final String[] NAMES = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.READ_CONTACTS"};
    private final PermissionManager manager = new PermissionManager();
    /**
     * The controller is kept so that a test can recreate the activity.
     */
    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    /**
     * This field is not final because recreation replaces the activity, and answer() must deliver
     * to the new one.
     */
    private Activity activity = controller.get();

    @Test
    public void isPermissionGrantedOnlyOnceGrantedToTheApp() {
        assertFalse(manager.isPermissionGranted(activity, NAMES[0]));
        shadowOf(activity.getApplication()).grantPermissions(NAMES[0]);
        assertTrue(manager.isPermissionGranted(activity, NAMES[0]));
        // A null activity yields false rather than an exception.
        assertFalse(manager.isPermissionGranted(null, NAMES[0]));
    }

    @Test
    public void sendsEachAnswerToTheUnityObjectAndRemovesTheFragment() {
        // With a rationale shown for RECORD_AUDIO its denial reads as a plain denial, while
        // READ_CONTACTS has none, so the results GRANTED, DENIED, DENIED map to Granted, Denied,
        // and DontAskAgain.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(NAMES[1], true);
        answer(request("Receiver"), PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_DENIED);

        assertEquals(List.of("Receiver.OnPermissionGranted(android.permission.CAMERA)",
                "Receiver.OnPermissionDenied(android.permission.RECORD_AUDIO)",
                "Receiver.OnPermissionDeniedAndDontAskAgainChecked(android.permission.READ_CONTACTS)"),
                ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).toList());
        // Once all answers are sent, the fragment that waited for the result has been removed.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void anAnswerAfterTheActivityIsRecreatedStillReachesUnity() {
        Intent requestIntent = request("Receiver");
        // Recreating does not restart the request (the next check finds none), yet answering the
        // old intent on the new activity still yields all three messages.
        activity = controller.recreate().get();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        answer(requestIntent, PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED);
        assertEquals(3, ShadowLog.getLogsForTag("Unity").size());
    }

    @Test
    public void ignoresAnotherRequestCodeAndSendsNothingWithoutAnObjectName() {
        Intent requestIntent = request(null);
        Fragment fragment = activity.getFragmentManager().getFragments().get(0);
        // A result carrying request code 1 leaves the fragment attached, so it is not taken as
        // this request's answer.
        fragment.onRequestPermissionsResult(1, NAMES, new int[] {0, 0, 0});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(fragment), activity.getFragmentManager().getFragments());

        answer(requestIntent, PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_DENIED);
        // Without an object name nothing is sent, but the fragment is still removed after the real
        // answer.
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void showSettingsActivityOpensTheAppsDetails() {
        manager.showSettingsActivity(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI is "package:" followed by the test app's package name.
        assertEquals("package:com.tallevel.unity.filesharing", intent.getDataString());
    }

    /**
     * Starts a request, runs the posted main-thread work, and checks that the started intent
     * carries the names in their original order.
     */
    private Intent request(String gameObjectName) {
        manager.requestPermissionAsync(activity, NAMES, gameObjectName);
        shadowOf(Looper.getMainLooper()).idle();
        Intent requestIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(NAMES, requestIntent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        return requestIntent;
    }

    /** Delivers the dialog's answer through the activity, as Android does. */
    private void answer(Intent requestIntent, int... results) {
        // The names and results are parallel arrays, as the platform sends them, so results[i]
        // answers NAMES[i].
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, NAMES)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(requestIntent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
