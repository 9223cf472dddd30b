/*
 * Builds the registration screen: a ViewPager holding a phone page and an email page, under a
 * RegisterType tab strip, with both widened to five sixths of the screen. init lays out the views
 * and fills fragments before the adapter is attached; onCreate then adds the listeners and links
 * the strip to the pager. Taps on the outer layout and every page callback hide the soft keyboard
 * for the phone fragment's three text fields. mHandler turns message codes into toasts and drives
 * the phone fragment's code button through downCount, a countdown shared across messages.
 */
package gz.demo.trade;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import gz.demo.trade.adapter.RegisterFragmentAdapter;
import gz.demo.trade.fragment.EmailRegFragment;
import gz.demo.trade.fragment.PhoneRegFragment;
import gz.demo.trade.view.RegisterType;

import java.util.ArrayList;
import java.util.List;

public class Register extends FragmentActivity {

	/**
	 * These are the what codes mHandler switches on; a message with any other code is ignored by
	 * its default branch.
	 */
	public static final int SUCCESS_OK = 272;	// 注册成功的标识
	public static final int ACCOUNT_EXIST = 273;	
	public static final int VALIDATION = 274;//成功发送验证码的标识
	public static final int HadSend = 275;	// 已发送,倒计时的标志信息
	public static final int COUNTDOWNOVER = 276;//倒计时结束
	
	/**
	 * Pager pages in adapter order, which follows typeRegister, so index 0 is the phone page and
	 * index 1 the email page.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private ViewPager vp_reg;
	private RegisterType registerTypeSelect;
	/**
	 * Serves as the tab titles and also as the keys initData matches to choose which fragment to
	 * create, so a title changed here must be changed there too.
	 */
	private String [] typeRegister = {"手机注册","邮箱注册"};
	private ImageView iv_back;
	private LinearLayout ll_register;
	// 手机注册的碎片
	private PhoneRegFragment phoneRegFragment;

	// 邮箱注册的碎片
	private EmailRegFragment emailRegFragment;

		// 获得验证码成功之后，进行倒计时
		int downCount = 60;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		init();
		
		ll_register.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// This reads phoneRegFragment's views, so it assumes the phone fragment has already
				// created its view.
				imm.hideSoftInputFromWindow(phoneRegFragment.et_password.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(phoneRegFragment.et_userName.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(phoneRegFragment.et_school.getWindowToken(), 0);
			}
		});
	
		// The back icon sets result code 2, the same code onBackPressed sets, so both exits look
		// alike to the calling activity.
		iv_back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view){
				setResult(2);
				finish();
			}
		});
		
		
		// Every callback hides the keyboard, so no keyboard stays open over a page while the user
		// swipes.
		vp_reg.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
                registerTypeSelect.setItemEvent();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(phoneRegFragment.et_password.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(phoneRegFragment.et_userName.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(phoneRegFragment.et_school.getWindowToken(), 0);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
                // Hands the tab strip the page index and the fractional offset toward the next
                // page (0.0 up to 1.0) on each scroll frame.
                registerTypeSelect.scoll(position, positionOffset);
                registerTypeSelect.setItemEvent();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(phoneRegFragment.et_password.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(phoneRegFragment.et_userName.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(phoneRegFragment.et_school.getWindowToken(), 0);
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(phoneRegFragment.et_password.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(phoneRegFragment.et_userName.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(phoneRegFragment.et_school.getWindowToken(), 0);
            }
		});
		// Opens on page 0, the phone page, then links the strip to the pager, which by now has its
		// adapter.
		vp_reg.setCurrentItem(0);
		registerTypeSelect.setPager(vp_reg);
	}
	
	public void init(){
		iv_back = (ImageView) findViewById(R.id.iv_back);
		vp_reg = (ViewPager) findViewById(R.id.vp_register);
		ll_register = (LinearLayout) findViewById(R.id.ll_register);
		registerTypeSelect = (RegisterType) findViewById(R.id.registerType);
		// The cast assumes the strip sits in a LinearLayout; under another parent type this throws
		// ClassCastException.
		LayoutParams ll_lp = (LayoutParams) registerTypeSelect.getLayoutParams();
		// Multiplying before dividing keeps the fraction: a 1080 px screen gives 1080*5 = 5400,
		// then 5400/6 = 900 px.
		ll_lp.width = getSrceenWidth() * 5/6;
		registerTypeSelect.setLayoutParams(ll_lp);

		registerTypeSelect.setGravity(Gravity.CENTER);
        registerTypeSelect.setVisibleTabCount(2);
        registerTypeSelect.setTabItemTitles(typeRegister);
		
		LayoutParams vp_lp = (LayoutParams) vp_reg.getLayoutParams();
		vp_lp.width = getSrceenWidth() * 5/6;
		vp_reg.setLayoutParams(vp_lp);
		
		// fragments must be filled before the adapter is built from it.
		initData();
		vp_reg.setAdapter(new RegisterFragmentAdapter(getSupportFragmentManager(), fragments));
		
	}
	public void initData(){
		for (String s : typeRegister) {
			// == compares references, and it matches here because Java interns identical string
			// literals, so these are the same objects as the entries in typeRegister.
			if(s == "手机注册"){
				phoneRegFragment = new PhoneRegFragment();
				fragments.add(phoneRegFragment);
			}else if(s == "邮箱注册"){
				emailRegFragment = new EmailRegFragment();
				fragments.add(emailRegFragment);
			}
		}
	}
	
	/**
	 * Returns the default display's full width in pixels.
	 */
	public int getSrceenWidth(){
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics display =  new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(display);
		return display.widthPixels;
	}
	
	@Override
	protected void onDestroy() {
		finish();
		super.onDestroy();
	}
    
	@Override
	public void onBackPressed() {
		setResult(2);
		finish();
	}
	
	// 消息的处理Handler
			public Handler mHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case SUCCESS_OK:	// 注册账号成功
						Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_LONG).show();
						break;
					case ACCOUNT_EXIST:	// 注册账号已存在
						Toast.makeText(getApplicationContext(), "账号已存在", Toast.LENGTH_LONG).show();
						break;
					case VALIDATION:
						Toast.makeText(getApplicationContext(),
								"发送成功", Toast.LENGTH_SHORT).show();
						// A successful send queues one HadSend right away, so the button shows 59
						// at once.
						mHandler.sendEmptyMessage(HadSend);
						break;
					case HadSend:
						// The pre-decrement shows the new value: 60 becomes 59 on the first
						// message, 59 becomes 58 on the next.
						if (downCount <= 10) {
							phoneRegFragment.btn_getCode.setText(" 已发送  "
									+ (--downCount) + " ");
						} else {
							phoneRegFragment.btn_getCode.setText(" 已发送  "
									+ (--downCount) + " ");
						}
						break;
					case COUNTDOWNOVER:
						// The reset lets the next countdown start at 60, and the button can be
						// clicked again.
						downCount = 60;
						phoneRegFragment.btn_getCode.setText("发送验证码");
						phoneRegFragment.btn_getCode.setClickable(true);
						break;
					default:
						break;
					}
						
				}
			};
}
