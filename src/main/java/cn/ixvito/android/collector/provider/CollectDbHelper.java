/*
 * Opens "collect.db" and builds the log table schema by replaying numbered upgrade steps. A fresh
 * database runs every step from 1 to DATABASE_VERSION, while an existing one runs only the steps
 * above its stored version, so each step runs once per database.
 */
package cn.ixvito.android.collector.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CollectDbHelper extends SQLiteOpenHelper {

    /**
     * Only versions 1 and 90 have steps; every version in between does nothing.
     */
    private static int DATABASE_VERSION = 90;

    public CollectDbHelper(Context context) {
        super(context, "collect.db", null, DATABASE_VERSION);
        // Opening the database here runs onCreate or onUpgrade during construction rather than at
        // the first query.
        getWritableDatabase();
    }

    /**
     * For example, upgrading from version 1 to 90 runs steps 2 through 90, and only step 90 does
     * anything (it adds c_upload). A fresh install runs step 1 and then step 90.
     */
    private void upgradeStep(SQLiteDatabase db, int version) {
        switch (version) {
            case 1:
                createLogTable(db);
                break;
            case 90:
                addUploadColumn(db);
                break;
            default:
        }
    }

    private void createLogTable(SQLiteDatabase db) {
        String sql = "create table if not exists "
                + "log ("
                + "c_id varchar(32) not null primary key,"
                + "c_source varchar(32) not null,"
                + "c_sn varchar(32) not null,"
                + "c_account varchar(32) not null,"
                + "c_device varchar(32) not null,"
                + "c_display varchar(32) not null,"
                + "c_board varchar(32) not null,"
                + "c_product varchar(32) not null,"
                + "c_version varchar(32) not null,"
                + "c_seq varchar(32) not null default '0',"
                + "c_time varchar(32) not null,"
                + "c_date varchar(32) not null,"
                + "c_channel varchar(32) not null,"
                + "c_type varchar(32) not null,"
                + "c_name varchar(64) not null,"
                + "c_info text"
                + ")";
        db.execSQL(sql);
    }

    private void addUploadColumn(SQLiteDatabase db) {
        String sql = "ALTER "
                + "TABLE "
                + "log "
                + "ADD COLUMN "
                + "c_upload INT NOT NULL default 0";
        // Existing rows get 0, so they count as not yet uploaded and show up in the provider's
        // pending-date query.
        db.execSQL(sql);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Passing 0 as the old version makes the upgrade loop start at step 1, which creates the
        // table.
        onUpgrade(db, 0, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int version = oldVersion + 1; version <= newVersion; version++) {
            upgradeStep(db, version);
        }
    }

}
