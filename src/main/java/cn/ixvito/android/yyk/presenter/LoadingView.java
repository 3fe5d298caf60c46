package cn.ixvito.android.yyk.presenter;

import xin.lance.android.mvp.ConnectException;

public interface LoadingView {
    /**
     * The parameter name says force, but AspectDetailPresenter and SchoolEnrolPresenter pass plain
     * loading state.
     */
    void showLoading(boolean isForce);

    void onCompleted();

    void showError(ConnectException e);
}
