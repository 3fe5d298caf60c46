/*
 * Reports changes of the music stream volume to a static listener list. onRegister records the
 * current volume before subscribing. Each matching broadcast rereads the volume and drops it if
 * unchanged; otherwise it notifies with the old and new values and then stores the new one.
 */
package xin.lance.android.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.Vector;

import xin.lance.android.utils.CommonUtils;
import xin.lance.android.utils.Logger;

/**
 * 手机音量变化接收器
 */
public class VolumeModule extends ReceiverModule {
	
	private static final String LOG_TAG = VolumeModule.class.getName();

	private int volume = 0;

	public VolumeModule(ReceiverManager manager) {
		super(manager);
	}
	
	@Override
	public void onRegister() {
		volume = CommonUtils.getVolume(getContext());
		IntentFilter filter = new IntentFilter();
		// The registerReceiver call below passes no handler, so onReceive runs on the app's main
		// thread rather than on the manager's handler.
		filter.addAction("android.media.VOLUME_CHANGED_ACTION");
		
		// 注册系统广播器
		getContext().registerReceiver(this, filter);
	}
	
	/** 是否音量改变了 */
	private boolean isMusicVolumeChanged(Intent intent) {
		// The stream-type extra defaults to -1, so a broadcast without it never matches
		// STREAM_MUSIC.
		return (intent.getAction() != null) && (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) && (intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (isMusicVolumeChanged(intent)) {
			int vol = CommonUtils.getVolume(context);
			if (volume == vol) {
				return;
			}
			Logger.debugWithTag(LOG_TAG, "musicVolumeChange " + vol);
			// Notifying before the update passes the old value: a change from 5 to 7 gives (5, 7),
			// and then volume becomes 7.
			notifyVolumeChanged(volume, vol);
			volume = vol;
		}
	}

	private void notifyVolumeChanged(int oldValue, int newValue) {
		synchronized (listeners) {
			for (VolumeListener l : listeners)
				l.onVolumeChanged(oldValue, newValue);
		}
	}

	public static interface VolumeListener {
		/** 监听音量的变化 */
		void onVolumeChanged(int oldValue, int newValue);
	}

	private static final Vector<VolumeListener> listeners = new Vector<VolumeListener>();
}
