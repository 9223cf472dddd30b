/*
 * Progress dialog for the login screen that shows its own layout and starts its icon's frame
 * animation as soon as the dialog is created; unlike AnimDialog it offers no caption to change.
 */
package gz.demo.trade.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import gz.demo.trade.R;

public class AnimLoginDialog extends Dialog {
	public AnimLoginDialog(Context context){
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		setContentView(R.layout.list_progressbar_login);
		super.onCreate(savedInstanceState);
		initView();
		
	}
	
	//初始化
		private void initView(){
			ImageView iv_icon = (ImageView)findViewById(R.id.bar_icon_login);
			// The icon's drawable in the layout must be an AnimationDrawable, or this cast throws.
			AnimationDrawable animationDrawable = (AnimationDrawable) iv_icon.getDrawable();
			animationDrawable.start();
		}
}
