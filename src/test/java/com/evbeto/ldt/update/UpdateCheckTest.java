/*
 * Points the update check at a path under GetServerUrl.url that is expected not to exist. It then
 * opens MineActivity as a new logged-in user, taps rl_me, and waits for tiptext to report the
 * failure.
 */
package com.evbeto.ldt.update;

import android.widget.TextView;

import com.evbeto.ldt.AppTestSupport;
import com.evbeto.ldt.MineActivity;
import com.evbeto.ldt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends AppTestSupport {

	@Test
	public void anErrorStatusFromTheUpdateServerIsReported() throws Exception {
		// GetServerUrl.url is static and shared by every test in the JVM, so the finally block
		// restores it even when the wait fails.
		String latest = GetServerUrl.url;
		GetServerUrl.url = latest + "/missing";
		try {
			logIn(newUser());
			MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
			mine.findViewById(R.id.rl_me).performClick();
			await(() -> mine.findViewById(R.id.tiptext) != null
					&& ((TextView) mine.findViewById(R.id.tiptext)).getText().toString().startsWith("检查更新失败"));
		} finally {
			GetServerUrl.url = latest;
		}
	}
}
