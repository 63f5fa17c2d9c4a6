/*
 * Pull-to-refresh container. The constructor inserts the header as child 0, and onLayout measures
 * it once and hides it with a negative top margin. onTouch, attached to the ListView that must be
 * child 1, moves the header as the finger drags. Status moves from FINISHED to PULL or RELEASE
 * while dragging, then to REFRESHING, and back to FINISHED through finishRefreshing. While
 * REFRESHING, touches go straight to the list. The last refresh time is stored per mId in the
 * default preferences and shown in the header as a relative time.
 */
package com.evbeto.ldt;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新控件：头部(pull_to_refresh)在上方以负的上边距隐藏，子控件ListView在顶部时下拉显示头部，
 * 拉过头部高度松手即刷新，onRefresh()在子线程中执行，之后调用finishRefreshing()隐藏头部。
 */
public class RefreshableView extends LinearLayout implements View.OnTouchListener {

	private static final int STATUS_PULL = 0;//下拉状态
	private static final int STATUS_RELEASE = 1;//释放立即刷新状态
	private static final int STATUS_REFRESHING = 2;//正在刷新状态
	private static final int STATUS_FINISHED = 3;//刷新完成或未刷新状态
	private static final long ONE_MINUTE = 60 * 1000;
	private static final long[] UNITS = {ONE_MINUTE * 60 * 24 * 365, ONE_MINUTE * 60 * 24 * 30, ONE_MINUTE * 60 * 24, ONE_MINUTE * 60, ONE_MINUTE};
	private static final String[] UNIT_NAMES = {"年", "个月", "天", "小时", "分钟"};

	private PullToRefreshListener mListener;
	private SharedPreferences preferences;
	private View header;
	private ListView listView;
	private ProgressBar progressBar;
	private ImageView arrow;
	private TextView description;
	private TextView updateAt;
	private LinearLayout.LayoutParams headerLayoutParams;
	/**
	 * For example, a header 120 px tall gives -120.
	 */
	private int hideHeaderHeight;//头部隐藏时的上边距（负的头部高度）
	private int status = STATUS_FINISHED;
	/**
	 * The preference key is "updated_at" plus this id, so views that never call
	 * setOnRefreshListener all share "updated_at-1".
	 */
	private int mId = -1;//区分不同界面的刷新时间
	/**
	 * Raw Y of the gesture start. It is reset while the list is still scrolled, so the pull
	 * distance counts only from the moment the list reaches its top.
	 */
	private float yDown;
	private int touchSlop;
	private boolean loadOnce;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, this, false);
		progressBar = (ProgressBar) header.findViewById(R.id.progress_bar);
		arrow = (ImageView) header.findViewById(R.id.arrow);
		description = (TextView) header.findViewById(R.id.description);
		updateAt = (TextView) header.findViewById(R.id.updated_at);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		addView(header, 0);
	}

	//布局完成后得到头部高度并隐藏头部，给列表注册触摸监听
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The header height is 0 until a real layout pass, so setup waits for a pass where it is
		// positive and then runs only once.
		if (!loadOnce && header.getHeight() > 0) {
			loadOnce = true;
			hideHeaderHeight = -header.getHeight();
			headerLayoutParams = (LinearLayout.LayoutParams) header.getLayoutParams();
			setHeaderTopMargin(hideHeaderHeight);
			// Index 1 because index 0 is the header added in the constructor. The cast requires
			// the first child from the layout file to be a ListView.
			listView = (ListView) getChildAt(1);
			listView.setOnTouchListener(this);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false lets the list handle every touch while a refresh is running.
		if (status == STATUS_REFRESHING) {
			return false;
		}
		// Computed before this event changes status, so on the first move past the slop it is
		// still false and the cancel below is sent once.
		boolean pulling = status == STATUS_PULL || status == STATUS_RELEASE;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			yDown = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			int distance = (int) (event.getRawY() - yDown);
			if (!pulling) {
				if (!isListAtTop()) {//列表未到顶部时从当前位置重新计算下拉距离
					yDown = event.getRawY();
					return false;
				}
				if (distance < touchSlop) {
					return false;
				}
				// Sent only when a pull begins, so the list drops its pressed item and does not
				// also treat the gesture as a click or scroll.
				MotionEvent cancel = MotionEvent.obtain(event);//取消列表自身的按下状态
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				listView.onTouchEvent(cancel);
				cancel.recycle();
			}
			// The header moves at half the finger's speed. With a 120 px header, a 300 px drag
			// gives -120 + 150 = 30, a positive margin and so RELEASE; a 200 px drag gives -20 and
			// stays PULL. Upward drags count as 0, so the header never rises above its hidden
			// position.
			setHeaderTopMargin(hideHeaderHeight + Math.max(distance, 0) / 2);
			setStatus(headerLayoutParams.topMargin > 0 ? STATUS_RELEASE : STATUS_PULL);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (status == STATUS_RELEASE) {//拉过头部高度，开始刷新
				setHeaderTopMargin(0);
				setStatus(STATUS_REFRESHING);
				// onRefresh runs off the UI thread, so the listener may block on network work, but
				// it must end by calling finishRefreshing or the header stays shown.
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.onRefresh();
						}
					}
				}).start();
			} else if (pulling) {//下拉不够，弹回
				setHeaderTopMargin(hideHeaderHeight);
				setStatus(STATUS_FINISHED);
			}
			// The up event is consumed only after a pull, so an ordinary tap still reaches the
			// list.
			return pulling;
		}
		return false;
	}

	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		mListener = listener;
		mId = id;
	}

	//刷新结束（可在子线程中调用）：记录刷新时间并隐藏头部
	public void finishRefreshing() {
		// The time is stored before the header is hidden, so the setStatus call in the posted
		// runnable already reads and shows the new value.
		preferences.edit().putLong("updated_at" + mId, System.currentTimeMillis()).commit();
		// post moves the view changes onto the UI thread, since this method may be called from the
		// refresh thread.
		post(new Runnable() {
			@Override
			public void run() {
				setHeaderTopMargin(hideHeaderHeight);
				setStatus(STATUS_FINISHED);
			}
		});
	}

	private boolean isListAtTop() {
		View first = listView.getChildAt(0);
		// An empty list counts as at the top. Otherwise the first item must be visible and not
		// scrolled above the list's top padding.
		return first == null || (listView.getFirstVisiblePosition() == 0 && first.getTop() >= listView.getPaddingTop());
	}

	private void setHeaderTopMargin(int margin) {
		headerLayoutParams.topMargin = margin;
		header.setLayoutParams(headerLayoutParams);
	}

	//根据状态更新头部的箭头、进度条和文字
	private void setStatus(int newStatus) {
		// Skipping unchanged states avoids resetting the header and rereading preferences on every
		// move event.
		if (status == newStatus) {
			return;
		}
		status = newStatus;
		progressBar.setVisibility(status == STATUS_REFRESHING ? View.VISIBLE : View.GONE);
		arrow.setVisibility(status == STATUS_REFRESHING ? View.GONE : View.VISIBLE);
		arrow.setRotation(status == STATUS_RELEASE ? 180 : 0);
		if (status == STATUS_RELEASE) {
			description.setText(R.string.release_to_refresh);
		} else if (status == STATUS_REFRESHING) {
			description.setText(R.string.refreshing);
		} else {
			description.setText(R.string.pull_to_refresh);
		}
		refreshUpdatedAtValue();
	}

	//显示上次刷新距今的时间
	private void refreshUpdatedAtValue() {
		long lastUpdateTime = preferences.getLong("updated_at" + mId, -1);
		long timePassed = System.currentTimeMillis() - lastUpdateTime;
		if (lastUpdateTime == -1) {
			updateAt.setText(R.string.not_updated_yet);
		} else if (timePassed < 0) {
			updateAt.setText(R.string.time_error);
		} else if (timePassed < ONE_MINUTE) {
			updateAt.setText(R.string.updated_just_now);
		} else {
			int i = 0;
			// Finds the largest unit not exceeding the elapsed time. timePassed is at least one
			// minute here, so the loop stops at the minutes entry at the latest. For example, 3
			// hours passes the year, month and day entries, stops at hours, and shows 3 plus "小时".
			while (timePassed < UNITS[i]) {
				i++;
			}
			updateAt.setText(getContext().getString(R.string.updated_at, timePassed / UNITS[i] + UNIT_NAMES[i]));
		}
	}

	public interface PullToRefreshListener {
		void onRefresh();
	}
}
