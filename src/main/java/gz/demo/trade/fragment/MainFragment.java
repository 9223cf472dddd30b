/*
 * Builds a home screen with four parts. A swipe-to-refresh product area is fed by an HTTP GET
 * whose body goes to the host activity's handler. A three-page image banner has dot indicators and
 * advances on a timer while the fragment is started. Province and school pickers gate a search
 * that opens ClassificationActivity. Network and timer work run off the main thread and only post
 * Messages to activity.handler instead of touching views. The inflated view is cached, so the
 * setup in onCreateView runs once per fragment instance.
 */
package gz.demo.trade.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;

import gz.demo.trade.ClassificationActivity;
import gz.demo.trade.DelCookie;
import gz.demo.trade.HomeActivity;
import gz.demo.trade.R;
import gz.demo.trade.baidumap.LocationBaidu;
import gz.demo.trade.bean.ProvinceAndSchool;
import gz.demo.trade.util.GetProvince;
import gz.demo.trade.util.GetSchool;
import gz.demo.trade.util.ProvinceToProvinceCode;
import gz.demo.trade.view.WheelView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.ConnectionClosedException;
import org.apache.http.conn.ConnectTimeoutException;

public class MainFragment extends Fragment {
	public TextView tv_Province, tv_banner;
	private TextView tv_school;
	private ImageView iv_location, iv_first, iv_second, iv_third;
	private Button btn_search;
	public ListView lv_pro;
	private View view;
	public SwipeRefreshLayout swipeRefreshLayout;
	private String content;
	/**
	 * Message codes posted to activity.handler: success carries the response body in obj, while
	 * the two timeout codes are sent empty.
	 */
	private static final int SEARCHSUCCESS = 273;
	protected static final int SOCKETTIMEOUT = 265;
	protected static final int CONNECTTIMEOUT = 264;

	private HomeActivity activity;
	private PoiSearch poiSearch;
	private View dialogView;
	/**
	 * Read by the POI listener, which checks whether each place name contains one of these
	 * entries.
	 */
	public static List<String> infos;// 存储过滤学校后的列表
	private String strProvince;
	private String onScrollSchoolItem;
	/**
	 * Last index reported by the province wheel; it is kept across dialogs, because only
	 * strProvince is reset when a dialog opens.
	 */
	private int onScrollSeletedIndex;
	private int selectedIndexNow;
	private LocationBaidu locationBaidu;
	private ProgressBar bar_location;
	private LinearLayout ll_banner;
	private int current;
	private int[] imgs = { R.drawable.banner_bike,R.drawable.banner_book,
			R.drawable.banner_photo };
	private List<ImageView> list = new ArrayList<ImageView>();
	public static ViewPager viewPager;
	/**
	 * Page index used by the auto-advance task; onPageSelected keeps it in step with manual
	 * swipes.
	 */
	private int currentItem;
	private ScheduledExecutorService scheduledExecutor;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("onCreate");
		activity = (HomeActivity) getActivity();
		// The view is created once and reused on later calls, so listeners and the first load are
		// not set up again when the fragment is re-shown.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_main, null);

			// setRefresh reads the view field, so it must run after the inflate above; init must
			// run before initEvent, which attaches listeners to the views it looks up.
			setRefresh();
			init(view);
			initEvent();
			initPoi();
			if (HomeActivity.netState) {
				swipeRefreshLayout.setRefreshing(true);
				loadProInfo();
			}
		}
		ViewGroup parent = (ViewGroup) view.getParent();
		// A View can have only one parent, so the cached view is detached from its old container
		// before the framework adds it again.
		if (parent != null) {
			parent.removeView(view);
		}

		return view;
	}

	private void initPoi() {
		poiSearch = PoiSearch.newInstance();
		OnGetPoiSearchResultListener poiListener = new OnGetPoiSearchResultListener() {
			public void onGetPoiResult(PoiResult result) {
				// 获取POI检索结果
				if (result.error != SearchResult.ERRORNO.NO_ERROR) {
					System.out.println("ERROR," + result.error);// 打印错误码
				} else {
					// Each POI name is checked against every infos entry in order, and the first
					// match fills the school field. The return then ends both loops, so later POIs
					// cannot overwrite it.
					List<PoiInfo> allPoi = result.getAllPoi();
					if (allPoi != null && allPoi.size() > 0) {
						for (PoiInfo info : allPoi) {
							System.out.println(info.name);
							for (int i = 0; i < infos.size(); i++) {
								if (info.name.contains(infos.get(i))) {
									Log.i("info", infos.get(i) + "");
									tv_school.setText(infos.get(i));
									return;
								}
							}
						}
					}
				}
			}

			public void onGetPoiDetailResult(PoiDetailResult result) {
				// 获取Place详情页检索结果
				System.out.println(result.getDetailUrl());
			}
		};
		poiSearch.setOnGetPoiSearchResultListener(poiListener);
	}

	public void loadProInfo() {
		// The request runs off the main thread, and results go back through activity.handler:
		// SEARCHSUCCESS carries the body, and timeouts send SOCKETTIMEOUT or CONNECTTIMEOUT. A
		// closed connection or any other exception is reported as SOCKETTIMEOUT too.
		new Thread() {
			public void run() {
				try {
					// loadURL throws on connect or read timeouts and passes the body on to
					// InputStreamForNet, which posts it to the handler.
					String actionUrl = "http://trade.example/index.php?action=newPro";
					loadURL(actionUrl);
				} catch (SocketTimeoutException e) {
					Log.i("Exception", "响应超时");
					activity.handler.sendEmptyMessage(SOCKETTIMEOUT);
				} catch (ConnectTimeoutException e) {
					Log.i("Exception", "连接超时");
					activity.handler.sendEmptyMessage(CONNECTTIMEOUT);
				} catch (ConnectionClosedException e) {
					Log.i("Exception", "无网络");
					activity.handler.sendEmptyMessage(SOCKETTIMEOUT);
				} catch (Exception e) {
					activity.handler.sendEmptyMessage(SOCKETTIMEOUT);
				}
			}
		}.start();
	}

	private void initEvent() {

		btn_search.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (TextUtils.isEmpty(tv_school.getText().toString())) {
					Toast.makeText(getActivity(), "请选择学校", Toast.LENGTH_SHORT)
							.show();
				} else {
					Intent intent = new Intent(getActivity(),
							ClassificationActivity.class);
					intent.putExtra("school", tv_school.getText().toString());
					intent.putExtra("isType", false);
					// Request code 0; when this activity comes back canceled, onActivityResult
					// starts DelCookie.
					startActivityForResult(intent,0);
				}
			}
		});
		iv_second.setOnClickListener(new ViewPagerImageCurrent());
		iv_first.setOnClickListener(new ViewPagerImageCurrent());
		iv_third.setOnClickListener(new ViewPagerImageCurrent());
		iv_location.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// A new LocationBaidu is created on each tap, and it gets the shared poiSearch so
				// its results reach the listener set up in initPoi.
				new LocationBaidu(getActivity(), tv_Province, bar_location,
						iv_location, tv_school,poiSearch);
			}

		});
		tv_Province.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// strProvince is cleared on each open, so pressing OK without scrolling the wheel
				// writes an empty province unless the stored index is 2.
				strProvince = "";
				final String orgProv = tv_Province.getText().toString();
				dialogView = LayoutInflater.from(getActivity()).inflate(
						R.layout.view_wheel_provincel, null);
				// 获取省份
				final WheelView wv_province = (WheelView) dialogView
						.findViewById(R.id.wheel_view_wv_left);
				// 设置显示效果，上、中、下
				wv_province.setOffset(2);
				// 获取省份信息
				List<ProvinceAndSchool> info = GetProvince.getInfo();
				// 设置显示的省
				wv_province.setItemsLeft(info);
				// 得到点选处的选项
				wv_province
						.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
							@Override
							public void onSelected(int selectedIndex, String item) {
								Log.i("info", selectedIndex + ".." + item);
								onScrollSeletedIndex = selectedIndex;
								strProvince = item;

								// The school is cleared as soon as the wheel lands on a different
								// province, even if the dialog is then dismissed without OK.
								if (!orgProv.equals(strProvince)) {
									tv_school.setText("");
								}
							}
						});

				new AlertDialog.Builder(getActivity())
						.setTitle("选择省份")
						.setView(dialogView)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										selectedIndexNow = onScrollSeletedIndex;
										// When the last reported index is 2, the province text
										// shown before the dialog opened is restored instead of
										// the wheel's item.
										if (selectedIndexNow == 2) {
											tv_Province.setText(orgProv);
										} else {
											tv_Province.setText(strProvince);
										}
									}
								}).show();
			}
		});

		tv_school.setOnClickListener(new View.OnClickListener() {
			private int size;

			public void onClick(View arg0) {
				// The province text must be non-empty before any school list is loaded.
				if (tv_Province.getText().equals("")) {
					Toast.makeText(getActivity(), "请填写所在省份", Toast.LENGTH_LONG)
							.show();
				} else {
					// 获取省份
					String locaProvince = tv_Province.getText().toString();
					System.out.println(locaProvince + "locaProvince");
					// The province name is converted to a code, then parsed as an int to choose
					// the school list from GetSchool.
					String provinceCode = ProvinceToProvinceCode.toProvinceCode(locaProvince);
					Log.i("info", provinceCode + "省份转编码");

					// Reset per dialog, so OK without any wheel callback sets the school field to
					// an empty string.
					onScrollSchoolItem = "";
					dialogView = LayoutInflater.from(getActivity()).inflate(
							R.layout.view_wheel_school, null);
					// 获取学校
					final WheelView wv_school = (WheelView) dialogView
							.findViewById(R.id.wheel_view_wv_right);
					// 设置显示效果，上、中、下
					wv_school.setOffset(2);
					// 设置显示的学校
					wv_school.setItemsRight(new GetSchool()
							.getInfo(Integer.parseInt(provinceCode)));
					// This running total is kept in the listener object, so it grows with every
					// open of the dialog and is only printed.
					size = size
							+ new GetSchool().getInfo(
									Integer.parseInt(provinceCode)).size();
					System.out.println(size);
					// 得到点选处的选项
					wv_school
							.setOnWheelViewListener(new WheelView.OnWheelViewListener() {

								@Override
								public void onSelected(int selectedIndex,
										String item) {
									onScrollSchoolItem = item;
								}
							});
					new AlertDialog.Builder(getActivity())
							.setTitle("选择学校")
							.setView(dialogView)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											tv_school
													.setText(onScrollSchoolItem);
										}
									}).show();
				}
			}

		});
	}

	private void init(View view) {
		tv_Province = (TextView) view.findViewById(R.id.tv_main_province);
		tv_school = (TextView) view.findViewById(R.id.tv_main_school);
		iv_location = (ImageView) view.findViewById(R.id.iv_main_locationIcon);
		bar_location = (ProgressBar) view.findViewById(R.id.pb_main_locationPro);
		tv_banner = (TextView) view.findViewById(R.id.tv_main_bottomBanner);
		btn_search = (Button) view.findViewById(R.id.btn_main_search);
		lv_pro = (ListView) view.findViewById(R.id.lv_main_newPro);
		viewPager = (ViewPager) view.findViewById(R.id.vp_main_banner);
		ll_banner = (LinearLayout) view.findViewById(R.id.linear_main_banner);
		iv_first = (ImageView) view.findViewById(R.id.iv_bannerFirst_main);
		iv_second = (ImageView) view.findViewById(R.id.iv_bannerSecond_main);
		iv_third = (ImageView) view.findViewById(R.id.iv_bannerThird_main);
		// The dot images are kept at indexes 0 to 2 of list; onPageSelected recolors them by those
		// indexes.
		list.add(iv_first);
		list.add(iv_second);
		list.add(iv_third);
		 // Keeps the list from taking focus inside the refresh layout.
		 lv_pro.setFocusable(false);

		initViewPagerData(viewPager);
	}

	private void initViewPagerData(ViewPager viewPager) {
		// 1.添加页面变化的监听器
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// 当一个页面被选中时调用
			@Override
			public void onPageSelected(int position) {
				// Marks page position blue and the other two dots grey; for example, position 1
				// gives grey, blue, grey.
				currentItem = position;
				current = position;
				for (int i = 0; i < imgs.length; i++) {
					// 判断当前item
					if (i != position) {
						list.get(i).setImageResource(R.drawable.point_grey);
					} else {
						list.get(position).setImageResource(R.drawable.point_blue);
					}
				}
			}

			// 当页面滚动过程中调用计算偏移量
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			// 当页面滚动状态发生改变时调用
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// 2.设置适配器
		viewPager.setAdapter(new PagerAdapter() {
			// 3.获取页面的条目个数
			@Override
			public int getCount() {
				// Three pages, one per entry in imgs.
				return imgs.length;
			}

			// 4.判断View和Object是否相等
			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the ImageView itself as the page key, so identity
				// comparison is enough.
				return view == object;
			}

			// 5.初始化一个条目, ViewPager要展示的条目
			// 参数1：容器viewPager 参数2：初始化的条目的位置
			@Override
			public Object instantiateItem(ViewGroup container, final int position) {
				// Each banner opens the category that matches its image in imgs: 0, 1, 2.

				ImageView imageView = new ImageView(getActivity());
				imageView.setImageResource(imgs[position]);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setClickable(true);
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						switch (position) {
						case 0:
							Intent intent1 = new Intent(getActivity(),ClassificationActivity.class);
							intent1.putExtra("type", "交通工具");
							intent1.putExtra("isType", true);
							startActivity(intent1);
							break;

						case 1:
							// 书
							Intent intent2 = new Intent(getActivity(),ClassificationActivity.class);
							intent2.putExtra("type", "书籍周刊");
							intent2.putExtra("isType", true);
							startActivity(intent2);
							break;
						case 2:
							// 相机
							Intent intent3 = new Intent(getActivity(),ClassificationActivity.class);
							intent3.putExtra("type", "相机");
							intent3.putExtra("isType", true);
							startActivity(intent3);
							break;
						}
					}
				});
				// Page views are also appended to list, after the three dots, and destroyItem
				// removes them again.
				container.addView(imageView);
				list.add(imageView);
				return imageView;
			}

			// 6.销毁一个条目
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
				list.remove(object);
			}

		});
		// Marks the first dot blue and the other two grey before any page is selected.
		for (int i = 0; i < 3; i++) {
			if (i == 0) {
				 list.get(i).setImageResource(R.drawable.point_blue);
			}else {
				list.get(1).setImageResource(R.drawable.point_grey);
				list.get(2).setImageResource(R.drawable.point_grey);
			}
		}
	}

	class ViewPagerImageCurrent implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Tapping dot 0, 1 or 2 jumps the banner to the page with the same index.
			int id = view.getId();
			switch (id) {
			case R.id.iv_bannerFirst_main:
				viewPager.setCurrentItem(0);
				break;
			case R.id.iv_bannerSecond_main:
				viewPager.setCurrentItem(1);
				break;
			case R.id.iv_bannerThird_main:
				viewPager.setCurrentItem(2);
				break;
			}
		}
	}

	private void loadURL(String actionUrl) throws MalformedURLException, IOException,
			ProtocolException {
		URL url = new URL(actionUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		// Both timeouts are 3000 ms; going over them throws the timeout exceptions that
		// loadProInfo turns into handler codes.
		conn.setReadTimeout(3000);
		conn.setConnectTimeout(3000);
		InputStream inputStream = conn.getInputStream();
		Log.i("info", "order...");
		InputStreamForNet(inputStream);
	}

	private void InputStreamForNet(InputStream is) {
		try {
			// Lines are appended without separators, so the posted body has all line breaks
			// removed.
			BufferedReader bf = new BufferedReader(new InputStreamReader(is));
			StringBuffer buff = new StringBuffer();
			String line = "";
			while ((line = bf.readLine()) != null) {
				buff.append(line);
			}
			Message msg = new Message();
			msg.obj = buff.toString();
			msg.what = SEARCHSUCCESS;
			activity.handler.sendMessage(msg);
			Log.i("info", "查找产品信息=" + buff.toString());
		} catch (IOException e) {
			e.printStackTrace();
			// A read failure is reported with the same code as a timeout.
			activity.handler.sendEmptyMessage(SOCKETTIMEOUT);
		}

	}

	private class ViewPagerTask implements Runnable {
		public void run() {
			// Wraps around the pages: with currentItem 2 and three images, (2 + 1) % 3 = 0, so the
			// next post selects the first banner.
			currentItem = (currentItem + 1) % imgs.length;
			Message message = new Message();
			message.obj = currentItem;
			// The next page index goes out as obj under code 274 for the activity's handler to
			// apply on the main thread.
			message.what = 274;
			activity.handler.sendMessage(message);
		}
	}

	private void setRefresh() {
		swipeRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipeRefreshLayout);
		ViewTreeObserver vto = swipeRefreshLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				// 修改进度条高度，风格要统一
				DisplayMetrics metrics = getResources().getDisplayMetrics();

				// Pull distance is the smaller of 40% of the parent height and 120 dp. For
				// example, a 1000 px parent at density 2 gives min(400, 240) = 240 px.
				Float mDistanceToTriggerSync = Math.min(
						((View) swipeRefreshLayout.getParent()).getHeight() * 0.4f,
						120 * metrics.density);

				try {
					// Writes the library's private trigger-distance field by reflection; if the
					// field is not found, the error is printed and the default distance stays.
					Field field = SwipeRefreshLayout.class
							.getDeclaredField("mDistanceToTriggerSync");
					field.setAccessible(true);
					field.setFloat(swipeRefreshLayout, mDistanceToTriggerSync);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// remove這個listener
				ViewTreeObserver obs = swipeRefreshLayout.getViewTreeObserver();
				// Removing the listener makes this run only after the first layout. The older
				// method name is used where removeOnGlobalLayoutListener does not exist (before
				// API 16).
				try {
					obs.removeOnGlobalLayoutListener(this);
				} catch (NoSuchMethodError e) {
					obs.removeGlobalOnLayoutListener(this);
				}

			}
		});
		// 设置进度条颜色
		swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#50def3"),
				Color.parseColor("#ffffff"), Color.parseColor("#aaffff"),
				Color.parseColor("#ffffff"));
		// 创建一个监听的对象
		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// 加载数据改变ui
						if (HomeActivity.netState) {
							// Without network the spinner is stopped at once; otherwise it keeps
							// spinning until the result reaches the handler.
							loadProInfo();
						} else {
							swipeRefreshLayout.setRefreshing(false);
						}
					}
				});

	}

	@Override
	public void setArguments(Bundle args) {
		// The title is read before the superclass stores the bundle; a null bundle would throw
		// here.
		content = args.getString("title");
		super.setArguments(args);
	}

	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		// Each row is measured with unspecified size, and half a divider height is added per row.
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
			// listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
			totalHeight += listView.getDividerHeight() / 2;
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// The full divider height is added once more for each gap between rows; with no rows this
		// term is minus one divider.
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // DelCookie is started whenever ClassificationActivity returns without setting OK.
		 if(resultCode == Activity.RESULT_CANCELED){
			Intent intent=new Intent(getActivity(), DelCookie.class);
			getActivity().startService(intent);
		 }
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();
		// A new executor is made on each start because a shut-down executor cannot be reused. The
		// first advance comes 3 seconds after start, then every 3 seconds.
		scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutor.scheduleAtFixedRate(new ViewPagerTask(), 3, 3, TimeUnit.SECONDS);
	}

	@Override
	public void onStop() {
		// Stops the auto-advance while the fragment is not visible; onStart creates a fresh one.
		scheduledExecutor.shutdown();
		super.onStop();
	}
}
