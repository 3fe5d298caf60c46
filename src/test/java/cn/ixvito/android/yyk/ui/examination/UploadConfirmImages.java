/*
 * Serves a MediaStore under Robolectric. install writes count tiny files into a directory, puts
 * their paths in the shared static list and registers this provider under MediaStore.AUTHORITY.
 * Every query then returns those paths in a single DATA column; the other provider operations
 * change nothing.
 */
package cn.ixvito.android.yyk.ui.examination;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The device's media store (none under Robolectric): the images the photo picker lists, newest first. */
public class UploadConfirmImages extends ContentProvider {
    /**
     * Static because Robolectric creates the provider instance itself: install and query share the
     * paths only through this list, and each install replaces the previous set.
     */
    static final List<String> paths = new ArrayList<>();

    /** Writes count small pictures into dir and puts them in the media store. */
    public static List<String> install(File dir, int count) throws Exception {
        paths.clear();
        for (int i = 0; i < count; i++) {
            File image = new File(dir, "photo" + i + ".jpg");
            // Three bytes each; the last is the index, so every file's content differs.
            Files.write(image.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) i});
            paths.add(image.getPath());
        }
        Robolectric.setupContentProvider(UploadConfirmImages.class, MediaStore.AUTHORITY);
        return paths;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Projection, selection, arguments and sort order are ignored: every query gets the same
        // one-column rows, in the order install wrote them.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        for (String path : paths) {
            cursor.addRow(new Object[]{path});
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
