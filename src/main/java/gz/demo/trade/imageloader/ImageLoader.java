/*
 * Loads bitmaps into ImageViews asynchronously, backed by a memory cache. loadImage tags the view
 * with the path and serves a cached bitmap at once; otherwise it queues a decode task and submits
 * one matching take-a-task runnable to a fixed pool, which takes the oldest or newest queued task
 * according to Type. Decoding reads the whole stream from open, which subclasses override to
 * change the source, downsamples to the view's size and caches the result. The bitmap is posted to
 * the main thread and applied only if the view's tag still equals the path. Each class keeps one
 * instance, created on the first getInstance call.
 */
package gz.demo.trade.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载本地图片：threadCount个线程按FIFO或LIFO取任务，按控件大小压缩，LruCache缓存
 */
public class ImageLoader {
	/**
	 * Order in which queued decode tasks are taken.
	 */
	public enum Type {
		FIFO, LIFO
	}

	/**
	 * The threadCount and type of the first getInstance call win; arguments passed on later calls
	 * are ignored.
	 */
	private static ImageLoader mInstance;
	private LruCache<String, Bitmap> mLruCache;
	private ExecutorService mThreadPool;
	/**
	 * Guarded by synchronizing on the list itself; each add is paired with exactly one pool
	 * runnable that removes one entry.
	 */
	private LinkedList<Runnable> mTaskQueue = new LinkedList<Runnable>();
	private Type mType;
	/**
	 * Bound to the main looper, so posted results run on the UI thread.
	 */
	private Handler mUIHandler = new Handler(Looper.getMainLooper());

	protected ImageLoader(int threadCount, Type type) {
		mType = type;
		mThreadPool = Executors.newFixedThreadPool(threadCount);
		// The cache budget is one eighth of the maximum heap in bytes; for example, a 64 MB heap
		// gives 8 MB.
		mLruCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Measures entries in bytes to match the budget; for example, a 100x100 ARGB_8888
				// bitmap gives 400 row bytes * 100 = 40000.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	public static ImageLoader getInstance() {
		// Defaults are 3 threads, with the newest requests served first.
		return getInstance(3, Type.LIFO);
	}

	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized ImageLoader getInstance(int threadCount, Type type) {
		if (mInstance == null) {
			mInstance = new ImageLoader(threadCount, type);
		}
		return mInstance;
	}

	/** 读取图片的字节流（本地文件） */
	protected InputStream open(String path) throws IOException {
		return new FileInputStream(path);
	}

	public void loadImage(final String path, final ImageView imageView) {
		// The tag is set before any return, so a pending task for an earlier path finds a mismatch
		// and leaves this view alone; a null path just clears the claim.
		imageView.setTag(path);
		if (path == null) {
			return;
		}
		Bitmap bm = mLruCache.get(path);
		if (bm != null) {
			imageView.setImageBitmap(bm);
			return;
		}
		// Measured on the calling thread before queuing, because the worker must not touch the
		// view.
		final int[] size = getImageViewSize(imageView);
		synchronized (mTaskQueue) {
			mTaskQueue.add(new Runnable() {
				@Override
				public void run() {
					final Bitmap bm = decode(path, size[0], size[1]);
					// A failed decode is neither cached nor shown, so the view keeps its current
					// image.
					if (bm == null) {
						return;
					}
					mLruCache.put(path, bm);
					mUIHandler.post(new Runnable() {
						@Override
						public void run() {
							// The view may have been given another path while decoding, for
							// example when a list reuses it.
							if (path.equals(imageView.getTag())) {
								imageView.setImageBitmap(bm);
							}
						}
					});
				}
			});
		}
		// 每个任务配一次取任务的动作，取哪一个由FIFO/LIFO决定
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Runnable task;
				synchronized (mTaskQueue) {
					// With LIFO, the most recently requested path is decoded first.
					task = mType == Type.FIFO ? mTaskQueue.removeFirst() : mTaskQueue.removeLast();
				}
				task.run();
			}
		});
	}

	private Bitmap decode(String path, int reqWidth, int reqHeight) {
		try {
			InputStream is = open(path);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			// The whole image is buffered because it is decoded twice, once for bounds and once
			// for pixels, and a stream can't be read twice.
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			is.close();
			byte[] data = bos.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass only fills outWidth and outHeight and allocates no pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sample = 1;
			// Doubles the sample while both halved dimensions still reach the target; for example,
			// 2000x1500 into 400x300 gives 2 (1000x750), then 4 (500x375), then stops because
			// 2000/8 = 250 < 400, so the sample is 4.
			while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			// Any I/O or decode failure yields null.
			return null;
		}
	}

	/** 控件的大小，未测量时取布局参数，再取屏幕大小 */
	private int[] getImageViewSize(ImageView imageView) {
		DisplayMetrics dm = imageView.getContext().getResources().getDisplayMetrics();
		ViewGroup.LayoutParams lp = imageView.getLayoutParams();
		// Both sizes are 0 before layout, which triggers the fallbacks below.
		int width = imageView.getWidth();
		int height = imageView.getHeight();
		// MATCH_PARENT and WRAP_CONTENT are negative, so they fail the > 0 test below and fall
		// back to the screen size.
		if (width <= 0 && lp != null) {
			width = lp.width;
		}
		if (height <= 0 && lp != null) {
			height = lp.height;
		}
		return new int[] { width > 0 ? width : dm.widthPixels, height > 0 ? height : dm.heightPixels };
	}
}
