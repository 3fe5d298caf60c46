/*
 * Callbacks for a screen that lists video records. They cover list loading and refresh state, the
 * empty case, separate list, detail and general errors, a record's detail and transfer progress,
 * and download start and progress, each reported as a named record with a progress value and a
 * max.
 */
package cn.ixvito.android.yyk.presenter;

import cn.ixvito.android.yyk.remote.response.VideoRecordListResult;
import cn.ixvito.android.yyk.remote.entity.VideoRecord;

import xin.lance.android.mvp.ConnectException;

public interface VideoRecordView {
    void showLoading(boolean pullToRefresh);

    void onEmpty();

    void showError(ConnectException e);

    void showVideoInfo(VideoRecordListResult result);

    void onProgressChanged(int lastProgress);

    /**
     * 加载详情
     */
    void onRecordLoaded(VideoRecord record);

    void onDetailError(ConnectException e);

    /**
     * 记录传输进度
     */
    void onRecordProgress(VideoRecord record, long progress, long newProgress);

    void onListError(ConnectException e);

    void setRefreshing(boolean refreshing);

    /**
     * 开始下载
     */
    void onDownloadStarted(String recordName, int progress, int max);

    /**
     * 下载进度
     */
    void onDownloadProgress(String recordName, int progress, int max);

}
