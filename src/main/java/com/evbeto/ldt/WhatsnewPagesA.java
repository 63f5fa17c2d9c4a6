/*
 * First-run guide. It inflates three page layouts up front, adds one dot per page to viewPoints,
 * and serves the prebuilt views through a PagerAdapter. Selecting a page highlights only its dot.
 * The start button on the last page opens MainActivity and finishes the guide, so back does not
 * return to it.
 */
package com.evbeto.ldt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

/** 首次运行时的引导页，最后一页的按钮进入主界面 */
public class WhatsnewPagesA extends Activity {
	private View[] pages;
	private ImageView[] points;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewpagers);
		int[] layouts = { R.layout.viewpager01, R.layout.viewpager02, R.layout.viewpager06 };
		pages = new View[layouts.length];
		points = new ImageView[layouts.length];
		LinearLayout viewPoints = (LinearLayout) findViewById(R.id.viewPoints);
		for (int i = 0; i < layouts.length; i++) {
			pages[i] = getLayoutInflater().inflate(layouts[i], null);
			points[i] = new ImageView(this);
			points[i].setImageResource(i == 0 ? R.drawable.dot_focus : R.drawable.dot_blur);
			viewPoints.addView(points[i]);
		}
		// The start button is looked up only in the last page, so that layout must contain
		// R.id.start_btn.
		pages[layouts.length - 1].findViewById(R.id.start_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(WhatsnewPagesA.this, MainActivity.class));
				finish();
			}
		});
		ViewPager guidePagers = (ViewPager) findViewById(R.id.guidePagers);
		guidePagers.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns each page view as its own key, so identity is the match.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The same cached view is added again each time. This works because destroyItem
				// removes it from the container first.
				container.addView(pages[position]);
				return pages[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		guidePagers.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < points.length; i++) {
					points[i].setImageResource(i == position ? R.drawable.dot_focus : R.drawable.dot_blur);
				}
			}
		});
	}
}
