/*
 * Carries an enrolment window's start and end times as raw strings read by Gson.
 */
package cn.ixvito.android.yyk.remote.entity;

import com.google.gson.annotations.SerializedName;

public class EnrolTimeInfo {
    @SerializedName("enrol_start_time")
    public String enrolStartTime;

    @SerializedName("enrol_end_time")
    public String enrolEndTime;
}
