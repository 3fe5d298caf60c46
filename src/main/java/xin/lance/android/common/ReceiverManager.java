/*
 * Singleton that owns the receiver modules: start creates and registers the battery, network,
 * phone-call and volume modules, and onMessage hands each incoming Message to every module.
 * Modules are keyed by their class's toString, so getModule finds only an exact class and returns
 * null before start.
 */
package xin.lance.android.common;

import android.content.Context;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

import xin.lance.android.utils.BaseHandlerThread;

/**广播接收器模块管理器*/
public class ReceiverManager extends BaseHandlerThread{
	private static final String LOG_TAG = "xin.lance.android.common.f";
	
	private Map<String, ReceiverModule> modules = new HashMap<String, ReceiverModule>();
	
	private static final ReceiverManager INSTANCE = new ReceiverManager();
	
	private <T extends ReceiverModule> void registerModule(T module) {
		// onRegister runs before the map entry is written; a second module of the same class would
		// replace the first entry while both stay registered.
		module.onRegister();
		modules.put(module.getClass().toString(), module);
	}
	
	private <T extends ReceiverModule> T findModule(Class<T> cls) {
		return (T)modules.get(cls.toString());
	}
	
	public static ReceiverManager getInstance() {
		return INSTANCE;
	}
	
	public static <T extends ReceiverModule> T getModule(Class<T> cls) {
		return getInstance().findModule(cls);
	}
	
	/** 获取模块的线程名称 */
	@Override
	protected String getThreadName() {
		return LOG_TAG;
	}
	
	@Override
	public void start(Context applicationContext) {
		super.start(applicationContext);
		
		// 电池通知模块
		registerModule(new BatteryModule(this));
		// 监听网络变化通知模块
		registerModule(new NetworkModule(this));
		// 手机来电广播接收器
		registerModule(new PhoneCallModule(this));
		// 音量广播接收器
		registerModule(new VolumeModule(this));
	}
	
	@Override
	protected void onMessage(Message msg) {
		// 将消息分发给各模块
		for (ReceiverModule module : modules.values()) {
			module.onMessage(msg);
		}
	}

}
