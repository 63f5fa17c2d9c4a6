/*
 * Binds a list of Keywords items to rows inflated from a given layout, reusing recycled rows
 * through a ViewHolder stored in each row's tag. Each row's delete button gets a listener that
 * reports the click to the supplied Handler as a Message. Its what field is the click code, arg1
 * is the row position, and its Bundle carries the item under the "keywords" key. The Handler's
 * owner decides what the click does.
 */
package com.evbeto.ldt.person;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evbeto.ldt.Keywords;
import com.evbeto.ldt.R;

import java.util.List;

public class MyKeywordsAdapter extends ArrayAdapter<Keywords> {
	private int resourceId;
	/**
	 * Set to the current row's item on each getView call, then read while that row is filled.
	 */
	private Keywords keywords;
	private List<Keywords> list;

	/**
	 * Click codes placed in Message.what; only CLICK_BUTTON_DELETE is sent by this adapter.
	 */
	public static final int CLICK_BUTTON_TEL = 0;
	public static final int CLICK_BUTTON_GO = 1;
	public static final int CLICK_INDEX_NAME = 2;
	public static final int CLICK_BUTTON_DELETE = 3;
	public static final String BUNDLE_KEY_LIDATA = "keywords";

	private Handler mHandle;

	public MyKeywordsAdapter(Context context, int textViewResourceId,
			List<Keywords> objects, Handler myHandler) {
		super(context, textViewResourceId, objects);
		resourceId = textViewResourceId;
		mHandle = myHandler;
		// Kept so the click listener can fetch the item at the position it captured.
		this.list = objects;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		keywords = getItem(position);

		ViewHolder viewHolder;
		// Inflation and findViewById run only for a new row; recycled rows reuse the holder kept
		// in their tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(resourceId,
					null);
			viewHolder.keywordsImage = (ImageView) convertView
					.findViewById(R.id.mark);
			viewHolder.keywordscontent = (TextView) convertView
					.findViewById(R.id.keywords);
			viewHolder.price_bt = (TextView) convertView
					.findViewById(R.id.price_bt);
			viewHolder.price = (TextView) convertView.findViewById(R.id.price);
			viewHolder.is_send = (TextView) convertView
					.findViewById(R.id.is_send);
			viewHolder.description = (TextView) convertView
					.findViewById(R.id.description);
			viewHolder.address = (TextView) convertView
					.findViewById(R.id.address);
			viewHolder.smile_num = (TextView) convertView
					.findViewById(R.id.smile_num);
			viewHolder.delete = (Button) convertView.findViewById(R.id.delete);
			viewHolder.smile = (ImageView) convertView
					.findViewById(R.id.xiaolian);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.keywordscontent.setText(keywords.getKeywords());
		viewHolder.price.setText(keywords.getPrice());
		viewHolder.is_send.setText(keywords.getIs_send());
		viewHolder.description.setText(keywords.getDescription());
		viewHolder.address.setText(keywords.getAddress());
		viewHolder.smile_num.setText(keywords.getSmile_num());
		// A fresh listener is set on every bind, so a recycled row's button reports its current
		// position rather than the one it had before.
		viewHolder.delete
				.setOnClickListener(new OnItemChildClickListener(
						CLICK_BUTTON_DELETE, position));
		return convertView;
	}

	private static class ViewHolder {
		ImageView keywordsImage, smile;
		TextView keywordscontent, price_bt, price, is_send, description,
				address, smile_num;
		Button call, delete;
	}

	// 监听类
	private class OnItemChildClickListener implements View.OnClickListener {

		private int clickIndex;
		private int position;

		public OnItemChildClickListener(int clickIndex, int position) {
			this.clickIndex = clickIndex;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Message msg = new Message();
			msg.what = clickIndex;
			msg.arg1 = position;

			Bundle b = new Bundle();
			// For example, tapping delete on row 5 sends what=3 (CLICK_BUTTON_DELETE), arg1=5 and
			// list.get(5) under "keywords".
			b.putSerializable(BUNDLE_KEY_LIDATA, list.get(position));
			msg.setData(b);

			mHandle.sendMessage(msg);
		}
	}
}
