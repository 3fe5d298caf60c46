/*
 * Base holder for presenter state: a Context set after construction, the attached views, a
 * disposables container and the app-wide scheduler provider. attach and detach keep each view at
 * most once, locking both the presenter and the list.
 */
package xin.lance.android.mvp;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePresenter {

    private Context context;
    private List views = new ArrayList();
    private io.reactivex.disposables.a_2 disposables = new io.reactivex.disposables.a_2();
    /**
     * Creating the first presenter also creates the provider, which fixes the thread that ui()
     * posts to.
     */
    private SchedulerProvider schedulerProvider = AppSchedulerProvider.getInstance();

    public Context getContext() {
        return context;
    }

    public SchedulerProvider getSchedulerProvider() {
        return schedulerProvider;
    }

    public io.reactivex.disposables.a_2 getCompositeDisposable() {
        return disposables;
    }

    /**
     * Returns the live list, while getViewsCopy returns a snapshot that later attach or detach
     * calls leave unchanged.
     */
    public List getViews() {
        return views;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean hasViews() {
        return getViews().size() > 0;
    }

    public List getViewsCopy() {
        return new ArrayList(views);
    }

    public synchronized void detach(Object v) {
        synchronized (views) {
            if(views.contains(v)) {
                views.remove(v);
            }
            return;
        }
    }

    public synchronized void attach(Object view) {
        synchronized (views) {
            if (!views.contains(view)) {
                views.add(view);
            }
        }
    }

    public void onDestroy() {
    }
}
