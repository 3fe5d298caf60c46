/*
 * Reply whose "entity" value is a bare number read into recordId. toString prints only login,
 * success and errorCode, not recordId or errorMsg.
 */
package cn.ixvito.android.yyk.remote.response;

import com.google.gson.annotations.SerializedName;

/**
 * 考试录像记录结果
 */
public class ExamVideoRecordResult extends BaseResult {

    @SerializedName("entity")
    public Long recordId;

    @Override
    public String toString() {
        return "ResultExamVideoRecord{" +
                ", login=" + login +
                ", success=" + success +
                ", errorCode=" + errorCode +
                '}';
    }

}
