/*
 * Gathers device events into a content provider through one shared service. start sets up the base
 * handler thread, calls DeviceInfo.initAndroidId, records the package name, registers the device
 * plugins, calls DeviceInfo.initUuid and then starts the plugins. Log records enter through
 * sendLog or enqueueLog as handler messages with code 1, and onMessage writes each one through
 * LogProvider.insertLog. The plugin list is guarded by its own lock, and the started flag keeps
 * onStart from running again until stopPlugins clears it.
 */
package app.collector;

import app.collector.data.CollectorPlugin;
import app.collector.data.LogEntry;
import app.collector.data.LogProvider;
import app.device.DeviceInfo;
import app.plugin.device.AirModePlugin;
import app.plugin.device.BatteryPlugin;
import app.plugin.device.BrightnessPlugin;
import app.plugin.device.CallStatePlugin;
import app.plugin.device.HandsetPlugin;
import app.plugin.device.NetworkPlugin;
import app.plugin.device.ScreenPlugin;

import android.content.Context;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import xin.lance.android.utils.BaseHandlerThread;
import xin.lance.android.utils.DateUtils;

public class CollectorService extends BaseHandlerThread {
    private final static String TAG = "a.b.a.a.a.a";

    private final static CollectorService INSTANCE = new CollectorService();


    private String packageName;

    public static CollectorService getInstance() {
        return CollectorService.INSTANCE;
    }

    /**
     * Filled by registerPlugins or addPlugin; the order here is the order in which onStart and
     * onStop reach the plugins.
     */
    private List<CollectorPlugin> plugins = new ArrayList<>();
    private boolean started = false;

    private static String getLogDate(){
        return DateUtils.formatNow(DateUtils.dateCompactFormat);
    }

    private static String getLogTime(){
        return DateUtils.formatNow(DateUtils.dateTimeMillisFormat);
    }

    /**
     * Builds the entry and its timestamps on the caller's thread. It needs start to have run, so
     * the handler exists; before that the package name is null.
     */
    public synchronized static void sendLog(String type, String name, JSONObject info){
        Message msg = new Message();
        msg.what = 1;
        // The compact date goes into the entry's uri slot and the package name into its channel
        // slot, so saveLog inserts under a per-day path with the package as channel. Date and time
        // are two separate readings of the clock.
        msg.obj = new LogEntry(getLogDate(), getLogTime(), CollectorService.getInstance().getPackageName(),type, name, info);
        CollectorService.getInstance().getHandler().sendMessage(msg);
    }

    private void saveLog(LogEntry logEntry){
        if(logEntry==null) return;
        LogProvider.insertLog(getContext().getContentResolver(),
                logEntry.getUri(), logEntry.getTime(),
                logEntry.getChannel(), logEntry.getType(), logEntry.getName(), logEntry.getInfo());
    }

    private void registerPlugins(){
        addPlugin(new AirModePlugin(this));
        addPlugin(new BrightnessPlugin(this));
        addPlugin(new BatteryPlugin(this));
        addPlugin(new CallStatePlugin(this));
        addPlugin(new ScreenPlugin(this));
        addPlugin(new NetworkPlugin(this));
        addPlugin(new HandsetPlugin(this));
    }


    @Override
    protected String getThreadName() {
        return TAG;
    }

    @Override
    public void start(Context context){
        // Runs first so the handler and context exist before any plugin can send a log.
        super.start(context);

        DeviceInfo.initAndroidId(context);

        // Set before the plugins start so their getAppKey and any entry they build already see the
        // package name.
        packageName = context.getPackageName();
        registerPlugins();
        DeviceInfo.initUuid(context);
        startPlugins();
    }


    @Override
    protected void onMessage(Message msg) {
        switch (msg.what){
            // a log entry to be stored
            case 1:
                // The insert happens here, when the handler delivers the message, rather than on
                // the sending thread; other message codes are ignored.
                saveLog((LogEntry) msg.obj);
                break;
        }
    }

    public void addPlugin(CollectorPlugin plugin){
        synchronized (plugins) {
            plugins.add(plugin);
        }
    }


    public String getPackageName() {
        return packageName;
    }

    public void enqueueLog(LogEntry msg){
        if(msg==null) return;
        Message message = new Message();
        message.what = 1;
        message.obj = msg;
        getHandler().sendMessage(message);
    }


    public void startPlugins(){
        synchronized (plugins) {
            if(started) return;
            started = true;
            for (CollectorPlugin plugin : plugins) {
                plugin.onStart();
            }
        }
    }


    public void stopPlugins(){
        if(!started) return;
        started = false;
        synchronized (plugins){
            for (CollectorPlugin plugin : plugins) {
                plugin.onStop();
            }
        }
    }


}
