/*
 * Fragment that checks for an update as soon as its view is created. A worker thread fetches JSON
 * from GetServerUrl.getUrl() and compares its "versionCode" with this package's versionCode. It
 * then posts IS_NEWEST, HAS_NEW or CHECK_FAILED to a Handler that updates tiptext. For a newer
 * version, the hidden button is shown and opens the JSON's "url" with ACTION_VIEW.
 */
package com.evbeto.ldt;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evbeto.ldt.net.MyselfUtils;
import com.evbeto.ldt.update.GetServerUrl;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 个人中心的版本更新页：子线程向更新服务器查询最新版本，与本应用的versionCode比较后显示结果。
 */
@SuppressLint("HandlerLeak")
public class VersionUpdate extends Fragment {

	private static final int IS_NEWEST = 1;//已是最新版本
	private static final int HAS_NEW = 2;//发现新版本
	private static final int CHECK_FAILED = 3;//检查更新失败
	private TextView tiptext;
	private Button button1;
	private String localVersionName;
	private int localVersionCode;

	/**
	 * Created together with the fragment, so its messages are handled on that thread's looper
	 * rather than on the worker thread that sends them.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case IS_NEWEST:
				tiptext.setText("当前已是最新版本：" + localVersionName);
				break;
			case HAS_NEW:
				// The parsed JSON arrives in msg.obj from the worker thread. It is final so the
				// click listener can read "url" when the button is pressed.
				final JSONObject info = (JSONObject) msg.obj;
				tiptext.setText("发现新版本 " + info.optString("versionName") + "，当前版本：" + localVersionName);
				button1.setVisibility(View.VISIBLE);
				button1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.optString("url"))));
					}
				});
				break;
			case CHECK_FAILED:
				tiptext.setText("检查更新失败，请检查网络后重试");
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_tab3_fragment, container, false);
		tiptext = (TextView) view.findViewById(R.id.tiptext);
		button1 = (Button) view.findViewById(R.id.button1);
		try {
			PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			localVersionCode = packageInfo.versionCode;
			localVersionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		tiptext.setText("正在检查更新…");
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(GetServerUrl.getUrl()).openConnection();
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					JSONObject info = new JSONObject(MyselfUtils.dealResponseResult(connection.getInputStream()));
					connection.disconnect();
					// Strictly greater means a server version equal to the local one counts as
					// newest; for example, server 5 against local 4 gives HAS_NEW. A missing
					// "versionCode" or an unparsable body throws and ends in CHECK_FAILED.
					msg.what = info.getInt("versionCode") > localVersionCode ? HAS_NEW : IS_NEWEST;
					msg.obj = info;
				} catch (Exception e) {//网络或数据异常
					e.printStackTrace();
					msg.what = CHECK_FAILED;
				}
				// Sent in every case, so the "checking" text is always replaced once the request
				// ends.
				handler.sendMessage(msg);
			}
		}).start();
		return view;
	}
}
