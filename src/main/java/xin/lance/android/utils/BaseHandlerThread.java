/*
 * Runs work on one background looper thread. start creates a HandlerThread named by the subclass
 * and wraps its looper in a Handler, and every Message sent through getHandler is delivered to
 * onMessage on that thread. getHandler returns null until start has run, so callers must start
 * first.
 */
package xin.lance.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * 抽象的HandlerThread, 用于简化HandlerThread的使用<br>
 *
 * @see HandlerThread
 *
 */
public abstract class BaseHandlerThread {
    private Context context;
    private HandlerThread thread;
    private Handler handler;
    private boolean started = false;

    /**
     * 内部线程的Handler
     *
     */
    private class ThreadHandler extends Handler {
        public ThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onMessage(msg);
        }
    }

    public Context getContext() {
        return context;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * 内部线程名称
     * 
     * @return 线程名称
     */
    protected abstract String getThreadName();

    /**
     * 内部线程启动
     * 
     * @param context
     *            上下文
     */
    public void start(Context context) {
        // Repeated calls are ignored, so the first context and thread stay in place.
        if (started) {
            return;
        }

        this.context = context;

        thread = new HandlerThread(getThreadName());
        thread.start();
        handler = new ThreadHandler(thread.getLooper());
        started = true;
    }

    /**
     * 回调消息，在内部线程中执行
     * 
     * @param msg
     *            消息
     */
    protected abstract void onMessage(Message msg);
}
