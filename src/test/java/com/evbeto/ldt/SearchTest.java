/*
 * Tests the search screen and its suggestions with Robolectric against the example servers. Each
 * test seeds a listing whose keyword starts with word, records its kid, and dropListing deletes it
 * after the test. The suggestion tests give the listing more clicks than the current top entry,
 * then open SearchActivity with window focus and check the first tag; the last test checks that
 * blank input is refused and that typed text opens a list showing the listing.
 */
package com.evbeto.ldt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestSupport {
	/**
	 * nanoTime modulo 1000000 gives each instance's keywords a numeric part of up to six digits.
	 */
	private final String word = "搜" + System.nanoTime() % 1000000 + "号";
	/**
	 * Set when a listing is seeded and read by dropListing; it is still null if a test fails
	 * before seeding.
	 */
	private String kid;

	@After
	public void dropListing() throws Exception {
		// Runs after every test, including failed ones, and deletes the listing by its kid.
		post("http://www.ldt-server.example/del_keyword.php", "kid", kid);
	}

	@Test
	public void theMostViewedListingIsTheFirstSuggestionAndOpensItsDetail() throws Exception {
		seed(33.49 - 0.02 * Math.random(), 103.49);
		// Reads num_click of the top tip entry; repeating kid that many times plus five outranks
		// it, for example top 12 sends the kid with a comma 17 times.
		Matcher top = Pattern.compile("\"num_click\":\"(\\d+)\"").matcher(post("http://www.app-host.example/tipkeywords.php", "fromnum", "1"));
		top.find();
		post("http://www.ldt-server.example/change_click.php", "runShowKids", (kid + ",").repeat(Integer.parseInt(top.group(1)) + 5));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.search).performClick();
		// The shown window gets the focus, which asks for the suggestions.
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup()
				.windowFocusChanged(true).get();
		ViewGroup tags = search.findViewById(R.id.container);
		await(() -> tags.getChildCount() > 0);
		// Each child of container is a row; its first child is the first tag.
		TextView first = (TextView) ((ViewGroup) tags.getChildAt(0)).getChildAt(0);
		assertEquals(word + "修车", first.getText().toString());
		first.performClick();
		Intent detail = shadowOf(search).getNextStartedActivity();
		assertEquals(KeywordsDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(kid, detail.getStringExtra("kid"));
	}

	@Test
	public void aSuggestionWiderThanTheScreenTakesARowOfItsOwn() throws Exception {
		// Repeating the two characters 400 times makes the keyword wider than the screen, yet it
		// must still appear whole as the first tag.
		String wide = word + "修车".repeat(400), user = newUser();
		seedListing(user, wide, 33.49, 103.49, "1");
		Matcher m = Pattern.compile("\"kid\":\"(\\d+)\"").matcher(post("http://www.ldt-server.example/mykeywords.php", "username", user));
		m.find();
		kid = m.group(1);
		Matcher top = Pattern.compile("\"num_click\":\"(\\d+)\"").matcher(post("http://www.app-host.example/tipkeywords.php", "fromnum", "1"));
		top.find();
		post("http://www.ldt-server.example/change_click.php", "runShowKids", (kid + ",").repeat(Integer.parseInt(top.group(1)) + 5));
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().windowFocusChanged(true).get();
		ViewGroup tags = search.findViewById(R.id.container);
		await(() -> tags.getChildCount() > 0);
		assertEquals(wide, ((TextView) ((ViewGroup) tags.getChildAt(0)).getChildAt(0)).getText().toString());
	}

	@Test
	public void typedTextOpensTheSearchListAndEmptyTextIsRefused() throws Exception {
		// The listing is seeded at the very position stored in MainActivity's static fields, with
		// a random latitude shift of up to 0.02 degrees.
		MainActivity.latitude = 33.49 - 0.02 * Math.random();
		MainActivity.longtitude = 103.47;
		seed(MainActivity.latitude, MainActivity.longtitude);
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText text = search.findViewById(R.id.etSearch);
		for (String empty : new String[] { "", "   " }) {
			text.setText(empty);
			search.findViewById(R.id.btnSearch).performClick();
			assertNull(shadowOf(search).getNextStartedActivity());
		}
		// Both blank inputs, empty and spaces only, show a toast and start nothing.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("您未输入搜索内容", ShadowToast.getTextOfLatestToast());
		// Letters stay.
		text.setText("map");
		search.findViewById(R.id.btnSearch).performClick();
		assertEquals("map", shadowOf(search).getNextStartedActivity().getStringExtra("searchcontext"));
		// Punctuation is taken out of the text sent.
		text.setText(word + "！");
		search.findViewById(R.id.btnSearch).performClick();
		Intent open = shadowOf(search).getNextStartedActivity();
		// The opened intent must carry fix_sure 121, and it is handed unchanged to
		// ListOrderActivity.
		assertEquals(121, open.getIntExtra("fix_sure", 0));
		ListOrderActivity list = Robolectric.buildActivity(ListOrderActivity.class, open).setup().get();
		ListView rows = list.findViewById(R.id.keywords_list);
		// Two rows must come back, the first being this test's listing.
		await(() -> rows.getCount() == 2);
		assertEquals(word + "修车", ((Keywords) rows.getItemAtPosition(0)).getKeywords());
	}

	/**
	 * Seeds word plus the repair suffix for a new user; as that user has one listing, the first
	 * kid match is its id.
	 */
	private void seed(double lat, double lng) throws Exception {
		String user = newUser();
		seedListing(user, word + "修车", lat, lng, "1");
		Matcher m = Pattern.compile("\"kid\":\"(\\d+)\"").matcher(post("http://www.ldt-server.example/mykeywords.php", "username", user));
		m.find();
		kid = m.group(1);
	}
}
