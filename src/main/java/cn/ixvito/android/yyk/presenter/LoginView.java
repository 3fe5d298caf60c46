package cn.ixvito.android.yyk.presenter;

import xin.lance.android.mvp.ConnectException;

/**
 * The view side of LoginPresenter2; the presenter also implements it to fan calls out.
 */
public interface LoginView {
    void showLoading(boolean isForce);

    void onCompleted();

    void showError(ConnectException e);
}
