/*
 * Single-method callback invoked once a login has succeeded.
 */
package gz.demo.trade.interfaces;

/**
 * 登录成功的回调
 */
public interface OnLoginStateChange {
	void isLogin();
}
