/*
 * Builds one chat-list row per ChatListBean, showing the user name, the last message, the
 * last-chat time without its year, and a head portrait. Each getView inflates a new row. The
 * portrait first gets the default icon and the headPortrait value as a URL. Inside a try block it
 * is then set to the default icon if the value is empty, or to an image decoded from the value as
 * Base64.
 */
package gz.demo.trade.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gz.demo.trade.R;
import gz.demo.trade.bean.ChatListBean;
import gz.demo.trade.smartview.SmartImageView;

import java.io.ByteArrayInputStream;
import java.util.List;

public class MsgFragChatListAdapter extends BaseAdapter {
	private List<ChatListBean> list;
	private Context context;

	public MsgFragChatListAdapter(List<ChatListBean> list, Context context) {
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
		// A new row is inflated on every call, and convertView is not reused.
		View view = LayoutInflater.from(context).inflate(R.layout.item_msg_frag_chatlist, null);
		TextView tv_userName = (TextView) view.findViewById(R.id.tv_msgFrag_chatlist_username);
		TextView tv_msg = (TextView) view.findViewById(R.id.tv_msgFrag_chatlist_msg);
		TextView tv_time = (TextView) view.findViewById(R.id.tv_msgFrag_chatlist_time);
		SmartImageView iv_headPortrait = (SmartImageView) view.findViewById(R.id.iv_msgFrag_chatlist_icon);
		// Shows the time without its year: "yyyy-MM-dd HH:mm:ss" becomes "MM-dd HH:mm:ss".
		tv_time.setText(list.get(position).getLastChatTime().substring(list.get(position).getLastChatTime().indexOf("-")+1));
		tv_userName.setText(list.get(position).getUsername());
		tv_msg.setText(list.get(position).getMsg());
		
		iv_headPortrait.setImageResource(R.drawable.icon);
		iv_headPortrait.setImageUrl(list.get(position).getHeadPortrait());
		try {
			String strIcon = list.get(position).getHeadPortrait();
			// An empty value selects the default icon. A null value throws NullPointerException
			// here, which the empty catch swallows, so the earlier settings stay.
			if(strIcon.equals("")){
				iv_headPortrait.setImageResource(R.drawable.icon);
			}else{
				// Text that is not valid Base64 makes decode throw IllegalArgumentException. The
				// catch ignores it, and the image set before the try remains.
				byte[] bt = Base64.decode(strIcon.getBytes(), Base64.DEFAULT);
				iv_headPortrait.setImageDrawable(Drawable.createFromStream(new ByteArrayInputStream(bt),"jpg"));
			}
		}catch (Exception e){
		}
		return view;
	}
}
