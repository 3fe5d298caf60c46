/*
 * One step of an exam's process configuration as sent by the server: its owning group and agent, a
 * node_seq number, a type and name, descriptive text, resource and image URLs, and two duration
 * values. EntityExamFormal holds these in nodeArr, in whatever order the JSON list had.
 */
package cn.ixvito.android.yyk.remote.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 流程配置
 */
public class Node implements Serializable {
    @SerializedName("ly_group_id")
    public Long ly_group_id;
    @SerializedName("school_id")
    public Long school_id;
    @SerializedName("node_seq")
    public Integer node_seq;
    @SerializedName("ly_agent_id")
    public Long ly_agent_id;
    @SerializedName("node_name")
    public String node_name;
    @SerializedName("node_type")
    public String node_type;
    @SerializedName("node_id")
    public Long node_id;
    @SerializedName("node_desc")
    public String node_desc;
    @SerializedName("res_url")
    public String res_url;
    @SerializedName("image_url")
    public String image_url;
    /**
     * Both duration fields are boxed and stay null when their keys are absent; this class does no
     * conversion.
     */
    @SerializedName("seconds")
    public Long seconds;
    @SerializedName("topic_show_seconds")
    public Long topic_show_seconds;
    @SerializedName("topic_content")
    public String topic_content;

    @Override
    public String toString() {
        // Prints every field, in an order different from the declaration order.
        return "Node{" +
                "seconds=" + seconds +
                ", topic_show_seconds=" + topic_show_seconds +
                ", node_desc='" + node_desc + '\'' +
                ", res_url='" + res_url + '\'' +
                ", ly_group_id=" + ly_group_id +
                ", node_seq=" + node_seq +
                ", node_id=" + node_id +
                ", ly_agent_id=" + ly_agent_id +
                ", node_type='" + node_type + '\'' +
                ", school_id=" + school_id +
                ", node_name='" + node_name + '\'' +
                ", topic_content='" + topic_content + '\'' +
                ", image_url='" + image_url + '\'' +
                '}';
    }

}
