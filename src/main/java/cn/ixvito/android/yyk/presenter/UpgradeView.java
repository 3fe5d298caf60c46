/*
 * Receives the update info that UpgradePresenter found newer than the installed version.
 */
package cn.ixvito.android.yyk.presenter;

import cn.ixvito.android.yyk.remote.response.UpgradeResult;

public interface UpgradeView {
    void showUpgrade(UpgradeResult result);
}
