/*
 * Logs headset connections from two broadcast sources: Bluetooth headset connection changes and
 * wired headset plug events. The constructor adds both actions to one filter, onStart registers
 * the receiver with it and onStop unregisters it. Each broadcast is reduced to a state, a type
 * string, a name and a microphone value. handleStateChanged packs these into a
 * HANDSET_STATE_CHANGE entry, and since no earlier state is kept, repeated broadcasts are logged
 * again.
 */
package app.plugin.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONException;
import org.json.JSONObject;

import app.collector.CollectorService;
import app.collector.data.CollectorPlugin;
import app.collector.data.LogEntry;
import xin.lance.android.utils.Logger;

public class HandsetPlugin extends CollectorPlugin {
    IntentFilter filter = new IntentFilter();
    private String bluetoothType = "HEADSET_TYPE_BLUETOOTH";
    private String jackType = "HEADSET_TYPE_JACK";
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Bluetooth events report state 1 when connected, 0 otherwise, with a null name and
            // microphone -1. Only wired-jack events carry a name and microphone.
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                // The connection state is read from the adapter's headset profile rather than from
                // the intent extras.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                int state = 0;

                // Only the settled states pass this check; connecting and disconnecting
                // transitions are not logged.
                if (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_DISCONNECTED
                        || BluetoothProfile.STATE_CONNECTED == bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET)) {
                    if (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
                        state = 1;
                    }
                    handleStateChanged(state, bluetoothType, null, -1);
                }
            } else {
                // Missing extras default to -1 for state and microphone, and a missing name stays
                // null.
                int state = intent.getIntExtra("state", -1);
                String name = intent.getStringExtra("name");
                int microphone = intent.getIntExtra("microphone", -1);

                handleStateChanged(state, jackType, name, microphone);
            }
        }
    };

    public HandsetPlugin(CollectorService service) {
        super(service);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
    }

    private void handleStateChanged(int state, String type, String name, int microphone) {
        Logger.debugWithTag("HandSetPlugin", "handleStateChanged:" + state);
        JSONObject json = new JSONObject();
        try {
            json.put("state", state);
            json.put("type", type);
            // A null name, as sent for Bluetooth events, removes the key, so that payload has no
            // name field.
            json.put("name", name);
            json.put("microphone", microphone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getService().enqueueLog(new LogEntry(getLogDate(), getLogTime(), getAppKey(), getCategory(), "HANDSET_STATE_CHANGE", json));
    }

    @Override
    public void onStart() {
        Logger.debugWithTag("HandSetPlugin", "start");
        onEnabledChanged(true);
        // Because the headset plug broadcast is sticky, registering normally delivers the last
        // wired-headset event at once, which gives an entry at start.
        getContext().registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        onEnabledChanged(false);
        getContext().unregisterReceiver(receiver);
    }

    public String getCategory() {
        return "HANDSET";
    }
}
