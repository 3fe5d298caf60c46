/*
 * Logs changes to the screen brightness setting. onStart stores the current value and registers
 * brightnessObserver on the brightness URI. On each change the observer checks that brightness
 * mode is manual, reads the setting and passes it to handleValueChanged. That method ignores
 * repeats and enqueues a BRIGHTNESS_CHANGE entry with the value in a brightness_value field.
 */
package app.plugin.device;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import app.collector.CollectorService;
import app.collector.data.CollectorPlugin;
import app.collector.data.LogEntry;
import xin.lance.android.utils.Logger;

public class BrightnessPlugin extends CollectorPlugin {
    private int brightness = 0;
    /**
     * new Handler() binds to the looper of the thread that constructs the plugin, so onChange runs
     * on that thread.
     */
    private ContentObserver brightnessObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Changes made while automatic brightness is on are not logged.
            if (getBrightnessMode() == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                int newState = getScreenBrightness();
                handleValueChanged(newState);
            }
        }
    };

    public BrightnessPlugin(CollectorService s) {
        super(s);
    }

    // 获取亮度模式
    private int getBrightnessMode() {
        // If reading the mode throws, the manual default stands, so changes are still reported.
        int mode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
        try {
            mode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Exception e) {
        }
        return mode;
    }

    private JSONObject createValueJson(int value) {
        JSONObject json = new JSONObject();
        try {
            json.put("brightness_value",value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private void handleValueChanged(int newValue) {
        if (brightness == newValue) {
            return ;
        }

        Logger.debugWithTag("BrightnessPlugin","handleValueChanged:"+newValue);
        brightness = newValue;

        getService().enqueueLog(new LogEntry(getLogDate(), getLogTime(), getAppKey(), getCategory(), getEventType(), createValueJson(brightness)));
    }

    /**
     * 获取系统亮度值
     */
    private int getScreenBrightness() {
        // A failed read returns 255, which is then compared and logged like any real value.
        int brightness = 255;
        try {
            brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
        }
        return brightness;
    }

    public String getCategory() {
        return "BRIGHTNESS";
    }

    @Override
    public void onStart() {
        Logger.debugWithTag("BrightnessPlugin","start");
        // Seeding the value means the first change is logged only if it differs from the level at
        // start.
        brightness = getScreenBrightness();
        onEnabledChanged(true);
        getContext().getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS),true,brightnessObserver);
    }


    @Override
    public void onStop() {
        this.onEnabledChanged(false);
        getContext().getContentResolver().unregisterContentObserver(brightnessObserver);
    }

    public String getEventType() {
        return "BRIGHTNESS_CHANGE";
    }
}
