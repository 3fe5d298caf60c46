/*
 * Callbacks that SchoolEnrolPresenter forwards: loading state, completion of an enrol load, and
 * errors.
 */
package cn.ixvito.android.yyk.presenter;

import xin.lance.android.mvp.ConnectException;

public interface SchoolView {
    void showLoading(boolean isForce);

    void onCompleted();

    void showError(ConnectException e);
}
