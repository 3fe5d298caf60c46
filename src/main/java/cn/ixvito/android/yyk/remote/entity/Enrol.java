/*
 * Gson data holder for one enrolment record: school, agent, aspect and category ids with their
 * names, the enrolment time as text and a batch number. Every field is a boxed type, so a key
 * missing from the JSON leaves that field null rather than zero.
 */
package cn.ixvito.android.yyk.remote.entity;

import com.google.gson.annotations.SerializedName;

public class Enrol {
    @SerializedName("school_id")
    public Long schoolId;

    @SerializedName("enrol_id")
    public Long enrolId;

    @SerializedName("agent_id")
    public Long agentId;

    @SerializedName("category_id")
    public Long categoryId;

    @SerializedName("agent_name")
    public String agentName;

    @SerializedName("aspect_id")
    public Long aspectId;

    @SerializedName("aspect_name")
    public String aspectName;

    @SerializedName("school_name")
    public String schoolName;

    @SerializedName("enrol_time")
    public String enrolTime;

    @SerializedName("category_name")
    public String categoryName;

    @SerializedName("std_batch")
    public Integer stdBatch;

    @Override
    public String toString() {
        // Labels each value with its JSON key rather than its Java field name; null fields print
        // as "null" through string concatenation.
        return "Enrol{" +
                "school_id=" + schoolId +
                ", enrol_id=" + enrolId +
                ", agent_id=" + agentId +
                ", category_id=" + categoryId +
                ", agent_name='" + agentName + '\'' +
                ", aspect_id=" + aspectId +
                ", aspect_name='" + aspectName + '\'' +
                ", school_name='" + schoolName + '\'' +
                ", enrol_time='" + enrolTime + '\'' +
                ", category_name='" + categoryName + '\'' +
                ", std_batch=" + stdBatch +
                '}';
    }

}
