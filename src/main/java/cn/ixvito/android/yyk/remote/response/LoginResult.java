/*
 * Reply whose "entity" object Gson maps to an Account next to the envelope fields. toString prints
 * the account and the envelope but not errorMsg.
 */
package cn.ixvito.android.yyk.remote.response;

import cn.ixvito.android.yyk.remote.entity.Account;

import com.google.gson.annotations.SerializedName;

/**
 * 用户登录结果
 */
public class LoginResult extends BaseResult {

    @SerializedName("entity")
    public Account mAccountInfo;

    @Override
    public String toString() {
        return "LoginResult{" +
                "mAccountInfo=" + mAccountInfo +
                ", login=" + login +
                ", success=" + success +
                ", errorCode=" + errorCode +
                '}';
    }

}
