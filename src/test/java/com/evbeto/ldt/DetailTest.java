/*
 * Robolectric tests of the listing detail screen, run against the test server that AppTestSupport
 * starts. The first test uploads a picture and saves a listing that names it. It then opens the
 * listing from the free-look list and checks the picture, the call dialog and the like. Closing
 * both screens sends the view and like records, and the counts are read back from the server and
 * from a detail opened by kid alone. The second test stores like counters in the shared
 * preferences before each tap and checks which toast each case gives.
 */
package com.evbeto.ldt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evbeto.ldt.net.UploadUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailTest extends AppTestSupport {

	@Test
	public void pictureCountsCallLikeAndViewSentWhenTheListCloses() throws Exception {
		File pic = File.createTempFile("t3pic", ".png");
		// A 7 by 5 PNG; the bitmap the detail loads is later checked against this size.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", pic);
		pic.deleteOnExit();
		AtomicReference<String> reply = new AtomicReference<String>();
		// The listener only records the reply text, and the await below polls until it has been
		// set.
		UploadUtil.getInstance().setOnUploadProcessListener(new UploadUtil.OnUploadProcessListener() {
			public void onUploadDone(int responseCode, String message) {
				reply.set(message);
			}

			public void onUploadProcess(int uploadSize) {
			}

			public void initUpload(int fileSize) {
			}
		});
		UploadUtil.getInstance().uploadFile(pic, "uploadedfile", "http://www.ldt-server.example/upload.php", Collections.singletonMap("orderId", "1"));
		await(() -> reply.get() != null);
		assertTrue(reply.get(), reply.get().contains("upload success"));
		String user = newUser();
		// A random point inside a box about half a degree wide becomes the user's position. The
		// listing below is saved at exactly this point, so the free-look list, which lists nearest
		// first, shows it in row 0.
		MainActivity.latitude = 32.01 + 0.48 * Math.random();
		MainActivity.longtitude = 102.01 + 0.48 * Math.random();
		// is_send "1" makes the detail show "上门", and pic_path names the uploaded file so the
		// detail can fetch it.
		post("http://www.ldt-server.example/keywords_save.php", "username", user, "keyword", "带图", "pub_key_des", "有图的条目", "contact", "联系人",
				"pic_path", pic.getName(), "is_send", "1", "latitude", "" + MainActivity.latitude, "longitude", "" + MainActivity.longtitude, "addr", "测试地址");
		ActivityController<FreeLookActivity> look = Robolectric.buildActivity(FreeLookActivity.class).setup();
		ListView list = look.get().findViewById(R.id.keywords_list);
		await(() -> list.getChildCount() > 0);
		// The kid is read before the click, so the records stored when the screens close can be
		// matched to it.
		int kid = ((Keywords) list.getItemAtPosition(0)).getKid();
		list.performItemClick(list.getChildAt(0), 0, 0);
		ActivityController<KeywordsDetailActivity> shown = Robolectric.buildActivity(KeywordsDetailActivity.class,
				shadowOf(look.get()).getNextStartedActivity()).setup();
		KeywordsDetailActivity detail = shown.get();
		ImageView image = detail.findViewById(R.id.keyword_pic);
		await(() -> image.getDrawable() instanceof BitmapDrawable);
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(7, bitmap.getWidth());
		assertEquals(5, bitmap.getHeight());
		// A fresh listing has no view counted yet.
		assertEquals("0", text(detail, R.id.keywords_click));
		detail.findViewById(R.id.keywords_tel).performClick();
		// The username is the phone number, so the call dialog names the owner.
		assertEquals("您要拨打电话给：" + user + " 吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		detail.findViewById(R.id.smile_nums_item).performClick();
		assertEquals("已将您的操作记录下来，稍候将更新此条目信息", ShadowToast.getTextOfLatestToast());
		shown.pause().stop().destroy();
		// Closing the detail stores the viewed kid, with its "#" prefix, for the list screen to
		// send.
		assertEquals("#" + kid, LocationApplication.sp.getString("show_num_kid", ""));
		// a like sent before, whose number holds this one's digits, does not hold this one back
		LocationApplication.editor.putString("ranKid", "1" + kid + ",").commit();
		// Closing the list sends the pending view and like. Both toasts must appear before ranKid
		// and the counts are checked.
		look.pause().stop().destroy();
		await(() -> ShadowToast.showedToast("您的点赞记录已成功更新！") && ShadowToast.showedToast("数据更新成功！"));
		// The sent kid is appended after what was there, each entry followed by a comma. For kid
		// 42 the value goes from "142," to "142,42,", so the entry 142 did not count as 42.
		assertEquals("1" + kid + "," + kid + ",", LocationApplication.sp.getString("ranKid", ""));
		String counts = post("http://www.server.example/check_img.php", "kid", "" + kid);
		// The server's counts are matched as quoted strings inside its JSON reply.
		assertTrue(counts, counts.contains("\"num_smile\":\"1\"") && counts.contains("\"num_click\":\"1\""));
		// With only a "kid" extra the detail loads the listing from the server, so the fields are
		// awaited rather than read at once.
		KeywordsDetailActivity byKid = Robolectric.buildActivity(KeywordsDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), KeywordsDetailActivity.class).putExtra("kid", "" + kid)).setup().get();
		await(() -> text(byKid, R.id.keywords_click).equals("1"));
		assertEquals("1", text(byKid, R.id.keywords_smile));
		assertEquals("带图", text(byKid, R.id.keywords_title));
		assertEquals("上门", text(byKid, R.id.keywords_door));
	}

	/**
	 * Each like call stores a day, a count and the liked kids, then taps like. Today is encoded as
	 * the year times 1000 plus the day of the year; for day 45 that is year*1000+45.
	 */
	@Test
	public void likesOncePerListingAtMostTenADayAndAgainTheNextDay() throws Exception {
		KeywordsDetailActivity first = detailOf(newUser()), second = detailOf(newUser());
		Calendar now = Calendar.getInstance();
		int today = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR), kid = first.keyword.getKid();
		assertEquals("已将您的操作记录下来，稍候将更新此条目信息", like(first, today, 9, ""));
		// A like that goes through raises the day's count by one, here from 9 to 10.
		assertEquals(10, LocationApplication.sp.getInt("day_smile_num", 0));
		assertEquals("您已经为此条目点过赞了", like(first, today, 5, "#" + kid));
		// another listing whose number holds this one's digits
		assertEquals("已将您的操作记录下来，稍候将更新此条目信息", like(first, today, 5, "#1" + kid));
		// A count of 10 blocks a like even on a listing not liked before.
		assertEquals("您今天点赞次数超过10次了，明天再来试试吧。", like(second, today, 10, "#" + kid));
		// Day 0 stands for an earlier day. Whatever the count was, the like goes through, the
		// count restarts at 1, the liked kids hold only this kid, and the stored day becomes
		// today.
		for (int yesterdays : new int[] { 3, 10 }) {
			assertEquals("已将您的操作记录下来，稍候将更新此条目信息", like(first, 0, yesterdays, "#" + kid));
			assertEquals(1, LocationApplication.sp.getInt("day_smile_num", 0));
			assertEquals("#" + kid, LocationApplication.sp.getString("smile_kid", ""));
			assertEquals(today, LocationApplication.sp.getInt("smile_day", 0));
		}
	}

	/** A detail opened with a listing of the user's, as the lists pass it. */
	private static KeywordsDetailActivity detailOf(String user) throws Exception {
		// is_send "0" makes the detail show "不上门".
		seedListing(user, "点赞", 32.01 + 0.48 * Math.random(), 102.01 + 0.48 * Math.random(), "0");
		String mine = post("http://www.ldt-server.example/mykeywords.php", "username", user);
		// The greedy leading part makes the match pick the last "kid" in the reply; a new user has
		// only this one listing.
		int kid = Integer.parseInt(mine.replaceAll("(?s).*\"kid\":\"(\\d+)\".*", "$1"));
		// The Keywords object is built here with the server's kid, in the form the lists pass as
		// "keyword_item".
		Keywords listing = new Keywords("点赞", user, "", "不上门", "点赞的描述", "0", "测试地址", 32.2, 102.2, kid, "联系人", 0);
		KeywordsDetailActivity detail = Robolectric.buildActivity(KeywordsDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), KeywordsDetailActivity.class).putExtra("keyword_item", listing)).setup().get();
		// The detail is returned only once its title shows the listing.
		await(() -> text(detail, R.id.keywords_title).equals("点赞"));
		return detail;
	}

	/** Taps like with that day, count and liked kids stored, and returns the toast. */
	private static String like(KeywordsDetailActivity detail, int day, int count, String kids) {
		// commit writes the values at once, so the tap sees them.
		LocationApplication.editor.putInt("smile_day", day).putInt("day_smile_num", count).putString("smile_kid", kids).commit();
		detail.findViewById(R.id.smile_nums_item).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	private static String text(KeywordsDetailActivity detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}
}
