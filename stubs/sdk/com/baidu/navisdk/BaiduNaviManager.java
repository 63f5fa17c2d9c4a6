// Plain navigation SDK stand-in (part of the map SDK stand-in), written from the app's calls. The
// engine needs a licence server's key check, which this stand-in always refuses: the engine never
// starts and no navigation is launched.
package com.baidu.navisdk;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.lbsapi.auth.LBSAuthManagerListener;

public class BaiduNaviManager {
	private static final BaiduNaviManager instance = new BaiduNaviManager();

	public static BaiduNaviManager getInstance() {
		return instance;
	}

	public void initEngine(Activity activity, String sdcardDir,
			BNaviEngineManager.NaviEngineInitListener engineListener, LBSAuthManagerListener authListener) {
		engineListener.engineInitStart();
		authListener.onAuthResult(1, "授权服务器拒绝了该key");
		engineListener.engineInitFail();
	}

	// The engine never initialises, so the listener is never told to jump.
	public void launchNavigator(Activity activity, BNaviPoint start, BNaviPoint end, int calcMode,
			boolean realGps, int voice, OnStartNavigationListener listener) {
	}

	public interface OnStartNavigationListener {
		void onJumpToNavigator(Bundle configParams);

		void onJumpToDownloader();
	}
}
