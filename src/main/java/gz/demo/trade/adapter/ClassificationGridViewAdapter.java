/*
 * Supplies grid cells from two parallel arrays: the title comes from str and the image resource
 * from icon at the same index. The count comes from str, so icon must be at least as long as str,
 * or getView throws.
 */
package gz.demo.trade.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gz.demo.trade.R;

public class ClassificationGridViewAdapter extends BaseAdapter{
	private String[] str;
	private int[] icon;
	private Context context;
	
	
	public ClassificationGridViewAdapter(Context context, String[] str, int[] icon) {
		super();
		this.context = context;
		this.str = str;
		this.icon = icon;
	}

	@Override
	public int getCount() {
		return str.length;
	}

	@Override
	public Object getItem(int position) {
		return str[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A fresh cell is inflated on every call and convertView is ignored, so no per-cell state
		// carries over between positions.
		View views = LayoutInflater.from(context).inflate(R.layout.list_classification, null);
		TextView tv_title = (TextView) views.findViewById(R.id.tv_classTitle);
		ImageView iv_icon = (ImageView) views.findViewById(R.id.iv_classIcon);
		
		tv_title.setText(str[position]);
		iv_icon.setImageResource(icon[position]);
		
		return views;
	}

}
