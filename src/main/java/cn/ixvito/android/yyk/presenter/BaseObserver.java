/*
 * Base RxJava observer that sends every stream error to the crash reporter and turns it into a
 * ConnectException before calling onFailure. Subclasses override onFailure and onNext; by default
 * both do nothing.
 */
package cn.ixvito.android.yyk.presenter;

import com.google.gson.JsonSyntaxException;
import com.tencent.bugly.crashreport.CrashReport;

import xin.lance.android.mvp.ConnectException;

/**
 * 把所有错误统一转换为 ConnectException 后交给 onFailure 处理.
 */

public abstract class BaseObserver<T> extends io.reactivex.observers.DisposableObserver<T> {

    public void onFailure(ConnectException exception) {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        CrashReport.postCatchedException(e);
        ConnectException ex;
        if(e instanceof ConnectException) {
            ex = (ConnectException)e;
        }else if(e instanceof JsonSyntaxException) {
            // Gson parse errors get code 1007 and a fixed message. Any other non-ConnectException
            // gets code 1006 and keeps its own localized message.
            ex = ConnectException.fromMessage(1007, "json request error");
        }else{
            ex = new ConnectException(1006, e.getLocalizedMessage());
        }
        onFailure(ex);
    }

    @Override
    public void onNext(T value) { }

}
