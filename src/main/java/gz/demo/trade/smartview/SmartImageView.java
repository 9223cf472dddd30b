/*
 * ImageView that downloads a URL's bitmap on a four-thread pool shared by all instances and sets
 * it on the main thread. Only the URL most recently passed to setImageUrl is applied, and a null
 * result leaves the current image unchanged.
 */
package gz.demo.trade.smartview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import gz.demo.trade.util.DownloadImage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 可异步加载网络图片的ImageView，加载失败时保留原图
 */
public class SmartImageView extends ImageView {
	/**
	 * Static, so every SmartImageView shares these four threads.
	 */
	private static ExecutorService pool = Executors.newFixedThreadPool(4);
	private static Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Compared when a download finishes, to drop stale results.
	 */
	private String url; // 当前要显示的地址

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(final String url) {
		this.url = url;
		final SmartImage image = new WebImage(url);
		pool.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = image.getBitmap(getContext());
				if (bitmap == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Skips results for a URL that a later setImageUrl call has replaced.
						if (url.equals(SmartImageView.this.url)) {
							setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/** 通过网络下载的图片 */
	static class WebImage implements SmartImage {
		private String url;

		WebImage(String url) {
			this.url = url;
		}

		@Override
		public Bitmap getBitmap(Context context) {
			return DownloadImage.download(url);
		}
	}
}
