/*
 * Covers the 我的 tab's rows and ConfigActivity, checking each action against the server's user info
 * call and what ProfileConstant stores. Rows are reached by list position, so the indexes here
 * follow the tab's layout for a logged-in user. me reads the current user with the stored session,
 * channels reads the push channels kept in the avoscloud preferences, and row scrolls a row into
 * view before returning its child view. The avatar test registers a gallery activity and writes a
 * real JPEG, so picking a picture returns a file the app can read.
 */
package com.lorvenia.crazysight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.lorvenia.crazysight.util.ProfileConstant;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.Set;

import javax.imageio.ImageIO;

/** Log out, edit my profile, and the profile switches and update check on the 我的 tab. */
public class ProfileTest extends AppTestBase {

	@Test
	public void logOut() throws Exception {
		logIn("13800000001", "123456");
		// A nonzero message count is set so the test can see the unread dot hidden after logout.
		ProfileConstant.getInstance(app).setMessageNumConfig(2);
		MainActivity main = mainOnProfileTab();
		ListView rows = (ListView) main.findViewById(R.id.list);
		clickItem(rows, 9); // 退出
		waitUntil(() -> "退出成功".equals(toast()));
		waitUntil(() -> textOf(rows).contains("注册/登录") && !textOf(rows).contains("收藏"));
		assertEquals(View.GONE, main.findViewById(R.id.message_unread_dot).getVisibility());
		// After logout the old session no longer works, and the user info call returns 401.
		assertEquals(401, me().get("status").getAsInt());
	}

	@Test
	public void editMyProfileWithANewAvatar() throws Exception {
		logIn("13800000001", "123456");
		MainActivity main = mainOnProfileTab();
		clickItem((ListView) main.findViewById(R.id.list), 4); // 修改资料
		ConfigActivity config = follow(main, ConfigActivity.class);
		type(config, R.id.config_nickname, "小明");
		type(config, R.id.tel, "13800138000");
		type(config, R.id.config_name, "张三");
		type(config, R.id.user_card, "11010519491231002X");
		// Robolectric's package manager resolves nothing for the gallery pick by default, so a
		// resolve entry is added for the exact pick intent the album button sends.
		Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "com.example.gallery";
		gallery.activityInfo.name = "Gallery";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick, gallery);
		click(config.findViewById(R.id.config_modify_avatar));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_xc)); // 相册
		File picture = new File(app.getCacheDir(), "me.jpg");
		// An actual 120 by 90 JPEG is written so the app can decode the picked file.
		ImageIO.write(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		Intent asked = shadowOf(config).getNextStartedActivityForResult().intent;
		// The pick result goes back to ConfigActivity with the file's Uri, as a gallery would
		// return it.
		shadowOf(config).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		click(config.findViewById(R.id.config_save));
		assertTrue(config.isFinishing());
		// The screen is finished and destroyed before the upload is awaited, so the save has to
		// complete after the screen is gone.
		lifecycle(config).pause().stop().destroy();
		waitUntil(() -> me().getAsJsonObject("result").get("avatar_url").getAsString().contains("avatar_10001_"));
		// The closed screen still keeps the new avatar for the next time it opens.
		waitUntil(() -> "保存成功".equals(toast()));
		assertTrue(ProfileConstant.getInstance(app).getAvatarUrl().contains("avatar_10001_"));
		JsonObject me = me().getAsJsonObject("result");
		assertEquals("小明", me.get("nickname").getAsString());
		assertEquals("13800138000", me.get("contacts_phone").getAsString());
		assertEquals("张三", me.get("name").getAsString());
		// The ID card number is read back from ProfileConstant rather than from the server's user
		// info.
		assertEquals("11010519491231002X", ProfileConstant.getInstance(app).getCard());
	}

	@Test
	public void profileChecksAndTheLoggedOutSave() throws Exception {
		ConfigActivity config = start(ConfigActivity.class, null);
		type(config, R.id.tel, "12345");
		click(config.findViewById(R.id.config_save));
		assertEquals("手机号码不正确", toast());
		type(config, R.id.tel, "13800138000");
		type(config, R.id.user_card, "110105194912310021");
		click(config.findViewById(R.id.config_save));
		// The app refuses this 18-digit card number, while the empty card field that follows
		// passes.
		assertEquals("身份证号码不正确", toast());
		type(config, R.id.user_card, "");
		type(config, R.id.config_name, "张三");
		click(config.findViewById(R.id.config_save));
		// Logged out, the save stores the phone and name locally and closes the screen.
		assertTrue(config.isFinishing());
		ProfileConstant profile = ProfileConstant.getInstance(app);
		assertEquals("13800138000", profile.getMobile());
		assertEquals("张三", profile.getUsername());
		logIn("13800000002", "123456");
		config = start(ConfigActivity.class, null);
		// Sixteen characters, one over the limit, are refused, and the server keeps the old
		// nickname.
		type(config, R.id.config_nickname, "一二三四五六七八九十一二三四五六");
		click(config.findViewById(R.id.config_save));
		assertEquals("昵称不能超过15个字", toast());
		assertFalse(config.isFinishing());
		assertEquals("背包客阿花", me().getAsJsonObject("result").get("nickname").getAsString());
	}

	@Test
	public void switchesAndTheUpdateCheck() throws Exception {
		logIn("13800000001", "123456");
		MainActivity main = mainOnProfileTab();
		ListView rows = (ListView) main.findViewById(R.id.list);
		assertNull(toast()); // the start-up check stays quiet
		View notify = row(rows, 7); // 消息提醒
		click(notify);
		// Each tap on the notify row flips notify_power on the server between 2 and 1 and adds or
		// removes the public push channel.
		waitUntil(() -> me().getAsJsonObject("result").get("notify_power").getAsInt() == 2);
		assertTrue(channels().contains("public"));
		click(notify);
		waitUntil(() -> me().getAsJsonObject("result").get("notify_power").getAsInt() == 1);
		assertFalse(channels().contains("public"));
		View saveflow = row(rows, 8); // 开启省流量模式
		click(saveflow);
		// The save-flow switch changes locally at once, with no server wait.
		assertTrue(((CheckBox) saveflow.findViewById(R.id.check)).isChecked());
		assertTrue(ProfileConstant.getInstance(app).getIsSaveflow());
		clickItem(rows, 6); // 版本更新
		assertEquals("已经是最新版本了哦", toast());
	}

	private MainActivity mainOnProfileTab() {
		MainActivity main = openMain();
		click(main.findViewById(R.id.item_profile));
		return main;
	}

	/** The row the list shows at the position, scrolled into view. */
	private static View row(ListView rows, int position) {
		// setSelection scrolls the row into view and idling the looper lays it out; the child
		// index is then offset by the first visible position, because children are only the
		// visible rows.
		rows.setSelection(position);
		ShadowLooper.idleMainLooper();
		return rows.getChildAt(position - rows.getFirstVisiblePosition());
	}

	private JsonObject me() throws Exception {
		return call("/user/common/get_user_info", "session_id", ProfileConstant.getInstance(app).getSessionid());
	}

	private Set<String> channels() {
		return app.getSharedPreferences("avoscloud", 0).getStringSet("channels", Collections.<String>emptySet());
	}
}
