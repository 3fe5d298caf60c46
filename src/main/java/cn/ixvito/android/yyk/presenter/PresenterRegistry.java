/*
 * Holds one shared presenter per class, reachable from anywhere through static methods. init
 * stores the context and attaches each app presenter. attach gives a presenter that context, calls
 * its onDestroy and stores it under its class name, replacing any earlier instance of the same
 * class. get looks a presenter up by class.
 */
package cn.ixvito.android.yyk.presenter;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import xin.lance.android.mvp.BasePresenter;

public class PresenterRegistry {
    private static final PresenterRegistry INSTANCE = new PresenterRegistry();
    private Context context;
    private Map<String, BasePresenter> presenters = new HashMap<>();

    public PresenterRegistry() {
    }

    /**
     * setContext runs first, so a presenter such as LogUploadPresenter can read the context as
     * soon as it is attached. The key is Class.toString(), so get must be called with the
     * presenter's exact runtime class.
     */
    public static <T extends BasePresenter> void attach(T presenter) {
        presenter.setContext(getInstance().getContext());
        presenter.onDestroy();
        getInstance().getPresenters().put(presenter.getClass().toString(), presenter);
    }

    private static PresenterRegistry getInstance() {
        return INSTANCE;
    }

    public static <T extends BasePresenter> T get(Class<T> tClass) {
        // The cast is unchecked. The result is null when init has not attached that class.
        return (T) getInstance().getPresenters().get(tClass.toString());
    }

    private Map<String, BasePresenter> getPresenters() {
        return presenters;
    }

    public static void init(Context context) {
        // The context must be stored before the attach calls, because attach reads it for every
        // presenter.
        getInstance().context = context;
        attach(new ExamFormalPresenter());
        attach(new ExamRecordPresenter());
        attach(new VideoUploadPresenter());
        attach(new ImageUploadPresenter());
        attach(new ExamStatPresenter());
        attach(new LoginPresenter());
        attach(new AspectDetailPresenter());
        attach(new SchoolEnrolPresenter());
        attach(new UpgradePresenter());
        attach(new LogUploadPresenter());
        attach(new DualRecordPresenter());
        attach(new RecordPresenter());
    }

    public Context getContext() {
        return context;
    }
}
