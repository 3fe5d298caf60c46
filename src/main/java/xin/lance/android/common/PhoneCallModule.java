/*
 * Turns phone-state broadcasts into onRinging, onOffhook or onIdle calls on a per-instance
 * listener list. The EXTRA_STATE string is compared, ignoring case, against the three
 * TelephonyManager state constants, and any other value produces no call. Broadcasts are delivered
 * on the manager's handler.
 */
package xin.lance.android.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import java.util.Vector;

/**
 * 手机来电广播接收器
 */
public class PhoneCallModule extends ReceiverModule {

	private final Vector<CallStateListener> listeners = new Vector<CallStateListener>();

	public PhoneCallModule(ReceiverManager manager) {
		super(manager);
	}

	@Override
	public void onRegister() {
		IntentFilter filter = new IntentFilter();
		// This string is the value of TelephonyManager.ACTION_PHONE_STATE_CHANGED.
		filter.addAction("android.intent.action.PHONE_STATE");
		getContext().registerReceiver(this, filter, null, getHandler());
	}

	public void addListener(CallStateListener l) {
		synchronized(listeners) {
			listeners.add(l);
		}
	}

	public void removeListener(CallStateListener l) {
		synchronized(listeners) {
			listeners.remove(l);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

		if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {

			notifyRinging();

		} else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {

			notifyIdle();

		} else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

			notifyOffhook();

		}
	}

	public static interface CallStateListener {
		/** 来电响铃状态 */
		void onRinging();

		/** 正在通话状态 */
		void onOffhook();

		/** 空闲状态 */
		void onIdle();
	}

	private void notifyRinging() {
		// Each notify method holds the list's monitor for the whole loop, so listeners must not
		// add or remove listeners from within a callback.
		synchronized(listeners) {
			for (CallStateListener l : listeners) {
				l.onRinging();
			}
		}
	}

	private void notifyIdle() {
		synchronized(listeners) {
			for (CallStateListener l : listeners) {
				l.onIdle();
			}
		}
	}

	private void notifyOffhook() {
		synchronized(listeners) {
			for (CallStateListener l : listeners) {
				l.onOffhook();
			}
		}
	}
}
