package cn.ixvito.android.yyk.presenter;

import xin.lance.android.mvp.ConnectException;

/**
 * Callbacks of the second phone's monitor recording (RecordPresenter). Retry and seek failures are
 * reported apart from onError.
 */
public interface RelateRecordView {
    void onReady();
    void onBuffering();
    void onEnded();
    void onError(ConnectException e);

    /**
     * 录制进度
     * @param duration
     * @param position
     */
    void onPositionChanged(long duration, long position);

    void onPaused();

    void onSeek(long stopFlag);

    void onRetryError(ConnectException e);

    void onSeekError(ConnectException e);
}
