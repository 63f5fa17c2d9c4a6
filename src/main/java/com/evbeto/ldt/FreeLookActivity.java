/*
 * Shows a list of nearby entries fetched in pages from a server, and lets the user open, call or
 * navigate to each one. On exit it reports pending counts to two other endpoints. Each network
 * call runs on its own new thread built on MyselfUtils.httpInit and posts a result code to
 * handler, which runs on the main thread and is where keywords_list is rebuilt before the adapter
 * is notified. Paging uses fromnum together with the device position read from MainActivity's
 * static fields. Row buttons in KeywordsAdapter post to mHandle, which opens the dialer or starts
 * Baidu navigation, and onDestroy sends the id lists kept in LocationApplication's shared
 * preferences, then updates or clears them.
 */
package com.evbeto.ldt;

import android.annotation.SuppressLint;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.lbsapi.auth.LBSAuthManagerListener;
import com.baidu.navisdk.BNaviEngineManager;
import com.baidu.navisdk.BNaviPoint;
import com.baidu.navisdk.BaiduNaviManager;
import com.evbeto.ldt.net.MyselfUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class FreeLookActivity extends Activity {

	/**
	 * Set to true by mNaviEngineInitListener once the Baidu navigation engine reports a successful
	 * start; nothing else in this class writes it.
	 */
	private boolean mIsEngineInitSuccess = false;
	
	/**
	 * Backing list handed to keywordsAdapter; handler clears and refills it on SELECT_SUCCESS, and
	 * the item click listener indexes it by row position, so it should only change on the main
	 * thread.
	 */
	private List<Keywords> keywords_list = new ArrayList<Keywords>();
	/**
	 * Each parsed entry is also stored here at its index in the server's freelook array, which
	 * leaves room for 20 entries.
	 */
	private Keywords[] keywords_sigle = new Keywords[20];
	private TextView bottomtip;
	private Button goback;
	private Button log_user;
	public KeywordsAdapter keywordsAdapter;
	private static int click_num = 0;
	private ListView listView;
	/**
	 * Logged-in username read from preferences by initUI; it is empty when nobody is logged in,
	 * and that decides what the login button does.
	 */
	private String editor_username;
	
	/**
	 * Result codes posted by change_sendRequest after the show-count update.
	 */
	private final static int CHANGE_SHOWNUM_FAILED = 11;
	private final static int CHANGE_SHOWNUM_SUCCESS = 12;
	
	/**
	 * Posted by each request method when the server answers with a status other than 200.
	 */
	private final int SERERR = 777; //服务器配置异常
	/**
	 * Posted by sendRequest when the freelook array is empty and the body carries the server's
	 * null-coordinates message.
	 */
	private final int LAT_LONG_NULL = 888; //经纬度为空
	RefreshableView refreshableView;
	/**
	 * Paging offset sent as "fromnum"; it starts at 0 for the first load, and each pull-to-refresh
	 * adds 6 before asking, so successive refreshes request from 6, 12, 18 and so on.
	 */
	private int fromnum = 0;
	
	/**
	 * Query endpoint for the list; the two update requests use URLs held by ListOrderActivity.
	 */
	private String path = "http://www.server.example/free_look.php";

	/**
	 * Outcome codes from sendRequest, handled in handler alongside the update codes below.
	 */
	private final static int SELECT_SUCCESS = 1;
	private final static int SELECT_FAIL = 2;
	static final int GETDATA_EXCEPTION = 5; //获取的数据解析失败或者出现异常	
	static final int CONNECT_EXCEPTION = 6; //连接服务器异常
	static final int CODE_EXCEPTION = 7; //代码执行异常
		
	
	/**
	 * Posted by changeSmile_sendRequest depending on whether the reply reports the smile_num
	 * update as succeeded or failed.
	 */
	private static final int CHANGE_SUCCESS = 9; 
	private static final int CHANGE_FAILED = 10; 
	/**
	 * Captured once when the activity is constructed, and used by commitSmile in onDestroy. The
	 * year and the day of the year, so that a new month or year is a later day too.
	 */
	Calendar now = Calendar.getInstance();
	/**
	 * The day of the year is at most 366, so the last day of year Y gives Y*1000+365 or
	 * Y*1000+366, which is still less than the first day of year Y+1, (Y+1)*1000+1.
	 */
	int now_smile_day = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.free_look);
		
		// The engine starts with the SD-card directory from MyselfUtils and reports its progress
		// to mNaviEngineInitListener; a non-zero key-check status is shown as a long toast with
		// the SDK's message.
		BaiduNaviManager.getInstance().initEngine(this, MyselfUtils.getSdcardDir(), mNaviEngineInitListener, new LBSAuthManagerListener() {
			@Override
			public void onAuthResult(int status, String msg) {
				if (0 != status) {
					String str = "key校验失败, " + msg;
					Toast.makeText(FreeLookActivity.this, str, Toast.LENGTH_LONG).show();
				}
			}
		});
		refreshableView = (RefreshableView) findViewById(R.id.refreshable_view); 
		// mHandle is already set at this point because instance initializers run when the activity
		// is constructed, before onCreate; the adapter uses it to report button taps in a row.
		keywordsAdapter = new KeywordsAdapter(FreeLookActivity.this, R.layout.keywords_item, keywords_list, mHandle);
		listView = (ListView) findViewById(R.id.keywords_list);
		listView.setAdapter(keywordsAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) { // 单击打开详细信息
				// The row position indexes keywords_list directly, and the chosen entry travels to
				// KeywordsDetailActivity as a Serializable under "keyword_item".
				Keywords keyword_item = keywords_list.get(arg2);
				Intent intent = new Intent(FreeLookActivity.this, KeywordsDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("keyword_item", keyword_item);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		// Loads the first page with fromnum still 0.
		initOverlay();
		refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    // sendRequest only starts a thread, so finishRefreshing below runs right after
                    // the 3 second pause, before the new page has arrived.
                    Thread.sleep(3000);
                    // The step is applied before the map is built, so a pull never re-requests the
                    // current offset; handler then replaces the shown rows with this page rather
                    // than appending to them.
                    fromnum = fromnum + 6;
                    Map<String, String> map = new HashMap<String, String>();
    	  		    map.put("fromnum", String.valueOf(fromnum));
    			    map.put("mylongtitude", String.valueOf(MainActivity.longtitude));
    			    map.put("mylatitude", String.valueOf(MainActivity.latitude));
    			    sendRequest(map);
                } catch (InterruptedException e) {
					e.printStackTrace();
				}
                refreshableView.finishRefreshing();
            }
        }, 0);
		MyselfUtils.initMenu(this);
		initUI();
		MyselfUtils.progressInit(FreeLookActivity.this);
	}
	
	private void initUI(){
		// The empty default means no one is logged in.
		editor_username = LocationApplication.sp.getString("log_username", "");
		log_user = (Button) findViewById(R.id.login);
		// An alpha of 10 out of 255 leaves the button background almost fully transparent.
		log_user.getBackground().setAlpha(10);
		bottomtip = (TextView) findViewById(R.id.bottomtip);
		// Uses the built-in tip text when the application's news string is empty, and otherwise
		// shows the news.
		if(LocationApplication.news.equals("")){
			bottomtip.setText(getString(R.string.bottomtip));
		}else{
			bottomtip.setText(LocationApplication.news);
		}
		goback = (Button) findViewById(R.id.loc_return);
		goback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// With a stored username, the button shows the name in small text and opens
		// MyselfUtils.titlePopup with handler. Otherwise it opens LoginActivity under FREEMARK,
		// and a later call from onActivityResult sets a new listener that replaces this one.
		if(!editor_username.equals("")){
			log_user.setText(editor_username);
			log_user.setTextSize(12);
			log_user.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 显示上方下拉菜单
					MyselfUtils.titlePopup.show(v, handler);
				}
			});
		}else{
			log_user.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FreeLookActivity.this, LoginActivity.class);
					startActivityForResult(intent, FREEMARK); 
				}
			});
		}
		Log.i("登录者用户名是：", editor_username);
	
	}
	/**
	 * Request code for the login screen, matched in onActivityResult.
	 */
	public final static int FREEMARK = 89;
	  
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        // After a successful login, initUI is run again to pick up the stored username.
        if(requestCode == FREEMARK && resultCode == RESULT_OK){
        	initUI();
        }  
        super.onActivityResult(requestCode, resultCode, data);  
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * Uses the same parameters as a pull-to-refresh but leaves fromnum unchanged, so calling it
	 * again reloads the current page.
	 */
	public void initOverlay() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("fromnum", String.valueOf(fromnum));
		map.put("mylongtitude", String.valueOf(MainActivity.longtitude));
		map.put("mylatitude", String.valueOf(MainActivity.latitude));
		sendRequest(map);
	}
	
	/**
	 * Raw and then trimmed reply text; it is written by the worker thread in sendRequest and again
	 * by handler on the main thread.
	 */
	String postParams_ldt; //获取返回的数据参数值
	/**
	 * Runs one query on a new thread and reports through handler. It posts SELECT_SUCCESS with the
	 * trimmed JSON text when freelook has items, LAT_LONG_NULL or SELECT_FAIL when it is empty,
	 * SERERR on a non-200 status, and CODE_EXCEPTION, CONNECT_EXCEPTION or GETDATA_EXCEPTION for
	 * encoding, I/O and JSON errors.
	 */
	private void sendRequest(final Map<String, String> map) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					HttpURLConnection urlConnection = MyselfUtils.httpInit(map, path);
					//获取返回值
					if (urlConnection.getResponseCode() == 200) {
						InputStream inptStream = urlConnection.getInputStream();
						postParams_ldt = MyselfUtils.dealResponseResult(inptStream);
						Log.i("截取前的返回值", postParams_ldt + "<br/>");
						//处理服务器的响应结果，截取其中的json部分。
						try {
							// Keeps the text from the first {"state" up to </body>, which strips
							// any page markup around the JSON. If either marker is missing,
							// indexOf returns -1, substring throws, and the whole untrimmed body
							// goes on to be parsed.
							postParams_ldt = postParams_ldt.substring(postParams_ldt.indexOf("{\"state\""),postParams_ldt.indexOf("</body>"));
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
							Log.i("json字符串越界异常", "服务器端执行代码后出现越界异常");
						}
						
						Log.i("json数据", postParams_ldt);
						// 解析json数据
				        JSONArray keywordsnear = new JSONObject(postParams_ldt).getJSONArray("freelook");
				        Log.i("获取的json数据是", String.valueOf(keywordsnear));
				        if(keywordsnear.length()>0){
				        	Message msg = Message.obtain();
				        	msg.what = SELECT_SUCCESS;
				        	// Only the text is passed on; handler parses it a second time to build
				        	// the rows.
				        	msg.obj = postParams_ldt;
				        	handler.sendMessage(msg);
				        }else{
				        	Message msg = Message.obtain();
				        	// The reply text is checked to tell a missing-coordinates answer apart
				        	// from an ordinary empty result.
				        	if(postParams_ldt.contains("your latitude or longitude is null")){
					        	msg.what = LAT_LONG_NULL;
					        	handler.sendMessage(msg);
				        	}else{
					        	msg.what = SELECT_FAIL;
					        	handler.sendMessage(msg);
				        	}
				        }
				        Log.i("定位结束", "百度定位结束");
					}else{
						Log.i("定位结束", "百度定位结束");
						Message msg = Message.obtain();
						msg.what = SERERR;
						handler.sendMessage(msg);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					Log.i("提交不成功", "有一场 ");
					Message msg = Message.obtain();
					msg.what = CODE_EXCEPTION; 
					handler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					Log.i("提交不成功", "有三场 ");
					Message msg = Message.obtain();
					msg.what = CONNECT_EXCEPTION;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.i("json问题", "json对象问题");
					Message msg = Message.obtain();
					msg.what = GETDATA_EXCEPTION; 
					handler.sendMessage(msg);
				}
			}
		}).start();
		
	}
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Sent for every message, whatever its code, before the switch.
			MyselfUtils.apphandler.sendEmptyMessage(1);
			switch (msg.what) {
			case SELECT_SUCCESS:
				// The reply must contain the word success somewhere to be parsed; null or any
				// other text ends with a toast and leaves the list unchanged.
				postParams_ldt = (String) msg.obj;
				// 判断postParams值是否为空
				if (postParams_ldt == null) {
					Log.i("postParams_ldt是：", "postParams_ldt是空值");
					Toast.makeText(FreeLookActivity.this,
							"未成功获取对象，请联系工作人员检查服务器,谢谢！",
							Toast.LENGTH_SHORT).show();
					break;
				} else if (postParams_ldt.contains("success")) {

				} else {
					Log.i("postParams_ldt是：", "postParams_ldt不是空值，但也未获取数据成功");
					Toast.makeText(FreeLookActivity.this,
							"获取数据出错,请联系工作人员，谢谢！", Toast.LENGTH_SHORT).show();
					break;
				}
				try {
					JSONObject jsonObject = new JSONObject(postParams_ldt);
					JSONArray keywordsnear = jsonObject.getJSONArray("freelook");

					int j_num = keywordsnear.length();
					// An empty array keeps the current rows; only a non-empty one clears them, so
					// each page replaces the previous one instead of adding to it.
					if (j_num == 0) {
						Toast.makeText(FreeLookActivity.this,
								"抱歉，得到了0条数据，我们会努力提交信息的，请持续关注更新！",
								Toast.LENGTH_SHORT).show();
						break;
					} else {
						keywords_list.clear();
					}
					for (int i = 0; i < j_num; i++) {
						JSONObject keywords = keywordsnear.getJSONObject(i);
						Log.i("keywords是：", String.valueOf(keywords));
						Log.i("坐标值是：", keywords.getString("latitude") + "+++"
								+ keywords.getString("longitude"));
						String send = "不上门";
						// Only the exact string "1" counts as 上门; any other is_send value shows
						// 不上门.
						if ("1".equals(keywords.getString("is_send"))) {
							send = "上门";
						}
						// Fields are read as strings and converted here; krange goes through
						// double and is then truncated, so "3.7" becomes 3 and "-0.5" becomes 0.
						keywords_sigle[i] = new Keywords(keywords.getString("keywords"), keywords.getString("username"), keywords.getString("price"), send, keywords.getString("description"), keywords.getString("num_smile"), keywords.getString("address"), Double.valueOf(keywords.getString("latitude")), Double.valueOf(keywords.getString("longitude")), Integer.valueOf(keywords.getString("kid")), keywords.getString("contact"), (int)Double.parseDouble(keywords.getString("krange")));
						keywords_list.add(keywords_sigle[i]);
					}
					// Must follow the rebuild so that the ListView re-reads keywords_list.
					keywordsAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
					Log.i("json问题", "json对象问题");
				}
				Log.i("接收到的json字符串", postParams_ldt);
				Log.i("这里执行了吗？", "确实执行了");
				break;
			case SELECT_FAIL:
				// Alerts are shown only while the activity is not finishing, since a reply can
				// arrive after finish() has been called.
				if(!isFinishing())
				MyselfUtils.tipAlert(FreeLookActivity.this, "查询失败", "查询失败，当前没有有效的信息。", false, "确定").show();
				break;
			case GETDATA_EXCEPTION:
				if(!isFinishing())
				MyselfUtils.tipAlert(FreeLookActivity.this, "出现异常", "获取数据出错，请联系工作人员反馈！谢谢。", false, "确定").show();
				break;
			case CONNECT_EXCEPTION:
				if(!isFinishing())
				MyselfUtils.tipAlert(FreeLookActivity.this, "出现异常", "连接服务器超时，请检查网络情况后重试。", false, "确定").show();
				break;
			case CODE_EXCEPTION:
				if(!isFinishing())
				MyselfUtils.tipAlert(FreeLookActivity.this, "出现异常", "不支持的代码异常，请联系工作人员进行解决！谢谢。", false, "确定").show();
				break;
			case SERERR: //服务器配置异常
				if(!isFinishing())
				MyselfUtils.tipAlert(FreeLookActivity.this, "提示", "服务器配置有异常，请联系工作人员，谢谢！", false, "确定").show();
				break;
			// Code 1010 closes the activity; handler is also passed to titlePopup in initUI.
			case 1010:
				FreeLookActivity.this.finish();
				break;
			// The four codes below are posted only by the threads started from onDestroy.
			case CHANGE_SUCCESS:
				Toast.makeText(FreeLookActivity.this,"您的点赞记录已成功更新！", Toast.LENGTH_SHORT).show();
				break;
			case CHANGE_FAILED:
				Toast.makeText(FreeLookActivity.this,"本次数据更新失败，您可以重试亦可忽略本提示。", Toast.LENGTH_SHORT).show();
				break;
			case CHANGE_SHOWNUM_SUCCESS:
				Toast.makeText(FreeLookActivity.this, "数据更新成功！", Toast.LENGTH_SHORT).show();
				break;
			case CHANGE_SHOWNUM_FAILED:
				Toast.makeText(FreeLookActivity.this, "本次提交数据更新失败，您可以重试或忽略本提示。", Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * 导航引擎初始化监听
	 */
	private BNaviEngineManager.NaviEngineInitListener mNaviEngineInitListener = new BNaviEngineManager.NaviEngineInitListener() {
		
		// Only success is recorded; start and failure leave mIsEngineInitSuccess as it was.
		public void engineInitSuccess() {
			mIsEngineInitSuccess = true;
		}
		
		public void engineInitStart() {
		}
		
		public void engineInitFail() {
		}
	};

	/**
	 * Assigned in the instance initializer below, so it exists before onCreate runs.
	 */
	private Handler mHandle;
	{
			// Expects a Keywords under "keywords" in the message data. CLICK_BUTTON_TEL asks to
			// dial, and CLICK_BUTTON_GO starts navigation from the current location.
			mHandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				Keywords data = (Keywords) b.getSerializable("keywords");
				switch (msg.what) {
				case KeywordsAdapter.CLICK_BUTTON_TEL: // 拨打电话
					// The number shown and dialed is the entry's username value.
					final String tel_num = data.getUsername();
					Log.i("找问题", tel_num);
					AlertDialog.Builder tishi = new AlertDialog.Builder(FreeLookActivity.this);
					tishi.setTitle("拨打电话");
					tishi.setMessage("您要拨打电话给：" + tel_num + " 吗？");
					tishi.setCancelable(true);
					tishi.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 打开拨号盘
							Intent intent = new Intent(Intent.ACTION_DIAL,
									Uri.parse("tel://" + tel_num));
							// ACTION_DIAL only opens the dialer with the number filled in; the
							// user still places the call.
							startActivity(intent);
						}
					});
					tishi.setNegativeButton("否", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					if(!isFinishing())
					tishi.show();
					break;
				case KeywordsAdapter.CLICK_BUTTON_GO: // 启动导航
					// Starts at the device position from MainActivity's static fields and ends at
					// the entry's coordinates.
					launchNavigator(MainActivity.latitude,MainActivity.longtitude,data.getLatitude(),data.getLongitude());
					break;
				}
			}

		};
	}

	private void launchNavigator(double start_latitude,double start_longitude,double finish_latitude,double finish_longitude) {
		// BNaviPoint takes longitude before latitude, the reverse of this method's parameters, and
		// both points are marked as BD09_MC coordinates.
		BNaviPoint startPoint = new BNaviPoint(start_longitude, start_latitude, "起点", BNaviPoint.CoordinateType.BD09_MC);
		BNaviPoint endPoint = new BNaviPoint(finish_longitude, finish_latitude, "终点",BNaviPoint.CoordinateType.BD09_MC);
		BaiduNaviManager.getInstance().launchNavigator(this, startPoint, endPoint, 2, true, 1,
		new BaiduNaviManager.OnStartNavigationListener() 
		{
			
			@Override
			public void onJumpToNavigator(Bundle configParams) {
				// The SDK's config bundle is forwarded unchanged to BNavigatorActivity; the
				// downloader callback is left empty.
				Intent intent = new Intent(FreeLookActivity.this, BNavigatorActivity.class);
				intent.putExtras(configParams);
				startActivity(intent);
			}
			
			@Override
			public void onJumpToDownloader() {
			}
		});
	}

	/**
	 * Works from three preference values: smile_kid holds pending ids joined by #, ranKid holds
	 * ids already sent with each one followed by a comma, and smile_day holds the stored day. Ids
	 * not yet in ranKid are sent together to the smile endpoint and then appended to ranKid.
	 */
	private void commitSmile(){
		String ranKid = LocationApplication.sp.getString("ranKid", "");
		int last_smile_day = LocationApplication.sp.getInt("smile_day", 0);
		String runSmileKid = "";
		// split drops trailing empty strings, so "5#7#" gives ["5","7"], while an empty value
		// gives one empty element.
		String[] strarray = LocationApplication.sp.getString("smile_kid", "").split("#");
		// Runs when the day is later than the stored one. It clears the sent ids and
		// the pending ids, and sends nothing. now_smile_day is fixed when the activity is created.
		if(now_smile_day > last_smile_day){
			LocationApplication.editor.putString("ranKid", "");
			LocationApplication.editor.putString("smile_kid", "");
			LocationApplication.editor.putInt("day_smile_num", 0);
			LocationApplication.editor.commit();
			ranKid = "";
		}else{
			for (int i = 0; i < strarray.length; i++) {
				// Wrapping both sides in commas matches whole ids only: with ranKid "15,", the
				// text ",15," does not contain ",5,", so id 5 is still sent. Trace: ranKid "3,5,"
				// and smile_kid "5#7#x" give runSmileKid ",7", because 5 was already sent and x is
				// not an integer.
				if(!(","+ranKid).contains(","+strarray[i]+",")&& MyselfUtils.isInteger(strarray[i])) 
					{
					runSmileKid = runSmileKid+","+strarray[i];
					Log.i("runSmileKid", runSmileKid);
					}
			}
		}
		try {
			// Drops the leading comma, so ",7" becomes "7"; with nothing collected, substring(1,0)
			// throws and runSmileKid stays empty.
			runSmileKid = runSmileKid.substring(1,runSmileKid.length());
		} catch (IndexOutOfBoundsException e) {
			Log.i("我要执行的kid", runSmileKid);
		}
		Log.i("我要执行的kid", runSmileKid);
		if(runSmileKid!=""&&runSmileKid!=null){
			Map<String, String> map = new HashMap<String, String>();
			map.put("runSmileKid", runSmileKid);
			changeSmile_sendRequest(map);
		}
		// The ids are recorded as sent without waiting for the request, and a comma is always
		// appended: "3,5," plus "7" gives "3,5,7,", and an empty run adds just ",".
		ranKid = ranKid + runSmileKid+ ",";
		LocationApplication.editor.putString("ranKid", ranKid);
		LocationApplication.editor.commit();
		Log.i("要执行的kid", runSmileKid);
		Log.i("已经执行的kid", ranKid);
	}
	
	/**
	 * Sends the ids stored in show_num_kid, joined by #, to the click endpoint as one
	 * comma-terminated list, so "4#9" becomes "4,9,".
	 */
	private void commitShowNum(){
		String[] show_kids = LocationApplication.sp.getString("show_num_kid", "").split("#");
		String runShowKids = "";
		
		for (int i = 0; i < show_kids.length; i++) {
			runShowKids = runShowKids + show_kids[i] + ",";
		}
		
		Log.i("要更新展示词数的kid是：", runShowKids);
		// Requires more than one element after the split, so a stored value with one id, such as
		// "4" or "4#", is not sent; it is still cleared in onDestroy.
		if(runShowKids!=null&&runShowKids!=""&&show_kids.length > 1){
			Map<String, String> map = new HashMap<String, String>();
			map.put("runShowKids", runShowKids);
			change_sendRequest(map);
		}
	}
	
	/**
	 * Posts the smile ids to ListOrderActivity.change_smile_url on a new thread and reports
	 * CHANGE_SUCCESS or CHANGE_FAILED by matching the reply text; a 200 reply with neither phrase
	 * posts nothing.
	 */
	private void changeSmile_sendRequest(final Map<String, String> map) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HttpURLConnection urlConnection = MyselfUtils.httpInit(map, ListOrderActivity.change_smile_url);
					// 获取返回值
					if (urlConnection.getResponseCode() == 200) {
						InputStream inptStream = urlConnection.getInputStream();
						String search_postParams_ldt = MyselfUtils.dealResponseResult(inptStream);
						Log.i("截取前的返回值", search_postParams_ldt + "<br/>");
						// 处理服务器的响应结果，截取其中的结果部分。
						try {
							// Keeps the text from the first "update" up to the first "ok", giving
							// "update smile_num success " out of "...update smile_num success ok".
							// If a marker is missing or "ok" comes first, substring throws and the
							// full body is searched instead.
							search_postParams_ldt = search_postParams_ldt.substring(search_postParams_ldt.indexOf("update"),search_postParams_ldt.indexOf("ok"));
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
							Log.i("json字符串越界异常", "服务器端执行代码后出现越界异常");
						}
						Log.i("json数据", search_postParams_ldt);
						
						if (search_postParams_ldt.contains("update smile_num success")) {
							Message msg = Message.obtain();
							msg.what = CHANGE_SUCCESS;
							handler.sendMessage(msg);
						}
						if (search_postParams_ldt.contains("update smile_num failed")) {
							Message msg = Message.obtain();
							msg.what = CHANGE_FAILED;
							handler.sendMessage(msg);
						}
	
						Log.i("定位结束", "百度定位结束");
					} else {
						Log.i("定位结束", "百度定位结束");
						Message msg = Message.obtain();
						msg.what = SERERR;
						handler.sendMessage(msg);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					Log.i("提交不成功", "有一场 ");
					Message msg = Message.obtain();
					msg.what = CODE_EXCEPTION; // code错误
					handler.sendMessage(msg);
				} catch (IOException e) {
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
	 * Same flow for the show-count ids against change_click_url, except that a null reply, or one
	 * without "update click", is reported by a toast on the UI thread rather than by a handler
	 * code.
	 */
	private void change_sendRequest(final Map<String, String> map) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HttpURLConnection urlConnection = MyselfUtils.httpInit(map, ListOrderActivity.change_click_url);
					// 获取返回值
					if (urlConnection.getResponseCode() == 200) {
						InputStream inptStream = urlConnection.getInputStream();
						String search_postParams_ldt = MyselfUtils.dealResponseResult(inptStream);
						Log.i("截取前的返回值", search_postParams_ldt + "<br/>");
						if (search_postParams_ldt == null) {
							Log.i("search_postParams_ldt是：", "search_postParams_ldt是空值");
							// 提示需在主线程显示
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(FreeLookActivity.this,
											"未成功获取对象，请联系工作人员检查服务器,谢谢！",
											Toast.LENGTH_LONG).show();
								}
							});
							
						} else if (!search_postParams_ldt.contains("update click")) {
							Log.i("search_postParams_ldt是：", "search_postParams_ldt不是空值，但也未获取数据成功");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(FreeLookActivity.this,
											"本次更新数据出错，您可重试重新更新数据，亦可忽略本提示。",
											Toast.LENGTH_LONG).show();
								}
							});
						} else {
							// 处理服务器的响应结果，截取其中的结果部分。
							try {
								search_postParams_ldt = search_postParams_ldt.substring(search_postParams_ldt.indexOf("update"),search_postParams_ldt.indexOf("ok"));
							} catch (IndexOutOfBoundsException e) {
								e.printStackTrace();
								Log.i("json字符串越界异常", "服务器端执行代码后出现越界异常");
							}
							Log.i("json数据", search_postParams_ldt);
							
							if (search_postParams_ldt.contains("update click success")) {
								Message msg = Message.obtain();
								msg.what = CHANGE_SHOWNUM_SUCCESS;
								handler.sendMessage(msg);
							}
							if (search_postParams_ldt.contains("update click failed")) {
								Message msg = Message.obtain();
								msg.what = CHANGE_SHOWNUM_FAILED;
								handler.sendMessage(msg);
							}
		
							Log.i("定位结束", "百度定位结束");
						}
					} else {
						Log.i("定位结束", "百度定位结束");
						Message msg = Message.obtain();
						msg.what = SERERR;
						handler.sendMessage(msg);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					Log.i("提交不成功", "有一场 ");
					Message msg = Message.obtain();
					msg.what = CODE_EXCEPTION; // code错误
					handler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					Log.i("提交不成功", "有三场 ");
					Message msg = Message.obtain();
					msg.what = CONNECT_EXCEPTION;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}
	@Override
	protected void onDestroy() {
		// commitShowNum must read show_num_kid before it is cleared just below; the requests
		// started here finish after this method returns.
		commitSmile();
		commitShowNum();
		LocationApplication.editor.putString("show_num_kid", "");
		LocationApplication.editor.commit();
		super.onDestroy();
		}
}
