/*
 * Reply whose "map" object holds the full EntityExamFormal. Its toString is labelled
 * ResultExamFormal, uses EntityExamFormal.toString for the body and omits errorMsg.
 */
package cn.ixvito.android.yyk.remote.response;

import cn.ixvito.android.yyk.remote.entity.EntityExamFormal;

import com.google.gson.annotations.SerializedName;

/**
 * 真实模拟考试信息模型
 */
public class ExamFormalResult extends BaseResult {

    @SerializedName("map")
    public EntityExamFormal mEntityExamFormal;

    @Override
    public String toString() {
        return "ResultExamFormal{" +
                "mEntityExamFormal=" + mEntityExamFormal +
                ", login=" + login +
                ", success=" + success +
                ", errorCode=" + errorCode +
                '}';
    }

}
