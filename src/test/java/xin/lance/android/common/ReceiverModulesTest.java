/*
 * Sends system broadcasts to the running app and records, as strings in heard, what the receiver
 * modules tell their listeners. The battery module reports field changes only when they exceed
 * small drifts, and the phone module maps each call state to one callback. The network module
 * reports a mobile connection, and NetworkUtils treats missing mobile info as not connected. The
 * package manager must also declare the boot and locale receivers. The modules receive on another
 * thread, so waitFor polls before each comparison.
 */
package xin.lance.android.common;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The broadcast modules that App starts tell their listeners what changed, by their rules; boot and locale receivers are declared. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverModulesTest {
    /**
     * JUnit creates a new instance for each test, so each test starts with an empty list.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * Polls every 50 ms, up to 100 times (5 s), until count entries arrive, then sleeps 100 ms
     * more so that any extra, unexpected entry also shows in the comparison.
     */
    private void waitFor(int count) throws InterruptedException {
        for (int i = 0; i < 100 && heard.size() < count; i++) {
            Thread.sleep(50); // the modules receive on the manager's thread
        }
        Thread.sleep(100);
    }

    /**
     * Health, scale (100) and plugged (0) are fixed, so only status, level, voltage and
     * temperature can change between broadcasts.
     */
    private static Intent battery(int status, int level, int voltage, int temperature) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_VOLTAGE, voltage)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature).putExtra(BatteryManager.EXTRA_PLUGGED, 0);
    }

    @Test
    public void modulesReportChangesAndReceiversAreDeclared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BatteryModule batteryModule = ReceiverManager.getModule(BatteryModule.class);
        batteryModule.addListener(new BatteryModule.BatteryListener() {
            public void onStatusChanged(int oldStatus, int newStatus, int plugged) { heard.add("status " + oldStatus + ">" + newStatus); }
            public void onHealthChanged(int oldHealth, int newHealth) { heard.add("health"); }
            public void onLevelChanged(int oldLevel, int oldScale, int newLevel, int newScale) { heard.add("level " + oldLevel + ">" + newLevel); }
            public void onVoltageChanged(int oldVoltage, int newVoltage) { heard.add("voltage " + oldVoltage + ">" + newVoltage); }
            public void onTemperatureChanged(int oldTemp, int newTemp) { heard.add("temperature " + oldTemp + ">" + newTemp); }
            public void onInfoChanged(BatteryModule.BatteryInfo info) { heard.add("info " + info.level); }
        });
        // The first broadcast yields only "info 50": there is no earlier state to compare, so no
        // per-field callbacks fire.
        app.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, 50, 4000, 300));
        waitFor(1);
        app.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, 50, 4015, 304)); // small drifts: nothing
        // The reported old values (4000, 300) are those of the first broadcast, so the drifted
        // second one did not become the baseline.
        app.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 49, 4020, 305));
        waitFor(5);
        // Status goes from charging (2) to discharging (3). In this sequence onInfoChanged fires
        // only for the first broadcast, and health never changes.
        assertEquals("[info 50, status 2>3, level 50>49, voltage 4000>4020, temperature 300>305]", heard.toString());
        // The last info follows the latest broadcast, including level 49.
        assertEquals(49, batteryModule.getLastInfo().level);

        heard.clear();
        ReceiverManager.getModule(PhoneCallModule.class).addListener(new PhoneCallModule.CallStateListener() {
            public void onRinging() { heard.add("ringing"); }
            public void onOffhook() { heard.add("offhook"); }
            public void onIdle() { heard.add("idle"); }
        });
        // Each state is sent in order and must map to exactly one callback, in the same order.
        for (String state : new String[]{"ringing", TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE}) {
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        }
        waitFor(3);
        assertEquals("[ringing, offhook, idle]", heard.toString());

        // Restricting the intent to the app's package makes the first match the app's own declared
        // receiver.
        assertEquals(BootReceiver.class.getName(), app.getPackageManager()
                .queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()), 0).get(0).activityInfo.name);
        assertEquals(LocaleChangeReceiver.class.getName(), app.getPackageManager()
                .queryBroadcastReceivers(new Intent(Intent.ACTION_LOCALE_CHANGED).setPackage(app.getPackageName()), 0).get(0).activityInfo.name);
    }

    @Test
    public void mobileDataIsAvailableWithoutThePhoneStatePermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The listener is added through a static method, with no module instance.
        NetworkModule.addListener(new NetworkModule.NetworkListener() {
            public void onConnectivityChanged(boolean available, String type) { heard.add(available + " " + type); }
            public void onWifiStateChanged(boolean enabled) { }
            public void onDataStateChanged(int state, String type) { }
        });
        // With an active connected LTE mobile network, the listener gets availability true and the
        // type "unknown", as the test name expects without the phone-state permission.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(1);
        assertEquals("[true unknown]", heard.toString());
    }

    @Test
    public void aWifiOnlyTabletOffWifiIsNotConnected() {
        Application app = RuntimeEnvironment.getApplication();
        // With no mobile network info at all, isConnected reports false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertFalse(xin.lance.android.utils.NetworkUtils.isConnected(app));
    }
}
