/*
 * Fetches the logged-in user's keyword entries from a server, lists them, and deletes one when the
 * list adapter reports a delete click. Each network call runs on a worker thread and turns the
 * HTTP reply into a message code posted to handler. On the main thread, handler then rebuilds the
 * shared list, notifies the adapter, or shows a toast or alert. The adapter is built in onCreate
 * with mHandle as its click channel, so onCreate must run before onCreateView binds it to the list
 * view.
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
import com.evbeto.ldt.person.MyKeywordsAdapter;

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

public class MyKeywords extends Fragment{
	private Context context;
	/**
	 * This is the same list object handed to the adapter, so it is cleared and refilled in place;
	 * assigning a new list here would leave the adapter showing the old rows.
	 */
	private List<Keywords> keywords_list=new ArrayList<Keywords>();
	/**
	 * Replaced on each successful query by an array sized to that reply's entry count, so 20 is
	 * only the starting size.
	 */
	private Keywords[] keywords_sigle=new Keywords[20];
	private ListView listView;
	public MyKeywordsAdapter mykeywordsAdapter;
	private Keywords del_keywords;
	private final static int SELECT_SUCCESS=1;
	private final static int SELECT_FAIL=2;

	static final int FIX_SUCCESS = 3;
	static final int FIX_FAIL = 4;
	static final int GETDATA_EXCEPTION=5;
	static final int CONNECT_EXCEPTION=6;
	static final int CODE_EXCEPTION=7;
	static final int SEARCH_SUCCESS=8;
	static final int SEARCH_FAIL=9;
	static final int DELETE_SUCCESS=10;
	static final int DELETE_FAILED=11;
	/**
	 * Sent for a non-200 HTTP status from either request; the other codes tell apart the outcome
	 * and the kind of exception.
	 */
	private final int SERERR=777;
	
	private static int click_num=0;

	/**
	 * Read once when the fragment is constructed, with an empty string if the preference is
	 * absent; this value is the only query key that initOverlay sends.
	 */
	private String editor_username=LocationApplication.sp.getString("log_username", "");
	String postParams_ldt;

	String fix_postParams_ldt;
	String search_postParams_ldt;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=getActivity();
		mykeywordsAdapter = new MyKeywordsAdapter(context, R.layout.manage_keywords, keywords_list,mHandle);
		MyselfUtils.progressInit(context);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.mykeywords, container, false);
		listView=(ListView) view.findViewById(R.id.keywords_list);
		listView.setAdapter(mykeywordsAdapter);
		// Each view creation sends a new query, whose rows replace the old ones.
		initOverlay();
		return view;
	}

	//通过Http请求获取服务器数据，并在主线程里面进行处理
	private void sendRequest(final Map<String, String> map){
		// The HTTP call blocks, so it runs off the main thread, and results reach the UI only
		// through handler messages.
		new Thread(new Runnable() {
			HttpURLConnection connection=null;
			@Override
			public void run() {
				try {
					connection=MyselfUtils.httpInit(map,MineActivity.path);
					//判断服务器返回值，正常返回
					if (connection.getResponseCode()==200) {
						InputStream inptStream=connection.getInputStream();
						postParams_ldt=MyselfUtils.dealResponseResult(inptStream);
						Log.i("截取前的返回值", postParams_ldt+"<br/>");
							try{
								// Cuts the JSON out of an HTML page, from the first {"state" up to
								// </body>; for example
								// <body>{"state":"success","mykeywords":[]}</body> gives
								// {"state":"success","mykeywords":[]}. If a marker is missing,
								// indexOf gives -1, substring throws, and the untrimmed text is
								// parsed instead.
								postParams_ldt =postParams_ldt.substring(postParams_ldt.indexOf("{\"state\""),postParams_ldt.indexOf("</body>"));
							}catch (IndexOutOfBoundsException e) {
								e.printStackTrace();
								Log.i("json字符串越界异常", "服务器端执行代码后出现越界异常");
							}
							Log.i("json数据", postParams_ldt);
						JSONObject jsonObject=new JSONObject(postParams_ldt);
						//判断获取的json数据，有结果
						JSONArray mykeywords=jsonObject.getJSONArray("mykeywords");
						Log.i("获取的json数据是",String.valueOf(mykeywords));
						// Only a non-empty array is passed on as SELECT_SUCCESS, with the trimmed
						// JSON string as payload; an empty one becomes SELECT_FAIL with no
						// payload.
						if (mykeywords.length()>0) {
							//结果返回主线程更新UI
							Message msg =Message.obtain();
							msg.what=SELECT_SUCCESS;
							msg.obj=postParams_ldt;
							handler.sendMessage(msg);
						}else {
							Message msg =Message.obtain();
							msg.what=SELECT_FAIL;
							handler.sendMessage(msg);
						}	
						Log.i("定位结束", "百度定位结束");
					}else {
						Log.i("定位结束", "百度定位结束");
						Message msg =Message.obtain();
						msg.what=SERERR;
						handler.sendMessage(msg);
					}
				} catch (UnsupportedEncodingException e) {
					// UnsupportedEncodingException is a subclass of IOException, so it is caught
					// first to get its own code, CODE_EXCEPTION.
					e.printStackTrace();
					Log.i("提交不成功", "有一场 ");
					Message msg =Message.obtain();
					msg.what=CODE_EXCEPTION;
					handler.sendMessage(msg);
				} catch (IOException e){
					e.printStackTrace();
					Log.i("提交不成功", "有三场 ");
					Message msg =Message.obtain();
					msg.what=CONNECT_EXCEPTION;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.i("json问题", "json对象问题");
					Message msg =Message.obtain();
					msg.what=GETDATA_EXCEPTION;
					handler.sendMessage(msg);
				}
			}
		}).start();   
	}

	/**
	 * Message传递消息，更新UI
	 * 
	 */
	Handler handler=new Handler(){
		
		public void handleMessage(Message msg) {
			// Runs for every message code, including codes the switch below ignores.
			MyselfUtils.apphandler.sendEmptyMessage(1);
			switch (msg.what) {
			case SELECT_SUCCESS:
				postParams_ldt=(String) msg.obj;
				if (postParams_ldt==null) {
					Log.i("postParams_ldt是：", "postParams_ldt是空值");
					Toast.makeText(context, "未成功获取对象，请联系工作人员检查服务器,谢谢！", Toast.LENGTH_SHORT).show();
					break;
				}else if (!postParams_ldt.contains("success")) {
					Log.i("postParams_ldt是：", "postParams_ldt不是空值，但也未获取数据成功");
					Toast.makeText(context, "获取数据出错,请联系工作人员，谢谢！", Toast.LENGTH_SHORT).show();
					break;
				}
				try {
				JSONObject jsonObject=new JSONObject(postParams_ldt);
				JSONArray mykeywords=jsonObject.getJSONArray("mykeywords");
				int j_num=mykeywords.length();
				int i;
				if (j_num==0) {
					Toast.makeText(context, "抱歉，得到了0条数据，我们将努力提交信息，请持续关注更新！", Toast.LENGTH_SHORT).show();
					return;
				}else {
					// 每次查询都是该用户的全部条目，先清空旧的行
					keywords_list.clear();
					// Sizing the array to j_num keeps index i in range; for example, 25 entries
					// would overrun the starting array of 20.
					keywords_sigle = new Keywords[j_num];
					for (i=0; i<j_num; i++) {
						JSONObject keywords=mykeywords.getJSONObject(i);  //取数组中一条数据
						Log.i("keywords是：", String.valueOf(keywords));
						Log.i("坐标值是：", keywords.getString("latitude")+"+++"+keywords.getString("longitude"));
						String send="不上门";
						// Only the exact string "1" maps to 上门; any other value maps to 不上门.
						if ("1".equals(keywords.getString("is_send"))) {
							send="上门";
						}
						// The string fields latitude, longitude and kid are converted to numbers;
						// kid later becomes the key sent in delete requests.
						keywords_sigle[i]=new Keywords(keywords.getString("keywords"),
								keywords.getString("username"), keywords.getString("price"), 
								send, keywords.getString("description"),
								keywords.getString("num_smile"), keywords.getString("address"),
								Double.valueOf(keywords.getString("latitude")),
								Double.valueOf(keywords.getString("longitude")),
								Integer.valueOf(keywords.getString("kid")),"",0);
						// Rows are added to the list the adapter holds, cleared above.
						keywords_list.add(keywords_sigle[i]);
					}
				mykeywordsAdapter.notifyDataSetChanged();
				}
				} catch (JSONException e) {
                    // A JSONException partway through leaves the rows parsed before it in the
                    // list, so the adapter is still notified.
                    e.printStackTrace();
                    Log.i("json问题", "json对象问题");
                    // 已加入的行也要显示出来
                    mykeywordsAdapter.notifyDataSetChanged();
                }
				Log.i("接收到的json字符串", postParams_ldt);
				Log.i("这里执行了吗？", "确实执行了");
				break;
			case SELECT_FAIL:
				// Alerts are shown only while the fragment is attached and its activity is not
				// finishing, because a reply can arrive after the user has left.
				if (getActivity() != null && !getActivity().isFinishing()) {
					MyselfUtils.tipAlert(context, "查询失败", "查询失败，您当前尚未发布有效信息。", false, "确定").show();
				}
				break;
			case CONNECT_EXCEPTION:
				if (getActivity() != null && !getActivity().isFinishing()) {
					MyselfUtils.tipAlert(context, "出现异常", "连接服务器超时，请检查网络后重试，谢谢！", false, "确定").show();
				}
				break;
			case GETDATA_EXCEPTION:
				if (getActivity() != null && !getActivity().isFinishing()) {
					MyselfUtils.tipAlert(context, "出现异常", "获取数据出现异常，请联系工作人员进行解决！谢谢", false, "确定").show();
				}
				break;
			case CODE_EXCEPTION:
				if (getActivity() != null && !getActivity().isFinishing()) {
					MyselfUtils.tipAlert(context, "出现异常", "不支持的代码异常，请联系工作人员进行解决！谢谢", false, "确定").show();
				}
				break;
			case SERERR:
				if (getActivity() != null && !getActivity().isFinishing()) {
					MyselfUtils.tipAlert(context, "提示", "服务器配置有异常，请联系工作人员，谢谢！", false, "确定").show();
				}
				break;
			case DELETE_SUCCESS:
				if (getActivity() != null && !getActivity().isFinishing()) {
					// The removal sits inside the attached check, so a reply that arrives after
					// detach leaves the list unchanged.
					MyselfUtils.tipAlert(context, "删除成功", "该关键词已经删除。", false, "确定").show();
					// This removes the item that the reply's own request deleted, matched by equals.
					keywords_list.remove(msg.obj);
					mykeywordsAdapter.notifyDataSetChanged();
				}
				break;
			case DELETE_FAILED:
				if (getActivity() != null && !getActivity().isFinishing()) {
					MyselfUtils.tipAlert(context, "删除失败", "删除失败，您可以联系管理员以查明原因。", false, "确定").show();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private Handler mHandle=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Adapter clicks carry the item as a Serializable under "keywords"; it is stored in
			// del_keywords before the switch, whatever the code.
			Keywords my_key=(Keywords)msg.getData().getSerializable("keywords");
			del_keywords=my_key;
			switch (msg.what) {
			// Only CLICK_BUTTON_DELETE sends a delete request, keyed by the item's kid.
			case MyKeywordsAdapter.CLICK_BUTTON_DELETE:
				// The kid becomes the only parameter of the delete request.
				int kid=my_key.getKid();
				Map<String, String> map = new HashMap<>();
				map.put("kid", String.valueOf(kid));
				deletesendRequest(map);
				break;
			default:
				break;
			}
		}
	};

	private void deletesendRequest(final Map<String, String> map){
		// 本次删除的条目
		final Keywords keyword = del_keywords;
		new Thread(new Runnable() {
			HttpURLConnection connection=null;
			@Override
			public void run() {
				try {
					connection=MyselfUtils.httpInit(map,MineActivity.deletepath);
					if (connection.getResponseCode()==200) {
						InputStream inptStream=connection.getInputStream();
						String postParams_post=MyselfUtils.dealResponseResult(inptStream);
						Log.i("截取前的返回值", postParams_post);
						try{
							// The start index is 6 past the index of <div>, which is five
							// characters long, so one character after the tag is dropped too. If
							// </div> is missing, substring throws and the untrimmed reply is
							// tested instead.
							postParams_post =postParams_post.substring(postParams_post.indexOf("<div>")+6,postParams_post.indexOf("</div>"));
						}catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
							Log.i("字符串越界异常", "服务器端执行代码后出现越界异常");
						}
						Log.i("截取后的返回值", postParams_post);
						// Success is recognised only by the text "delete success"; any other reply
						// body gives DELETE_FAILED.
						if (postParams_post.contains("delete success")) {
							Log.i("删除成功的标记", "删除成功了");
							Message msg =Message.obtain();
							msg.what=DELETE_SUCCESS;
							// The item captured before the thread started is sent, so a later
							// click that overwrites del_keywords cannot change which row is
							// removed.
							msg.obj=keyword;
							handler.sendMessage(msg);
						}else{
							Message msg =Message.obtain();
							msg.what=DELETE_FAILED;
							handler.sendMessage(msg);
						}
					}else {
						Log.i("注册结束", "注册结束，不成功");
						Message msg =Message.obtain();
						msg.what=SERERR;
						handler.sendMessage(msg);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					Log.i("提交不成功", "有一场 ");
					Message msg =Message.obtain();
					msg.what=CODE_EXCEPTION;
					handler.sendMessage(msg);
				} catch (IOException e){
					e.printStackTrace();
					Log.i("提交不成功", "有三场 ");
					Message msg =Message.obtain();
					msg.what=CONNECT_EXCEPTION;
					handler.sendMessage(msg);
				}
			}
		}).start();  
	}
	
	// 简单地初始化
	public void initOverlay() {
		// The query is keyed only by username, so each reply holds all of that user's entries.
		Map<String, String> map = new HashMap<String, String>();
		map.put("username", editor_username);
		sendRequest(map);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
