/*
 * Shows a list of needs fetched from a server and lets the user load more, log in, and dial the
 * person who published a need. onCreate builds the adapter over needs_list, then initOverlay sends
 * the first request with fromnum 0, and each pull-down adds 8 to fromnum and requests again.
 * sendRequest runs the HTTP call on a new thread and reports the outcome only as a message to
 * handler. handler parses the JSON on the UI thread, appends rows to needs_list and notifies
 * needsAdapter. Row buttons reach mHandle through the adapter, and the login button either opens
 * LoginActivity or, once a name is stored, a popup that is given handler.
 */
package com.evbeto.ldt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evbeto.ldt.net.MyselfUtils;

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

public class NeedsListActivity extends Activity{
	/**
	 * onActivityResult matches this code to rerun initUI after a successful login.
	 */
	public static final int CITYNEEDS=89;//登录页面请求码
	/**
	 * The handler reaches it when rows are added.
	 */
	public NeedsAdapter needsAdapter;
	private ListView listView;
	private Button log_user;//登录按钮
	private Button goback;//返回按钮
	private TextView bottomtip;
	private String editor_username;//登录者用户名
	private String path="http://www.needs-server.example/getneeds.php";//获取数据地址
	private List<Needs> needs_list=new ArrayList<Needs>();//需求数组链表
	/**
	 * Sent as the fromnum parameter and never reset, so requests send 0, then 8, 16 and so on, one
	 * step per pull-down.
	 */
	private int fromnum=0;//查询起始数量
	RefreshableView refreshableView;
	/**
	 * Filled from index 0 on each successful reply; the rows that persist are the ones also added
	 * to needs_list.
	 */
	private Needs[] needs_sigle=new Needs[20];
	/**
	 * Written only by handler on SELECT_SUCCESS; the worker thread in sendRequest uses its own
	 * local of the same name.
	 */
	String postParams_ldt;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.needslist);
		refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);

		// 初始化APP数据，并展示出来
		needsAdapter = new NeedsAdapter(this,R.layout.need_item,needs_list,mHandle);
		listView = (ListView) findViewById(R.id.needs_list);
		listView.setAdapter(needsAdapter);
		
		// 下拉刷新操作（下拉一次增加8数据）
		refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
			@Override
			public void onRefresh() {
				try {
					// Each pull-down waits three seconds, then raises the offset before
					// requesting, so the first pull asks for fromnum 8 and its rows are appended
					// after the existing ones.
					Thread.sleep(3000);
					fromnum+=8;
					Map<String,String>map=new HashMap<String, String>();
					map.put("fromnum", String.valueOf(fromnum));
					sendRequest(map);//服务器取数据
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Runs as soon as the request thread is started, not when its reply arrives.
				refreshableView.finishRefreshing();
			}
		}, 0);
		initOverlay();
		MyselfUtils.initMenu(this);//初始化自定义菜单
		initUI();//初始化ui
		MyselfUtils.progressInit(this);//初始化加载界面调用
	}
	
	/**
	 * initUI:初始化UI界面 <br/>
	 * 
	 */
	private void initUI() {
		//获取登录者用户名
		editor_username=LocationApplication.sp.getString("log_username", "");
		// An empty stored name, which is also the default when log_username is missing, means no
		// one is logged in.
		log_user=(Button) findViewById(R.id.login);
		// An alpha of 10 out of 255 leaves the button background almost transparent.
		log_user.getBackground().setAlpha(10);
		bottomtip=(TextView) findViewById(R.id.bottomtip);
		// An empty LocationApplication.news falls back to the bottomtip string resource.
		if(LocationApplication.news.equals("")){
			this.bottomtip.setText(getString(R.string.bottomtip));
		}else{
			bottomtip.setText(LocationApplication.news);
		}
		goback=(Button) findViewById(R.id.loc_return);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NeedsListActivity.this.finish();
			}
		});
		
		// Each call sets a new listener, so when a login reruns initUI the button switches from
		// opening LoginActivity to showing the popup with handler.
		if(!editor_username.equals("")){
			log_user.setText(editor_username);
			log_user.setTextSize(12.0f);
			log_user.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyselfUtils.titlePopup.show(v, handler);
				}
			});
		}else{
			log_user.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(NeedsListActivity.this, LoginActivity.class);
					startActivityForResult(intent, CITYNEEDS);
				}
			});
		}
		Log.i("登录者用户名是：", editor_username);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply to CITYNEEDS refreshes the name; a cancelled login leaves the
		// button as it was.
		if (requestCode==CITYNEEDS && resultCode==RESULT_OK) {
			//更新用户名
			initUI();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	// 创建菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	/**
	 * Sends a request with the current fromnum, which is 0 when called from onCreate.
	 */
	public void initOverlay(){
		Map<String,String>map=new HashMap<String, String>();
		map.put("fromnum", String.valueOf(fromnum));
		sendRequest(map);		
	}
	/**
	 * sendRequest:服务器取数据 <br/>
	 *
	 * @param map 请求参数
	 */
	private void sendRequest(final Map<String, String> map) {
		// The connection is made off the UI thread, and every outcome reaches the UI only as a
		// message to handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// UnsupportedEncodingException is caught before IOException, its superclass, so it
				// maps to CODE_EXCEPTION. Other I/O failures map to CONNECT_EXCEPTION and parse
				// failures to GETDATA_EXCEPTION.
				try {
					HttpURLConnection urlConnection=MyselfUtils.httpInit(map, path);//建立连接，并接收HttpURLConnection对象
					// Only 200 counts as success; any other code is reported as SERERR.
					if(urlConnection.getResponseCode()==200){//访问服务器返回码
						InputStream inptStream=urlConnection.getInputStream();//获取返回InputStream对象
						String postParams_ldt = MyselfUtils.dealResponseResult(inptStream);
						Log.i("截取前的返回值", postParams_ldt+"<br/>");
						try {
							// The reply is JSON wrapped in an HTML page, so the text from {"state"
							// up to </body> is cut out. If either marker is absent, indexOf gives
							// -1, substring throws, and the whole body is kept; the parse below
							// then usually throws JSONException, reported as GETDATA_EXCEPTION.
							postParams_ldt = postParams_ldt.substring(postParams_ldt.indexOf("{\"state\""),postParams_ldt.indexOf("</body>"));
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
							Log.i("json字符串越界异常", "服务器端执行代码后出现越界异常");
						}
						Log.i("json数据",postParams_ldt);
						// The reply is parsed here only to choose between SELECT_SUCCESS and
						// SELECT_FAIL. The handler parses the same string again from msg.obj.
						JSONArray needs = new JSONObject(postParams_ldt).getJSONArray("needs");
						Log.i("获取的json数据是", String.valueOf(needs));
						// An empty needs array becomes SELECT_FAIL, and that message carries no
						// string.
						if(needs.length()>0){
							Message msg=Message.obtain();
							msg.what=SELECT_SUCCESS;
							msg.obj=postParams_ldt;
							handler.sendMessage(msg);
						}else{
							Message msg=Message.obtain();
							msg.what=SELECT_FAIL;
							handler.sendMessage(msg);
						}
						Log.i("定位结束", "百度定位结束");
					}else{
						Log.i("定位结束", "百度定位结束");
						//服务器返回码异常
						Message msg=Message.obtain();
						msg.what=SERERR;
						handler.sendMessage(msg);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					Log.i("提交不成功", "有一场 ");
					Message msg=Message.obtain();
					msg.what=CODE_EXCEPTION;
					handler.sendMessage(msg);
				}catch (IOException e) {
					e.printStackTrace();
					Log.i("提交不成功", "有三场 ");
					Message msg=Message.obtain();
					msg.what=CONNECT_EXCEPTION;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.i("json问题", "json对象问题");
					Message msg=Message.obtain();
					msg.what=GETDATA_EXCEPTION;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}
	/**
	 * Message codes shared by sendRequest and handler; SERERR, 777, marks a response code other
	 * than 200.
	 */
	private final int SELECT_SUCCESS=1;
	private final int SELECT_FAIL=2;
	static final int GETDATA_EXCEPTION=5;//数据异常问题，一般为json拆分问题
	static final int CONNECT_EXCEPTION=6;//网络异常，一般无网络
	static final int CODE_EXCEPTION=7;//不支持的编码异常
	private final int SERERR=777;
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and can touch views and needs_list.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Sent before the switch, so every message, success or failure, first posts code 1 to
			// MyselfUtils.apphandler.
			MyselfUtils.apphandler.sendEmptyMessage(1);
			switch (msg.what) {
			case SELECT_SUCCESS:
				postParams_ldt=(String) msg.obj;
				if(postParams_ldt==null){
					Log.i("postParams_ldt是：", "postParams_ldt是空值");
					Toast.makeText(NeedsListActivity.this, "未成功获取对象，请联系工作人员检查服务器,谢谢！", Toast.LENGTH_SHORT).show();
				}else if(!postParams_ldt.contains("success")){
					Log.i("postParams_ldt是：", "postParams_ldt不是空值，但也未获取数据成功");
					Toast.makeText(NeedsListActivity.this, "获取数据出错,请联系工作人员，谢谢！", Toast.LENGTH_SHORT).show();
				}else{
					JSONObject item_needs;
					try {
						JSONArray needs = new JSONObject(postParams_ldt).getJSONArray("needs");
						int j_num=needs.length();//得到的数据条数
						if(j_num==0){
							Toast.makeText(NeedsListActivity.this, "抱歉，得到了0条数据，我们将努力提交信息，请持续关注更新！", Toast.LENGTH_SHORT).show();
						}else{
							// Rows are appended and never cleared, so two replies of 8 rows each
							// leave 16 in the list. nid arrives as a string and goes through
							// Integer.valueOf. A JSONException on any row stops the loop, keeping
							// the rows already added but skipping notifyDataSetChanged.
							for (int i = 0; i < j_num; i++) {
								item_needs=needs.getJSONObject(i);
								Log.i("needs是：", String.valueOf(item_needs));
								needs_sigle[i]=new Needs(item_needs.getString("need"), item_needs.getString("username"),
										item_needs.getString("need_des"),item_needs.getString("pub_need_time"),item_needs.getString("need_type"),
										Integer.valueOf(item_needs.getString("nid")),item_needs.getString("until_time"));
								needs_list.add(needs_sigle[i]);
							}
							needsAdapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Log.i("json问题", "json对象问题");
					}
					Log.i("接收到的json字符串",postParams_ldt);
					Log.i("这里执行了吗？", "确实执行了");
				}
				break;
			case SELECT_FAIL:
				// isFinishing guards each dialog so none is shown while the activity is closing.
				if(!isFinishing()){
					MyselfUtils.tipAlert(NeedsListActivity.this, "查询失败", "查询失败，尚未查询到有效需求信息", false, "确定").show();
				}
				break;
			case GETDATA_EXCEPTION:
				if(!isFinishing()){
					MyselfUtils.tipAlert(NeedsListActivity.this, "出现异常", "获取数据出现异常，请联系工作人员进行解决！谢谢", false, "确定").show();
				}
				break;
			case CONNECT_EXCEPTION:
				if(!isFinishing()){
					MyselfUtils.tipAlert(NeedsListActivity.this, "出现异常", "连接服务器超时，请检查网络后重试，谢谢！", false, "确定").show();
				}
				break;
			case CODE_EXCEPTION:
				if(!isFinishing()){
					MyselfUtils.tipAlert(NeedsListActivity.this, "出现异常", "不支持的代码异常，请联系工作人员进行解决，谢谢！", false, "确定").show();
				}
				break;
			case SERERR:
				if(!isFinishing()){
					MyselfUtils.tipAlert(NeedsListActivity.this, "提示", "服务器配置有异常，请联系工作人员，谢谢！", false, "确定").show();
				}
				break;
			// 1010 matches none of the constants above and closes the activity; handler is also
			// passed to titlePopup.show.
			case 1010:
				finish();//关闭页面
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Handles messages from row buttons in needsAdapter; each must carry a Serializable Needs
	 * under the key needs in its data Bundle.
	 */
	private Handler mHandle=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle=msg.getData();
			Needs data=(Needs) bundle.getSerializable("needs");//获得元素对象
			// The username field holds the publisher's phone number and is used as the number to
			// dial.
			final String tel_num=data.getUsername();//得到需求发布者手机号
			switch (msg.what) {
			case NeedsAdapter.CLICK_BUTTON_TEL:
				AlertDialog.Builder tishi=new AlertDialog.Builder(NeedsListActivity.this);
				tishi.setTitle("拨打电话");
				tishi.setMessage("您要拨打电话给："+tel_num+" 吗？");
				tishi.setCancelable(true);
				tishi.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_DIAL opens the dialer with the number filled in, and the call
						// itself waits for the user.
						Intent intent=new Intent(Intent.ACTION_DIAL, Uri.parse("tel://"+tel_num));
						startActivity(intent);
					}
				});
				tishi.setNegativeButton("否", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				if(!isFinishing()){//页面未结束时才显示对话框
					tishi.show();
				}
				break;
			default:
				break;
			}
		}
	};
}
