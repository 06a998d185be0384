/*
 * Walks the forgotten-password flow from the login screen through the code request and the
 * new-password form, then logs in with the new password. A session id from the server's config
 * call is stored first, so the app's calls carry a session before anyone logs in. smsCode captures
 * System.out while an action runs and pulls out the digits the server printed after "verification
 * code". The second test checks the form's input checks in order and that a wrong code leaves the
 * old password working.
 */
package com.lorvenia.crazysight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvenia.crazysight.util.ProfileConstant;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reset a forgotten password with the code the server texts, then log in with the new one. */
public class PasswordResetTest extends AppTestBase {

	@Test
	public void resetTheForgottenPasswordAndLogIn() throws Exception {
		ProfileConstant profile = ProfileConstant.getInstance(app);
		profile.setSessionId(call("/other/common/config").getAsJsonObject("result").get("session_id").getAsString());
		MainActivity main = openMain();
		click(main.findViewById(R.id.item_profile));
		clickItem((ListView) main.findViewById(R.id.list), 0); // 注册/登录
		LoginActivity login = follow(main, LoginActivity.class);
		click(login.findViewById(R.id.login_forget_password));
		GetVerificationCodeActivity getCode = follow(login, GetVerificationCodeActivity.class);
		type(getCode, R.id.get_verification_code_tel, "13800000001");
		// The code is read from the server's output while the get button is clicked, so it is the
		// code just issued.
		String code = smsCode(() -> click(getCode.findViewById(R.id.get_verification_code_get)));
		waitUntil(() -> "短信已发送到您的手机".equals(toast()));
		ModifyPasswordActivity modify = follow(getCode, ModifyPasswordActivity.class);
		assertEquals("验证码已经通过短信发送到13800000001", textOf(modify.findViewById(R.id.modify_password_hint)).trim());
		// After two seconds the resend button shows a countdown in the fifties and stays disabled.
		runFor(2000);
		TextView resend = (TextView) modify.findViewById(R.id.modify_password_get_new_code);
		assertTrue(resend.getText().toString(), resend.getText().toString().matches("重新获取\\(5\\d\\)") && !resend.isEnabled());
		type(modify, R.id.modify_password_code, code);
		type(modify, R.id.modify_password_new, "newpass1");
		type(modify, R.id.modify_password_new_2, "newpass1");
		click(modify.findViewById(R.id.modify_password_modify));
		waitUntil(() -> "修改密码成功".equals(toast()));
		// A successful reset goes on to the login screen, where the new password logs in and the
		// screen finishes.
		LoginActivity again = follow(modify, LoginActivity.class);
		type(again, R.id.tel, "13800000001");
		type(again, R.id.secret, "newpass1");
		click(again.findViewById(R.id.login));
		waitUntil(again::isFinishing);
		assertTrue(profile.getIsLogin());
	}

	@Test
	public void resetRefusesBadInputAndAWrongCode() throws Exception {
		ProfileConstant.getInstance(app).setSessionId(call("/other/common/config").getAsJsonObject("result").get("session_id").getAsString());
		GetVerificationCodeActivity getCode = start(GetVerificationCodeActivity.class, null);
		click(getCode.findViewById(R.id.get_verification_code_get));
		// Each bad number is refused with a toast at once, without a server call to wait for:
		// first an empty one, then a malformed one.
		assertEquals("请输入手机号码", toast());
		type(getCode, R.id.get_verification_code_tel, "12345");
		click(getCode.findViewById(R.id.get_verification_code_get));
		assertEquals("手机号码不正确", toast());
		type(getCode, R.id.get_verification_code_tel, "13800000002");
		click(getCode.findViewById(R.id.get_verification_code_get));
		waitUntil(() -> "短信已发送到您的手机".equals(toast()));
		ModifyPasswordActivity modify = follow(getCode, ModifyPasswordActivity.class);
		click(modify.findViewById(R.id.modify_password_modify));
		assertEquals("请输入验证码", toast());
		type(modify, R.id.modify_password_code, "1234567"); // the server's codes have six digits
		type(modify, R.id.modify_password_new, "newpass1");
		type(modify, R.id.modify_password_new_2, "newpass2");
		click(modify.findViewById(R.id.modify_password_modify));
		// Mismatched passwords are caught on the form; once they match, the seven-digit code
		// reaches the server and is rejected.
		assertEquals("两次输入的密码不一致", toast());
		type(modify, R.id.modify_password_new_2, "newpass1");
		click(modify.findViewById(R.id.modify_password_modify));
		waitUntil(() -> "验证码错误".equals(toast()));
		// The failed reset turns the submit button into a retry and keeps the form open, and the
		// old password still logs in with status 200.
		assertEquals("修改失败，点击重试", ((TextView) modify.findViewById(R.id.modify_password_modify)).getText().toString());
		assertFalse(modify.isFinishing());
		assertEquals(200, call("/user/common/simple_login", "phone", "13800000002", "passwd", "123456").get("status").getAsInt());
	}

	/** The code in the text message the server sends (it prints it) while the action runs. */
	private static String smsCode(Runnable action) throws Exception {
		// System.out is swapped for a UTF-8 buffer and restored in finally even if the wait fails,
		// so later output still reaches the console.
		ByteArrayOutputStream sms = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(sms, true, "UTF-8"));
		try {
			action.run();
			waitUntil(() -> sms.toString("UTF-8").contains("verification code"));
		} finally {
			System.setOut(out);
		}
		// Only the first match is used; e.g. the text "verification code 123456" yields 123456.
		Matcher code = Pattern.compile("verification code (\\d+)").matcher(sms.toString("UTF-8"));
		assertTrue(code.find());
		return code.group(1);
	}
}
