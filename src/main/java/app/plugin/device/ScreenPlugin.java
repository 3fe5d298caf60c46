/*
 * Logs screen on and off events. onStart registers a receiver for both broadcasts. The receiver
 * maps screen-off to 1 and screen-on to 0 and passes the code to handleStateChanged, which skips
 * repeats of screenState and otherwise enqueues SCREEN_ON or SCREEN_OFF through
 * getScreenStateName.
 */
package app.plugin.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.collector.CollectorService;
import app.collector.data.CollectorPlugin;
import app.collector.data.LogEntry;
import xin.lance.android.utils.Logger;

public class ScreenPlugin extends CollectorPlugin {
    private static final String TAG = "a.b.a.a.c.g";

    /**
     * -1 matches neither code, so the first broadcast after construction is always logged.
     */
    private int screenState = -1;

    public ScreenPlugin(CollectorService service) {
        super(service);
    }

    private void handleStateChanged(int newState) {
        if (screenState == newState) {
            return;
        }

        Logger.debugWithTag(TAG,"handleStateChanged:"+newState);
        screenState = newState;
        getService().enqueueLog(new LogEntry(getLogDate(), getLogTime(), getAppKey(), getCategory(), getScreenStateName(screenState), null));
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
                handleStateChanged(1);
             else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                handleStateChanged(0);
            }
        }
    };

    @Override
    public void onStart() {
        Logger.debugWithTag(TAG, "start");
        onEnabledChanged(true);
        // A new filter is built on each start, while the same receiver object is reused across
        // start and stop.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        getContext().registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        this.onEnabledChanged(false);
        getContext().unregisterReceiver(receiver);
    }

    public String getScreenStateName(int screenState) {
        // Any code other than 0, including 1, is named SCREEN_OFF.
        return screenState == 0 ?  "SCREEN_ON":"SCREEN_OFF";
    }

    public String getCategory() {
        return "SCREEN";
    }
}
