/*
 * Exposes a local SQLite "log" table and a few status values to other components through
 * content-provider calls, routed by the last path segment of the URI. Fixed segment names such as
 * "checkDelete", "setUploaded", "LastSyncDate" and "writeLogDates" select special operations. Any
 * other segment is treated as a c_date value to insert into, query or delete. Database access goes
 * through one lazily created CollectDbHelper, and most paths lock on that helper so transactions
 * from different binder threads do not interleave. Rows are stamped with device fields and a hash
 * id on insert, later marked uploaded in bulk, and purged by date once that date falls before
 * today.
 */
package cn.ixvito.android.collector.provider;

import app.collector.data.LogItem;
import app.collector.data.LogProvider;
import app.device.DeviceInfo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import xin.lance.android.utils.DateUtils;
import xin.lance.android.utils.Logger;

public class CollectContantProvider extends ContentProvider {
    private static final String TAG = "CollectContantPrivder";
    /**
     * Re-entry guard for deleteExpiredDates: it is checked before the helper lock is taken, so a
     * second caller gets 0 back at once instead of waiting for the running purge.
     */
    private boolean checking = false;

    /**
     * 检查本地数据库中的所有日期分类，<br/>
     * 删除 isExpired 判断为 true 的日期的数据。
     * 
     * @return
     *      删除的数据条数。
     */
    private int deleteExpiredDates() {
    	if (checking) return 0;
    	checking = true;
    	int delete = 0;
        SQLiteOpenHelper openHelper = getDbHelper();
        synchronized (openHelper) {
            SQLiteDatabase database = openHelper.getWritableDatabase();
            // 取得本地数据库的所有分类( 日期 )。(降序)
            String sql = "SELECT DISTINCT c_date FROM log ORDER BY c_date DESC";
            Cursor cursor = database.rawQuery(sql, null);
            // The dates are copied into a list and the cursor is closed before anything is
            // deleted, so the delete loop does not walk a cursor over rows it is removing.
            List<String> dates = new ArrayList<String>(cursor.getCount());
            while (cursor.moveToNext()) {
            	dates.add(cursor.getString(0));
            }
            cursor.close();
            // 本地没有数据时直接返回。
            int count = dates.size();
            if (count == 0) {
                // The guard must also be cleared on this early exit, or every later call would
                // return 0.
                checking = false;
                return 0;
            }
            // 开启事务。
            database.beginTransaction();
            for (int dateIndex = 0; dateIndex < count ; dateIndex++) {
                String dateString = dates.get(dateIndex);
                // For example, rows dated yesterday are deleted, rows dated today are kept, and
                // rows whose c_date cannot be parsed are kept as well, because isExpired returns
                // false for them.
                if (isExpired(dateString)) {
                    // 需要删除的数据。
                    Logger.debugWithTag(TAG, "checkDelete delete :"+dateString);
                    int deleting = database.delete("log", "c_date = ? ", new String[]{dateString});
                    delete += deleting;
                }
            }
            database.setTransactionSuccessful();
            database.endTransaction();
            checking = false;
            Logger.debugWithTag(TAG, "checkDelete complete!  delete:"+delete);
            
            return delete;
        }
    }
    
    /**
     * Builds a three-column cursor (date, sn, value) with one row per map entry, putting the
     * device's Android ID in the sn column of every row.
     */
    private Cursor dumpCursor() {
        Map<String, String> map = null;
        MatrixCursor dump = new MatrixCursor(new String[]{"date", "sn", "value"});
        for (String date : map.keySet()) {
            String[] columns = new String[3];
            columns[0] = date;
            columns[1] = DeviceInfo.getAndroidId();
            columns[2] = map.get(date);
            dump.addRow(columns);
        }
        return dump;
    }

    /**
     * Synchronized so that concurrent first calls share one helper instance; the helper's
     * constructor already opens the writable database.
     */
    private synchronized CollectDbHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = new CollectDbHelper(getContext());
        }
        return dbHelper;
    }
    
    /**
     * 按升序取得本地存储的所有日志日期（最早的在前）
     * @return
     *      Cursor
     */
    private Cursor queryEarliestDay() {
        SQLiteOpenHelper openHelper = getDbHelper();
        synchronized (openHelper) {
            SQLiteDatabase database = openHelper.getWritableDatabase();
            //  取得本地数据库的所有日期。
            String sql = "SELECT DISTINCT c_date FROM log ORDER BY c_date ASC";
            // The caller owns the returned cursor and must close it; the lock only covers creating
            // it.
            return database.rawQuery(sql, null);
        }
    }
    

    /**
     * Wraps one stored value in a one-row cursor with a single "value" column, so callers read it
     * like any query result; the next two methods follow the same shape.
     */
    private Cursor queryLastSyncDate() {
        String key = LogProvider.getLastSyncDate(getContext());
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        cursor.addRow(new String[]{key});
        return cursor;
    }
    private Cursor queryLastUploadDate() {
        String key = LogProvider.getLastUploadDate(getContext());
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        cursor.addRow(new String[]{key});
        return cursor;
    }
    private Cursor queryNativeFileCount() {
        // For example, three log files give one row holding the integer 3.
        int count = LogProvider.getLogFiles(getContext()).length;
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        cursor.addRow(new Integer[]{count});
        return cursor;
    }
    private Cursor queryUnuploadedDates() {
        SQLiteOpenHelper openHelper = getDbHelper();
        synchronized (openHelper) {
            SQLiteDatabase database = openHelper.getWritableDatabase();
            //  取得本地数据库中未上传数据的所有分类。
            String sql = "SELECT DISTINCT c_date FROM log WHERE c_upload = 0 ORDER BY c_date DESC";
            return database.rawQuery(sql, null);
        }
    }

    /**
     * 判断日期是否早于 DateUtils.getToday() 返回的日期。
     * 
     * @param dateString
     *            日期。
     * @return
     *      boolean<br/>
     *          无法解析时返回false，<br/>
     *          早于该日期返回true，<br/>
     *          其他返回false。
     */
    private boolean isExpired(String dateString) {
        Date date = DateUtils.parse(dateString, DateUtils.dateCompactFormat);
        if (date == null) {
            return false;
        }
        Date today = DateUtils.getToday();
        // Only a strictly earlier instant counts as expired; a date parsed to exactly the same
        // time as getToday() returns false.
        if (date.getTime() < today.getTime()) {
            return true;
        }
        return false;
    }

    private int markUploaded(SQLiteDatabase database , String hash) {
        ContentValues values = new ContentValues();
        values.put("c_upload", 1);
        // c_id is the primary key, so this returns 1 when the row exists and 0 when no row has
        // that hash.
        return database.update("log", values, "c_id = ? ", new String[]{hash});
    }
    /**
     * 批量標記為已上傳
     * @param values
     *      鍵為日誌 ID
     * @return
     *      標記成功的條數
     */
    private int setUploaded(ContentValues values) {
        int count = 0;
        // Only the keys of values are used, as row ids; the mapped values are ignored. For
        // example, keys {a, b, c} where only a and c exist give a count of 2.
        Iterator<String> iterator = values.keySet().iterator();
        SQLiteDatabase database = getDbHelper().getWritableDatabase();
        // This locks on the dbHelper field, which getDbHelper() has just set, so it is the same
        // object the other methods lock on.
        synchronized (dbHelper) {
            // One transaction for the whole batch, so all the updates are committed together.
            database.beginTransaction();
            while (iterator.hasNext()) {
                String hash = iterator.next();
                if (markUploaded(database, hash) > 0) {
                    count ++;
                }
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        return count;
    }

    private CollectDbHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String key = uri.getLastPathSegment();
        // "checkDelete" is matched before the segment is taken as a date, so it triggers the purge
        // of all expired dates.
        if (key.equals("checkDelete")) {
            return deleteExpiredDates();
        }
        SQLiteOpenHelper openHelper = getDbHelper();
        if (openHelper == null) {
            return 0;
        }
        synchronized (openHelper) {
            SQLiteDatabase database = openHelper.getWritableDatabase();
            // Removes every row stored under that one date and returns how many were removed.
            return database.delete("log", "c_date = ? ", new String[]{key});
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteOpenHelper openHelper = getDbHelper();
        if (openHelper == null)
            return null;
        String dateText = uri.getLastPathSegment();
        synchronized (openHelper) {
            SQLiteDatabase database = openHelper.getWritableDatabase();
            // The caller's ContentValues object is changed in place, and a c_date already present
            // in it is overwritten by the URI's date.
            values.put("c_date", dateText);
            values.put("c_seq", DeviceInfo.newObjectId());
            values.put("c_device", DeviceInfo.getDevice());
            values.put("c_display", DeviceInfo.getDisplay());
            values.put("c_board", DeviceInfo.getBoard());
            values.put("c_product", DeviceInfo.getProduct());
            values.put("c_sn", DeviceInfo.getAndroidId());
            values.put("c_version", DeviceInfo.getVersionCode());
            values.put("c_source", DeviceInfo.getUuid());
            values.put("c_account", DeviceInfo.getCustomId());
            // The hash is computed from values after every other field is set, so this step must
            // stay last. Because c_id is the primary key, a row whose hash already exists is not
            // inserted: insert returns -1 and this method returns null.
            values.put("c_id", LogItem.fromValues(values).getHash());
            long id = database.insert("log", null, values);
            if (id > 0) {
                Logger.debugWithTag(TAG, "columItem = " + LogItem.fromValues(values).toString());
                return uri;
            }
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // The special names are checked first, in this order; any other segment is used as a
        // c_date value.
        String last = uri.getLastPathSegment();
        if ("LastSyncDate".equals(last)) {
            return queryLastSyncDate();
        }
        if ("LastUploadDate".equals(last)) {
            return queryLastUploadDate();
        }
        if ("NativeFileCount".equals(last)) {
            return queryNativeFileCount();
        }
        if ("writeLogDates".equals(last)) {
            return queryUnuploadedDates();
        }
        if ("getEarliestDay".equals(last)) {
            return queryEarliestDay();
        }
        if ("dump".equals(last)) {
            return dumpCursor();
        }
        
        SQLiteOpenHelper openHelper = getDbHelper();
        if (openHelper == null)
            return null;
        // This general path reads the readable database without taking the helper lock, unlike the
        // other database paths.
        SQLiteDatabase database = openHelper.getReadableDatabase();
        String orderBy = sortOrder == null ? "c_seq desc" : sortOrder;
        // The date is prepended as the first bind argument, and the caller's selection is joined
        // after "c_date = ?". For example, selection "c_type = ?" with args ["x"] on a URI ending
        // in date D becomes "c_date = ? AND c_type = ?" with ["D", "x"]. A selection given without
        // args is ignored.
        if (selection != null && selectionArgs != null) {
            String[] args = new String[selectionArgs.length+1];
            args[0] = last;
            for (int i = 0; i < selectionArgs.length ; i++) {
                args[i+1] = selectionArgs[i];
            }
            Logger.debugWithTag(TAG, "query:"+Arrays.toString(args));
            selection = "c_date = ? AND "+selection;
            return database.query("log", LogItem.COLUMNS, selection, args, null,
                null, orderBy);
        }
        
        Logger.debugWithTag(TAG, "query "+last);
        selection = "c_date = ? ";
        Cursor cursor = database.query("log", LogItem.COLUMNS, selection, new String[]{last}, null,
                null, orderBy);
        // getCount fills the cursor here, so the query actually runs before the cursor is
        // returned.
        Logger.debugWithTag(TAG, "query result:"+cursor.getCount());
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        String last = uri.getLastPathSegment();
        // Only "setUploaded" changes anything; every other segment returns 0 and selection is not
        // used.
        if (last.equals("setUploaded")) {
            return setUploaded(values);
        }
        return  0;
    }

}
