/*
 * Drives the personal-centre activity through Robolectric against the example servers. The first
 * test checks the login redirect, deletes one of two listings and one of two needs (confirming
 * each on the server), and checks the update prompt on the third tab. The second test checks that
 * late replies reach a destroyed activity harmlessly and that a recreated one holds one tab.
 */
package com.evbeto.ldt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MineTest extends AppTestSupport {

	@Test
	public void personalCenterDeletesMyListingAndNeedAndOffersTheNewerVersion() throws Exception {
		// With log_username emptied, building the activity must start LoginActivity next.
		LocationApplication.editor.putString("log_username", "").commit();
		MineActivity gate = Robolectric.buildActivity(MineActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());

		String user = newUser();
		// Each word seeds one listing and one need, so both lists show the two rows that
		// deleteFirstRow waits for.
		for (String word : new String[] { "刻章", "配钥匙" }) {
			seedListing(user, word, 34.3, 104.3, "1");
			post("http://www.needs-server.example/needs_pub.php", "needs_info", "求" + word, "worktimeitem", "8", "needs_des", "",
					"username", user);
		}
		logIn(user);
		MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		deleteFirstRow(mine, R.id.keywords_list, R.id.keywords, "该关键词已经删除。");
		String left = post("http://www.server.example/mykeywords.php", "username", user);
		// Splitting on the quoted key counts its occurrences: one remaining kid gives two pieces,
		// so length - 1 is 1.
		assertEquals(1, left.split("\"kid\"").length - 1);

		mine.findViewById(R.id.rl_want_know).performClick();
		deleteFirstRow(mine, R.id.needs_list, R.id.needs, "该需求已经删除。");
		left = post("http://www.server.example/myneeds.php", "username", user);
		assertEquals(1, left.split("\"nid\"").length - 1);

		mine.findViewById(R.id.rl_me).performClick();
		// The version check replies later, so wait for tiptext to exist and start with the found
		// text before comparing the whole line.
		await(() -> mine.findViewById(R.id.tiptext) != null && ((TextView) mine.findViewById(R.id.tiptext)).getText().toString().startsWith("发现"));
		assertEquals("发现新版本 1.1，当前版本：1.0", ((TextView) mine.findViewById(R.id.tiptext)).getText().toString());
		View update = mine.findViewById(R.id.button1);
		assertEquals(View.VISIBLE, update.getVisibility());
		update.performClick();
		Intent view = shadowOf(mine).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.update-server.example/ldt-1.1.apk", view.getDataString());
	}

	@Test
	public void repliesAfterLeavingAreDroppedAndATurnedScreenShowsOneTab() throws Throwable {
		logIn(newUser());
		// Inside repliesAfter the activity opens the needs tab, runs the main looper so the
		// click's work is queued, and is destroyed, so the replies arrive only afterwards.
		repliesAfter(() -> {
			ActivityController<MineActivity> left = Robolectric.buildActivity(MineActivity.class).setup();
			left.get().findViewById(R.id.rl_want_know).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			left.pause().stop().destroy();
		});
		// recreate() rebuilds the activity as a rotation would; one child in content_layout shows
		// that the rebuilt screen does not add a second tab.
		ActivityController<MineActivity> turned = Robolectric.buildActivity(MineActivity.class).setup().recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ViewGroup) turned.get().findViewById(R.id.content_layout)).getChildCount());
	}

	/**
	 * Remembers the second row's text, deletes the first, then waits for one row and the done
	 * dialog; the remaining row must match the remembered text, which proves the first row went.
	 */
	private static void deleteFirstRow(MineActivity mine, int list, int text, String done) throws InterruptedException {
		await(() -> mine.findViewById(list) != null && ((ListView) mine.findViewById(list)).getChildCount() == 2);
		ListView rows = mine.findViewById(list);
		String kept = ((TextView) rows.getChildAt(1).findViewById(text)).getText().toString();
		rows.getChildAt(0).findViewById(R.id.delete).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && rows.getChildCount() == 1
				&& done.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals(kept, ((TextView) rows.getChildAt(0).findViewById(text)).getText().toString());
	}
}
