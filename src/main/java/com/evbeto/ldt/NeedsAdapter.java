/*
 * Binds Needs rows to list item views built from the given layout and turns call-button taps into
 * messages for the handler passed in. getView reuses row views through a ViewHolder kept in the
 * view's tag, fills four text fields from the row and attaches a fresh OnItemChildClickListener
 * for that position. On a tap the listener posts a Message whose what is the click code, whose
 * arg1 is the position and whose Bundle holds the row under BUNDLE_KEY_LIDATA.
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

/**
 * 需求视图显示的适配器
 *
 */
public class NeedsAdapter extends ArrayAdapter<Needs> {

    private int resourceId;//资源编号
    /**
     * The same list object passed to ArrayAdapter, kept so the click listener can read rows
     * directly.
     */
    private List<Needs> list;//信息队列建立
    private Handler mHandle;//消息句柄
    /**
     * Click codes travel as Message.what; getView attaches listeners only with CLICK_BUTTON_TEL.
     */
    protected static final int CLICK_BUTTON_TEL = 0;//拨打电话按键对应的点击选项编号
    protected static final int CLICK_BUTTON_GO = 1;//去往地点的按键对应点击选项编号
    protected static final int CLICK_INDEX_NAME = 2;//中央文字label的选中选项编辑
    /**
     * The handler receiving the message must read the row with this same key.
     */
    protected static final String BUNDLE_KEY_LIDATA = "needs";//消息中存放实例对象的标识码

    public NeedsAdapter(Context context, int resource, List<Needs> objects, Handler mHandle) {//构造函数
        super(context, resource, objects);
        resourceId = resource;//获取资源编号
        this.mHandle = mHandle;//获取消息句柄
        list = objects;//获取信息队列
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {//获取视图函数
        Needs needs = getItem(position);//获取该位置的需求对象
        View view;//当前项的视图对象
        ViewHolder viewHolder;//获取到显示层对象
        // The holder is built only for a freshly inflated view; reused views carry it in their
        // tag, so findViewById runs once per row view.
        if (convertView == null) {//该对象为空的时候
            viewHolder = new ViewHolder();//初始化显示层句柄
            view = LayoutInflater.from(getContext()).inflate(resourceId, null);//根据资源ID建立视图对象
            viewHolder.needscontent = (TextView) view.findViewById(R.id.needs);//设置对象获取根据与资源ID及其对应标号
            viewHolder.needsImage = (ImageView) view.findViewById(R.id.mark);//同上
            viewHolder.needs_des = (TextView) view.findViewById(R.id.need_des);//设置对象获取根据与资源ID及其对应标号
            viewHolder.need_pub_time = (TextView) view.findViewById(R.id.need_put_time);//设置对象获取根据与资源ID及其对应标号
            viewHolder.cut_off_time = (TextView) view.findViewById(R.id.cut_off_time);
            
            viewHolder.call = (Button) view.findViewById(R.id.call);//拨打电话按钮对象的获取
            
            view.setTag(viewHolder);//设定本地的显示层标签为显示层，这样可以快速显示
        } else {//对象不为空时复用
            view = convertView;//资源对象等于父视图对象
            viewHolder = (ViewHolder) view.getTag();//显示层对象从父视图页面中传过来
        }
        viewHolder.needscontent.setText(needs.getNeed());//设置内容视图的对应内部文字
        viewHolder.needs_des.setText(needs.getNeed_des());
        viewHolder.need_pub_time.setText(needs.getPub_need_time());
        viewHolder.cut_off_time.setText(needs.getCut_off_time());
        // A new listener is set on every bind because a reused view may now show another position;
        // setOnClickListener replaces the earlier one.
        viewHolder.call.setOnClickListener(new OnItemChildClickListener(CLICK_BUTTON_TEL, position));//电话按钮的监听
        	
        return view;
    }

    private class OnItemChildClickListener implements View.OnClickListener {//子控件点击监听，将点击事件发送给消息句柄

        private int position;
        private int clickIndex;

        public OnItemChildClickListener(int clickIndex, int position) {//初始化
            this.clickIndex = clickIndex;//获取到进入的计数
            this.position = position;//获取到位置编码
        }

        @Override
        public void onClick(View v) {//内部图标选中时的操作
            Message msg = new Message();//初始化消息
            msg.what = this.clickIndex;//设置消息的处理机制
            msg.arg1 = position;//设置消息对应的位置
            Bundle b = new Bundle();//设置消息携带的数据
            // The row is read when the button is tapped, using the position captured at bind time.
            b.putSerializable(BUNDLE_KEY_LIDATA, list.get(position));//获取实例化需求对象
            msg.setData(b);//消息设定
            mHandle.sendMessage(msg);//发送消息
        }

    }

    private static class ViewHolder {//列表项控件的缓存类
        ImageView needsImage;
        Button call;
        TextView needscontent;
        TextView needs_des;
        TextView need_pub_time;
        TextView cut_off_time;
    }

}
