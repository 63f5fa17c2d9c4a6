// Plain map SDK stand-in, written from the app's calls: keeps the map type, status, overlays,
// info window and click listeners.
package com.baidu.mapapi.map;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;

	private final MapView view;
	final List<Overlay> overlays = new ArrayList<Overlay>();
	private int mapType = MAP_TYPE_NORMAL;
	private MapStatus status = new MapStatus.Builder().build();
	private View infoView;
	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public void setMapStatus(MapStatusUpdate u) {
		status = new MapStatus(u.target != null ? u.target : status.target,
				Float.isNaN(u.zoom) ? status.zoom : u.zoom);
	}

	// Nothing is drawn, so the move is immediate.
	public void animateMapStatus(MapStatusUpdate u) {
		setMapStatus(u);
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay o = options.create(this);
		overlays.add(o);
		return o;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void clear() {
		overlays.clear();
	}

	// A null window leaves the shown one in place.
	public void showInfoWindow(InfoWindow w) {
		if (w == null)
			return;
		hideInfoWindow();
		infoView = w.view;
		view.addView(infoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void hideInfoWindow() {
		if (infoView != null)
			view.removeView(infoView);
		infoView = null;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener l) {
		markerClickListener = l;
	}

	public void setOnMapClickListener(OnMapClickListener l) {
		mapClickListener = l;
	}

	/** A user's tap at p: the latest marker standing at p gets it, else the map does. */
	public void tap(LatLng p) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			Overlay o = overlays.get(i);
			if (o instanceof Marker && ((Marker) o).position.latitude == p.latitude
					&& ((Marker) o).position.longitude == p.longitude) {
				if (markerClickListener != null)
					markerClickListener.onMarkerClick((Marker) o);
				return;
			}
		}
		if (mapClickListener != null)
			mapClickListener.onMapClick(p);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}
}
