/*
 * Horizontal tab strip tied to a ViewPager: setTabItemTitles builds one TextView per title,
 * setItemEvent makes each tab switch the pager page, heightLight colours the chosen tab, and scoll
 * moves a blue underline while the pager is swiped. tabCount, set through setVisibleTabCount,
 * divides the tab and indicator widths, so it must be non-zero before titles are added or the view
 * is sized. setPager must come before any tab is tapped. The underline is drawn in dispatchDraw
 * beneath the children and is offset by mTranslationX, the value scoll updates.
 */
package gz.demo.trade.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class RegisterType extends LinearLayout{
	
	//預設TabItem個數目
	private static final int COUNT_DEFAULT_TAB = 2;
	//三角形的寬度是所占Tab的寬度*該值
	private static final float RADIO_TRIANGLE_WIDTH = 1 / 6F;
	
	//繪製三角形的畫筆
	private Paint mPaint;
	//繪製三角形的path
	private Path mPath;
	//顯示多少個Tab
	private int tabCount;
	//三角形的實際寬度，單位是px
	private int mTriangleWidth;
	//三角形的高度
	private int mTriangleHeight;
	//初始時三角形的left
	private int mInitTranslationX;
	//滑動時三角形的left
	private int mTranslationX;
	//文本正常呈現時的顏色值
	private int COLOT_TEXT_NORMAL = 0x77000000;
	//文本高亮顯示時的顏色值 （選中時）
	private int COLOT_TEXT_HEIGHTLIGHT = 0xFFFFFFFF;
	private List<String> mTitles;
	

    private ViewPager pager;
    /**
     * Every constructor ends here, so the underline paint is always prepared: filled,
     * anti-aliased, light blue and 7 px wide.
     */
    @SuppressLint("NewApi")
   	public RegisterType(Context context, AttributeSet attrs, int defStyle) {
   		super(context, attrs, defStyle);
   		mPaint = new Paint();
   		mPaint.setAntiAlias(true);
   		mPaint.setColor(Color.parseColor("#50def3"));
        mPaint.setDither(true);
   		mPaint.setStyle(Paint.Style.FILL);
   		mPaint.setStrokeWidth(7);
   	}
   	public RegisterType(Context context) {
   		this(context, null);
   	}
   	public RegisterType(Context context, AttributeSet attrs) {
   		this(context, attrs, 0);
   	}
   	/**
     * 获取控件的宽度
     */
	public int getViewWidth() {
    	// Measures the whole strip with UNSPECIFIED specs, so the result is the width the children
    	// ask for, not the width the parent grants; it also replaces the measured size until the
    	// next layout pass.
    	int w = MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED);    
    	int h = MeasureSpec.makeMeasureSpec(0,    
                MeasureSpec.UNSPECIFIED);
    	measure(w, h);
		return getMeasuredWidth();
    }
 
    @Override
 	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
 		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
 
    @Override
 	protected void dispatchDraw(Canvas canvas) {
    	canvas.save();
    	// The start x is width/4 − width/8 + mTranslationX; e.g. width 800 gives 200 − 100 = 100,
    	// and the 200 px line ends at 300, centred under the first of two half-width tabs. It is
    	// drawn 7 px above the bottom and before the children, so text paints over it.
    	canvas.translate(getWidth() / 2 / 2 - getWidth() / 2 * 0.5f / 2.0f + mTranslationX, getHeight() - 7);
    	canvas.drawLine(0, 0, 0.5f * (getWidth() / 2), 0, mPaint);
    	Log.i("into", "drawLine width="+getWidth());
 		canvas.restore();
 		super.dispatchDraw(canvas);
 	}
    @Override
 	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
 		super.onSizeChanged(w, h, oldw, oldh);
 		// With width 800 and two tabs, each tab is 400 px wide, the triangle is 400 × 1/6 ≈ 66 px,
 		// and it starts at 400/2 − 33 = 167 to sit mid-tab.
 		mTriangleWidth = (int) (w / tabCount * RADIO_TRIANGLE_WIDTH);
 		mInitTranslationX = w / tabCount / 2 - mTriangleWidth / 2;

 		Log.i("info", "w="+w + ",h="+h+",oldW="+ oldw+ ",oldh="+oldh);
 		initLine();
 	}
    /**
     * 获取屏幕的宽度
     */
	public int getSrceenWidth() {
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.widthPixels;
	}
    /*
     * 初始化三角形
     */
    private void initLine() {
    	// The path runs from (0,0) to (width,0) and up to an apex at half the width, so it points
    	// upward with a height of half its width.
    	mTriangleHeight = mTriangleWidth / 2;
 		//实例化path
 		mPath = new Path();
 		//左下角开始
 		mPath.moveTo(0, 0);
 		//右下角顶点
 		mPath.lineTo(mTriangleWidth, 0);
 		//最上面的顶点
 		mPath.lineTo(mTriangleWidth / 2, -mTriangleHeight);
 		//闭合path
 		mPath.close();
	}
	/**
 	 * 根据手指滑动的位置和position设置mTranslationX
 	 */
 	public void scoll(int position, float offset) {
 		// The offset is position plus the pager's fractional offset, times one tab width; e.g.
 		// width 800, two tabs, position 0 and offset 0.5 give 200, half a tab to the right.
 		int tabWidth = getWidth() / tabCount;
 		mTranslationX = (int) (tabWidth * position + tabWidth * offset);
 		invalidate();
 		//容器移动，在tabitem的数量大于可见数量的时候
 		if (position >= (tabCount - 2) && offset > 0 && getChildCount() > tabCount) {
 			int x = (position - (tabCount - 2)) * tabWidth + 
 					(int)(tabWidth*offset);
 			scrollTo(x, 0);
 		}
 	}
	/**
	* 设置tabItem的标题，也即存放标题的数组
	*/
	public void setTabItemTitles(String[] mTitles) {
		// A null or empty array keeps the current tabs; otherwise all old children are removed
		// first, so titles are not appended twice.
		if (mTitles != null && mTitles.length > 0) {
			this.removeAllViews();
			for (int i = 0; i < mTitles.length; i++) {
				addView(generateTextView(mTitles[i]));
			}
		}
	}
	
	/**
	* 设置关联的ViewPager
	*/
	public void setPager(ViewPager pager) {
		this.pager =  pager;
	}
	/**
	* 设置可见的tab的数量
	*/
	public void setVisibleTabCount(int count) {
		tabCount = count;
	}
	/**
	  * 根据标题生成默认TextView
	  */
	public View generateTextView(String mTitles) {
		TextView text = new TextView(getContext());
		text.setText(mTitles);
		text.setGravity(Gravity.CENTER);					
		
		//設置清單元件的外觀
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Each tab gets five sixths of the screen width shared among the visible tabs, e.g. 1080 ×
		// 5 / 6 / 2 = 450 px, with integer division rounding down.
		lp.width = getSrceenWidth() * 5 / 6 / tabCount;
		// getViewWidth re-measures the whole strip for this log each time a tab is built.
		Log.i("info", "控件宽度："+getViewWidth());
		Log.i("info", "屏幕 宽度："+getSrceenWidth());
		text.setLayoutParams(lp);						
		text.setTextColor(COLOT_TEXT_NORMAL);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		
		return text;
	}
	/**
	 * 重置颜色
	 */
	public void resetTextViewColor() {
		for (int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			if (view instanceof TextView) {
				((TextView)view).setTextColor(COLOT_TEXT_NORMAL);
			}
		}
	}
	/**
	 * 高亮文本
	 */
	public void heightLight(int pos) {
		// Resetting first leaves exactly one tab highlighted; a pos outside the children makes
		// getChildAt return null, so nothing is highlighted.
		resetTextViewColor();
		View view = getChildAt(pos);
		if (view instanceof TextView) {
			((TextView)view).setTextColor(COLOT_TEXT_HEIGHTLIGHT);
		}
	}
	/**
	 * 设置点击事件
	 */
	public void setItemEvent() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// The index is copied into a final local so each listener keeps its own page number;
			// tabs added after this call get no listener.
			final int j = i;
			View view = getChildAt(i);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(j);
				}
			});
		}
	}
}
