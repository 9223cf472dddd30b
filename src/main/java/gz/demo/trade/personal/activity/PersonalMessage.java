/*
 * Shows and edits the signed-in user's profile, stored under the "login" SharedPreferences. Fields
 * load from those preferences at creation and are edited in place, with dialogs for gender,
 * province and school. Saving checks the input, posts the text fields to the server on a
 * background thread and writes them back to the preferences. If a picture was picked it is also
 * uploaded as multipart data, and the server's copy is downloaded and stored as Base64. Both
 * worker threads report to the UI thread through `handler`, which closes the shared progress
 * dialog.
 */
package gz.demo.trade.personal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import gz.demo.trade.R;
import gz.demo.trade.bean.ProvinceAndSchool;
import gz.demo.trade.imageloader.ImageLoader;
import gz.demo.trade.util.DownloadImage;
import gz.demo.trade.util.GetProvince;
import gz.demo.trade.util.GetSchool;
import gz.demo.trade.util.ProvinceCodeToProvince;
import gz.demo.trade.view.AnimDialog;
import gz.demo.trade.view.CircleImageView;
import gz.demo.trade.view.WheelView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/*
 * 个人信息修改
 * **/
public class PersonalMessage extends Activity implements View.OnClickListener {
	private ImageView iv_back;
	private CircleImageView iv_HeadIcon;
	private EditText et_userName, et_phoneNumber, et_email, et_introduction;
	private TextView tv_account;
	private TextView tv_gender;
	private TextView tv_province;
	private TextView tv_school;
	private Button btn_save;
	private Context context;
	/**
	 * Account id read from preferences; it is shown as the account and sent as the uid query
	 * parameter in both upload URLs.
	 */
	private String userId;
	/**
	 * Province code as a numeric string; it is parsed and shifted by 3 into `selectedIndexNow`.
	 */
	private String userProvinceCode;
	/**
	 * Base64 text of the head-icon image bytes, in the same form the UPDATERESULT branch of
	 * `handler` writes back.
	 */
	private String userIconPath;
	private View dialogView;
	/**
	 * Last index reported by the province wheel's listener; it is copied into `selectedIndexNow`
	 * only when the dialog's OK is pressed.
	 */
	private int onScrollSeletedIndex;
	private String onScrollProvinceItem;
	private String onScrollSchoolItem;
	private RadioGroup rg_telVis;
	private RadioButton rb_yes, rb_no;
	private String userTelHide; 
	/**
	 * Province as a wheel-style index, always the code plus 3. For example, code "5" gives 8, and
	 * 8 - 3 = 5 is what gets uploaded and saved.
	 */
	private int selectedIndexNow;
	/**
	 * Picture paths returned by the picker; only the first entry is uploaded, and an empty list
	 * skips the image upload.
	 */
	private ArrayList<String> list = new ArrayList<String>();
	/**
	 * Static so the handler and both upload threads share the dialog created by the latest save
	 * click.
	 */
	private static AnimDialog progressDia;
	/**
	 * Message ids that `handler` switches on; SOCKETTIMEOUT covers every text-upload failure, not
	 * just timeouts.
	 */
	private static final int SOCKETTIMEOUT = 0x110;
	protected static final int UPDATERESULT = 0x111;
	private static final int UPDATESUCCESS = 0x112;
	/**
	 * "1" or "2", kept in step with the radio group and sent as "telhide" and saved as
	 * "userTelHide".
	 */
	String rb_checkValueIndex = "2"; //是否隐藏

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView, otherwise the window feature cannot be applied.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_personal_message);
		init(); // 初始化
		// Runs after init so the views exist, and before setEvent so setChecked here does not
		// trigger the radio listener.
		getUserInfomation(); // 从SharedPreferences读取信息
		setEvent();

	}

	/**
	 * Only looks up the views; it must run before any method that reads or writes them.
	 */
	public void init() {
		context = this;
		iv_back = (ImageView) findViewById(R.id.iv_personal_back);
		iv_HeadIcon = (CircleImageView) findViewById(R.id.iv_personalPortrait);
		et_userName = (EditText) findViewById(R.id.et_personaluserName);
		tv_account = (TextView) findViewById(R.id.tv_personalAccount);
		tv_gender = (TextView) findViewById(R.id.tv_personalGender);
		et_phoneNumber = (EditText) findViewById(R.id.et_personalPhoneNumber);
		et_email = (EditText) findViewById(R.id.et_personalEmail);
		et_introduction = (EditText) findViewById(R.id.et_personIntroduction);
		tv_province = (TextView) findViewById(R.id.tv_personalProvince);
		tv_school = (TextView) findViewById(R.id.tv_personalSchool);
		btn_save = (Button) findViewById(R.id.btn_personalSaveInfo);
		rg_telVis = (RadioGroup) findViewById(R.id.rg_telVis);
		rb_yes = (RadioButton) findViewById(R.id.rb_yes);
		rb_no = (RadioButton) findViewById(R.id.rb_no);
	}

	// 从SharedPence获取用户信息
	private void getUserInfomation() {
		// A single try wraps the whole load, so the first failure stops it. One example is a null
		// province code in parseInt. Fields set before the failure keep their values and a toast
		// is shown instead.
		try {
			SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
			String userName = sp.getString("userName", null);
			String userGender = sp.getString("userGender", null);
			String userTel = sp.getString("userPhone", null);
			String userContent = sp.getString("userContent", null);
			userId = sp.getString("userId", null);
			String userEmail = sp.getString("userEmail", null);
			String userSchool = sp.getString("userSchool", null);
			userProvinceCode = sp.getString("userProvince", null);
			userTelHide= sp.getString("userTelHide", null);
			userIconPath = sp.getString("userIcon", null);
			Log.i("info", "SharedPre图片地址="+userIconPath);
			// Example: stored code "12" gives index 15, which the school dialog turns back into 12
			// when it loads schools.
			selectedIndexNow = Integer.parseInt(userProvinceCode) + 3;
			Log.i("info", "ProvinceCode="+userProvinceCode);
			String userProvince = ProvinceCodeToProvince.toProvince(userProvinceCode);
			
			// 设置获取的信息
			et_userName.setText(userName);
			tv_account.setText(userId);
			et_phoneNumber.setText(userTel);
			et_email.setText(userEmail);
			
			// The stored flag picks the checked button: "1" checks rb_yes, "2" checks rb_no, and
			// any other value leaves the layout's default and `rb_checkValueIndex` at "2".
			System.out.println("userTelHide:"+userTelHide);
			//设置单选按钮
			if (userTelHide.equals("1")) {
				System.out.println("rb_yes");
				rb_checkValueIndex = "1"; // 监听器此时尚未设置
				rb_yes.setChecked(true);
				rb_no.setChecked(false);	
			}else if (userTelHide.equals("2")) {
				System.out.println("rb_no");
				rb_no.setChecked(true);
				rb_yes.setChecked(false);	
			}
			tv_province.setText(userProvince);
			tv_school.setText(userSchool);
			et_introduction.setText(userContent);

			// 根据获取的内容来确定是否设置默认

			if (TextUtils.isEmpty(userGender)) {
				tv_gender.setHint("请选择");
			} else {
				tv_gender.setText(userGender);
			}
			if (TextUtils.isEmpty(userTel)) {
				et_phoneNumber.setHint("请输入手机号码");
			} else {
				et_phoneNumber.setText(userTel);
			}
			if (TextUtils.isEmpty(userEmail)) {
				et_email.setHint("请输入E-mail");
			} else {
				et_email.setText(userEmail);
			}
			
			if (TextUtils.isEmpty(userContent)) {
				et_introduction.setHint("个人描述，不超过80字");
			} else {
				et_introduction.setText(userContent);
			}
			if (TextUtils.isEmpty(userTel)) {
				et_phoneNumber.setHint("请输入手机号码");
			} else {
				et_phoneNumber.setText(userTel);
			}
			// Whichever contact field equals the account id is the login identifier and is made
			// read-only. `updatePersonalInfo` uses the same comparison to choose its branch.
			if (tv_account.getText().toString()
					.equals(et_phoneNumber.getText().toString())) {
				et_phoneNumber.setEnabled(false); // 不可点击
				et_phoneNumber.setTextColor(Color.GRAY);
			} else if (tv_account.getText().toString()
					.equals(et_email.getText().toString())) {
				et_email.setEnabled(false); // 不可点击
				et_email.setTextColor(Color.GRAY);
			}
			//设置头像
			if (!userIconPath.isEmpty()) {
				// The stored icon is Base64 of encoded image bytes, so it is decoded and handed to
				// Drawable.createFromStream. An empty string falls back to the bundled icon.
				byte[] iconbyte = Base64.decode(userIconPath.getBytes(),
						Base64.DEFAULT);
				ByteArrayInputStream bais = new ByteArrayInputStream(iconbyte);
				iv_HeadIcon.setImageDrawable(Drawable.createFromStream(bais,
						"img"));
			} else {// 默认头像
				iv_HeadIcon.setImageResource(R.drawable.icon);
			}

		} catch (Exception e) {
			Toast.makeText(this.getApplicationContext(), "正在加载,请稍后重试", Toast.LENGTH_SHORT)
					.show();
		}
	}

	public void setEvent() {
		iv_back.setOnClickListener(this);
		iv_HeadIcon.setOnClickListener(this);
		btn_save.setOnClickListener(this);
		tv_gender.setOnClickListener(this);
		tv_province.setOnClickListener(this);
		tv_school.setOnClickListener(this);
		// 添加是否隐藏手机事件
		setRadioGroupListen();
	}

	//设置是否允许手机联系事件
	private void setRadioGroupListen() {
		// Maps the checked button's label to the flag: "是" gives "1" and "否" gives "2". Any other
		// label leaves the previous value.
		rg_telVis.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				//获取被选中的单选按钮的ID
				int checkedRadioButtonId = group.getCheckedRadioButtonId();
				//在获取到了被选中的单选按钮后，再判断是哪一个
				RadioButton  rb_check = (RadioButton) findViewById(checkedRadioButtonId);
				String rb_checkValue = rb_check.getText().toString();
				if (rb_checkValue.equals("是")) {
					rb_checkValueIndex = "1";
				}else if (rb_checkValue.equals("否")) {
					rb_checkValueIndex = "2";
				}
				System.out.println(rb_checkValue);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_personal_back:
			// Returns the name and icon from preferences rather than from the fields, so only what
			// a save wrote reaches the caller.
			SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
			// 取出保存的信息
			String name = sp.getString("userName", null);
			String icon = sp.getString("userIcon", null);
			Intent intent = new Intent();
			intent.putExtra("userName", name);
			intent.putExtra("userIcon", icon);
			// Result code 4 carries the saved name and icon; `onBackPressed` sends the same
			// result.
			setResult(4, intent);
			PersonalMessage.this.finish();
			break;
		case R.id.iv_personalPortrait: {
			Intent iconIntent = new Intent(PersonalMessage.this,
					SelectedIconActivity.class);
			// The reply is handled in `onActivityResult`, which switches on the result code, not
			// this request code.
			startActivityForResult(iconIntent, 0);// 获取文件路径
		}
			break;
		case R.id.tv_personalGender: { // 修改男女
			// Choosing an item writes it straight into the gender view and closes the dialog;
			// nothing is saved until the save button runs.
			final String[] gender = new String[] { "男", "女" };
			new AlertDialog.Builder(PersonalMessage.this).setSingleChoiceItems(
					gender, 0, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							tv_gender.setText(gender[which]);
							dialog.cancel();
						}
					}).show();
		}
			break;
		case R.id.tv_personalProvince: { // 省份
			// Original province text, captured so OK can restore it and detect a change.
			final String orgProv = tv_province.getText().toString();
			Log.i("info", "orgProv="+ orgProv);
			dialogView = LayoutInflater.from(this).inflate(
					R.layout.view_wheel_provincel, null);
			WheelView wv_province = (WheelView) dialogView
					.findViewById(R.id.wheel_view_wv_left);
			// Offset 2 is passed to the wheel; in the OK handler an index of exactly 2 keeps the
			// original province text.
			wv_province.setOffset(2);
			List<ProvinceAndSchool> info = GetProvince.getInfo();
			wv_province.setItemsLeft(info);
			wv_province.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
				@Override
				public void onSelected(int selectedIndex, String item) {
					Log.i("info", selectedIndex + ".." + item);
					onScrollSeletedIndex = selectedIndex;
					onScrollProvinceItem = item;
				}
			});
			new AlertDialog.Builder(this).setTitle("选择省份")
					.setView(dialogView)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							selectedIndexNow = onScrollSeletedIndex;
							// Example: with the wheel left at index 2 the text stays at `orgProv`;
							// otherwise the last scrolled item is shown.
							if (selectedIndexNow == 2) {
								tv_province.setText(orgProv);
							}else{					
								tv_province.setText(onScrollProvinceItem);
							}
							Log.i("info", "newProvince="+tv_province.getText().toString());
							
							// A different province invalidates the chosen school, so the school
							// text is cleared.
							if (!orgProv.equals(tv_province.getText().toString())) {
								tv_school.setText("");
							}
								
						}
					}).show();
		}
			break;
		case R.id.tv_personalSchool: { // 学校
			dialogView = LayoutInflater.from(this).inflate(
					R.layout.view_wheel_school, null);
			WheelView wv_school = (WheelView) dialogView
					.findViewById(R.id.wheel_view_wv_right);
			wv_school.setOffset(2);
			// Schools are loaded for the province code `selectedIndexNow` - 3. For example, index
			// 8 loads code 5.
			wv_school.setItemsRight(new GetSchool()
					.getInfo(selectedIndexNow - 3));
			wv_school.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
				@Override
				public void onSelected(int selectedIndex, String item) {
					System.out.println("第" + selectedIndex + "项," + item);
					onScrollSchoolItem = item;
				}
			});
			new AlertDialog.Builder(this).setTitle("选择学校")
					.setView(dialogView)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Shows the last item reported by the wheel listener; it stays null if
							// the wheel never reported a selection.
							tv_school.setText(onScrollSchoolItem);
						}
					}).show();
		}
			break;
		case R.id.btn_personalSaveInfo: {// 保存修改信息，自定义对话框
			// The dialog is shown before either upload starts; each handler branch and validation
			// failure dismisses it.
			progressDia = new AnimDialog(this);
			progressDia.requestWindowFeature(Window.FEATURE_NO_TITLE);

			progressDia.show();
			progressDia.setMsg("正在上传");
			String actionUrl = "http://api.example/user.php?action=update&uid="
					+ userId + "&type=value"; // 服务器通信地址
			// Text upload and checks come first. The image upload below starts whenever a picture
			// was picked, whether or not that method returned early.
			updatePersonalInfo(progressDia, actionUrl);
			Log.i("info", actionUrl);
			// 上传图片
			String actionUrlImg = "http://api.example/user.php?action=update&uid="
					+ userId + "&type=img"; // 服务器通信地址
			Log.i("info", "图片数量="+list.size());
			if (list.size() != 0) {
				updateImg(actionUrlImg);
			}
		}
			break;
		default:
			break;
		}

	}

	private void updateImg(String actionUrlImg) {
		// Only the first picked path is used; the bitmap is downscaled before upload.
		String picPath = list.get(0);
		Bitmap bm = getimage(picPath); // 获取图片
		uploadImage(PersonalMessage.this, actionUrlImg, bm, picPath); // 上传图片
	}

	private void updatePersonalInfo(AnimDialog dialog, String actionUrl) {
		// 电话号码修改
		System.out.println("start");
		// Picks the branch by which contact field is the login account. When neither field equals
		// the account, nothing is uploaded or saved.
		if (tv_account.getText().toString()
				.equals(et_phoneNumber.getText().toString())) {
			// 省份未重新选择时沿用原有的省份代码
			if (selectedIndexNow <= 2) {
				//用户没有修改该选项
				selectedIndexNow = Integer.parseInt(userProvinceCode) + 3;
			}
			// 判断电话号码格式
			if (!TextUtils.isEmpty(et_phoneNumber.getText().toString())) {
				// Accepts 11 digits: a three-digit prefix from the listed 13x, 15x, 17x, 18x and
				// 14x groups, then eight digits. For example, "13812345678" matches through "138"
				// plus "12345678".
				String regexPhone = "(13[0-9]|15[012356789]|17[678]|18[0-9]|14[57])[0-9]{8}";
				Pattern patternPhone = Pattern.compile(regexPhone);
				Matcher matchPhone = patternPhone.matcher(et_phoneNumber
						.getText().toString());
				if (!matchPhone.matches()) {
					dialog.dismiss();
					Toast.makeText(PersonalMessage.this, "手机号码不正确", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// 判断Email格式
			if (!TextUtils.isEmpty(et_email.getText().toString())) {
				String regexEmail = "[a-zA-Z_]{1,}[0-9]{0,}@(([a-zA-Z0-9]-*){1,}\\.){1,3}[a-zA-Z\\-]{1,}";
				Pattern patternEmail = Pattern.compile(regexEmail);
				Matcher matchEmail = patternEmail.matcher(et_email.getText()
						.toString());
				if (!matchEmail.matches()) {
					dialog.dismiss();
					Toast.makeText(PersonalMessage.this, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// Index minus 3 restores the province code that is sent and saved.
			System.out.println(actionUrl + "," + et_userName.getText().toString()
					+ "," + et_email.getText().toString() + ","
					+ tv_gender.getText().toString() + "," + (selectedIndexNow - 3)
					+ tv_school.getText().toString()
					+ et_introduction.getText().toString());
			/** 上传 **/
			uploadInformation(
					PersonalMessage.this,
					actionUrl,
					et_userName.getText().toString(),
					et_email.getText().toString(),
					et_phoneNumber.getText().toString(),
					tv_gender.getText().toString(),
					(selectedIndexNow - 3) + "",
					tv_school.getText().toString(),
					et_introduction.getText().toString()
			);
			
			// 修改SharePerence里的信息
			SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
			// Preferences are written right after the upload thread starts, without waiting for
			// the server's answer.
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("userName", et_userName.getText().toString());
			editor.putString("userId", tv_account.getText().toString());
			editor.putString("userProvince", (selectedIndexNow - 3) + "");
			editor.putString("userPhone", et_phoneNumber.getText().toString());
			editor.putString("userEmail", et_email.getText().toString());
			editor.putString("userSchool", tv_school.getText().toString());
			editor.putString("userGender", tv_gender.getText().toString());
			editor.putString("userTelHide", rb_checkValueIndex);
			editor.putString("userContent", et_introduction.getText().toString());
			editor.commit();
		} else if (tv_account.getText().toString()
				.equals(et_email.getText().toString())) {
			// 省份未重新选择时沿用原有的省份代码
			if (selectedIndexNow <= 2) {
				// An index of 2 or less is treated as "not changed" and rebuilt from the stored
				// code. For example, code "3" gives 6.
				selectedIndexNow = Integer.parseInt(userProvinceCode) + 3;
			}
			// 判断电话号码格式
			if (!TextUtils.isEmpty(et_phoneNumber.getText().toString())) {
				// In this branch email is the account field and cannot be edited, so only the
				// phone number is checked.
				String regexPhone = "(13[0-9]|15[012356789]|17[678]|18[0-9]|14[57])[0-9]{8}";
				Pattern patternPhone = Pattern.compile(regexPhone);
				Matcher matchPhone = patternPhone.matcher(et_phoneNumber
						.getText().toString());
				if (!matchPhone.matches()) {
					dialog.dismiss();
					Toast.makeText(PersonalMessage.this, "手机号码不正确", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			System.out.println(actionUrl + "," + et_userName.getText().toString()
					+ "," + et_email.getText().toString() + ","
					+ tv_gender.getText().toString() + "," + (selectedIndexNow - 3)
					+ tv_school.getText().toString()
					+ et_introduction.getText().toString());
			/** 上传 **/
			uploadInformation(PersonalMessage.this, actionUrl, et_userName
					.getText().toString(), et_email.getText().toString(),
					et_phoneNumber.getText().toString(), tv_gender.getText()
							.toString(), (selectedIndexNow - 3) + "", tv_school.getText()
							.toString(), et_introduction.getText().toString());
			//修改SharePerence里的信息
			SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("userName", et_userName.getText().toString());
			editor.putString("userId", tv_account.getText().toString());
			editor.putString("userProvince", (selectedIndexNow - 3) + "");
			editor.putString("userPhone", et_phoneNumber.getText().toString());
			editor.putString("userEmail", et_email.getText().toString());
			editor.putString("userSchool", tv_school.getText().toString());
			editor.putString("userGender", tv_gender.getText().toString());
			editor.putString("userTelHide", rb_checkValueIndex);
			editor.putString("userContent", et_introduction.getText().toString());
			editor.commit();
		}
	}

	/**
	 * Downscales to roughly 100 px on the longer side using a single integer sample size taken
	 * from one dimension.
	 */
	private Bitmap getimage(String srcPath) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true了
		newOpts.inJustDecodeBounds = true;
		// First pass reads only the image bounds into outWidth and outHeight and allocates no
		// pixels.
		BitmapFactory.decodeFile(srcPath, newOpts);// 此时返回bm为空

		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		// 目标高和宽都为100
		float hh = 100f;// 这里设置高度为100f
		float ww = 100f;// 这里设置宽度为100f
		// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
		int be = 1;// be=1表示不缩放
		// Example: 800x600 gives w > h and w > 100, so be = 800 / 100 = 8 and a 1/8 sample. A
		// square image matches neither branch and keeps be = 1.
		if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
			be = (int) (newOpts.outHeight / hh);
		}
		// Guards the integer cast, though both branches already need a side above 100, which gives
		// at least 1.
		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;// 设置缩放比例
		// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
		return BitmapFactory.decodeFile(srcPath, newOpts);
	}

	/**
	 * Starts a worker thread and returns at once; the outcome arrives only as a message to
	 * `handler`.
	 */
	public void uploadInformation(final Context context,final String actionUrl,
			final String userName, final String userEmail, final String userTel,
			final String userGender, final String userProvince,
			final String userSchool, final String userInformation) {
		try {
			Log.i("info", "开始上传");
			new Thread() {

				public void run() {
					try {
						HttpPost httpPost = new HttpPost(actionUrl); // 存放地址
						List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
						param.add(new BasicNameValuePair("email", userEmail));
						param.add(new BasicNameValuePair("tel", userTel));
						param.add(new BasicNameValuePair("username", userName));
						param.add(new BasicNameValuePair("sex", userGender));
						param.add(new BasicNameValuePair("prov", userProvince));
						param.add(new BasicNameValuePair("school", userSchool));
						// The hide flag is read from the field when the thread runs rather than
						// passed in, so it reflects the radio state at that moment.
						param.add(new BasicNameValuePair("telhide", rb_checkValueIndex));
						param.add(new BasicNameValuePair("information", userInformation));
						// Connection timeout of 3000 ms; a timeout is caught below and reported as
						// SOCKETTIMEOUT.
						HttpConnectionParams.setConnectionTimeout(httpPost.getParams(), 3000); // 设置链接时间
						// 将参数传给服务器
						httpPost.setEntity(new UrlEncodedFormEntity(param,
								"utf-8"));
						DefaultHttpClient httpClient = new DefaultHttpClient();
						HttpResponse httpResponse = httpClient.execute(httpPost);
						// Only HTTP 200 counts as success. Any other status is reported with the
						// same SOCKETTIMEOUT message as a failed connection.
						if (httpResponse.getStatusLine().getStatusCode() == 200) {
							String result = EntityUtils.toString(httpResponse
									.getEntity());
							Log.i("info", "更新信息回传数据:" + result);
							Message msg = new Message();
							msg.obj = result;
							msg.what = UPDATESUCCESS;
							handler.sendMessage(msg); // 传给主线程
						} else {
							String result = "上传失败";
							Log.i("info", "更新信息回传数据:" + result);
							handler.sendEmptyMessage(SOCKETTIMEOUT);
						}
					} catch (ConnectTimeoutException e) {
						Log.i("info", "请求超时");
						handler.sendEmptyMessage(SOCKETTIMEOUT);
					} catch (SocketTimeoutException e) {
						handler.sendEmptyMessage(SOCKETTIMEOUT);
						Log.i("info", "响应超时");
					} catch (Exception e) {
						Log.i("info", "Exeption.info+..." + String.valueOf(e.getCause()));
						handler.sendEmptyMessage(SOCKETTIMEOUT);
					}

				}
			}.start();
		} catch (Exception e) {
			Log.i("info", "NetworkError..");
		}
	}

	/**
	 * Created on the UI thread with the Activity, so messages from the upload threads are handled
	 * there and can touch views and the dialog.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Used for every text-upload failure and for an image-upload read timeout.
			case SOCKETTIMEOUT:
				progressDia.dismiss();
				Toast.makeText(context, "无法连接到服务器", Toast.LENGTH_SHORT).show();
				break;
			case UPDATERESULT:
				try {
					Bitmap resultBitmap = (Bitmap) msg.obj;
					
					// 设置图片
					iv_HeadIcon.setImageBitmap(resultBitmap);

					// 保存到SharedPresence
					SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Re-encodes the server's image as JPEG at quality 50 and stores it as Base64,
					// the form `getUserInfomation` decodes.
					resultBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
					String iconString = new String(Base64.encode(
							baos.toByteArray(), Base64.DEFAULT));
					editor.putString("userIcon", iconString);
					editor.commit();
					progressDia.dismiss();
					Toast.makeText(context, "上传成功", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					progressDia.dismiss();
				}
				break;
			case UPDATESUCCESS:
				// Success of the text upload only; the response body in msg.obj is not examined.
				progressDia.dismiss();
				Toast.makeText(context, "上传成功", Toast.LENGTH_SHORT).show();
				Log.i("info", "文字上传成功");
				break;
			}
		}

	};

	/**
	 * Sends the bitmap as one multipart/form-data part, reads the JSON reply, downloads the image
	 * named by its "img" field and posts it as UPDATERESULT.
	 */
	public void uploadImage(final Context context, final String actionUrl,
			final Bitmap bitmap,final String picPath) {
		new Thread() {
			public void run() {
				String end = "\r\n";
				String twoHyphens = "--";
				// Every part delimiter is "--" plus this boundary, and the closing delimiter adds
				// a trailing "--", matching the Content-Type header.
				String boundary = "*****";
				DataOutputStream ds;
				try {
					URL url = new URL(actionUrl);
					HttpURLConnection con = (HttpURLConnection) url
							.openConnection();
					// 允许输入输出流
					con.setDoInput(true);
					con.setDoOutput(true);
					con.setUseCaches(false);
					con.setConnectTimeout(1000 * 5);
					con.setReadTimeout(1000 * 5);
					// 请求使用post方法
					con.setRequestMethod("POST");
					// 设置维持长连接
					con.setRequestProperty("Connection", "Keep-Alive");
					// 设置发送数据类型和名字
					con.setRequestProperty("Charset", "UTF-8");
					con.setRequestProperty("Content-Type",
							"multipart/form-data;boundary=" + boundary);
					// 压缩图片并获得一个输出流
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value 30 has no effect on the bytes
					// produced.
					bitmap.compress(Bitmap.CompressFormat.PNG, 30, baos);
					byte[] imageBytes = baos.toByteArray();
					ds = new DataOutputStream(con.getOutputStream());

					ds.writeBytes(twoHyphens + boundary + end);
					// The filename is the text after the last '/'. For example,
					// "/sdcard/DCIM/a.jpg" gives "a.jpg".
					ds.writeBytes("Content-Disposition: form-data; name="
							+ "uploadFile" + ";filename=" + "\""
							+ picPath.substring(picPath.lastIndexOf("/") + 1)
							+ "\"" + end);
					ds.writeBytes(end);
					// 把图片写到对应的输出流
					byte[] buffer = new byte[1024];
					ByteArrayInputStream fStream = new ByteArrayInputStream(imageBytes);
					// 一次读取1024个字节，直到读取完毕

					int length = -1;
					// Copies the encoded image into the request body 1024 bytes at a time.
					while ((length = fStream.read(buffer)) != -1) {
						ds.write(buffer, 0, length);

					}
					ds.writeBytes(end);
					ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
					// 获取响应流
					InputStream is = con.getInputStream();
					// Reading the response sends the request and blocks until the server replies;
					// each byte is appended as one char.
					int ch;
					StringBuffer response = new StringBuffer();
					while ((ch = is.read()) != -1) {
						response.append((char) ch);
					}
					System.out.println(response);

					ds.flush();
					baos.close();

					fStream.close();
					ds.close();
					JSONObject json;
					// A reply without an "img" key throws here, which the generic catch only logs.
					json = new JSONObject(response.toString());
					String imgUrl = json.getString("img");

					Log.i("info", "图片路径"+imgUrl);
					// The download runs on this worker thread; the resulting bitmap goes to the UI
					// thread through the handler.
					Bitmap resultBitmap = DownloadImage.download(imgUrl);
					Message msg = new Message();
					is.close();
					msg.obj = resultBitmap;
					msg.what = UPDATERESULT;
					handler.sendMessage(msg);
				} catch (ConnectTimeoutException e) {
					Log.i("info", "请求超时");
				} catch (SocketTimeoutException e) {
					// Only a read timeout posts SOCKETTIMEOUT; other failures are only logged, and
					// no message reaches the handler from them.
					handler.sendEmptyMessage(SOCKETTIMEOUT);
					Log.i("info", "响应超时");
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					Log.i("info", "上传图片网络异常");
				}
			}
		}.start();
	}

	/**
	 * Switches on the result code: 0 means the picker returned paths under "picPath". A null
	 * Intent leaves the previous list.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case 0: // 从相册中获取
			if (data == null) {
				break;
			}
			// Replaces the whole list, so a later save uploads the first of these paths.
			list  = data.getExtras().getStringArrayList("picPath");
			
			System.out.println("总共："+list.size());
			Log.i("info", "第一张："+ list.get(0));
			Log.i("info", "总共："+list.size());
			// 取第一张图片路径
			String picPath = list.get(0);
			// Only previews the picture; nothing is uploaded until save is pressed.
			ImageLoader.getInstance().loadImage(picPath, iv_HeadIcon);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
		// 取出保存的信息
		String name = sp.getString("userName", null);
		String icon = sp.getString("userIcon", null);
		Intent intent = new Intent();
		intent.putExtra("userName", name);
		intent.putExtra("userIcon", icon);
		// Same result code and extras as the back icon in `onClick`, so both exits report the
		// saved name and icon the same way.
		setResult(4, intent);
		finish();
	}
}
