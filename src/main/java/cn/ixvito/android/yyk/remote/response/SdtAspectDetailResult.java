/*
 * Reply whose "map" object Gson maps to an ExamInfo next to the envelope. toString labels it
 * ResultSdtAsepctDetail with the field name mEntitySdtAspectDetail and omits errorMsg.
 */
package cn.ixvito.android.yyk.remote.response;

import cn.ixvito.android.yyk.remote.entity.ExamInfo;

import com.google.gson.annotations.SerializedName;

/**
 * 获取考试详细信息
 */
public class SdtAspectDetailResult extends BaseResult {

    @SerializedName("map")
    public ExamInfo sdtAspectDetail;

    @Override
    public String toString() {
        return "ResultSdtAsepctDetail{" +
                "mEntitySdtAspectDetail=" + sdtAspectDetail +
                ", login=" + login +
                ", success=" + success +
                ", errorCode=" + errorCode +
                '}';
    }

}
