// Plain navigation SDK stand-in (part of the map SDK stand-in), written from the app's calls: a
// route end point.
package com.baidu.navisdk;

public class BNaviPoint {
	public enum CoordinateType {
		BD09_MC
	}

	private final double longitude, latitude;
	private final String name;
	private final CoordinateType type;

	public BNaviPoint(double longitude, double latitude, String name, CoordinateType type) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.name = name;
		this.type = type;
	}
}
