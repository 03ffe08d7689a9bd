// Replacement for cwac-provider's StreamProvider, which no registry here serves: the support
// library's FileProvider, keeping the Context it is attached with.
package com.commonsware.cwac.provider;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class StreamProvider extends FileProvider {
    private static Context sContext;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        sContext = context;
    }

    public static Uri getUriForFile(String authority, File file) {
        return FileProvider.getUriForFile(sContext, authority, file);
    }
}
