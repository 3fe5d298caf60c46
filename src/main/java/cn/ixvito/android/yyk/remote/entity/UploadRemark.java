/*
 * Has the same five fields and JSON keys as Notice but is a separate Serializable type, held in
 * EntityExamFormal's uploadRemark field.
 */
package cn.ixvito.android.yyk.remote.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UploadRemark implements Serializable {

    @SerializedName("c_id")
    public Long c_id;

    @SerializedName("school_id")
    public Long school_id;

    @SerializedName("ctype")
    public String ctype;

    @SerializedName("remark")
    public String remark;

    @SerializedName("school_name")
    public String school_name;
}
