/*
 * Exposes config.db to other processes as a ContentProvider. Each call routes on the URI. A last
 * path segment of cache goes to the cache table with the caller's own selection. Any other URI
 * must be config/<name> and acts on the single row with that name. Inserts and deletes notify
 * observers of the affected URI; update returns 0, so config writes go through insert.
 */
package cn.ixvito.android.yyk.store;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;

import java.util.List;

import xin.lance.android.utils.Logger;

/**
 * 共享存储提供者
 * 共享存储  以<KV>形式存储配置
 */
public class ConfigProvider extends ContentProvider {

    /**
     * Created lazily by getDbHelper rather than in onCreate.
     */
    private ConfigDbHelper mDbHelper;

    /**
     * Applies the caller's where clause unchanged, so a null clause deletes every cache row;
     * observers of the URI as called are notified.
     */
    private int deleteCache(Uri uri, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        int deleteCount = db.delete(ConfigDbHelper.TABLE_CACHE, whereClause, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return deleteCount;
    }

    private static final String TAG = ConfigProvider.class.getName();

    /**
     * 数据库连接
     */
    private synchronized ConfigDbHelper getDbHelper() {
        // Clears the caller's binder identity while the helper is built and restores it in
        // finally. synchronized stops concurrent binder threads from creating two helpers.
        long callingIdenyity = Binder.clearCallingIdentity();
        try {
            if (mDbHelper == null) {
                mDbHelper = new ConfigDbHelper(getContext());
            }
            return mDbHelper;
        } finally {
            Binder.restoreCallingIdentity(callingIdenyity);
        }
    }

    /**
     * Requires exactly one path segment. For config it appends the name, so inserting auto_login
     * at config returns config/auto_login. For cache it appends the row id, such as cache/5, or
     * cache/-1 when the insert returned -1.
     */
    private Uri buildResultUri(Uri uri, ContentValues values, long _id) {
        List<String> paths = uri.getPathSegments();
        if (paths.size() != 1) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        if (ConfigDbHelper.TABLE_CONFIG.equals(paths.get(0))) {
            return Uri.withAppendedPath(uri, values.getAsString(ConfigDbHelper.COLUMN_NAME));
        } else {
            return ContentUris.withAppendedId(uri, _id);
        }
    }

    /**
     * Throws unless the first segment is config, and returns the constant rather than text taken
     * from the URI, so the SQL table name is always config.
     */
    private static String configTable(Uri uri) {
        List<String> paths = uri.getPathSegments();
        if (paths.isEmpty() || !ConfigDbHelper.TABLE_CONFIG.equals(paths.get(0))) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        return ConfigDbHelper.TABLE_CONFIG;
    }

    private Uri insertCache(Uri uri, ContentValues values) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        long _id = db.insert(ConfigDbHelper.TABLE_CACHE, null, values);
        Logger.debugWithTag(TAG, "insertCache:" + _id);
        Uri realUri = buildResultUri(uri, values, _id);
        getContext().getContentResolver().notifyChange(realUri, null);
        return realUri;
    }

    /**
     * The URI only picks the table; projection, selection and sort order come from the caller
     * unchanged.
     */
    private Cursor queryCache(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        return db.query(ConfigDbHelper.TABLE_CACHE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs) {
        if (ConfigDbHelper.TABLE_CACHE.equals(uri.getLastPathSegment())) {
            return deleteCache(uri, whereClause, whereArgs);
        } else {
            // This branch ignores whereClause and whereArgs and deletes by the second path
            // segment, which must be present.
            List<String> paths = uri.getPathSegments();
            String table = configTable(uri);
            String name = paths.get(1);
            SQLiteDatabase db = getDbHelper().getWritableDatabase();
            int rows = db.delete(table, ConfigDbHelper.COLUMN_NAME + " = ?", new String[]{name});
            getContext().getContentResolver().notifyChange(uri, null);
            return rows;
        }
    }

    /**
     * Returns the first path segment (config or cache) as the type; a URI with no path throws
     * IndexOutOfBoundsException.
     */
    @Override
    public String getType(Uri uri) {
        List<String> paths = uri.getPathSegments();
        return paths.get(0);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (ConfigDbHelper.TABLE_CACHE.equals(uri.getLastPathSegment())) {
            return insertCache(uri, values);
        }
        String table = configTable(uri);
        SQLiteDatabase db = getDbHelper().getWritableDatabase();

        //未指定变更时间时 使用当前时间(毫秒)
        if (!values.containsKey(ConfigDbHelper.COLUMN_CHANGE_TIME)) {
            values.put(ConfigDbHelper.COLUMN_CHANGE_TIME, String.valueOf(System.currentTimeMillis()));
        }
        // The unique name column makes replace keep one row per name: writing auto_login as 1 and
        // then 0 leaves a single row holding 0. It returns -1 on failure.
        long _id = db.replace(table, null, values);
        Logger.debugWithTag(TAG, "replace:" + _id + "   " + values.getAsString(ConfigDbHelper.COLUMN_NAME) + "     "
                + values.getAsString(ConfigDbHelper.COLUMN_VALUE) + " " + values.getAsString(ConfigDbHelper.COLUMN_CHANGE_TIME));
        Uri realUri = buildResultUri(uri, values, _id);
        getContext().getContentResolver().notifyChange(realUri, null);
        return realUri;
    }

    /**
     * Opens nothing here; getDbHelper builds the helper on first use.
     */
    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (ConfigDbHelper.TABLE_CACHE.equals(uri.getLastPathSegment())) {
            return queryCache(uri, projection, selection, selectionArgs, sortOrder);
        }
        List<String> paths = uri.getPathSegments();
        String table = configTable(uri);
        String name = paths.get(1);
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        // Returns at most one row, with value in column 0 and change_time in column 1;
        // ConfigStore.getStringOrDefault reads column 0.
        return db.query(table,
                new String[]{ConfigDbHelper.COLUMN_VALUE, ConfigDbHelper.COLUMN_CHANGE_TIME},
                " " + ConfigDbHelper.COLUMN_NAME + " = ?",
                new String[]{name},
                null, null, null);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
