/*
 * Shows every extra of the launching intent as a "key：value" line in one plain TextView, and
 * leaves the view empty when the intent carries no extras.
 */
package com.evbeto.ldt;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** 导航界面：列出导航SDK传来的路线参数 */
public class BNavigatorActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView route = new TextView(this);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				route.append(key + "：" + extras.get(key) + "\n");
			}
		}
		setContentView(route);
	}
}
