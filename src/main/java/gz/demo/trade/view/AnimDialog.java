/*
 * Modal progress dialog that inflates its progress layout, starts the frame animation held by its
 * icon image and keeps the text view, so setMsg can change the caption afterwards.
 */
package gz.demo.trade.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import gz.demo.trade.R;

public class AnimDialog extends Dialog {

	private TextView tv_msg;

	public AnimDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.list_progressbar);
		super.onCreate(savedInstanceState);
		initView();
	}

	//初始化
	private void initView() {
		ImageView iv_icon = (ImageView) findViewById(R.id.bar_icon);
		tv_msg = (TextView) findViewById(R.id.list_animBar_text);
		AnimationDrawable animationDrawable = (AnimationDrawable) iv_icon.getDrawable();
		animationDrawable.start();
	}

	/**
	 * This only works once onCreate has run, which happens when the dialog is first shown; before
	 * that tv_msg is still null.
	 */
	public void setMsg(String msg) {
		tv_msg.setText(msg);
	}
}
