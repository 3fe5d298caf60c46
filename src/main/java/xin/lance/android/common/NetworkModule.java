/*
 * Tracks connectivity, Wi-Fi on/off and mobile data-connection changes and fans them out to a
 * static listener list that all instances share. onRegister subscribes to the two broadcasts on
 * the manager's handler and attaches a PhoneStateListener whose callbacks are reposted to that
 * same handler, so this module's listener calls run on the handler's thread. Wi-Fi state is cached
 * so that only real flips are reported, while connectivity is reported on every broadcast.
 */
package xin.lance.android.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.ListIterator;
import java.util.Vector;

import xin.lance.android.utils.Logger;
import xin.lance.android.utils.NetworkUtils;

/**
 * 监听wifi开启/关闭 + 网络状态改变接收器
 */
public class NetworkModule extends ReceiverModule {
	
	/**
	 * Baseline read in onRegister; onReceive updates it before notifying listeners.
	 */
	private boolean wifiEnabled;

	private static final Vector<NetworkListener> listeners = new Vector<NetworkListener>();
	public static interface NetworkListener {
		/** 监听网络类型改变的变化 */
		void onConnectivityChanged(boolean available, String networkType);
		/** 监听Wifi状态变化 */
		void onWifiStateChanged(boolean enabled);
		/** 直接监听网络波动 */
		void onDataStateChanged(int state, String networkType);
		
	}

	public NetworkModule(ReceiverManager manager) {
		super(manager);
	}

	/**
	 * Static, so listeners can be added before the module exists or is registered.
	 */
	public static void addListener(NetworkListener l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}

	public static void removeListener(NetworkListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}
	
	@Override
	public void onRegister() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		getContext().registerReceiver(this, filter, null, getHandler());

		wifiEnabled = NetworkUtils.isWifiEnabled(getContext());
		
		TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// phoneStateListener is set by a field initializer, so it is already non-null when the
		// constructor finishes and onRegister runs.
		tm.listen(phoneStateListener , PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	}
	
	private PhoneStateListener phoneStateListener=new PhoneStateListener(){
		@Override
		public void onDataConnectionStateChanged(final int state, final int networkType) {
			super.onDataConnectionStateChanged(state, networkType);
			// state and networkType are final so that the Runnable can capture them for its later
			// run on the handler.
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					String name = NetworkUtils.generationName(networkType);
					synchronized (listeners) {
						for (ListIterator<NetworkListener> it = listeners.listIterator(); it.hasNext();) {
							NetworkListener l = it.next();
							l.onDataStateChanged(state, name);
						}
					}
				}
			});
		}
	};
	

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			// Availability and type are read from the context, not from the intent's extras.
			boolean success = NetworkUtils.isNetworkAvailable(context);
			String networkType = NetworkUtils.getNetworkType(context);
			Logger.debugWithTag("NetworkReceiver", "onReceive success:" + success);
			synchronized (listeners) {
				for (ListIterator<NetworkListener> it = listeners.listIterator(); it.hasNext();) {
					NetworkListener l = it.next();
					l.onConnectivityChanged(success, networkType);
				}
			}
		}
		
		else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			boolean enabled = NetworkUtils.isWifiEnabled(context);
			// A repeat of the known state sends nothing.
			if (enabled == wifiEnabled)
			{
				// wifi状态未改变
			}
			else
			{
				wifiEnabled = enabled;
				synchronized(listeners){
					for(ListIterator<NetworkListener> it=listeners.listIterator();it.hasNext();)
					{
						NetworkListener l=it.next();
						l.onWifiStateChanged(wifiEnabled);
					}
	            }
			}
		}
	}

}
