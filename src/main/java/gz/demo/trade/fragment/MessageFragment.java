/*
 * Shows a chat list when a saved "isLogin" flag in the "login" preferences is true, and a panel
 * with a login button otherwise. onCreateView inflates the layout, binds the views and an adapter
 * over a static list of ChatListBean rows, sets the visible panel from the flag, and then
 * registers callbacks on LoginActivity, PersonSetting and ChatActivity. Those callbacks later swap
 * the two panels on login or logout and move an incoming chat to the top of the list. When the
 * login screen returns, it starts the socket service with the stored user id and fills in
 * LoginFragment's header, loading the user icon on a background thread.
 */
package gz.demo.trade.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import gz.demo.trade.HomeActivity;
import gz.demo.trade.LoginActivity;
import gz.demo.trade.R;
import gz.demo.trade.adapter.MsgFragChatListAdapter;
import gz.demo.trade.bean.ChatListBean;
import gz.demo.trade.interfaces.OnLoginStateChange;
import gz.demo.trade.interfaces.OnLogoutListener;
import gz.demo.trade.personal.activity.PersonSetting;
import gz.demo.trade.util.DownloadImage;
import gz.demo.trade.websocket.ChatActivity;
import gz.demo.trade.websocket.ClientSocketConnectService;

import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends Fragment {
	/**
	 * These views are static so the registered callbacks can reach them; each call to init rebinds
	 * them to the views just inflated.
	 */
	public static FrameLayout ll_login;
	public static LinearLayout ll_NonLogin;
	private Button btn_wantLogin;
	public static ListView lv_contactList;
	public ProgressBar bg_progress;
	private List<String> sceneList;
	public static MsgFragChatListAdapter msgFragChatList;
	public List<String> chatList = new ArrayList<String>();
	/**
	 * The adapter and the item-click handler share this list, so a list position always matches an
	 * adapter row.
	 */
	public static ArrayList<ChatListBean> chatListBeans;
	public static ChatListBean chatListBean;
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_message, null);
		System.out.println("EnterMessgaeFragment");
		// init must run first, because the visibility check and the callbacks use the views and
		// list it creates.
		init();
		injudgeLogin();
		visitOrNotLinearLayout();
		setEvent();
		ViewGroup vg = (ViewGroup) view.getParent();
		if (vg != null) {
			vg.removeView(view);
		}
		return view;
	}

	private void setEvent() {
		btn_wantLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Request code 0 is unused later, because onActivityResult switches on the result
				// code instead.
				startActivityForResult(new Intent(getActivity(),
						LoginActivity.class), 0);
				getActivity().overridePendingTransition(
						android.R.anim.fade_in, android.R.anim.fade_out);

			}
		});
	}

	private void visitOrNotLinearLayout() {
		// These callbacks are registered again on every onCreateView, so they act on whichever
		// views were bound most recently.
		LoginActivity.setOnLoginStateChange(new OnLoginStateChange() {
			@Override
			public void isLogin() {
				ll_login.setVisibility(View.VISIBLE);
				ll_NonLogin.setVisibility(View.GONE);
			}
		});
		PersonSetting.setOnLogoutListener(new OnLogoutListener() {
			@Override
			public void onLogout() {
				ll_login.setVisibility(View.GONE);
				ll_NonLogin.setVisibility(View.VISIBLE);
			}
		});
		
		ChatActivity.setChatMsgListener(new ChatActivity.onChatMsgListener() {
			@Override
			public void onChat(String msg) {
				System.out.println(msg+"msgFrag");
				chatListBean.setMsg(msg);
				// 一个聊天对象只保留一行：移除旧行，新消息置于首部
				for (int i = chatListBeans.size() - 1; i >= 0; i--) {
					if (chatListBean.getToUid().equals(chatListBeans.get(i).getToUid())) {
						chatListBeans.remove(i);
					}
				}
				chatListBeans.add(0, chatListBean);
				// Setting the adapter again makes the list redraw with the new first entry.
				lv_contactList.setAdapter(msgFragChatList);
			}
		});
	}

	private void injudgeLogin() {
		SharedPreferences sp = getActivity().getSharedPreferences("login",
				getActivity().MODE_PRIVATE);
		// A missing key reads as false, so the non-login panel shows until a login writes the
		// flag.
		boolean isLogin = sp.getBoolean("isLogin", false);
		if (isLogin) {
			ll_login.setVisibility(View.VISIBLE);
			ll_NonLogin.setVisibility(View.GONE);
		} else {
			ll_login.setVisibility(View.GONE);
			ll_NonLogin.setVisibility(View.VISIBLE);
		}
	}

	public void init() {
		ll_login = (FrameLayout) view.findViewById(R.id.ll_msg_login);
		ll_NonLogin = (LinearLayout) view.findViewById(R.id.ll_msg_nonLogin);
		btn_wantLogin = (Button) view.findViewById(R.id.btn_msg_wantLogin);
		lv_contactList = (ListView) view.findViewById(R.id.lv_msg_listcontact);
		bg_progress = (ProgressBar) view.findViewById(R.id.pb_msg_progree);

		chatListBean = new ChatListBean();
		chatListBeans = new ArrayList<ChatListBean>();
		
		msgFragChatList = new MsgFragChatListAdapter(chatListBeans, getActivity());
		lv_contactList.setAdapter(msgFragChatList);
		
		lv_contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position comes straight from the ListView, so it is a valid index into
				// chatListBeans.
				String headPortrait = chatListBeans.get(position).getHeadPortrait();
				System.out.println(headPortrait+chatListBeans.get(position).getToUid());
				Intent intent = new Intent(getActivity(), ChatActivity.class);
				// The list goes into the extra as a Serializable ArrayList, so every ChatListBean
				// in it must be serializable when the activity starts.
				intent.putExtra("listDemo", chatListBeans);
				intent.putExtra("listDemoIndex", position);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onPause() {
		System.out.println("mess pause");
		super.onPause();
	}

	@Override
	public void onResume() {
		// Reading the flag again on resume picks up a login or logout that happened while another
		// screen was on top.
		injudgeLogin();
		super.onResume();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// This switches on the result code, not the request code; result 0 with the login's extras
		// runs the after-login steps (a cancelled screen also gives 0, with no intent).
		switch (resultCode) {
		case 0:
			if (intent == null) {
				break;
			}
			injudgeLogin();
			Intent serviceIntent = new Intent(getActivity(),ClientSocketConnectService.class);
			SharedPreferences sp = getActivity().getSharedPreferences("login", getActivity().MODE_PRIVATE);
			boolean isLogin = sp.getBoolean("isLogin", false);
			// The socket service is started only when the login wrote the flag, and it receives
			// the saved userId.
			if(isLogin){
			String userId=sp.getString("userId", null);
			serviceIntent.putExtra("userId", userId);
			getActivity().startService(serviceIntent);
			}
			LoginFragment.civ_icon.setImageResource(R.drawable.icon);
			Bundle bundle = intent.getExtras();
			String userName = bundle.getString("userName");
			final String userIcon = bundle.getString("userIcon");
			// An empty icon string keeps the default icon set above. A non-empty one is downloaded
			// on a new thread, because Android does not allow network access on the main thread.
			if(!userIcon.equals("")){
			new Thread(){
				public void run() {
					Bitmap bitmap;
					try {
						bitmap = DownloadImage.download(userIcon);
						// hand the downloaded icon to HomeActivity's handler
						Message msg = new Message();
						msg.obj = bitmap;
						msg.what = 272;
						// Any exception here, including a failed download, is caught and ignored,
						// so the default icon stays.
						HomeActivity homeActivity = (HomeActivity)getActivity();
						homeActivity.handler.sendMessage(msg);
					} catch (Exception e) {
					}
				};
			}.start();
			}
			// These updates run on the main thread, where onActivityResult is called, so they can
			// touch LoginFragment's views directly.
			LoginFragment.tv_userName.setText(userName);
			LoginFragment.rl_toptitle_nonLogin.setVisibility(View.GONE);
			LoginFragment.rl_toptitle_Login.setVisibility(View.VISIBLE);

			break;
		default:
			break;
		}

	}

}
