/*
 * Two callbacks that report whether a refresh ended or failed with a ConnectException.
 */
package cn.ixvito.android.yyk.presenter;

import xin.lance.android.mvp.ConnectException;

public interface RefreshView {
    void onRefreshed();
    void onRefreshError(ConnectException e);
}
