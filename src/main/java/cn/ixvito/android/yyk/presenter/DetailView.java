/*
 * Callbacks for showing an exam sign-save result: loading state, the result itself, or the result
 * with its error.
 */
package cn.ixvito.android.yyk.presenter;

import cn.ixvito.android.yyk.remote.response.ExamSignSaveResult;

import xin.lance.android.mvp.ConnectException;

public interface DetailView {
    void showLoading(boolean pullToRefresh);

    void showDetail(ExamSignSaveResult subject);

    void showDetailError(ExamSignSaveResult subject, ConnectException e);
}
