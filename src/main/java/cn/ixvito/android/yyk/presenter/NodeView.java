package cn.ixvito.android.yyk.presenter;

import cn.ixvito.android.yyk.remote.entity.Node;

import xin.lance.android.mvp.ConnectException;

/**
 * Callbacks for walking through nodes. onSubmit carries the prepare step's seconds, text and
 * resource URL.
 */
public interface NodeView {
    void showLoading(boolean pullToRefresh);

    void onNodeEmpty();

    void showError(ConnectException e);

    /**
     * 刷新列表
     */
    void onRefresh();

    void showRetryError(ConnectException e);

    void showNode(Node node);

    void onSubmit(Long seconds, String text, String url);

    void onCompleted();

    void onNodeError(ConnectException e);

    void onNodeSelected(Node node);

    void onClear();
}
