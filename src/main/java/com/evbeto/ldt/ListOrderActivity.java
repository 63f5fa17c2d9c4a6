/*
 * Shows a screen with two tabs, each backed by a fragment, and reads the location and search text
 * from the starting intent into static fields. It starts the navigation engine and can launch
 * turn-by-turn navigation between two points. When the screen is destroyed, it reads the kid lists
 * that other screens stored in shared preferences and posts them to two server endpoints on
 * background threads. Each request thread reports its result as a message code to a main-thread
 * Handler, which shows a toast or an alert.
 */
package com.evbeto.ldt;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ListOrderActivity extends FragmentActivity implements
		View.OnClickListener {

	private Button goback;

	private Fragment listOrderRange;
	private Fragment listOrderAppraiseFragment;
	/**
	 * The fragment now shown in content_layout; addOrShowFragment hides it before showing another,
	 * so it must be set (by initTab) before any tab click.
	 */
	private Fragment currentFragment;

	private RelativeLayout knowLayout;
	private RelativeLayout iWantKnowLayout;
	private TextView knowTv;
	private TextView iWantKnowTv;
	private ImageView knowImg;
	private ImageView iWantKnowImg;
	private Button log_user;
	/**
	 * Request code for the login screen started from initUI; onActivityResult rebuilds the UI only
	 * for this code.
	 */
	public static final int LISTMARK = 1;
	private String editor_username;

	/**
	 * These fields are static, so they outlive this instance: if fix_sure is none of 119, 120 or
	 * 121, the coordinates from an earlier launch stay in place.
	 */
	public static int fix_sure;
	public static double longtitude;
	public static double latitude;
	public static String searchcontext;
	private boolean mIsEngineInitSuccess = false;
	/**
	 * The smile list goes to change_smile_url through changeSmile_sendRequest, and the show-count
	 * list goes to change_click_url through change_sendRequest.
	 */
	public static String change_smile_url = "http://www.ldt-server.example/change_smile.php";
	public static String change_click_url = "http://www.ldt-server.example/change_click.php";
	/**
	 * Handler message codes; they must stay distinct from CODE_EXCEPTION (6), CONNECT_EXCEPTION
	 * (7), SERERR (777) and 1010, which share the same switch.
	 */
	private static final int CHANGE_SUCCESS = 9;
	private static final int CHANGE_FAILED = 10;
	private static final int CHANGE_SHOWNUM_FAILED = 11;
	private static final int CHANGE_SHOWNUM_SUCCESS = 12;
	Calendar now = Calendar.getInstance();
	/**
	 * Captured once when the activity object is created, not when onDestroy later reads it. The
	 * year and the day of the year, so that a new month or year is a later day too.
	 */
	int now_smile_day = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listorder);
		// 获取诱导实例

		BaiduNaviManager.getInstance().initEngine(this,
				MyselfUtils.getSdcardDir(), mNaviEngineInitListener,
				new LBSAuthManagerListener() {
					@Override
					public void onAuthResult(int status, String msg) {
						// Any nonzero status is a failed key check, and the SDK message is
						// appended to the toast.
						if (0 != status) {
							String str = "key校验失败, " + msg;
							Toast.makeText(ListOrderActivity.this, str,
									Toast.LENGTH_LONG).show();
						}
					}
				});
		// 获取详细的地址数据
		Intent list_intent = this.getIntent();
		// With no "fix_sure" extra, the value last held by LocationActivity is used.
		fix_sure = list_intent.getIntExtra("fix_sure", LocationActivity.fix_sure);
		// 初始化变量，如果是主界面或main activity进入，需要把主界面的经纬度传进来
		if (fix_sure == 120 || fix_sure == 121) {
			// For 120 and 121 the fallback coordinates are MainActivity's static ones; for 119
			// they are LocationActivity's fix point.
			latitude = list_intent.getDoubleExtra("latitude", MainActivity.latitude);
			longtitude = list_intent.getDoubleExtra("longtitude", MainActivity.longtitude);
		} else if(fix_sure == 119){// 从细节页面定位而来
			latitude = list_intent.getDoubleExtra("latitude",
					LocationActivity.fix_point.latitude);
			longtitude = list_intent.getDoubleExtra("longtitude",
					LocationActivity.fix_point.longitude);
		}

		// Null when the intent carries no "searchcontext" extra.
		searchcontext = list_intent.getStringExtra("searchcontext");

		MyselfUtils.initMenu(this);

		// initUI must run before initTab, because initTab sets the tab icons and texts that initUI
		// looks up.
		initUI();
		initTab();
		MyselfUtils.progressInit(this);
	}

	/**
	 * Builds a comma-joined list of kids that were smiled at today and not yet sent, posts it,
	 * then appends it to the sent list. ranKid is kept as a comma-terminated list such as "3,5,",
	 * and smile_kid is a '#'-separated list.
	 */
	private void commitSmile() {
		String ranKid = LocationApplication.sp.getString("ranKid", "");// 已经提交过的kid
		int last_smile_day = LocationApplication.sp.getInt("smile_day", 0);
		String runSmileKid = "";
		String[] strarray = LocationApplication.sp.getString("smile_kid", "")
				.split("#");// 这是表示用户对谁笑笑了，笑了很多很多
		// A day later than the stored "smile_day" clears the stored lists and count, so
		// nothing is sent on that call.
		if (now_smile_day > last_smile_day) {
			LocationApplication.editor.putString("ranKid", "");
			LocationApplication.editor.putString("smile_kid", "");
			LocationApplication.editor.putInt("day_smile_num", 0);// 笑容数置0
			LocationApplication.editor.commit();
			ranKid = "";
		}else{
		// Prefixing a comma makes every sent kid bounded by commas on both sides. Example: ranKid
		// "3,5," and smile_kid "3#7#x": ",3,5," contains ",3,", so 3 is skipped; 7 is added; "x"
		// fails isInteger. That leaves runSmileKid as ",7".
		for (int i = 0; i < strarray.length; i++) {
			if (!("," + ranKid).contains("," + strarray[i] + ",")
					&& MyselfUtils.isInteger(strarray[i])) {
				runSmileKid += "," + strarray[i];
				Log.i("runSmileKid", runSmileKid);
			}
		}}

		try {
			// Drops the leading comma, so ",7,9" becomes "7,9". When nothing was added,
			// substring(1, 0) throws, and the catch leaves the value empty.
			runSmileKid = runSmileKid.substring(1, runSmileKid.length());
		} catch (IndexOutOfBoundsException e) {
			Log.i("我要执行的kid", runSmileKid);
		}
		Log.i("我要执行的kid", runSmileKid);

		// An empty list means there is nothing new to report, so no request thread is started.
		if (runSmileKid == "" || runSmileKid == null) {// 为了性能，过滤掉之前ranKid存在的kid，使用此kid向服务器传送
			// 如果没有表示没有新笑过任何的kid，所以什么也不提交
		} else {// 如果不是，那么向服务器提交该kid
			Map<String, String> map = new HashMap<String, String>();
			map.put("runSmileKid", runSmileKid);
			changeSmile_sendRequest(map);
		}
		// Marks the posted kids as sent, so a later call on the same day filters them out.
		// Example: "3,5," plus "7" gives "3,5,7,".
		ranKid = ranKid + runSmileKid + ",";
		LocationApplication.editor.putString("ranKid", ranKid);
		LocationApplication.editor.commit();
		Log.i("要执行的kid", runSmileKid);
		Log.i("已经执行的kid", ranKid);

	}

	/**
	 * Turns the '#'-separated show_num_kid value into a list with a comma after each piece and
	 * posts it. Example: "4#8" becomes "4,8,".
	 */
	private void commitShowNum() {
		String[] show_kids = LocationApplication.sp.getString("show_num_kid",
				"").split("#");
		String runShowKids = "";
		for (int i = 0; i < show_kids.length; i++) {
			runShowKids += show_kids[i] + ",";//下标是kid
		}
		Log.i("要更新展示词数的kid是：", runShowKids);
		// A stored value with no '#', including an empty one, splits into a single piece and is
		// not sent.
		if (runShowKids == null || runShowKids == "" || show_kids.length<=1) {

		} else {
			Map<String, String> map = new HashMap<String, String>();
			map.put("runShowKids", runShowKids);
			change_sendRequest(map);
		}
	}

	/**
	 * Posts the show-count list on a new thread. The response text is checked for "update click
	 * success" or "update click failed", and the result goes to handler as a message code. The
	 * toasts for a null or unexpected body go through runOnUiThread, because this thread cannot
	 * show them.
	 */
	private void change_sendRequest(final Map<String, String> map) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// MyselfUtils.httpInit builds the connection from the map. Any status other
					// than 200 is reported as SERERR.
					HttpURLConnection urlConnection = MyselfUtils.httpInit(map, change_click_url);
					if (urlConnection.getResponseCode() == 200) {
						InputStream inptStream = urlConnection.getInputStream();
						String search_postParams_ldt = MyselfUtils.dealResponseResult(inptStream);
						Log.i("截取前的返回值", search_postParams_ldt + "<br/>");
						if (search_postParams_ldt == null) {
							Log.i("search_postParams_ldt是：", "search_postParams_ldt是空值");
							// Toast 只能在主线程显示
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(ListOrderActivity.this,
											"未成功获取对象，请联系工作人员检查服务器,谢谢！",
											Toast.LENGTH_SHORT).show();
								}
							});
						} else {
							// Only a body that mentions "update click" is cut and checked; any
							// other body shows the retry toast.
							if (search_postParams_ldt.contains("update click")) {
								try {
									// Keeps the text from "update" up to, but not including, "ok".
									// Example: "x update click success ok" gives "update click
									// success ". If "ok" is missing or comes first, the exception
									// is caught and the whole body is checked.
									search_postParams_ldt = search_postParams_ldt
											.substring(
													search_postParams_ldt
															.indexOf("update"),
													search_postParams_ldt
															.indexOf("ok"));
								} catch (IndexOutOfBoundsException e) {
									e.printStackTrace();
									Log.i("json字符串越界异常", "服务器端执行代码后出现越界异常");
								}
								Log.i("json数据", search_postParams_ldt);
								if (search_postParams_ldt
										.contains("update click success")) {
									Message msg = Message.obtain();
									msg.what = CHANGE_SHOWNUM_SUCCESS;
									handler.sendMessage(msg);
								}

								if (search_postParams_ldt
										.contains("update click failed")) {
									Message msg = Message.obtain();
									msg.what = CHANGE_SHOWNUM_FAILED;
									handler.sendMessage(msg);

								}
								Log.i("定位结束", "百度定位结束");
							} else {
								Log.i("search_postParams_ldt是：",
										"search_postParams_ldt不是空值，但也未获取数据成功");
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(ListOrderActivity.this,
												"本次更新数据出错，您可重试重新更新数据，亦可忽略本提示。",
												Toast.LENGTH_SHORT).show();
									}
								});
							}

						}
					} else {
						Log.i("定位结束", "百度定位结束");
						Message msg = Message.obtain();
						msg.what = SERERR;
						handler.sendMessage(msg);
					}
				} catch (UnsupportedEncodingException e) {
					// UnsupportedEncodingException is a subclass of IOException, so it must be
					// caught first to get its own code, CODE_EXCEPTION.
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
				}
			}

		}).start();

	}

	/**
	 * The same flow as change_sendRequest, for the smile list. Its result strings are "update
	 * smile_num success" and "update smile_num failed", and the whole body is cut at once, with no
	 * check for null or for "update".
	 */
	private void changeSmile_sendRequest(final Map<String, String> map) {
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection urlConnection = MyselfUtils.httpInit(map, change_smile_url);
					if (urlConnection.getResponseCode() == 200) {
						InputStream inptStream = urlConnection
								.getInputStream();
						String search_postParams_ldt = MyselfUtils
								.dealResponseResult(inptStream);
						Log.i("截取前的返回值", search_postParams_ldt + "<br/>");
						try {
							// The same cut from "update" to "ok". On an out-of-range index the
							// full body is kept.
							search_postParams_ldt = search_postParams_ldt
									.substring(
											search_postParams_ldt
													.indexOf("update"),
											search_postParams_ldt
													.indexOf("ok"));
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
							Log.i("json字符串越界异常", "服务器端执行代码后出现越界异常");
						}
						Log.i("json数据", search_postParams_ldt);
						if (search_postParams_ldt
								.contains("update smile_num success")) {
							Message msg = Message.obtain();
							msg.what = CHANGE_SUCCESS;
							handler.sendMessage(msg);

						}
						if (search_postParams_ldt
								.contains("update smile_num failed")) {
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
					msg.what = CODE_EXCEPTION;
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
		// Both uploads run while the activity is finishing. Their results reach handler after
		// that, where the alert branches are skipped but the toasts still show.
		commitSmile();
		commitShowNum();
		// This must come after commitShowNum, which has already read the value into its request.
		// Clearing it earlier would send an empty list.
		LocationApplication.editor.putString("show_num_kid", "");//这步是于下次开程序时不提交
		LocationApplication.editor.commit();
		super.onDestroy();
	}

	/**
	 * 返回的键值对
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// LISTMARK matches the login start in initUI; rebuilding the UI shows the username
		// just stored.
		if (requestCode == LISTMARK && resultCode == RESULT_OK) {// 请求码为1，是登陆需要的返回值,从登陆界面跳回来了再调用一次

			initUI();
			initTab();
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
	 * Can run twice (also after login), because each findViewById and setOnClickListener call
	 * replaces what the earlier call set rather than adding to it.
	 */
	private void initUI() {
		editor_username = LocationApplication.sp.getString("log_username", "");
		log_user = (Button) findViewById(R.id.login);
		// Makes the login button background nearly transparent: 10 on a scale of 255.
		log_user.getBackground().setAlpha(10);// 取值范围0-255
		goback = (Button) findViewById(R.id.loc_return);
		goback.setOnClickListener(new View.OnClickListener() {// 返回按钮

					public void onClick(View v) {
						finish();
					}

				});
		// With a stored username, the button shows the name and its clicks go to onClick (the
		// title popup). Without one, a click opens LoginActivity for a result.
		if (!editor_username.equals("")) {
			log_user.setText(editor_username);
			log_user.setTextSize(12);
			log_user.setOnClickListener(this);
		} else {
			log_user.setOnClickListener(new View.OnClickListener() {// 未登录时跳转登录界面

						public void onClick(View v) {

							Intent intent = new Intent(ListOrderActivity.this,
									LoginActivity.class);
							startActivityForResult(intent, LISTMARK);
						}

					});

		}
		Log.i("登录者用户名是：", editor_username);
		knowLayout = (RelativeLayout) findViewById(R.id.rl_know);
		iWantKnowLayout = (RelativeLayout) findViewById(R.id.rl_want_know);
		knowLayout.setOnClickListener(this);
		iWantKnowLayout.setOnClickListener(this);
		knowImg = (ImageView) findViewById(R.id.iv_know);
		iWantKnowImg = (ImageView) findViewById(R.id.iv_i_want_know);
		knowTv = (TextView) findViewById(R.id.tv_know);
		iWantKnowTv = (TextView) findViewById(R.id.tv_i_want_know);

	}

	/**
	 * Creates the first tab's fragment if needed and shows it as the current fragment with its tab
	 * highlighted.
	 */
	private void initTab() {
		if (listOrderRange == null) {
			listOrderRange = new ListOrderRange();
		}
		// After login, the fragment is already added, so this block is skipped and the tab
		// selected by the user stays as it was.
		if (!listOrderRange.isAdded()) {
			// 提交事务
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content_layout, listOrderRange).commit();
			// 记录当前Fragment
			currentFragment = listOrderRange;
			// 设置图标为选中样式
			knowImg.setImageResource(R.drawable.btn_wantknow_pre);
			knowTv.setTextColor(getResources().getColor(R.color.bottomtab_press));
			iWantKnowImg.setImageResource(R.drawable.btn_know_nor);
			iWantKnowTv
					.setTextColor(getResources().getColor(R.color.bottomtab_normal));

		}

	}

	/**
	 * Receives clicks from both tab layouts and from the login button once a user is logged in.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.login:
			// handler is given to the title popup, so the popup can also post messages to it.
			MyselfUtils.titlePopup.show(view,handler);
			break;
		case R.id.rl_know:

			clickTab1Layout();
			break;
		case R.id.rl_want_know:

			clickTab2Layout();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the first tab's fragment and swaps the icon and text colours so that this tab looks
	 * pressed.
	 */
	private void clickTab1Layout() {
		if (listOrderRange == null) {
			listOrderRange = new ListOrderRange();
		}
		addOrShowFragment(getSupportFragmentManager().beginTransaction(),
				listOrderRange);
		knowImg.setImageResource(R.drawable.btn_wantknow_pre);
		knowTv.setTextColor(getResources().getColor(R.color.bottomtab_press));
		iWantKnowImg.setImageResource(R.drawable.btn_know_nor);
		iWantKnowTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));
	}

	private void clickTab2Layout() {
		if (listOrderAppraiseFragment == null) {
			listOrderAppraiseFragment = new ListOrderAppraiseFragment();
		}
		addOrShowFragment(getSupportFragmentManager().beginTransaction(),
				listOrderAppraiseFragment);
		knowImg.setImageResource(R.drawable.btn_wantknow_nor);
		knowTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));
		iWantKnowImg.setImageResource(R.drawable.btn_know_pre);
		iWantKnowTv.setTextColor(getResources().getColor(R.color.bottomtab_press));
	}

	/**
	 * 添加或者显示碎片
	 */
	private void addOrShowFragment(FragmentTransaction transaction,
			Fragment fragment) {
		// Clicking the tab already shown returns at once, without committing the transaction.
		if (currentFragment == fragment)
			return;

		// Fragments that are hidden stay added, so switching back only shows them again, and their
		// views and state are kept.
		if (!fragment.isAdded()) { // 如果当前fragment未被添加，则添加到Fragment管理器中
			transaction.hide(currentFragment)
					.add(R.id.content_layout, fragment).commit();
		} else {
			transaction.hide(currentFragment).show(fragment).commit();
		}

		currentFragment = fragment;
	}

	private static final int CODE_EXCEPTION = 6;
	private static final int CONNECT_EXCEPTION = 7;

	/**
	 * Unlike the other codes, this one is an instance field; its value still has to differ from
	 * every other code in the switch.
	 */
	private final int SERERR = 777;
	/**
	 * 处理后台请求结果，显示提示信息
	 * */
	Handler handler = new Handler() {
		// The handler was created on the main thread, so this runs there, and it can show dialogs
		// and toasts directly.
		public void handleMessage(Message msg) {
			MyselfUtils.apphandler.sendEmptyMessage(1);// 关闭加载框
			switch (msg.what) {
			case SERERR:
				// The alert is shown only while the activity is not finishing, so the requests
				// started from onDestroy never open a dialog on a finishing screen.
				if (!isFinishing()) {
					MyselfUtils.tipAlert(ListOrderActivity.this, "提示", "服务器配置有异常，请联系工作人员，谢谢！", false, "确定")
					.show();
				}
				break;
			case CODE_EXCEPTION:
				if (!isFinishing()) {
				MyselfUtils.tipAlert(ListOrderActivity.this, "出现异常", "不支持的代码异常，请联系工作人员进行解决！谢谢", false, "确定")
				.show();
				}
				break;
			case CONNECT_EXCEPTION:
				if (!isFinishing()) {
				MyselfUtils.tipAlert(ListOrderActivity.this, "出现异常", "连接服务器超时，请检查网络后重试，谢谢", false, "确定")
				.show();
				}
				break;
			case CHANGE_SUCCESS:
				Toast.makeText(ListOrderActivity.this, "您的点赞记录我们已成功更新！",
						Toast.LENGTH_SHORT).show();
				break;
			// No code in this class sends 1010; receiving it closes the screen.
			case 1010:
				ListOrderActivity.this.finish();
				break;
			case CHANGE_FAILED:
				Toast.makeText(ListOrderActivity.this,
						"本次数据更新失败，您可以重试亦可忽略本提示。", Toast.LENGTH_SHORT)
				.show();
				break;
			case CHANGE_SHOWNUM_FAILED:
				Toast.makeText(ListOrderActivity.this,
						"本次提交数据更新失败，您可以重试或忽略本提示。", Toast.LENGTH_SHORT)
				.show();
				break;
			case CHANGE_SHOWNUM_SUCCESS:
				Toast.makeText(ListOrderActivity.this, "数据更新成功！",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	// 诱导引擎初始化回调
	private BNaviEngineManager.NaviEngineInitListener mNaviEngineInitListener = new BNaviEngineManager.NaviEngineInitListener() {

		// Records that the engine is ready; the start and fail callbacks do nothing.
		public void engineInitSuccess() {
			// 诱导引擎初始化成功
			mIsEngineInitSuccess = true;
		}

		@Override
		public void engineInitStart() {

		}

		@Override
		public void engineInitFail() {
			
		}
	};

	/**
	 * 启动GPS导航，起始点使用传入的经纬度
	 */
	public void launchNavigator(double start_latitude, double start_longitude,
			double finish_latitude, double finish_longitude) {

		// BNaviPoint takes longitude before latitude, which is the reverse of this method's
		// parameter order. Both points use BD09_MC coordinates.
		BNaviPoint startPoint = new BNaviPoint(start_longitude,
				start_latitude, "起点", BNaviPoint.CoordinateType.BD09_MC);
		BNaviPoint endPoint = new BNaviPoint(finish_longitude,
				finish_latitude, "终点", BNaviPoint.CoordinateType.BD09_MC);
		// When the SDK is ready to navigate, it passes a config Bundle, which is forwarded as
		// extras to BNavigatorActivity. The downloader callback does nothing.
		BaiduNaviManager.getInstance().launchNavigator(this, startPoint,
				endPoint, 2, true, 1,
				new BaiduNaviManager.OnStartNavigationListener() {
					@Override
					public void onJumpToNavigator(Bundle configParams) {
						Intent intent = new Intent(ListOrderActivity.this,
								BNavigatorActivity.class);
						intent.putExtras(configParams);
						startActivity(intent);
					}

					@Override
					public void onJumpToDownloader() {
					}
				});

	}

}
