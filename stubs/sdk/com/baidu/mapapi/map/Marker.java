// Plain map SDK stand-in, written from the app's calls: a marker keeping position, icon, anchor,
// z-index and extra info.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
	final LatLng position;
	final BitmapDescriptor icon;
	final float anchorX, anchorY;
	final int zIndex;
	private Bundle extraInfo;

	Marker(BaiduMap map, MarkerOptions o) {
		super(map);
		position = o.position;
		icon = o.icon;
		anchorX = o.anchorX;
		anchorY = o.anchorY;
		zIndex = o.zIndex;
	}

	public LatLng getPosition() {
		return position;
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(Bundle extraInfo) {
		this.extraInfo = extraInfo;
	}
}
