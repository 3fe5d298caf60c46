/*
 * Loads a formal exam from the exam service and delivers it to every attached ProgressView.
 * loadExamFormal checks the loading flag and attached views, then fetchExamFormal subscribes on
 * the io scheduler. There, a map step first uploads pending video records. For a successful result
 * it then synchronously downloads uncached prepare and node resources into the "tmp" cache, keyed
 * by the MD5 of each URL. The observer runs on the ui scheduler: it stores successful results,
 * forwards errors and toggles loading through the view fan-out methods. cancelRequest disposes the
 * pending subscription and resets the flag so a new load can start.
 */
package cn.ixvito.android.yyk.presenter;

import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.api.ExamService;
import cn.ixvito.android.yyk.api.UserService;
import cn.ixvito.android.yyk.remote.response.ExamFormalResult;
import cn.ixvito.android.yyk.remote.entity.Node;

import io.reactivex.functions.Function;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Response;

import xin.lance.android.mvp.BasePresenter;
import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.FileManager;
import xin.lance.android.utils.Logger;
import xin.lance.android.utils.Md5Util;
import xin.lance.android.utils.StringUtils;

/**
 * Implements ProgressView itself so that each view callback can be forwarded, in a loop, to all
 * views currently attached.
 */
public class ExamFormalPresenter extends BasePresenter<ProgressView> implements ProgressView {
    /**
     * Tag passed to the Logger calls in this class.
     */
    private static final String TAG = "cn.ixvito.android.yyk.b.d";
    /**
     * Set in loadExamFormal; while it is true, further loadExamFormal calls are ignored.
     */
    private boolean loading = false;
    /**
     * Holds only the last successful result; it stays null until one arrives and keeps the older
     * value when a later load fails.
     */
    private ExamFormalResult result;

    private void fetchExamFormal(final Long lyGroupId, Long schoolId, String examType) {
        // remote
        final ExamService examService = ApiClient.getInstance().getExamService();
        final UserService userService = ApiClient.getInstance().getUserService();
        // The observer is added to the composite disposable at the end of this method so that
        // cancelRequest can dispose it.
        BaseObserver<ExamFormalResult> observer = examService.getFormalExam(lyGroupId, schoolId, examType)
                .subscribeOn(getSchedulerProvider().io())
                .map(new Function<ExamFormalResult, ExamFormalResult>() {
                    @Override
                    public ExamFormalResult apply(ExamFormalResult result) {
                        // Pending uploads are sent before any resources are prefetched; the
                        // returned count is reported as progress only when positive, e.g. 3 sent
                        // records yields onProgressChanged(3), while 0 reports nothing.
                        int sendCount = PresenterRegistry.get(VideoUploadPresenter.class).uploadPendingRecords();
                        if (sendCount > 0) {
                            onProgressChanged(sendCount);
                        }
                        // fetch resources
                        if (result.isSuccess()) {
                            // A ConnectException thrown by a failed download aborts the stream, so
                            // onFailure runs and onNext never shows the result.
                            prefetchResources(userService, result);
                        }
                        return result;
                    }
                })
                .unsubscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribeWith(new BaseObserver<ExamFormalResult>() {
                    @Override
                    public void onStart() {
                        Logger.debugWithTag(TAG, "MySubscriber.onStart ");
                        showLoading(true);
                    }

                    @Override
                    public void onNext(ExamFormalResult result) {
                        Logger.debugWithTag(TAG, "MySubscriber.onNext " + result);
                        // loading is cleared here, in onFailure and in cancelRequest.
                        loading = false;
                        // With no view attached the result is dropped and not stored, though
                        // loading has already been cleared.
                        if (hasViews()) {
                            showLoading(false);
                            if (result.isSuccess()) {
                                // 成功
                                ExamFormalPresenter.this.result = result;
                                showDetail(result);
                            } else {
                                showDetailError(result, new ConnectException(result.errorCode, result.errorMsg));
                            }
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
                    public void onFailure(ConnectException e) {
                        loading = false;
                        if (hasViews()) {
                            showLoading(false);
                            showDetailError(null, e);
                        }
                    }
                });
        getCompositeDisposable().add(observer);
    }

    // Downloads the prepare video and the node resources that are not cached yet
    private void prefetchResources(final UserService userService, ExamFormalResult result) {
        // The prepare video is fetched only when the group is "Active" and has a prepare URL; a
        // null anywhere in that chain skips it without error.
        if (result != null && result.mEntityExamFormal != null && result.mEntityExamFormal.group != null && "Active".equals(result.mEntityExamFormal.group.prepare_status) && result.mEntityExamFormal.group.prepare_url != null) {
            // The MD5 of the URL is the cache file name, so the same URL always maps to the same
            // file and is not downloaded again once saved.
            String md5 = Md5Util.md5(result.mEntityExamFormal.group.prepare_url);
            if (!FileManager.getInstance().exists(md5, "tmp")) {
                Logger.debugWithTag(TAG, "pre video dowanload voice:" + result.mEntityExamFormal.group.prepare_url + ",md5:" + md5);
                downloadResource(userService, md5, result.mEntityExamFormal.group.prepare_url);
            } else {
                Logger.debugWithTag(TAG, "pre video cache exist url:" + result.mEntityExamFormal.group.prepare_url + ",md5:" + md5);
            }
        }
        if (result != null && result.mEntityExamFormal != null && result.mEntityExamFormal.nodeArr != null) {
            List<Node> nodes = result.mEntityExamFormal.nodeArr;
            // The sort works in place on the result's own list, so downloads run in node_seq order
            // and the views later receive the nodes in that order too.
            Collections.sort(nodes, new Comparator<Node>() {
                @Override
                public int compare(Node o1, Node o2) {
                    return o1.node_seq.compareTo(o2.node_seq);
                }
            });
            for (Node node : nodes) {
                // A Voice node needs a non-empty res_url and a Topic node a non-empty image_url;
                // nodes of other types, or with an empty URL, download nothing.
                boolean voiceType = "Voice".equals(node.node_type) && !StringUtils.isEmpty(node.res_url);
                boolean topicType = "Topic".equals(node.node_type) && !StringUtils.isEmpty(node.image_url);
                if (voiceType) {
                    String md5 = Md5Util.md5(node.res_url);
                    if (FileManager.getInstance().exists(md5, "tmp")) {
                        Logger.debugWithTag(TAG, "video cache exist url:" + node.res_url + ",md5:" + md5);
                    } else {
                        // A failed download throws, so the nodes after it in the loop are not
                        // fetched.
                        downloadResource(userService, md5, node.res_url);
                    }
                } else if (topicType) {
                    String md5 = Md5Util.md5(node.image_url);
                    if (FileManager.getInstance().exists(md5, "tmp")) {
                        Logger.debugWithTag(TAG, "image_url cache exist url:" + node.image_url + ",md5:" + md5);
                    } else {
                        downloadResource(userService, md5, node.image_url);
                    }
                }
            }
        }
    }

    /**
     * Runs the call synchronously with execute(), relying on being called from the io-scheduled
     * map step. No throws clause is declared, so ConnectException is unchecked and propagates out
     * through prefetchResources into the stream.
     */
    private void downloadResource(UserService userService, String md5, String resUrl) {
        try {
            Response<ResponseBody> response = userService.getFile(resUrl).execute();
            if (response.isSuccessful()) {
                // A false return from saveIfAbsent is treated as a failure with the same code 2001
                // as a download error, differing only in the message.
                if (!FileManager.getInstance().saveIfAbsent(md5, "tmp", response.body().bytes())) {
                    Logger.error(TAG, "resource cache failed url:" + resUrl + ",md5:" + md5);
                    throw new ConnectException(2001, "资料保存失败");
                }
            } else {
                Logger.error(TAG, "resource download failed url:" + resUrl + ",md5:" + md5);
                throw new ConnectException(2001, "资料下载失败");
            }
        } catch (IOException e) {
            // An IOException from the call or from reading the body becomes the same
            // ConnectException as an unsuccessful HTTP response.
            throw new ConnectException(2001, "资料下载失败");
        }
    }

    @Override
    public synchronized void showDetailError(ExamFormalResult result, ConnectException exception) {
        // Iterates the list from getViewsCopy by index and clears it afterwards; showLoading,
        // onProgressChanged and showDetail follow the same pattern.
        List<ProgressView> views = getViewsCopy();
        for (int i = 0, size = views.size(); i < size; i++) {
            views.get(i).showDetailError(result, exception);
        }
        views.clear();
    }

    @Override
    public synchronized boolean hasViews() {
        // Checked before a load begins and before each observer callback updates views, so work is
        // skipped when nothing would display it.
        return getViews().size() > 0;
    }

    @Override
    public synchronized void showLoading(boolean pullToRefresh) {
        List<ProgressView> views = getViewsCopy();
        for (int i = 0, size = views.size(); i < size; i++) {
            views.get(i).showLoading(pullToRefresh);
        }
        views.clear();
    }

    @Override
    public void onProgressChanged(int progress) {
        List<ProgressView> views = getViewsCopy();
        for (int i = 0, size = views.size(); i < size; i++) {
            views.get(i).onProgressChanged(progress);
        }
        views.clear();
    }

    public void cancelRequest() {
        // Clearing the composite disposes the observer, so none of its callbacks run and loading
        // would otherwise stay true; resetting it here lets the next loadExamFormal start.
        getCompositeDisposable().clear();
        loading = false;
    }

    public ExamFormalResult getResult() {
        return result;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void showDetail(ExamFormalResult result) {
        List<ProgressView> views = getViewsCopy();
        for (int i = 0, size = views.size(); i < size; i++) {
            views.get(i).showDetail(result);
        }
        views.clear();
    }

    public void loadExamFormal(Long lyGroupId, Long schoolId, String examType) {
        // Example: calling this twice before the first response arrives starts only one request,
        // since the second call sees loading as true.
        if (!isLoading() && hasViews()) {
            loading = true;
            fetchExamFormal(lyGroupId, schoolId, examType);
        }
    }
}
