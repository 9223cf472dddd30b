/*
 * Gallery that swallows single taps: onSingleTapUp returns true without calling the Gallery
 * implementation, so a tap neither selects nor clicks an item, while drags still go through
 * Gallery.
 */
package gz.demo.trade.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/** 
 * 图库的自定义类，重写父类方法取消点击效果
 */  
public class GalleryNoClick extends Gallery   
{  
	public GalleryNoClick(Context context) {  
        super(context);  
    }  
	public GalleryNoClick(Context context, AttributeSet attrs, int defStyle) {  
        super(context, attrs, defStyle);  
    }  
	public GalleryNoClick(Context context, AttributeSet attrs) {  
        super(context, attrs);  
    }  
    @Override  
    public boolean onSingleTapUp(MotionEvent ev) {  
        return true;  
    }    
}
