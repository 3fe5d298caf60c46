/*
 * Turns battery events from the shared BatteryModule into log entries under the BATTERY category.
 * The constructor builds three lookup maps from BatteryManager status, plug and health codes to
 * names. onStart adds this object as a listener on the module obtained from ReceiverManager, and
 * onStop removes it. Each callback builds a JSONObject and writes it to the debug log. For status,
 * health, full-info and level changes it also enqueues the object with a fixed event name, while
 * temperature and voltage changes only reach the debug log.
 */
package app.plugin.device;

import android.os.BatteryManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.collector.CollectorService;
import app.collector.data.CollectorPlugin;
import app.collector.data.LogEntry;
import xin.lance.android.common.BatteryModule;
import xin.lance.android.common.ReceiverManager;
import xin.lance.android.utils.Logger;

public class BatteryPlugin extends CollectorPlugin implements BatteryModule.BatteryListener {
    /**
     * A lookup in these maps returns null for any code without an entry. Putting a null value into
     * a JSONObject removes the key, so an unknown code leaves its field out of the payload.
     */
    private Map<Integer,String> statusNames;
    private Map<Integer,String> pluggedNames;
    private Map<Integer,String> healthNames;

    public BatteryPlugin(CollectorService service) {
        super(service);
        statusNames = new HashMap(5);
        statusNames.put(BatteryManager.BATTERY_STATUS_UNKNOWN,"UNKNOWN");
        statusNames.put(BatteryManager.BATTERY_STATUS_CHARGING,"CHARGING");
        statusNames.put(BatteryManager.BATTERY_STATUS_DISCHARGING,"DISCHARGING");
        statusNames.put(BatteryManager.BATTERY_STATUS_NOT_CHARGING,"NOT_CHARGING");
        statusNames.put(BatteryManager.BATTERY_STATUS_FULL,"FULL");

        pluggedNames = new HashMap(3);
        pluggedNames.put(BatteryManager.BATTERY_PLUGGED_AC,"PLUGGED_AC");
        pluggedNames.put(BatteryManager.BATTERY_PLUGGED_USB,"PLUGGED_USB");
        pluggedNames.put(BatteryManager.BATTERY_PLUGGED_WIRELESS,"PLUGGED_WIRELESS");
        // -1 is mapped alongside the platform plug constants, so that value gets a name instead of
        // being dropped from the payload.
        pluggedNames.put(-1,"PLUGGED_UNKNOW");

        healthNames = new HashMap(7);
        healthNames.put(BatteryManager.BATTERY_HEALTH_UNKNOWN,"HEALTH_UNKNOWN");
        healthNames.put(BatteryManager.BATTERY_HEALTH_GOOD,"HEALTH_GOOD");
        healthNames.put(BatteryManager.BATTERY_HEALTH_OVERHEAT,"HEALTH_OVERHEAT");
        healthNames.put(BatteryManager.BATTERY_HEALTH_DEAD,"HEALTH_DEAD");
        healthNames.put(BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE,"HEALTH_OVER_VOLTAGE");
        healthNames.put(BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE,"UNSPECIFIED_FAILURE");
        healthNames.put(BatteryManager.BATTERY_HEALTH_COLD,"HEALTH_COLD");
    }

    private String getHealthName(int health) {
        return healthNames.get(health);
    }

    private String getPluggedName(int plugged) {
        return pluggedNames.get(plugged);
    }

    private String getStatusName(int status) {
        return statusNames.get(status);
    }

    @Override
    public void onTemperatureChanged(int temperatureOld, int temperatureNew) {
        // Only logged locally; unlike the status, health, level and full-info callbacks, nothing
        // is enqueued for this change.
        try {
            JSONObject json = new JSONObject();
            json.put("oldTemperature",temperatureOld);
            json.put("newTemperature",temperatureNew);
            Logger.debugWithTag("ChargePlugin","onTemperatureChange "+json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStatusChanged(int statusOld, int statusNew, int plugged) {
        try {
            JSONObject json = new JSONObject();
            json.put("oldStatus",getStatusName(statusOld));
            json.put("newStatus",getStatusName(statusNew));
            json.put("plugged",getPluggedName(plugged));
            Logger.debugWithTag("ChargePlugin","onStatusChange "+json.toString());
            // The status and plug names come from the maps, so an unmapped code simply leaves its
            // key out of this entry.
            getService().enqueueLog(new LogEntry(getLogDate(), getLogTime(), getAppKey(), getCategory(), "BATTERY_STATUS_CHANGE",json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHealthChanged(int healthOld, int healthNew) {
        try {
            JSONObject json = new JSONObject();
            json.put("oldHealth",getHealthName(healthOld));
            json.put("newHealth",getHealthName(healthNew));
            Logger.debugWithTag("ChargePlugin","onHealthChange "+json.toString());
            getService().enqueueLog(new LogEntry(getLogDate(), getLogTime(), getAppKey(), getCategory(), "BATTERY_HEALTH_CHANGE",json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInfoChanged(BatteryModule.BatteryInfo batteryInfo) {
        try {
            JSONObject json = new JSONObject();
            json.put("status",getStatusName(batteryInfo.status));
            json.put("health",getHealthName(batteryInfo.health));
            json.put("level",batteryInfo.level);
            json.put("scale",batteryInfo.scale);
            json.put("voltage",batteryInfo.voltage);
            json.put("temperature",batteryInfo.temperature);
            json.put("plugged",getPluggedName(batteryInfo.plugged));
            Logger.debugWithTag("ChargePlugin","onNewChange "+json.toString());
            getService().enqueueLog(new LogEntry(getLogDate(), getLogTime(), getAppKey(), getCategory(), "BATTERY_NEW_CHANGE",json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLevelChanged(int levelOld, int scaleOld, int levelNew, int scaleNew) {
        try {
            JSONObject json = new JSONObject();
            json.put("oldLevel",levelOld);
            json.put("oldScale",scaleOld);
            json.put("newLevel",levelNew);
            json.put("newScale",scaleNew);
            Logger.debugWithTag("ChargePlugin","onLevelChange "+json.toString());
            getService().enqueueLog(new LogEntry(getLogDate(), getLogTime(), getAppKey(), getCategory(), "BATTERY_LEVEL_CHANGE",json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onVoltageChanged(int voltageOld, int voltageNew) {
        try {
            JSONObject json = new JSONObject();
            json.put("oldVoltage",voltageOld);
            json.put("newVoltage",voltageNew);
            Logger.debugWithTag("ChargePlugin","onVoltageChange "+json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        Logger.debugWithTag("ChargePlugin","start");
        onEnabledChanged(true);
        // The plugin does no polling. Every entry it produces comes through the callbacks above
        // once it is added as a listener here, and onStop removes it again.
        ReceiverManager.getModule(BatteryModule.class).addListener(this);
    }

    @Override
    public void onStop() {
        onEnabledChanged(false);
        ReceiverManager.getModule(BatteryModule.class).removeListener(this);
    }

    public String getCategory() {
        return "BATTERY";
    }
}
