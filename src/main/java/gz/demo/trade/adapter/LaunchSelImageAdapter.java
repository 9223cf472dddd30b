/*
 * Shows each local image path in a list as one grid thumbnail, reusing recycled item views.
 */
package gz.demo.trade.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import gz.demo.trade.R;
import gz.demo.trade.imageloader.ImageLoader;

import java.util.ArrayList;

/**
 * 发布商品页面已选图片（本地路径）的网格
 */
public class LaunchSelImageAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Held by reference, not copied: changes to the caller's list appear after
	 * notifyDataSetChanged.
	 */
	private ArrayList<String> list;

	public LaunchSelImageAdapter(Context context, ArrayList<String> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.item_launch_sel_image, null);
		}
		ImageView iv = (ImageView) convertView.findViewById(R.id.iv_launch_selImage);
		// The placeholder is set first, so a recycled view does not keep showing the previous
		// item's picture while the new one loads.
		iv.setImageResource(R.drawable.pictures_no);
		// The loader gets the view and the path; the placeholder stays visible until it fills the
		// view.
		ImageLoader.getInstance(3, ImageLoader.Type.LIFO).loadImage(list.get(position), iv);
		return convertView;
	}
}
