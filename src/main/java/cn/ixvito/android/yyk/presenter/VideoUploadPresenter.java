/*
 * Uploads exam video records and their snapshots and passes each step to the attached
 * VideoRecordView instances. startUpload first resends record rows cached in ConfigStore through
 * ExamRecordPresenter, then fetches the record list. uploadVideo sends a locally cached video file
 * through OssUtils with a callback body, and uploadPictures posts snapshot files one after
 * another. The presenter implements VideoRecordView itself, so each pipeline calls its own view
 * methods, which pass the call on to the views list. The uploading flag is shared by these paths
 * and keeps startUpload from starting while a fetch runs.
 */
package cn.ixvito.android.yyk.presenter;

import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.api.ExamService;
import cn.ixvito.android.yyk.remote.response.BaseResult;
import cn.ixvito.android.yyk.remote.response.SimpleResult;
import cn.ixvito.android.yyk.remote.response.VideoRecordListResult;
import cn.ixvito.android.yyk.remote.entity.VideoRecord;
import cn.ixvito.android.yyk.store.ConfigStore;
import cn.ixvito.android.yyk.utils.OssUtils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.tencent.bugly.crashreport.CrashReport;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import xin.lance.android.mvp.BasePresenter;
import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.FileManager;
import xin.lance.android.utils.Logger;
import xin.lance.android.utils.Md5Util;

public class VideoUploadPresenter extends BasePresenter<VideoRecordView> implements VideoRecordView {
    private static final String TAG = "cn.ixvito.android.yyk.b.f";

    /**
     * Keeps startUpload from starting a second run. It is raised before fetchRecord and by
     * showLoading(true). It is cleared by fetchRecord's onNext and onFailure, by
     * showLoading(false), by onRecordLoaded and by cancel.
     */
    private boolean uploading = false;
    /**
     * Holds the most recent successful list result. It is written only in fetchRecord's onNext.
     */
    private VideoRecordListResult lastResponse;


    public void cancel() {
        // Drops the subscriptions registered with the composite disposable, so pending list
        // fetches, picture uploads and simulations stop calling the views. The flag is reset
        // because no terminal callback will reset it.
        getCompositeDisposable().clear();
        uploading = false;
    }

    public void startUpload(final Long recordId, final String recordType) {
        Logger.debugWithTag(TAG, "load " + isUploading() + " " + hasViews());
        // Nothing happens while a fetch is running or when no view is attached. Raising the flag
        // before fetchRecord makes a second call in between a no-op.
        if (!isUploading() && hasViews()) {
            uploading = true;
            Logger.debugWithTag(TAG, "load");
            fetchRecord(recordId, recordType);
        }
    }

    public boolean isUploading() {
        return uploading;
    }

    private void fetchRecord(final Long recordId, final String recordType) {
        final ExamService aService = ApiClient.getInstance().getExamService();
        // Observable.just only seeds the chain, and map ignores the id it carries. Instead, map
        // runs uploadPendingRecords on the io scheduler before the list request, so cached rows
        // are resent first. Progress is reported only when rows were found: for example, 3 cached
        // rows give onProgressChanged(3), and that call runs on the io thread.
        Observable<VideoRecordListResult> observable = Observable.just(recordId)
                .subscribeOn(getSchedulerProvider().io())
                .map(new Function<Long, Boolean>() {
                    @Override
                    public Boolean apply(Long aBoolean) {
                        int count = uploadPendingRecords();
                        if (count > 0) {
                            onProgressChanged(count);
                        }
                        return Boolean.TRUE;
                    }
                })
                .flatMap(new Function<Boolean, ObservableSource<VideoRecordListResult>>() {
                    @Override
                    public ObservableSource<VideoRecordListResult> apply(Boolean aBoolean) {
                        // The list request is also subscribed on io. Its single result then passes
                        // through observeOn to reach the observer on ui.
                        return aService.getVideoRecordList(recordId, recordType).subscribeOn(getSchedulerProvider().io());
                    }
                })
                .unsubscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui());

        BaseObserver<VideoRecordListResult> mLoginSubscriber = new BaseObserver<VideoRecordListResult>() {
            @Override
            public void onStart() {
                Logger.debugWithTag(TAG, "mLoginSubscriber.onStart ");
                showLoading(true);
            }

            @Override
            public void onFailure(ConnectException e) {
                Logger.debugWithTag(TAG, "MySubscriber.onError " + e);
                // A failed list request is reported through showError, not onListError. The flag
                // is reset even when no view is still attached.
                uploading = false;
                if (hasViews()) {
                    showError(e);
                }
            }

            @Override
            public void onNext(VideoRecordListResult result) {
                Logger.debugWithTag(TAG, "MySubscriber.onNext " + result);
                // The flag is cleared before the view check, so a later startUpload can run even
                // if every view has detached.
                uploading = false;
                if (hasViews()) {
                    showLoading(false);
                    if (result.isSuccess()) {
                        lastResponse = result;
                        uploading = false;
                        showVideoInfo(result);
                    } else {
                        uploading = false;
                        // A response the server marks as failed becomes a ConnectException built
                        // from its errorCode and errorMsg.
                        showError(new ConnectException(result.errorCode, result.errorMsg));
                        showLoading(false);
                    }
                }
            }
        };
        BaseObserver<VideoRecordListResult> disposableSubscriber = observable.subscribeWith(mLoginSubscriber);
        getCompositeDisposable().add(disposableSubscriber);
    }

    public void deleteRecordCache(VideoRecord videoRecord) {
        if (videoRecord == null) {
            return;
        }
        // Deletes one record's cached video and photo on io, then calls onEmpty on ui. A null
        // record returns before anything is scheduled.
        Observable<Boolean> flowable = Observable.fromArray(videoRecord)
                .subscribeOn(getSchedulerProvider().io())
                .map(new Function<VideoRecord, Boolean>() {
                    @Override
                    public Boolean apply(VideoRecord video) {
                        deleteCache(video);
                        return Boolean.TRUE;
                    }
                });
        BaseObserver<Boolean> observerInner = new BaseObserver<Boolean>() {
            @Override
            public void onNext(Boolean s) {
                if (s) {
                    onEmpty();
                }
            }
        };
        BaseObserver<Boolean> disposableInner = flowable
                .unsubscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribeWith(observerInner);
    }

    public void deleteRecordCaches(List<VideoRecord> records) {
        if (records == null) {
            return;
        }
        // Each record is emitted and deleted in turn, and onEmpty fires once per record, so 3
        // records give 3 onEmpty calls. An empty list emits nothing and calls no view.
        Observable<Boolean> flowable = Observable.fromArray(records.toArray(new VideoRecord[0])).subscribeOn(getSchedulerProvider().io())
                .map(new Function<VideoRecord, Boolean>() {
                    @Override
                    public Boolean apply(VideoRecord video) {
                        deleteCache(video);
                        return Boolean.TRUE;
                    }
                });
        BaseObserver<Boolean> observerInner = new BaseObserver<Boolean>() {
            @Override
            public void onNext(Boolean s) {
                if (s) {
                    onEmpty();
                }
            }
        };
        BaseObserver<Boolean> disposableInner = flowable
                .unsubscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribeWith(observerInner);
    }

    private void deleteCache(VideoRecord videoRecord) {
        // The video cache file is named by the MD5 of the record's video MD5 string, the same name
        // uploadVideo reads. The photo file is named by the photo MD5 directly. A file that is
        // absent is skipped.
        final File file = FileManager.getInstance().getFile(Md5Util.md5(videoRecord.getVideoFileMd5()), "data");
        final File photoFile = FileManager.getInstance().getFile(videoRecord.getPhotoMd5(), "data");
        if (file != null && file.exists()) {
            file.delete();
            Logger.debugWithTag(TAG, "delete record cache :" + file.getPath());
        }
        if (photoFile != null && photoFile.exists()) {
            photoFile.delete();
            Logger.debugWithTag(TAG, "delete photo cache :" + photoFile.getPath());
        }
    }

    @Override
    public synchronized boolean hasViews() {
        return getViews().size() > 0;
    }

    @Override
    public synchronized void showLoading(boolean loading) {
        // Besides notifying, this sets the uploading flag: showLoading(true) from onStart marks a
        // run in progress, and showLoading(false) ends it.
        uploading = loading;
        List<VideoRecordView> mCopy = getViewsCopy();
        for (int i = 0, m = mCopy.size(); i < m; i++) {
            mCopy.get(i).showLoading(loading);
        }
        mCopy.clear();
    }

    @Override
    public void showVideoInfo(VideoRecordListResult response) {
        List<VideoRecordView> mCopy = getViewsCopy();
        for (int i = 0, m = mCopy.size(); i < m; i++) {
            mCopy.get(i).showVideoInfo(response);
        }
        mCopy.clear();
    }

    @Override
    public void onRecordProgress(VideoRecord record, long progress, long max) {
        // simulateVideoUpload calls this on the computation scheduler, so views can receive
        // progress off the ui thread.
        List<VideoRecordView> mCopy = getViewsCopy();
        for (int i = 0, m = mCopy.size(); i < m; i++) {
            mCopy.get(i).onRecordProgress(record, progress, max);
        }
        mCopy.clear();
    }

    @Override
    public void onListError(ConnectException e) {
        List<VideoRecordView> mCopy = getViewsCopy();
        for (int i = 0, m = mCopy.size(); i < m; i++) {
            mCopy.get(i).onListError(e);
        }
        mCopy.clear();
    }

    @Override
    public void onEmpty() {
        List<VideoRecordView> mCopy = getViewsCopy();
        for (int i = 0, m = mCopy.size(); i < m; i++) {
            mCopy.get(i).onEmpty();
        }
        mCopy.clear();
    }

    @Override
    public void onProgressChanged(int count) {
        // Reached from fetchRecord's map step on the io scheduler, carrying the number of cached
        // rows found.
        List<VideoRecordView> mCopy = getViewsCopy();
        for (int i = 0, m = mCopy.size(); i < m; i++) {
            mCopy.get(i).onProgressChanged(count);
        }
        mCopy.clear();
    }

    @Override
    public synchronized void showError(ConnectException e) {
        List<VideoRecordView> mCopy = getViewsCopy();
        for (int i = 0, m = mCopy.size(); i < m; i++) {
            mCopy.get(i).showError(e);
        }
        mCopy.clear();
    }

    public void uploadPictures(final VideoRecord videoRecord, List<String> photoPathList) {
        // Builds 1-based work items: three paths give index 1, 2 and 3, each with total 3. The
        // items are processed in order on the io scheduler.
        int total = photoPathList.size();
        UploadPictureInfo[] uploadPictureInfos = new UploadPictureInfo[total];
        for (int i = 0; i < total; i++) {
            uploadPictureInfos[i] = new UploadPictureInfo();
            uploadPictureInfos[i].filePath = photoPathList.get(i);
            uploadPictureInfos[i].index = 1 + i;
            uploadPictureInfos[i].total = total;
        }
        Observable<UploadPictureInfo> flowable = Observable.fromArray(uploadPictureInfos)
                .subscribeOn(getSchedulerProvider().io())
                .map(new Function<UploadPictureInfo, UploadPictureInfo>() {
                    @Override
                    public UploadPictureInfo apply(UploadPictureInfo uploadPictureInfo) {
                        Logger.debug("uploadPicture:" + Thread.currentThread().getName() + " " + uploadPictureInfo);
                        // onDownloadStarted reaches views on the io thread before the blocking
                        // upload. onDownloadProgress for the same item arrives later on ui.
                        onDownloadStarted(uploadPictureInfo.filePath, uploadPictureInfo.index, uploadPictureInfo.total);
                        // An exception thrown here terminates the stream, so the remaining photos
                        // are not sent.
                        uploadPhoto(uploadPictureInfo.filePath, videoRecord.getLyGroupId(), "Paint", uploadPictureInfo.index);
                        return uploadPictureInfo;
                    }
                });
        BaseObserver<UploadPictureInfo> observerInner = new BaseObserver<UploadPictureInfo>() {
            @Override
            public void onFailure(ConnectException e) {
                // After a failed photo, attached views get the loading indicator cleared (which
                // also resets the flag) and then onDetailError.
                if (hasViews()) {
                    showLoading(false);
                    onDetailError(e);
                }
            }

            @Override
            public void onNext(UploadPictureInfo uploadPictureInfo) {
                onDownloadProgress(uploadPictureInfo.filePath, uploadPictureInfo.index, uploadPictureInfo.total);
            }
        };
        BaseObserver<UploadPictureInfo> disposableInner = flowable
                .unsubscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribeWith(observerInner);
        getCompositeDisposable().add(disposableInner);
    }

    public void uploadPicturesSlowly(final VideoRecord videoRecord, List<String> photoPathList) {
        // Same item setup as uploadPictures, but no request is sent. Each item waits 2 seconds on
        // io after onDownloadStarted, so three paths produce start and progress events over about
        // 6 seconds.
        int total = photoPathList.size();
        UploadPictureInfo[] uploadPictureInfos = new UploadPictureInfo[total];
        for (int i = 0; i < total; i++) {
            uploadPictureInfos[i] = new UploadPictureInfo();
            uploadPictureInfos[i].filePath = photoPathList.get(i);
            uploadPictureInfos[i].index = 1 + i;
            uploadPictureInfos[i].total = total;
        }
        Observable<UploadPictureInfo> flowable = Observable.fromArray(uploadPictureInfos)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().io())
                .map(new Function<UploadPictureInfo, UploadPictureInfo>() {
                    @Override
                    public UploadPictureInfo apply(UploadPictureInfo uploadPictureInfo) {
                        onDownloadStarted(uploadPictureInfo.filePath, uploadPictureInfo.index, uploadPictureInfo.total);
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return uploadPictureInfo;
                    }
                });
        BaseObserver<UploadPictureInfo> observerInner = new BaseObserver<UploadPictureInfo>() {
            @Override
            public void onFailure(ConnectException e) {
                if (hasViews()) {
                    showLoading(false);

                    onDetailError(e);
                }
            }

            @Override
            public void onNext(UploadPictureInfo uploadPictureInfo) {
                onDownloadProgress(uploadPictureInfo.filePath, uploadPictureInfo.index, uploadPictureInfo.total);
            }
        };
        BaseObserver<UploadPictureInfo> disposableInner = flowable
                .observeOn(getSchedulerProvider().ui())
                .subscribeWith(observerInner);
        getCompositeDisposable().add(disposableInner);
    }

    private boolean uploadPhoto(String photoFileName, Long recordId, String type, int index) {
        // Performs a blocking multipart upload through execute(), so it must run off the ui
        // thread, as it does in uploadPictures' io map step. It returns true only when the HTTP
        // call succeeds and the body reports success; every other outcome throws ConnectException.
        final File file = new File(photoFileName);
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpg"), file);
        // The file goes in the form field "file" under its own name, declared as image/jpg.
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
        final Map<String, RequestBody> map = new HashMap<>();
        // Text parts use a null media type, and numbers are sent as decimal strings: an id of 42
        // is sent as "42".
        map.put("ly_group_id", RequestBody.create(null, String.valueOf(recordId)));
        map.put("shot_type", RequestBody.create(null, type));
        map.put("index", RequestBody.create(null, String.valueOf(index)));
        final ExamService service = ApiClient.getInstance().getExamService();
        try {
            Response<SimpleResult> response = service.uploadSnapshot(body, map).execute();
            if (response.isSuccessful()) {
                BaseResult baseResult = response.body();
                if (baseResult.isSuccess()) {
                    return true;
                } else {
                    // Error codes: the body's own code and message when the server rejects the
                    // upload, and the HTTP status when the call itself fails.
                    throw new ConnectException(baseResult.getErrorCode(), baseResult.getErrorMsg());
                }
            } else {
                throw new ConnectException(response.code(), ConnectException.getErrorMessage(getContext(), response.code()));
            }
        } catch (IOException e) {
            // Any IOException from the call becomes code 1005.
            throw new ConnectException(1005, "图片上传失败");
        }
    }

    @Override
    public void onDownloadStarted(String filePath, int index, int total) {
        List<VideoRecordView> mCopy = getViewsCopy();
        for (int i = 0, m = mCopy.size(); i < m; i++) {
            mCopy.get(i).onDownloadStarted(filePath, index, total);
        }
        mCopy.clear();
    }

    @Override
    public void onDownloadProgress(String filePath, int index, int total) {
        List<VideoRecordView> mCopy = getViewsCopy();
        for (int i = 0, m = mCopy.size(); i < m; i++) {
            mCopy.get(i).onDownloadProgress(filePath, index, total);
        }
        mCopy.clear();
    }

    @Override
    public void onDetailError(ConnectException e) {
        List<VideoRecordView> mCopy = getViewsCopy();
        for (int i = 0, m = mCopy.size(); i < m; i++) {
            mCopy.get(i).onDetailError(e);
        }
        mCopy.clear();
    }

    @Override
    public void onRecordLoaded(VideoRecord videoRecord) {
        // Clears the flag before notifying, so startUpload can run again after a video upload or a
        // simulation completes.
        uploading = false;
        List<VideoRecordView> mCopy = getViewsCopy();
        for (int i = 0, m = mCopy.size(); i < m; i++) {
            mCopy.get(i).onRecordLoaded(videoRecord);
        }
        mCopy.clear();
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        List<VideoRecordView> mCopy = getViewsCopy();
        for (int i = 0, m = mCopy.size(); i < m; i++) {
            mCopy.get(i).setRefreshing(refreshing);
        }
        mCopy.clear();
    }

    public OSSAsyncTask uploadVideo(final VideoRecord videoRecord) {
        // Returns the async upload task, or null when the upload does not start. That happens when
        // the cached file is missing, its MD5 does not match, or an IOException or JSONException
        // occurs; each case is reported through onListError.
        Logger.debugWithTag(TAG, "uploadVideo " + videoRecord.record_id);
        try {
            // The cached file is found under the MD5 of the record's video MD5 (the same name
            // deleteCache removes) and is uploaded as that name plus ".mp4".
            String name = Md5Util.md5(videoRecord.getVideoFileMd5());
            final File file = FileManager.getInstance().getFile(name, "data");
            if (file != null && file.exists()) {
                // The local file's Base64 MD5 must equal the record's stored value exactly. Any
                // difference stops the upload before setRefreshing is called.
                String md5 = BinaryUtil.calculateBase64Md5(file.getPath());
                if (!md5.equals(videoRecord.getVideoFileMd5())) {
                    onListError(new ConnectException(1005, "local file validate failed"));
                    return null;
                }
                setRefreshing(true);
                final String fileName = name + ".mp4";
                //初始化上传文件的info
                final String infoName = videoRecord.getVideoDir();
                JSONObject json = new JSONObject();
                json.put("record_id", videoRecord.getRecordId());
                json.put("record_type", videoRecord.getRecordType());
                json.put("ly_group_id", videoRecord.getLyGroupId());
                json.put("std_id", videoRecord.getStdId());
                // The ${object}, ${mimeType} and ${size} values are placeholders in the upload
                // callback body. The replace calls below strip their JSON quotes, so
                // "filename":"${object}" becomes "filename":${object}. String.replace matches
                // literally, so the $ and braces need no escaping.
                json.put("filename", "${object}");
                json.put("mimeType", "${mimeType}");
                json.put("size", "${size}");
                json.put("file_type", "video");
                json.put("video_file_md5", md5);
                String infoPart = json.toString()
                        .replace("\"${object}\"", "${object}")
                        .replace("\"${mimeType}\"", "${mimeType}")
                        .replace("\"${size}\"", "${size}");
                Logger.debugWithTag(TAG, "callbackBody:" + infoPart);
                return OssUtils.getInstance().putObjectWithCallback(
                        infoName,
                        infoPart,
                        fileName,
                        file.getPath(),
                        new OSSProgressCallback<PutObjectRequest>() {
                            @Override
                            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                                // Upload progress is passed straight to the views as bytes sent
                                // and total bytes for this record.
                                onRecordProgress(videoRecord, currentSize, totalSize);
                            }
                        },
                        new OSSCompletedCallback<PutObjectRequest, OSSResult>() {
                            @Override
                            public void onSuccess(PutObjectRequest request, OSSResult result) {
                                // Success clears the uploading flag through onRecordLoaded as well
                                // as notifying the views.
                                onRecordLoaded(videoRecord);
                            }

                            @Override
                            public void onFailure(
                                    PutObjectRequest request,
                                    ClientException clientException,
                                    ServiceException serviceException) {
                                // only one of the two exceptions is set for a failed request
                                String message = clientException != null ? clientException.getMessage()
                                        : (serviceException != null ? serviceException.getMessage() : null);
                                Logger.debugWithTag(TAG, "OSSAsyncTask onFailure: " + message);
                                // Each non-null exception is posted to CrashReport. The views then
                                // get code 1005 with the message, which is null if neither
                                // exception was set.
                                if (clientException != null) {
                                    CrashReport.postCatchedException(clientException);
                                }
                                if (serviceException != null) {
                                    CrashReport.postCatchedException(serviceException);
                                }
                                onListError(new ConnectException(1005, message));
                            }
                        }
                );
            } else {
                onListError(new ConnectException(1005, "file not exist"));
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // IOException maps to code 1005 and JSONException to 1007. Both then fall through to
            // the final return null.
            onListError(new ConnectException(1005, e.getMessage()));
        } catch (JSONException e) {
            e.printStackTrace();
            onListError(new ConnectException(1007, e.getMessage()));
        }
        return null;
    }

    public void simulateVideoUpload(final VideoRecord videoRecord) {
        Logger.debugWithTag(TAG, "uploadVideoTest" + videoRecord.record_id);
        final Long fileSize = videoRecord.getVideoFileSize();
        // Fakes an upload without sending anything: a tick fires every 100 ms, and values 0 to 10
        // pass before takeWhile stops at 11. Callbacks are observed on the computation scheduler,
        // not ui.
        Observable<Long> flowable = Observable.interval(100, 100, TimeUnit.MILLISECONDS)
                .takeWhile(new Predicate<Long>() {
                    @Override
                    public boolean test(Long aLong) {
                        //当计数为11时返回false，takeWhile取消订阅并终止间隔轮询
                        return aLong != 11;
                    }
                }).subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().computation());
        BaseObserver<Long> observerInner = new BaseObserver<Long>() {
            @Override
            public void onNext(Long val) {
                // The float divisor avoids integer division, which would give 0 for every tick
                // below 10. For a 5000-byte file, tick 3 reports (long)(5000 * 0.3) = 1500. Tick
                // 10 reports the full size and then onRecordLoaded.
                onRecordProgress(videoRecord, (long) (fileSize * (val / 10f)), fileSize);
                if (val == 10) {
                    onRecordLoaded(videoRecord);
                }
            }
        };
        BaseObserver<Long> disposableInner = flowable.subscribeWith(observerInner);
        getCompositeDisposable().add(disposableInner);
    }

    /**
     * 上传本地缓存的 record
     */
    public int uploadPendingRecords() {
        // Runs synchronously on the caller's thread (fetchRecord calls it on io). Each cached JSON
        // row stored under "record" is sent through ExamRecordPresenter.uploadRecordInfo. A row
        // leaves the cache only when that call returns true. The return value is the number of
        // rows read, not the number sent: 3 rows with one failure still return 3.
        List<String> list = ConfigStore.getStringList(getContext().getContentResolver(), "record");
        Logger.debugWithTag(TAG, "native check record:" + list.size());
        if (list.size() == 0) {
            return 0;
        }
        JSONObject o;
        for (String item : list) {
            try {
                o = new JSONObject(item);
                // Missing keys fall back to the org.json opt defaults (0 for the numbers) rather
                // than failing. Only parent_record_id stays null when absent.
                Long recordId = o.optLong("recordId");
                Long groudId = o.optLong("groudId");
                String videoFileMd5 = o.optString("video_file_md5");
                String recordType = o.optString("recordType");
                String picMd5 = o.optString("picMd5");
                Long fileSize = o.optLong("fileSize");
                Long videoRecordSeconds = o.optLong("videoRecordSeconds");
                Long videoFaceScanSuccessTime = o.optLong("videoFaceScanSuccessTime", 0);
                Long videoPrepareEndTime = o.optLong("videoPrepareEndTime", 0);
                Integer uploadFlag = o.optInt("upload_flag", 0);
                Long parentRecordId = null;
                if (o.has("parent_record_id")) {
                    // getLong throws when the value is not numeric. The catch below then skips
                    // this row.
                    parentRecordId = o.getLong("parent_record_id");
                }
                boolean result = PresenterRegistry.get(ExamRecordPresenter.class).uploadRecordInfo(
                        recordId,
                        groudId,
                        videoFileMd5,
                        fileSize,
                        videoRecordSeconds,
                        recordType,
                        picMd5,
                        videoFaceScanSuccessTime,
                        videoPrepareEndTime,
                        uploadFlag,
                        parentRecordId);
                Logger.debugWithTag(TAG, "native check record success:" + recordId);
                if (result) {
                    // The cached row is removed by its recordId once the server has accepted it.
                    ConfigStore.deleteCache(getContext().getContentResolver(), recordId);
                }
            } catch (Exception e) {
                // A failing row is left for the next run; the rows after it are still sent.
                CrashReport.postCatchedException(e);
                e.printStackTrace();
            }
        }
        // An empty cache has already returned 0 above, so fetchRecord reports progress only when
        // rows existed.
        return list.size();
    }

    /**
     * Work item for one photo: its path plus a 1-based index and the list total. The item is
     * carried unchanged from the map step to onNext, so progress events name the photo they belong
     * to.
     */
    private class UploadPictureInfo {
        private String filePath;
        private Integer total;
        private Integer index;

        @Override
        public String toString() {
            return "UploadPictureInfo{" +
                    "filePath='" + filePath + '\'' +
                    ", titalCount=" + total +
                    ", index=" + index +
                    '}';
        }
    }
}
