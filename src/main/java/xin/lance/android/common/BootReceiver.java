/*
 * Relays the boot-completed broadcast as onBootStateChanged(true) and the shutdown broadcast as
 * onBootStateChanged(false) to a static listener list that all instances share. Any other action
 * is ignored.
 */
package xin.lance.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ListIterator;
import java.util.Vector;

/**
 * 关机&开机 监听
*/
public class BootReceiver extends BroadcastReceiver {

	// 接受完消息后马上返回，如果需要更多时间，则启动服务，在onReceive中不能做耗时操作
	
	private static final Vector<BootListener> listeners = new Vector<BootListener>(); 
	public static interface BootListener
	{
		// 监听开关状态的变化
		void onBootStateChanged(boolean started);
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
		{
			// The lock is held across the whole loop because iterating a Vector is not atomic.
			synchronized(listeners) {
				for(ListIterator<BootListener> it = listeners.listIterator(); it.hasNext(); ) {
					BootListener l = it.next();
					l.onBootStateChanged(true);
				}
			}
		}
		else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN))
		{
			synchronized(listeners) {
				for(ListIterator<BootListener> it = listeners.listIterator(); it.hasNext(); ) {
					BootListener l = it.next();
					l.onBootStateChanged(false);
				}
			}
		}
	}
}
