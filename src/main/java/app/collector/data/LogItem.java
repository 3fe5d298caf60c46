/*
 * Represents one stored log row as sixteen public string fields plus an integer upload flag. Rows
 * arrive either from ContentValues, keyed by column name, or from a cursor, read by position in
 * COLUMNS order. toLog turns a row into an upload record for the log producer library, and getHash
 * gives an MD5 digest of its content fields.
 */
package app.collector.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.aliyun.sls.android.producer.Log;

import xin.lance.android.utils.Md5Util;

public class LogItem {
    static final String COLUMN_ID = "c_id";
    static final String COLUMN_SOURCE = "c_source";
    static final String COLUMN_SN = "c_sn";
    static final String COLUMN_ACCOUNT = "c_account";
    static final String COLUMN_DEVICE = "c_device";
    static final String COLUMN_DISPLAY = "c_display";
    static final String COLUMN_BOARD = "c_board";
    static final String COLUMN_PRODUCT = "c_product";
    static final String COLUMN_VERSION = "c_version";
    static final String COLUMN_SEQ = "c_seq";
    static final String COLUMN_TIME = "c_time";
    static final String COLUMN_DATE = "c_date";
    static final String COLUMN_CHANNEL = "c_channel";
    static final String COLUMN_TYPE = "c_type";
    static final String COLUMN_NAME = "c_name";
    static final String COLUMN_INFO = "c_info";
    static final String COLUMN_UPLOAD = "c_upload";

    /**
     * The position of each name here is the index fromCursor reads, so reordering this array or
     * the cursor's columns shifts every field.
     */
    public static final String[] COLUMNS = {
            COLUMN_ID,
            COLUMN_SOURCE,
            COLUMN_SN,
            COLUMN_ACCOUNT,
            COLUMN_DEVICE,
            COLUMN_DISPLAY,
            COLUMN_BOARD,
            COLUMN_PRODUCT,
            COLUMN_VERSION,
            COLUMN_SEQ,
            COLUMN_TIME,
            COLUMN_DATE,
            COLUMN_CHANNEL,
            COLUMN_TYPE,
            COLUMN_NAME,
            COLUMN_INFO,
            COLUMN_UPLOAD
    };

    public String id;
    public String source;
    public String sn;
    public String account;
    public String device;
    public String display;
    public String board;
    public String product;
    public String version;
    public String seq;
    public String time;
    public String date;
    public String channel;
    public String type;
    public String name;
    public String info;
    /**
     * Upload state; readUnuploadedLogs selects rows where this is 0.
     */
    public Integer upload;

    /**
     * The parameters take product, board, display in that order, unlike the field and column order
     * display, board, product; both factories pass them this way.
     */
    public LogItem(String id, String source, String sn, String account, String device, String product, String board, String display, String version, String seq, String time, String date, String channel, String type, String name, String info, Integer upload) {
        this.id = id;
        this.source = source;
        this.sn = sn;
        this.account = account;
        this.device = device;
        this.display = display;
        this.board = board;
        this.product = product;
        this.version = version;
        this.seq = seq;
        this.time = time;
        this.date = date;
        this.channel = channel;
        this.type = type;
        this.name = name;
        this.info = info;
        this.upload = upload;
    }

    /**
     * Each field is looked up by column name, so a missing key yields null for that field rather
     * than an error.
     */
    public static LogItem fromValues(ContentValues values){
        String id = values.getAsString(COLUMN_ID);
        String source = values.getAsString(COLUMN_SOURCE);
        String sn = values.getAsString(COLUMN_SN);
        String account = values.getAsString(COLUMN_ACCOUNT);
        String device = values.getAsString(COLUMN_DEVICE);
        String display = values.getAsString(COLUMN_DISPLAY);
        String board = values.getAsString(COLUMN_BOARD);
        String product = values.getAsString(COLUMN_PRODUCT);
        String version = values.getAsString(COLUMN_VERSION);
        String seq = values.getAsString(COLUMN_SEQ);
        String time = values.getAsString(COLUMN_TIME);
        String date = values.getAsString(COLUMN_DATE);
        String channel = values.getAsString(COLUMN_CHANNEL);
        String type = values.getAsString(COLUMN_TYPE);
        String name = values.getAsString(COLUMN_NAME);
        String info = values.getAsString(COLUMN_INFO);
        // Read as an Integer, so an absent or unconvertible flag stays null.
        Integer upload = values.getAsInteger(COLUMN_UPLOAD);
        return new LogItem(id, source, sn, account, device, product, board, display, version,
                seq, time, date, channel, type, name, info, upload);
    }

    /**
     * Reads only the current row; the caller moves the cursor. Index 0 is c_id through index 16,
     * c_upload, matching COLUMNS, so readLogs with a null projection depends on the provider
     * returning columns in this order.
     */
    public static LogItem fromCursor(Cursor cursor){
        String id = cursor.getString(0);
        String source = cursor.getString(1);
        String sn = cursor.getString(2);
        String account = cursor.getString(3);
        String device = cursor.getString(4);
        String display = cursor.getString(5);
        String board = cursor.getString(6);
        String product = cursor.getString(7);
        String version = cursor.getString(8);
        String seq = cursor.getString(9);
        String time = cursor.getString(10);
        String date = cursor.getString(11);
        String channel = cursor.getString(12);
        String type = cursor.getString(13);
        String name = cursor.getString(14);
        String info = cursor.getString(15);
        // Unlike fromValues, the flag is read as a primitive int and boxed, so it is never null
        // here.
        Integer upload = cursor.getInt(16);
        return new LogItem(id, source, sn, account, device, product, board, display, version,
                seq, time, date, channel, type, name, info, upload);
    }

    /**
     * Copies every field except upload; account is written under the key std_id, and the remaining
     * keys match the field names.
     */
    public Log toLog(){
        Log log = new Log();
        log.putContent("id", id);
        log.putContent("source", source);
        log.putContent("sn", sn);
        log.putContent("std_id", account);
        log.putContent("device", device);
        log.putContent("display", display);
        log.putContent("version", version);
        log.putContent("board", board);
        log.putContent("product", product);

        log.putContent("seq", seq);
        log.putContent("time", time);
        log.putContent("date", date);
        log.putContent("channel", channel);
        log.putContent("type", type);
        log.putContent("name", name);
        log.putContent("info", info);

        return log;
    }


    /**
     * Concatenates thirteen fields without separators, leaving out id, board, product and upload,
     * so two rows that differ only in those give the same digest. A null field after source is
     * appended as the text null.
     */
    public String getHash(){
        StringBuffer buffer = new StringBuffer(source);
        buffer.append(sn);
        buffer.append(account);
        buffer.append(device);
        buffer.append(display);
        buffer.append(version);
        buffer.append(seq);
        buffer.append(time);
        buffer.append(date);
        buffer.append(channel);
        buffer.append(type);
        buffer.append(name);
        buffer.append(info);
        return Md5Util.md5(buffer.toString());
    }


    /**
     * Lists every field including upload; each value is quoted, so a null shows as 'null'.
     */
    @Override
    public String toString() {
        return "ColumItem{" +
                "id='" + id + '\'' +
                ", source='" + source + '\'' +
                ", sn='" + sn + '\'' +
                ", account='" + account + '\'' +
                ", device='" + device + '\'' +
                ", display='" + display + '\'' +
                ", product='" + product + '\'' +
                ", board='" + board + '\'' +
                ", version='" + version + '\'' +
                ", seq='" + seq + '\'' +
                ", time='" + time + '\'' +
                ", date='" + date + '\'' +
                ", channel='" + channel + '\'' +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", info='" + info + '\'' +
                ", upload='" + upload + '\'' +
                '}';
    }
}
