/*
 * Binds a list of ProductClassification entries to list rows, one row per entry, and reuses
 * inflated rows through a ViewHolder kept in the row's tag. Each getView call fills the row's text
 * fields from the entry at that position, then sets a placeholder and asks an
 * ImageLoaderProduction to load the entry's icon into the row. The list is held by reference, so
 * changes to it appear once the owning view refreshes.
 */
package gz.demo.trade.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gz.demo.trade.R;
import gz.demo.trade.bean.ProductClassification;
import gz.demo.trade.imageloader.ImageLoaderProduction;
import gz.demo.trade.smartview.SmartImageView;

import java.util.List;

public class ClassificationAdapter extends BaseAdapter {
	private Context context;
    private List<ProductClassification> list;
    
    public ClassificationAdapter(Context context,List<ProductClassification> list) {
        this.context = context;
        this.list = list;
    }
    
    @Override
    public int getCount() {
        // The count follows the live list, so adding or removing entries needs no call into this
        // adapter.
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
    	ViewHolder holder;
        // A null convertView means no recycled row is available. Only then is the layout inflated
        // and the six child views looked up; they are stored in the holder and set as the tag, so
        // a recycled row skips findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_classification_list, null);
            holder = new ViewHolder();
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_class_title);
            holder.tv_price = (TextView) convertView.findViewById(R.id.tv_class_price);
            holder.tv_school = (TextView) convertView.findViewById(R.id.tv_class_school);
            holder.tv_content = (TextView) convertView.findViewById(R.id.tv_class_content);
            holder.tv_addTime = (TextView) convertView.findViewById(R.id.tv_class_addTime);
            holder.iv_icon = (SmartImageView) convertView.findViewById(R.id.iv_class_mainPic);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        holder.tv_title.setText(list.get(position).getTitle());
        holder.tv_price.setText(list.get(position).getPrice());
        holder.tv_school.setText(list.get(position).getDealSchool());
        holder.tv_content.setText(list.get(position).getContent());
        // Keeps characters 5 to 9 of the add time, which is "MM-dd" for a value shaped like
        // "yyyy-MM-dd HH:mm:ss". The value must be at least 10 characters long, or substring
        // throws.
        holder.tv_addTime.setText(list.get(position).getAddTime().substring(5, 10));
        // The placeholder is set before the load is requested, so a recycled row does not keep the
        // picture of the entry it showed before.
        holder.iv_icon.setImageResource(R.drawable.pictures_no);
        ImageLoaderProduction  loader = ImageLoaderProduction.getInstance(3, ImageLoaderProduction.Type.FIFO);
        loader.loadImage(list.get(position).getProIco(), holder.iv_icon);
        return convertView;
    }
    /**
     * Holds one inflated row's child views, so rebinding a recycled row needs no view lookups.
     */
    class ViewHolder {
        TextView tv_title; 
        TextView tv_price;
        TextView tv_school;
        TextView tv_content;
        TextView tv_addTime;
        SmartImageView iv_icon;
    }
}
