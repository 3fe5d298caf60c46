/*
 * Singleton SchedulerProvider that hands out library schedulers for computation and io, and the
 * MainThreadExecutor scheduler for ui.
 */
package xin.lance.android.mvp;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public class AppSchedulerProvider implements SchedulerProvider {

    private static AppSchedulerProvider instance;

    private AppSchedulerProvider() {
        // Creates the MainThreadExecutor early, so its Looper comes from whichever thread first
        // calls getInstance.
        MainThreadExecutor.getScheduler();
    }

    public static synchronized AppSchedulerProvider getInstance() {
        if (instance == null) {
            instance = new AppSchedulerProvider();
        }
        return instance;
    }

    @Override
    public Scheduler computation() {
        return Schedulers.computation();
    }

    @Override
    public Scheduler ui() {
        return MainThreadExecutor.getScheduler();
    }

    @Override
    public Scheduler io() {
        return Schedulers.io();
    }
}
