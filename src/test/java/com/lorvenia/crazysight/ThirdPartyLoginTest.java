/*
 * Drives each third-party login through the app's screens, then asks the server, with the app's
 * stored session, for the account's nickname, whose prefix tells which provider made the account.
 * The WeChat test starts from the profile tab and follows each launched screen. The Tencent Weibo
 * test builds the authorization screen itself from the intent the login screen asked a result for,
 * and hands that result back. The cancel test calls the SDK callbacks directly. Each successful
 * login ends with the login screen finishing, which is waited for before the nickname is read.
 */
package com.lorvenia.crazysight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.lorvenia.crazysight.util.ProfileConstant;
import com.lorvenia.crazysight.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.weibo.sdk.android.component.Authorize;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Log in through WeChat, QQ, Sina Weibo or Tencent Weibo; THIRDPARTY_LOGIN makes one account a provider's user. */
public class ThirdPartyLoginTest extends AppTestBase {

	@Test
	public void weChatLoginFromTheProfileTab() throws Exception {
		MainActivity main = openMain();
		click(main.findViewById(R.id.item_profile));
		ListView rows = (ListView) main.findViewById(R.id.list);
		// Row 0 is the login entry only while logged out; the wait further down checks that it is
		// gone once login succeeds.
		clickItem(rows, 0); // 注册/登录
		LoginActivity login = follow(main, LoginActivity.class);
		click(login.findViewById(R.id.wechat));
		// The login completes from this entry screen and not from LoginActivity, so the toast and
		// the closing of the login screen are waited for rather than checked at once.
		follow(login, WXEntryActivity.class); // WeChat answers the request there
		waitUntil(() -> "授权成功".equals(toast()));
		waitUntil(login::isFinishing);
		waitUntil(() -> textOf(rows).contains("收藏") && !textOf(rows).contains("注册/登录"));
		assertTrue(nickname().startsWith("微信用户"));
	}

	@Test
	public void qqLogin() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		click(login.findViewById(R.id.qq));
		waitUntil(login::isFinishing);
		assertTrue(nickname().startsWith("QQ用户"));
	}

	@Test
	public void sinaWeiboLogin() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		click(login.findViewById(R.id.sinaweibo));
		waitUntil(login::isFinishing);
		assertTrue(nickname().startsWith("微博用户"));
	}

	@Test
	public void tencentWeiboLogin() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		click(login.findViewById(R.id.tweibo));
		// Robolectric records the launched activity but does not run it, so the test builds
		// Authorize with that intent and feeds its result code and data back to the login screen.
		Intent authorize = shadowOf(login).getNextStartedActivityForResult().intent;
		Activity screen = Robolectric.buildActivity(Authorize.class, authorize).setup().get();
		shadowOf(login).receiveResult(authorize, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		waitUntil(login::isFinishing);
		assertTrue(nickname().startsWith("腾讯微博用户"));
	}

	@Test
	public void cancelledAuthorisationsLogNobodyIn() throws Exception {
		WXEntryActivity wx = start(WXEntryActivity.class, null);
		SendAuth.Resp cancelled = new SendAuth.Resp();
		cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		wx.onResp(cancelled); // as WeChat answers when the user backs out
		assertEquals("您已取消授权登录", toast());
		assertTrue(wx.isFinishing());
		LoginActivity login = start(LoginActivity.class, null);
		// A Sina cancel toasts but leaves the login screen open, unlike the WeChat cancel, which
		// closes its entry screen; neither sets the login flag checked last.
		login.new AuthListener().onCancel(); // as the Sina SDK answers a cancel
		assertEquals("授权取消", toast());
		assertFalse(login.isFinishing());
		assertFalse(ProfileConstant.getInstance(app).getIsLogin());
	}

	/** The nickname the server holds for the app's session. */
	private String nickname() throws Exception {
		// Reads the session the login stored, so the nickname belongs to whichever account the
		// login just made.
		String session = ProfileConstant.getInstance(app).getSessionid();
		return call("/user/common/get_user_info", "session_id", session).getAsJsonObject("result").get("nickname").getAsString();
	}
}
