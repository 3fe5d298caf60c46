/*
 * Reply whose "entity" object Gson maps to a LogConfig held in stsPolicy, next to the envelope
 * fields. toString prints it with all four envelope values.
 */
package cn.ixvito.android.yyk.remote.response;

import cn.ixvito.android.yyk.remote.entity.LogConfig;

import com.google.gson.annotations.SerializedName;

/**
 * STS 策略结果
 */
public class StsPolicyResult extends BaseResult {

    @SerializedName("entity")
    public LogConfig stsPolicy;

    @Override
    public String toString() {
        return "ResultStsPolicy{" +
                "entityStsPolicy=" + stsPolicy +
                ", login=" + login +
                ", success=" + success +
                ", errorCode=" + errorCode +
                ", errorMsg='" + errorMsg + '\'' +
                '}';
    }

}
