/*
 * Checks FileSharing's folder paths, its mounted check and shareFile. A file written into either
 * folder is shared as a chooser wrapping a SEND intent, whose stream URI, served by
 * StreamProvider, reads back the file's bytes. A null or empty authority selects the default one,
 * and any other authority appears in the URI unchanged.
 */
package com.tallevel.unity.filesharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;

import com.commonsware.cwac.provider.StreamProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileSharingTest {
    /**
     * This default authority resolves to a registered provider, whose info the second test copies.
     */
    private static final String AUTHORITY = "com.tallevel.unity.filesharing.filesharingprovider";
    private final Application app = RuntimeEnvironment.getApplication();

    // FileProvider caches an authority's roots for the process, but each test has new folders: so
    // each authority is attached in one test only.

    @Test
    public void sharesFilesFromBothFoldersThroughTheDefaultProvider() throws Exception {
        // Attaching with the registered info also sets the static context that
        // StreamProvider.getUriForFile uses.
        Robolectric.setupContentProvider(StreamProvider.class);
        share(FileSharing.getFilesPath(app), "", AUTHORITY);
        // A null authority must select the same default as the empty string above.
        share(FileSharing.getExternalFilesPath(app), null, AUTHORITY);
    }

    @Test
    public void usesAGivenAuthorityAsGiven() throws Exception {
        // GET_META_DATA keeps the meta-data from which FileProvider reads its path roots, so the
        // copy can serve the same folders.
        ProviderInfo info = new ProviderInfo(app.getPackageManager().resolveContentProvider(AUTHORITY, PackageManager.GET_META_DATA));
        info.authority = "com.example.share";
        // The copy is registered under the new authority so that the content resolver routes its
        // URIs.
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        Robolectric.buildContentProvider(StreamProvider.class).create(info);
        share(FileSharing.getFilesPath(app), info.authority, info.authority);
    }

    @Test
    public void tellsWhetherExternalStorageIsMounted() {
        String path = FileSharing.getExternalFilesPath(app);
        ShadowEnvironment.setExternalStorageState(new File(path), Environment.MEDIA_MOUNTED);
        assertTrue(FileSharing.isExternalStorageMounted(path));
        ShadowEnvironment.setExternalStorageState(new File(path), Environment.MEDIA_UNMOUNTED);
        assertFalse(FileSharing.isExternalStorageMounted(path));
    }

    /** Shares a new file and checks the chooser and the bytes behind its URI. */
    private void share(String folder, String authority, String expectedAuthority) throws Exception {
        // Each file holds its own folder path, so the bytes read back show which folder the URI
        // resolved into.
        Files.writeString(new File(folder, "save.txt").toPath(), folder);
        FileSharing.shareFile(app, folder, "save.txt", "text/plain", "Subject", "Share with", authority);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Only the prefix is checked, because the rest is FileProvider's root name and file path.
        assertTrue(uri.toString().startsWith("content://" + expectedAuthority + "/"));
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals(folder, new String(in.readAllBytes()));
        }
    }
}
