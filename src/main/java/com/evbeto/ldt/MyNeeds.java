/*
 * Shows the logged-in user's own needs in a list and lets the user delete one. onCreateView starts
 * a query through initOverlay. sendRequest runs the HTTP call on a worker thread, cuts the JSON
 * out of the page and posts a result code to handler, which rebuilds needs_list and refreshes the
 * adapter or shows a dialog. Delete clicks arrive from the adapter on mHandle, which records the
 * row in del_need and calls deletesendRequest; its worker posts DELETE_SUCCESS with that row, or
 * another code, back to handler. needs_list is shared by reference with the adapter and is changed
 * only inside handler, each time followed by notifyDataSetChanged.
 */
package com.evbeto.ldt;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.evbeto.ldt.net.MyselfUtils;
import com.evbeto.ldt.person.MyNeedsAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyNeeds extends Fragment {
	    /**
	     * These codes and SERERR, SELECT_SUCCESS and SELECT_FAIL are all cases of one switch in
	     * handler, so any new code must differ from every one of them.
	     */
	    static final int DELETE_SUCCESS = 10;//删除成功标识码
	    static final int DELETE_FAILED = 11;//删除失败标识码
	    static final int GETDATA_EXCEPTION = 5;//获取数据异常标识码
	    static final int CONNECT_EXCEPTION = 6;//连接服务器异常标识码
	    static final int CODE_EXCEPTION = 7;//不支持的编码异常标识码
	private ListView listView;//列表视图的声明
	private List<Needs> needs_list = new ArrayList<Needs>();//存放需求列表物件的列表对象声明
	/**
	 * Holds at most the first 20 rows of a load; rows from index 20 on exist only in needs_list,
	 * and slots past the current row count keep what an earlier, longer load wrote.
	 */
	private Needs[] needs_sigle = new Needs[20];//建立需求数组
	private final int SERERR = 777;//服务器发生异常时的标识码
	private static final int SELECT_SUCCESS = 1;//查询成功标识码
	private static final int SELECT_FAIL = 2;//查询失败标识码
	/**
	 * Latest query reply text; written by sendRequest on its worker thread, then replaced in
	 * handler by the string carried in the SELECT_SUCCESS message.
	 */
	String postParams_ldt;
	private String editor_username;//登录成功后获取的该用户用户名

	private Context context;//内容信号接口声明
	private Needs del_need;//待删除的需求
	private Handler mHandle;//列表项点击消息句柄


	/**
	 * Each fragment's own adapter, made in its onCreate.
	 */
	public MyNeedsAdapter myneedsAdapter;//管理适配器的声明
	private MineActivity mineActivity;
	
	
/**
 * Receives every result code from both worker threads; being built with the no-argument Handler
 * constructor, it runs on the Looper of the thread that created the fragment.
 */
Handler handler;//消息句柄声明


/**
 * Reads the saved username once, so initOverlay queries for the login in effect when this fragment
 * was built. Both handlers are created here, so they exist before any request thread posts to
 * them.
 */
public MyNeeds() {//构造方法
	editor_username = LocationApplication.sp.getString("log_username", "");

	//列表项点击事件处理
   mHandle = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Only CLICK_BUTTON_DELETE starts a delete. del_need is overwritten for every message;
			// each delete request keeps its own need for DELETE_SUCCESS.
			Bundle bundle = msg.getData();
			// The adapter puts the clicked row under BUNDLE_KEY_LIDATA.
			Needs data = (Needs) bundle.getSerializable(MyNeedsAdapter.BUNDLE_KEY_LIDATA);
			del_need = data;
			switch (msg.what) {
			case MyNeedsAdapter.CLICK_BUTTON_DELETE://删除需求
				Log.i("删除我的需求操作","这里执行到了");
				Map<String, String> map = new HashMap<String, String>();
        		// Only the id goes to the server, as a string, e.g. a row with nid 42 sends
        		// nid=42.
        		map.put("nid", String.valueOf(data.getNid()));
				deletesendRequest(map);
				break;

			default:
				break;
			}
		}
	};

    //主消息句柄定义
    handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs for every result code before the switch, including codes that fall to default.
            MyselfUtils.apphandler.sendEmptyMessage(1);
            switch (msg.what) {
                //数据读取成功
                case SELECT_SUCCESS:
                    postParams_ldt = (String) msg.obj;//服务器返回的内容赋给成员变量
                    if (postParams_ldt == null) {//当服务器没能提交任何返回值时的处理
                        Log.i("postParams_ldt是：","postParams_ldt是空值");
                        Toast.makeText(context, "未成功获取对象，请联系工作人员检查服务器,谢谢！",
                                Toast.LENGTH_SHORT).show();
                        return;
                    } else if (!postParams_ldt.contains("success")) {//未查询到想要的字段
                        Log.i("postParams_ldt是：","postParams_ldt不是空值，但未成功获取数据");
                        Toast.makeText(context, "获取数据出错,请联系工作人员，谢谢！",
                                Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        
                        try {
                        	
                        	JSONObject my_json = new JSONObject(postParams_ldt);
                        	JSONArray needs = my_json.getJSONArray("myneeds");
                        	
                        	int j_num = needs.length();
                            
                            // An empty array returns before needs_list is cleared, so the rows
                            // from the previous load stay on screen.
                            if (j_num == 0) {//当服务器没能提交任何返回值时的处理
                                Toast.makeText(context, "抱歉，得到了0条数据，我们将努力提交信息，请持续关注更新！",
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }else{
                                // 每次查询都是该用户的全部需求，先清空旧的行
                                needs_list.clear();
                                for (int i = 0; i < j_num; i++) {
                                    JSONObject need = needs.getJSONObject(i);
                                    Log.i("needs是：",String.valueOf(need));
                                    // Every field is read with getString and nid is parsed from
                                    // its string form, so a row with "nid":"42" gives getNid() 42.
                                    // Constructor order is need, username, need_des,
                                    // pub_need_time, need_type, nid, until_time.
                                    Needs need_item = new Needs(need.getString("need"),need.getString("username"), need.getString("need_des"),
                                    		need.getString("pub_need_time"),need.getString("need_type"),Integer.valueOf(need.getString("nid")),need.getString("until_time"));
                                    // For a load of 25 rows this writes slots 0 to 19 only; rows
                                    // 20 to 24 are still added to needs_list below.
                                    if (i < needs_sigle.length) {
                                        needs_sigle[i] = need_item;
                                    }
                                    //对需求队列的数据进行修改
                                    needs_list.add(need_item);

                                   

                                }
                                //更新任务列表
                                myneedsAdapter.notifyDataSetChanged();

                            }
                            

                        } catch (
                                JSONException e
                                )
                        {
                            // A JSON error midway leaves the rows parsed so far in needs_list; the
                            // bad row and the rows after it are dropped.
                            e.printStackTrace();
                            Log.i("json问题", "json对象问题");
                            // 已加入的行也要显示出来
                            myneedsAdapter.notifyDataSetChanged();
                        }

                        // Reached after a full parse and after a caught JSON error, but not after
                        // the early returns above.
                        Log.i("接收到的json字符串", postParams_ldt);
                        Log.i("这里执行了吗？","确实执行了");

                    }
                    break;

                case SELECT_FAIL:
                	// The dialog is skipped when the fragment is detached or its activity is
                	// finishing, since it needs a live activity window; every dialog case below
                	// uses the same guard.
                	if (getActivity() != null && !getActivity().isFinishing()){
                    MyselfUtils.tipAlert(context, "查询失败", "查询失败，您尚未发布有效需求信息",
    						false, "确定").show();
                	}
                    break;

                case GETDATA_EXCEPTION://获取数据异常
                	if (getActivity() != null && !getActivity().isFinishing()){
                    MyselfUtils.tipAlert(context, "出现异常", "获取数据出现异常，请联系工作人员进行解决！谢谢",
    						false, "确定").show();
                	}
                    break;

                case CONNECT_EXCEPTION://连接服务器超时
                	if (getActivity() != null && !getActivity().isFinishing()){
                    MyselfUtils.tipAlert(context, "出现异常", "连接服务器超时，请检查网络后重试，谢谢！",
    						false, "确定").show();
                	}
                    break;

                case CODE_EXCEPTION://不支持的编码异常
                	if (getActivity() != null && !getActivity().isFinishing()){
                    MyselfUtils.tipAlert(context, "出现异常", "不支持的代码异常，请联系工作人员进行解决！谢谢",
    						false, "确定").show();
                	}
                    break;

                case SERERR:
                	if (getActivity() != null && !getActivity().isFinishing()){
                    MyselfUtils.tipAlert(context, "提示", "服务器配置有异常，请联系工作人员，谢谢！",
    						false, "确定").show();
                	}
                    break;
                //删除成功
                case DELETE_SUCCESS:
                	if (getActivity() != null && !getActivity().isFinishing()){
                    MyselfUtils.tipAlert(context, "删除成功", "该需求已经删除。",
    						false, "确定").show();
                    // Removal and refresh happen only inside the isFinishing guard. If the
                    // activity is finishing, the row stays in needs_list. The reply carries the
                    // need that its request deleted.
                    needs_list.remove(msg.obj);
                    // The remove above matches by identity, because Needs does not override
                    // equals; if no element is that same instance, the list is unchanged yet still
                    // refreshed.
                    myneedsAdapter.notifyDataSetChanged();
                	}
                	break;

                //删除失败
                case DELETE_FAILED:
                	if (getActivity() != null && !getActivity().isFinishing()){
                    MyselfUtils.tipAlert(context, "删除失败", "删除失败，您可以联系管理员以查明原因。",
    						false, "确定").show();
                	}
                	break;
                	
				default:
					break;
            }

            super.handleMessage(msg);
        }
    };

	

}

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
        // mineActivity is a cast of the same activity, so hosting this fragment in anything but a
        // MineActivity throws ClassCastException here.
        context =getActivity();
        mineActivity = (MineActivity) getActivity();

       if(context!=null&&mineActivity !=null){
    	   
        
		// The adapter gets needs_list itself and mHandle, so handler's list changes show after
		// notifyDataSetChanged and its delete clicks reach mHandle. When the activity is null,
		// myneedsAdapter is not built.
		myneedsAdapter = new MyNeedsAdapter(context, R.layout.manage_needs , needs_list, mHandle);//初始化管理适配器
		MyselfUtils.progressInit(context);
		}else{
			Toast.makeText(context, "您当前使用的应用获取参数错误，请您返回上一级界面重新操作。",
					Toast.LENGTH_SHORT).show();
		}
}



@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.myneeds, container, false);//载入布局
    listView = (ListView) view.findViewById(R.id.needs_list);//获取到列表视图
    // onCreate runs before onCreateView, so myneedsAdapter has already been set when it is
    // attached here.
    listView.setAdapter(myneedsAdapter);//适配器加载
    // Starts a new query every time the view is created, so returning to this fragment after its
    // view was destroyed reloads the list.
    initOverlay();

    return view;
}

/**
 * Posts the username map to MineActivity.myneedspath on a new thread and turns the outcome into
 * one message: SELECT_SUCCESS with the JSON text if "myneeds" has rows, SELECT_FAIL if it is
 * empty, SERERR for a status other than 200, and CODE_EXCEPTION, CONNECT_EXCEPTION or
 * GETDATA_EXCEPTION for the caught exceptions.
 */
private void sendRequest(final Map<String, String> map) {
    // 开辟子线程
    new Thread(new Runnable() {

        @Override
        public void run() {

            try {

                HttpURLConnection urlConnection = MyselfUtils.httpInit(map, MineActivity.myneedspath);//初始化http
                // 得到请求的返回码

                if (urlConnection.getResponseCode() == 200) {
                    InputStream inptStream = urlConnection.getInputStream();//得到输入流
                    postParams_ldt = MyselfUtils.dealResponseResult(inptStream);
                    Log.i("截取前的返回值", postParams_ldt+"<br/>");
                    try {
                        // Keeps the text from the first {"state" up to just before the first
                        // </body>, so <body>{"state":"success","myneeds":[]}</body> yields
                        // {"state":"success","myneeds":[]}. If either marker is missing or </body>
                        // comes first, substring throws and the full reply is parsed as it is.
                        postParams_ldt = postParams_ldt.substring(postParams_ldt.indexOf("{\"state\""), postParams_ldt.indexOf("</body>"));//对返回值进行截取
                    } catch (
                            IndexOutOfBoundsException e
                            )
                    {
                        e.printStackTrace();
                        Log.i("json字符串越界异常","服务器端执行代码后出现越界异常");
                    }
                    Log.i("json数据", postParams_ldt);


                    // This parse only chooses between SELECT_SUCCESS and SELECT_FAIL; handler
                    // parses the same text again to build the rows.
                    JSONObject my_json = new JSONObject(postParams_ldt);
                    JSONArray auth = my_json.getJSONArray("myneeds");
                    Log.i("获取的json数据是", String.valueOf(auth));
                    
                    if( auth.length()> 0){//成功查询到该用户的需求
                        Message msg = Message.obtain();
                        msg.what = SELECT_SUCCESS;
                        msg.obj = postParams_ldt;
                        handler.sendMessage(msg);
                    } else {//未查询到需求
                        Message msg = Message.obtain();
                        msg.what = SELECT_FAIL;
                        handler.sendMessage(msg);
                    }
                    Log.i("定位结束","百度定位结束");
                } else {//提交不成功
                    Log.i("定位结束","百度定位结束");
                    Message msg = Message.obtain();
                    msg.what = SERERR;
                    handler.sendMessage(msg);
                }

            } catch (
                    UnsupportedEncodingException e
                    )
            {
                // This catch precedes the IOException one because UnsupportedEncodingException is
                // a subclass of IOException; listed after it, this catch would not compile.
                e.printStackTrace();
                Log.i("提交不成功", "有一场 ");
                Message msg = Message.obtain();
                msg.what = CODE_EXCEPTION;
                handler.sendMessage(msg);


            } catch (
                    IOException e
                    )
            {
                // Covers connection and read failures. It is reported as CONNECT_EXCEPTION, which
                // handler shows as a timeout.
                e.printStackTrace();
                Log.i("提交不成功", "有三场 ");
                Message msg = Message.obtain();
                msg.what = CONNECT_EXCEPTION;
                handler.sendMessage(msg);

            } catch (
                    JSONException e
                    ) {
                // Also covers a reply whose cut-out text is not JSON or has no "myneeds" array,
                // since getJSONArray throws for a missing key.
                e.printStackTrace();
                Log.i("json问题", "json对象问题");
                Message msg = Message.obtain();
                msg.what = GETDATA_EXCEPTION;
                handler.sendMessage(msg);


            }
        }

    }).start();

   }

/**
 * Posts the nid map to MineActivity.deleteneedpath on a new thread and reports to handler
 * DELETE_SUCCESS with the row captured from del_need, or DELETE_FAILED, SERERR, CODE_EXCEPTION or
 * CONNECT_EXCEPTION.
 */
private void deletesendRequest(final Map<String, String> map) {
    // 本次删除的需求
    final Needs need = del_need;
    // 开辟子线程
    new Thread(new Runnable() {

        @Override
        public void run() {

            try {

                HttpURLConnection urlConnection = MyselfUtils.httpInit(map, MineActivity.deleteneedpath);//初始化http
                // 得到请求的返回码

                if (urlConnection.getResponseCode() == 200) {
                    InputStream inptStream = urlConnection.getInputStream();//得到输入流
                    String postParams_post = MyselfUtils.dealResponseResult(inptStream);
                    Log.i("截取前的返回值", postParams_post);
                    try {
                        // Starts six characters after the start of the first <div>, the
                        // five-character tag plus one more, and stops before </div>: for <div>
                        // delete need success</div> the start is 6 and the result is delete need
                        // success. If substring throws, the whole reply is kept.
                        postParams_post = postParams_post.substring(postParams_post.indexOf("<div>")+6, postParams_post.indexOf("</div>"));//对返回值进行截取
                    } catch (
                            IndexOutOfBoundsException e
                            )
                    {
                        e.printStackTrace();
                        Log.i("字符串越界异常","服务器端执行代码后出现越界异常");
                    }

                    Log.i("截取后的返回值", postParams_post);

                    // A substring test, so it also matches when the marker sits inside a longer
                    // message or in an uncut reply.
                    if( postParams_post.contains("delete need success")){//删除成功
                    	Log.i("删除成功的标记", "删除成功了");
                        Message msg = Message.obtain();
                        msg.what = DELETE_SUCCESS;
                        msg.obj = need;
                        handler.sendMessage(msg);
                    } else {//删除失败
                        // No row is attached, so a failed delete leaves needs_list as it was.
                        Message msg = Message.obtain();
                        msg.what = DELETE_FAILED;
                        handler.sendMessage(msg);
                    }

                } else {//提交不成功
                    Log.i("注册结束", "注册结束，不成功");
                    Message msg = Message.obtain();
                    msg.what = SERERR;
                    handler.sendMessage(msg);
                }

            } catch (
                    UnsupportedEncodingException e
                    )
            {
                // As in sendRequest, a failed delete is reported as CODE_EXCEPTION or
                // CONNECT_EXCEPTION and the need stays in the list.
                e.printStackTrace();
                Log.i("提交不成功", "有一场 ");
                Message msg = Message.obtain();
                msg.what = CODE_EXCEPTION;
                handler.sendMessage(msg);

            } catch (
                    IOException e
                    )
            {
                e.printStackTrace();
                Log.i("提交不成功", "有三场 ");
                Message msg = Message.obtain();
                msg.what = CONNECT_EXCEPTION;
                handler.sendMessage(msg);
            }
        }

    }).start();

   }

/**
 * Builds the one-entry map with editor_username under "username" and starts sendRequest; the reply
 * replaces needs_list through handler.
 */
public void initOverlay() {
    Map<String, String> map = new HashMap<String, String>();
    map.put("username", editor_username);
    sendRequest(map);

}

/**
 * Worker threads already started keep running after this; their messages still reach handler,
 * whose dialog cases check getActivity first.
 */
@Override
public void onDestroy() {
    super.onDestroy();
 

}


}
