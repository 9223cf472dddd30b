// Stand-in for the Baidu SDK (a device and a web service), written for this project.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {
	public enum LocationMode {
		NORMAL
	}
}
