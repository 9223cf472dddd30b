/*
 * Lists the image files in the public Pictures directory and shows them in a grid whose adapter
 * enforces the selection limit. The adapter's select and unselect callbacks keep picPath up to
 * date. The OK button refuses an empty selection; otherwise it returns the paths as a string list
 * extra named picPath and finishes.
 */
package gz.demo.trade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.Toast;

import gz.demo.trade.adapter.SelectedIconAdapter;
import gz.demo.trade.interfaces.OnSelectedPictureListener;

import java.io.File;
import java.util.ArrayList;

/**
 * 从手机图片目录中选择图片（最多 maxPictures() 张），返回所选图片的路径
 */
public class ImageActivity extends Activity {
	/**
	 * Kept in the order of selection; unselecting removes the first equal path.
	 */
	private ArrayList<String> picPath = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_image);
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		ArrayList<String> names = new ArrayList<String>();
		// list() returns null when the directory is missing or unreadable, which leaves the grid
		// empty.
		String[] files = dir.list();
		if (files != null) {
			for (String name : files) {
				// The whole name must end in one of the three extensions, in any case: IMG.JPG
				// passes, but a.png.bak and photo.gif do not.
				if (name.toLowerCase().matches(".*\\.(jpg|jpeg|png)")) {
					names.add(name);
				}
			}
		}
		SelectedIconAdapter adapter = new SelectedIconAdapter(this, names, dir.getAbsolutePath(), 0);
		adapter.setMaxCount(maxPictures());
		adapter.setOnSelectedPictureListener(new OnSelectedPictureListener() {
			@Override
			public void onSelectedPicture(String path) {
				picPath.add(path);
			}

			@Override
			public void onUnSelectedPicture(String path) {
				picPath.remove(path);
			}
		});
		((GridView) findViewById(R.id.gv_image_pics)).setAdapter(adapter);
		findViewById(R.id.btn_image_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (picPath.isEmpty()) {
					Toast.makeText(ImageActivity.this, "请选择图片", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent();
				intent.putStringArrayListExtra("picPath", picPath);
				setResult(0, intent);
				finish();
			}
		});
	}

	/** 发布商品最多六张图片 */
	protected int maxPictures() {
		return 6;
	}
}
