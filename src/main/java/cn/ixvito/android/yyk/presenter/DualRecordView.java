package cn.ixvito.android.yyk.presenter;

import android.graphics.Bitmap;

import xin.lance.android.mvp.ConnectException;

/**
 * Callbacks of the main phone's dual recording (DualRecordPresenter): QR image, checks of the
 * second phone's record, countdowns and errors.
 */
public interface DualRecordView {
    void showCover(Bitmap coverBmp);

    void onPrepared();

    void onDurationLoaded(Long duration);

    void onCheckFailed();

    void onCheckPassed();

    void onProgress(long progress);

    void onLoadFailed(ConnectException e);

    /**
     * Takes the index of the item to load next.
     */
    void onIndexChanged(int toLoad);

    void onPlayError(ConnectException e);
}
