/*
 * Lists the products the signed-in user has published and lets the user take each one off sale or
 * put it back. Requests run on plain threads through loadURL. InputStreamForNet then picks a
 * message code depending on whether the URL contains "user.php" or "product.php". mHandler applies
 * the result on the main thread to the list, the title, the dialogs and the refresh spinner. A
 * successful sale-state change calls getInfo again, so the list reloads after each toggle. The
 * fields uid, inFrame, builder, dialogClose and holder are shared between the handler, the adapter
 * and the dialog callbacks.
 */
package gz.demo.trade.personal.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import gz.demo.trade.R;
import gz.demo.trade.bean.ProductClassificationForMyLaunch;
import gz.demo.trade.imageloader.ImageLoaderProduction;
import gz.demo.trade.util.JsonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的发布
 */
public class MyLaunch extends Activity {

	private SwipeRefreshLayout swipeRefreshLayout; // 下拉刷新控件
	private List<ProductClassificationForMyLaunch> list; // 商品List
	private TextView tv_bannerTitle; // 头部文本
	private ListView lv_myLaunch; // 列表控件
	/**
	 * One holder is shared by every row. getView reassigns it on each call before using it, so it
	 * only refers to the row currently being bound.
	 */
	private ViewHolder holder = null;
	private ImageView btn_back; // 返回
	private String uid; // 用户的ID
	private static final int SUCCESS = 0x110; // 网络请求下载数据成功
	protected static final int CONNECTERROR = 0x107; // 连接错误
	protected static final int CONNECTTIMEOUT = 0x108; // 连接超时
	protected static final int SOCKETTIMEOUT = 0x109; // 响应超时
	private static final int CHANGEINFRAME = 0x111; // 修改商品为上下架
	private static final int NOTDATA = 0x106; // 无发布商品数据
	/**
	 * Sale state from the last toggle reply. The handler treats "1" as back on sale and "2" as
	 * taken off sale.
	 */
	private String inFrame; // 上下架
	private AlertDialog.Builder builder;
	/**
	 * Holds the "processing" dialog opened by the confirm button. Most error branches wrap its
	 * dismiss in try because it stays null until the first toggle.
	 */
	private AlertDialog dialogClose;

	// 异步请求返回的数据
	public Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			// 对我的发布商品上下架操作
			case CHANGEINFRAME:
				// obj is the whole JSONObject from a product.php reply. If a key is missing, the
				// exception is printed: result stays null and inFrame keeps its previous value,
				// and a null result falls to the failure branch.
				JSONObject jsonRes = (JSONObject) msg.obj;
				String result = null;
				try {
					result = jsonRes.getString("result");
					inFrame = jsonRes.getString("inFrame");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if ("success".equals(result)) { // 成功
					try {
						dialogClose.dismiss();
					} catch (Exception e) {
					}
					if ("1".equals(inFrame)) { // 商品已再次上架
						builder = new AlertDialog.Builder(MyLaunch.this);
						builder.setMessage("商品已再次上架");
						builder.show();
					} else if ("2".equals(inFrame)) { // 商品已下架
						builder = new AlertDialog.Builder(MyLaunch.this);
						builder.setMessage("商品已成功下架");
						builder.show();
					}
					// Reloads the list so the button labels match the new state.
					getInfo(uid);
				} else {
					dialogClose.dismiss();
					Toast.makeText(getApplicationContext(), "请稍后重试",
							Toast.LENGTH_SHORT).show();
				}
				break;
				
			// 下拉刷新，显示数据	
			case SUCCESS:
				swipeRefreshLayout.setRefreshing(false);
				String resData = (String) msg.obj;

				// TypeToken captures the generic list type so JsonUtil can build
				// ProductClassificationForMyLaunch elements from the resData string.
				Type listType = new TypeToken<ArrayList<ProductClassificationForMyLaunch>>() {
				}.getType();
				list = (List<ProductClassificationForMyLaunch>) JsonUtil
						.getInstance().fromJSON(listType, resData);
				// The title shows the item count; three items give "我的发布  (3)". A new adapter
				// replaces the old one on every load.
				tv_bannerTitle.setText("我的发布  (" + list.size() + ")");
				lv_myLaunch.setAdapter(new MyAdapter(getApplicationContext(),
						list));
				break;
				
			// 连接错误 
			case CONNECTERROR:
				try {
					dialogClose.dismiss();
				} catch (Exception e) {
				}
				swipeRefreshLayout.setRefreshing(false);
				Toast.makeText(getApplicationContext(), "请检查网络",
						Toast.LENGTH_SHORT).show();
				break;
				
			// 连接超时
			case CONNECTTIMEOUT:
				try {
					dialogClose.dismiss();
				} catch (Exception e) {
				}
				swipeRefreshLayout.setRefreshing(false);
				Toast.makeText(getApplicationContext(), "连接超时",
						Toast.LENGTH_SHORT).show();
				break;
				
			// 网络不佳	
			case SOCKETTIMEOUT:
				try {
					dialogClose.dismiss();
				} catch (Exception e) {
				}
				swipeRefreshLayout.setRefreshing(false);
				Toast.makeText(getApplicationContext(), "网络不佳，请稍后重试",
						Toast.LENGTH_SHORT).show();
				break;
				
			// 暂无数据
			case NOTDATA:
				// Sent when user.php answers "notData". The previous list and title are left
				// unchanged.
				swipeRefreshLayout.setRefreshing(false);
				Toast.makeText(getApplicationContext(), "暂无您发布的商品",
						Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_launch);
		// init must run before setEvent because the back listener needs btn_back. setRefresh looks
		// up the refresh layout itself.
		init();
		setEvent();
		setRefresh();
		SharedPreferences sp = getSharedPreferences("login",
				Context.MODE_PRIVATE);
		// uid defaults to an empty string when nothing is stored, giving a URL that ends in
		// "&uid=".
		uid = sp.getString("userId", "");
		// The spinner is turned on by hand for the first load, since no pull gesture starts it.
		// The SUCCESS, NOTDATA and error branches of the handler turn it off.
		swipeRefreshLayout.setRefreshing(true);
		getInfo(uid);
	}

	/**
	 * 设置事件监听 响应 
	 */
	private void setEvent() {
		// 返回
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	/**
	 * 获取我发布的商品信息
	 * 
	 * @param uid
	 */
	private void getInfo(String uid) {
		final String url = "http://trade-server.example/user.php?action=myPro"
				+ "&uid=" + uid;
		// Each call starts a new thread. A pull during a running load therefore sends a second
		// request, and both replies reach the handler in the order they arrive.
		new Thread() {
			public void run() {
				try {
					loadURL(url);
				} catch (SocketTimeoutException e) {
					Log.i("Exception", "响应超时");
					mHandler.sendEmptyMessage(SOCKETTIMEOUT);
				} catch (ConnectTimeoutException e) {
					Log.i("Exception", "连接超时");
					mHandler.sendEmptyMessage(CONNECTTIMEOUT);
				} catch (ConnectException e) {
					Log.i("Exception", "网络异常");
					mHandler.sendEmptyMessage(CONNECTERROR);
				} catch (Exception e) {
					mHandler.sendEmptyMessage(CONNECTERROR);
				}
			};
		}.start();
	}

	/**
	 * 界面的初始化 
	 */
	private void init() {
		lv_myLaunch = (ListView) findViewById(R.id.lv_myLaunch);
		btn_back = (ImageView) findViewById(R.id.iv_mylaunch_back);
		tv_bannerTitle = (TextView) findViewById(R.id.tv_mylaunchBannertitle);
	}

	/**
	 * 设置下拉刷新功能
	 */
	private void setRefresh() {
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_mylaunch);
		ViewTreeObserver vto = swipeRefreshLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				// Sets the pull distance needed to trigger a refresh: 40% of the parent's height,
				// capped at 120dp. For example, an 800px parent at density 2 gives min(320, 240) =
				// 240px.
				Float mDistanceToTriggerSync = Math.min(
						((View) swipeRefreshLayout.getParent()).getHeight() * 0.4f, 120 * metrics.density);
				try {
					// The private field is written by reflection. If the field is not found, the
					// exception is printed and the default distance stays.
					Field field = SwipeRefreshLayout.class
							.getDeclaredField("mDistanceToTriggerSync");

					field.setAccessible(true);
					field.setFloat(swipeRefreshLayout, mDistanceToTriggerSync);

				} catch (Exception e) {
					e.printStackTrace();
				}
				ViewTreeObserver obs = swipeRefreshLayout
						.getViewTreeObserver();
				try {
					// The listener removes itself after its first call, so the distance is set
					// only once. Older platforms lack removeOnGlobalLayoutListener and throw
					// NoSuchMethodError, which falls back to the older method name.
					obs.removeOnGlobalLayoutListener(this);
				} catch (NoSuchMethodError e) {
					obs.removeGlobalOnLayoutListener(this);
				}
			}
		});
		swipeRefreshLayout.setColorSchemeColors(
				Color.parseColor("#aaffff"), Color.parseColor("#ffffff"), Color.parseColor("#aaffff"), Color.parseColor("#ffffff"));
		swipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Reuses the uid field read in onCreate.
				getInfo(uid);
			}
		});
	}

	/**
	 * ListView的数据适配器
	 * 
	 */
	class MyAdapter extends BaseAdapter {

		private Context context;
		private List<ProductClassificationForMyLaunch> myLaunch;

		public MyAdapter(Context context,
				List<ProductClassificationForMyLaunch> myLaunch) {
			this.context = context;
			this.myLaunch = myLaunch;
		}

		@Override
		public int getCount() {
			// The list must be non-null; it comes straight from the parsed JSON.
			return myLaunch.size();
		}

		@Override
		public Object getItem(int position) {
			return myLaunch.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_mylaunch, null);
				holder.btn_frame = (Button) convertView
						.findViewById(R.id.btn_myLaunchDel);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.iv_myLaunchIcon);
				holder.title = (TextView) convertView
						.findViewById(R.id.tv_myLaunchTitle);
				holder.price = (TextView) convertView
						.findViewById(R.id.tv_myLaunchPrice);
				holder.date = (TextView) convertView
						.findViewById(R.id.tv_mylaunchDate);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The label follows the item's inFrame: "1" offers taking the item off sale and "2"
			// offers putting it back. Any other value leaves whatever label the recycled row
			// already had.
			if (myLaunch.get(position).getInFrame().equals("1")) {
				holder.btn_frame.setText("下架商品");
			} else if (myLaunch.get(position).getInFrame().equals("2")) {
				holder.btn_frame.setText("重新上架");
			}
			String str_title = myLaunch.get(position).getTitle();
			// Titles longer than 8 chars are cut, so "ABCDEFGHIJ" shows as "ABCDEFGH ...".
			if(str_title.length()>8){
				str_title = str_title.substring(0, 8)+" ...";
			}
			holder.title.setText(str_title);
			holder.price.setText("￥ " + myLaunch.get(position).getPrice());
			holder.date.setText(myLaunch.get(position).getAddTime());

			// 异步加载图片
			ImageLoaderProduction.getInstance().loadImage(
					myLaunch.get(position).getProIco(), holder.icon);

			// A new listener on each bind captures this row's position. The click re-reads
			// inFrame, and any value other than "1" asks to put the item back on sale.
			holder.btn_frame.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					if (myLaunch.get(position).getInFrame().equals("1"))
						showAlertDialog(position, "是否下架商品");
					else
						showAlertDialog(position, "是否再次上架商品");
				}
			});
			return convertView;
		}

		/**
		 * 弹出对话框
		 * @param index
		 * @param content
		 */
		private void showAlertDialog(final int index, String content) {
			// Only the positive button sends the request; the negative one just closes the dialog.
			AlertDialog.Builder builders = new AlertDialog.Builder(
					MyLaunch.this);
			builders.setMessage(content);
			builders.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int arg1) {
							builder = new AlertDialog.Builder(
									MyLaunch.this);
							builder.setMessage("正在处理");
							// Kept in dialogClose so the handler can close it when the reply or an
							// error arrives.
							dialogClose = builder.show();

							// The request carries only orderNum and the action, not the wanted
							// state. The handler reads the new state from inFrame in the reply.
							String orderNum = myLaunch.get(index)
									.getOrderNum();
							final String url = "http://trade-server.example/product.php?"
									+ "orderNum=" + orderNum
									+ "&action=inFrameChange";
							new Thread() {
								public void run() {
									try {
										loadURL(url);
									} catch (SocketTimeoutException e) {
										Log.i("Exception", "响应超时");
										mHandler.sendEmptyMessage(SOCKETTIMEOUT);
									} catch (ConnectTimeoutException e) {
										Log.i("Exception", "连接超时");
										mHandler.sendEmptyMessage(CONNECTTIMEOUT);
									} catch (ConnectException e) {
										Log.i("Exception", "网络异常");
										mHandler.sendEmptyMessage(CONNECTERROR);
									} catch (Exception e) {
										mHandler.sendEmptyMessage(CONNECTERROR);
									}
								};
							}.start();
						}
					});
			builders.setNegativeButton("取消", null);
			builders.show();
		}
	}

	class ViewHolder {
		TextView price;
		TextView title;
		TextView date;
		ImageView icon;
		Button btn_frame;
	}

	/**
	 * 请求网络方法
	 * 
	 * @param actionUrl
	 *            :代表URL
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws ProtocolException
	 */
	private void loadURL(String actionUrl) throws MalformedURLException,
			IOException, ProtocolException {
		URL url = new URL(actionUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		// Both timeouts are 3 s. When either expires, HttpURLConnection throws
		// SocketTimeoutException, which the callers map to SOCKETTIMEOUT.
		conn.setReadTimeout(3000);
		conn.setConnectTimeout(3000);
		// Throws on a connect failure or an HTTP error status, so InputStreamForNet only ever sees
		// a readable body.
		InputStream inputStream = conn.getInputStream();
		Log.i("info", "order...");
		InputStreamForNet(inputStream, actionUrl);
	}

	/**
	 * 对输入流进行处理（异步下载网络数据）
	 * 
	 * @param is
	 * @param actionUrl
	 */
	private void InputStreamForNet(InputStream is, String actionUrl) {
		try {
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(is));
			StringBuffer buff = new StringBuffer();
			String line = null;
			// Lines are joined without separators, which is harmless for a JSON body.
			while ((line = bufferedReader.readLine()) != null) {
				buff.append(line);
			}
			System.out.println(buff.toString());
			JSONObject json_buff;
			try {
				json_buff = new JSONObject(buff.toString());

				// Routing depends on the URL text: list loads contain "user.php" and toggles
				// contain "product.php". A user.php reply whose result is neither "notData" nor
				// "success" sends no message.
				if (actionUrl.contains("user.php")) {
					
					if (json_buff.getString("result").equals("notData")) {
						mHandler.sendEmptyMessage(NOTDATA);
						return;
					} else if (json_buff.getString("result").equals("success")) {
						String resData = json_buff.getString("resData");

						Message message = new Message();
						message.obj = resData;
						message.what = SUCCESS;
						mHandler.sendMessage(message);
					}
				} else if (actionUrl.contains("product.php")) {
					// Toggle replies are passed on whole so the handler can read both "result" and
					// "inFrame".
					Message message = new Message();
					message.obj = json_buff;
					message.what = CHANGEINFRAME;
					mHandler.sendMessage(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(CONNECTERROR);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(CONNECTERROR);
		}
	}

}
