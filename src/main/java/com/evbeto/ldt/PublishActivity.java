/*
 * Lets a logged-in user publish a keyword with a description, a contact, a forward flag and an
 * optional photo, tagged with the device's current location. onCreate either sends the user to
 * LoginActivity or builds the form through initCreate, which also starts a background permission
 * check; losing focus on the keyword field starts a quota check. The publish button validates the
 * fields, configures and starts the Baidu location client, and MyLocationListener turns the fix
 * into a parameter map for sendRequest. Every network call runs on its own thread and reports back
 * only by posting a message code to the shared handler, which shows dialogs or toasts on the UI
 * thread. Photo choice and upload run separately through onActivityResult, the TO_UPLOAD_FILE
 * message and the UploadUtil callbacks.
 */
package com.evbeto.ldt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.evbeto.ldt.net.MyselfUtils;
import com.evbeto.ldt.net.TextChange;
import com.evbeto.ldt.net.UploadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PublishActivity extends Activity implements View.OnClickListener,UploadUtil.OnUploadProcessListener{
	/**
	 * Message codes posted to handler by the worker threads. They share one `what` space with the
	 * static codes below and the literal 1010, so a new code must not reuse 1, 2, 4 to 13, 777 or
	 * 1010.
	 */
	private final int SERERR=777;
	private final int OWN_AUTHOR=10;
	private final int NO_AUTHOR=11;
	private final int CONNECT_EXCEPTION=12;
	private final int CODE_EXCEPTION=13;
	private EditText keyword;
	private EditText linkman;
	private CheckBox ifsend;
	private LocationApplication locationApplication;
	private Button publish, goback;
	private EditText key_des_content;//输入信息的文本
	private ProgressDialog progressDialog;//加载进度条 
	/**
	 * The pub_ fields are filled by the publish click and read later by MyLocationListener on the
	 * location callback, so they must be set before location() is called.
	 */
	String pub_keyword;
	String pub_key_des;
	String pub_contact;
	String pub_is_send;
	private Button log_user,uploadBtn;// 登陆用户名的按钮
	/**
	 * Read when the activity is constructed, before onCreate; an empty string means no user is
	 * logged in. initCreate reads it again because a login may have happened since.
	 */
	private String editor_username=LocationApplication.sp.getString("log_username", "");//已登陆的用户名
	/**
	 * Set only by a successful photo pick in onActivityResult and reset to null when that picture
	 * cannot be decoded. Null makes the publish click send pic_name "0" and makes the upload
	 * button refuse.
	 */
	private String picPath=null;//点击选择照片后返回的照片路径用于上传
	private ImageView upimg;
	private String path="http://www.ldt-server.example/keywords_save.php";
	private String check_path="http://www.ldt-server.example/check_key_num.php";
	private String checkUserAuthorityPath="http://www.ldt-server.example/check_user_authority.php";
	private Handler handler;
	private ProgressBar progressBar;
	Boolean flag=false;
	String pic_name=null;
	private static final String TAG = "uploadImage";
	protected static final int TO_UPLOAD_FILE = 1;
	protected static final int UPLOAD_FILE_DONE =  2;  //上传文件响应
	private static final int UPLOAD_INIT_PROCESS = 4;
	private static final int UPLOAD_IN_PROCESS = 5;
	protected static final int POST_PARAMS_SUCCESS = 6;
	protected static final int POST_PARAMS_FAILED = 7;
	private static final int CHECK_NUM_SUCCESS = 8;
	private static final int CHECK_NUM_FAIL = 9;
	private static  String requestURL = "http://www.ldt-server.example/upload.php";   
															
	/**
	 * Request codes for startActivityForResult, checked in onActivityResult; they are not handler
	 * message codes.
	 */
	public static final int TO_SELECT_PHOTO = 3;//选择照片
	public static final int PUB_KEY_REQUSET=78;//发布关键词登录界面
	
	/**
	 * Preview bitmap shown in upimg; the old one is recycled before a new pick replaces it.
	 */
	Bitmap bm;
	LocationClient locationClient; //定位的客户端
	LatLng pub_latlng=null;//发布时的经纬度
	public MyLocationListener mMyLocationListener;//创建定位的监听器
	/**
	 * Starts at high accuracy; InitLocation overwrites it on each publish when a GPS or network
	 * provider is enabled.
	 */
	LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Hight_Accuracy;
	double latitude;//纬度
	double longitude;//经度
	String addr;//发布处的位置信息
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Registers this activity with the application instance before any layout is set.
		LocationApplication.getInstance().addActivity(this);
		locationApplication=(LocationApplication)getApplicationContext();
		MyselfUtils.progressInit(this);
		// With no stored user name no layout is set here at all; the form is built only after
		// LoginActivity returns RESULT_OK under PUB_KEY_REQUSET.
		if(editor_username.equals("")){//用户未登录则跳到登录界面，如果登录了则不需要登陆。
			Toast.makeText(PublishActivity.this,"抱歉，您还未登录，即将为您跳转到登录界面,请稍候...",Toast.LENGTH_SHORT).show();
			Intent intent=new Intent(PublishActivity.this,LoginActivity.class);
			startActivityForResult(intent, PUB_KEY_REQUSET);	
		}else{
			initCreate();
		}
	}
	
	/**用户登录时初始化*/
	private void initCreate(){
		// Builds the whole form and all listeners. It runs from onCreate, or from onActivityResult
		// after each successful login, so a second call rebuilds the views and clients from
		// scratch.
		setContentView(R.layout.publish);
		MyselfUtils.initMenu(this);	
		editor_username=LocationApplication.sp.getString("log_username", "");		
		log_user=(Button)findViewById(R.id.login);
		// Alpha is on a 0 to 255 scale, so 10 leaves the button background almost fully
		// transparent.
		log_user.getBackground().setAlpha(10);//设置透明度 ,0为完全透明
		goback=(Button)findViewById(R.id.loc_return);
		goback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();			
			}
		});	
		if(!editor_username.equals("")){//如果用户登录了，则显示用户名
			log_user.setText(editor_username);	
			log_user.setTextSize(12);
			log_user.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The shared title pop-up is given this activity's handler, so anything it
					// posts there is dispatched by handleMessage below.
					MyselfUtils.titlePopup.show(v,handler);					
				}
			});
		}else{//用户没有登录时，则把按钮设置成点击可跳转到登录界面的状态
			log_user.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent=new Intent(PublishActivity.this,LoginActivity.class);
					startActivityForResult(intent, PUB_KEY_REQUSET);									
				}
			});
		}
		Log.i("登录者用户名是：", editor_username);
		
		publish=(Button)findViewById(R.id.publishbuttontext);
		keyword=(EditText)findViewById(R.id.publishkeyinput);
		keyword.addTextChangedListener(new TextChange(keyword,10,this));//关键词输入文本框的监听器	
		key_des_content=(EditText)findViewById(R.id.key_des_content);	
		key_des_content.addTextChangedListener(new TextChange(key_des_content,35,this));
		linkman=(EditText)findViewById(R.id.publishpersoninput);
		linkman.addTextChangedListener(new TextChange(linkman,5,this));
		ifsend=(CheckBox)findViewById(R.id.publishcheck);
		upimg=(ImageView)findViewById(R.id.publishpicicon);
		uploadBtn=(Button)findViewById(R.id.uploadImage);//上传图片的按钮
		//实例化定位的客户端
		locationClient=new LocationClient(this);
		mMyLocationListener=new MyLocationListener();
		locationClient.registerLocationListener(mMyLocationListener);
		// One dialog is reused for locating, submitting and uploading; its message is changed
		// before each show.
		progressDialog=new ProgressDialog(this);
		progressBar=(ProgressBar)findViewById(R.id.progressBar1);
		upimg.setOnClickListener(this);
		uploadBtn.setOnClickListener(this);
		//输入框的焦点改变事件监听器，用于检测关键词条数是否达到限制
		keyword.setOnFocusChangeListener(new View.OnFocusChangeListener() {//获取焦点改变事件		
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs on every focus loss, so switching fields repeatedly starts repeated quota
				// requests. The answer arrives as CHECK_NUM_SUCCESS or CHECK_NUM_FAIL.
				if(!hasFocus){//如果焦点失去，则发送请求判断是否达到限制条数
					Map<String,String> map=new HashMap<String,String>();
					map.put("num_username", editor_username);
					check_key_num(map);
				}				
			}
		});
		//发布button的按钮监听器
		publish.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// No validation or location is attempted while offline; only the toast is shown.
				if(!MyselfUtils.checkNetworkState(PublishActivity.this)){
					/**断网状态下无法发布，提示联网*/
					Toast.makeText(PublishActivity.this, "未正常联网,请您检查网络", Toast.LENGTH_SHORT).show();
				}else{
					/**如果网络正常，则判断各个值是否符合规定*/
					AlertDialog.Builder dialog=new AlertDialog.Builder(PublishActivity.this);
					// Fields are checked in the order keyword, description, contact, after
					// trimming; the first empty one gets a dialog whose button puts focus back on
					// it. For example, a keyword of "  " trims to empty and stops the publish
					// here.
					if(TextUtils.isEmpty(keyword.getText().toString().trim())){
						dialog.setTitle("提示");
						dialog.setMessage("关键词不能为空！");
						dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								keyword.setFocusable(true);
								keyword.setFocusableInTouchMode(true);
								keyword.requestFocus();
								keyword.findFocus();
							}
						});
						// Showing a dialog on a finishing activity throws a bad window token
						// error, so each dialog is shown only while the activity is alive.
						if(!isFinishing())
						{dialog.show();}
					}else{
						// Each value is stored as soon as its own check passes, so a later empty
						// field leaves the earlier pub_ values already updated.
						pub_keyword=keyword.getText().toString().trim();
						if(TextUtils.isEmpty(key_des_content.getText().toString().trim())){
							dialog.setTitle("提示");
							dialog.setMessage("关键词描述不能为空！");
							dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									key_des_content.setFocusable(true);
									key_des_content.setFocusableInTouchMode(true);
									key_des_content.requestFocus();
									key_des_content.findFocus();
									}
								});
							
							if(!isFinishing())
							{dialog.show();}
						}else{
							pub_key_des=key_des_content.getText().toString().trim();
							
							if(TextUtils.isEmpty(linkman.getText().toString().trim())){
								dialog.setTitle("提示");
								dialog.setMessage("联系人不能为空！");
								dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										linkman.setFocusable(true);
										linkman.setFocusableInTouchMode(true);
										linkman.requestFocus();
										linkman.findFocus();
										}
									});
								
								if(!isFinishing())
								{dialog.show();}
							}else{
								/**联系人、关键词、和描述都已输入后，开始定位*/
								pub_contact=linkman.getText().toString().trim();
								// The server receives the forward flag as the string "1" or "0".
								if(ifsend.isChecked()){//转发复选框被选定
									pub_is_send="1";
								}else{
									pub_is_send="0";
								}
								if(picPath!=null){
									try{
									   // Keeps only the file name after the last slash;
									   // "/sdcard/DCIM/a.jpg" gives "a.jpg". Only this name is
									   // sent with the keyword; the picture bytes go through the
									   // separate upload button.
									   pic_name=picPath.substring(picPath.lastIndexOf("/")+1);
									}catch(IndexOutOfBoundsException e){
										e.printStackTrace();
										Log.i("上传的图片名称异常", "发生越界异常");
									}
									Log.i("要上传的图片名称",pic_name);
								}else{
									// "0" tells the server that no picture goes with this keyword.
									pic_name="0";//传0代表没有上传图片
									Log.i("要上传的图片名称","用户未选择图片上传！");
								}
									// InitLocation must run first so the options are set before
									// the client starts. The submission itself happens later and
									// asynchronously in MyLocationListener.
									InitLocation();//开启百度定位
									location();
							}
						}
					}
				}
			}
		}); //end of publish.setOnClickListener( 
		
		/**
		 * 监听linkman的输入法动作，
		 * actionId为IME_ACTION_NEXT时关闭软键盘
		 * */
		linkman.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_ACTION_NEXT has the value 5. Returning false lets the framework still run
				// its default action after the keyboard is hidden.
				if(actionId==EditorInfo.IME_ACTION_NEXT){//在actionId为5时实现关闭软键盘
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
				}
				return false;
			}
		});
		/**请求判断当前用户是否有发布关键词的权限*/
		Map<String,String> map=new HashMap<String,String>();
		map.put("pubusername", editor_username);
		checkPubAuthority(map);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	/**
	 * Provider choice: with GPS enabled the mode is high accuracy; with only the network provider
	 * it is battery saving; with neither, tempMode keeps its last value, high accuracy at first.
	 */
	private void InitLocation(){	
		progressDialog.setMessage("正在定位，请稍候...");
		progressDialog.show();
		//如果GPS开启了则优先是用GPS定位，如果GPS没有开启则使用网络定位
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		List<String> providerList=locationManager.getProviders(true); 
		if (providerList.contains(LocationManager.GPS_PROVIDER)) {
		        tempMode = LocationClientOption.LocationMode.Hight_Accuracy;
		 } else if (providerList.contains(LocationManager.NETWORK_PROVIDER)) {
		     tempMode = LocationClientOption.LocationMode.Battery_Saving;		
		 }
		LocationClientOption option=new LocationClientOption();
		option.setLocationMode(tempMode);
		option.setCoorType("bd09ll");//设置坐标类型为百度经纬度
		// A 5000 ms span makes the client deliver a fix every 5 seconds. The listener stops it
		// after the first fix, so one publish normally makes one submission.
		int span=5000;
		option.setScanSpan(span);//设置5秒钟定位一次
		option.setIsNeedAddress(true);//设置请求定位类型，这里请求的是具体位置信息
		locationClient.setLocOption(option);//利用配置来初始化客户端	
	}

	/*开始定位*/
	private void location(){
		// Starting twice is avoided, but requestLocation is sent every time, so a second publish
		// click while locating asks for another fix.
		if(!locationClient.isStarted()){
			locationClient.start();
		}
		locationClient.requestLocation();
	}
	
	/*定位的监听器*/
	public  class MyLocationListener implements BDLocationListener{
		@Override
		public void onReceiveLocation(BDLocation location) {			
			latitude=location.getLatitude();//获得纬度
			longitude=location.getLongitude();//获得经度
			addr=location.getAddrStr();
			// The dialog is dismissed and shown again with a new message, then dismissed once more
			// before sendRequest, so the new text appears only briefly.
			progressDialog.dismiss();	
			progressDialog.setMessage("准备提交参数...");
			progressDialog.show();
			Map<String,String> map=new HashMap<String,String>();						
			map.put("username", editor_username);
			map.put("keyword", pub_keyword);
			map.put("pub_key_des", pub_key_des);
			map.put("contact", pub_contact);			
			map.put("pic_path", pic_name);
			map.put("is_send",pub_is_send);
			map.put("longitude", String.valueOf(longitude));
			map.put("latitude",String.valueOf(latitude));
			map.put("addr", addr);
			progressDialog.dismiss();
			// Stopping right after the first fix keeps the 5 second scan span from causing a
			// second submission.
			locationClient.stop();//只用这一次定位提交一次
			sendRequest(map);//提交信息
		}
	}
	
	/**向服务器提交发布的关键词信息*/
	private void sendRequest(final Map<String,String> map){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection urlConnection = MyselfUtils.httpInit(map,path);					
					if(urlConnection.getResponseCode()==200){					
						InputStream inptStream=urlConnection.getInputStream();
						String postParams_ldt=MyselfUtils.dealResponseResult(inptStream);
						Log.i("截取前的返回值",postParams_ldt);
						try{
							// Keeps the text between the div markers. If a marker is missing,
							// indexOf gives -1, substring throws, and the untrimmed body is used
							// for the test below.
							postParams_ldt=postParams_ldt.substring(postParams_ldt.indexOf("<div>")+6,postParams_ldt.indexOf("</div>"));
						}catch(IndexOutOfBoundsException e){
							e.printStackTrace();
							Log.i("字符串越界异常","服务器端执行代码后出现越界异常");
						}
						Log.i("截取后的返回值",postParams_ldt);
						if(postParams_ldt.contains("success")){
							Message msg=Message.obtain();
							msg.what=POST_PARAMS_SUCCESS;
							handler.sendMessage(msg);
						}else{
							Message msg=Message.obtain();
							msg.what=POST_PARAMS_FAILED;
							handler.sendMessage(msg);
						}					
						// Stops the location client again from the worker thread; the listener has
						// already stopped it once.
						locationClient.stop();
						Log.i("定位结束", "百度定位结束");
						
					}else{
						locationClient.stop();
						Log.i("定位结束", "百度定位结束");
						Message msg=Message.obtain();
						msg.what=SERERR;
						handler.sendMessage(msg);					
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					Log.i("提交不成功", "有一场 ");		
				}catch(IOException e){
					e.printStackTrace();
					Log.i("提交不成功", "有三场 ");		
					Message msg=Message.obtain();
					msg.what=CONNECT_EXCEPTION;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	/**请求判断当前用户是否有发布关键词的权限*/
	private void checkPubAuthority(final Map<String,String> map){
		// Same request pattern as sendRequest against the permission endpoint, matching "own
		// authority". Here an UnsupportedEncodingException posts CODE_EXCEPTION, and the location
		// client is not touched.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection urlConnection = MyselfUtils.httpInit(map,checkUserAuthorityPath);					
					if(urlConnection.getResponseCode()==200){					
						InputStream inptStream=urlConnection.getInputStream();
						String postParams_ldt=MyselfUtils.dealResponseResult(inptStream);
						Log.i("截取前的返回值",postParams_ldt+"<br/>");
						try{
							postParams_ldt=postParams_ldt.substring(postParams_ldt.indexOf("<div>")+6,postParams_ldt.indexOf("</div>"));
						}catch(IndexOutOfBoundsException e){
							e.printStackTrace();
							Log.i("json字符串越界异常","服务器端执行代码后出现越界异常");
						}
						Log.i("截取后的返回值",postParams_ldt);
						if(postParams_ldt.contains("own authority")){
							Message msg=Message.obtain();
							msg.what=OWN_AUTHOR;
							handler.sendMessage(msg);
						}else{
							Message msg=Message.obtain();
							msg.what=NO_AUTHOR;
							handler.sendMessage(msg);
						}					
						Log.i("定位结束", "百度定位结束");
						
					}else{
						Log.i("定位结束", "百度定位结束");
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
				}catch(IOException e){
					e.printStackTrace();
					Log.i("提交不成功", "有三场 ");
					Message msg=Message.obtain();
					msg.what=CONNECT_EXCEPTION;
					handler.sendMessage(msg);		
				}
			}
		}).start();
	}
	/**请求检测当前用户发布的关键词条数是否达到限制*/
	private void check_key_num(final Map<String,String> map){
		// Same request pattern against the quota endpoint; a trimmed body containing "go on pub
		// keywords" means the user may keep publishing. On any HTTP answer it also stops the
		// location client, whatever that client is doing.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection urlConnection = MyselfUtils.httpInit(map,check_path);					
					if(urlConnection.getResponseCode()==200){					
						InputStream inptStream=urlConnection.getInputStream();
						String postParams_ldt=MyselfUtils.dealResponseResult(inptStream);
						Log.i("截取前的返回值",postParams_ldt);
						try{
							postParams_ldt=postParams_ldt.substring(postParams_ldt.indexOf("<div>")+6,postParams_ldt.indexOf("</div>"));
						}catch(IndexOutOfBoundsException e){
							e.printStackTrace();
							Log.i("字符串越界异常","服务器端执行代码后出现越界异常");
						}
						Log.i("截取后的返回值",postParams_ldt);
						if(postParams_ldt.contains("go on pub keywords")){
							Message msg=Message.obtain();
							msg.what=CHECK_NUM_SUCCESS;
							handler.sendMessage(msg);
						}else{
							Message msg=Message.obtain();
							msg.what=CHECK_NUM_FAIL;
							handler.sendMessage(msg);
						}					
						locationClient.stop();
						Log.i("定位结束", "百度定位结束");
						
					}else{	
						locationClient.stop();
						Log.i("定位结束", "百度定位结束");
						Message msg=Message.obtain();
						msg.what=SERERR;
						handler.sendMessage(msg);					
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					Log.i("提交不成功", "有一场 ");		
				}catch(IOException e){
					e.printStackTrace();
					Log.i("提交不成功", "有三场 ");		
					Message msg=Message.obtain();
					msg.what=CONNECT_EXCEPTION;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	
	
	
	
	
	
	/*handler的介绍：
	 * 		handler的使用主要是用户更新ui，
	 * 		当子线程中需要更新UI时，就必须使用handler了
	 * 		handler的想着是sendMessage类型的方法，
	 * 		handler接受消息时需要重写handleMessage()//方法
	 * */
	
	{	//初始化所能用到的handler消息
		// Created in an instance initializer, so the handler exists before onCreate. It is bound
		// to the thread that builds the activity, the main thread, so handleMessage may touch
		// views while the workers only post to it.
		handler=new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// Before every dispatch, whatever the code, an empty message 1 goes to
				// MyselfUtils.apphandler.
				MyselfUtils.apphandler.sendEmptyMessage(1);
				switch (msg.what) {
				case SERERR://服务器返回的响应码不是200时的特征码
					if(!isFinishing()){//防止出现WindowManager$BadTokenException异常
						MyselfUtils.tipAlert(PublishActivity.this,"提示","服务器配置有异常，请联系工作人员，谢谢！",false,"确定").show();
					}
					break;
				case NO_AUTHOR:
					// The dialog cannot be cancelled; its only button opens LocationActivity and
					// finishes this activity.
					AlertDialog.Builder noauthority=new AlertDialog.Builder(PublishActivity.this);
					noauthority.setTitle("没有权限");
					noauthority.setMessage("对不起，您还未获得发布关键词的权限，请联系我们的工作人员，谢谢！");
					noauthority.setCancelable(false);
					noauthority.setPositiveButton("确定",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent=new Intent(PublishActivity.this, LocationActivity.class);//重新定向一次
							startActivity(intent);
							finish();
						}
					});
					if(!isFinishing()){
						noauthority.show();//没有权限则提示警告
					}				
					break;
				case CONNECT_EXCEPTION:					
					if(!isFinishing()){
							MyselfUtils.tipAlert(PublishActivity.this,"出现异常","连接服务器超时，请检查网络后重试，谢谢！",false,"确定").show();
					}
					break;
				case CODE_EXCEPTION:
					if(!isFinishing()){
							MyselfUtils.tipAlert(PublishActivity.this,"出现异常","不支持的代码异常，请联系工作人员进行解决！谢谢",false,"确定").show();
					}
					break;
				case CHECK_NUM_SUCCESS:
					Toast.makeText(PublishActivity.this, "检测成功，您可以继续发布关键词！", Toast.LENGTH_SHORT).show();
					break;
				case CHECK_NUM_FAIL:
					// The same dead-end pattern as NO_AUTHOR: the user can only leave for
					// LocationActivity.
					AlertDialog.Builder check_num_fail=new AlertDialog.Builder(PublishActivity.this);
					check_num_fail.setTitle("检测完成");
					check_num_fail.setMessage("因词数达到限制等原因，您不能继续发布关键词了！");
					check_num_fail.setCancelable(false);
					check_num_fail.setPositiveButton("确定",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent=new Intent(PublishActivity.this, LocationActivity.class);//重新定向一次
							startActivity(intent);
							finish();
						}
					});
					if(!isFinishing()){
						check_num_fail.show();
					}					
					break;
				case POST_PARAMS_SUCCESS://参数提交成功之后的操作
					// hide keeps the dialog attached; onDestroy dismisses it if it is still
					// showing.
					progressDialog.hide();
					AlertDialog.Builder dialog=new AlertDialog.Builder(PublishActivity.this);
					dialog.setTitle("提交成功");
					dialog.setMessage("参数提交成功，点击确定将返回上一页！");
					dialog.setCancelable(false);
					dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//清空发布的信息并返回定位界面
							pub_keyword=null;
							pub_key_des=null;
							pub_contact=null;
							pub_is_send=null;
							Intent intent=new Intent(PublishActivity.this,LocationActivity.class);
							startActivity(intent);
							finish();
						}
					});
					if(!isFinishing()){
						dialog.show();
					}										
					break;
				case POST_PARAMS_FAILED:
					if(!isFinishing()){
							MyselfUtils.tipAlert(PublishActivity.this,"提交失败","参数提交失败，请检查数据是否有误！",false,"确定").show();
					}					
					break;			
				case UPLOAD_FILE_DONE://上传结果
					// arg1 carries the response code from onUploadDone; only 200 counts as
					// success.
					Toast.makeText(PublishActivity.this, msg.arg1==200 ? "图片上传完成" : "图片上传失败，请重试", Toast.LENGTH_SHORT).show();
					break;
				case UPLOAD_INIT_PROCESS:
					// The maximum comes from initUpload's file size and the progress from
					// onUploadProcess, so both use the same units.
					progressBar.setMax(msg.arg1);
					break;
				case UPLOAD_IN_PROCESS:
					progressBar.setProgress(msg.arg1);
					break;	
				case TO_UPLOAD_FILE:
					//将照片压缩保存后再进行上传
					String filename=picPath.substring(picPath.lastIndexOf("/")+1);
					//以某种编码格式保存初始化后的图片并返回file类，用于后面上传图片使用
					File file=saveMyBitmap(filename,initBitmap(picPath));
					toUploadFile(file);//进行上传图片
					break;
				// Code 1010 finishes the activity, whoever posts it.
				case 1010://关闭当前界面
					PublishActivity.this.finish();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	@Override
	protected void onDestroy() {
		// Open dialogs are dismissed so they do not outlive the activity window. locationClient
		// stays null when the form was never built.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if(MyselfUtils.progressDialog != null && MyselfUtils.progressDialog.isShowing()) {
			MyselfUtils.progressDialog.dismiss();
		}	
		if(locationClient!=null){//离开时停止定位
			locationClient.stop();
		}
		super.onDestroy();
	}
	/**
	 * 上传文件至Server的方法
	 */
	private void toUploadFile(File file)
	{
		// Registers this activity on the UploadUtil singleton, so upload events arrive in
		// initUpload, onUploadProcess and onUploadDone. The file goes under the form field
		// "uploadedfile" together with a fixed orderId parameter.
		progressDialog.setMessage("正在上传文件...");
		progressDialog.show();
		String fileKey = "uploadedfile";
		UploadUtil uploadUtil = UploadUtil.getInstance();
		uploadUtil.setOnUploadProcessListener(this);  //设置监听器监听上传状态
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("orderId", "11111");
		
		uploadUtil.uploadFile(file,fileKey, requestURL,params);
	}
	
	/**
	 * Writes the bitmap as PNG into a temporary folder on the SD card and returns the file, or
	 * null on an IOException. mkdir creates one level only. FileOutputStream truncates, so an
	 * older file with the same name is overwritten; the quality 100 has no effect for lossless
	 * PNG.
	 */
	public File  saveMyBitmap(String filename, Bitmap bit){	
		//创建文件目录
		File dir = new File(MyselfUtils.getSdcardDir()+"/ldt_img_interim/");
		//如果不存在则创建目录
		if(!dir.exists()){
			dir.mkdir();
		}
		File f=new File(MyselfUtils.getSdcardDir()+"/ldt_img_interim/"+filename);
		try {
			f.createNewFile();
			//指定路径
			FileOutputStream fOut = new FileOutputStream(f);
			//按制定格式来压缩图片
			bit.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			//刷空输出流
			fOut.flush();
			//关闭输出流
			fOut.close();	
		}catch(IOException e){
			f=null;
			e.printStackTrace();
		}
		return f;
	}
	//初始化图片，读取到图片字节流并进行按比例缩放，从硬件读取图片需要一定的时间，
	private static Bitmap initBitmap(String picPath){
		// RGB_565 uses 2 bytes per pixel and keeps no alpha. The decoder rounds inSampleSize down
		// to a power of two, so 6 acts as 4: a 3000x4000 photo decodes to 750x1000.
		BitmapFactory.Options opt = new BitmapFactory.Options();//解码图片的选项
		opt.inPreferredConfig = Bitmap.Config.RGB_565; 
		opt.inSampleSize = 6;//缩放比例为1/6
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		////资源文件的读取流
		InputStream is = null; 
		try {
			is = new FileInputStream(picPath); //得到picPath的文件输入流
		}catch(FileNotFoundException e){
			e.printStackTrace();
			Log.i("uploadImage", "没有找到图片文件");
		}
		/////修复图片的旋转问题
		int degree=readPictureDegree(picPath);
		if(Math.abs(degree)>0){
			//旋转图片 
			return rotaingImageView(degree,BitmapFactory.decodeStream(is, null, opt));
		}else{
			return BitmapFactory.decodeStream(is, null, opt);
		}		
	}
	/**
	 * Scales the decoded picture to exactly 230x230 without keeping its aspect ratio. A 750x1000
	 * bitmap gets factors 0.3067 and 0.23 and is squashed to a square. Returns null when the file
	 * cannot be decoded.
	 */
	public static Bitmap readBitMap(String picPath) {
		Bitmap bitmapOrg = initBitmap(picPath);//初始化图片
		if(bitmapOrg==null){//图片无法读取
			return null;
		}
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();
		int towidth = 230;//目标宽度为230
		int toheight = 230;//目标高度为230
		float scaleWidth = ((float)towidth / (float)width);
		float scaleHeight = ((float)toheight /(float) height);
		Matrix matrix = new Matrix();//定义一个坐标矩阵
		matrix.postScale(scaleWidth, scaleHeight);//进行缩放
		return Bitmap.createBitmap(bitmapOrg, 0, 0, width,
				  height, matrix, true);//创建经过矩阵变幻后的图像
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A photo result replaces the preview. An OutOfMemoryError while decoding is caught and
		// leaves bm null, which then clears picPath.
		if (resultCode == Activity.RESULT_OK && requestCode==TO_SELECT_PHOTO){ //选择照片成功后的操作
			 picPath = data.getStringExtra("photo_path");//获得选择的照片路径
			 Log.i(TAG, "最终选择的图片="+picPath);			 			 
			 if(bm!=null){//回收之前的bitmap
				bm.recycle();
				bm=null;
			 }
			 try{
				 bm= readBitMap(picPath);//传文件path，并返回一个bitmap
			 }catch(OutOfMemoryError e){
				e.printStackTrace();
				Log.i(TAG, "bitmap内存溢出");
			 }
			 if(bm!=null){
				 upimg.setImageBitmap(bm);//读取bitmap至imageView中
			 }else{
				 picPath=null;//这张图片不能上传
				 Toast.makeText(PublishActivity.this, "未能正确选取图片，请重新拍照或选择照片", Toast.LENGTH_SHORT).show();
				 Log.i(TAG, "bitmap为空");
			 }
		}
		// The form is built only on a successful login; a cancelled login leaves the activity with
		// no layout.
		if(requestCode==PUB_KEY_REQUSET&&resultCode==Activity.RESULT_OK){
			initCreate();
		}
     	super.onActivityResult(requestCode, resultCode, data);
	}//end onActivityResult
	
	//方法 ---实现图片的旋转
	public static Bitmap rotaingImageView(int angle , Bitmap bitmap) {
		if(bitmap==null){//图片无法读取
			return null;
		}
		//旋转图片 动作 
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		System.out.println("angle2=" + angle);
		// 创建新的图片
		return Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
	//读取图片的旋转的角度
	public static int readPictureDegree(String path) {
		// Turns the EXIF orientation into degrees. Flipped or transposed orientations, a missing
		// tag and read failures all give 0.
		int degree  = 0;
	        try {
	                ExifInterface exifInterface = new ExifInterface(path);
	                int orientation = exifInterface.getAttributeInt(
	                        ExifInterface.TAG_ORIENTATION,
	                        ExifInterface.ORIENTATION_NORMAL);
	                switch (orientation) {
	                case ExifInterface.ORIENTATION_ROTATE_90:
	                        degree = 90;
	                        break;
	                case ExifInterface.ORIENTATION_ROTATE_180:
	                        degree = 180;
	                        break;
	                case ExifInterface.ORIENTATION_ROTATE_270:
	                        degree = 270;
	                        break;					        
	                }
	        } catch (IOException e) {
	                e.printStackTrace();
	        }
	        return degree;
	}
	@Override
	public void onUploadDone(int responseCode, String message) {
		// Upload results are forwarded to handler as messages, so the toast and the progress bar
		// are only touched in handleMessage.
		progressDialog.dismiss();//发送上传结果到handler上  进行提示
		Message msg = Message.obtain();//创建一个新的消息对象
		msg.what = UPLOAD_FILE_DONE;
		msg.arg1 = responseCode;
		msg.obj = message;
		handler.sendMessage(msg);
	}
	@Override
	public void onUploadProcess(int uploadSize) {
		// setProgress treats uploadSize as an absolute position, not an increment.
		Message msg = Message.obtain();
		msg.what = UPLOAD_IN_PROCESS;
		msg.arg1 = uploadSize;
		handler.sendMessage(msg);
	}

	@Override
	public void initUpload(int fileSize) {
		// The total file size becomes the progress bar's maximum.
		Message msg = Message.obtain();//创建一个新的消息对象
		msg.what = UPLOAD_INIT_PROCESS;
		msg.arg1 = fileSize;
		handler.sendMessage(msg);
	}

	@Override
	public void onClick(View v) {
		// Handles the picture icon and the upload button only; the publish button has its own
		// listener and never uploads the picture itself.
		switch(v.getId()){
			case R.id.publishpicicon:
				Intent intent = new Intent(this, SelectPicPopupWindow.class);//图像的选择框Activity 
				startActivityForResult(intent, TO_SELECT_PHOTO);//实现图片的选择操作
				break;
			case R.id.uploadImage: //此处触发上传图片的动作
				if(picPath!=null){
					handler.sendEmptyMessage(TO_UPLOAD_FILE);
				}else{
					Toast.makeText(PublishActivity.this, "上传的文件路径出错", Toast.LENGTH_SHORT).show();
				}		
				break;
			default:
				break;
		}
	}

}//end of class
