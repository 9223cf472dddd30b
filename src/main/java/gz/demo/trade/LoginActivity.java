/*
 * Checks that both fields are filled, then on a worker thread posts the user name and an MD5 of
 * the password as a form and parses the JSON reply. On success it downloads the avatar and stores
 * the profile in the login preferences. The worker always ends by sending exactly one message to
 * mHandler. On the main thread the handler dismisses the dialog, then either notifies the static
 * listener and finishes with result code 0 and the user name, or shows the failure text. The
 * register and password-recovery screens are started for result so the name they return can fill
 * in the user field.
 */
package gz.demo.trade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import gz.demo.trade.interfaces.OnLoginStateChange;
import gz.demo.trade.util.MD5Password;
import gz.demo.trade.view.AnimLoginDialog;
import gz.demo.trade.view.DrawableLeftEditText;
import gz.demo.trade.view.DrawableLeftEditUsername;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 登录
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	/**
	 * Static: a single listener shared by all instances, replaced by each setOnLoginStateChange
	 * call, and possibly null.
	 */
	private static OnLoginStateChange onLoginStateChange;
	private static final int LOGIN_SUCCESS = 0x110;
	private static final int LOGIN_FAIL = 0x111;
	private DrawableLeftEditUsername et_userName;
	private DrawableLeftEditText et_password;
	private AnimLoginDialog dialog;
	/**
	 * saveUser writes this before the success message is sent, so the handler returns the avatar
	 * URL of this login.
	 */
	private String userIconUrl = "";

	public static void setOnLoginStateChange(OnLoginStateChange listener) {
		onLoginStateChange = listener;
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismissed first, whatever the outcome.
			dialog.dismiss();
			if (msg.what == LOGIN_SUCCESS) {
				if (onLoginStateChange != null) {
					onLoginStateChange.isLogin();
				}
				Intent intent = new Intent();
				intent.putExtra("userName", (String) msg.obj);
				intent.putExtra("userIcon", userIconUrl);
				// Result code 0 is what LoginFragment treats as a successful login; the back path
				// returns 2 instead.
				setResult(0, intent);
				finish();
			} else {
				Toast.makeText(LoginActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		et_userName = (DrawableLeftEditUsername) findViewById(R.id.et_login_userName);
		et_password = (DrawableLeftEditText) findViewById(R.id.et_login_password);
		findViewById(R.id.iv_login_back).setOnClickListener(this);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.tv_login_register).setOnClickListener(this);
		findViewById(R.id.tv_login_forget).setOnClickListener(this);
		dialog = new AnimLoginDialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_login_back:
			onBackPressed();
			break;
		case R.id.tv_login_register:
			// The request codes only start the screens; onActivityResult branches on the result
			// code, not on these.
			startActivityForResult(new Intent(this, Register.class), 1);
			break;
		case R.id.tv_login_forget:
			startActivityForResult(new Intent(this, RetrievePasswordActivity.class), 3);
			break;
		case R.id.btn_login:
			login();
			break;
		}
	}

	private void login() {
		final String user = et_userName.getText().toString().trim();
		// The name is trimmed but the password is not, so surrounding spaces are part of the
		// password.
		final String pwd = et_password.getText().toString();
		if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pwd)) {
			Toast.makeText(this, "账号和密码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		dialog.show();
		new Thread() {
			public void run() {
				// The message starts as a failure with a generic network text, so an exception
				// anywhere below still produces one message.
				Message msg = mHandler.obtainMessage(LOGIN_FAIL, "网络连接失败");
				try {
					HttpPost httpPost = new HttpPost("http://friendship.example/user.php?action=login");
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("user", user));
					params.add(new BasicNameValuePair("pwd", MD5Password.MD5(pwd)));
					httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					DefaultHttpClient client = new DefaultHttpClient();
					JSONObject json = new JSONObject(EntityUtils.toString(
							client.execute(httpPost).getEntity(), "UTF-8"));
					String result = json.getString("result");
					// Only three result values are recognised; any other value keeps the default
					// failure text.
					if ("success".equals(result)) {
						msg.what = LOGIN_SUCCESS;
						// saveUser also downloads the avatar on this worker thread and returns the
						// name handed to the handler.
						msg.obj = saveUser(client, json.getJSONObject("resData"));
					} else if ("pwdError".equals(result)) {
						msg.obj = "密码错误";
					} else if ("nonexist".equals(result)) {
						msg.obj = "账号不存在";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Outside the try, so it is sent on both the normal and the exception path.
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 保存用户信息到SharedPreferences，头像下载后以Base64保存，返回用户名
	 */
	private String saveUser(DefaultHttpClient client, JSONObject user) throws Exception {
		userIconUrl = user.optString("icon");
		String icon = "";
		// optString gives "" for a missing icon, so there is no download and an empty string is
		// stored, which LoginFragment shows as the default icon.
		if (!userIconUrl.equals("")) {
			byte[] img = EntityUtils.toByteArray(client.execute(new HttpGet(userIconUrl)).getEntity());
			// Stored as Base64 text in a string preference; LoginFragment decodes it with the same
			// DEFAULT flag.
			icon = Base64.encodeToString(img, Base64.DEFAULT);
		}
		String userName = user.getString("username");
		// commit writes synchronously on this worker thread before the success message goes out,
		// so any screen that reads "login" afterwards sees the new values.
		getSharedPreferences("login", MODE_PRIVATE).edit()
				.putBoolean("isLogin", true)
				.putString("userId", user.getString("uid"))
				.putString("userName", userName)
				.putString("userIcon", icon)
				.putString("userPhone", user.optString("tel"))
				.putString("userEmail", user.optString("email"))
				.putString("userSchool", user.optString("school"))
				.putString("userProvince", user.optString("prov"))
				.putString("userGender", user.optString("sex"))
				.putString("userContent", user.optString("information"))
				.putString("userTelHide", user.optString("telhide"))
				.commit();
		return userName;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result codes 1 and 3 carry data here, under the keys userName and userNames.
		if (resultCode == 1) { // 注册成功
			et_userName.setText(data.getStringExtra("userName"));
		} else if (resultCode == 3) { // 找回密码成功
			et_userName.setText(data.getStringExtra("userNames"));
		}
	}

	@Override
	public void onBackPressed() {
		// 未登录返回，结果码不用0（0表示登录成功）
		setResult(2);
		finish();
	}
}
