/*
 * Settings screen whose three checkboxes read and write the static sound, vibrate and notification
 * flags on ClientSocketConnectService, so each change lands in those shared fields at once. The
 * logout button clears the "login" preferences, stores isLogin false, stops that service and calls
 * the registered OnLogoutListener. Every click this class handles then finishes the activity.
 */
package gz.demo.trade.personal.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import gz.demo.trade.R;
import gz.demo.trade.interfaces.OnLogoutListener;
import gz.demo.trade.websocket.ClientSocketConnectService;

/**
 * 设置：消息提醒与退出登录
 */
public class PersonSetting extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	/**
	 * Static, so one listener serves every instance and outlives them; a later set replaces it.
	 */
	private static OnLogoutListener onLogoutListener;

	public static void setOnLogoutListener(OnLogoutListener listener) {
		onLogoutListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_person_setting);
		initSwitch(R.id.cb_setting_sound, ClientSocketConnectService.isSound);
		initSwitch(R.id.cb_setting_vibrate, ClientSocketConnectService.isVibrate);
		initSwitch(R.id.cb_setting_notification, ClientSocketConnectService.isNotification);
		findViewById(R.id.iv_setting_back).setOnClickListener(this);
		findViewById(R.id.btn_setting_logout).setOnClickListener(this);
	}

	/**
	 * The checked state is set before the listener is attached, so initialisation does not write
	 * the flags back.
	 */
	private void initSwitch(int id, boolean checked) {
		CheckBox cb = (CheckBox) findViewById(id);
		cb.setChecked(checked);
		cb.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		switch (button.getId()) {
		case R.id.cb_setting_sound:
			ClientSocketConnectService.isSound = isChecked;
			break;
		case R.id.cb_setting_vibrate:
			ClientSocketConnectService.isVibrate = isChecked;
			break;
		case R.id.cb_setting_notification:
			ClientSocketConnectService.isNotification = isChecked;
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_setting_logout) { // 退出登录
			// An editor applies clear() before its puts, so isLogin false survives the same
			// commit.
			getSharedPreferences("login", MODE_PRIVATE).edit().clear()
					.putBoolean("isLogin", false).commit();
			stopService(new Intent(this, ClientSocketConnectService.class));
			if (onLogoutListener != null) {
				onLogoutListener.onLogout();
			}
		}
		// Also runs for the back icon, so both buttons close the screen.
		finish();
	}
}
