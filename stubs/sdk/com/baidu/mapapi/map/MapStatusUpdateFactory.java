// Plain map SDK stand-in, written from the app's calls.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdateFactory {
	public static MapStatusUpdate newMapStatus(MapStatus s) {
		return new MapStatusUpdate(s.target, s.zoom);
	}

	public static MapStatusUpdate newLatLng(LatLng p) {
		return new MapStatusUpdate(p, Float.NaN);
	}

	public static MapStatusUpdate newLatLngZoom(LatLng p, float zoom) {
		return new MapStatusUpdate(p, zoom);
	}
}
