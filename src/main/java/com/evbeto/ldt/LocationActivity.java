/*
 * Shows a map around the device location, fetches nearby keyword entries from the server and draws
 * each one as a labelled marker. A tap on the map picks a fixed point, and the area around it is
 * queried the same way through a second request path. Requests run on background threads that post
 * a result code to the handler, which draws markers or shows an alert on the main thread. Paging
 * buttons move a server offset forward by 6 per press. Tapping a marker opens an info window that
 * removes the marker, starts navigation to it from the current location, or opens its detail
 * screen.
 */
package com.evbeto.ldt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.lbsapi.auth.LBSAuthManagerListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapClickListener;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.GroundOverlayOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.navisdk.BNaviEngineManager;
import com.baidu.navisdk.BNaviPoint;
import com.baidu.navisdk.BaiduNaviManager;
import com.baidu.navisdk.BaiduNaviManager.OnStartNavigationListener;
import com.evbeto.ldt.net.MyselfUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationActivity extends Activity implements OnClickListener {

	private Context context;
	private LocationClient mLocationClient;
	private InfoWindow mInfoWindow, mInfoWindow1;
	/**
	 * Bounding box from getRange, read in the order minlong, maxlong, minlat, maxlat (see the
	 * request keys); several click paths overwrite it.
	 */
	double[] minmaxloglat;
	/**
	 * Box around fix_point; it feeds both the fixed-point request and the ground overlay bounds.
	 */
	double[] fix_minmaxloglat;
	static String rang_path = "http://www.ldt-host.example/range_keywords_near.php";
	static String path = "http://www.ldt-host.example/keywords_near.php";
	static String rang_fix_path = "http://www.ldt-host.example/range_keywords_fix_near.php";
	static String fix_path = "http://www.ldt-host.example/keywords_fix_near.php";
	static String search_range = "http://www.ldt-host.example/keywords_search_range.php";
	static String search_appraise = "http://www.ldt-host.example/keywords_search_appraise.php";
	/**
	 * Distance in metres passed to getRange to size every query box.
	 */
	static int meter_limit = 500;
	/**
	 * Copied from MainActivity in onCreate; used as the centre of nearby queries and as the start
	 * point for navigation.
	 */
	public static double latitude;
	public static double longtitude;
	private TextView LocationResult;
	private RelativeLayout reloc_near, fix_near, pub_key;
	private TextView tv_reloc_near, tv_fix_near;
	private ImageView iv_reloc_near, iv_fix_near;
	private Button listkeywords, nextkeywords;
	private Button fix_listkeywords, fix_nextkeywords;
	/**
	 * Created in InitLocation, so InitLocation must run before any show() call.
	 */
	public static ProgressDialog locProgressDialog;
	/**
	 * Reply of the last nearby query. The worker thread writes it, then the handler writes it
	 * again; the list button checks it.
	 */
	String postParams_ldt;
	/**
	 * Reply of the last fixed-point query, handled the same way as postParams_ldt.
	 */
	String fix_postParams_ldt;
	/**
	 * bdA holds only the most recently built marker icon. bdGround is the ground-overlay image and
	 * is recycled in onDestroy.
	 */
	BitmapDescriptor bdA, bdGround;
	/**
	 * Set by a map tap; it stays null until the first tap, which the fix_near branch checks for.
	 */
	public static LatLng fix_point;

	// UI相关
	MapView mMapView = null;
	private BaiduMap mBaiduMap;

	/**
	 * Parallel arrays with 20 slots each, indexed by an entry's position in the server reply.
	 */
	private OverlayOptions[] oo = new OverlayOptions[20];
	private Marker[] mMarker = new Marker[20];
	private BitmapDescriptor bitmap, bitmapc;
	private LatLng[] keywords_ll = new LatLng[20];
	private double[] keywords_lat = new double[20];
	private double[] keywords_lng = new double[20];
	private TextView[] textmarker = new TextView[20];

	/**
	 * A single inflated label view that every marker reuses; each icon is a snapshot taken right
	 * after the label text is set.
	 */
	View piontView;
	LayoutInflater inflater;
	/**
	 * Position of the last tapped marker, read later by the guide button.
	 */
	LatLng markerlatlng;
	Button remove_button,guide_button,detail_button;
	private boolean mIsEngineInitSuccess = false;
	/**
	 * Paging offsets sent as fromnum and fix_fromnum. A new search resets them to 0 and each
	 * "next" press adds 6.
	 */
	private int fromnum = 0;
	private int fix_fromnum = 0;
	/**
	 * Result codes that the worker threads post to the handler.
	 */
	private final int SELECT_SUCCESS = 1;
	private final int SELECT_FAIL = 2;
	private final int FIX_SUCCESS = 3;
	private final int FIX_FAIL = 4;
	private final int GETDATA_EXCEPTION = 5;
	private final int CONNECT_EXCEPTION = 6;
	private final int CODE_EXCEPTION = 7;
	private final int SERERR = 777;
	static LocationManager locationManager;
	/**
	 * Sent with the list intent: 120 for the current-location list, 119 for the fixed-point list.
	 */
	public static int fix_sure;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView inflates the MapView in the layout.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.location);
		context = this;
		// Starts the navigation engine. mNaviEngineInitListener records success, and the auth
		// callback shows a toast only when status is non-zero.
		BaiduNaviManager.getInstance().initEngine(this,
				MyselfUtils.getSdcardDir(), mNaviEngineInitListener,
				new LBSAuthManagerListener() {
					@Override
					public void onAuthResult(int status, String msg) {
						String str = null;
						if (0 != status) {
							str = "key校验失败, " + msg;
							Toast.makeText(LocationActivity.this, str,
									Toast.LENGTH_SHORT).show();
						}
					}

				});

		// Starts from the coordinates MainActivity already holds.
		latitude = MainActivity.latitude;
		longtitude = MainActivity.longtitude;

		mMapView = (MapView) findViewById(R.id.bmapView);

		inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_marka);
		bitmapc = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_markc);
        bdGround = BitmapDescriptorFactory
                .fromResource(R.drawable.ground_overlay);
		// 地图初始化
		mBaiduMap = mMapView.getMap();
		((LocationApplication) this.getApplication()).mBaiduMap1 = mBaiduMap;
		((LocationApplication) this.getApplication()).bitmap1 = bitmap;
		// Sets the initial camera target and zoom level 16 before any marker is drawn.
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

		LatLng cenpt = new LatLng(37.182696, 119.948738);
		MapStatus mMapStatus = new MapStatus.Builder().target(cenpt).zoom(16)
				.build();
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);
		mBaiduMap.setMapStatus(mMapStatusUpdate);

		// 获取LocationClient
		mLocationClient = ((LocationApplication) getApplication()).mLocationClient;

		// The TextView is also handed to the application object so code holding that object can
		// write the location result into it.
		LocationResult = (TextView) findViewById(R.id.textView1);
		((LocationApplication) this.getApplication()).mLocationResult = LocationResult;
		tv_reloc_near = (TextView) findViewById(R.id.tv_reloc_near);
		tv_fix_near = (TextView) findViewById(R.id.tv_fix_near);
		iv_fix_near = (ImageView) findViewById(R.id.iv_fix_near);
		iv_reloc_near = (ImageView) findViewById(R.id.iv_reloc_near);
		reloc_near = (RelativeLayout) findViewById(R.id.reloc_near);
		fix_near = (RelativeLayout) findViewById(R.id.fix_near);
		pub_key = (RelativeLayout) findViewById(R.id.pub_key);
		reloc_near.setOnClickListener(this);
		fix_near.setOnClickListener(this);
		pub_key.setOnClickListener(this);
		nextkeywords = (Button) findViewById(R.id.nextkeywords);
		listkeywords = (Button) findViewById(R.id.listkeywords);
		fix_nextkeywords = (Button) findViewById(R.id.fix_nextkeywords);
		fix_listkeywords = (Button) findViewById(R.id.fix_listkeywords);
		nextkeywords.setOnClickListener(this);
		listkeywords.setOnClickListener(this);
		fix_nextkeywords.setOnClickListener(this);
		fix_listkeywords.setOnClickListener(this);

		// Inflated once and reused for every marker label in handleMessage.
		piontView = getLayoutInflater().inflate(R.layout.point, null);

		MyselfUtils.progressInit(this);
		MyselfUtils.checkNetProvider(this);
		initListener();
		// Must come before the show() below, because InitLocation is what creates
		// locProgressDialog.
		InitLocation();
		((LocationApplication) this.getApplication()).loc_tag = "youditu";
		locProgressDialog.show();
		location();

	}

	/**
	 * 初始化监听器
	 */

	private void initListener() {

		// Each marker tap inflates a fresh button panel whose listeners capture that marker.
		// Returning true consumes the tap.
		mBaiduMap.setOnMarkerClickListener(new OnMarkerClickListener() {
			public boolean onMarkerClick(final Marker marker) {
				markerlatlng = marker.getPosition();
				View view = inflater.inflate(R.layout.markerbutton, null);
				remove_button = (Button) view.findViewById(R.id.btnRemove);
				guide_button = (Button) view.findViewById(R.id.btnGuide);
				detail_button = (Button) view.findViewById(R.id.btnDetail);
				remove_button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Removes only the tapped marker; the other overlays stay.
						marker.remove();
						mBaiduMap.hideInfoWindow();
					}
				});
				guide_button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Routes from the stored static location to the tapped marker's position.
						launchNavigator(
								latitude, 
								longtitude, 
								markerlatlng.latitude, 
								markerlatlng.longitude);
					}
				});
				detail_button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// The "kid" value comes from the bundle that handleMessage attaches to
						// each keyword marker.
						final String m_kid = marker.getExtraInfo().getString("kid");// 需要获取marker的kid信息
						
						Intent intent = new Intent(context,
								KeywordsDetailActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("kid", m_kid);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
				mInfoWindow = new InfoWindow(view, markerlatlng, -47);
				mBaiduMap.showInfoWindow(mInfoWindow);
				mBaiduMap.showInfoWindow(mInfoWindow1);

				return true;
			}
		});

		// A plain map tap chooses the fixed point; POI taps return false and are left unhandled.
		mBaiduMap.setOnMapClickListener(new OnMapClickListener() {

			@Override
			public void onMapClick(LatLng arg0) {

				mBaiduMap.hideInfoWindow();
				// The fixed-point paging buttons are hidden because any results shown belong to
				// the previous point.
				fix_point = arg0;
				fix_nextkeywords.setVisibility(View.GONE);
				fix_listkeywords.setVisibility(View.GONE);
				Toast.makeText(LocationActivity.this,
						"您已选中坐标：" + arg0.latitude + "," + arg0.longitude
								+ "请点击'定点查看'按钮以浏览附近",
						Toast.LENGTH_LONG).show();
				// Highlights the fixed-point tab so the user knows the next step is to press it.
				iv_fix_near.setImageResource(R.drawable.pre_fixloc);
				tv_fix_near.setTextColor(getResources().getColor(
						R.color.tab_bg));
			}

			@Override
			public boolean onMapPoiClick(MapPoi arg0) {
				return false;
			}
		});
	}

	/**
	 * 执行定位
	 */

	private void location() {
		// With no network only a toast is shown and the location client is not touched.
		if (!MyselfUtils.checkNetworkState(this)) {
			Toast.makeText(this, "未正常联网,请您检查网络", Toast.LENGTH_SHORT).show();
		} else {
			// Starts the client if needed, then asks for a fix once it reports started.
			if (!mLocationClient.isStarted()) {
				// 开启定位
				mLocationClient.start();
			}
			if (mLocationClient != null && mLocationClient.isStarted()) {
				Log.i("start", "location服务开始");
				mLocationClient.requestLocation();
			}
		}

	}

	/**
	 * Builds the box around the current location and sends the first page (or the current fromnum
	 * page) through sendRequest.
	 */
	public void initOverlay() {
		Log.i("经纬度是：", longtitude + "和" + latitude + "");
		minmaxloglat = MyselfUtils.getRange(longtitude, latitude,
				meter_limit);

		// 构造请求参数
		final Map<String, String> map = new HashMap<String, String>();
		map.put("minlong", String.valueOf(minmaxloglat[0]));
		map.put("maxlong", String.valueOf(minmaxloglat[1]));
		map.put("minlat", String.valueOf(minmaxloglat[2]));
		map.put("maxlat", String.valueOf(minmaxloglat[3]));
		map.put("fromnum", String.valueOf(fromnum));
		map.put("loc_latitude", String.valueOf(latitude));
		map.put("loc_longitude", String.valueOf(longtitude));
		sendRequest(map);
	}

	/**
	 * Same as initOverlay but the box is centred on fix_point, which must be non-null; the request
	 * still goes through sendRequest with fromnum.
	 */
	public void fixinitOverlay() {
		Log.i("经纬度是：", longtitude + "和" + latitude + "");
		minmaxloglat = MyselfUtils.getRange(fix_point.longitude,
				fix_point.latitude, meter_limit);

		// 构造请求参数
		final Map<String, String> map = new HashMap<String, String>();
		map.put("minlong", String.valueOf(minmaxloglat[0]));
		map.put("maxlong", String.valueOf(minmaxloglat[1]));
		map.put("minlat", String.valueOf(minmaxloglat[2]));
		map.put("maxlat", String.valueOf(minmaxloglat[3]));
		map.put("fromnum", String.valueOf(fromnum));
		map.put("loc_latitude", String.valueOf(latitude));
		map.put("loc_longitude", String.valueOf(longtitude));
		sendRequest(map);
	}

	/**
	 * Renders a view that is not attached to a window into a bitmap so it can serve as a marker
	 * icon.
	 */
	private Bitmap getViewBitmap(View addViewContent) {
		addViewContent.setDrawingCacheEnabled(false);
		// UNSPECIFIED specs let the view take its natural size.
		addViewContent.measure(MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED));

		// Without a layout pass a detached view has zero size and the drawing cache would be
		// empty.
		addViewContent.layout(0, 0, addViewContent.getMeasuredWidth(),
				addViewContent.getMeasuredHeight());

		addViewContent.buildDrawingCache();
		Bitmap cacheBitmap = addViewContent.getDrawingCache();
		return Bitmap.createBitmap(cacheBitmap);
	}

	@Override
	protected void onStop() {
		// Stops location updates while the screen is hidden; location() starts them again.
		mLocationClient.stop();
		super.onStop();
	}

	public void clearOverlay(View view) {
		mBaiduMap.clear();
	}

	/**
	 * Clears the map and queries again. The new markers arrive later through the handler, so this
	 * recycle affects only the icon that existed before.
	 */
	public void resetOverlay(View view) {
		clearOverlay(null);
		initOverlay();
		if (bdA != null) {
			bdA.recycle();
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Cleared before the MapView is destroyed so the handler's null check drops replies that
		// arrive late.
		mBaiduMap = null;
		((LocationApplication) this.getApplication()).mBaiduMap1 = null;
		// 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
		mMapView.onDestroy();
		if (bdA != null) {
			bdA.recycle();
		}
		// bdGround is created in onCreate, so it is non-null here.
		bdGround.recycle();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
		mMapView.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// 在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
		mMapView.onPause();

	}

	private void InitLocation() {
		// A new dialog is built on every call; reloc_near calls this again on each press.
		locProgressDialog = new ProgressDialog(this);
		locProgressDialog.setMessage("正在定位，请稍候...");
		locProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(MainActivity.tempMode);// 可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
		option.setCoorType(MainActivity.tempcoor);// 可选，默认gcj02，设置返回的定位结果坐标系，
		// 120000 ms makes the client repeat a fix every 2 minutes instead of locating once.
		int span = 120000;
		option.setScanSpan(span);// 可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的
		option.setIsNeedAddress(true);// 可选，设置是否需要地址信息，默认不需要
		mLocationClient.setLocOption(option);
	}

	/**
	 * 在后台线程中请求当前位置附近的关键词
	 * 
	 * @param map 请求参数
	 */

	private void sendRequest(final Map<String, String> map) {

		// The network call runs off the main thread. The worker touches no views and reports only
		// through handler messages.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection urlConnection = MyselfUtils.httpInit(
							map, rang_path);
					// Any status other than 200 is reported as SERERR.
					if (urlConnection.getResponseCode() == 200) {
						InputStream inptStream = urlConnection
								.getInputStream();
						postParams_ldt = MyselfUtils
								.dealResponseResult(inptStream); // 处理返回的响应结构
						Log.i("截取前的返回值", postParams_ldt + "<br/>");
						try {
							// Keeps only the text from {"state" up to </body>. If either marker is
							// missing, indexOf gives -1, substring throws, and the untrimmed reply
							// is kept. If that text is not valid JSON, the parse below throws and
							// GETDATA_EXCEPTION is sent.
							postParams_ldt = postParams_ldt
									.substring(
											postParams_ldt
													.indexOf("{\"state\""),
											postParams_ldt
													.indexOf("</body>"));
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
							Log.i("json字符串越界异常", "服务器端执行代码后出现越界异常");
						}
						Log.i("json数据", postParams_ldt);
						JSONArray keywordsnear = new JSONObject(postParams_ldt)
								.getJSONArray("keywordsnear");
						Log.i("获取的json数据是", keywordsnear + "");
						// An empty "keywordsnear" array counts as a failed search, not an error.
						if (keywordsnear.length() > 0) {
							Message msg = Message.obtain();
							msg.what = SELECT_SUCCESS;
							// The trimmed JSON travels in msg.obj so the handler can parse it
							// again on the main thread.
							msg.obj = postParams_ldt;
							handler.sendMessage(msg);
						} else {
							Message msg = Message.obtain();
							msg.what = SELECT_FAIL;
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
					Message msg = Message.obtain();// 获取一个消息
					msg.what = CODE_EXCEPTION;
					handler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					Log.i("提交不成功", "有三场 ");
					Message msg = Message.obtain();// 获取一个消息
					msg.what = CONNECT_EXCEPTION;
					handler.sendMessage(msg);

				} catch (JSONException e) {
					e.printStackTrace();
					Log.i("json问题", "json对象问题");
					Message msg = Message.obtain();// 获取一个消息
					msg.what = GETDATA_EXCEPTION;
					handler.sendMessage(msg);
				}
			}
		}).start();

	}

	/**
	 * Same flow as sendRequest, but it uses the fixed-point path, reads the "keywordsfixnear"
	 * array and posts the FIX_* codes.
	 */
	private void fix_sendRequest(final Map<String, String> map) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection urlConnection = MyselfUtils.httpInit(
							map, rang_fix_path);
					if (urlConnection.getResponseCode() == 200) {
						InputStream inptStream = urlConnection
								.getInputStream();
						fix_postParams_ldt = MyselfUtils
								.dealResponseResult(inptStream); // 处理返回的响应结构
						Log.i("截取前的返回值", fix_postParams_ldt + "<br/>");
						try {
							fix_postParams_ldt = fix_postParams_ldt
									.substring(
											fix_postParams_ldt
													.indexOf("{\"state\""),
											fix_postParams_ldt
													.indexOf("</body>"));
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
							Log.i("json字符串越界异常", "服务器端执行代码后出现越界异常");
						}
						Log.i("json数据", fix_postParams_ldt);
						JSONArray keywordsnear = new JSONObject(
								fix_postParams_ldt)
								.getJSONArray("keywordsfixnear");
						Log.i("获取的json数据是", keywordsnear + "");
						if (keywordsnear.length() > 0) {
							Message msg = Message.obtain();
							msg.what = FIX_SUCCESS;
							msg.obj = fix_postParams_ldt;
							handler.sendMessage(msg);
						} else {
							Message msg = Message.obtain();
							msg.what = FIX_FAIL;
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
					Message msg = Message.obtain();// 获取一个消息
					msg.what = CODE_EXCEPTION;
					handler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					Log.i("提交不成功", "有三场 ");
					Message msg = Message.obtain();// 获取一个消息
					msg.what = CONNECT_EXCEPTION;
					handler.sendMessage(msg);

				} catch (JSONException e) {
					e.printStackTrace();
					Log.i("json问题", "json对象问题");
					Message msg = Message.obtain();// 获取一个消息
					msg.what = GETDATA_EXCEPTION;
					handler.sendMessage(msg);
				}
			}
		}).start();

	}

	/**
	 * Created as a field initializer while the activity is constructed on the main thread, so
	 * handleMessage runs there and may change views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every reply notifies apphandler with code 1 before anything else, including replies
			// that are then dropped.
			MyselfUtils.apphandler.sendEmptyMessage(1);
			// onDestroy has released the map: a late reply has nothing to draw on.
			if (mBaiduMap == null) {
				return;
			}
			switch (msg.what) {

			case SELECT_SUCCESS:
				postParams_ldt = (String) msg.obj; // 取回数据
				if (postParams_ldt == null) {
					Log.i("postParams_ldt是：", "postParams_ldt是空值");
				} else {
					Log.i("postParams_ldt是：", "postParams_ldt不是空值");
				}
				try {
					JSONArray keywordsnear = new JSONObject(postParams_ldt)
							.getJSONArray("keywordsnear");
					int j_num = keywordsnear.length();
					// Entry i fills slot i of the 20-slot arrays, so a reply must hold at most 20
					// entries. New markers are added on top of whatever the map already shows.
					for (int i = 0; i < j_num; i++) {
						JSONObject keywords = keywordsnear.getJSONObject(i);
						Log.i("keywords是：", keywords + "");
						Log.i("坐标值是：",
								keywords.getString("latitude") + "+++"
										+ keywords.getString("longitude"));
						keywords_lat[i] = Double.parseDouble(keywords
								.getString("latitude"));
						keywords_lng[i] = Double.parseDouble(keywords
								.getString("longitude"));
						keywords_ll[i] = new LatLng(keywords_lat[i],
								keywords_lng[i]);
						// Every slot points to the same TextView inside piontView.
						textmarker[i] = (TextView) piontView
								.findViewById(R.id.textmarker);
						String str = keywords.getString("keywords");
						Log.i("当前关键词是：", str);
						textmarker[i].setText(str);
						Log.i("textview中的关键词是：", textmarker[i].getText() + "");
						// The snapshot is taken right after setText so each icon carries its own
						// label; moving it would give every marker the last label.
						bdA = BitmapDescriptorFactory
								.fromBitmap(getViewBitmap(piontView));
						// zIndex i stacks later entries above earlier ones; the 0.3/1 anchor
						// places the bottom edge at the coordinate.
						oo[i] = new MarkerOptions().position(keywords_ll[i])
								.icon(bdA)
								.perspective(false).anchor(0.3F, 1F)
								.zIndex(i);
						// The kid bundle is what the marker's detail button reads.
						String kid = keywords.getString("kid");
						Bundle bundle = new Bundle();
						bundle.putString("kid", kid);
						mMarker[i] = (Marker) mBaiduMap.addOverlay(oo[i]);
						mMarker[i].setExtraInfo(bundle);

					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.i("json问题", "json对象问题");
				}
				
				break;
			// No more results: hides the paging buttons and shows an alert only while the activity
			// is not finishing.
			case SELECT_FAIL:

				nextkeywords.setVisibility(View.GONE);
				listkeywords.setVisibility(View.GONE);
				if (!isFinishing()) {
					MyselfUtils.tipAlert(context, "查询附近失败",
							"查询附近失败，周边没有更多符合条件的信息。", false, "确定")
							.show();
				}
				break;

			// Same drawing loop as SELECT_SUCCESS, applied to the fixed-point reply.
			case FIX_SUCCESS:
				fix_postParams_ldt = (String) msg.obj; // 取回数据
				if (fix_postParams_ldt == null) {
					Log.i("fix_postParams_ldt是：", "fix_postParams_ldt是空值");
				} else {
					Log.i("fix_postParams_ldt是：", "fix_postParams_ldt不是空值");
				}
				try {
					JSONArray keywordsnear = new JSONObject(
							fix_postParams_ldt)
							.getJSONArray("keywordsfixnear");
					int j_num = keywordsnear.length();
					for (int i = 0; i < j_num; i++) {
						JSONObject keywords = keywordsnear.getJSONObject(i);
						Log.i("keywords是：", keywords + "");
						Log.i("坐标值是：",
								keywords.getString("latitude") + "+++"
										+ keywords.getString("longitude"));
						keywords_lat[i] = Double.parseDouble(keywords
								.getString("latitude"));
						keywords_lng[i] = Double.parseDouble(keywords
								.getString("longitude"));
						keywords_ll[i] = new LatLng(keywords_lat[i],
								keywords_lng[i]);
						textmarker[i] = (TextView) piontView
								.findViewById(R.id.textmarker);
						String str = keywords.getString("keywords");
						Log.i("当前关键词是：", str);
						textmarker[i].setText(str);
						Log.i("textview中的关键词是：", textmarker[i].getText() + "");
						bdA = BitmapDescriptorFactory
								.fromBitmap(getViewBitmap(piontView));
						oo[i] = new MarkerOptions().position(keywords_ll[i])
								.icon(bdA)
								.perspective(false).anchor(0.3F, 1F)
								.zIndex(i);
						String kid = keywords.getString("kid");
						Bundle bundle = new Bundle();
						bundle.putString("kid", kid);
						mMarker[i] = (Marker) mBaiduMap.addOverlay(oo[i]);
						mMarker[i].setExtraInfo(bundle);

					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.i("json问题", "json对象问题");
				}
				
				break;

			// Hides the fixed-point paging buttons when the point has no further results.
			case FIX_FAIL:

				fix_nextkeywords.setVisibility(View.GONE);
				fix_listkeywords.setVisibility(View.GONE);
				if (!isFinishing()) {
					MyselfUtils.tipAlert(context, "查询失败",
							"查询失败，该点周边没有更多符合条件的信息。", false, "确定")
							.show();
				}
				break;
			case GETDATA_EXCEPTION:
				if (!isFinishing()) {
					MyselfUtils
							.tipAlert(context, "出现异常",
									"获取数据出现异常，请联系工作人员进行解决，谢谢！",
									false, "确定").show();
				}
				break;
			case CONNECT_EXCEPTION:
				if (!isFinishing()) {
					MyselfUtils
							.tipAlert(context, "出现异常",
									"连接服务器超时，请检查网络后重试，谢谢！",
									false, "确定").show();
				}
				break;
			case CODE_EXCEPTION:
				if (!isFinishing()) {
					MyselfUtils
							.tipAlert(context, "出现异常",
									"不支持的代码异常，请联系工作人员进行解决，谢谢！",
									false, "确定").show();
				}
				break;

			// Server status error; it falls through to default, which only breaks.
			case SERERR:
				if (!isFinishing()) {
					MyselfUtils
							.tipAlert(context, "提示", "服务器配置有异常，请联系工作人员，谢谢！",
									false, "确定").show();
				}

			default:
				break;

			}
			super.handleMessage(msg);

		};
	};

	// 地图导航

	public void launchNavigator(final double start_latitude,
			final double start_longitude, final double finish_latitude,
			final double finish_longitude) {

		// BNaviPoint takes longitude first, so each pair is swapped relative to this method's
		// parameters.
		BNaviPoint startPoint = new BNaviPoint(start_longitude, start_latitude,
				"起点", BNaviPoint.CoordinateType.BD09_MC);
		BNaviPoint endPoint = new BNaviPoint(finish_longitude, finish_latitude,
				"终点", BNaviPoint.CoordinateType.BD09_MC);

		// When the engine is ready to navigate, the config bundle is passed on to
		// BNavigatorActivity and this activity finishes.
		BaiduNaviManager.getInstance().launchNavigator(this, startPoint,
				endPoint, 2, true, 1,
				new OnStartNavigationListener() {

					@Override
					public void onJumpToNavigator(Bundle configParams) {
						Intent intent = new Intent(LocationActivity.this,
								BNavigatorActivity.class);
						intent.putExtras(configParams);
						startActivity(intent);
						finish();
					}

					@Override
					public void onJumpToDownloader() {
					}
				});

	}

	/**
	 * 底部按钮点击事件回调
	 * 
	 * @param v
	 */

	@Override
	public void onClick(View v) {
		// Handles the bottom tabs and the paging and list buttons for both search modes.
		switch (v.getId()) {
		case R.id.reloc_near:
			// The location options and the progress dialog are rebuilt on every press.
			InitLocation();
			// The tab label works as a two-state toggle. With the relocation label, a press
			// locates again and switches to the "nearby" label; with the "nearby" label, it
			// queries page 0 around the location and switches back.
			if (tv_reloc_near.getText().equals(getString(R.string.relocation))) {
				nextkeywords.setVisibility(View.GONE);
				listkeywords.setVisibility(View.GONE);
				fix_nextkeywords.setVisibility(View.GONE);
				fix_listkeywords.setVisibility(View.GONE);
				((LocationApplication) this.getApplication()).loc_tag = "youditu";
				locProgressDialog.show();
				location();
				tv_reloc_near.setText(getString(R.string.nearkeywords));
				iv_reloc_near.setImageResource(R.drawable.checknear);
			} else {
				// Periodic updates are stopped before the nearby results are drawn.
				mLocationClient.stop();
				fromnum = 0;
				initOverlay();
				fix_nextkeywords.setVisibility(View.GONE);
				fix_listkeywords.setVisibility(View.GONE);
				nextkeywords.setVisibility(View.VISIBLE);
				listkeywords.setVisibility(View.VISIBLE);
				tv_reloc_near.setText(getString(R.string.relocation));
				iv_reloc_near.setImageResource(R.drawable.reloc);
			}
			break;

		case R.id.fix_near:
			// No point tapped yet, so the user is told to pick one.
			if (fix_point == null) {
				fix_nextkeywords.setVisibility(View.GONE);
				fix_listkeywords.setVisibility(View.GONE);
				if (!isFinishing()) {
					MyselfUtils.tipAlert(context, "未选择坐标",
							"未获取到要定位的坐标，请您在地图中点击要查看的位置，然后点击'定点查看'按钮。",
							false, "确定").show();
				}
			} else {
				fix_fromnum = 0;
				nextkeywords.setVisibility(View.GONE);
				listkeywords.setVisibility(View.GONE);
				MapStatusUpdate update = MapStatusUpdateFactory
						.newLatLngZoom(fix_point, 16);
				OverlayOptions optionc = new MarkerOptions()
						.position(fix_point).icon(
								bitmapc);
				// Clears old markers and overlays first, then draws the chosen-point marker.
				mBaiduMap.clear();
				mBaiduMap.addOverlay(optionc);
				mBaiduMap.animateMapStatus(update);
			    mLocationClient.stop();
				
				//以下为地面覆盖实现局部搜索覆盖层。
				fix_minmaxloglat = MyselfUtils.getRange(fix_point.longitude,
						fix_point.latitude, meter_limit);

				// 构造请求参数
				final Map<String, String> fixedmap = new HashMap<String, String>();
                //定义Ground显示的范围
                LatLng southwest = new LatLng(fix_minmaxloglat[2], fix_minmaxloglat[0]);
                // The corners come from the box: southwest is (minlat, minlong) and northeast is
                // (maxlat, maxlong).
                LatLng northeast = new LatLng(fix_minmaxloglat[3], fix_minmaxloglat[1]);
                LatLngBounds bounds = new LatLngBounds.Builder().include(northeast)
                    .include(southwest)
                    .build();
                //定义Ground覆盖物选项
                OverlayOptions ooGround = new GroundOverlayOptions()
                    .positionFromBounds(bounds).image(bdGround).transparency(0.8f);
                //在地图中添加Ground覆盖物
                mBaiduMap.addOverlay(ooGround);
                
                // Centres the camera on the box at once, on top of the animation started above.
                MapStatusUpdate u = MapStatusUpdateFactory
                        .newLatLng(bounds.getCenter());
                mBaiduMap.setMapStatus(u);
				fixedmap.put("minlong", String.valueOf(fix_minmaxloglat[0]));
				fixedmap.put("maxlong", String.valueOf(fix_minmaxloglat[1]));
				fixedmap.put("minlat", String.valueOf(fix_minmaxloglat[2]));
				fixedmap.put("maxlat", String.valueOf(fix_minmaxloglat[3]));
				// The fixed-point request uses the key fix_fromnum, not fromnum.
				fixedmap.put("fix_fromnum", String.valueOf(fix_fromnum));
				// loc_latitude and loc_longitude carry MainActivity's coordinates, not the fixed
				// point's.
				fixedmap.put("loc_latitude", String.valueOf(MainActivity.latitude));
				fixedmap.put("loc_longitude", String.valueOf(MainActivity.longtitude));
				fix_nextkeywords.setVisibility(View.VISIBLE);
				fix_listkeywords.setVisibility(View.VISIBLE);
				fix_sendRequest(fixedmap);
				
			}
			break;

		case R.id.pub_key:
			Intent intent = new Intent(this, PublishActivity.class);
			startActivity(intent);
			break;
		case R.id.nextkeywords:
			// Redraws the location marker and asks for the next page. For example, the offset goes
			// 0, then 6, then 12; once the server returns an empty array, SELECT_FAIL hides these
			// buttons.
			mBaiduMap.clear();
			LatLng loc_latlng = new LatLng(latitude, longtitude);
			minmaxloglat = MyselfUtils.getRange(loc_latlng.longitude,
					loc_latlng.latitude, meter_limit);
			MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(
					loc_latlng, 16);
			OverlayOptions option = new MarkerOptions()
					.position(loc_latlng).icon(bitmap);
			mBaiduMap.addOverlay(option);
			mBaiduMap.animateMapStatus(update);
			fromnum += 6;
			// 构造请求参数
			final Map<String, String> map = new HashMap<String, String>();
			map.put("minlong", String.valueOf(minmaxloglat[0]));
			map.put("maxlong", String.valueOf(minmaxloglat[1]));
			map.put("minlat", String.valueOf(minmaxloglat[2]));
			map.put("maxlat", String.valueOf(minmaxloglat[3]));
			map.put("fromnum", String.valueOf(fromnum));
			map.put("loc_latitude", String.valueOf(latitude));
			map.put("loc_longitude", String.valueOf(longtitude));
			sendRequest(map);
			break;

		case R.id.listkeywords:

			// Opens the list only if there is a network connection and the last reply exists and
			// contains "success".
			if (!MyselfUtils.checkNetworkState(this)) {
				Toast.makeText(this, "未正常联网,请您检查网络", Toast.LENGTH_SHORT).show();
			} else if (postParams_ldt == null) {
				Toast.makeText(this, "未成功获取对象，请联系工作人员检查服务器,谢谢！",
						Toast.LENGTH_SHORT).show();
			} else if (!postParams_ldt.contains("success")) {
				Toast.makeText(this, "获取数据出错,请联系工作人员，谢谢！", Toast.LENGTH_SHORT)
						.show();
			} else {
				Intent list_intent = new Intent(this, ListOrderActivity.class);
				list_intent.putExtra("longtitude", longtitude);
				list_intent.putExtra("latitude", latitude);
				fix_sure = 120;
				list_intent.putExtra("fix_sure", fix_sure);
				startActivity(list_intent);
			}
			break;

		case R.id.fix_listkeywords:

			// The fixed-point list requires a last reply that contains "fix success".
			if (!MyselfUtils.checkNetworkState(this)) {
				Toast.makeText(this, "未正常联网,请您检查网络", Toast.LENGTH_SHORT).show();
			} else if (fix_postParams_ldt == null) {

				Toast.makeText(this, "未成功获取对象，请联系工作人员检查服务器,谢谢！",
						Toast.LENGTH_SHORT).show();

			} else if (!fix_postParams_ldt.contains("fix success")) {
				Toast.makeText(this, "获取数据出错,请联系工作人员，谢谢！", Toast.LENGTH_SHORT)
						.show();
			} else {

				Intent fix_list_intent = new Intent(this,
						ListOrderActivity.class);
				// The fixed-point list is centred on fix_point, which is non-null once this button
				// is visible.
				fix_list_intent.putExtra("longtitude", fix_point.longitude);
				fix_list_intent.putExtra("latitude", fix_point.latitude);
				fix_sure = 119;
				fix_list_intent.putExtra("fix_sure", fix_sure);
				startActivity(fix_list_intent);
			}
			break;

		// Recomputes the box around fix_point into the shared minmaxloglat, then asks for the next
		// fixed-point page.
		case R.id.fix_nextkeywords:
			mBaiduMap.clear();
			LatLng fix_latlng = new LatLng(fix_point.latitude,
					fix_point.longitude);
			minmaxloglat = MyselfUtils.getRange(fix_point.longitude,
					fix_point.latitude, meter_limit);
			MapStatusUpdate fix_update = MapStatusUpdateFactory
					.newLatLngZoom(fix_latlng, 16);
			OverlayOptions fix_option = new MarkerOptions()
					.position(fix_latlng).icon(bitmap);
			mBaiduMap.addOverlay(fix_option);
			mBaiduMap.animateMapStatus(fix_update);
			// Adds 6 to the fixed-point offset, so presses give 6, then 12; fix_near resets it to
			// 0.
			fix_fromnum += 6;
			// 构造请求参数
			final Map<String, String> fix_map = new HashMap<String, String>();
			fix_map.put("minlong", String.valueOf(minmaxloglat[0]));
			fix_map.put("maxlong", String.valueOf(minmaxloglat[1]));
			fix_map.put("minlat", String.valueOf(minmaxloglat[2]));
			fix_map.put("maxlat", String.valueOf(minmaxloglat[3]));
			fix_map.put("fix_fromnum", String.valueOf(fix_fromnum));
			fix_map.put("loc_latitude", String.valueOf(MainActivity.latitude));
			fix_map.put("loc_longitude", String.valueOf(MainActivity.longtitude));
			fix_sendRequest(fix_map);
			break;

		default:
			break;
		}

	}

	// 地图导航控件

	private BNaviEngineManager.NaviEngineInitListener mNaviEngineInitListener = new BNaviEngineManager.NaviEngineInitListener() {
		// Records that the navigation engine started successfully.
		@Override
		public void engineInitSuccess() {
			mIsEngineInitSuccess = true;
		}

		@Override
		public void engineInitStart() {
		}

		@Override
		public void engineInitFail() {
		}
	};
}
