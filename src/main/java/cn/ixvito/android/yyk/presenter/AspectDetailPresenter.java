/*
 * Loads one aspect's detail from the exam service and forwards the loading, error and completion
 * signals to every attached AspectDetailView. loadAspectDetail builds a chain in which
 * fetchAspectDetail runs the request on the io scheduler and keeps a successful detail in
 * aspectDetail. The chain then maps each result to true and switches to the ui scheduler before
 * AspectDetailSubscriber receives it. The subscriber turns start, failure and next into calls to
 * showLoading, showError and onCompleted on the presenter itself, and the presenter passes each
 * call on to every view. Each observer is held in the composite disposable that cancelLoad clears.
 */
package cn.ixvito.android.yyk.presenter;

import java.util.List;

import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.api.ExamService;
import cn.ixvito.android.yyk.remote.response.SdtAspectDetailResult;
import cn.ixvito.android.yyk.remote.entity.ExamInfo;
import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import xin.lance.android.mvp.BasePresenter;
import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.Logger;

/**
 * 获取构面详情
 */
public class AspectDetailPresenter extends BasePresenter<AspectDetailView> implements AspectDetailView{
    private static final String TAG = "cn.ixvito.android.yyk.b.l";
    private ExamService service = ApiClient.getInstance().getExamService();
    private ExamInfo aspectDetail;

    /**
     * The aspectId goes to the service unchanged. Nothing runs until the returned Observable is
     * subscribed in loadAspectDetail.
     */
    private Observable<SdtAspectDetailResult> fetchAspectDetail(final Long aspectId){
        return service.getAspectDetail(aspectId)
                .subscribeOn(getSchedulerProvider().io())//指定event在后台线程执行
                .map(new Function<SdtAspectDetailResult, SdtAspectDetailResult>() {//操作结果数据
                    @Override
                    public SdtAspectDetailResult apply(@NonNull SdtAspectDetailResult result) throws Exception {
                        Logger.debugWithTag(TAG, "ResultBaseCommonInfo:"+Thread.currentThread().getName());
                        // A result that is not successful becomes a ConnectException carrying the
                        // server's errorCode and errorMsg. Thrown inside map, it ends the stream
                        // with an error, so aspectDetail is not touched and no true value is
                        // emitted.
                        if (!result.isSuccess()) {
                            throw new ConnectException(result.errorCode, result.errorMsg);
                        }
                        // Set on the background thread, and only when the result succeeded, so
                        // getAspectDetail keeps the last good value.
                        aspectDetail = result.sdtAspectDetail;
                        return result;
                    }
                });
    }

    @Override
    public synchronized boolean hasViews(){
        // True when at least one view is attached. The subscriber checks this before it forwards a
        // failure or a success, so with no views those outcomes are only logged.
        return getViews().size() > 0;
    }

    @Override
    public synchronized void showLoading(boolean loading){
        List<AspectDetailView> views = getViewsCopy();
        for (int i = 0, size = views.size(); i < size; i++) {
            views.get(i).showLoading(loading);
        }
        views.clear();
    }

    @Override
    public synchronized void showError(ConnectException e){
        List<AspectDetailView> views = getViewsCopy();
        for (int i = 0, size = views.size(); i < size; i++) {
            views.get(i).showError(e);
        }
        views.clear();
    }

    @Override
    public void onCompleted(){
        List<AspectDetailView> views = getViewsCopy();
        for (int i = 0, size = views.size(); i < size; i++) {
            views.get(i).onCompleted();
        }
        views.clear();
    }

    /**
     * 取消加载详情
     */
    public void cancelLoad() {
        // Clears the composite before hiding the loading state, so no pending detail result
        // arrives after cancelLoad.
        getCompositeDisposable().clear();
        showLoading(false);
    }

    /**
     * Null until a load succeeds.
     */
    public ExamInfo getAspectDetail() {
        return aspectDetail;
    }

    /**
     * 调用服务加载详情
     */
    public void loadAspectDetail(Long aspectId) {
        // A new subscriber is made for each call. Repeated calls run side by side, each with its
        // own observer in the composite, until cancelLoad clears them.
        final AspectDetailSubscriber subscriber = new AspectDetailSubscriber();
        // Drops the detail and emits true. Only the success signal reaches the UI thread; the data
        // is read through getAspectDetail.
        final BaseObserver<Boolean> observer = fetchAspectDetail(aspectId)
                .map(new Function<SdtAspectDetailResult, Boolean>() {
                    @Override
                    public Boolean apply(SdtAspectDetailResult sdtAspectDetailResult) throws Exception {
                        return true;
                    }
                })
                .observeOn(getSchedulerProvider().ui())// 指定Subscriber的回调发生在主线程
                .subscribeWith(subscriber);// 订阅
        // Adds the observer to the composite; cancelLoad clears the same composite.
        getCompositeDisposable().add(observer);
    }

    private class AspectDetailSubscriber extends BaseObserver<Boolean>{

        @Override
        public void onStart() {
            Logger.debugWithTag(TAG, "mLoginSubscriber.onStart ");
            // Runs when the subscription starts, before the request result arrives, so every
            // attached view enters its loading state first.
            showLoading(true);
        }

        @Override
        public void onFailure(ConnectException e) {
            Logger.debugWithTag(TAG, "MySubscriber.onError "+e);
            if (hasViews()) {
                // Loading is turned off before the error is passed on, so views get
                // showLoading(false) and then showError(e), in that order.
                showLoading(false);
                showError(e);
            }
        }

        @Override
        public void onNext(Boolean sdtAspectDetailResult) {
            Logger.debugWithTag(TAG, "mLoginSubscriber.onNext "+sdtAspectDetailResult);
            // On success only onCompleted is forwarded. Views read the loaded data through
            // getAspectDetail.
            if (hasViews()) {
                onCompleted();
            }
        }
    }
}
