/*
 * Robolectric tests of the map screen, run against the test server. Each test uses seed to put
 * listings north of a random point and locate to set a GPS fix there. marked reads the markers on
 * the map, giving "-" for the position or tapped-point marker and the kid for a listing marker.
 * The tests cover nearby search with paging and the buttons that open the list and publish
 * screens. They also cover search in a box around a tapped point and the marker's info window. The
 * last two check the dialogs when no point is tapped or nothing is near, and a nearby reply that
 * arrives after the map has closed.
 */
package com.evbeto.ldt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.GroundOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTestSupport {
	private final List<String> kids = new ArrayList<String>();
	/**
	 * A random point for each test instance, taken as the user's position.
	 */
	private final double lat = 33.02 + 0.44 * Math.random(), lng = 103.02 + 0.46 * Math.random();

	@After
	public void dropListings() throws Exception {
		for (String kid : kids) {
			post("http://www.ldt-server.example/del_keyword.php", "kid", kid);
		}
	}

	@Test
	public void locatesShowsNearbyMarkersPagesAndOpensListAndPublish() throws Exception {
		// Seven listings, starting 0.0005 degrees north of the user and 0.0005 degrees apart.
		seed(lat + 0.0005, 0.0005, 7);
		locate(lat, lng);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.zhidian).performClick();
		LocationActivity map = Robolectric.buildActivity(LocationActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		BaiduMap baidu = ((MapView) map.findViewById(R.id.bmapView)).getMap();
		await(() -> !LocationActivity.locProgressDialog.isShowing());
		// Before any search, only the position marker is on the map, placed at the fix.
		assertEquals(List.of("-"), marked(baidu));
		assertEquals(lat, ((Marker) baidu.getOverlays().get(0)).getPosition().latitude, 0);
		map.findViewById(R.id.reloc_near).performClick();
		await(() -> marked(baidu).size() == 7);
		// The first page shows six listings, nearest first, after the position marker.
		assertEquals(kids.subList(0, 6), marked(baidu).subList(1, 7));
		map.findViewById(R.id.nextkeywords).performClick();
		// The next page holds the seventh listing alone. The wait also checks that the first
		// page's listing is gone.
		await(() -> marked(baidu).size() == 2 && !marked(baidu).get(1).equals(kids.get(0)));
		assertEquals(List.of("-", kids.get(6)), marked(baidu));
		map.findViewById(R.id.listkeywords).performClick();
		Intent list = shadowOf(map).getNextStartedActivity();
		assertEquals(ListOrderActivity.class.getName(), list.getComponent().getClassName());
		// 120 marks a list opened from the nearby search; the tapped-point search passes 119.
		assertEquals(120, list.getIntExtra("fix_sure", 0));
		assertEquals(lat, list.getDoubleExtra("latitude", 0), 0);
		map.findViewById(R.id.pub_key).performClick();
		assertEquals(PublishActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tappedPointIsSearchedInItsBoxAndAMarkerOpensItsWindow() throws Exception {
		// The tapped point lies 0.02 degrees north of the user.
		LatLng point = new LatLng(lat + 0.02, lng);
		// Two listings, 0.0005 and 0.006 degrees north of the point; only the first lies inside
		// the search box.
		seed(point.latitude + 0.0005, 0.0055, 2);
		locate(lat, lng);
		LocationActivity map = Robolectric.buildActivity(LocationActivity.class).setup().get();
		BaiduMap baidu = ((MapView) map.findViewById(R.id.bmapView)).getMap();
		await(() -> !LocationActivity.locProgressDialog.isShowing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("key校验失败"));
		baidu.tap(point);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("您已选中坐标：" + point.latitude + "," + point.longitude));
		map.findViewById(R.id.fix_near).performClick();
		await(() -> marked(baidu).size() == 2);
		assertEquals(List.of("-", kids.get(0)), marked(baidu));
		assertEquals(point.latitude, ((Marker) baidu.getOverlays().get(0)).getPosition().latitude, 0);
		// Overlay 1 is the searched box. It is centred on the point, and its north edge falls
		// between the two listings.
		LatLngBounds box = ((GroundOverlay) baidu.getOverlays().get(1)).getBounds();
		assertEquals(point.latitude, box.getCenter().latitude, 1e-9);
		assertEquals(point.longitude, box.getCenter().longitude, 1e-9);
		assertTrue(box.northeast.latitude > point.latitude + 0.0005 && box.northeast.latitude < point.latitude + 0.006);

		LatLng listing = new LatLng(point.latitude + 0.0005, lng);
		// Tapping the listing's position opens its info window, with detail, guide and remove
		// buttons.
		baidu.tap(listing);
		map.findViewById(R.id.btnDetail).performClick();
		Intent detail = shadowOf(map).getNextStartedActivity();
		assertEquals(KeywordsDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail receives the kid as a string extra, not as a Keywords object.
		assertEquals(kids.get(0), detail.getStringExtra("kid"));
		map.findViewById(R.id.btnGuide).performClick();
		// Guide starts nothing and leaves the map open.
		assertNull(shadowOf(map).getNextStartedActivity());
		assertFalse(map.isFinishing());
		map.findViewById(R.id.btnRemove).performClick();
		// Remove takes the window away along with the listing marker, leaving only the point
		// marker.
		assertNull(map.findViewById(R.id.btnRemove));
		assertEquals(List.of("-"), marked(baidu));

		map.findViewById(R.id.fix_listkeywords).performClick();
		Intent list = shadowOf(map).getNextStartedActivity();
		// 119 marks a list opened from the tapped-point search, centred on the point.
		assertEquals(119, list.getIntExtra("fix_sure", 0));
		assertEquals(point.latitude, list.getDoubleExtra("latitude", 0), 0);
	}

	@Test
	public void fixedSearchNeedsATappedPointAndAnEmptyAreaIsReported() throws Exception {
		LocationActivity.fix_point = null;
		locate(lat, lng);
		LocationActivity map = Robolectric.buildActivity(LocationActivity.class).setup().get();
		await(() -> !LocationActivity.locProgressDialog.isShowing());
		map.findViewById(R.id.fix_near).performClick();
		// Without a point, fixed search only shows this dialog, and the fixed list button stays
		// hidden.
		assertEquals("未选择坐标", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(View.GONE, map.findViewById(R.id.fix_listkeywords).getVisibility());
		map.findViewById(R.id.reloc_near).performClick();
		// This test seeds nothing, so the nearby search hides the list button and shows a failure
		// dialog.
		await(() -> map.findViewById(R.id.listkeywords).getVisibility() == View.GONE);
		assertEquals("查询附近失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** Seeds n listings north of the user, step degrees apart, three to a user, and notes their kids in order. */
	private void seed(double from, double step, int n) throws Exception {
		// user is set on the first pass, when i is 0.
		String tag = "图" + System.nanoTime() % 1000000 + "号", user = null;
		for (int i = 0; i < n; i++) {
			if (i % 3 == 0) {
				user = newUser();
			}
			seedListing(user, tag + i, from + i * step, lng, "0");
			// A user's kids are read after that user's third or final listing, so each kid is
			// added once.
			if (i % 3 == 2 || i == n - 1) {
				Matcher kid = Pattern.compile("\"kid\":\"(\\d+)\"").matcher(post("http://www.ldt-server.example/mykeywords.php", "username", user));
				while (kid.find()) {
					kids.add(kid.group(1));
				}
			}
		}
	}

	@Test
	public void nearbyListingsThatComeAfterTheMapClosedAreDropped() throws Throwable {
		// One listing near the fix, so the nearby search has a reply to send.
		seed(lat + 0.0005, 0.0005, 1);
		locate(lat, lng);
		// The map searches and closes while the test server is paused. repliesAfter then lets the
		// reply arrive and runs it on the main looper after the map has been destroyed.
		repliesAfter(() -> {
			ActivityController<LocationActivity> map = Robolectric.buildActivity(LocationActivity.class).setup();
			await(() -> !LocationActivity.locProgressDialog.isShowing());
			map.get().findViewById(R.id.reloc_near).performClick();
			map.pause().stop().destroy();
		});
	}

	private static void locate(double lat, double lng) {
		// Enables the GPS provider with this point as its last known fix; screens opened
		// afterwards read it.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** The markers on the map: the kid each carries, "-" for one without. */
	private static List<String> marked(BaiduMap map) {
		List<String> marks = new ArrayList<String>();
		for (Overlay o : map.getOverlays()) {
			if (o instanceof Marker) {
				// Listing markers carry the kid in their extra info bundle; the position and point
				// markers carry none.
				marks.add(((Marker) o).getExtraInfo() == null ? "-" : ((Marker) o).getExtraInfo().getString("kid"));
			}
		}
		return marks;
	}
}
