/*
 * Keeps one chat WebSocket open for the user id in the start intent and turns each incoming
 * message into three effects: a broadcast of the raw text, an update to the open chat screen, and
 * a status-bar notification. The listener parses each message and stores the sender, receiver and
 * name in fields before calling notificationMsg. notificationMsg reads those fields to build the
 * intent that opens the chat. The socket and the notification switches are static, so other
 * classes can reach them while the service runs.
 */
package gz.demo.trade.websocket;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import gz.demo.trade.R;
import gz.demo.trade.bean.ChatListBean;
import gz.demo.trade.fragment.MessageFragment;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.java_websocket.drafts.Draft_17;
import org.json.JSONArray;
import org.json.JSONObject;

public class ClientSocketConnectService extends Service {

	/**
	 * Replaced on each onStartCommand call, and closed and set to null in onDestroy.
	 */
	public static ClientSocket clientSocket;
	/**
	 * Read each time a notification is built; by default notifications are shown with sound and
	 * without vibration.
	 */
	public static boolean isSound = true;
	public static boolean isVibrate = false;
	public static boolean isNotification = true;
	private String userId;
	/**
	 * Shared by the listener and notificationMsg; they hold the values from the most recent
	 * message that parsed.
	 */
	private String fromId = "";
	private String toId = "";
	private String username = "";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		userId = intent.getExtras().getString("userId");
		try {
			// The server address can be set through the trade.chat.url system property; otherwise
			// the built-in address is used.
			clientSocket = new ClientSocket(new URI(System.getProperty(
					"trade.chat.url", "ws://203.0.113.10:8282")), new Draft_17(),userId);/* websocket服务器本地ip 或使用外网 */
			clientSocket
					.setMessageReceiverListener(new ClientSocket.onMessageReceiverListener() {

						public void onReceiver(String msg) {

							Log.i("socket", "通过接口获取" + msg);

							// Sent for every message before any parsing, so receivers of this
							// action get the raw text even when it is not JSON.
							Intent intent = new Intent();
							intent.setAction("action.updateUI");
							intent.putExtra("info", msg);
							sendBroadcast(intent);
							
							//正常聊天
							try {
								// A missing msg, fromUid, toUid or username key throws here, and
								// the catch only logs, so this block makes no chat update or
								// notification for that message.
								JSONObject jsonObject= new JSONObject(msg);
								String chatMsg = jsonObject.getString("msg");
								fromId = jsonObject.getString("fromUid");
								toId = jsonObject.getString("toUid");
								username = jsonObject.getString("username");
								// 消息列表：对方为 toUid，自己为 fromUid
								final ChatListBean bean = new ChatListBean();
								bean.setToUid(fromId);
								bean.setFromUid(toId);
								bean.setUsername(username);
								bean.setHeadPortrait("");
								bean.setLastChatTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
								// Runs the update on the main thread, and only when a chat
								// listener is set.
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									public void run() {
										if (ChatActivity.chatMsgListener != null) {
											MessageFragment.chatListBean = bean;
											ChatActivity.chatMsgListener.onChat(chatMsg);
										}
									}
								});
								if (isNotification) {
									notificationMsg(chatMsg);
								}
							} catch (Exception e) {

								Log.i("socket","正常聊天");
							}

							// A plain substring test; the parsing below decides whether the value
							// is one object or an array.
							if (msg.contains("isCheckMsg")) {
								try {
									String isCheck = new JSONObject(msg)
											.getString("isCheckMsg");
									JSONObject jsonIsCheck= new JSONObject(isCheck);
										if (isNotification) {
											String mess = jsonIsCheck.getString("msg");
											fromId = jsonIsCheck.getString("fromUid");
											toId = jsonIsCheck.getString("toUid");
											notificationMsg(mess);
											System.out.println("发送一条"+mess);
										}
								} catch (Exception e) {
									// Reached when the single-object parse or its key reads fail.
									// For an array, each entry overwrites fromId and toId, so
									// three entries give one notification carrying the third
									// entry's text and ids.
									try {
										String lastMsg = "";
										String isCheck = new JSONObject(msg)
												.getString("isCheckMsg");
										JSONArray jsonArrIsCheckMsg = new JSONArray(
												isCheck);
										for (int i = 0; i < jsonArrIsCheckMsg
												.length(); i++) {
											JSONObject object = jsonArrIsCheckMsg
													.getJSONObject(i);
											lastMsg = object.getString("msg");
											fromId = object.getString("fromUid");
											toId = object.getString("toUid");										
										}
										if (isNotification) {
											notificationMsg(lastMsg);
										}
										return;

									} catch (Exception e2) {

									}
								}

							}
						}
					});
			Log.i("socket", userId+"点击聊天");
			clientSocket.connect();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// 被系统杀死后重启时重新传入原 intent（其中有 userId）
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onCreate() {

	}

	@Override
	public void onDestroy() {
		System.out.println("serviceDestory");
		clientSocket.close();
		clientSocket = null;
		super.onDestroy();
	}

	private void notificationMsg(String msg) {
		// 用JSON,打开activity的时候需要fromId。
		try {
			// If msg is itself JSON with msg and fromId keys, those values replace the text and
			// the fromId field; for plain text this throws, and both stay unchanged.
			JSONObject json = new JSONObject(msg);
			msg = json.getString("msg");
			fromId = json.getString("fromId");
		} catch (Exception e) {
			System.out.println("获取未读消息");
		}
		try {

			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// 也可以用自己的icon
			Notification notification = new Notification(R.drawable.icon_mid,
					"新消息", System.currentTimeMillis());

			// Each check overwrites defaults instead of combining bits, so the last check is
			// needed: sound alone gives DEFAULT_SOUND, and both switches give DEFAULT_ALL.
			if (isSound) {
				notification.defaults = Notification.DEFAULT_SOUND;
			}
			if (isVibrate) {
				notification.defaults = Notification.DEFAULT_VIBRATE;
			}
			if (isSound && isVibrate) {
				notification.defaults = Notification.DEFAULT_ALL;
			}

			notification.flags = Notification.FLAG_AUTO_CANCEL;

			// 此处为点击Notification进入的chatActivity
			Intent openIntent = new Intent(this, ChatActivity.class);
			openIntent.putExtra("uid", fromId);
			// The isCheckMsg branches never set username, so it carries over from the last normal
			// chat message.
			openIntent.putExtra("userName", username);
			openIntent.putExtra("myId", toId);
			System.out.println(fromId+"fromId"+username+"username"+toId+"toId");
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
			// extras with those from the latest message.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			// 点击后显示的title，text。跟我们设置顶部状态栏有点类似。
			notification = Notification.Builder.recoverBuilder(this, notification).setContentTitle("友谊交易")
					.setContentText(msg).setContentIntent(pendingIntent).build();

			// The fixed id 0 replaces the previous notification, so this service shows at most one
			// at a time.
			nm.notify(0, notification);
		} catch (Exception e) {
			System.out.println("notificationError");
		}
	}

}
