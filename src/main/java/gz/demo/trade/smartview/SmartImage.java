/*
 * Contract for an image source that produces a Bitmap given a Context.
 */
package gz.demo.trade.smartview;

import android.content.Context;
import android.graphics.Bitmap;

public interface SmartImage {

	public Bitmap getBitmap(Context context); //在这里完成图片的下载并用BitmapFactory加载到内存中
}
