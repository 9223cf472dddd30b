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
 * Fixed menu list built from parallel arrays; entry i of datas and datss belong together.
 */
public class PersonalIconAdapter extends BaseAdapter {
	private String[] datas;
	private int[] datss;
	private Context context;

	public PersonalIconAdapter(Context activity, String[] datas,int[] datss) {
		this.context = activity;
		this.datas = datas;
		this.datss = datss;
	}

	/**
	 * The count comes from datas, so datss must be at least as long as datas or getView throws.
	 */
	@Override
	public int getCount() {
		return datas.length;
	}

	@Override
	public Object getItem(int position) {
		return datas[position];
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
		iv_icon.setImageResource(datss[position]);
		tv_listName.setText(datas[position]);
		return view;
	}

}
