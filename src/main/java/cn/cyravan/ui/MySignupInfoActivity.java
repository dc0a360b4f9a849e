/*
 * Shows the current user's signup details, taken either from the launching intent's extras or,
 * when the "fullname" extra is missing or empty, from an HTTP request run on a background thread.
 * The worker thread fills the plain fields and posts message 1 or -1 to the handler, which copies
 * those fields into the views on the UI thread. A "complete_signup" broadcast, registered in
 * onCreate and unregistered in onDestroy, is turned into message 2 and closes the screen. Tapping
 * the drive type icon or row opens InformationConfirmationActivity with the current values, unless
 * a paid deposit has disabled both.
 */
package cn.cyravan.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyravan.R;
import cn.cyravan.utils.Constant;
import cn.cyravan.utils.HttpUtils;
import cn.cyravan.view.CustomProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MySignupInfoActivity extends Activity implements View.OnClickListener {
	
	private TextView tv_user_value;
	private TextView tv_age_value;
	private TextView tv_sex_value;
	private TextView tv_address_value;
	private TextView tv_ID_value;
	private TextView tv_phone_value;
	private TextView tv_drive_type_value;
	private TextView tv_price_value;
	private TextView tv_front_money_value;
	private TextView tv_signup_time_value;
	private TextView tv_class_type_value;
	private ImageView iv_back;
	private ImageView iv_choose_drive_type;
	private RelativeLayout rl_drive_type;
	/**
	 * Obtained lazily in getUserSignupInfo, the only place it is read.
	 */
	SharedPreferences sp;
	
	/**
	 * These fields are written by the worker thread in getUserSignupInfo and read by the handler
	 * on the UI thread after message 1, or filled directly from extras in onCreate.
	 */
	String fullname;
	int age;
	int gender;
	String address;
	String idcard;
	String telphone;
	int jztype;
	String jztype_value;
	double price;
	int jftype;
	int course;
	/**
	 * Stays 0 unless the "front_money" extra or the response's "pay" key supplies a value.
	 */
	double front_money = 0;
	String createtime = "";
	String jztype_desc;
	
	private CustomProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.my_signup_info);
		initView();
		Intent intent = getIntent();
		fullname = intent.getStringExtra("fullname");
		// A null or empty name picks the fetch path; the dialog is shown here first, so
		// getUserSignupInfo's null check does not create a second one.
		if(fullname == null || fullname.equals("")){
			dialog = new CustomProgressDialog(this, "", R.anim.car_frame);
			dialog.show();
			new Thread(runnable).start();
		} else {
			age = intent.getIntExtra("age", 0);
			// Missing extras fall back to gender -1, jztype 4 and jftype 2; gender -1 leaves the
			// gender view blank.
			gender = intent.getIntExtra("gender", -1);
			address = intent.getStringExtra("address");
			idcard = intent.getStringExtra("idcard");
			telphone = intent.getStringExtra("telphone");
			jztype = intent.getIntExtra("jztype", 4);
			jztype_value = intent.getStringExtra("jztype_value");
			price = intent.getDoubleExtra("price", 0);
			jftype = intent.getIntExtra("jftype", 2);
			course = intent.getIntExtra("course", 0);
			front_money = intent.getDoubleExtra("front_money", 0);
			createtime = intent.getStringExtra("createtime");
			jztype_desc = intent.getStringExtra("jztype_desc");
			tv_user_value.setText(fullname);
			// Age 0 is shown as empty text, while age 25 becomes "25".
			tv_age_value.setText(age != 0 ? ""+age : "");
			if(gender == 1){
				tv_sex_value.setText("男");
			} else if(gender == 2) {
				tv_sex_value.setText("女");
			} else {
				tv_sex_value.setText("");
			}
			tv_address_value.setText(address);
			tv_ID_value.setText(idcard);
			tv_phone_value.setText(telphone);
			tv_drive_type_value.setText(jztype_value);
			// String concatenation prints the double form, so a price of 3000 shows as "3000.0".
			tv_price_value.setText(""+price);
			tv_front_money_value.setText(""+front_money);
			tv_signup_time_value.setText(createtime);
			tv_class_type_value.setText(jztype_desc);
		}
		// A paid deposit locks the drive type choice. On the fetch path this runs before the
		// response arrives, so front_money still holds its initial 0 here; message 1 checks again.
		if(front_money > 0){
			iv_choose_drive_type.setEnabled(false);
			iv_choose_drive_type.setVisibility(View.GONE);
			rl_drive_type.setEnabled(false);
		}
		// Registered on every create, matching the unregister in onDestroy.
		registerBoradcastReceiver();
	}
	
	private void initView() {
		tv_user_value = (TextView)findViewById(R.id.tv_user_value);
		tv_age_value = (TextView)findViewById(R.id.tv_age_value);
		tv_sex_value = (TextView)findViewById(R.id.tv_sex_value);
		tv_address_value = (TextView)findViewById(R.id.tv_address_value);
		tv_ID_value = (TextView)findViewById(R.id.tv_ID_value);
		tv_phone_value = (TextView)findViewById(R.id.tv_phone_value);
		tv_drive_type_value = (TextView)findViewById(R.id.tv_drive_type_value);
		tv_price_value = (TextView)findViewById(R.id.tv_price_value);
		tv_front_money_value = (TextView)findViewById(R.id.tv_front_money_value);
		tv_signup_time_value = (TextView)findViewById(R.id.tv_signup_time_value);
		tv_class_type_value = (TextView)findViewById(R.id.tv_class_type_value);
		iv_back = (ImageView)findViewById(R.id.iv_back);
		iv_choose_drive_type = (ImageView)findViewById(R.id.iv_choose_drive_type);
		rl_drive_type = (RelativeLayout)findViewById(R.id.rl_drive_type);
		iv_back.setOnClickListener(this);
		iv_choose_drive_type.setOnClickListener(this);
		rl_drive_type.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The icon and the row share one branch; once a deposit has disabled them, they no longer
		// receive clicks.
		switch(v.getId()){
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_choose_drive_type:
		case R.id.rl_drive_type:
			// Only the name, type fields, jftype and price are forwarded; age, address and the
			// other fields are not.
			Intent intent = new Intent(this, InformationConfirmationActivity.class);
			intent.putExtra("fullname", fullname);
			intent.putExtra("jztype", jztype);
			intent.putExtra("jztype_value", jztype_value);
			intent.putExtra("jztype_desc", jztype_desc);
			intent.putExtra("jftype", jftype);
			intent.putExtra("price", price);
			startActivity(intent);
			break;
		}
	}
	
	/**
	 * Runs on the worker thread started by runnable, because the HTTP call blocks. It reports its
	 * outcome only through handler messages.
	 */
	private void getUserSignupInfo(){
		if (dialog == null) {
			dialog = new CustomProgressDialog(this, "", R.anim.car_frame);
			dialog.show();
		}
		if(sp == null){
			sp = getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN, Context.MODE_PRIVATE);
		}
		// With no stored id, 0 is sent as the "id" parameter.
		int id = sp.getInt("id", 0);
		String urlPath = Constant.URL_SERVLET_SIGNUPSERVLET;
		String method = "getUserSignupInfo";
		Map<String, Object> params = new HashMap<String, Object>();  
        params.put("id", id);
        try {
			// The response body is decoded as GBK and must be a single JSON object.
			String message = HttpUtils.getContentBySendHttpGet(urlPath, method, params, "gbk");
			try{
				JSONObject obj = new JSONObject(message);
				// Each key is copied only when present and non-null, so absent keys keep their
				// previous values. The server's "pay" key feeds front_money.
				if(!obj.isNull("fullname")){
					fullname = obj.getString("fullname");
				}
				if(!obj.isNull("age")){
					age = obj.getInt("age");
				}
				if(!obj.isNull("gender")){
					gender = obj.getInt("gender");
				}
				if(!obj.isNull("address")){
					address = obj.getString("address");
				}
				if(!obj.isNull("idcard")){
					idcard = obj.getString("idcard");
				}
				if(!obj.isNull("telphone")){
					telphone = obj.getString("telphone");
				}
				if(!obj.isNull("jztype")){
					jztype = obj.getInt("jztype");
				}
				if(!obj.isNull("pay")){
					front_money = obj.getDouble("pay");
				}
				if(!obj.isNull("price")){
					price = obj.getDouble("price");
				}
				if(!obj.isNull("jftype")){
					jftype = obj.getInt("jftype");
				}
				if(!obj.isNull("course")){
					course = obj.getInt("course");
				}
				if(!obj.isNull("createtime")){
					createtime = obj.getString("createtime");
				}
				if(!obj.isNull("jztype_value")){
					jztype_value = obj.getString("jztype_value");
				}
				if(!obj.isNull("jztype_desc")){
					jztype_desc = obj.getString("jztype_desc");
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = new Message();
			msg.what = -1;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Wraps the fetch so onCreate can run it off the main thread.
	 */
	Runnable runnable = new Runnable() {  
        @Override  
        public void run() {  
        	getUserSignupInfo();  
        }  
    };
    
    /**
     * Created during construction on the main thread, so messages are handled on the UI thread. A
     * message with what 1 means data loaded, what -1 that the fetch failed, and what 2 means
     * signup completed.
     */
    private Handler handler = new Handler() {
    	public void handleMessage(Message msg) {
    		switch(msg.what){
    		case 1:
    			// The dialog is non-null here because the fetch path creates it before the thread
    			// starts.
    			if(dialog.isShowing()){
    				dialog.dismiss();
    			}
    			tv_user_value.setText(fullname);
    			tv_age_value.setText(age != 0 ? ""+age : "");
    			tv_sex_value.setText(gender == 1 ? "男" : gender == 2 ? "女" : "");
    			tv_address_value.setText(address);
    			tv_ID_value.setText(idcard);
    			tv_phone_value.setText(telphone);
    			tv_drive_type_value.setText(jztype_value);
    			tv_price_value.setText(""+price);
    			tv_front_money_value.setText(""+front_money);
    			tv_signup_time_value.setText(createtime);
    			tv_class_type_value.setText(jztype_desc);
    			// Repeats the deposit lock from onCreate, now using the front_money value read
    			// from the server.
    			if(front_money > 0){
    				iv_choose_drive_type.setEnabled(false);
    				iv_choose_drive_type.setVisibility(View.GONE);
    				rl_drive_type.setEnabled(false);
    			}
    			break;
    		case -1:
    			if(dialog.isShowing()){
    				dialog.dismiss();
    			}
    			Toast.makeText(MySignupInfoActivity.this, "数据获取异常", Toast.LENGTH_SHORT).show();
    			break;
    		case 2:
    			// Message 2 arrives from the broadcast receiver, so the screen closes after signup
    			// completes elsewhere.
    			finish();
    			break;
    		}
    	}
	};
	
	@Override
	public void onDestroy() {  
       super.onDestroy();  
       // Must pair with registerBoradcastReceiver, because a receiver left registered on a
       // destroyed activity is reported by Android as leaked.
       unregisterReceiver(mBroadcastReceiver);  
    }
	
	public void registerBoradcastReceiver(){
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("complete_signup");
        //注册广播     
        registerReceiver(mBroadcastReceiver, myIntentFilter); 
    }
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context cxt, Intent intent) {
			String action = intent.getAction();
	        // Only this action is in the filter; it is forwarded as message 2 so that finish runs
	        // through the handler.
	        if(action.equals("complete_signup")){
	        	Message msg = new Message();
				msg.what = 2;
				handler.sendMessage(msg);
	        }
		}       
    };
}
