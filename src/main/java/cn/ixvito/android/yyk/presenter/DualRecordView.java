package cn.ixvito.android.yyk.presenter;

import android.graphics.Bitmap;

import xin.lance.android.mvp.ConnectException;

/**
 * Callbacks of the main phone's dual recording (DualRecordPresenter): QR image, checks of the
 * second phone's record, countdowns and errors.
 */
public interface DualRecordView {
    void showCover(Bitmap qrcode);

    void onPrepared();

    void onDurationLoaded(Long recordId);

    void onCheckFailed();

    void onCheckPassed();

    void onProgress(long stopFlag);

    void onLoadFailed(ConnectException e);

    /**
     * Takes the seconds left of the wait.
     */
    void onIndexChanged(int secondsLeft);

    void onPlayError(ConnectException e);
}
