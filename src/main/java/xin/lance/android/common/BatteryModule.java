/*
 * Watches battery-changed broadcasts, keeps the latest readings as a BatteryInfo snapshot and
 * tells registered listeners which fields moved. Each broadcast arrives on the manager's handler.
 * onReceive compares the new readings with lastInfo and calls one notify method per changed field,
 * in the order status, level, voltage, temperature, health. The first broadcast only stores a full
 * snapshot and fires onInfoChanged. Voltage and temperature are reported only past a threshold;
 * below it, the stored values stay at the last reported ones.
 */
package xin.lance.android.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Message;

import java.util.Vector;

import xin.lance.android.utils.Logger;

/**
 * 电池相关接收器
 */
public class BatteryModule extends ReceiverModule {
	
	private static final String LOG_TAG = BatteryModule.class.getName();

	/**
	 * Per-instance list. Every notify method holds its monitor while calling listeners, so a
	 * listener that adds or removes a listener from inside a callback makes the Vector iterator
	 * throw ConcurrentModificationException.
	 */
	private final Vector<BatteryListener> listeners = new Vector<BatteryListener>();

	/**
	 * Null until the first broadcast, so getLastInfo returns null before then; each later
	 * broadcast replaces it with a new object.
	 */
	private BatteryInfo lastInfo;

	public BatteryModule(ReceiverManager manager) {
		super(manager);
	}
	
	@Override
	public void onRegister() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// Passing the manager's handler makes onReceive run on that handler's thread; the null
		// permission means senders need no permission.
		getContext().registerReceiver(this, filter, null, getHandler());
	}
	
	@Override
	public void onMessage(Message msg) {
	}
	
	public void addListener(BatteryListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public BatteryInfo getLastInfo() {
		return lastInfo;
	}

	public void removeListener(BatteryListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
				BatteryManager.BATTERY_STATUS_UNKNOWN);
		int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH,
				BatteryManager.BATTERY_HEALTH_UNKNOWN);
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
		// Missing extras fall back to the unknown constants or to these defaults.
		int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -10);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		BatteryInfo oldInfo  = lastInfo;

		Logger.debugWithTag(LOG_TAG, "onReceive:" + lastInfo);
		// First broadcast: all seven readings are stored as received, and no per-field callbacks
		// run.
		if (oldInfo == null) {
			lastInfo = new BatteryInfo(status, health, level, scale, voltage, temperature, plugged);
			notifyInfoChanged(lastInfo);
			return;
		}
		// Voltage and temperature start as the old values and change below only on a large enough
		// jump. With a stored voltage of 4000, a reading of 4010 differs by 10, under 20, so 4000
		// stays; a later 4025 differs by 25, so listeners get (4000, 4025) and 4025 is stored.
		lastInfo = new BatteryInfo(status, health, level, scale, oldInfo.voltage , oldInfo.temperature , plugged);

		if (lastInfo.status != oldInfo.status) {
			notifyStatusChanged(oldInfo.status, lastInfo.status, plugged);
		}

		if (lastInfo.level != oldInfo.level) {
			notifyLevelChanged(oldInfo.level, oldInfo.scale, lastInfo.level, lastInfo.scale);
		}

		if (Math.abs(voltage - oldInfo.voltage) >= 20) {
			lastInfo.voltage = voltage;
			notifyVoltageChanged(oldInfo.voltage, voltage);
		}

		// Same rule with a threshold of 5: from 300, a reading of 304 is dropped and 305 is
		// reported.
		if (Math.abs(temperature - oldInfo.temperature) >= 5) {
			lastInfo.temperature = temperature;
			notifyTemperatureChanged(oldInfo.temperature, temperature);
		}

		if (lastInfo.health != oldInfo.health) {
			notifyHealthChanged(oldInfo.health, lastInfo.health);
		}
	}

	public static class BatteryInfo {
		public int status;
		public int health;
		public int level;
		public int scale;
		public int voltage;
		public int temperature;
		public int plugged;

		public BatteryInfo(int status, int health, int level, int scale, int voltage, int temperature, int plugged) {
			this.status = status;
			this.health = health;
			this.level = level;
			this.scale = scale;
			this.voltage = voltage;
			this.temperature = temperature;
			this.plugged = plugged;
		}

		@Override
		public String toString() {
			return "BatteryInfo{" + "status=" + status + ", health=" + health
					+ ", level=" + level + ", scale=" + scale + ", voltage=" + voltage
					+ ", temperature=" + temperature + ", plugged=" + plugged + '}';
		}
	}

	public static interface BatteryListener {
		// 监听状态的变化
		void onStatusChanged(int oldStatus, int newStatus, int plugged);

		// 监听健康状态的变化
		void onHealthChanged(int oldHealth, int newHealth);

		// 监听电池电量的变化
		void onLevelChanged(int oldLevel, int oldScale, int newLevel, int newScale);

		// 监听电池电压值的变化
		void onVoltageChanged(int oldVoltage, int newVoltage);

		// 监听电池温度的变化
		void onTemperatureChanged(int oldTemp, int newTemp);

		/**
		 * onReceive calls this only for the first broadcast after registration.
		 */
		void onInfoChanged(BatteryInfo info);
	}

	private void notifyHealthChanged(int oldHealth, int newHealth) {
		synchronized (listeners) {
			for (BatteryListener l : listeners) {
				l.onHealthChanged(oldHealth, newHealth);
			}
		}
	}

	private void notifyLevelChanged(int oldLevel, int oldScale, int newLevel, int newScale) {
		synchronized (listeners) {
			for (BatteryListener l : listeners) {
				l.onLevelChanged(oldLevel, oldScale, newLevel, newScale);
			}
		}
	}
	private void notifyInfoChanged(BatteryInfo info) {
		synchronized (listeners) {
			for (BatteryListener l : listeners) {
				l.onInfoChanged(info);
			}
		}
	}

	private void notifyStatusChanged(int oldStatus, int newStatus, int plugged) {
		synchronized (listeners) {
			for (BatteryListener l : listeners) {
				l.onStatusChanged(oldStatus, newStatus, plugged);
			}
		}
	}

	private void notifyTemperatureChanged(int oldTemp, int newTemp) {
		synchronized (listeners) {
			for (BatteryListener l : listeners) {
				l.onTemperatureChanged(oldTemp, newTemp);
			}
		}
	}

	private void notifyVoltageChanged(int oldVoltage, int newVoltage) {
		synchronized (listeners) {
			for (BatteryListener l : listeners) {
				l.onVoltageChanged(oldVoltage, newVoltage);
			}
		}
	}
}
