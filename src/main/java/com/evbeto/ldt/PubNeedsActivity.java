/*
 * Lets a logged-in user publish a "need" with a description and a validity period chosen from a
 * spinner, sending sign-in-less visitors to LoginActivity first. Input is read on the UI thread,
 * then posted as a form map to one of two server paths on a worker thread. Each worker turns the
 * HTTP outcome into a message code that the shared handler shows as a toast or dialog. When the
 * need field loses focus, the server is asked whether this user may still publish, and a refusal
 * sends them to NeedsListActivity.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.evbeto.ldt.net.MyselfUtils;
import com.evbeto.ldt.net.TextChange;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class PubNeedsActivity extends Activity implements View.OnClickListener {
	/**
	 * Request code used for both LoginActivity launches; onActivityResult only rebuilds the screen
	 * when this code returns RESULT_OK.
	 */
	public static final int PUB_REQUSET = 78;
	private Button log_user, goback;
	private Spinner worktime_item;
	private Button publishbuttontext;
	private String needs_info;
	private String needs_des;
	private String worktimeitem;
	private EditText needscontent, need_des_content;
	private String needs_pub_path = "http://www.needs-server.example/needs_pub.php";
	private String check_need_path = "http://www.needs-server.example/needs_num_check.php";
	/**
	 * Message codes from the worker threads to handler; every value here and 1010 must stay
	 * distinct because handler switches on them.
	 */
	private final int PUB_NEEDS_SUCCESS = 0X00;
	private final int REG_NEEDS_FAILED = 0X01;
	private final int CHECK_NEED_SUCCESS = 0X02;
	private final int CHECK_NEED_FAIL = 0X03;
	private final int SERERR = 777;
	private final int CONNECT_EXCEPTION = 6;
	/**
	 * Read when the activity is constructed, before onCreate; an empty string is the "not logged
	 * in" signal tested in onCreate and initCreate.
	 */
	private String editor_username = LocationApplication.sp.getString(
			"log_username", "");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocationApplication.getInstance().addActivity(this);
		MyselfUtils.progressInit(PubNeedsActivity.this);
		// No layout is set on this branch, so the screen stays empty until login returns RESULT_OK
		// and onActivityResult calls initCreate.
		if (editor_username.equals("")) {
			Toast.makeText(PubNeedsActivity.this,
					"抱歉，您还未登录，即将为您跳转到登录界面,请稍候...", Toast.LENGTH_SHORT)
					.show();
			Intent intent = new Intent(PubNeedsActivity.this,
					LoginActivity.class);
			startActivityForResult(intent, PUB_REQUSET);
		} else {
			initCreate();
		}
	}

	/**
	 * Builds the whole UI and its listeners; it can run from onCreate or after login, so it must
	 * not depend on state set earlier in onCreate.
	 */
	private void initCreate() {
		setContentView(R.layout.pubneeds);
		MyselfUtils.initMenu(PubNeedsActivity.this);
		// Re-read because a login that just finished may have stored a new username after the
		// field was initialised.
		editor_username = LocationApplication.sp.getString("log_username", "");
		log_user = (Button) findViewById(R.id.login);
		// Drawable alpha runs from 0 to 255, so 10 leaves the button background nearly
		// transparent.
		log_user.getBackground().setAlpha(10);
		goback = (Button) findViewById(R.id.loc_return);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

			}

		});
		if (!(editor_username.equals(""))) {
			log_user.setText(editor_username);
			log_user.setTextSize(12);
			log_user.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup gets this activity's handler, so messages it sends land in the
					// same switch as the network results.
					MyselfUtils.titlePopup.show(v, handler);
				}
			});
		} else {
			log_user.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PubNeedsActivity.this,
							LoginActivity.class);
					startActivityForResult(intent, PUB_REQUSET);
					finish();
				}

			});
		}
		Log.i("登录者用户名是：", editor_username);
		needscontent = (EditText) findViewById(R.id.needscontent);
		needscontent.addTextChangedListener(new TextChange(needscontent, 10,
				PubNeedsActivity.this));
		need_des_content = (EditText) findViewById(R.id.need_des_content);
		need_des_content.addTextChangedListener(new TextChange(
				need_des_content, 35, PubNeedsActivity.this));
		worktime_item = (Spinner) findViewById(R.id.worktime_item);
		publishbuttontext = (Button) findViewById(R.id.publishbuttontext);
		publishbuttontext.setOnClickListener(this);
		// Losing focus on the need field is what triggers the server-side count check; the map
		// carries only the username.
		needscontent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("num_username", editor_username);
					check_need_num(map);
				}
			}
		});
		// Turns the spinner label into the numeric string the server receives, for example "4小时"
		// becomes "4". A label outside these four leaves the previous value, and worktimeitem is
		// null until one of the two callbacks runs.
		worktime_item.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String wk_item = worktime_item.getSelectedItem().toString();
				Log.i("有效时间输出", wk_item);
				if (wk_item.equals("0.5小时")) {
					worktimeitem = "0.5";
				}
				if (wk_item.equals("1小时")) {
					worktimeitem = "1";
				}
				if (wk_item.equals("4小时")) {
					worktimeitem = "4";
				}
				if (wk_item.equals("8小时")) {
					worktimeitem = "8";
				}
				Log.i("有效时间二次确认", worktimeitem);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				worktimeitem = "0.5";
				Log.i("有效时间二次确认", worktimeitem);
			}
		});
	}

	/**
	 * Only a successful return from LoginActivity with code PUB_REQUSET builds the UI; other
	 * results leave the screen as it was.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PUB_REQUSET
				&& resultCode == RESULT_OK) {
			initCreate();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.publishbuttontext:
			// The network check comes before input validation, so an offline user sees only the
			// connection toast even when the field is empty.
			if (!MyselfUtils.checkNetworkState(PubNeedsActivity.this)) {
				Toast.makeText(PubNeedsActivity.this, "未正常联网,请您检查网络",
						Toast.LENGTH_SHORT).show();
			} else {
				AlertDialog.Builder pubneed_dialog = new AlertDialog.Builder(
						PubNeedsActivity.this);
				// Trimmed, so input made only of spaces counts as empty; the dialog's button moves
				// focus back to the need field.
				if (TextUtils.isEmpty(needscontent.getText().toString().trim())) {
					pubneed_dialog.setTitle("提示");
					pubneed_dialog.setMessage("请您输入需求信息");
					pubneed_dialog.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									needscontent.setFocusable(true);
									needscontent.setFocusableInTouchMode(true);
									needscontent.requestFocus();
									needscontent.findFocus();
								}
							});
					if (!PubNeedsActivity.this.isFinishing())
						pubneed_dialog.show();
					break;
				} else {
					needs_info = needscontent.getText().toString().trim();
					if (TextUtils
							.isEmpty(need_des_content.getText().toString()
									.trim())) {
						// The description is optional; blank input is sent as an empty string
						// rather than omitted.
						needs_des = "";
					} else {
						needs_des = need_des_content.getText().toString()
								.trim();
					}
					// These four keys are the form fields sent to needs_pub_path; worktimeitem
					// comes from the spinner listener.
					Map<String, String> map = new HashMap<String, String>();
					map.put("needs_info", needs_info);
					map.put("worktimeitem", worktimeitem);
					map.put("needs_des", needs_des);
					map.put("username", editor_username);
					sendRequest(map);
					break;
				}

			}
		}
	}

	/**
	 * Runs on the main thread, so the worker threads send Message objects here instead of touching
	 * views. It posts empty message 1 to MyselfUtils.apphandler before handling any code.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			MyselfUtils.apphandler.sendEmptyMessage(1);
			switch (msg.what) {
			case PUB_NEEDS_SUCCESS:
				Toast.makeText(PubNeedsActivity.this, "需求发布成功。",
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(PubNeedsActivity.this,
						NeedsListActivity.class);
				startActivity(intent);
				PubNeedsActivity.this.finish();
				break;
			case REG_NEEDS_FAILED:
				// The isFinishing checks keep dialogs from being shown on an activity that is
				// closing.
				if (!PubNeedsActivity.this.isFinishing()) {
					MyselfUtils.tipAlert(PubNeedsActivity.this, "提交失败",
							"需求发布失败，请检查后再试。", false, "确定").show();
				}
				break;
			case SERERR:
				if (!PubNeedsActivity.this.isFinishing()) {
					MyselfUtils.tipAlert(PubNeedsActivity.this, "提示",
							"服务器配置有异常，请联系工作人员，谢谢！", false, "确定").show();
				}
				break;
			case CONNECT_EXCEPTION:
				if (!PubNeedsActivity.this.isFinishing()) {
					MyselfUtils.tipAlert(PubNeedsActivity.this, "出现异常",
							"连接服务器超时，请检查网络后重试，谢谢！", false, "确定").show();
				}
				break;
			case CHECK_NEED_SUCCESS:
				Toast.makeText(PubNeedsActivity.this, "检测成功，您可以继续发布需求！",
						Toast.LENGTH_SHORT).show();
				break;
			case CHECK_NEED_FAIL:
				AlertDialog.Builder check_num_fail = new AlertDialog.Builder(
						PubNeedsActivity.this);
				check_num_fail.setTitle("检测完成");
				check_num_fail.setMessage("因您发布的需求数达到限制等原因，您不能继续发布需求了！");
				// Not cancelable, so the only way out is the button, which always moves to
				// NeedsListActivity and closes this screen.
				check_num_fail.setCancelable(false);
				check_num_fail.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										PubNeedsActivity.this,
										NeedsListActivity.class);
								startActivity(intent);
								PubNeedsActivity.this.finish();
							}
						});
				if (!PubNeedsActivity.this.isFinishing()) {
					check_num_fail.show();
				}
				break;
			// The only code here that no worker thread in this class sends; it closes the
			// activity.
			case 1010:
				PubNeedsActivity.this.finish();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Network I/O runs on a new thread because Android forbids it on the main thread; each path
	 * ends in at most one handler message.
	 */
	private void sendRequest(final Map<String, String> map) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection urlConnection = MyselfUtils.httpInit(map,
							needs_pub_path);
					// A status other than 200 is reported as a server configuration error (SERERR)
					// without reading the body.
					if (urlConnection.getResponseCode() == 200) {
						InputStream inptStream = urlConnection
								.getInputStream();
						String postParams_ldt = MyselfUtils
								.dealResponseResult(inptStream);
						Log.i("截取前的返回值", postParams_ldt);
						// The server wraps its result text in a <div> element
						try {
							// If either marker is missing the substring call throws, the catch
							// keeps the full response, and the contains check below runs on the
							// untrimmed text.
							postParams_ldt = postParams_ldt
									.substring(
											postParams_ldt.indexOf("<div>") + 6,
											postParams_ldt.indexOf("</div>"));
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
							Log.i("字符串越界异常", "服务器端执行代码后出现越界异常");
						}
						Log.i("截取后的返回值", postParams_ldt);
						// Success is decided by substring match only, so any other text, including
						// an empty body, is reported as REG_NEEDS_FAILED.
						if (postParams_ldt.contains("pub needs success")) {
							Message msg = Message.obtain();
							msg.what = PUB_NEEDS_SUCCESS;
							handler.sendMessage(msg);
						} else {
							Message msg = Message.obtain();
							msg.what = REG_NEEDS_FAILED;
							handler.sendMessage(msg);
						}
					} else {
						Log.i("需求发布结束", "需求发布不成功");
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
	 * Same request and parsing flow as sendRequest, but against check_need_path and with "go on
	 * pub needs" as the success text.
	 */
	private void check_need_num(final Map<String, String> map) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection urlConnection = MyselfUtils.httpInit(map,
							check_need_path);
					if (urlConnection.getResponseCode() == 200) {
						InputStream inptStream = urlConnection
								.getInputStream();
						String postParams_ldt = MyselfUtils
								.dealResponseResult(inptStream);
						Log.i("截取前的返回值", postParams_ldt);
						try {
							postParams_ldt = postParams_ldt
									.substring(
											postParams_ldt.indexOf("<div>") + 6,
											postParams_ldt.indexOf("</div>"));
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
							Log.i("字符串越界异常", "服务器端执行代码后出现越界异常");
						}
						Log.i("截取后的返回值", postParams_ldt);
						// Any response without this text, including one whose markers were
						// missing, is treated as "may not publish" and shows the blocking dialog.
						if (postParams_ldt.contains("go on pub needs")) {
							Message msg = Message.obtain();
							msg.what = CHECK_NEED_SUCCESS;
							handler.sendMessage(msg);
						} else {
							Message msg = Message.obtain();
							msg.what = CHECK_NEED_FAIL;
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
