/*
 * Sends profile data to a server from background threads. uploadImage posts a bitmap as a PNG
 * multipart upload, reads the server's JSON reply for an image address, then downloads and decodes
 * that image. uploadInformation posts text fields as a URL-encoded form. Neither method returns a
 * result; both report progress and failures only through Log, and both return before the network
 * work finishes.
 */
package gz.demo.trade.uploader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UpGradePersonalInfo {
	private String value;
	/**
	 * 上传图片到指定url 
	 * param 上传到的url，图片采取文件形式上传， 图片路径
	 * 并把返回的数据转化成json 格式
	 * **/
	public void uploadImage(final Context context, final String actionUrl, final Bitmap bitmap,final String picPath) {

		// The work runs on a new thread because Android does not allow network I/O on the main
		// thread.
		new Thread() {

			public void run() {
				HttpURLConnection con;
				String end = "\r\n";
				String twoHyphens = "--";
				// The boundary must be the same in the Content-Type header and in the opening and
				// closing delimiters written to the body.
				String boundary = "*****";

				try {
					URL url = new URL(actionUrl);
					con = (HttpURLConnection) url.openConnection();
					con.setDoInput(true);
					con.setDoOutput(true);
					con.setUseCaches(false);
					// Both connect and read are limited to 3000 ms.
					con.setConnectTimeout(3000);
					con.setReadTimeout(3000);
					con.setRequestMethod("POST");
					con.setRequestProperty("Connection", "Keep-Alive");
					con.setRequestProperty("Charset", "UTF-8");
					con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
					/** 读取图片流 **/
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value is ignored. The whole encoded image is
					// held in memory as one byte array.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
					byte[] data = bos.toByteArray();

					DataOutputStream ds = new DataOutputStream(con.getOutputStream());
					ds.writeBytes(twoHyphens + boundary + end);
					// The filename is the text after the last "/": "/sdcard/a.png" gives "a.png".
					// With no slash, lastIndexOf returns -1, so the whole path is used.
					ds.writeBytes("Content-Disposition: form-data; name=uploadFile;" + "filename=\""
							+ picPath.substring(picPath.lastIndexOf("/") + 1) + "\"" + end);
					// A blank line ends the part headers; the image bytes follow directly.
					ds.writeBytes(end);

					/** 取得图片数据的输入流 **/
					ByteArrayInputStream fStream = new ByteArrayInputStream(data);
					/** 设置每次写入1024bytes **/
					int bufferSize = 1024;
					byte[] buffer = new byte[bufferSize];

					int length = -1;
					/** 从图片数据读取到缓冲区 **/
					while ((length = fStream.read(buffer)) != -1) {
						/** 将资料写入DataOutputStream中 **/
						ds.write(buffer, 0, length);
					}
					ds.writeBytes(end);
					// The closing delimiter is the boundary with "--" on both sides and marks the
					// end of the multipart body.
					ds.writeBytes(twoHyphens + boundary + twoHyphens + end);

					fStream.close();
					ds.flush();

					/** 取得Response内容 **/
					InputStream is = con.getInputStream();
					int ch;
					StringBuffer response = new StringBuffer();
					// Reads the reply one byte at a time and turns each byte into one char.
					while ((ch = is.read()) != -1) {
						response.append((char) ch);
					}
					Log.i("info", "上传正常结束");
					Log.i("info", "返回值图片----" + response.toString() + "---图片返回值");
					/** 关闭DataOutputStream **/
					bos.close();
					ds.close();
					
					// The reply must be a JSON object with a string field "img". Otherwise the
					// JSONException reaches the last catch, which logs the network-error message.
					JSONObject jsonObject = new JSONObject(response.toString());
					String image = jsonObject.getString("img");  //服务器返回的地址

					Log.i("info","图片路径" + image);
					// A second request fetches the image at the returned address. decodeStream
					// yields null if the data cannot be decoded.
					URL imageUrl = new URL(image);   //from server
					HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
					conn.setReadTimeout(3000);
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(3000);

					InputStream inputStream = conn.getInputStream();
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
					
					Message msg = new Message();
					is.close();
					msg.obj = bitmap;
					msg.what = 0x111;

				} catch (ConnectTimeoutException e) {
					Log.i("info", "请求超时");
				} catch (SocketTimeoutException e) {
					// HttpURLConnection reports both connect and read timeouts as
					// SocketTimeoutException, so they are caught here.
					Log.i("info", "响应超时");
				} catch (IOException e) {
					// Other I/O failures land here, including an error status that getInputStream
					// raises as an exception.
					e.printStackTrace();
				} catch (Exception e) {
					// Logs the cause's message when there is one, else the exception's own
					// message.
					Log.i("info", String.valueOf(e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
					Log.i("info", "上传图片网络异常");
					
				}
			}

		}.start();
	}
	/**
	 *上传用户的其他信息
	 *
	 */

	public void uploadInformation(final Context context, final String actionUrl, final String userName,
			final String userEmail, final String userGender, final String userProvince, final String userSchool,
			final String userInformation) {
		// This try only covers creating and starting the thread; failures inside run are handled
		// by its own catches.
		try {
			new Thread() {

				public void run() {
					try {
						HttpPost httpPost = new HttpPost(actionUrl);
						BasicHttpParams httpParams = new BasicHttpParams();
						// The form field names are what the server reads; the values are sent in
						// this order.
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("email", userEmail));
						params.add(new BasicNameValuePair("username", userName));
						params.add(new BasicNameValuePair("sex", userGender));
						params.add(new BasicNameValuePair("prov", userProvince));
						params.add(new BasicNameValuePair("school", userSchool));
						params.add(new BasicNameValuePair("information", userInformation));

						// Only a connection timeout is set here; reading the response has no limit
						// from these parameters.
						HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
						httpPost.setParams(httpParams);
						// Values are URL-encoded as UTF-8, so Chinese text is sent
						// percent-encoded.
						httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
						HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);

						// Only status 200 counts as success; for any other status the body is not
						// read.
						if (httpResponse.getStatusLine().getStatusCode() == 200) {
							String result = EntityUtils.toString(httpResponse.getEntity());
							Log.i("info", "更新信息回传数据:" + result);

							Message msg = new Message();
							msg.obj = result;
							msg.what = 0x111;
						} else {
							String result = "上传失败";
							Log.i("info", "更新信息回传数据:" + result);
						}

					} catch (ConnectTimeoutException e) {
						Log.i("info", "请求超时");
					} catch (SocketTimeoutException e) {
						Log.i("info", "响应超时");
					} catch (Exception e) {
						Log.i("info", "Exeption.info+..." + e.getCause());
					}
				}

			}.start();
		} catch (Exception e) {
			Log.i("info", "NetworkError..");
		}
	}
}
