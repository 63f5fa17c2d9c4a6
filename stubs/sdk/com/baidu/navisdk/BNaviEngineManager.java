// Plain navigation SDK stand-in (part of the map SDK stand-in), written from the app's calls.
package com.baidu.navisdk;

public class BNaviEngineManager {
	public interface NaviEngineInitListener {
		void engineInitStart();

		void engineInitSuccess();

		void engineInitFail();
	}
}
