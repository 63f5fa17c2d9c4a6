/*
 * Runs a registration screen: it checks the contact, account and password fields locally, then
 * makes two server calls on background threads. The first call checks whether the account is free.
 * Only a reply containing "check over" starts the second call, which registers the account. Both
 * worker threads report back by posting integer codes to the handler. The handler runs on the main
 * thread, closes the waiting dialog and shows the outcome. On success it opens LoginActivity and
 * finishes this screen. The same map of form values goes to both endpoints.
 */
package com.evbeto.ldt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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

public class RegisterActivity extends Activity implements View.OnClickListener {
	private EditText reg_username;
	private EditText reg_password;
	private EditText reg_password_confirm;
	private EditText reg_linkman;
	private Button reg_button;
	private String reg_path = "https://www.server.example/reg_user.php";
	private String check_user = "https://www.server.example/check_user.php";
	private String username;
	private String password;
	private String linkman;

	/**
	 * These are the what codes that worker threads post and the handler's switch dispatches on.
	 * They must stay distinct from each other, or one outcome would be handled as another.
	 */
	private final int REG_SUCCESS = 0;
	private final int REG_FAILED = 1;
	private final int CHECK_SUCCESS = 2;
	private final int CHECK_FAILED = 3;
	private final int SERERR = 777;
	private final int CONNECT_EXCEPTION = 6;

	private Boolean reg = false; // 用以验证用户名，如果为TRUE则说明注册名通过。

	/**
	 * Characters allowed in a password. Any character outside this string, such as a space, a
	 * non-ASCII letter or a character like '&' or '@', makes the password watcher reject the
	 * input.
	 */
	private String digits = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_=?/!#%$,.*-+";

	/**
	 * This handler is built without a Looper argument, so it binds to the thread that creates the
	 * activity, the main thread. Its toasts, dialogs and activity switch therefore run there,
	 * while the worker threads only send codes.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// This runs for every code, including CHECK_SUCCESS. After a successful check the
			// dialog is closed while the registration request is still under way on its own
			// thread.
			MyselfUtils.apphandler.sendEmptyMessage(1); // 关闭等待对话框

			switch (msg.what) {
			case REG_SUCCESS:
				Toast.makeText(RegisterActivity.this, "注册成功",
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(RegisterActivity.this,
						LoginActivity.class);
				startActivity(intent);
				RegisterActivity.this.finish();
				break;
			case REG_FAILED:
				// The isFinishing guard keeps a dialog from being attached to an activity that is
				// going away, since the reply can arrive after the user has left.
				if (!RegisterActivity.this.isFinishing()) {
					MyselfUtils.tipAlert(RegisterActivity.this, "提示", "注册失败，请检查后再试。",
							false, "确定").show();
				}
				break;
			case CHECK_SUCCESS:
				// reg records the last check's result; the registration itself follows the
				// check on its own thread.
				reg = true;
				Toast.makeText(RegisterActivity.this, "恭喜，该账号未被注册过，可以使用。",
						Toast.LENGTH_SHORT).show();
				break;
			case CHECK_FAILED:
				reg = false;
				Toast.makeText(RegisterActivity.this,
						"很抱歉，该账号已经被注册了，如您确认此号码归您所有，请与工作人员联系。",
						Toast.LENGTH_LONG).show();

				break;
			case CONNECT_EXCEPTION:
				if (!RegisterActivity.this.isFinishing()) {
					MyselfUtils.tipAlert(RegisterActivity.this, "出现异常",
							"连接服务器超时，请检查网络后重试，谢谢！", false, "确定").show();
				}
				break;
			case SERERR:
				if (!RegisterActivity.this.isFinishing()) {
					MyselfUtils.tipAlert(RegisterActivity.this, "提示",
							"服务器配置有异常，请联系工作人员，谢谢！", false, "确定").show();
				}
				break;
			default:
				break;
			}// switch

			super.handleMessage(msg);
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		reg_linkman = (EditText) findViewById(R.id.linkman);
		reg_username = (EditText) findViewById(R.id.reg_username_input);
		reg_username.addTextChangedListener(new TextChange(reg_username, 11,
				RegisterActivity.this));
		reg_password = (EditText) findViewById(R.id.reg_password_input);
		reg_password_confirm = (EditText) findViewById(R.id.reg_password_confirm);
		reg_button = (Button) findViewById(R.id.reg_button);
		reg_button.setOnClickListener(this);

		reg_password.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int i = 0;
				// The last character of the field and every character just typed or pasted are
				// tested. For an empty field i stays 0 and charAt(0) throws, so deleting the last
				// character shows the toast in the catch.
				if ((s.length() - 1) <= 0) {
					i = 0;
				} else {
					i = s.length() - 1;
				}
				try {
					// 输入时，输入的字符
					char c = s.charAt(i);
					// Example: typing a space after "ab" gives s = "ab " and i = 2, so c = ' ' is
					// not in digits and bad is true. Pasting "x y" at start 0 with count 3 sets
					// bad through the loop at k = 1.
					boolean bad = digits.indexOf(c) == -1;
					// 中间插入或粘贴的字符
					for (int k = start; k < start + count; k++) {
						bad = bad || digits.indexOf(s.charAt(k)) == -1;
					}
					if (bad) {
						// 输入了不允许的字符，提示用户并清空密码重新输入
						AlertDialog.Builder reg_test = new AlertDialog.Builder(
								RegisterActivity.this);
						reg_test.setTitle("提示");
						reg_test.setMessage("您输入的密码中包含了不被允许的字符，请重新输入！");
						reg_test.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										// Clearing the field calls onTextChanged again with empty
										// text. That call lands in the catch below, so the "no
										// characters" toast follows the confirm button.
										reg_password.setText("");
									}
								});
						if (!RegisterActivity.this.isFinishing()) {
							reg_test.show();
						}
					}
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
					Toast.makeText(RegisterActivity.this, "已经没有字符了。",
							Toast.LENGTH_SHORT).show();
				}

			}

			public void afterTextChanged(Editable s) {

			}

		});
		MyselfUtils.progressInit(this);
	}

	@Override
	public void onClick(View v) {
		// Fields are checked in order: contact, then account, then password. The first empty or
		// mismatched field shows a dialog, and its break leaves the switch, so no request is sent.
		// The dialog's button moves focus to that field.
		switch (v.getId()) {
		case R.id.reg_button:
			if (!MyselfUtils.checkNetworkState(RegisterActivity.this)) {
				Toast.makeText(RegisterActivity.this, "未正常联网,请您检查网络",
						Toast.LENGTH_SHORT).show();
				break;
			} else { // 联网状态良好
				AlertDialog.Builder user_dialog = new AlertDialog.Builder(
						RegisterActivity.this);
				if (TextUtils.isEmpty(reg_linkman.getText().toString().trim())) {
					user_dialog.setTitle("提示");
					user_dialog.setMessage("联系人不能为空！");
					user_dialog.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									reg_linkman.setFocusable(true);
									reg_linkman
											.setFocusableInTouchMode(true);
									reg_linkman.requestFocus();
									reg_linkman.findFocus();

								}
							});
					if (!RegisterActivity.this.isFinishing()) {
						user_dialog.show();
					}
					break;
				} else {
					linkman = reg_linkman.getText().toString().trim();
				}

				if (TextUtils.isEmpty(reg_username.getText().toString().trim())) {
					user_dialog.setTitle("提示");
					user_dialog.setMessage("账号不能为空！");
					user_dialog.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									reg_username.setFocusable(true);
									reg_username
											.setFocusableInTouchMode(true);
									reg_username.requestFocus();
									reg_username.findFocus();

								}
							});
					if (!RegisterActivity.this.isFinishing()) {
						user_dialog.show();
					}
					break;
				} else {
					username = reg_username.getText().toString().trim();

				}
				// Both password values are trimmed before comparing, so "abc " and "abc" count as
				// equal, and the trimmed value is what gets stored and sent.
				if (TextUtils.isEmpty(reg_password.getText().toString().trim())
						|| TextUtils.isEmpty(reg_password_confirm.getText()
								.toString().trim())
						|| !reg_password_confirm
								.getText()
								.toString()
								.trim()
								.equals(reg_password.getText().toString()
										.trim())) {
					user_dialog.setTitle("提示");
					user_dialog.setMessage("密码为空或者两次输入不一致,请纠正。");
					user_dialog.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									reg_password.setFocusable(true);
									reg_password
											.setFocusableInTouchMode(true);
									reg_password.requestFocus();
									reg_password.findFocus();

								}
							});
					if (!RegisterActivity.this.isFinishing()) {
						user_dialog.show();
					}
					break;
				} else {
					password = reg_password.getText().toString().trim();
				}
				Log.i("注册信息", "用户名：" + reg_username.getText().toString()
						+ "联系人:" + reg_linkman.getText().toString());
				// One map serves both the availability check and the registration. The account
				// value is passed through MyselfUtils.MD5 on the trimmed name, while the contact
				// and password are sent as trimmed text.
				Map<String, String> map = new HashMap<String, String>();
				map.put("reg_linkman", linkman);
				map.put("reg_username", MyselfUtils.MD5(username));
				map.put("reg_password", password);
				// The registration is sent once this check finds the account free.
				checkRequest(map);
				
			}
			break;
		}
	}

	/**
	 * Posts the map to reg_path on a new thread and is only called from the check thread. A 200
	 * reply whose body contains "register success" gives REG_SUCCESS, and any other body gives
	 * REG_FAILED. A non-200 status gives SERERR, and an IOException gives CONNECT_EXCEPTION.
	 * UnsupportedEncodingException is caught first and only logged, so no code is posted for it.
	 */
	private void sendRequest(final Map<String, String> map) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// 向服务器提交联系人，用户名，密码。
					HttpURLConnection urlConnection = MyselfUtils.httpInit(map,
							reg_path);

					if (urlConnection.getResponseCode() == 200) {

						InputStream inptStream = urlConnection
								.getInputStream();
						String postParams_ldt = MyselfUtils
								.dealResponseResult(inptStream);
						Log.i("截取前的返回值", postParams_ldt);
						try {// 防止越界
							// If "<div>" or "</div>" is missing, indexOf returns -1. The bounds
							// then become invalid and substring throws, for example when the end
							// is -1 and less than the start. The catch keeps the whole body, so
							// the contains test below runs on the untrimmed text.
							postParams_ldt = postParams_ldt
									.substring(
											postParams_ldt.indexOf("<div>") + 6,
											postParams_ldt.indexOf("</div>"));
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
							Log.i("字符串越界异常", "服务器端执行代码后出现越界异常");
						}
						Log.i("截取后的返回值", postParams_ldt);
						if (postParams_ldt.contains("register success")) {
							Message msg = Message.obtain();
							msg.what = REG_SUCCESS;// 提交成功
							handler.sendMessage(msg);
						} else {// 提交不成功，存在一些问题，检查
							Message msg = Message.obtain();
							msg.what = REG_FAILED;
							handler.sendMessage(msg);
						}

					} else {
						Log.i("注册结束", "注册结束，不成功");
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

	/**
	 * Sends the same map to check_user on a new thread and maps the reply the same way sendRequest
	 * does. Here "check over" means the account is free and gives CHECK_SUCCESS, any other 200
	 * body gives CHECK_FAILED, and a failed check never reaches the registration request.
	 */
	private void checkRequest(final Map<String, String> map) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// 向服务器提交账号信息，检查账号是否已被注册。
					HttpURLConnection urlConnection = MyselfUtils.httpInit(map,
							check_user);

					if (urlConnection.getResponseCode() == 200) {

						InputStream inptStream = urlConnection
								.getInputStream();
						String postParams_ldt = MyselfUtils
								.dealResponseResult(inptStream);
						Log.i("截取前的返回值", postParams_ldt);
						// Uses the same extraction as in sendRequest: when either tag is missing,
						// the full body is searched for "check over".
						try {// 防止越界
							postParams_ldt = postParams_ldt
									.substring(postParams_ldt.indexOf("<div>")
											+ 6, postParams_ldt
											.indexOf("</div>"));
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
							Log.i("字符串越界异常", "服务器端执行代码后出现越界异常");
						}
						Log.i("截取后的返回值", postParams_ldt);
						if (postParams_ldt.contains("check over")) {
							Message msg = Message.obtain();
							msg.what = CHECK_SUCCESS;// 账号可用
							handler.sendMessage(msg);
							// The registration starts right after CHECK_SUCCESS is queued. The
							// handler's toast and the registration request therefore proceed at
							// the same time, and this check thread ends once sendRequest has
							// started its own thread.
							sendRequest(map);// 账号可用，接着注册
						} else {// 账号已被注册
							Message msg = Message.obtain();
							msg.what = CHECK_FAILED;
							handler.sendMessage(msg);
						}

					} else {
						Log.i("注册结束", "注册结束，不成功");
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
