/*
 * Describes a recording: time limits, a stop flag, a cache key, a command string, the signed-in
 * Account, and a main and a related VideoRecord, all mapped by Gson. Gson builds the object
 * through its no-argument constructor, so stopFlag stays 0 when the JSON has no stop_flag key.
 */
package cn.ixvito.android.yyk.remote.entity;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * 视频数据
 */
public class DualRecord {
    /**
     * 最大录像时长
     */
    @SerializedName(value = "max_record_seconds")
    public Long maxRecordSeconds;

    @SerializedName(value = "duration")
    public Long duration;

    /**
     * 停止标志
     */
    @SerializedName(value = "stop_flag")
    public Long stopFlag = 0L;

    /**
     * 缓存key
     */
    @SerializedName(value = "cache_key")
    public String cacheKey;

    @SerializedName(value = "command")
    public String command;

    @SerializedName(value = "account")
    public Account account;

    @SerializedName(value = "record")
    public VideoRecord record;

    @SerializedName(value = "relateRecord")
    public VideoRecord relateRecord;

    /**
     * Passes account, record and relateRecord through their own clone methods and keeps null as
     * null. The Long and String fields are copied by reference, which is enough because those
     * types are immutable.
     */
    @NonNull
    @Override
    public DualRecord clone() {
        DualRecord dual = new DualRecord();
        dual.maxRecordSeconds = maxRecordSeconds;
        dual.stopFlag = stopFlag;
        dual.cacheKey = cacheKey;
        dual.account = account == null ? null : account.clone();
        dual.command = command;
        dual.duration = duration;
        dual.record = record == null ? null : record.clone();
        dual.relateRecord = relateRecord == null ? null : relateRecord.clone();
        return dual;
    }

    @Override
    public String toString() {
        return "EntityDualRecord{" +
                "maxRecordSeconds=" + maxRecordSeconds +
                ", duration=" + duration +
                ", stopFlag=" + stopFlag +
                ", cacheKey='" + cacheKey + '\'' +
                ", command='" + command + '\'' +
                ", account=" + account +
                ", record=" + record +
                ", relateRecord=" + relateRecord +
                '}';
    }
}
