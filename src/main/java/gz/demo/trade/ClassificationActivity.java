/*
 * A product listing screen that queries a remote classify service by category, school or keyword,
 * and shows the results in a pull-to-refresh list. Each query runs on a worker thread, either in
 * getProductInfo or through loadURL, and InputStreamForNet posts the response body to mHandler,
 * which parses it on the UI thread and rebuilds the list adapter. The sort, filter and school
 * popups all rebuild the query from shared fields. Keyword mode (isKeyWord) comes first, then
 * school when str_type is null, otherwise type. One shared AnimDialog shows progress, and the
 * handler dismisses it on every outcome.
 */
package gz.demo.trade;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import gz.demo.trade.adapter.ClassificationAdapter;
import gz.demo.trade.adapter.ObainProvince;
import gz.demo.trade.adapter.ObainSchool;
import gz.demo.trade.bean.ProductClassification;
import gz.demo.trade.bean.ProvinceAndSchool;
import gz.demo.trade.product.activity.ShowProductionActivity;
import gz.demo.trade.util.GetProvince;
import gz.demo.trade.util.GetSchool;
import gz.demo.trade.util.JsonUtil;
import gz.demo.trade.view.AnimDialog;
import gz.demo.trade.view.WheelView;
import gz.demo.trade.view.WheelView.OnWheelViewListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

public class ClassificationActivity extends Activity {

	private Context context;
	private ListView lv_product;
	private TextView tv_sort;
	private TextView tv_filter;
	private TextView tv_sortSchool;
	private LinearLayout ll_banner;
	private ImageView btn_back;
	private EditText et_proName;
	private Button btn_search;
	private SwipeRefreshLayout srl_class;

	/**
	 * Schools of the province tapped last in the school popup; a school tap reads its entry from
	 * this list by position.
	 */
	private List<String> list_school;
	private int indexSchool;
	/**
	 * When this is null, sort, filter and refresh query by str_school instead; picking a school
	 * sets it to null.
	 */
	private String str_type;
	private String str_school;
	/**
	 * Search box text, captured when a search runs or a school is picked; refresh runs a keyword
	 * query only when this is non-empty and str_type is null.
	 */
	private String keyWord;
	/**
	 * Wheel items built from price the first time the price dialog opens; the contains check keeps
	 * reopening from adding duplicates.
	 */
	private List<String> lists = new ArrayList<String>();
	private String[] price = { "100", "200", "300", "500", "800", "1000", "2000", "3000", "5000" };
	/**
	 * Set to true only by the search button, so after one search, sort and filter keep building
	 * keyword queries.
	 */
	private boolean isKeyWord;
	
	private ProgressBar progressBar;// 进度条
	/**
	 * Wheel selections as text: "∞" means no upper bound and "0" no lower bound; both are reset
	 * each time the price dialog opens.
	 */
	private String maxPrice = "∞";
	private String minPrice = "0";
	private PopupWindow mPopupWindow;
	/**
	 * Latest parsed results; the item click listener reads this field at click time, so it always
	 * passes the current list.
	 */
	private ArrayList<ProductClassification> list;
	private ClassificationAdapter classAdapter;
	/**
	 * Shared loading dialog: getProductInfo creates it and a school pick replaces it. Sort, filter
	 * and search show whichever instance is current, and every handler branch dismisses it.
	 */
	private AnimDialog dialog;
	private ListView lv_sort;
	
	private String[] datas = { "最新发布", "价格最低", "价格最高" };

	/**
	 * Message codes that the worker threads post to mHandler; SOCKETTIMEOUT also stands for any
	 * other network failure.
	 */
	private final static int SEARCHSUCCESS = 272;
	private static final int SOCKETTIMEOUT = 265;
	private static final int CONNECTTIMEOUT = 264;

	/**
	 * 用于回调的handler
	 */
	private Handler mHandler = new Handler() {

		// The handler is created when the activity is constructed on the main thread, so this runs
		// on the UI thread; the worker threads only send messages here.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEARCHSUCCESS:
				try {
					// Stops the pull-to-refresh spinner before parsing, so it stops even when the
					// body is not valid JSON.
					srl_class.setRefreshing(false);
					String result=(String) msg.obj;
					JSONObject json = new JSONObject(result);
					String strRes = json.getString("result");
					Log.i("Exception ", strRes);
					Log.i("Exception ", "" + strRes.equals("notData"));
					// Only "success" carries resData; "notHaveType", "notData" and "notType" all
					// hide the list and show the same toast, and any other value leaves the list
					// as it was.
					if (strRes.equals("success")) {
						System.out.println(strRes + "返回值");
						String strData = json.getString("resData");
						// resData is a JSON array that is deserialized into ProductClassification
						// objects through the Gson TypeToken, giving a new adapter per response.
						list = (ArrayList<ProductClassification>) JsonUtil.getInstance().fromJSON(
										new TypeToken<ArrayList<ProductClassification>>() {
										}.getType(), strData);
						ClassificationAdapter classAdapter = new ClassificationAdapter(ClassificationActivity.this, list);
						lv_product.setAdapter(classAdapter);
						lv_product.setVisibility(View.VISIBLE);
						lv_product.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// The whole result list and the tapped position are passed, so the
								// next screen can open at that product.
								Intent intent = new Intent(ClassificationActivity.this, ShowProductionActivity.class);
								intent.putExtra("proList", list);
								intent.putExtra("proListIndex", position);
								startActivity(intent);
							}
						});

					} else if (strRes.equals("notHaveType")) {
						srl_class.setRefreshing(false);
						lv_product.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), "暂未有该产品", Toast.LENGTH_SHORT).show();
					} else if (strRes.equals("notData")) {
						srl_class.setRefreshing(false);
						lv_product.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), "暂未有该产品", Toast.LENGTH_SHORT).show();
					} else if(strRes.equals("notType")){
						srl_class.setRefreshing(false);
						lv_product.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), "暂未有该产品", Toast.LENGTH_SHORT).show();
					} 
					// Reached only when the JSON parses; a parse failure dismisses in the catch.
					dialog.dismiss();
				} catch (Exception e) {
					dialog.dismiss();
				}
				break;
			// Besides read timeouts, this code is sent for every other failure in the workers and
			// for IOExceptions while reading the body.
			case SOCKETTIMEOUT:// 网络超时
				srl_class.setRefreshing(false);
				Toast.makeText(getApplicationContext(), "网络不佳，请稍后重试", Toast.LENGTH_SHORT).show();
				dialog.dismiss();
				break;
			case CONNECTTIMEOUT:// 链接超时
				srl_class.setRefreshing(false);
				Toast.makeText(getApplicationContext(), "连接超时", Toast.LENGTH_SHORT).show();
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
		// Must come before setContentView, because window features cannot be requested once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_classification);
		init();
		// The caller picks the mode: with isType the first query is by category, otherwise by the
		// school extra with an empty keyword.
		boolean isType = getIntent().getBooleanExtra("isType", false);
		if (isType) {
			str_type = getIntent().getStringExtra("type");
			getProductInfo("http://market.campus-trade.example/classify.php?action=findPro&type=" + URLEncoder.encode(str_type));
			System.out.println("http://market.campus-trade.example/classify.php?action=findPro&type=" + URLEncoder.encode(str_type));
		} else {
			str_school = getIntent().getStringExtra("school");
			getProductInfo("http://market.campus-trade.example/classify.php?action=findPro&school=" + URLEncoder.encode(str_school)
					+ "&keywords=");
		}
		Log.i("info", "传入值：type" + str_type);
		Log.i("info", "传入值：type" + (str_type == null));
		Log.i("info", "传入值：school" + str_school);
		init();
		// Listeners are attached only after init has looked up the views, because setEvent
		// dereferences those fields.
		setEvent();
		setRefresh();
	}


	/**
	 * 查找信息
	 * 
	 * @param actionUrl
	 */
	private void getProductInfo(final String actionUrl) {
		// Creates the shared dialog that the later sort, filter and search actions reuse, then
		// fetches on a worker thread, because network calls are not allowed on the UI thread.
		dialog = new AnimDialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
		dialog.setMsg("正在加载");
		new Thread() {
			@Override
			public void run() {
				try {
					URL url = new URL(actionUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					// Both the read timeout and the connect timeout are 3000 ms.
					// SocketTimeoutException is caught first. Other failures are logged and
					// reported like a slow network.
					conn.setReadTimeout(3000);
					conn.setConnectTimeout(3000);
					conn.setRequestMethod("GET");
					InputStream is = conn.getInputStream();
					InputStreamForNet(is);

				} catch (SocketTimeoutException e) {
					Log.i("Exception", "响应超时");
					mHandler.sendEmptyMessage(SOCKETTIMEOUT);
				} catch (ConnectTimeoutException e) {
					Log.i("Exception", "连接超时");
					mHandler.sendEmptyMessage(CONNECTTIMEOUT);
				} catch (Exception e) {
					Log.i("Exception", e.toString());
					mHandler.sendEmptyMessage(SOCKETTIMEOUT);
				}

			}
		}.start();

	}

	/**
			 * set PopupWindow view
			 * 
			 * @param inflateView
			 */
			private void setPopupWinView(View inflateView) {
				// Every popup action replaces mPopupWindow, so only the latest popup can be
				// dismissed through this field.
				mPopupWindow = new PopupWindow(inflateView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				mPopupWindow.setTouchable(true);
				mPopupWindow.setOutsideTouchable(true);
				// A background drawable, even an empty one, lets outside touches dismiss the popup
				// on older platform releases.
				mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
				mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						// Undoes the 0.97 window dimming that the sort and school popups apply
						// before showing.
						WindowManager.LayoutParams lp = getWindow().getAttributes();
						lp.alpha = 1.0f;
						getWindow().setAttributes(lp);
					}
				});
		
			}

	/**
	 * 添加点击事件
	 */
	private void setEvent() {
		// Two-level picker: tapping a province fills the school list, and tapping a school closes
		// the popup and reloads by that school.
		tv_sortSchool.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_sort_school, null);
				final ListView lv_province = (ListView) view.findViewById(R.id.lv_sort_province);
				final ListView lv_school = (ListView) view.findViewById(R.id.lv_sort_schoolname);

				List<ProvinceAndSchool> info = GetProvince.getInfo();
				lv_province.setAdapter(new ObainProvince(ClassificationActivity.this, info));
				lv_province.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
						GetSchool getSchool = new GetSchool();
						// Replaces list_school with the schools at the tapped province position
						// and rebinds the second list to it.
						list_school = getSchool.getInfo(position);

						lv_school.setAdapter(new ObainSchool(ClassificationActivity.this, list_school));
					}
				});
				lv_school.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						indexSchool = position;
						str_school = list_school.get(indexSchool);
						// Clearing the type switches sort, filter and refresh to school mode,
						// unless isKeyWord is already set.
						str_type = null;
						// A new dialog replaces the shared one, so later actions show this
						// instance.
						dialog = new AnimDialog(context);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						mPopupWindow.dismiss();
						dialog.show();
						keyWord = et_proName.getText().toString();
						new Thread() {

							@Override
							public void run() {
								try {
									// Calls run in order on one thread, and each loadURL posts its
									// own SEARCHSUCCESS, so the handler also receives the
									// delCookie response before the search result.
									loadURL("http://market.campus-trade.example/classify.php?action=delCookie");
									String actionUrl = "http://market.campus-trade.example/classify.php?action=findPro&order=date&school="
											+ URLEncoder.encode(list_school.get(indexSchool));
									System.out.println(actionUrl);
									loadURL(actionUrl);

								} catch (SocketTimeoutException e) {
									Log.i("Exception", "响应超时");
									mHandler.sendEmptyMessage(SOCKETTIMEOUT);
								} catch (ConnectTimeoutException e) {
									Log.i("Exception", "连接超时");
									mHandler.sendEmptyMessage(CONNECTTIMEOUT);
								} catch (Exception e) {
									Log.i("Exception", e.toString());
									mHandler.sendEmptyMessage(SOCKETTIMEOUT);
								}
							}
						}.start();

					}
				});

				setPopupWinView(view);
				// Dims the window slightly while the popup is open; the dismiss listener restores
				// it.
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 0.97f;
				getWindow().setAttributes(lp);
				mPopupWindow.showAsDropDown(ll_banner);
			}
		});

		tv_sort.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				View sortView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_sort_popupwindow, null);
				lv_sort = (ListView) sortView.findViewById(R.id.lv_popupSort);
				lv_sort.setAdapter(new MyAdapter());

				lv_sort.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, final int index, long arg3) {
						Log.i("info", "" + index + "..index");
						// Positions follow datas: 0 sends order=date, 1 order=minmax and 2
						// order=maxmin, each combined with the current keyword, school or type.
						switch (index) {
						case 0:
							mPopupWindow.dismiss();
							dialog.show();
							Log.i("info", "Enter。。" + index);
							new Thread() {

								@Override
								public void run() {
									try {
										String actionUrl = null;
										// Keyword mode wins over school and type; school is used
										// when str_type is null.
										if (isKeyWord) {
											actionUrl = "http://market.campus-trade.example/classify.php?action=findPro&keywords="+ URLEncoder.encode(keyWord) + "&order=date";
										} else if (str_type == null) {
											actionUrl = "http://market.campus-trade.example/classify.php?action=findPro&order=date&school="+ URLEncoder.encode(str_school);
										} else {
											actionUrl = "http://market.campus-trade.example/classify.php?action=findPro&order=date&type="+ URLEncoder.encode(str_type);
										}
										loadURL(actionUrl);

									} catch (SocketTimeoutException e) {
										Log.i("Exception", "响应超时");
										mHandler.sendEmptyMessage(SOCKETTIMEOUT);
									} catch (ConnectTimeoutException e) {
										Log.i("Exception", "连接超时");
										mHandler.sendEmptyMessage(CONNECTTIMEOUT);
									} catch (Exception e) {
										mHandler.sendEmptyMessage(SOCKETTIMEOUT);
									}
								}
							}.start();

							break;
						case 1:
							dialog.show();
							Log.i("info", "Enter。。" + index);
							new Thread() {

								@Override
								public void run() {
									try {
										String actionUrl = null;
										if (isKeyWord) {
											actionUrl = "http://market.campus-trade.example/classify.php?action=findPro&keywords="
													+ URLEncoder.encode(keyWord) + "&order=minmax";
										} else if (str_type == null) {
											actionUrl = "http://market.campus-trade.example/classify.php?action=findPro&order=minmax&school="+ URLEncoder.encode(str_school);
										} else {
											actionUrl = "http://market.campus-trade.example/classify.php?action=findPro&type="
													+ URLEncoder.encode(str_type) + "&order=minmax";
										}
										loadURL(actionUrl);
									} catch (SocketTimeoutException e) {
										Log.i("Exception", "响应超时");
										mHandler.sendEmptyMessage(SOCKETTIMEOUT);
									} catch (ConnectTimeoutException e) {
										Log.i("Exception", "连接超时");
										mHandler.sendEmptyMessage(CONNECTTIMEOUT);
									} catch (Exception e) {
										mHandler.sendEmptyMessage(SOCKETTIMEOUT);
									}
								}
							}.start();

							break;
						case 2:
							dialog.show();
							Log.i("info", "Enter。。" + index);
							new Thread() {

								@Override
								public void run() {
									try {
										String actionUrl = null;
										if (isKeyWord) {
											actionUrl = "http://market.campus-trade.example/classify.php?action=findPro&keywords="
													+ URLEncoder.encode(keyWord) + "&order=maxmin";
										} else if (str_type == null) {
											actionUrl = "http://market.campus-trade.example/classify.php?action=findPro&order=maxmin&school="+ URLEncoder.encode(str_school);
										} else {
											actionUrl = "http://market.campus-trade.example/classify.php?action=findPro&type="
													+ URLEncoder.encode(str_type) + "&order=maxmin";
										}
										loadURL(actionUrl);
									} catch (SocketTimeoutException e) {
										Log.i("Exception", "响应超时");
										mHandler.sendEmptyMessage(SOCKETTIMEOUT);
									} catch (ConnectTimeoutException e) {
										Log.i("Exception", "连接超时");
										mHandler.sendEmptyMessage(CONNECTTIMEOUT);
									} catch (Exception e) {
										mHandler.sendEmptyMessage(SOCKETTIMEOUT);
									}
								}
							}.start();

							break;

						default:
							break;
						}
						// Runs after every case, so the popup also closes for positions outside 0
						// to 2.
						mPopupWindow.dismiss();
					}
				});

				setPopupWinView(sortView);
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 0.97f;
				getWindow().setAttributes(lp);
				mPopupWindow.showAsDropDown(ll_banner);

			}
		});

		tv_filter.setOnClickListener(new OnClickListener() {
			// These fields are reassigned every time the filter popup opens, so the ApplyPriceRange
			// listener writes to the current popup's views.
			private TextView tv_minPrice;
			private TextView tv_maxPrice;

			@Override
			public void onClick(View arg0) {
				final View filter = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_filter, null);
				tv_minPrice = (TextView) filter.findViewById(R.id.tv_class_minPrice);
				tv_maxPrice = (TextView) filter.findViewById(R.id.tv_class_maxPrice);
				LinearLayout ll_price = (LinearLayout) filter.findViewById(R.id.ll_class_filterPrice);
				Button btn_filter = (Button) filter.findViewById(R.id.btn_list_filter);
				// The filter popup does not dim the window, unlike the sort and school popups.
				setPopupWinView(filter);
				mPopupWindow.showAsDropDown(ll_banner);
				btn_filter.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						mPopupWindow.dismiss();
						dialog.show();
						new Thread() {
							@Override
							public void run() {
								try {
									String actionUrl = null;

									// The tests read the popup's displayed text, but the URL uses
									// the minPrice and maxPrice fields. For example, showing 0 and
									// 500 gives priceMin=0&priceMax=500, and showing 100 and ∞
									// gives only priceMin=100.
									if (isKeyWord) {
										if (tv_minPrice.getText().toString().equals("0") && tv_maxPrice.getText().toString().equals("∞")) {
											actionUrl = "http://market.campus-trade.example/classify.php?action=findPro&keywords="
													+ URLEncoder.encode(keyWord) + "&" + "priceMin=" + minPrice;
										} else if (tv_minPrice.getText().toString().equals("0")
												&& !tv_maxPrice.getText().toString().equals("∞")) {
											actionUrl = "http://market.campus-trade.example/classify.php?action=findPro&keywords="
													+ URLEncoder.encode(keyWord) + "&" + "priceMin=" + minPrice + "&priceMax=" + maxPrice;
										} else if (tv_maxPrice.getText().toString().equals("∞")) {
											actionUrl = "http://market.campus-trade.example/classify.php?action=findPro&keywords="
													+ URLEncoder.encode(keyWord) + "&" + "priceMin=" + minPrice;
										}else{
											actionUrl = "http://market.campus-trade.example/classify.php?action=findPro&keywords="
													+ URLEncoder.encode(keyWord) + "&" + "priceMin=" + minPrice+ "&priceMax=" + maxPrice;
										}
									} else if (str_type == null) {
										if (tv_minPrice.getText().toString().equals("0") && tv_maxPrice.getText().toString().equals("∞")) {
											actionUrl = "http://market.campus-trade.example/classify.php?action=findPro&school="
													+ URLEncoder.encode(str_school) + "&" + "priceMin=" + minPrice;
										} else if (tv_minPrice.getText().toString().equals("0")
												&& !tv_maxPrice.getText().toString().equals("∞")) {
											actionUrl = "http://market.campus-trade.example/classify.php?action=findPro&school="
													+ URLEncoder.encode(str_school) + "&" + "priceMin=" + minPrice + "&priceMax=" + maxPrice;
										} else if (tv_maxPrice.getText().toString().equals("∞")) {
											actionUrl = "http://market.campus-trade.example/classify.php?action=findPro&school="
													+ URLEncoder.encode(str_school) + "&" + "priceMin=" + minPrice;
										}else{
											actionUrl = "http://market.campus-trade.example/classify.php?action=findPro&school="
													+ URLEncoder.encode(str_school) + "&" + "priceMin=" + minPrice+ "&priceMax=" + maxPrice;
										}
									} else {
										if (tv_minPrice.getText().toString().equals("0") && tv_maxPrice.getText().toString().equals("∞")) {
											actionUrl = "http://market.campus-trade.example/classify.php?action=findPro&type="
													+ URLEncoder.encode(str_type) + "&" + "priceMin=" + minPrice;
										} else if (tv_minPrice.getText().toString().equals("0")
												&& !tv_maxPrice.getText().toString().equals("∞")) {
											actionUrl = "http://market.campus-trade.example/classify.php?action=findPro&type="
													+ URLEncoder.encode(str_type) + "&" + "priceMin=" + minPrice + "&priceMax=" + maxPrice;
										} else if (tv_maxPrice.getText().toString().equals("∞")) {
											actionUrl = "http://market.campus-trade.example/classify.php?action=findPro&type="
													+ URLEncoder.encode(str_type) + "&" + "priceMin=" + minPrice;
										}else{
											actionUrl = "http://market.campus-trade.example/classify.php?action=findPro&type="
													+ URLEncoder.encode(str_type) + "&" + "priceMin=" + minPrice+ "&priceMax=" + maxPrice;
										}
									}
									// actionUrl is set in every branch above, since each nested
									// chain ends in an else.
									loadURL(actionUrl);
								} catch (SocketTimeoutException e) {
									Log.i("Exception", "响应超时");
									mHandler.sendEmptyMessage(SOCKETTIMEOUT);
								} catch (ConnectTimeoutException e) {
									Log.i("Exception", "连接超时");
									mHandler.sendEmptyMessage(CONNECTTIMEOUT);
								} catch (Exception e) {
									mHandler.sendEmptyMessage(SOCKETTIMEOUT);
								}
							}
						}.start();
					}
				});

				ll_price.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Each opening of the dialog starts from the full range, so a cancelled
						// dialog leaves the fields at 0 and ∞ until OK resets or applies them.
						maxPrice = "∞";
						minPrice = "0";
						final View dialogView = LayoutInflater.from(ClassificationActivity.this).inflate(R.layout.view_wheel_class_price,
								null);
						WheelView wv_minPrice = (WheelView) dialogView.findViewById(R.id.wheel_view_class_minPrice);
						WheelView wv_maxPrice = (WheelView) dialogView.findViewById(R.id.wheel_view_class_maxPrice);

						for (String str : price) {
							if (!lists.contains(str)) {
								lists.add(str);
							}
						}
						// Both wheels share one items list and the same offset, so the index
						// mapping below is the same for both.
						wv_minPrice.setOffset(2);
						wv_minPrice.setItemsRight(lists);

						wv_maxPrice.setOffset(2);
						wv_maxPrice.setItemsRight(lists);

						// 添加change事件
						wv_minPrice.setOnWheelViewListener(new OnWheelViewListener() {
							@Override
							public void onSelected(int selectedIndex, String item) {
								Log.i("info", "" + selectedIndex + ".." + item);
								// Indexes from 3 map onto lists: index 3 gives "100" and index 5
								// gives "300"; index 2 resets to the open bound.
								if (selectedIndex >= 3) {
									minPrice = lists.get(selectedIndex - 3);
								} else if (selectedIndex == 2) {
									minPrice = "0";
								}
							}
						});

						wv_maxPrice.setOnWheelViewListener(new OnWheelViewListener() {
							@Override
							public void onSelected(int selectedIndex, String item) {
								Log.i("info", "" + selectedIndex + ".." + item);

								if (selectedIndex >= 3) {
									maxPrice = lists.get(selectedIndex - 3);
								} else if (selectedIndex == 2) {
									maxPrice = "∞";
								}

							}
						});

						// Only the OK button applies the range; dismissing the dialog any other
						// way leaves the displayed text unchanged.
						new AlertDialog.Builder(ClassificationActivity.this).setView(dialogView)
								.setPositiveButton("OK", new ApplyPriceRange()).show();

					}

					// Writes the chosen range into the filter popup's text views, or rejects it
					// and restores the fields from those views.
					class ApplyPriceRange implements DialogInterface.OnClickListener {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// minPrice only ever holds "0" or an entry of price, so the parse
							// cannot fail here.
							int minPri = Integer.parseInt(minPrice);
							if (!maxPrice.equals("∞")) {
								int maxPri = Integer.parseInt(maxPrice);
								// Min 500 with max 300 is rejected. The views keep their old text,
								// and the fields go back to it.
								if (minPri > maxPri) {
									Toast.makeText(getApplicationContext(), "价格区间不符", Toast.LENGTH_SHORT).show();
									minPrice = tv_minPrice.getText().toString();
									maxPrice = tv_maxPrice.getText().toString();
								} else {
									tv_minPrice.setText(minPrice);
									tv_maxPrice.setText(maxPrice);
								}
							} else {
								// With no upper bound there is nothing to compare, so any minimum
								// is accepted.
								tv_minPrice.setText(minPrice);
								tv_maxPrice.setText(maxPrice);
							}
						}

					}
				});
			}
		});

		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		btn_search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				updateSchool = null;
				// From here on, sort and filter build keyword queries instead of school or type
				// ones.
				isKeyWord = true;
				dialog.show();
				// The keyword is read on the UI thread before the worker starts, and the worker
				// encodes it into the URL.
				keyWord = et_proName.getText().toString();
				new Thread() {

					@Override
					public void run() {
						try {
							String actionUrl = "http://market.campus-trade.example/classify.php?action=findPro&keywords="
									+ URLEncoder.encode(keyWord);
							loadURL(actionUrl);
						} catch (SocketTimeoutException e) {
							Log.i("Exception", "响应超时");
							mHandler.sendEmptyMessage(SOCKETTIMEOUT);
						} catch (ConnectTimeoutException e) {
							Log.i("Exception", "连接超时");
							mHandler.sendEmptyMessage(CONNECTTIMEOUT);
						} catch (Exception e) {
							mHandler.sendEmptyMessage(SOCKETTIMEOUT);
						}
					}
				}.start();
			}
		});

	}

	/**
	 * Looks up every view the listeners use; it must run after setContentView, or findViewById
	 * returns null.
	 */
	private void init() {
		context = this;
		lv_product = (ListView) findViewById(R.id.lv_classType);
		tv_sort = (TextView) findViewById(R.id.tv_sort);
		tv_filter = (TextView) findViewById(R.id.tv_filter);
		tv_sortSchool = (TextView) findViewById(R.id.tv_sortSchool);
		ll_banner = (LinearLayout) findViewById(R.id.ll_classification_banner);
		btn_back = (ImageView) findViewById(R.id.btn_class_back);
		et_proName = (EditText) findViewById(R.id.et_class_proName);
		btn_search = (Button) findViewById(R.id.btn_class_search);
		srl_class = (SwipeRefreshLayout) findViewById(R.id.srl_classification);
	}

	/**
	 * Runs a GET with 3000 ms read and connect timeouts on the calling thread. Connection and
	 * timeout errors propagate to the caller's catch blocks, and the body is forwarded to the
	 * handler as SEARCHSUCCESS.
	 */
	private void loadURL(String actionUrl) throws MalformedURLException, IOException, ProtocolException {
		URL url = new URL(actionUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setReadTimeout(3000);
		conn.setConnectTimeout(3000);
		InputStream inputStream = conn.getInputStream();
		Log.i("info", "order...");
		InputStreamForNet(inputStream);
	}

	/**
	 * Rows for the sort popup, one per datas entry; the item position is also the value that
	 * selects the sort order.
	 */
	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return datas.length;
		}



		@Override
		public Object getItem(int position) {
			return datas[position];
		}



		@Override
		public long getItemId(int position) {
			return position;
		}



		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call. convertView is not reused.
			View inflate = LayoutInflater.from(context).inflate(R.layout.item_sort_list, null);
			TextView tv_sortName = (TextView) inflate.findViewById(R.id.tv_list_sortName);
			tv_sortName.setText(datas[position]);
			return inflate;
		}
		
	}
	private String updateSchool = null;

	/**
	 * Reads the whole body, then posts it as SEARCHSUCCESS; an IOException is reported like a slow
	 * network. The reader uses the platform default charset.
	 */
	private void InputStreamForNet(InputStream is) {
		try {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
			StringBuffer buff = new StringBuffer();
			String line;
			// readLine drops line breaks, so a multi-line body is joined without separators, which
			// leaves a JSON response valid.
			while ((line = bufferedReader.readLine()) != null) {

				buff.append(line);
			}
			Message msg = new Message();
			msg.obj = buff.toString();
			msg.what = SEARCHSUCCESS;
			// Sent only after the whole body has been read, so the handler always parses a
			// complete response.
			mHandler.sendMessage(msg);
			Log.i("info", "查找产品信息=" + buff.toString());
		} catch (IOException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(SOCKETTIMEOUT);
		}

	}

	/**
	 * Tunes the pull distance once the layout has been measured, sets the spinner colours, and
	 * makes a pull rerun the current query in date order.
	 */
	private void setRefresh() {
		final ViewTreeObserver vto = srl_class.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				// The pull distance is the smaller of 40% of the parent's height and 120 dp. For
				// example, a 1000 px parent at density 2 gives min(400, 240) = 240 px.
				Float mDistanceToTriggerSync = Math.min(((View) srl_class.getParent()).getHeight() * 0.4f, 120 * metrics.density);
				try {
					// The distance is a private field, so it is written by reflection; if the
					// field is absent, the exception is printed and the default distance stays.
					Field field = SwipeRefreshLayout.class.getDeclaredField("mDistanceToTriggerSync");
					field.setAccessible(true);
					field.setFloat(srl_class, mDistanceToTriggerSync);
				} catch (Exception e) {
					e.printStackTrace();
				}
				ViewTreeObserver obs = srl_class.getViewTreeObserver();
				try {
					// The listener removes itself after the first pass;
					// removeGlobalOnLayoutListener is the older name, used when the newer method
					// is missing.
					obs.removeOnGlobalLayoutListener(this);
				} catch (NoSuchMethodError e) {
					obs.removeGlobalOnLayoutListener(this);
				}

			}
		});

		// 设置主题颜色
		srl_class.setColorSchemeColors(Color.parseColor("#aaffff"), Color.parseColor("#ffffff"), Color.parseColor("#aaffff"),
				Color.parseColor("#ffffff"));
		// 实时加载数据
		srl_class.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				new Thread() {
					@Override
					public void run() {
						try {
							// Refresh ignores isKeyWord: with str_type null it uses the keyword
							// when one was captured, otherwise the school. With a type, it queries
							// only when str_school is null, and otherwise only the delCookie call
							// runs.
							loadURL("http://market.campus-trade.example/classify.php?action=delCookie");
							if (str_type == null) {
								if (keyWord == null || keyWord.equals("")) {
									loadURL("http://market.campus-trade.example/classify.php?action=findPro&school="
                                            + URLEncoder.encode(str_school)
                                            + "&order=date");
								} else {
									loadURL("http://market.campus-trade.example/classify.php?action=findPro&order=date&keywords="
                                            + URLEncoder.encode(keyWord));
								}
								
							} else if (str_school == null) {
								loadURL("http://market.campus-trade.example/classify.php?action=findPro&order=date&type="
                                        + URLEncoder.encode(str_type));
							}
						} catch (SocketTimeoutException e) {
							Log.i("Exception", "响应超时");
							mHandler.sendEmptyMessage(SOCKETTIMEOUT);
						} catch (ConnectTimeoutException e) {
							Log.i("Exception", "连接超时");
							mHandler.sendEmptyMessage(CONNECTTIMEOUT);
						} catch (Exception e) {
							mHandler.sendEmptyMessage(SOCKETTIMEOUT);
						}
					}
				}.start();

			}
		});
	}

	@Override
	public void onBackPressed() {
		// The caller receives RESULT_CANCELED before the screen closes.
		setResult(RESULT_CANCELED);
		finish();		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setResult(RESULT_CANCELED);
	}
}
