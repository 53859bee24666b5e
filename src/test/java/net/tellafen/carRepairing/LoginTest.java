/*
 * Checks the sign-in screen: that the manifest's launcher is LoginActivity with its labels, that a
 * successful sign-in reaches the dashboard and is kept so a later LoginActivity forwards to
 * MainActivity and finishes, and that empty or wrong input is refused with a toast and no
 * navigation.
 */
package net.tellafen.carRepairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import net.tellafen.carRepairing.activity.LoginActivity;
import net.tellafen.carRepairing.activity.MainActivity;

import org.junit.Test;

public class LoginTest extends AppTestBase {

	@Test
	public void launcherFromManifestShowsSignInScreen() throws Exception {
		Activity activity = startLauncher();
		assertTrue(activity instanceof LoginActivity);
		assertEquals("手机号", ((android.widget.EditText) activity.findViewById(R.id.et_username)).getHint().toString());
		assertEquals("登录", text(activity, R.id.btn_login));
		assertEquals("注册", text(activity, R.id.tv_register));
		assertEquals("忘记密码", text(activity, R.id.tv_forget_password));
	}

	@Test
	public void signInReachesDashboardAndIsKept() {
		MainActivity main = signIn();
		assertEquals("高级技师", text(main, R.id.tv_level));
		// a kept session opens the dashboard straight from the launcher
		LoginActivity again = start(LoginActivity.class, null);
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void wrongPasswordOrEmptyFieldStaysOnSignIn() {
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.et_username, MOBILE);
		// Only the mobile is typed, so the empty-field check fires first; the wrong password then
		// reaches the server, and the null next intent shows neither attempt navigated.
		click(login, R.id.btn_login);
		waitForToast("请输入手机号和密码");
		type(login, R.id.et_password, "wrong");
		click(login, R.id.btn_login);
		waitForToast("手机号或密码错误");
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}
}
