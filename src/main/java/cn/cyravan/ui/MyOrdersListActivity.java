/*
 * Shows a list of payment orders for the user id stored in shared preferences, with five tabs and
 * a popup that filter them by order state. onCreate builds the views, shows a progress dialog,
 * registers for the "refresh_order" broadcast and starts getDrPayLogList on a worker thread. That
 * method turns the server's JSON array into row maps and posts them to handler, which swaps them
 * into list on the UI thread and reapplies the current tab through filterByState. Tabs and the
 * popup never change list itself: they build a filtered copy and bind it through a new
 * MyOrdersListAdapter. A "refresh_order" broadcast makes handler show the dialog and start another
 * load.
 */
package cn.cyravan.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyravan.R;
import cn.cyravan.adapter.MyOrdersListAdapter;
import cn.cyravan.utils.Constant;
import cn.cyravan.utils.HttpUtils;
import cn.cyravan.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrdersListActivity extends Activity implements View.OnClickListener {
	/**
	 * Created in onCreate before the load thread starts, since handler and onDestroy call
	 * isShowing on it without a null check.
	 */
	private CustomProgressDialog dialog;
	private ImageView iv_back,iv_filter;
	private ListView lv_my_orders_list;
	private RelativeLayout rl_not_found_any_orders;
	
	LinearLayout ll_all,ll_has_pay,ll_no_pay,ll_cancle,ll_reback;
	TextView tv_all,tv_has_pay,tv_no_pay,tv_cancle,tv_reback;
	
	/**
	 * The full, unfiltered rows from the last load. Only handler replaces it, and every tab or
	 * popup filter reads from it. Each map holds display values under keys such as
	 * "tv_order_state", "tv_price" and "tv_order_datetime", plus extra fields like "id" and "tid".
	 */
	private ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	


	/**
	 * Rebuilt on every filter change rather than updated in place; the list view shows whichever
	 * instance was set last.
	 */
	private MyOrdersListAdapter adapter;
	/**
	 * Loaded on first use in getDrPayLogList; its "id" entry picks whose orders are fetched.
	 */
	SharedPreferences sp;
	
	/**
	 * Kept across reloads so handler can reapply the same tab after new rows arrive; the popup
	 * filter does not change it.
	 */
	int filter_state = 0;//0全部，1已支付，2未支付，3取消，4退款
	
	
	/**
	 * Shared by onCreate and the reload case of handler, so every load runs the same request on a
	 * fresh thread.
	 */
	Runnable getDrPayLogListRunnable = new Runnable(){
		@Override
		public void run() {
			getDrPayLogList();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Called before setContentView, because the framework only accepts window features before
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.ac_my_orders_list);		
		initView();

		// Built before the thread starts so the first result never finds dialog null.
		dialog = new CustomProgressDialog(this,"",R.anim.car_frame);
		dialog.show();
		
		registerBoradcastReceiver();
		new Thread(getDrPayLogListRunnable).start();
		
	}
	/**
	 * Looks up the views and routes both icons and all five tab layouts to onClick.
	 */
	private void initView() {
		iv_back = (ImageView)findViewById(R.id.iv_back);
		iv_filter = (ImageView)findViewById(R.id.iv_filter);
		
		ll_all = (LinearLayout)findViewById(R.id.ll_all);
		ll_has_pay = (LinearLayout)findViewById(R.id.ll_has_pay);
		ll_no_pay = (LinearLayout)findViewById(R.id.ll_no_pay);
		ll_cancle = (LinearLayout)findViewById(R.id.ll_cancle);
		ll_reback = (LinearLayout)findViewById(R.id.ll_reback);
		
		tv_all = (TextView)findViewById(R.id.tv_all);
		tv_has_pay = (TextView)findViewById(R.id.tv_has_pay);
		tv_no_pay = (TextView)findViewById(R.id.tv_no_pay);
		tv_cancle = (TextView)findViewById(R.id.tv_cancle);
		tv_reback = (TextView)findViewById(R.id.tv_reback);
		
		
		iv_back.setOnClickListener(this);
		iv_filter.setOnClickListener(this);
		
		ll_all.setOnClickListener(this);
		ll_has_pay.setOnClickListener(this);
		ll_no_pay.setOnClickListener(this);
		ll_cancle.setOnClickListener(this);
		ll_reback.setOnClickListener(this);
		
		rl_not_found_any_orders = (RelativeLayout)findViewById(R.id.rl_not_found_any_orders);
		lv_my_orders_list = (ListView)findViewById(R.id.lv_my_orders_list);
		
		lv_my_orders_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				final MyOrdersListAdapter mAdapter = (MyOrdersListAdapter) lv_my_orders_list.getAdapter();  
			    Map<String,Object> map = mAdapter.getData().get(position);
			}
			
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				finish();
			break;
			case R.id.iv_filter:
				popupOrderState();
			break;
			// Each tab stores its index before filtering, so a later reload through handler lands
			// on the same tab.
			case R.id.ll_all:
				filter_state = 0;
				filterByState(filter_state);
			break;
			case R.id.ll_has_pay:
				filter_state = 1;
				filterByState(filter_state);
			break;
			case R.id.ll_no_pay:
				filter_state = 2;
				filterByState(filter_state);
			break;
			case R.id.ll_cancle:
				filter_state = 3;
				filterByState(filter_state);
			break;
			case R.id.ll_reback:
				filter_state = 4;
				filterByState(filter_state);
			break;
			

		}
	}
	/**
	 * Colours the chosen tab orange and the other four grey, then shows rows. State 0 binds list
	 * itself; states 1 to 4 pass a search word to filter. Any other value changes nothing.
	 */
	private void filterByState(int filter_state) {
		switch (filter_state) {
		case 0:
			tv_all.setTextColor(getResources().getColor(R.color.orange));
			tv_has_pay.setTextColor(getResources().getColor(R.color.black38_text));
			tv_no_pay.setTextColor(getResources().getColor(R.color.black38_text));
			tv_cancle.setTextColor(getResources().getColor(R.color.black38_text));
			tv_reback.setTextColor(getResources().getColor(R.color.black38_text));
			adapter = new MyOrdersListAdapter(MyOrdersListActivity.this,list,handler,R.layout.ac_my_orders_list_item,
					new String[] { "tv_order_datetime", "tv_order_state", "tv_service_type", "tv_price" },
					new int[] { R.id.tv_order_datetime, R.id.tv_order_state, R.id.tv_service_type });
				
			lv_my_orders_list.setAdapter(adapter);
			// With no rows, the placeholder layout takes the list's place.
			if (list.size() == 0){
				rl_not_found_any_orders.setVisibility(View.VISIBLE);
				lv_my_orders_list.setVisibility(View.GONE);
			} else {
				rl_not_found_any_orders.setVisibility(View.GONE);
				lv_my_orders_list.setVisibility(View.VISIBLE);
			}
			break;
		case 1:
			tv_all.setTextColor(getResources().getColor(R.color.black38_text));
			tv_has_pay.setTextColor(getResources().getColor(R.color.orange));
			tv_no_pay.setTextColor(getResources().getColor(R.color.black38_text));
			tv_cancle.setTextColor(getResources().getColor(R.color.black38_text));
			tv_reback.setTextColor(getResources().getColor(R.color.black38_text));
			filter("已支付");
			break;
		case 2:
			tv_all.setTextColor(getResources().getColor(R.color.black38_text));
			tv_has_pay.setTextColor(getResources().getColor(R.color.black38_text));
			tv_no_pay.setTextColor(getResources().getColor(R.color.orange));
			tv_cancle.setTextColor(getResources().getColor(R.color.black38_text));
			tv_reback.setTextColor(getResources().getColor(R.color.black38_text));
			filter("未支付");
			break;
		case 3:
			tv_all.setTextColor(getResources().getColor(R.color.black38_text));
			tv_has_pay.setTextColor(getResources().getColor(R.color.black38_text));
			tv_no_pay.setTextColor(getResources().getColor(R.color.black38_text));
			tv_cancle.setTextColor(getResources().getColor(R.color.orange));
			tv_reback.setTextColor(getResources().getColor(R.color.black38_text));
			// Matched as a substring, so this picks the "超时取消" rows produced for status 2.
			filter("取消");
			break;
		case 4:
			tv_all.setTextColor(getResources().getColor(R.color.black38_text));
			tv_has_pay.setTextColor(getResources().getColor(R.color.black38_text));
			tv_no_pay.setTextColor(getResources().getColor(R.color.black38_text));
			tv_cancle.setTextColor(getResources().getColor(R.color.black38_text));
			tv_reback.setTextColor(getResources().getColor(R.color.orange));
			// Matches the "已退款" rows produced for status 3.
			filter("退款");
			break;
		}
		
	}
	/**
	 * Keeps rows whose "tv_order_state" contains order_state and skips rows without that key, such
	 * as one whose status was outside 0 to 3. Example: with states 未支付, 已支付 and 超时取消,
	 * filter("已支付") keeps one row, because "未支付" does not contain "已支付".
	 */
	private void filter(String order_state) {
		// A fresh list, so list stays whole for later tab switches.
		ArrayList<Map<String, Object>> list0 = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> map : list){
			if(map.containsKey("tv_order_state")){
				String map_order_state = map.get("tv_order_state").toString();
				if(map_order_state.contains(order_state)){
					list0.add(map);
				}
			}
		}
		adapter = new MyOrdersListAdapter(MyOrdersListActivity.this,list0,handler,R.layout.ac_my_orders_list_item,
				new String[] { "tv_order_datetime", "iv_order_state", "tv_service_type", "tv_price" },
				new int[] { R.id.tv_order_datetime, R.id.tv_order_state, R.id.tv_service_type });
			
		lv_my_orders_list.setAdapter(adapter);
		if (list0.size() == 0){
			rl_not_found_any_orders.setVisibility(View.VISIBLE);
			lv_my_orders_list.setVisibility(View.GONE);
		} else {
			rl_not_found_any_orders.setVisibility(View.GONE);
			lv_my_orders_list.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Offers state choices in a themed dialog and filters list by exact state text. It leaves
	 * filter_state and the tab colours unchanged, so the next reload returns to the tab filter.
	 */
	private void popupOrderState(){
		ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.AlertDialogCustom );
		AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
		builder.setTitle("根据条件查找相应订单");
		
		final String[] areaList = {"全部","超时取消","已支付","未支付","已取消","取消"};
		builder.setItems(areaList, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Choosing "取消" only closes the dialog and leaves the shown rows as they are.
				if(!areaList[which].equals("取消")){
					if(!areaList[which].equals("全部")){
						ArrayList<Map<String, Object>> list0 = new ArrayList<Map<String, Object>>();
						for (Map<String, Object> map : list){
							if(map.containsKey("tv_order_state")){
								// An exact match, unlike the substring test in filter: choosing
								// "超时取消" keeps only rows whose state is exactly that text.
								if(areaList[which].equalsIgnoreCase(map.get("tv_order_state").toString())){
									list0.add(map);
								}
							}
						}
						adapter = new MyOrdersListAdapter(MyOrdersListActivity.this,list0,handler,R.layout.ac_my_orders_list_item,
								new String[] { "tv_order_datetime", "iv_order_state", "tv_service_type", "tv_price" },
								new int[] { R.id.tv_order_datetime, R.id.tv_order_state, R.id.tv_service_type });
							
						lv_my_orders_list.setAdapter(adapter);
						if (list0.size() == 0){
							rl_not_found_any_orders.setVisibility(View.VISIBLE);
							lv_my_orders_list.setVisibility(View.GONE);
						} else {
							rl_not_found_any_orders.setVisibility(View.GONE);
							lv_my_orders_list.setVisibility(View.VISIBLE);
						}
					}else{
						// "全部" binds the full list, as tab 0 does.
						adapter = new MyOrdersListAdapter(MyOrdersListActivity.this,list,handler,R.layout.ac_my_orders_list_item,
								new String[] { "tv_order_datetime", "tv_order_state", "tv_service_type", "tv_price" },
								new int[] { R.id.tv_order_datetime, R.id.tv_order_state, R.id.tv_service_type });
							
						lv_my_orders_list.setAdapter(adapter);
						if (list.size() == 0){
							rl_not_found_any_orders.setVisibility(View.VISIBLE);
							lv_my_orders_list.setVisibility(View.GONE);
						} else {
							rl_not_found_any_orders.setVisibility(View.GONE);
							lv_my_orders_list.setVisibility(View.VISIBLE);
						}	
					}
					
				}
				
			}
	        
	    });
	    builder.show();		
	}
	@SuppressLint("NewApi")
	private void dialogView() {
		View view = LayoutInflater.from(this).inflate(R.layout.coach_filter,null, false);
		final Dialog dialog = new AlertDialog.Builder(this,R.style.Transparent).create();
		dialog.show();
		dialog.getWindow().setContentView(view);
		ImageView map_del = (ImageView) view.findViewById(R.id.ac_top_map_del);
		map_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views. Codes: -1 means an empty result or a failed request, 1 means list is loaded, 2 means
	 * a reload was requested. A load's rows come as msg.obj and replace list only here.
	 */
	private Handler handler = new Handler() {
		@SuppressLint("NewApi")
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// An empty result empties the shown list; a failure brings no rows and keeps it.
				if (msg.obj != null) {
					// Cast safe only because getDrPayLogList sends an ArrayList of maps with this
					// code.
					list = (ArrayList<Map<String, Object>>) msg.obj;
					filterByState(filter_state);
				}
				Toast.makeText(MyOrdersListActivity.this, "数据获取异常",Toast.LENGTH_SHORT).show();
				break;
			case 1:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// Replaces the whole row set with the rows built on the worker thread.
				list = (ArrayList<Map<String, Object>>) msg.obj;

				adapter = new MyOrdersListAdapter(MyOrdersListActivity.this,list,handler,R.layout.ac_my_orders_list_item,
					new String[] { "tv_order_datetime", "tv_order_state", "tv_service_type", "tv_price" },
					new int[] { R.id.tv_order_datetime, R.id.tv_order_state, R.id.tv_service_type });

				lv_my_orders_list.setAdapter(adapter);
				lv_my_orders_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				adapter.notifyDataSetChanged();
				
				// Rebinds for the current tab, replacing the adapter set just above, so a reload
				// keeps the user's tab and its filter.
				filterByState(filter_state);
				break;
			case 2:
				// Shows the progress dialog again; the new load's result dismisses it through case
				// 1 or -1.
				dialog.show();
				new Thread(getDrPayLogListRunnable).start();;
				break;

			}
		}

	};
	/**
	 * Runs on a worker thread. It loads the rows for the stored user id and reports through
	 * handler: 1 when the array has at least one row, -1 when it is empty or the request fails.
	 */
	protected void getDrPayLogList(){
		if(dialog == null ){
			dialog = new CustomProgressDialog(this,"",R.anim.car_frame);
		}
		if(sp == null){
			sp =this.getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN, MODE_PRIVATE);
		}
		// Filled here and sent with the message, so the list the adapter shows is never changed
		// off the UI thread.
		ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// Falls back to 0 when no id is stored, and the request is still sent with that 0.
		int id = sp.getInt("id", 0);
		
		
		String urlPath = Constant.URL_SERVLET_PAYLOG_SERVLET;
		String method = "getDrPayLogList";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", id);
		try {
			// Sends a GET with the method name and id and reads the reply as gbk. A network or
			// other non-JSON failure lands in the outer catch and sends -1 with no rows.
			String message = HttpUtils.getContentBySendHttpGet(urlPath,method, params, "gbk");
			try {
				JSONArray array = new JSONArray(message);
				// An empty array counts as no orders and goes to the -1 branch with an empty row
				// list.
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						
						Map<String, Object> map = new HashMap<String, Object>();
						
						// Maps the numeric status to display text. For example, status 2 becomes
						// "超时取消", which the 取消 tab and the popup item of the same text both match;
						// any other value leaves the key unset.
						if(!obj.isNull("status")){
							int status = obj.getInt("status");
							//status: 0 -- 未支付, 1 -- 已支付, 2 -- 超时取消, 3 -- 已退款
							if (status == 0){
								map.put("tv_order_state", "未支付");
							}else if (status == 1){
								map.put("tv_order_state", "已支付");
							}else if (status == 2){
								map.put("tv_order_state", "超时取消");
							}else if (status == 3){
								map.put("tv_order_state", "已退款");
							}
						}
						if(!obj.isNull("fee")){
							// Stored as a Double taken from the JSON number.
							map.put("tv_price",  obj.getDouble("fee"));
						}
						if(!obj.isNull("time")){
							map.put("tv_order_datetime",  obj.getString("time"));
						}
						if(!obj.isNull("body")){
							map.put("tv_service_type",  obj.getString("body"));
						}
						if(!obj.isNull("id")){
							map.put("id",  obj.getInt("id"));
						}
						if(!obj.isNull("tid")){
							map.put("tid",  obj.getInt("tid"));
						}
						if(!obj.isNull("iscomment")){
							map.put("iscomment",  obj.getBoolean("iscomment"));
						}
						
						if(!obj.isNull("trade_no")){
							// The server's trade_no is kept under the key out_trade_no.
							map.put("out_trade_no",  obj.getString("trade_no"));
						}
						if(!obj.isNull("detail")){
							map.put("detail",  obj.getString("detail"));
						}
						if(!obj.isNull("consume_course")){
							map.put("consume_course",  obj.getString("consume_course"));
						}
						
						
						// Rows are added even when every field is null, so a row may be an empty
						// map.
						rows.add(map);
					}
					Message msg = new Message();
					msg.what = 1;
					msg.obj = rows;
					handler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = -1;
					msg.obj = rows;
					handler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(-1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(-1);
		}
		
		
	
	}
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			// Any other action is ignored; the filter registered below only admits
			// "refresh_order".
			if(intent.getAction().equals("refresh_order")){
                // 2 -- 刷新订单列表
				Message msg = new Message();
				msg.what = 2;
				handler.sendMessage(msg);
            }
		}
	};
	
	/**
	 * Called once from onCreate; onDestroy undoes it, so the receiver lives only as long as the
	 * activity.
	 */
	public void registerBoradcastReceiver(){
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("refresh_order");
        // 注册广播      
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }
	@Override    
	public void onDestroy() {    
		super.onDestroy();  // 取消广播注册    
		unregisterReceiver(mBroadcastReceiver);   
		// Closes a progress dialog still showing when the activity goes away, such as during a
		// load that has not returned.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
}
