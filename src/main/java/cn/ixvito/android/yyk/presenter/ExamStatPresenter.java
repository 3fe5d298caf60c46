/*
 * Loads a school's exam statistics, first fetching the commitment info when none is cached, and
 * relays the load's progress to every attached LoadingView. loadExamStat builds an RxJava chain
 * from fetchCommonInfo and fetchExamStat. Their map steps run on the io scheduler and write the
 * commonInfo and examStat fields, and results are then observed on the ui scheduler.
 * ExamStatSubscriber reports through the presenter's own LoadingView methods, each of which loops
 * over the views returned by getViewsCopy. The loading flag tracks a load in flight, and the
 * getters expose the cached results.
 */
package cn.ixvito.android.yyk.presenter;

import java.util.List;

import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.api.ExamService;
import cn.ixvito.android.yyk.remote.response.CommonInfoResult;
import cn.ixvito.android.yyk.remote.response.ExamStatResult;
import cn.ixvito.android.yyk.remote.entity.CommitmentSet;
import cn.ixvito.android.yyk.remote.entity.EnrolResult;
import cn.ixvito.android.yyk.store.ConfigStore;
import io.reactivex.Observable;
import io.reactivex.functions.Function;
import xin.lance.android.mvp.BasePresenter;
import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.Logger;

public class ExamStatPresenter  extends BasePresenter<LoadingView> implements LoadingView {

    private static final String TAG = "cn.ixvito.android.yyk.b.h";
    private ExamService repository;

    /**
     * Last statistics received, or null until a load succeeds. Both the map in fetchExamStat and
     * the map in loadExamStat write it.
     */
    private EnrolResult examStat;
    /**
     * When null, loadExamStat fetches it before requesting statistics. It is filled by a
     * successful fetchCommonInfo or by setCommonInfo.
     */
    private CommitmentSet commonInfo;
    /**
     * Set true by showLoading(true) when a load subscribes and cleared on either outcome;
     * isLoading reports it.
     */
    private boolean loading = false;
    /**
     * Takes the exam service from the ApiClient singleton, so ApiClient must be usable before this
     * presenter is constructed.
     */
    public ExamStatPresenter(){
        this.repository = ApiClient.getInstance().getExamService();
    }

    /**
     * Bridges one load to the views. onFailure and onNext only touch views when some are attached,
     * so a load finishing after all views detach is dropped silently while the cached fields and
     * the loading flag are still updated.
     */
    private class ExamStatSubscriber extends BaseObserver<Boolean> {

        @Override
        public void onStart() {
            Logger.debugWithTag(TAG, "MySubscriber.onStart ");
            // Marks the presenter as loading and tells the views before any result can arrive.
            showLoading(true);
        }

        @Override
        public void onFailure(ConnectException e) {
            Logger.debugWithTag(TAG, "MySubscriber.onError " + e);
            // Cleared before the view check so isLoading turns false even when no view is
            // attached.
            loading = false;
            if (hasViews()) {
                showLoading(false);
                showError(e);
            }
        }


        @Override
        public void onNext(Boolean result) {
            Logger.debugWithTag(TAG, "MySubscriber.onNext " + result);
            loading = false;
            if (hasViews()) {
                showLoading(false);
                // Calls the presenter's LoadingView onCompleted, which tells each view that
                // examStat is ready to read.
                onCompleted();
            }
        }
    }

    @Override
    public synchronized boolean hasViews() {
        return getViews().size() > 0;
    }

    @Override
    public synchronized void showLoading(boolean pullToRefresh) {
        // Broadcasting also sets the flag, so showLoading(true) is what marks a load as running.
        loading = pullToRefresh;
        List<LoadingView> list = getViewsCopy();
        for (int i = 0, z = list.size(); i < z; i++) {
            LoadingView view = list.get(i);
            view.showLoading(pullToRefresh);
        }

        list.clear();
    }

    @Override
    public synchronized void showError(ConnectException e) {
        List<LoadingView> list = getViewsCopy();
        for (int i = 0, z = list.size(); i < z; i++) {
            LoadingView view = list.get(i);
            view.showError(e);
        }

        list.clear();
    }

    @Override
    public void onCompleted() {
        List<LoadingView> list = getViewsCopy();
        for (int i = 0, z = list.size(); i < z; i++) {
            list.get(i).onCompleted();
        }
        list.clear();
    }



    /**
     * The school code comes from the session's account; it stays null when no session exists and
     * the request is still sent with it null.
     */
    private Observable<CommonInfoResult> fetchCommonInfo() {
        String token = null;
        if (ApiClient.getInstance().getSession() != null) {
            token = ApiClient.getInstance().getSession().schoolCode;
        }
        Logger.debugWithTag(TAG,"commonInfo:" + token);
        // The request runs on the io scheduler. A result that is not a success is turned into a
        // thrown ConnectException, which fails the stream, so the flatMap in loadExamStat never
        // requests statistics.
        return repository.getCommonInfo(token)
                .subscribeOn(getSchedulerProvider().io())
                .map(new Function<CommonInfoResult, CommonInfoResult>() {
                    @Override
                    public CommonInfoResult apply(CommonInfoResult resultBaseCommonInfo) {
                        Logger.debugWithTag(TAG,"ResultBaseCommonInfo:" + resultBaseCommonInfo.toString());
                        if (resultBaseCommonInfo.isSuccess()) {
                            // Caching here makes the next loadExamStat skip this request.
                            commonInfo = resultBaseCommonInfo.mCommonInfo;
                        } else {
                            throw new ConnectException(resultBaseCommonInfo.errorCode, resultBaseCommonInfo.errorMsg);
                        }
                        return resultBaseCommonInfo;
                    }
                });
    }

    private Observable<ExamStatResult> fetchExamStat() {
        // Unlike fetchCommonInfo, the school code comes from the SCHOOL_CODE entry in ConfigStore,
        // which LoginPresenter writes after a login. It is null if that entry was never saved, and
        // reading it needs a context, so setContext must have run first.
        String schoolCode = ConfigStore.getStringOrDefault(getContext().getContentResolver(), "SCHOOL_CODE", null);
        return repository
                .getStatistics(schoolCode)
                .subscribeOn(getSchedulerProvider().io())
                .map(new Function<ExamStatResult, ExamStatResult>() {
                    @Override
                    public ExamStatResult apply(ExamStatResult resultExamStat) {
                        Logger.debugWithTag(TAG,"ResultExamStat:" + Thread.currentThread().getName());
                        if (resultExamStat.isSuccess()) {
                            examStat = resultExamStat.mEntityExamStat;
                        } else {
                            // A failed result fails the whole load, and the subscriber's onFailure
                            // reports it.
                            throw new ConnectException(resultExamStat.errorCode, resultExamStat.errorMsg);
                        }
                        return resultExamStat;
                    }
                });
    }

    /**
     * Returns the commitment's remark, or null when commonInfo or its commitment is absent.
     */
    public String getRemark(){
        // Null until commonInfo has been loaded or set.
        if(getCommonInfo() == null || getCommonInfo().commitment  == null){
            return null;
        }

        return getCommonInfo().commitment.remark;
    }

    public CommitmentSet getCommonInfo(){
        return commonInfo;
    }

    public EnrolResult getExamStat() {
        return examStat;
    }

    public boolean isLoading(){
        return loading;
    }

    public void loadExamStat(){
        Observable<Boolean> observable;
        ExamStatSubscriber subscriber;

        // Without cached commonInfo, the two requests are chained so statistics are only requested
        // after commonInfo succeeds. Otherwise only the statistics request is sent.
        if(commonInfo == null){
            observable = fetchCommonInfo()
                    .flatMap(new Function<CommonInfoResult, Observable<ExamStatResult>>() {
                        @Override
                        public Observable<ExamStatResult> apply(CommonInfoResult result) {
                            return fetchExamStat();
                        }
                    }).map(new Function<ExamStatResult, Boolean>() {
                        @Override
                        public Boolean apply(ExamStatResult result) {
                            // The Boolean carries no data. It only signals the subscriber that
                            // examStat has been stored.
                            examStat = result.mEntityExamStat;
                            return Boolean.TRUE;
                        }
                    }).observeOn(getSchedulerProvider().ui());
            subscriber = new ExamStatSubscriber();

        }else{
            observable = fetchExamStat().map(new Function<ExamStatResult, Boolean>() {
                @Override
                public Boolean apply(ExamStatResult result) {
                    examStat = result.mEntityExamStat;
                    return Boolean.TRUE;
                }
            }).observeOn(getSchedulerProvider().ui());
            subscriber = new ExamStatSubscriber();
        }
        BaseObserver<Boolean> eb = observable.subscribeWith(subscriber);
        // Registering the subscription lets clearing the composite disposable cancel a running
        // load.
        getCompositeDisposable().add(eb);
    }

    /**
     * Supplying commonInfo here makes the next loadExamStat request only the statistics.
     */
    public void setCommonInfo(CommitmentSet commonInfo) {
        this.commonInfo = commonInfo;
    }
}
