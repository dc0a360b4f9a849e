/*
 * Shows one coach's profile from the launching intent, the latest customer comment, a favorite
 * toggle, a call button and a four-day booking grid, and submits a booking that can lead on to
 * WeChat payment. Each network call runs on its own worker thread through HttpUtils, and its
 * result reaches the main thread as a Message code; the handler's switch turns every code into UI
 * changes. onCreate starts three requests together: the comment, the favorite state and the fee
 * table. A fee result of 10 starts the schedule request, and its result 8 rebuilds the four day
 * tables through OrderDay, which receives the handler and subcribedMap; the booking request later
 * reads the chosen OrderGood entries from that map. The worker threads write the comment fields,
 * fee map, time lists and work hours, and the handler reads them after the matching message
 * arrives.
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
import android.graphics.drawable.Drawable;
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
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyravan.R;
import cn.cyravan.common.OrderDay;
import cn.cyravan.common.OrderGood;
import cn.cyravan.utils.CircleImageView;
import cn.cyravan.utils.Constant;
import cn.cyravan.utils.HttpUtils;
import cn.cyravan.utils.Utils;
import cn.cyravan.utils.custom.CustomDialog;
import cn.cyravan.view.CustomProgressDialog;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoachDetailsActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Sum of ratings; initView divides it by service_num with integer division to get the
	 * whole-star average.
	 */
	int star_num;
	
	/**
	 * Count of services; zero skips the division and shows the zero-star layout.
	 */
	int service_num;
	
	int driver_age;
	
	ImageView iv_back;
	
	RelativeLayout rl_comment;
	
	Button bt_right_now_order;
	
	Button bt_contact_coach;
	
	Button bt_collect_coach;
	
	String name;
	
	String car;
	
	String kemu;
	
	/**
	 * sname and saddress are shown together as "sname(saddress)".
	 */
	String sname;
	
	//训练费用
	double trainning_fee;
	
	String saddress;
	
	/**
	 * details, date, star and user_telphone are filled from the first comment by
	 * getTeacherComments and shown by handler case 2.
	 */
	String details;
	
	String date;
	
	int star;
	
	TextView bt_order_day1;
	
	TextView bt_order_day2;
	
	TextView bt_order_day3;
	
	TextView bt_order_day4;
	
	View v_order_day1;
	
	View v_order_day2;
	
	View v_order_day3;
	
	View v_order_day4;
	
	TableLayout tl_order_day1;
	
	TableLayout tl_order_day2;
	
	TableLayout tl_order_day3;
	
	TableLayout tl_order_day4;
	
	LinearLayout ll_order_day1;
	
	LinearLayout ll_order_day2;
	
	LinearLayout ll_order_day3;
	
	LinearLayout ll_order_day4;
	
	TextView tv_customer_name;
	
	TextView tv_comment_datetime;
	
	TextView tv_comment;
	
	ImageView iv_customer_star0;
	
	ImageView iv_customer_star1;
	
	ImageView iv_customer_star2;
	
	ImageView iv_customer_star3;
	
	ImageView iv_customer_star4;
	
	TextView tv_show_none_comments;
	
	CircleImageView iv_coach_head;

	/**
	 * The coach rating uses five pairs; for each position k, initView hides either iv_coach_stark
	 * or iv_coach_starkk, so exactly one view of each pair stays visible.
	 */
	ImageView iv_coach_star0;
	
	ImageView iv_coach_star00;
	
	ImageView iv_coach_star1;
	
	ImageView iv_coach_star11;
	
	ImageView iv_coach_star2;
	
	ImageView iv_coach_star22;
	
	ImageView iv_coach_star3;
	
	ImageView iv_coach_star33;
	
	ImageView iv_coach_star4;
	
	ImageView iv_coach_star44;
	
	TextView tv_coach_name;
	
	TextView tv_drive_age;
	
	TextView tv_drive_type;
	
	TextView tv_coach_address;
	
	TextView tv_car_type;
	
	/**
	 * Read from the intent but unused by the request methods, which read "tid" from the intent
	 * again.
	 */
	int tid;
	
	/**
	 * Assigned in onCreate only after the worker threads have started, so getTeacherServiceInfo
	 * creates it itself when it is still null.
	 */
	SharedPreferences sp;
	
	/**
	 * Created in onCreate before any worker starts, so the lazy creation in each request method is
	 * skipped on the normal path.
	 */
	private CustomProgressDialog dialog;
	
	/**
	 * Set by getTeacherServiceInfo as "HH:00:00"; a later row in the response overwrites an
	 * earlier one.
	 */
	String work_start_time;
	
	String work_end_time;
	
	/**
	 * Start times returned under starttime_self, starttime_else and relax_starttime; all three
	 * lists are replaced on every schedule load and handed to OrderDay.
	 */
	List<String> datetimes_self;
	
	List<String> datetimes_else;
	
	List<String> relaxDatetimes;
	
	/**
	 * Replaced with an empty map by handler case 8 before the tables are rebuilt, so earlier
	 * selections are dropped on every redraw.
	 */
	Map<String,OrderGood> subcribedMap;
	
	/**
	 * Fee table copied key by key from the server's JSON object; both keys and values are kept as
	 * strings.
	 */
	Map<String,String> trainingFees;
	
	String coach_telphone;
	
	/**
	 * Intent default is 4; booking labels 4 as "C1" and any other value as "C2".
	 */
	int license_type;
	
	//微信支付相关
	String out_trade_no; //订单号

	/**
	 * Built by doDBOperationsWhenResume, sent with the booking, and passed to WXPayActivity by
	 * case 12.
	 */
	String detail;//消息详情(预约xxx教练)
	
	/**
	 * Loaded from the "course" preference, default 24, and passed to every OrderDay.
	 */
	float remaining_course;//剩余课时
	
	/**Handler*/
	@SuppressLint("NewApi")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// No method in this class posts codes 0, 1 or 14; the handler is also handed to
			// OrderDay.
			switch (msg.what) {
			case 2:
				//查找到评论内容
				if (dialog.isShowing()) {
				dialog.dismiss();
				}
				rl_comment.setVisibility(RelativeLayout.VISIBLE);
				tv_show_none_comments.setVisibility(TextView.GONE);
				tv_comment_datetime.setText(date);
				// An 11-character value keeps characters 0 to 2, adds four asterisks, then keeps
				// characters 7 to 10, so the length stays 11; any other length is shown unchanged.
				if(user_telphone != null && !user_telphone.equals("") && user_telphone.length() == 11){//设置手机号的隐私保护，中间四位用*替换
					user_telphone = user_telphone.substring(0, 3) + "****" + user_telphone.substring(7);
				}
				tv_customer_name.setText(user_telphone);
				tv_comment.setText(details);
				
				// For a rating k from 0 to 4 the first k views get drawable1 and the rest
				// drawable0; any other value, negative ones included, falls to the last branch and
				// lights all five.
				Drawable drawable0 = getResources().getDrawable(R.drawable.saturn__topic_detail_toolbar_favor_icon);
				Drawable drawable1 = getResources().getDrawable(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);
				if(star == 0){
					iv_customer_star0.setImageDrawable(drawable0);
					iv_customer_star1.setImageDrawable(drawable0);
					iv_customer_star2.setImageDrawable(drawable0);
					iv_customer_star3.setImageDrawable(drawable0);
					iv_customer_star4.setImageDrawable(drawable0);
				}else if(star == 1){
					iv_customer_star0.setImageDrawable(drawable1);
					iv_customer_star1.setImageDrawable(drawable0);
					iv_customer_star2.setImageDrawable(drawable0);
					iv_customer_star3.setImageDrawable(drawable0);
					iv_customer_star4.setImageDrawable(drawable0);
				}else if(star == 2){
					iv_customer_star0.setImageDrawable(drawable1);
					iv_customer_star1.setImageDrawable(drawable1);
					iv_customer_star2.setImageDrawable(drawable0);
					iv_customer_star3.setImageDrawable(drawable0);
					iv_customer_star4.setImageDrawable(drawable0);
				}else if(star == 3){
					iv_customer_star0.setImageDrawable(drawable1);
					iv_customer_star1.setImageDrawable(drawable1);
					iv_customer_star2.setImageDrawable(drawable1);
					iv_customer_star3.setImageDrawable(drawable0);
					iv_customer_star4.setImageDrawable(drawable0);
				}else if(star == 4){
					iv_customer_star0.setImageDrawable(drawable1);
					iv_customer_star1.setImageDrawable(drawable1);
					iv_customer_star2.setImageDrawable(drawable1);
					iv_customer_star3.setImageDrawable(drawable1);
					iv_customer_star4.setImageDrawable(drawable0);
				}else{
					iv_customer_star0.setImageDrawable(drawable1);
					iv_customer_star1.setImageDrawable(drawable1);
					iv_customer_star2.setImageDrawable(drawable1);
					iv_customer_star3.setImageDrawable(drawable1);
					iv_customer_star4.setImageDrawable(drawable1);
				}
				break;
			// Posted when the server returns an empty array.
			case 3:
				//没有找到评论内容
				if (dialog.isShowing()) {
				dialog.dismiss();
				}
				rl_comment.setVisibility(RelativeLayout.GONE);
				tv_show_none_comments.setVisibility(TextView.VISIBLE);
				break;
			// The "collected" tag set here is what onClick reads to choose cancel over add on the
			// next tap.
			case 4:	
				//收藏教练成功
				if (dialog.isShowing()) {
					dialog.dismiss();
					}	
				bt_collect_coach.setBackgroundResource(R.color.orange);
				bt_collect_coach.setTag("collected");
				bt_collect_coach.setText("取消收藏");
				Toast.makeText(CoachDetailsActivity.this, "成功收藏", Toast.LENGTH_SHORT).show();
				break;
			case 5:
				//取消收藏教练
				if (dialog.isShowing()) {
					dialog.dismiss();
					}
				bt_collect_coach.setBackgroundResource(R.color.my_app_blue);
				bt_collect_coach.setTag("no_collected");
				bt_collect_coach.setText("收藏教练");
				Toast.makeText(CoachDetailsActivity.this, "成功取消", Toast.LENGTH_SHORT).show();
				break;
			case -2:
				//收藏教练失败
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				Toast.makeText(CoachDetailsActivity.this, "收藏失败", Toast.LENGTH_SHORT).show();
				break;
			case -3:
				//取消收藏失败
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				Toast.makeText(CoachDetailsActivity.this, "取消失败", Toast.LENGTH_SHORT).show();
				break;
			// Codes 6 and 7 come from judgeIsFavoritesTeacher at startup and set the same button
			// states as 4 and 5, with no toast.
			case 6:
				//该教练已被收藏
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				bt_collect_coach.setBackgroundResource(R.color.orange);
				bt_collect_coach.setTag("collected");
				bt_collect_coach.setText("取消收藏");
				break;
			case 7:
				//该教练未被收藏
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				bt_collect_coach.setBackgroundResource(R.color.my_app_blue);
				bt_collect_coach.setTag("no_collected");
				bt_collect_coach.setText("收藏教练");
				break;
			// The fee table loaded with entries, so the schedule is fetched next; the broadcast
			// receiver and case 12 reach this point through getTrainingFeeRunnable.
			case 10:
				if(dialog != null){
					dialog.show();
				}
				dialog.setContent(getResources().getString(R.string.loading));
				new Thread(getTeacherServiceInfoRunnable).start();
				break;
			case 8:
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				// Each of the four calls builds an OrderDay for its day constant, all sharing this
				// new map; the order button is disabled again once the tables are rebuilt.
				subcribedMap = new HashMap<String,OrderGood>();
				initOrderDayViewNewMethod(DAY1);
				initOrderDayViewNewMethod(DAY2);
				initOrderDayViewNewMethod(DAY3);
				initOrderDayViewNewMethod(DAY4);	
				bt_right_now_order.setEnabled(false);
				bt_right_now_order.setBackgroundColor(getResources().getColor(R.color.lightgrey));
				bt_right_now_order.setTextColor(getResources().getColor(R.color.grey));
				break;
			case 9:
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				Toast.makeText(CoachDetailsActivity.this, "该教练没有空闲时间", Toast.LENGTH_SHORT).show();
				break;
			// The fee table came back empty, so the schedule is not requested and no tables are
			// drawn.
			case 11:
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				break;
			case 12://订单生成成功后：若jfstatus、jftype满足且仍有学时，重新获取训练费用；否则直接启动微信支付，付款
				if (dialog.isShowing()) {
				dialog.dismiss();
				}
				// The "course" value read here is what doDBOperationsWhenResume copied from
				// "remaining_course" just before posting 12.
				int jfstatus = sp.getInt("jfstatus", 0);
				int jftype = sp.getInt("jftype", 2);
				float course = sp.getFloat("course", 0);
				if(jfstatus == 1 && jftype == 1 && course > 0){
					if(dialog != null){
						dialog.show();
					}
					dialog.setContent(getResources().getString(R.string.loading));
					new Thread(getTrainingFeeRunnable).start();
				}else{
					// Payment starts only when the booking stored an order number, the summed fee
					// is above zero and detail was built.
					if(out_trade_no != null && trainning_fee > 0 && detail != null){
						Intent intent = new Intent(CoachDetailsActivity.this, WXPayActivity.class);	
						intent.putExtra("out_trade_no", out_trade_no);
						intent.putExtra("fee", trainning_fee);
						intent.putExtra("body", "练车预约");
						intent.putExtra("detail", detail);
						startActivity(intent);	
					}
				}
				
				
				break;
			// The server rejected the booking; only the dialog is closed.
			case 13:
				if (dialog.isShowing()) {
				dialog.dismiss();
				}
				break;
			case 14:
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				buyCourse();			
				break;
			case 0:
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				bt_right_now_order.setEnabled(false);
				bt_right_now_order.setBackgroundColor(getResources().getColor(R.color.lightgrey));
				bt_right_now_order.setTextColor(getResources().getColor(R.color.grey));
				break;
			case 1:
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				bt_right_now_order.setEnabled(true);
				bt_right_now_order.setBackgroundColor(getResources().getColor(R.color.my_app_blue));
				bt_right_now_order.setTextColor(getResources().getColor(R.color.white));
				break;
			// Also reached when a favorite or booking request ends at -1, which happens when the
			// stored user id or the intent tid is 0, the response is null, or an exception was
			// caught.
			case -1:	
				if (dialog.isShowing()) {
				dialog.dismiss();
				}
				Toast.makeText(CoachDetailsActivity.this, "数据获取失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, which comes next.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ac_coach_details);
		// initView runs before the dialog exists; it also registers the broadcast receiver that
		// onDestroy unregisters.
		initView();
		dialog = new CustomProgressDialog(this,"",R.anim.car_frame);
		dialog.show();
		dialog.setContent(getResources().getString(R.string.loading));
		// The three requests run in parallel, so their messages can arrive in any order.
		new Thread(getTeacherCommentsRunnable).start();
		new Thread(judgeIsFavoritesTeacherRunnable).start();
		new Thread(getTrainingFeeRunnable).start();
		sp = getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN, Context.MODE_PRIVATE);
		// The current "course" value is copied into "remaining_course" on every open; booking
		// reads the copy and buyCourse passes both.
		remaining_course = sp.getFloat("course", 24);
		sp.edit().putFloat("remaining_course", remaining_course).commit();
	}

	/**初始化视图UI相关:控件查找与点击时间初始化等*/
	private void initView() {
		iv_back = (ImageView) findViewById(R.id.ac_map_list_iv_back);
		bt_right_now_order = (Button) findViewById(R.id.bt_right_now_order);
		// Case 1 of the handler is the only place that enables it again.
		bt_right_now_order.setEnabled(false);//选中时段后才可预约
		bt_contact_coach = (Button) findViewById(R.id.bt_contact_coach);
		bt_collect_coach = (Button) findViewById(R.id.bt_collect_coach);
		
		iv_back.setOnClickListener(this);
		bt_right_now_order.setOnClickListener(this);
		bt_contact_coach.setOnClickListener(this);
		bt_collect_coach.setOnClickListener(this);
		
		rl_comment = (RelativeLayout) findViewById(R.id.rl_comment);
		tv_comment_datetime = (TextView) findViewById(R.id.tv_comment_datetime);
		tv_customer_name = (TextView) findViewById(R.id.tv_customer_name);
		tv_comment = (TextView) findViewById(R.id.tv_comment);
		iv_customer_star0 = (ImageView) findViewById(R.id.iv_customer_star0);
		iv_customer_star1 = (ImageView) findViewById(R.id.iv_customer_star1);
		iv_customer_star2 = (ImageView) findViewById(R.id.iv_customer_star2);
		iv_customer_star3 = (ImageView) findViewById(R.id.iv_customer_star3);
		iv_customer_star4 = (ImageView)	findViewById(R.id.iv_customer_star4);
		tv_show_none_comments = (TextView) findViewById(R.id.tv_show_none_comments);
		
		// These three helpers must run before the click listeners and day tables are used, since
		// they assign the tab, table and layout fields.
		initTab();
		initTableLayout();
		initLinearLayout();
		registerBoradcastReceiver();
		iv_coach_star0 = (ImageView) findViewById(R.id.iv_coach_star0);
		iv_coach_star00 = (ImageView) findViewById(R.id.iv_coach_star00);
		iv_coach_star1 = (ImageView) findViewById(R.id.iv_coach_star1);
		iv_coach_star11 = (ImageView) findViewById(R.id.iv_coach_star11);
		iv_coach_star2 = (ImageView) findViewById(R.id.iv_coach_star2);
		iv_coach_star22 = (ImageView) findViewById(R.id.iv_coach_star22);
		iv_coach_star3 = (ImageView) findViewById(R.id.iv_coach_star3);
		iv_coach_star33 = (ImageView) findViewById(R.id.iv_coach_star33);
		iv_coach_star4 = (ImageView) findViewById(R.id.iv_coach_star4);
		iv_coach_star44 = (ImageView) findViewById(R.id.iv_coach_star44);
		
		tv_coach_name = (TextView) findViewById(R.id.tv_coach_name);
		tv_drive_age = (TextView) findViewById(R.id.tv_drive_age);
		tv_drive_type = (TextView) findViewById(R.id.tv_drive_type);
		tv_coach_address = (TextView) findViewById(R.id.tv_coach_address);
		tv_car_type = (TextView) findViewById(R.id.tv_car_type);
		
		Intent intent = getIntent();
		name = intent.getStringExtra("name");
		kemu = intent.getStringExtra("kemu");
		car = intent.getStringExtra("car");
		star_num = intent.getIntExtra("star_num", 0);
		service_num = intent.getIntExtra("service_num", 0);
		driver_age = intent.getIntExtra("driver_age", 0);
		sname = intent.getStringExtra("sname");
		saddress = intent.getStringExtra("saddress");
		tid = intent.getIntExtra("tid", 0);
		coach_telphone = intent.getStringExtra("telphone");
		license_type = intent.getIntExtra("license_type", 4);
		//教练头像控件初始化和赋值
		iv_coach_head = (CircleImageView) findViewById(R.id.iv_coach_head);
		String pic_url = intent.getStringExtra("pic_url");
		// The stored file name is appended to the server image path; a null extra becomes the text
		// "null" in the URL.
		ImageLoader.getInstance().displayImage(Constant.SERVER_IMAGE_URL_PATH+pic_url, iv_coach_head);
		tv_coach_name.setText(name);
		tv_drive_age.setText(driver_age+"年");
		tv_car_type.setText(car);
		tv_drive_type.setText(kemu);
		tv_coach_address.setText(sname+"("+saddress+")");
		// Example: star_num 14 and service_num 3 give 4, so star00 to star33 and star4 are hidden,
		// leaving star0 to star3 plus star44; 17 and 3 give 5 and keep all five single-digit
		// views.
		if(service_num == 0){
			iv_coach_star0.setVisibility(ImageView.GONE);
			iv_coach_star1.setVisibility(ImageView.GONE);
			iv_coach_star2.setVisibility(ImageView.GONE);
			iv_coach_star3.setVisibility(ImageView.GONE);
			iv_coach_star4.setVisibility(ImageView.GONE);
		}else{
			int num = star_num / service_num;
			if(num == 0){
				iv_coach_star0.setVisibility(ImageView.GONE);
				iv_coach_star1.setVisibility(ImageView.GONE);
				iv_coach_star2.setVisibility(ImageView.GONE);
				iv_coach_star3.setVisibility(ImageView.GONE);
				iv_coach_star4.setVisibility(ImageView.GONE);
			}else if(num == 1){
				iv_coach_star00.setVisibility(ImageView.GONE);
				iv_coach_star1.setVisibility(ImageView.GONE);
				iv_coach_star2.setVisibility(ImageView.GONE);
				iv_coach_star3.setVisibility(ImageView.GONE);
				iv_coach_star4.setVisibility(ImageView.GONE);
			}else if(num == 2){
				iv_coach_star00.setVisibility(ImageView.GONE);
				iv_coach_star11.setVisibility(ImageView.GONE);
				iv_coach_star2.setVisibility(ImageView.GONE);
				iv_coach_star3.setVisibility(ImageView.GONE);
				iv_coach_star4.setVisibility(ImageView.GONE);
			}else if(num == 3){
				iv_coach_star00.setVisibility(ImageView.GONE);
				iv_coach_star11.setVisibility(ImageView.GONE);
				iv_coach_star22.setVisibility(ImageView.GONE);
				iv_coach_star3.setVisibility(ImageView.GONE);
				iv_coach_star4.setVisibility(ImageView.GONE);
			}else if(num == 4){
				iv_coach_star00.setVisibility(ImageView.GONE);
				iv_coach_star11.setVisibility(ImageView.GONE);
				iv_coach_star22.setVisibility(ImageView.GONE);
				iv_coach_star33.setVisibility(ImageView.GONE);
				iv_coach_star4.setVisibility(ImageView.GONE);
			}else{
				iv_coach_star00.setVisibility(ImageView.GONE);
				iv_coach_star11.setVisibility(ImageView.GONE);
				iv_coach_star22.setVisibility(ImageView.GONE);
				iv_coach_star33.setVisibility(ImageView.GONE);
				iv_coach_star44.setVisibility(ImageView.GONE);
			}
		}
		
	}
	
	/**初始化最上方一排标签，包括距离今天最近四天的日期,以及7字型按钮平面的实例化*/
	private void initTab() {
		bt_order_day1 = (TextView) findViewById(R.id.bt_order_day1);
		bt_order_day2 = (TextView) findViewById(R.id.bt_order_day2);
		bt_order_day3 = (TextView) findViewById(R.id.bt_order_day3);
		bt_order_day4 = (TextView) findViewById(R.id.bt_order_day4);
		
		v_order_day1 = findViewById(R.id.v_order_day1);
		v_order_day2 = findViewById(R.id.v_order_day2);
		v_order_day3 = findViewById(R.id.v_order_day3);
		v_order_day4 = findViewById(R.id.v_order_day4);
		
		// Only the first date comes from the clock; each later one is the previous date plus one
		// day via Utils.getExpectedDate, all in yyyy-MM-dd.
		Date date = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String currentDate1 = df.format(date);
		String weekOfDate1 = Utils.getWeekOfDate(currentDate1);
		// Each label reads as whatever Utils.getWeekOfDate returns, followed by the date in
		// parentheses.
		bt_order_day1.setText(weekOfDate1+"("+currentDate1+")");
		
		String currentDate2= Utils.getExpectedDate(currentDate1, 1);
		String weekOfDate2 = Utils.getWeekOfDate(currentDate2);
		bt_order_day2.setText(weekOfDate2+"("+currentDate2+")");
		
		String currentDate3 = Utils.getExpectedDate(currentDate2, 1);
		String weekOfDate3 = Utils.getWeekOfDate(currentDate3);
		bt_order_day3.setText(weekOfDate3+"("+currentDate3+")");
		
		String currentDate4 = Utils.getExpectedDate(currentDate3, 1);
		String weekOfDate4 = Utils.getWeekOfDate(currentDate4);
		bt_order_day4.setText(weekOfDate4+"("+currentDate4+")");
	}
	
	/**初始化四个预约日期各自对应的表格*/
	private void initTableLayout() {
		tl_order_day1 = (TableLayout) findViewById(R.id.tl_order_day1);
		tl_order_day2 = (TableLayout) findViewById(R.id.tl_order_day2);
		tl_order_day3 = (TableLayout) findViewById(R.id.tl_order_day3);
		tl_order_day4 = (TableLayout) findViewById(R.id.tl_order_day4);
	}
	
	/**初始化每个7字型按钮对应的LineraLayout，并为各个按钮添加点击事件*/
	private void initLinearLayout() {
		ll_order_day1 = (LinearLayout) findViewById(R.id.ll_order_day1);
		ll_order_day2 = (LinearLayout) findViewById(R.id.ll_order_day2);
		ll_order_day3 = (LinearLayout) findViewById(R.id.ll_order_day3);
		ll_order_day4 = (LinearLayout) findViewById(R.id.ll_order_day4);
		
		ll_order_day1.setOnClickListener(this);
		ll_order_day2.setOnClickListener(this);
		ll_order_day3.setOnClickListener(this);
		ll_order_day4.setOnClickListener(this);
	}
	
	/**重画表格*/
	private void initOrderDayViewNewMethod(int day) {
		// Skipped until a schedule has been loaded; the OrderDay instance is not kept, so its
		// constructor does all its work.
		if (datetimes_self != null) {
			new OrderDay(this,day, handler, subcribedMap,datetimes_self, work_start_time, work_end_time, trainingFees, relaxDatetimes, datetimes_else,remaining_course);
		}
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ac_map_list_iv_back:
			finish();
			break;
		// The booking runs on a worker thread and its result code returns through the handler.
		case R.id.bt_right_now_order://立即预约按钮点击事件
			dialog.show();
			dialog.setContent(getResources().getString(R.string.doing));
			new Thread(doDBOperationsWhenResumeRunnable).start();
			break;
		case R.id.bt_contact_coach://联系教练点击事件
			showAlertDialog();
			break;
		case R.id.bt_collect_coach://收藏教练点击事件
			// The tag is set only by handler cases 4 to 7; a value other than the two checked
			// leaves the dialog shown with no request started.
			String tag = bt_collect_coach.getTag().toString();
			dialog.show();
			dialog.setContent(getResources().getString(R.string.doing));
			if(tag.equalsIgnoreCase("no_collected")){
				new Thread(addMyFavoritesTeacherRunnable).start();
	
			}else if(tag.equalsIgnoreCase("collected")){
				new Thread(cancleMyFavoritesTeacherRunnable).start();
	
			}
			break;
		// Each day case shows one table and one indicator and paints one tab orange, hiding and
		// whitening the other three.
		case R.id.ll_order_day1://预约第一天
			tl_order_day1.setVisibility(TableLayout.VISIBLE);
			tl_order_day2.setVisibility(TableLayout.GONE);
			tl_order_day3.setVisibility(TableLayout.GONE);
			tl_order_day4.setVisibility(TableLayout.GONE);
			
			v_order_day1.setVisibility(View.VISIBLE);
			v_order_day2.setVisibility(View.GONE);
			v_order_day3.setVisibility(View.GONE);
			v_order_day4.setVisibility(View.GONE);
			
			ll_order_day1.setBackgroundColor(getResources().getColor(R.color.orange));
			ll_order_day2.setBackgroundColor(getResources().getColor(R.color.white));
			ll_order_day3.setBackgroundColor(getResources().getColor(R.color.white));
			ll_order_day4.setBackgroundColor(getResources().getColor(R.color.white));
			break;
		case R.id.ll_order_day2://预约第二天
			tl_order_day1.setVisibility(TableLayout.GONE);
			tl_order_day2.setVisibility(TableLayout.VISIBLE);
			tl_order_day3.setVisibility(TableLayout.GONE);
			tl_order_day4.setVisibility(TableLayout.GONE);
			
			v_order_day2.setVisibility(View.VISIBLE);
			v_order_day1.setVisibility(View.GONE);
			v_order_day3.setVisibility(View.GONE);
			v_order_day4.setVisibility(View.GONE);
			
			ll_order_day1.setBackgroundColor(getResources().getColor(R.color.white));
			ll_order_day2.setBackgroundColor(getResources().getColor(R.color.orange));
			ll_order_day3.setBackgroundColor(getResources().getColor(R.color.white));
			ll_order_day4.setBackgroundColor(getResources().getColor(R.color.white));
			break;
		case R.id.ll_order_day3://预约第三天
			tl_order_day1.setVisibility(TableLayout.GONE);
			tl_order_day2.setVisibility(TableLayout.GONE);
			tl_order_day3.setVisibility(TableLayout.VISIBLE);
			tl_order_day4.setVisibility(TableLayout.GONE);
			
			v_order_day3.setVisibility(View.VISIBLE);
			v_order_day1.setVisibility(View.GONE);
			v_order_day2.setVisibility(View.GONE);
			v_order_day4.setVisibility(View.GONE);
			
			ll_order_day1.setBackgroundColor(getResources().getColor(R.color.white));
			ll_order_day2.setBackgroundColor(getResources().getColor(R.color.white));
			ll_order_day3.setBackgroundColor(getResources().getColor(R.color.orange));
			ll_order_day4.setBackgroundColor(getResources().getColor(R.color.white));
			break;
		case R.id.ll_order_day4://预约第四天
			tl_order_day1.setVisibility(TableLayout.GONE);
			tl_order_day2.setVisibility(TableLayout.GONE);
			tl_order_day3.setVisibility(TableLayout.GONE);
			tl_order_day4.setVisibility(TableLayout.VISIBLE);
			
			v_order_day4.setVisibility(View.VISIBLE);
			v_order_day1.setVisibility(View.GONE);
			v_order_day2.setVisibility(View.GONE);
			v_order_day3.setVisibility(View.GONE);
			
			ll_order_day1.setBackgroundColor(getResources().getColor(R.color.white));
			ll_order_day2.setBackgroundColor(getResources().getColor(R.color.white));
			ll_order_day3.setBackgroundColor(getResources().getColor(R.color.white));
			ll_order_day4.setBackgroundColor(getResources().getColor(R.color.orange));
			break;
		}
	}
	
	//点击继续预约时，向用户确认是否需要继续购买
	private void buyCourse(){
		// The positive choice opens the purchase page with both hour values, each falling back to
		// 24 or to "course" when unset.
		new AlertDialog.Builder(this).setTitle("购买学时").setMessage("您的学时已不足，是否需要购买")
		.setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();	
				Intent intent = new Intent(CoachDetailsActivity.this, MyCourseHourAcitivity.class);
				intent.putExtra("from_coach_detail_course", sp.getFloat("course", 24f));
				intent.putExtra("from_coach_detail_remaining_course", sp.getFloat("remaining_course", sp.getFloat("course", 24f)));
				startActivity(intent);
			}
		}).setNegativeButton("否", new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog, int which) {	
			 dialog.dismiss();
		 }
		}).show();
	}
	
	/**查看更多评论*/
	public void getMoreComments(View v){
		Intent intent = new Intent(this, CoachCommentsActivity.class);
		// The coach id is read from the intent again rather than the tid field.
		int tid = getIntent().getIntExtra("tid", 0);
		intent.putExtra("tid", tid);
		startActivity(intent);
	}

	/**确认后拨打教练电话进行咨询－AlertDialog的确定点击事件*/
	private void showAlertDialog() {
	    CustomDialog.Builder builder = new CustomDialog.Builder(this);
	    builder.setMessage("教练咨询时间为08:00~20:00，确认拨打电话进行咨询?");
	    builder.setTitle("提示");
	    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	// ACTION_CALL places the call directly, which Android allows only with the
	        	// CALL_PHONE permission.
	        	Intent intent = new Intent(Intent.ACTION_CALL);
	        	Uri data = Uri.parse("tel:"+coach_telphone);
	        	intent.setData(data);
	        	startActivity(intent);
	            dialog.dismiss();
	        }
	    });
	    builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	        }
	    });
	    builder.create().show();
	}
	
	String user_telphone;
	Runnable getTeacherCommentsRunnable = new Runnable() {
		@Override
		public void run() {
			getTeacherComments();
		}
	};
	/**获取该教练的一条评论,并根据服务器返回的数据情况，在handler中进行相应的提示(没有找到评论或者找到一条评论）*/
	protected void getTeacherComments() {
		// Reads only the first comment of a one-item request; results go to fields and a message
		// code, not a return value.
		if(dialog == null){
			dialog = new CustomProgressDialog(this,"",R.anim.car_frame);
			dialog.show();
		}
		int tid  = getIntent().getIntExtra("tid", 0);
		String urlPath = Constant.URL_SERVLET_TEACHERCOMMENT_SERVLET;
		String method = "getTeacherComments";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("tid", tid);
		// Requests one comment; only element 0 of the reply is read in any case.
		params.put("num", 1);
		try {
			// The reply is decoded as GBK.
			String message = HttpUtils.getContentBySendHttpGet(urlPath, method, params, "gbk");
			try {
				JSONArray array = new JSONArray(message);
				if(array != null && array.length() > 0){
						JSONObject obj = array.getJSONObject(0);
						Map<String, String> map = new HashMap<String, String>();
						if(!obj.isNull("details")){
							String details = obj.getString("details");
							CoachDetailsActivity.this.details = details;
						}
						// Each field is assigned only when present, so a missing key leaves the
						// value from any earlier call.
						if(!obj.isNull("date")){
							String date = obj.getString("date");
							CoachDetailsActivity.this.date = date;
						}
						if(!obj.isNull("star")){
							int star = obj.getInt("star");
							CoachDetailsActivity.this.star = star;
						}
						if(!obj.isNull("telphone")){
							String user_telphone = obj.getString("telphone");
							CoachDetailsActivity.this.user_telphone = user_telphone;
						}
						Message msg = new Message();
						msg.what = 2;
						handler.sendMessage(msg);
				}else{
					// A parsed array is never null here, so an empty array posts 3.
					if(array == null || array.equals("")){
						Message msg = new Message();
						msg.what = -1;
						handler.sendMessage(msg);
					}else{
						Message msg = new Message();
						msg.what = 3;
						handler.sendMessage(msg);
					}
					
				}
			} catch (JSONException e) {
				// A reply that is not a JSON array posts -1, the same as a network failure.
				e.printStackTrace();
				handler.sendEmptyMessage(-1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(-1);
		}
	}
	
	Runnable addMyFavoritesTeacherRunnable = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			int result = addMyFavoritesTeacher();
			msg.what = result;
			handler.sendMessage(msg);
		}
	};
	/**从收藏列表中取消该教练*/
	private int cancleMyFavoritesTeacher() {
		// Returns 5 on success, -3 when the server reports false, and -1 when not logged in, tid
		// is 0, the reply is null or an exception is caught.
		int result  = -1;
		if(dialog == null){
			dialog = new CustomProgressDialog(this,"",R.anim.car_frame);
			dialog.show();
		}
		SharedPreferences sp = getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN, MODE_PRIVATE);
		int uid  = sp.getInt("id", 0);
		if(uid != 0){
			int tid  = getIntent().getIntExtra("tid", 0);
			if(tid != 0){
				String urlPath = Constant.URL_SERVLET_TEACHER_SERVLET;
				String method = "cancleMyFavoritesTeacher";
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("uid", uid);
				params.put("tid", tid);		
				try {
					String message = HttpUtils.submitSendHttpPost(urlPath, method, params,"gbk");
					if(message != null){
						JSONObject object = new JSONObject(message);
						// getBoolean throws when "result" is missing; the catch below then leaves
						// -1.
						boolean state = object.getBoolean("result");
						if(state){
							result = 5;						
						}else{
							result = -3;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}
		return result;
	}
	
	Runnable cancleMyFavoritesTeacherRunnable = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			int result = cancleMyFavoritesTeacher();
			msg.what = result;
			handler.sendMessage(msg);
		}
	};
	/**添加该教练到收藏列表中*/
	private int addMyFavoritesTeacher() {
		// Same flow as the cancel request, returning 4, -2 or -1.
		int result  = -1;
		if(dialog == null){
			dialog = new CustomProgressDialog(this,"",R.anim.car_frame);
			dialog.show();
		}
		SharedPreferences sp = getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN, MODE_PRIVATE);
		int uid  = sp.getInt("id", 0);
		if(uid != 0){
			int tid  = getIntent().getIntExtra("tid", 0);
			if(tid != 0){
				String urlPath = Constant.URL_SERVLET_TEACHER_SERVLET;
				String method = "addMyFavoritesTeacher";
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("uid", uid);
				params.put("tid", tid);		
				try {
					String message = HttpUtils.submitSendHttpPost(urlPath, method, params,"gbk");					
					if(message != null){
						JSONObject object = new JSONObject(message);
						boolean state = object.getBoolean("result");
						if(state){
							result = 4;						
						}else{
							result = -2;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}
		return result;
	}
	
	Runnable judgeIsFavoritesTeacherRunnable = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			int result = judgeIsFavoritesTeacher();
			msg.what = result;
			handler.sendMessage(msg);
		}
	};
	/**判断该教练是否被收藏了*/
	private int judgeIsFavoritesTeacher() {
		// Returns 6 when already a favorite, 7 when not, and -1 otherwise; with no stored user id
		// the handler shows the data-failure toast at startup.
		int result  = -1;
		if(dialog == null){
			dialog = new CustomProgressDialog(this,"",R.anim.car_frame);
			dialog.show();
		}
		SharedPreferences sp = getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN, MODE_PRIVATE);
		int uid  = sp.getInt("id", 0);
		if(uid != 0){
			int tid  = getIntent().getIntExtra("tid", 0);
			if(tid != 0){
				String urlPath = Constant.URL_SERVLET_TEACHER_SERVLET;
				String method = "judgeIsFavoritesTeacher";
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("uid", uid);
				params .put("tid", tid);		
				try {
					String message = HttpUtils.submitSendHttpPost(urlPath, method, params,"gbk");
					if(message != null){
						JSONObject object = new JSONObject(message);
						boolean state = object.getBoolean("result");
						if(state){
							result = 6;						
						}else{
							result = 7;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}
		return result;
	}
	
	Runnable getTeacherServiceInfoRunnable = new Runnable() {
		@Override
		public void run() {
			getTeacherServiceInfo();
		}
	};
	/**获取练习的时间信息*/
	protected void getTeacherServiceInfo() {
		if(dialog == null){
			dialog = new CustomProgressDialog(this,"",R.anim.car_frame);
			dialog.show();
		}
		if(sp == null){
			sp = getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN, MODE_PRIVATE);
		}
		datetimes_self = new ArrayList<String>();//每次加载重新收集，旧表格保留旧列表
		datetimes_else = new ArrayList<String>();
		relaxDatetimes = new ArrayList<String>();
		int tid  = getIntent().getIntExtra("tid", 0);
		String urlPath = Constant.URL_SERVLET_TEACHER_SERVLET;
		String method = "getTeacherServiceInfo";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("tid", tid);
		// The stored user id, 0 when none, is sent with the coach id.
		params.put("uid", sp.getInt("id", 0));
		try {
			String message = HttpUtils.getContentBySendHttpGet(urlPath, method, params, "gbk");
			try {
				JSONArray array = new JSONArray(message);
				if(array != null && array.length() > 0){
					// Any row may carry any of the five fields; missing ones are skipped.
					for(int i = 0; i < array.length(); i++){
						JSONObject obj = array.getJSONObject(i);
						if(!obj.isNull("work_start_time")){
							work_start_time = obj.getString("work_start_time");
							// Example: "8" becomes "08:00:00" and "14" becomes "14:00:00"; a
							// non-numeric value throws NumberFormatException, which the outer
							// catch turns into -1.
							if (Integer.parseInt(work_start_time) <10) {
								work_start_time = "0"+work_start_time+":00:00";
							}else{//加上秒，保持时间格式统一
								work_start_time = work_start_time +":00:00";
							}
						}
						if(!obj.isNull("work_end_time")){
							work_end_time = obj.getString("work_end_time");
							if (Integer.parseInt(work_end_time) <10) {
								work_end_time = "0"+work_end_time+":00:00";
							}else{//加上秒，保持时间格式统一
								work_end_time = work_end_time +":00:00";
							}
						}
						if(!obj.isNull("starttime_self")){
							datetimes_self.add(obj.getString("starttime_self"));
						}
						if(!obj.isNull("starttime_else")){
							datetimes_else.add(obj.getString("starttime_else"));
						}
						if(!obj.isNull("relax_starttime")){
							String relaxDatetime = obj.getString("relax_starttime");
							relaxDatetimes.add(relaxDatetime);
						}
					}	
					//将教练的所有可以练车的时间返回给表格绘制类，在Handler中进行表格绘制
					if(work_start_time != null && work_end_time != null){
						Message msg = new Message();
						msg.what = 8;
						handler.sendMessage(msg);
					}
					return;
				}else{
					if(array == null || array.equals("")){//获取数据失败
						Message msg = new Message();
						msg.what = -1;
						handler.sendMessage(msg);
					}else{//该教练没有空闲时间
						Message msg = new Message();
						msg.what = 9;
						handler.sendMessage(msg);
					}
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
	
	
	Runnable getTrainingFeeRunnable = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			int result = getTrainingFee();
			msg.what = result;
			handler.sendMessage(msg);
		}
	};
	
	/**获取训练费用*/
	private int getTrainingFee() {
		int result  = -1;
		if(dialog == null){
			dialog = new CustomProgressDialog(this,"",R.anim.car_frame);
			dialog.show();
		}
		// The map is reused across calls and never cleared, so keys from earlier replies remain
		// unless the same key comes back.
		if(trainingFees == null){
			trainingFees = new HashMap<String, String>();
		}
		String urlPath = Constant.URL_SERVLET_TEACHER_SERVLET;
		String method = "getTrainingFee";
		// No parameters are sent, so the fee table does not depend on the coach or the user.
		Map<String, Object> params = new HashMap<String, Object>();		
		try {
			String message = HttpUtils.getContentBySendHttpGet(urlPath, method, params, "gbk");
			if(message != null){
				JSONObject obj = new JSONObject(message);
				for(Iterator<String> it = obj.keys();it.hasNext();){
					String key = it.next();
					trainingFees.put(key, obj.getString(key));
				}
				// 10 leads the handler on to the schedule load; 11 stops there.
				if(trainingFees.size() > 0){
					result = 10;
				}else{
					result = 11;
				}
			}else{
				result = -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	Runnable doDBOperationsWhenResumeRunnable = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			int result = doDBOperationsWhenResume();
			msg.what = result;
			handler.sendMessage(msg);
		}
	};
	/**点击立即预约的时候，向后台传送uid、tid、订单时间段、训练费用等信息*/
	private int doDBOperationsWhenResume() {
		if(dialog == null){
			dialog = new CustomProgressDialog(this,"",R.anim.car_frame);
			dialog.show();
		}
		SharedPreferences sp = getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN, MODE_PRIVATE);
		int uid  = sp.getInt("id", 0);
		int result  = -1;
		if(uid != 0){
			int tid  = getIntent().getIntExtra("tid", 0);
			if(tid != 0){
				String urlPath = Constant.URL_SERVLET_TEACHER_SERVLET;
				String method = "doDBOperationsWhenResume";
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("uid", uid);
				params .put("tid", tid);
				// The fee is reset and then summed from the selected slots, so a previous
				// booking's total is not carried over.
				trainning_fee =0;
				int index = 0;
				//遍历所有已选的时间段，累加训练费用并组装请求参数
				for(Iterator<String> it = subcribedMap.keySet().iterator();it.hasNext();){
					String key = it.next();
					OrderGood og = subcribedMap.get(key);
					og.getRow();
					og.getCol();
					//获取到训练费用
					int drive_type = og.getDrive_type();
					double fee = og.getDirve_type_price();
					trainning_fee += fee;
					String starttime = og.getStarttime();
					String endtime = og.getEndtime();
					params.put("starttime"+index, starttime);
					params.put("endtime"+index, endtime);
					params.put("drive_type"+index, drive_type);
					index++;
				}
				params.put("resume_course_num",index);
				int jfstatus = sp.getInt("jfstatus", 0);
				int jftype= sp.getInt("jftype", 2);
				// A local read from preferences, distinct from the field of the same name.
				float remaining_course = sp.getFloat("remaining_course", 24f);
				//jfstatus、jftype满足时，需要给服务器传送remaining_course，以及fee=0
				if(jfstatus == 1 && jftype == 1 && remaining_course >= 0){
					params.put("remaining_course", remaining_course);
					params.put("training_fee", "0");
				}else{
					params.put("training_fee", ""+trainning_fee);
				}
				String license_type_desc = "";
				if(license_type == 4){
					license_type_desc = "C1";
				}else{
					license_type_desc = "C2";
				}
				// Example: two slots and license_type 4 give "预约" + name + "教练-2学时-C1".
				detail = "预约"+name+"教练"+"-"+index+"学时-"+license_type_desc;
				params.put("detail", detail);
				params.put("kemu", kemu);
				try {
					String message = HttpUtils.submitSendHttpPost(urlPath, method, params,"gbk");
					if(message != null){
						JSONObject obj = new JSONObject(message);
						boolean success = obj.getBoolean("result");
						if(success){
							// Stored for case 12, which passes it to WXPayActivity.
							out_trade_no = obj.getString("out_trade_no");
							//减少剩余课时
							if(jfstatus == 1 && jftype == 1 && remaining_course >= 0){
								// Copies "remaining_course" into "course", which case 12 then
								// reads to choose between a fee refresh and payment.
								sp.edit().putFloat("course", remaining_course).commit();
							}
							// Any exception above leaves result at -1.
							result = 12;
						}else{
							result = 13;
						}
					}else{
						result = -1;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}			
			}
		}
		return result;
	}
	
	/**
	 * A "complete_pay_resume" broadcast reloads fees, and a code of 10 then reloads the schedule
	 * and redraws the tables.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("complete_pay_resume")){
				new Thread(getTrainingFeeRunnable).start();
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the single registration made from initView during onCreate.
		unregisterReceiver(mBroadcastReceiver);
	}
	
	/**
	 * Day numbers handed to OrderDay, one per table.
	 */
	private static final int DAY1 = 1;
	private static final int DAY2 = 2;
	private static final int DAY3 = 3;
	private static final int DAY4 = 4;
	
	public void registerBoradcastReceiver(){
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("complete_pay_resume");
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

}
