/*
 * Checks the shared wheel and school-list parts as the Register and ClassificationActivity screens
 * use them, through the same clicks a user makes. choose opens a wheel dialog from its button,
 * spins it with TestSupport.spinWheel and presses OK. texts and items read what a wheel or an
 * adapter currently lists, so whole lists compare in one assertion.
 */
package gz.demo.trade;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import gz.demo.trade.view.WheelView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tradestub.TradeServer;

/** The shared parts as the screens use them: the wheels' rows, the school lists, product pictures. */
@RunWith(RobolectricTestRunner.class)
public class SharedPartsTest {

	/**
	 * The Guangdong schools in the order both the school wheel and the product list's popup show
	 * them.
	 */
	private static final List<String> GUANGDONG = Arrays.asList("华南理工大学", "中山大学", "广东工业大学", "广州大学",
			"华南师范大学", "暨南大学");

	/** E-mail registration: province wheel row 3+k is province code k, whose schools the school wheel lists. */
	@Test
	public void registrationWheelsMapRowsToProvincesAndSchools() {
		Activity reg = Robolectric.buildActivity(Register.class).setup().get();
		TextView province = (TextView) reg.findViewById(R.id.btn_selectProvince_email);
		TextView school = (TextView) reg.findViewById(R.id.btn_selectSchools_email);

		choose(province, R.id.wheel_view_wv_left, 40); // past the end: the last province
		assertEquals("浙江省", province.getText().toString());
		// Row 3+5 is province code 5, which is Guangdong.
		choose(province, R.id.wheel_view_wv_left, 3 + 5);
		assertEquals("广东省", province.getText().toString());

		// Row 3+3 picks the school at index 3, 广州大学.
		WheelView wheel = choose(school, R.id.wheel_view_wv_right, 3 + 3);
		assertEquals("广州大学", school.getText().toString());
		// The wheel's children are two blank rows and "请选择", the six schools, then two more blank
		// rows.
		List<String> rows = new ArrayList<String>(Arrays.asList("", "", "请选择"));
		rows.addAll(GUANGDONG);
		rows.addAll(Arrays.asList("", ""));
		assertEquals(rows, texts((ViewGroup) wheel.getChildAt(0)));
		choose(school, R.id.wheel_view_wv_right, 0); // a blank row: back to "nothing chosen"
		assertEquals("", school.getText().toString());
	}

	/** Product list: school popup rows (province k, then its schools) and the rows' pictures. */
	@Test
	public void productListSchoolPopupAndPictures() throws Exception {
		TestSupport.freshServer();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
		TradeServer.addProduct("13800000001", "电脑", "旧电脑", "900", "中山大学", "能用", "2016-05-01 10:00:00",
				png.toByteArray());
		// The list starts filtered by a school the product is not at; picking 中山大学 in the popup
		// must then find it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClassificationActivity.class)
				.putExtra("school", "清华大学");
		Activity list = Robolectric.buildActivity(ClassificationActivity.class, intent).setup().get();
		// The first search's loading dialog; waiting until it closes lets the later search start
		// only after the first has answered.
		final Dialog loading = ShadowDialog.getLatestDialog();
		TestSupport.waitFor("the first search", () -> !loading.isShowing());

		list.findViewById(R.id.tv_sortSchool).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView provinces = (ListView) popup.findViewById(R.id.lv_sort_province);
		ListView schools = (ListView) popup.findViewById(R.id.lv_sort_schoolname);
		// The popup lists 31 provinces, and Guangdong sits at index 5, the same code as wheel row
		// 3+5.
		assertEquals(31, provinces.getAdapter().getCount());
		assertEquals("广东省", provinces.getAdapter().getItem(5));
		shadowOf(provinces).performItemClick(5);
		assertEquals(GUANGDONG, items(schools.getAdapter()));
		// Row 1 is 中山大学, where the product was added, so the new search returns it.
		shadowOf(schools).performItemClick(1);

		final ListView products = (ListView) list.findViewById(R.id.lv_classType);
		// Width 7 identifies the product's own picture rather than a placeholder.
		TestSupport.waitFor("the product row's picture", () -> ((BitmapDrawable) ((ImageView) products.getChildAt(0)
				.findViewById(R.id.iv_class_mainPic)).getDrawable()).getBitmap().getWidth() == 7);
	}

	/** Opens the wheel dialog from the button, spins the wheel to the row and presses OK. */
	private static WheelView choose(View button, int wheelId, int index) {
		button.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		WheelView wheel = (WheelView) dialog.findViewById(wheelId);
		TestSupport.spinWheel(wheel, index);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the OK listener's posted work update the button's text before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return wheel;
	}

	private static List<String> texts(ViewGroup rows) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			texts.add(((TextView) rows.getChildAt(i)).getText().toString());
		}
		return texts;
	}

	private static List<Object> items(Adapter adapter) {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < adapter.getCount(); i++) {
			items.add(adapter.getItem(i));
		}
		return items;
	}
}
