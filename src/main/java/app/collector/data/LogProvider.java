/*
 * Static helpers for the collector's content provider and its on-device log directory. Writes go
 * through insertLog under a path appended to the base URI, reads come back as cursors or LogItem
 * lists, and markUploaded flags rows by id through a dedicated path. getLogFiles lists this
 * device's files in the data directory and deletes any shorter than eight bytes.
 */
package app.collector.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import app.device.DeviceInfo;
import xin.lance.android.utils.DateUtils;
import xin.lance.android.utils.Logger;

public class LogProvider {
    private static final String TAG = "a.b.a.a.b.a";
    private static final Uri BASE_URI = Uri.parse("content://cn.ixvito.android.collector.provider/");
    private static final String DATA_DIR = "/data/system/aazencollector";



    /**
     * Ignores the context and returns yesterday's date in compact format. getLastUploadDate returns
     * the same value.
     */
    public static final String getLastSyncDate(Context context){
        return DateUtils.format(DateUtils.getYesterday(), DateUtils.dateCompactFormat);
    }

    public static final String getLastUploadDate(Context context){
        return DateUtils.format(DateUtils.getYesterday(), DateUtils.dateCompactFormat);
    }


    /**
     * Creates the directory with a single mkdir if it is absent and returns the path whether or
     * not that succeeded; getLogFiles then checks isDirectory.
     */
    private static String getLogDirectory(){
        File file = new File(DATA_DIR);
        if(!file.exists()){
            Logger.debugWithTag(TAG, file.getAbsolutePath() + " is not exist so create it");
            file.mkdir();
        }
        return DATA_DIR;
    }

    /**
     * Returns null when the directory is missing, nothing matches the filter, or every match was
     * deleted. For example, three matching files of 5, 120 and 900 bytes leave two in the result,
     * and the 5-byte file is removed from disk.
     */
    public static File[] getLogFiles(Context context){
        String dir = getLogDirectory()+File.separator;
        File file = new File(dir);
        File[] files = file.isDirectory()?file.listFiles(LOG_FILE_FILTER):null;
        if(files!=null){
            // Copied into an ArrayList because a list from Arrays.asList cannot shrink through its
            // iterator.
            List<File> list = new ArrayList<>(Arrays.asList(files));
            Iterator<File> iterator = list.iterator();
            while (iterator.hasNext()){
                File logFile = iterator.next();
                if(logFile.length()<8){
                    iterator.remove();
                    logFile.delete();
                }
            }
            int size = list.size();
            files = size>0 ? list.toArray(new File[size]) : null;
        }

        return files;
    }


    /**
     * Each row's first column is one date; a null cursor gives an empty array rather than null.
     */
    public static final String[] getWriteLogDates(ContentResolver resolver){
        Uri uri = Uri.withAppendedPath(BASE_URI, "writeLogDates");
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if(cursor==null) return new String[0];
        String date;
        List<String> result = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()){
            date = cursor.getString(0);
            result.add(date);
        }
        cursor.close();
        return result.toArray(new String[0]);
    }


    /**
     * Only time, channel, type, name and info are set; the uri argument becomes the last path
     * segment, and no other LogItem column is written here.
     */
    public static void insertLog(ContentResolver resolver, String uri, String time, String channel, String type, String name, JSONObject info){
        Uri dest = Uri.withAppendedPath(BASE_URI, uri);
        ContentValues values = new ContentValues();
        values.put(LogItem.COLUMN_TIME, time);
        values.put(LogItem.COLUMN_CHANNEL, channel);
        values.put(LogItem.COLUMN_TYPE, type);
        values.put(LogItem.COLUMN_NAME, name);
        values.put(LogItem.COLUMN_INFO, info==null ? null : info.toString());
        resolver.insert(dest, values);
    }


    /**
     * The caller must close the returned cursor, which may be null; readLogs does both.
     */
    public static Cursor queryLog(ContentResolver resolver, String uri){
        Uri dest = Uri.withAppendedPath(BASE_URI, uri);
        Cursor cursor = resolver.query(dest, null, null, null, null);
        Logger.debugWithTag(TAG, "queryLog result:"+cursor);
        return cursor;
    }

    public static Cursor queryLogWithSelection(ContentResolver resolver, String uri, String selection, String[] selectionArgs, String sortOrder){
        Uri dest = Uri.withAppendedPath(BASE_URI, uri);
        Cursor cursor = resolver.query(dest, null, selection, selectionArgs, sortOrder);
        Logger.debugWithTag(TAG, "queryLog result:"+cursor);
        return cursor;
    }

    public static List<LogItem> readLogs(ContentResolver resolver, String uri){
        Cursor cursor = queryLog(resolver, uri);
        List<LogItem> result = new ArrayList<>();
        if(cursor!=null){
            while (cursor.moveToNext()){
                result.add(LogItem.fromCursor(cursor));
            }
            cursor.close();
        }
        return result;
    }

    public static List<LogItem> readLogsWithSelection(ContentResolver resolver, String uri, String selection, String[] selectionArgs){
        Cursor cursor = queryLogWithSelection(resolver, uri, selection, selectionArgs, null);
        List<LogItem> result = new ArrayList<>();
        if(cursor!=null){
            while (cursor.moveToNext()){
                result.add(LogItem.fromCursor(cursor));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Selects rows whose c_upload is 0 and appends the limit to the sort order, so count 50 passes
     * the order c_seq desc limit 50 to the provider.
     */
    public static List<LogItem> readUnuploadedLogs(ContentResolver resolver, String uri, int count){
        StringBuilder builder = new StringBuilder();
        builder.append("c_upload = ? ");
        Cursor cursor = queryLogWithSelection(resolver, uri, builder.toString(), new String[]{"0"},
                LogItem.COLUMN_SEQ + " desc " + "limit " + count);
        List<LogItem> result = new ArrayList<>();
        if(cursor!=null){
            while (cursor.moveToNext()){
                result.add(LogItem.fromCursor(cursor));
            }
            cursor.close();
        }
        return result;
    }


    /**
     * Each id becomes a ContentValues key with value true, so a duplicate id collapses into one
     * key; the return value is the provider's update count.
     */
    public static int markUploaded(ContentResolver resolver, List<String> items){
        Uri uri = Uri.withAppendedPath(BASE_URI, "setUploaded");
        ContentValues values = new ContentValues();
        for(String item : items){
            values.put(item, true);
        }
        int result = resolver.update(uri, values, null, null);
        Logger.debugWithTag(TAG, "set uploaded:"+result);
        return result;
    }

    /**
     * Accepts names that start with the platform name, device and Android id joined by @. The
     * prefix is rebuilt for every file, so it reflects whatever DeviceInfo holds at that moment;
     * CollectorService.start sets the Android id before the plugins run.
     */
    private static FilenameFilter LOG_FILE_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            StringBuilder builder = new StringBuilder();
            builder.append(DeviceInfo.getPlatformName())
                    .append("@").append(DeviceInfo.getDevice())
                    .append("@").append(DeviceInfo.getAndroidId());

            if(name.startsWith(builder.toString())){
                return true;
            }
            return false;
        }
    };
}
