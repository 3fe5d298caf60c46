/*
 * Reply whose "entity" object Gson maps to a RecordPair. toString prints it with errorMsg but
 * under the label ResultCache, the same label CacheResult uses, so log lines from the two look
 * alike.
 */
package cn.ixvito.android.yyk.remote.response;

import cn.ixvito.android.yyk.remote.entity.RecordPair;

import com.google.gson.annotations.SerializedName;

/**
 * 录像记录详情结果
 */
public class RecordDetailResult extends BaseResult {

    @SerializedName("entity")
    public RecordPair recordDetail;

    @Override
    public String toString() {
        return "ResultCache{" +
                "entityRecordDetail=" + recordDetail +
                ", login=" + login +
                ", success=" + success +
                ", errorCode=" + errorCode +
                ", errorMsg='" + errorMsg + '\'' +
                '}';
    }

}
