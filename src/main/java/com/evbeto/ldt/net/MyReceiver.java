/*
 * Reacts to a broadcast by checking whether any network is active. If one is, it asks the
 * application object to flush its location data, and any failure there is logged and swallowed.
 */
package com.evbeto.ldt.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.evbeto.ldt.LocationApplication;

public class MyReceiver extends BroadcastReceiver {
	LocationApplication locApp;
	@Override
	public void onReceive(final Context context, Intent intent) {
		// The application context is cast to LocationApplication, so this receiver must run inside
		// that application class.
		locApp=(LocationApplication) context.getApplicationContext();
        //获取状态管理类对象
        ConnectivityManager connectivityManager = (ConnectivityManager) 
                context.getSystemService(Context.CONNECTIVITY_SERVICE); 
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // A null result means no network is up, so nothing is flushed.
        if(activeNetInfo != null){
        	try{
        		locApp.flushLoc();
        	}catch (Exception e){
        		e.printStackTrace();
        		Log.i("location已经关闭", "location已经关闭");
        	}
		
		}
	}

}
