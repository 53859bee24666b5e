/*
 * Robolectric tests of the account flows reached from LoginActivity: registration, refused
 * registration, forgotten password, password change, sign-out and an expired session. Each test
 * drives screens with the base-class helpers (start, type, click, follow, waitForToast, signIn)
 * against a test server. The server supplies verification codes and lets tests set a minimum
 * version or drop tokens.
 */
package net.tellafen.carRepairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import net.tellafen.carRepairing.activity.AlterPasswordActivity;
import net.tellafen.carRepairing.activity.ForgetPasswordActivity;
import net.tellafen.carRepairing.activity.LoginActivity;
import net.tellafen.carRepairing.activity.MainActivity;
import net.tellafen.carRepairing.activity.NewOrderActivity;
import net.tellafen.carRepairing.activity.RegisterActivity;
import net.tellafen.carRepairing.activity.RegisterCompleteActivity;
import net.tellafen.carRepairing.utils.PreferenceStorage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

	private static LoginActivity launcher() {
		return start(LoginActivity.class, null);
	}

	/**
	 * Types the number, asks for a code, waits for the success toast, then types the code the test
	 * server last issued for that number.
	 */
	private static void requestCode(android.app.Activity activity, String mobile) {
		type(activity, R.id.et_phone_num, mobile);
		click(activity, R.id.btn_verification_code);
		waitForToast("获取成功，请注意查收");
		type(activity, R.id.et_verification_code, server.lastCode(mobile));
	}

	@Test
	public void registerAsMechanic() throws Exception {
		LoginActivity login = launcher();
		click(login, R.id.tv_register);
		RegisterActivity register = follow(login, RegisterActivity.class);
		requestCode(register, "13700000000");
		// The button shows a countdown: 60 right after the request, and 59 once the main looper
		// has run for one second.
		assertEquals("60", text(register, R.id.btn_verification_code));
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("59", text(register, R.id.btn_verification_code));
		type(register, R.id.et_real_name, "李师傅");

		click(register, R.id.et_work_year);
		ListView years = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_work_year);
		// One entry per year starting at 1960; position 50 maps to 1960 + 50 = 2010, as the next
		// assertion expects.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 1959, years.getAdapter().getCount());
		years.performItemClick(null, 50, 0);
		assertEquals("2010", text(register, R.id.et_work_year));

		click(register, R.id.et_major_car);
		PopupWindow carPopup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView cars = carPopup.getContentView().findViewById(R.id.lv_major_work);
		// The car model list loads asynchronously, so the test waits until the adapter exists.
		waitFor("car models", () -> cars.getAdapter() != null);
		cars.performItemClick(null, 0, 0);
		cars.performItemClick(null, 2, 0);
		// Tapping position 2 a second time deselects it, which leaves positions 0 and 1 selected.
		cars.performItemClick(null, 2, 0);
		cars.performItemClick(null, 1, 0);
		((EditText) cars.getAdapter().getView(cars.getAdapter().getCount() - 1, null, cars)).setText("特斯拉");
		carPopup.getContentView().findViewById(R.id.btn_confirm).performClick();
		assertEquals("大众,丰田,特斯拉", text(register, R.id.et_major_car));

		type(register, R.id.et_company, "城北汽修店");
		type(register, R.id.et_company_phone, "01088886666");
		type(register, R.id.et_location, "北京城北路1号");
		type(register, R.id.et_referral_code, "");
		click(register, R.id.rl_id_card);
		File idCard = pickByCamera(register);
		// The activity is recreated after the camera pick to check that the entered fields
		// survive.
		register = recreate(register);
		assertEquals("大众,丰田,特斯拉", text(register, R.id.et_major_car));
		click(register, R.id.et_major_car);
		PopupWindow carPopupAgain = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView carsAgain = carPopupAgain.getContentView().findViewById(R.id.lv_major_work);
		waitFor("car models", () -> carsAgain.getAdapter() != null);
		carsAgain.performItemClick(null, 1, 0);
		carPopupAgain.getContentView().findViewById(R.id.btn_confirm).performClick();
		// After recreation the popup starts with no earlier picks, so a single tap leaves only 丰田.
		assertEquals("丰田", text(register, R.id.et_major_car));
		click(register, R.id.rl_id_card_with_user);
		// The ID-card file is offered again as the second photo, so the commit is refused as a
		// duplicate.
		pickFromAlbum(register, Uri.parse("content://media" + idCard.getPath()));
		click(register, R.id.btn_commit);
		waitForToast("请不要上传相同照片");

		// A different file for the second photo lets the commit go through to
		// RegisterCompleteActivity.
		File withUser = photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "with_user.png"));
		click(register, R.id.rl_id_card_with_user);
		pickFromAlbum(register, Uri.parse("content://media" + withUser.getPath()));
		click(register, R.id.btn_commit);
		follow(register, RegisterCompleteActivity.class);
	}

	@Test
	public void registerRefusesMissingFieldsAndPhotos() {
		LoginActivity login = launcher();
		click(login, R.id.tv_register);
		RegisterActivity register = follow(login, RegisterActivity.class);
		click(register, R.id.btn_commit);
		waitForToast("请填写完所有资料再提交");
		int[] fields = { R.id.et_phone_num, R.id.et_verification_code, R.id.et_real_name, R.id.et_work_year,
				R.id.et_major_car, R.id.et_company, R.id.et_company_phone, R.id.et_location };
		for (int id : fields) {
			type(register, id, "1");
		}
		// The toast record is reset so the second wait cannot match the first toast.
		ShadowToast.reset();
		click(register, R.id.btn_commit);
		// All eight text fields are filled but no photos are chosen, so the form is still refused.
		waitForToast("请填写完所有资料再提交");
	}

	@Test
	public void forgetPasswordSetsNewPassword() {
		LoginActivity login = launcher();
		click(login, R.id.tv_forget_password);
		ForgetPasswordActivity forget = follow(login, ForgetPasswordActivity.class);
		click(forget, R.id.btn_confirm);
		waitForToast("请将信息填写完整");
		requestCode(forget, MOBILE);
		type(forget, R.id.et_password, "654321");
		type(forget, R.id.et_password_confirm, "654322");
		click(forget, R.id.btn_confirm);
		waitForToast("两次密码输入不一致，请重新输入");
		type(forget, R.id.et_password_confirm, "654321");
		click(forget, R.id.btn_confirm);
		waitForToast("密码修改成功");
		assertTrue(forget.isFinishing());

		// After the reset, the old PASSWORD is rejected and the new one signs in.
		type(login, R.id.et_username, MOBILE);
		type(login, R.id.et_password, PASSWORD);
		click(login, R.id.btn_login);
		waitForToast("手机号或密码错误");
		signIn("654321");
	}

	@Test
	public void changePasswordFromLeftMenu() {
		MainActivity main = signIn();
		click(main, R.id.rl_alter_password);
		AlterPasswordActivity alter = follow(main, AlterPasswordActivity.class);
		ArrayList<View> found = new ArrayList<>();
		// The confirm button is found by its label text.
		alter.getWindow().getDecorView().findViewsWithText(found, "确认修改", View.FIND_VIEWS_WITH_TEXT);
		View confirm = found.get(0);
		confirm.performClick();
		waitForToast("请填写完整");
		type(alter, R.id.et_original_password, "wrong");
		type(alter, R.id.et_new_password, "abcdef");
		type(alter, R.id.et_confirm_password, "abcdeg");
		confirm.performClick();
		waitForToast("两次密码输入不一致，请重新输入");
		type(alter, R.id.et_confirm_password, "abcdef");
		confirm.performClick();
		// The original password is checked only after the empty and mismatch checks pass.
		waitForToast("原密码错误");
		type(alter, R.id.et_original_password, PASSWORD);
		confirm.performClick();
		follow(alter, MainActivity.class);

		// Stored preferences are wiped so signIn starts again from the login screen.
		new PreferenceStorage().clear();
		signIn("abcdef");
	}

	@Test
	public void signOutFromLeftMenu() {
		MainActivity main = signIn();
		click(main, R.id.btn_logout);
		// Sign-out asks for confirmation in a dialog first.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		follow(main, LoginActivity.class);
		assertTrue(main.isFinishing());
		assertFalse(new PreferenceStorage().isLogin());
		// a new sign-in checks the version again
		server.setMinVersion("2.0");
		signIn();
		waitFor("update dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_update) != null);
	}

	@Test
	public void expiredSessionReturnsToSignIn() {
		MainActivity main = signIn();
		// The server drops every token, so the next request from NewOrderActivity is refused; the
		// app shows 请重新登录, goes back to LoginActivity and clears the login flag.
		server.forgetTokens();
		click(main, R.id.rl_remind);
		NewOrderActivity newOrders = follow(main, NewOrderActivity.class);
		waitForToast("请重新登录");
		follow(newOrders, LoginActivity.class);
		assertTrue(newOrders.isFinishing());
		assertFalse(new PreferenceStorage().isLogin());
	}
}
