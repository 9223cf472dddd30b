/*
 * Runs the password recovery screen: a ViewPager with phone and email recovery pages under a
 * RegisterType tab strip, each five sixths of the screen wide. init lays out the views, builds
 * fragments before the adapter and wires the back icon; onCreate adds the page listener and links
 * the strip to the pager. mHandler reads JSON replies passed as message strings for password
 * resets and email requests, shows toasts, and drives the phone fragment's code button with the
 * downCount countdown. A successful reset returns result 3 with the entered phone number; backing
 * out returns 2.
 */
package gz.demo.trade;

import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import gz.demo.trade.adapter.RegisterFragmentAdapter;
import gz.demo.trade.fragment.RetrieveEmailFragment;
import gz.demo.trade.fragment.RetrievePhoneFragment;
import gz.demo.trade.view.RegisterType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 找回密码的页面
 */
public class RetrievePasswordActivity extends FragmentActivity {
	private ImageView btn_back;
//发送短信成功的标志
	public static final int SENDMSGCODESUCCESS = 274;
	// 已发送邮箱找回请求的标志
	public static final int SENDEMAILMSGSTATUE = 272;	
	public static final int HadSend = 275;	// 已发送,倒计时的标志信息
	public static final int COUNTDOWNOVER = 276;	// 倒计时结束的标志信息	
	/**
	 * For this code, msg.obj must be a JSON string with a "result" field.
	 */
	public static final int RETRIEVESTATUE = 277;//控制密码的重置
	private RetrieveEmailFragment retrieveEmailFragment;
	private RetrievePhoneFragment retrievePhoneFragment;
	private RegisterType regType;
	private ViewPager vp_type;
	/**
	 * These are the tab titles and also the keys initData matches, so both must stay in step.
	 */
	private String [] typeRegister = {"手机找回","邮箱找回"};
	private List<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * Each HadSend decrements this before showing it; COUNTDOWNOVER resets it to 60.
	 */
	int downCount = 60;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_retrieve_password);
		init();
		
		// These callbacks only keep the tab strip in step with swipes and page changes.
		vp_type.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
                regType.setItemEvent();
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
                regType.scoll(position, positionOffset);
                regType.setItemEvent();
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
            }
		});
		// Starts on the phone page, then links the strip to the pager once the adapter is set.
		vp_type.setCurrentItem(0);
		regType.setPager(vp_type);
		
		
		
	}
	

	/**
	 * 初始化页面
	 */
	private void init(){
		btn_back = (ImageView)findViewById(R.id.retrieve_iv_back);
		regType = (RegisterType)findViewById(R.id.retrievePwd_rt);
		vp_type = (ViewPager)findViewById(R.id.retrievePwd_viewpager);
		
		LayoutParams ll_lp = (LayoutParams) regType.getLayoutParams();
		// Width times 5, then divided by 6: 720 px gives 3600/6 = 600 px.
		ll_lp.width = getSrceenWidth() * 5/6;
		regType.setLayoutParams(ll_lp);

		regType.setGravity(Gravity.CENTER);
		regType.setVisibleTabCount(2);
		regType.setTabItemTitles(typeRegister);
		
		LayoutParams vp_lp = (LayoutParams) vp_type.getLayoutParams();
		vp_lp.width = getSrceenWidth() * 5/6;
		vp_type.setLayoutParams(vp_lp);
		
		// fragments must be filled before the adapter is built from it.
		initData();
		vp_type.setAdapter(new RegisterFragmentAdapter(getSupportFragmentManager(), fragments));
		
		// The back icon returns result code 2, the same as onBackPressed.
		btn_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(2);
				finish();
			}
		});
	}
	public void initData(){
		for (String s : typeRegister) {
			// The identity match works because identical string literals are interned, so these
			// are the same objects as the typeRegister entries.
			if(s == "手机找回"){
				retrievePhoneFragment = new RetrievePhoneFragment();
				fragments.add(retrievePhoneFragment);
			}else if(s == "邮箱找回"){
				retrieveEmailFragment = new RetrieveEmailFragment();
				fragments.add(retrieveEmailFragment);
			}
		}
	}
	
	
	// 获取手机屏幕的宽度
	public int getSrceenWidth(){
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics display = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(display);
		return display.widthPixels;
	}
	
	@Override
	public void onBackPressed() {
		setResult(2);
		finish();
	}
	
	
	/**
	 * 消息的处理Handler
	 */
	public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case RETRIEVESTATUE:
				try {
				// A non-String obj throws ClassCastException, and a missing "result" key throws
				// JSONException; the catch below turns both into the failure toast.
				String resultPassword = (String)msg.obj;
				JSONObject jsonObject = new JSONObject(resultPassword);
				String result = jsonObject.getString("result");
				// Only the exact value "updateSuccess" counts as success; any other result shows
				// the failure toast.
				if("updateSuccess".equals(result)){
					Toast.makeText(RetrievePasswordActivity.this, "密码重置成功", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					// The phone number comes from the static et_userPhone field, trimmed, and goes
					// back under the key "userNames" with result code 3.
					intent.putExtra("userNames", RetrievePhoneFragment.et_userPhone.getText().toString().trim());
					setResult(3, intent);
					finish();
				}else{
					Toast.makeText(RetrievePasswordActivity.this, "密码重置失败", Toast.LENGTH_SHORT).show();
				}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(RetrievePasswordActivity.this, "密码重置失败", Toast.LENGTH_SHORT).show();
					System.out.println("ERRORs");
				}
				
				break;
			case SENDEMAILMSGSTATUE:
				try {
				// The reply is read for "result": "sendOk" means sent, "nonexist" means no such
				// account, and anything else means failure.
				String resultSendEmail = (String)msg.obj;
				JSONObject jsonObject = new JSONObject(resultSendEmail);
				String result = jsonObject.getString("result");
				if("sendOk".equals(result)){
					Toast.makeText(RetrievePasswordActivity.this, "发送成功,请尽快登录邮箱重置密码", Toast.LENGTH_SHORT).show();
					// Every reply closes the fragment's dialog; one that fails to parse counts as a
					// failed send.
					RetrieveEmailFragment.dialog.dismiss();
				}else if("nonexist".equals(result)){
					Toast.makeText(RetrievePasswordActivity.this, "账号尚未注册", Toast.LENGTH_SHORT).show();
					RetrieveEmailFragment.dialog.dismiss();
				}else{
					Toast.makeText(RetrievePasswordActivity.this, "发送失败,请检查账号是否正确", Toast.LENGTH_SHORT).show();
					RetrieveEmailFragment.dialog.dismiss();
				} 
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(RetrievePasswordActivity.this, "发送失败,请检查账号是否正确", Toast.LENGTH_SHORT).show();
					RetrieveEmailFragment.dialog.dismiss();
				}
				break;
			// This only shows a toast; unlike Register's VALIDATION, it does not queue HadSend.
			case SENDMSGCODESUCCESS:
				Toast.makeText(RetrievePasswordActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
				break;
			// The pre-decrement shows the new value, so 60 shows as 59 on the first message.
			case HadSend:
				if (downCount <= 10) {	// 在通过此方法时，让其在 已发送的后空两个格
					retrievePhoneFragment.btn_getCode.setText(" 已发送  "
							+ (--downCount) + " ");
				} else {
					retrievePhoneFragment.btn_getCode.setText(" 已发送  "
							+ (--downCount) + " ");
				}
				break;
			case COUNTDOWNOVER:
				// The reset lets the next countdown start at 60 and makes the button clickable
				// again.
				downCount = 60;
				retrievePhoneFragment.btn_getCode.setText("发送验证码");
				retrievePhoneFragment.btn_getCode.setClickable(true);
				break;
			default:
				break;
			}
		}
	};

}
