/*
 * Calls the file-sharing and permission entry points in the order the game's script side would,
 * inside a Robolectric activity, and prints each result. A file is written to the internal folder,
 * shared, and read back through the content URI in the started chooser. Two permissions are then
 * requested, a dialog answer is fed back, and the callbacks logged under the "Unity" tag are
 * printed before the settings screen is opened. The provider must be attached before sharing, and
 * the main looper is idled after each asynchronous step so that posted work has run before its
 * result is read.
 */
package com.tallevel.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.commonsware.cwac.provider.StreamProvider;
import com.tallevel.unity.androidpermissions.PermissionManager;
import com.tallevel.unity.filesharing.FileSharing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** The start: plays the game's C# side, with Robolectric as the host. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // The host's part: the player activity, the provider, a mounted volume.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Attaching the provider sets the static context that StreamProvider.getUriForFile needs,
        // and it lets the content resolver serve the URI that is read back below.
        Robolectric.setupContentProvider(StreamProvider.class);
        String folder = FileSharing.getFilesPath(activity);
        String external = FileSharing.getExternalFilesPath(activity);
        // The volume under the external folder is marked mounted so that the mounted check below
        // prints true.
        ShadowEnvironment.setExternalStorageState(new File(external), Environment.MEDIA_MOUNTED);

        System.out.println("getFilesPath: " + folder + "\ngetExternalFilesPath: " + external);
        System.out.println("isExternalStorageMounted: " + FileSharing.isExternalStorageMounted(external));
        Files.writeString(new File(folder, "score.txt").toPath(), "High score: 4200");
        // The empty authority falls back to the default provider authority, as FileSharingTest
        // checks for both empty and null.
        FileSharing.shareFile(activity, folder, "score.txt", "text/plain", "My score", "Share your score", "");
        // The started activity is a chooser whose EXTRA_INTENT carries the SEND intent, with the
        // subject in its EXTRA_TEXT and the file's URI in EXTRA_STREAM.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        System.out.println("shareFile: " + chooser.getAction() + " " + chooser.getStringExtra(Intent.EXTRA_TITLE));
        System.out.println("  " + send.getAction() + " " + send.getType() + " " + send.getStringExtra(Intent.EXTRA_TEXT) + " " + uri);
        // Reading the URI through the resolver shows that it maps back to score.txt, so this
        // prints "High score: 4200".
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            System.out.println("  read back: " + new String(in.readAllBytes()));
        }

        PermissionManager permissions = new PermissionManager();
        String[] names = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
        // Robolectric grants no runtime permissions by default, so this prints false.
        System.out.println("isPermissionGranted(CAMERA): " + permissions.isPermissionGranted(activity, names[0]));
        // "PermissionReceiver" is the game object name that the callbacks printed below are
        // addressed to.
        permissions.requestPermissionAsync(activity, names, "PermissionReceiver");
        shadowOf(Looper.getMainLooper()).idle();
        // The system dialog's answer: the camera granted, the microphone denied.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {0, -1});
        // The answer is delivered against the intent the request started; 0 and -1 are
        // PERMISSION_GRANTED and PERMISSION_DENIED.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
        // No rationale is set for the microphone, so its denial is expected to be logged as
        // OnPermissionDeniedAndDontAskAgainChecked after the camera's OnPermissionGranted.
        ShadowLog.getLogsForTag("Unity").forEach(item -> System.out.println("UnitySendMessage: " + item.msg));
        permissions.showSettingsActivity(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // This prints the application-details settings action with a "package:" URI for this app.
        System.out.println("showSettingsActivity: " + settings.getAction() + " " + settings.getData());
    }
}
