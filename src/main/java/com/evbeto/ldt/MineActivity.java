/*
 * Shows the user's own area as three bottom tabs (keywords, needs, version update), each a
 * fragment inside content_layout. On creation it starts the Baidu navigation engine and reads
 * "log_username" from LocationApplication.sp. An empty name sends the user to LoginActivity for a
 * result, and the UI and tabs are built only once that result is RESULT_OK. Tab switching hides
 * the current fragment and adds or shows the chosen one, tracking it in currentFragment. When
 * logged in, the top login button opens MyselfUtils.titlePopup, which is given handler so that
 * message 1010 can close this screen.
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

public class MineActivity extends FragmentActivity implements View.OnClickListener{
	/**
	 * Request code used for both login launches and matched in onActivityResult.
	 */
	public static final int REQUSET = 1;
	/**
	 * Server endpoints are kept as package-visible statics so other classes in this package can
	 * read them.
	 */
	static String path="http://www.server.example/mykeywords.php";
	static String deletepath="http://www.server.example/del_keyword.php";
	static String myneedspath="http://www.server.example/myneeds.php";
	static String deleteneedpath="http://www.server.example/del_need.php";
	//发送搜索
	public static String searchcontext;
	//固定点经度纬度
	public static double longtitude;
	public static double latitude;
	public static int fix_sure = 0;
	
	//底部菜单3个Tab对应的布局
	private RelativeLayout knowLayout;
	private RelativeLayout iWantKnowLayout;
	private RelativeLayout meLayout;
	//底部菜单3个Tab对应的图片
	private ImageView knowImg;
	private ImageView iWantKnowImg;
	private ImageView meImg;
	//底部菜单3个Tab对应的文字说明
	private TextView knowTv;
	private TextView iWantKnowTv;
	private TextView meTv;
	//顶部标题菜单“登录”
	private Button log_user;
	//获取编辑者的用户名
	private String editor_username = LocationApplication.sp.getString("log_username", "");
	//顶部标题菜单“返回”
	private Button goback;
	
	
	//3个主界面Fragment及当前显示的Fragment
	private Fragment myKeywords;
	private Fragment myNeeds;
	private Fragment versionUpdate;
	private Fragment currentFragment;

	protected void onCreate(Bundle savedInstanceState) {
		// 不恢复旧的Fragment：各页面由initTab和Tab点击自己添加，恢复的旧页面会与新加的重叠
		super.onCreate(null);
		setContentView(R.layout.mine);
		LocationApplication.getInstance().addActivity(this);
		// mNaviEngineInitListener is a field initialised at construction, so it is already
		// non-null here even though it is declared further down.
		BaiduNaviManager.getInstance().initEngine(this,
				MyselfUtils.getSdcardDir(), mNaviEngineInitListener,
				new LBSAuthManagerListener() {
					public void onAuthResult(int status, String msg) {
						if (0 != status) {
							String str = "key校验失败, " + msg;
							Toast.makeText(MineActivity.this, str, Toast.LENGTH_LONG).show();
						}
					}
				});
		//如果用户未登录,跳转至登录界面
		if (editor_username.equals("")) {
			Toast.makeText(
					MineActivity.this,
					"抱歉，您还未登录，即将为您跳转到登录界面,请稍候...",
					Toast.LENGTH_SHORT).show();
			//跳转至登录界面
			Intent intent = new Intent(this, LoginActivity.class);
			// 跳转并期望返回
			startActivityForResult(intent, REQUSET);
		} else {
			//初始化UI控件和事件
			initUI();
			//初始化底部菜单Tab内容
			initTab();
		}
	}
	
	/** 
	 * 接收弹出菜单的消息，1010时关闭界面
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1010:
				finish();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	//得到startActivity的返回值
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK from the login request builds the UI. A cancel, such as when
		// LoginActivity jumps to registration, leaves the screen unbuilt.
		if(requestCode == REQUSET){
			//登录成功
			if(resultCode == RESULT_OK){
				//初始化UI控件和事件
				initUI();
				//初始化底部菜单Tab内容
				initTab();
			}
		}
	}
	
	//初始化UI控件和事件
	private void initUI(){
		//加载顶部标题菜单
		MyselfUtils.initMenu(this);
		//重新加载editor_username
		editor_username = LocationApplication.sp.getString("log_username", "");
		//顶部标题菜单“登录”
		log_user = (Button)findViewById(R.id.login);
		// Drawable alpha runs from 0 to 255, so 10 makes the button background nearly transparent.
		log_user.getBackground().setAlpha(10);
		//顶部标题菜单“返回”
		goback = (Button)findViewById(R.id.loc_return);
		//点击返回按钮关闭当前界面
		goback.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MineActivity.this.finish();				
			}
		});
		//若登录成功，显示用户名
		if(!editor_username.equals("")){
			log_user.setText(editor_username);
			log_user.setTextSize(12);
			log_user.setOnClickListener(this);
		} else {
			//未登录，点击跳转登录界面
			log_user.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//跳转至登录界面
					Intent intent = new Intent(MineActivity.this, LoginActivity.class);
					//跳转并期望返回
					startActivityForResult(intent, REQUSET);
				}
			});
		};
		Log.i("登录者用户名是：", editor_username);
		//底部菜单的三个Tab所对应的Layout
		knowLayout = (RelativeLayout) findViewById(R.id.rl_know);
		iWantKnowLayout = (RelativeLayout) findViewById(R.id.rl_want_know);
		meLayout = (RelativeLayout) findViewById(R.id.rl_me);
		knowLayout.setOnClickListener(this);
		iWantKnowLayout.setOnClickListener(this);
		meLayout.setOnClickListener(this);
		//底部菜单的三个Tab所对应的图片
		knowImg = (ImageView) findViewById(R.id.iv_know);
		iWantKnowImg = (ImageView) findViewById(R.id.iv_i_want_know);
		meImg = (ImageView) findViewById(R.id.iv_me);
		//底部菜单的三个Tab所对应的文本
		knowTv = (TextView) findViewById(R.id.tv_know);
		iWantKnowTv = (TextView) findViewById(R.id.tv_i_want_know);
		meTv = (TextView) findViewById(R.id.tv_me);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	//底部三个Tab初始化
	private void initTab() {
		// The isAdded check keeps a repeated call from adding the keywords fragment twice. Setting
		// currentFragment here is required, because addOrShowFragment hides currentFragment; the
		// tab listeners are only set in initUI, which is always followed by initTab.
		if(myKeywords == null){
			myKeywords = new MyKeywords();
		}
		if(!myKeywords.isAdded()){
			getSupportFragmentManager().beginTransaction()
			.add(R.id.content_layout, myKeywords).commit();
			currentFragment = myKeywords;
			knowImg.setImageResource(R.drawable.keywords_pre);
			knowTv.setTextColor(getResources().getColor(R.color.bottomtab_press));
			iWantKnowImg.setImageResource(R.drawable.myneed_normal);
			iWantKnowTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));
			meImg.setImageResource(R.drawable.btn_my_nor1);
			meTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));
		}
	}
	
	//顶部菜单及底部Tab的点击事件
	public void onClick(View view) {
		switch(view.getId()){
		//顶部标题菜单“登录”
		case R.id.login:
			// 显示菜单
			//Handler在此传递
			MyselfUtils.titlePopup.show(view, handler);
			break;
		case R.id.rl_know:
			clickTab1Layout();
			break;
		case R.id.rl_want_know:
			clickTab2Layout();
			break;
		case R.id.rl_me:
			clickTab3Layout();
			break;
		default:break;
		}
	}
	
	//切换主界面至关键词页
	private void clickTab1Layout(){
		// Each tab's fragment is created on first use and then reused, so its state survives
		// switching away and back.
		if(myKeywords == null){
			myKeywords = new MyKeywords();
		}
		addOrShowFragment(getSupportFragmentManager().
				beginTransaction(), myKeywords);
		knowImg.setImageResource(R.drawable.keywords_pre);
		knowTv.setTextColor(getResources().getColor(R.color.bottomtab_press));
		iWantKnowImg.setImageResource(R.drawable.myneed_normal);
		iWantKnowTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));
		meImg.setImageResource(R.drawable.btn_my_nor1);
		meTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));
	}
	
	//切换主界面至需求页
	private void clickTab2Layout(){
		if(myNeeds == null){
			myNeeds = new MyNeeds();
		}
		addOrShowFragment(getSupportFragmentManager().
				beginTransaction(), myNeeds);
		knowImg.setImageResource(R.drawable.keywords_normal);
		knowTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));
		iWantKnowImg.setImageResource(R.drawable.myneed_pre);
		iWantKnowTv.setTextColor(getResources().getColor(R.color.bottomtab_press));
		meImg.setImageResource(R.drawable.btn_my_nor1);
		meTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));
	}
	
	//切换主界面至版本更新页
	private void clickTab3Layout(){
		if(versionUpdate == null){
			versionUpdate = new VersionUpdate();
		}
		addOrShowFragment(getSupportFragmentManager().
				beginTransaction(), versionUpdate);
		knowImg.setImageResource(R.drawable.keywords_normal);
		knowTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));
		iWantKnowImg.setImageResource(R.drawable.myneed_normal);
		iWantKnowTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));
		meImg.setImageResource(R.drawable.btn_my_pre1);
		meTv.setTextColor(getResources().getColor(R.color.bottomtab_press));
	}
	
	//加载对应的Fragment
	private void addOrShowFragment(FragmentTransaction transaction,
								   Fragment fragment){
		// Clicking the tab already shown returns early and leaves the passed transaction
		// uncommitted. Example: going from keywords to needs hides myKeywords and adds myNeeds;
		// going back to keywords hides myNeeds and only shows myKeywords again.
		if (currentFragment == fragment)
			return;
		if (!fragment.isAdded()) { // 如果当前fragment未被added，则添加到Fragment管理器中
			transaction.hide(currentFragment).add(R.id.content_layout, fragment).commit();
		} else {
			transaction.hide(currentFragment).show(fragment).commit();
		}
		currentFragment = fragment;
	}
	
	/**
	 * Becomes true only in engineInitSuccess. The start and fail callbacks leave it unchanged.
	 */
	private boolean mIsEngineInitSuccess = false;
	private BNaviEngineManager.NaviEngineInitListener mNaviEngineInitListener = new BNaviEngineManager.NaviEngineInitListener() {
		public void engineInitSuccess() {
			mIsEngineInitSuccess = true;
			
		}

		public void engineInitStart() {
		}

		public void engineInitFail() {
		}
	};
	
	// 开始导航
	public void launchNavigator(double start_latitude, double start_longitude,
			double finish_latitude, double finish_longitude) {
		// BNaviPoint takes longitude before latitude, so each pair of arguments is swapped when
		// the points are built, and both points use BD09_MC coordinates.
		BNaviPoint startPoint = new BNaviPoint(start_longitude, start_latitude, "起点",
				BNaviPoint.CoordinateType.BD09_MC);
		BNaviPoint endPoint = new BNaviPoint(finish_longitude, finish_latitude, "终点",
				BNaviPoint.CoordinateType.BD09_MC);
		BaiduNaviManager.getInstance().launchNavigator(this, startPoint, endPoint,
				2, true, 1, new BaiduNaviManager.OnStartNavigationListener() {

					@Override
					public void onJumpToNavigator(Bundle configParams) {
						// The SDK's configuration bundle is passed on unchanged to
						// BNavigatorActivity, which shows the navigation.
						Intent intent = new Intent(MineActivity.this, BNavigatorActivity.class);
						intent.putExtras(configParams);
						startActivity(intent);
						
					}

					@Override
					public void onJumpToDownloader() {
					}
			
			});
	}
}
