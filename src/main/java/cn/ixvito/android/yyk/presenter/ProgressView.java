/*
 * Callbacks for a formal exam result view: loading state, an int progress value, the result, and a
 * failure paired with that result.
 */
package cn.ixvito.android.yyk.presenter;

import cn.ixvito.android.yyk.remote.response.ExamFormalResult;

import xin.lance.android.mvp.ConnectException;

public interface ProgressView {
    void showLoading(boolean pullToRefresh);

    void onProgressChanged(int lastProgress);

    void showDetail(ExamFormalResult subject);

    void showDetailError(ExamFormalResult subject, ConnectException e);
}
