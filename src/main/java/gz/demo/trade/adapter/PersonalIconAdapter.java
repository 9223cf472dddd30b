package gz.demo.trade.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gz.demo.trade.R;

/**
 * Fixed menu list built from parallel arrays; entry i of menus and icons belong together.
 */
public class PersonalIconAdapter extends BaseAdapter {
	private String[] menus;
	private int[] icons;
	private Context context;

	public PersonalIconAdapter(Context activity, String[] menus,int[] icons) {
		this.context = activity;
		this.menus = menus;
		this.icons = icons;
	}

	/**
	 * The count comes from menus, so icons must be at least as long as menus or getView throws.
	 */
	@Override
	public int getCount() {
		return menus.length;
	}

	@Override
	public Object getItem(int position) {
		return menus[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View arg1, ViewGroup arg2) {
		View view = LayoutInflater.from(context).inflate(R.layout.list_personal, null);
		TextView tv_listName = (TextView) view.findViewById(R.id.tv_listName);
		ImageView iv_icon = (ImageView) view.findViewById(R.id.iv_listIcon);
		iv_icon.setImageResource(icons[position]);
		tv_listName.setText(menus[position]);
		return view;
	}

}
