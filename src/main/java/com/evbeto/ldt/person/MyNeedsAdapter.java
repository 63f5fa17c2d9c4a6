/*
 * Binds Needs items to rows inflated from a given layout, filling in need text, description,
 * publish time and cut-off time. Recycled rows are reused through a ViewHolder kept in the row
 * tag. The delete button on each row sends a Message to the supplied Handler, with what set to
 * CLICK_BUTTON_DELETE, arg1 set to the position and the item placed in a Bundle under "needs".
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

import com.evbeto.ldt.Needs;
import com.evbeto.ldt.R;

import java.util.List;

public class MyNeedsAdapter extends ArrayAdapter<Needs> {
	private int resourceId;
	private List<Needs> list;

	/**
	 * Click codes for Message.what; only CLICK_BUTTON_DELETE is sent here, and the first two are
	 * visible only within the package and to subclasses.
	 */
	protected static final int CLICK_BUTTON_TEL = 0;
	protected static final int CLICK_BUTTON_GO = 1;
	public static final int CLICK_INDEX_NAME = 2;
	public static final int CLICK_BUTTON_DELETE = 3;
	public static final String BUNDLE_KEY_LIDATA = "needs";

	private Handler mHandle;

	public MyNeedsAdapter(Context context, int textViewResourceId,
			List<Needs> objects, Handler myHandler) {
		super(context, textViewResourceId, objects);
		resourceId = textViewResourceId;
		mHandle = myHandler;
		this.list = objects;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Needs needs = getItem(position);

		ViewHolder viewHolder;
		// New rows are inflated and their views looked up once; recycled rows take their holder
		// from the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(resourceId,
					null);
			viewHolder.needsImage = (ImageView) convertView
					.findViewById(R.id.mark);
			viewHolder.needscontent = (TextView) convertView
					.findViewById(R.id.needs);
			viewHolder.needs_des = (TextView) convertView
					.findViewById(R.id.need_des);
			viewHolder.need_pub_time = (TextView) convertView
					.findViewById(R.id.need_put_time);
			viewHolder.cut_off_time = (TextView) convertView
					.findViewById(R.id.cut_off_time);
			viewHolder.delete = (Button) convertView.findViewById(R.id.delete);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.needscontent.setText(needs.getNeed());
		viewHolder.needs_des.setText(needs.getNeed_des());
		viewHolder.need_pub_time.setText(needs.getPub_need_time());
		viewHolder.cut_off_time.setText(needs.getCut_off_time());
		// Rebinding the listener on every call keeps a recycled row's button tied to its current
		// position.
		viewHolder.delete.setOnClickListener(new OnItemChildClickListener(
				CLICK_BUTTON_DELETE, position));

		return convertView;
	}

	private static class ViewHolder {
		ImageView needsImage;
		TextView needscontent, needs_des, need_pub_time, cut_off_time;
		Button delete;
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
			// The item is looked up at click time, so it reflects the list at that moment; for
			// example, a click on row 2 sends list.get(2).
			b.putSerializable(BUNDLE_KEY_LIDATA, list.get(position));
			msg.setData(b);

			mHandle.sendMessage(msg);
		}
	}
}
