/*
 * Runs a two-camera recording session with a second device through a server-side cache. The
 * session is a DualRecord that is serialized to JSON, encrypted and stored under a random
 * cacheKey. Only the encrypted cacheKey is rendered as a QR code cover, so the other device can
 * find the entry. Each public command runs blocking Retrofit calls on the io scheduler inside an
 * Rx chain whose observer is added to the composite disposable. Results reach every registered
 * DualRecordView through the view callbacks this class implements itself. The shared dualCache is
 * replaced after successful fetches and uploads; finishSession disposes all chains and can reset
 * recording and dualCache.
 */
package cn.ixvito.android.yyk.presenter;

import android.content.Context;
import android.graphics.Bitmap;

import app.qrcode.QrCodeUtil;

import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.remote.response.BaseResult;
import cn.ixvito.android.yyk.remote.response.CacheResult;
import cn.ixvito.android.yyk.remote.response.RecordDetailResult;
import cn.ixvito.android.yyk.remote.entity.DualRecord;
import cn.ixvito.android.yyk.remote.entity.VideoRecord;

import com.tencent.bugly.crashreport.CrashReport;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import xin.lance.android.mvp.BasePresenter;
import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.AesUtil;
import xin.lance.android.utils.Logger;
import xin.lance.android.utils.ObjectId;

/**
 * 视频录制处理相关命令.
 */

public class DualRecordPresenter extends BasePresenter<DualRecordView> implements DualRecordView {
    private static final String LOG_TAG = "cn.ixvito.android.yyk.b.b";
    /**
     * Used as the countdown length, as the cache lifetime for most uploads, as the 120 s upload
     * wait, and twice in the total recording budget.
     */
    public static final Long DURATION_SECONDS = 120L;  //最多录制时长
    private static final Long DEFAULT_DURATION = DURATION_SECONDS;
    /**
     * Set only by startRecording and cleared only by resetState. setStopFlag and retryPendingCheck
     * return early while it is false.
     */
    private boolean recording = false;  //是否正在录制中

    /**
     * Stays null until a session upload succeeds. fetchDualCache, checkStopFlag,
     * isSecondaryUploaded and syncFormalRecord all dereference it, so a session must exist before
     * they run.
     */
    private DualRecord dualCache = null;
    // The 120 s wait of startSecondaryUpload, ended by a successful checkRecordState.
    private volatile BaseObserver<Integer> secondaryUploadWait = null;
    /**
     * Supplies the instance that creates the pre-record in startDualRecord.
     */
    private ExamRecordPresenter getRecordRepository() {
        return PresenterRegistry.get(ExamRecordPresenter.class);
    }

    public DualRecord getDualCache() {
        return dualCache;
    }

    public static DualRecord createDualCache() {
        return new DualRecord();
    }

    /**
     * Only the cache key goes into the QR code, never the session data itself.
     */
    private String encryptPayload(String payload) {
        return AesUtil.encrypt(payload, "AES_KEY_PLACEHOLDER");
    }

    @Override
    public void showCover(Bitmap bitmap) {
        // Every view callback in this class follows the same pattern: take the list from
        // getViewsCopy, forward the call to each view, then clear that list.
        List<DualRecordView> views = getViewsCopy();
        for(int i=0;i<views.size();i++) {
            views.get(i).showCover(bitmap);
        }
        views.clear();
    }

    /**
     * Blocking call, so it is only reached from map steps on the io scheduler. An HTTP failure
     * becomes a ConnectException from the status code, and a failed body keeps the server's
     * errorCode and errorMsg. An IOException is reported to the crash reporter and mapped to code
     * 1005.
     */
    public RecordDetailResult fetchRecordDetail(Long recordId) {
        RecordDetailResult result;
        try {
            Response<RecordDetailResult> response = ApiClient.getInstance().getExamService().getVideoRecordDetail(recordId).execute();
            if(!response.isSuccessful())
                throw ConnectException.fromResCode(response.code(), getContext());
            if(!response.body().isSuccess())
                throw ConnectException.fromMessage(response.body().errorCode, response.body().errorMsg);
            result = response.body();
        }catch (IOException ex) {
            CrashReport.postCatchedException(ex);
            throw ConnectException.fromResCode(1005, getContext());
        }
        return result;
    }

    @Override
    public void onPrepared() {
        List<DualRecordView> views = getViewsCopy();
        for(int i=0;i<views.size();i++) {
            views.get(i).onPrepared();
        }
        views.clear();
    }

    @Override
    public void onDurationLoaded(Long recordId) {
        List<DualRecordView> views = getViewsCopy();
        for(int i=0;i<views.size();i++) {
            views.get(i).onDurationLoaded(recordId);
        }
        views.clear();
    }

    @Override
    public void onCheckFailed() {
        List<DualRecordView> views = getViewsCopy();
        for(int i=0;i<views.size();i++) {
            views.get(i).onCheckFailed();
        }
        views.clear();
    }

    @Override
    public void onCheckPassed() {
        List<DualRecordView> views = getViewsCopy();
        for(int i=0;i<views.size();i++) {
            views.get(i).onCheckPassed();
        }
        views.clear();
    }

    @Override
    public void onIndexChanged(int index) {
        List<DualRecordView> views = getViewsCopy();
        for(int i=0;i<views.size();i++) {
            views.get(i).onIndexChanged(index);
        }
        views.clear();
    }

    @Override
    public void onProgress(long progress) {
        List<DualRecordView> views = getViewsCopy();
        for(int i=0;i<views.size();i++) {
            views.get(i).onProgress(progress);
        }
        views.clear();
    }

    @Override
    public void onLoadFailed(ConnectException connectException) {
        List<DualRecordView> views = getViewsCopy();
        for(int i=0;i<views.size();i++) {
            views.get(i).onLoadFailed(connectException);
        }
        views.clear();
    }

    @Override
    public void onPlayError(ConnectException connectException) {
        List<DualRecordView> views = getViewsCopy();
        for(int i=0;i<views.size();i++) {
            views.get(i).onPlayError(connectException);
        }
        views.clear();
    }

    /**
     * Refreshes dualCache from the server first, so the answer reflects the other device's latest
     * write. It returns true only when relateRecord exists with upload_flag 1.
     */
    private boolean isSecondaryUploaded() {
        fetchDualCache();
        VideoRecord relateRecord = dualCache.relateRecord;
        return relateRecord!=null && relateRecord.upload_flag==1;
    }

    /**
     * 清理状态
     */
    public void finishSession(boolean resetState) {
        // Disposes every running chain, including the stop-flag poll and the countdown, while
        // leaving the container usable for later adds.
        getCompositeDisposable().clear();
        if(resetState)
            resetState();
    }

    private void resetState() {
        recording = false;
        dualCache = null;
    }

    /**
     * 检查第二机位视频是否已上传, 已上传则记入缓存.
     */
    private boolean syncFormalRecord(VideoRecord videoRecord) {
        // For formal recordings the record detail is the source of truth. Upload flag 1 copies
        // both records into the current dualCache and returns true, flag 0 returns false to keep
        // waiting, and any other flag throws. A missing detail, record, related record or related
        // MD5 also throws code 1007.
        final RecordDetailResult result = fetchRecordDetail(videoRecord.record_id);
        if(result.recordDetail==null)
            throw ConnectException.fromResCode(1007, getContext());
        if( result.recordDetail.record==null ||
            result.recordDetail.relateRecord == null ||
            result.recordDetail.relateRecord.video_file_md5 == null)
            throw ConnectException.fromMessage(1007, "未找到第二机位视频数据");
        if(result.recordDetail.relateRecord.upload_flag==1) {
            getDualCache().record = result.recordDetail.record;
            getDualCache().relateRecord = result.recordDetail.relateRecord;
            return true;
        }else if(result.recordDetail.relateRecord.upload_flag==0){
            //等待上传处理
        }else{
            throw ConnectException.fromMessage(1007, "relate upload state error");
        }
        return false;
    }

    /***
     * 上传副机位视频记录数据.
     * @return true 表示副机位视频已上传
     */
    private boolean uploadSecondaryRecord(VideoRecord videoRecord) {
        // Uses the same validation as syncFormalRecord but acts differently on the flag. With flag
        // 1 it reports the related record id straight away and returns true. With flag 0 it
        // publishes a new start_upload session, shows its QR code and returns false. Any other
        // flag falls through to the final throw.
        final RecordDetailResult result = fetchRecordDetail(videoRecord.record_id);
        if(result.recordDetail==null)
            throw ConnectException.fromResCode(1007, getContext());
        if( result.recordDetail.record==null ||
            result.recordDetail.relateRecord == null ||
            result.recordDetail.relateRecord.video_file_md5 == null)
            throw ConnectException.fromMessage(1007, "未找到第二机位视频数据");

        if(result.recordDetail.relateRecord.upload_flag==1) {  //已经完成上传，则直接播放
            onDurationLoaded(result.recordDetail.relateRecord.record_id);
            return true;
        }else if(result.recordDetail.relateRecord.upload_flag==0){  //未上传，发送命令到第二机位
            DualRecord session = DualRecordPresenter.createDualCache();
            session.account = ApiClient.getInstance().getSession();
            session.command = "start_upload";
            session.duration = DURATION_SECONDS;
            session.cacheKey = new ObjectId().toString();
            session.record = result.recordDetail.record;
            session.relateRecord = result.recordDetail.relateRecord;
            // uploadDualCache either returns true or throws, so dualCache is replaced only once
            // the server holds the new session.
            if(uploadDualCache(session, getContext(), DURATION_SECONDS)) {
                dualCache = session;
                String payload = encryptPayload(session.cacheKey);
                Bitmap qrcode = QrCodeUtil.createQrCode(payload, 400);
                showCover(qrcode);
                return false;
            }
        }
        throw ConnectException.fromMessage(1007, "未找到第二机位数据!");
    }

    /**
     * Synchronized because the one-second poll and other io-thread chains can fetch at the same
     * time. Each successful read replaces dualCache with the decoded server copy, so local changes
     * that were never uploaded are lost. A failed HTTP status maps from the code, a failed body
     * keeps the server error, and an IOException becomes code 1005.
     */
    private synchronized void fetchDualCache() {
        try {
            Response<CacheResult> response = ApiClient.getInstance().getUserService().getCache(getDualCache().cacheKey
            ).execute();
            if(response.isSuccessful() && response.body().isSuccess()) {
                String encryptedData;
                // A missing cache and a cache without a value are both reported as an
                // expired QR code. The three slightly different messages show which check failed.
                if(response.body().cache==null) {
                    throw ConnectException.fromMessage(1007, "二维码已失效,请重新刷新");
                }else if((encryptedData = response.body().cache.value)!=null) {
                    DualRecord record = ApiClient.getInstance()
                            .getGson()
                            .fromJson(AesUtil.decrypt(encryptedData,"AES_KEY_PLACEHOLDER"), DualRecord.class);
                    if(record!=null) {
                        Logger.debugWithTag(LOG_TAG, "internalGetDualDataCache:"+record.cacheKey+" "+record.duration+"  "+response.body().cache.remain);
                        dualCache = record;
                    }else{
                        throw ConnectException.fromMessage(1007, "二维码已失效,请重新刷新！！");
                    }
                }else{
                    throw ConnectException.fromMessage(1007, "二维码已失效,请重新刷新！");
                }
            }else{
                if(!response.isSuccessful())
                    throw ConnectException.fromResCode(response.code(), getContext());
                throw ConnectException.fromMessage(response.body().errorCode, response.body().errorMsg);
            }
        }catch (IOException ex) {
            ex.printStackTrace();
            throw ConnectException.fromResCode(1005, getContext());
        }
    }

    /**
     * 检测录制状态
     * @return 是否继续
     */
    private boolean checkStopFlag() {
        // The flag is read before the fetch so that changes can be detected. Example: old flag 0
        // and fetched flag 2 give onProgress(2), then finishSession(true) and a return of false.
        // Flag values 1, -1 and 2 end the session, and that also disposes the polling chain
        // calling this method.
        long oldStopFlag = dualCache.stopFlag;
        fetchDualCache();
        Logger.debugWithTag(LOG_TAG, "internalCheckStopFlag:"+oldStopFlag+","+dualCache.stopFlag);
        if(oldStopFlag!=dualCache.stopFlag) {
            onProgress(dualCache.stopFlag); //更改播放进度
        }
        if(dualCache.stopFlag==1 || dualCache.stopFlag==-1 || dualCache.stopFlag==2) {
            finishSession(true);
            return false;
        }
        return true;
    }

    /**
     * 序列化并加密缓存数据.
     */
    public static String encryptDualRecord(DualRecord dualRecord) {
        // Produces the payload stored by setCache; fetchDualCache reverses it with decrypt and
        // fromJson into DualRecord.
        return AesUtil.encrypt(ApiClient.getInstance().getGson().toJson(dualRecord), "AES_KEY_PLACEHOLDER");
    }

    /**
     * 启动缓存
     */
    public static boolean uploadDualCache(DualRecord dualRecord, Context context, long duration) {
        // The session is keyed by its cacheKey, and duration is passed to setCache with the
        // payload. The method returns true on success and otherwise throws, with code 1005 for an
        // IOException. It is static so it can run without an instance; the context is used only to
        // build error messages.
        String payload = encryptDualRecord(dualRecord);
        Logger.debugWithTag(LOG_TAG, "internalUploadDualCache:"+dualRecord);
        boolean success = false;
        try {
            Logger.debugWithTag(LOG_TAG, "internalUploadDualCache:"+dualRecord.cacheKey+" "+duration);
            Response<BaseResult> response = ApiClient.getInstance().getExamService().setCache(dualRecord.cacheKey, payload, duration).execute();
            if(!response.isSuccessful())
                throw ConnectException.fromResCode(response.code(), context);
            if(!response.body().isSuccess())
                throw ConnectException.fromMessage(response.body().errorCode, response.body().errorMsg);
            success = true;
        }catch(IOException ex) {
            ex.printStackTrace();
            CrashReport.postCatchedException(ex);
            throw ConnectException.fromResCode(1005, context);
        }
        return success;
    }

    /**
     * 创建预录制,并设置缓存.
     * @param groupId
     * @param recordType
     * @param duration 录制最大时长
     */
    private void startDualRecord(Long groupId, String recordType, Long duration, String command) {
        // Registers a pre-record first so the session carries a server record id. The local
        // VideoRecord is marked with upload_flag -1 and relate_flag 1 before it goes into the
        // session.
        ExamRecordPresenter repo = getRecordRepository();
        long recordId = repo.createPreRecord(groupId, recordType, null, -1, null);
        VideoRecord videoRecord = new VideoRecord();
        videoRecord.record_id = recordId;
        videoRecord.ly_group_id = groupId;
        videoRecord.record_type = recordType;
        videoRecord.upload_flag = -1;
        videoRecord.relate_flag = 1;
        //设置缓存
        DualRecord session = DualRecordPresenter.createDualCache();
        session.record = videoRecord;
        session.cacheKey = new ObjectId().toString();
        // maxRecordSeconds carries the caller's full budget, while session.duration stays fixed at
        // DURATION_SECONDS.
        session.maxRecordSeconds = duration;
        session.account = ApiClient.getInstance().getSession();
        session.command = command;
        session.duration = DURATION_SECONDS;
        // The cache lifetime is the full budget, not 120 s, so the entry outlives the countdown.
        // The QR cover appears only after the upload succeeds.
        if(DualRecordPresenter.uploadDualCache(session, getContext(), duration)) {
            String payload = encryptPayload(session.cacheKey);
            Bitmap qrcode = QrCodeUtil.createQrCode(payload, 400);
            dualCache = session;
            showCover(qrcode);
        }
    }

    /**
     * 检测第二录制状态.
     */
    public void checkRecordState(final VideoRecord videoRecord) {
        // Asks isUploadReady on the io scheduler. true reports the related record id; false calls
        // onCheckFailed so the views keep waiting. Errors go to onPlayError.
        final BaseObserver<Boolean> checkRecord = Observable.just(videoRecord)
                .subscribeOn(getSchedulerProvider().io())
                .map(new Function<VideoRecord, Boolean>() {
                    @Override
                    public Boolean apply(VideoRecord videoRecord) {
                        return isUploadReady(videoRecord);
                    }
                })
                .subscribeWith(new BaseObserver<Boolean>() {
                    @Override
                    public void onFailure(ConnectException e) {
                        onPlayError(e);
                    }

                    @Override
                    public void onNext(Boolean value) {
                        if(value) {  //已经准备好
                            // Disposing the 120 s wait stops its delayed onPrepared from firing
                            // after the upload has already been confirmed.
                            if(secondaryUploadWait != null)
                                getCompositeDisposable().remove(secondaryUploadWait);
                            // getDualCache().relateRecord is filled here by syncFormalRecord or by
                            // the fetch in isSecondaryUploaded.
                            onDurationLoaded(getDualCache().relateRecord.record_id);
                        }else{   //需要继续等待上传
                            DualRecordPresenter.this.onCheckFailed();
                        }
                    }

                });
        getCompositeDisposable().add(checkRecord);
    }

    /**
     * Does nothing until startRecording has run and a session exists. Otherwise it re-reads the
     * cache on io and lets dispatchUploadState pick the view callback. Fetch errors reach
     * onPlayError.
     */
    public void retryPendingCheck() {
        if(!recording || getDualCache()==null )
            return;
        final BaseObserver<Boolean> delay = Observable.just(true)
                .subscribeOn(getSchedulerProvider().io())
                .map(new Function<Boolean,Boolean>() {
                    @Override
                    public Boolean apply(Boolean aBoolean) {
                        DualRecordPresenter.this.dispatchUploadState();
                        return true;
                    }
                })
                .subscribeWith(new BaseObserver<Boolean>() {
                    @Override
                    public void onFailure(ConnectException e) {
                        onPlayError(e);
                    }
                });
        getCompositeDisposable().add(delay);
    }

    // 正式录制查询记录详情, 其他类型查询缓存中的第二机位状态
    private boolean isUploadReady(VideoRecord videoRecord) {
        // Formal recordings query the server record detail; every other type reads the related
        // record from the shared cache.
        if("formal".equals(videoRecord.record_type)) {
            return syncFormalRecord(videoRecord);
        }else{
            return isSecondaryUploaded();
        }
    }

    /**
     * 根据最新的状态启动命令.
     */
    private void dispatchUploadState() {
        fetchDualCache();  //不能捕获错误
        // A null record means no recording has been attached to the session yet.
        if(getDualCache().record==null) {
            onPrepared();
        }else{
            // The second camera counts as done only when the related record has an id; a related
            // record without one still waits.
            if(getDualCache().relateRecord!=null && getDualCache().relateRecord.record_id != null) {
                onCheckPassed();   //第二机位已经录制完毕
            }else{
                onCheckFailed();  //等待第二机位
            }
        }
    }

    /**
     * 启动第二机位上传
     */
    public void startSecondaryUpload(VideoRecord videoRecord) {
        // The chain has two outcomes. If the upload is already done, it emits -1, which onNext
        // ignores because uploadSecondaryRecord has already called onDurationLoaded. Otherwise it
        // waits 120 s and emits 1, which calls onPrepared unless checkRecordState disposed the
        // chain first.
        final BaseObserver<Integer> upload = Observable.just(videoRecord)
                .subscribeOn(getSchedulerProvider().io())
                .map(new Function<VideoRecord, Boolean>() {
                    @Override
                    public Boolean apply(VideoRecord videoRecord) {
                        return uploadSecondaryRecord(videoRecord);
                    }
                })
                .flatMap(new Function<Boolean, ObservableSource<Integer>>() {
                    @Override
                    public ObservableSource<Integer> apply(Boolean aBoolean) {
                        Observable<Integer> progress = aBoolean?
                            Observable.just(-1): //直接打开并检测状态
                            Observable.just(1).delay(120, TimeUnit.SECONDS);
                        return progress.observeOn(getSchedulerProvider().ui());
                    }
                })
                .subscribeWith(new BaseObserver<Integer>() {
                    @Override
                    public void onFailure(ConnectException e) {
                        onLoadFailed(e);
                    }

                    @Override
                    public void onNext(Integer value) {
                        if(value==1) {
                            onPrepared();
                        }
                    }

                });
        getCompositeDisposable().add(upload);
        // Kept so checkRecordState can remove and dispose this wait once the upload is confirmed.
        secondaryUploadWait = upload;
    }

    /**
     * 启动开始录制
     * @param groupLyId
     * @param recordType
     */
    public void startRecording(final Long groupLyId, final String recordType, final long faceScanSeconds, final long recordStartOffset) {
        // Set before the chain starts. dualCache stays null until startDualRecord succeeds, so
        // setStopFlag and retryPendingCheck still return early until then.
        recording = true;
        final BaseObserver<Long> recordCount = Observable.just(GroupRecord.create(groupLyId, recordType))
                .subscribeOn(getSchedulerProvider().io())
                .map(new Function<GroupRecord, Boolean>() {
                    @Override
                    public Boolean apply(GroupRecord groupRecord) {
                        // Example: 10 s of face scan plus a 5 s offset gives 10 + 5 + 120 + 120 =
                        // 255 s, used as maxRecordSeconds and as the cache lifetime.
                        final long recordMaxSeconds = faceScanSeconds + recordStartOffset + DURATION_SECONDS + DEFAULT_DURATION;
                        startDualRecord(groupRecord.groupId, groupRecord.recordType, recordMaxSeconds, "start_record");
                        //开始检测停止标志
                        PresenterRegistry.get(DualRecordPresenter.class).startCheckStopFlag();
                        return true;
                    }
                })
                .flatMap(new Function<Boolean, Observable<Long>>() {
                    @Override
                    public Observable<Long> apply(Boolean aBoolean) {
                        // Emits 1 through 120, one per second, with the first value at once.
                        // onNext turns each value n below 120 into index 120 - n, so 1 gives 119
                        // and 119 gives 1. Value 120 triggers onPrepared.
                        return Observable.intervalRange(1, DURATION_SECONDS, 0, 1, TimeUnit.SECONDS)
                                .subscribeOn(getSchedulerProvider().io());
                    }
                })
                .observeOn(getSchedulerProvider().ui())
                .subscribeWith(new BaseObserver<Long>() {
                    @Override
                    public void onFailure(ConnectException e) {
                        onLoadFailed(e);
                    }

                    @Override
                    public void onNext(Long aLong) {
                        Logger.debugWithTag(LOG_TAG, "onNext:"+aLong);
                        if(aLong==DURATION_SECONDS.intValue()) {
                            onPrepared();
                        }else{
                            onIndexChanged((int) (DURATION_SECONDS.intValue() - aLong.intValue()));
                        }
                    }

                });
        getCompositeDisposable().add(recordCount);
    }

    /**
     * Carries the group id and record type through Observable.just into the io-thread map.
     */
    private static class GroupRecord {
        Long groupId;
        String recordType;

        public GroupRecord(Long groupId, String recordType) {
            this.groupId = groupId;
            this.recordType = recordType;
        }

        public static GroupRecord create(Long groupId, String recordType) {
            return new GroupRecord(groupId, recordType);
        }
    }

    /**
     * 更新StopFlag.
     * @param stopFlag
     */
    public void setStopFlag(final Long stopFlag) {
        // Only the object returned by clone() is changed, and it becomes dualCache only in onNext
        // after the upload. An unchanged flag skips the upload and is returned as is. The terminal
        // flags 1, -1 and 2 finish the session whether the upload succeeds or fails; other flags
        // that fail are only logged.
        if(!recording || getDualCache()==null )
            return;
        final BaseObserver<DualRecord> setStopFlag = Observable.just(stopFlag)
                .subscribeOn(getSchedulerProvider().io())
                .map(new Function<Long, DualRecord>() {
                    @Override
                    public DualRecord apply(Long l) {
                        DualRecord session = getDualCache();
                        if(session==null)
                            return session;
                        session = session.clone();
                        if(session.stopFlag==l)
                            return session;
                        session.stopFlag = l;
                        // The cache lifetime is reset to DURATION_SECONDS on each flag change,
                        // unlike the longer budget set in startDualRecord.
                        DualRecordPresenter.uploadDualCache(session, getContext(), DURATION_SECONDS);
                        return session;
                    }
                })
                .subscribeWith(new BaseObserver<DualRecord>() {
                    @Override
                    public void onFailure(ConnectException e) {
                        Logger.debugWithTag(LOG_TAG, "commandSetStopFlag setStopFlagError:"+stopFlag);
                        if(stopFlag==1 || stopFlag==-1 || stopFlag==2) {
                            finishSession(true);
                        }
                    }

                    @Override
                    public void onNext(DualRecord session) {
                        dualCache = session;
                        Logger.debugWithTag(LOG_TAG, "commandSetStopFlag setStopFlagSuccess:"+session.stopFlag);
                        if(stopFlag==1 || stopFlag==-1 || stopFlag==2) {
                            finishSession(true);
                        }
                        super.onNext(session);
                    }
                });
        getCompositeDisposable().add(setStopFlag);
    }

    /**
     * 一直检测应用命令
     */
    public void startCheckStopFlag() {
        Logger.debugWithTag(LOG_TAG, "commandStartCheckStopFlag");
        // Ticks every second on io, first after one second, and each tick calls checkStopFlag. A
        // ConnectException is reported and treated as false, so one failed fetch does not end the
        // interval. onNext ignores every value, so only finishSession, reached through a terminal
        // flag, stops the loop.
        final BaseObserver<Boolean> checkStop = Observable.interval(1, TimeUnit.SECONDS, getSchedulerProvider().io())
                .map(new Function<Long, Boolean>() {
                    @Override
                    public Boolean apply(Long aLong) {
                        Logger.debugWithTag(LOG_TAG, "commandStartCheckStopFlag apply "+aLong);
                        boolean ret;
                        try {
                            ret = checkStopFlag();
                        } catch (ConnectException e) {
                            CrashReport.postCatchedException(e);
                            ret = false;
                        }
                        return ret;
                    }
                })
                .subscribeWith(new BaseObserver<Boolean>() {
                    @Override
                    public void onFailure(ConnectException e) {
                        super.onFailure(e);
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {

                    }
                });
        getCompositeDisposable().add(checkStop);
    }

}
