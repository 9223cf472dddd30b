/*
 * Displays a user's profile passed in the "customInfo" intent extra as a PersonalInfomation,
 * together with a portrait stored Base64-encoded in the "sellerIcon" preferences. onCreate reads
 * the bean first and binds the views before filling in text and portrait, since both of those
 * steps write into the bound views. The back icon just finishes the activity.
 */
package gz.demo.trade.product.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import gz.demo.trade.R;
import gz.demo.trade.bean.PersonalInfomation;
import gz.demo.trade.view.CircleImageView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * 跳转到用户的信息界面
 * 
 */
public class PersonalInfoActivity extends Activity {
	private CircleImageView portrait;
	private TextView tv_userName;
	private TextView tv_userSex;
	private TextView tv_userSchool;
	private TextView tv_userEmail;
	private TextView tv_userIntroduction;

	private PersonalInfomation perInfo;
	private ImageView iv_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_personal_info);

		// Only stores the extra in perInfo; setInfo reads it later, after init has bound the
		// views.
		getInfoFromBean();
		
		init();
		setInfo();
		getSp();
		setEvent();
	}

	private void setEvent() {
		iv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				
			}
		});
	}

	private void getSp() {
		SharedPreferences sp = getSharedPreferences("sellerIcon", Context.MODE_PRIVATE);
		String icon = sp.getString("icon", null);
		
		// With no saved icon the portrait keeps whatever image the layout gives it.
		if(icon!=null){
			// The preference holds image bytes as Base64 text; they are decoded and wrapped in a
			// stream for Drawable.createFromStream.
			byte[] iconBytes = Base64.decode(icon.getBytes(), Base64.DEFAULT);
			InputStream stream = new ByteArrayInputStream(iconBytes);
			portrait.setImageDrawable(Drawable.createFromStream(stream, "img"));
		}
		
	}

	/**
	 * Copies each profile field into its TextView; it has to run after init, which binds these
	 * views.
	 */
	private void setInfo() {
		tv_userName.setText(perInfo.getUsername());
		tv_userSex.setText(perInfo.getSex());
		tv_userSchool.setText(perInfo.getSchool());
		tv_userEmail.setText(perInfo.getEmail());
		tv_userIntroduction.setText(perInfo.getInformation());
	}

	private void init() {
		tv_userName = (TextView) findViewById(R.id.tv_personalInfo_userName);
		tv_userSex = (TextView) findViewById(R.id.tv_personalInfo_userSex);
		tv_userSchool = (TextView) findViewById(R.id.tv_personalInfo_userSchool);
		tv_userEmail = (TextView) findViewById(R.id.tv_personalInfo_userEmail);
		tv_userIntroduction = (TextView) findViewById(R.id.tv_personalInfo_userIntroduction);
		portrait = (CircleImageView) findViewById(R.id.civ_personalInfo_portrait);
		iv_back = (ImageView) findViewById(R.id.iv_personalInfo_back);
	}

	private void getInfoFromBean() {
		perInfo = (PersonalInfomation) getIntent().getSerializableExtra("customInfo");
	}

}
