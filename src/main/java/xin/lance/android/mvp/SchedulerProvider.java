/*
 * Supplies the Schedulers that presenters use for computation, UI and I/O work.
 */
package xin.lance.android.mvp;

import io.reactivex.Scheduler;

public interface SchedulerProvider {
    Scheduler computation();

    Scheduler ui();

    Scheduler io();
}
