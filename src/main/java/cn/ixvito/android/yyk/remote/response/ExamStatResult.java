/*
 * Reply whose "map" object Gson maps to an EnrolResult next to the envelope fields. toString uses
 * the label EntityExamStat and leaves out errorMsg.
 */
package cn.ixvito.android.yyk.remote.response;

import cn.ixvito.android.yyk.remote.entity.EnrolResult;

import com.google.gson.annotations.SerializedName;

/**
 * 获取考试统计信息
 */
public class ExamStatResult extends BaseResult {

    @SerializedName("map")
    public EnrolResult mEntityExamStat;

    @Override
    public String toString() {
        return "EntityExamStat{" +
                "mEntityExamStat=" + mEntityExamStat +
                ", login=" + login +
                ", success=" + success +
                ", errorCode=" + errorCode +
                '}';
    }

}
