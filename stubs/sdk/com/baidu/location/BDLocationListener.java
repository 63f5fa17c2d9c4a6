// Plain location SDK stand-in (part of the map SDK stand-in), written from the app's calls.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
