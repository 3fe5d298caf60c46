/*
 * Holds the target of the log service (project, endpoint, store, topic) and the temporary
 * credentials for writing to it, as Gson reads them.
 */
package cn.ixvito.android.yyk.remote.entity;

import com.google.gson.annotations.SerializedName;

/**
 * 日志配置数据
 */
public class LogConfig {
    @SerializedName("logProject")
    public String logProject;

    @SerializedName("logEndpoint")
    public String logEndpoint;

    @SerializedName("logStore")
    public String logStore;

    @SerializedName("logTopic")
    public String logTopic;

    @SerializedName("credentials")
    public Credentials credentials;

    /**
     * Access key pair, security token and expiration exactly as given; expiration is a plain
     * string and nothing here checks it.
     */
    public static class Credentials {
        @SerializedName("securityToken")
        public String securityToken;

        @SerializedName("accessKeySecret")
        public String accessKeySecret;

        @SerializedName("accessKeyId")
        public String accessKeyId;

        @SerializedName("expiration")
        public String expiration;
    }
}
