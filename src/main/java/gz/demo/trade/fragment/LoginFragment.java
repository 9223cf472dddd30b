/*
 * Builds the "me" page: a header that switches between its logged-in and logged-out layouts by the
 * isLogin preference, and a five-item menu. showLoginState reads the preferences again when the
 * view is created and on every resume. A menu tap opens LoginActivity when logged out, otherwise
 * the screen at the same index. A result of 0 with data from login refreshes the header and starts
 * the chat socket service with the stored user id.
 */
package gz.demo.trade.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gz.demo.trade.LoginActivity;
import gz.demo.trade.R;
import gz.demo.trade.adapter.PersonalIconAdapter;
import gz.demo.trade.personal.activity.ModifyPwdActivity;
import gz.demo.trade.personal.activity.MyLaunch;
import gz.demo.trade.personal.activity.PersonSetting;
import gz.demo.trade.personal.activity.PersonalMessage;
import gz.demo.trade.product.activity.LaunchActivity;
import gz.demo.trade.view.CircleImageView;
import gz.demo.trade.websocket.ClientSocketConnectService;

/**
 * “我的”页面
 */
public class LoginFragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * Public and static: HomeActivity's handler sets the avatar through civ_icon, and each
	 * onCreateView overwrites all four fields with the newest view's widgets.
	 */
	public static CircleImageView civ_icon;
	public static TextView tv_userName;
	public static RelativeLayout rl_toptitle_nonLogin;
	public static RelativeLayout rl_toptitle_Login;
	/**
	 * menus, icons and screens are parallel arrays indexed by menu position, so they must keep the
	 * same length and order.
	 */
	private String[] menus = { "个人资料", "我的发布", "发布商品", "修改密码", "设置" };
	private int[] icons = { R.drawable.menu_personal, R.drawable.menu_mylaunch,
			R.drawable.menu_launch, R.drawable.menu_modify_pwd, R.drawable.menu_setting };
	private Class<?>[] screens = { PersonalMessage.class, MyLaunch.class,
			LaunchActivity.class, ModifyPwdActivity.class, PersonSetting.class };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		civ_icon = (CircleImageView) view.findViewById(R.id.civ_me_icon);
		tv_userName = (TextView) view.findViewById(R.id.tv_me_userName);
		rl_toptitle_nonLogin = (RelativeLayout) view.findViewById(R.id.rl_me_nonLogin);
		rl_toptitle_Login = (RelativeLayout) view.findViewById(R.id.rl_me_login);
		view.findViewById(R.id.btn_me_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		ListView lv_menu = (ListView) view.findViewById(R.id.lv_me_menu);
		lv_menu.setAdapter(new PersonalIconAdapter(getActivity(), menus, icons));
		lv_menu.setOnItemClickListener(this);
		// Applied at creation, so the header is right before the first resume.
		showLoginState();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 其他页面可能已登录或退出
		showLoginState();
	}

	private SharedPreferences getLoginPref() {
		return getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
	}

	private void login() {
		// Request code 0 is the one onActivityResult checks for a login result.
		startActivityForResult(new Intent(getActivity(), LoginActivity.class), 0);
	}

	private void showLoginState() {
		SharedPreferences sp = getLoginPref();
		boolean isLogin = sp.getBoolean("isLogin", false);
		rl_toptitle_Login.setVisibility(isLogin ? View.VISIBLE : View.GONE);
		rl_toptitle_nonLogin.setVisibility(isLogin ? View.GONE : View.VISIBLE);
		// When logged out, the name and icon views keep whatever they last showed and are only
		// hidden.
		if (isLogin) {
			showUser(sp.getString("userName", ""), sp.getString("userIcon", ""));
		}
	}

	/**
	 * 显示用户名和头像（Base64）
	 */
	private void showUser(String userName, String userIcon) {
		tv_userName.setText(userName);
		// An empty string, which is stored when no avatar was downloaded, falls back to the
		// bundled icon.
		if (TextUtils.isEmpty(userIcon)) {
			civ_icon.setImageResource(R.drawable.icon);
		} else {
			byte[] img = Base64.decode(userIcon, Base64.DEFAULT);
			// decodeByteArray returns null for bytes that are not an image, which leaves the view
			// empty.
			civ_icon.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 未登录时先登录
		if (!getLoginPref().getBoolean("isLogin", false)) {
			login();
		} else {
			// The request code is position + 1, so codes 1 to 5 go to the menu items and 0 stays
			// free for login.
			startActivityForResult(new Intent(getActivity(), screens[position]), position + 1);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 0 is both LoginActivity's success code and the system's cancel code, so the non-null
		// data check separates a real login from a cancel that carries no data.
		if (requestCode == 0 && resultCode == 0 && data != null) { // 登录成功
			showLoginState();
			Intent serviceIntent = new Intent(getActivity(), ClientSocketConnectService.class);
			serviceIntent.putExtra("userId", getLoginPref().getString("userId", null));
			// The same service and userId extra that HomeActivity starts at launch when a user is
			// already logged in.
			getActivity().startService(serviceIntent);
		} else if (resultCode == 4) { // 个人资料返回
			// Result 4 is accepted for any request code; its userName and userIcon extras go
			// straight to showUser, which treats userIcon as Base64.
			showUser(data.getStringExtra("userName"), data.getStringExtra("userIcon"));
		}
	}
}
