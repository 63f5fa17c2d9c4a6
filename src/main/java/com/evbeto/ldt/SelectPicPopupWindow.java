/*
 * Activity shown as a bottom popup that returns the path of an image. Taking a photo saves to a
 * new timestamp-named JPEG in external storage and keeps its path in photoPath. Picking from the
 * gallery resolves the returned Uri to a file path. onActivityResult sends the path back under
 * "photo_path" with RESULT_OK. If no path can be found, it shows a toast and stays open. The
 * cancel button finishes without a result.
 */
package com.evbeto.ldt;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import java.io.File;

/**
 * 底部弹出的选择图片窗口：拍照或从相册选择，以"photo_path"返回图片文件路径。
 */
public class SelectPicPopupWindow extends Activity implements View.OnClickListener {

	private static final int TAKE_PHOTO = 1;//拍照
	private static final int PICK_PHOTO = 2;//相册选择
	private String photoPath;//拍照保存的文件路径

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_dialog);
		setFinishOnTouchOutside(true);//点击窗口外关闭
		findViewById(R.id.btn_take_photo).setOnClickListener(this);
		findViewById(R.id.btn_pick_photo).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_photo:
			File file = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".jpg");
			// The path is kept before launching because the camera writes to EXTRA_OUTPUT and its
			// result carries no path to read.
			photoPath = file.getAbsolutePath();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(intent, TAKE_PHOTO);
			break;
		case R.id.btn_pick_photo:
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_PHOTO);
			break;
		default:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or gallery leaves the popup open, so the user can choose again.
		if (resultCode != RESULT_OK) {
			return;
		}
		String path = requestCode == TAKE_PHOTO ? photoPath : getPath(data == null ? null : data.getData());
		if (path == null) {
			Toast.makeText(this, "选择图片文件不正确", Toast.LENGTH_SHORT).show();
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra("photo_path", path));
		finish();
	}

	//由相册返回的Uri得到图片文件路径
	private String getPath(Uri uri) {
		if (uri == null) {
			return null;
		}
		// file: Uris already hold the path. Other Uris are looked up through the DATA column,
		// which yields null if the query returns no cursor or no row.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}
}
