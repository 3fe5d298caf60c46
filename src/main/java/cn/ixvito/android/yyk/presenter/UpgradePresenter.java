/*
 * Checks whether a newer build of this app is offered and passes a matching result to the attached
 * UpgradeViews. checkUpgrade returns early while a check is already running. When isForce is true,
 * it also returns early while lastCheckTime is still in the future. Otherwise it sets
 * lastCheckTime one second ahead, saves it in ConfigStore, and asks the user service for update
 * info by package name on io, with results observed on ui. The checking flag is cleared on every
 * end of a check and by cancelCheck.
 */
package cn.ixvito.android.yyk.presenter;

import android.content.Context;

import java.util.List;

import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.api.UserService;
import cn.ixvito.android.yyk.remote.response.UpgradeResult;
import cn.ixvito.android.yyk.store.ConfigStore;
import io.reactivex.Observable;
import xin.lance.android.mvp.BasePresenter;
import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.CommonUtils;
import xin.lance.android.utils.Logger;

public class UpgradePresenter extends BasePresenter<UpgradeView> implements UpgradeView {
    private static final String TAG = "cn.ixvito.android.yyk.b.n";
    private UserService service = ApiClient.getInstance().getUserService();
    private boolean checking = false;
    private long lastCheckTime = 0;

    private Observable<UpgradeResult> requestUpgrade(Context context){
        return service.getUpdateInfo(context.getPackageName())
                .subscribeOn(getSchedulerProvider().io());//指定event在后台线程执行
    }

    @Override
    public void setContext(Context context) {
        // Restores the saved time. With no saved value it starts at the current time, which is not
        // in the future, so a forced check can run at once.
        lastCheckTime = ConfigStore.getLong(context.getContentResolver(), "upgrade_check_time", System.currentTimeMillis());
    }

    @Override
    public void showUpgrade(UpgradeResult upgrade) {
        checking = false;
        List<UpgradeView> views = getViewsCopy();
        for (int i = 0, size = views.size(); i < size; i++) {
            views.get(i).showUpgrade(upgrade);
        }
        views.clear();
    }

    public void cancelCheck() {
        // Clears the composite and the flag, so a later checkUpgrade can start.
        getCompositeDisposable().clear();
        checking = false;
    }

    public void checkUpgrade(Context context, boolean isForce){
        // Example: a check at time T stores T+1000. A forced call at T+500 returns here, while one
        // at T+1500 proceeds. A call with isForce false skips only the checking test.
        if (checking) {
            return;
        } else if (isForce && lastCheckTime > System.currentTimeMillis()) {
            return;
        }

        checking = true;
        // The time is saved before the request is sent, so the one-second hold survives a new
        // presenter that reads it back in setContext.
        lastCheckTime = System.currentTimeMillis() + 1000;
        ConfigStore.putLong(context.getContentResolver(), "upgrade_check_time", lastCheckTime);
        final String packageName = context.getPackageName();
        final long versionCode = CommonUtils.getVersionCode(context);
        final BaseObserver<UpgradeResult> observer = requestUpgrade(context)
                .observeOn(getSchedulerProvider().ui())// 指定Subscriber的回调发生在主线程
                .subscribeWith(new BaseObserver<UpgradeResult>() {
                    @Override
                    public void onNext(UpgradeResult result) {
                        Logger.debugWithTag(TAG, "result:"+result.toString());
                        checking = false;
                        // The result is shown only for a success naming this same package with a
                        // higher versionCode, and only if a view is attached. For example,
                        // installed 12 and offered 13 is shown; offered 12 or 13 against installed
                        // 13 is not.
                        if(result.isSuccess() && result.upgrade != null
                                && packageName.equals(result.upgrade.packageName)
                                && versionCode < result.upgrade.versionCode && hasViews()){
                            showUpgrade(result);
                        }
                    }

                    @Override
                    public void onFailure(ConnectException e) {
                        // A failure only clears the flag; no view is told, and the next
                        // checkUpgrade may run.
                        checking = false;
                    }

                    @Override
                    public void onComplete() {
                        checking = false;
                    }
                });
        getCompositeDisposable().add(observer);
    }
}
