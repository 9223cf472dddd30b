/*
 * Binds ProductClassification entries to rows that show text fields and a gallery of up to six
 * pictures. getView gathers the entry's six image strings into the shared imgList, drops the null
 * ones, and gives a copy to a new MyGallery adapter for that row's gallery. The gallery size comes
 * from galleryHeight, which is read from the row layout when a row is first inflated. MyGallery
 * uses the same field to size each picture cell.
 */
package gz.demo.trade.adapter;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import gz.demo.trade.R;
import gz.demo.trade.bean.ProductClassification;
import gz.demo.trade.smartview.SmartImageView;
import gz.demo.trade.view.GalleryNoClick;

import java.util.ArrayList;
import java.util.List;

public class MainFragmentProAdapter extends BaseAdapter {
	private Context context;
	private List<ProductClassification> list;
	/**
	 * Taken from the gallery's layout height when a row is inflated, and 0 before that. MyGallery
	 * cells are galleryHeight - 20 on each side.
	 */
	private int galleryHeight;
	private int screenWidth;
	
	private int galleryWidth;
	/**
	 * Scratch list shared by every getView call. It is cleared at the start of each bind and
	 * copied before it reaches a gallery adapter.
	 */
	List<String> imgList =new ArrayList<String>();
	
	
	public MainFragmentProAdapter(Context context,
			List<ProductClassification> list, int screenWidth) {
		super();
		this.context = context;
		this.list = list;
		this.screenWidth = screenWidth;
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
	/**
	 * Position of the most recent bind; it appears only in MyGallery's log message.
	 */
	private int lastPosition;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		this.lastPosition = position;
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_mainpro_list, null);
			holder = new ViewHolder();
			holder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_mainPro_title);
			holder.tv_price = (TextView) convertView
					.findViewById(R.id.tv_mainPro_price);
			holder.tv_school = (TextView) convertView
					.findViewById(R.id.tv_mainPro_school);
			holder.tv_content = (TextView) convertView
					.findViewById(R.id.tv_mainPro_content);
			holder.tv_addTime = (TextView) convertView
					.findViewById(R.id.tv_mainPro_addTime);
			holder.gallery = (GalleryNoClick) convertView.findViewById(R.id.gallery_mainPro);
			ViewGroup.LayoutParams params = holder.gallery.getLayoutParams();
			
			// With a fixed layout height such as 100 px, the gallery width becomes 300 px, which
			// leaves room for three square pictures.
			galleryHeight = params.height;
			params.width = galleryHeight * 3;
			holder.gallery.setLayoutParams(params);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Clearing is needed because the list is shared; without it, pictures from earlier rows
		// would pile up.
		imgList.clear();
		/****
		*存放所有发布信息的main页面的图片****/
		holder.tv_title
		.setText(list.get(position).getTitle());
		holder.tv_price
		.setText(list.get(position).getPrice());
		holder.tv_school.setText(list.get(position)
				.getDealSchool());
		holder.tv_content.setText(list.get(position).getContent());
		holder.tv_addTime.setText(list.get(position).getAddTime().substring(5, 10));
		imgList.add(list.get(position).getImg1());
		imgList.add(list.get(position).getImg2());
		imgList.add(list.get(position).getImg3());
		imgList.add(list.get(position).getImg4());
		imgList.add(list.get(position).getImg5());
		imgList.add(list.get(position).getImg6());
		
		// List.remove(Object) drops the first element equal to null, so each null getter removes
		// one null. For example, with img2 and img5 null, the six entries shrink to four and keep
		// their order.
		if(list.get(position).getImg1()==null){
			imgList.remove(list.get(position).getImg1());
		}
		if(list.get(position).getImg2()==null){
			imgList.remove(list.get(position).getImg2());
		}
		if(list.get(position).getImg3()==null){
			imgList.remove(list.get(position).getImg3());
		}
		if(list.get(position).getImg4()==null){
			imgList.remove(list.get(position).getImg4());
		}
		if(list.get(position).getImg5()==null){
			imgList.remove(list.get(position).getImg5());
		}
		if(list.get(position).getImg6()==null){
			imgList.remove(list.get(position).getImg6());
		}
		
		// 每行的图库使用自己的图片列表副本
		holder.gallery.setAdapter(new MyGallery(new ArrayList<String>(imgList)));
		holder.gallery.setGravity(Gravity.CENTER);// 设置滚动的图片居中。
		// Starts on index 1, so with three or more pictures the centred one has a neighbour on
		// each side.
		holder.gallery.setSelection(1);// 滚动图片排列
		// Returning true consumes every touch event before the gallery handles it.
		holder.gallery.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Keeps the gallery from taking focus away from its list row.
		holder.gallery.setFocusable(false);
		return convertView;
	}

	class ViewHolder {
		TextView tv_title;
		TextView tv_price;
		TextView tv_school;
		TextView tv_content;
		TextView tv_addTime;
		SmartImageView iv_icon;
		GalleryNoClick gallery;
	}

	
	/***
	 * 作为GalleryView的适配器
	 */
	class MyGallery extends BaseAdapter{
		private List<String> imageName;
		private int index;
		public MyGallery(List<String> imgName) {
			imageName=imgName;
		}

		@Override
		public int getCount() {
			return imageName.size();
		}

		@Override
		public Object getItem(int position) {
			return imageName.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new SmartImageView is made on every call and convertView is ignored. With
			// galleryHeight 100, each cell is 80 by 80.
			SmartImageView iv_icon=new SmartImageView(context);
			// 设置排列样式。
			iv_icon.setLayoutParams(new Gallery.LayoutParams(
					galleryHeight-20, galleryHeight-20));
			iv_icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv_icon.setImageResource(R.drawable.pictures_no);
			Log.i("picture", "第"+lastPosition+"条记录"+imageName.size());
			// Exceptions from setImageUrl are swallowed, so the cell is still returned.
			try {
				iv_icon.setImageUrl(imageName.get(position));
			} catch (Exception e) {
			}
			return iv_icon;
		}
		
		
	}
}
