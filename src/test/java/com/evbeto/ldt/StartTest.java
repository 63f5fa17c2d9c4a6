/*
 * Runs the app's start-up paths in Robolectric, with the main looper stepped by hand: the WelcomeA
 * splash, the intro pages on a first run and MainActivity on later runs, the MainActivity tiles
 * and the screens they open, and the fix kept in the static MainActivity.latitude and longtitude.
 * fix() seeds the GPS last-known location that LocationClient reads, and the tests poll those
 * statics with await(). A new fix therefore shows up only when the app asks LocationClient again.
 * The last test checks the toast each listed screen shows on creation, and that the detail
 * screen's guide button starts nothing.
 */
package com.evbeto.ldt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

	/**
	 * Launches the splash as the launcher would, then steps the paused main looper in 100 ms
	 * slices until the splash has started another activity. There are at most 60 slices, which is
	 * 6 s of virtual time. The result is null when nothing started within 6 s, and the caller's
	 * getComponent() then throws.
	 */
	private static Intent afterSplash() {
		Context app = RuntimeEnvironment.getApplication();
		long start = SystemClock.uptimeMillis();
		Activity splash = Robolectric.buildActivity(WelcomeA.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		Intent next = null;
		for (int i = 0; i < 60 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			next = shadowOf(splash).getNextStartedActivity();
		}
		// The loop advances in 100 ms steps, so a 4 s splash delay is seen at about 4000 to 4100
		// ms. A hand-off that came any sooner, say at 3900 ms, fails here.
		assertTrue(SystemClock.uptimeMillis() - start >= 4000);
		return next;
	}

	/**
	 * Only enables the GPS provider and sets its last-known location; nothing is pushed to
	 * listeners. The app sees these values only when LocationClient next reads them: on start, on
	 * requestLocation, or on a scan-span tick.
	 */
	private static void fix(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
	}

	@Test
	public void firstRunShowsTheIntroThenLaterRunsGoToTheMainScreen() throws Exception {
		// back on the splash before its 4 s: nothing opens after, and the next start is still the first run
		Context app = RuntimeEnvironment.getApplication();
		ActivityController<WelcomeA> left = Robolectric.buildActivity(WelcomeA.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		left.get().onBackPressed();
		left.pause().stop().destroy();
		// Five seconds of virtual time is more than the 4 s splash delay, so any hand-off still
		// pending would have run before the check below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(shadowOf(left.get()).getNextStartedActivity());
		// This is the second splash of the test but the first one allowed to finish, and it must
		// still lead to the intro.
		Intent intro = afterSplash();
		assertEquals(WhatsnewPagesA.class.getName(), intro.getComponent().getClassName());
		WhatsnewPagesA pages = Robolectric.buildActivity(WhatsnewPagesA.class, intro).setup().get();
		((ViewPager) pages.findViewById(R.id.guidePagers)).setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		pages.findViewById(R.id.start_btn).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(pages).getNextStartedActivity().getComponent().getClassName());
		// A third splash goes straight to MainActivity, so pressing start on the intro is what
		// ends the first run.
		assertEquals(MainActivity.class.getName(), afterSplash().getComponent().getClassName());
	}

	@Test
	public void mainTilesOpenTheirScreensAndTheFixIsKept() throws Exception {
		fix(30.11, 100.12);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Compared with == because LocationClient passes the coordinates on exactly as the device
		// gives them, so 30.11 and 100.12 arrive unchanged.
		await(() -> MainActivity.latitude == 30.11 && MainActivity.longtitude == 100.12);
		// tiles[i] must open screens[i]. getNextStartedActivity() takes the intent off the queue,
		// so each check sees only the start caused by its own click.
		int[] tiles = { R.id.free_look, R.id.city_needs, R.id.pub_need, R.id.per_center, R.id.search, R.id.zhidian };
		Class<?>[] screens = { FreeLookActivity.class, NeedsListActivity.class, PubNeedsActivity.class,
				MineActivity.class, SearchActivity.class, LocationActivity.class };
		for (int i = 0; i < tiles.length; i++) {
			main.findViewById(tiles[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void networkChangeAsksForANewFix() throws Exception {
		fix(30.21, 100.22);
		Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> MainActivity.latitude == 30.21);
		// The new location is only stored. idle() runs what is already due without moving the
		// clock, so no scan-span tick reads it, and latitude stays 30.21.
		fix(30.31, 100.32);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30.21, MainActivity.latitude, 0);
		// The connectivity broadcast must make the app ask for a new fix, which now reads 30.31,
		// 100.32.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> MainActivity.latitude == 30.31 && MainActivity.longtitude == 100.32);
	}

	@Test
	public void refusedKeyCheckShowsItsToastAndNavigationDoesNotStart() throws Exception {
		MainActivity.latitude = 30.41;
		MainActivity.longtitude = 100.42;
		LocationActivity.fix_sure = 120;
		logIn(newUser());
		Class<?>[] screens = { FreeLookActivity.class, ListOrderActivity.class, LocationActivity.class, MineActivity.class };
		// Each screen is only created, not resumed, so its toast must already be showing by then.
		// The screen's simple name labels the assert if it fails.
		for (Class<?> screen : screens) {
			Robolectric.buildActivity(screen.asSubclass(Activity.class)).create();
			assertTrue(screen.getSimpleName(), ShadowToast.getTextOfLatestToast().startsWith("key校验失败"));
		}
		Bundle extras = new Bundle();
		extras.putSerializable("keyword_item", new Keywords("导航", "13900000000", "10", "1", "描述", "0", "地址", 30.45, 100.45, 1, "联系人", 100));
		KeywordsDetailActivity detail = Robolectric.buildActivity(KeywordsDetailActivity.class, new Intent().putExtras(extras)).create().get();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("key校验失败"));
		// After the refused check, clicking the guide button must start no activity, even once the
		// main looper has run its pending work. BaiduNaviManager.launchNavigator has an empty
		// body, so no jump is ever reported.
		detail.findViewById(R.id.keywords_guide).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(detail).getNextStartedActivity());
	}
}
