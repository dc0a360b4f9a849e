/*
 * Shows one payment order fetched from the server and lets the user resume payment or place a
 * phone call. onCreate shows a progress dialog, starts a worker thread running getDrPayLog and
 * registers a receiver for "refresh_order". The worker fills the order fields and posts code 2 to
 * the main-thread handler, which copies them into the views, while failures post -1. A
 * "refresh_order" broadcast posts 1, which starts another fetch thread, so the order fields are
 * written by worker threads and read by the main thread once code 2 arrives.
 */
package cn.cyravan.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyravan.R;
import cn.cyravan.utils.Constant;
import cn.cyravan.utils.HttpUtils;
import cn.cyravan.utils.custom.CustomDialog;
import cn.cyravan.view.CustomProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaylogAcitivity extends Activity implements View.OnClickListener {

	private CustomProgressDialog dialog;
	String trade_no;
	String body;
	double fee;
	String detail;
	/**
	 * Stays 0 until a fetch sets it; when rendering, only 0 keeps the continue-pay button visible.
	 */
	int status;// 0未支付,1已支付,2超时取消,3已退款
	String time;
	String starttime;
	int type;
	/**
	 * Defaults to false, so a response without this key is treated as not over time.
	 */
	boolean is_over_time;
	TextView tv_orderid;
	TextView tv_order_details;
	TextView tv_drive_train_time;
	TextView tv_order_create_datetime;
	TextView tv_order_price;
	TextView tv_order_state;
	ImageView iv_back;
	LinearLayout ll_drive_train_time;
	int uid;
	Button bt_continue_pay;
	View v_drive_train_time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ac_paylog);
		// Must run before the fetch starts, since the handler writes into the views bound here.
		initView();// UI绑定和监听处理函数
		dialog = new CustomProgressDialog(PaylogAcitivity.this, "",
				R.anim.car_frame);
		dialog.show();
		// The network call runs off the main thread; its results reach the UI only through handler
		// messages.
		new Thread(getDrPayLogRunnable).start();
		// Paired with the unregisterReceiver call in onDestroy.
		registerBoradcastReceiver();
	}

	private void initView() {
		tv_orderid = (TextView) findViewById(R.id.tv_orderid);
		tv_order_details = (TextView) findViewById(R.id.tv_order_details);
		ll_drive_train_time = (LinearLayout) findViewById(R.id.ll_drive_train_time);
		v_drive_train_time = findViewById(R.id.v_drive_train_time);
		tv_drive_train_time = (TextView) findViewById(R.id.tv_drive_train_time);
		tv_order_create_datetime = (TextView) findViewById(R.id.tv_order_create_datetime);
		tv_order_price = (TextView) findViewById(R.id.tv_order_price);
		tv_order_state = (TextView) findViewById(R.id.tv_order_state);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		bt_continue_pay = (Button) findViewById(R.id.bt_continue_pay);//显示继续支付按钮
		String display_type = getIntent().getStringExtra("display_type");
		// Sets only the initial button state: "no_pay" hides it, "continue_pay" shows it, and any
		// other value keeps the layout's setting until the handler resets it from status. The
		// extra must be present, since equalsIgnoreCase is called on it.
		if(display_type.equalsIgnoreCase("no_pay")){
			bt_continue_pay.setVisibility(View.GONE);
		}else if(display_type.equalsIgnoreCase("continue_pay")){
			bt_continue_pay.setVisibility(View.VISIBLE);
		}
		bt_continue_pay.setOnClickListener(this);
	}

	/**
	 * @see 点击事件处理
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.bt_continue_pay:
//			如果订单还未支付进入此页面
			Intent intent = new Intent(this,WXPayActivity.class);
			// Passes the values from the last successful fetch; before one completes they are null
			// and 0.0.
			intent.putExtra("out_trade_no", trade_no);
			intent.putExtra("fee", fee);
			intent.putExtra("body", body);
			intent.putExtra("detail", detail);
			startActivity(intent);
			break;
		}
	}

	/**
	 * @see 添加联系教练的事件处理
	 * @param v
	 */

	public void contactCoach(View v) {
		// contactCoach and contactStaff differ only in the prompt text and open the same
		// confirm-and-dial dialog.
		String title = "教练咨询时间为08:00~20:00，确认拨打电话进行咨询?";
		showAlertDialog(title);
	}

	/**
	 * @see 添加联系平台的事件处理
	 * @param v
	 */

	public void contactStaff(View v) {
		String title = "驾培云平台咨询时间为08:00~20:00，确认拨打电话进行咨询?";
		showAlertDialog(title);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}

	private void showAlertDialog(String title) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(title);
		builder.setTitle("提示");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// ACTION_CALL places the call directly instead of opening the dialer and needs the
				// CALL_PHONE permission. The number is the same fixed literal for both contact
				// methods.
				Intent intent = new Intent(Intent.ACTION_CALL);
				Uri data = Uri.parse("tel:" + 10086);
				intent.setData(data);
				startActivity(intent);

				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		builder.create().show();
	}

	/**
	 * Created on the main thread, so messages are handled there. Codes: -1 means the fetch
	 * returned nothing or failed, 1 means fetch again, and 2 means the fields are filled and
	 * ready to show.
	 */
	private Handler handler = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				Toast.makeText(PaylogAcitivity.this, "数据获取异常", Toast.LENGTH_SHORT)
					.show();
				break;
			case 1:
				// Refresh starts a new worker thread instead of fetching inline, which keeps the
				// network call off the main thread.
				new Thread(getDrPayLogRunnable).start();
				break;
			case 2:
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				tv_orderid.setText(trade_no);
				tv_order_details.setText(detail);
				tv_order_create_datetime.setText(time);
				// fee is a double, so concatenation prints a decimal point; for example, 25
				// becomes "25.0".
				tv_order_price.setText(fee+"");
				// The time row shows only for an order that is not over time and has a start time.
				// is_over_time true or a null starttime hides both the row and its divider.
				if ((!is_over_time) && starttime != null) {
					tv_drive_train_time.setText(starttime);
				} else {
					ll_drive_train_time.setVisibility(View.GONE);
					v_drive_train_time.setVisibility(View.GONE);
				}
				// Each of the four values gets a label. A value outside 0 to 3 changes neither the
				// label nor the button.
				switch (status) {
				case 0:
					tv_order_state.setText("未支付");
					bt_continue_pay.setVisibility(View.VISIBLE);
					break;
				case 1:
					tv_order_state.setText("已支付");
					bt_continue_pay.setVisibility(View.GONE);
					break;
				case 2:
					tv_order_state.setText("超时取消");
					bt_continue_pay.setVisibility(View.GONE);
					break;
				case 3:
					tv_order_state.setText("已退款");
					bt_continue_pay.setVisibility(View.GONE);
					break;
				}
				break;
			}
			;
		}
	};
	Runnable getDrPayLogRunnable = new Runnable() {
		@Override
		public void run() {
			getDrPayLog();
		}
	};

	protected void getDrPayLog() {
		if(dialog == null){
			dialog = new CustomProgressDialog(PaylogAcitivity.this, "", R.anim.car_frame);
			dialog.show();
		}
		// An id of 0, which includes a missing extra, skips the request and posts no message.
		int id = getIntent().getIntExtra("id", 0);
		if(id != 0){
			String urlPath = Constant.URL_SERVLET_PAYLOG_SERVLET;
			String method = "getDrPayLog";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("id", id);
			try {
				// The reply is decoded as GBK. A null or empty reply counts as a failure and posts
				// -1.
				String message = HttpUtils.getContentBySendHttpGet(urlPath, method,
						params, "gbk");
				if (message != null && !message.equals("")) {
					try {
						JSONObject obj = new JSONObject(message);
						// Each field is overwritten only when its key is present and non-null, so
						// on a refresh a missing key keeps the value from the previous fetch.
						if (!obj.isNull("trade_no")) {
							trade_no = obj.getString("trade_no");
						}
						if (!obj.isNull("body")) {
							body = obj.getString("body");
						}
						if (!obj.isNull("fee")) {
							fee = obj.getDouble("fee");
						}
						if (!obj.isNull("detail")) {
							detail = obj.getString("detail");
						}
						if (!obj.isNull("status")) {
							status = obj.getInt("status");
						}
						if (!obj.isNull("time")) {
							time = obj.getString("time");
						}
						if (!obj.isNull("type")) {
							type = obj.getInt("type");
						}
						if (!obj.isNull("starttime")) {
							starttime = obj.getString("starttime");
						}
						if (!obj.isNull("is_over_time")) {
							is_over_time = obj.getBoolean("is_over_time");
						}
						// Code 2 is sent only after every assignment above, so the handler renders
						// after this parse finishes.
						Message msg = new Message();
						msg.what = 2;
						handler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.what = -1;
						handler.sendMessage(msg);
					}
				} else {
					Message msg = new Message();
					msg.what = -1;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				// Any other exception from the request is also reported as -1.
				e.printStackTrace();
				Message msg = new Message();
				msg.what = -1;
				handler.sendMessage(msg);
			}
		}
		
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast with another action is ignored.
			if (intent.getAction().equals("refresh_order")) {
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		}
	};

	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("refresh_order");
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}
}
