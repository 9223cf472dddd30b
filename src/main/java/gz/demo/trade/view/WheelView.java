/*
 * Vertical picker over a list of strings. setItems pads the list with blank rows and a prompt row,
 * builds one fixed-height TextView per entry, and scrolls back to the top. A touch release starts
 * scrollerTask, which polls the scroll position every 50 ms until it stops, snaps to the nearest
 * row, colours that row black and reports its index into items. Call setOffset before setItems,
 * because both the padding and the measured height of 2*offset+1 rows read offset.
 */
package gz.demo.trade.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import gz.demo.trade.bean.ProvinceAndSchool;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：上下各offset个空行，第offset行为"请选择"，其后为各项；
 * 手指抬起、滚动停止后对齐到最近的一行并回调其下标
 */
public class WheelView extends ScrollView {

	/** 选中回调（类，调用方会调用super.onSelected） */
	public static class OnWheelViewListener {
		public void onSelected(int selectedIndex, String item) {
		}
	}

	private LinearLayout views;
	/**
	 * Holds the padded entries, so callback indexes count the leading blanks and the prompt; real
	 * entry i sits at offset+1+i.
	 */
	private List<String> items = new ArrayList<String>(); // 每行回调的值
	private int offset = 1;
	private int itemHeight;
	private int initialY;
	private OnWheelViewListener onWheelViewListener;

	private Runnable scrollerTask = new Runnable() {
		@Override
		public void run() {
			int y = getScrollY();
			if (y != initialY) { // 仍在滚动
				initialY = y;
				postDelayed(this, 50);
				return;
			}
			// Adding half a row rounds to the nearest row: with itemHeight 80 and offset 1, y=130
			// gives 1+(170/80)=3, and the view snaps to 160.
			int index = offset + (y + itemHeight / 2) / itemHeight;
			scrollTo(0, (index - offset) * itemHeight);
			for (int i = 0; i < views.getChildCount(); i++) {
				((TextView) views.getChildAt(i)).setTextColor(i == index ? Color.BLACK : Color.GRAY);
			}
			if (onWheelViewListener != null) {
				// At the prompt row this passes an empty string.
				onWheelViewListener.onSelected(index, items.get(index));
			}
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 40 dp converted to pixels for the current display density.
		itemHeight = (int) (40 * context.getResources().getDisplayMetrics().density);
		setVerticalScrollBarEnabled(false);
		views = new LinearLayout(context);
		views.setOrientation(LinearLayout.VERTICAL);
		addView(views);
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setItemsLeft(List<ProvinceAndSchool> list) {
		List<String> names = new ArrayList<String>();
		for (ProvinceAndSchool p : list) {
			names.add(p.getProvince());
		}
		setItems(names);
	}

	public void setItemsRight(List<String> list) {
		setItems(list);
	}

	private void setItems(List<String> list) {
		items.clear();
		for (int i = 0; i < offset; i++) {
			items.add("");
		}
		items.add(""); // "请选择"
		items.addAll(list);
		// Trailing blanks let the last entry scroll up to the middle row.
		for (int i = 0; i < offset; i++) {
			items.add("");
		}
		views.removeAllViews();
		for (int i = 0; i < items.size(); i++) {
			TextView tv = new TextView(getContext());
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(18);
			tv.setTextColor(i == offset ? Color.BLACK : Color.GRAY);
			tv.setText(i == offset ? "请选择" : items.get(i));
			views.addView(tv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight));
		}
		scrollTo(0, 0);
	}

	public void setOnWheelViewListener(OnWheelViewListener onWheelViewListener) {
		this.onWheelViewListener = onWheelViewListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 高度固定为 2*offset+1 行
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			initialY = getScrollY();
			// Removing the pending task first keeps a single poll running when taps come fast.
			removeCallbacks(scrollerTask);
			postDelayed(scrollerTask, 50);
		}
		return super.onTouchEvent(ev);
	}
}
