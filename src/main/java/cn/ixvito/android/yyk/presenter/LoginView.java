package cn.ixvito.android.yyk.presenter;

import cn.ixvito.android.yyk.remote.response.LoginResult;

import xin.lance.android.mvp.ConnectException;

/**
 * Receives login results. onLoginError gets a result and an error together.
 */
public interface LoginView {
    void setRefreshing(boolean refreshing);

    void onListEmpty();

    void onRefreshError(ConnectException e);

    void showList(LoginResult result);

    void onLoginError(LoginResult result, ConnectException e);

}
