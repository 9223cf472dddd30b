/*
 * Shows an email field and a send button; a tap shows a progress dialog and, on a worker thread,
 * posts the trimmed address as a UTF-8 form to the server's retrieve-by-email action. The server's
 * reply text goes to the host RetrievePasswordActivity's mHandler under SENDEMAILMSGSTATUE. If the
 * request throws, the fragment dismisses the dialog itself and shows a network-failure toast on
 * the UI thread.
 */
package gz.demo.trade.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import gz.demo.trade.R;
import gz.demo.trade.RetrievePasswordActivity;
import gz.demo.trade.view.AnimDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 邮箱找回密码
 */
public class RetrieveEmailFragment extends Fragment {
	/**
	 * Public and static, so code outside this fragment can reach it; each send replaces it with a
	 * new dialog.
	 */
	public static AnimDialog dialog;
	private EditText et_email;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_retrieve_email, container, false);
		et_email = (EditText) view.findViewById(R.id.et_retrieve_email);
		view.findViewById(R.id.btn_retrieve_sendEmail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendEmail();
			}
		});
		return view;
	}

	private void sendEmail() {
		// The cast requires the host activity to be a RetrievePasswordActivity; any other host
		// throws ClassCastException here.
		final RetrievePasswordActivity activity = (RetrievePasswordActivity) getActivity();
		// Read on the UI thread before the worker starts, so the thread only uses this final copy.
		final String email = et_email.getText().toString().trim();
		dialog = new AnimDialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
		dialog.setMsg("正在发送");
		// Network I/O runs off the main thread; results return through the activity's handler or
		// runOnUiThread.
		new Thread() {
			public void run() {
				HttpPost httpPost = new HttpPost(
						"http://trade-server.example/user.php?action=retrieve&type=email");
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("email", email));
				try {
					httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					String reply = EntityUtils.toString(new DefaultHttpClient()
							.execute(httpPost).getEntity(), "UTF-8");
					// The success path leaves the dialog showing; only the failure branch below
					// dismisses it here.
					activity.mHandler.obtainMessage(RetrievePasswordActivity.SENDEMAILMSGSTATUE,
							reply).sendToTarget();
				} catch (Exception e) {
					// Dialog and Toast calls must run on the UI thread, so the failure handling is
					// posted there.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							Toast.makeText(activity, "网络连接失败", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();
	}
}
