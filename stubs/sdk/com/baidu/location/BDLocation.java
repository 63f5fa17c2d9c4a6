// Plain location SDK stand-in (part of the map SDK stand-in), written from the app's calls: one
// fix of the device.
package com.baidu.location;

import android.location.Location;

public class BDLocation {
	private final Location loc;
	private final String addr;

	BDLocation(Location loc, String addr) {
		this.loc = loc;
		this.addr = addr;
	}

	public double getLatitude() {
		return loc.getLatitude();
	}

	public double getLongitude() {
		return loc.getLongitude();
	}

	public String getAddrStr() {
		return addr;
	}
}
