package com.lorvenia.crazysight;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorvenia.crazysight.http.MBRestClient;
import com.lorvenia.crazysight.location.BaiduLocationProxy;
import com.lorvenia.crazysight.server.StubServer;
import com.lorvenia.crazysight.util.ProfileConstant;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app under Robolectric against a fresh stand-in server for each test, as the program
 * itself joins its screens: start a screen, wait for the server's answers, look and tap.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected StubServer server;

	protected CrazySightApplication app;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
		System.setProperty("crazysight.base_url", server.baseUrl());
		// BASE_URL is assigned after getInstance(), so this test's server replaces whatever that
		// call set.
		MBRestClient.getInstance();
		MBRestClient.BASE_URL = server.baseUrl();
		// The app keeps these per process; each test is a new process to it.
		reset(ProfileConstant.class);
		// Only the static field named "instance" is cleared. A class without it fails with
		// NoSuchFieldException.
		reset(BaiduLocationProxy.class);
		app = (CrazySightApplication) RuntimeEnvironment.getApplication();
		// The proxy was reset above, so the app gets a fresh one for this test.
		app.mBaidu = BaiduLocationProxy.getInstance(app);
	}

	@After
	public void stopServer() {
		server.stop();
		// Dropping the controllers keeps one test's activities out of lifecycle() in the next.
		LIFECYCLES.clear();
	}

	private static void reset(Class<?> singleton) throws Exception {
		Field instance = singleton.getDeclaredField("instance");
		instance.setAccessible(true);
		// The field is static, so the target object passed is null.
		instance.set(null, null);
	}

	/**
	 * Lets the main looper run until the condition holds, while answers come from the server; its
	 * clock moves on with the real one, so delayed work runs too.
	 */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// The 10 s limit is wall time. Each pass runs 10 ms of looper time, then sleeps so server
		// threads can answer.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out waiting");
	}

	/** Moves the main looper's clock on by the given time, answering whatever comes in meanwhile. */
	protected static void runFor(long millis) throws Exception {
		// The clock moves in 100 ms steps, rounded up: 5500 takes 55 steps, and 250 runs 300 ms.
		for (long done = 0; done < millis; done += 100) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(5);
		}
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
		// setup() drives the screen up to resumed. The controller is kept under its activity for
		// lifecycle().
		LIFECYCLES.put(controller.setup().get(), controller);
		return controller.get();
	}

	private static final Map<Activity, ActivityController<?>> LIFECYCLES = new HashMap<Activity, ActivityController<?>>();

	/** Drives a screen that start or follow opened through its lifecycle, as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> ActivityController<T> lifecycle(T activity) {
		// Returns null for an activity that start or follow did not open.
		return (ActivityController<T>) LIFECYCLES.get(activity);
	}

	/** Starts the screen that the given one last started, as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from, Class<T> type) {
		// This consumes the intent, so a second follow from the same screen sees the next start or
		// fails.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", next);
		// Exact class names are compared, so a subclass does not match.
		if (!next.getComponent().getClassName().equals(type.getName())) {
			fail("started " + next.getComponent().getClassName() + ", not " + type.getName());
		}
		return start(type, next);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void click(View view) {
		assertNotNull(view);
		view.performClick();
		// Idling runs work posted by the click before the test looks.
		ShadowLooper.idleMainLooper();
	}

	protected static void clickItem(AdapterView<?> list, int position) {
		// A fresh row view is built for the position, and its item id comes from the adapter.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		ShadowLooper.idleMainLooper();
	}

	/** Every text the view tree shows, one line a view, as a person would read the screen. */
	protected static String textOf(View view) {
		StringBuilder text = new StringBuilder();
		collect(view, text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		// Views that are not visible are skipped along with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts add no line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), text);
			}
		}
	}

	protected static String textOf(Activity activity) {
		return textOf(activity.getWindow().getDecorView());
	}

	/** Puts the device at the given place, as Android's location service would report it. */
	protected void setLocation(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** Asks the stand-in server directly, as the app would, for a test's own setup. */
	protected JsonObject call(String path, String... keyValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			// keyValues alternate key and value. Only values are encoded, and an odd count throws
			// on the last key.
			form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = connection.getInputStream();
		// The \A delimiter reads the whole body as one token. An empty body throws
		// NoSuchElementException.
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return new Gson().fromJson(body, JsonObject.class);
	}

	/** A new server session logged in as the seed user, for a test's own setup. */
	protected String sessionOf(String phone, String password) throws Exception {
		// The session id comes from result.session_id of a config call made with an empty
		// session_id.
		String session = call("/other/common/config/", "session_id", "").getAsJsonObject("result").get("session_id").getAsString();
		call("/user/common/simple_login", "session_id", session, "phone", phone, "passwd", password);
		return session;
	}

	/** Logs this app in as a seed user, as SplashActivity and LoginActivity would leave it. */
	protected void logIn(String phone, String password) throws Exception {
		ProfileConstant profile = ProfileConstant.getInstance(app);
		String session = sessionOf(phone, password);
		profile.setSessionId(session);
		// The user id is read from the session's user info, so it matches the logged-in user.
		profile.setUserid(call("/user/common/get_user_info", "session_id", session).getAsJsonObject("result").get("id").getAsLong());
		profile.setIsLogin(true);
	}

	/** Opens the main screen of a user whose home city, chosen on the first launch, is 杭州. */
	protected MainActivity openMain() {
		ProfileConstant profile = ProfileConstant.getInstance(app);
		profile.setMyCityId(383);
		profile.setMyCityName("杭州");
		profile.setMyProvinceId(31);
		profile.setMyProvinceName("浙江");
		profile.setIsFirstLaunch(false);
		return start(MainActivity.class, null);
	}

	/**
	 * The id must name an EditText that is in the screen's layout.
	 */
	protected static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}
}
