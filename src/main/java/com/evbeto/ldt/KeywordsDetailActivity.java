/*
 * Shows the details of one listing, reached either with a serialized Keywords object under
 * "keyword_item" or with only a kid string under "kid", and lets the user like it, call its owner
 * or navigate to it with the Baidu navigation SDK. onCreate binds the views and listeners, then
 * posts the kid to check_img_url on a worker thread. The worker extracts the "pic_click" JSON
 * object from the reply and hands it to the main-thread handler by message code. For a picture
 * name, the handler starts a second worker to download the image, whose result comes back through
 * the same handler. Shared preferences hold the daily like list and count, and the kids of viewed
 * listings, which onPause appends to.
 */
package com.evbeto.ldt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KeywordsDetailActivity extends Activity {
	/**
	 * Message codes that worker threads put in Message.what and handleMessage switches on; SERERR
	 * below belongs to the same set.
	 */
	private static final int IMG_SUCCESS = 1;
	private static final int IMG_FAIL = 2;
	private static final int IMG_EXCEPTION = 3;
	private static final int PIC_SUCCESS = 4;
	private static final int PIC_FAILED = 5;
	private static final int CODE_EXCEPTION = 6;
	private static final int CONNECT_EXCEPTION = 7;
	private static final int GETDATA_EXCEPTION = 8;
	/**
	 * The last decoded picture, kept in a field so onDestroy can recycle it; the worker in
	 * getHttpBitmap uses its own local of the same name.
	 */
	Bitmap bitmap;
	// 获取本地已经点击过的条目kid
	private String show_num_kid = LocationApplication.sp.getString("show_num_kid", "");
	// 定义图片地址
	private String url = "http://www.server.example/upload/";
	// 最终整合数据，方便存取
	String search_postParams_ldt;
	// 服务器端PHP文件地址
	private String check_img_url = "http://www.server.example/check_img.php";
	// 标题
	TextView keywords_title;
	// 描述
	TextView keywords_des;
	// 地址
	TextView keywords_addr;
	// 价格
	TextView keywords_price;
	// 是否上门
	TextView keywords_door;
	// 赞数
	TextView keywords_smile;
	/**
	 * Clickable row that records a like; it gets a listener only when a Keywords object was
	 * passed.
	 */
	LinearLayout smile_nums_item;
	// 点击次数
	TextView keywords_click;
	// 拨打电话
	TextView keywords_tel;
	// 导航
	TextView keywords_guide;
	// 店主提示信息
	private TextView bottomtip;
	/**
	 * Filled by the handler once the server reply arrives, from the Keywords object or the JSON;
	 * until then the call button only shows a toast.
	 */
	String tel_num = "";
	// 图片
	ImageView keyword_pic;
	// 图片线性布局，用来装去除图片后的提示文本
	LinearLayout img_linear;
	// 提示文本
	TextView hint;
	/**
	 * The kid passed alone; when set, all displayed text and the destination coordinates come from
	 * the server JSON rather than a Keywords object.
	 */
	String intent_kid;
	Keywords keyword;
	// 经度、纬度
	String key_latitude = null;
	/**
	 * Both coordinates are kept as strings from the JSON and parsed to double only when the guide
	 * button is clicked.
	 */
	String key_longitude = null;
	private boolean mIsEngineInitSuccess = false;
	/**
	 * Sent when the server answers with a status other than 200.
	 */
	private final int SERERR = 777;
	/**
	 * Only engineInitSuccess changes state, setting the flag to true; start and failure callbacks
	 * do nothing.
	 */
	private BNaviEngineManager.NaviEngineInitListener mNaviEngineInitListener = new BNaviEngineManager.NaviEngineInitListener() {
		public void engineInitSuccess() {
			mIsEngineInitSuccess = true;
		}
		public void engineInitStart() {
		}
		public void engineInitFail() {
		}
	};
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keyword_detail);
		// 导航初始化
		BaiduNaviManager.getInstance().initEngine(this, MyselfUtils.getSdcardDir(), mNaviEngineInitListener,
				new LBSAuthManagerListener() {
					@Override
					public void onAuthResult(int status, String msg) {
						// A status of 0 is taken as success; any other status shows the SDK's
						// message in a long toast.
						if (0 != status) {
							String str = "key校验失败, " + msg;
							Toast.makeText(KeywordsDetailActivity.this, str, Toast.LENGTH_LONG).show();
						}
					}
				});
		// 初始化TextView
		hint = new TextView(this);
		// Created in code rather than from the layout, so it can be put into img_linear in place
		// of the picture when no image exists.
		hint.setText("此店店主未给关键词上传图片");
		keywords_title = (TextView) findViewById(R.id.keywords_title);
		keywords_des = (TextView) findViewById(R.id.keywords_des);
		keywords_addr = (TextView) findViewById(R.id.keywords_addr);
		keywords_price = (TextView) findViewById(R.id.keywords_price);
		keywords_door = (TextView) findViewById(R.id.keywords_door);
		keywords_smile = (TextView) findViewById(R.id.keywords_smile);
		smile_nums_item = (LinearLayout) findViewById(R.id.smile_nums_item);
		keywords_click = (TextView) findViewById(R.id.keywords_click);
		keywords_tel = (TextView) findViewById(R.id.keywords_tel);
		keywords_guide = (TextView) findViewById(R.id.keywords_guide);
		keyword_pic = (ImageView) findViewById(R.id.keyword_pic);
		img_linear = (LinearLayout) findViewById(R.id.img_linear);
		bottomtip = (TextView) findViewById(R.id.bottomtip);
		// An empty application notice falls back to the string resource; otherwise the notice text
		// is shown as is.
		if (LocationApplication.news.equals("")) {
			bottomtip.setText(getString(R.string.bottomtip));
		} else {
			bottomtip.setText(LocationApplication.news);
		}		
		
		// 获取传递的Keywords对象
		Intent intent = getIntent();
		// Both extras are read independently; if both are present, each non-null one below sends
		// its own request.
		keyword = (Keywords) intent.getSerializableExtra("keyword_item");
		// 同时获取传递的kid
		intent_kid = intent.getStringExtra("kid");
		// With neither extra, only a toast appears: no listeners are set, no request is sent and
		// no progress is started.
		if (keyword == null && intent_kid == null) {
			Toast.makeText(this, "请通过正常途径进入本页面，否则您将无法获取有价值的信息", Toast.LENGTH_LONG).show();
		} else {
			if (keyword != null) {
				// 获取导航经纬度（百度地图）
				keywords_guide.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The start point is the static position held by MainActivity; the end
						// point is the coordinate carried in the Keywords object.
						launchNavigator(MainActivity.latitude, MainActivity.longtitude, keyword.getLatitude(),
								keyword.getLongitude());
					}
				});
				// 点赞功能
				smile_nums_item.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Calendar now = Calendar.getInstance();
						// The year and the day of the year are stored. A later day than the stored
						// one, also in a new month or year, is a new day and clears the list and count.
						int last_smile_day = LocationApplication.sp.getInt("smile_day", 0);
						// Builds a sortable day key as year times 1000 plus day of year. Day of
						// year never exceeds 366, so years cannot overlap: day 365 of year N gives
						// N*1000+365, while day 1 of year N+1 gives N*1000+1001, which compares as
						// later.
						int now_smile_day = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
						// The liked kids are stored as "#12#34". Adding "#" to both ends before
						// the search matches whole kids only: kid 34 finds "#34#" in "#12#34#",
						// while kid 1 finds no "#1#".
						String smile_kid_tip = LocationApplication.sp.getString("smile_kid", "");
						Log.i("kid包括", smile_kid_tip);
						Log.i("上次点击日期是：", String.valueOf(last_smile_day));
						Log.i("当前日期是：", String.valueOf(now_smile_day));
						// 定义日点次数
						int day_smile_nums = LocationApplication.sp.getInt("day_smile_num", 0);
						Log.i("日点击的次数：", String.valueOf(day_smile_nums));
						// Stored counts 0 through 9 take this branch.
						if (day_smile_nums < 10) {
							// 说明是新的一天，需要重置
							if (last_smile_day < now_smile_day) {
								// 重置kid和数量
								smile_kid_tip = "";
								// Only the local copies are cleared here; they reach storage only
								// if a new like is recorded below, so a new day always lets the
								// first like through.
								day_smile_nums = 0;
							}
							// 是否包含该条目的kid
							if ((smile_kid_tip + "#").contains("#" + keyword.getKid() + "#")) {
								Toast.makeText(KeywordsDetailActivity.this, "您已经为此条目点过赞了", Toast.LENGTH_SHORT).show();
							} else {
								// 将本次条目添加进kid
								LocationApplication.editor.putString("smile_kid", smile_kid_tip + "#" + keyword.getKid());
								// 次数加一并缓存
								LocationApplication.editor.putInt("day_smile_num", day_smile_nums + 1);
								// 记录日期
								LocationApplication.editor.putInt("smile_day", now_smile_day);
								// All three values are committed together; saving today's key
								// stops later clicks today from taking the reset path again.
								LocationApplication.editor.commit();
								Toast.makeText(KeywordsDetailActivity.this, "已将您的操作记录下来，稍候将更新此条目信息",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							// With 10 or more likes stored, a like is accepted only on a later
							// day, which starts a fresh list and count.
							if (last_smile_day < now_smile_day) {
								// 置空次数
								LocationApplication.editor.putInt("smile_day", now_smile_day);
								LocationApplication.editor.putString("smile_kid", "");
								LocationApplication.editor.putInt("day_smile_num", 0);
								// 存入最新的kid
								LocationApplication.editor.putString("smile_kid", "#" + keyword.getKid());
								// 存入次数
								LocationApplication.editor.putInt("day_smile_num", 1);
								// Later puts on the same editor replace earlier ones before
								// commit, so the stored result is the list "#kid" with a count of
								// 1.
								LocationApplication.editor.commit();
								Toast.makeText(KeywordsDetailActivity.this, "已将您的操作记录下来，稍候将更新此条目信息",
										Toast.LENGTH_SHORT).show();
							} else {
								// Same day and limit reached: nothing is written. A like here is
								// recorded only locally and not sent to the server.
								Toast.makeText(KeywordsDetailActivity.this, "您今天点赞次数超过10次了，明天再来试试吧。",
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
				// 获取其kid
				int kid = keyword.getKid();
				// 携带数据
				Map<String, String> map = new HashMap<String, String>();
				// The request carries the kid as a string, the same form used on the intent_kid
				// path.
				map.put("kid", String.valueOf(kid));
				// 点击跳转后需要重新获取该条目的点击次数
				search_sendRequest(map);
			}
			// Here the views stay empty until the handler fills them from the JSON reply,
			// including the guide listener.
			if (intent_kid != null) {
				// 携带数据
				Map<String, String> map = new HashMap<String, String>();
				map.put("kid", intent_kid);
				// 点击跳转后需要重新获取该条目的点击次数
				search_sendRequest(map);
			}
			keywords_tel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// tel_num is empty until a PIC_SUCCESS or PIC_FAILED message has set it.
					if (tel_num.equals("")) {
						Toast.makeText(KeywordsDetailActivity.this, "未获取到对方电话", Toast.LENGTH_SHORT).show();
					} else {
						// 弹出提示
						AlertDialog.Builder tishi = new AlertDialog.Builder(KeywordsDetailActivity.this);
						tishi.setTitle("拨打电话");
						tishi.setMessage("您要拨打电话给：" + tel_num + " 吗？");
						tishi.setCancelable(true);
						tishi.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// 跳转拨打电话界面
								Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel://" + tel_num));
								startActivity(intent);
							}
						});
						tishi.setNegativeButton("否", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						// The dialog is skipped while the activity is finishing, as it needs a
						// live window to attach to.
						if (!KeywordsDetailActivity.this.isFinishing()) {
							tishi.show();
						}

					}
				}
			});

			// 开启后台处理
			MyselfUtils.progressInit(this);
		}

	}

	/**
	 * 直接跳转到百度导航
	 * @param start_latitude 起点纬度
	 * @param start_longitude 起点经度
	 * @param finish_latitude 终点纬度
	 * @param finish_longitude 终点经度
	 */
	public void launchNavigator(double start_latitude, double start_longitude, double finish_latitude,
			double finish_longitude) {
		// BNaviPoint takes longitude before latitude, so the parameters are passed in reverse
		// order, tagged as BD09_MC coordinates.
		BNaviPoint startPoint = new BNaviPoint(start_longitude, start_latitude, "起点", BNaviPoint.CoordinateType.BD09_MC);
		BNaviPoint endPoint = new BNaviPoint(finish_longitude, finish_latitude, "终点", BNaviPoint.CoordinateType.BD09_MC);
		BaiduNaviManager.getInstance().launchNavigator(this, startPoint, endPoint, 2, // 算路方式
				true, /*
					 * 在GPS正常的情况下，true表示真实GPS导航，false表示模拟导航
					 */
				1, /* 是否开启语音播报 */
				new BaiduNaviManager.OnStartNavigationListener() { // 跳转监听
					@Override
					public void onJumpToNavigator(Bundle configParams) {
						// When the SDK is ready, its configuration bundle is forwarded unchanged
						// to BNavigatorActivity, which runs the guidance.
						Intent intent = new Intent(KeywordsDetailActivity.this, BNavigatorActivity.class);
						intent.putExtras(configParams);
						startActivity(intent);
					}
					@Override
					public void onJumpToDownloader() {
					}
				});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 释放图片内存
		if (bitmap != null) {
			// Recycling frees the pixel memory of the picture shown in keyword_pic, after which
			// the activity is gone and the view no longer draws it.
			bitmap.recycle();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("执行标记", "这里执行了");
		Log.i("keyword对象", String.valueOf(keyword));
		// 将点击的条目kid写入缓存
		if (keyword != null) {
			// Appends to the value read when the activity was built, not to the last one written,
			// so repeated pauses with kid 7 over a stored "#3" keep writing "#3#7".
			LocationApplication.editor.putString("show_num_kid", show_num_kid + "#" + keyword.getKid());
			// 委托提交到硬盘
			LocationApplication.editor.commit();
		}
		if (intent_kid != null) {
			// If both extras are set, this put replaces the one above, so the committed value ends
			// with intent_kid.
			LocationApplication.editor.putString("show_num_kid", show_num_kid + "#" + intent_kid);
			// 委托提交到硬盘
			LocationApplication.editor.commit();
		}
		Log.i("执行标记", "这里执行了");
	}

	// 获取网络图片
	public void getHttpBitmap(final String url) {
		// The download runs off the main thread; every outcome is posted to handler, which was
		// created on the main thread and so handles messages there.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					URL myFileURL = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) myFileURL.openConnection();
					// A 20000 ms limit on connecting; no read timeout is set here.
					conn.setConnectTimeout(20000);
					conn.setDoInput(true);
					conn.setUseCaches(false);
					InputStream is = conn.getInputStream();
					// decodeStream yields null when the bytes are not a decodable image, which
					// leads to IMG_FAIL rather than an exception.
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				} catch (Exception e) {
					// Any failure, a bad URL included, reports IMG_EXCEPTION, and the return skips
					// the success and failure messages below.
					e.printStackTrace();
					// 向主进程发送提示
					Message msg = Message.obtain();
					msg.what = IMG_EXCEPTION;
					handler.sendMessage(msg);
					return;
				}

				if (bitmap != null) {
					Message msg = Message.obtain();
					msg.what = IMG_SUCCESS;
					msg.obj = bitmap;
					handler.sendMessage(msg);
				} else {
					Message msg = Message.obtain();
					msg.what = IMG_FAIL;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	private void search_sendRequest(final Map<String, String> map) {
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection urlConnection = MyselfUtils.httpInit(map, check_img_url);
					// Only status 200 is parsed; any other status becomes SERERR.
					if (urlConnection.getResponseCode() == 200) {
						InputStream inptStream = urlConnection.getInputStream();
						search_postParams_ldt = MyselfUtils.dealResponseResult(inptStream);
						Log.i("截取前的返回值", search_postParams_ldt + "<br/>");
						if (search_postParams_ldt == null) {
							Log.i("search_postParams_ldt是：", "search_postParams_ldt是空值");
							// 提示
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(KeywordsDetailActivity.this, "未成功获取对象，请联系工作人员检查服务器,谢谢！",
											Toast.LENGTH_SHORT).show();
								}
							});
						} else if (!search_postParams_ldt.contains("pic_success")) {
							// A reply without the "pic_success" marker is treated as a server-side
							// failure; only a toast appears and no message reaches the handler.
							Log.i("search_postParams_ldt是：", "search_postParams_ldt不是空值，但也未获取数据成功");
							// 提示
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(KeywordsDetailActivity.this, "获取数据出错,请联系工作人员，谢谢！", Toast.LENGTH_SHORT)
											.show();
								}
							});
						} else {
							// 截取返回内容中的json数据
							try {
								// The JSON sits inside an HTML reply, so the text from the first
								// {"state" up to </body> is kept. If either marker is missing,
								// indexOf gives -1, the exception is caught, and the whole reply
								// goes to the parser, which then ends in GETDATA_EXCEPTION unless
								// it is itself a JSON object.
								search_postParams_ldt = search_postParams_ldt.substring(
										search_postParams_ldt.indexOf("{\"state\""),
										search_postParams_ldt.indexOf("</body>"));
							} catch (IndexOutOfBoundsException e) {
								e.printStackTrace();
								Log.i("json字符串越界异常", "服务器端执行代码后出现越界异常");
							}
							Log.i("json数据", search_postParams_ldt);
							// The reply must hold a "pic_click" object with pic_name and
							// num_click, or a JSONException reaches the handler as
							// GETDATA_EXCEPTION.
							JSONObject pic_click = new JSONObject(search_postParams_ldt).getJSONObject("pic_click");
							String img_url = pic_click.getString("pic_name");
							String num_click = pic_click.getString("num_click");
							Log.i("提交获取的图片链接是：", img_url);
							Log.i("提交获取的点击次数是：", num_click);
							// A pic_name containing a dot is taken as an image file name and
							// triggers a download; any other value leads to the no-picture branch.
							if (img_url.contains(".")) {
								Message msg = Message.obtain();
								msg.what = PIC_SUCCESS;
								msg.obj = pic_click;
								handler.sendMessage(msg);
							} else {
								if (num_click != null) {
									Message msg = Message.obtain();
									msg.what = PIC_FAILED;
									msg.obj = pic_click;
									handler.sendMessage(msg);
								}
							}

							Log.i("定位结束", "百度定位结束");
						}
					} else {
						// A non-200 status reaches this branch and reports SERERR.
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

	// 显示获取的点击次数
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every message, errors included, first sends code 1 to MyselfUtils.apphandler, the
			// counterpart of the progressInit call in onCreate.
			MyselfUtils.apphandler.sendEmptyMessage(1);
			switch (msg.what) {
			case SERERR:
				if (!KeywordsDetailActivity.this.isFinishing()) {
					MyselfUtils.tipAlert(KeywordsDetailActivity.this, "提示", "服务器配置有异常，请联系工作人员，谢谢！", false, "确定")
							.show();
				}
				break;
			// 当图片点击次数获取成功时
			case PIC_SUCCESS:
				// For PIC_SUCCESS and PIC_FAILED, obj is the pic_click object built by
				// search_sendRequest.
				JSONObject json_pic_click = (JSONObject) msg.obj;
				String img_url = null;
				// This text stays on screen if reading num_click fails.
				String num_click = "抱歉，本次未能获取到该数据，请重试";
				try {
					img_url = json_pic_click.getString("pic_name");
					num_click = json_pic_click.getString("num_click");
					// 获取经纬度（百度地图） 
					key_latitude = json_pic_click.getString("latitude");
					key_longitude = json_pic_click.getString("longitude");
					Log.i("获取的图片名是：", img_url);
					Log.i("获取的点击数是：", num_click);
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(KeywordsDetailActivity.this, "抱歉，获取数据时出现JSON数据异常，请联系工作人员", Toast.LENGTH_SHORT)
							.show();
				}
				// The picture name is appended to the upload base path, so "a.jpg" becomes the
				// upload URL plus "a.jpg". If reading the name failed, img_url is null and the
				// hint replaces the picture.
				if (img_url != null && img_url != "0") {
					// 拼接图片地址
					url = url + img_url;
					// 获取图片
					getHttpBitmap(url);
				} else {
					// 去除图片框
					img_linear.removeView(keyword_pic);
					// 添加去除后的显示提示
					img_linear.addView(hint);
				}
				// The click count comes from the server on both entry paths, even when a Keywords
				// object was passed.
				keywords_click.setText(num_click);

				// With a Keywords object, the text comes from the list item, which already holds
				// the display word for home service, whereas the server sends "1".
				if (keyword != null) {
					tel_num = keyword.getUsername();
					keywords_title.setText(keyword.getKeywords());
					keywords_des.setText(keyword.getDescription());
					keywords_addr.setText(keyword.getAddress());
					keywords_price.setText(keyword.getPrice());
					keywords_door.setText("不上门");
					// 若上门（列表传来的是显示文字）
					if ("上门".equals(keyword.getIs_send())) {
						keywords_door.setText("上门");
					}
					keywords_smile.setText(keyword.getSmile_num());
					break;
				} else {
					// Without a Keywords object, the text, phone number and destination all come
					// from the JSON reply.
					if (intent_kid != null) {
						// 获取到经纬度时才设置导航
						if (key_latitude != null && key_longitude != null) {
							// 获取导航经纬度（百度地图）
							keywords_guide.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// Parsing waits until the click, so a non-numeric coordinate
									// string throws only at that point.
									launchNavigator(MainActivity.latitude, MainActivity.longtitude,
											Double.parseDouble(key_latitude), Double.parseDouble(key_longitude));
								}
							});
						} else {
							Toast.makeText(KeywordsDetailActivity.this, "抱歉，未获取到目的地的坐标，请重试！", Toast.LENGTH_LONG)
									.show();
						}
						try {
							tel_num = json_pic_click.getString("username");
							keywords_title.setText(json_pic_click.getString("keywords"));
							keywords_des.setText(json_pic_click.getString("description"));
							keywords_addr.setText(json_pic_click.getString("address"));
							keywords_price.setText(json_pic_click.getString("price"));
							keywords_door.setText("不上门");
							// 若上门
							if ("1".equals(json_pic_click.getString("is_send"))) {
								keywords_door.setText("上门");
							}
							keywords_smile.setText(json_pic_click.getString("num_smile"));
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(KeywordsDetailActivity.this, "抱歉，获取数据时出现JSON数据异常，请联系工作人员",
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// 没有图片，只获取到点击次数时
			case PIC_FAILED:
				// Same steps as PIC_SUCCESS but without a download; the picture is replaced by the
				// hint in every case.
				JSONObject json_click = (JSONObject) msg.obj;
				String click = "抱歉，本次未能获取到该数据，请重试";
				try {
					click = json_click.getString("num_click");
					// 获取经纬度（百度地图）
					key_latitude = json_click.getString("latitude");
					key_longitude = json_click.getString("longitude");
					Log.i("获取的点击数是：", click);
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(KeywordsDetailActivity.this, "抱歉，获取点击次数时出现JSON数据异常，请联系工作人员", Toast.LENGTH_LONG)
							.show();
				}
				// 去除图片框
				img_linear.removeView(keyword_pic);
				// 添加去除后的显示提示
				img_linear.addView(hint);
				// Shows the fetched count, or the fallback text if reading it failed.
				keywords_click.setText(click);

				if (keyword != null) {
					tel_num = keyword.getUsername();
					keywords_title.setText(keyword.getKeywords());
					keywords_des.setText(keyword.getDescription());
					keywords_addr.setText(keyword.getAddress());
					keywords_price.setText(keyword.getPrice());
					keywords_door.setText("不上门");
					// 若上门（列表传来的是显示文字）
					if ("上门".equals(keyword.getIs_send())) {
						keywords_door.setText("上门");
					}
					keywords_smile.setText(keyword.getSmile_num());
					break;
				} else {
					if (intent_kid != null) {
						// 获取到经纬度时才设置导航
						if (key_latitude != null && key_longitude != null) {
							// 获取导航经纬度（百度地图）
							keywords_guide.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									launchNavigator(MainActivity.latitude, MainActivity.longtitude,
											Double.parseDouble(key_latitude), Double.parseDouble(key_longitude));
								}
							});
						} else {
							Toast.makeText(KeywordsDetailActivity.this, "抱歉，未获取到目的地的坐标，请重试！", Toast.LENGTH_LONG)
									.show();
						}
						try {
							tel_num = json_click.getString("username");
							keywords_title.setText(json_click.getString("keywords"));
							keywords_des.setText(json_click.getString("description"));
							keywords_addr.setText(json_click.getString("address"));
							keywords_price.setText(json_click.getString("price"));
							keywords_door.setText("不上门");
							// 若上门
							if ("1".equals(json_click.getString("is_send"))) {
								keywords_door.setText("上门");
							}
							keywords_smile.setText(json_click.getString("num_smile"));
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(KeywordsDetailActivity.this, "抱歉，获取数据时出现JSON数据异常，请联系工作人员",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			// 当获取图片成功时
			case IMG_SUCCESS:
				// 记下图片，离开时释放
				bitmap = (Bitmap) msg.obj;
				// The field keeps the bitmap shown here, so onDestroy can recycle it.
				keyword_pic.setImageBitmap(bitmap);
				break;
			// 当获取图片失败时
			case IMG_FAIL:
				// The server returned data, but it did not decode as an image.
				Toast.makeText(KeywordsDetailActivity.this, "图片加载失败", Toast.LENGTH_SHORT).show();
				break;
			// 当出现异常时触发
			case IMG_EXCEPTION:
				Toast.makeText(KeywordsDetailActivity.this, "抱歉，图片加载出现异常，请重试", Toast.LENGTH_SHORT).show();
				break;
			// Each of the three error alerts is shown only while the activity is not finishing.
			case CODE_EXCEPTION:
				if (!KeywordsDetailActivity.this.isFinishing()) {
					MyselfUtils.tipAlert(KeywordsDetailActivity.this, "出现异常", "不支持的代码异常，请联系工作人员解决！谢谢", false, "确定").show();
				}
				break;
			case CONNECT_EXCEPTION:
				if (!KeywordsDetailActivity.this.isFinishing()) {
					MyselfUtils.tipAlert(KeywordsDetailActivity.this, "出现异常", "连接服务器超时，请检查网络后重试！谢谢。", false, "确定").show();
				}
				break;
			case GETDATA_EXCEPTION:
				if (!KeywordsDetailActivity.this.isFinishing()) {
					MyselfUtils.tipAlert(KeywordsDetailActivity.this, "出现异常", "获取数据出错，请联系工作人员反馈！谢谢", false, "确定").show();
				}
				break;

			// Codes outside this set are ignored after the apphandler notice above.
			default:
				break;
			}
		}

	};
}
