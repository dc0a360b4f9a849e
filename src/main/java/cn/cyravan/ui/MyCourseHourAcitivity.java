/*
 * Course-hour screen: on open and again after each "complete_pay_course_order" broadcast, it loads
 * the user's sign-up state, class type and paid hours from the course servlet on a background
 * thread. The user id comes from the shared preferences file written at login. Replies come back
 * as integer codes to the handler, which fills the views, hides purchase controls for some billing
 * types and writes "course"/"remaining_course" to preferences. Buying hours opens a dialog for a
 * decimal hour count, posts an order, and if the server returns an order number and positive fee,
 * starts WXPayActivity. That payment is what leads to the refresh broadcast.
 */
package cn.cyravan.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cyravan.R;
import cn.cyravan.utils.Constant;
import cn.cyravan.utils.HttpUtils;
import cn.cyravan.view.CustomProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCourseHourAcitivity extends Activity implements View.OnClickListener {
	ImageView iv_back, iv_1;
	SharedPreferences sp;
	TextView tv_my_course_hour_payed, tv_apply_class_type, tv_course_hour;
	LinearLayout ll_course_hour;
	Button bt_buy;

	EditText inputText;

	/**
	 * Paid hours, class description and billing type are written by the loading thread and read by
	 * the handler. A field missing from the reply keeps its previous value, starting from 0, null
	 * and 0.
	 */
	double course;
	String drive_type_desc;
	int jftype = 0;
	/**
	 * Order number and fee from the last accepted order. course_buy_hour is the parsed hour count
	 * from the dialog, later added to remaining hours in case 1.
	 */
	String out_trade_no;
	double course_fee = 0;
	double course_buy_hour = 0;

	private CustomProgressDialog dialog;

	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			getMyCourseInfo();
		}
	};

	Runnable generateBuyCourseOrderRunnable = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			int result = generateBuyCourseOrder();
			msg.what = result;
			handler.sendMessage(msg);
		}
	};

	/**
	 * Every code dismisses the progress dialog, since the dialog is shown before the load thread
	 * starts.
	 */
	private Handler handler = new Handler() {
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			// Codes: 1 signed up, 2 not signed up, -1 no usable course info, 3 order created, 4 order
			// refused, -2 bad hour input or failed order request. Each code dismisses the progress dialog.
			switch (msg.what) {
			case 1:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}

				// Billing type 2 shows the data but hides the hour row and buy button. Type 1
				// keeps buying possible, and any other type shows 0 and hides the buy button.
				if (jftype == 2) {
					tv_apply_class_type.setText(drive_type_desc);
					tv_my_course_hour_payed.setText(course + "");
					ll_course_hour.setVisibility(View.GONE);
					iv_1.setVisibility(View.GONE);
					bt_buy.setVisibility(View.GONE);
				} else if (jftype == 1) {
					tv_apply_class_type.setText(drive_type_desc);
					tv_my_course_hour_payed.setText(course + "");

					// When both extras are given, the stored remaining hours grow by the hours
					// just bought. For example, remaining 4 and a 2.5-hour purchase store 6.5, and
					// "course" keeps the extra's value rather than the server's.
					float currentCourse = getIntent().getFloatExtra("from_coach_detail_course", -1);
					float remaining_course = getIntent().getFloatExtra("from_coach_detail_remaining_course", -1);

					if(currentCourse >= 0 && remaining_course >= 0) {
						remaining_course = remaining_course + (float)course_buy_hour;
						sp.edit().putFloat("remaining_course", remaining_course).commit();
						sp.edit().putFloat("course", currentCourse).commit();
					} else {
						// If either extra is missing (opened from the drawer), both stored values
						// take the hours the server reported.
						sp.edit().putFloat("remaining_course", (float) course).commit();
						sp.edit().putFloat("course", (float) course).commit();
					}

				} else {
					tv_apply_class_type.setText("");
					tv_my_course_hour_payed.setText("0");
					bt_buy.setVisibility(View.GONE);
				}
				break;
			case 2:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				tv_apply_class_type.setText("未报名");
				tv_my_course_hour_payed.setText("0");
				bt_buy.setVisibility(View.GONE);
				break;
			case -1:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				tv_apply_class_type.setText("");
				tv_my_course_hour_payed.setText("");
				break;
			case 3:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// Payment starts only when the server accepted the order and gave a positive fee.
				// Otherwise code 3 only dismisses the dialog.
				if (out_trade_no != null && course_fee > 0) {
					Intent intent = new Intent(MyCourseHourAcitivity.this,
							WXPayActivity.class);
					intent.putExtra("out_trade_no", out_trade_no);
					intent.putExtra("fee", course_fee);
					intent.putExtra("body", "购买学时");
					intent.putExtra("detail", "购买" + course_buy_hour + "学时");
					startActivity(intent);
				}

				break;
			case 4:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			case -2:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			default:
				break;

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.ac_my_course_hour);
		initView();

		dialog = new CustomProgressDialog(this, "", R.anim.car_frame);
		dialog.show();
		// The progress dialog is created and shown before the thread starts, so the load thread
		// finds it already set.
		new Thread(runnable).start();

		registerBoradcastReceiver();
	}

	private void initView() {
		// A throwaway field so inputText is never null. buyCourseHour replaces it with the field
		// shown in the dialog.
		inputText = new EditText(this);
		tv_apply_class_type = (TextView) findViewById(R.id.tv_apply_class_type);
		tv_my_course_hour_payed = (TextView) findViewById(R.id.tv_my_course_hour_payed);
		tv_course_hour = (TextView) findViewById(R.id.tv_course_hour);
		ll_course_hour = (LinearLayout) findViewById(R.id.ll_course_hour);
		iv_1 = (ImageView) findViewById(R.id.iv_1);
		bt_buy = (Button) findViewById(R.id.bt_buy);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;

		default:
			break;
		}
	}

	protected void getMyCourseInfo() {
		if (dialog == null) {
			dialog = new CustomProgressDialog(this, "", R.anim.car_frame);
			dialog.show();
		}

		if (sp == null) {
			sp = this.getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN,
					Context.MODE_PRIVATE);
		}

		// Uses the id stored by a successful login. It defaults to 0 when no login has stored one.
		int id = sp.getInt("id", 0);

		String urlPath = Constant.URL_SERVLET_COURSE_SERVLET;
		String method = "getMyCourseInfo";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", id);
		try {
			String message = HttpUtils.getContentBySendHttpGet(urlPath, method,
					params, "gbk");
			if (message != null) {
				try {
					JSONObject obj = new JSONObject(message);
					// A missing "is_signup" counts as not signed up, giving code 2. Any JSON error
					// or exception, or a null reply, gives -1.
					boolean is_signup = false;
					if (!obj.isNull("is_signup")) {
						is_signup = obj.getBoolean("is_signup");
					}
					if (is_signup) {
						if (!obj.isNull("course")) {
							course = obj.getDouble("course");
						}

						if (!obj.isNull("drive_type_desc")) {
							drive_type_desc = obj.getString("drive_type_desc");
						}

						if (!obj.isNull("jftype")) {
							jftype = obj.getInt("jftype");
						}

						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = 2;
						handler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}

			} else {
				Message msg = new Message();
				msg.what = -1;
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(-1);
		}
	}

	/**
	 * Returns 3 when the order is accepted, 4 when refused, and -2 for an unparsable hour count, a
	 * null reply or any request/JSON error. An empty field fails parsing and returns -2 before any
	 * request is sent.
	 */
	protected int generateBuyCourseOrder() {
		int result = 0;
		if (dialog == null) {
			dialog = new CustomProgressDialog(this, "", R.anim.car_frame);
			dialog.show();
		}

		if (sp == null) {
			sp = this.getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN,
					Context.MODE_PRIVATE);
		}

		int id = sp.getInt("id", 0);

		String urlPath = Constant.URL_SERVLET_COURSE_SERVLET;
		String method = "generateBuyCourseOrder";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", id);

		try {
			course_buy_hour = Double.parseDouble(inputText.getText().toString());
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return -2;
		}
		// Sent as text from the double, so typing "2.5" sends "2.5" and typing "3" sends "3.0".
		params.put("course_buy_hour", course_buy_hour + "");

		try {
			String message = HttpUtils.submitSendHttpPost(urlPath, method,
					params, "gbk");
			if (message == null) {
				result = -2;
			} else {
				JSONObject obj;
				obj = new JSONObject(message);
				boolean isOK = obj.getBoolean("result");
				if (isOK) {
					out_trade_no = obj.getString("out_trade_no");
					course_fee = obj.getDouble("course_fee");
				}
				result = isOK ? 3 : 4;
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = -2;
		}

		return result;
	}

	public void buyCourseHour(View v) {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				MyCourseHourAcitivity.this);

		// The title and icon come from the builder, and inputText is the dialog's only content.
		// Keeping it in the field lets the order thread read what was typed.
		builder.setView(null);

		inputText = new EditText(this);

		builder.setTitle("请输入购买的学时");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		inputText.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);

		// allow at most two decimal places; a leading "." becomes "0."
		inputText.setFilters(new InputFilter[] { new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {

				// Typing "." into an empty field inserts "0.", so "." alone becomes "0." and
				// parses as 0.0.
				if (source.equals(".") && dest.toString().length() == 0) {
					return "0.";
				}

				if (dest.toString().contains(".")) {
					int index = dest.toString().indexOf(".");
					// The substring from the dot has length 3 when two decimals exist. For "3.25",
					// index 1 gives ".25", and any further inserted text is rejected by returning
					// "".
					if (dest.toString().substring(index).length() == 3) {
						return "";
					}
				}

				return null;
			}
		} });
		builder.setView(inputText);

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The order request starts before the dialog closes. Its reply reaches the handler
				// as 3, 4 or -2.
				new Thread(generateBuyCourseOrderRunnable).start();
				dialog.dismiss();
			}

		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// This local dialog is the input dialog, not the progress dialog field of the same name.
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so the receiver doesn't outlive the screen.
		unregisterReceiver(mBroadcastReceiver);
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("complete_pay_course_order");
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A finished payment refetches course info, and through case 1 it refreshes the views
			// and stored hours with the newly bought hours.
			if (action.equals("complete_pay_course_order")) {
				new Thread(runnable).start();
			}
		}
	};

}
