/*
 * Describes one exam recording as exchanged with the server. It holds ids for the record, student,
 * group and parent record, the recording time and type, file size and a file count, hashes, a
 * directory and URL, and upload and relate flags. The selected field carries @Expose and no
 * SerializedName, so any JSON key for it is its field name. clone makes a field-by-field copy, and
 * plain getters expose most fields.
 */
package cn.ixvito.android.yyk.remote.entity;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 考试录像文件信息
 */
public class VideoRecord implements Serializable {

    @SerializedName("record_id")
    public Long record_id;

    @SerializedName("std_id")
    public Long std_id;

    @SerializedName("ly_group_id")
    public Long ly_group_id;

    @SerializedName("record_time")
    public String record_time;

    @SerializedName("video_file_md5")
    public String video_file_md5;

    @SerializedName("video_file_size")
    public Long video_file_size;

    @SerializedName("video_file_times")
    public Integer video_file_times;

    @SerializedName("record_type")
    public String record_type;

    @SerializedName("video_dir")
    public String video_dir;

    @SerializedName("photo_md5")
    public String photo_md5;

    @SerializedName("parent_record_id")
    public Long parent_record_id;

    @SerializedName("upload_flag")
    public Integer upload_flag;

    @SerializedName("relate_flag")
    public Integer relate_flag;

    /**
     * The only field with an initializer. clone leaves it out, and toString prints it while
     * omitting video_file_url.
     */
    @Expose
    public boolean selected = false;

    @SerializedName("video_file_url")
    public String video_file_url;

    @NonNull
    @Override
    protected VideoRecord clone() {
        VideoRecord clone = new VideoRecord();
        clone.record_id = this.record_id;
        clone.std_id = this.std_id;
        clone.ly_group_id = this.ly_group_id;
        clone.record_time = this.record_time;
        clone.video_file_md5 = this.video_file_md5;
        clone.video_file_size = this.video_file_size;
        clone.video_file_times = this.video_file_times;
        clone.record_type = this.record_type;
        clone.video_dir = this.video_dir;
        clone.photo_md5 = this.photo_md5;
        clone.parent_record_id = this.parent_record_id;
        clone.upload_flag = this.upload_flag;
        clone.relate_flag = this.relate_flag;
        clone.video_file_url = this.video_file_url;
        return clone;
    }

    /**
     * Getters return the stored boxed values unchanged, so any of them may return null when the
     * JSON lacked the key. There are no getters for parent_record_id, upload_flag, relate_flag or
     * video_file_url.
     */
    public Long getLyGroupId() {
        return ly_group_id;
    }

    public String getPhotoMd5() {
        return photo_md5;
    }

    public Long getRecordId() {
        return record_id;
    }

    public String getRecordTime() {
        return record_time;
    }

    public String getRecordType() {
        return record_type;
    }

    public Long getStdId() {
        return std_id;
    }

    public String getVideoDir() {
        return video_dir;
    }

    public String getVideoFileMd5() {
        return video_file_md5;
    }

    public Long getVideoFileSize() {
        return video_file_size;
    }

    public Integer getVideoFileTimes() {
        return video_file_times;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * The only setter. A value set here is not carried over by clone.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return "VideoRecord{" +
                "record_id=" + record_id +
                ", std_id=" + std_id +
                ", ly_group_id=" + ly_group_id +
                ", record_time='" + record_time + '\'' +
                ", video_file_md5='" + video_file_md5 + '\'' +
                ", video_file_size=" + video_file_size +
                ", video_file_times=" + video_file_times +
                ", record_type='" + record_type + '\'' +
                ", video_dir='" + video_dir + '\'' +
                ", photo_md5='" + photo_md5 + '\'' +
                ", parent_record_id=" + parent_record_id +
                ", upload_flag=" + upload_flag +
                ", relate_flag=" + relate_flag +
                ", selected=" + selected +
                '}';
    }

}
