/*
 * Base broadcast receiver for modules owned by a ReceiverManager. Its context and handler come
 * from that manager; subclasses override onRegister to subscribe and onMessage to handle the
 * messages the manager fans out.
 */
package xin.lance.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * 通知接收器模块
 */
public abstract class ReceiverModule extends BroadcastReceiver {
	
	private ReceiverManager manager;

	public ReceiverModule(ReceiverManager manager) {
		super();
		this.manager = manager;
	}

	public ReceiverManager getManager() {
		return manager;
	}

	public Context getContext() {
		return getManager().getContext();
	}

	public Handler getHandler() {
		return getManager().getHandler();
	}
	
	/** 向服务添加接收器 */
	public void onRegister() {
	}
	
	/** 手动构造的消息，在onMessage又发送给其他的ReceiverModule */
	public void onMessage(Message msg) {
	}
	
}
