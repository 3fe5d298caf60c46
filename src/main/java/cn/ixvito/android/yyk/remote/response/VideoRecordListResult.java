/*
 * Reply whose "array" key is read into a List of VideoRecord in JSON order. toString prints each
 * record through VideoRecord.toString.
 */
package cn.ixvito.android.yyk.remote.response;

import cn.ixvito.android.yyk.remote.entity.VideoRecord;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 获取录像文件列表返回文件集合模型
 */
public class VideoRecordListResult extends BaseResult {

    @SerializedName("array")
    public List<VideoRecord> records;

    /**
     * Returns the stored list object itself, so a caller's changes to it show up in this result.
     * It returns null when the key was absent.
     */
    public List<VideoRecord> getRecords() {
        return records;
    }

    @Override
    public String toString() {
        return "ResultExamVideoRecordList{" +
                "array=" + records +
                ", login=" + login +
                ", success=" + success +
                ", errorCode=" + errorCode +
                ", errorMsg='" + errorMsg + '\'' +
                '}';
    }

}
