/*
 * ScrollView that reports its vertical offset to a listener on every touch event. After the finger
 * lifts, it keeps polling through a Handler until the offset stops changing, so the listener also
 * sees positions reached by a fling. lastScrollY is shared by the touch path and the polling
 * messages.
 */
package gz.demo.trade.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 可监听滚动位置的ScrollView，手指抬起后持续回报直至滚动停止
 */
public class TopFloatScrollView extends ScrollView {
	int lastScrollY;
	private OnScrollChangeListener onScrollChangeListener;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			int scrollY = TopFloatScrollView.this.getScrollY();
			
			// Each poll compares against the previous reading; while they differ it stores the new
			// value and checks again 5 ms later, and it reports every reading, including the final
			// unchanged one that ends the loop.
			if(lastScrollY!= scrollY){
				lastScrollY=scrollY;
				//仍在滚动，稍后再次检查
				handler.sendMessageDelayed(handler.obtainMessage(), 5);
			}
			
			if(onScrollChangeListener != null ){
				onScrollChangeListener.onScroll(scrollY);
			}
		}
		
		
	};
	public TopFloatScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TopFloatScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TopFloatScrollView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (onScrollChangeListener != null) {
			lastScrollY = getScrollY();
			onScrollChangeListener.onScroll(lastScrollY);
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			// The first check runs 20 ms after the lift; if the offset has not moved by then, one
			// report is made and polling stops.
			handler.sendMessageDelayed(handler.obtainMessage(),20);
			break;
		}

		return super.onTouchEvent(ev);
	}

	//设置滚动监听
	public void setOnScrollChangeListener(OnScrollChangeListener onScrollChangeListener) {
		this.onScrollChangeListener = onScrollChangeListener;
	}
   
	//绑定滚动监听接口
	public interface OnScrollChangeListener {
		public void onScroll(int scrollY);
	}
}
