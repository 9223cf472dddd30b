/*
 * EditText that draws its whole content 8 px further right than normal by translating the canvas
 * before the standard drawing.
 */
package gz.demo.trade.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.EditText;

public class DrawableLeftEditUsername  extends EditText {

	public DrawableLeftEditUsername(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
	}
	
	public DrawableLeftEditUsername(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public DrawableLeftEditUsername(Context context){
		super(context);
	}

	@Override
	protected void onDraw(Canvas c){
		
		// Only the drawing moves; the view's padding and measured size stay as they are.
		float padLeft = 8;
		c.translate(padLeft , 0 );
		super.onDraw(c);
	}
	
}
