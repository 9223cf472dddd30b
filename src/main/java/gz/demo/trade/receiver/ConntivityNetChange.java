/*
 * Receives broadcasts, checks whether Wi-Fi or mobile data is connected, and tells a single
 * registered listener either that connectivity is lost or that it is back. setChangeListener must
 * run before the receiver gets any broadcast, because onReceive calls the listener directly.
 */
package gz.demo.trade.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConntivityNetChange extends BroadcastReceiver {

	public onConntivityChangeListener changeListener;

	@Override
	public void onReceive(Context context, Intent intent) {

		// 请求系统的连接通信服务
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		NetworkInfo mobNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// 设备可能没有某种网络类型，此时返回null
		if ((wifiNetworkInfo == null || !wifiNetworkInfo.isConnected())
				&& (mobNetworkInfo == null || !mobNetworkInfo.isConnected())) {
			changeListener.conntivityBreak();
		}else{
			// Resume fires on every broadcast where at least one network is connected, not only
			// after a break.
			changeListener.conntivityResume();
		}
	}

	
	public interface onConntivityChangeListener {
		/**
		 * 网络连接断开
		 */
		public void conntivityBreak();
		/**
		 * 网络重连
		 */
		public void conntivityResume();
	}
	
	public void setChangeListener(onConntivityChangeListener changeListener) {
		this.changeListener = changeListener;
	}
}
