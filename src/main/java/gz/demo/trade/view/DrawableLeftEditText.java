/*
 * EditText whose onDraw shifts the canvas so the search icon and the typed text sit together,
 * centred horizontally in the field, before the normal EditText drawing runs.
 */
package gz.demo.trade.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.EditText;

import gz.demo.trade.R;

/**
 * EditText 的 Text 與 Drawable 一同水平置中
 *
 */
public class DrawableLeftEditText extends EditText {

	public DrawableLeftEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DrawableLeftEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DrawableLeftEditText(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		// The icon is loaded again on every draw, and only its intrinsic width enters the centring
		// sum, not the compound drawable actually set on the view.
		Drawable drawable = getResources().getDrawable( R.drawable.glass );
		
		if( drawable != null ){
			
			float textWidth = getPaint().measureText(getText().toString());
			int drawablePadding = getCompoundDrawablePadding();
			int drawableWidth = 0;
			drawableWidth = drawable.getIntrinsicWidth();
			float bodyWidth = drawableWidth + textWidth + drawablePadding;
			
			// Shift = (view width − icon − text − padding) / 2, e.g. (400 − (40 + 100 + 10)) / 2 =
			// 125 px; empty text measures 0, so the icon alone is centred, and content wider than
			// the view gives a negative shift.
			canvas.translate(( getWidth() - bodyWidth ) / 2f, 0);
		}
		super.onDraw(canvas);
	}

}
