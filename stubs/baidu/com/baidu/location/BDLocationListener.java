// Stand-in for the Baidu SDK (a device and a web service), written for this project.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
