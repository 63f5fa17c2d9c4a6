/*
 * Robolectric tests of the ordered list screen, which has a distance tab and a likes tab and shows
 * six rows a page plus a footer row. The first test seeds seven listings and likes two of them on
 * the server. It then gets three opening intents: from the map's nearby search, from its
 * tapped-point search and from the search screen. For each one it checks the order, load more and
 * pull to refresh on both tabs. The second test covers an empty place, sending a pending like on
 * closing, clearing an old like record, and replies that arrive after closing.
 */
package com.evbeto.ldt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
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

@RunWith(RobolectricTestRunner.class)
public class ListOrderTest extends AppTestSupport {
	/**
	 * Kids of the listings seeded by the current test. JUnit makes a new instance for each test,
	 * so the list starts empty every time.
	 */
	private final List<String> kids = new ArrayList<String>();

	@After
	public void dropListings() throws Exception {
		// Deletes every seeded listing so it does not show up in other searches near these points.
		for (String kid : kids) {
			post("http://www.ldt-server.example/del_keyword.php", "kid", kid);
		}
	}

	/**
	 * Seven listings 55 m apart north of the user, the two farthest liked (the last twice): each mode
	 * lists them nearest first on the distance tab and most liked first on the likes tab, six a page.
	 */
	@Test
	public void everyModeListsByDistanceAndByLikesWithLoadMoreAndPullToRefresh() throws Exception {
		double lat = 33.02 + 0.44 * Math.random(), lng = 103.02 + 0.46 * Math.random();
		String tag = "列" + System.nanoTime() % 1000000 + "号";
		String[] users = { newUser(), newUser(), newUser() };
		for (int i = 1; i <= 7; i++) {
			// Listing i lies i times 0.0005 degrees, about 55 m, north of the user. users[0] owns
			// listings 1 to 3, users[1] owns 4 to 6 and users[2] owns 7.
			seedListing(users[(i - 1) / 3], tag + i, lat + i * 0.0005, lng, "0");
		}
		for (String user : users) {
			// Users are read in order, so kids 0 to 6 follow listings 1 to 7, as the order checks
			// below expect.
			Matcher kid = Pattern.compile("\"kid\":\"(\\d+)\"").matcher(post("http://www.ldt-server.example/mykeywords.php", "username", user));
			while (kid.find()) {
				kids.add(kid.group(1));
			}
		}
		// One like goes to listing 6 and two to listing 7, which puts 7 and then 6 at the top of
		// the likes tab.
		post("http://www.ldt-server.example/change_smile.php", "runSmileKid", kids.get(5) + "," + kids.get(6) + "," + kids.get(6));

		// Touched, as a phone's screen is: no row is kept selected, so the lists stay at their top.
		android.app.ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// Nearby search gives 6 listing markers plus the position marker, 7 overlays; the list
		// button then yields the first intent.
		LocationActivity map = Robolectric.buildActivity(LocationActivity.class).setup().get();
		BaiduMap baidu = ((MapView) map.findViewById(R.id.bmapView)).getMap();
		await(() -> !LocationActivity.locProgressDialog.isShowing());
		map.findViewById(R.id.reloc_near).performClick();
		await(() -> baidu.getOverlays().size() == 7);
		map.findViewById(R.id.listkeywords).performClick();
		Intent nearby = shadowOf(map).getNextStartedActivity();
		// Tapping just south of the user sets the fixed point. Its search adds a box overlay to
		// the point marker and the listing markers, which makes eight overlays.
		baidu.tap(new LatLng(lat - 0.0001, lng));
		map.findViewById(R.id.fix_near).performClick();
		await(() -> baidu.getOverlays().size() == 8);
		map.findViewById(R.id.fix_listkeywords).performClick();
		Intent fixed = shadowOf(map).getNextStartedActivity();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.etSearch)).setText(tag);
		search.findViewById(R.id.btnSearch).performClick();
		Intent found = shadowOf(search).getNextStartedActivity();

		// Expected listing numbers per tab, for the first page and after load more. By distance
		// they run 1 to 6, then 7 is added. By likes, 7 and 6 come first and the rest follow
		// nearest first.
		String[][] orders = { { "123456", "1234567" }, { "761234", "7612345" } };
		for (Intent open : new Intent[] { nearby, fixed, found }) {
			ListOrderActivity list = Robolectric.buildActivity(ListOrderActivity.class, open).setup().get();
			for (int tab = 0; tab < 2; tab++) {
				if (tab == 1) {
					list.findViewById(R.id.rl_want_know).performClick();
				}
				// Tab 1 is the distance tab. Opening the likes tab adds a second list to the
				// content layout.
				ListView rows = shown(list, tab + 1);
				// Seven items are six rows plus the footer.
				await(() -> rows.getCount() == 7 && rows.getChildCount() > 1);
				assertEquals(orders[tab][0], names(rows, tag));
				if (open == nearby) {
					// The first row's owner is users[0] for listing 1 by distance and users[2] for
					// listing 7 by likes.
					rowActions(list, rows, tab == 0 ? users[0] : users[2]);
				}
				// After six rows, position 6 is the footer.
				TextView footer = (TextView) rows.getAdapter().getView(6, null, rows);
				assertEquals("点击加载更多", footer.getText().toString());
				footer.performClick();
				// Load more brings the seventh listing, so there are eight items with the footer.
				await(() -> rows.getCount() == 8);
				assertEquals(orders[tab][1], names(rows, tag));
				pull(rows);
				// After the refresh the footer reports no more data, and all seven rows remain.
				await(() -> footer.getText().toString().equals("没有更多数据了"));
				assertEquals(7, rows.getCount() - 1);
			}
		}
	}

	/**
	 * Nothing listed at the place: a tap on the footer opens nothing; a like not yet sent goes out on
	 * leaving even when a sent one's number holds its digits, and what was kept late last month is
	 * cleared; replies that come after the screen has closed are dropped.
	 */
	@Test
	public void anEmptyPlaceLikesSentOnLeavingAndLateReplies() throws Throwable {
		// A random point far from where the tests seed, so nothing is listed there. fix_sure 120
		// is the value the map's nearby search passes.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ListOrderActivity.class).putExtra("fix_sure", 120)
				.putExtra("latitude", 21.5 + Math.random()).putExtra("longtitude", 91.5 + Math.random());
		ActivityController<ListOrderActivity> empty = Robolectric.buildActivity(ListOrderActivity.class, open).setup();
		ListView rows = shown(empty.get(), 1);
		// With no rows, the footer sits at position 0.
		TextView footer = (TextView) rows.getAdapter().getView(0, null, rows);
		await(() -> footer.getText().toString().equals("没有更多数据了"));
		long t = SystemClock.uptimeMillis();
		// The footer gets a real touch down and up. A second of looper time lets any delayed click
		// run before checking that nothing started.
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, footer.getTop() + 5, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, footer.getTop() + 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(empty.get()).getNextStartedActivity());

		// smile_day is today, "#777777" is a like kept but not yet sent, and "1777777," is a sent
		// one whose digits contain it.
		Calendar now = Calendar.getInstance();
		LocationApplication.editor.putInt("smile_day", now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR))
				.putString("smile_kid", "#777777").putString("ranKid", "1777777,").commit();
		empty.pause().stop().destroy();
		// Entries are matched whole, so 777777 counts as unsent and is appended after the comma.
		assertEquals("1777777,777777,", LocationApplication.sp.getString("ranKid", ""));
		// what was kept late last month is cleared on a later day
		now.set(Calendar.DAY_OF_MONTH, 1);
		// Setting the 1st of the month and going back one day gives the last day of the previous
		// month.
		now.add(Calendar.DAY_OF_MONTH, -1);
		LocationApplication.editor.putInt("smile_day", now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR)).commit();
		// Opening and closing the screen is enough for the old record to be cleared.
		Robolectric.buildActivity(ListOrderActivity.class, open).setup().pause().stop().destroy();
		// The default "x" tells a cleared empty value apart from a missing key.
		assertEquals("", LocationApplication.sp.getString("smile_kid", "x"));

		// The screen opens, switches to the likes tab and closes while the test server is paused.
		// repliesAfter then lets both tabs' replies arrive and runs them after the screen is gone.
		repliesAfter(() -> {
			ActivityController<ListOrderActivity> left = Robolectric.buildActivity(ListOrderActivity.class, open).setup();
			left.get().findViewById(R.id.rl_want_know).performClick();
			shown(left.get(), 2);
			left.pause().stop().destroy();
		});
	}

	/** The first row's call (dial after the question), navigate (refused: nothing starts) and detail. */
	private static void rowActions(ListOrderActivity list, ListView rows, String owner) {
		View row = rows.getChildAt(0);
		row.findViewById(R.id.call).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您要拨打电话给：" + owner + " 吗？", shadowOf(call).getMessage().toString());
		call.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent dial = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel://" + owner, dial.getDataString());
		row.findViewById(R.id.go).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Navigate starts no activity here.
		assertNull(shadowOf(list).getNextStartedActivity());
		rows.performItemClick(row, 0, 0);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(((Keywords) rows.getItemAtPosition(0)).getKid(), ((Keywords) detail.getSerializableExtra("keyword_item")).getKid());
	}

	/** The list of the tab shown, once that many tabs are added. */
	private static ListView shown(ListOrderActivity list, int tabs) throws InterruptedException {
		ViewGroup content = list.findViewById(R.id.content_layout);
		// A one-element array lets the lambda hand back the list it found.
		ListView[] shown = new ListView[1];
		await(() -> {
			for (int i = 0; i < content.getChildCount(); i++) {
				// The last visible child wins. The wait ends once the expected number of tabs has
				// been added.
				if (content.getChildAt(i).getVisibility() == View.VISIBLE) {
					shown[0] = content.getChildAt(i).findViewById(R.id.keywords_list);
				}
			}
			return content.getChildCount() == tabs && shown[0] != null;
		});
		return shown[0];
	}

	/** The rows' numbers after the tag, in list order. */
	private static String names(ListView rows, String tag) {
		StringBuilder names = new StringBuilder();
		// The last item is the footer and is skipped; rows for tag+1 to tag+6 give "123456".
		for (int i = 0; i < rows.getCount() - 1; i++) {
			names.append(((Keywords) rows.getItemAtPosition(i)).getKeywords().substring(tag.length()));
		}
		return names.toString();
	}

	/** Drags the list down past the pull header and lets go. */
	private static void pull(ListView rows) {
		// The pull header is the first child of the list's parent. Twice its height plus 40 px is
		// the distance that starts a refresh.
		int distance = 2 * ((ViewGroup) rows.getParent()).getChildAt(0).getHeight() + 40;
		long t = SystemClock.uptimeMillis();
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 20 + distance / 2, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 20 + distance, 0));
		// No looper idle follows; the caller's await runs the refresh.
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 20 + distance, 0));
	}
}
