// Stand-in for the Baidu SDK (a device and a web service), written for this project.
package com.baidu.location;

/** 定位参数：这里只报告一次定位，参数不改变结果 */
public class LocationClientOption {
	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
	}
}
