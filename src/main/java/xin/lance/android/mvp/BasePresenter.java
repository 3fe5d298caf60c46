/*
 * Base holder for presenter state: a Context set after construction, the attached views, a
 * disposables container and the app-wide scheduler provider. attach and detach keep each view at
 * most once, locking both the presenter and the list.
 */
package xin.lance.android.mvp;

import android.content.Context;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePresenter<V> {

    private Context context;
    private List<V> views = new ArrayList<>();
    private CompositeDisposable disposables = new CompositeDisposable();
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

    public CompositeDisposable getCompositeDisposable() {
        return disposables;
    }

    /**
     * Returns the live list, while getViewsCopy returns a snapshot that later attach or detach
     * calls leave unchanged.
     */
    public List<V> getViews() {
        return views;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean hasViews() {
        return getViews().size() > 0;
    }

    public List<V> getViewsCopy() {
        return new ArrayList<>(views);
    }

    public synchronized void detach(V v) {
        synchronized (views) {
            if(views.contains(v)) {
                views.remove(v);
            }
            return;
        }
    }

    public synchronized void attach(V view) {
        synchronized (views) {
            if (!views.contains(view)) {
                views.add(view);
            }
        }
    }

    public void onDestroy() {
    }
}
