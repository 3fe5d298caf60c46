/*
 * Holds the shared Scheduler instances and hands them out through RxJavaPlugins hooks. Fields a, b
 * and c are each built by passing RxJavaPlugins a Callable that reads a nested holder class. The
 * public getters pass the stored scheduler through another RxJavaPlugins call before returning it.
 */
package io.reactivex.schedulerhub;

import io.reactivex.Scheduler;
import io.reactivex.internal.schedulers.ExecutorScheduler;
import io.reactivex.internal.schedulers.c_2;
import io.reactivex.internal.schedulers.d_2;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * 通用的调度器列表.
 */
public final class a_2 {

    /**
     * Each holder class below is initialized only when its field is first read, and that read
     * happens inside call().
     */
    static final Scheduler a = RxJavaPlugins.h(new Callable<Scheduler>() {
        @Override
        public Scheduler call() {
            return h.a;
        }
    });

    static final Scheduler b = RxJavaPlugins.e(new Callable<Scheduler>() {
        @Override
        public Scheduler call() {
            return e.a;
        }
    });

    static final Scheduler c = RxJavaPlugins.f(new Callable<Scheduler>() {
        @Override
        public Scheduler call() {
            return f.a;
        }
    });

    static final Scheduler d = io.reactivex.internal.schedulers.h.f();

    static {
        RxJavaPlugins.g(new Callable<Scheduler>() {
            @Override
            public Scheduler call() {
                return g.a;
            }
        });
    }

    static final class g {
        static final Scheduler a = d_2.f();
    }

    static final class f {
        static final Scheduler a = new c_2();
    }

    static final class e {
        static final Scheduler a = new io.reactivex.internal.schedulers.a_2();
    }

    static final class h {
        static final Scheduler a = new io.reactivex.internal.schedulers.g();
    }

    /**
     * Returns field b (holder e) through RxJavaPlugins.o; getter and field letters do not line up,
     * so a() serves b and d() serves a.
     */
    public static Scheduler a() {
        return RxJavaPlugins.o(b);
    }


    /**
     * Builds a new ExecutorScheduler on every call, with no plugin hook.
     */
    public static Scheduler b(Executor executor){
        return new ExecutorScheduler(executor);
    }

    public static Scheduler c() {
        return RxJavaPlugins.q(c);
    }

    public static Scheduler d() {
        return RxJavaPlugins.s(a);
    }


    public static Scheduler e() {
        return d;
    }

}
