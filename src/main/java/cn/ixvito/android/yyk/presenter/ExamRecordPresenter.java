/*
 * Drives one recorded exam session on a camera view. It preloads the exam's audio, runs a prepare
 * countdown and then each exam node in turn, and captures a face snapshot. When recording ends, it
 * either uploads the video record or deletes the file. A FaceScanCallback attached to the
 * CameraView times the recording and, once the video is taken, branches on uploadPending, which
 * only a successful face capture sets. Network calls run synchronously on the io scheduler inside
 * Rx chains, and their results reach the NodeView instances on the ui scheduler. Session state
 * lives in shared fields (record id, photo md5, elapsed-time values) and is wiped by resetSession
 * after an upload or a deleted video.
 */
package cn.ixvito.android.yyk.presenter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.api.ExamService;
import cn.ixvito.android.yyk.remote.response.ExamVideoRecordResult;
import cn.ixvito.android.yyk.remote.response.SimpleResult;
import cn.ixvito.android.yyk.remote.entity.EntityExamFormal;
import cn.ixvito.android.yyk.remote.entity.Node;
import cn.ixvito.android.yyk.store.ConfigStore;
import cn.ixvito.android.yyk.utils.SoundPoolUtils;

import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Facing;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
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
import xin.lance.android.utils.CommonUtils;
import xin.lance.android.utils.FileManager;
import xin.lance.android.utils.Logger;
import xin.lance.android.utils.Md5Util;

/**
 * Acts as presenter and also implements NodeView itself, so each view callback below is passed on
 * to the views returned by getViewsCopy.
 */
public class ExamRecordPresenter extends BasePresenter<NodeView> implements NodeView {
    private static final String TAG = "cn.ixvito.android.yyk.b.e";

    /**
     * Whole seconds from recording start until runExamNodes began; sent with the final record and
     * written into stored failed records.
     */
    private long videoPrepareSeconds;

    private String recordType;
    /**
     * MD5 key of the face image the server accepted; it names the file under the "data" directory
     * and is sent with the record.
     */
    private String photoMd5;
    private EntityExamFormal examFormal;
    /**
     * Server id of the record created by the first accepted face upload; later uploads update this
     * id instead of creating another. Cleared by resetSession.
     */
    private Long preRecordId; //recordId
    /**
     * Recording length in milliseconds, set when recording ends.
     */
    private long recordStartOffset = 0;
    /**
     * Held weakly so the presenter does not keep the view alive; null until attachCameraView runs
     * and again after resetSession.
     */
    private WeakReference<CameraView> cameraViewRef;
    /**
     * Whole seconds from recording start to the latest accepted face snapshot.
     */
    private long faceScanSeconds = 0;
    private long recordStartTime = 0;

    /**
     * Set only after a face snapshot is accepted; when the video is taken, true means upload and
     * false means delete.
     */
    private boolean uploadPending = false;

    /**
     * True from recording start until the upload finishes or the unused video is deleted; while
     * true, cancelUpload leaves the subscriptions running.
     */
    private boolean waitingUpload = false;

    public void bindCameraView(CameraView cameraView) {
        // Each call adds another callback. Callbacks are removed by the callback itself once its
        // video is taken, or by clearCameraListeners in resetSession when this view is the one
        // held in cameraViewRef.
        cameraView.addCameraListener(new FaceScanCallback());
    }

    public void attachCameraView(CameraView cameraView) {
        // A new attachment drops any earlier accepted face, so this session needs its own capture
        // before its video is uploaded.
        cameraViewRef = new WeakReference<>(cameraView);
        uploadPending = false;
    }

    /**
     * Listener for one recording: it measures the recording length and decides what happens to the
     * finished file.
     */
    class FaceScanCallback extends CameraListener {

        @Override
        public void onVideoRecordingEnd() {
            super.onVideoRecordingEnd();
            // Stores elapsed milliseconds since recordStartTime was set in onVideoRecordingStart(). This value later
            // becomes the reported video length.
            recordStartOffset = System.currentTimeMillis() - recordStartTime;
        }

        @Override
        public void onVideoRecordingStart() {
            super.onVideoRecordingStart();
            // Base time for recordStartOffset, faceScanSeconds and videoPrepareSeconds; those
            // values only mean elapsed time after this has run.
            recordStartTime = System.currentTimeMillis();
            waitingUpload = true;
        }

        @Override
        public void onVideoTaken(@NonNull VideoResult result) {
            super.onVideoTaken(result);
            // The listener detaches itself so a later recording on the same view does not reuse
            // this session's decision.
            CameraView cameraView = getCameraView();
            if (cameraView != null) {
                cameraView.removeCameraListener(this);
            }
            if (uploadPending) {
                Logger.debugWithTag(TAG, "faceScanEnd start execute vodeo.");
                // waitingUpload stays true here, so cancelUpload cannot dispose the upload until
                // the upload observer clears the flag.
                submitVideo(result);
                PresenterRegistry.get(DualRecordPresenter.class).setStopFlag(1l);
                uploadPending = false;
            } else {
                // 录像文件进行删除
                Logger.debugWithTag(TAG, "face not scan start remove vodeo.");
                // Clearing the flag first lets later cancelUpload calls dispose pending work,
                // since no upload will follow.
                waitingUpload = false;
                deleteVideoFile(result);
                PresenterRegistry.get(DualRecordPresenter.class).setStopFlag(-1l);
            }
        }

        @Override
        public void onZoomChanged(float ratio, @NonNull float[] bounds, @Nullable PointF[] points) {
            super.onZoomChanged(ratio, bounds, points);
        }
    }

    @Override
    public synchronized boolean hasViews() {
        // The observers use this to skip view updates when every view has detached before a result
        // arrives.
        return getViews().size() > 0;
    }

    public void setPreRecordId(final Long preRecordId) {
        this.preRecordId = preRecordId;
    }

    public void setExamFormal(EntityExamFormal examFormal) {
        this.examFormal = examFormal;
    }

    public void setRecordType(final String recordType) {
        this.recordType = recordType;
    }

    /**
     * Runs the file move and the record update on the io scheduler and reports on the ui
     * scheduler. The parameters are the session fields passed by submitVideo, but preRecordId,
     * faceScanSeconds and videoPrepareSeconds are still read from the fields inside
     * renameAndUploadRecord.
     */
    public void uploadVideoRecord(
            final EntityExamFormal examFormal, final String recordType, final VideoResult result,
            final long recordStartOffset, final String photoMd5) {
        final BaseObserver<Boolean> subscriber = new BaseObserver<Boolean>() {

            @Override
            public void onFailure(ConnectException ex) {
                // Both outcomes clear waitingUpload before cancelUpload so the composite is
                // actually cleared. resetSession then wipes the fields and camera listeners for
                // the next session.
                waitingUpload = false;
                cancelUpload();
                resetSession();
                showRetryError(ex);
            }

            @Override
            public void onNext(Boolean t) {
                Logger.debugWithTag(TAG, "upload video success");
                waitingUpload = false;
                // Views are told to refresh before the subscriptions and session state are
                // cleared.
                onRefresh();
                cancelUpload();
                resetSession();
            }
        };
        Observable.just(result).subscribeOn(getSchedulerProvider().io())
                .map(new Function<VideoResult, Boolean>() {
                    @Override
                    public Boolean apply(VideoResult videoResult) {
                        renameAndUploadRecord(examFormal, recordType, videoResult, recordStartOffset, photoMd5);
                        // renameAndUploadRecord either returns true or throws, so the stream
                        // carries true or ends in onFailure.
                        return true;
                    }
                }).unsubscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribeWith(subscriber);

        // Kept in the composite so that cancelUpload's clear can dispose it.
        getCompositeDisposable().add(subscriber);
    }

    /**
     * Moves the recorded file into the FileManager cache and sends the final record update. The
     * cache name is the Md5Util hash of the file's Base64 MD5. The length is truncated to whole
     * seconds, so a recordStartOffset of 95400 ms gives 95. The size is read before the move, and
     * each local failure becomes ConnectException 1005.
     */
    private boolean renameAndUploadRecord(
            EntityExamFormal examFormal, String recordType, VideoResult result,
            final Long recordStartOffset, final String photoMd5) {
        final File file = result.getFile();
        final long video_file_size = file.length();
        final long video_total_seconds = recordStartOffset / 1000;
        final long group_id = examFormal.group.ly_group_id;
        String video_file_md5 = null;
        try {
            video_file_md5 = BinaryUtil.calculateBase64Md5(file.getPath());
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new ConnectException(1005, ex.getMessage());
        }
        FileManager manager = FileManager.getInstance();
        final File cacheFile = manager.getFile(Md5Util.md5(video_file_md5), "data");
        Logger.debugWithTag(TAG, "cacheFile:" + cacheFile.toString());
        Logger.debugWithTag(TAG, "recordFile:" + file.toString());
        boolean copied = false;
        // renameTo moves rather than copies, so after success the camera's original path no longer
        // holds the video.
        if (file.renameTo(cacheFile)) {
            copied = true;
        } else {
            Logger.debugWithTag(TAG, "video rename error");
            throw new ConnectException(1005, "video save error");
        }
        Logger.debugWithTag(TAG, "start upload record info " + video_file_size +
                " " + video_total_seconds + " " + group_id +
                " " + video_file_md5 + " " + copied + " " + photoMd5);
        // Uses the preRecordId field created during face capture, with upload flag 0 and no parent
        // record.
        return uploadRecordInfo(preRecordId, group_id, video_file_md5,
                video_file_size, video_total_seconds, recordType, photoMd5, faceScanSeconds, videoPrepareSeconds, 0, null);
    }

    /**
     * Resets the per-session fields except recordType, examFormal, uploadPending and
     * waitingUpload. It also strips all listeners and frame processors from the held view, so a
     * new session must attach and bind again.
     */
    private void resetSession() {
        preRecordId = null;
        photoMd5 = null;
        faceScanSeconds = 0;
        recordStartTime = 0;
        recordStartOffset = 0;
        videoPrepareSeconds = 0;
        if (cameraViewRef != null) {
            CameraView mCameraView = cameraViewRef.get();
            if (mCameraView != null) {
                mCameraView.clearCameraListeners();
                mCameraView.clearFrameProcessors();
            }
            cameraViewRef.clear();
            cameraViewRef = null;
        }
    }

    private void deleteVideoFile(VideoResult result) {
        // The file comes from the result, not from session fields, so resetting first does not
        // change which file is deleted.
        resetSession();
        File file = result.getFile();
        if (file.exists()) {
            file.delete();
        }
    }

    private void submitVideo(VideoResult result) {
        // Passes the current field values, read before the asynchronous chain starts.
        uploadVideoRecord(examFormal, recordType, result, recordStartOffset, photoMd5);
    }

    private void updateVideoPrepareTime() {
        // Called at the start of runExamNodes, so this is the time spent before the first node;
        // 12500 ms after recording start gives 12.
        videoPrepareSeconds = (System.currentTimeMillis() - recordStartTime) / 1000;
    }

    @Nullable
    public CameraView getCameraView() {
        if (cameraViewRef != null) {
            return cameraViewRef.get();
        }
        return null;
    }

    /**
     * Saves the picture, uploads it as the face snapshot and links it to the record on the io
     * scheduler. On the ui scheduler, true marks the session for video upload and clears the
     * views, while false reports error 1006. A thrown ConnectException reaches onFailure, which
     * reports it only while views remain.
     */
    public void captureFace(PictureResult result, final Long groupId) {
        final BaseObserver<Boolean> subscriber = new BaseObserver<Boolean>() {
            @Override
            public void onFailure(ConnectException ex) {
                if (hasViews()) {
                    showLoading(false);
                    onNodeError(ex);
                }
            }

            @Override
            public void onNext(Boolean t) {
                if (t) {
                    uploadPending = true;
                    onClear();
                } else {
                    ConnectException exception = new ConnectException(1006,
                            ConnectException.getErrorMessage(getContext(), 1006));
                    onNodeError(exception);
                }
            }
        };
        Observable.just(result).observeOn(getSchedulerProvider().io())
                .map(new Function<PictureResult, String>() {
                    @Override
                    public String apply(PictureResult pictureResult) {
                        return saveCapturedFrame(pictureResult);
                    }
                })
                .map(new Function<String, Boolean>() {
                    @Override
                    public Boolean apply(String md5) {
                        // The MD5 returned by saveCapturedFrame is the name under which
                        // uploadFaceImage finds the file.
                        return uploadFaceImage(md5, groupId);
                    }
                })
                .observeOn(getSchedulerProvider().ui()).subscribeWith(subscriber);
        getCompositeDisposable().add(subscriber);
    }

    /**
     * Sends the saved image as multipart field "file" with the group id, then records it on the
     * server. The first accepted image creates the record through createPreRecord, and later ones
     * update the existing record with only the picture MD5. Server rejections keep the server's
     * error code, HTTP failures use the response code, and IO errors become 1005.
     */
    private boolean uploadFaceImage(String imageMD5, Long groupId) {
        FileManager manager = FileManager.getInstance();
        File imageFile = manager.getFile(imageMD5, "data");
        if (imageFile == null || !imageFile.exists()) {
            throw new ConnectException(1005, "未找到本地图片");
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpg"), imageFile);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", imageFile.getName(), requestBody);

        Map<String, RequestBody> params = new HashMap<>();
        params.put("ly_group_id", RequestBody.create(null, String.valueOf(groupId)));
        ExamService examService = cn.ixvito.android.yyk.api.ApiClient.getInstance().getExamService();
        try {
            Response<SimpleResult> res = examService.uploadSnapshot(part, params).execute();
            if (res.isSuccessful()) {
                SimpleResult result = res.body();
                if (result.isSuccess()) {
                    photoMd5 = imageMD5;
                    boolean ret;
                    // createPreRecord throws instead of returning on failure, so reaching the next
                    // statement means the record exists.
                    if (preRecordId == null) {
                        preRecordId = createPreRecord(examFormal.group.ly_group_id, recordType, photoMd5, 0, null);
                        ret = true;
                    } else {
                        ret = uploadRecordInfo(preRecordId, examFormal.group.ly_group_id, null, null, null, recordType, photoMd5, null, null, 0, null);
                    }
                    if (ret) {
                        // faceScanSeconds moves only when the server has both accepted the image
                        // and stored the record.
                        updateFaceScanSeconds();
                    }
                    return ret;
                }
                throw new ConnectException(result.getErrorCode(), result.getErrorMsg());
            }
            throw new ConnectException(res.code(), ConnectException.getErrorMessage(getContext(), res.code()));
        } catch (IOException ex) {
            throw new ConnectException(1005, "人脸失败失败,请检查网络");
        }
    }

    public void updateFaceScanSeconds() {
        faceScanSeconds = (System.currentTimeMillis() - recordStartTime) / 1000;
    }

    /**
     * Preloads the exam's media on the io scheduler while loading is shown, then tells the views
     * onCompleted. A failure hides loading and shows the error only if views remain.
     */
    public void startExam(final EntityExamFormal examFormal) {
        final BaseObserver<EntityExamFormal> subscriber = new BaseObserver<EntityExamFormal>() {
            @Override
            public void onStart() {
                Logger.debugWithTag(TAG, "MySubscriber.onStart ");
                showLoading(true);
            }

            @Override
            public void onFailure(ConnectException ex) {
                if (hasViews()) {
                    showLoading(false);
                    showError(ex);
                }
            }

            @Override
            public void onComplete() {
                Logger.debugWithTag(TAG, "MySubscriber.onCompleted");
                if (hasViews()) {
                    showLoading(false);
                }
            }

            @Override
            public void onNext(EntityExamFormal result) {
                Logger.debugWithTag(TAG, "MySubscriber.onNext " + result);
                onCompleted();
            }
        };
        BaseObserver<EntityExamFormal> disposable = Observable.just(examFormal).subscribeOn(getSchedulerProvider().io())
                .map(new Function<EntityExamFormal, EntityExamFormal>() {
                    @Override
                    public EntityExamFormal apply(EntityExamFormal entity) {
                        Logger.debugWithTag(TAG, "thread:" + Thread.currentThread().getName());
                        prefetchExamMedia(entity);
                        return entity;
                    }
                })
                .unsubscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribeWith(subscriber);
        getCompositeDisposable().add(disposable);
    }

    /**
     * Media keys are the MD5 of each URL: the prepare URL when the group is "Active", and the
     * res_url of every "Voice" node. releaseExamMedia unloads the same keys under the same
     * conditions, so the two must change together.
     */
    private void prefetchExamMedia(EntityExamFormal examFormal) {
        if (examFormal != null && examFormal.group != null && "Active".equals(examFormal.group.prepare_status)) {
            if (examFormal.group.prepare_url != null) {
                String path = Md5Util.md5(examFormal.group.prepare_url);
                SoundPoolUtils.getInstance().loadVideoSync(path);
            }
        }
        if (examFormal != null && examFormal.nodeArr != null) {
            for (Node node : examFormal.nodeArr) {
                if ("Voice".equals(node.node_type)) {
                    String path = Md5Util.md5(node.res_url);
                    SoundPoolUtils.getInstance().loadVideoSync(path);
                }
            }
        }
    }

    /**
     * Keeps a record update that did not reach the server as JSON in ConfigStore, under its record
     * id with type "record". The face-scan and prepare times come from the presenter fields at the
     * time of failure, not from the failed call's arguments. Null arguments leave their keys out,
     * since JSONObject.put with a null value removes the key.
     */
    private void saveFailedRecord(final long recordId, final long groupId, String fileMd5,
                                  String recordType, String picMd5,
                                  Long fileSize, Long videoRecordSeconds,
                                  Integer uploadFlag, Long parentRecordId) {
        // 保存到数据库
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("recordId", recordId);
            jsonObject.put("groudId", groupId);
            jsonObject.put("video_file_md5", fileMd5);
            jsonObject.put("recordType", recordType);
            jsonObject.put("picMd5", picMd5);
            jsonObject.put("fileSize", fileSize);
            jsonObject.put("videoRecordSeconds", videoRecordSeconds);
            jsonObject.put("videoFaceScanSuccessTime", faceScanSeconds);
            jsonObject.put("videoPrepareEndTime", videoPrepareSeconds);
            jsonObject.put("upload_flag", uploadFlag);
            jsonObject.put("parent_record_id", parentRecordId);
            Logger.debugWithTag(TAG, "prepareRecordInfoUploadFailed:" + jsonObject.toString());

            String content = jsonObject.toString();
            // One stored row per record: a resend that fails again replaces the row it came from.
            ConfigStore.deleteCache(getContext().getContentResolver(), recordId);
            ConfigStore.insertCache(getContext().getContentResolver(), recordId, "record", content);
        } catch (JSONException ex) {
            // A JSONException stops before the delete, so nothing stored for this id changes.
            ex.printStackTrace();
        }
    }

    /**
     * Front-camera pictures are mirrored back and re-encoded as PNG before saving; other pictures
     * are saved with their bytes as taken.
     */
    private String saveCapturedFrame(PictureResult result) {
        Logger.debugWithTag(TAG, "thread:" + Thread.currentThread().getName());
        byte[] arrayData = result.getData();
        if (result.getFacing() == Facing.FRONT) {
            Bitmap sourceBitmap = BitmapFactory.decodeByteArray(result.getData(), 0, result.getData().length);
            Bitmap bitmap = CommonUtils.flipHorizontal(sourceBitmap);
            arrayData = CommonUtils.bitmapToPng(bitmap);
            bitmap.recycle();
        }
        // The name is the MD5 of the picture bytes as taken, not of the flipped bytes written for
        // a front camera.
        String imageMD5 = Md5Util.md5(result.getData());
        FileManager manager = FileManager.getInstance();
        // A failed save ends the stream with error 1005.
        if (manager.saveIfAbsent(imageMD5, "data", arrayData)) {
            return imageMD5;
        }
        throw new ConnectException(1005, "图片保存失败");
    }

    /**
     * Shows the prepare step only when the group has a non-null status other than "InActive", a
     * positive prepare_seconds and a prepare URL; otherwise views get onNodeEmpty at once. With
     * prepare_seconds 10, views receive onSubmit(10, ...) and then onNodeEmpty after 6 seconds.
     */
    public void runPrepareCountdown(EntityExamFormal entity) {
        boolean runed = false;
        if (entity.group != null && entity.group.prepare_status != null &&
                entity.group.prepare_seconds != null && entity.group.prepare_seconds > 0 &&
                entity.group.prepare_url != null && !"InActive".equals(entity.group.prepare_status)) {
            runed = true;
            final EntityExamFormal examFormal = entity;
            final BaseObserver<EntityExamFormal> subscriber = new BaseObserver<EntityExamFormal>() {
                @Override
                public void onNext(EntityExamFormal node) {
                    onNodeEmpty();
                    Logger.debugWithTag(TAG, "exam pre node end:" + examFormal.group.prepare_text
                            + " " + examFormal.group.prepare_seconds
                            + " " + Thread.currentThread().getName());
                }
            };

            Observable.just(examFormal).observeOn(getSchedulerProvider().ui())
                    .concatMap(new Function<EntityExamFormal, Observable<EntityExamFormal>>() {
                        @Override
                        public Observable<EntityExamFormal> apply(EntityExamFormal node) {
                            Logger.debugWithTag(TAG, "exam pre node start:" + examFormal.group.prepare_text
                                    + " " + examFormal.group.prepare_seconds
                                    + " " + Thread.currentThread().getName());
                            // Called before the clamp below, so views see the configured value.
                            // For 3 seconds they get onSubmit(3, ...), the shared entity's field
                            // becomes 4, and onNodeEmpty follows with no delay.
                            onSubmit(examFormal.group.prepare_seconds, examFormal.group.prepare_text, examFormal.group.prepare_url);
                            // the countdown lasts at least 4 seconds; the last 4 are not waited for here
                            if (examFormal.group.prepare_seconds < 4) {
                                examFormal.group.prepare_seconds = 4L;
                            }
                            return Observable.just(node).delay(examFormal.group.prepare_seconds - 4, TimeUnit.SECONDS)
                                    .observeOn(getSchedulerProvider().ui());
                        }
                    }).observeOn(getSchedulerProvider().ui())
                    .subscribeWith(subscriber);
            getCompositeDisposable().add(subscriber);
        }
        if (!runed) {
            onNodeEmpty();
        }
    }

    /**
     * Plays the nodes in list order: each is shown with showNode, held for its seconds, then
     * reported with onNodeSelected. concatMap does not map the next node until the previous delay
     * has finished, so the delays never overlap. For nodes of 5 and 8 seconds, the second is shown
     * about 5 seconds after the first.
     */
    public void runExamNodes(final EntityExamFormal entity) {
        // Fixes videoPrepareSeconds at the moment the nodes begin.
        updateVideoPrepareTime();
        final BaseObserver<Node> subscriber = new BaseObserver<Node>() {
            @Override
            public void onNext(Node node) {
                onNodeSelected(node);
                Logger.debugWithTag(TAG, "exam end:" + node.node_seq
                        + " " + System.currentTimeMillis() / 1000
                        + " " + Thread.currentThread().getName());
            }

        };
        // entity.nodeArr must be non-null here; an empty list completes without any view call.
        Observable.fromArray(entity.nodeArr.toArray(new Node[0])).observeOn(getSchedulerProvider().ui())
                .concatMap(new Function<Node, ObservableSource<Node>>() {
                    @Override
                    public ObservableSource<Node> apply(Node node) {
                        Logger.debugWithTag(TAG, "exam node start:" + node.node_seq + " " + node.seconds
                                + " " + Thread.currentThread().getName());
                        showNode(node);
                        return Observable.just(node).delay(node.seconds, TimeUnit.SECONDS)
                                .observeOn(getSchedulerProvider().ui());
                    }

                }).observeOn(getSchedulerProvider().ui())
                .subscribeWith(subscriber);

        getCompositeDisposable().add(subscriber);
    }

    /**
     * Frees what prefetchExamMedia loaded for the same entity, using the same MD5 keys.
     */
    public void releaseExamMedia(EntityExamFormal entity) {
        if (entity != null && entity.group != null && "Active".equals(entity.group.prepare_status)) {
            if (entity.group.prepare_url != null) {
                String path = Md5Util.md5(entity.group.prepare_url);
                SoundPoolUtils.getInstance().unloadVideo(path);
            }
        }
        if (entity != null && entity.nodeArr != null) {
            for (Node node : entity.nodeArr) {
                if ("Voice".equals(node.node_type)) {
                    String path = Md5Util.md5(node.res_url);
                    SoundPoolUtils.getInstance().unloadVideo(path);
                }
            }
        }
    }

    @Override
    public void showLoading(boolean value) {
        // Iterates the list returned by getViewsCopy rather than getViews, then clears that list;
        // each broadcast below follows the same pattern.
        List<NodeView> tmpVs = getViewsCopy();
        int size = tmpVs.size();
        for (int pos = 0; pos < size; ++pos) {
            NodeView view = tmpVs.get(pos);
            view.showLoading(value);
        }
        tmpVs.clear();
    }

    @Override
    public void showError(ConnectException ex) {
        // startExam uses this for preload failures.
        List<NodeView> tmpVs = getViewsCopy();
        int size = tmpVs.size();
        for (int pos = 0; pos < size; ++pos) {
            NodeView view = tmpVs.get(pos);
            view.showError(ex);
        }
        tmpVs.clear();
    }

    @Override
    public void showRetryError(ConnectException ex) {
        // Used when the video upload fails.
        List<NodeView> tmpVs = getViewsCopy();
        int size = tmpVs.size();
        for (int pos = 0; pos < size; ++pos) {
            NodeView view = tmpVs.get(pos);
            view.showRetryError(ex);
        }
        tmpVs.clear();
    }

    @Override
    public void onCompleted() {
        // Sent by startExam once media is preloaded.
        List<NodeView> tmpVs = getViewsCopy();
        int size = tmpVs.size();
        for (int pos = 0; pos < size; ++pos) {
            NodeView view = tmpVs.get(pos);
            view.onCompleted();
        }
        tmpVs.clear();
    }

    @Override
    public void onRefresh() {
        // Sent after a successful video upload.
        List<NodeView> tmpVs = getViewsCopy();
        int size = tmpVs.size();
        for (int pos = 0; pos < size; ++pos) {
            NodeView view = tmpVs.get(pos);
            view.onRefresh();
        }
        tmpVs.clear();
    }

    @Override
    public void showNode(Node node) {
        // Sent as each exam node starts.
        List<NodeView> tmpVs = getViewsCopy();
        int size = tmpVs.size();
        for (int pos = 0; pos < size; ++pos) {
            NodeView view = tmpVs.get(pos);
            view.showNode(node);
        }
        tmpVs.clear();
    }

    @Override
    public void onSubmit(Long seconds, String text, String url) {
        // Carries the prepare countdown length, text and URL.
        List<NodeView> tmpVs = getViewsCopy();
        int size = tmpVs.size();
        for (int pos = 0; pos < size; ++pos) {
            NodeView view = tmpVs.get(pos);
            view.onSubmit(seconds, text, url);
        }
        tmpVs.clear();
    }

    @Override
    public void onNodeSelected(Node node) {
        // Sent when a node's time has elapsed.
        List<NodeView> tmpVs = getViewsCopy();
        int size = tmpVs.size();
        for (int pos = 0; pos < size; ++pos) {
            NodeView view = tmpVs.get(pos);
            view.onNodeSelected(node);
        }
        tmpVs.clear();
    }

    @Override
    public void onNodeEmpty() {
        // Signals that the prepare step is over or was skipped.
        List<NodeView> tmpVs = getViewsCopy();
        int size = tmpVs.size();
        for (int pos = 0; pos < size; ++pos) {
            NodeView view = tmpVs.get(pos);
            view.onNodeEmpty();
        }
        tmpVs.clear();
    }

    @Override
    public void onNodeError(ConnectException ex) {
        // Reports face capture failures.
        List<NodeView> tmpVs = getViewsCopy();
        int size = tmpVs.size();
        for (int pos = 0; pos < size; ++pos) {
            NodeView view = tmpVs.get(pos);
            view.onNodeError(ex);
        }
        tmpVs.clear();
    }

    @Override
    public void onClear() {
        // Sent after a face snapshot is accepted.
        List<NodeView> tmpVs = getViewsCopy();
        int size = tmpVs.size();
        for (int pos = 0; pos < size; ++pos) {
            NodeView view = tmpVs.get(pos);
            view.onClear();
        }
        tmpVs.clear();
    }

    /**
     * Clearing the composite disposes the chains this presenter added, including the countdown,
     * nodes and capture, and the composite stays usable for new ones. While a recording still
     * waits for its upload, it does nothing, which keeps the upload chain alive.
     */
    public void cancelUpload() {
        if (waitingUpload) {
            Logger.debugWithTag(TAG, "not cancel wait!!");
            return;
        }
        Logger.debugWithTag(TAG, "cancel success!!");
        getCompositeDisposable().clear();
    }

    /**
     * Synchronously creates the server record and returns its id. A rejected response throws the
     * server's code, an HTTP failure goes through ConnectException.fromResCode, and any other
     * exception becomes 1005. Unlike uploadRecordInfo, failures are not stored for later.
     */
    public Long createPreRecord(Long groupId, String recordType, String photoMd5,
                                Integer uploadFlag, Long parentRecordId) {
        try {
            ExamService examService = ApiClient.getInstance().getExamService();
            final Response<ExamVideoRecordResult> response = examService.saveVideoRecord(groupId, recordType, photoMd5,
                    uploadFlag, parentRecordId).execute();
            if (response.isSuccessful()) {
                final ExamVideoRecordResult result = response.body();
                if (result.isSuccess()) {
                    Logger.debugWithTag(TAG, "preRecordId:" + preRecordId);
                    return result.recordId;
                } else {
                    throw new ConnectException(result.getErrorCode(), result.getErrorMsg());
                }
            }
            throw ConnectException.fromResCode(response.code(), getContext());
        } catch (ConnectException ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ConnectException(1005, "video save error");
        }
    }

    /**
     * Synchronously updates an existing record, sending null arguments as given. It returns true
     * on success; otherwise it stores the update through saveFailedRecord and throws, so callers
     * never receive false.
     */
    public boolean uploadRecordInfo(final Long recordId, final Long groupId,
                                    String fileMd5,
                                    Long fileSize, Long videoRecordSeconds,
                                    String recordType,
                                    String pictureMd5,
                                    Long faceScanSeconds, Long prepareSeconds,
                                    Integer uploadFlag, Long parentRecordId) {
        try {
            ExamService examService = cn.ixvito.android.yyk.api.ApiClient.getInstance().getExamService();
            Logger.debugWithTag(TAG, "internalUploadRecordWithId: p_md5=" + pictureMd5 + " " + recordId);
            final Response<ExamVideoRecordResult> response = examService.updateVideoRecord(
                    recordId, groupId,
                    fileMd5,
                    fileSize, videoRecordSeconds,
                    recordType, pictureMd5, faceScanSeconds, prepareSeconds,
                    uploadFlag, parentRecordId).execute();
            if (response.isSuccessful()) {
                final ExamVideoRecordResult result = response.body();
                if (result.isSuccess()) {
                    return true;
                } else {
                    saveFailedRecord(recordId, groupId, fileMd5, recordType,
                            pictureMd5, fileSize, videoRecordSeconds, uploadFlag, parentRecordId);
                    Logger.debugWithTag(TAG, "upload record info failed " + result.toString());
                    throw new ConnectException(result.getErrorCode(), result.getErrorMsg());
                }
            }
            saveFailedRecord(recordId, groupId, fileMd5, recordType,
                    pictureMd5, fileSize, videoRecordSeconds, uploadFlag, parentRecordId);
            throw ConnectException.fromResCode(response.code(), getContext());
        } catch (ConnectException exception) {
            // Already stored where it was thrown above.
            throw exception;
        } catch (Exception ex) {
            saveFailedRecord(recordId, groupId, fileMd5, recordType,
                    pictureMd5, fileSize, videoRecordSeconds, uploadFlag, parentRecordId);
            ex.printStackTrace();
            throw ConnectException.fromMessage(1006, ex.getLocalizedMessage());
        }
    }
}
