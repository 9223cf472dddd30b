/*
 * Publishes a listing: upLoadPram resets the counters and posts the text fields, and upLoadImage
 * is then called once per picture with the total count, each call posting one file as multipart
 * data. Every request is queued and taken by a pool runnable in FIFO or LIFO order. Each "success"
 * reply increments mStored; when it reaches picNum plus one, message 272 "success" goes to
 * LaunchActivity.mHandler. A connection or read timeout sends 0x108 or 0x109 instead. upLoadPram
 * must come before a listing's images, because it resets the counters.
 */
package gz.demo.trade.uploader;

import android.os.Message;
import android.util.Log;

import gz.demo.trade.product.activity.LaunchActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 上传商品的文字和图片，文字和全部图片都保存后通知 LaunchActivity
 */
public class UploadImageAndWord {
	public enum Type {
		FIFO, LIFO
	}

	/**
	 * The arguments of the first getInstance call decide the pool size and order.
	 */
	private static UploadImageAndWord mInstance;
	private ExecutorService mThreadPool;
	private Type mType;
	/**
	 * Guarded by this object's lock; each add is paired with one pool runnable that removes one
	 * entry.
	 */
	private LinkedList<Runnable> mTasks = new LinkedList<Runnable>();
	// 本次发布已保存的文字和图片数，图片总数
	private int mStored;
	/**
	 * -1 until an image call supplies the total, so the first success (1) can never equal mPicNum
	 * + 1 = 0.
	 */
	private int mPicNum = -1;

	private UploadImageAndWord(int threadCount, Type type) {
		mThreadPool = Executors.newFixedThreadPool(threadCount);
		mType = type;
	}

	public static UploadImageAndWord getInstance() {
		return getInstance(3, Type.LIFO);
	}

	public static synchronized UploadImageAndWord getInstance(int threadCount, Type type) {
		if (mInstance == null) {
			mInstance = new UploadImageAndWord(threadCount, type);
		}
		return mInstance;
	}

	/** 上传商品文字内容，开始新的一次发布 */
	public void upLoadPram(String url, String userId, String title, String type, String price,
			String school, String content) {
		// Reset under the same lock that send uses for counting.
		synchronized (this) {
			mStored = 0;
			mPicNum = -1;
		}
		final HttpPost post = new HttpPost(url + "?action=launch");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", userId));
		params.add(new BasicNameValuePair("title", title));
		params.add(new BasicNameValuePair("type", type));
		params.add(new BasicNameValuePair("price", price));
		params.add(new BasicNameValuePair("school", school));
		params.add(new BasicNameValuePair("content", content));
		try {
			// If encoding fails, the text upload is dropped without any message.
			post.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
		} catch (Exception e) {
			return;
		}
		addTask(post, null);
	}

	/** 上传一张图片，picNum 为本次发布的图片总数 */
	public void upLoadImage(final String path, String url, String userId, int picNum) {
		synchronized (this) {
			// Each image call of a listing writes the same total again.
			mPicNum = picNum;
		}
		try {
			HttpPost post = new HttpPost(url + "?action=uploadImg&uid="
					+ URLEncoder.encode(userId, "utf-8") + "&picNum=" + picNum);
			// The boundary "*****" must match the delimiters that send writes into the body.
			post.setHeader("Content-Type", "multipart/form-data;boundary=*****");
			addTask(post, path);
		} catch (Exception e) {
			Log.i("info", "上传图片失败");
		}
	}

	/**
	 * Synchronized on the same lock the pool runnable takes when it removes a task.
	 */
	private synchronized void addTask(final HttpPost post, final String path) {
		mTasks.add(new Runnable() {
			public void run() {
				send(post, path);
			}
		});
		mThreadPool.execute(new Runnable() {
			public void run() {
				Runnable task;
				synchronized (UploadImageAndWord.this) {
					// With LIFO, images added last can be sent before the text.
					task = mType == Type.FIFO ? mTasks.removeFirst() : mTasks.removeLast();
				}
				task.run();
			}
		});
	}

	private void send(HttpPost post, String path) {
		try {
			if (path != null) {
				// 图片以文件形式放入 uploadFile
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Part header: field uploadFile, filename from the path's last segment, then a
				// blank line before the raw bytes.
				bos.write(("--*****\r\nContent-Disposition: form-data; name=\"uploadFile\"; filename=\""
						+ new File(path).getName() + "\"\r\n\r\n").getBytes("utf-8"));
				FileInputStream fis = new FileInputStream(path);
				byte[] buffer = new byte[1024];
				int length;
				while ((length = fis.read(buffer)) != -1) {
					bos.write(buffer, 0, length);
				}
				fis.close();
				// The closing delimiter ends the multipart body.
				bos.write("\r\n--*****--\r\n".getBytes("utf-8"));
				post.setEntity(new ByteArrayEntity(bos.toByteArray()));
			}
			BasicHttpParams httpParams = new BasicHttpParams();
			// Connect and socket timeouts are 5 seconds; they surface as the two timeout catches
			// below.
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
			HttpConnectionParams.setSoTimeout(httpParams, 5000);
			HttpResponse response = new DefaultHttpClient(httpParams).execute(post);
			HttpEntity entity = response.getEntity();
			String result = EntityUtils.toString(entity, "utf-8");
			Log.i("info", "上传回传数据:" + result);
			// A non-success reply counts nothing and sends no message.
			if (!new JSONObject(result).getString("result").equals("success")) {
				return;
			}
			synchronized (this) {
				// Example: picNum 3 needs 4 successes, the text plus three images, in any order.
				if (++mStored == mPicNum + 1) {
					Message.obtain(LaunchActivity.mHandler, 272, "success").sendToTarget();
				}
			}
		} catch (ConnectTimeoutException e) {
			// The connection was never established.
			LaunchActivity.mHandler.sendEmptyMessage(0x108);
		} catch (SocketTimeoutException e) {
			// Connected, but the reply didn't arrive in time.
			LaunchActivity.mHandler.sendEmptyMessage(0x109);
		} catch (Exception e) {
			// Other failures are only logged, so the count stays short and no completion message
			// is sent.
			Log.i("info", "上传网络异常" + e);
		}
	}
}
