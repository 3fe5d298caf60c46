/*
 * Uploads local files to an OSS bucket with a server callback, using an OSSClient that fetches its
 * credentials from an STS policy call made through ApiClient. setConfig stores an OssConfig and
 * sends message 0 to the handler, and onMessage answers message 0 by building the client from that
 * stored config. The needed order is start, then setConfig, then uploads, because
 * putObjectWithCallback reads both config and ossClient. OssConfig.fromEntity turns an OssInfo
 * into the value passed to setConfig.
 */
package cn.ixvito.android.yyk.utils;

import android.content.Context;
import android.os.Message;

import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.remote.response.StsPolicyResult;
import cn.ixvito.android.yyk.remote.entity.OssInfo;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;

import java.io.IOException;
import java.util.HashMap;

import retrofit2.Response;

import xin.lance.android.utils.BaseHandlerThread;
import xin.lance.android.utils.Logger;

/**
 * Singleton built eagerly at class load; the client only exists after start has run and setConfig
 * has posted message 0 to the handler thread.
 */
public class OssUtils extends BaseHandlerThread {
    /**
     * Created when the class loads, so every caller shares this one config and client.
     */
    private static OssUtils instance = new OssUtils();

    public static final OssUtils getInstance(){
        return instance;
    }

    /**
     * Null until message 0 has been handled, and set back to null if it is handled while config is
     * null.
     */
    private OSSClient ossClient;

    /**
     * Each setConfig call replaces this, but the existing client keeps its old endpoint until
     * message 0 rebuilds it.
     */
    private OssConfig config;
    /**
     * Returns null when no config has been set; otherwise builds a client for config.endpoint
     * whose tokens come from the provider below.
     */
    private OSSClient createOssClient(Context context){
        if(config == null){
            return null;
        }
        Logger.debugWithTag("OssUtils", "createOSSClient:"+config);
        // The provider calls the STS service synchronously with execute, so it blocks whichever
        // thread the SDK calls it on. It returns null when the HTTP call fails, when the result
        // reports failure, or on any exception, including the NullPointerException a null body
        // would cause.
        OSSFederationCredentialProvider credentialProvider = new
                OSSFederationCredentialProvider() {
                    @Override public OSSFederationToken getFederationToken() { // 若Token过期，会回调这个接口。
                        try {
                            Response<StsPolicyResult> policyResponse = ApiClient.getInstance().getExamService().getStsPolicy().execute();
                            if(policyResponse.isSuccessful()){
                                StsPolicyResult result = policyResponse.body();
                                if(result.isSuccess()){
                                    Logger.debugWithTag("OssUtils", "sts server request success "+result);
                                    String ak = result.stsPolicy.credentials.accessKeyId;
                                    String sk = result.stsPolicy.credentials.accessKeySecret;
                                    String token = result.stsPolicy.credentials.securityToken;
                                    String expiration = result.stsPolicy.credentials.expiration;
                                    // The key pair, security token and expiration string from the
                                    // STS credentials are passed through unchanged.
                                    return new OSSFederationToken(ak, sk, token, expiration);
                                }else{
                                    Logger.debugWithTag("OssUtils", "sts server request failed "+result);
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        return null;
                    } };

        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时15秒。
        conf.setSocketTimeout(15 * 1000); // Socket超时15秒。
        conf.setMaxConcurrentRequest(5); // 最大并发请求数5个。
        conf.setMaxErrorRetry(2); // 失败后最大重试2次。

         // The client keeps the application context rather than the context passed in.
         return new OSSClient(context.getApplicationContext(), config.endpoint, credentialProvider, conf);
    }

    /**
     * Takes the context from getContext, which is inherited from BaseHandlerThread.
     */
    private void initClient() {
        ossClient = createOssClient(getContext());
    }

    @Override
    protected String getThreadName() {
        return "OssUtils";
    }

    @Override
    public void start(Context context) {
        super.start(context);
    }

    @Override
    protected void onMessage(Message msg) {
        // Message 0 is the only code handled, and it is the one setConfig sends; other codes are
        // ignored.
        if(msg.what == 0){
            initClient();
        }
    }

    /**
     * The field is written before the message is sent, so the rebuild reads the new config; each
     * call rebuilds the client once.
     */
    public void setConfig(OssConfig config) {
        this.config = config;
        Logger.debugWithTag("OssUtils", "set config:"+config);
        getHandler().sendEmptyMessage(0);
    }

    /**
     * Uploads the file at path file into config.rootBucket under the key bucket + "/" + fileName;
     * for example, bucket "exam" with fileName "a.jpg" gives the key "exam/a.jpg". The caller can
     * use the returned task to cancel or wait on the upload. config must be set and ossClient
     * built before this is called.
     */
    public OSSAsyncTask putObjectWithCallback(String bucket, String callbackBody, String fileName, String file, OSSProgressCallback progressCallback, OSSCompletedCallback completedCallback) throws IOException {
        Logger.debugWithTag("OssUtils", "callbackUrl:"+config.callbackUrl);
        PutObjectRequest put = new PutObjectRequest(config.rootBucket, bucket + "/" + fileName,
                file);
        //设置业务服务器回调地址和Host信息
        put.setCallbackParam(new HashMap<String, String>() {
            {
                // The anonymous map reads config while this call runs, so the callback entries
                // follow the config current at the time of the upload.
                put("callbackUrl", config.callbackUrl);
                put("callbackHost", config.callbackHost);
                put("callbackBodyType", "application/json");
                put("callbackBody", callbackBody);
            }
        });
        put.setProgressCallback(progressCallback);
        ObjectMetadata objectMetadata = new ObjectMetadata();
        // Reads the whole file to compute its Base64 MD5 before sending, which is where the
        // IOException can come from; the server checks the uploaded content against this digest.
        objectMetadata.setContentMD5(BinaryUtil.calculateBase64Md5(file));
        put.setMetadata(objectMetadata);
        // Makes the SDK compare the local and server CRC64 of the object after the upload.
        put.setCRC64(OSSRequest.CRC64Config.YES);
        return ossClient.asyncPutObject(put, completedCallback);
    }

    /**
     * The fields are package-private, so OssUtils reads them directly; a config is built only
     * through the constructor or fromEntity, and no setters exist.
     */
    public static class OssConfig {
        public OssConfig(String accessId, String accessKey, String endpoint, String rootBucket, String stsServer, String callbackUrl, String callbackHost) {
            this.accessId = accessId;
            this.accessKey = accessKey;
            this.endpoint = endpoint;
            this.rootBucket = rootBucket;
            this.stsServer = stsServer;
            this.callbackUrl = callbackUrl;
            this.callbackHost = callbackHost;
        }

        String accessId;
        String accessKey;
        String endpoint;
        String rootBucket;
        String stsServer;
        String callbackUrl;
        String callbackHost;

        /**
         * Returns null for a null entity; otherwise it copies the seven fields one to one.
         */
        public static OssConfig fromEntity(OssInfo entity) {
            if(entity == null){
                return null;
            }
            OssConfig config = new OssConfig(
                    entity.accessId,
                    entity.accessKey,
                    entity.endpoint,
                    entity.rootBucket,
                    entity.stsServer,
                    entity.callbackUrl,
                    entity.callbackHost
                );
            Logger.debugWithTag("OssUtils", "createFromEntityOssInfo:"+config);
            return config;
        }

        @Override
        public String toString() {
            // accessKey is printed as '***', so setConfig and createOssClient can log the config
            // without its key.
            return "Config{" +
                    "accessId='" + accessId + '\'' +
                    ", accessKey='***'" +
                    ", endpoint='" + endpoint + '\'' +
                    ", rootBucket='" + rootBucket + '\'' +
                    ", stsServer='" + stsServer + '\'' +
                    ", callbackUrl='" + callbackUrl + '\'' +
                    ", callbackHost='" + callbackHost + '\'' +
                    '}';
        }
    }
}
