/*
 * Callback pair reporting that an image path was selected or deselected.
 */
package gz.demo.trade.interfaces;

/**
 * 选择/取消选择图片的回调
 */
public interface OnSelectedPictureListener {
	void onSelectedPicture(String path);

	void onUnSelectedPicture(String path);
}
