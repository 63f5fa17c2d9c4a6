package com.evbeto.ldt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestSupport {

	@Test
	public void logInStoresTheNameAndTheTitleShowsIt() throws Exception {
		String user = newUser();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username_edit)).setText(user);
		((EditText) login.findViewById(R.id.password_edit)).setText("secret1");
		login.findViewById(R.id.login).performClick();
		await(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(user, LocationApplication.sp.getString("log_username", ""));
		FreeLookActivity free = Robolectric.buildActivity(FreeLookActivity.class).setup().get();
		assertEquals(user, ((Button) free.findViewById(R.id.login)).getText().toString());
		assertTrue(true);
	}
}
