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
     * 播放位置
     * @param position
     * @param duration
     */
    void onPositionChanged(long position, long duration);

    void onPaused();

    void onSeek(long position);

    void onRetryError(ConnectException e);

    void onSeekError(ConnectException e);
}
