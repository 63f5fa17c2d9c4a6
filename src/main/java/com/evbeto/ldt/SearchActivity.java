/*
 * Runs a search screen with two parts. Typed text has its punctuation turned into spaces, and any
 * non-blank result opens ListOrderActivity. Every window focus change starts a background POST for
 * suggested keywords. The worker thread reports success, an empty result or one of several error
 * codes to the main-thread handler. On success the handler turns each entry into a Keywords object
 * and a tags map, then, once per instance and only while the window has focus, flows the tags into
 * wrapping horizontal rows inside container. Tapping a tag opens KeywordsDetailActivity with its
 * kid.
 */
package com.evbeto.ldt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.evbeto.ldt.net.MyselfUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity {

	private Context context;
	private EditText etSearch;
	private ImageView ivDeleteText;
	private Button searchbtn;
	private boolean hasFocusflag;
	/**
	 * Endpoint that sendRequest posts to for suggested keywords.
	 */
	private String tippath = "http://www.app-host.example/tipkeywords.php";
	
	/**
	 * The what values below are all sent by the worker thread or the handler itself, and each
	 * selects one branch of handleMessage.
	 */
	private static final int SELECT_SUCCESS = 1;
	private static final int SELECT_FAIL = 2;
	String postParams_ldt;
	static final int CONNECT_EXCEPTION = 6;		//	连接服务器超时，请检查网络后重试，谢谢！
	static final int GETDATA_EXCEPTION = 5;		//	获取数据出现异常，请联系工作人员进行解决，谢谢！
	static final int CODE_EXCEPTION = 7;		//	不支持的代码异常，客户端代码出现异常，请联系工作人员进行解决！谢谢
	/**
	 * Also sent to the server as the fromnum field by initOverlay.
	 */
	private final int SERERR = 777;				//	服务器端代码出现异常，请联系工作人员进行解决，谢谢！
	/**
	 * Starts with 10 slots and is replaced by a larger array only when a response has more entries
	 * than it holds.
	 */
	private Keywords[] keywords_sigle = new Keywords[10];
	/**
	 * Right gap after each tag, also subtracted from the remaining row width when packing tags.
	 */
	final int itemMargins = 50;
	/**
	 * Top margin applied to each row after the first.
	 */
	final int lineMargins = 50;
	private ViewGroup container = null;
	/**
	 * One map per suggested keyword with keys keyword_text and keyword_id; appended on each
	 * successful response and read by the row layout loop.
	 */
	List<HashMap<String, String>> tags = new ArrayList<HashMap<String, String>>();
	/**
	 * Guards the row layout so it is built at most once for this activity instance.
	 */
	private boolean isFristTime = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		
		container = (ViewGroup) findViewById(R.id.container);
		
		context = this;
		ivDeleteText = (ImageView) findViewById(R.id.ivDeleteText);
		etSearch = (EditText) findViewById(R.id.etSearch);
		searchbtn = (Button)findViewById(R.id.btnSearch);
		
		ivDeleteText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				etSearch.setText("");
			}
		});
		
		searchbtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The second trim after formatting matters: input such as "!?" becomes two spaces,
				// which passes the first trim but counts as empty here.
				String searchcontext = etSearch.getText().toString().trim();
				Log.i("输入的内容是：", searchcontext);
				searchcontext = searchformat(searchcontext);				//	内容处理
				Log.i("搜索的内容经过处理后是：", searchcontext);
				if (searchcontext.trim().isEmpty()) {
					Toast.makeText(context, "您未输入搜索内容" ,Toast.LENGTH_SHORT).show();
				}else{
					Intent list_intent = new Intent(SearchActivity.this,ListOrderActivity.class);
					list_intent.putExtra("fix_sure", 121);			//	添加关键词搜索，就是用了fix_sure这个参数,发121
					list_intent.putExtra("searchcontext", searchcontext);
					startActivity(list_intent);
				}
			}
		});
		
		etSearch.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {	
			}
			public void afterTextChanged(Editable s) {
				// The clear icon is shown only while there is text to clear.
				if (s.length() == 0) {
					ivDeleteText.setVisibility(View.GONE);
				} else {
					ivDeleteText.setVisibility(View.VISIBLE);				
				}
			}
		});	
	}
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
         super.onWindowFocusChanged(hasFocus);
         // The handler reads this before laying out tags, because container only has a usable
         // measured width once the window has focus.
         hasFocusflag = hasFocus;
         Log.i("linearlayout的宽度", String.valueOf(container.getMeasuredWidth()));
         // Runs on every focus change, gaining or losing, so each change sends a new request.
         initOverlay();							//	搜索页面联想推荐的关键词
    }
	/**
	 * 把一行中最后一个TextView的右边距去掉
	 * @param viewGroup 一行关键词所在的布局
	 * 
	 */
	 private void resetTextViewMarginsRight(ViewGroup viewGroup) {
		// The row always holds at least one child here, because every row receives an item before
		// it is reset. Fresh WRAP_CONTENT params drop the itemMargins right gap from the row's
		// last tag.
		TextView tempTextView = (TextView) viewGroup.getChildAt(viewGroup.getChildCount() - 1);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		tempTextView.setLayoutParams(params);
	}
	    
	    // 动态添加关键词TextView，点击跳转到关键词详情页面
	    private void addItemView(LayoutInflater inflater, ViewGroup viewGroup,ViewGroup.LayoutParams params, final HashMap<String, String> keyword) {
    	   // Inflated without a parent, so the item's layout params come only from the params
    	   // passed to addView.
    	   TextView tvItem = (TextView) inflater.inflate(R.layout.item_textview,null);
    	   tvItem.setText(keyword.get("keyword_text"));
    	   tvItem.setOnClickListener(new OnClickListener(){
    			@Override
    			public void onClick(View v) {
					Intent intent = new Intent(context,KeywordsDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("kid", keyword.get("keyword_id"));
					intent.putExtras(bundle);  
					startActivity(intent);
    			}	    				
    	   });
    	   viewGroup.addView(tvItem, params);
	    	    
	}
	// 获取相关推荐关键词的方法	
	private void sendRequest(final Map<String,String> map) {
		new Thread(new Runnable() {
			@Override
			public void run() {				
				// The body is built as form data by MyselfUtils. Its byte length is used for
				// Content-Length.
				StringBuffer sb = MyselfUtils.getRequestData(map,"gb2312");
				byte[] data = sb.toString().getBytes();
				try {
					URL url = new URL(tippath);
					HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
					urlConn.setRequestMethod("POST");
					urlConn.setReadTimeout(20000);
					urlConn.setConnectTimeout(20000);
					urlConn.setDoOutput(true);
					urlConn.setDoInput(true);
					urlConn.setUseCaches(false);
					urlConn.setRequestProperty("Connection", "keep-alive");
					urlConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
					urlConn.setRequestProperty("Content-Length",String.valueOf(data.length));
					urlConn.setRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
					OutputStream outStream = urlConn.getOutputStream();					
					outStream.write(data);
					// Any status other than 200 is reported as SERERR without reading the body.
					if (urlConn.getResponseCode() == 200) {
						InputStream inptStream = urlConn.getInputStream();
						String postParams_ldt = MyselfUtils.dealResponseResult(inptStream);
						Log.i("截取前的返回值",postParams_ldt + "<br/>");
						try{
							// Keeps only the text from the first {"state" up to just before
							// </body>. If either marker is missing, indexOf gives -1, substring
							// throws, and the untrimmed text goes on to the JSON parse below.
							postParams_ldt = postParams_ldt.substring(postParams_ldt.indexOf("{\"state\""), postParams_ldt.indexOf("</body>"));
						}catch(IndexOutOfBoundsException e){
							e.printStackTrace();
							Log.i("json字符串越界异常", "服务器端执行代码后出现越界异常");
						}
						Log.i("json数据", postParams_ldt);
						//	将收到的json数据进行取值
				    	JSONObject jsonObject = new JSONObject(postParams_ldt);										
				    	JSONArray mykeywords = jsonObject.getJSONArray("tipkeywords");								
				    	Log.i("获取的json数据是",String.valueOf(mykeywords));
				    	// Only a non-empty tipkeywords array passes the text on; an empty one
				    	// becomes SELECT_FAIL with no payload.
				    	if (mykeywords.length() > 0) {
				    		Message msg = Message.obtain();
				    		msg.what = SELECT_SUCCESS;
				    		msg.obj =  postParams_ldt;
				    		handler.sendMessage(msg);
				    	}else{
				    		Message msg = Message.obtain();
				    		msg.what = SELECT_FAIL;
				    		handler.sendMessage(msg);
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
	/**
	 * Created along with the activity, so it is bound to that thread's looper. Messages from the
	 * worker thread are handled there, where views may be changed.
	 */
	Handler handler = new Handler(){
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case SERERR:
			// Showing a dialog for an activity that is already finishing is skipped.
			if (!isFinishing()) {
				MyselfUtils.tipAlert(SearchActivity.this,"提示","服务器配置有异常，请联系工作人员，谢谢！",false,"确定").show();
			}
			break;
		case SELECT_SUCCESS:						//	获取信息成功，显示推荐关键词
			postParams_ldt = (String)msg.obj;
			if (postParams_ldt == null) {
				Log.i("postParams_ldt是：","postParams_ldt是空值");
				Toast.makeText(context, "未成功获取对象，请联系工作人员检查服务器,谢谢！", Toast.LENGTH_SHORT).show();
				return ;
			}
			// The test is a plain substring check anywhere in the response text.
			if (!postParams_ldt.contains("success")) {
				Log.i("postParams_ldt是：","postParams_ldt不是空值，但也未获取数据成功");
				Toast.makeText(context, "获取数据出错,请联系工作人员，谢谢！", Toast.LENGTH_SHORT).show();
				return ;
			}						
			try {
		    	JSONObject jsonObject = new JSONObject(postParams_ldt);										
				JSONArray mykeywords = jsonObject.getJSONArray("tipkeywords");
				int j_num = mykeywords.length();	
				if (j_num == 0) {
					Toast.makeText(context, "抱歉，得到了0条数据，我们将努力提交信息，请持续关注更新！", Toast.LENGTH_SHORT).show();
					return ;
				}else{
					// A shorter response reuses the array, leaving older entries past j_num in
					// place.
					if (keywords_sigle.length < j_num) {
						keywords_sigle = new Keywords[j_num];
					}
					for (int i = 0; i < j_num; i++) {
						JSONObject keywords = mykeywords.getJSONObject(i);
						Log.i("keywords是：", String.valueOf(keywords));
						Log.i("坐标值是：", keywords.getString("latitude") +"+++"+keywords.getString("longitude"));
						String send = "不上门";
						// Only the exact string "1" means 上门; any other value leaves 不上门.
						if ("1".equals(keywords.getString("is_send"))) {
							send = "上门";
						}
						// latitude, longitude and kid arrive as strings and are parsed here. The
						// last two constructor arguments are fixed at "" and 0.
						keywords_sigle[i] = new Keywords(keywords.getString("keywords"), keywords.getString("username"), keywords.getString("price"), send, 
								keywords.getString("description"), keywords.getString("num_smile"), keywords.getString("address"), Double.valueOf(keywords.getString("latitude")), 
								Double.valueOf(keywords.getString("longitude")), Integer.valueOf(keywords.getString("kid")),"",0);
						HashMap<String, String> hm = new HashMap<String, String>();	
						hm.put("keyword_text", keywords_sigle[i].getKeywords());
						hm.put("keyword_id",String.valueOf(keywords_sigle[i].getKid()));	//	存放关键字的id，用于到关键字详情页面
						tags.add(hm);
					}
					Log.i("tags列表长度是：", String.valueOf(tags.size()));
					
					// Later responses still append to tags but are not drawn, because isFristTime
					// is cleared on the first pass.
					if (hasFocusflag && isFristTime) {
						isFristTime = false;
                        // Usable row width is the container's measured width minus its left and
                        // right padding.
                        int containerWidth = container.getMeasuredWidth() - container.getPaddingRight() - container.getPaddingLeft();
                      int remainWidth = containerWidth;
                      
                      LayoutInflater inflater = getLayoutInflater();
                      Paint paint = new Paint();
                      TextView textView = (TextView) inflater.inflate(R.layout.item_textview, null);
                      // A sample item gives the horizontal padding and text size, so the measured
                      // width of each tag, text width plus padding, matches the views that are
                      // added.
                      int itemPadding = textView.getCompoundPaddingLeft() + textView.getCompoundPaddingRight();
                      
                      LayoutParams tvParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                      tvParams.setMargins(0, 0, itemMargins, 0);
                      
                      paint.setTextSize(textView.getTextSize());
                      
                      // The first row is added with MATCH_PARENT width and no top margin. Later
                      // rows use params, which carries lineMargins.
                      LinearLayout layout = new LinearLayout(context);
                      layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                      layout.setOrientation(LinearLayout.HORIZONTAL);
                      container.addView(layout);
                      LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                      params.setMargins(0, lineMargins, 0, 0);
                      
                      Log.i("for循环前", "for循环前");
                      Log.i("tags长度", String.valueOf(tags.size()));
                      Log.i("containerWidth值是", String.valueOf(containerWidth));
                      // Example with containerWidth 1000 and three 300-wide tags: tag 1 fits and
                      // remaining width becomes (int)(700.5)-50=650. Tag 2 fits and leaves 300.
                      // Tag 3 does not pass 300>300, so a new row starts and the remaining width
                      // resets to 1000, then drops to 650.
                      for (int i = 0; i < tags.size();i++) {          	  
                    	  Log.i("for循环中", "for循环中" + i);
                          HashMap<String, String> keyword = tags.get(i);
                          String text = tags.get(i).get("keyword_text");
                          float itemWidth = paint.measureText(text) + itemPadding;
                          Log.i("remainWidth", String.valueOf(remainWidth));
                          Log.i("itemWidth", String.valueOf(itemWidth));
                          // Strictly greater: an item exactly as wide as the remaining space
                          // starts a new row. An empty row takes any item, however wide.
                          if (remainWidth > itemWidth || layout.getChildCount() == 0) {
                              addItemView(inflater, layout, tvParams, keyword);
                          } else {
                        	  Log.i("layout对象", String.valueOf(layout));
                        	  // Before starting a new row, the full row's last tag loses its
                        	  // trailing gap.
                        	  resetTextViewMarginsRight(layout);
                              layout = new LinearLayout(context);
                              layout.setLayoutParams(params);
                              layout.setOrientation(LinearLayout.HORIZONTAL);
                              container.addView(layout);
                              addItemView(inflater, layout, tvParams, keyword);
                              remainWidth = containerWidth;

                          }
                          // Adding 0.5f rounds the difference to the nearest int before
                          // truncation. The gap is then taken off for the next tag.
                          remainWidth = (int) (remainWidth - itemWidth + 0.5f) - itemMargins;
                      }    
                      Log.i("for循环后", "for循环后");
                      Log.i("layout对象", String.valueOf(layout));
                      // The last row never reaches the wrap branch, so its trailing gap is removed
                      // here.
                      resetTextViewMarginsRight(layout);
                    }
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.i("json问题", "json对象问题");
				// Parse errors are reported through a new message, so the GETDATA_EXCEPTION branch
				// shows the alert.
				handler.sendEmptyMessage(GETDATA_EXCEPTION);
			}
			Log.i("接收到的json字符串", postParams_ldt);
			Log.i("这里执行了吗？","确实执行了");

			break;
		case SELECT_FAIL:						//	获取信息失败，弹出提示框
			if (!isFinishing()) {
				MyselfUtils.tipAlert(SearchActivity.this,"查询失败","查询失败，未找到有效的推荐信息",false,"确定").show();
			}
			break;
			
		//======================将几种异常情况告诉用户======================
		case CONNECT_EXCEPTION:
			if (!isFinishing()) {
				MyselfUtils.tipAlert(SearchActivity.this,"出现异常","连接服务器超时，请检查网络后重试，谢谢！",false,"确定").show();
			}
			break;
		case GETDATA_EXCEPTION:
			if (!isFinishing()) {
				MyselfUtils.tipAlert(SearchActivity.this,"出现异常","获取数据出现异常，请联系工作人员进行解决，谢谢！",false,"确定").show();
						
			}
			break;
		case CODE_EXCEPTION:
			if (!isFinishing()) {
				MyselfUtils.tipAlert(SearchActivity.this,"出现异常","不支持的代码异常，请联系工作人员进行解决！谢谢",false,"确定").show();
			}
			break;
		}
		super.handleMessage(msg);
	}
};
	// 初始化--悬浮窗获取关键字的方法
	public void initOverlay() {
		Map<String, String> map = new HashMap<String, String>();
		// The request's only field, fromnum, carries SERERR as the string "777".
		map.put("fromnum", String.valueOf(SERERR));
		sendRequest(map);
	}
	/**
	 * 搜索内容的格式化
	 * @param str 搜索内容
	 * 
	 */
	public static String searchformat(String str){
		// Each punctuation character in the class becomes one space, so the length is unchanged
		// and runs of spaces are not collapsed.
		return str.replaceAll("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：” “’。，、？|-]"," ");
	}
}
