// Stand-in for the Baidu SDK (a device and a web service), written for this project.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	/** 这里没有需要初始化的东西 */
	public static void initialize(Context context) {
	}
}
