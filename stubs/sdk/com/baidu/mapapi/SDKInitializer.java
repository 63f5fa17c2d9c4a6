// Plain map SDK stand-in, written from the app's calls: keeps the context that loads marker icons.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static Context context;

	public static void initialize(Context c) {
		context = c.getApplicationContext();
	}
}
