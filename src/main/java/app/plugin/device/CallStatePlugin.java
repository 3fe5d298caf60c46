/*
 * Logs phone call state transitions. onStart adds this plugin as a listener on the PhoneCallModule
 * obtained from ReceiverManager, and onStop removes it. Each of the three callbacks enqueues an
 * entry with a fixed event name and no payload.
 */
package app.plugin.device;

import app.collector.CollectorService;
import app.collector.data.CollectorPlugin;
import app.collector.data.LogEntry;
import xin.lance.android.common.PhoneCallModule;
import xin.lance.android.common.ReceiverManager;
import xin.lance.android.utils.Logger;

public class CallStatePlugin extends CollectorPlugin implements PhoneCallModule.CallStateListener {
    private static final String TAG = "a.b.a.a.c.f";

    public CallStatePlugin(CollectorService service) {
        super(service);
    }


    @Override
    public void onRinging() {
        Logger.debugWithTag(TAG, "onCallStateRinging");
        getService().enqueueLog(new LogEntry(getLogDate(), getLogTime(), getAppKey(), getCategory(), "CALL_STATE_RINGING", null));
    }

    @Override
    public void onOffhook() {
        Logger.debugWithTag(TAG, "onCallStateOffHook");
        getService().enqueueLog(new LogEntry(getLogDate(), getLogTime(), getAppKey(), getCategory(), "CALL_STATE_OFF_HOOK", null));
    }

    @Override
    public void onIdle() {
        Logger.debugWithTag(TAG, "onCallStateIdle");
        getService().enqueueLog(new LogEntry(getLogDate(), getLogTime(), getAppKey(), getCategory(), "CALL_STATE_IDLE", null));
    }

    @Override
    public void onStart() {
        Logger.debugWithTag(TAG, "start");
        onEnabledChanged(true);
        // Registration comes after onEnabledChanged(true), mirroring onStop, which clears the flag
        // before removing the listener.
        ReceiverManager.getModule(PhoneCallModule.class).addListener(this);
    }

    @Override
    public void onStop() {
        this.onEnabledChanged(false);
        ReceiverManager.getModule(PhoneCallModule.class).removeListener(this);
    }

    public String getCategory() {
        return "CALL_STATE";
    }
}
