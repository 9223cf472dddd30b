/*
 * Initializes the Baidu map SDK with the application context when the process starts, before any
 * activity runs.
 */
package gz.demo.trade.baidumap;

import android.app.Application;

import com.baidu.mapapi.SDKInitializer;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		/***
		 * 初始化百度地图SDK
		 */
		SDKInitializer.initialize(getApplicationContext());
		
	}

}
