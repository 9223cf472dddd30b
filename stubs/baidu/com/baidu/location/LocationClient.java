// Stand-in for the Baidu SDK (a device and a web service), written for this project.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * start() 在主线程报告一次定位：系统属性 trade.location = "纬度,经度,地址" 给出位置（161，无地址部分时地址为 null），
 * 未设置时报告失败（62，无地址）。stop() 之后不再报告。
 */
public class LocationClient {
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	/**
	 * The option is ignored here, unlike the Baidu SDK, where it sets the coordinate type, the
	 * scan interval and whether an address is filled in.
	 */
	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		started = true;
		String fix = System.getProperty("trade.location");
		final BDLocation location;
		if (fix == null) {
			location = new BDLocation(62, 0, 0, null);
		} else {
			String[] f = fix.split(",", 3);
			location = new BDLocation(161, Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()),
					f.length > 2 ? f[2].trim() : null);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
					if (started) {
						l.onReceiveLocation(location);
					}
				}
			}
		});
	}

	public void stop() {
		started = false;
	}
}
