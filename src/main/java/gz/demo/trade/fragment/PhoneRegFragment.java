/*
 * Phone-number registration page inside the Register activity. The user picks a province from a
 * wheel, then a school in that province, requests a verification code, and submits number, code,
 * hashed password, province code and school. Each network call runs on a new thread through
 * request, which returns only the result field of the JSON reply, or null on any error. Outcomes
 * reach the user as messages to the Register handler or as toasts posted to the UI thread.
 * selectedIndexNow carries the chosen province to both the school list and the submitted form.
 */
package gz.demo.trade.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import gz.demo.trade.R;
import gz.demo.trade.Register;
import gz.demo.trade.util.GetProvince;
import gz.demo.trade.util.GetSchool;
import gz.demo.trade.util.MD5Password;
import gz.demo.trade.view.WheelView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 手机注册
 */
public class PhoneRegFragment extends Fragment implements View.OnClickListener {
	public EditText et_userName; // 手机号
	public EditText et_password;
	public EditText et_school;
	public Button btn_getCode;
	private EditText et_code;
	private Button btn_selProvince;
	/**
	 * Set in onAttach by a cast, so attaching this fragment to any activity other than Register
	 * throws ClassCastException.
	 */
	private Register activity;
	/**
	 * Starts at 0, so a value below 3 means no province has been confirmed yet; for example, wheel
	 * position 5 gives province code 2.
	 */
	private int selectedIndexNow; // 省份在滚轮中的位置，省份代码 = 位置 - 3
	/**
	 * onScrollIndex and onScrollItem hold the wheel's last reported selection until OK is pressed;
	 * each dialog resets onScrollIndex to 2, so OK without scrolling changes nothing.
	 */
	private int onScrollIndex;
	private String onScrollItem;
	/**
	 * Eleven digits: one of the listed three-digit prefixes and then eight digits, matched against
	 * the whole string. For example, 13812345678 passes, but 12012345678 and any ten-digit number
	 * fail.
	 */
	static final String REGEX_PHONE = "(13[0-9]|15[012356789]|17[678]|18[0-9]|14[57])[0-9]{8}";
	/**
	 * An action name and its query are appended, e.g. URL + "register&type=phone".
	 */
	private static final String URL = "http://friendship.example/user.php?action=";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (Register) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_phone_reg, container, false);
		et_userName = (EditText) view.findViewById(R.id.et_phone_userName);
		et_code = (EditText) view.findViewById(R.id.et_phone_code);
		et_password = (EditText) view.findViewById(R.id.et_phone_password);
		et_school = (EditText) view.findViewById(R.id.et_phone_school);
		btn_getCode = (Button) view.findViewById(R.id.btn_phone_getCode);
		btn_selProvince = (Button) view.findViewById(R.id.btn_phone_selProvince);
		btn_getCode.setOnClickListener(this);
		btn_selProvince.setOnClickListener(this);
		et_school.setOnClickListener(this);
		view.findViewById(R.id.btn_phone_register).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_phone_getCode:
			getCode();
			break;
		case R.id.btn_phone_selProvince:
			selectWheel(true);
			break;
		case R.id.et_phone_school:
			// The school list depends on the province, so it stays closed until a province has
			// been confirmed.
			if (selectedIndexNow < 3) {
				toast("请先选择所在省份");
			} else {
				selectWheel(false);
			}
			break;
		case R.id.btn_phone_register:
			register();
			break;
		}
	}

	/**
	 * 省份或学校的滚轮对话框
	 */
	private void selectWheel(final boolean isProvince) {
		View dialogView = LayoutInflater.from(activity).inflate(
				isProvince ? R.layout.view_wheel_provincel : R.layout.view_wheel_school, null);
		WheelView wheel = (WheelView) dialogView.findViewById(
				isProvince ? R.id.wheel_view_wv_left : R.id.wheel_view_wv_right);
		// The code treats index 3 as the first real entry; this offset, the reset value 2 and the
		// checks against 3 must change together.
		wheel.setOffset(2);
		if (isProvince) {
			wheel.setItemsLeft(GetProvince.getInfo());
		} else {
			// Schools are loaded for province code selectedIndexNow - 3; position 4, for example,
			// asks for province 1.
			wheel.setItemsRight(new GetSchool().getInfo(selectedIndexNow - 3));
		}
		onScrollIndex = 2;
		wheel.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex, String item) {
				onScrollIndex = selectedIndex;
				onScrollItem = item;
			}
		});
		new AlertDialog.Builder(activity).setTitle(isProvince ? "选择省份" : "选择学校")
				.setView(dialogView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An index below 3 means no entry was chosen since the dialog opened, so
						// OK only closes it.
						if (onScrollIndex < 3) {
							return;
						}
						if (!isProvince) {
							et_school.setText(onScrollItem);
						} else if (onScrollIndex != selectedIndexNow) { // 省份改变则清空学校
							selectedIndexNow = onScrollIndex;
							btn_selProvince.setText(onScrollItem);
							et_school.setText("");
						}
					}
				}).show();
	}

	private void getCode() {
		final String tel = et_userName.getText().toString().trim();
		if (!tel.matches(REGEX_PHONE)) {
			toast("手机号码不正确");
			return;
		}
		// Disabled here; every path of the thread below ends by sending COUNTDOWNOVER to the
		// Register handler.
		btn_getCode.setClickable(false);
		new Thread() {
			public void run() {
				// The number goes into the query as typed; REGEX_PHONE has already limited it to
				// eleven digits.
				String result = request(new HttpGet(URL + "sendCode&type=register&tel=" + tel));
				if ("success".equals(result)) {
					// 第一次倒计时由VALIDATION发出，之后每秒一次
					activity.mHandler.sendEmptyMessage(Register.VALIDATION);
					try {
						// One VALIDATION at t=0 and then HadSend at t=1 to 59, a second apart,
						// with a last second of sleep before COUNTDOWNOVER at t=60. The loop stops
						// early once Register is finishing, and an interrupt ends the countdown
						// and falls through to COUNTDOWNOVER.
						for (int i = 1; i < 60 && !activity.isFinishing(); i++) {
							Thread.sleep(1000);
							activity.mHandler.sendEmptyMessage(Register.HadSend);
						}
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				} else if ("exist".equals(result)) {
					activity.mHandler.sendEmptyMessage(Register.ACCOUNT_EXIST);
				} else {
					toast("网络连接失败");
				}
				activity.mHandler.sendEmptyMessage(Register.COUNTDOWNOVER);
			}
		}.start();
	}

	private void register() {
		final String tel = et_userName.getText().toString().trim();
		final String code = et_code.getText().toString().trim();
		final String pwd = et_password.getText().toString();
		final String school = et_school.getText().toString();
		// Checks run in order and only the first failure is shown; the code field is not checked
		// here, so the server decides whether it is right.
		if (!tel.matches(REGEX_PHONE)) {
			toast("手机号码不正确");
		} else if (pwd.length() < 6) {
			toast("密码少于6位");
		} else if (TextUtils.isEmpty(school)) {
			toast("请选择学校");
		} else {
			new Thread() {
				public void run() {
					HttpPost httpPost = new HttpPost(URL + "register&type=phone");
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("tel", tel));
					params.add(new BasicNameValuePair("code", code));
					params.add(new BasicNameValuePair("pwd", MD5Password.MD5(pwd)));
					// Province code taken from the wheel position, e.g. position 7 sends "4".
					params.add(new BasicNameValuePair("prov", (selectedIndexNow - 3) + ""));
					params.add(new BasicNameValuePair("school", school));
					// Stays null if the form entity cannot be built, which ends in the
					// network-failure toast.
					String result = null;
					try {
						httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
						result = request(httpPost);
					} catch (Exception e) {
					}
					if ("success".equals(result)) {
						activity.mHandler.sendEmptyMessage(Register.SUCCESS_OK);
						Intent intent = new Intent();
						intent.putExtra("userName", tel);
						// Result code 1 with userName is what LoginActivity uses to fill in its
						// user field.
						activity.setResult(1, intent);
						activity.finish();
					} else if ("exist".equals(result)) {
						activity.mHandler.sendEmptyMessage(Register.ACCOUNT_EXIST);
					} else if ("codeError".equals(result)) {
						toast("验证码错误");
					} else {
						toast("网络连接失败");
					}
				}
			}.start();
		}
	}

	/**
	 * 发送请求，返回结果中的result
	 */
	static String request(HttpUriRequest request) {
		try {
			// Uses a new client for each call; any failure, from the connection to a reply with no
			// result key, returns null, which callers treat as a network error.
			return new JSONObject(EntityUtils.toString(new DefaultHttpClient()
					.execute(request).getEntity(), "UTF-8")).getString("result");
		} catch (Exception e) {
			return null;
		}
	}

	private void toast(String text) {
		toast(activity, text);
	}

	/**
	 * Posts the toast to the UI thread, so the worker threads above can call it; it is static and
	 * package-private, so other classes in this package can call it too.
	 */
	static void toast(final Activity activity, final String text) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
