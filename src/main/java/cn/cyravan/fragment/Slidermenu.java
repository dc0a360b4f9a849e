/*
 * A side-menu fragment that shows a user header and a six-cell grid of shortcuts, each opening
 * another screen. onCreateView inflates the layout, and initView binds the views and shows the
 * saved phone number. getData then fills the list that a SimpleAdapter maps onto each cell's image
 * and text. A broadcast receiver, registered at view creation and unregistered in onDestroy, takes
 * signup, login and name events, stores any name in a field and posts a code to the handler, which
 * updates the header on the handler's thread.
 */
package cn.cyravan.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.cyravan.R;
import cn.cyravan.ui.CollectionCoach_ListActivity;
import cn.cyravan.ui.DriveExamScoreAcitivity;
import cn.cyravan.ui.FilterSchoolListActivity;
import cn.cyravan.ui.MyCourseHourAcitivity;
import cn.cyravan.ui.MyInviteCodeAcitivity;
import cn.cyravan.ui.MyOrdersListActivity;
import cn.cyravan.ui.PersonalActivity;
import cn.cyravan.utils.Constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Slidermenu extends Fragment implements View.OnClickListener {
	private GridView menu_grid;
	/**
	 * Created in initView and filled by getData; the adapter shows this same list.
	 */
	private List<Map<String, Object>> data_list;
	// 在界面上显示的图片数组
	private int[] icon = { R.drawable.resume_drive, R.drawable.my_orders,
			R.drawable.exam_records, R.drawable.invite_records,
			R.drawable.my_drive_hours,R.drawable.my_shoucang};
	// 图片下面的文字
	private String[] iconName = { "预约练车", "我的订单", "考试记录", "邀请记录", "我的学时","我的收藏"};

	private SimpleAdapter sim_adapter;
	private LinearLayout ll_personal;

	private TextView fr_menu_slider_username;

	private TextView fr_menu_slider_phone;
	SharedPreferences sp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.menu_slidermenu, container, false);
		// Must come before getData, because initView creates data_list; otherwise getData would
		// throw a NullPointerException.
		initView(v);
		getData();
		// Entry i of from fills view id i, so "image" goes to the icon view and "text" to the
		// label, matching the keys getData puts.
		String[] from = { "image", "text" };
		sim_adapter = new SimpleAdapter(getActivity(), data_list,
				R.layout.fr_slider_gridview_item, from, new int[] {
						R.id.fr_slider_gl_item_iv, R.id.fr_slider_gl_item_text });
		menu_grid.setAdapter(sim_adapter);
		menu_grid.setOnItemClickListener(new MyGridListener());
		registerBoradcastReceiver();
		return v;
	}

	/**
	 * 获取显示的图片和文字
	 * 
	 * @return
	 */
	public List<Map<String, Object>> getData() {
		for (int i = 0; i < icon.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", icon[i]);
			map.put("text", iconName[i]);
			data_list.add(map);
		}
		return data_list;
	}

	private void initView(View v) {
		// Kept in a field so the handler's login case can read the phone number again later.
		sp = getActivity().getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN, Context.MODE_PRIVATE);
		menu_grid = (GridView) v.findViewById(R.id.fr_menu_slider_gridview);
		ll_personal = (LinearLayout) v
				.findViewById(R.id.fr_menu_slider_ll_personal);
		data_list = new ArrayList<Map<String, Object>>();
		ll_personal.setOnClickListener(this);

		fr_menu_slider_username = (TextView) v
				.findViewById(R.id.fr_menu_slider_username);
		fr_menu_slider_phone = (TextView) v
				.findViewById(R.id.fr_menu_slider_phone);
		// Shows "未登录" when no phone number has been saved yet.
		String user_phone=sp.getString("user_phone", "未登录");
		fr_menu_slider_phone.setText(user_phone);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fr_menu_slider_ll_personal:
			// 个人信息
			Intent intent = new Intent(getActivity(), PersonalActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}

	}

	/**
	 * Written by the receiver before it posts a message, then read by the handler for codes 1 and
	 * 3.
	 */
	String fullname;

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals("complete_signup")) {

				fullname = intent.getStringExtra("fullname");
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);

			} else if (action.equals("complete_login")) {
				Message msg = new Message();
				msg.what = 2;
				handler.sendMessage(msg);

			} else if (action.equals("get_fullname")) {
				fullname = intent.getStringExtra("fullname");
				Message msg = new Message();
				msg.what = 3;
				handler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * Receiver codes: 1 (signup) and 3 (name fetched) both show fullname, and 2 (login) rereads
	 * the phone number from preferences rather than from the intent.
	 */
	private Handler handler = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				// 注册
				fr_menu_slider_username.setText(fullname);
				break;
			case 2:
				// 登录
				String user_phone=sp.getString("user_phone", "未登录");
				fr_menu_slider_phone.setText(user_phone);

				break;
			case 3:
				// 获取用户名
				fr_menu_slider_username.setText(fullname);

				break;

			default:
				break;
			}
		}
	};
	
	
	/**
	 * Registered on the host activity, so it must be unregistered from that same activity, as
	 * onDestroy does.
	 */
	public void registerBoradcastReceiver() {

		IntentFilter myIntentFilter = new IntentFilter();

		myIntentFilter.addAction("complete_signup");
		myIntentFilter.addAction("complete_login");
		myIntentFilter.addAction("get_fullname");
		getActivity().registerReceiver(mBroadcastReceiver,
				myIntentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}

	class MyGridListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adView, View view,
				int position, long id) {
			// 点击到item项
			Intent intent = new Intent();
			switch (position) {
			case 0:
				//预约练车
				SharedPreferences sp = getActivity().getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN,
						Context.MODE_PRIVATE);
				Intent intent0 = new Intent(getActivity(),
						FilterSchoolListActivity.class);
				// Coordinates are stored as strings, and "0" is sent when none were saved.
				intent0.putExtra("latitude", sp.getString("latitude", "0"));
				intent0.putExtra("longitude", sp.getString("longitude", "0"));
				getActivity().startActivity(intent0);
				// Only this cell also broadcasts "hide_drawer_layout" after starting its screen.
				Intent intentAction = new Intent();
				intentAction.setAction("hide_drawer_layout");
				getActivity().sendBroadcast(intentAction);
				break;
			case 1:
				// 我的订单
				intent.setClass(getActivity(), MyOrdersListActivity.class);
				startActivity(intent);
				break;
			case 2:
				// 考试记录
				intent.setClass(getActivity(), DriveExamScoreAcitivity.class);
				startActivity(intent);
				break;
			case 3:
				// 邀请记录
				intent.setClass(getActivity(), MyInviteCodeAcitivity.class);
				startActivity(intent);
				break;
			case 4:
				// 我的学时
				intent.setClass(getActivity(), MyCourseHourAcitivity.class);
				startActivity(intent);
				break;
			case 5:
				//我的收藏
				intent.setClass(getActivity(), CollectionCoach_ListActivity.class);
				startActivity(intent);
				
				break;
			default:
				break;
			}
		}

	}

}
