/*
 * Tests keyword publishing with Robolectric against the example servers. The first test passes the
 * count check, returns a 60 by 60 PNG as the picker's result, uploads it and compares the
 * activity's copy byte for byte with the server's file, then sets a GPS fix, fills the form,
 * submits while replies are delayed and checks the single stored listing. The second walks the
 * refusals: an unregistered user, a user with three listings, each empty required field, an
 * over-long keyword and an unreachable server. Shared helpers wait for the opening progress dialog
 * to close, read and await alert messages, and confirm dialogs.
 */
package com.evbeto.ldt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import com.evbeto.ldt.net.MyselfUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PublishTest extends AppTestSupport {

	@Test
	public void publishesAListingWithAnUploadedPhoto() throws Throwable {
		LocationApplication.editor.putString("log_username", "").commit();
		PublishActivity gate = Robolectric.buildActivity(PublishActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());

		String user = newUser();
		logIn(user);
		PublishActivity publish = open();
		EditText keyword = publish.findViewById(R.id.publishkeyinput);
		// Moving focus from the keyword field to the contact field sets off the permission and
		// count check.
		keyword.requestFocus();
		publish.findViewById(R.id.publishpersoninput).requestFocus();
		await(() -> "检测成功，您可以继续发布关键词！".equals(ShadowToast.getTextOfLatestToast()));
		// The success toast alone is not enough: the latest dialog must also not be the refusal.
		assertNotEquals(REFUSED, message());

		// The user is part of the file name, and that same name must appear as the server file and
		// as pic_name.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ldt" + user + ".png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		publish.findViewById(R.id.publishpicicon).performClick();
		Intent pick = shadowOf(publish).getNextStartedActivity();
		assertEquals(SelectPicPopupWindow.class.getName(), pick.getComponent().getClassName());
		// The picker's result is delivered directly, as though SelectPicPopupWindow had returned
		// the path of the PNG just written.
		shadowOf(publish).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("photo_path", photo.getPath()));
		// The 60-pixel source must be shown 230 pixels wide, so the picked image is scaled before
		// display.
		assertEquals(230, ((BitmapDrawable) ((ImageView) publish.findViewById(R.id.publishpicicon)).getDrawable()).getBitmap().getWidth());
		ProgressBar bar = publish.findViewById(R.id.progressBar1);
		publish.findViewById(R.id.uploadImage).performClick();
		// Upload completion needs both the dialog closed and the completion toast; the progress
		// bar must then be full with a non-zero maximum.
		await(() -> !ShadowDialog.getLatestDialog().isShowing() && ShadowToast.showedToast("图片上传完成"));
		assertTrue(bar.getMax() > 0 && bar.getProgress() == bar.getMax());
		// The activity's copy under ldt_img_interim in the sd card dir must match, byte for byte,
		// what the server's upload path serves.
		File sent = new File(MyselfUtils.getSdcardDir() + "/ldt_img_interim/" + photo.getName());
		assertArrayEquals(Files.readAllBytes(sent.toPath()),
				new URL("http://www.server.example/upload/" + photo.getName()).openStream().readAllBytes());

		locate(publish);
		keyword.setText("修锁" + user.substring(7));
		((EditText) publish.findViewById(R.id.key_des_content)).setText("上门修锁换锁");
		((EditText) publish.findViewById(R.id.publishpersoninput)).setText("王师傅");
		publish.findViewById(R.id.publishcheck).performClick();
		// a slow reply: the location fixes that come meanwhile submit nothing more
		repliesAfter(() -> {
			publish.findViewById(R.id.publishbuttontext).performClick();
			// idleFor advances the main looper eleven seconds while replies are held back; the
			// single kid counted below shows that only one listing was stored.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		});
		awaitMessage("参数提交成功，点击确定将返回上一页！");
		String mine = post("http://www.server.example/mykeywords.php", "username", user);
		assertEquals(mine, 1, mine.split("\"kid\"").length - 1);
		// The stored coordinates are those of the fix set by locate.
		assertTrue(mine, mine.contains("\"pic_name\":\"" + photo.getName() + "\"") && mine.contains("\"latitude\":\"34.11\"")
				&& mine.contains("\"is_send\":\"1\"") && mine.contains("\"longitude\":\"104.22\""));
	}

	@Test
	public void refusesWhatTheRulesForbid() throws Exception {
		// A nanoTime suffix gives a name that has not been registered, which must draw the REFUSED
		// dialog.
		logIn("未注册" + System.nanoTime());
		open();
		awaitMessage(REFUSED);

		String full = newUser();
		for (int i = 0; i < 3; i++) {
			seedListing(full, "满额" + i, 34.4, 104.4, "0");
		}
		logIn(full);
		PublishActivity publish = open();
		EditText keyword = publish.findViewById(R.id.publishkeyinput);
		keyword.requestFocus();
		publish.findViewById(R.id.publishpersoninput).requestFocus();
		awaitMessage("因词数达到限制等原因，您不能继续发布关键词了！");
		// Confirming the limit dialog must open LocationActivity.
		ok();
		assertEquals(LocationActivity.class.getName(), shadowOf(publish).getNextStartedActivity().getComponent().getClassName());

		publish = open();
		// Each click reports the first empty required field, in the order keyword, description,
		// contact.
		publish.findViewById(R.id.publishbuttontext).performClick();
		assertEquals("关键词不能为空！", message());
		keyword = publish.findViewById(R.id.publishkeyinput);
		keyword.setText("开锁");
		publish.findViewById(R.id.publishbuttontext).performClick();
		assertEquals("关键词描述不能为空！", message());
		((EditText) publish.findViewById(R.id.key_des_content)).setText("开锁换锁");
		publish.findViewById(R.id.publishbuttontext).performClick();
		assertEquals("联系人不能为空！", message());
		// Eleven characters trip the ten-character limit while typing; after confirming, the field
		// keeps the first ten.
		keyword.setText("一二三四五六七八九十零");
		assertEquals("请您将字数控制在10个以内,目前已超出限制", message());
		ok();
		assertEquals("一二三四五六七八九十", keyword.getText().toString());

		// the server cannot be reached
		unreachable(publish, "path");
		// With a location fix and a contact every field is valid, so the click reaches the network
		// and ends in the timeout dialog.
		locate(publish);
		((EditText) publish.findViewById(R.id.publishpersoninput)).setText("王师傅");
		publish.findViewById(R.id.publishbuttontext).performClick();
		awaitMessage("连接服务器超时，请检查网络后重试，谢谢！");
	}

	/**
	 * Enables GPS in the shadow location manager and sets its last known fix to 34.11, 104.22, so
	 * a request for the last GPS location returns those values.
	 */
	private static void locate(PublishActivity publish) {
		LocationManager lm = (LocationManager) publish.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(34.11);
		fix.setLongitude(104.22);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/**
	 * Dialog text for a user not allowed to publish: the first test requires it absent, the second
	 * awaits it.
	 */
	private static final String REFUSED = "对不起，您还未获得发布关键词的权限，请联系我们的工作人员，谢谢！";

	private static PublishActivity open() throws InterruptedException {
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class).setup().get();
		// The form is used only after MyselfUtils.progressDialog, shown while the activity opens,
		// has closed.
		await(() -> !MyselfUtils.progressDialog.isShowing());
		return publish;
	}

	private static void awaitMessage(String text) throws InterruptedException {
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && text.equals(message()));
	}

	private static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * Presses the positive button of the newest alert dialog, then awaits once before the caller
	 * checks the outcome.
	 */
	private static void ok() throws InterruptedException {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> true);
	}
}
