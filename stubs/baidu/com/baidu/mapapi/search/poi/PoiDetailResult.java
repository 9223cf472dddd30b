// Stand-in for the Baidu SDK (a device and a web service), written for this project.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
	private String detailUrl;

	public String getDetailUrl() {
		return detailUrl;
	}
}
