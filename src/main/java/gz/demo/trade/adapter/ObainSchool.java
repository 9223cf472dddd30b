/*
 * Shows each string of a list as one text row, uses positions as ids, and reuses recycled views.
 */
package gz.demo.trade.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gz.demo.trade.R;

import java.util.List;

/**
 * 商品列表按学校筛选的弹窗中的学校列表
 */
public class ObainSchool extends BaseAdapter {
	private Context context;
	/**
	 * Not copied; the caller's list is read on every adapter call, so it must not change without
	 * notifyDataSetChanged.
	 */
	private List<String> list;

	public ObainSchool(Context context, List<String> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with a null parent, so layout params on the item's root element are not
			// applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_obain_text, null);
		}
		((TextView) convertView.findViewById(R.id.tv_obain_text)).setText(list.get(position));
		return convertView;
	}
}
