/*
 * Describes an available app update as Gson reads it: package name, numeric version code, version
 * name, download URL and update notes.
 */
package cn.ixvito.android.yyk.remote.entity;

import com.google.gson.annotations.SerializedName;

/**
 * app更新信息
 */
public class PackageUpdate {
    @SerializedName("package_name")
    public String packageName;

    @SerializedName("version_code")
    public Long versionCode;

    @SerializedName("version_name")
    public String versionName;

    @SerializedName("download_url")
    public String downloadUrl;

    @SerializedName("update_info")
    public String updateInfo;
}
