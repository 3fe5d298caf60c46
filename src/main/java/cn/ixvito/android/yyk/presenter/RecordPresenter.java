/*
 * Runs the phone side of a paired recording session. A scanned QR code is decrypted into a cache
 * key, and the matching session is fetched from the server and decrypted into a DualRecord.
 * Depending on its command, either a related recording entry is created or views are told
 * recording has ended. While recording, a one-second poll re-reads the server copy for stop-flag
 * changes and a countdown ticks toward maxRecordSeconds. When the camera delivers the finished
 * video, it is hashed, moved into the local cache and its metadata uploaded on the io scheduler.
 * The shared cacheInfo must be loaded by verifyQrcodeData before the recording and upload paths,
 * which dereference it.
 */
package cn.ixvito.android.yyk.presenter;

import androidx.annotation.NonNull;

import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.remote.response.CacheResult;
import cn.ixvito.android.yyk.remote.entity.DualRecord;
import cn.ixvito.android.yyk.remote.entity.VideoRecord;

import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.VideoResult;
import com.tencent.bugly.crashreport.CrashReport;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import xin.lance.android.mvp.BasePresenter;
import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.AesUtil;
import xin.lance.android.utils.FileManager;
import xin.lance.android.utils.Logger;
import xin.lance.android.utils.Md5Util;

/**
 * Implements RelateRecordView itself so each event can be rebroadcast to every attached view
 * through the matching overridden method.
 */
public class RecordPresenter extends BasePresenter<RelateRecordView> implements RelateRecordView {
    private final static String TAG = "cn.ixvito.android.yyk.b.c";
    /**
     * Held weakly so the presenter does not keep the camera view alive; getCameraView returns null
     * once it is collected.
     */
    private WeakReference<CameraView> cameraView;
    /**
     * Milliseconds between the recording start and end callbacks; reset to 0 by setCameraView.
     */
    private long recordDuration = 0L;
    private long startTime = 0L;
    /**
     * Set true when recording starts and false once the upload observer finishes, whether it
     * succeeds or fails.
     */
    private boolean uploading;
    /**
     * Current session snapshot. It is replaced by loadDualDataCache, createRelateRecord and
     * setRecordCommand, and set to null by resetUploadState(true).
     */
    private DualRecord cacheInfo;

    private ExamRecordPresenter getRecordDao() {
        return PresenterRegistry.get(ExamRecordPresenter.class);
    }

    /**
     * Returns false when the refreshed flag is 1 or -1, which ends the poll. Example: old flag 0,
     * server now 1, so onSeek(1) fires and false is returned. Because this runs inside the poll's
     * map on the io thread, onSeek reaches views on that thread.
     */
    private boolean checkStopFlag() {
        // Read before the refresh, because loadDualDataCache swaps in a new object rather than
        // updating this one.
        long stopFlag = cacheInfo.stopFlag;
        loadDualDataCache();
        Logger.debugWithTag(TAG, "internalCheckStopFlag:" + stopFlag + "," + cacheInfo.stopFlag);

        if (stopFlag != cacheInfo.stopFlag) onSeek(cacheInfo.stopFlag);
        return cacheInfo.stopFlag != 1L && cacheInfo.stopFlag != -1L;
    }

    /**
     * Creates a local pre-record of type "related" whose parent is record.record_id, then pushes a
     * session copy containing it to the server. Only if that upload returns true does the copy
     * become cacheInfo and views receive onPaused; otherwise cacheInfo keeps no relateRecord.
     */
    private void createRelateRecord(VideoRecord record) {
        long id = getRecordDao().createPreRecord(record.ly_group_id, "related", null, 0, record.record_id);
        VideoRecord relate = new VideoRecord();
        relate.record_id = id;
        relate.ly_group_id = record.ly_group_id;
        relate.record_type = "related";
        relate.upload_flag = 0;
        relate.relate_flag = 0;
        // Cloned so a failed server write leaves the shared snapshot untouched.
        DualRecord dualInfo = getCacheInfo(false).clone();
        dualInfo.relateRecord = relate;
        Logger.debugWithTag(TAG, "internalCreateRelateRecord:" + dualInfo.cacheKey + " " + dualInfo.duration + " " + dualInfo.maxRecordSeconds);
        // The server entry's lifetime here is maxRecordSeconds, while the flag writes below use
        // DURATION_SECONDS.
        if (DualRecordPresenter.uploadDualCache(dualInfo, getContext(), dualInfo.maxRecordSeconds)) {
            this.cacheInfo = dualInfo;
            this.onPaused();
        }
    }

    /**
     * Refreshes cacheInfo from the server copy keyed by the current cacheKey. Missing local cache,
     * missing remote cache or missing login payload each throw code 1007; IOException is reported
     * and swallowed, leaving cacheInfo as it was (the stop-flag poll tries again a second later).
     */
    private void loadDualDataCache() {
        try {
            DualRecord cache = getCacheInfo(false);
            if (cache == null)
                throw ConnectException.fromMessage(1007, "\u4e8c\u7ef4\u7801\u5df2\u7ecf\u5931\u6548,\u8bf7\u5728\u4e3b\u673a\u4f4d\u91cd\u65b0\u751f\u6210\u4e8c\u7ef4\u7801!!!");
            // execute() blocks on the network, so this must run off the main thread; processQrcode
            // and the stop-flag poll both call it on the io scheduler.
            Response<CacheResult> response = ApiClient.getInstance().getUserService().getCache(cache.cacheKey).execute();
            if (!response.isSuccessful())
                throw ConnectException.fromResCode(response.code(), getContext());
            if (!response.body().isSuccess())
                throw ConnectException.fromMessage(response.body().errorCode, response.body().errorMsg);
            if (response.body().cache == null)
                throw ConnectException.fromMessage(1007, "\u4e8c\u7ef4\u7801\u5df2\u7ecf\u5931\u6548,\u8bf7\u5728\u4e3b\u673a\u4f4d\u91cd\u65b0\u751f\u6210\u4e8c\u7ef4\u7801!");
            String cacheStr = response.body().cache.value;
            if (cacheStr == null)
                throw ConnectException.fromMessage(1007, "\u4e8c\u7ef4\u7801\u5df2\u7ecf\u5931\u6548,\u8bf7\u5728\u4e3b\u673a\u4f4d\u91cd\u65b0\u751f\u6210\u4e8c\u7ef4\u7801!!");
            // The server stores the session as encrypted JSON; it is decrypted here and then
            // parsed by Gson.
            String dualData = AesUtil.decrypt(cacheStr, "AES_KEY_PLACEHOLDER");
            Logger.debugWithTag(TAG, "cacheStr:" + dualData);
            DualRecord info = ApiClient.getInstance().getGson().fromJson(dualData, DualRecord.class);
            if (info != null)
                Logger.debugWithTag(TAG, "internalGetDualDataCache:" + info.cacheKey + " " + info.duration + "  " + response.body().cache.remain);
            // A null parse keeps the previous cacheInfo instead of clearing it.
            if (info != null)
                this.cacheInfo = info;
        } catch (IOException e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
    }

    /**
     * Returns null when there is no session, or an unchanged clone when the session has no
     * relateRecord. Otherwise it returns the clone with upload_flag set, after pushing it to the
     * server. The field itself is never assigned here.
     */
    private DualRecord setRelateUploadFlag(int uploadFlag) {
        DualRecord cacheInfo = getCacheInfo(false);
        if (cacheInfo == null) return cacheInfo;
        Logger.debugWithTag(TAG, "internalSetRelateUploadFlag: cacheKey:" + cacheInfo.cacheKey);
        // The local variable shadows the field; working on a clone keeps the field unmodified.
        DualRecord dualRecord = getCacheInfo(false).clone();
        VideoRecord relate = dualRecord.relateRecord;

        if (relate == null) return dualRecord;
        relate.upload_flag = uploadFlag;
        DualRecordPresenter.uploadDualCache(dualRecord, getContext(), DualRecordPresenter.DURATION_SECONDS);
        return dualRecord;
    }

    /**
     * Same pattern as setRecordCommand's writer: the server write is skipped when the flag already
     * equals stopFlag, and the clone is returned either way.
     */
    private DualRecord updateStopFlag(long stopFlag) {
        DualRecord cacheInfo = getCacheInfo(false);
        if (cacheInfo == null) return cacheInfo;
        DualRecord dualRecord = getCacheInfo(false).clone();
        if (dualRecord.stopFlag == stopFlag) return dualRecord;
        dualRecord.stopFlag = stopFlag;
        DualRecordPresenter.uploadDualCache(dualRecord, getContext(), DualRecordPresenter.DURATION_SECONDS);
        return dualRecord;
    }

    /**
     * Needs cacheInfo with both record and relateRecord present. Throws ConnectException 1005 when
     * hashing or moving the file fails.
     */
    private boolean uploadRecordFile(VideoResult data, Long duration) {
        File recordFile = data.getFile();
        // Size is taken before the rename, while the file is still at its recorded path.
        long size = recordFile.length();
        // Integer division to whole seconds, e.g. 12,750 ms becomes 12.
        long videoLength = duration / 1000;
        long ly_group_id = getCacheInfo(false).relateRecord.ly_group_id;
        long record_id = getCacheInfo(false).relateRecord.record_id;
        // The parent record's id, so the server can link this video to it.
        long relate_id = getCacheInfo(false).record.record_id;
        String record_type = getCacheInfo(false).relateRecord.record_type;
        String md5Base64;
        try {
            md5Base64 = BinaryUtil.calculateBase64Md5(recordFile.getPath());
        } catch (IOException e) {
            e.printStackTrace();
            throw new ConnectException(1005, e.getMessage());
        }
        // The cache file name is derived by hashing the Base64 digest, so identical content maps
        // to the same name in the "data" directory.
        File cacheFile = FileManager.getInstance().getFile(Md5Util.md5(md5Base64), "data");
        Logger.debugWithTag(TAG, "recordFile:" + recordFile.toString());
        Logger.debugWithTag(TAG, "cacheFile:" + cacheFile.toString());
        // renameTo reports failure by returning false rather than throwing, so the result must be
        // checked.
        boolean result = recordFile.renameTo(cacheFile);
        if (!result) {
            Logger.debugWithTag(TAG, "video rename error");
            throw ConnectException.fromMessage(1005, "-video save error");
        }
        Logger.debugWithTag(TAG, "start upload record info " + size + " " + videoLength + " " + ly_group_id + " " + md5Base64 + " " + result);
        return getRecordDao().uploadRecordInfo(record_id, ly_group_id, md5Base64, size, videoLength, record_type, null, 0L, 0L, 0, relate_id);
    }

    /**
     * Hashing and upload run on io and results arrive on ui. Both outcomes clear uploading and
     * call resetUploadState(true), which disposes every subscription in the composite, including
     * the stop-flag poll and countdown, and drops cacheInfo.
     */
    private void uploadVideoAsync(VideoResult data, Long duration) {
        Logger.debugWithTag(TAG, "saveExamInfo:" + data.toString());
        BaseObserver<Boolean> observer = Observable.just(data)
                .subscribeOn(getSchedulerProvider().io())
                .map(new Function<VideoResult, Boolean>() {
                    @Override
                    public Boolean apply(VideoResult videoResult) {
                        uploadRecordFile(videoResult, duration);
                        return true;
                    }
                }).unsubscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribeWith(new BaseObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        Logger.debugWithTag(TAG, "upload video success");
                        uploading = false;
                        onReady();
                        resetUploadState(true);
                    }

                    @Override
                    public void onFailure(ConnectException e) {
                        uploading = false;
                        resetUploadState(true);
                        // Views learn of the failure only after the session has already been
                        // cleared.
                        onError(e);
                    }
                });
        getCompositeDisposable().add(observer);
    }

    /**
     * Uses the duration last stored by onVideoRecordingEnd.
     */
    private void saveVideo(VideoResult data) {
        uploadVideoAsync(data, recordDuration);
    }

    private void clearCacheInfo() {
        this.cacheInfo = null;
    }

    @Override
    public void onSeekError(ConnectException e) {
        // Iterates a copy so views attaching or detaching during a callback cannot disturb the
        // loop; clearing it afterwards releases the references.
        List<RelateRecordView> viewsCopy = getViewsCopy();
        for (int i = 0, size = viewsCopy.size(); i < size; i++) {
            RelateRecordView view = viewsCopy.get(i);
            view.onSeekError(e);
        }
        viewsCopy.clear();
    }

    public CameraView getCameraView() {
        return cameraView != null ? cameraView.get() : null;
    }

    @Override
    public void onBuffering() {
        List<RelateRecordView> viewsCopy = getViewsCopy();
        for (int i = 0, size = viewsCopy.size(); i < size; i++) {
            RelateRecordView view = viewsCopy.get(i);
            view.onBuffering();
        }
        viewsCopy.clear();
    }

    /**
     * With false this may return null. Callers that dereference the result depend on
     * verifyQrcodeData having loaded a session.
     */
    public DualRecord getCacheInfo(boolean createIfNull) {
        if (this.cacheInfo == null && createIfNull) {
            this.cacheInfo = new DualRecord();
        }
        return this.cacheInfo;
    }

    @Override
    public void onEnded() {
        List<RelateRecordView> viewsCopy = getViewsCopy();
        for (int i = 0, size = viewsCopy.size(); i < size; i++) {
            RelateRecordView view = viewsCopy.get(i);
            view.onEnded();
        }
        viewsCopy.clear();
    }

    @Override
    public void onPositionChanged(long duration, long position) {
        List<RelateRecordView> viewsCopy = getViewsCopy();
        for (int i = 0, size = viewsCopy.size(); i < size; i++) {
            RelateRecordView view = viewsCopy.get(i);
            view.onPositionChanged(duration, position);
        }
        viewsCopy.clear();
    }

    /**
     * Throws ConnectException on any rejection; processQrcode runs it on io and routes failures to
     * onSeekError.
     */
    public void verifyQrcodeData(String qrcode) {
        // The QR payload is the encrypted cache key, not the session itself.
        String cacheKey = AesUtil.decrypt(qrcode, "AES_KEY_PLACEHOLDER");
        Logger.debugWithTag(TAG, "internalVerifyQrcodeData cacheKey:" + cacheKey);
        // Creates a bare session holding only the key, so loadDualDataCache has something to look
        // up.
        getCacheInfo(true).cacheKey = cacheKey;
        loadDualDataCache();
        // A fetch that failed on the network leaves the bare object holding only the cacheKey.
        if (cacheInfo.account == null) throw ConnectException.fromResCode(1005, getContext());
        // Logs in with the session's account before later calls, then flushes pending uploads.
        ApiClient.getInstance().login(cacheInfo.account, false, false);
        VideoUploadPresenter uploadPresenter = PresenterRegistry.get(VideoUploadPresenter.class);
        uploadPresenter.uploadPendingRecords();

        if ("start_record".equals(getCacheInfo(false).command)) {
            Logger.debugWithTag(TAG, "internalVerifyQrcodeData COMMAND_START_RECORD");
            VideoRecord record = getCacheInfo(false).record;
            // A code that has already started a related recording is refused with 3001.
            if (getCacheInfo(false).relateRecord != null) {
                Logger.error(TAG, "relateRecord is not null");
                throw ConnectException.fromMessage(3001, "\u4e8c\u7ef4\u7801\u5df2\u7ecf\u5931\u6548,\u8bf7\u5728\u4e3b\u673a\u4f4d\u91cd\u65b0\u751f\u6210\u4e8c\u7ef4\u7801");
            }
            createRelateRecord(record);
        } else if ("start_upload".equals(getCacheInfo(false).command)) {
            Logger.debugWithTag(TAG, "internalVerifyQrcodeData COMMAND_START_UPLOAD");
            // The check reads the registry's RecordPresenter, which need not be this instance.
            RecordPresenter recordPresenter = PresenterRegistry.get(RecordPresenter.class);
            VideoRecord relate = recordPresenter.getCacheInfo(false).relateRecord;
            if (relate != null && relate.upload_flag == 1) {
                throw ConnectException.fromMessage(3001, "\u76d1\u63a7\u89c6\u9891\u5df2\u7ecf\u4e0a\u4f20");
            }
            this.onEnded();
        } else {
            // Unknown commands are only logged, so processQrcode treats them as success.
            Logger.error(TAG, "unknow command:" + getCacheInfo(false).command);
        }
    }

    /**
     * Each call registers another listener; onVideoTaken removes only its own instance, through
     * whatever view setCameraView last stored.
     */
    public void attachCamera(CameraView cameraView) {
        cameraView.addCameraListener(new VideoTakenListener());
    }

    /**
     * Resets both timing counters so a new camera starts from zero.
     */
    public void setCameraView(CameraView cameraView) {
        this.cameraView = new WeakReference<>(cameraView);
        startTime = 0;
        recordDuration = 0;
    }

    @Override
    public void onError(ConnectException e) {
        List<RelateRecordView> viewsCopy = getViewsCopy();
        for (int i = 0, size = viewsCopy.size(); i < size; i++) {
            RelateRecordView view = viewsCopy.get(i);
            view.onError(e);
        }
        viewsCopy.clear();
    }

    @Override
    public void onReady() {
        List<RelateRecordView> viewsCopy = getViewsCopy();
        for (int i = 0, size = viewsCopy.size(); i < size; i++) {
            RelateRecordView view = viewsCopy.get(i);
            view.onReady();
        }
        viewsCopy.clear();
    }

    @Override
    public void onSeek(long position) {
        List<RelateRecordView> viewsCopy = getViewsCopy();
        for (int i = 0, size = viewsCopy.size(); i < size; i++) {
            RelateRecordView view = viewsCopy.get(i);
            view.onSeek(position);
        }
        viewsCopy.clear();
    }

    @Override
    public void onPaused() {
        List<RelateRecordView> viewsCopy = getViewsCopy();
        for (int i = 0, size = viewsCopy.size(); i < size; i++) {
            RelateRecordView view = viewsCopy.get(i);
            view.onPaused();
        }
        viewsCopy.clear();
    }

    /**
     * Disposes every tracked subscription (poll, countdown, uploads) and, when clear is true,
     * drops the session.
     */
    public void resetUploadState(boolean clear) {
        getCompositeDisposable().clear();
        if (clear) clearCacheInfo();
    }

    @Override
    public void onRetryError(ConnectException e) {
        List<RelateRecordView> viewsCopy = getViewsCopy();
        for (int i = 0, size = viewsCopy.size(); i < size; i++) {
            RelateRecordView view = viewsCopy.get(i);
            view.onRetryError(e);
        }
        viewsCopy.clear();
    }

    /**
     * The argument only seeds the stream; the flag is set on the session read from cacheInfo. With
     * no observeOn, onNext runs on io. Success resets the session, and a failure leaves it in
     * place.
     */
    public void markRelateUploaded(VideoRecord relate) {
        if (getCacheInfo(false) == null) return;
        BaseObserver<DualRecord> observer = Observable.just(relate)
                .subscribeOn(getSchedulerProvider().io())
                .map(new Function<VideoRecord, DualRecord>() {
                    @Override
                    public DualRecord apply(VideoRecord record) {
                        return setRelateUploadFlag(1);
                    }
                }).subscribeWith(new BaseObserver<DualRecord>() {
                    @Override
                    public void onNext(DualRecord dualInfo) {
                        super.onNext(dualInfo);
                        resetUploadState(true);
                    }

                    @Override
                    public void onFailure(ConnectException e) {

                    }
                });
        getCompositeDisposable().add(observer);
    }

    /**
     * Writes the flag through updateStopFlag on io and stores the returned clone as cacheInfo,
     * which is null if the session vanished. Only 1 and -1 make checkStopFlag stop polling;
     * onVideoTaken sends 2.
     */
    public void setRecordCommand(final long command) {
        if (getCacheInfo(false) == null) return;
        BaseObserver<DualRecord> observer = Observable.just(command)
                .subscribeOn(getSchedulerProvider().io())
                .map(new Function<Long, DualRecord>() {
                    @Override
                    public DualRecord apply(Long stopFlag) {
                        return updateStopFlag(stopFlag);
                    }
                }).subscribeWith(new BaseObserver<DualRecord>() {
                    @Override
                    public void onNext(DualRecord dualInfo) {
                        cacheInfo = dualInfo;
                        switch ((int) command) {
                            case 1:
                                break;
                            case 0:
                                break;
                            case -1:
                                break;
                        }
                    }

                    @Override
                    public void onFailure(ConnectException e) {
                        switch ((int) command) {
                            case 1:
                                break;
                            case 0:
                                break;
                            case -1:
                                break;
                        }
                    }
                });
        getCompositeDisposable().add(observer);
    }

    /**
     * The first tick comes after one second, and each tick does a blocking fetch on io. onNext
     * runs on ui and disposes the poll once checkStopFlag reports a terminal flag.
     */
    public void startCheckStopFlag() {
        Logger.debugWithTag(TAG, "commandStartCheckStopFlag");
        BaseObserver<Boolean> observer = Observable.interval(1, TimeUnit.SECONDS, getSchedulerProvider().io())
                .map(new Function<Long, Boolean>() {
                    @Override
                    public Boolean apply(Long l) {
                        Logger.debugWithTag(TAG, "commandStartCheckStopFlag apply" + l);
                        return checkStopFlag();
                    }
                }).observeOn(getSchedulerProvider().ui())
                .subscribeWith(new BaseObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean checkFlag) {
                        if (!checkFlag) dispose();
                    }
                });
        getCompositeDisposable().add(observer);

    }

    /**
     * Starts the stop-flag poll as a side effect, then counts down. intervalRange(1, n, 0, 1s)
     * emits 1..n with the first value immediately. With maxRecordSeconds 60, ticks 1–59 become
     * onPositionChanged(60, tick) and tick 60 becomes onBuffering at about 59 s. A count of 0
     * completes with no ticks.
     */
    public void startRecordCommand() {
        BaseObserver<Long> observer = Observable.just(true)
                .subscribeOn(getSchedulerProvider().io())
                .map(new Function<Boolean, Boolean>() {
                    @Override
                    public Boolean apply(Boolean start) {
                        startCheckStopFlag();
                        return true;
                    }
                }).flatMap(new Function<Boolean, ObservableSource<Long>>() {
                    @Override
                    public ObservableSource<Long> apply(Boolean b) {
                        final long duration = getCacheInfo(false).maxRecordSeconds;
                        Logger.debugWithTag(TAG, "commandStartRecord flatMap:" + duration);
                        return Observable.intervalRange(1, duration, 0, 1, TimeUnit.SECONDS, getSchedulerProvider().io());
                    }
                }).observeOn(getSchedulerProvider().ui())
                .subscribeWith(new BaseObserver<Long>() {
                    @Override
                    public void onNext(Long count) {
                        super.onNext(count);
                        Logger.debugWithTag(TAG, "commandStartRecord onNext:" + count);
                        // Re-read on every tick, because the poll may replace cacheInfo
                        // mid-countdown.
                        final long duration = getCacheInfo(false).maxRecordSeconds;
                        if (count == duration) {
                            onBuffering();
                        } else {
                            onPositionChanged(duration, count);
                        }
                    }

                    @Override
                    public void onFailure(ConnectException e) {
                        if (hasViews()) {
                            onRetryError(e);
                        }
                    }
                });
        getCompositeDisposable().add(observer);
    }

    /**
     * With no observeOn, onSeekError is delivered on the io thread, and only when views are
     * attached.
     */
    public void processQrcode(String cache) {
        BaseObserver<Boolean> observer = Observable.just(cache)
                .subscribeOn(getSchedulerProvider().io())
                .map(new Function<String, Boolean>() {
                    @Override
                    public Boolean apply(String cache) {
                        verifyQrcodeData(cache);
                        return true;
                    }
                }).subscribeWith(new BaseObserver<Boolean>() {
                    @Override
                    public void onFailure(ConnectException e) {
                        if (hasViews()) {
                            onSeekError(e);
                        }
                    }
                });
        getCompositeDisposable().add(observer);
    }

    /**
     * An inner class, so its callbacks write the presenter's timing fields directly.
     */
    class VideoTakenListener extends CameraListener {

        @Override
        public void onVideoRecordingEnd() {
            super.onVideoRecordingEnd();
            // Wall-clock time since onVideoRecordingStart stored startTime.
            recordDuration = System.currentTimeMillis() - startTime;
        }

        @Override
        public void onVideoRecordingStart() {
            super.onVideoRecordingStart();
            startTime = System.currentTimeMillis();
            uploading = true;
        }

        @Override
        public void onVideoTaken(@NonNull VideoResult data) {
            super.onVideoTaken(data);
            Logger.debugWithTag(TAG, "onVideoTaken");
            // Detaching means a later recording on the same view will not trigger a second upload
            // unless attachCamera is called again.
            CameraView cameraView = getCameraView();
            if (cameraView != null) {
                cameraView.removeCameraListener(this);
            }
            // Flag 2 is written asynchronously to the server, alongside the video upload.
            setRecordCommand(2L);
            saveVideo(data);
        }
    }

}
