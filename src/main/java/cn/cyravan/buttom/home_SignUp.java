/*
 * Shows the sign-up tab. On creation it checks for a stored user id, then a background thread
 * fetches the user's sign-up record from the server and hands the outcome to a Handler, which
 * switches between the registration button and the completed-signup button. Fields filled by that
 * fetch are later passed as extras to MySignupInfoActivity, and some are also copied into shared
 * preferences. A broadcast receiver, registered in onCreateView and removed in onDestroy, reruns
 * the fetch when sign-up or login completes. Other rows open their activities or a call dialog.
 */
package cn.cyravan.buttom;

import android.annotation.SuppressLint;
import android.app.Fragment;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyravan.R;
import cn.cyravan.ui.ApplytempIDAcitivity;
import cn.cyravan.ui.DisplaySignUpNoticeAcitivity;
import cn.cyravan.ui.InformationConfirmationActivity;
import cn.cyravan.ui.Login2Activity;
import cn.cyravan.ui.MySignupInfoActivity;
import cn.cyravan.ui.PhysicalExaminationAcitivity;
import cn.cyravan.ui.TakePictureIntroduceAcitivity;
import cn.cyravan.utils.Constant;
import cn.cyravan.utils.HttpUtils;
import cn.cyravan.utils.custom.CustomDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class home_SignUp extends Fragment implements View.OnClickListener{
	private Context mContext;
	private LinearLayout fr_telephone;
	private Button registration;
	private Button bt_complete_signup;
	private RelativeLayout locally_rl_information;
	private RelativeLayout locally_rl_information3;
	private TextView ac_information_Registration_required;
	private RelativeLayout rl_apply_temp_id;
	/**
	 * Opened lazily by whichever background thread reaches it first; both threads check for null
	 * before use.
	 */
	SharedPreferences sp;
	String fullname;
	int age;
	/**
	 * -1 is kept when the server record carries no gender value.
	 */
	int gender=-1;
	String address;
	String idcard;
	String telphone;
	int jztype;
	double price;
	/**
	 * Filled from the server's "pay" key; stays 0 when that key is absent.
	 */
	double front_money = 0;
	int jftype;
	/**
	 * Empty rather than null until a sign-up record supplies it.
	 */
	String createtime = "";
	/**
	 * Set true only when the server answers completed_signup with "yes" in any letter case.
	 */
	boolean isSignupOK = false;
	String jztype_value;
	String jztype_desc;
	String service_tel;
	/**
	 * These two defaults apply until the server sends max_course and remove_fee; only server-sent
	 * values are written to preferences.
	 */
	int max_course = 24;
	float remove_fee = 0.2f;
	double course;
	int jfstatus;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_sign_up, container, false);
		mContext = getActivity();
		initView(v);
		// Open the login screen when no user id is stored yet
		new Thread(new Runnable(){
			public void run(){
				if(sp == null){
					sp = getActivity().getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN, Context.MODE_PRIVATE);
			    }
				// 0 is the getInt default, meaning no id has been saved.
				int id = sp.getInt("id", 0);
			    if(id == 0){
			    	Intent intent = new Intent(getActivity(),Login2Activity.class);
					startActivity(intent);
				}
			}
		}).start();
		// The fetch runs off the UI thread because getContentBySendHttpGet returns the response
		// body directly, blocking until the request finishes; its outcome comes back through
		// handler.
		new Thread(runnable).start();
		registerBoradcastReceiver();
		return v;
	}

	private void initView(View v) {
		fr_telephone = (LinearLayout) v.findViewById(R.id.fr_consultation_time_telephone);
		
		registration = (Button) v.findViewById(R.id.sign_btn_key_registration);
		bt_complete_signup = (Button) v.findViewById(R.id.bt_complete_signup);
		
		locally_rl_information = (RelativeLayout) v.findViewById(R.id.fr_locally_Registration_rl_information);
		locally_rl_information3 = (RelativeLayout) v.findViewById(R.id.fr_locally_Registration_rl_information3);
		
		fr_telephone.setOnClickListener(this);
		registration.setOnClickListener(this);
		bt_complete_signup.setOnClickListener(this);
		
		locally_rl_information.setOnClickListener(this);
		locally_rl_information3.setOnClickListener(this);
		ac_information_Registration_required=(TextView) v.findViewById(R.id.ac_information_Registration_required);
		ac_information_Registration_required.setOnClickListener(this);
		rl_apply_temp_id = (RelativeLayout) v.findViewById(R.id.rl_apply_temp_id);
		rl_apply_temp_id.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ac_information_Registration_required:
			Intent intent0=new Intent(getActivity(), DisplaySignUpNoticeAcitivity.class);
			startActivity(intent0);
		  break;
		case R.id.fr_locally_Registration_rl_information:
			Intent intent3=new Intent(getActivity(), PhysicalExaminationAcitivity.class);
			startActivity(intent3);
			break;
		case R.id.fr_locally_Registration_rl_information3:
			Intent intent2=new Intent(getActivity(), TakePictureIntroduceAcitivity.class);
			startActivity(intent2);
			break;
		case R.id.rl_apply_temp_id:
			Intent intent4=new Intent(getActivity(), ApplytempIDAcitivity.class);
			startActivity(intent4);
			break;
		case R.id.fr_consultation_time_telephone:
			showAlertDialog();
		    break;
		case R.id.sign_btn_key_registration:
			Intent intent1 = new Intent();
			intent1.setClass(mContext, InformationConfirmationActivity.class);
			startActivity(intent1);
			break;
		// Forwards the values last loaded by getUserSignupInfo; before any successful fetch these
		// are the field defaults (null strings, 0, gender -1, empty createtime).
		case R.id.bt_complete_signup:
			Intent intent = new Intent();
			intent.putExtra("fullname", fullname);	
			intent.putExtra("age", age);	
			intent.putExtra("gender", gender);	
			intent.putExtra("address", address);	
			intent.putExtra("idcard", idcard);	
			intent.putExtra("telphone", telphone);	
			intent.putExtra("jztype", jztype);	
			intent.putExtra("price", price);	
			intent.putExtra("jftype", jftype);	
			intent.putExtra("front_money", front_money);	
			intent.putExtra("createtime", createtime);
			intent.putExtra("jztype_value", jztype_value);
			intent.putExtra("jztype_desc", jztype_desc);
			intent.setClass(mContext, MySignupInfoActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	/**
	 * The positive button dials only when a service number has arrived with the sign-up record,
	 * otherwise it just closes the dialog; ACTION_CALL places the call directly and needs the
	 * CALL_PHONE permission.
	 */
	private void showAlertDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setMessage("学车平台在线咨询时间为08:00~20:00，确认拨打电话进行咨询?");
		builder.setTitle("提示");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						if (service_tel != null && !service_tel.equals("")) {
							Intent intent = new Intent(Intent.ACTION_CALL);
							Uri data = Uri.parse("tel:" + service_tel);
							intent.setData(data);
							startActivity(intent);
						}
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	   
	/**
	 * Turns the two broadcasts into handler messages: complete_signup becomes 4 and complete_login
	 * becomes 3, so both are acted on in handleMessage.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
	    	@Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            if(action.equals("complete_signup")){
	            	Message msg = new Message();
	        		msg.what = 4;
	        		handler.sendMessage(msg);
	            } else if(action.equals("complete_login")){
	            	Message msg = new Message();
	        		msg.what = 3;
	        		handler.sendMessage(msg);
	            }
	        }
	    };
	         
	    /**
	     * Listens for exactly the two actions onReceive handles; each registration is paired with
	     * one unregisterReceiver call, in onDestroy or handler case 3.
	     */
	    public void registerBoradcastReceiver(){
	        IntentFilter myIntentFilter = new IntentFilter();
	        myIntentFilter.addAction("complete_signup");
	        myIntentFilter.addAction("complete_login");
	        //注册广播        
	        getActivity().registerReceiver(mBroadcastReceiver, myIntentFilter);
	    }
	    
	    @Override
		public void onDestroy() {
	    	super.onDestroy();
	    	 //注销广播 
	    	getActivity().unregisterReceiver(mBroadcastReceiver);
		}
	    
	    /**
	     * Runs on the looper of the thread that created the fragment, so view changes happen there
	     * rather than on the fetch thread. Codes: 1 signed up, 2 not signed up, 3 login finished,
	     * 4 sign-up finished, -1 request failed.
	     */
	    private Handler handler = new Handler(){
			@SuppressLint("NewApi")
			public void handleMessage(Message msg) {
				// an answer that comes after the fragment was detached has no screen left
				if (getActivity() == null) {
					return;
				}
				switch (msg.what) {
				case 1:
					bt_complete_signup.setVisibility(View.VISIBLE);
					registration.setVisibility(View.GONE);
					// sent from the UI thread, once the drawer has registered for it
					Intent intentAction = new Intent();
					intentAction.setAction("get_fullname");
					intentAction.putExtra("fullname", fullname);
					getActivity().sendBroadcast(intentAction);
					break;
				case 2:
					bt_complete_signup.setVisibility(View.GONE);
					registration.setVisibility(View.VISIBLE);
					break;
				case 3:
					// Refetch, because a new login can store a different id.
					new Thread(runnable).start();
					// already registered in onCreateView: registered twice, each broadcast would come twice
					getActivity().unregisterReceiver(mBroadcastReceiver);
					registerBoradcastReceiver();
					break;
				case 4:
					// Refetch so the buttons switch once the server reports the finished sign-up.
					new Thread(runnable).start();
					break;
				case -1:
					Toast.makeText(getActivity(), "数据获取失败", Toast.LENGTH_SHORT).show();
					break;
				}
			};
		};
		
		/**
		 * Shared task started by onCreateView and handler cases 3 and 4; each start uses a new
		 * thread, so two fetches can overlap and write the same fields.
		 */
		Runnable runnable = new Runnable() {
	        public void run() {
	        	getUserSignupInfo();
	        }
	    };
	    
	    /**
	     * Sends a GET with the stored id (0 if none) and gbk encoding, parses the JSON reply, and
	     * copies each non-null key into its field. For example,
	     * {"completed_signup":"YES","price":3000} sets isSignupOK, sets price to 3000.0, leaves
	     * the other fields unchanged, saves is_signup as true and sends message 1.
	     */
	    private void getUserSignupInfo(){
	    	if(sp == null){
				sp = getActivity().getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN, Context.MODE_PRIVATE);
		    }
			int id = sp.getInt("id", 0);
			String urlPath = Constant.URL_SERVLET_SIGNUPSERVLET;
			String method = "getUserSignupInfo";
			Map<String, Object> params = new HashMap<String, Object>(); 
			params.put("id", id);
			try {
				String message = HttpUtils.getContentBySendHttpGet(urlPath,
						method, params,"gbk");
				// A reply that is not valid JSON is only logged here. Execution continues, so
				// is_signup is still saved and message 1 or 2 is sent based on the current flag.
				try {
					JSONObject obj = new JSONObject(message);
					String result = null;
					if(!obj.isNull("completed_signup")){
						result = obj.getString("completed_signup");
						}
					// Any other value, or a missing key, leaves every field untouched.
					if (result!=null && result.equalsIgnoreCase("yes")) {
						isSignupOK = true;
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
							// commit() writes synchronously, which blocks only this fetch thread.
							sp.edit().putInt("jftype", jftype).commit();
						}
						if(!obj.isNull("course")){
							course = obj.getDouble("course");
							// Stored as a float because SharedPreferences has no double type, so
							// precision beyond float is lost.
							sp.edit().putFloat("course", (float)course).commit();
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
						if(!obj.isNull("service_tel")){
							service_tel = obj.getString("service_tel");
							sp.edit().putString("service_tel", service_tel).commit();
						}
						if(!obj.isNull("max_course")){
							max_course = obj.getInt("max_course");
							sp.edit().putInt("max_course", max_course).commit();
						}
						if(!obj.isNull("jfstatus")){
							jfstatus = obj.getInt("jfstatus");
							sp.edit().putInt("jfstatus", jfstatus).commit();
						}
						if(!obj.isNull("remove_fee")){
							// The value is read as a string and parsed, so "0.15" gives 0.15f. A
							// non-numeric value throws NumberFormatException, which reaches the
							// outer catch: is_signup is not saved and message -1 is sent.
							remove_fee = Float.parseFloat(obj.getString("remove_fee"));
							sp.edit().putFloat("remove_fee", remove_fee).commit();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Saved after every reply that was read, including one that failed JSON parsing.
				sp.edit().putBoolean("is_signup", isSignupOK).commit();
				if(isSignupOK){
					Message msg = new Message();
	        		msg.what = 1;
	        		handler.sendMessage(msg);
				}else{
					Message msg = new Message();
	        		msg.what = 2;
	        		handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(-1);
			}
	    }
}
