/*
 * Gathers an exam's group settings, notice, upload remark, subject list and node list as Gson
 * reads them, plus a raw config JSON string. getConfigValue parses config into a JSONObject on
 * first use and caches it in a transient field. setConfig replaces the string and clears that
 * cache, so the next lookup parses again.
 */
package cn.ixvito.android.yyk.remote.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import xin.lance.android.utils.StringUtils;

/**
 * 真实模拟考试信息模型
 */
public class EntityExamFormal implements Serializable {

    @SerializedName("group")
    public Group group;

    @SerializedName("notice")
    public Notice notice;

    @SerializedName("uploadRemark")
    public UploadRemark uploadRemark;

    @SerializedName("subjectArr")
    public List<Subject> subjectArr;

    @SerializedName("nodeArr")
    public List<Node> nodeArr;

    public String config;

    /**
     * Parsed lazily from config on first lookup and then reused until setConfig resets it; not
     * serialized with the object.
     */
    private transient JSONObject configObject;

    public void setConfig(String config) {
        this.config = config;
        this.configObject = null;
    }

    /**
     * Returns key's value as a string, or null when config is empty by StringUtils.isEmpty, fails
     * to parse, lacks the key, or getString throws. A failed parse leaves the cache null, so each
     * later call tries to parse again.
     */
    public String getConfigValue(String key) {
        if (configObject == null && !StringUtils.isEmpty(config)) {
            try {
                configObject = new JSONObject(config);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (configObject == null) {
            return null;
        }
        if (configObject.has(key)) {
            try {
                return configObject.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "EntityExamFormal{" +
                "group=" + group +
                ", notice=" + notice +
                ", uploadRemark=" + uploadRemark +
                ", subjectArr=" + subjectArr +
                ", nodeArr=" + nodeArr +
                '}';
    }

}
