/*
 * Shows the image files of one directory in a grid, each cell with a picture and a selection mark,
 * and tracks selected files by full path in mSelectedItem. getView resets a cell, loads its
 * picture through ImageLoader, restores the mark if the path is already selected, and installs a
 * click handler that toggles selection. The handler reports each change to the
 * OnSelectedPictureListener without a null check, so the listener must be set before any cell is
 * clicked.
 */
package gz.demo.trade.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import gz.demo.trade.R;
import gz.demo.trade.imageloader.ImageLoader;
import gz.demo.trade.interfaces.OnSelectedPictureListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Picture grid from one directory. Paths are joined as dirPath + "/" + name, and at most maxCount
 * pictures (one unless set) can be selected.
 */
public class SelectedIconAdapter extends BaseAdapter
{

	private String mDirPath;
	private List<String> mImgPaths;
	private LayoutInflater inflater;

	public OnSelectedPictureListener onSelectedPictureListener;
	/**
	 * Public set of selected full paths. It outlives recycled views, so getView reads it to redraw
	 * each mark, and as a Set it never holds a path twice.
	 */
	public Set<String> mSelectedItem = new HashSet<String>();
	/**
	 * Fixed at construction; any value of 1 or more refuses every new selection.
	 */
	private int allPicCount;
	/**
	 * At most one picture can be selected unless setMaxCount changes this.
	 */
	private int maxCount = 1;
	private Context context;

	public SelectedIconAdapter(Context context, List<String> mDatas, String dirPath, int allPicCount)
	{
		this.mDirPath = dirPath;
		this.mImgPaths = mDatas;
		inflater = LayoutInflater.from(context);
		this.allPicCount = allPicCount;
		this.context = context;
	}

	@Override
	public int getCount()
	{
		return mImgPaths.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mImgPaths.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;

		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.item_gridview, null);
			holder = new ViewHolder();
			holder.mImg = (ImageView) convertView.findViewById(R.id.id_item_image);
			holder.mSelect = (ImageButton) convertView.findViewById(R.id.id_item_select);

			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// 重置状态
		holder.mImg.setImageResource(R.drawable.pictures_no);
		holder.mSelect.setImageResource(R.drawable.picture_unselected);
		// Removes the dark tint a recycled cell may still carry from a picture that was selected
		// earlier.
		holder.mImg.clearColorFilter();

		ImageLoader loader = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);
		loader.loadImage(mDirPath + "/" + mImgPaths.get(position), holder.mImg);

		// The same string is the key in mSelectedItem. For example, directory "/sdcard/DCIM" and
		// name "a.jpg" give "/sdcard/DCIM/a.jpg".
		final String filePath = mDirPath + "/" + mImgPaths.get(position);
		// 复用的条目按选择集合恢复已选状态
		if (mSelectedItem.contains(filePath))
		{
			// A semi-transparent black tint marks a selected picture.
			holder.mImg.setColorFilter(Color.parseColor("#77000000"));
			holder.mSelect.setImageResource(R.drawable.pictures_selected);
		}

		// A new listener is set on each bind and captures this cell's holder and filePath, so a
		// recycled cell acts on the picture it now shows.
		holder.mImg.setOnClickListener(new View.OnClickListener()
		{
			/****
			 * 点击选择图片之后的效果
			 */
			@Override
			public void onClick(View v)
			{
				// 已经选择过该图片
				if (mSelectedItem.contains(filePath))
				{
					mSelectedItem.remove(filePath);
					// A fully transparent filter removes the selection tint.
					holder.mImg.setColorFilter(Color.parseColor("#00000000"));
					holder.mSelect.setImageResource(R.drawable.picture_unselected);
					onSelectedPictureListener.onUnSelectedPicture(filePath);// 取消选择照片
				}
				// 未选择该图片
				else
				{
					// Selecting is allowed only while allPicCount is below 1 and fewer than
					// maxCount are selected; otherwise the toast is shown and nothing changes.
					if (allPicCount < 1 && mSelectedItem.size() < maxCount)// 图片选择少于上限
					{
						mSelectedItem.add(filePath);
						holder.mImg.setColorFilter(Color.parseColor("#77000000"));
						holder.mSelect.setImageResource(R.drawable.pictures_selected);
						System.out.println(filePath);
						onSelectedPictureListener.onSelectedPicture(filePath);
					} else if (mSelectedItem.size() >= maxCount || allPicCount >= 1)
					{
						// With maxCount 1 the message shows the character 一; otherwise it shows
						// the number, for example 3.
						Toast.makeText(context, "最多选择" + (maxCount == 1 ? "一" : maxCount) + "张图片", Toast.LENGTH_SHORT).show();
					}

				}

			}
		});

		return convertView;
	}

	private class ViewHolder
	{
		ImageView mImg;
		ImageButton mSelect;
	}

	public void setOnSelectedPictureListener(OnSelectedPictureListener onSelectedPictureListener)
	{
		this.onSelectedPictureListener = onSelectedPictureListener;
	}

	/**
	 * Affects only later clicks; paths already in mSelectedItem stay selected even if there are
	 * more of them than the new cap.
	 */
	public void setMaxCount(int maxCount)
	{
		this.maxCount = maxCount;
	}
}
