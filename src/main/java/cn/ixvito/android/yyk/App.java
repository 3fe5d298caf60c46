package cn.ixvito.android.yyk;

import android.app.Application;

import java.io.File;

import app.collector.CollectorService;
import cn.ixvito.android.facedetector.FaceDetectWorker;
import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.presenter.LogUploadPresenter;
import cn.ixvito.android.yyk.presenter.PresenterRegistry;
import cn.ixvito.android.yyk.ui.aspect.ActivityLifecycleLogger;
import cn.ixvito.android.yyk.utils.OssUtils;
import cn.ixvito.android.yyk.utils.SoundPoolUtils;
import xin.lance.android.common.NetworkModule;
import xin.lance.android.common.ReceiverManager;
import xin.lance.android.utils.FileManager;

/**
 * Creates and starts the app's singletons, on the main thread, before any screen runs. The order
 * matters: the api client before the presenters (their constructors take its services), the
 * receiver modules before the collector's plugins (they look the modules up), the registry on the
 * main thread (its executor binds to the caller's Looper).
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ApiClient.getInstance().init(getFilesDir(), this);
        // The free-space check (CommonUtils.getAvailableStorageMb) reads this same directory.
        FileManager.getInstance().setBaseDir(getFilesDir().getAbsolutePath() + File.separator);
        ReceiverManager.getInstance().start(this);
        CollectorService.getInstance().start(this);
        OssUtils.getInstance().start(this);
        SoundPoolUtils.getInstance().init(this);
        FaceDetectWorker.initialize(this);
        PresenterRegistry.init(this);
        registerActivityLifecycleCallbacks(ActivityLifecycleLogger.callbacks);
        NetworkModule.addListener(PresenterRegistry.get(LogUploadPresenter.class));
    }
}
