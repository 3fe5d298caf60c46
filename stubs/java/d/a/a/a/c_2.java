/*
 * Stand-in for the request queue of an obfuscated library that is not served (its real name is
 * unknown; the obfuscated names are the callers' contract, SignatureUploader). A small working
 * replacement: a(request) runs the request's work (a_2.h) on one background thread, and the
 * request delivers its result on the main thread.
 */
package d.a.a.a;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class c_2 {
    private static final c_2 INSTANCE = new c_2();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "request-queue");
        t.setDaemon(true);
        return t;
    });

    /** The shared queue. */
    public static c_2 b() {
        return INSTANCE;
    }

    /** Enqueues request: its h() runs off the calling thread. */
    public void a(final a_2<?> request) {
        executor.execute(request::h);
    }
}
