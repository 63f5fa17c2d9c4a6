/*
 * Holds app-wide state created once in onCreate: the "ldt" preferences with one shared editor, a
 * single Baidu LocationClient with its listener, login fields and a list of registered activities.
 * Every location fix is copied into MainActivity's static coordinates. When a map screen has set
 * loc_tag to "youditu" and supplied mBaiduMap1, the fix is also marked and centred on that map.
 * flushLoc starts the client on first use and asks for a fix, and exit finishes every activity
 * added through addActivity.
 */
package com.evbeto.ldt;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/** 保存全局状态：配置文件、登录信息、定位客户端和注册的界面 */
public class LocationApplication extends Application {
	/**
	 * Set in onCreate, so getInstance returns null until the application object has been created.
	 */
	private static LocationApplication instance;
	/**
	 * Static so classes without a Context can reach login data such as "log_username"; usable only
	 * after onCreate has run.
	 */
	public static SharedPreferences sp;
	public static SharedPreferences.Editor editor;
	public static String news = "";
	public LocationClient mLocationClient;
	public BaiduMap mBaiduMap1;
	public BitmapDescriptor bitmap1;
	public TextView mLocationResult;
	public String loc_tag;
	private boolean isLogin;
	private String username;
	private List<Activity> activityList = new ArrayList<Activity>();

	public static LocationApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		sp = getSharedPreferences("ldt", MODE_PRIVATE);
		editor = sp.edit();
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(new MyLocationListener());
	}

	/*定位的监听器*/
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			MainActivity.latitude = location.getLatitude();
			MainActivity.longtitude = location.getLongitude();
			//地图界面在等待定位时，标出当前位置
			if ("youditu".equals(loc_tag) && mBaiduMap1 != null) {
				LocationActivity.latitude = location.getLatitude();
				LocationActivity.longtitude = location.getLongitude();
				mLocationResult.setText(location.getAddrStr());
				LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
				mBaiduMap1.addOverlay(new MarkerOptions().position(ll).icon(bitmap1));
				mBaiduMap1.setMapStatus(MapStatusUpdateFactory.newLatLng(ll));
				if (LocationActivity.locProgressDialog != null) {
					LocationActivity.locProgressDialog.dismiss();
				}
			}
		}
	}

	/** 重新请求一次定位 */
	public void flushLoc() {
		// The client must be started before requestLocation, and the check means repeated calls
		// start it only once.
		if (!mLocationClient.isStarted()) {
			mLocationClient.start();
		}
		mLocationClient.requestLocation();
	}

	public void setIsLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/** 关闭所有注册的界面 */
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		// Clearing after finishing drops the references, so a later exit does not finish the same
		// activities again.
		activityList.clear();
	}
}
