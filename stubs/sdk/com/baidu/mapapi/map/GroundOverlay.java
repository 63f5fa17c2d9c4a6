// Plain map SDK stand-in, written from the app's calls: an image laid over a box of the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public class GroundOverlay extends Overlay {
	final LatLngBounds bounds;
	final BitmapDescriptor image;
	final float transparency;

	GroundOverlay(BaiduMap map, GroundOverlayOptions o) {
		super(map);
		bounds = o.bounds;
		image = o.image;
		transparency = o.transparency;
	}

	public LatLngBounds getBounds() {
		return bounds;
	}
}
