/*
 * Pairs enrolment statistics with the list of schools, as Gson reads them from enrolStat and
 * schoolArr.
 */
package cn.ixvito.android.yyk.remote.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EnrolResult {
    @SerializedName(value="enrolStat")
    public SchoolStat enrolStat;

    @SerializedName(value="schoolArr")
    public List<School> schoolArr;
}
