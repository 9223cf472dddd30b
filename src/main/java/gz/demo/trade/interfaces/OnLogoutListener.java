/*
 * Single-method callback that PersonSetting invokes after clearing login data.
 */
package gz.demo.trade.interfaces;

/**
 * 退出登录的回调
 */
public interface OnLogoutListener {
	void onLogout();
}
