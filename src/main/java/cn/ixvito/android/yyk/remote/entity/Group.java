/*
 * Gson model of one exam group's settings: names and type, counts, time windows as raw strings,
 * camera, photo, screen and preparation options, status strings and display flags. Two helpers
 * derive values from the fields: getExamSeconds gives a duration that is never null, and
 * isPhotoRequired combines the need_photo status with the photo count. The class is Serializable,
 * which lets it be written out as part of the Serializable EntityExamFormal.
 */
package cn.ixvito.android.yyk.remote.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Group implements Serializable {

    /**
     * Falls back to 0 when exam_seconds was absent or null, so callers can compute with the result
     * without a null check. The conditional promotes the literal 0 to long and boxes the result as
     * a Long.
     */
    public Long getExamSeconds() {
        return exam_seconds == null ? 0 : exam_seconds;
    }

    /**
     * True only when need_photo is exactly "Active" and photo_num is present and non-zero. For
     * example, "Active" with photo_num 3 gives true, while photo_num 0 or null gives false, and
     * "active" gives false because equals is case-sensitive. Calling equals on the literal keeps a
     * null need_photo from throwing.
     */
    public boolean isPhotoRequired() {
        return "Active".equals(need_photo) && photo_num != null && photo_num != 0;
    }

    @SerializedName("is_show_promise")
    public Boolean is_show_promise;
    /**
     * Times stay as the server's strings; this class does no date parsing or comparison.
     */
    @SerializedName("simulate_end_time")
    public String simulate_end_time;
    @SerializedName("group_name")
    public String group_name;
    @SerializedName("show_group_name")
    public String show_group_name;
    @SerializedName("group_type")
    public String group_type;
    @SerializedName("exam_num")
    public Integer exam_num;
    /**
     * Starts at -1 and keeps that value when the JSON has no remain_times key, because Gson builds
     * the object through this class's no-arg constructor, which runs the initializer.
     */
    @SerializedName("remain_times")
    public Integer remain_times = -1;
    @SerializedName("camera_require")
    public String camera_require;
    //exam_end_time 考试结束时间
    @SerializedName("exam_end_time")
    public String exam_end_time;
    @SerializedName("exam_batch")
    public Integer exam_batch;
    @SerializedName("school_id")
    public Long school_id;
    @SerializedName("ly_group_id")
    public Long ly_group_id;
    @SerializedName("ly_agent_id")
    public Long ly_agent_id;
    @SerializedName("ly_status")
    public String ly_status;

    @SerializedName("exam_start_time")
    public String exam_start_time;
    @SerializedName("submit_end_time")
    public String submit_end_time;
    @SerializedName("ly_order")
    public Integer ly_order;
    @SerializedName("simulate_start_time")
    public String simulate_start_time;
    @SerializedName("camera_demo_url")
    public String camera_demo_url;
    @SerializedName("camera_text_url")
    public String camera_text_url;
    @SerializedName("is_show_button")
    public Boolean is_show_button;
    @SerializedName("is_finish_exam")
    public Boolean is_finish_exam;
    @SerializedName("need_photo")
    public String need_photo;
    @SerializedName("photo_num")
    public Integer photo_num;
    @SerializedName("screen_mode")
    public String screen_mode;
    @SerializedName("camera_mode")
    public String camera_mode;
    @SerializedName("mask_status")
    public String mask_status;
    /**
     * Unlike exam_seconds, prepare_seconds and camera_time_length have no getter that supplies a
     * default, so they may be null.
     */
    @SerializedName("prepare_seconds")
    public Long prepare_seconds;
    @SerializedName("prepare_status")
    public String prepare_status;
    @SerializedName("prepare_text")
    public String prepare_text;
    @SerializedName("prepare_url")
    public String prepare_url;
    @SerializedName("school_name")
    public String school_name;
    @SerializedName("aspect_name")
    public String aspect_name;
    @SerializedName("test_flag")
    public Boolean test_flag;
    @SerializedName("formal_flag")
    public Boolean formal_flag;
    /**
     * These four display-date keys match the ones read into DateInfo; toString leaves them out.
     */
    @SerializedName("formal_start_date_show")
    public String formal_start_date_show;
    @SerializedName("formal_end_date_show")
    public String formal_end_date_show;
    @SerializedName("simulate_start_date_show")
    public String simulate_start_date_show;
    @SerializedName("simulate_end_date_show")
    public String simulate_end_date_show;
    @SerializedName("is_allow_submit")
    public Boolean is_allow_submit;
    @SerializedName("mock_exam_status")
    public String mock_exam_status;
    @SerializedName("is_finish_relate")
    public Boolean is_finish_relate;
    @SerializedName("record_id")
    public Long record_id;

    @Override
    public String toString() {
        // Prints most fields for logging, including exam_seconds and camera_time_length declared
        // below, but not the four *_date_show strings. A new field shows up here only if it is
        // added by hand.
        return "Group{" +
                "is_show_promise=" + is_show_promise +
                ", simulate_end_time='" + simulate_end_time + '\'' +
                ", group_name='" + group_name + '\'' +
                ", show_group_name='" + show_group_name + '\'' +
                ", group_type='" + group_type + '\'' +
                ", exam_num=" + exam_num +
                ", remain_times=" + remain_times +
                ", camera_require='" + camera_require + '\'' +
                ", exam_batch=" + exam_batch +
                ", school_id=" + school_id +
                ", ly_group_id=" + ly_group_id +
                ", exam_end_time='" + exam_end_time + '\'' +
                ", ly_agent_id=" + ly_agent_id +
                ", ly_status='" + ly_status + '\'' +
                ", exam_seconds=" + exam_seconds +
                ", camera_time_length=" + camera_time_length +
                ", exam_start_time='" + exam_start_time + '\'' +
                ", submit_end_time='" + submit_end_time + '\'' +
                ", ly_order=" + ly_order +
                ", simulate_start_time='" + simulate_start_time + '\'' +
                ", camera_demo_url='" + camera_demo_url + '\'' +
                ", camera_text_url='" + camera_text_url + '\'' +
                ", is_show_button=" + is_show_button +
                ", is_finish_exam=" + is_finish_exam +
                ", need_photo='" + need_photo + '\'' +
                ", photo_num=" + photo_num +
                ", screen_mode='" + screen_mode + '\'' +
                ", camera_mode='" + camera_mode + '\'' +
                ", mask_status='" + mask_status + '\'' +
                ", prepare_seconds=" + prepare_seconds +
                ", prepare_status='" + prepare_status + '\'' +
                ", prepare_text='" + prepare_text + '\'' +
                ", prepare_url='" + prepare_url + '\'' +
                ", school_name='" + school_name + '\'' +
                ", aspect_name='" + aspect_name + '\'' +
                ", test_flag=" + test_flag +
                ", formal_flag=" + formal_flag +
                ", is_allow_submit=" + is_allow_submit +
                ", mock_exam_status='" + mock_exam_status + '\'' +
                ", is_finish_relate=" + is_finish_relate +
                ", record_id=" + record_id +
                '}';
    }

    //    考试时长，单位秒
    @SerializedName("exam_seconds")
    public Long exam_seconds;
    @SerializedName("camera_time_length")
    public Long camera_time_length;
}
