/*
 * Robolectric tests of registration, login and logout that drive the real screens and wait for
 * their server replies. Screens are chained by taking the intent each one started and building the
 * next with it. fill types into EditTexts and latestMessage reads the latest alert dialog; await,
 * newUser and unreachable come from AppTestSupport. Login state is checked in
 * LocationApplication.sp under "log_username".
 */
package com.evbeto.ldt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.evbeto.ldt.net.MyselfUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestSupport {

	@Test
	public void registerFromTheLoginScreenThenTheNewAccountLogsIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.register).performClick();
		RegisterActivity register = start(login, RegisterActivity.class);
		// "15" plus nine digits of nanoTime gives an 11-character name, for example 42 gives
		// "15000000042". This yields a fresh name each run that fits the 11-character limit tested
		// below.
		String name = String.format("15%09d", System.nanoTime() % 1000000000L);
		fill(register, R.id.linkman, "联系人", R.id.reg_username_input, name, R.id.reg_password_input, "pass_1",
				R.id.reg_password_confirm, "pass_1");
		// one click: the name check, then the registration
		register.findViewById(R.id.reg_button).performClick();
		// A single click runs both the name check and the registration, and the screen finishing
		// marks the end of both.
		await(register::isFinishing);
		assertTrue(ShadowToast.showedToast("恭喜，该账号未被注册过，可以使用。"));
		assertTrue(ShadowToast.showedToast("注册成功"));
		login = start(register, LoginActivity.class);
		fill(login, R.id.username_edit, name, R.id.password_edit, "pass_1");
		login.findViewById(R.id.login).performClick();
		await(login::isFinishing);
		// Logging in with the new account stores its name as the remembered user.
		assertEquals(name, LocationApplication.sp.getString("log_username", ""));
	}

	@Test
	public void registerRefusesBadFieldsAndATakenName() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		register.findViewById(R.id.reg_button).performClick();
		// With everything empty, the contact name is reported first and the account name next,
		// which fixes the order of the checks.
		assertEquals("联系人不能为空！", latestMessage());
		fill(register, R.id.linkman, "联系人");
		register.findViewById(R.id.reg_button).performClick();
		assertEquals("账号不能为空！", latestMessage());
		fill(register, R.id.reg_username_input, "123456789012");
		// The dialog appears as soon as the text is set, without pressing register, so the limit
		// is enforced while typing.
		assertEquals("请您将字数控制在11个以内,目前已超出限制", latestMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> true);
		// Confirming the dialog cuts the name back to its first 11 characters.
		assertEquals("12345678901", text(register, R.id.reg_username_input));
		fill(register, R.id.reg_password_input, "pass@");
		assertEquals("您输入的密码中包含了不被允许的字符，请重新输入！", latestMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> true);
		// A password containing a disallowed character is cleared once the dialog is confirmed.
		assertEquals("", text(register, R.id.reg_password_input));
		fill(register, R.id.reg_username_input, newUser(), R.id.reg_password_input, "pass_1", R.id.reg_password_confirm, "pass_2");
		register.findViewById(R.id.reg_button).performClick();
		assertEquals("密码为空或者两次输入不一致,请纠正。", latestMessage());
		fill(register, R.id.reg_password_confirm, "pass_1");
		register.findViewById(R.id.reg_button).performClick();
		// The name from newUser() is expected to exist already, so the server check refuses it and
		// the screen stays open.
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("很抱歉，该账号已经被注册了"));
		assertFalse(register.isFinishing());
	}

	@Test
	public void logInAndEveryTitleMenuShowsTheNameOpensTheCenterAndLogsOut() throws Exception {
		String user = newUser();
		FreeLookActivity free = Robolectric.buildActivity(FreeLookActivity.class).setup().get();
		free.findViewById(R.id.login).performClick();
		LoginActivity login = start(free, LoginActivity.class);
		fill(login, R.id.username_edit, user, R.id.password_edit, "secret1");
		login.findViewById(R.id.login).performClick();
		await(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(user, shadowOf(login).getResultIntent().getStringExtra(LoginActivity.KEY_USER));
		assertEquals(user, LocationApplication.sp.getString("log_username", ""));
		// Shared extras for every screen in the loop, so each can be built directly. Each screen's
		// title button must then show the logged-in name.
		Intent list = new Intent().putExtra("fix_sure", 120).putExtra("latitude", 31.1).putExtra("longtitude", 101.1);
		Class<?>[] screens = { FreeLookActivity.class, ListOrderActivity.class, NeedsListActivity.class, PubNeedsActivity.class,
				PublishActivity.class, MineActivity.class };
		Activity screen = null;
		for (Class<?> c : screens) {
			screen = Robolectric.buildActivity(c.asSubclass(Activity.class), list).setup().get();
			Button title = (Button) screen.findViewById(R.id.login);
			assertEquals(c.getSimpleName(), user, title.getText().toString());
			title.performClick();
			assertTrue(c.getSimpleName(), MyselfUtils.titlePopup.isShowing());
		}
		ListView menu = (ListView) MyselfUtils.titlePopup.getContentView().findViewById(R.id.title_list);
		assertEquals("个人中心", menu.getItemAtPosition(0));
		menu.performItemClick(null, 0, 0);
		assertEquals(MineActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Reopens the menu, since choosing an item dismissed it.
		screen.findViewById(R.id.login).performClick();
		assertEquals("退出登录", menu.getItemAtPosition(1));
		menu.performItemClick(null, 1, 1);
		// Logging out is expected to close the screen as well as clear the stored name.
		await(screen::isFinishing);
		assertEquals("", LocationApplication.sp.getString("log_username", ""));
	}

	@Test
	public void logInRefusesEmptyFieldsAndAWrongPasswordAndBackExitsTheApp() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.per_center).performClick();
		MineActivity mine = start(main, MineActivity.class);
		LoginActivity login = start(mine, LoginActivity.class);
		login.findViewById(R.id.login).performClick();
		assertEquals("用户名或密码为空，请重新输入！", latestMessage());
		fill(login, R.id.username_edit, newUser(), R.id.password_edit, "secret2");
		login.findViewById(R.id.login).performClick();
		await(() -> "登录失败，请检查后再试。".equals(latestMessage()));
		assertEquals("", LocationApplication.sp.getString("log_username", ""));
		// Once unreachable has been applied to login_path, the next attempt is expected to end
		// with the timeout message instead of the wrong-password one.
		unreachable(login, "login_path");
		login.findViewById(R.id.login).performClick();
		await(() -> "连接服务器超时，请检查网络后重试，谢谢！".equals(latestMessage()));
		login.onBackPressed();
		// Back on the login screen must close the whole chain opened from MainActivity, not only
		// itself.
		assertTrue(main.isFinishing() && mine.isFinishing() && login.isFinishing());
	}

	/** Starts the screen the activity asked for, with its intent. */
	private static <T extends Activity> T start(Activity from, Class<T> screen) {
		// Fails at once if the activity started a different screen than expected.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static void fill(Activity a, Object... idsAndTexts) {
		// Arguments alternate view id and text, so they must come in pairs.
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((EditText) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
	}

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	private static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog has been shown yet.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}
}
