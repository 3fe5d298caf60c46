package cn.ixvito.android.yyk.presenter;

import android.graphics.Bitmap;

import xin.lance.android.mvp.ConnectException;

/**
 * Callbacks for loading and playing a media item, including cover, duration and progress.
 */
public interface MediaView {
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
