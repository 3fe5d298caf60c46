/*
 * Lazily creates one executor whose Handler is bound to the Looper of the first thread calling
 * getScheduler. It exposes that executor as an RxJava Scheduler that posts every task to that
 * thread.
 */
package xin.lance.android.mvp;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements Executor {

    private final Handler handler;
    private final Scheduler scheduler;
    private static MainThreadExecutor instance;

    private MainThreadExecutor() {
        // Looper.myLooper() is null on a thread without a prepared Looper, so the first caller
        // must have one.
        handler = new Handler(Looper.myLooper());
        scheduler = Schedulers.from(this);
    }

    /**
     * 获取调度器，任务投递到首次调用线程的Looper
     */
    public static synchronized Scheduler getScheduler() {
        if (instance == null) {
            instance = new MainThreadExecutor();
        }
        return instance.scheduler;
    }

    @Override
    public void execute(@NonNull Runnable runnable) {
        handler.post(runnable);
    }
}
