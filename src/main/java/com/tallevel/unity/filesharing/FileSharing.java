/*
 * Shares one file through the system chooser using ACTION_SEND, and provides helpers that report
 * the app's internal and external files directories and whether external storage is mounted.
 * shareFile builds the file from a folder and a name, turns it into a Uri, and attaches that Uri
 * and the subject text to the intent. From API 24 the Uri comes from StreamProvider under the
 * given authority; below that it is a plain file Uri.
 */
package com.tallevel.unity.filesharing;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.commonsware.cwac.provider.StreamProvider;

import java.io.File;

public class FileSharing {
    public static void shareFile(Context context,
            String folderPath,
            String fileName,
            String mimetype,
            String subject,
            String title,
            String providerAuthority) {

        // Validar parámetros
        if (providerAuthority == null || providerAuthority.length() == 0) {
            // A null or empty authority falls back to the package name with a fixed suffix; for
            // example, com.example.game becomes com.example.game.filesharingprovider.
            providerAuthority = context.getPackageName() + ".filesharingprovider";
        }

        // Preparar compartir archivo
        File f = new File(folderPath, fileName);
        // From API 24, plain file Uris handed to other apps fail, so a provider content Uri is
        // used there instead.
        Uri uri = fileToUri(f, providerAuthority);
        Intent intentShareFile = new Intent();
        intentShareFile.setAction(Intent.ACTION_SEND);
        intentShareFile.setType(mimetype);
        intentShareFile.putExtra(Intent.EXTRA_STREAM, uri);
        // The subject is sent as the body text, not as EXTRA_SUBJECT.
        intentShareFile.putExtra(Intent.EXTRA_TEXT, subject);

        // Compartir archivo
        context.startActivity(Intent.createChooser(intentShareFile, title));
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Uri fileToUri(File file, String providerAuthority) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return StreamProvider.getUriForFile(providerAuthority, file);
        } else {
            return Uri.fromFile(file);
        }
    }

    public static String getFilesPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getExternalFilesPath(Context context) {
        File externalFilesDir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, and null is
        // passed on to the caller.
        return externalFilesDir != null ? externalFilesDir.getAbsolutePath() : null;
    }

    public static boolean isExternalStorageMounted(String externalFilesPath) {
        // From API 23 the state is checked for the given path, and a null path counts as not
        // mounted; below that only the primary storage is checked and the path is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return externalFilesPath != null && Environment.getExternalStorageState(new File(externalFilesPath)).equals(Environment.MEDIA_MOUNTED);
        }
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
}
