/*
 * Holds the student identity fields returned for a decrypted scan: id, certificate id, name,
 * school code and mobile.
 */
package cn.ixvito.android.yyk.remote.entity;

import com.google.gson.annotations.SerializedName;

/**
 * 扫描用户信息解Key 对应结果
 */
public class StdScanDecrypt {
    @SerializedName("std_id")
    public Long stdId;

    @SerializedName("cert_id")
    public String certId;

    @SerializedName("std_name")
    public String stdName;

    @SerializedName("school_code")
    public String schoolCode;

    @SerializedName("std_mobile")
    public String stdMobile;

    /**
     * Prints all five fields, including the mobile number and the certificate id, under the label
     * EntityStdScanDecrypt.
     */
    @Override
    public String toString() {
        return "EntityStdScanDecrypt{" +
                "std_id=" + stdId +
                ", cert_id='" + certId + '\'' +
                ", std_name='" + stdName + '\'' +
                ", school_code='" + schoolCode + '\'' +
                ", std_mobile='" + stdMobile + '\'' +
                '}';
    }
}
