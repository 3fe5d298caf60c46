/*
 * Logs the action of each broadcast it receives and does nothing else.
 */
package xin.lance.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import xin.lance.android.utils.Logger;

/**
 * 手机语言改动后，广播接收器
 */
public class LocaleChangeReceiver extends BroadcastReceiver {
	
	private static final String LOG_TAG = "LocaleChangeReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debugWithTag(LOG_TAG, "onReceive:" + intent.getAction());
	}

}
