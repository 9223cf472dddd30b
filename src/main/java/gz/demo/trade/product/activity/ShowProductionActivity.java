/*
 * Product detail screen: onCreate picks one product from the serialized "proList" extra using
 * "proListIndex", fills the text fields and up to six images, wires the buttons and starts
 * fetching the seller. loadSeller requests the seller's user info on a worker thread, turns the
 * seller's icon into a Base64 JPEG string and posts both to mHandler. The handler stores the
 * seller in perInfo and the icon in the "sellerIcon" preferences. While perInfo is null, the
 * seller-info and chat buttons only start another fetch. Chat also requires the "isLogin" flag and
 * otherwise opens LoginActivity.
 */
package gz.demo.trade.product.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import gz.demo.trade.LoginActivity;
import gz.demo.trade.R;
import gz.demo.trade.bean.PersonalInfomation;
import gz.demo.trade.bean.ProductClassification;
import gz.demo.trade.smartview.SmartImageView;
import gz.demo.trade.util.DownloadImage;
import gz.demo.trade.util.JsonUtil;
import gz.demo.trade.websocket.ChatActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 商品详情：商品信息、图片、卖家信息、在线询价
 */
public class ShowProductionActivity extends Activity {
	/**
	 * Message code for a loaded seller, checked only by this handler.
	 */
	private static final int SELLERINFO = 0x110;
	private ProductClassification product;
	/**
	 * Null until a loadSeller fetch succeeds; it is written only by mHandler.
	 */
	private PersonalInfomation perInfo; // 卖家信息

	/**
	 * Created on the main thread, so perInfo and the preference write happen there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SELLERINFO) {
				perInfo = (PersonalInfomation) msg.obj;
				// Stores the encoded icon, or "" when the seller had no usable icon.
				getSharedPreferences("sellerIcon", MODE_PRIVATE).edit()
						.putString("icon", msg.getData().getString("icon")).commit();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_show_production);
		@SuppressWarnings("unchecked")
		ArrayList<ProductClassification> list = (ArrayList<ProductClassification>) getIntent()
				.getSerializableExtra("proList");
		// Uses the first entry when no index is given; a missing list throws here.
		product = list.get(getIntent().getIntExtra("proListIndex", 0));
		setInfo();
		setEvent();
		loadSeller();
	}

	private void setInfo() {
		((TextView) findViewById(R.id.tv_show_title)).setText(product.getTitle());
		((TextView) findViewById(R.id.tv_show_price)).setText("￥" + product.getPrice());
		((TextView) findViewById(R.id.tv_show_school)).setText(product.getDealSchool());
		((TextView) findViewById(R.id.tv_show_content)).setText(product.getContent());
		((TextView) findViewById(R.id.tv_show_addTime)).setText(product.getAddTime());
		// Parallel arrays: imgs[i] is shown in the view ids[i].
		String[] imgs = { product.getImg1(), product.getImg2(), product.getImg3(), product.getImg4(),
				product.getImg5(), product.getImg6() };
		int[] ids = { R.id.iv_show_img1, R.id.iv_show_img2, R.id.iv_show_img3, R.id.iv_show_img4,
				R.id.iv_show_img5, R.id.iv_show_img6 };
		for (int i = 0; i < ids.length; i++) {
			SmartImageView iv = (SmartImageView) findViewById(ids[i]);
			// A null slot hides its view, so only the product's non-null images take space.
			if (imgs[i] == null) {
				iv.setVisibility(View.GONE);
			} else {
				iv.setImageUrl(imgs[i]);
			}
		}
	}

	private void setEvent() {
		findViewById(R.id.btn_show_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_show_sellerInfo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the seller is unknown, sellerLoaded starts a fetch and this tap opens
				// nothing.
				if (sellerLoaded()) {
					Intent intent = new Intent(ShowProductionActivity.this, PersonalInfoActivity.class);
					intent.putExtra("customInfo", perInfo);
					startActivity(intent);
				}
			}
		});
		findViewById(R.id.btn_show_chat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
				// Login is checked first, so a logged-out user goes to the login screen whatever
				// the seller state.
				if (!sp.getBoolean("isLogin", false)) {
					Toast.makeText(ShowProductionActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
					startActivity(new Intent(ShowProductionActivity.this, LoginActivity.class));
				} else if (sellerLoaded()) {
					Intent intent = new Intent(ShowProductionActivity.this, ChatActivity.class);
					intent.putExtra("uid", product.getUid());
					intent.putExtra("userName", perInfo.getUsername());
					// The user's own id from the login preferences, or null if it was never
					// stored.
					intent.putExtra("myId", sp.getString("userId", null));
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * 卖家信息未取到时重新获取
	 */
	private boolean sellerLoaded() {
		// Each call while perInfo is null starts a new thread, so repeated taps can run several
		// fetches at once.
		if (perInfo == null) {
			Toast.makeText(this, "正在获取卖家信息", Toast.LENGTH_SHORT).show();
			loadSeller();
		}
		// Still false right after a fetch starts, because the fetch is asynchronous; true only
		// once an earlier fetch has delivered.
		return perInfo != null;
	}

	/**
	 * 获取卖家信息，卖家头像以 Base64 存入 sellerIcon
	 */
	private void loadSeller() {
		new Thread() {
			@Override
			public void run() {
				try {
					URL url = new URL("http://trade.example/user.php?action=userInfo&uid="
							+ URLEncoder.encode(product.getUid(), "UTF-8"));
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setReadTimeout(3000);
					conn.setConnectTimeout(3000);
					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
					StringBuffer buff = new StringBuffer();
					String line;
					// readLine drops line breaks, which the JSON parser doesn't need.
					while ((line = br.readLine()) != null) {
						buff.append(line);
					}
					JSONObject json = new JSONObject(buff.toString());
					// Any result other than "success" posts nothing, so perInfo stays null.
					if (json.getString("result").equals("success")) {
						JSONObject resData = json.getJSONObject("resData");
						// optString returns "" for a missing key, so no icon means no download.
						String icon = resData.optString("icon");
						String imgBase = "";
						Bitmap bitmap = icon.equals("") ? null : DownloadImage.download(icon);
						if (bitmap != null) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							// Re-encoded as JPEG at quality 100 before Base64, so the stored
							// string is always JPEG data.
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
							imgBase = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
						}
						// JsonUtil maps resData onto PersonalInfomation, skipping fields marked
						// @ExcludeJSON.
						Message msg = mHandler.obtainMessage(SELLERINFO, JsonUtil.getInstance()
								.fromJSON(PersonalInfomation.class, resData.toString()));
						// The icon travels in the message's Bundle, next to the seller object in
						// obj.
						msg.getData().putString("icon", imgBase);
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					// Errors are only logged; perInfo stays null until a later button tap
					// refetches.
					Log.i("Exception", e.toString());
				}
			}
		}.start();
	}
}
