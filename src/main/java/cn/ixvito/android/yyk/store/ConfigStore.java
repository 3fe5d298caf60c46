/*
 * Static helpers that read and write config.db through the ConfigProvider URIs, so every process
 * using a ContentResolver sees the same values. Config entries are single name-value strings.
 * Booleans, ints and longs are stored as decimal text and parsed back with a default. Cache
 * entries are StringCodec-encoded strings grouped under a numeric key and read back by name as a
 * decoded list.
 */
package cn.ixvito.android.yyk.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.remote.entity.Account;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import xin.lance.android.utils.StringCodec;

/**
 * 配置读写类
 * <p>
 * 主要用于跨进程读写配置项  配置是简单的 Key-Value 结构  且有变更时间
 * <p>
 * 如果需要保存一个完整的集合 可以以json形式存储
 */
public class ConfigStore {
    private static final Uri configUri;
    private static final Uri cacheUri;
    /**
     * Must match the authority ConfigProvider is registered under.
     */
    private static final String authority = "cn.ixvito.ump.config";

    static {
        configUri = Uri.parse("content://" + authority + "/config");
        cacheUri = Uri.parse("content://" + authority + "/cache");
    }

    public static Uri insertCache(ContentResolver contentResolver, Long key, String name, String value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ConfigDbHelper.COLUMN_NAME, name);
        contentValues.put(ConfigDbHelper.COLUMN_KEY, key);
        // Only the value is encoded; name and key are stored as given so queries can still match
        // them.
        contentValues.put(ConfigDbHelper.COLUMN_VALUE, StringCodec.encode(value));
        return contentResolver.insert(cacheUri, contentValues);
    }


    public static void initDefaults(Context context) {
        // Writes null and false over any existing entries, because the provider replaces by name,
        // so this clears a saved account and the auto-login flag.
        ConfigStore.putString(context.getContentResolver(), "account_info", null);
        ConfigStore.putBoolean(context.getContentResolver(), "auto_login", false);
        ConfigStore.putString(context.getContentResolver(), "SCHOOL_CODE", null);
    }

    public static int deleteCache(ContentResolver contentResolver, Long key) {
        // Removes every cache row stored under this key, whatever its name.
        return contentResolver.delete(cacheUri,
                " " + ConfigDbHelper.COLUMN_KEY + " = ? ",
                new String[]{String.valueOf(key)});
    }


    /**
     * 获取布尔值
     */
    public static boolean getBoolean(ContentResolver contentResolver, String key, boolean defaultValue) {
        // Reads the stored integer: 1 is true and any other number is false. A missing or
        // non-numeric entry gives the default; with default true the fallback is 1, which reads as
        // true.
        return getInt(contentResolver, key, defaultValue ? 1 : 0) == 1;
    }

    public static List<String> getStringList(ContentResolver contentResolver, String columnKey) {

        // Matches all cache rows by name, not by key, with no sort order.
        Cursor cursor = contentResolver.query(cacheUri, new String[]{ConfigDbHelper.COLUMN_VALUE},
                ConfigDbHelper.COLUMN_NAME + " = ?",
                new String[]{columnKey}, null);


        List<String> resultList = new ArrayList<>();
        // A null cursor gives an empty list rather than null.
        if (cursor == null) {
            return resultList;
        }
        while (cursor.moveToNext()) {
            resultList.add(StringCodec.decode(cursor.getString(0)));
        }

        cursor.close();
        return resultList;
    }

    /**
     * 获取整型
     */
    public static int getInt(ContentResolver contentResolver, String key, int defaultValue) {
        String stringValue = ConfigStore.getString(contentResolver, key);
        int value = defaultValue;
        try {
            if (stringValue != null) {
                // Any text Integer.parseInt rejects, such as true or 1.5, leaves the default.
                value = Integer.parseInt(stringValue);
            }
        } catch (NumberFormatException ignored) {
        }
        return value;
    }

    /**
     * 获取长整型
     */
    public static long getLong(ContentResolver contentResolver, String key, long defaultValue) {
        String stringValue = ConfigStore.getString(contentResolver, key);
        long value = defaultValue;
        try {
            if (stringValue != null) {
                // Non-numeric or out-of-range text keeps the default.
                value = Long.parseLong(stringValue);
            }
        } catch (NumberFormatException ignored) {
        }
        return value;
    }

    /**
     * 获取字符串值
     */
    public static String getString(ContentResolver contentResolver, String key) {
        return getStringOrDefault(contentResolver, key, null);
    }

    /**
     * 获取字符串值  如果未找到  返回默认值
     */
    public static String getStringOrDefault(ContentResolver contentResolver, String key, String defaultValue) {
        // Queries config/<key> and reads only column 0 of the first row. A missing row, a null
        // cursor and a stored NULL, as written by initDefaults, all return defaultValue.
        Cursor cursor = contentResolver.query(Uri.withAppendedPath(configUri, key), null, null, null, null);
        if (cursor == null) {
            return defaultValue;
        }
        String value = defaultValue;
        if (cursor.moveToNext()) {
            value = cursor.getString(0);
        }
        cursor.close();
        return value == null ? defaultValue : value;
    }

    /**
     * 保存布尔值
     */
    public static boolean putBoolean(ContentResolver contentResolver, String key, boolean value) {
        return ConfigStore.putString(contentResolver, key, value ? "1" : "0");
    }


    /**
     * 保存长整型
     */
    public static boolean putLong(ContentResolver contentResolver, String key, long value) {
        return ConfigStore.putString(contentResolver, key, Long.toString(value));
    }

    /**
     * 保存字符串值
     */
    public static boolean putString(ContentResolver contentResolver, String key, String value) {
        // The provider fills in change_time. A null value is stored as SQL NULL, which getString
        // reads back as null.
        ContentValues contentValues = new ContentValues();
        contentValues.put(ConfigDbHelper.COLUMN_NAME, key);
        contentValues.put(ConfigDbHelper.COLUMN_VALUE, value);
        Uri uri = contentResolver.insert(configUri, contentValues);
        // True whenever the provider returned a URI.
        return uri != null;
    }


    public static void saveAccount(Context context, Account account, boolean auto_login) {
        // account must not be null. Its JSON is StringCodec-encoded before storage, so readers of
        // account_info must decode it before parsing. The account and auto_login are written in
        // two separate inserts, in that order.
        Gson gson = ApiClient.getInstance().getGson();
        ConfigStore.putString(context.getContentResolver(), "account_info", StringCodec.encode(account.toJson(gson)));
        ConfigStore.putBoolean(context.getContentResolver(), "auto_login", auto_login);
    }
}
