/*
 * Holds exam details read by Gson: start and end times, the list of exam items and an
 * enrolment-time section.
 */
package cn.ixvito.android.yyk.remote.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 考试信息
 */
public class ExamInfo {

    @SerializedName("examTime")
    public ExamTime examTime;

    @SerializedName("itemArr")
    public List<ExamItem> itemArr;

    /**
     * Read from the JSON key aspect into an EnrolTimeInfo.
     */
    @SerializedName("aspect")
    public EnrolTimeInfo aspect;

    /**
     * One exam item, made of a subject name and its description text.
     */
    public static class ExamItem {
        @SerializedName("subject_name")
        public String subjectName;
        @SerializedName("item_desc")
        public String itemDesc;

        @Override
        public String toString() {
            return "Item{" +
                    "subject_name='" + subjectName + '\'' +
                    ", item_desc='" + itemDesc + '\'' +
                    '}';
        }
    }

    /**
     * Start and end stay as the raw JSON strings; nothing here parses them.
     */
    public static class ExamTime {
        @SerializedName("exam_start_time")
        public String examStartTime;
        @SerializedName("exam_end_time")
        public String examEndTime;
    }

}
