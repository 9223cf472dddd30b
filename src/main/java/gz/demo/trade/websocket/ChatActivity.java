/*
 * Shows one conversation between the logged-in buyer and a merchant over the websocket held by
 * ClientSocketConnectService. onCreate reads both identities from the intent and
 * SharedPreferences, binds the views, registers a receiver for "action.updateUI" broadcasts, sends
 * a chatExist request and wires the buttons. Every message lives in one list of strings whose last
 * character marks the sender, "1" for own and "2" for the merchant; the adapter strips that mark
 * when drawing. Sending also moves the merchant's entry to the top of MessageFragment's static
 * list and refreshes its adapter, and onDestroy unregisters the receiver.
 */
package gz.demo.trade.websocket;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import gz.demo.trade.R;
import gz.demo.trade.bean.ChatListBean;
import gz.demo.trade.bean.ChatSendBean;
import gz.demo.trade.fragment.MessageFragment;
import gz.demo.trade.util.LoadChatListInSharedPre;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends Activity {
	/**
	 * Held statically, so one listener is shared by every ChatActivity instance; it is set through
	 * setChatMsgListener.
	 */
	public static onChatMsgListener chatMsgListener;
	private TextView tv_merchantName;
	private EditText et_content;
	private Button btn_sendMsg;
	private ImageView btn_back;
	private ListView lv_chatList;
	/**
	 * Trimmed text of the last send; the click handler uses it both for the outgoing bean and for
	 * the MessageFragment entry.
	 */
	private String currentContent;
	private LinearLayout ll_chatAct;

	private String merchantName;
	private String myId;
	private String buyerName;
	private String merchantId;
	private String merchantIcon;
	private String buyerId;
	private String imgUrl;
	private ChatSendBean chatSendBean;
	/**
	 * Each entry is text plus a one-character sender suffix, e.g. "hello1" for own and "hi2" for
	 * the merchant; listAdapter holds this same list instance.
	 */
	private List<String> chatMessageList;
	private ChatListAdapter listAdapter;

	private SharedPreferences sp;
	private SharedPreferences.Editor edit;

	// 头像下载完成后转成 Base64 存入 SharedPreferences
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only messages whose what is 0x110 are handled, and their obj must be a Bitmap or the
			// cast fails.
			if (msg.what == 0x110) {
				Toast.makeText(ChatActivity.this, "下载完成",
						Toast.LENGTH_SHORT).show();
				Bitmap bitmap = (Bitmap) msg.obj;
				SharedPreferences preferences = getSharedPreferences("sellerIcon", MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// JPEG at quality 100, Base64-encoded so it fits in a string preference;
				// getHeadPortrait reads this "icon" key and getSellerIconFromSp decodes it.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				String imgBase = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
				editor.putString("icon", imgBase);
				editor.commit();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chat);

		//buyer 买家
		sp=getSharedPreferences("login", MODE_PRIVATE);
		//目前为 userName
		buyerName = sp.getString("userName", null);
		// getStringExtra returns null for a missing extra, so fields absent from a message-list
		// intent stay null.
		try {	
			//从 消息列表中得到的信息
			Intent intent = getIntent();
			//userId
			merchantId = intent.getStringExtra("uid");
			//目前为 userName
			merchantName = intent.getStringExtra("userName");
			//目前为 userId
			myId = intent.getStringExtra("myId");
		} catch (Exception e) {
			Log.i("socket", "从消息列表进入");
		}
		// When "listDemo" is absent the cast yields null and get throws, landing in the catch, so
		// the values from the first block survive; when present it overrides merchantId,
		// merchantName and myId, with the index defaulting to 0.
		try {
			// 从在线询价 进入
			@SuppressWarnings("unchecked")
			List<ChatListBean> chatListBeans = (List<ChatListBean>) getIntent()
					.getSerializableExtra("listDemo");
			int chatListIndex = getIntent().getIntExtra("listDemoIndex", 0);
			merchantId = chatListBeans.get(chatListIndex).getToUid();
			merchantName = chatListBeans.get(chatListIndex).getUsername();
			myId = getSharedPreferences("login", MODE_PRIVATE)
					.getString("userId", null);
			System.out.println(merchantName + "name");
			System.out.println(imgUrl + "imgUrl");

		} catch (Exception e) {
			Log.i("socket", "从在线咨询进入");

		}
		System.out.println(merchantId + "merchantId" + merchantName
				+ "merchantName");
		// The list and adapter must exist before init attaches the adapter, and getHeadPortrait
		// must run before initData because buyerId goes into the chatExist request.
		chatMessageList = new ArrayList<String>();
		listAdapter = new ChatListAdapter(chatMessageList);
		System.out.println(merchantId + "userId");
		init();
		getHeadPortrait();
		initBroast();
		initData();
		setEvent();
	}

	/**
	 * buyerId becomes fromUid both in the chatExist request and in every sent chat message.
	 */
	private void getHeadPortrait() {
		merchantIcon=getSharedPreferences("sellerIcon", MODE_PRIVATE).getString("icon", null);
		buyerId=sp.getString("userId", null);
		
	}

	private UpdateUIBroadcastReceivers broadcastReceiver;

	/**
	 * On Android 13 and later the receiver is registered as not exported, so broadcasts from other
	 * apps are not delivered to it.
	 */
	private void initBroast() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.updateUI");
		broadcastReceiver = new UpdateUIBroadcastReceivers();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(broadcastReceiver, intentFilter);
		}

	}

	@Override
	protected void onDestroy() {
		// Pairs with initBroast; the receiver writes into this activity's list and views.
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	private void setEvent() {
		btn_sendMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whitespace-only input trims to empty and is ignored entirely.
				currentContent = et_content.getText().toString().trim();
				if (!TextUtils.isEmpty(currentContent)) {
					btn_sendMsg.setClickable(true);
					//买家ID
					chatSendBean.setFromUid(buyerId);
					//商家ID
					chatSendBean.setToUid(merchantId);
					//买家昵称
					chatSendBean.setUsername(buyerName);
					// "chat" distinguishes this from the "login" and "chatExist" messages built
					// elsewhere in this code.
					chatSendBean.setType("chat");
					chatSendBean.setMsg(currentContent);					
					Gson gson = new Gson();
					String currentMsg = gson.toJson(chatSendBean);
					Log.i("socket", "Android--" + currentMsg);
					// The message is shown before the send is attempted, so it stays in the list
					// even when sending fails.
					chatMessageList.add(currentContent+"1");
					listAdapter.notifyDataSetChanged();					
					// The adapter is set again after the refresh, and setSelection scrolls to the
					// newest entry.
					lv_chatList.setAdapter(listAdapter);
					lv_chatList.setSelection(chatMessageList.size()-1);			
					System.out.println("接收到广播前"+chatMessageList.size());
					
					
					// If the service has not created clientSocket, the null dereference is caught
					// here like any send failure and only a toast is shown.
					try {
						ClientSocketConnectService.clientSocket
								.send(currentMsg);
					} catch (Exception e) {
						Toast.makeText(ChatActivity.this, "网络不佳,请确保网络畅通",
								Toast.LENGTH_SHORT).show();
					}
					et_content.setText("");
						//定义不存在ChatListBean
						boolean isExist=false;
						//定不存在ChatListBean的索引值，便于移除
						int isExistIndex=0;
					// The loop does not break, so the last matching index wins: for toUids [A, B,
					// A] and merchantId A, index 2 is removed and index 0 stays.
					try {
						//遍历，查看该用户之前是否和商家聊过
						System.out.println(merchantId+"merchantId");
						for (int i = 0; i < MessageFragment.chatListBeans.size(); i++) {
							if ((MessageFragment.chatListBeans.get(i).getToUid())
									.equals(merchantId)) {
								isExistIndex=i;
								isExist = true;
								
							}
						}
						System.out.println(isExist+"isExist");
						if (isExist) {
							//聊过，先移除，然后重新添加，置于首部
							System.out.println("旧账号");
							// Removing and re-inserting at 0 moves this conversation to the top,
							// carrying the latest text, merchant name, icon and send time.
							MessageFragment.chatListBeans.remove(isExistIndex);
							MessageFragment.chatListBean = new ChatListBean();
							MessageFragment.chatListBean
									.setMsg(currentContent);
							MessageFragment.chatListBean
									.setToUid(merchantId);
							MessageFragment.chatListBean
									.setFromUid(myId);
							MessageFragment.chatListBean
									.setUsername(merchantName);
							MessageFragment.chatListBean
									.setHeadPortrait(merchantIcon);
							// Formats in the device's default time zone with seconds precision.
							SimpleDateFormat formatter = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							Date curDate = new Date(System.currentTimeMillis());
							String currentTime = formatter.format(curDate);
							MessageFragment.chatListBean
									.setLastChatTime(currentTime);
							MessageFragment.chatListBeans.add(0,
									MessageFragment.chatListBean);
							//刷新适配器
							MessageFragment.msgFragChatList
									.notifyDataSetChanged();
						} else {
							//之前未曾聊过，新建ChatListBean对象，写入数据，添加进集合中
							//刷新聊天界面时，刷新消息列表
							System.out.println("新账号");
							// Same entry as the branch above, only without removing an earlier
							// one.
							MessageFragment.chatListBean = new ChatListBean();
							MessageFragment.chatListBean
									.setMsg(currentContent);
							MessageFragment.chatListBean
									.setToUid(merchantId);
							MessageFragment.chatListBean
									.setFromUid(myId);
							MessageFragment.chatListBean
									.setUsername(merchantName);
							MessageFragment.chatListBean
									.setHeadPortrait(merchantIcon);
							SimpleDateFormat formatter = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							Date curDate = new Date(System.currentTimeMillis());
							String currentTime = formatter.format(curDate);
							MessageFragment.chatListBean
									.setLastChatTime(currentTime);
							MessageFragment.chatListBeans.add(0,
									MessageFragment.chatListBean);
							//刷新适配器
							MessageFragment.msgFragChatList
									.notifyDataSetChanged();

						}
					} catch (Exception e) {
						// 如果捕获到异常，直接将新用户的ChatListBean写入
						MessageFragment.chatListBean = new ChatListBean();
						MessageFragment.chatListBean
								.setMsg(currentContent);
						MessageFragment.chatListBean
								.setToUid(merchantId);
						MessageFragment.chatListBean
								.setFromUid(myId);
						MessageFragment.chatListBean
								.setUsername(merchantName);
						MessageFragment.chatListBean
								.setHeadPortrait(merchantIcon);
						SimpleDateFormat formatter = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						Date curDate = new Date(System.currentTimeMillis());
						String currentTime = formatter.format(curDate);
						MessageFragment.chatListBean
								.setLastChatTime(currentTime);
						MessageFragment.chatListBeans.add(0,
								MessageFragment.chatListBean);
						//刷新适配器
						MessageFragment.msgFragChatList.notifyDataSetChanged();
					}

				}

			}
		});

		// finish leads to onDestroy, which unregisters the receiver.
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		// Tapping a message or the root layout hides the keyboard through et_content's window
		// token.
		lv_chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
			}
		});
		ll_chatAct.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);

			}
		});
	}

	/**
	 * Keeps a most-recent-first list of merchant names under "chatUid" in the "chatList"
	 * preferences, serialized by LoadChatListInSharedPre; for stored [B, A] and merchant A it
	 * writes [A, B].
	 */
	protected void showMsgFragList() {
		List<String> chatUid = new ArrayList<String>();
		SharedPreferences sp = getSharedPreferences("chatList", MODE_PRIVATE);
		edit = sp.edit();
		try {

			// chatuid 聊过的人的昵称list
			String liststr = sp.getString("chatUid", "");
			System.out.println(liststr + "liststr");
			System.out.println(liststr.equals(""));
			// An empty string is the default, meaning nothing stored yet, so a one-name list is
			// written.
			if (liststr.equals("")) {
				chatUid.add(0, merchantName);
				String str = LoadChatListInSharedPre.listToString(chatUid);
				edit.putString("chatUid", str);
				edit.commit();
			} else {
				// 获取的昵称集合，上次的聊天昵称，类型转为list
				chatUid = LoadChatListInSharedPre.stringToList(liststr);
				if (!chatUid.contains(merchantName)) {
					Log.i("info", "没重复聊天");
					// merchantName 商家昵称，添加到集合首步
					chatUid.add(0, merchantName);
					String chatID = LoadChatListInSharedPre.listToString(chatUid);
					// 放入 edit
					edit.putString("chatUid", chatID);
					// 提交内容
					edit.commit();
				} else {
					Log.i("info", "重复聊天");
					// remove(Object) drops only the first occurrence before the name is re-added
					// at the front.
					chatUid.remove(merchantName);
					Log.i("info", "删除重复聊天后" + chatUid.size());
					chatUid.add(0, merchantName);
					String chatID = LoadChatListInSharedPre.listToString(chatUid);
					edit.putString("chatUid", chatID);
					edit.commit();
				}
			}
		} catch (Exception e) {
			Log.i("info", "将集合存入SP");
		}
	}

	private void initData() {

		tv_merchantName.setText(merchantName);
		try {
			// Built by concatenation, so a null merchantId or buyerId becomes the text "null"
			// inside the quotes; the receiver below handles messages carrying result "success" and
			// a resData array.
			String chatExist = "{\"type\":\"chatExist\","
					+ "\"toUid\":\""
					+ merchantId
					+ "\"," + "\"fromUid\":\"" + buyerId + "\"}";
			ClientSocketConnectService.clientSocket.send(chatExist);

		} catch (Exception e1) {
			// On failure the service is restarted with the logged-in userId, if any; the request
			// itself is not resent here.
			Toast.makeText(ChatActivity.this, "网络不佳，请确保网络畅通",
					Toast.LENGTH_SHORT).show();
			String userId = getSharedPreferences("login", MODE_PRIVATE)
					.getString("userId", null);
			if (userId != null) {
				Intent service = new Intent(ChatActivity.this,
						ClientSocketConnectService.class);
				service.putExtra("userId", userId);
				startService(service);
			}
		}

	}

	/**
	 * The ChatSendBean created here is reused for every send, and the edit field is pointed at the
	 * "chatList" preferences.
	 */
	private void init() {
		tv_merchantName = (TextView) findViewById(R.id.tv_chat_merchantName);
		et_content = (EditText) findViewById(R.id.et_chat_contentEdit);
		btn_sendMsg = (Button) findViewById(R.id.btn_chat_sendMsg);
		btn_back = (ImageView) findViewById(R.id.iv_chat_back);
		lv_chatList = (ListView) findViewById(R.id.lv_chatList);
		ll_chatAct = (LinearLayout) findViewById(R.id.ll_chatActivity);
		chatSendBean = new ChatSendBean();
		SharedPreferences sp=getSharedPreferences("chatList", MODE_PRIVATE);
		edit=sp.edit();
		lv_chatList.setAdapter(listAdapter);
	}

	public static void setChatMsgListener(onChatMsgListener chatMsgListeners) {
		chatMsgListener = chatMsgListeners;
	}

	public interface onChatMsgListener {
		public void onChat(String msg);
	}

	/**
	 * Each broadcast is parsed twice: first as a history response, then as a single chat message.
	 */
	private class UpdateUIBroadcastReceivers extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("info", "接收到广播");
			String msg = intent.getStringExtra("info");
			Log.i("socket", "广播接收的数据" + msg);
			try {
				System.out.println(myId+"myId");
				System.out.println(merchantId+"merchantId");
				JSONObject jsonObject = new JSONObject(msg);
				// A payload without "result" throws JSONException, which is swallowed so plain
				// chat messages fall through to the second block.
				String result = jsonObject.getString("result");
				if (result.equals("success")) {
					String resData = jsonObject.getString("resData");
					JSONArray jsonArray = new JSONArray(resData);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject objectRes = jsonArray.getJSONObject(i);
						String historyMsg = objectRes.getString("msg");
						String historyFromUid = objectRes.getString("fromUid");
						
						// History entries are sorted by fromUid: the merchant's get "2", our own
						// get "1", and any other sender's are dropped.
						if(historyFromUid.equals(merchantId)){
							chatMessageList.add(historyMsg+"2");
						}
						if(historyFromUid.equals(myId)){
							chatMessageList.add(historyMsg+"1");
						}
					}
					listAdapter.notifyDataSetChanged();					
					lv_chatList.setAdapter(listAdapter);
					lv_chatList.setSelection(chatMessageList.size()-1);			
						
					
					System.out.println(resData);
				}
			} catch (JSONException e1) {
			}

			// Only messages whose fromUid is the merchant are appended, though the list is
			// refreshed either way; a payload lacking fromUid or msg ends in the catch.
			try {
				JSONObject json = new JSONObject(msg);
				String fromUid = json.getString("fromUid");
				String chatMsg = json.getString("msg");
				
				System.out.println((fromUid.equals(merchantId))
						+ "fromUid.equals(merchantId)");
				if (fromUid.equals(merchantId)) {
					chatMessageList.add(chatMsg+"2");
				}
				Log.i("socket", "chatMessageList.add(msg)");
				listAdapter.notifyDataSetChanged();					
				lv_chatList.setAdapter(listAdapter);
				lv_chatList.setSelection(chatMessageList.size()-1);			
				System.out.println("接收到广播后"+chatMessageList.size());
				System.out.println(merchantIcon+"merchantIcon");
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("socket", "查看厉害记录");
			}
		}
	}

	/**
	 * A null or empty icon shows the default drawable; otherwise the Base64 string is decoded into
	 * a drawable, and any failure leaves the inflated image as it was.
	 */
	private void getSellerIconFromSp(ImageView im_chatIconOther) {
		try {
			System.out.println((TextUtils.isEmpty(merchantIcon))+"头像");
			if(TextUtils.isEmpty(merchantIcon)){
				im_chatIconOther.setImageResource(R.drawable.icon);
			}else{
			
				byte[] decode = Base64.decode(merchantIcon.getBytes(), Base64.DEFAULT);
				ByteArrayInputStream bais = new ByteArrayInputStream(decode);
		   	 	im_chatIconOther .setImageDrawable(Drawable . createFromStream (bais, "jpg"));
			}
			
		} catch (Exception e) {
			
		}
		
	}

	/**
	 * Shares the list instance with chatMessageList, so additions appear after
	 * notifyDataSetChanged.
	 */
	class ChatListAdapter extends BaseAdapter {
		private List<String> list;

		public ChatListAdapter(List<String> alist) {
			list = alist;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call; convertView is not reused.
			View view = View.inflate(ChatActivity.this, R.layout.item_chatlist,
					null);
			TextView tv_chatContentMine = (TextView) view
					.findViewById(R.id.tv_chatlist_message_myself);
			ImageView im_chatIconMine = (ImageView) view
					.findViewById(R.id.civ_chatlist_icon_myself);
			TextView tv_chatContentOther = (TextView) view
					.findViewById(R.id.tv_chatlist_message_other);
			ImageView im_chatIconOther = (ImageView) view
					.findViewById(R.id.civ_chatlist_icon_other);
			LinearLayout ll_mine = (LinearLayout) view.findViewById(R.id.ll_chatlist_myself);
			LinearLayout ll_other = (LinearLayout) view.findViewById(R.id.ll_chatlist_other);
			// 消息末尾的标记：1 为自己发送，2 为对方发送
			String mark=list.get(position).charAt(list.get(position).length()-1)+"";
			
			// Own messages show the text without its suffix, hide the merchant side and take the
			// icon from "userIcon" in the login preferences, with an empty string meaning the
			// default icon.
			if(mark.equals("1")){
				tv_chatContentMine.setText(list.get(position).substring(0, list.get(position).length()-1));
				ll_other.setVisibility(View.GONE);
				String strIcon=getSharedPreferences("login", MODE_PRIVATE).getString("userIcon", null);
				if(strIcon.equals("")){
					im_chatIconMine.setImageResource(R.drawable.icon);
				}else{
				
					byte[] decode = Base64.decode(strIcon.getBytes(), Base64.DEFAULT);
					ByteArrayInputStream bais = new ByteArrayInputStream(decode);
			   	 	im_chatIconMine .setImageDrawable(Drawable . createFromStream (bais, "jpg"));
				}
			}else if(mark.equals("2")){
				// An entry ending in any other character matches neither branch, so both sides
				// stay visible with their inflated defaults.
				tv_chatContentOther.setText(list.get(position).substring(0, list.get(position).length()-1));
				
				getSellerIconFromSp(im_chatIconOther);
				ll_mine.setVisibility(View.GONE);
			}
			

			return view;
		}

	}

	class ViewHolder {
		TextView tv_chatContentMine;
		ImageView im_chatIconMine;
		TextView tv_chatContentOther;
		ImageView im_chatIconOther;
		LinearLayout ll_mine;
		LinearLayout ll_other;
	}

}
