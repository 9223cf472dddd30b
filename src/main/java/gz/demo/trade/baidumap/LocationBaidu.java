/*
 * Starts a Baidu location fix and turns it into a province name, the school names for that
 * province and a search for nearby schools. The constructor shows the progress bar, hides the
 * refresh icon, then configures and starts the LocationClient. The inner listener takes the
 * result, cuts the address down to its province part, looks up the province code and school list,
 * and stores the list in MainFragment.infos. It then runs searchNearby on the given PoiSearch and
 * updates the views. The client is stopped after the first callback, whether the fix succeeded or
 * failed.
 */
package gz.demo.trade.baidumap;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;

import gz.demo.trade.fragment.MainFragment;
import gz.demo.trade.util.GetSchool;
import gz.demo.trade.util.ProvinceToProvinceCode;

import java.util.List;

/**
 * 该类是进行定位
 * 
 * @param context
 *            上下文
 * @param tv
 *            用于显示定位的省份的TextView
 * @param bar
 *            进度条，在定位的过程中将显示
 * @param iv
 *            刷新按钮，定位完全后显示
 * @param tv_school
 *            用于显示对应位置的学校TextView
 * @param poiSearch
 *            POI查询
 */
public class LocationBaidu {
	/**
	 * Registered with mLocClient in the constructor; every location result passes through this
	 * listener.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();
	private Context context;
	private TextView tv;
	double latitude;
	double longitude;
	private PoiSearch poiSearch;

	private ProgressBar bar;
	private ImageView iv;
	private MyLocationConfiguration.LocationMode mCurrentMode;
	LocationClient mLocClient;
	private String addrStr;
	private TextView tv_school;

	public LocationBaidu(Context context, TextView tv, ProgressBar bar,
			ImageView iv, TextView tv_school, PoiSearch poiSearch) {
		super();
		this.context = context;
		this.tv = tv;
		this.bar = bar;
		this.iv = iv;
		this.tv_school = tv_school;
		this.poiSearch = poiSearch;
		bar.setVisibility(View.VISIBLE);
		iv.setVisibility(View.GONE);
		mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
		mLocClient = new LocationClient(context);
		mLocClient.registerLocationListener(myListener); // 注册监听函数

		LocationClientOption option = new LocationClientOption();
		// bd09ll coordinates are what the listener later wraps in a LatLng for the POI search, so
		// the two stay in the same coordinate system.
		option.setCoorType("bd09ll");
		// A 1000 ms interval would repeat, but the listener calls stop() after its first callback,
		// so only one result is handled per start.
		option.setScanSpan(1000); // 定位间隔1000毫秒
		option.setIsNeedAddress(true); // 这个为true才可以getAddrStr()获取到
		option.setNeedDeviceDirect(true);
		mLocClient.setLocOption(option);
		mLocClient.start(); // 开始定位
	}

	public void onReceivePoi(BDLocation poiLocation) {
	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null) {
				return;
			}

			int locType = location.getLocType();
			// 此处的BDLocation为定位结果信息类，通过它的各种get方法可获取定位相关的全部结果
			Log.i("info", "定位返回码：" + locType);
			// Only locType 161 with a non-null address counts as success; every other code, or a
			// missing address, goes to the failure branch.
			if (locType == 161 && location.getAddrStr() != null) { // 无地址时无法得到省份
				latitude = location.getLatitude();
				longitude = location.getLongitude();

				addrStr = location.getAddrStr();
				Log.i("info", latitude + "," + longitude);
				Log.i("info", addrStr);
				// 只保留省份（或自治区、直辖市）部分
				if (addrStr.contains("省")) {
					// Keeps the text up to and including 省, e.g. "广东省广州市天河区" has 省 at index 2, and
					// substring(0, 3) gives "广东省".
					int indexOfPro = addrStr.indexOf("省");
					addrStr = addrStr.substring(0, indexOfPro + 1);
				} else if (addrStr.contains("自治区")) {
					// Adds 3, the length of 自治区, so "广西壮族自治区南宁市" becomes "广西壮族自治区".
					int indexOfDistrict = addrStr.indexOf("自治区");
					addrStr = addrStr.substring(0, indexOfDistrict + 3);
				} else if (addrStr.contains("市")) {
					// For municipalities the 市 itself is dropped: "北京市海淀区" becomes "北京". An
					// address with none of the three markers is kept whole.
					int indexOfCity = addrStr.indexOf("市");
					addrStr = addrStr.substring(0, indexOfCity);
				}

				String provinceCode = ProvinceToProvinceCode
						.toProvinceCode(addrStr); // 获取到的地址信息传进去用于获取该地址的省份ID
				// Integer.parseInt throws NumberFormatException if toProvinceCode returns null or
				// a non-numeric string. Nothing here catches it, so views would not be updated.
				List<String> info = new GetSchool()
						.getInfo(Integer.parseInt(provinceCode)); // 获取当前地址省份的所有学校名
				// 传值
				MainFragment.infos = info;

				// 搜索附近的学校
				LatLng latLng = new LatLng(latitude, longitude);
				// Searches within 2000 m for up to 20 schools, nearest first. Results go to the
				// result listener set on the passed-in PoiSearch, not to this class.
				poiSearch.searchNearby(new PoiNearbySearchOption()
						.keyword("学校").location(latLng).radius(2000)
						.pageCapacity(20)
						.sortType(PoiSortType.distance_from_near_to_far));

				tv.setText(addrStr);
				bar.setVisibility(View.GONE);
				iv.setVisibility(View.VISIBLE);
				// Clears the school field; only the province is filled in here.
				tv_school.setText("");
			} else {
				Toast.makeText(context, "定位失败，请稍后重试", Toast.LENGTH_SHORT)
						.show();
				bar.setVisibility(View.GONE);
				// On failure the views are reset the same way as on success, so the user can tap
				// refresh again.
				iv.setVisibility(View.VISIBLE);
			}
			// Runs on both branches, so one constructor call yields at most one handled fix.
			mLocClient.stop();
		}
	}
}
