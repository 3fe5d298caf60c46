/*
 * Loads the school's enrolment list, fetching the common info (a CommitmentSet) first when none is
 * cached, and forwards loading, error and completion signals to every attached SchoolView.
 * loadEnrol chooses between two chains. When commonInfo is null, fetchCommonInfo runs and then
 * flatMaps into fetchSchoolEnrol; otherwise fetchSchoolEnrol runs alone. Both chains map the
 * result to true and move to the ui scheduler before EnrolSubscriber gets it. The fetch methods
 * store commonInfo and schoolList on the background thread, and views read them through the
 * getters after onCompleted. The loading flag follows the latest showLoading value and the
 * subscriber's end callbacks, and isLoading exposes it.
 */
package cn.ixvito.android.yyk.presenter;

import java.util.List;

import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.api.ExamService;
import cn.ixvito.android.yyk.remote.response.CommonInfoResult;
import cn.ixvito.android.yyk.remote.response.SdtEnrolResult;
import cn.ixvito.android.yyk.remote.entity.CommitmentSet;
import cn.ixvito.android.yyk.remote.entity.SdtEnrol;
import cn.ixvito.android.yyk.store.ConfigStore;
import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import xin.lance.android.mvp.BasePresenter;
import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.Logger;

/**
 * 获取学校专业信息
 */
public class SchoolEnrolPresenter extends BasePresenter<SchoolView> implements SchoolView {
    private static final String TAG = "cn.ixvito.android.yyk.b.m";
    private ExamService service = ApiClient.getInstance().getExamService();
    /**
     * Its null state decides, in loadEnrol, whether common info is requested again. It stays null
     * after a failed fetch, so the next load retries both requests.
     */
    private CommitmentSet commonInfo;
    /**
     * Replaced as a whole by each successful enrol result. It is null until the first one arrives.
     */
    private List<SdtEnrol> schoolList;
    /**
     * Set to true through showLoading(true) when a load starts, and to false when that load fails
     * or delivers its value.
     */
    private boolean loading = false;

    /**
     * Passes null to getCommonInfo. A failed result is thrown as ConnectException. On success,
     * commonInfo is cached, and loadEnrol uses it to skip this call next time.
     */
    private Observable<CommonInfoResult> fetchCommonInfo(){
        return service.getCommonInfo(null)
                .subscribeOn(getSchedulerProvider().io())//指定event在后台线程执行
                .map(new Function<CommonInfoResult, CommonInfoResult>() {//操作结果数据
                    @Override
                    public CommonInfoResult apply(@NonNull CommonInfoResult result) throws Exception {
                        Logger.debugWithTag(TAG, "ResultBaseCommonInfo:"+Thread.currentThread().getName());
                        if (!result.isSuccess()) {
                            throw new ConnectException(result.errorCode, result.errorMsg);
                        }
                        commonInfo = result.mCommonInfo;
                        return result;
                    }
                });
    }

    private Observable<SdtEnrolResult> fetchSchoolEnrol(){
        // The school code is read when fetchSchoolEnrol is called. With cached common info that
        // happens inside loadEnrol; otherwise it happens inside the flatMap, after common info
        // arrives. If SCHOOL_CODE is unset, null is passed to enrol. getContext must already be
        // set for this call.
        final String code = ConfigStore.getStringOrDefault(getContext().getContentResolver(), "SCHOOL_CODE", null);
        return service.enrol(code)
                .subscribeOn(getSchedulerProvider().io())//指定event在后台线程执行
                .map(new Function<SdtEnrolResult, SdtEnrolResult>() {//操作结果数据
                    @Override
                    public SdtEnrolResult apply(@NonNull SdtEnrolResult result) throws Exception {
                        Logger.debugWithTag(TAG, "ResultSdtEnrol:"+Thread.currentThread().getName());
                        if (!result.isSuccess()) {
                            throw new ConnectException(result.errorCode, result.errorMsg);
                        }
                        schoolList = result.sdtEnrols;
                        return result;
                    }
                });
    }

    @Override
    public synchronized boolean hasViews(){
        return getViews().size() > 0;
    }

    @Override
    public synchronized void showLoading(boolean l){
        // The flag is stored before forwarding, so isLoading matches the last state sent to the
        // views.
        loading = l;
        List<SchoolView> views = getViewsCopy();
        for (int i = 0, size = views.size(); i < size; i++) {
            views.get(i).showLoading(loading);
        }
        views.clear();
    }

    @Override
    public synchronized void showError(ConnectException e){
        List<SchoolView> views = getViewsCopy();
        for (int i = 0, size = views.size(); i < size; i++) {
            views.get(i).showError(e);
        }
        views.clear();
    }

    @Override
    public void onCompleted(){
        List<SchoolView> views = getViewsCopy();
        for (int i = 0, size = views.size(); i < size; i++) {
            views.get(i).onCompleted();
        }
        views.clear();
    }

    public CommitmentSet getCommonInfo() {
        return commonInfo;
    }

    public List<SdtEnrol> getSchoolList() {
        return schoolList;
    }

    /**
     * Returns the remark of the problem entry, or null when commonInfo or the entry is missing.
     * For example, before any successful common-info fetch, this is null.
     */
    public String getProblemText() {
        return getCommonInfo() != null && getCommonInfo().problem != null?
                getCommonInfo().problem.remark : null;
    }

    /**
     * Same rule as getProblemText, but reads the problemUrl entry.
     */
    public String getProblemUrl() {
        return getCommonInfo() != null && getCommonInfo().problemUrl != null?
                getCommonInfo().problemUrl.remark : null;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * First call, with commonInfo null: two requests, common info and then enrol. After that
     * succeeds, later calls send only the enrol request. Nothing here blocks a second load while
     * one is running; callers can check isLoading.
     */
    public void loadEnrol() {
        Observable<Boolean> observable;
        if (commonInfo == null) {
            observable = fetchCommonInfo()
                    .flatMap(new Function<CommonInfoResult, Observable<SdtEnrolResult>>() {
                        @Override
                        public Observable<SdtEnrolResult> apply(CommonInfoResult commonInfoResult) throws Exception {
                            return fetchSchoolEnrol();
                        }
                    })
                    .map(new Function<SdtEnrolResult, Boolean>() {
                        @Override
                        public Boolean apply(SdtEnrolResult sdtEnrolResult) throws Exception {
                            return true;
                        }
                    })
                    .observeOn(getSchedulerProvider().ui());// 指定Subscriber的回调发生在主线程
        } else {
            observable = fetchSchoolEnrol()
                    .map(new Function<SdtEnrolResult, Boolean>() {
                        @Override
                        public Boolean apply(SdtEnrolResult sdtEnrolResult) throws Exception {
                            return true;
                        }
                    })
                    .observeOn(getSchedulerProvider().ui());// 指定Subscriber的回调发生在主线程
        }
                final BaseObserver<Boolean> observer = observable
                .subscribeWith(new EnrolSubscriber());// 订阅
        // The observer is kept in the presenter's composite disposable, so clearing that composite
        // cancels the pending load.
        getCompositeDisposable().add(observer);
    }

    private class EnrolSubscriber extends BaseObserver<Boolean>{

        @Override
        public void onStart() {
            Logger.debugWithTag(TAG, "MySubscriber.onStart ");
            showLoading(true);
        }

        @Override
        public void onFailure(ConnectException e) {
            Logger.debugWithTag(TAG, "MySubscriber.onError "+e);
            // The flag is cleared directly as well, because showLoading(false) below runs only
            // when views are attached.
            loading = false;
            if (hasViews()) {
                showLoading(false);
                showError(e);
            }
        }

        @Override
        public void onNext(Boolean value) {
            Logger.debugWithTag(TAG, "MySubscriber.onNext "+value);
            loading = false;
            if (hasViews()) {
                // Loading is hidden before completion is forwarded, so views get
                // showLoading(false) and then onCompleted.
                showLoading(false);
                onCompleted();
            }
        }
    }
}
