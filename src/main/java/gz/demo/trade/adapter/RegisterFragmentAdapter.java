/*
 * Pager adapter that returns pre-built fragments from a list by position; HomeActivity also uses
 * it for its four tabs.
 */
package gz.demo.trade.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 注册/找回密码页面的ViewPager适配器，每页一个Fragment
 */
public class RegisterFragmentAdapter extends FragmentPagerAdapter {
	private List<Fragment> list;

	public RegisterFragmentAdapter(FragmentManager fm, List<Fragment> list) {
		super(fm);
		this.list = list;
	}

	@Override
	public Fragment getItem(int position) {
		// Always returns the same instance; FragmentPagerAdapter calls this only when the fragment
		// is not already in the manager.
		return list.get(position);
	}

	@Override
	public int getCount() {
		return list.size();
	}
}
