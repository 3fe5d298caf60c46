/*
 * Uploads locally collected log records to Aliyun Log Service in the background. setContext and
 * onConnectivityChanged start or stop a timer that calls uploadLogs on the io scheduler 5 seconds
 * after subscription and every 60 seconds after that, skipping ticks while uploadNow is running.
 * uploadNow runs the same pass once and reports the outcome to the attached RefreshViews.
 * uploadLogs reads unuploaded records per date from LogProvider in batches and passes each one to
 * uploadItem. uploadItem hands it to a LogProducerClient that createClient builds lazily from STS
 * credentials fetched from the server, and accepted ids are marked uploaded. The client, the
 * uploading flag and the timer subscription are shared between these paths.
 */
package cn.ixvito.android.yyk.presenter;

import android.content.Context;

import com.aliyun.sls.android.producer.Log;
import com.aliyun.sls.android.producer.LogProducerCallback;
import com.aliyun.sls.android.producer.LogProducerClient;
import com.aliyun.sls.android.producer.LogProducerConfig;
import com.aliyun.sls.android.producer.LogProducerException;
import com.aliyun.sls.android.producer.LogProducerResult;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import app.collector.data.LogItem;
import app.collector.data.LogProvider;
import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.api.ExamService;
import cn.ixvito.android.yyk.remote.response.StsPolicyResult;
import cn.ixvito.android.yyk.remote.entity.LogConfig;
import io.reactivex.Observable;
import io.reactivex.functions.Function;
import xin.lance.android.common.NetworkModule;
import xin.lance.android.mvp.BasePresenter;
import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.Logger;
import xin.lance.android.utils.NetworkUtils;

public class LogUploadPresenter extends BasePresenter<RefreshView> implements RefreshView, NetworkModule.NetworkListener {
    private static final String TAG = "cn.ixvito.android.yyk.b.i";
    /**
     * Null until credentials have been fetched. It is dropped again after a failed add so the next
     * item builds a fresh one.
     */
    private LogProducerClient client;
    private ExamService repository;
    /**
     * Timer subscription, or null when stopped. It is not added to the composite disposable, so
     * only stopUploading disposes it.
     */
    private BaseObserver uploadSubscription;
    /**
     * True while uploadNow's pass runs; timer ticks return without uploading then.
     */
    private boolean uploading = false;
    private volatile boolean networkConnected = false;
    /**
     * Directory for the producer's persistent file. It is set in setContext and read by
     * buildConfig, so a client can only be built correctly after setContext.
     */
    private String logDir;

    public LogUploadPresenter() {
        this.repository = ApiClient.getInstance().getExamService();
    }

    /**
     * Does nothing when a client exists. Otherwise it makes a blocking HTTP call with execute(),
     * so it must run off Android's main thread. The upload passes call it on the io scheduler. On
     * an IO or producer error the client stays null, and uploadItem then treats the item as
     * failed.
     */
    private void createClient() {
        if (client == null) {
            try {
                Response<StsPolicyResult> response = repository.getLogStsPolicy().execute();
                if (response.isSuccessful()) {
                    StsPolicyResult policyResult = response.body();
                    // A client is only built when the HTTP response, the result body and its
                    // policy are all present and successful. Any other case leaves client null
                    // without an error.
                    if (policyResult != null && policyResult.isSuccess() && policyResult.stsPolicy != null && policyResult.stsPolicy != null) {
                        LogConfig logConfig = policyResult.stsPolicy;
                        Logger.debugWithTag(TAG, "checkAndCreateClient stsPolicy:" + logConfig);
                        LogProducerConfig config = buildConfig(logConfig, logDir);
                        client = buildClient(config);
                    }
                }
            } catch (IOException | LogProducerException e) {
                e.printStackTrace();
                client = null;
            }
        }
    }

    private LogProducerClient buildClient(LogProducerConfig config) throws LogProducerException {
        return new LogProducerClient(config, new LogProducerCallback() {
            @Override
            public void onCall(int resCode, String errMsg, String log_bytes, int compressed_size, int product_bytes) {
                // The callback only logs the producer's send outcome. It does not change which
                // items were marked uploaded.
                Logger.debugWithTag(TAG, String.format("%s %s %s %s %s", LogProducerResult.fromInt(resCode), errMsg, log_bytes, compressed_size, product_bytes));
            }
        });
    }

    /**
     * Emits tick 0 at 5 seconds, tick 1 at 65 seconds and so on. Each tick does the upload inside
     * map on the io scheduler.
     */
    private Observable<Long> startUploadTimer() {
        return Observable
                .interval(5, 60, TimeUnit.SECONDS)
                .subscribeOn(getSchedulerProvider().io())
                .map(new Function<Long, Long>() {
                    @Override
                    public Long apply(Long aLong) {
                        if (uploading) {
                            return aLong;
                        }

                        Logger.debugWithTag(TAG, "start upload log seq:" + aLong);
                        try {
                            uploadLogs();
                        } catch (Exception e) {
                            // Catching here keeps an exception in one pass from ending the
                            // interval stream. The error is reported to Bugly instead.
                            CrashReport.postCatchedException(e);
                            e.printStackTrace();
                        }
                        return aLong;
                    }
                });
    }


    private void uploadLogs() {
        if (ApiClient.getInstance().getSession() == null) {
            Logger.debugWithTag(TAG, "user is not login return");
            return;
        }

        // Without a login session or a network connection the pass returns having uploaded
        // nothing. The timer simply tries again on the next tick.
        if (!NetworkUtils.isConnected(getContext())) {
            Logger.debugWithTag(TAG, "network is not connect return");
            return;
        }

        // Each date that has written logs is drained on its own, in the order returned.
        String[] writeDates = LogProvider.getWriteLogDates(getContext().getContentResolver());

        for (String ds : writeDates) {
            boolean end = false;
            // Keeps reading batches of up to 100 for a date until none are left. Items that fail
            // to upload stay unuploaded; a batch where nothing was accepted ends this date until
            // the next run.
            while (!end) {
                List<LogItem> items = LogProvider.readUnuploadedLogs(getContext().getContentResolver(), ds, 100);
                if (items.size() == 0) {
                    end = true;
                    continue;
                }
                Logger.debugWithTag(TAG, "find upload item count:" + items.size());
                List<String> itemIds = uploadItems(items);
                Logger.debugWithTag(TAG, "upload success item count:" + itemIds.size());
                LogProvider.markUploaded(getContext().getContentResolver(), itemIds);
                // For example, if all 100 items of a batch are accepted, another batch is read for
                // the same date. If none of 100 are accepted, the loop stops, so the same failing
                // items are not reread for ever.
                end = itemIds.isEmpty();
            }
        }
    }

    /**
     * Returns the ids of the items uploadItem accepted, in input order. The list is empty if none
     * were accepted.
     */
    private List<String> uploadItems(List<LogItem> items) {
        List<String> uploadedIds = new ArrayList<>();
        for (LogItem item : items) {
            if (uploadItem(item)) {
                uploadedIds.add(item.id);
            }
        }
        return uploadedIds;
    }

    @Override
    public void setContext(Context context) {
        super.setContext(context);
        // Starts the timer at once when online; otherwise it waits for onConnectivityChanged to
        // report a connection.
        networkConnected = NetworkUtils.isConnected(getContext());
        if (networkConnected) {
            startUploading();
        }
        // Creates an AliLog folder in the app's files directory. buildConfig stores the producer's
        // persistent file there.
        File logFile = new File(getContext().getFilesDir(), "AliLog");
        if (!logFile.exists()) {
            logFile.mkdir();
        }
        logDir = logFile.getAbsolutePath();
    }

    @Override
    public void onRefreshError(ConnectException e) {
        List<RefreshView> list = getViewsCopy();

        for (int i = 0, z = list.size(); i < z; i++) {
            RefreshView view = list.get(i);
            view.onRefreshError(e);
        }

        list.clear();
    }

    @Override
    public synchronized boolean hasViews() {
        return getViews().size() > 0;
    }


    @Override
    public void onDataStateChanged(int state, String message) {
    }


    @Override
    public void onRefreshed() {
        List<RefreshView> list = getViewsCopy();

        for (int i = 0, z = list.size(); i < z; i++) {
            RefreshView view = list.get(i);
            view.onRefreshed();
        }

        list.clear();
    }

    /**
     * Maps the server's LogConfig, including its temporary STS credentials, into a producer
     * config. Packets are sent at 1 MiB, 1024 logs or 3000 ms, with a 64 MiB buffer limit and one
     * send thread. Persistence goes to logDir/log.dat with forced flush, up to 10 files of 1 MiB
     * and 65536 logs.
     */
    public LogProducerConfig buildConfig(LogConfig logConfig, String logDir) throws LogProducerException {
        LogProducerConfig config = new LogProducerConfig(logConfig.logEndpoint,
                logConfig.logProject,
                logConfig.logStore,
                logConfig.credentials.accessKeyId,
                logConfig.credentials.accessKeySecret,
                logConfig.credentials.securityToken
        );
        config.setTopic(logConfig.logTopic);
        config.setPacketLogBytes(1024 * 1024);
        config.setPacketLogCount(1024);
        config.setPacketTimeout(3000);
        config.setMaxBufferLimit(64 * 1024 * 1024);
        config.setSendThreadCount(1);
        config.setPersistent(1);
        config.setPersistentFilePath(logDir + "/log.dat");
        config.setPersistentForceFlush(1);
        config.setPersistentMaxFileCount(10);
        config.setPersistentMaxFileSize(1024 * 1024);
        config.setPersistentMaxLogCount(65536);

        return config;
    }

    @Override
    public void onConnectivityChanged(boolean connected, String type) {
        this.networkConnected = connected;
        if (this.networkConnected) {
            startUploading();
        } else {
            stopUploading();
        }
    }

    @Override
    public void onWifiStateChanged(boolean enabled) {

    }

    /**
     * Synchronized so that a timer pass and an uploadNow pass never build or destroy the client at
     * the same time. A true result means the producer accepted the record; the later send outcome
     * only reaches the callback's log line.
     */
    public synchronized boolean uploadItem(LogItem item) {
        createClient();
        if (client != null) {
            Log log = item.toLog();
            LogProducerResult result = client.addLog(log, 1);
            if (result.isLogProducerResultOk()) {
                Logger.debugWithTag(TAG, "uploadSuccess:" + item.toString());
            } else {
                if (result != LogProducerResult.LOG_PRODUCER_OK) {
                    // Any non-OK result destroys and drops the client so the next item rebuilds
                    // it with new credentials.
                    client.destroyLogProducer();
                    client = null;
                }

                Logger.debugWithTag(TAG, "aliyun log upload failed " + item.id + " " + result.ordinal());
                return false;
            }
            return true;
        } else {
            Logger.error(TAG, "log producer client not create");
        }
        return false;
    }

    /**
     * Does nothing while a live timer subscription exists. A disposed one is cleared, and the
     * method calls itself once to subscribe a new timer. The observer is empty, so tick values are
     * ignored.
     */
    public void startUploading() {
        if (uploadSubscription == null) {
            uploadSubscription = startUploadTimer().subscribeWith(new BaseObserver<Long>() {
            });
        } else if (uploadSubscription != null && uploadSubscription.isDisposed()) {
            stopUploading();
            startUploading();
        }
    }

    public void stopUploading() {
        if (uploadSubscription != null) {
            if (!uploadSubscription.isDisposed()) {
                uploadSubscription.dispose();
            }

            // Nulling the field lets the next startUploading subscribe a new timer.
            uploadSubscription = null;
        }
    }

    /**
     * Runs one upload pass on the io scheduler and reports on the ui scheduler. Because uploadLogs
     * returns early without a session or network, views still get onRefreshed when nothing was
     * uploaded. An exception in the pass reaches onFailure and is reported through onRefreshError.
     */
    public void uploadNow() {
        BaseObserver eb = Observable
                .just(Boolean.TRUE)
                .subscribeOn(getSchedulerProvider().io())
                .map(new Function<Boolean, Boolean>() {
                    @Override
                    public Boolean apply(Boolean c) {
                        // Sets the flag that makes the timer skip its ticks, reset even if
                        // uploadLogs throws.
                        uploading = true;
                        try {
                            uploadLogs();
                        } finally {
                            uploading = false;
                        }
                        return Boolean.TRUE;
                    }
                })
                .unsubscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribeWith(new BaseObserver<Boolean>() {
                    @Override
                    public void onFailure(ConnectException e) {
                        onRefreshError(e);
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        Logger.debugWithTag(TAG, "upload log success");
                        onRefreshed();
                    }
                });

        // Registering the subscription lets clearing the composite disposable cancel a manual
        // upload.
        getCompositeDisposable().add(eb);
    }
}
