/*
 * Shows a paged list of Keywords items from one of three server endpoints. The endpoint is chosen
 * by fix_sure (119, 120 or 121), copied from ListOrderActivity when the fragment is built.
 * onCreate computes a coordinate box and the adapter. onCreateView wires the list, the footer and
 * pull-to-refresh, then sends the first request through initOverlay, fix_initOverlay or
 * search_initOverlay. Each request method runs HTTP on a new thread, trims and checks the JSON,
 * and posts a code to handler, which appends rows to keywords_list and refreshes the adapter, or
 * shows a dialog. Paging offsets live in fromnum, fix_fromnum and search_fromnum, and each grows
 * by 6 on every pull or footer tap in its mode.
 */
package com.evbeto.ldt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class ListOrderAppraiseFragment extends Fragment {
	
	/**
	 * These constants, together with SERERR and the codes declared further down, are the what
	 * values that handler switches on. They must all stay distinct, or one branch would take
	 * another's messages.
	 */
	static final int FIX_FAIL = 4;
	static final int FIX_SUCCESS = 3;
	public KeywordsAdapter keywordsAdapter;
	private static final int SELECT_FAIL =2;
	private static final int SELECT_SUCCESS =1;
	private Context context;
	private ListOrderActivity listorder;
	String postParams_ldt,fix_postParams_ldt;
	String search_postParams_ldt;
	private TextView bottomtip ;
	/**
	 * Backing list shared with keywordsAdapter and indexed directly by onItemClick. handler only
	 * ever appends to it, so each page's rows follow the earlier ones.
	 */
	private List<Keywords> keywords_list = new ArrayList<Keywords>() ;
    /**
     * Per-page scratch slots: row i of the current response is stored at index i and then added to
     * keywords_list. The slots are reused on every page, while the list keeps the objects.
     */
    private Keywords []keywords_sigle = new Keywords[20];	 
    private ListView listView;
	private final int SERERR = 777;
	/**
	 * Offsets sent to the server, one per mode. Each starts at 0 for the first request and grows
	 * by 6 on every pull-to-refresh or footer tap in its mode. For example, first load 0, then a
	 * pull 6, then a footer tap 12.
	 */
	private int fromnum = 0, fix_fromnum = 0, search_fromnum = 0;
	RefreshableView refreshableView;
	/**
	 * These four are read from ListOrderActivity's static fields once, when the fragment object is
	 * created. Later changes to those statics are not seen by this fragment.
	 */
	public double latitude = ListOrderActivity.latitude;
	public double longtitude = ListOrderActivity.longtitude;
	public int fix_sure = ListOrderActivity.fix_sure;
	public String searchcontext = ListOrderActivity.searchcontext;
	String path = LocationActivity.path;
	/**
	 * Filled in onCreate. Requests send slots 0 to 3 as minlong, maxlong, minlat and maxlat, so it
	 * must be set before any nearby or fix request is built.
	 */
	double[] minmaxloglat ;
	
	 /**
	  * Handler passed to KeywordsAdapter. Each message carries the chosen Keywords item under the
	  * bundle key "keywords". CLICK_BUTTON_GO starts navigation and CLICK_BUTTON_TEL offers to dial.
	  * Other values are ignored.
	  */
	 private Handler mHandle = new Handler() {
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				Keywords data = (Keywords) bundle.getSerializable("keywords") ;
				switch (msg.what) {
				case KeywordsAdapter.CLICK_BUTTON_GO:
					// The route starts from MainActivity's static position, not from this
					// fragment's copied latitude and longtitude, and ends at the item's own
					// coordinates.
					listorder.launchNavigator(MainActivity.latitude, MainActivity.longtitude, data.getLatitude(), data.getLongitude());
					break;
				case KeywordsAdapter.CLICK_BUTTON_TEL:
					AlertDialog.Builder tishi = new AlertDialog.Builder(context);
					tishi.setTitle("拨打电话");
					// The item's username is the text both shown in the prompt and dialed.
					final String tel_num = data.getUsername();
					tishi.setMessage("您要拨打电话给："+tel_num+" 吗？");
					tishi.setCancelable(true);
					tishi.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {

							//打开拨号界面
								Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel://"+tel_num));
							startActivity(intent);
						}
					});
					tishi.setNegativeButton("否", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							dialog.dismiss();
						}
					});
					// A dialog needs a live window, so it is skipped when the fragment is detached
					// or its activity is finishing.
					if (getActivity() != null && !getActivity().isFinishing()){
						tishi.show();

					}
					break;
				
				default:
					break;
				}
			};
		};
		
		

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity is cast to ListOrderActivity, and the navigation case of mHandle calls
		// into it through listorder.
		context = getActivity();
		listorder = (ListOrderActivity) context;
		if (context != null && listorder != null) {

		 // The box is built once from the coordinates copied at construction. Every later page of
		 // a nearby or fix request therefore reuses the same bounds.
		 minmaxloglat = MyselfUtils.getRange(longtitude, latitude, LocationActivity.meter_limit);
			
			 //将context和列表项布局绑定到一起
			keywordsAdapter = new KeywordsAdapter(context, R.layout.keywords_item, keywords_list, mHandle);
			
			MyselfUtils.progressInit(context);
		}else {
			Toast.makeText(context, "您当前使用的应用获取参数错误，返回上一级界面重新操作即可。", Toast.LENGTH_SHORT).show();
		}

	}
	


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list_good, container, false);
		//底部描述文字
		View listfooter = inflater.inflate(R.layout.listfooter, null);
		// bottomtip sits in the list footer. loadmore turns it into a load-more control, and the
		// fail cases of handler switch it to the no-data text.
		bottomtip = (TextView) listfooter.findViewById(R.id.bottomtip);
		refreshableView = (RefreshableView) view.findViewById(R.id.refreshable_view);
		//下拉刷新绑定监听
        refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
			
			@Override
			public void onRefresh() {
				try {
					// Waits 3000 ms, then advances fromnum by 6 and asks for that page.
					// sendRequest only starts a thread, so finishRefreshing runs before the
					// response arrives, and the rows are added later by handler.
					Thread.sleep(3000);
					fromnum = fromnum +6 ;
					Map<String, String> map = new HashMap<String,String>() ;
					map.put("minlong", String.valueOf(minmaxloglat[0]));
					map.put("maxlong", String.valueOf(minmaxloglat[1]));
					map.put("minlat", String.valueOf(minmaxloglat[2]));
					map.put("maxlat", String.valueOf(minmaxloglat[3]));
					map.put("fromnum", String.valueOf(fromnum));
					map.put("loc_latitude", String.valueOf(latitude));
					map.put("loc_longitude", String.valueOf(longtitude));
					sendRequest(map);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				refreshableView.finishRefreshing();
				
			}
		}, 0);
        
		
        listView = (ListView) view.findViewById(R.id.keywords_list);
		// The footer is added before setAdapter, since older Android releases reject addFooterView
		// after the adapter is set. It is marked not selectable, so taps on it never reach
		// onItemClick and are handled only by bottomtip's own listener.
		listView.addFooterView(listfooter, null, false);
		//设置适配器
        listView.setAdapter(keywordsAdapter);
        
		//其次，点击跳转页面，查看详情
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,
					int position, long id) {
				// position maps straight onto keywords_list because the list has no header views
				// and the footer cannot be clicked.
				Keywords keyword_item = keywords_list.get(position);
				Intent intent = new Intent(context,KeywordsDetailActivity.class);
				//创建一个Bundle对象
				Bundle bundle = new Bundle();
				//把列表项加在bundle里面
				bundle.putSerializable("keyword_item", keyword_item);
				//bundle加载入Intent对象
				intent.putExtras(bundle);
				//然后加载一个新的Activity
				startActivity(intent);
				
				
			}
		});
        
        // Picks the mode: 121 runs the search requests, 120 the plain nearby requests and 119 the
        // fix requests. Any other value sends no first request and leaves the nearby refresh
        // listener set above.
        switch (fix_sure) {
		case 121:
			//能够获取到搜索列表的内容
			search_initOverlay();
			// Sets the view's refresh listener again, this time bound to search_fromnum and
			// search_sendRequest, so a pull in this mode asks for the next search page.
			refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
				
				@Override
				public void onRefresh() {
					try {
						Thread.sleep(3000);
						Map<String, String> map = new HashMap<String,String>() ;
						search_fromnum = search_fromnum +6 ;
						map.put("searchcontext", searchcontext);
						map.put("fromnum", String.valueOf(search_fromnum));
						map.put("mylatitude", String.valueOf(latitude));
						map.put("mylongtitude", String.valueOf(longtitude));
						search_sendRequest(map);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					refreshableView.finishRefreshing();
					
				}
			}, 0);
			break;
		case 120:
			Log.i("应该显示", "120");
			// Plain nearby mode keeps the refresh listener registered above and only sends the
			// first page.
			initOverlay();
			break;
		case 119:
			fix_initOverlay();
			// Sets the refresh listener again, bound to fix_fromnum and fix_sendRequest, so a pull
			// in this mode asks for the next fix page.
			refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
				
				@Override
				public void onRefresh() {
					try {
						Thread.sleep(3000);
						Map<String, String> map = new HashMap<String,String>() ;
						fix_fromnum = fix_fromnum +6 ;
						map.put("minlong", String.valueOf(minmaxloglat[0]));
						map.put("maxlong", String.valueOf(minmaxloglat[1]));
						map.put("minlat", String.valueOf(minmaxloglat[2]));
						map.put("maxlat", String.valueOf(minmaxloglat[3]));
						map.put("fix_fromnum", String.valueOf(fix_fromnum));
						// Fix mode reads MainActivity's coordinates at the moment of the pull
						// instead of the fields copied at construction.
						map.put("loc_latitude", String.valueOf(MainActivity.latitude));
						map.put("loc_longitude", String.valueOf(MainActivity.longtitude));
						fix_sendRequest(map);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					refreshableView.finishRefreshing();
					
				}
			}, 0);
			break;

		default:
			break;
		}
		return view;
	}
	
    //提交请求的方法，放在子线程中执行，并处理好异常。
    private void sendRequest(final Map<String, String> map) {
		// Network work runs on its own thread. Results reach the views only through messages to
		// handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The catch order below matters. UnsupportedEncodingException is a subclass of
				// IOException, so it is caught first to report CODE_EXCEPTION instead of
				// CONNECT_EXCEPTION.
				try {
					// Builds the request from map against LocationActivity.path. Only status 200
					// is parsed, and any other status becomes SERERR.
					HttpURLConnection urlConnection = MyselfUtils.httpInit(map,LocationActivity.path);
					if (urlConnection.getResponseCode() == 200) {
						InputStream inptStream = urlConnection.getInputStream();
						postParams_ldt = MyselfUtils.dealResponseResult(inptStream); //处理服务器的响应结果
						Log.i("截取前的返回值", postParams_ldt+"<br/>");
						try {
							// Keeps only the text from the first {"state" up to just before
							// </body>. For example, "<html><body>{"state":…}</body>" leaves
							// "{"state":…}". If either marker is missing, substring throws, the
							// catch only logs, and the untrimmed text goes on to JSONObject. That
							// parse then usually fails and ends up as GETDATA_EXCEPTION.
							postParams_ldt = postParams_ldt.substring(postParams_ldt.indexOf("{\"state\""), postParams_ldt.indexOf("</body>"));
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
							Log.i("json字符串越界异常", "服务器端执行代码后出现越界异常");
						}
						Log.i("json数据",postParams_ldt);
						//服务器端返回数据肯定用 json,先定义一个objet对象
						JSONObject jsonObject = new JSONObject(postParams_ldt);
						// The JSON is parsed here only to check that the "keywordsnear" array is
						// non-empty; handler parses the same string again to build rows. A missing
						// key throws JSONException and becomes GETDATA_EXCEPTION.
						JSONArray keywordsnear = jsonObject.getJSONArray("keywordsnear");
						Log.i("获取的json数据是", String.valueOf(keywordsnear));
						if (keywordsnear.length() > 0) {
							Message msg = Message.obtain();
							msg.what = SELECT_SUCCESS ;
							// The trimmed text travels in msg.obj, and handler takes it from there
							// rather than from the field.
							msg.obj = postParams_ldt;
							handler.sendMessage(msg);
						}else {
							Message msg = Message.obtain();
							msg.what = SELECT_FAIL ;
							handler.sendMessage(msg);
						}
						
						Log.i("定位结束", "百度定位结束");
					}else {
						Log.i("定位结束", "百度定位结束");
						Message msg = Message.obtain();
						msg.what = SERERR ;
						handler.sendMessage(msg);
					}
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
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
				}catch (JSONException e) {
					e.printStackTrace();
					Log.i("json问题", "json对象问题");
					Message msg = Message.obtain();
					msg.what = GETDATA_EXCEPTION;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}
    
    private void fix_sendRequest(final Map<String, String> map) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Same flow as sendRequest, but against LocationActivity.fix_path, with array
					// key "keywordsfixnear" and codes FIX_SUCCESS or FIX_FAIL.
					HttpURLConnection urlConnection = MyselfUtils.httpInit(map, LocationActivity.fix_path);
					if (urlConnection.getResponseCode() == 200) {
						InputStream inptStream = urlConnection.getInputStream();
						fix_postParams_ldt = MyselfUtils.dealResponseResult(inptStream); //处理服务器的响应结果
						Log.i("截取前的返回值", fix_postParams_ldt+"<br/>");
						try {
							fix_postParams_ldt = fix_postParams_ldt.substring(fix_postParams_ldt.indexOf("{\"state\""), fix_postParams_ldt.indexOf("</body>"));
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
							Log.i("json字符串越界异常", "服务器端执行代码后出现越界异常");
						}
						Log.i("json数据",fix_postParams_ldt);
						//服务器端返回数据肯定用 json,先定义一个objet对象
						JSONObject jsonObject = new JSONObject(fix_postParams_ldt);
						JSONArray keywordsnear = jsonObject.getJSONArray("keywordsfixnear");
						Log.i("获取的json数据是", String.valueOf(keywordsnear));
						if (keywordsnear.length() > 0) {
							Message msg = Message.obtain();
							msg.what = FIX_SUCCESS ;
							msg.obj = fix_postParams_ldt;
							handler.sendMessage(msg);
						}else {
							Message msg = Message.obtain();
							msg.what = FIX_FAIL;
							handler.sendMessage(msg);
						}
						
						Log.i("定位结束", "百度定位结束");
					}else {
						Log.i("定位结束", "百度定位结束");
						Message msg = Message.obtain();
						msg.what = SERERR ;
						handler.sendMessage(msg);
					}
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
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
				}catch (JSONException e) {
					e.printStackTrace();
					Log.i("json问题", "json对象问题");
					Message msg = Message.obtain();
					msg.what = GETDATA_EXCEPTION;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}
    
    private void search_sendRequest(final Map<String, String> map) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Same flow again, against LocationActivity.search_appraise, with array key
					// "searchkeywords" and codes SEARCH_SUCCESS or SEARCH_FAIL.
					HttpURLConnection urlConnection = MyselfUtils.httpInit(map,LocationActivity.search_appraise);
					if (urlConnection.getResponseCode() == 200) {
						InputStream inptStream = urlConnection.getInputStream();
						search_postParams_ldt = MyselfUtils.dealResponseResult(inptStream); //处理服务器的响应结果
						Log.i("截取前的返回值", search_postParams_ldt+"<br/>");
						try {
							search_postParams_ldt = search_postParams_ldt.substring(search_postParams_ldt.indexOf("{\"state\""), search_postParams_ldt.indexOf("</body>"));
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
							Log.i("json字符串越界异常", "服务器端执行代码后出现越界异常");
						}
						Log.i("json数据",search_postParams_ldt);
						//服务器端返回数据肯定用 json,先定义一个objet对象
						JSONObject jsonObject = new JSONObject(search_postParams_ldt);
						JSONArray keywordsnear = jsonObject.getJSONArray("searchkeywords");
						Log.i("获取的json数据是", String.valueOf(keywordsnear));
						if (keywordsnear.length() > 0) {
							Message msg = Message.obtain();
							msg.what = SEARCH_SUCCESS ;
							msg.obj = search_postParams_ldt;
							handler.sendMessage(msg);
						}else {
							Message msg = Message.obtain();
							msg.what = SEARCH_FAIL ;
							handler.sendMessage(msg);
						}
						
						Log.i("定位结束", "百度定位结束");
					}else {
						Log.i("定位结束", "百度定位结束");
						Message msg = Message.obtain();
						msg.what = SERERR ;
						handler.sendMessage(msg);
					}
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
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
				}catch (JSONException e) {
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
     * The exception codes are shared by all three request methods, so a dialog cannot tell which
     * mode failed.
     */
    final static int GETDATA_EXCEPTION = 5;
	final static int CONNECT_EXCEPTION = 6;
	final static int CODE_EXCEPTION = 7;
	final static int SEARCH_SUCCESS = 8;
	final static int SEARCH_FAIL = 9;
	/**
	 * Bound to the Looper of the thread that creates the fragment. All changes to keywords_list,
	 * the adapter and bottomtip happen here, never on the request threads.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// Every message, whatever its code, first sends empty message 1 to
			// MyselfUtils.apphandler and only then reaches the switch.
			MyselfUtils.apphandler.sendEmptyMessage(1);
			switch (msg.what) {
			case SEARCH_SUCCESS:
				search_postParams_ldt = (String) msg.obj;
				// A null payload and a payload that lacks the text "search success" each end with
				// a toast and add no rows.
				if (search_postParams_ldt == null) {
					Log.i("search_postParams_ldt是：", "search_postParams_ldt是空值");
					Toast.makeText(context, "未成功获取对象，请联系工作人员检查服务器,谢谢！", Toast.LENGTH_SHORT).show();
				}else if (!search_postParams_ldt.contains("search success")) {
					Log.i("search_postParams_ldt是：", "search_postParams_ldt不是空值，但也未获取数据成功");
					Toast.makeText(context, "获取数据出错,请联系工作人员，谢谢！", Toast.LENGTH_SHORT).show();
				}else{
					try {
						JSONObject jsonObject = new JSONObject(search_postParams_ldt);
						//开始解析jsonArray数组,jsonArray是{}花括号里面的请求列表名称[]
						JSONArray keywordsnear = jsonObject.getJSONArray("searchkeywords");
						int j_num = keywordsnear.length() ;
						
						if (j_num == 0) {
							Toast.makeText(context, "抱歉，得到了0条数据，我们将努力提交信息，请持续关注更新！", Toast.LENGTH_SHORT).show();
							// Returning here skips super.handleMessage, which does nothing in
							// Handler itself.
							return;
						}else {
                            // loadmore runs before the rows are added. It turns the footer back
                            // into a load-more control, even if an earlier fail case had set the
                            // no-data text.
                            loadmore();
							for (int i = 0; i <j_num ; i++) {
               				//将每一个子字符串转化为一个json数据对象
								JSONObject keywords = keywordsnear.getJSONObject(i);
								Log.i("keywords是：", String.valueOf(keywords));
								Log.i("坐标值是：", keywords.getString("latitude")+"+++"+keywords.getString("longitude"));
								String send = "不上门";
								// Only the exact string "1" selects the other label; any other
								// value keeps the default.
								if ("1".equals(keywords.getString("is_send"))) {
									send = "上门";
								}
								// Every field is read as a string and converted. krange is parsed
								// as a double and then cut toward zero, e.g. "3.7" gives 3. A
								// value that is not numeric throws NumberFormatException, which
								// the JSONException catch does not handle.
								keywords_sigle[i] = new Keywords(keywords.getString("keywords"),keywords.getString("username"),keywords.getString("price"),send,keywords.getString("description"),keywords.getString("num_smile"),keywords.getString("address"),Double.valueOf(keywords.getString("latitude")),Double.valueOf(keywords.getString("longitude")),Integer.valueOf(keywords.getString("kid")),keywords.getString("contact"),(int)Double.parseDouble(keywords.getString("krange")));
								keywords_list.add(keywords_sigle[i]);
							}
							// Rows are appended and the list is never cleared, so each page
							// extends what is already shown.
							keywordsAdapter.notifyDataSetChanged();
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						Log.i("json问题", "json对象问题");
						// 已加入的行也要显示出来
						keywordsAdapter.notifyDataSetChanged();
					}
				Log.i("接收到的json字符串", search_postParams_ldt);
				}
				break;
			case SEARCH_FAIL:
				// bottomtip shows the no-data text, but any click listener set by an earlier
				// loadmore stays attached. Tapping it still requests the next page.
				bottomtip.setText(R.string.nodata);
				if (getActivity() != null && !getActivity().isFinishing()){
					MyselfUtils.tipAlert(context,"无更多条目","未搜索到更多信息",false,"确定").show();
				}
				break;
			case FIX_SUCCESS:
				fix_postParams_ldt = (String) msg.obj;
				if (fix_postParams_ldt == null) {
					Log.i("fix_postParams_ldt是：", "fix_postParams_ldt是空值");
					Toast.makeText(context, "未成功获取对象，请联系工作人员检查服务器,谢谢！", Toast.LENGTH_SHORT).show();
				}else if (!fix_postParams_ldt.contains("fix success")) {
					// Fix mode requires the text "fix success" somewhere in the payload.
					Log.i("fix_postParams_ldt是：", "fix_postParams_ldt不是空值，但也未获取数据成功");
					Toast.makeText(context, "获取数据出错,请联系工作人员，谢谢！", Toast.LENGTH_SHORT).show();
				}else{
					try {
						JSONObject jsonObject = new JSONObject(fix_postParams_ldt);
						//开始解析jsonArray数组,jsonArray是{}花括号里面的请求列表名称[]
						JSONArray keywordsnear = jsonObject.getJSONArray("keywordsfixnear");
						int j_num = keywordsnear.length() ;
						
						if (j_num == 0) {
							Toast.makeText(context, "抱歉，得到了0条数据，我们会努力提交信息，请持续关注更新！", Toast.LENGTH_SHORT).show();
							return;
						}else {
                            loadmore();
							for (int i = 0; i <j_num ; i++) {
               				//将每一个子字符串转化为一个json数据对象
								JSONObject keywords = keywordsnear.getJSONObject(i);
								Log.i("keywords是：", String.valueOf(keywords));
								Log.i("坐标值是：", keywords.getString("latitude")+"+++"+keywords.getString("longitude"));
								String send = "不上门";
								if ("1".equals(keywords.getString("is_send"))) {
									send = "上门";
								}
								keywords_sigle[i] = new Keywords(keywords.getString("keywords"),keywords.getString("username"),keywords.getString("price"),send,keywords.getString("description"),keywords.getString("num_smile"),keywords.getString("address"),Double.valueOf(keywords.getString("latitude")),Double.valueOf(keywords.getString("longitude")),Integer.valueOf(keywords.getString("kid")),keywords.getString("contact"),(int)Double.parseDouble(keywords.getString("krange")));
								keywords_list.add(keywords_sigle[i]);
							}
							keywordsAdapter.notifyDataSetChanged();
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						Log.i("json问题", "json对象问题");
						// 已加入的行也要显示出来
						keywordsAdapter.notifyDataSetChanged();
					}
				Log.i("接收到的json字符串", fix_postParams_ldt);
				}
				break;
			case FIX_FAIL:
				bottomtip.setText(R.string.nodata);
				if (getActivity() != null && !getActivity().isFinishing()){
					MyselfUtils.tipAlert(context,"查询失败","查询失败，该点周边没有可用的信息。",false,"确定").show();
				}
				break;
			case SELECT_SUCCESS:
				Log.i("这里执行了吗？", "执行了吧");
				// Nearby mode checks more loosely than the others: any occurrence of "success"
				// passes, including inside "search success" or "fix success".
				postParams_ldt = (String) msg.obj;
				if (postParams_ldt == null) {
					Log.i("postParams_ldt是：", "postParams_ldt是空值");
					Toast.makeText(context, "未成功获取对象，请联系工作人员检查服务器,谢谢！", Toast.LENGTH_SHORT).show();
				}else if (!postParams_ldt.contains("success")) {
					Log.i("postParams_ldt是：", "postParams_ldt不是空值，但也未获取数据成功");
					Toast.makeText(context, "获取数据出错,请联系工作人员，谢谢！", Toast.LENGTH_SHORT).show();
				}else{
					try {
					JSONObject jsonObject = new JSONObject(postParams_ldt);
					//开始解析jsonArray数组,jsonArray是{}花括号里面的请求列表名称[]
					JSONArray keywordsnear = jsonObject.getJSONArray("keywordsnear");
					int j_num = keywordsnear.length() ;
					
					if (j_num == 0) {
						Toast.makeText(context, "抱歉，得到了0条数据，我们会努力提交信息的，请持续关注更新！", Toast.LENGTH_SHORT).show();
						return;
					}else {
                         loadmore();
						for (int i = 0; i <j_num ; i++) {
           				//将每一个子字符串转化为一个json数据对象
							JSONObject keywords = keywordsnear.getJSONObject(i);
							Log.i("keywords是：", String.valueOf(keywords));
							Log.i("坐标值是：", keywords.getString("latitude")+"+++"+keywords.getString("longitude"));

							String send = "不上门";
							if ("1".equals(keywords.getString("is_send"))) {
								send = "上门";
							}
							keywords_sigle[i] = new Keywords(keywords.getString("keywords"),keywords.getString("username"),keywords.getString("price"),send,keywords.getString("description"),keywords.getString("num_smile"),keywords.getString("address"),Double.valueOf(keywords.getString("latitude")),Double.valueOf(keywords.getString("longitude")),Integer.valueOf(keywords.getString("kid")),keywords.getString("contact"),(int)Double.parseDouble(keywords.getString("krange")));
							keywords_list.add(keywords_sigle[i]);
						}
						keywordsAdapter.notifyDataSetChanged();
                     
					}
					
					} catch (JSONException e) {
						e.printStackTrace();
						Log.i("json问题", "json对象问题");
						// 已加入的行也要显示出来
						keywordsAdapter.notifyDataSetChanged();
					}
					Log.i("接收到的json字符串", postParams_ldt);
					Log.i("这里执行了吗？", "确实执行了");
				}
				break;
			case SELECT_FAIL:
				bottomtip.setText(R.string.nodata);
				if (getActivity() != null && !getActivity().isFinishing()){
					MyselfUtils.tipAlert(context,"查询附近失败","没有更多符合查询条件的数据了！",false,"确定").show();
				}
				break;
			// Reached when any of the three request methods gets a status other than 200.
			case SERERR:
				if (getActivity() != null && !getActivity().isFinishing()){
					MyselfUtils.tipAlert(context,"提示","服务器配置有异常，请联系工作人员，谢谢！",false,"确定").show();
				}
				break;
			case GETDATA_EXCEPTION:
				if (getActivity() != null && !getActivity().isFinishing()){
					MyselfUtils.tipAlert(context,"出现异常","获取数据异常，请联系工作人员进行解决！谢谢",false,"确定").show();
				}
				break;
			case CONNECT_EXCEPTION:
				if (getActivity() != null && !getActivity().isFinishing()){
					MyselfUtils.tipAlert(context,"出现异常","连接服务器超时，请检查网络后重试，谢谢！",false,"确定").show();
				}
				break;
			case CODE_EXCEPTION:
				if (getActivity() != null && !getActivity().isFinishing()){
					MyselfUtils.tipAlert(context,"出现异常","不支持的代码异常，请联系工作人员进行解决！谢谢",false,"确定").show();
				}
				break;
			default:
				break;
			}
			// Runs after every case except the early returns on an empty array.
			super.handleMessage(msg);
		};
	};
	
	/**
	 * Resets the footer text and replaces its click listener. Each tap reads fix_sure and advances
	 * only that mode's counter before sending; for example, in mode 120 with fromnum at 6, a tap
	 * sends fromnum 12.
	 */
	public void loadmore() {
		bottomtip.setText(R.string.loadmore);
		//此处不是实现一个方法了，而是实现一个接口，因此需要重写接口里面的方法才能实现对点击的监听。
		bottomtip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//运用监听触发的事件在这里实现
				//使用不同的fromnum请求获取数据
				switch (fix_sure) {
				case 119:
					// 加载更多的查询请求
					fix_fromnum = fix_fromnum + 6;
					Map<String, String> map0 = new HashMap<String, String>();
					map0.put("minlong", String.valueOf(minmaxloglat[0]));
					map0.put("maxlong", String.valueOf(minmaxloglat[1]));
					map0.put("minlat", String.valueOf(minmaxloglat[2]));
					map0.put("maxlat", String.valueOf(minmaxloglat[3]));
					map0.put("fix_fromnum", String.valueOf(fix_fromnum));
					// Fix mode again uses MainActivity's coordinates, while modes 120 and 121 send
					// the fields copied at construction.
					map0.put("loc_latitude", String.valueOf(MainActivity.latitude));
					map0.put("loc_longitude", String.valueOf(MainActivity.longtitude));
					fix_sendRequest(map0);
					break;
				case 120:
					// 加载更多的查询请求
					fromnum = fromnum + 6;
					Map<String, String> map = new HashMap<String, String>();
					map.put("minlong", String.valueOf(minmaxloglat[0]));
					map.put("maxlong", String.valueOf(minmaxloglat[1]));
					map.put("minlat", String.valueOf(minmaxloglat[2]));
					map.put("maxlat", String.valueOf(minmaxloglat[3]));
					map.put("fromnum", String.valueOf(fromnum));
					map.put("loc_latitude", String.valueOf(latitude));
					map.put("loc_longitude", String.valueOf(longtitude));
					sendRequest(map);
					break;
				case 121:
					// 加载更多的查询请求
					Map<String, String> map1 = new HashMap<String, String>();
					search_fromnum = search_fromnum + 6;
					map1.put("searchcontext",searchcontext);
					map1.put("fromnum", String.valueOf(search_fromnum));
					map1.put("mylatitude",String.valueOf(latitude));
    				map1.put("mylongtitude",String.valueOf(longtitude));
					search_sendRequest(map1);
					break;

				default:
					break;
				}
				
			}

			
		});
	}

    /**
     * Sends the first nearby page with fromnum as it stands (0 on the first call) without
     * advancing it, so the next pull or tap asks for offset 6.
     */
    public void initOverlay() {
		Log.i("经纬度是：", String.valueOf(longtitude)+"和"+String.valueOf(latitude));
		Map<String, String> map = new HashMap<String, String>();
		map.put("minlong", String.valueOf(minmaxloglat[0]));
		map.put("maxlong", String.valueOf(minmaxloglat[1]));
		map.put("minlat", String.valueOf(minmaxloglat[2]));
		map.put("maxlat", String.valueOf(minmaxloglat[3]));
		map.put("fromnum", String.valueOf(fromnum));
		map.put("loc_latitude", String.valueOf(latitude));
		map.put("loc_longitude", String.valueOf(longtitude));
		sendRequest(map);
		
    
}
    
    public void fix_initOverlay() {
		Log.i("经纬度是：", String.valueOf(longtitude)+"和"+String.valueOf(latitude));
		Map<String, String> map = new HashMap<String, String>();
		map.put("minlong", String.valueOf(minmaxloglat[0]));
		map.put("maxlong", String.valueOf(minmaxloglat[1]));
		map.put("minlat", String.valueOf(minmaxloglat[2]));
		map.put("maxlat", String.valueOf(minmaxloglat[3]));
		// The fix endpoint receives its offset under the key "fix_fromnum", not "fromnum".
		map.put("fix_fromnum", String.valueOf(fix_fromnum));
		map.put("loc_latitude", String.valueOf(MainActivity.latitude));
		map.put("loc_longitude", String.valueOf(MainActivity.longtitude));
		fix_sendRequest(map);
		
    
}

	/**
	 * Search mode sends no coordinate box, only the search text, the offset and the copied
	 * coordinates under mylatitude and mylongtitude.
	 */
	public void search_initOverlay() {
		Log.i("经纬度是：", String.valueOf(longtitude)+"和"+String.valueOf(latitude));
		Map<String, String> map = new HashMap<String, String>();
		map.put("searchcontext",searchcontext);
		map.put("fromnum",String.valueOf(search_fromnum));
		map.put("mylatitude", String.valueOf(latitude));
		map.put("mylongtitude", String.valueOf(longtitude));
		search_sendRequest(map);
		
    
}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
