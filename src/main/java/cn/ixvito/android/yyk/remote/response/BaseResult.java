/*
 * Shared reply envelope that every response class here extends: an error code and message plus
 * login and success flags, all boxed.
 */
package cn.ixvito.android.yyk.remote.response;

import com.google.gson.annotations.SerializedName;

/**
 * 返回操作结果确认信息
 */
public class BaseResult {

    @SerializedName("errorCode")
    public Integer errorCode;

    @SerializedName("errorMsg")
    public String errorMsg;

    @SerializedName("login")
    public Boolean login;

    @SerializedName("success")
    public Boolean success;

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Unboxes errorCode, so it throws NullPointerException when the reply had no errorCode;
     * isSuccess does the same with success.
     */
    public int getErrorCodeValue(){
        return errorCode;
    }

    public boolean isSuccess() {
        return success;
    }
}
