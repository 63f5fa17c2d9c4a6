/*
 * Main menu screen. It registers itself with LocationApplication and wires each tile to open its
 * feature screen. It then configures periodic location with address lookup and starts it. The
 * static latitude and longtitude are filled by the application's location listener. tempMode may
 * be changed by MyselfUtils.checkNetProvider before this screen builds its options.
 */
package com.evbeto.ldt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.baidu.location.LocationClientOption;

/** 主界面：各功能入口，并开始定位用户 */
public class MainActivity extends Activity implements View.OnClickListener {
	public static double latitude;
	public static double longtitude;
	public static LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Hight_Accuracy;
	public static String tempcoor = "bd09ll";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		LocationApplication locApp = (LocationApplication) getApplication();
		locApp.addActivity(this);
		int[] tiles = { R.id.free_look, R.id.city_needs, R.id.pub_need, R.id.per_center, R.id.search, R.id.zhidian };
		for (int id : tiles) {
			findViewById(id).setOnClickListener(this);
		}
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(tempMode);
		option.setCoorType(tempcoor);
		option.setScanSpan(120000);//每两分钟定位一次
		option.setIsNeedAddress(true);
		// The options must be set before flushLoc, so the very first request already uses this
		// mode, coordinate type and interval.
		locApp.mLocationClient.setLocOption(option);
		locApp.flushLoc();
	}

	@Override
	public void onClick(View v) {
		Class<?> target;
		switch (v.getId()) {
		case R.id.free_look:
			target = FreeLookActivity.class;
			break;
		case R.id.city_needs:
			target = NeedsListActivity.class;
			break;
		case R.id.pub_need:
			target = PubNeedsActivity.class;
			break;
		case R.id.per_center:
			target = MineActivity.class;
			break;
		case R.id.search:
			target = SearchActivity.class;
			break;
		default:
			// Reached by the zhidian tile, the only listed id without its own case, which opens
			// the location screen.
			target = LocationActivity.class;
		}
		startActivity(new Intent(this, target));
	}
}
