/*
 * Runs the home screen: a bottom bar ll whose sliding button ib marks one of four tabs, four
 * content layouts of which only the chosen one is shown, and a left drawer menu. Tapping ll or v
 * picks a tab by x position, and dragging ib snaps it to a tab on release. The drawer stays locked
 * closed except after an avatar click and relocks when closed. A broadcast receiver feeds the
 * handler, which either resets the screen to tab 1 or ends the process, and back must be pressed
 * twice within two seconds to quit.
 */
package cn.cyravan.buttom;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.cyravan.R;
import cn.cyravan.image.ImageLoaderConfig;
import cn.cyravan.utils.Constant;

import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends FragmentActivity implements OnTouchListener,OnClickListener{
	
	private DrawerLayout mDrawerLayout;// 侧滑菜单父容器
	private LinearLayout Home_Exam_order;
	private ImageView main_mine_img_from_exam_order,quesetion_user_img,map_user_img,service_user_img,sign_user_img;
	private Context mContext;
	private RelativeLayout ll,rl_textView_case;
	private ImageButton ib;
	private View v;
	private LinearLayout home_questions, home_map, home_serviece, home_sign;
	/**
	 * Drag state for ib: startX/startY hold the touch-down point in ib's own coordinates and
	 * endX/endY the latest move point; only the ib branch of onTouch writes them.
	 */
	private int startX, startY, endX, endY;
	/**
	 * Tab contents in tab order: index 0 home_sign, 1 home_map, 2 Home_Exam_order, 3
	 * home_serviece; the snap branches and message 1 rely on this order.
	 */
	private List<View> list;
	/**
	 * Maps hide_drawer_layout to handler message what=1 and exit_app to what=2; other actions do
	 * nothing. Registered in initView and unregistered in onDestroy.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("hide_drawer_layout")) {
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
				return;
			} else {
				if (action.equals("exit_app")) {

					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);
				}
			}
		}
	};
	private Handler handler = new Handler() {
		@SuppressLint("NewApi")
		public void handleMessage(android.os.Message msg) {
			// what=1 closes the drawer and resets to tab 1 with ib at left 2n, where n = (ll width
			// - ib width) / 6; widths 720 and 120 give n = 100 and ib at 200..320. what=2 ends the
			// process.
			switch (msg.what) {
			case 1:
				mDrawerLayout.closeDrawer(Gravity.LEFT);
				int n = (ll.getWidth() - ib.getWidth()) / 6;
				int ibwid = ib.getWidth();
				int ibhei = ib.getHeight();
				ib.setBackgroundResource(R.drawable.btn);
				ib.layout(n * 2, 0, n * 2 + ibwid, ibhei);
				setViewVisibility(1);
				break;
			case 2:
				System.exit(0);
				break;
			default:
				break;
			}
		};
	};

	// 初始化自定义控件
	void initView() {

		// Locked closed so a swipe cannot open the menu; onClick unlocks it and onDrawerClosed
		// locks it again.
		mDrawerLayout = (DrawerLayout) findViewById(R.id.id_home_drawerLayout);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
				Gravity.LEFT);

		main_mine_img_from_exam_order=(ImageView) findViewById(R.id.main_mine_img_from_exam_order);
		quesetion_user_img = (ImageView) findViewById(R.id.main_mine_img);
		map_user_img = (ImageView) findViewById(R.id.map_mine_img);
		service_user_img = (ImageView) findViewById(R.id.service_mine_img);
		sign_user_img = (ImageView) findViewById(R.id.sign_mine_img);
		mContext = this;
		ll = (RelativeLayout) findViewById(R.id.ll);
		ib = (ImageButton) findViewById(R.id.ib);
		v = findViewById(R.id.v);
		home_map = (LinearLayout) findViewById(R.id.home_2_activity);
		home_questions = (LinearLayout) findViewById(R.id.home_1_activity);
		home_serviece = (LinearLayout) findViewById(R.id.home_3_activity);
		home_sign = (LinearLayout) findViewById(R.id.home_4_activity);
		Home_Exam_order= (LinearLayout) findViewById(R.id.home_exam_order_activity);
		ib.setOnTouchListener(this);
		ll.setOnTouchListener(this);
		v.setOnTouchListener(this);
		list = new ArrayList<View>();
		list.add(home_sign);
		list.add(home_map);
		list.add(Home_Exam_order);
		list.add(home_serviece);
		map_user_img.setOnClickListener(this);
		quesetion_user_img.setOnClickListener(this);
		service_user_img.setOnClickListener(this);
		sign_user_img.setOnClickListener(this);
		main_mine_img_from_exam_order.setOnClickListener(this);

		registerBoradcastReceiver();
	}

	/**
	 * Hides every entry, then shows the one at index num; a num outside 0..3 leaves all four
	 * hidden.
	 */
	void setViewVisibility(int num) {
		for (int i = 0; i < list.size(); i++) {
			list.get(i).setVisibility(View.GONE);
			if (i == num) {
				list.get(i).setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, because Android rejects window features requested
		// once content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ac_home);

		initView();
		initEvents();
		// 延时300毫秒
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Delayed by 300 ms so ll and ib have normally been laid out; before layout
				// getWidth returns 0 and message 1 would place ib at 0.
				ib.requestFocus();
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);

			}
		}, 300);
		// Sets up the shared ImageLoader only if it is not yet initialised, with the cache path
		// Constant.BASE_IMAGE_CACHE.
		if(!ImageLoader.getInstance().isInited()){
			ImageLoaderConfig.initImageLoader(HomeActivity.this, Constant.BASE_IMAGE_CACHE);
		}
	}

	/**
	 * 初始化事件监听
	 */
	private void initEvents() {
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerStateChanged(int newState) {

			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				View mContent = mDrawerLayout.getChildAt(0);
				View mMenu = drawerView;

				// slideOffset goes from 0 (closed) to 1 (open), so scale goes from 1 to 0: the
				// content shrinks from 1.0 to 0.8 and shifts right by menu width times the offset,
				// while the menu grows from 0.7 to 1.0 and its alpha rises from 0.6 to 1.0. At
				// offset 0.5 the content is 0.9, the menu 0.85 and the alpha 0.8.
				float scale = 1 - slideOffset;
				float rightScale = 0.8f + scale * 0.2f;
				if (drawerView.getTag().equals("LEFT")) {

					float leftScale = 1 - 0.3f * scale;

					ViewHelper.setScaleX(mMenu, leftScale);
					ViewHelper.setScaleY(mMenu, leftScale);
					ViewHelper.setAlpha(mMenu, 0.6f + 0.4f * (1 - scale));
					ViewHelper.setTranslationX(mContent,
							mMenu.getMeasuredWidth() * (1 - scale));
					// Pivot at the content's left middle, so it shrinks toward its left edge as it
					// is pushed right.
					ViewHelper.setPivotX(mContent, 0);
					ViewHelper.setPivotY(mContent,
							mContent.getMeasuredHeight() / 2);
					mContent.invalidate();
					ViewHelper.setScaleX(mContent, rightScale);
					ViewHelper.setScaleY(mContent, rightScale);
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {

			}

			@Override
			public void onDrawerClosed(View drawerView) {
				// Relocked on each close, so a swipe works only between an avatar click and the
				// next close.
				mDrawerLayout.setDrawerLockMode(
						DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);

			}

		});

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// The true returned at the end consumes each event, so these views keep receiving MOVE and
		// UP after DOWN.
		switch (v.getId()) {
		case R.id.ll:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The local startX shadows the field, so a tap here leaves ib's drag origin
				// untouched.
				int startX = (int) event.getX();
				// Zones use n = (ll width - ib width) / 6. With 720 and 120, n = 100: x in (0,100)
				// picks tab 0, (100,300) tab 1 with ib at 200, (300,500) tab 2 with ib at 400, and
				// x in (620,720) tab 3 with ib flush right. An x matching no range changes
				// nothing.
				int n1 = (ll.getWidth() - ib.getWidth()) / 6;
				int ibwid1 = ib.getWidth();
				int ibhei1 = ib.getHeight();
				if (startX > 0 && startX < n1) {
					ib.setBackgroundResource(R.drawable.btn4);
					ib.layout(0, 0, ibwid1, ibhei1);
					setViewVisibility(0);

				} else if (startX > n1 && startX < n1 * 3) {
					ib.setBackgroundResource(R.drawable.btn);
					ib.layout(n1 * 2, 0, n1 * 2 + ibwid1, ibhei1);
					setViewVisibility(1);

				} else if (startX > n1 * 3 && startX < n1 * 5) {
					ib.setBackgroundResource(R.drawable.btn2);
					ib.layout(n1 * 4, 0, n1 * 4 + ibwid1, ibhei1);
					setViewVisibility(2);
					// Only tab 2 also broadcasts requstfocus_to_webview, here and in the ACTION_UP
					// snap.
					Intent intentAction = new Intent();
					intentAction.setAction("requstfocus_to_webview");
					sendBroadcast(intentAction);
				} else if (startX - ib.getWidth() > n1 * 5
						&& startX - ib.getWidth() < n1 * 6) {
					ib.setBackgroundResource(R.drawable.btn3);
					ib.layout(ll.getWidth() - ibwid1, 0, ll.getWidth(),
							ibhei1);
					setViewVisibility(3);
				}
				break;
			case MotionEvent.ACTION_MOVE:

				break;
			case MotionEvent.ACTION_UP:

				break;
			}
			break;
		case R.id.v:

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The same zones and placements as the ll branch, with x measured in v's own
				// coordinates.
				int startX = (int) event.getX();
				int n1 = (ll.getWidth() - ib.getWidth()) / 6;
				int ibwid1 = ib.getWidth();
				int ibhei1 = ib.getHeight();
				if (startX > 0 && startX < n1) {
					ib.setBackgroundResource(R.drawable.btn4);
					ib.layout(0, 0, ibwid1, ibhei1);
					setViewVisibility(0);

				} else if (startX > n1 && startX < n1 * 3) {
					ib.setBackgroundResource(R.drawable.btn);
					ib.layout(n1 * 2, 0, n1 * 2 + ibwid1, ibhei1);
					setViewVisibility(1);

				} else if (startX > n1 * 3 && startX < n1 * 5) {
					ib.setBackgroundResource(R.drawable.btn2);
					ib.layout(n1 * 4, 0, n1 * 4 + ibwid1, ibhei1);
					setViewVisibility(2);
					Intent intentAction = new Intent();
					intentAction.setAction("requstfocus_to_webview");
					sendBroadcast(intentAction);
				} else if (startX - ibwid1 > n1 * 5
						&& startX - ibwid1 < n1 * 6) {
					ib.setBackgroundResource(R.drawable.btn3);
					ib.layout(ll.getWidth() - ibwid1, 0, ll.getWidth(),
							ibhei1);
					setViewVisibility(3);
				}
				break;
			case MotionEvent.ACTION_MOVE:

				break;
			case MotionEvent.ACTION_UP:

				break;
			}
			break;
		case R.id.ib:
			Log.i("执行", v.getId() + " ");
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The touch-down point relative to ib; each MOVE shifts ib by dX, so the finger
				// keeps this offset inside the button.
				startX = (int) event.getX();
				startY = (int) event.getY();

				break;
			case MotionEvent.ACTION_MOVE:
				endX = (int) event.getX();
				endY = (int) event.getY();
				int dX = endX - startX;
				int dY = endY - startY;
				int l = ib.getLeft();
				int r = ib.getRight();
				int t = ib.getTop();
				int b = ib.getBottom();
				int newl = l + dX;
				int newr = r + dX;
				// The drag is horizontal only: the top is pinned to 0, and a move is skipped if
				// the left edge would go below 0 or the right edge past ll's right minus half of
				// ib's width.
				int newt = 0;
				int newb = b;
				if (newl >= 0 && newr <= ll.getRight() - ib.getWidth() / 2) {
					ib.layout(newl, newt, newr, newb);
				}
				break;
			case MotionEvent.ACTION_UP:

				// Snaps by ib's left edge using the same zones, except the first also takes 0 (a
				// drag can end there) and the last tests the left edge itself against (5n,6n).
				int n = (ll.getWidth() - ib.getWidth()) / 6;
				int upl = ib.getLeft();
				int ibwid = ib.getWidth();
				int ibhei = ib.getHeight();
				if (upl >= 0 && upl < n) {
					ib.setBackgroundResource(R.drawable.btn4);
					ib.layout(0, 0, ibwid, ibhei);
					setViewVisibility(0);

				} else if (upl > n && upl < n * 3) {
					ib.setBackgroundResource(R.drawable.btn);
					ib.layout(n * 2, 0, n * 2 + ibwid, ibhei);
					setViewVisibility(1);

				} else if (upl > n * 3 && upl < n * 5) {
					ib.setBackgroundResource(R.drawable.btn2);
					ib.layout(n * 4, 0, n * 4 + ibwid, ibhei);
					setViewVisibility(2);
					Intent intentAction = new Intent();
					intentAction.setAction("requstfocus_to_webview");
					sendBroadcast(intentAction);
				} else if (upl > n * 5 && upl < n * 6) {
					ib.setBackgroundResource(R.drawable.btn3);
					ib.layout(ll.getWidth() - ibwid, 0, ll.getWidth(),
							ibhei);
					setViewVisibility(3);
				}
				break;
			}

			break;

		default:
			break;
		}
		return true;
	}
	
	
	@Override
	public void onClick(View v) {
		// All five avatar images open the left menu and unlock swiping until onDrawerClosed locks
		// it again.
		switch (v.getId()) {
		case R.id.main_mine_img:
			// 打开左菜单
			mDrawerLayout.openDrawer(Gravity.LEFT);
			// 解锁左菜单手势滑动
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED,
					Gravity.LEFT);

			break;

		case R.id.main_mine_img_from_exam_order:
			// 打开左菜单
			mDrawerLayout.openDrawer(Gravity.LEFT);
			// 解锁左菜单手势滑动
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED,
					Gravity.LEFT);
			
			break;
		case R.id.map_mine_img:
			// 打开左菜单
			mDrawerLayout.openDrawer(Gravity.LEFT);
			// 解锁左菜单手势滑动
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED,
					Gravity.LEFT);

			break;
		case R.id.service_mine_img:
			// 打开左菜单
			mDrawerLayout.openDrawer(Gravity.LEFT);
			// 解锁左菜单手势滑动
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED,
					Gravity.LEFT);
			break;
		case R.id.sign_mine_img:
			// 打开左菜单
			mDrawerLayout.openDrawer(Gravity.LEFT);
			// 解锁左菜单手势滑动
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED,
					Gravity.LEFT);
			break;

		default:
			break;
		}

	}
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("hide_drawer_layout");
		myIntentFilter.addAction("exit_app");
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}
	@Override
	public void onResume() {
		super.onResume();
		
	}
	/**
	 * Static, so the pending-exit flag is shared by every HomeActivity in the process and outlives
	 * a recreated activity.
	 */
	private static boolean isExit = false;
	/**
	 * Clears isExit on any message; exit() posts one 2000 ms after the first back press, which
	 * ends the double-press window.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		
			super.handleMessage(msg);
			isExit = false;
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean flag = false;
		// Back never reaches super.onKeyDown, so it gets no default finish and false is returned;
		// other keys keep the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		} else {
			flag = super.onKeyDown(keyCode, event);

		}
		return flag;
	}
	private void exit() {
		// The first press sets isExit and shows a toast; a second press before mHandler clears the
		// flag 2 s later finishes the activity and ends the process. A press after that starts
		// over.
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			this.finish();
			System.exit(0);
		}
	}

	
}
