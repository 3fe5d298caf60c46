/*
 * Holds five display strings for an exam's formal and simulated date ranges, filled by Gson from
 * the JSON keys named in each SerializedName annotation.
 */
package cn.ixvito.android.yyk.remote.entity;

import com.google.gson.annotations.SerializedName;

public class DateInfo {
    @SerializedName("show_time_mode")
    public String showTimeMode;

    @SerializedName("formal_start_date_show")
    public String formalStartDateShow;

    @SerializedName("formal_end_date_show")
    public String formalEndDateShow;

    @SerializedName("simulate_start_date_show")
    public String simulateStartDateShow;

    @SerializedName("simulate_end_date_show")
    public String simulateEndDateShow;
}
