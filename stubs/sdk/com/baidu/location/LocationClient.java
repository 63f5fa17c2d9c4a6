// Plain location SDK stand-in (part of the map SDK stand-in), written from the app's calls: reads
// the device's last known position (GPS, else network) and its address, and hands it to the
// listeners on the main thread on start, on request and every scan span while started.
// Coordinates are passed on as the device gives them.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private volatile boolean started;

	private final Runnable tick = new Runnable() {
		public void run() {
			if (!started)
				return;
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc == null)
				loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (loc != null) {
				BDLocation l = new BDLocation(loc, option.needAddress ? address(loc) : null);
				for (BDLocationListener listener : listeners)
					listener.onReceiveLocation(l);
			}
			if (started && option.scanSpan >= 1000)
				handler.postDelayed(this, option.scanSpan);
		}
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext();
	}

	private String address(Location loc) {
		if (!Geocoder.isPresent())
			return null;
		try {
			List<Address> list = new Geocoder(context).getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
			if (list == null || list.isEmpty() || list.get(0).getMaxAddressLineIndex() < 0)
				return null;
			return list.get(0).getAddressLine(0);
		} catch (IOException e) {
			return null;
		}
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started)
			return;
		started = true;
		handler.post(tick);
	}

	/** A fix now; the scan span counts again from it. */
	public void requestLocation() {
		if (!started)
			return;
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(tick);
	}

	public boolean isStarted() {
		return started;
	}
}
