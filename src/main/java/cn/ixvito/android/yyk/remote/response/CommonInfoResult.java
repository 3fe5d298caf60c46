/*
 * Reply whose "entity" object Gson maps to a CommitmentSet alongside the BaseResult envelope;
 * toString, used for logging, omits errorMsg.
 */
package cn.ixvito.android.yyk.remote.response;

import cn.ixvito.android.yyk.remote.entity.CommitmentSet;

import com.google.gson.annotations.SerializedName;

/**
 * 通用信息结果
 */
public class CommonInfoResult extends BaseResult {

    @SerializedName("entity")
    public CommitmentSet mCommonInfo;

    @Override
    public String toString() {
        return "CommonInfoResult{" +
                "mCommonInfo=" + mCommonInfo +
                ", login=" + login +
                ", success=" + success +
                ", errorCode=" + errorCode +
                '}';
    }

}
