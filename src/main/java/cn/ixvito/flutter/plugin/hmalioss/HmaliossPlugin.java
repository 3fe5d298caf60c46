/*
 * Exposes OSS file uploads to Flutter over a method channel and an event channel. initConfig
 * builds an OSSClient whose credentials come from an STS server, and uploadFile starts an
 * asynchronous put with that client; both run on a private worker thread, while method results and
 * events are posted back to the main looper. Upload progress, success and failure reach Dart only
 * as maps of type plus data on the event channel, and are dropped while no listener is attached.
 * initConfig must succeed before uploadFile, and dispose cancels the most recent upload.
 */
package cn.ixvito.flutter.plugin.hmalioss;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HmaliossPlugin implements FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler {
    private static final String TAG = HmaliossPlugin.class.getName();

    /**
     * Created in the constructor but started only in onAttachedToEngine, which must run before any
     * handler is built on its looper.
     */
    private HandlerThread handlerThread;

    private Context mContext;

    private MethodChannel channel;

    private EventChannel eventChannel;

    private EventChannel.EventSink eventSink;

    /**
     * Runs initConfig and uploadFile off the main thread; mUiHandler carries every reply and event
     * back to the main looper.
     */
    private Handler mHandler;

    private Handler mUiHandler;

    /**
     * Replaced by each successful initConfig; uploadFile refuses to start while it is null.
     */
    private OSSClient mOSSClient;

    /**
     * Holds only the most recently started upload, so dispose can cancel that one and no earlier
     * task.
     */
    private OSSAsyncTask ossAsyncTask;

    public HmaliossPlugin() {
        handlerThread = new HandlerThread(TAG);
    }

    private OSSClient createOSSClient(Context context, String endpoint, String stsServer, String accessToken) {

        // The SDK calls this whenever it needs a token, so every refresh makes a fresh network
        // request to the STS server using accessToken.
        OSSFederationCredentialProvider credentialProvider = new OSSFederationCredentialProvider() {

            @Override
            public OSSFederationToken getFederationToken() throws ClientException {
                // Any failure, including a response with no credentials object, is rethrown as
                // ClientException, the only checked exception this override may throw.
                try {
                    EntityStsPolicy policy = StsUtils.getEntity(stsServer, accessToken);
                    EntityStsPolicy.Credentials credentials = policy.credentials;
                    String accessKeyId = credentials.accessKeyId;
                    String accessKeySecret = credentials.accessKeySecret;
                    String token = credentials.securityToken;
                    String expiration = credentials.expiration;

                    return new OSSFederationToken(accessKeyId, accessKeySecret, token, expiration);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new ClientException(e);
                }
            }
        };

        // 配置类如果不设置，会有默认配置，具体可看该类
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时，15秒
        conf.setSocketTimeout(15 * 1000); // socket超时，15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数，5个
        conf.setMaxErrorRetry(2); // 失败后最大重试次数，2次

        return new OSSClient(context, endpoint, credentialProvider, conf);
    }

    /**
     * Checks the argument keys in order and answers with the first missing one; mContext is set
     * when the plugin is attached.
     */
    private void initConfig(@NonNull MethodCall call, @NonNull Result result) {
        // 判断提供endpoint
        if (!call.hasArgument("endpoint")) {
            setError("endpoint is empty", result);
            return;
        }

        // 判断提供stsServer
        if (!call.hasArgument("stsServer")) {
            setError("stsServer is empty", result);
            return;
        }

        // 判断提供accessToken
        if (!call.hasArgument("accessToken")) {
            setError("accessToken is empty", result);
            return;
        }

        if (mContext == null) {
            setError("mContext is empty", result);
            return;
        }

        String endpoint = call.argument("endpoint");

        String stsServer = call.argument("stsServer");

        String accessToken = call.argument("accessToken");

        // A repeated initConfig replaces the client used by later uploads.
        mOSSClient = createOSSClient(mContext, endpoint, stsServer, accessToken);

        setResult(true, result);

    }

    /**
     * Prefers the service exception's code and raw message; otherwise reports code -1 with the
     * client exception's message, e.g. type error with data holding code -1 and the local message.
     */
    private void sendError(ClientException clientException, ServiceException serviceException) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // eventSink is read when the runnable runs on the main looper, so an event queued
                // before onCancel is dropped rather than delivered.
                if (eventSink != null) {
                    String message;
                    String code;
                    Map<String, Object> resultData = new HashMap<>();
                    Map<String, Object> resultErrorData = new HashMap<>();
                    if (serviceException != null) {
                        // 服务异常。
                        code = serviceException.getErrorCode();
                        message = serviceException.getRawMessage();
                    } else {
                        // 本地异常。
                        code = "-1";
                        message = clientException.getLocalizedMessage();
                    }
                    resultErrorData.put("code", code);
                    resultErrorData.put("message", message);
                    resultData.put("type", "error");
                    resultData.put("data", resultErrorData);
                    eventSink.success(resultData);
                }
            }
        });
    }


    /**
     * Called from the upload's progress callback; a 1048576-byte file half sent yields type
     * progress with data total 1048576 and current 524288.
     */
    private void sendProgress(long currentSize, long totalSize) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (eventSink != null) {
                    Map<String, Object> resultData = new HashMap<>();
                    Map<String, Object> resultProgress = new HashMap<>();
                    resultProgress.put("total", totalSize);
                    resultProgress.put("current", currentSize);
                    resultData.put("type", "progress");
                    resultData.put("data", resultProgress);
                    eventSink.success(resultData);
                }
            }
        });
    }
    /**
     * The message carries the server callback's return body, which relates to the callback set
     * through callbackParam.
     */
    private void sendSuccess(PutObjectResult putObjectResult) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (eventSink != null) {
                    Map<String, Object> resultData = new HashMap<>();
                    Map<String, Object> resultSuccess = new HashMap<>();
                    resultSuccess.put("success", true);
                    resultSuccess.put("message", putObjectResult.getServerCallbackReturnBody());
                    resultData.put("type", "success");
                    resultData.put("data", resultSuccess);
                    eventSink.success(resultData);
                }
            }
        });
    }

    /**
     * uploadFile never completes result on success; the outcome arrives only as events on the
     * event channel, so Dart must listen there. An IOException, e.g. a missing file, is sent as an
     * error event. Before initConfig has succeeded the call is answered with an error.
     */
    private void uploadFile(@NonNull MethodCall call, @NonNull Result result) {
        // 判断提供rootBucket
        if (!call.hasArgument("rootBucket")) {
            setError("rootBucket is empty", result);
            return;
        }

        // 判断提供objectKey
        if (!call.hasArgument("objectKey")) {
            setError("objectKey is empty", result);
            return;
        }

        // 判断uploadFilePath
        if (!call.hasArgument("uploadFilePath")) {
            setError("uploadFilePath is empty", result);
            return;
        }

        // 判断提供callbackParam
        if (!call.hasArgument("callbackParam")) {
            setError("callbackParam is empty", result);
            return;
        }

        String rootBucket = call.argument("rootBucket");

        String objectKey = call.argument("objectKey");

        String uploadFilePath = call.argument("uploadFilePath");

        // The Dart map is cast unchecked to String values and forwarded to setCallbackParam as is.
        Map<String, String> callbackParam = call.argument("callbackParam");
        // Arguments are validated before the client check, so a missing key is reported even when
        // initConfig never ran.
        if (mOSSClient == null) {
            setError("mOSSClient is empty", result);
            return;
        }
        try {
            // The progress and completion callbacks may arrive on threads other than the main one;
            // the send methods post to the main looper before touching eventSink.
            ossAsyncTask = uploadFileAsync(rootBucket, objectKey, uploadFilePath, callbackParam,  (request, currentSize, totalSize) -> {
                // 上传进度。
                sendProgress(currentSize, totalSize);
            }, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    // 上传成功。
                    sendSuccess(result);
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    // 上传失败。
                    sendError(clientException, serviceException);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // Because the assignment is skipped when uploadFileAsync throws, ossAsyncTask keeps
            // the previous task.
            sendError(new ClientException(e), null);
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "cn.ixvito.flutter.plugin/hmalioss");
        channel.setMethodCallHandler(this);
        eventChannel = new EventChannel(binding.getBinaryMessenger(), "cn.ixvito.flutter.plugin/hmalioss/event");
        eventChannel.setStreamHandler(this);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        mUiHandler = new Handler(Looper.getMainLooper());
        mContext = binding.getApplicationContext();
    }

    @Override
    public void onCancel(Object arguments) {
        // After Dart stops listening, pending and later events are discarded by the null checks in
        // the send methods.
        eventSink = null;
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Quitting the worker looper discards any queued initConfig or uploadFile runnables, whose
        // results are then never answered.
        channel.setMethodCallHandler(null);
        handlerThread.quit();
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // Only one sink is kept; a new listener replaces the previous one.
        eventSink = events;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // initConfig and uploadFile are queued on the worker thread in arrival order and answered
        // later through mUiHandler; dispose and unknown methods are answered on the calling
        // thread.
        if (call.method.equals("initConfig")) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    initConfig(call, result);
                }
            });
        } else if (call.method.equals("uploadFile")) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    uploadFile(call, result);
                }
            });
        } else if (call.method.equals("dispose")) {
            // Cancels only the latest upload and leaves the client and sink in place, so further
            // uploads need no new initConfig.
            if (ossAsyncTask != null) {
                ossAsyncTask.cancel();
            }
            result.success(true);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Posts the reply so a Result is completed on the main looper whichever thread found the
     * error; the error code is the string error in every case.
     */
    public void setError(String message, Result result) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                result.error("error", message, null);
            }
        });
    }


    /**
     * Same main-looper posting as setError, for successful replies.
     */
    public void setResult(Object message, Result result) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                result.success(message);
            }
        });
    }

    /**
     * Reads the whole file to compute its base64 MD5 before queuing the put, so this runs on the
     * caller's thread and throws IOException for an unreadable path. The request also carries
     * Content-MD5 and has CRC64 checking enabled. mOSSClient must already be set by initConfig.
     */
    public OSSAsyncTask uploadFileAsync(String rootBucket,
                                        String objectKey,
                                        String uploadFilePath,
                                        Map<String, String> callbackParam,
                                        OSSProgressCallback progressCallback,
                                        OSSCompletedCallback completedCallback) throws IOException {
        PutObjectRequest put = new PutObjectRequest(rootBucket, objectKey, uploadFilePath);
        put.setCallbackParam(callbackParam);
        put.setProgressCallback(progressCallback);

        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentMD5(BinaryUtil.calculateBase64Md5(uploadFilePath));
        put.setMetadata(metadata);
        put.setCRC64(OSSRequest.CRC64Config.YES);
        return mOSSClient.asyncPutObject(put, completedCallback);
    }
}
