/*
 * Tests publishing and listing needs with Robolectric against the example servers. The first test
 * checks the login redirect, then publishes a need with a chosen work time and checks the stored
 * record. The second seeds ten needs from four users and checks paging by eight, a pull that loads
 * more, and each visible row's call prompt. The third covers refusals: a user with three needs,
 * empty and over-long text, and an unreachable server. checkCount must run before publishing so
 * that the count check's result can be awaited.
 */
package com.evbeto.ldt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NeedsTest extends AppTestSupport {

	@Test
	public void publishesANeedForTheChosenTimeThenOpensTheList() throws Exception {
		LocationApplication.editor.putString("log_username", "").commit();
		PubNeedsActivity gate = Robolectric.buildActivity(PubNeedsActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());

		String user = newUser();
		logIn(user);
		PubNeedsActivity pub = open();
		checkCount(pub);
		await(() -> "检测成功，您可以继续发布需求！".equals(ShadowToast.getTextOfLatestToast()));
		((Spinner) pub.findViewById(R.id.worktime_item)).setSelection(2);
		((EditText) pub.findViewById(R.id.needscontent)).setText("找人搬家");
		((EditText) pub.findViewById(R.id.need_des_content)).setText("周六上午");
		// Publishing finishes the activity, so the toast and the started NeedsListActivity are
		// read only once isFinishing is true.
		pub.findViewById(R.id.publishbuttontext).performClick();
		await(pub::isFinishing);
		assertEquals("需求发布成功。", ShadowToast.getTextOfLatestToast());
		assertEquals(NeedsListActivity.class.getName(), shadowOf(pub).getNextStartedActivity().getComponent().getClassName());
		String mine = post("http://www.server.example/myneeds.php", "username", user);
		// Spinner position 2 must be stored as need_type 4, and need_des must hold the description
		// typed above in JSON unicode escapes.
		assertTrue(mine, mine.contains("\"need_type\":\"4\"") && mine.contains("\"need_des\":\"\\u5468\\u516d\\u4e0a\\u5348\""));
	}

	@Test
	public void cityNeedsPageByEightPullForMoreAndCallEachRowsPublisher() throws Exception {
		List<String> publishers = new ArrayList<String>();
		// Users are made at i = 0, 3, 6 and 9, so four users publish three, three, three and one
		// needs.
		for (int i = 0; i < 10; i++) {
			if (i % 3 == 0) {
				publishers.add(newUser());
			}
			String user = publishers.get(publishers.size() - 1);
			post("http://www.needs-server.example/needs_pub.php", "needs_info", "需求" + i, "worktimeitem", "1", "needs_des", "",
					"username", user);
		}
		NeedsListActivity list = Robolectric.buildActivity(NeedsListActivity.class).setup().get();
		ListView rows = list.findViewById(R.id.needs_list);
		// The first page holds eight rows, from need 9 down to need 2.
		await(() -> rows.getCount() == 8);
		assertEquals("需求9", ((Needs) rows.getItemAtPosition(0)).getNeed());
		assertEquals("需求2", ((Needs) rows.getItemAtPosition(7)).getNeed());

		// The refreshable view's first child is taken as the header; the drag length y is twice
		// its height plus 60 px, for example 260 for a 100 px header.
		View header = ((RefreshableView) list.findViewById(R.id.refreshable_view)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		int y = 2 * header.getHeight() + 60;
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, y / 2 }, { MotionEvent.ACTION_MOVE, y },
				{ MotionEvent.ACTION_UP, y } }) {
			// Every event shares start time t and x = 50; only y changes, from 10 to 10 + y in two
			// moves, then the release.
			rows.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, 10 + e[1], 0));
		}
		await(() -> rows.getCount() > 8);
		// After the pull, the ninth row is need 1, the next older one.
		assertEquals("需求1", ((Needs) rows.getItemAtPosition(8)).getNeed());

		// Row 9 is off screen, so the call buttons are checked in two passes: scrolled to row 9,
		// then back to row 0.
		assertTrue(rows.getLastVisiblePosition() < 9);
		for (int top : new int[] { 9, 0 }) {
			rows.setSelection(top);
			await(() -> true);
			for (int i = 0; i < rows.getChildCount(); i++) {
				rows.getChildAt(i).findViewById(R.id.call).performClick();
				await(() -> true);
				// The child index plus the first visible position gives that row's item, whose
				// username must be named in the call dialog.
				Needs row = (Needs) rows.getItemAtPosition(rows.getFirstVisiblePosition() + i);
				assertEquals("您要拨打电话给：" + row.getUsername() + " 吗？", message());
			}
		}
	}

	@Test
	public void refusesWhatTheRulesForbid() throws Exception {
		String full = newUser();
		// Three needs already published make the count check refuse this user.
		for (int i = 0; i < 3; i++) {
			post("http://www.needs-server.example/needs_pub.php", "needs_info", "满额" + i, "worktimeitem", "1", "needs_des", "",
					"username", full);
		}
		logIn(full);
		PubNeedsActivity pub = open();
		checkCount(pub);
		await(() -> "因您发布的需求数达到限制等原因，您不能继续发布需求了！".equals(message()));
		// Confirming the refusal finishes the activity and opens the needs list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(pub::isFinishing);
		assertEquals(NeedsListActivity.class.getName(), shadowOf(pub).getNextStartedActivity().getComponent().getClassName());

		pub = open();
		pub.findViewById(R.id.publishbuttontext).performClick();
		assertEquals("请您输入需求信息", message());
		EditText need = pub.findViewById(R.id.needscontent);
		// Eleven characters exceed the ten allowed: the dialog shows while typing, and after
		// confirming it the field keeps the first ten.
		need.setText("一二三四五六七八九十零");
		assertEquals("请您将字数控制在10个以内,目前已超出限制", message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> true);
		assertEquals("一二三四五六七八九十", need.getText().toString());
		// the server cannot be reached
		unreachable(pub, "needs_pub_path");
		((Spinner) pub.findViewById(R.id.worktime_item)).setSelection(2);
		// The ten-character need left from the length check passes validation, so this click
		// reaches the network and ends in the timeout dialog.
		pub.findViewById(R.id.publishbuttontext).performClick();
		await(() -> "连接服务器超时，请检查网络后重试，谢谢！".equals(message()));
	}

	private static PubNeedsActivity open() throws InterruptedException {
		PubNeedsActivity pub = Robolectric.buildActivity(PubNeedsActivity.class).setup().get();
		await(() -> true);
		return pub;
	}

	/**
	 * Moving focus from needscontent to need_des_content in this order is how the tests set off
	 * the count check.
	 */
	private static void checkCount(PubNeedsActivity pub) {
		pub.findViewById(R.id.needscontent).requestFocus();
		pub.findViewById(R.id.need_des_content).requestFocus();
	}

	/**
	 * Reads the newest alert dialog's message; String.valueOf turns a null message into the text
	 * null rather than throwing.
	 */
	private static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
