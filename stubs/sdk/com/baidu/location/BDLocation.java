// Plain location SDK stand-in (part of the map SDK stand-in), written from the app's calls: one
// fix of the device.
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeNetWorkLocation = 161;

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

	public int getLocType() {
		return LocationManager.GPS_PROVIDER.equals(loc.getProvider()) ? TypeGpsLocation : TypeNetWorkLocation;
	}

	public float getRadius() {
		return loc.getAccuracy();
	}

	public String getTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(loc.getTime()));
	}
}
