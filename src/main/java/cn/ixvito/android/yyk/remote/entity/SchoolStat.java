/*
 * Three counts read by Gson: schools, aspects and completed items, each null if its key is
 * missing.
 */
package cn.ixvito.android.yyk.remote.entity;

import com.google.gson.annotations.SerializedName;

public class SchoolStat {
    @SerializedName("school_num")
    public Integer schoolNum;
    @SerializedName("aspect_num")
    public Integer aspectNum;
    @SerializedName("complete_num")
    public Integer completeNum;
}
