/*
 * Serializable Gson model of one subject, with its id, name and description text. EntityExamFormal
 * holds a list of these in subjectArr, and toString prints all three fields for logging.
 */
package cn.ixvito.android.yyk.remote.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Subject implements Serializable {

    @SerializedName("item_desc")
    public String item_desc;

    @SerializedName("subject_name")
    public String subject_name;

    @SerializedName("subject_id")
    public Long subject_id;

    @Override
    public String toString() {
        return "Subject{" +
                "item_desc='" + item_desc + '\'' +
                ", subject_name='" + subject_name + '\'' +
                ", subject_id=" + subject_id +
                '}';
    }
}
