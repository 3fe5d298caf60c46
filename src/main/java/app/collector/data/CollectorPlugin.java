package app.collector.data;

import android.content.ContentResolver;
import android.content.Context;

import xin.lance.android.utils.DateUtils;

import app.collector.CollectorService;

/**
 * Base for collectors started and stopped by CollectorService. The context accessors need the
 * service's start to have run.
 */
public abstract class CollectorPlugin {
    private CollectorService service;


    public CollectorPlugin(CollectorService service){
        this.service = service;
    }

    /**
     * The app key is the package name, which is null before start.
     */
    public String getAppKey(){
        return getService().getPackageName();
    }

    public CollectorService getService() {
        return service;
    }


    public ContentResolver getContentResolver(){
        return getContext().getContentResolver();
    }

    public Context getContext(){
        return getService().getContext();
    }

    /**
     * Both values are recomputed from the current time on each call.
     */
    public String getLogDate(){
        return DateUtils.formatNow(DateUtils.dateCompactFormat);
    }

    public String getLogTime(){
        return DateUtils.formatNow(DateUtils.dateTimeMillisFormat);
    }
    public abstract void onStart();
    public abstract void onStop();

    public void onEnabledChanged(boolean enabled){
    }
}
