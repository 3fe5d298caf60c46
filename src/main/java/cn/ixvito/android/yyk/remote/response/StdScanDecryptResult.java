/*
 * Reply whose "entity" value is read as a plain String rather than as an object. toString prints
 * it unquoted alongside every envelope field.
 */
package cn.ixvito.android.yyk.remote.response;

import com.google.gson.annotations.SerializedName;

/**
 * 扫码解密后的数据
 */
public class StdScanDecryptResult extends BaseResult {

    @SerializedName("entity")
    public String stdScanDecrypt;

    @Override
    public String toString() {
        return "ResultStdScanDecrypt{" +
                "entityStdScanDecrypt=" + stdScanDecrypt +
                ", login=" + login +
                ", success=" + success +
                ", errorCode=" + errorCode +
                ", errorMsg='" + errorMsg + '\'' +
                '}';
    }

}
