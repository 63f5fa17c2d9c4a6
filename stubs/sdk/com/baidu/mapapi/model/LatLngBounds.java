// Plain map SDK stand-in, written from the app's calls: the box around the points included.
package com.baidu.mapapi.model;

public class LatLngBounds {
	public final LatLng northeast, southwest;

	LatLngBounds(LatLng northeast, LatLng southwest) {
		this.northeast = northeast;
		this.southwest = southwest;
	}

	public LatLng getCenter() {
		return new LatLng((northeast.latitude + southwest.latitude) / 2,
				(northeast.longitude + southwest.longitude) / 2);
	}

	public static class Builder {
		private double minLat = Double.MAX_VALUE, minLng = Double.MAX_VALUE;
		private double maxLat = -Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;

		public Builder include(LatLng p) {
			minLat = Math.min(minLat, p.latitude);
			maxLat = Math.max(maxLat, p.latitude);
			minLng = Math.min(minLng, p.longitude);
			maxLng = Math.max(maxLng, p.longitude);
			return this;
		}

		public LatLngBounds build() {
			return new LatLngBounds(new LatLng(maxLat, maxLng), new LatLng(minLat, minLng));
		}
	}
}
