// Stand-in for the Baidu SDK (a device and a web service), written for this project.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** 周边检索：在下表的地点中找名称或类别含关键字、在半径内的，由近到远，结果在主线程回调 */
public class PoiSearch {
	// 名称，类别，纬度，经度（真实地点的近似位置）
	private static final String[][] PLACES = {
			{ "华南理工大学(大学城校区)", "学校", "23.0478", "113.4070" },
			{ "广东工业大学(大学城校区)", "学校", "23.0393", "113.3965" },
			{ "中山大学(东校区)", "学校", "23.0665", "113.3905" },
			{ "华南师范大学(大学城校区)", "学校", "23.0570", "113.3840" },
			{ "广州大学(大学城校区)", "学校", "23.0385", "113.3730" },
			{ "大学城中心体育场", "体育场馆", "23.0535", "113.3935" },
			{ "GOGO新天地", "购物中心", "23.0640", "113.3955" },
			{ "广东科学中心", "科技馆", "23.0435", "113.3660" },
			{ "北京大学", "学校", "39.9925", "116.3055" },
			{ "清华大学", "学校", "40.0000", "116.3260" },
			{ "中国人民大学", "学校", "39.9700", "116.3180" } };

	private OnGetPoiSearchResultListener listener;

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns nothing here, unlike the Baidu SDK, whose searchNearby returns a boolean telling
	 * whether the request was sent.
	 */
	public void searchNearby(final PoiNearbySearchOption option) {
		List<String[]> found = new ArrayList<String[]>();
		for (String[] p : PLACES) {
			if ((p[0].contains(option.keyword) || p[1].contains(option.keyword))
					&& distance(option.location, p) <= option.radius) {
				found.add(p);
			}
		}
		Collections.sort(found, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				return Double.compare(distance(option.location, a), distance(option.location, b));
			}
		});
		List<PoiInfo> pois = new ArrayList<PoiInfo>();
		for (String[] p : found.subList(0, Math.min(found.size(), option.pageCapacity))) {
			PoiInfo info = new PoiInfo();
			// Only the name is set, unlike the Baidu SDK, whose results also carry the place's
			// location, address and uid.
			info.name = p[0];
			pois.add(info);
		}
		final PoiResult result = new PoiResult(pois);
		final OnGetPoiSearchResultListener l = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				l.onGetPoiResult(result);
			}
		});
	}

	/** 大圆距离，单位米 */
	private static double distance(LatLng from, String[] place) {
		double p1 = Math.toRadians(from.latitude), p2 = Math.toRadians(Double.parseDouble(place[2]));
		double dLng = Math.toRadians(Double.parseDouble(place[3]) - from.longitude);
		double h = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
