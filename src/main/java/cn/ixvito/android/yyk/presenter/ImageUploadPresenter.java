/*
 * Uploads an image to the exam service's saveSign endpoint as a PNG data URI and passes the
 * outcome to each attached DetailView. uploadBase64Image builds an Rx request that runs on the io
 * scheduler and delivers on the ui scheduler. Its observer calls this presenter's own DetailView
 * methods, which update the uploading flag and pass each call on to the views. cancel ends every
 * request added to the composite disposable.
 */
package cn.ixvito.android.yyk.presenter;

import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.api.ExamService;
import cn.ixvito.android.yyk.remote.response.ExamSignSaveResult;

import io.reactivex.Observable;

import java.util.List;

import xin.lance.android.mvp.BasePresenter;
import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.Logger;

public class ImageUploadPresenter extends BasePresenter<DetailView> implements DetailView {
    private static final String TAG = "cn.ixvito.android.yyk.b.g";

    /**
     * Set by showLoading(true) when a request starts, and cleared by a result, an error,
     * showLoading(false) or cancel.
     */
    private boolean uploading = false;

    @Override
    public boolean hasViews() {
        return getViews().size() > 0;
    }

    @Override
    public void showLoading(boolean pullToRefresh) {
        // The flag is stored before the views are notified, so it already matches what the views
        // are told.
        this.uploading = pullToRefresh;
        List<DetailView> dataCopy = getViewsCopy();
        for (int i = 0, m = dataCopy.size(); i < m; i++) {
            dataCopy.get(i).showLoading(uploading);
        }
        dataCopy.clear();
    }

    @Override
    public void showDetailError(ExamSignSaveResult result, ConnectException e) {
        // Clearing the flag here covers both error paths: a failed request and a result the server
        // reports as unsuccessful.
        uploading = false;
        List<DetailView> dataCopy = getViewsCopy();
        for (int i = 0, m = dataCopy.size(); i < m; i++) {
            dataCopy.get(i).showDetailError(result, e);
        }
        dataCopy.clear();
    }

    @Override
    public void showDetail(ExamSignSaveResult result) {
        uploading = false;
        List<DetailView> dataCopy = getViewsCopy();
        for (int i = 0, m = dataCopy.size(); i < m; i++) {
            dataCopy.get(i).showDetail(result);
        }
        dataCopy.clear();
    }

    public void cancel() {
        // Clearing the composite disposable drops the subscriptions added by uploadBase64Image, so
        // their callbacks stop reaching the views. The flag is reset by hand because no error
        // callback will run to reset it.
        getCompositeDisposable().clear();
        uploading = false;
    }

    public void uploadBase64Image(Long schoolId, String base64String) {
        ExamService service = ApiClient.getInstance().getExamService();
        // The service receives the data-URI form: for example, "abc" becomes
        // "data:image/png;base64,abc". The PNG prefix is fixed whatever the string holds.
        StringBuffer buff = new StringBuffer("data:image/png;base64,");
        buff.append(base64String);
        Logger.debugWithTag(TAG, buff.toString());
        // The request is subscribed on io and observed on ui, so the observer callbacks below
        // update views on the ui thread.
        Observable<ExamSignSaveResult> observable = service.saveSign(schoolId, buff.toString())
                .subscribeOn(getSchedulerProvider().io())
                .unsubscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui());

        BaseObserver<ExamSignSaveResult> subscriber = new BaseObserver<ExamSignSaveResult>() {
            @Override
            public void onStart() {
                Logger.debugWithTag(TAG, "MySubscriber.onStart ");
                showLoading(true);
            }

            @Override
            public void onFailure(ConnectException e) {
                Logger.debugWithTag(TAG, "MySubscriber.onError " + e);
                uploading = false;
                // With no view attached, the failure only resets the flag.
                if (hasViews()) {
                    showDetailError(null, e);
                }
            }

            @Override
            public void onNext(ExamSignSaveResult result) {
                Logger.debugWithTag(TAG, "MySubscriber.onNext " + result);
                // A server-side failure arrives through onNext, not onFailure. It is turned into a
                // ConnectException built from the result's errorCode and errorMsg, so views
                // receive both the result and the cause. The loading indicator is switched off
                // before either outcome.
                if (hasViews()) {
                    showLoading(false);
                    if (result.isSuccess()) {
                        showDetail(result);
                    } else {
                        uploading = false;
                        showDetailError(result, new ConnectException(result.errorCode, result.errorMsg));
                    }
                }
            }
        };
        BaseObserver<ExamSignSaveResult> disposableSubscriber = observable.subscribeWith(subscriber);
        // Registering the observer here is what lets cancel() stop it.
        getCompositeDisposable().add(disposableSubscriber);
    }
}
