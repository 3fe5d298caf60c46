package cn.ixvito.android.yyk.presenter;

import xin.lance.android.mvp.ConnectException;

/**
 * The view side of AspectDetailPresenter; the presenter also implements it to fan calls out.
 */
public interface AspectDetailView {
    void showLoading(boolean isForce);

    void onCompleted();

    void showError(ConnectException e);
}
