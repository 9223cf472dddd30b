/*
 * Email registration form: the user picks a province and school from wheel dialogs, enters an
 * email and the password twice, and submits. Picking a province stores the wheel index in
 * selectedIndexNow. Both the school lookup and the submitted province value are taken as
 * selectedIndexNow - 3, and a changed province clears the school. On submit the inputs are
 * checked, the password is MD5-hashed and POSTed on a background thread. The JSON "result" field
 * then chooses between finishing the host Register with the email, sending ACCOUNT_EXIST to its
 * handler, or just closing the progress dialog.
 */
package gz.demo.trade.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import gz.demo.trade.R;
import gz.demo.trade.Register;
import gz.demo.trade.bean.ProvinceAndSchool;
import gz.demo.trade.util.GetProvince;
import gz.demo.trade.util.GetSchool;
import gz.demo.trade.util.MD5Password;
import gz.demo.trade.view.AnimDialog;
import gz.demo.trade.view.WheelView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 邮箱注册
 */
public class EmailRegFragment extends Fragment {
	private View view; // 基本view
	private Button btn_reg; // 注册按钮
	private Button btn_selProvince; // 选择省份
	private Button btn_selSchool; // 选择学校
	private ImageView iv_cancels; // 删除用户名图标
	private EditText et_userName; // 用户名
	private EditText et_password; // 密码
	private EditText et_passwordConfirm; // 确认密码
	/**
	 * Message code sent to Register.mHandler when registration succeeds.
	 */
	public static int SUCCESS_OK = 0X110;

	private WheelView wv_left;
	private WheelView wv_right;
	private View dialogView;
	/**
	 * Last index reported by the province wheel. E.g. index 5 gives school query 2 and the "prov"
	 * value "2".
	 */
	private int selectedIndexNow;
	private String onScrollProvinceItem;
	private String onScrollSchoolItem;
	private Spinner sp_question;
	private EditText et_sp_answer;

	private Register activity;
	private EditText et_school;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		init(inflater);
		clickEvent();
		ViewGroup group = (ViewGroup) view.getParent();
		if (group != null) {
			group.removeView(view);
		}
		return view;
	}

	private void clickEvent() {
		// 删除用户名图标
		iv_cancels.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				et_userName.setText("");
			}
		});

		// 选择省份
		btn_selProvince.setOnClickListener(new View.OnClickListener() {
			// Cached on the listener, so the province list is loaded on the first open only and
			// reused by later dialogs.
			private List<ProvinceAndSchool> info;
			private String strProvince;

			@Override
			public void onClick(View arg0) {
				strProvince = "";
				// Captured when the dialog opens, so any scroll to a different province can be
				// detected against it.
				final String orgProv = btn_selProvince.getText().toString();
				dialogView = LayoutInflater.from(getActivity()).inflate(
						R.layout.view_wheel_provincel, null);
				wv_left = (WheelView) dialogView
						.findViewById(R.id.wheel_view_wv_left);
				wv_left.setOffset(2);

				// 查询数据库
				if (info == null) {
					GetProvince getProvinceInfos = new GetProvince();
					info = getProvinceInfos.getInfo();
					wv_left.setItemsLeft(info);
				} else {
					wv_left.setItemsLeft(info);
				}
				wv_left
						.setOnWheelViewListener(new WheelView.OnWheelViewListener() {

							@Override
							public void onSelected(int selectedIndex,
									String item) {
								// Scroll values are only recorded here; the province button is
								// updated only when OK is pressed.
								selectedIndexNow = selectedIndex;
								onScrollProvinceItem = item;
								// The school is cleared as soon as a different province is
								// scrolled to, even if the dialog is later closed without OK.
								if (!orgProv.equals(item)) { // 如果省份改变则文本框清空,
									btn_selSchool.setText("");
								}
							}
						});

				new AlertDialog.Builder(getActivity())
						.setTitle("选择省份")
						.setView(dialogView).setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										btn_selProvince
												.setText(onScrollProvinceItem);
									}

								}).show();
			}
		});

		// 选择学校
		btn_selSchool.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				int length = btn_selProvince.getText().toString().length();
				System.out.println(btn_selProvince.getText().toString());
				System.out.println("btn_school-length:=" + length);
				// The guard depends on the button still showing its initial label; once any
				// province has been set, the school dialog opens.
				if (btn_selProvince.getText().equals("选择所在省份")) { // 如果没有选择省份则不能选择学校
					Toast.makeText(getActivity(), "请先选择所在省份",
							Toast.LENGTH_LONG).show();
				} else {

					dialogView = LayoutInflater.from(getActivity()).inflate(
							R.layout.view_wheel_school, null);
					wv_right = (WheelView) dialogView
							.findViewById(R.id.wheel_view_wv_right);
					wv_right.setOffset(2);

					// 查询数据库
					GetSchool getSchoolInfos = new GetSchool();
					// Uses the same selectedIndexNow - 3 value that the submit handler later sends
					// as "prov", so the school list and province code stay in step.
					wv_right.setItemsRight(getSchoolInfos
							.getInfo(selectedIndexNow - 3));
					wv_right
							.setOnWheelViewListener(new WheelView.OnWheelViewListener() {

								@Override
								public void onSelected(int selectedIndex,
										String item) {

									System.out.println("第" + selectedIndex
											+ "项," + item);
									onScrollSchoolItem = item;
									super.onSelected(selectedIndex, item);
								}

							});
					new AlertDialog.Builder(getActivity())
							.setTitle("选择学校")
							.setView(dialogView)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											btn_selSchool
													.setText(onScrollSchoolItem);
										}

									}).show();
				}
			}
		});

		// 注册按钮
		btn_reg.setOnClickListener(new View.OnClickListener() {
			private AnimDialog dialog;

			@Override
			public void onClick(View v) {

				// The dialog is shown before validation. Each failing check below dismisses it and
				// shows its own toast, so several toasts can appear for one tap.
				dialog = new AnimDialog(getActivity());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.show();
				dialog.setMsg("正在注册");

				// 获取用户输入的信息
				final String userProvinceItem = (selectedIndexNow - 3) + "";
				final String userName = et_userName.getText().toString();
				final String userPsw = et_password.getText().toString();
				String userPswConfirm = et_passwordConfirm.getText().toString();
				final String userSchool = btn_selSchool.getText().toString();

				String regex = "[a-zA-Z0-9-Z_]{1,}[0-9]{0,}@(([a-zA-Z0-9]-*){1,}\\.){1,3}[a-zA-Z\\-]{1,}";
				Pattern pattern = Pattern.compile(regex);

				Matcher match = pattern.matcher(userName);

				if (!match.matches()) {
					dialog.dismiss();
					Toast.makeText(getActivity(), "邮箱格式不正确", Toast.LENGTH_SHORT)
							.show();
				}

				if (userPsw.length() < 6) {
					dialog.dismiss();
					Toast.makeText(getActivity(), "密码少于6位", Toast.LENGTH_SHORT)
							.show();
				}
				if (!userPsw.equals(userPswConfirm)) {
					dialog.dismiss();
					Toast.makeText(getActivity(), "两次输入的密码不符",
							Toast.LENGTH_LONG).show();
				}
				if (TextUtils.isEmpty(userSchool)) {
					dialog.dismiss();
					Toast.makeText(getActivity(), "请选择学校", Toast.LENGTH_SHORT)
							.show();
				}
				// The four rules are checked again together; the request is sent only when all
				// pass.
				if (match.matches() && userPsw.equals(userPswConfirm)
						&& userPsw.length() >= 6
						&& !TextUtils.isEmpty(userSchool)) { // 判断输入是否符合规范

					// Only the MD5 hash is placed in the form; the plain password never leaves
					// this method.
					final String passwordForMd5 = MD5Password.MD5(userPsw); // 密码进行MD5加密
					new Thread(new Runnable() {

						@Override
						public void run() {

							String connectURL = "http://friendship.example/user.php?action=register&type=email";
							Log.i("into", "Second-userInfo=" + userName);

							// Writes the fragment field from the worker thread; the UI thread does
							// not read it here.
							isRegisterSucceed = gotoRegister(userName,
									passwordForMd5, userSchool, connectURL,
									userProvinceItem);
							System.out.println("isRegisterSucceed="
									+ isRegisterSucceed);

							if (isRegisterSucceed) {
								System.out.println("注册成功！");
								dialog.dismiss();
								// activity, not getActivity(), which is null once the user has left
								activity.mHandler.sendEmptyMessage(SUCCESS_OK);
								// Result code 1 carries the registered email back to whatever
								// started Register.
								Intent intent = new Intent();
								intent.putExtra("userName", userName);
								activity.setResult(1, intent);
								System.out.println("setResult");
								activity.finish();
								System.out.println("finish");
							}
						}

						/**
						 * 提交注册请求，注册成功返回true
						 */
						public boolean gotoRegister(String userName,
								String password, String userSchool,
								String connectUrl, String userProvince) {

							// result stays null on a non-200 status or any exception (network, bad
							// JSON, missing "result" key), and then falls into the final else.
							boolean isRegisterSucceed = false;
							String result = null;

							Log.i("info", userName + "," + userSchool + ","
									+ userProvince);
							Log.i("info", "准备访问数据");
							HttpPost httpRequest = new HttpPost(connectUrl);
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("email", userName)); // 邮箱
							params.add(new BasicNameValuePair("pwd", password)); // 密码
							params.add(new BasicNameValuePair("prov",
									userProvince)); // 省份代码
							params.add(new BasicNameValuePair("school",
									userSchool)); // 学校

							try {
								// Encoded as UTF-8 so Chinese school names reach the server
								// intact.
								httpRequest.setEntity(new UrlEncodedFormEntity(
										params, "UTF-8"));

								HttpResponse httpResponse = new DefaultHttpClient()
										.execute(httpRequest);
								if (httpResponse.getStatusLine()
										.getStatusCode() == 200) {
									Log.i("info", "访问成功");
									System.out.println("请求成功!");
									System.out.println(userName);

									String retStr = EntityUtils
											.toString(httpResponse.getEntity());
									Log.i("info", retStr.toString());
									JSONObject jsonObject = new JSONObject(
											retStr);
									result = jsonObject.getString("result");
									Log.i("info", "json=" + result);
									Log.i("info", "result=" + result);
								} else {
									Log.i("info", "访问失败");
								}

							} catch (Exception e) {
								System.out.println("请求数据失败");
							}

							// "success" alone returns true. "exist" also tells the activity the
							// account already exists. Any other value or null only closes the
							// progress dialog.
							if ("success".equals(result)) {
								isRegisterSucceed = true;
							} else if ("exist".equals(result)) {
								dialog.dismiss();
								// 该用户已经注册
								activity.mHandler.sendEmptyMessage(Register.ACCOUNT_EXIST);

							} else {
								dialog.dismiss();
							}
							return isRegisterSucceed;
						}
					}).start();
				}

			}
		});

	}

	/**
	 * 初始化控件
	 * 
	 * @param inflater
	 */
	public void init(LayoutInflater inflater) {
		// All views are looked up from this one inflated layout; clickEvent depends on these
		// fields being set first.
		view = inflater.inflate(R.layout.fragment_email_login, null);

		btn_reg = (Button) view.findViewById(R.id.btn_register_email);
		btn_selProvince = (Button) view
				.findViewById(R.id.btn_selectProvince_email);
		btn_selSchool = (Button) view.findViewById(R.id.btn_selectSchools_email);
		iv_cancels = (ImageView) view.findViewById(R.id.iv_cancels_email);
		et_userName = (EditText) view.findViewById(R.id.et_userNameEmail);
		et_password = (EditText) view.findViewById(R.id.et_passwordEmail);
		et_passwordConfirm = (EditText) view
				.findViewById(R.id.et_passwordEmailConfirm);

	}

	/**
	 * Set only by the registration thread after gotoRegister returns.
	 */
	boolean isRegisterSucceed = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Any host other than Register fails this cast with ClassCastException. The stored
		// reference is used by the worker thread after getActivity() may be null.
		this.activity = (Register) activity;
	}
}
