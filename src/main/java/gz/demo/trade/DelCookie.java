/*
 * Sends one GET with action delCookie to the classify endpoint on a worker thread, ignores the
 * response, and stops the service whether or not the request worked.
 */
package gz.demo.trade;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 离开商品列表后，让服务器清除上次的查询条件
 */
public class DelCookie extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread() {
			@Override
			public void run() {
				try {
					URL url = new URL("http://market.campus-trade.example/classify.php?action=delCookie");
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setReadTimeout(3000);
					conn.setConnectTimeout(3000);
					conn.setRequestMethod("GET");
					// Opening the input stream is what sends the request; closing it right away
					// drops the body.
					conn.getInputStream().close();
				} catch (Exception e) {
					Log.i("Exception", e.toString());
				}
				stopSelf();
			}
		}.start();
		// Android will not restart the service after the process is killed, so a lost request is
		// not retried.
		return START_NOT_STICKY;
	}
}
