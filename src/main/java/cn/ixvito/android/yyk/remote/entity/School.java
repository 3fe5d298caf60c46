/*
 * Describes one school as Gson reads it, with its groups, an agent date section and a raw config
 * string. isAgent derives a flag from the agent section.
 */
package cn.ixvito.android.yyk.remote.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.json.JSONObject;

public class School {
    @SerializedName(value = "school_id")
    public Long schoolId;

    @SerializedName(value = "school_name")
    public String schoolName;

    /**
     * A boxed Boolean, so it stays null when the JSON has no is_sign key.
     */
    @SerializedName(value = "is_sign")
    public Boolean isSign;

    @SerializedName(value = "small_school_icon")
    public String smallSchoolIcon;

    @SerializedName(value = "config")
    public String config;

    @SerializedName(value = "need_relate_record")
    public String needRelateRecord;

    @SerializedName(value = "agent")
    public DateInfo agent;

    @SerializedName(value = "group_arr")
    public List<Group> groupArr;

    private JSONObject configObject;

    /**
     * True only when agent is present and its showTimeMode is exactly agent. A null agent passes
     * null to equals, which gives false, so a missing agent and a showTimeMode of normal both give
     * false.
     */
    public boolean isAgent() {
        return "agent".equals(agent == null ? null : agent.showTimeMode);
    }

    @Override
    public String toString() {
        return "School{" +
                "school_id=" + schoolId +
                ", school_name='" + schoolName + '\'' +
                ", is_sign=" + isSign +
                ", small_school_icon='" + smallSchoolIcon + '\'' +
                ", config='" + config + '\'' +
                ", need_relate_record='" + needRelateRecord + '\'' +
                ", agent=" + agent +
                ", configObject=" + configObject +
                ", group_arr=" + groupArr +
                '}';
    }
}
