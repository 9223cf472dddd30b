/*
 * Robolectric tests of the home screen and the product screens reached from it. They run against
 * TradeServer, which setUp seeds with one seller and three products, two of them in one category
 * and two at one school. Each test must call startHome, because tearDown shuts down homeCtl.
 * Product lists are compared by their titles in order, asynchronous loads are awaited with
 * waitFor, and pull() fires the refresh listener that a swipe would.
 */
package gz.demo.trade;

import static gz.demo.trade.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import gz.demo.trade.bean.ProductClassification;
import gz.demo.trade.fragment.ClassificationFragment;
import gz.demo.trade.fragment.LoginFragment;
import gz.demo.trade.fragment.MainFragment;
import gz.demo.trade.fragment.MessageFragment;
import gz.demo.trade.product.activity.PersonalInfoActivity;
import gz.demo.trade.product.activity.ShowProductionActivity;
import gz.demo.trade.view.WheelView;
import gz.demo.trade.websocket.ChatActivity;
import gz.demo.trade.websocket.ClientSocketConnectService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import tradestub.TradeServer;

/** Home, locate, wheels, categories, the product list and the product page. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Picture bytes uploaded with the products; the first product gets two copies.
	 */
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
	private ActivityController<HomeActivity> homeCtl;
	private HomeActivity home;

	@Before
	public void setUp() {
		TestSupport.freshServer();
		TradeServer.addUser("13800000002", "pw", "老王", "05", "中山大学");
		TradeServer.addProduct("13800000002", "电脑", "笔记本", "1500", "中山大学", "九成新", "2024-05-01 10:00:00", PNG, PNG);
		TradeServer.addProduct("13800000002", "电脑", "台式机", "800", "暨南大学", "旧", "2024-05-02 10:00:00", PNG);
		// Their add times put these on the home list, newest first, as 单反相机, 台式机, 笔记本.
		TradeServer.addProduct("13800000002", "相机", "单反相机", "3000", "中山大学", "带镜头", "2024-05-03 10:00:00", PNG);
	}

	@After
	public void tearDown() {
		// homeCtl is null unless startHome ran, so every test starts the home screen.
		homeCtl.pause().stop().destroy();
	}

	private void startHome() {
		homeCtl = Robolectric.buildActivity(HomeActivity.class).setup();
		home = homeCtl.get();
	}

	private <T extends View> T v(int id) {
		return home.findViewById(id);
	}

	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pull(SwipeRefreshLayout srl) throws Exception {
		// SwipeRefreshLayout has no public way to fire its listener, so the private field is read
		// reflectively.
		Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		// Set first, as a real pull would, so tests can see the screen turn it off.
		srl.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) f.get(srl)).onRefresh();
	}

	private static List<String> titles(ListView lv) {
		List<String> list = new ArrayList<String>();
		// A hidden list reads as empty, which is how a search with no results shows.
		for (int i = 0; lv.getVisibility() == View.VISIBLE && i < lv.getAdapter().getCount(); i++) {
			list.add(((ProductClassification) lv.getAdapter().getItem(i)).getTitle());
		}
		return list;
	}

	private static void waitTitles(ListView lv, String titles) {
		// Compares against the list's toString form, e.g. "[台式机, 笔记本]".
		waitFor(titles, () -> titles(lv).toString().equals(titles));
	}

	/** Spins the latest dialog's wheels (id, index pairs) and presses OK. */
	private static void pick(int... wheels) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Arguments come in id, index pairs; every wheel is set before the single OK press.
		for (int i = 0; i < wheels.length; i += 2) {
			TestSupport.spinWheel((WheelView) d.findViewById(wheels[i]), wheels[i + 1]);
		}
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private ClassificationActivity openList(Intent intent) {
		// Fails if the started screen is not the product list.
		assertEquals(ClassificationActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ClassificationActivity.class, intent).setup().get();
	}

	@Test
	public void startShowsFourTabsAndConnectsChat() {
		// A stored session makes the home screen start logged in and connect chat for that id.
		prefs("login").edit().putBoolean("isLogin", true).putString("userId", "13800000001")
				.putString("userName", "我").putString("userIcon", "").commit();
		startHome();
		assertTrue(HomeActivity.netState);
		ViewPager pager = v(R.id.vp_home);
		Class<?>[] tabs = { MainFragment.class, ClassificationFragment.class, MessageFragment.class, LoginFragment.class };
		for (int i = 0; i < 4; i++) {
			// The pager's pages, in order: main, categories, messages, me.
			assertTrue(tabs[i].isInstance(((FragmentPagerAdapter) pager.getAdapter()).getItem(i)));
		}
		v(R.id.tv_home_tabMsg).performClick();
		// The message tab label moves the pager to page 2 and takes the selected state.
		assertEquals(2, pager.getCurrentItem());
		assertTrue(v(R.id.tv_home_tabMsg).isSelected());
		assertFalse(v(R.id.tv_home_tabMain).isSelected());
		Intent chat = shadowOf(home).getNextStartedService();
		assertEquals(ClientSocketConnectService.class.getName(), chat.getComponent().getClassName());
		assertEquals("13800000001", chat.getStringExtra("userId"));
	}

	@Test
	public void homeListsNewestTurnsBannerAndShowsNoNetworkBar() throws Exception {
		startHome();
		ViewPager banner = v(R.id.vp_main_banner);
		banner.getChildAt(0).performClick();
		// The first banner page opens a list of type 交通工具.
		assertEquals("交通工具", shadowOf(home).getNextStartedActivity().getStringExtra("type"));
		// The banner advances by itself; the first indicator brings it back to page 0.
		waitFor("banner turns", () -> banner.getCurrentItem() != 0);
		v(R.id.iv_bannerFirst_main).performClick();
		assertEquals(0, banner.getCurrentItem());

		ListView lv = v(R.id.lv_main_newPro);
		waitTitles(lv, "[单反相机, 台式机, 笔记本]");
		SwipeRefreshLayout srl = v(R.id.swipeRefreshLayout);
		assertFalse(srl.isRefreshing());
		// A product added after the first load shows on top once the list is pulled.
		TradeServer.addProduct("13800000002", "男装", "外套", "50", "暨南大学", "新", "2024-05-04 10:00:00", PNG);
		pull(srl);
		waitTitles(lv, "[外套, 单反相机, 台式机, 笔记本]");
		TradeServer.down(true);
		pull(srl);
		// With the server down, the refresh stops and a network toast shows.
		waitFor("the failure shown", () -> !srl.isRefreshing());
		assertEquals("网络不佳，请稍后重试", ShadowToast.getTextOfLatestToast());
		TradeServer.down(false);
		shadowOf(lv).performItemClick(1);
		Intent page = shadowOf(home).getNextStartedActivity();
		assertEquals(ShowProductionActivity.class.getName(), page.getComponent().getClassName());
		// The clicked position is passed as proListIndex.
		assertEquals(1, page.getIntExtra("proListIndex", -1));


		// Losing the mobile network clears the static netState, shows the bottom bar, and makes a
		// pull stop refreshing at once.
		mobile(NetworkInfo.State.DISCONNECTED);
		assertFalse(HomeActivity.netState);
		assertEquals(View.VISIBLE, v(R.id.tv_main_bottomBanner).getVisibility());
		pull(srl);
		assertFalse(srl.isRefreshing());
		mobile(NetworkInfo.State.CONNECTED);
		assertTrue(HomeActivity.netState);
		assertEquals(View.GONE, v(R.id.tv_main_bottomBanner).getVisibility());
	}

	private void mobile(NetworkInfo.State state) {
		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_MOBILE, 0, true, state));
		// The app learns of the change from the connectivity broadcast; idle lets its receiver
		// run.
		home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	@Test
	public void locateFillsProvinceAndNearestSchool() {
		System.setProperty("trade.location", "23.0490,113.3930"); // a fix without its address
		try {
			startHome();
			v(R.id.iv_main_locationIcon).performClick();
			// Coordinates alone give the failure toast.
			waitFor("no province", () -> "定位失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
			System.setProperty("trade.location", "23.0490,113.3930,广东省广州市番禺区大学城");
			v(R.id.iv_main_locationIcon).performClick();
			TextView school = v(R.id.tv_main_school);
			// With an address as well, the province and school are filled in.
			waitFor("located", () -> school.length() > 0);
			assertEquals("广东省", ((TextView) v(R.id.tv_main_province)).getText().toString());
			assertEquals("广东工业大学", school.getText().toString());
		} finally {
			// Cleared so later tests do not see the location.
			System.clearProperty("trade.location");
		}
	}

	@Test
	public void wheelsChooseSchoolAndSearchThere() {
		startHome();
		v(R.id.btn_main_search).performClick();
		// Searching before a school is chosen is refused with a toast.
		assertEquals("请选择学校", ShadowToast.getTextOfLatestToast());
		v(R.id.tv_main_province).performClick();
		pick(R.id.wheel_view_wv_left, 3 + 5);
		assertEquals("广东省", ((TextView) v(R.id.tv_main_province)).getText().toString());
		v(R.id.tv_main_school).performClick();
		pick(R.id.wheel_view_wv_right, 3 + 1);
		v(R.id.btn_main_search).performClick();
		ClassificationActivity list = openList(shadowOf(home).getNextStartedActivity());
		// The search lists that school's products, both categories included.
		waitTitles(list.findViewById(R.id.lv_classType), "[单反相机, 笔记本]");
	}

	@Test
	public void categoryListsItsTypeAndLeavingStartsDelCookie() {
		startHome();
		// Category 0 is the one holding both 电脑 products.
		shadowOf((GridView) v(R.id.gv_list_class)).performItemClick(0);
		Intent intent = shadowOf(home).getNextStartedActivity();
		ClassificationActivity list = openList(intent);
		waitTitles(list.findViewById(R.id.lv_classType), "[台式机, 笔记本]");
		list.onBackPressed();
		// Leaving the list hands its result back to home, which then starts DelCookie.
		shadowOf(home).receiveResult(intent, shadowOf(list).getResultCode(), null);
		Intent service = shadowOf(home).getNextStartedService();
		assertEquals(DelCookie.class.getName(), service.getComponent().getClassName());
		// The service is run by hand; its request shows as delCookie in the server log.
		Robolectric.buildService(DelCookie.class, service).create().startCommand(0, 1);
		waitFor("delCookie", () -> TradeServer.log().toString().contains("delCookie"));
	}

	@Test
	public void productListSortsFiltersBySchoolKeywordAndRefreshes() throws Exception {
		startHome();
		shadowOf((GridView) v(R.id.gv_list_class)).performItemClick(0);
		ClassificationActivity list = openList(shadowOf(home).getNextStartedActivity());
		ListView lv = list.findViewById(R.id.lv_classType);
		waitTitles(lv, "[台式机, 笔记本]");
		list.findViewById(R.id.tv_sort).performClick();
		shadowOf((ListView) popup().findViewById(R.id.lv_popupSort)).performItemClick(2);
		// Sort item 2 puts the 1500 product before the 800 one; item 1 restores the reverse order.
		waitTitles(lv, "[笔记本, 台式机]");
		list.findViewById(R.id.tv_sort).performClick();
		shadowOf((ListView) popup().findViewById(R.id.lv_popupSort)).performItemClick(1);
		waitTitles(lv, "[台式机, 笔记本]");

		list.findViewById(R.id.tv_filter).performClick();
		View filter = popup();
		filter.findViewById(R.id.ll_class_filterPrice).performClick();
		// Rows 3+6 and 3+3 give a range the app rejects with a toast.
		pick(R.id.wheel_view_class_minPrice, 3 + 6, R.id.wheel_view_class_maxPrice, 3 + 3);
		assertEquals("价格区间不符", ShadowToast.getTextOfLatestToast());
		filter.findViewById(R.id.btn_list_filter).performClick(); // the range shown, 0 — ∞, holds
		waitFor("filtered", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("[台式机, 笔记本]", titles(lv).toString());
		filter.findViewById(R.id.ll_class_filterPrice).performClick();
		// With rows 3+3 and 3+5, only the 800 product stays.
		pick(R.id.wheel_view_class_minPrice, 3 + 3, R.id.wheel_view_class_maxPrice, 3 + 5);
		filter.findViewById(R.id.btn_list_filter).performClick();
		waitTitles(lv, "[台式机]");

		list.findViewById(R.id.tv_sortSchool).performClick();
		View schools = popup();
		shadowOf((ListView) schools.findViewById(R.id.lv_sort_province)).performItemClick(5);
		shadowOf((ListView) schools.findViewById(R.id.lv_sort_schoolname)).performItemClick(1);
		// A school picked from the popup lists its products across categories and drops the price
		// range set before.
		waitTitles(lv, "[单反相机, 笔记本]");

		((EditText) list.findViewById(R.id.et_class_proName)).setText("台式");
		list.findViewById(R.id.btn_class_search).performClick();
		// The keyword search narrows the list to matching titles.
		waitTitles(lv, "[台式机]");
		TradeServer.addProduct("13800000002", "电脑", "台式主机", "900", "中山大学", "新", "2024-05-05 10:00:00", PNG);
		pull((SwipeRefreshLayout) list.findViewById(R.id.srl_classification));
		// A refresh keeps the keyword: only the new 台式 product joins.
		waitTitles(lv, "[台式主机, 台式机]");
	}

	/**
	 * Content of the most recently shown popup, used for sort, filter and school.
	 */
	private static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void emptyResultsAndTimeoutsReport() {
		startHome();
		shadowOf((GridView) v(R.id.gv_list_class)).performItemClick(0);
		ClassificationActivity list = openList(shadowOf(home).getNextStartedActivity());
		waitTitles(list.findViewById(R.id.lv_classType), "[台式机, 笔记本]");
		((EditText) list.findViewById(R.id.et_class_proName)).setText("自行车");
		list.findViewById(R.id.btn_class_search).performClick();
		waitFor("notData", () -> "暂未有该产品".equals(ShadowToast.getTextOfLatestToast()));
		// No match hides the list instead of showing it empty.
		assertEquals(View.GONE, list.findViewById(R.id.lv_classType).getVisibility());
		SwipeRefreshLayout srl = v(R.id.swipeRefreshLayout);
		srl.setRefreshing(true);
		// Message 265 sent straight to the home handler during a refresh must give the network
		// toast and stop the spinner.
		home.handler.sendEmptyMessage(265);
		idle();
		assertEquals("网络不佳，请稍后重试", ShadowToast.getTextOfLatestToast());
		assertFalse(srl.isRefreshing());
		TradeServer.down(true);
		// Reset so the next check sees only the toast from the failed load.
		ShadowToast.reset();
		shadowOf((GridView) v(R.id.gv_list_class)).performItemClick(0);
		openList(shadowOf(home).getNextStartedActivity());
		// With the server down, the list's progress dialog closes and the network toast shows.
		waitFor("the failure shown", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("网络不佳，请稍后重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void productPageShowsItAndReachesTheSeller() {
		startHome();
		ListView lv = v(R.id.lv_main_newPro);
		waitTitles(lv, "[单反相机, 台式机, 笔记本]");
		// Position 2 is the oldest product, the one with two pictures.
		shadowOf(lv).performItemClick(2);
		ShowProductionActivity page = Robolectric
				.buildActivity(ShowProductionActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("笔记本", ((TextView) page.findViewById(R.id.tv_show_title)).getText().toString());
		// The price is shown with a ￥ prefix.
		assertEquals("￥1500", ((TextView) page.findViewById(R.id.tv_show_price)).getText().toString());
		assertEquals("中山大学", ((TextView) page.findViewById(R.id.tv_show_school)).getText().toString());
		assertEquals("九成新", ((TextView) page.findViewById(R.id.tv_show_content)).getText().toString());
		assertEquals("2024-05-01 10:00:00", ((TextView) page.findViewById(R.id.tv_show_addTime)).getText().toString());
		// Only two pictures exist, so the third image view is hidden.
		assertEquals(View.GONE, page.findViewById(R.id.iv_show_img3).getVisibility());
		waitFor("pictures", () -> ((ImageView) page.findViewById(R.id.iv_show_img2)).getDrawable() instanceof BitmapDrawable);
		// The seller has no icon, so the page stores an empty one under sellerIcon.
		waitFor("seller", () -> "".equals(prefs("sellerIcon").getString("icon", null)));

		page.findViewById(R.id.btn_show_sellerInfo).performClick();
		PersonalInfoActivity seller = Robolectric
				.buildActivity(PersonalInfoActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
		assertEquals("老王", ((TextView) seller.findViewById(R.id.tv_personalInfo_userName)).getText().toString());
		assertEquals("中山大学", ((TextView) seller.findViewById(R.id.tv_personalInfo_userSchool)).getText().toString());

		page.findViewById(R.id.btn_show_chat).performClick();
		// Chat while logged out opens LoginActivity instead.
		assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		prefs("login").edit().putBoolean("isLogin", true).putString("userId", "13800000001")
				.putString("userName", "我").putString("userIcon", "").commit();
		page.findViewById(R.id.btn_show_chat).performClick();
		Intent chat = shadowOf(page).getNextStartedActivity();
		// Once logged in, chat gets the seller's id as uid and the logged-in id as myId.
		assertEquals("13800000002", chat.getStringExtra("uid"));
		assertEquals("13800000001", chat.getStringExtra("myId"));
		ChatActivity chatAct = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
		assertEquals("老王", ((TextView) chatAct.findViewById(R.id.tv_chat_merchantName)).getText().toString());
	}
}
