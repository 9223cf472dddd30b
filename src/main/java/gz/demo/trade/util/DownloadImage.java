/*
 * Fetches an image by synchronous GET with 3000 ms connect and read timeouts and decodes it into a
 * Bitmap. It returns null on a timeout, on any other exception, or when the data is not an image.
 * Callers must run it off the main thread.
 */
package gz.demo.trade.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.conn.ConnectTimeoutException;

public class DownloadImage {

	public static Bitmap download(String path) {

		try {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(3000);
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(3000);

			return BitmapFactory.decodeStream(conn.getInputStream());
		} catch (SocketTimeoutException e) {
			Log.i("Exception", "响应超时");
		} catch (ConnectTimeoutException e) {
			Log.i("Exception", "连接超时");
		} catch (Exception e) {

		}
		return null;
	}

}
