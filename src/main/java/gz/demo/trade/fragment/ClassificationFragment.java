/*
 * Shows twelve goods categories as an icon grid. Tapping a cell opens ClassificationActivity for a
 * result, passing the category name and isType=true. When that activity comes back with
 * RESULT_CANCELED, the DelCookie service is started. The labels and icons are parallel arrays
 * indexed by grid position.
 */
package gz.demo.trade.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import gz.demo.trade.ClassificationActivity;
import gz.demo.trade.DelCookie;
import gz.demo.trade.R;
import gz.demo.trade.adapter.ClassificationGridViewAdapter;

/**
 * 物品的分类The Fragment
 * 
 * @param str 文字
 * @param icons 图标
 * 
 */
public class ClassificationFragment extends Fragment {

	/**
	 * str and icons must keep the same length and order, because the adapter pairs them by index
	 * and a click looks up str[position] directly.
	 */
	private String[] str = { "电脑", "手机", "相机", "数码配件", "家具用品", "交通工具", "电脑配件",
			"书籍周刊", "男装", "女装", "个性物品", "运动器材" };
	private int[] icons = { R.drawable.icon_comput, R.drawable.icon_tel,
			R.drawable.icon_camera, R.drawable.icon_digital,
			R.drawable.icon_furniiture, R.drawable.icon_bus,
			R.drawable.icon_comput_fittings, R.drawable.icon_books,
			R.drawable.icon_mens, R.drawable.icon_womens,
			R.drawable.icon_charact, R.drawable.icon_basketballs };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_classification, null);
		GridView gv_class = (GridView) view.findViewById(R.id.gv_list_class); // 分类的GridView
		gv_class.setAdapter(new ClassificationGridViewAdapter(getActivity(),
				str, icons));
		// One Intent is shared by every click; its extras are overwritten each time, so only the
		// latest category is sent.
		final Intent intent = new Intent(getActivity(),
				ClassificationActivity.class);
		gv_class.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String items = str[position]; // 获取当前选择的选项
				intent.putExtra("type", items); // 传值
				intent.putExtra("isType", true); // 传布尔值,true表示进行分类查询
				// Request code 0 is not checked in onActivityResult, so any result reaching this
				// fragment is handled there.
				startActivityForResult(intent, 0);

			}
		});

		// The view is inflated with a null parent, so getParent is normally null. The removal only
		// matters if the view is already attached somewhere.
		ViewGroup group = (ViewGroup) view.getParent();
		if (group != null) {
			group.removeView(view);
		}
		return view;
	}

	@Override
	public void onPause() {
		System.out.println("ClassificationFragment暂停");
		super.onPause();
	}

	@Override
	public void onResume() {
		System.out.println("ClassificationFragment Resume");
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_CANCELED is also what Android returns when the started activity finishes without
		// setting a result, e.g. on Back. Other result codes only go to super.
		if (resultCode == Activity.RESULT_CANCELED) {
			Intent service = new Intent(getActivity(), DelCookie.class);
			getActivity().startService(service);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
