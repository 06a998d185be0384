/*
 * Drives the register and login screens as a user would, opening them from the profile tab's first
 * row or starting them directly, and asserts what they show and store. Each test types into the
 * form fields and taps the buttons. It then checks the toast from each validation step, whether
 * the screen finishes, and the login state in ProfileConstant. Finally it checks the server's own
 * answer through call, by logging in with the new password or by reading the user info for the
 * stored session.
 */
package com.lorvenia.crazysight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvenia.crazysight.util.ProfileConstant;

import org.junit.Test;

/** Register an account, and log in with phone and password, from the 我的 tab. */
public class RegisterLoginTest extends AppTestBase {

	@Test
	public void registerFromTheProfileTab() throws Exception {
		MainActivity main = mainOnProfileTab();
		ListView rows = (ListView) main.findViewById(R.id.list);
		clickItem(rows, 0); // 注册/登录
		// The login screen opens from the main activity, so follow is given the main activity as
		// the starting screen.
		LoginActivity login = follow(main, LoginActivity.class);
		type(login, R.id.tel, "13800138001");
		type(login, R.id.secret, "abc123");
		click(login.findViewById(R.id.register));
		// The login form's number and password travel with the register button, so the register
		// screen opens already holding them; only the repeated password still needs typing.
		RegisterActivity register = follow(login, RegisterActivity.class);
		assertEquals("13800138001", ((EditText) register.findViewById(R.id.tel)).getText().toString());
		type(register, R.id.repeat_secret, "abc123");
		click(register.findViewById(R.id.register));
		waitUntil(register::isFinishing);
		// The profile list is rebuilt after login, so the test polls until a logged-in row appears
		// and the register/login row is gone, rather than checking once.
		waitUntil(() -> textOf(rows).contains("收藏") && !textOf(rows).contains("注册/登录"));
		// Logging in with the new credentials and getting status 200 proves the account exists on
		// the server, not just in local state.
		assertEquals(200, call("/user/common/simple_login", "phone", "13800138001", "passwd", "abc123").get("status").getAsInt());
	}

	@Test
	public void registerRefusesBadFormsAndATakenNumber() throws Exception {
		// Starting the screen directly with a five-digit number and an empty password lets each
		// validation rule be hit in turn.
		RegisterActivity register = start(RegisterActivity.class, new Intent().putExtra("tel", "12345").putExtra("password", ""));
		click(register.findViewById(R.id.register));
		// The number format is checked before the password, so with both fields bad only the
		// number toast appears.
		assertEquals("请输入正确的手机号码", toast());
		type(register, R.id.tel, "13800000001");
		click(register.findViewById(R.id.register));
		assertEquals("您还没有填写密码噢", toast());
		type(register, R.id.secret, "123456");
		type(register, R.id.repeat_secret, "654321");
		click(register.findViewById(R.id.register));
		assertEquals("两次输入的密码不一致", toast());
		type(register, R.id.repeat_secret, "123456");
		click(register.findViewById(R.id.register));
		// The taken-number answer comes from the server, so it needs waitUntil, while the earlier
		// local checks give their toast at once.
		waitUntil(() -> "这个号码已经被注册过了.请尝试直接登录".equals(toast()));
		// A refused registration must leave the form open and the app logged out.
		assertFalse(register.isFinishing());
		assertFalse(ProfileConstant.getInstance(app).getIsLogin());
	}

	@Test
	public void logInFromTheProfileTab() throws Exception {
		MainActivity main = mainOnProfileTab();
		ListView rows = (ListView) main.findViewById(R.id.list);
		clickItem(rows, 0);
		LoginActivity login = follow(main, LoginActivity.class);
		type(login, R.id.tel, "13800000002");
		type(login, R.id.secret, "123456");
		click(login.findViewById(R.id.login));
		// Waiting for the login screen to finish first ensures the session id has been saved
		// before the profile rows and the session are read.
		waitUntil(login::isFinishing);
		waitUntil(() -> textOf(rows).contains("收藏") && !textOf(rows).contains("注册/登录"));
		String session = ProfileConstant.getInstance(app).getSessionid();
		// Asking the server which phone owns the stored session proves the saved session id is the
		// one just issued.
		assertEquals("13800000002", call("/user/common/get_user_info", "session_id", session).getAsJsonObject("result").get("phone").getAsString());
	}

	/** Field checks, a wrong password, and a session the server already holds (212, then GET_USER_INFO). */
	@Test
	public void logInRefusesBadFormsAndAWrongPassword() throws Exception {
		logIn("13800000003", "123456");
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.tel, "12345");
		click(login.findViewById(R.id.login));
		assertEquals("请输入正确的手机号码", toast());
		type(login, R.id.tel, "13800000003");
		click(login.findViewById(R.id.login));
		assertEquals("您还没有填写密码噢", toast());
		type(login, R.id.secret, "wrong1");
		click(login.findViewById(R.id.login));
		waitUntil(() -> "密码错误".equals(toast()));
		// A wrong password keeps the form open so the user can retry.
		assertFalse(login.isFinishing());
		type(login, R.id.secret, "123456");
		click(login.findViewById(R.id.login));
		waitUntil(() -> "登录成功".equals(toast()));
		// Only the successful login finishes the screen and stores the number as the profile's
		// mobile.
		assertTrue(login.isFinishing());
		assertEquals("13800000003", ProfileConstant.getInstance(app).getMobile());
	}

	/**
	 * Opens the main activity and switches to the profile tab, whose list has the register/login
	 * row at position 0.
	 */
	private MainActivity mainOnProfileTab() {
		MainActivity main = openMain();
		click(main.findViewById(R.id.item_profile));
		return main;
	}
}
