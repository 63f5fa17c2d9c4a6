/*
 * Popup menu with two fixed items, shown as a drop-down below an anchor. show must run before any
 * item is chosen, because it stores the screen's handler. Item 0 opens MineActivity from the
 * owning activity. Item 1 removes "log_username" from the shared preferences, marks the
 * application as logged out, and sends 1010 to that handler so the screen can react.
 */
package com.evbeto.ldt.net;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.evbeto.ldt.LocationApplication;
import com.evbeto.ldt.MineActivity;
import com.evbeto.ldt.R;

/**
 * 已登录用户点标题栏用户名弹出的菜单：个人中心打开MineActivity；退出登录清除登录状态并向界面的handler发送1010。
 */
public class TitlePopup extends PopupWindow implements AdapterView.OnItemClickListener
{
	private Activity activity;
	private Handler handler;

	public TitlePopup(Activity activity)
	{
		super(activity.getLayoutInflater().inflate(R.layout.title_popup, null),
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.activity = activity;
		ListView list = (ListView) getContentView().findViewById(R.id.title_list);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "个人中心", "退出登录" }));
		list.setOnItemClickListener(this);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));// 有背景时点外部才会关闭
	}

	public void show(View anchor, Handler handler)
	{
		this.handler = handler;
		showAsDropDown(anchor);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Dismissed first so the menu does not stay above the next screen or the logged-out view.
		dismiss();
		if (position == 0)
		{
			activity.startActivity(new Intent(activity, MineActivity.class));
		} else
		{
			// commit writes synchronously, so the name is already gone when the screen handles
			// 1010.
			LocationApplication.editor.remove("log_username").commit();
			LocationApplication.getInstance().setIsLogin(false);
			handler.sendEmptyMessage(1010);
		}
	}
}
