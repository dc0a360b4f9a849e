/*
 * Shows the signed-in user's followed coaches as a list that can be re-sorted, filtered and opened
 * for details. onCreate shows a progress dialog and starts a thread that reads the user id from
 * shared preferences, fetches a JSON array over HTTP and appends one map per coach to listdata.
 * The thread reports back through handler with code 1 (rows loaded), 0 (no rows or no user) or -1
 * (error). The handler closes the dialog, switches between the list and the empty view, and for
 * code 1 applies the reputation order. Sort tabs reorder listdata in place, while the filter
 * dialog builds a separate list and only swaps the adapter.
 */
package cn.cyravan.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyravan.R;
import cn.cyravan.adapter.MapListAdapter;
import cn.cyravan.utils.Constant;
import cn.cyravan.utils.HttpUtils;
import cn.cyravan.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionCoach_ListActivity extends Activity implements View.OnClickListener {

	/**
	 * Sort tabs. onClick colours the last one tapped orange and the other two black38_text.
	 */
	private TextView tv_popularity, tv_reputation, tv_drive_age;
	private ImageView iv_back;
	TextView  tv_my_favorites_coaches; 

	/**
	 * One map per coach, keyed by the JSON field names plus UserPortrait. It is null until the
	 * loader thread creates it. Sorting reorders it in place, and filtering reads it without
	 * changing it.
	 */
	private List<Map<String, Object>> listdata;
	private ListView coachinglist; // 教练列表
	private CustomProgressDialog dialog;
	private Context mContext;
	
	/**
	 * Indicators beside the sort tabs. onClick leaves exactly one visible, the one for the active
	 * sort.
	 */
	private ImageButton bt_map_list_reputation, bt_map_list_popularity,
			bt_map_list_drive_age;
	
	/**
	 * Empty-state view shown in place of the list whenever the row set being shown is empty.
	 */
	private RelativeLayout rl_not_found_any_schools;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ac_my_favorites_coach_list);
		initView();
		
		// Opening a coach copies the row's fields into extras for CoachDetailsActivity. The
		// Integer unboxing casts need those keys present in the row. The loader always sets
		// star_num and service_num, defaulting them to 0, but sets id, driver_age and license_type
		// only when the JSON has them.
		coachinglist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				//get the information from selected row
				HashMap<String, Object> map = (HashMap<String, Object>) (coachinglist
						.getItemAtPosition(position));
				
				String name = (String) map.get("name");
				String kemu = (String) map.get("kemu");
				int star_num = (Integer) map.get("star_num");
				int service_num = (Integer) map.get("service_num");
				int driver_age = (Integer) map.get("driver_age");
				String sname  = (String) map.get("sname");
				String saddress = (String) map.get("saddress");
				String car = (String) map.get("car");
				String telphone = (String) map.get("telphone");
				int license_type = (Integer) map.get("license_type");
				String pic_url = (String) map.get("pic_url");
				
				
				Intent intent = new Intent();
				int tid = (Integer) map.get("id");
				intent.putExtra("tid", tid);
				intent.putExtra("name", name);
				intent.putExtra("kemu",kemu);
				intent.putExtra("car", car);
				intent.putExtra("telphone", telphone);
				intent.putExtra("star_num", star_num);
				intent.putExtra("service_num", service_num);
				intent.putExtra("driver_age", driver_age);
				intent.putExtra("sname", sname);
				intent.putExtra("saddress", saddress);
				intent.putExtra("license_type", license_type);
				intent.putExtra("pic_url",pic_url);
				intent.setClass(mContext, CoachDetailsActivity.class);
				
				startActivity(intent); 
				
				

			}
			});
		
		// The dialog is assigned here on the UI thread before the thread starts, so the null check
		// in getMyFavoritesTeachers finds it already set.
		dialog = new CustomProgressDialog(this, "", R.anim.car_frame);
		dialog.show();

		
		// The HTTP call and JSON parsing run on this thread, and results reach the views only
		// through handler.
		new Thread(getMyFavoritesTeachersRunnable).start();
	}

	private void initView() {
		// mContext is set here, and the item listener needs it for the Intent.
		mContext = this;
		coachinglist = (ListView) findViewById(R.id.ac_map_list_Coachinglist);
		rl_not_found_any_schools = (RelativeLayout) findViewById(R.id.rl_not_found_any_schools);
		iv_back = (ImageView) findViewById(R.id.ac_map_list_iv_back);
		tv_my_favorites_coaches = (TextView) findViewById(R.id.tv_my_favorites_coaches);
		
		tv_reputation = (TextView) findViewById(R.id.ac_map_list_reputation);
		tv_popularity = (TextView) findViewById(R.id.ac_map_list_popularity);
		tv_drive_age = (TextView) findViewById(R.id.ac_map_list_drive_age);
		iv_back.setOnClickListener(this);
		tv_reputation.setOnClickListener(this);
		tv_popularity.setOnClickListener(this);
		tv_drive_age.setOnClickListener(this);

		bt_map_list_reputation = (ImageButton) findViewById(R.id.bt_map_list_reputation);
		bt_map_list_popularity = (ImageButton) findViewById(R.id.bt_map_list_popularity);
		bt_map_list_drive_age = (ImageButton) findViewById(R.id.bt_map_list_drive_age);
	}

	@Override
	public void onClick(View v) {
		// Each tab sorts first and then restyles. Because the sort replaces the adapter with one
		// over all of listdata, tapping a tab after filtering shows every row again.
		switch (v.getId()) {
		case R.id.ac_map_list_iv_back:
			finish();
			break;
		case R.id.ac_map_list_reputation:
			sortByReputation();
			tv_reputation.setTextColor(getResources().getColor(R.color.orange));
			tv_drive_age.setTextColor(getResources().getColor(R.color.black38_text));
			tv_popularity.setTextColor(getResources().getColor(R.color.black38_text));
			bt_map_list_reputation.setVisibility(View.VISIBLE);
			bt_map_list_popularity.setVisibility(View.GONE);
			bt_map_list_drive_age.setVisibility(View.GONE);
			break;
		case R.id.ac_map_list_popularity:
			sortByPopularity();
			tv_popularity.setTextColor(getResources().getColor(R.color.orange));
			tv_drive_age.setTextColor(getResources().getColor(R.color.black38_text));
			tv_reputation.setTextColor(getResources().getColor(R.color.black38_text));
			bt_map_list_reputation.setVisibility(View.GONE);
			bt_map_list_popularity.setVisibility(View.VISIBLE);
			bt_map_list_drive_age.setVisibility(View.GONE);
			break;
		case R.id.ac_map_list_drive_age:
			sortByDirveAge();
			tv_drive_age.setTextColor(getResources().getColor(R.color.orange));
			tv_popularity.setTextColor(getResources().getColor(R.color.black38_text));
			tv_reputation.setTextColor(getResources().getColor(R.color.black38_text));
			bt_map_list_reputation.setVisibility(View.GONE);
			bt_map_list_popularity.setVisibility(View.GONE);
			bt_map_list_drive_age.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	// Sort by driving age.
	public void sortByDirveAge() {
		Comparator<Map<String, Object>> itemComparator = new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> info1, Map<String, Object> info2) {
				int age1 = (Integer) info1.get("driver_age");
				int age2 = (Integer) info2.get("driver_age");

				// Descending driving age: a larger driver_age comes first, e.g. 12 before 5.
				return age1 > age2 ? -1 : (age1 == age2 ? 0 : 1);
			}
		};
		// Collections.sort is stable, so equal ages keep their previous relative order.
		Collections.sort(listdata, itemComparator);
		coachinglist.setAdapter(new MapListAdapter(this, listdata));
	}

	/**
	 * Orders coaches by average rating, highest first. The handler also uses it as the first order
	 * after loading.
	 */
	public void sortByReputation() {
		Comparator<Map<String, Object>> itemComparator = new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> info1, Map<String, Object> info2) {
				int good_comments_time1 = (Integer) info1.get("star_num");
				int good_comments_time2 = (Integer) info2.get("star_num");
				int coaching_time1 = (Integer) info1.get("service_num");
				int coaching_time2 = (Integer) info2.get("service_num");
				// Coaches with a service_num of 0 cannot be averaged, so they sink to the end, and
				// two such coaches compare equal.
				if (coaching_time1 == 0)
					if (coaching_time2 == 0)
						return 0;
					else
						return 1;
				else if (coaching_time2 == 0)
					return -1;
				else {
					// Integer division truncates the average. 9 stars over 2 services gives 4, and
					// 14 over 3 also gives 4, so those two tie and keep their prior order.
					int star1 = good_comments_time1 / coaching_time1;
					int star2 = good_comments_time2 / coaching_time2;
					return star1 > star2 ? -1 : (star1 == star2 ? 0 : 1);
				}
			}
		};
		Collections.sort(listdata, itemComparator);
		coachinglist.setAdapter(new MapListAdapter(this, listdata));
	}

	public void sortByPopularity() {
		Comparator<Map<String, Object>> itemComparator = new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> info1, Map<String, Object> info2) {
				int coaching_time1 = (Integer) info1.get("service_num");
				int coaching_time2 = (Integer) info2.get("service_num");
				// Most services first, e.g. 30 before 12. Rows whose JSON lacked service_num were
				// stored as 0, so they sort with the zero rows.
				return coaching_time1 > coaching_time2 ? -1
						: (coaching_time1 == coaching_time2 ? 0 : 1);
			}
		};
		Collections.sort(listdata, itemComparator);
		coachinglist.setAdapter(new MapListAdapter(this, listdata));
	}

	/**
	 * Labels of the filter dialog, shared with DialogInterfaceClickListener. The listener matches
	 * the chosen index back to its label text, so changing a label here means changing the
	 * matching string checks there too.
	 */
	String[] filters;

	public void filterCoach(View v) {
		ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AlertDialogCustom);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctw);

		builder.setTitle("根据条件查找教练");
		filters = new String[6];
		filters[0] = "全部";
		filters[1] = "性别男";
		filters[2] = "性别女";
		filters[3] = "科目二";
		filters[4] = "科目三";
		filters[5] = "取消";

		// setItems passes the tapped index as which, and that index is used to look up filters.
		builder.setItems(filters, new DialogInterfaceClickListener());
		builder.show();
	}

	class DialogInterfaceClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Cancel leaves the current list and visibility unchanged.
			if (filters[which].equals("取消"))
				return;
			else if (filters[which].equals("全部")) {
				// All shows the full listdata in whatever order the last sort left it.
				MapListAdapter adapter = new MapListAdapter(CollectionCoach_ListActivity.this, listdata);
				coachinglist.setAdapter(adapter);
				
				if(listdata.size()==0){
					rl_not_found_any_schools.setVisibility(View.VISIBLE);
					coachinglist.setVisibility(View.GONE);
				}else{
					rl_not_found_any_schools.setVisibility(View.GONE);
					coachinglist.setVisibility(View.VISIBLE);
				}
			}else {
				// Matches go into a new list, so listdata stays complete. Each filter therefore
				// starts again from all rows rather than narrowing the previous result.
				ArrayList<Map<String, Object>> list0 = new ArrayList<Map<String, Object>>();
				if (filters[which].equalsIgnoreCase("科目二") 
					|| filters[which].equalsIgnoreCase("科目三")) {
					for (Map<String, Object> map : listdata) {
						// Subject filters need an exact match between the label and the stored
						// kemu, e.g. "科目二". A row without kemu matches neither subject.
						if (filters[which].equalsIgnoreCase(String.valueOf(map.get("kemu")))) {
							list0.add(map);
						}
					}
				} else if (filters[which].equalsIgnoreCase("性别男") || filters[which].equalsIgnoreCase("性别女")) {
					for (Map<String, Object> map : listdata) {
						// The gender was stored as the single character 男 or 女, and the filter
						// label ends with it. For example, "性别女".contains("女") is true. A row
						// without gender matches neither.
						if (filters[which].contains(String.valueOf(map.get("gender")))) {
							list0.add(map);
						}
					}
				}
				// A fresh adapter over only the matching rows replaces the current one.
				MapListAdapter adapter = new MapListAdapter(
						CollectionCoach_ListActivity.this, list0);
				coachinglist.setAdapter(adapter);
				
				if(list0.size()==0){
					rl_not_found_any_schools.setVisibility(View.VISIBLE);
					coachinglist.setVisibility(View.GONE);
				}else{
					rl_not_found_any_schools.setVisibility(View.GONE);
					coachinglist.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * 获取教练数据线程
	 */
	Runnable getMyFavoritesTeachersRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on the thread started in onCreate. getMyFavoritesTeachers posts exactly one
			// message on each path.
			getMyFavoritesTeachers();
		}
	}; 
	/**
	 * handler用于将子线程的数据返回至UI
	 */
	private Handler handler = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			// The handler is created without a Looper argument while the activity is built on the
			// main thread, so these cases run on the UI thread and may touch views. Only code 1
			// sets an adapter, through sortByReputation. Code 0 changes visibility alone.
			switch (msg.what) {
			case 1:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				
				if (listdata.size() == 0) {
					rl_not_found_any_schools.setVisibility(View.VISIBLE);
					coachinglist.setVisibility(View.GONE);
				} else {
					rl_not_found_any_schools.setVisibility(View.GONE);
					coachinglist.setVisibility(View.VISIBLE);
				}

				sortByReputation();
				break;
			case 0:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				if (listdata.size() == 0) {
					rl_not_found_any_schools.setVisibility(View.VISIBLE);
					coachinglist.setVisibility(View.GONE);
				} else {
					rl_not_found_any_schools.setVisibility(View.GONE);
					coachinglist.setVisibility(View.VISIBLE);
				}
				break;
			// On an error the dialog closes and a toast is shown, while the list and empty view
			// keep their current visibility.
			case -1:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				Toast.makeText(CollectionCoach_ListActivity.this, "数据获取异常", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * 查询我关注的教练
	 */
	protected void getMyFavoritesTeachers(){
	
		if(dialog == null){
			dialog = new CustomProgressDialog(this, "", R.anim.car_frame);
			dialog.show();
		}
		
		// listdata is created on the first call. Rows are appended to it, not replaced.
		if(listdata == null)
			listdata = new ArrayList<Map<String,Object>>();
		
		//当前用户id
		SharedPreferences sp = getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN, Context.MODE_PRIVATE);
		// An id of 0 means no user is stored. In that case nothing is requested and message 0
		// shows the empty list.
		int uid = sp.getInt("id", 0);
		if (uid != 0) {
			String urlPath = Constant.URL_SERVLET_TEACHER_SERVLET;
			String method = "getMyFavoritesTeachers";

			Map<String, Object> params = new HashMap<String, Object>();

			// The user id is the only query parameter sent with the getMyFavoritesTeachers method
			// name.
			params.put("uid", uid);
			try {
				// This is a blocking request. Any exception thrown here is caught by the outer
				// catch and posts -1.
				String message = HttpUtils.getContentBySendHttpGet(urlPath,
						method, params, "gbk");
				try {
					// A response that is not a JSON array throws JSONException, which posts -1.
					JSONArray array = new JSONArray(message);
					// 解析JSON
					if (array != null && array.length() > 0) {

						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();

							// Every row gets the same placeholder portrait resource.
							map.put("UserPortrait", R.drawable.userinfo_name_img);
							if (!obj.isNull("id"))
								map.put("id", obj.getInt("id"));
							if (!obj.isNull("name"))
								map.put("name", obj.getString("name"));
							if (!obj.isNull("telphone"))
								map.put("telphone", obj.getString("telphone"));
							if (!obj.isNull("sname"))
								map.put("sname", obj.getString("sname"));
							if (!obj.isNull("saddress"))
								map.put("saddress", obj.getString("saddress"));
							// star_num and service_num default to 0 so the sort comparators can
							// always unbox them. The other fields are left out when they are null.
							if (!obj.isNull("star_num"))
								map.put("star_num", obj.getInt("star_num"));
							else
								map.put("star_num", 0);
							if (!obj.isNull("service_num"))
								map.put("service_num", obj.getInt("service_num"));
							else
								map.put("service_num", 0);
							if (!obj.isNull("kemu")) {
								String kemu = obj.getString("kemu");
								map.put("kemu", kemu);
							}
							if (!obj.isNull("car"))
								map.put("car", obj.getString("car"));
							if (!obj.isNull("gender")) {
								// A gender of 1 maps to 男, and any other number maps to 女, e.g. 2
								// gives 女.
								map.put("gender",
										obj.getInt("gender") == 1 ? "男" : "女");
							}
							if (!obj.isNull("driver_age"))
								map.put("driver_age", obj.getInt("driver_age"));
							if (!obj.isNull("license_type"))
								map.put("license_type", obj.getInt("license_type"));
							if (!obj.isNull("pic_url"))
								map.put("pic_url", obj.getString("pic_url"));
							listdata.add(map);
						}
						// This is posted only after every row is added, so the handler sees the
						// complete list.
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					} else if (array != null && !array.equals("")) {
						Message msg = new Message();
						msg.what = 0;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = -1;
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
		} else {
			handler.sendEmptyMessage(0);
		}

	}

}
