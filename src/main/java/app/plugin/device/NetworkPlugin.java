/*
 * Logs mobile data, connectivity and Wi-Fi changes reported by NetworkModule. onStart adds this
 * plugin through the module's static addListener, and onStop removes it. Data-state and
 * connectivity callbacks enqueue an entry whose event name encodes the state and whose payload
 * holds the network type. Wi-Fi callbacks enqueue WIFI_ON or WIFI_OFF with no payload.
 */
package app.plugin.device;

import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.collector.CollectorService;
import app.collector.data.CollectorPlugin;
import app.collector.data.LogEntry;
import xin.lance.android.common.NetworkModule;
import xin.lance.android.utils.Logger;

public class NetworkPlugin extends CollectorPlugin implements NetworkModule.NetworkListener {
    /**
     * Keys are TelephonyManager data-state codes, and the name looked up is used directly as the
     * event name of the entry.
     */
    private Map<Integer,String> dataStateNames = new HashMap(5);

    public NetworkPlugin(CollectorService service) {
        super(service);
        dataStateNames.put(TelephonyManager.DATA_UNKNOWN,"DATA_UNKNOW");
        dataStateNames.put(TelephonyManager.DATA_DISCONNECTED,"DATA_DISCONNECTED");
        dataStateNames.put(TelephonyManager.DATA_CONNECTING,"DATA_CONNECTING");
        dataStateNames.put(TelephonyManager.DATA_CONNECTED,"DATA_CONNECTED");
        dataStateNames.put(TelephonyManager.DATA_SUSPENDED,"DATA_SUSPENDED");
    }

    private String getDataStateName(int dataState) {
        return dataStateNames.get(dataState);
    }

    @Override
    public void onDataStateChanged(int dataState, String networkType) {
        JSONObject json = new JSONObject();
        try {
            // A null networkType removes the key, leaving an empty payload object.
            json.put("networkType",networkType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // For a code not in the map, the event name is null.
        getService().enqueueLog(new LogEntry(getLogDate(), getLogTime(), getAppKey(), getCategory(), getDataStateName(dataState),json));
    }

    @Override
    public void onConnectivityChanged(boolean isAvailable, String networkType) {
        JSONObject data = new JSONObject();
        try {
            data.put("networkType",networkType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CollectorService s = this.getService();
        // The event name depends only on isAvailable; the network type travels in the payload.
        LogEntry e = new LogEntry(getLogDate(), getLogTime(), getAppKey(), getCategory(), isAvailable?"NETCWORK_ENABLE":"NETCWORK_DISABLE",data);
        s.enqueueLog(e);
    }

    @Override
    public void onStart() {
        Logger.debugWithTag("NetworkPlugin","start");
        onEnabledChanged(true);
        NetworkModule.addListener(this);
    }

    @Override
    public void onWifiStateChanged(boolean isEnable) {
        CollectorService service = getService();
        LogEntry e = new LogEntry(getLogDate(), getLogTime(), getAppKey(), getCategory(), isEnable?"WIFI_ON":"WIFI_OFF",null);
        service.enqueueLog(e);
    }

    @Override
    public void onStop() {
        this.onEnabledChanged(false);
        NetworkModule.removeListener(this);
    }

    public String getCategory() {
        return "NETWORK";
    }
}
