/*
 * Hosts the four-page home screen: a ViewPager of fragments kept in step with four tab labels, a
 * Handler that other code sends results to, and connectivity tracking. onCreate reads the current
 * network state, builds the pager, registers the network receiver, and starts the chat socket
 * service when the login preferences mark a user as logged in. The handler fills the first page's
 * product list and ends its refresh spinner. The static netState flag is written by the receiver
 * callbacks and read by showNetState to show or hide the offline banner.
 */
package gz.demo.trade;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import gz.demo.trade.adapter.MainFragmentProAdapter;
import gz.demo.trade.adapter.RegisterFragmentAdapter;
import gz.demo.trade.bean.ProductClassification;
import gz.demo.trade.fragment.ClassificationFragment;
import gz.demo.trade.fragment.LoginFragment;
import gz.demo.trade.fragment.MainFragment;
import gz.demo.trade.fragment.MessageFragment;
import gz.demo.trade.product.activity.ShowProductionActivity;
import gz.demo.trade.receiver.ConntivityNetChange;
import gz.demo.trade.util.JsonUtil;
import gz.demo.trade.websocket.ClientSocketConnectService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 主界面：首页、分类、消息、我的 四个标签
 */
public class HomeActivity extends FragmentActivity {
	/**
	 * Static, so it is shared by every instance; set in onCreate from the active network and then
	 * by the connectivity listener.
	 */
	public static boolean netState; // 是否有网络
	private ViewPager vp_home;
	private TextView[] tabs;
	private MainFragment mainFragment;
	private ConntivityNetChange netChange;

	/**
	 * Created on the main thread, so messages run there; obj holds a Bitmap, a JSON string or an
	 * Integer depending on what.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 272: // 登录用户的头像
				if (msg.obj != null) {
					LoginFragment.civ_icon.setImageBitmap((Bitmap) msg.obj);
				}
				break;
			case 273: // 最新发布的商品
				// The spinner is stopped before parsing, so it ends even when the JSON below
				// fails.
				mainFragment.swipeRefreshLayout.setRefreshing(false);
				try {
					JSONObject json = new JSONObject((String) msg.obj);
					// Any result other than "success" leaves the current adapter and click
					// listener in place.
					if (json.getString("result").equals("success")) {
						final ArrayList<ProductClassification> list = (ArrayList<ProductClassification>) JsonUtil
								.getInstance().fromJSON(new TypeToken<ArrayList<ProductClassification>>() {
								}.getType(), json.getString("resData"));
						mainFragment.lv_pro.setAdapter(new MainFragmentProAdapter(HomeActivity.this, list,
								getResources().getDisplayMetrics().widthPixels));
						mainFragment.setListViewHeightBasedOnChildren(mainFragment.lv_pro);
						mainFragment.lv_pro.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								Intent intent = new Intent(HomeActivity.this, ShowProductionActivity.class);
								// The whole list goes as one Serializable extra with the tapped
								// index, so ProductClassification must stay Serializable.
								intent.putExtra("proList", list);
								intent.putExtra("proListIndex", position);
								startActivity(intent);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 274: // 轮播图翻页
				// obj must be an Integer page index, or the cast throws.
				MainFragment.viewPager.setCurrentItem((Integer) msg.obj);
				break;
			case 264: // 连接超时
				mainFragment.swipeRefreshLayout.setRefreshing(false);
				Toast.makeText(getApplicationContext(), "连接超时", Toast.LENGTH_SHORT).show();
				break;
			case 265: // 响应超时
				mainFragment.swipeRefreshLayout.setRefreshing(false);
				Toast.makeText(getApplicationContext(), "网络不佳，请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; requesting a window feature after content is added
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_home);
		NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network and an active but unconnected one both count as offline.
		netState = info != null && info.isConnected();
		// initPager must run first, because the callbacks registered in initNetChange call
		// showNetState, which reads mainFragment.
		initPager();
		initNetChange();
		SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
		if (sp.getBoolean("isLogin", false)) { // 已登录则连接聊天服务
			Intent service = new Intent(this, ClientSocketConnectService.class);
			service.putExtra("userId", sp.getString("userId", null));
			startService(service);
		}
	}

	/**
	 * Builds the four pages in tab order (home, classification, message, me) and wires the tabs:
	 * tapping tab i shows page i, and each page change marks only its own tab as selected. Only
	 * the home page gets a title argument.
	 */
	private void initPager() {
		mainFragment = new MainFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", "首页");
		mainFragment.setArguments(bundle);
		List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(mainFragment);
		fragments.add(new ClassificationFragment());
		fragments.add(new MessageFragment());
		fragments.add(new LoginFragment());
		vp_home = (ViewPager) findViewById(R.id.vp_home);
		vp_home.setAdapter(new RegisterFragmentAdapter(getSupportFragmentManager(), fragments));
		// With four pages, a limit of 3 keeps every page alive, so switching tabs never destroys a
		// fragment's view.
		vp_home.setOffscreenPageLimit(3);
		tabs = new TextView[] { (TextView) findViewById(R.id.tv_home_tabMain),
				(TextView) findViewById(R.id.tv_home_tabClass), (TextView) findViewById(R.id.tv_home_tabMsg),
				(TextView) findViewById(R.id.tv_home_tabMe) };
		for (int i = 0; i < tabs.length; i++) {
			// Copied into a final local so each listener keeps its own index.
			final int index = i;
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					vp_home.setCurrentItem(index);
				}
			});
		}
		// onPageSelected does not fire for the first page, so its tab is marked here.
		tabs[0].setSelected(true);
		vp_home.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < tabs.length; i++) {
					tabs[i].setSelected(i == position);
				}
			}
		});
	}

	/**
	 * 网络变化时更新 netState 和首页的无网络提示
	 */
	private void initNetChange() {
		// The banner exists only after MainFragment has built its view, so the state is applied
		// then as well as on each connectivity change; false means child fragments are not
		// watched.
		getSupportFragmentManager().registerFragmentLifecycleCallbacks(
				new FragmentManager.FragmentLifecycleCallbacks() {
					@Override
					public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle b) {
						if (f == mainFragment) {
							showNetState();
						}
					}
				}, false);
		netChange = new ConntivityNetChange();
		netChange.setChangeListener(new ConntivityNetChange.onConntivityChangeListener() {
			@Override
			public void conntivityBreak() {
				netState = false;
				showNetState();
			}

			@Override
			public void conntivityResume() {
				netState = true;
				showNetState();
			}
		});
		// Paired with unregisterReceiver in onDestroy; the two calls must stay together.
		registerReceiver(netChange, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private void showNetState() {
		// Null until MainFragment's view exists; early connectivity events are skipped and the
		// lifecycle callback applies the state once the view is created.
		if (mainFragment.tv_banner != null) {
			mainFragment.tv_banner.setVisibility(netState ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(netChange);
		super.onDestroy();
	}
}
