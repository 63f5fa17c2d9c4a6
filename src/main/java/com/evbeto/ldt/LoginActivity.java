/*
 * Runs the login screen: it checks that both fields are filled, hashes the password with
 * MyselfUtils.MD5 and posts both to login_path on a worker thread. The reply text between the div
 * tags is searched for "login success", and the outcome is handed back to the UI thread as a
 * message code through handler. On success the username is saved in LocationApplication and in the
 * shared preferences under "log_username", then returned to the caller as a RESULT_OK result.
 */
package com.evbeto.ldt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evbeto.ldt.net.MyselfUtils;
import com.evbeto.ldt.net.TextChange;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity implements View.OnClickListener{
	/**
	 * Extra key under which the logged-in username is put in the result Intent.
	 */
	public static final String KEY_USER = "KEY_USER";	
	private Button login;
	private String login_path = "http://www.server.example/login_keywords.php";
	private Button register;
	private EditText username_edit;
	private EditText password_edit;
	private String username;
	private String password;
	/**
	 * Message codes that the worker thread posts and the handler switches on.
	 */
	private final int LOGIN_SUCCESS = 0;
	private final int LOGIN_FAILED = 1;
	private final int SERERR = 777;
	private final int CONNECT_EXCEPTION = 6;
	private LocationApplication locationApplication;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * messages posted from sendRequest's worker thread are handled on the UI thread.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// Runs for every outcome, including codes not listed in the switch, before the
			// code-specific work.
			MyselfUtils.apphandler.sendEmptyMessage(1);
			switch(msg.what){
			case LOGIN_SUCCESS:
				//提示登录成功
				Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
				//保存登录状态到application中
				locationApplication = (LocationApplication)getApplicationContext();
				locationApplication.setIsLogin(true);
				locationApplication.setUsername(username);
				//保存当前登录用户名到配置文件
				LocationApplication.editor.putString("log_username", username);
				// Commits the name so that later reads of "log_username", such as MineActivity's,
				// see this user as logged in.
				LocationApplication.editor.commit();
				//返回结果并传递用户名
				Intent intent = new Intent();
				intent.putExtra(KEY_USER, username);
				// The result must be set before finish() so that a caller that used
				// startActivityForResult receives RESULT_OK and the name.
				LoginActivity.this.setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			case LOGIN_FAILED:
				// If the activity is already finishing when the reply arrives, no dialog is shown.
				if(!isFinishing()){
					MyselfUtils.tipAlert(LoginActivity.this, "提示", "登录失败，请检查后再试。", false, "确定").show();
				}
				break;
			case CONNECT_EXCEPTION:
				if(!isFinishing()){
					MyselfUtils.tipAlert(LoginActivity.this, "出现异常", "连接服务器超时，请检查网络后重试，谢谢！", false, "确定").show();
				}
				break;
			case SERERR:
				if(!isFinishing()){
					MyselfUtils.tipAlert(LoginActivity.this, "提示", "服务器配置有异常，请联系工作人员，谢谢！", false, "确定").show();
				}
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firstpage);
		login = (Button)findViewById(R.id.login);
		register = (Button)findViewById(R.id.register);
		username_edit = (EditText)findViewById(R.id.username_edit);
		username_edit.addTextChangedListener(new TextChange(username_edit, 11, LoginActivity.this));
		password_edit = (EditText)findViewById(R.id.password_edit);
		
		login.setOnClickListener(this);
		register.setOnClickListener(this);
		//progressBar初始化
		MyselfUtils.progressInit(this);
	}
	@Override
	public void onBackPressed() {
		// Back does more than close this screen: it also calls exit() on LocationApplication.
		super.onBackPressed();
		LocationApplication.getInstance().exit();
	};
	
	@Override
	protected void onDestroy() {
		//关闭仍在显示的进度框
		if(MyselfUtils.progressDialog != null){
			if(MyselfUtils.progressDialog.isShowing()){
				MyselfUtils.progressDialog.dismiss();
			}
		}
		super.onDestroy();
	}
	//点击事件
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.login:
			if(MyselfUtils.checkNetworkState(this)){
				AlertDialog.Builder dialog = new AlertDialog.Builder(this); 
				// Emptiness is checked on the raw text before trimming, so input of only spaces
				// passes this test and is sent as an empty string.
				if(!(TextUtils.isEmpty(username_edit.getText())||TextUtils.isEmpty(password_edit.getText()))){
					//记录用户名
					username = username_edit.getText().toString().trim();
					//记录密码
					password = password_edit.getText().toString().trim();
					Log.i("用户名：", username);
					Map<String,  String> map = new HashMap<String, String>();
					map.put("username", username);
					// Only the MD5 of the trimmed password is put in the request map.
					map.put("password", MyselfUtils.MD5(password));
					sendRequest(map);
				}
				else{
					//提示用户名或密码为空
					dialog.setTitle("提示");
					dialog.setMessage("用户名或密码为空，请重新输入！");  
					dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
						public void onClick(DialogInterface dialog, int which) {  
							username_edit.setFocusable(true);
							username_edit.setFocusableInTouchMode(true);
							username_edit.requestFocus();
							username_edit.findFocus();
						}  
					});  					
					if(!isFinishing()){
						dialog.show();
					}
				}
			}
			else{
				Toast.makeText(this, "未正常联网,请您检查网络", Toast.LENGTH_SHORT).show();
			}
			break;
		
		//跳转至注册界面
		case R.id.register:
			if(MyselfUtils.checkNetworkState(this)){
				// Finishing without setting a result means that a caller waiting on this screen
				// gets RESULT_CANCELED.
				Intent intent = new Intent(this, RegisterActivity.class);  
				startActivity(intent);
				finish();
			}
			else{
				Toast.makeText(this, "未正常联网,请您检查网络", Toast.LENGTH_LONG).show();
			}
			break;
		default:
				break;
		}
	}
	//发送登录数据
	private void sendRequest(final Map<String,String> map){
		/**
		 * 开启子线程，发送登录请求
		 */
	    new Thread(new Runnable() {               
	        @Override
	        public void run() {
	            // The request runs off the UI thread because Android rejects network calls on the
	            // main thread.
	            try {
	            	//客户端配置及提交
	            	HttpURLConnection urlConnection = MyselfUtils.httpInit(map, login_path);					
					//200为成功返回，其他则非正常返回
					if(urlConnection.getResponseCode() == 200){
						InputStream inptStream=urlConnection.getInputStream();
						//处理返回结果
						String postParams_ldt = MyselfUtils.dealResponseResult(inptStream);
						Log.i("截取前的返回值", postParams_ldt);
						try{
							// The start offset adds 6 to the position of the five-character
							// "<div>", so one character after the tag is skipped. For
							// "<div>\nlogin success</div>", 0+6 lands just past the newline. If
							// "</div>" is missing, the end index is -1, the exception below is
							// caught, and the whole response is kept.
							postParams_ldt = postParams_ldt.substring(postParams_ldt.indexOf("<div>")+6,postParams_ldt.indexOf("</div>") );
						}
						catch(IndexOutOfBoundsException e){
							e.printStackTrace();
							Log.i("字符串越界异常","服务器端执行代码后出现越界异常");
						}
						Log.i("截取后的返回值",postParams_ldt);
						//由服务器返回登录成功还是登录失败消息
						if(postParams_ldt.contains("login success")){
							Message msg = Message.obtain();
							msg.what = LOGIN_SUCCESS;
							handler.sendMessage(msg);
						}else{
							Message msg = Message.obtain();
							msg.what = LOGIN_FAILED;
							handler.sendMessage(msg);
						}
					}
					else{
						// Any status other than 200 is reported as a server error.
						Log.i("登录结束","登录结束，不成功");
						Message msg = Message.obtain();
						msg.what = SERERR;
						handler.sendMessage(msg);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					Log.i("提交不成功", "有一场 ");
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
}
