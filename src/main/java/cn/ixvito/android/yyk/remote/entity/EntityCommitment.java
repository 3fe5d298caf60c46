/*
 * Serializable Gson model holding an id, a school id, a type string and remark text, so it can be
 * passed as a Serializable value. Its toString lists all four fields for logging.
 */
package cn.ixvito.android.yyk.remote.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EntityCommitment implements Serializable {

    @SerializedName("c_id")
    public Integer c_id;

    @SerializedName("school_id")
    public Integer school_id;

    @SerializedName("ctype")
    public String ctype;

    @SerializedName("remark")
    public String remark;
    @Override
    public String toString() {
        return "EntityCommitment{" +
                "c_id=" + c_id +
                ", school_id=" + school_id +
                ", ctype='" + ctype + '\'' +
                ", remark='" + remark + '\'' +
                '}';
    }

}
