/*
 * Runs the sign-up confirmation screen for a driving-licence course. onCreate starts a background
 * thread that fetches the priced course options and a deposit rate with initData, then posts a
 * result code to the handler, which fills the form on the main thread. Class buttons and the
 * licence-type picker both look up a matching row in list and update price, jztype, jftype and
 * detail together. Confirming posts those values to the server on a worker thread; on success the
 * handler opens WXPayActivity with the returned out_trade_no, then broadcasts complete_signup,
 * which this activity's own receiver turns into finish().
 */
package cn.cyravan.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyravan.R;
import cn.cyravan.utils.Constant;
import cn.cyravan.utils.HttpUtils;
import cn.cyravan.utils.custom.CustomDialog;
import cn.cyravan.view.CustomProgressDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationConfirmationActivity extends Activity implements
		View.OnClickListener {
	private LinearLayout phone;
	private Button btn_confirm;
	private RelativeLayout information_rl_Models;
	private ImageView iv_back;
	private TextView tv_required;
	private EditText et_sign_up_user;
	private EditText et_sign_up_invite;
	private Context mContext;
	private CustomProgressDialog dialog;
	private RelativeLayout ac_information_rl_Models;
	private TextView ac_information_tv_Models_choice;
	private TextView tv_cost_yuan;
	private Button bt_course_hour_class, bt_serious_class;
	/**
	 * Preferences supplying the stored user id, telephone, service_tel and the is_signup flag;
	 * initView, showAlertDialog and both server calls create it lazily if it is still null.
	 */
	SharedPreferences sp;
	private RelativeLayout car_point;
	/**
	 * Calls initData when run; onCreate starts its own anonymous Runnable for the same call
	 * instead of this one.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			initData();
		}
	};
	/**
	 * One map per complete server row, with keys type and sub_type (Integer) plus
	 * drive_type_value, drive_type_desc and price (String); lookups take the first map that
	 * matches.
	 */
	ArrayList<Map<String, Object>> list;
	/**
	 * Distinct drive_type_value strings in the order they first appear in list, used as the items
	 * of the licence-type picker.
	 */
	String[] typeList;
	/**
	 * Receives result codes from worker threads and does all UI work on the thread that created
	 * it: 1 data loaded, 2 finish, 3 sign-up accepted, -1 sign-up failed, -2 empty name, -3 load
	 * failed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// Extras from the launching intent take priority; each missing extra falls back to
				// the first row in list, which case 1 can read because it is only sent when list
				// is non-empty.
				Intent objIntent = getIntent();
				String fullname = objIntent.getStringExtra("fullname");
				if (fullname == null) {
					et_sign_up_user.setText("");
				} else {
					et_sign_up_user.setText(fullname);
				}
				if (objIntent.hasExtra("price")) {
					// The -1 default cannot be used here because hasExtra was checked first; the
					// price is shown as a Double, so 2980 appears as 2980.0.
					Double price = objIntent.getDoubleExtra("price", -1);
					tv_cost_yuan.setText("" + price);
				} else {
					tv_cost_yuan.setText(list.get(0).get("price").toString());
				}
				String jztype_value;
				if (objIntent.hasExtra("jztype_value")) {
					jztype_value = objIntent.getStringExtra("jztype_value");
				} else {
					jztype_value = list.get(0).get("drive_type_value")
							.toString();
				}
				ac_information_tv_Models_choice.setText(jztype_value);

				if (objIntent.hasExtra("jztype")) {
					jztype = objIntent.getIntExtra("jztype", 4);
				} else {
					jztype =  (Integer) list.get(0).get("type");
				}
				if (objIntent.hasExtra("jftype")) {
					jftype = objIntent.getIntExtra("jftype", 4);
				} else {
					jftype = (Integer) list.get(0).get("sub_type");
				}

				String jztype_desc;
				if (objIntent.hasExtra("jztype_desc")) {
					jztype_desc = objIntent.getStringExtra("jztype_desc");
				} else {
					jztype_desc = list.get(0).get("drive_type_desc")
							.toString();
				}
				// The class label is compared to course_hour_class without regard to case; any
				// other or null description selects the serious class. The button's selected state
				// is what chooseDriveType later reads to decide which class to match.
				if (jztype_desc != null
						&& jztype_desc
								.equalsIgnoreCase(getResources().getString(
										R.string.course_hour_class))) {
					bt_course_hour_class.setBackgroundColor(getResources()
							.getColor(R.color.my_app_blue));
					bt_serious_class.setBackgroundColor(getResources().getColor(
							R.color.lightgrey));
					bt_course_hour_class.setSelected(true);
					bt_serious_class.setSelected(false);

					// For example, jztype_value C1 with the course-hour label gives C1驾照 followed
					// by a space, the label and -定金; the same format is built in onClick and
					// chooseDriveType.
					detail = jztype_value
							+ "驾照 "
							+ getResources().getString(
									R.string.course_hour_class) + "-定金";
				} else {
					bt_course_hour_class.setBackgroundColor(getResources()
							.getColor(R.color.lightgrey));
					bt_serious_class.setBackgroundColor(getResources().getColor(
							R.color.my_app_blue));
					bt_course_hour_class.setSelected(false);
					bt_serious_class.setSelected(true);
					
					detail = jztype_value
							+ "驾照 "
							+ getResources().getString(R.string.serious_class)
							+ "-定金";
				}
				break;
			case 2:
				finish();
				break;
			// Sent only after the server returned result true, so out_trade_no has just been set
			// by the worker thread.
			case 3:// 下一步
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				
			
				Intent intent = new Intent(InformationConfirmationActivity.this,
						WXPayActivity.class);
				intent.putExtra("deposit", deposit);
				// The price is read back from the text view, so it is whatever the last selection
				// wrote there.
				intent.putExtra("price", Double.parseDouble(tv_cost_yuan
						.getText().toString()));
				intent.putExtra("fullname", et_sign_up_user.getText().toString());
				intent.putExtra("invite", et_sign_up_invite.getText().toString());
				intent.putExtra("jztype", jztype);
				intent.putExtra("jftype", jftype);
				intent.putExtra("detail", detail);
				intent.putExtra("out_trade_no", out_trade_no);
				intent.putExtra("body", "驾校报名");
				intent.putExtra("detail", detail);

				startActivity(intent);
				Intent intent2 = new Intent();
				intent2.setAction("complete_signup");
				intent2.putExtra("fullname", et_sign_up_user.getText().toString());
				// This activity's own receiver also matches complete_signup and posts code 2, so
				// the screen closes after the payment screen has been started.
				sendBroadcast(intent2);
				break;
			case -1:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				Toast.makeText(InformationConfirmationActivity.this, "报名失败",
						Toast.LENGTH_SHORT).show();
				break;
			case -2:
				Toast.makeText(InformationConfirmationActivity.this, "请输入姓名",
						Toast.LENGTH_SHORT).show();
				break;
			// Load failures, including an empty list, show a toast and close the screen, because
			// the form cannot work without rows.
			case -3:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				Toast.makeText(InformationConfirmationActivity.this, "数据获取异常",
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
		};
	};
	/**
	 * Order number returned by the sign-up call and passed on to the payment screen.
	 */
	String out_trade_no;
	/**
	 * Rate taken from the server row that has a deposit field; the sign-up fee is the price
	 * multiplied by this value. It stays 0 if no such row arrives.
	 */
	float deposit;
	/**
	 * jztype and jftype copy the type and sub_type of the selected row, unless intent extras
	 * supplied them.
	 */
	int jztype;
	int jftype;
	/**
	 * Payment description rebuilt each time the licence type or class changes.
	 */
	String detail;

	/**
	 * Turns the complete_signup broadcast into handler code 2, so finishing happens on the
	 * handler's thread; any sender of that action closes this screen.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("complete_signup")) {
				Message msg = new Message();
				msg.what = 2;
				handler.sendMessage(msg);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The view lookups in initView need this layout to be set first.
		setContentView(R.layout.fragment_sign_up_confirm);
		initView();
		// The dialog must exist before the worker thread starts, because initData updates it and
		// the handler dismisses it.
		dialog = new CustomProgressDialog(this, "", R.anim.car_frame);
		dialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				initData();
			}
		}).start();
		// Registered here and unregistered in onDestroy, so the receiver is active only while the
		// activity exists.
		registerBoradcastReceiver();
	}

	private void initView() {
		if (sp == null) {
			sp = this.getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN,
					Context.MODE_PRIVATE);
		}

		tv_required = (TextView) findViewById(R.id.ac_information_Registration_required);

		phone = (LinearLayout) findViewById(R.id.ac_information_confirm_time_telephone);
		mContext = InformationConfirmationActivity.this;
		btn_confirm = (Button) findViewById(R.id.ac_information_confirm_registration);
		information_rl_Models = (RelativeLayout) findViewById(R.id.ac_information_rl_Models);
		iv_back = (ImageView) this.findViewById(R.id.iv_back);
		et_sign_up_user = (EditText) this.findViewById(R.id.et_sign_up_user);
		Intent intent = this.getIntent();
		String fullname = intent.getStringExtra("fullname");
		// A name from the intent is shown at once; handler case 1 sets it again, clearing the
		// field when there is no extra.
		if (fullname != null) {
			et_sign_up_user.setText(fullname);
		}
		et_sign_up_invite = (EditText) this
				.findViewById(R.id.et_sign_up_invite);
		// 监听事件
		information_rl_Models.setOnClickListener(this);
		phone.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);
		tv_required.setOnClickListener(this);
		iv_back.setOnClickListener(this);

		// Looks up the same view id as information_rl_Models, so both fields point to the same
		// layout.
		ac_information_rl_Models = (RelativeLayout) findViewById(R.id.ac_information_rl_Models);
		ac_information_rl_Models.setOnClickListener(this);

		ac_information_tv_Models_choice = (TextView) findViewById(R.id.ac_information_tv_Models_choice);
		tv_cost_yuan = (TextView) findViewById(R.id.tv_cost_yuan);

		bt_course_hour_class = (Button) findViewById(R.id.bt_course_hour_class);
		bt_serious_class = (Button) findViewById(R.id.bt_serious_class);
		bt_course_hour_class.setOnClickListener(this);
		bt_serious_class.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.iv_back:
			finish();
			break;
		case R.id.ac_information_Registration_required:
			Intent intent = new Intent(InformationConfirmationActivity.this,
					DisplaySignUpNoticeAcitivity.class);
			startActivity(intent);
			break;

		case R.id.ac_information_rl_Models:
			chooseDriveType();
			break;
		// Searches for the row whose description is the course-hour label and whose licence value
		// equals the one now shown; the first match updates price, type codes and detail. With no
		// match, nothing changes.
		case R.id.bt_course_hour_class:
			if (list.size() > 0) {
				for (Map<String, Object> map : list) {
					String classType = map.get("drive_type_desc").toString();
					String type = ac_information_tv_Models_choice.getText()
							.toString();
					if (classType.equals(getResources().getString(
							R.string.course_hour_class))
							&& type.equals(map.get("drive_type_value")
									.toString())) {
						tv_cost_yuan.setText(map.get("price").toString());
						bt_course_hour_class.setBackgroundColor(getResources()
								.getColor(R.color.my_app_blue));
						bt_serious_class.setBackgroundColor(getResources()
								.getColor(R.color.lightgrey));
						bt_course_hour_class.setSelected(true);
						bt_serious_class.setSelected(false);

						jztype =  (Integer) map.get("type");
						jftype = (Integer) map.get("sub_type");

						detail = map.get("drive_type_value")
								.toString()
								+ "驾照 "
								+ getResources().getString(
										R.string.course_hour_class)
								+ "-定金";

						break;
					}
				}
			}
			break;
		// Mirrors the course-hour case for the serious class label.
		case R.id.bt_serious_class:
			if (list.size() > 0) {
				for (Map<String, Object> map : list) {
					String classType = map.get("drive_type_desc").toString();
					String type = ac_information_tv_Models_choice.getText()
							.toString();
					if (classType.equals(getResources().getString(
							R.string.serious_class))
							&& type.equals(map.get("drive_type_value")
									.toString())) {
						tv_cost_yuan.setText(map.get("price").toString());
						bt_serious_class.setBackgroundColor(getResources()
								.getColor(R.color.my_app_blue));
						bt_course_hour_class.setBackgroundColor(getResources()
								.getColor(R.color.lightgrey));
						bt_course_hour_class.setSelected(false);
						bt_serious_class.setSelected(true);
						jztype =  (Integer) map.get("type");
						jftype = (Integer) map.get("sub_type");

						detail = map.get("drive_type_value")
								.toString()
								+ "驾照 "
								+ getResources().getString(
										R.string.serious_class)
								+ "-定金";
						
						break;
					}
				}
			}
			break;
		case R.id.ac_information_confirm_time_telephone:
			showAlertDialog();
			break;
		case R.id.ac_information_confirm_registration:
			String user_name = et_sign_up_user.getText().toString();
			// An empty name posts -2 for a toast and sends no request.
			if (user_name == null || user_name.equals("")) {
				Message msg = new Message();
				msg.what = -2;
				handler.sendMessage(msg);
				return;
			}
			// A stored is_signup flag sends the same parameters to updateSignup instead of
			// doDBOperationsWhenSignUp; both report through codes 3 and -1.
			boolean is_signup = sp.getBoolean("is_signup", false);
			if (is_signup) {
				new Thread(updateSignupRunnable).start();
			} else {
				new Thread(doDBOperationsWhenSignUpRunnable).start();
			}
			break;
		}
	}

	/**
	 * 打电话
	 */
	private void showAlertDialog() {
		if (sp == null) {
			sp = this.getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN,
					Context.MODE_PRIVATE);
		}
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		builder.setMessage("学车平台在线咨询时间为08:00~20:00，确认拨打电话进行咨询?");
		builder.setTitle(getResources().getString(R.string.title_alert));
		builder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only a non-empty stored number is dialled; otherwise the dialog just
						// closes.
						String service_tel = sp.getString("service_tel", "");
						if (!service_tel.equals("")) {
							// ACTION_CALL places the call directly rather than opening the dialer,
							// which Android allows only with the CALL_PHONE permission.
							Intent intent = new Intent(
									Intent.ACTION_CALL);
							Uri data = Uri
									.parse("tel:" + service_tel);
							intent.setData(data);
							startActivity(intent);
						}
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		CustomDialog alertProjOk = builder.create();
		alertProjOk.show();
	}

	private void chooseDriveType() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.choose_drive_car_type));
		// The index passed to onClick refers to typeList, so typeList[which] is the chosen licence
		// value.
		builder.setItems(typeList,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						for (Map<String, Object> map : list) {
							// The current class button decides which description to match, so
							// switching licence type keeps the chosen class and only updates
							// price, type codes and detail.
							boolean isSeriousClassSelected = bt_serious_class
									.isSelected();
							if (isSeriousClassSelected) {
								String typeDesc = map.get("drive_type_desc")
										.toString();
								if (typeDesc
										.equals(getResources().getString(
												R.string.serious_class))
										&& typeList[which].equals(map.get(
												"drive_type_value").toString())) {
									ac_information_tv_Models_choice
											.setText(map.get("drive_type_value")
													.toString());
									tv_cost_yuan.setText(map.get("price")
											.toString());

									jztype =  (Integer) map.get("type");
									jftype = (Integer) map.get("sub_type");
									
									
									detail = map.get("drive_type_value")
											.toString()
											+ "驾照 "
											+ getResources().getString(
													R.string.serious_class)
											+ "-定金";
									break;
								}

							} else {
								String typeDesc = map.get("drive_type_desc")
										.toString();
								if (typeDesc
										.equals(getResources().getString(
												R.string.course_hour_class))
										&& typeList[which].equals(map.get(
												"drive_type_value").toString())) {
									ac_information_tv_Models_choice
											.setText(map.get("drive_type_value")
													.toString());
									tv_cost_yuan.setText(map.get("price")
											.toString());

									jztype =  (Integer) map.get("type");
									jftype = (Integer) map.get("sub_type");
									
									detail = map.get("drive_type_value")
											.toString()
											+ "驾照 "
											+ getResources().getString(
													R.string.course_hour_class)
											+ "-定金";
									
									// Leaves the loop at the first match; if none matches, the
									// earlier values stay in place.
									break;
								}
							}
						}

					}

				});
		builder.show();
	}

	// 获取驾校的价格
	private void initData() {
		if (this.dialog == null) {
			dialog = new CustomProgressDialog(this, "", R.anim.car_frame);
			dialog.show();
		}
		// Runs on the worker thread started in onCreate and reports back only through the handler.
		dialog.setContent(getResources().getString(R.string.loading));
		if (list == null) {
			list = new ArrayList<Map<String, Object>>();
		}
		String urlPath = Constant.URL_SERVLET_SIGNUPSERVLET;
		String method = "getSignUpDriveTypeInfo";
		Map<String, Object> params = new HashMap<String, Object>();
		String messge = null;
		try {
			// Fetches the option table with a GET request decoded as GBK; an exception from the
			// request is caught by the outer block and posts -3.
			messge = HttpUtils.getContentBySendHttpGet(urlPath, method, params,
					"gbk");
			try {
				Map<String, String> map_temp = new HashMap<String, String>();
				JSONArray array = new JSONArray(messge);
				List<String> listType = new ArrayList<String>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					// A row with a deposit field only sets the deposit rate and is not added to
					// list. Any other row is kept only when type, sub_type, drive_type_value,
					// drive_type_desc and price are all present.
					if (!obj.isNull("deposit")) {
						deposit = Float.parseFloat(obj.getString("deposit"));
					} else if (!obj.isNull("type")) {
						map.put("type", obj.getInt("type"));
						if (!obj.isNull("sub_type")) {
							map.put("sub_type", obj.getInt("sub_type"));
							if (!obj.isNull("drive_type_value")) {
								map.put("drive_type_value",
										obj.getString("drive_type_value"));
								if (!obj.isNull("drive_type_desc")) {
									map.put("drive_type_desc",
											obj.getString("drive_type_desc"));
									if (!obj.isNull("price")) {
										map.put("price",
												obj.getString("price"));
										list.add(map);
										// map_temp records the licence values already seen, so
										// rows C1/course-hour and C1/serious add C1 to listType
										// once.
										if (!map_temp.containsKey(obj
												.getString("drive_type_value"))) {
											listType.add(obj
													.getString("drive_type_value"));
											map_temp.put(
													obj.getString("drive_type_value"),
													obj.getString("drive_type_value"));
										}
									}
								}
							}
						}
					}
				}
				typeList = new String[listType.size()];
				for (int i = 0; i < listType.size(); i++) {
					typeList[i] = listType.get(i);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			Message msg = new Message();
			// An empty list becomes -3 rather than 1, because case 1 reads list.get(0) when an
			// extra is missing.
			msg.what = list.isEmpty() ? -3 : 1;
			handler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = new Message();
			msg.what = -3;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 广播注册
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("complete_signup");
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Runs the first-time sign-up on a worker thread and maps its boolean result to handler code 3
	 * or -1.
	 */
	Runnable doDBOperationsWhenSignUpRunnable = new Runnable() {
		@Override
		public void run() {
			boolean result = doDBOperationsWhenSignUp();
			if (result) {
				Message msg = new Message();
				msg.what = 3;
				handler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = -1;
				handler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * 获取报名时链接服务器
	 */
	private boolean doDBOperationsWhenSignUp() {
		if (this.dialog == null) {
			dialog = new CustomProgressDialog(this, "", R.anim.car_frame);
			dialog.show();
		}
		// Runs on a worker thread started from onClick; the handler dismisses this dialog
		// afterwards.
		dialog.setContent(getResources().getString(R.string.doing));
		if(sp == null){
			 sp = this.getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN,
					 Context.MODE_PRIVATE);
		}
		String urlPath = Constant.URL_SERVLET_SIGNUPSERVLET;
		String method = "doDBOperationsWhenSignUp";
		Map<String, Object> params = new HashMap<String, Object>();
		int id = sp.getInt("id", 0);
		// Without a stored user id, no request is sent and the sign-up counts as failed.
		if (id == 0) {
			return false;
		} else {
			params.put("id", id);
			params.put("fullname", et_sign_up_user.getText().toString());
			params.put("telphone", sp.getString("telphone", ""));
			params.put("jztype", jztype);
			params.put("price", Double.parseDouble(tv_cost_yuan.getText().toString()));
			params.put("invite", et_sign_up_invite.getText().toString());
			// Example: price 2980 and deposit 0.1 give about 298.000004, which the .## pattern
			// rounds to at most two decimals and formats as 298; a value below 1 such as 0.5 is
			// formatted as .5, with no leading zero.
			double fee = Double.parseDouble(tv_cost_yuan.getText().toString()) * deposit;
			DecimalFormat df = new DecimalFormat(".##");
			params.put("fee", df.format(fee));
			params.put("jftype", jftype);
			params.put("detail", detail);
			String message = null;
			boolean result = false;
			try {
				message = HttpUtils
						.submitSendHttpPost(urlPath, method, params, "gbk");
				if (message != null) {
					JSONObject obj = new JSONObject(message);
					// A reply without a boolean result field throws JSONException, which the catch
					// turns into false.
					result = obj.getBoolean("result");
					if (result) {
						out_trade_no = obj.getString("out_trade_no");
					}
				} else {
					// A null response counts as failure without being parsed.
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			} 
			return result;
		}
	}
	
	/**
	 * Same as doDBOperationsWhenSignUpRunnable, but for a user whose preferences already mark them
	 * as signed up.
	 */
	Runnable updateSignupRunnable = new Runnable() {

		@Override
		public void run() {
			boolean result = updateSignup();
			if (result) {
				Message msg = new Message();
				msg.what = 3;
				handler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = -1;
				handler.sendMessage(msg);
			}
		}
	};

	/**
	 * 获取报名时链接服务器
	 */
	private boolean updateSignup() {
		if (this.dialog == null) {
			dialog = new CustomProgressDialog(this, "", R.anim.car_frame);
			dialog.show();
		}
		dialog.setContent(getResources().getString(R.string.doing));
		if(sp == null){
			 sp = this.getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN,
					 Context.MODE_PRIVATE);
		}
		String urlPath = Constant.URL_SERVLET_SIGNUPSERVLET;
		// Sends the same parameters, fee rule and reply handling as doDBOperationsWhenSignUp; only
		// the method name differs.
		String method = "updateSignup";
		Map<String, Object> params = new HashMap<String, Object>();
		int id = sp.getInt("id", 0);
		if (id == 0) {
			return false;
		} else {
			params.put("id", id);
			params.put("fullname", et_sign_up_user.getText().toString());
			params.put("telphone", sp.getString("telphone", ""));
			params.put("jztype", jztype);
			params.put("price", Double.parseDouble(tv_cost_yuan.getText().toString()));
			params.put("invite", et_sign_up_invite.getText().toString());
			double fee = Double.parseDouble(tv_cost_yuan.getText().toString()) * deposit;
			DecimalFormat df = new DecimalFormat(".##");
			params.put("fee", df.format(fee));
			params.put("jftype", jftype);
			params.put("detail", detail);
			String message = null;
			boolean result = false;
			try {
				message = HttpUtils
						.submitSendHttpPost(urlPath, method, params, "gbk");
				if (message != null) {
					JSONObject obj = new JSONObject(message);
					result = obj.getBoolean("result");
					if (result) {
						// The order number is stored only when result is true, before the handler
						// reads it in case 3.
						out_trade_no = obj.getString("out_trade_no");
					}
				} else {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}
	}

}
