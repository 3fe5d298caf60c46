/*
 * Reply whose "entity" key Gson maps to an EmptyEntity alongside the BaseResult envelope. toString
 * prints under the label EntityExamSignSave and omits errorMsg.
 */
package cn.ixvito.android.yyk.remote.response;

import cn.ixvito.android.yyk.remote.entity.EmptyEntity;

import com.google.gson.annotations.SerializedName;

public class ExamSignSaveResult extends BaseResult {

    @SerializedName("entity")
    public EmptyEntity mEntityExamSignSave;

    @Override
    public String toString() {
        return "EntityExamSignSave{" +
                "mEntityExamSignSave=" + mEntityExamSignSave +
                ", login=" + login +
                ", success=" + success +
                ", errorCode=" + errorCode +
                '}';
    }

}
