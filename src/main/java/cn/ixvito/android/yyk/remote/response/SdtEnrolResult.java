/*
 * Reply whose "array" key holds a JSON list, read into a List of SdtEnrol in the same order; the
 * list is null when the key is absent. toString prints every envelope field, including errorMsg.
 */
package cn.ixvito.android.yyk.remote.response;

import cn.ixvito.android.yyk.remote.entity.SdtEnrol;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 报名考试列表信息
 */
public class SdtEnrolResult extends BaseResult {

    @SerializedName("array")
    public List<SdtEnrol> sdtEnrols;

    @Override
    public String toString() {
        return "ResultSdtEnrol{" +
                "array=" + sdtEnrols +
                ", login=" + login +
                ", success=" + success +
                ", errorCode=" + errorCode +
                ", errorMsg='" + errorMsg + '\'' +
                '}';
    }

}
