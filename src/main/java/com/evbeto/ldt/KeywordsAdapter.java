/*
 * Binds a list of Keywords records into recycled row views and forwards taps on each row's call
 * and go buttons to a Handler. getView fills a cached ViewHolder from the record at the given
 * position and attaches new listeners that carry that position. A tap builds a Message with the
 * button code in what and the position in arg1, plus a Bundle holding the tapped record. The
 * receiving Handler decides what each tap does.
 */
package com.evbeto.ldt;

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

import java.util.List;

public class KeywordsAdapter extends ArrayAdapter<Keywords> {
  /**
   * Layout resource that is inflated for each new row. It arrives through the textViewResourceId
   * argument.
   */
  private int resourceId;
  /**
   * Overwritten on every getView call, so it only holds the row currently being bound. Listeners
   * do not read it; they look the record up in list by position instead.
   */
  private Keywords keywords;
  private Handler mHandle;
  /**
   * This is the same list reference handed to ArrayAdapter. A listener reads its record from here
   * at tap time, not at bind time.
   */
  private List<Keywords> list;
  public KeywordsAdapter(Context context, int textViewResourceId, List<Keywords> objects,Handler mHandle) {
	  super(context, textViewResourceId, objects);
      resourceId = textViewResourceId;
      this.mHandle = mHandle;
      this.list=objects;
  }
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
	    keywords = getItem(position);
	    View view;
        ViewHolder viewHolder;
        
        // Only a freshly inflated view needs the findViewById lookups. Storing the holder as the
        // view's tag lets a recycled row skip them and just rebind its text.
        if(convertView == null) {
          viewHolder = new ViewHolder();
          view = LayoutInflater.from(getContext()).inflate(resourceId, null);
	      viewHolder.keywordsImage = (ImageView) view.findViewById(R.id.mark);
	      viewHolder.keywordscontent = (TextView) view.findViewById(R.id.keywords);
	      viewHolder.price_bt = (TextView) view.findViewById(R.id.price_bt);
	      viewHolder.price = (TextView) view.findViewById(R.id.price);
	      viewHolder.is_send = (TextView) view.findViewById(R.id.is_send);
	      viewHolder.description = (TextView) view.findViewById(R.id.description);
	      viewHolder.address = (TextView) view.findViewById(R.id.address);
	      viewHolder.smile_num = (TextView) view.findViewById(R.id.smile_num);
	      viewHolder.go = (Button) view.findViewById(R.id.go);
	      viewHolder.smile = (ImageView) view.findViewById(R.id.xiaolian);
	      viewHolder.call = (Button) view.findViewById(R.id.call);
	      viewHolder.contact = (TextView) view.findViewById(R.id.contact);
	      viewHolder.julinum = (TextView) view.findViewById(R.id.julinum);
          view.setTag(viewHolder);
        } else {
          view = convertView;
          viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.keywordscontent.setText(keywords.getKeywords());
        viewHolder.price.setText(keywords.getPrice());
        viewHolder.is_send.setText(keywords.getIs_send());
        viewHolder.description.setText(keywords.getDescription());
        viewHolder.address.setText(keywords.getAddress());
        viewHolder.smile_num.setText(keywords.getSmile_num());
        viewHolder.contact.setText(keywords.getContact());
        viewHolder.julinum.setText("约"+keywords.getRange()+"米");
        // Listeners are replaced on every bind because a recycled view still carries the previous
        // row's listeners. Without this, a tap would report the old position and the wrong record.
        viewHolder.call.setOnClickListener(new OnItemChildClickListener(CLICK_BUTTON_TEL ,position));
        viewHolder.go.setOnClickListener(new OnItemChildClickListener(CLICK_BUTTON_GO ,position));
        return view;
	}

  private static class ViewHolder{
	   ImageView keywordsImage;
	   TextView keywordscontent;
	   TextView price_bt;
	   TextView price;
	   TextView is_send;
	   TextView contact;
	   TextView description;
	   ImageView smile;
	   TextView smile_num;
	   TextView address;
	   Button go;
	   Button call;
	   TextView julinum;
	  }
  /**
   * Pairs a button code with a row position, so one listener class serves both the call and go
   * buttons.
   */
  private class OnItemChildClickListener implements View.OnClickListener { 
      private int clickIndex;
      private int position;
      public OnItemChildClickListener(int clickIndex,int position) {
          this.clickIndex = clickIndex;
          this.position = position;
      }
      public void onClick(View v) {
          Message msg = new Message();
          msg.what = clickIndex;
          msg.arg1 = position;
          Bundle bb = new Bundle();
          // The record is looked up when the button is tapped. If the list has shrunk below the
          // stored position, list.get throws IndexOutOfBoundsException.
          bb.putSerializable(BUNDLE_KEY_LIDATA, list.get(position));
          msg.setData(bb);
          // The Handler receives this on its own thread's message queue. It tells call from go by
          // comparing what against the constants below.
          mHandle.sendMessage(msg);
      }
  }
  /**
   * Codes placed in Message.what. Any Handler that receives these messages must compare against
   * these same values.
   */
  protected static final int CLICK_BUTTON_TEL = 0;
  protected static final int CLICK_BUTTON_GO = 1;
  protected static final int CLICK_INDEX_NAME = 2;
  /**
   * Key under which the tapped record is stored in the message's data Bundle. The receiver must
   * read it back with this same key.
   */
  protected static final String BUNDLE_KEY_LIDATA = "keywords";
}
