/*
 * Collects a product listing (title, type, price, trading school, description and two to six image
 * paths), sends it for upload, and opens ClassificationActivity filtered by the chosen type once
 * "success" arrives. onCreate binds the views, reads the logged-in user's id, province and school
 * from the "login" preferences, and fills the school suggestions for that province. Picked images
 * come back from ImageActivity into allList, and the type comes from a wheel dialog. Publishing
 * copies the form into fields, hands the text and each image to UploadImageAndWord, and the static
 * mHandler reacts to the outcome through the static context, dialog and type view.
 */
package gz.demo.trade.product.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import gz.demo.trade.ClassificationActivity;
import gz.demo.trade.ImageActivity;
import gz.demo.trade.R;
import gz.demo.trade.adapter.LaunchSelImageAdapter;
import gz.demo.trade.uploader.UploadImageAndWord;
import gz.demo.trade.util.GetLaunchType;
import gz.demo.trade.util.GetSchool;
import gz.demo.trade.view.AnimDialog;
import gz.demo.trade.view.GridViewForScrollView;
import gz.demo.trade.view.WheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * 发布商品
 * 
 */
public class LaunchActivity extends Activity implements View.OnClickListener {

	/**
	 * Static so that the static mHandler can show toasts and start activities; init sets it to the
	 * current instance.
	 */
	private static Context context;
	private String proTitle;
	private String proType;
	private String proPrice;
	private String dealSchool;
	private String proContent;
	private String userId;
	private String userProvinceItem;
	private String userSchool;

	/**
	 * Paths of chosen images, kept unique and capped at six by onActivityResult; publishing needs
	 * at least two.
	 */
	private ArrayList<String> allList = new ArrayList<String>();
	private Button btn_launchPro;
	private EditText et_title;
	private EditText et_price;
	private EditText et_content;
	private View dialogView;
	/**
	 * Static because mHandler reads the chosen type from it when building the success intent.
	 */
	private static TextView tv_selType;
	private ImageView btn_selPic;
	private ImageView iv_back;
	private GridViewForScrollView gv_selPic;

	private AutoCompleteTextView tv_selSchool;
	private String actionUrl = "http://trade.example/product.php";

	private static final int CONNECTTIMEOUT = 0x108;
	private static final int SOCKETTIMEOUT = 0x109;
	/**
	 * Created on each publish and kept static so mHandler can dismiss it on success or timeout.
	 */
	private static AnimDialog dialog;

	/**
	 * Messages whose what is 272 carry a result string in obj, and only "success" dismisses the
	 * dialog and navigates; the two timeout codes dismiss the dialog and only toast.
	 */
	public static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 272:
				String flag = (String) msg.obj;
				if (flag.equals("success")) {
					dialog.dismiss();
					Toast.makeText(context, "发布成功", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(context, ClassificationActivity.class);

					// isType plus the type text let ClassificationActivity open on the category
					// just published to; finish() then drops this form from the back stack.
					intent.putExtra("isType", true);
					intent.putExtra("type", tv_selType.getText().toString());
					context.startActivity(intent);
					((Activity) context).finish();
				}

				break;
			case CONNECTTIMEOUT:
				Toast.makeText(context, "连接超时", Toast.LENGTH_SHORT).show();
				dialog.dismiss();
				break;
			case SOCKETTIMEOUT:
				Toast.makeText(context, "网络不佳，请稍后重试", Toast.LENGTH_SHORT).show();
				dialog.dismiss();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_launch);

		// Order matters: init binds the views that initEvent uses, and initEvent loads
		// userProvinceItem, which getSchoolNameFromProvince parses.
		init();
		initEvent();
		getSchoolNameFromProvince();
	}

	private void getSchoolNameFromProvince() {
		GetSchool getSchool = new GetSchool();
		// The saved province is stored as a string and parsed here as the index GetSchool expects.
		List<String> mSchoolList = getSchool.getInfo(Integer
				.parseInt(userProvinceItem));

		tv_selSchool.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.item_launch_sel_school, mSchoolList));
	}

	private void initEvent() {
		btn_selPic.setOnClickListener(this);
		btn_launchPro.setOnClickListener(this);
		tv_selType.setOnClickListener(this);
		tv_selSchool.setOnClickListener(this);
		iv_back.setOnClickListener(this);

		SharedPreferences loginPref = getSharedPreferences("login",
				Context.MODE_PRIVATE);

		userId = loginPref.getString("userId", null);
		userProvinceItem = loginPref.getString("userProvince", null);
		// 用户所在大学名称
		userSchool = loginPref.getString("userSchool", null);
		// Prefills the school with the user's own, so they can publish without picking one.
		tv_selSchool.setText(userSchool);
	}

	private void init() {
		context = this;

		gv_selPic = (GridViewForScrollView) findViewById(R.id.gv_img);
		btn_selPic = (ImageView) findViewById(R.id.btn_launchSelPic);
		btn_launchPro = (Button) findViewById(R.id.btn_launchProduct);
		tv_selType = (TextView) findViewById(R.id.tv_launch_selType);
		tv_selSchool = (AutoCompleteTextView) findViewById(R.id.actv_selSchool);
		et_title = (EditText) findViewById(R.id.et_launch_title);
		et_price = (EditText) findViewById(R.id.et_launch_price);
		et_content = (EditText) findViewById(R.id.et_launch_content);
		iv_back = (ImageView) findViewById(R.id.iv_launch_back);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode 0 is the value of RESULT_CANCELED, so both the picker's answer and a back
		// press land here.
		switch (resultCode) {
		case 0:
			// 返回键取消选择时没有数据
			if (data == null || data.getExtras() == null) {
				break;
			}
			ArrayList<String> list = data.getExtras().getStringArrayList(
					"picPath");

			for (int i = 0; i < list.size(); i++) {
				// Paths beyond six are ignored; with five stored and three new paths returned,
				// only the first new one is added.
				if (allList.size() < 6) {
					if (allList.contains(list.get(i)) && list.size() > 1) {
						if (!allList.contains(list.get(i))) {
							allList.add(list.get(i));
						}
					} else if (allList.contains(list.get(i))
							&& list.size() == 1) {
						// A single path that is already chosen returns at once, leaving the grid
						// as it was.
						return;
					} else {
						allList.add(list.get(i));
					}
				}
			}
			Log.i("info", "总共上传图片：" + allList.size());
			gv_selPic.setVisibility(View.VISIBLE);
			LaunchSelImageAdapter adapter = new LaunchSelImageAdapter(this,
					allList);
			// A fresh adapter over allList is set each time, so the grid shows the whole
			// accumulated selection.
			gv_selPic.setAdapter(adapter);

			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_launch_back:
			finish();
			break;
		case R.id.btn_launchSelPic:
			Intent intent = new Intent(this, ImageActivity.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.tv_launch_selType:
			showSelType();
			break;
		case R.id.btn_launchProduct:
			// This toast only warns; the check below still blocks publishing when fewer than two
			// images are chosen.
			if (allList.size() <= 1) {
				Toast.makeText(this, "至少选择两个图片", Toast.LENGTH_SHORT).show();
			}
			if (et_title.getText().toString().isEmpty()
					|| tv_selType.getText().toString().isEmpty()
					|| tv_selSchool.getText().toString().isEmpty()
					|| et_price.getText().toString().isEmpty()
					|| et_content.getText().toString().isEmpty()
					|| allList.size() <= 1) {
				Toast.makeText(getApplicationContext(), "各项信息不能为空",
						Toast.LENGTH_SHORT).show();
			} else {

				// 动画
				dialog = new AnimDialog(this);
				dialog.setCanceledOnTouchOutside(false);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.show();
				dialog.setMsg("正在发布");

				// 上传商品文字内容
				uploadWord();
				// 所有图片数量
				int picNum = allList.size();

				UploadImageAndWord.getInstance().upLoadPram(actionUrl, userId,
						proTitle, proType, proPrice, dealSchool, proContent);
				// Each path is queued separately on the three-thread LIFO instance, with picNum
				// passed so every upload knows the total count.
				for (String path : allList) {
					UploadImageAndWord.getInstance(3, UploadImageAndWord.Type.LIFO).upLoadImage(
							path, actionUrl, userId, picNum);
				}

				Log.i("info", "上传图片数量为:" + picNum);
			}
			break;

		default:
			break;
		}

	}

	private void uploadWord() {
		proTitle = et_title.getText().toString();
		proType = tv_selType.getText().toString();
		proPrice = et_price.getText().toString();
		dealSchool = tv_selSchool.getText().toString();
		proContent = et_content.getText().toString();
	}

	/**
	 * Kept between dialog openings, so pressing OK without scrolling reuses the last index.
	 */
	int selectedTypeItem = 0;

	private void showSelType() {
		dialogView = LayoutInflater.from(this).inflate(
				R.layout.view_wheel_type_launch, null);

		WheelView wv_type = (WheelView) dialogView
				.findViewById(R.id.wheel_view_wv_type_launch);

		List<String> typeList = new ArrayList<String>();

		for (String type : GetLaunchType.LAUNCHTYPE) {
			typeList.add(type);
		}

		wv_type.setOffset(2);

		wv_type.setItemsRight(typeList);
		wv_type.setOnWheelViewListener(new WheelView.OnWheelViewListener() {

			@Override
			public void onSelected(int selectedIndex, String item) {
				Log.i("info", "SelectedItem=" + selectedIndex);
				selectedTypeItem = selectedIndex;
			}
		});

		new AlertDialog.Builder(this).setView(dialogView).setTitle("选择类型")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Indices below 3 select no type; from 3 up they map to typeList shifted
						// by three, so index 3 gives the first type and index 5 the third.
						if (selectedTypeItem < 3) {
							tv_selType.setHint("请选择类型");
						} else {
							tv_selType.setText(typeList.get(selectedTypeItem - 3));
						}
					}
				}).show();
	}

}
