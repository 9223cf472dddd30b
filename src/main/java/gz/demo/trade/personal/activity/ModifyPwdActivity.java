/*
 * Lets a signed-in user change their password. Three text fields are checked on the main thread,
 * then a background thread posts the old and new passwords to the server. The thread reports the
 * outcome to mHandler through one of four message codes, and the handler shows a toast and closes
 * the progress dialog. The user id comes from the "login" preferences and is read once in
 * onCreate, after init has built the views and dialog and before setEvent wires the clicks.
 */
package gz.demo.trade.personal.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import gz.demo.trade.R;
import gz.demo.trade.util.MD5Password;
import gz.demo.trade.view.AnimDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 修改密码
 */
public class ModifyPwdActivity extends Activity {

	private EditText et_orgPwd; // 原密码
	private EditText et_newPwd; // 新密码
	private EditText et_configPwd; // 确认密码
	private ImageView iv_back;  // 返回
	private String userId;
	private Button btn_submit; // 提交
	private AnimDialog dialog;
	/**
	 * Message codes sent from the worker thread. The handler switches on them, so each must stay
	 * distinct within this class.
	 */
	private static final int SUCCESS = 0x110;  // 密码修改成功
	private static final int CONNECTIONERROR = 0x107; // 网络连接失败
	private static final int OLDPWDERROR = 0x109; // 旧密码错误
	private static final int UPDATEERR = 0x108; // 修改失败

	// 通过handler 进行界面的更新
	private Handler mHandler = new Handler() {
		// Runs on the main thread, because the handler is created as a field of the activity, so
		// it may touch views. Each handled code dismisses the dialog that the submit click opened.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// 返回的错误为旧密码 错误
			case OLDPWDERROR:
				Toast.makeText(ModifyPwdActivity.this, "旧密码错误", Toast.LENGTH_SHORT)
						.show();
				dialog.dismiss();
				break;
				
			// 网络连接失败
			case CONNECTIONERROR:
				Toast.makeText(ModifyPwdActivity.this, "网络连接失败", Toast.LENGTH_SHORT)
						.show();
				dialog.dismiss();
				break;

		   // 更新失败	
			case UPDATEERR:
				Toast.makeText(ModifyPwdActivity.this, "请稍后重试", Toast.LENGTH_SHORT)
						.show();
				dialog.dismiss();
				break;
				
            // 密码修改成功
			case SUCCESS:
				Toast.makeText(ModifyPwdActivity.this, "修改成功", Toast.LENGTH_SHORT)
						.show();
				dialog.dismiss();
				break;
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_modify_pwd);
		init();
		// getUid must run before any click. userId is null when no "userId" is stored, and string
		// concatenation then puts the text "null" into the request URL.
		getUid();
		setEvent();
	}

	/**
	 * 获取用户Id
	 */
	private void getUid() {
		SharedPreferences sp = this.getSharedPreferences("login",
				Context.MODE_PRIVATE);
		userId = sp.getString("userId", null);
	}

	/**
	 * 设置事件监听 
	 */
	private void setEvent() {
		
		// 密码的提交
		btn_submit.setOnClickListener(new OnClickListener() {
			// These are fields of the listener rather than locals so the worker thread can
			// reassign them. Every click overwrites them.
			private String orgPwd;
			private String newPwd;

			@Override
			public void onClick(View arg0) {
				orgPwd = et_orgPwd.getText().toString();
				newPwd = et_newPwd.getText().toString();
				String configPwd = et_configPwd.getText().toString();
				// Checks stop at the first failure. For example, an old password of "12345" (5
				// chars) is reported even if the new ones also mismatch. The request is sent only
				// when old and new each have at least 6 chars and the confirmation equals the new
				// one.
				if (orgPwd.length() < 6) {
					Toast.makeText(ModifyPwdActivity.this, "旧密码至少6位数",
							Toast.LENGTH_SHORT).show();
				} else if (newPwd.length() < 6) {
					Toast.makeText(ModifyPwdActivity.this, "密码至少6位数",
							Toast.LENGTH_SHORT).show();
				} else if (!newPwd.equals(configPwd)) {
					Toast.makeText(ModifyPwdActivity.this, "两次密码不符",
							Toast.LENGTH_SHORT).show();
				} else {
					// The dialog is shown before the thread starts so that a handler message
					// always has an open dialog to dismiss.
					dialog.show();
					dialog.setMsg("正在处理,请稍后");
					
					// 开启线程
					new Thread() {
						public void run() {
							// Both values are replaced with the output of MD5Password.MD5 before
							// sending, so the server receives those strings rather than the typed
							// text.
							orgPwd = MD5Password.MD5(orgPwd);
							newPwd = MD5Password.MD5(newPwd);
							HttpPost httpPost = new HttpPost(
									"http://trade-server.example/user.php?action=pwdForget"
											+ "&uid=" + userId);
							List<NameValuePair> param = new ArrayList<NameValuePair>();
							param.add(new BasicNameValuePair("oldPwd", orgPwd));
							param.add(new BasicNameValuePair("newPwd", newPwd));
							try {
								// oldPwd and newPwd go in a UTF-8 form body, while the user id
								// travels in the query string.
								HttpEntity entity = new UrlEncodedFormEntity(
										param, HTTP.UTF_8);
								httpPost.setEntity(entity);
								HttpClient httpClient = new DefaultHttpClient();
								HttpResponse httpResponse = httpClient
										.execute(httpPost);
								// Only HTTP 200 bodies are parsed. Any other status is reported as
								// a connection failure.
								if (httpResponse.getStatusLine()
										.getStatusCode() == HttpStatus.SC_OK) {
									String result = EntityUtils
											.toString(httpResponse.getEntity());
									System.out.println(result);
									JSONObject json_buff = new JSONObject(
											result);
									// The body must be a JSON object with a string "result"; a
									// non-JSON body or a missing key throws into the catch below.
									// A result other than the three handled values posts no
									// message, so the dialog stays shown.
									result = json_buff.getString("result");
									if (result.equals("success")) {
										Message msg = new Message();
										msg.obj = result;
										msg.what = SUCCESS;
										mHandler.sendMessage(msg);
									} else if (result.equals("oldPwdError")) {
										mHandler.sendEmptyMessage(OLDPWDERROR);
									}else if(result.equals("updateErr")){
										mHandler.sendEmptyMessage(UPDATEERR);
									}
								} else {
									mHandler.sendEmptyMessage(CONNECTIONERROR);
								}
							} catch (Exception e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(CONNECTIONERROR);
							}
						};
					}.start();
				}
			}
		});
		
		// 界面的返回
		iv_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	/**
	 * View的初始化
	 */
	private void init() {
		et_orgPwd = (EditText) findViewById(R.id.et_modify_orgPwd);
		et_newPwd = (EditText) findViewById(R.id.et_modify_newPwd);
		et_configPwd = (EditText) findViewById(R.id.et_modify_configPwd);
		btn_submit = (Button) findViewById(R.id.btn_modify_submit);
		iv_back = (ImageView) findViewById(R.id.iv_modity_back);
		// One dialog is built here and reused for every submit. Touching outside does not close
		// it, so only a handler message dismisses it.
		dialog = new AnimDialog(this);
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

}
