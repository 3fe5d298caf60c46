/*
 * Creates and versions the SQLite file config.db that backs ConfigProvider. Each schema version
 * has one step in upgradeTo. Both onCreate and onUpgrade run the steps in order, from the old
 * version plus one up to DATABASE_VERSION, so a fresh install and an upgraded install end with the
 * same tables.
 */
package cn.ixvito.android.yyk.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * <p>
 * 配置数据库帮助类
 */
public class ConfigDbHelper extends SQLiteOpenHelper {

    /**
     * 配置表
     */
    public static final String TABLE_CONFIG = "config";
    public static final String TABLE_CACHE = "cache";
    /**
     * 主键
     */
    public static final String COLUMN_ID = "_id";
    /**
     * 字段名
     */
    public static final String COLUMN_NAME = "name";
    /**
     * 字段值
     */
    public static final String COLUMN_VALUE = "value";
    /**
     * 缓存所属key
     */
    public static final String COLUMN_KEY = "_key";
    /**
     * 变更时间
     */
    public static final String COLUMN_CHANGE_TIME = "change_time";
    /**
     * Raising this needs a matching case in upgradeTo; without one the new step does nothing.
     */
    private static final int DATABASE_VERSION = 2;

    public ConfigDbHelper(Context context) {
        super(context, "config.db", null, DATABASE_VERSION);
    }

    private void upgradeTo(SQLiteDatabase db, int version) {
        switch (version) {
            case 1:
                createConfigTable(db);
                break;
            case 2:
                createCacheTable(db);
                break;
        }
    }

    /**
     * The UNIQUE ON CONFLICT REPLACE on name keeps one row per name: a second write of auto_login
     * removes the old row and inserts a new one with a new _id. The change_time default is in
     * seconds, while ConfigProvider.insert supplies milliseconds.
     */
    private void createConfigTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CONFIG + " (" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                COLUMN_NAME + " TEXT NOT NULL UNIQUE ON CONFLICT REPLACE," +
                COLUMN_VALUE + " TEXT," +
                COLUMN_CHANGE_TIME + " TEXT NOT NULL DEFAULT (strftime('%s','now'))" +
                ");");
        db.execSQL("CREATE INDEX index1 ON " + TABLE_CONFIG + " (" + COLUMN_NAME + ");");
    }

    /**
     * 缓存表  记录本地数据且带有 key 的表
     */
    private void createCacheTable(SQLiteDatabase db) {
        // Unlike config, name is not unique here, so many rows may share a name; _key groups rows
        // so ConfigStore.deleteCache can remove them together.
        db.execSQL("CREATE TABLE " + TABLE_CACHE + "(" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                COLUMN_KEY + " INTEGER NOT NULL," +
                COLUMN_NAME + " TEXT NOT NULL," +
                COLUMN_VALUE + " TEXT)");
        db.execSQL("CREATE INDEX index2 ON " + TABLE_CACHE + " (" + COLUMN_NAME + ");");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        onUpgrade(db, 0, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Going from version 1 to 2 runs only upgradeTo(2); a fresh database starts from 0 and
        // runs case 1 then case 2.
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            upgradeTo(db, i);
        }
    }
}
