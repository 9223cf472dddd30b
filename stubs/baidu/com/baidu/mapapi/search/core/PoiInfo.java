// Stand-in for the Baidu SDK (a device and a web service), written for this project.
package com.baidu.mapapi.search.core;

public class PoiInfo {
	public String name;
}
