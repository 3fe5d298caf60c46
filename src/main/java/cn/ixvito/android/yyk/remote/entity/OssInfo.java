/*
 * Holds OSS access settings as Gson reads them: an access key pair, the endpoint, the root bucket,
 * a callback URL and host, and an STS server address.
 */
package cn.ixvito.android.yyk.remote.entity;

import com.google.gson.annotations.SerializedName;

public class OssInfo {
    @SerializedName("AccessId")
    public String accessId;

    @SerializedName("AccessKey")
    public String accessKey;

    @SerializedName("Endpoint")
    public String endpoint;

    @SerializedName("RootBucket")
    public String rootBucket;

    @SerializedName("callbackUrl")
    public String callbackUrl;

    @SerializedName("callbackHost")
    public String callbackHost;


    @SerializedName("stsServer")
    public String stsServer;

    /**
     * Prints only the first four fields; callbackUrl, callbackHost and stsServer are left out.
     */
    @Override
    public String toString() {
        return "EntityOssInfo{" +
                "AccessId='" + accessId + '\'' +
                ", AccessKey='" + accessKey + '\'' +
                ", Endpoint='" + endpoint + '\'' +
                ", RootBucket='" + rootBucket + '\'' +
                '}';
    }
}
