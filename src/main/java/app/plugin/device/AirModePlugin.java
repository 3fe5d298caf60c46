/*
 * Records airplane-mode transitions as log entries. onStart reads the current setting into
 * airModeOn and registers a receiver for the airplane-mode broadcast. Each broadcast's state extra
 * goes to handleStateChanged, which drops repeats of the stored value and otherwise enqueues
 * AIRMODE_ON or AIRMODE_OFF with no payload. onStop must follow onStart, since unregistering a
 * receiver that was never registered throws IllegalArgumentException.
 */
package app.plugin.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import app.collector.CollectorService;
import app.collector.data.CollectorPlugin;
import app.collector.data.LogEntry;
import xin.lance.android.utils.Logger;

public class AirModePlugin extends CollectorPlugin {
    private boolean airModeOn = false;

    public AirModePlugin(CollectorService service) {
        super(service);
    }

    IntentFilter airModeFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
    private BroadcastReceiver airModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing state extra reads as false, so such a broadcast is treated as airplane
            // mode off.
            boolean state = intent.getBooleanExtra("state", false);
            handleStateChanged(state);
        }
    };

    private void handleStateChanged(boolean newState) {
        // The stored value is seeded in onStart, so the first broadcast is logged only if it
        // differs from the state at start time.
        if (airModeOn == newState) {
            //状态未发生变化
            return;
        }

        Logger.debugWithTag("AirModePlugin","handleStateChanged:"+newState);
        airModeOn = newState;

        getService().enqueueLog(new LogEntry(getLogDate(), getLogTime(), getAppKey(), getCategory(), getStateName(airModeOn), null));
    }

    @Override
    public void onStart() {
        Logger.debugWithTag("AirModePlugin","start");

        this.airModeOn = isAirModeOn(getContext());
        this.onEnabledChanged(true);

        getContext().registerReceiver(airModeReceiver,airModeFilter);
    }

    @Override
    public void onStop() {
        this.onEnabledChanged(false);
        getContext().unregisterReceiver(airModeReceiver);
    }

    public String getCategory() {
        return "AIRMODE";
    }

    //获取飞行模式状态，true为on，false为off
    public boolean isAirModeOn(Context context) {
        // A missing setting defaults to 0, which means off; only the value 1 counts as on.
        int mode = Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        return (mode == 1);
    }

    public String getStateName(boolean airModeOn) {
        return airModeOn ? "AIRMODE_ON":"AIRMODE_OFF";
    }
}
