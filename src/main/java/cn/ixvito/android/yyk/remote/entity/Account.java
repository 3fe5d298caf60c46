/*
 * Holds the login result returned by the server, each field mapped by Gson from the JSON key in
 * its SerializedName, plus a locally saved login time and in-memory OSS info.
 * ConfigStore.saveAccount turns it into JSON through toJson and stores it encoded under
 * account_info. DualRecord.clone copies it through clone.
 */
package cn.ixvito.android.yyk.remote.entity;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 登录信息
 */
public class Account {

    @SerializedName("access_token")
    public String accessToken;

    @SerializedName("std_id")
    public Long stdId;

    @SerializedName("cert_id")
    public String certId;

    @SerializedName("std_name")
    public String stdName;

    @SerializedName("expire_time")
    public String expireTime;

    @SerializedName("login_times")
    public Integer loginTimes;

    @SerializedName("mills")
    public Long mills;

    /**
     * 本地保存的登录时间
     */
    @Expose
    public Long loginTime;

    @SerializedName("std_mobile")
    public String stdMobile;

    @SerializedName("oss_encrypt_json")
    public String ossEncryptJson;

    @SerializedName("large_school_icon")
    public String largeSchoolIcon;

    @SerializedName("school_code")
    public String schoolCode;

    @SerializedName("school_name")
    public String schoolName;

    @Expose
    /**
     * 保存在内存中的oss信息
     */
    public OssInfo ossInfo;

    /**
     * Builds a new Account and copies the thirteen fields other than ossInfo one by one, so the
     * copy starts with ossInfo null. It never calls Object.clone, so the class needs no Cloneable.
     * Being protected, it is still reachable from DualRecord in the same package.
     */
    @NonNull
    @Override
    protected Account clone() {
        Account entityAccount = new Account();
        entityAccount.accessToken = accessToken;
        entityAccount.stdId = stdId;
        entityAccount.certId = certId;
        entityAccount.stdName = stdName;
        entityAccount.expireTime = expireTime;
        entityAccount.loginTimes = loginTimes;
        entityAccount.mills = mills;
        entityAccount.loginTime = loginTime;
        entityAccount.stdMobile = stdMobile;
        entityAccount.ossEncryptJson = ossEncryptJson;
        entityAccount.largeSchoolIcon = largeSchoolIcon;
        entityAccount.schoolCode = schoolCode;
        entityAccount.schoolName = schoolName;
        return entityAccount;
    }

    /**
     * 转为json字符串
     */
    public String toJson(Gson gson) {
        // Serializes with whichever Gson the caller passes, so field naming and exclusion follow
        // that instance's settings.
        return gson.toJson(this);
    }


    @Override
    public String toString() {
        // Labels itself EntityAccount and prints ossInfo through OssInfo.toString.
        return "EntityAccount{" +
                "access_token='" + accessToken + '\'' +
                ", std_id=" + stdId +
                ", cert_id='" + certId + '\'' +
                ", std_name='" + stdName + '\'' +
                ", expire_time='" + expireTime + '\'' +
                ", login_times=" + loginTimes +
                ", mills=" + mills +
                ", loginTime=" + loginTime +
                ", std_mobile='" + stdMobile + '\'' +
                ", oss_encrypt_json='" + ossEncryptJson + '\'' +
                ", large_school_icon='" + largeSchoolIcon + '\'' +
                ", school_code='" + schoolCode + '\'' +
                ", school_name='" + schoolName + '\'' +
                ", entityOssInfo=" + ossInfo +
                '}';
    }
}
