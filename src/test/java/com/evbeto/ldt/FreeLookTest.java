/*
 * Robolectric tests of the free-look list screen. The first test seeds nine listings north of a
 * random point and gives the app that point as a GPS fix. It opens the list from the main screen
 * and checks six rows nearest first, then the rows' call, navigate and detail actions, and that a
 * full pull loads the next page. The second test opens the list with no position and checks that
 * it stays empty, with only the progress dialog shown.
 */
package com.evbeto.ldt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evbeto.ldt.net.MyselfUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FreeLookTest extends AppTestSupport {

	@Test
	public void nearestFirstPullForMoreDetailCallAndNavigate() throws Exception {
		double lat = 32.01 + 0.48 * Math.random(), lng = 102.01 + 0.48 * Math.random();
		String[] users = { newUser(), newUser(), newUser() };
		// The tag is made from the clock, so the rows seeded here can be told apart by name.
		String tag = "近" + System.nanoTime() % 1000000 + "号";
		for (int i = 1; i <= 9; i++) {
			// Each listing is 0.0001 degrees further north than the one before, so the list order
			// follows i. Only listing 1 comes to the door, and listing i belongs to users[i % 3].
			seedListing(users[i % 3], tag + i, lat + i * 0.0001, lng, i == 1 ? "1" : "0");
		}
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The list screen reads its position from MainActivity, so this waits until MainActivity
		// has taken the fix.
		await(() -> MainActivity.latitude == lat && MainActivity.longtitude == lng);
		main.findViewById(R.id.free_look).performClick();
		FreeLookActivity free = Robolectric.buildActivity(FreeLookActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = free.findViewById(R.id.keywords_list);
		// Nine listings fit on one page of six rows; at least two rows must be laid out for the
		// row clicks below.
		await(() -> list.getCount() == 6 && list.getChildCount() > 1);
		for (int i = 0; i < 6; i++) {
			assertEquals(tag + (i + 1), item(list, i).getKeywords());
		}
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("key校验失败"));
		list.getChildAt(0).findViewById(R.id.go).performClick();
		shadowOf(free.getMainLooper()).idle();
		// Navigate starts no activity here.
		assertNull(shadowOf(free).getNextStartedActivity());
		list.getChildAt(1).findViewById(R.id.call).performClick();
		shadowOf(free.getMainLooper()).idle();
		// Row 1 is listing 2, owned by users[2 % 3].
		assertEquals("您要拨打电话给：" + users[2] + " 吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		for (int row = 0; row < 2; row++) {
			list.performItemClick(list.getChildAt(row), row, row);
			Intent open = shadowOf(free).getNextStartedActivity();
			assertEquals(item(list, row).getKid(), ((Keywords) open.getSerializableExtra("keyword_item")).getKid());
			KeywordsDetailActivity detail = Robolectric.buildActivity(KeywordsDetailActivity.class, open).setup().get();
			TextView title = detail.findViewById(R.id.keywords_title);
			await(() -> title.getText().length() > 0);
			assertEquals(tag + (row + 1), title.getText().toString());
			// Only listing 1 was seeded with is_send "1".
			assertEquals(row == 0 ? "上门" : "不上门", ((TextView) detail.findViewById(R.id.keywords_door)).getText().toString());
		}
		TextView state = free.findViewById(R.id.description);
		// The pull header is the first child of the refreshable view; its height sets how far each
		// drag goes.
		int header = ((ViewGroup) free.findViewById(R.id.refreshable_view)).getChildAt(0).getHeight();
		// A drag of one header height is too short: the header reads "pull to refresh" and row 0
		// stays the same.
		pull(list, header);
		assertEquals("下拉可以刷新", state.getText().toString());
		assertEquals(tag + 1, item(list, 0).getKeywords());
		// Twice the header height plus 40 px starts a refresh. The list then shows the next page,
		// listings 7 to 9.
		pull(list, 2 * header + 40);
		assertEquals("正在刷新…", state.getText().toString());
		await(() -> item(list, 0).getKeywords().equals(tag + 7));
		assertEquals(tag + 8, item(list, 1).getKeywords());
		assertEquals(tag + 9, item(list, 2).getKeywords());
	}

	@Test
	public void withoutPositionTheListStaysEmptyAndSilent() throws Exception {
		// Zero for both coordinates is the case without a position.
		MainActivity.latitude = 0;
		MainActivity.longtitude = 0;
		FreeLookActivity free = Robolectric.buildActivity(FreeLookActivity.class).setup().get();
		await(() -> !MyselfUtils.progressDialog.isShowing());
		assertEquals(0, ((ListView) free.findViewById(R.id.keywords_list)).getCount());
		// The progress dialog is still the latest dialog, so no error dialog appeared.
		assertSame(MyselfUtils.progressDialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	private static Keywords item(ListView list, int row) {
		return (Keywords) list.getItemAtPosition(row);
	}

	/** Drags the list down by that many pixels and lets go. */
	private static void pull(ListView list, int distance) {
		// The drag moves half the distance and then all of it, 50 ms apart. The looper is idled so
		// the release is handled before returning.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 20 + distance / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 20 + distance, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 20 + distance, 0));
		shadowOf(list.getContext().getMainLooper()).idle();
	}
}
