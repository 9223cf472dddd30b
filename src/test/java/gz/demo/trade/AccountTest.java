/*
 * Robolectric tests that drive the account screens (register, login, logout, password retrieval
 * and change, profile edit) against TradeServer, with TestSupport.freshServer called before each
 * test. Screens are chained by hand: next() builds the activity the previous one started from its
 * recorded intent, and done() feeds the finished screen's result back, so the pair is called in
 * that order. Server replies arrive asynchronously and are awaited with waitFor, often through
 * toastAfter, while checks made on the device alone are asserted right after the click. Session
 * state is read from the "login" SharedPreferences, and server state from TradeServer.user and its
 * log.
 */
package gz.demo.trade;

import static gz.demo.trade.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import gz.demo.trade.fragment.LoginFragment;
import gz.demo.trade.fragment.MessageFragment;
import gz.demo.trade.fragment.RetrieveEmailFragment;
import gz.demo.trade.personal.activity.ModifyPwdActivity;
import gz.demo.trade.personal.activity.PersonSetting;
import gz.demo.trade.personal.activity.PersonalMessage;
import gz.demo.trade.personal.activity.SelectedIconActivity;
import gz.demo.trade.util.GetSchool;
import gz.demo.trade.util.MD5Password;
import gz.demo.trade.view.WheelView;
import gz.demo.trade.websocket.ClientSocketConnectService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tradestub.TradeServer;

/** Register, log in and out, retrieve a password, profile, password change. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * The two account ids used throughout: one registered by phone, one by e-mail.
	 */
	private static final String TEL = "13800000001", MAIL = "amy@campus.edu";
	/**
	 * First school GetSchool lists for province 5; the wheel picks at rows 3+5 and 3 are expected
	 * to land on province 5 and this school.
	 */
	private static final String GD_SCHOOL = new GetSchool().getInfo(5).get(0);

	@Before
	public void setUp() {
		TestSupport.freshServer();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE);
	}

	/** Builds the screen that `from` started last; its result goes back through done(). */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call sees the
		// next start, and a start the test does not check must still be consumed first.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// Building from that same intent matters: receiveResult in done() matches the result to
		// its request by this intent.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void done(Activity from, Activity to) {
		assertTrue(to.isFinishing());
		// Delivers onActivityResult to `from` with the code and data `to` set before finishing.
		shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
	}

	private static void text(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	private static String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Taps and waits for the toast that the request's reply brings. */
	private static void toastAfter(Activity a, int id, String text) {
		// Clearing first stops an earlier toast with the same text from ending the wait at once.
		ShadowToast.reset();
		click(a, id);
		waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Spins the wheel in the dialog that just opened and confirms. */
	private static void pick(int wheelId, int index) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		TestSupport.spinWheel((WheelView) d.findViewById(wheelId), index);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the confirm posted to the main looper before the caller reads the form.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String logged(String start) {
		String line = TradeServer.log().stream().filter(l -> l.startsWith(start)).findFirst().get();
		// Takes the first matching line and returns its last space-separated word, so a line
		// ending in " 482913" gives "482913"; with no match, get() throws.
		return line.substring(line.lastIndexOf(' ') + 1);
	}

	private static LoginActivity loginScreen() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private static LoginActivity login(LoginActivity login, String user, String pwd) {
		text(login, R.id.et_login_userName, user);
		text(login, R.id.et_login_password, pwd);
		// The login request is asynchronous; callers wait on isFinishing or on a toast.
		click(login, R.id.btn_login);
		return login;
	}

	/** Logs in from the "me" tab's button, as a user does. */
	private static void loginFromHome(HomeActivity home, String user, String pwd) {
		click(home, R.id.btn_me_login);
		LoginActivity login = login(next(home, LoginActivity.class), user, pwd);
		// Waiting for the login screen to finish covers the server round trip before its result is
		// handed back.
		waitFor("login", login::isFinishing);
		done(home, login);
	}

	private static <T extends Activity> T menu(HomeActivity home, int row, Class<T> cls) {
		// Rows used by these tests: 0 opens the profile (or login when logged out), 3 the password
		// change, 4 the settings.
		shadowOf((ListView) home.findViewById(R.id.lv_me_menu)).performItemClick(row);
		return next(home, cls);
	}

	@Test
	public void registerByPhoneWithCodeAndCountdown() {
		LoginActivity login = loginScreen();
		click(login, R.id.tv_login_register);
		Register reg = next(login, Register.class);
		text(reg, R.id.et_phone_userName, TEL);
		Button getCode = reg.findViewById(R.id.btn_phone_getCode);
		// Requesting a code starts a countdown on the button: it must read 59, be unclickable,
		// then move on to 58.
		getCode.performClick();
		waitFor("countdown", () -> getCode.getText().toString().contains("59"));
		assertFalse(getCode.isClickable());
		waitFor("a second later", () -> getCode.getText().toString().contains("58"));
		// The code is the one TradeServer logged as sent by SMS to this number.
		text(reg, R.id.et_phone_code, logged("SMS to " + TEL));
		text(reg, R.id.et_phone_password, "secret1");
		click(reg, R.id.btn_phone_selProvince);
		pick(R.id.wheel_view_wv_left, 3 + 5);
		click(reg, R.id.et_phone_school);
		pick(R.id.wheel_view_wv_right, 3);
		click(reg, R.id.btn_phone_register);
		// Register finishes itself once the server accepts the account.
		waitFor("registered", reg::isFinishing);
		Map<String, String> user = TradeServer.user(TEL);
		// The server receives the MD5 of the password, not the password itself.
		assertEquals(MD5Password.MD5("secret1"), user.get("pwd"));
		assertEquals(GD_SCHOOL, user.get("school"));
		// Parsed as an int, so a stored "05" and "5" both pass.
		assertEquals(5, Integer.parseInt(user.get("prov")));
		done(login, reg);
		// The result sent back to LoginActivity fills in the new account's id.
		assertEquals(TEL, shown(login, R.id.et_login_userName));
	}

	@Test
	public void registerByEmail() {
		LoginActivity login = loginScreen();
		click(login, R.id.tv_login_register);
		Register reg = next(login, Register.class);
		fillEmailForm(reg, MAIL, "secret1", "secret1");
		click(reg, R.id.btn_register_email);
		waitFor("registered", reg::isFinishing);
		assertEquals(GD_SCHOOL, TradeServer.user(MAIL).get("school"));
		done(login, reg);
		assertEquals(MAIL, shown(login, R.id.et_login_userName));
	}

	@Test
	public void registerByEmailThenLeaveBeforeTheReply() {
		// Kept as a controller so the test can run the lifecycle down to destroy.
		ActivityController<Register> ctl = Robolectric.buildActivity(Register.class).setup();
		fillEmailForm(ctl.get(), MAIL, "secret1", "secret1");
		// the stand-in answers under the lock of its store: it replies once the screen is gone
		synchronized (System.getProperties().get("tradestub.store")) {
			// The click and the destroy both happen while the monitor is held, so the reply is
			// handled only after the screen is destroyed.
			click(ctl.get(), R.id.btn_register_email);
			ctl.pause().stop().destroy();
		}
		// Toasts are application-wide, so the success toast is seen even without the activity.
		waitFor("registered", () -> "注册成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(GD_SCHOOL, TradeServer.user(MAIL).get("school"));
	}

	private static void fillEmailForm(Register reg, String mail, String pwd, String confirm) {
		text(reg, R.id.et_userNameEmail, mail);
		text(reg, R.id.et_passwordEmail, pwd);
		text(reg, R.id.et_passwordEmailConfirm, confirm);
		// The school is picked only while its button is empty, so repeated calls keep the first
		// choice and change just the text fields.
		if (shown(reg, R.id.btn_selectSchools_email).isEmpty()) {
			click(reg, R.id.btn_selectProvince_email);
			pick(R.id.wheel_view_wv_left, 3 + 5);
			click(reg, R.id.btn_selectSchools_email);
			pick(R.id.wheel_view_wv_right, 3);
		}
	}

	@Test
	public void registrationRefusals() {
		// Both ids already exist, for the duplicate checks at the end of each form.
		TradeServer.addUser(MAIL, "secret1", "amy", "05", GD_SCHOOL);
		TradeServer.addUser(TEL, "secret1", "tom", "05", GD_SCHOOL);
		Register reg = Robolectric.buildActivity(Register.class).setup().get();
		text(reg, R.id.et_phone_userName, "13900000009");
		text(reg, R.id.et_phone_password, "secret1");
		click(reg, R.id.btn_phone_register);
		// Local form checks give their toast at once, with no wait; here the school is still
		// missing.
		assertEquals("请选择学校", ShadowToast.getTextOfLatestToast());
		click(reg, R.id.btn_phone_selProvince);
		pick(R.id.wheel_view_wv_left, 3 + 5);
		click(reg, R.id.et_phone_school);
		pick(R.id.wheel_view_wv_right, 3);
		text(reg, R.id.et_phone_password, "12345");
		click(reg, R.id.btn_phone_register);
		assertEquals("密码少于6位", ShadowToast.getTextOfLatestToast());
		text(reg, R.id.et_phone_password, "secret1");
		text(reg, R.id.et_phone_code, "000000");
		// A wrong code is judged by the server, so its refusal is awaited.
		toastAfter(reg, R.id.btn_phone_register, "验证码错误");
		text(reg, R.id.et_phone_userName, TEL);
		// Asking for a code for an existing number is refused by the server, and the button must
		// become clickable again.
		toastAfter(reg, R.id.btn_phone_getCode, "账号已存在");
		waitFor("button back", () -> reg.findViewById(R.id.btn_phone_getCode).isClickable());

		// Each row holds the e-mail, the password, the confirmation and the toast expected from
		// the local checks.
		String[][] refused = { { "amy@", "secret1", "secret1", "邮箱格式不正确" },
				{ "bob@campus.edu", "12345", "12345", "密码少于6位" },
				{ "bob@campus.edu", "secret1", "secret2", "两次输入的密码不符" } };
		for (String[] c : refused) {
			fillEmailForm(reg, c[0], c[1], c[2]);
			click(reg, R.id.btn_register_email);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		fillEmailForm(reg, MAIL, "secret1", "secret1");
		toastAfter(reg, R.id.btn_register_email, "账号已存在");
		// A refused registration leaves the screen open.
		assertFalse(reg.isFinishing());
	}

	@Test
	public void logInAndOutBothTabsFollow() {
		TradeServer.addUser(TEL, "secret1", "小明", "05", GD_SCHOOL);
		ActivityController<HomeActivity> ctl = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = ctl.get();
		// The fragments expose their views as static fields, read here directly.
		assertEquals(View.VISIBLE, LoginFragment.rl_toptitle_nonLogin.getVisibility());
		assertEquals(View.VISIBLE, MessageFragment.ll_NonLogin.getVisibility());
		shadowOf((ListView) home.findViewById(R.id.lv_me_menu)).performItemClick(0);
		// This start is consumed so that loginFromHome sees its own.
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		loginFromHome(home, TEL, "secret1");
		assertEquals(View.VISIBLE, LoginFragment.rl_toptitle_Login.getVisibility());
		assertEquals(View.GONE, LoginFragment.rl_toptitle_nonLogin.getVisibility());
		assertEquals("小明", LoginFragment.tv_userName.getText().toString());
		assertEquals(View.VISIBLE, MessageFragment.ll_login.getVisibility());
		assertEquals(View.GONE, MessageFragment.ll_NonLogin.getVisibility());
		// Login writes the account's id, school and province, as stored on the server, into the
		// prefs.
		assertEquals(TEL, prefs().getString("userId", null));
		assertEquals(GD_SCHOOL, prefs().getString("userSchool", null));
		assertEquals("05", prefs().getString("userProvince", null));
		assertEquals("2", prefs().getString("userTelHide", null));
		// A successful login starts the chat connection service for this account.
		Intent chat = shadowOf(home).getNextStartedService();
		assertEquals(ClientSocketConnectService.class.getName(), chat.getComponent().getClassName());
		assertEquals(TEL, chat.getStringExtra("userId"));

		PersonSetting setting = menu(home, 4, PersonSetting.class);
		click(setting, R.id.btn_setting_logout);
		assertTrue(setting.isFinishing());
		// The default is true, so this passes only if false was actually stored.
		assertFalse(prefs().getBoolean("isLogin", true));
		// The account id is removed, not just blanked.
		assertFalse(prefs().contains("userId"));
		assertEquals(ClientSocketConnectService.class.getName(),
				shadowOf(setting).getNextStoppedService().getComponent().getClassName());
		// The message tab switches back straight away; the me tab is checked after the home screen
		// pauses and resumes.
		assertEquals(View.VISIBLE, MessageFragment.ll_NonLogin.getVisibility());
		ctl.pause().resume();
		assertEquals(View.VISIBLE, LoginFragment.rl_toptitle_nonLogin.getVisibility());
		assertEquals(View.GONE, LoginFragment.rl_toptitle_Login.getVisibility());
	}

	@Test
	public void loginRefusals() {
		TradeServer.addUser(TEL, "secret1", "小明", "05", GD_SCHOOL);
		LoginActivity login = login(loginScreen(), "", "");
		// Empty fields are refused on the device, without a request.
		assertEquals("账号和密码不能为空", ShadowToast.getTextOfLatestToast());
		text(login, R.id.et_login_userName, TEL);
		text(login, R.id.et_login_password, "secret2");
		toastAfter(login, R.id.btn_login, "密码错误");
		text(login, R.id.et_login_userName, "13900000009");
		toastAfter(login, R.id.btn_login, "账号不存在");
		// Neither refusal marked the session as logged in.
		assertFalse(prefs().getBoolean("isLogin", false));
		click(login, R.id.iv_login_back);
		assertTrue(login.isFinishing());
		// Going back yields a result code other than the 0 that a successful login returns in
		// changePasswordThenLogInWithIt.
		assertNotEquals(0, shadowOf(login).getResultCode());
	}

	@Test
	public void retrievePasswordByPhone() {
		TradeServer.addUser(TEL, "secret1", "小明", "05", GD_SCHOOL);
		LoginActivity login = loginScreen();
		click(login, R.id.tv_login_forget);
		RetrievePasswordActivity rp = next(login, RetrievePasswordActivity.class);
		text(rp, R.id.et_retrieve_phone, TEL);
		Button getCode = rp.findViewById(R.id.btn_retrieve_getCode);
		getCode.performClick();
		waitFor("countdown", () -> getCode.getText().toString().contains("59"));
		assertFalse(getCode.isClickable());
		// The reset code, like the registration code, is read from the server's SMS log.
		text(rp, R.id.et_retrieve_code, logged("SMS to " + TEL));
		text(rp, R.id.et_retrieve_newPwd, "newpass1");
		click(rp, R.id.btn_retrieve_submit);
		waitFor("reset", rp::isFinishing);
		// The new password is stored as its MD5.
		assertEquals(MD5Password.MD5("newpass1"), TradeServer.user(TEL).get("pwd"));
		done(login, rp);
		assertEquals(TEL, shown(login, R.id.et_login_userName));
	}

	@Test
	public void retrievePasswordByEmailAndRefusals() {
		TradeServer.addUser(MAIL, "secret1", "amy", "05", GD_SCHOOL);
		RetrievePasswordActivity rp = Robolectric.buildActivity(RetrievePasswordActivity.class).setup().get();
		text(rp, R.id.et_retrieve_email, "nobody@campus.edu");
		// Unknown accounts are refused on both the e-mail path and the phone path.
		toastAfter(rp, R.id.btn_retrieve_sendEmail, "账号尚未注册");
		text(rp, R.id.et_retrieve_phone, "13900000009");
		toastAfter(rp, R.id.btn_retrieve_getCode, "账号尚未注册");
		text(rp, R.id.et_retrieve_email, MAIL);
		toastAfter(rp, R.id.btn_retrieve_sendEmail, "发送成功,请尽快登录邮箱重置密码");
		// The progress dialog is a static field of RetrieveEmailFragment and must be closed after
		// the reply.
		assertFalse(RetrieveEmailFragment.dialog.isShowing());
		// The server mails a new password and stores its MD5, so the logged password must hash to
		// the stored value.
		assertEquals(MD5Password.MD5(logged("Mail to " + MAIL)), TradeServer.user(MAIL).get("pwd"));
		TradeServer.down(true);
		// With the server down, the failure toast shows and the dialog still closes.
		toastAfter(rp, R.id.btn_retrieve_sendEmail, "发送失败,请检查账号是否正确");
		assertFalse(RetrieveEmailFragment.dialog.isShowing());
	}

	@Test
	public void editProfileWithNewHeadPicture() throws Exception {
		TradeServer.addUser(TEL, "secret1", "小明", "05", GD_SCHOOL);
		// Two image files and one text file go into the public Pictures folder; the picker must
		// list only the two images.
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		for (String name : new String[] { "head.png", "head2.png" }) {
			try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
				out.write(Base64.getDecoder().decode(
						"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
			}
		}
		new File(dir, "notes.txt").createNewFile();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		loginFromHome(home, TEL, "secret1");
		PersonalMessage pm = menu(home, 0, PersonalMessage.class);
		assertEquals(TEL, shown(pm, R.id.tv_personalAccount));
		// A phone account cannot edit its phone number.
		assertFalse(pm.findViewById(R.id.et_personalPhoneNumber).isEnabled());
		text(pm, R.id.et_personaluserName, "小明同学");
		text(pm, R.id.et_personIntroduction, "出二手书");
		click(pm, R.id.tv_personalGender);
		// Gender item 1 is saved as 女, as checked below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		click(pm, R.id.tv_personalProvince);
		// Province row 3+1 with school row 3 must save province 1 and GetSchool's first school for
		// it.
		pick(R.id.wheel_view_wv_left, 3 + 1);
		click(pm, R.id.tv_personalSchool);
		pick(R.id.wheel_view_wv_right, 3);
		// rb_yes saves telhide as "1".
		click(pm, R.id.rb_yes);

		click(pm, R.id.iv_personalPortrait);
		SelectedIconActivity icons = next(pm, SelectedIconActivity.class);
		GridView grid = icons.findViewById(R.id.gv_image_pics);
		assertEquals(2, grid.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			grid.getChildAt(i).findViewById(R.id.id_item_image).performClick();
		}
		// Tapping both pictures keeps the first and refuses the second with a toast.
		assertEquals("最多选择一张图片", ShadowToast.getTextOfLatestToast());
		// scrolling hands a row's view to another picture: the selection stays with its picture
		View first = grid.getChildAt(0), second = grid.getChildAt(1);
		// Picture 1 drawn into the view that picture 0 used must show as unpicked, and picture 0
		// drawn into picture 1's view as picked.
		assertPicked(false, grid.getAdapter().getView(1, first, grid));
		assertPicked(true, grid.getAdapter().getView(0, second, grid));
		click(icons, R.id.btn_image_ok);
		// The result carries exactly one path, that of the first picture.
		assertEquals(Arrays.asList(new File(dir, (String) grid.getAdapter().getItem(0)).getPath()),
				shadowOf(icons).getResultIntent().getStringArrayListExtra("picPath"));
		done(pm, icons);

		click(pm, R.id.btn_personalSaveInfo);
		// The upload is asynchronous: wait until the icon is stored locally and the new name has
		// reached the server.
		waitFor("uploaded", () -> !prefs().getString("userIcon", "").isEmpty()
				&& "小明同学".equals(TradeServer.user(TEL).get("username")));
		Map<String, String> user = TradeServer.user(TEL);
		assertEquals("小明同学", user.get("username"));
		assertEquals("女", user.get("sex"));
		assertEquals(1, Integer.parseInt(user.get("prov")));
		assertEquals(new GetSchool().getInfo(1).get(0), user.get("school"));
		assertEquals("1", user.get("telhide"));
		assertEquals("出二手书", user.get("information"));
		assertTrue(user.get("icon").startsWith("http://trade.example/upload/"));

		Object before = LoginFragment.civ_icon.getDrawable();
		click(pm, R.id.iv_personal_back);
		// Returning to home refreshes the me tab's name and replaces its icon drawable.
		done(home, pm);
		assertEquals("小明同学", LoginFragment.tv_userName.getText().toString());
		assertNotEquals(before, LoginFragment.civ_icon.getDrawable());

		prefs().edit().clear().commit(); // a login now keeps the stored picture
		LoginActivity again = login(loginScreen(), TEL, "secret1");
		waitFor("logged in again", again::isFinishing);
		// Login passes the stored icon URL back in its result.
		assertEquals(user.get("icon"), shadowOf(again).getResultIntent().getStringExtra("userIcon"));
		try (InputStream in = new URL(user.get("icon")).openStream()) {
			// The prefs keep the downloaded picture as Base64; the MIME decoder ignores any line
			// breaks in it.
			assertArrayEquals(in.readAllBytes(), Base64.getMimeDecoder().decode(prefs().getString("userIcon", "")));
		}
		// A fresh profile screen, filled from the prefs, saves without edits and leaves telhide at
		// "1".
		PersonalMessage untouched = Robolectric.buildActivity(PersonalMessage.class).setup().get();
		toastAfter(untouched, R.id.btn_personalSaveInfo, "上传成功");
		assertEquals("1", TradeServer.user(TEL).get("telhide"));
		TradeServer.down(true);
		toastAfter(untouched, R.id.btn_personalSaveInfo, "无法连接到服务器");
		// With the server down, the connection toast shows and the progress dialog closes.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * A picked row has a colour filter on its picture and shows pictures_selected; an unpicked row
	 * has no filter and shows picture_unselected.
	 */
	private static void assertPicked(boolean picked, View row) {
		assertEquals(picked, ((ImageView) row.findViewById(R.id.id_item_image)).getColorFilter() != null);
		assertEquals(picked ? R.drawable.pictures_selected : R.drawable.picture_unselected,
				shadowOf(((ImageView) row.findViewById(R.id.id_item_select)).getDrawable()).getCreatedFromResId());
	}

	/** Phone account with a wrong e-mail, e-mail account with a wrong phone: refused, then a right one saves. */
	@Test
	public void profileRefusesWrongEmailOrPhone() {
		TradeServer.addUser(TEL, "secret1", "小明", "05", GD_SCHOOL);
		TradeServer.addUser(MAIL, "secret1", "amy", "05", GD_SCHOOL);
		// Columns: account, field, bad value, expected toast, good value, server key, prefs key.
		Object[][] cases = { { TEL, R.id.et_personalEmail, "liuan#mail", "邮箱格式不正确", "liuan@mail.com", "email", "userEmail" },
				{ MAIL, R.id.et_personalPhoneNumber, "1380000", "手机号码不正确", "13900000009", "tel", "userPhone" } };
		for (Object[] c : cases) {
			// Clearing the prefs and building a new home screen makes each case log in from
			// scratch.
			prefs().edit().clear().commit();
			HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			loginFromHome(home, (String) c[0], "secret1");
			PersonalMessage pm = menu(home, 0, PersonalMessage.class);
			text(pm, (int) c[1], (String) c[2]);
			click(pm, R.id.btn_personalSaveInfo);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
			// A refused value is not saved: the key still holds an empty string rather than being
			// absent.
			assertEquals("", prefs().getString((String) c[6], null));
			text(pm, (int) c[1], (String) c[4]);
			toastAfter(pm, R.id.btn_personalSaveInfo, "上传成功");
			assertEquals(c[4], TradeServer.user((String) c[0]).get(c[5]));
			// A saved value reaches both the server record and the prefs.
			assertEquals(c[4], prefs().getString((String) c[6], null));
		}
	}

	@Test
	public void changePasswordThenLogInWithIt() {
		TradeServer.addUser(TEL, "secret1", "小明", "05", GD_SCHOOL);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		loginFromHome(home, TEL, "secret1");
		ModifyPwdActivity mp = menu(home, 3, ModifyPwdActivity.class);
		text(mp, R.id.et_modify_orgPwd, "secret9");
		text(mp, R.id.et_modify_newPwd, "newpass1");
		text(mp, R.id.et_modify_configPwd, "newpass1");
		// The old password is checked by the server, so the refusal is awaited.
		toastAfter(mp, R.id.btn_modify_submit, "旧密码错误");
		text(mp, R.id.et_modify_orgPwd, "secret1");
		toastAfter(mp, R.id.btn_modify_submit, "修改成功");
		TradeServer.down(true);
		toastAfter(mp, R.id.btn_modify_submit, "网络连接失败");
		// After a network failure the progress dialog is closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		TradeServer.down(false);
		LoginActivity login = login(loginScreen(), TEL, "newpass1");
		waitFor("logged in", login::isFinishing);
		// A successful login finishes with result code 0 and carries the user's name.
		assertEquals(0, shadowOf(login).getResultCode());
		assertEquals("小明", shadowOf(login).getResultIntent().getStringExtra("userName"));
	}
}
