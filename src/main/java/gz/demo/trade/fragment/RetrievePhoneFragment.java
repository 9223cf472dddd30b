/*
 * Resets a password by phone: one button asks the server for a verification code, another submits
 * phone, code and new password. Both clicks go through onClick, which checks the phone against
 * PhoneRegFragment.REGEX_PHONE and then branches by button id. Network work runs on new threads,
 * and results reach the UI through the host RetrievePasswordActivity's mHandler. After a code is
 * sent, the worker posts HadSend about once a second, up to 60 times, and then COUNTDOWNOVER. The
 * activity reference captured in onAttach is used by every branch.
 */
package gz.demo.trade.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import gz.demo.trade.R;
import gz.demo.trade.RetrievePasswordActivity;
import gz.demo.trade.util.MD5Password;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 手机找回密码
 */
public class RetrievePhoneFragment extends Fragment implements View.OnClickListener {
	/**
	 * Public static, so it can be read outside the fragment; it points at the field of the most
	 * recently created view.
	 */
	public static EditText et_userPhone;
	public Button btn_getCode;
	private EditText et_code;
	private EditText et_newPwd;
	/**
	 * Set in onAttach; the cast requires the host to be a RetrievePasswordActivity.
	 */
	private RetrievePasswordActivity activity;
	/**
	 * Base of every request; each call appends the action name and its query.
	 */
	private static final String URL = "http://trade-server.example/user.php?action=";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (RetrievePasswordActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_retrieve_phone, container, false);
		et_userPhone = (EditText) view.findViewById(R.id.et_retrieve_phone);
		et_code = (EditText) view.findViewById(R.id.et_retrieve_code);
		et_newPwd = (EditText) view.findViewById(R.id.et_retrieve_newPwd);
		btn_getCode = (Button) view.findViewById(R.id.btn_retrieve_getCode);
		btn_getCode.setOnClickListener(this);
		view.findViewById(R.id.btn_retrieve_submit).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		final String tel = et_userPhone.getText().toString().trim();
		// Validation comes first, so neither button sends anything with a malformed number.
		if (!tel.matches(PhoneRegFragment.REGEX_PHONE)) {
			toast("手机号码不正确");
		} else if (v.getId() == R.id.btn_retrieve_getCode) {
			// Disabled before the request starts; this class never re-enables it, so that is left
			// to the activity's message handling.
			btn_getCode.setClickable(false);
			new Thread() {
				public void run() {
					// The reply string decides the branch: "success" starts the countdown, and
					// anything else is reported as an error.
					String result = PhoneRegFragment.request(new HttpGet(URL
							+ "sendCode&type=retrieve&tel=" + tel));
					if ("success".equals(result)) {
						activity.mHandler.sendEmptyMessage(RetrievePasswordActivity.SENDMSGCODESUCCESS);
						try {
							// Makes 60 ticks of about one second each and stops early if the
							// activity is finishing; an interrupt ends the loop through the empty
							// catch.
							for (int i = 0; i < 60 && !activity.isFinishing(); i++) {
								activity.mHandler.sendEmptyMessage(RetrievePasswordActivity.HadSend);
								Thread.sleep(1000);
							}
						} catch (InterruptedException e) {
						}
					} else {
						// "nonexist" means the number has no account; any other non-success reply
						// is shown as a network failure.
						toast("nonexist".equals(result) ? "账号尚未注册" : "网络连接失败");
					}
					// Sent on every path, including failure, so the activity always receives the
					// end of the countdown.
					activity.mHandler.sendEmptyMessage(RetrievePasswordActivity.COUNTDOWNOVER);
				}
			}.start();
		} else if (et_newPwd.getText().length() < 6) {
			toast("密码少于6位");
		} else {
			final String code = et_code.getText().toString().trim();
			// Only the MD5 form of the new password is sent, not the typed text.
			final String newPwd = MD5Password.MD5(et_newPwd.getText().toString());
			new Thread() {
				public void run() {
					HttpPost httpPost = new HttpPost(URL + "retrieve&type=phone");
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("tel", tel));
					params.add(new BasicNameValuePair("code", code));
					params.add(new BasicNameValuePair("newPwd", newPwd));
					// Stays null if the request throws, so the handler receives null when the
					// request failed.
					String reply = null;
					try {
						httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
						reply = EntityUtils.toString(new DefaultHttpClient().execute(httpPost)
								.getEntity(), "UTF-8");
					} catch (Exception e) {
					}
					// The reply, or null, goes to the handler under RETRIEVESTATUE in both cases.
					activity.mHandler.obtainMessage(RetrievePasswordActivity.RETRIEVESTATUE,
							reply).sendToTarget();
				}
			}.start();
		}
	}

	/**
	 * Delegates to PhoneRegFragment.toast with the host activity as context.
	 */
	private void toast(String text) {
		PhoneRegFragment.toast(activity, text);
	}
}
