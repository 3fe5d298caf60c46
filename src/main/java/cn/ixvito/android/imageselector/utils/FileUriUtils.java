package cn.ixvito.android.imageselector.utils;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileUriUtils {
    /**
     * A content uri for file through the app's FileProvider, whose authority is
     * "<package>.fileprovider" (the manifest declares it).
     */
    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
