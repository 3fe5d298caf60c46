/*
 * Reply whose "entity" object Gson maps to a PackageUpdate held in upgrade, beside the envelope
 * fields. toString prints it with login, success, errorCode and errorMsg.
 */
package cn.ixvito.android.yyk.remote.response;

import cn.ixvito.android.yyk.remote.entity.PackageUpdate;

import com.google.gson.annotations.SerializedName;

/**
 * 获取升级信息
 */
public class UpgradeResult extends BaseResult {

    @SerializedName("entity")
    public PackageUpdate upgrade;

    @Override
    public String toString() {
        return "ResultUpgrade{" +
                "entityUpgrade=" + upgrade +
                ", login=" + login +
                ", success=" + success +
                ", errorCode=" + errorCode +
                ", errorMsg='" + errorMsg + '\'' +
                '}';
    }
}
