/*
 * Shows a splash screen. It sets up the shared Universal Image Loader and fades in a remote image
 * cached only in memory, then after four seconds opens either WhatsnewPagesA or MainActivity and
 * finishes itself. The choice rests on the anim_first_run flag in the clicksum preferences, which
 * defaults to true and is set to false the first time it sends the user to WhatsnewPagesA. Leaving
 * early cancels the pending switch in onDestroy.
 */
package com.evbeto.ldt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class WelcomeA extends Activity {
	private ImageView imageView;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	private SharedPreferences.Editor editor;
	/**
	 * Read once in onCreate; true when the key has never been written.
	 */
	private boolean anim_first;
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.strat);
		
		editor = getSharedPreferences("clicksum", MODE_PRIVATE).edit();				
		anim_first = getSharedPreferences("clicksum", MODE_PRIVATE).getBoolean("anim_first_run", true);	
		
		// Loads run below normal thread priority with the newest request first. Only one size per
		// image is kept in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())	// 设置磁盘缓存文件名称
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		
		// Must run before displayImage, which uses this configuration.
		imageLoader.init(config);
		
		String imageUrl = "http://www.app-host.example/dian/evbeto.jpg";
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)		// 设置下载的图片是否缓存在内存中
				.cacheOnDisc(false)			// 设置下载的图片是否缓存在SD卡中
				.displayer(new FadeInBitmapDisplayer(1000))
				.build();

		imageView = (ImageView) findViewById(R.id.start_image);
		// Loads asynchronously; the four-second delay below starts at once and does not wait for
		// the image.
		imageLoader.displayImage(imageUrl, imageView, options);
		
		handler.postDelayed(new Runnable() {
			public void run() {
				
				if (anim_first) {
					// The flag is committed before leaving, so every later launch goes straight to
					// MainActivity.
					editor.putBoolean("anim_first_run", false).commit();
					Intent intent = new Intent(WelcomeA.this, WhatsnewPagesA.class);
					startActivity(intent);
					WelcomeA.this.finish();
				} else {
					Intent mainIntent = new Intent(WelcomeA.this, MainActivity.class);
					WelcomeA.this.startActivity(mainIntent);
					WelcomeA.this.finish();
				}
			}
		}, 4000);	// 延迟4秒钟
	}

	@Override
	protected void onDestroy() {
		// 提前离开时不再打开下一个界面
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
