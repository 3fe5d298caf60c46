/*
 * Stand-in (see c_2): a request whose work is h(), which hands its result to q(T). The result
 * reaches the listener set by r() on the main thread; a listener set after the result arrived
 * (callers enqueue first, then set it) still gets it.
 */
package d.a.a.a;

import android.os.Handler;
import android.os.Looper;

public abstract class a_2<T extends d_2> {
    protected final c_2 queue;
    protected final String tag;
    private b_2<T> listener;
    private T response;
    private boolean done;

    public a_2(c_2 queue, String tag) {
        this.queue = queue;
        this.tag = tag;
    }

    /** The request's work; without a network here, the default parses the empty response. */
    public void h() {
        q(f(f.b));
    }

    /** Turns a network response into the result. */
    public abstract T f(f response);

    /** Delivers the result to the listener on the main thread. */
    public synchronized void q(T response) {
        this.response = response;
        this.done = true;
        new Handler(Looper.getMainLooper()).post(this::deliver);
    }

    /** Sets the listener; a result already delivered is passed on to it. */
    public synchronized void r(b_2<T> listener) {
        this.listener = listener;
        if (done) {
            new Handler(Looper.getMainLooper()).post(this::deliver);
        }
    }

    private void deliver() {
        b_2<T> l;
        T data;
        synchronized (this) {
            l = listener;
            data = response;
            // Each result reaches the listener once, whichever of q and r came last.
            if (l == null || !done) {
                return;
            }
            done = false;
        }
        l.a(data);
    }
}
