/*
 * ImageActivity subclass whose maxPictures returns 1, used for choosing an avatar.
 */
package gz.demo.trade.personal.activity;

import gz.demo.trade.ImageActivity;

/**
 * 选择头像
 */
public class SelectedIconActivity extends ImageActivity {

	/** 头像只取一张 */
	@Override
	protected int maxPictures() {
		return 1;
	}
}
