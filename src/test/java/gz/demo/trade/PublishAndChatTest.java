/*
 * Drives the app under Robolectric against the in-process TradeServer and a WebSocket chat server
 * reached at the trade.chat.url system property. It covers publishing and listing products, chat
 * through ClientSocketConnectService and its notifications as the settings switches decide them,
 * and the profile uploader. Each test starts from loggedInHome, which empties the server store,
 * adds two users and writes the "login" preferences before HomeActivity is built. Helpers follow
 * the intent one screen started and build the screen it names, and waitFor runs the main looper
 * until the app's background requests have posted their results. Other chat parties are plain
 * WebSocket clients (Peer) that log in and then send JSON chat frames addressed to ME.
 */
package gz.demo.trade;

import static gz.demo.trade.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import gz.demo.trade.bean.ChatListBean;
import gz.demo.trade.bean.ProductClassification;
import gz.demo.trade.fragment.MessageFragment;
import gz.demo.trade.personal.activity.MyLaunch;
import gz.demo.trade.personal.activity.PersonSetting;
import gz.demo.trade.product.activity.LaunchActivity;
import gz.demo.trade.uploader.UpGradePersonalInfo;
import gz.demo.trade.util.GetLaunchType;
import gz.demo.trade.view.WheelView;
import gz.demo.trade.websocket.ChatActivity;
import gz.demo.trade.websocket.ClientSocketConnectService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import tradestub.TradeServer;

/** Publishing, my products, chat and its notifications, UpGradePersonalInfo. */
@RunWith(RobolectricTestRunner.class)
public class PublishAndChatTest {
	/**
	 * Phone-number user ids: ME is the logged-in user, PEER and THIRD are the parties who chat
	 * with ME.
	 */
	private static final String ME = "13800000001", PEER = "13800000002", THIRD = "13800000003";

	/**
	 * Emptying the store first makes the product this test publishes index 0 on the server. commit
	 * writes the preferences synchronously, so they are in place before HomeActivity is built.
	 */
	private HomeActivity loggedInHome() {
		TestSupport.freshServer();
		TradeServer.addUser(ME, "123456", "小明", "05", "中山大学");
		TradeServer.addUser(PEER, "123456", "小红", "05", "中山大学");
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putBoolean("isLogin", true).putString("userId", ME).putString("userName", "小明")
				.putString("userIcon", "").putString("userProvince", "05").putString("userSchool", "中山大学")
				.commit();
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** Taps the "me" tab's menu row and builds the screen it started. */
	private static <T extends Activity> T menu(HomeActivity home, int row, Class<T> cls) {
		((ListView) home.findViewById(R.id.lv_me_menu)).performItemClick(null, row, row);
		return next(home, cls);
	}

	/**
	 * Fails unless the next started activity is of class cls, then builds it with that same intent
	 * so its extras reach it. getNextStartedActivity consumes the intent, so each start can be
	 * followed only once.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void text(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	private static String shown(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String shown(Activity a, int id) {
		return shown(a.getWindow().getDecorView(), id);
	}

	/** Chooses the grid cells in one visit to the ImageActivity that the picture button opens. */
	private static void pick(LaunchActivity launch, int... cells) {
		launch.findViewById(R.id.btn_launchSelPic).performClick();
		// The request intent is kept because receiveResult must be given the same intent that was
		// started for a result.
		Intent request = shadowOf(launch).getNextStartedActivityForResult().intent;
		ImageActivity image = Robolectric.buildActivity(ImageActivity.class, request).setup().get();
		// Cell indices are child positions in the grid as it is laid out, so only cells already on
		// screen can be clicked.
		for (int i : cells) {
			((GridView) image.findViewById(R.id.gv_image_pics)).getChildAt(i).findViewById(R.id.id_item_image)
					.performClick();
		}
		image.findViewById(R.id.btn_image_ok).performClick();
		// Hands ImageActivity's result code and intent back to LaunchActivity, as onActivityResult
		// would receive them.
		shadowOf(launch).receiveResult(request, shadowOf(image).getResultCode(), shadowOf(image).getResultIntent());
	}

	/**
	 * Idling the main looper after OK lets work posted by the dialog's listener run before the
	 * caller asserts.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void publishThenTakeOffSaleAndBack() throws Exception {
		HomeActivity home = loggedInHome();
		// Three PNGs 37 wide (heights 23 to 25) fill ImageActivity's grid with three cells. The
		// width 37 later identifies the published picture when My products loads it back.
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		for (int i = 0; i < 3; i++) {
			ImageIO.write(new BufferedImage(37, 23 + i, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "p" + i + ".png"));
		}
		LaunchActivity launch = menu(home, 2, LaunchActivity.class);
		assertEquals("中山大学", shown(launch, R.id.actv_selSchool));
		launch.findViewById(R.id.tv_launch_selType).performClick();
		// As with the registration wheels, row 3+k picks entry k, so row 4 gives LAUNCHTYPE[1].
		TestSupport.spinWheel((WheelView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.wheel_view_wv_type_launch), 4);
		confirm();
		String type = GetLaunchType.LAUNCHTYPE[1];
		assertEquals(type, shown(launch, R.id.tv_launch_selType));
		text(launch, R.id.et_launch_title, "九成新自行车");
		text(launch, R.id.et_launch_content, "骑了一年");
		text(launch, R.id.et_launch_price, "120");
		// With no pictures picked yet, publishing is refused with the toast that asks for at least
		// two pictures.
		launch.findViewById(R.id.btn_launchProduct).performClick();
		assertTrue(ShadowToast.showedToast("至少选择两个图片"));
		pick(launch, 0, 1, 2);
		// The price is cleared so the empty-field check is reached with enough pictures. The toast
		// reset makes getTextOfLatestToast report only the new toast.
		text(launch, R.id.et_launch_price, "");
		ShadowToast.reset();
		launch.findViewById(R.id.btn_launchProduct).performClick();
		assertEquals("各项信息不能为空", ShadowToast.getTextOfLatestToast());
		text(launch, R.id.et_launch_price, "120");
		launch.findViewById(R.id.btn_launchProduct).performClick();

		// The publishing screen finishes only after the upload has answered, so this waits for the
		// server to hold the product.
		waitFor("the product page's list", () -> launch.isFinishing());
		Map<String, String> p = TradeServer.products().get(0);
		// The fields are concatenated so one assertion checks them all. The trailing 1 is inFrame,
		// the on-sale state that the take-off steps below flip to 2 and back.
		assertEquals(ME + type + "九成新自行车120中山大学骑了一年1", p.get("uid") + p.get("type") + p.get("title")
				+ p.get("price") + p.get("dealSchool") + p.get("content") + p.get("inFrame"));
		// Three picked pictures reach img3 and no further.
		assertTrue(p.get("img3") != null && p.get("img4") == null);
		// After publishing, the launch screen opens the list for the chosen type, which must show
		// the new product as its only row.
		ClassificationActivity list = next(launch, ClassificationActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.lv_classType);
		waitFor("the type's list", () -> lv.getAdapter().getCount() == 1);
		assertEquals("九成新自行车", ((ProductClassification) lv.getAdapter().getItem(0)).getTitle());

		MyLaunch mine = menu(home, 1, MyLaunch.class);
		ListView myList = (ListView) mine.findViewById(R.id.lv_myLaunch);
		waitFor("my products with the picture", () -> ((BitmapDrawable) ((ImageView) myList.getChildAt(0)
				.findViewById(R.id.iv_myLaunchIcon)).getDrawable()).getBitmap().getWidth() == 37);
		assertEquals("九成新自行车", shown(myList.getChildAt(0), R.id.tv_myLaunchTitle));
		// Each step holds the button's label before the click, the inFrame value the server must
		// then hold, and the label the row must show afterwards.
		String[][] steps = { { "下架商品", "2", "重新上架" }, { "重新上架", "1", "下架商品" } };
		for (String[] s : steps) {
			Button button = (Button) myList.getChildAt(0).findViewById(R.id.btn_myLaunchDel);
			assertEquals(s[0], button.getText().toString());
			button.performClick();
			confirm();
			waitFor("inFrame " + s[1], () -> s[1].equals(TradeServer.products().get(0).get("inFrame"))
					&& s[2].equals(shown(myList.getChildAt(0), R.id.btn_myLaunchDel)));
		}
		// With the server down, a freshly opened My products page must stop refreshing and toast
		// the network error.
		TradeServer.down(true);
		SwipeRefreshLayout srl = menu(home, 1, MyLaunch.class).findViewById(R.id.srl_mylaunch);
		waitFor("the failure shown", () -> !srl.isRefreshing() && "请检查网络".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Another user, talking through a plain WebSocket client. */
	static class Peer extends WebSocketClient {
		/**
		 * A CopyOnWriteArrayList because onMessage adds from the client's thread while the test
		 * thread iterates in heard and calls toString.
		 */
		final List<String> got = new CopyOnWriteArrayList<String>();
		final String uid, name;

		/**
		 * connectBlocking returns once the socket is open, so the login frame is sent on a live
		 * connection and the server can route frames for uid here.
		 */
		Peer(String uid, String name) throws Exception {
			super(new URI(System.getProperty("trade.chat.url")), new Draft_17());
			this.uid = uid;
			this.name = name;
			connectBlocking();
			send("{\"type\":\"login\",\"loginUid\":\"" + uid + "\"}");
		}

		/**
		 * True once a received frame carries msg and came from ME. A frame that is not a JSON
		 * object throws out of here, and waitFor treats that as not yet.
		 */
		boolean heard(String msg) throws Exception {
			for (String m : got) {
				JSONObject o = new JSONObject(m);
				if (msg.equals(o.optString("msg")) && ME.equals(o.optString("fromUid"))) {
					return true;
				}
			}
			return false;
		}

		/**
		 * msg is pasted into the JSON as is, so it must need no escaping; the tests pass plain
		 * text only.
		 */
		void say(String msg) {
			send("{\"fromUid\":\"" + uid + "\",\"toUid\":\"" + ME + "\",\"username\":\"" + name + "\",\"type\":\"chat\",\"msg\":\"" + msg + "\"}");
		}

		public void onOpen(ServerHandshake h) {
		}

		public void onMessage(String m) {
			got.add(m);
		}

		public void onClose(int code, String reason, boolean remote) {
		}

		public void onError(Exception e) {
		}
	}

	/**
	 * Takes the service intent HomeActivity started, runs create and startCommand, and waits until
	 * the static clientSocket is OPEN. The controller is returned so the test can destroy the
	 * service at its end.
	 */
	private static ServiceController<ClientSocketConnectService> connect(HomeActivity home) {
		ServiceController<ClientSocketConnectService> service = Robolectric.buildService(
				ClientSocketConnectService.class, shadowOf(home).getNextStartedService()).create().startCommand(0, 1);
		waitFor("connected", () -> ClientSocketConnectService.clientSocket.getReadyState() == WebSocket.READYSTATE.OPEN);
		return service;
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Content text of the notification posted under id 0, or null if none is posted. Each chat
	 * notification in these tests is checked under id 0, so a newer one replaces the last.
	 */
	private static String notified() {
		Notification n = notifications().getNotification(0);
		return n == null ? null : shadowOf(n).getContentText().toString();
	}

	/**
	 * Each chat row is a String of the message followed by a digit: 1 for a message from ME, 2 for
	 * one from the peer, as in "多少钱1" and "还在吗2".
	 */
	private static List<String> lines(ChatActivity chat) {
		ListView lv = (ListView) chat.findViewById(R.id.lv_chatList);
		List<String> all = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			all.add((String) lv.getAdapter().getItem(i));
		}
		return all;
	}

	@Test
	public void chatWithKeptMessagesHistoryAndMessagesTab() throws Exception {
		HomeActivity home = loggedInHome();
		Peer peer = new Peer(PEER, "小红");
		// PEER speaks before ME's service connects, so the server must keep the message for ME.
		peer.say("还在吗");
		peer.send("{\"type\":\"chatExist\",\"toUid\":\"" + ME + "\",\"fromUid\":\"" + PEER + "\"}");
		// A reply containing resData shows the server has answered the chatExist query, so the
		// kept message is stored before ME connects.
		waitFor("kept for the offline user", () -> peer.got.toString().contains("resData"));
		ServiceController<ClientSocketConnectService> service = connect(home);
		waitFor("kept message notified", () -> "还在吗".equals(notified()));
		Notification n = notifications().getNotification(0);
		assertEquals("友谊交易", shadowOf(n).getContentTitle().toString());
		// With the default switch settings the notification plays only the default sound, and its
		// tap intent carries PEER's uid to open that chat.
		assertEquals(Notification.DEFAULT_SOUND, n.defaults);
		assertEquals(PEER, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("uid"));

		Intent open = new Intent(home, ChatActivity.class).putExtra("uid", PEER).putExtra("userName", "小红")
				.putExtra("myId", ME);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		waitFor("history", () -> lines(chat).size() > 0);
		// The history holds exactly the one kept message, marked 2 as coming from the peer.
		assertEquals(Arrays.asList("还在吗2"), lines(chat));
		text(chat, R.id.et_chat_contentEdit, "多少钱");
		chat.findViewById(R.id.btn_chat_sendMsg).performClick();
		waitFor("peer receives", () -> peer.heard("多少钱"));

		peer.say("五十");
		waitFor("reply in the chat", () -> lines(chat).contains("五十2"));
		waitFor("reply notified", () -> "五十".equals(notified()));
		Peer third = new Peer(THIRD, "小刚");
		third.say("在吗");
		waitFor("third user notified", () -> "在吗".equals(notified()));
		ListView contacts = MessageFragment.lv_contactList;
		// The newest conversation becomes row 0 of the messages tab, so 小刚 moves above 小红.
		waitFor("third user in the messages tab", () -> "在吗".equals(MessageFragment.chatListBeans.get(0).getMsg()));
		assertEquals(Arrays.asList("还在吗2", "多少钱1", "五十2"), lines(chat));
		assertEquals(2, contacts.getAdapter().getCount());
		// Per row: the user name, the last message, and the full history that opening the row must
		// load.
		String[][] expected = { { "小刚", "在吗", "[在吗2]" }, { "小红", "五十", "[还在吗2, 多少钱1, 五十2]" } };
		// B's chat first: every open chat hears each history reply, and a chat with C would take A's lines from B's
		for (int i : new int[] { 1, 0 }) {
			// The row view is built straight from the adapter so its texts can be read without
			// scrolling the list.
			View row = contacts.getAdapter().getView(i, null, contacts);
			assertEquals(expected[i][0] + expected[i][1],
					shown(row, R.id.tv_msgFrag_chatlist_username) + shown(row, R.id.tv_msgFrag_chatlist_msg));
			// The time column starts with today's month and day, then a space.
			assertTrue(shown(row, R.id.tv_msgFrag_chatlist_time).startsWith(new SimpleDateFormat("MM-dd ").format(new Date())));
			contacts.performItemClick(row, i, i);
			ChatActivity opened = next(home, ChatActivity.class);
			assertEquals(expected[i][0], shown(opened, R.id.tv_chat_merchantName));
			waitFor("history with " + expected[i][0], () -> expected[i][2].equals(lines(opened).toString()));
		}
		// The service and both sockets are closed so no connection outlives the test.
		service.destroy();
		peer.close();
		third.close();
	}

	/** Sending to B keeps the row of a peer whose id holds B's id. */
	@Test
	public void sendingKeepsTheRowOfAPeerWhoseIdHoldsTheOthers() throws Exception {
		HomeActivity home = loggedInHome();
		ServiceController<ClientSocketConnectService> service = connect(home);
		// The first peer's id contains PEER's id, so a search for a row by substring of PEER's id
		// would also match 小丽's row.
		Peer qq = new Peer(PEER + "@qq.com", "小丽"), peer = new Peer(PEER, "小红");
		qq.say("你好");
		waitFor("小丽's row", () -> MessageFragment.chatListBeans.size() == 1);
		peer.say("在吗");
		waitFor("小红's row", () -> MessageFragment.chatListBeans.size() == 2);
		Intent open = new Intent(home, ChatActivity.class).putExtra("uid", PEER).putExtra("userName", "小红")
				.putExtra("myId", ME);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		text(chat, R.id.et_chat_contentEdit, "在");
		chat.findViewById(R.id.btn_chat_sendMsg).performClick();
		List<String> rows = new ArrayList<String>();
		for (ChatListBean b : MessageFragment.chatListBeans) {
			rows.add(b.getUsername() + b.getMsg());
		}
		// After ME sends "在" to PEER, 小红's row moves first with the new text while 小丽's row keeps
		// "你好".
		assertEquals(Arrays.asList("小红在", "小丽你好"), rows);
		service.destroy();
		qq.close();
		peer.close();
	}

	@Test
	public void switchesDecideTheNotification() throws Exception {
		HomeActivity home = loggedInHome();
		Peer peer = new Peer(PEER, "小红");
		ServiceController<ClientSocketConnectService> service = connect(home);
		PersonSetting setting = menu(home, 4, PersonSetting.class);
		// Each case sets the sound, vibrate and notification switches in that order. Case 0 turns
		// notifications off, so defaults[0] is never checked; cases 1 and 2 expect vibrate only
		// and then everything.
		boolean[][] cases = { { true, false, false }, { false, true, true }, { true, true, true } };
		int[] defaults = { 0, Notification.DEFAULT_VIBRATE, Notification.DEFAULT_ALL };
		for (int i = 0; i < cases.length; i++) {
			((CheckBox) setting.findViewById(R.id.cb_setting_sound)).setChecked(cases[i][0]);
			((CheckBox) setting.findViewById(R.id.cb_setting_vibrate)).setChecked(cases[i][1]);
			((CheckBox) setting.findViewById(R.id.cb_setting_notification)).setChecked(cases[i][2]);
			String msg = "第" + i + "条";
			peer.say(msg);
			// Waiting for the message to reach the messages tab makes the no-notification check
			// below run only after the message has arrived.
			waitFor(msg, () -> MessageFragment.chatListBeans.get(MessageFragment.chatListBeans.size() - 1).getMsg().equals(msg));
			if (cases[i][2]) {
				waitFor(msg + " notified", () -> msg.equals(notified()));
				assertEquals(defaults[i], notifications().getNotification(0).defaults);
			} else {
				// The pause gives a late notification time to appear. Case 0 runs first, so no
				// earlier notification can be found under id 0.
				Thread.sleep(300);
				assertNull(notified());
			}
		}
		((CheckBox) setting.findViewById(R.id.cb_setting_sound)).setChecked(true);
		((CheckBox) setting.findViewById(R.id.cb_setting_vibrate)).setChecked(false);
		service.destroy();
		peer.close();
	}

	@Test
	public void upGradePersonalInfoReachesTheServer() throws Exception {
		loggedInHome();
		// The type parameter is completed per call: value sends the profile fields, img sends the
		// picture.
		String url = "http://trade.example/user.php?action=update&uid=" + ME + "&type=";
		UpGradePersonalInfo up = new UpGradePersonalInfo();
		up.uploadInformation(RuntimeEnvironment.getApplication(), url + "value", "阿明", "ming@example.com", "男",
				"06", "华南理工大学", "你好");
		waitFor("profile stored", () -> "阿明".equals(TradeServer.user(ME).get("username")));
		Map<String, String> u = TradeServer.user(ME);
		assertEquals("ming@example.com男06华南理工大学你好",
				u.get("email") + u.get("sex") + u.get("prov") + u.get("school") + u.get("information"));
		// A 20 by 10 bitmap is sent along with a file path, and the server stores an icon URL for
		// ME.
		up.uploadImage(RuntimeEnvironment.getApplication(), url + "img", Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888),
				"/sdcard/head.png");
		waitFor("icon stored", () -> !TradeServer.user(ME).get("icon").isEmpty());
		// The stored icon must be a URL that serves a non-empty body.
		assertTrue(new URL(TradeServer.user(ME).get("icon")).openStream().read() != -1);
	}
}
