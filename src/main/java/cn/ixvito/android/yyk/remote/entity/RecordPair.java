/*
 * Pairs a VideoRecord with its related VideoRecord, read by Gson from record and relateRecord.
 */
package cn.ixvito.android.yyk.remote.entity;

import com.google.gson.annotations.SerializedName;

/**
 * 关联录像记录
 */
public class RecordPair {
    @SerializedName("record")
    public VideoRecord record;

    @SerializedName("relateRecord")
    public VideoRecord relateRecord;
}
