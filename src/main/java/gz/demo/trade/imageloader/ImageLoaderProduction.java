/*
 * Reuses ImageLoader's queueing, sampling and caching, but opens each path as a URL over HTTP. It
 * keeps its own singleton field, separate from ImageLoader's, so the two getInstance methods
 * return different objects.
 */
package gz.demo.trade.imageloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 异步加载网络图片，与ImageLoader相同，只是从URL读取
 */
public class ImageLoaderProduction extends ImageLoader {
	/**
	 * Hides the parent's field; ImageLoader.getInstance never sees this instance.
	 */
	private static ImageLoaderProduction mInstance;

	private ImageLoaderProduction(int threadCount, Type type) {
		super(threadCount, type);
	}

	public static ImageLoaderProduction getInstance() {
		return getInstance(3, Type.LIFO);
	}

	public static synchronized ImageLoaderProduction getInstance(int threadCount, Type type) {
		if (mInstance == null) {
			mInstance = new ImageLoaderProduction(threadCount, type);
		}
		return mInstance;
	}

	@Override
	protected InputStream open(String path) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		// Connect and read timeouts are 3 seconds; a timeout throws an IOException, which decode
		// turns into null.
		conn.setConnectTimeout(3000);
		conn.setReadTimeout(3000);
		return conn.getInputStream();
	}
}
