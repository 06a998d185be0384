package com.lorvenia.crazysight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;

/**
 * Starts the program as Android would: the stand-in server, then SplashActivity, on to the city
 * picker of a first launch and the main screen, printing what each screen shows. Not part of the
 * test run; README names the command.
 */
public class Launcher extends AppTestBase {

	private static void show(Activity screen) {
		System.out.println("\n=== " + screen.getClass().getSimpleName() + " ===\n" + textOf(screen));
	}

	@Test
	public void launch() throws Exception {
		System.out.println("Stand-in server at " + server.baseUrl());
		setLocation(30.25, 120.15);
		SplashActivity splash = start(SplashActivity.class, null);
		show(splash);
		waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);

		CitySelectorActivity picker = follow(splash, CitySelectorActivity.class);
		ListView cities = (ListView) picker.findViewById(R.id.listview);
		waitUntil(() -> cities.getAdapter() != null && !"正在定位中...".equals(CityPickerTest.row(cities, 0)));
		show(picker);

		clickItem(cities, 0);
		MainActivity main = follow(picker, MainActivity.class);
		ListView hot = (ListView) main.findViewById(R.id.pull_to_refresh_listview);
		waitUntil(() -> MainScreenTest.rows(hot) > 0);
		show(main);
	}
}
