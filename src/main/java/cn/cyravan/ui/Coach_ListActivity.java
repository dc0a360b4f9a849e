/*
 * Shows the driving coaches of the school whose id comes in the "sid" intent extra. onCreate shows
 * a progress dialog and starts a worker thread; getDrTeachers fetches a JSON array from the
 * teacher servlet, turns each entry into a map appended to listdata, and posts a result code to
 * handler. On the main thread, handler dismisses the dialog, switches between the list and the
 * not-found view, and on success sorts by reputation. The sort headers reorder listdata in place,
 * while the filter dialog shows a new sublist and leaves listdata unchanged. Tapping a row copies
 * its fields into extras for CoachDetailsActivity.
 */
package cn.cyravan.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

public class Coach_ListActivity extends Activity implements View.OnClickListener {

	private Context mContext;
	private ListView coachinglist;
	private ImageView iv_back;

	private TextView tv_city, tv_reputation, tv_popularity, tv_drive_age;
	private ImageButton bt_map_list_reputation, bt_map_list_popularity,
			bt_map_list_drive_age;
	
	private CustomProgressDialog dialog;
	/**
	 * Holds every fetched coach row and stays null until getDrTeachers runs on the worker thread.
	 * Sorting changes its order; filtering never removes rows from it.
	 */
	private List<Map<String, Object>> listdata;
	private RelativeLayout rl_not_found_any_schools;
	/**
	 * Rebuilt on each filterCoach call; the dialog listener looks up the tapped label by index and
	 * then matches rows by the label text itself.
	 */
	String[] filters;
	ArrayList<String> filterList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 隐藏状态栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ac_coach_list);

		initView();
		// 为列表项添加点击事件
		coachinglist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				HashMap<String, Object> map = (HashMap<String, Object>) coachinglist
						.getItemAtPosition(position);

				String name = (String) map.get("name");
				String kemu = (String) map.get("kemu");
				// Unboxing needs every numeric key (driver_age, license_type, id) to be present;
				// getDrTeachers leaves such a key out when its JSON value is null, and a missing
				// one throws here. A null star_num or service_num is stored as 0.
				int star_num = (Integer) map.get("star_num");
				int service_num = (Integer) map.get("service_num");
				String sname = (String) map.get("sname");
				String saddress = (String) map.get("saddress");
				int driver_age = (Integer) map.get("driver_age");
				String car = (String) map.get("car");
				String telphone = (String) map.get("telphone");
				int license_type = (Integer) map.get("license_type");
				String pic_url = (String) map.get("pic_url");

				Intent intent = new Intent();
				int tid = (Integer) map.get("id");
				intent.putExtra("tid", tid);
				intent.putExtra("name", name);
				intent.putExtra("kemu", kemu);
				intent.putExtra("car", car);
				intent.putExtra("telphone", telphone);
				intent.putExtra("star_num", star_num);
				intent.putExtra("service_num", service_num);
				intent.putExtra("sname", sname);
				intent.putExtra("saddress", saddress);
				intent.putExtra("driver_age", driver_age);
				intent.putExtra("license_type", license_type);
				intent.putExtra("pic_url", pic_url);

				intent.setClass(mContext, CoachDetailsActivity.class);
				startActivity(intent);
			}
		});
		// 转圈
		dialog = new CustomProgressDialog(this, "", R.anim.car_frame);
		dialog.show();
		// Keeps the blocking HTTP call off the main thread; results come back only through handler
		// messages.
		new Thread(getDrTeachersRunnable).start();

	}

	/**
	 * 初始化各个控件
	 */
	private void initView() {
		// Stored so the anonymous item-click listener can use the activity as the Intent's
		// context.
		this.mContext = this;

		coachinglist = (ListView) this.findViewById(R.id.ac_map_list_Coachinglist);
		rl_not_found_any_schools = (RelativeLayout) findViewById(R.id.rl_not_found_any_schools);
		iv_back = (ImageView) findViewById(R.id.ac_map_list_iv_back);
		tv_city = (TextView) findViewById(R.id.ac_map_list_city);

		tv_reputation = (TextView) findViewById(R.id.ac_map_list_reputation);
		tv_popularity = (TextView) findViewById(R.id.ac_map_list_popularity);
		tv_drive_age = (TextView) findViewById(R.id.ac_map_list_drive_age);

		iv_back.setOnClickListener(this);
		tv_city.setOnClickListener(this);
		tv_reputation.setOnClickListener(this);
		tv_popularity.setOnClickListener(this);
		tv_drive_age.setOnClickListener(this);

		bt_map_list_reputation = (ImageButton) findViewById(R.id.bt_map_list_reputation);
		bt_map_list_popularity = (ImageButton) findViewById(R.id.bt_map_list_popularity);
		bt_map_list_drive_age = (ImageButton) findViewById(R.id.bt_map_list_drive_age);

	}

	/**
	 * Each sort header sorts the rows, turns its own label orange, greys the other two, and shows
	 * only its own indicator button.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ac_map_list_iv_back:
			finish();
			break;
		case R.id.ac_map_list_reputation:

			sortByReputation();

			tv_reputation.setTextColor(getResources().getColor(R.color.orange));
			tv_drive_age.setTextColor(getResources().getColor(
					R.color.black38_text));
			tv_popularity.setTextColor(getResources().getColor(
					R.color.black38_text));

			bt_map_list_reputation.setVisibility(View.VISIBLE);
			bt_map_list_popularity.setVisibility(View.GONE);
			bt_map_list_drive_age.setVisibility(View.GONE);

			break;
		case R.id.ac_map_list_popularity:

			sortByPopularity();

			tv_popularity
					.setTextColor(getResources().getColor(R.color.orange));
			tv_drive_age.setTextColor(getResources().getColor(
					R.color.black38_text));
			tv_reputation.setTextColor(getResources().getColor(
					R.color.black38_text));

			bt_map_list_reputation.setVisibility(View.GONE);
			bt_map_list_popularity.setVisibility(View.VISIBLE);
			bt_map_list_drive_age.setVisibility(View.GONE);

			break;
		case R.id.ac_map_list_drive_age:

			sortByDirveAge();

			tv_drive_age.setTextColor(getResources().getColor(R.color.orange));
			tv_popularity.setTextColor(getResources().getColor(
					R.color.black38_text));
			tv_reputation.setTextColor(getResources().getColor(
					R.color.black38_text));

			bt_map_list_reputation.setVisibility(View.GONE);
			bt_map_list_popularity.setVisibility(View.GONE);
			bt_map_list_drive_age.setVisibility(View.VISIBLE);

			break;

		default:
			break;
		}
	}

	/**
	 * 根据驾龄排序
	 */
	public void sortByDirveAge() {
		// Orders by driver_age, highest first. For ages 3 and 10, compare(3, 10) returns 1, so 10
		// is placed before 3.
		Comparator<Map<String, Object>> itemComparator = new Comparator<Map<String, Object>>() {

			@Override
			public int compare(Map<String, Object> info1,
					Map<String, Object> info2) {

				// A row without a driver_age key makes this unboxing throw during the sort.
				int age1 = (Integer) info1.get("driver_age");
				int age2 = (Integer) info2.get("driver_age");
				return age1 > age2 ? -1 : ((age1 == age2) ? 0 : 1);
			}

		};

		// Collections.sort is stable, so coaches with equal ages keep the order left by the
		// previous sort.
		Collections.sort(listdata, itemComparator);

		// A fresh adapter over the full listdata replaces whatever filtered list was showing.
		coachinglist.setAdapter(new MapListAdapter(this, listdata));

	}

	/**
	 * 根据五星排序
	 */
	public void sortByReputation() {
		// Ranks coaches by star_num divided by service_num, best ratio first.
		Comparator<Map<String, Object>> itemComparator = new Comparator<Map<String, Object>>() {

			@Override
			public int compare(Map<String, Object> info1,
					Map<String, Object> info2) {

				int good_comments_time1 = (Integer) info1.get("star_num");
				int good_comments_time2 = (Integer) info2.get("star_num");

				int coaching_time1 = (Integer) info1.get("service_num");
				int coaching_time2 = (Integer) info2.get("service_num");

				int result;

				// Rows with zero service_num sort after every row with services and compare equal
				// to each other. Testing zero first also keeps the division below from dividing by
				// zero.
				if (coaching_time1 == 0) {
					if (coaching_time2 == 0) {
						result = 0;
					} else {
						result = 1;
					}
				} else {
					if (coaching_time2 == 0) {
						result = -1;
					} else {
						// Integer division truncates. For example, 9/4 and 11/5 both give 2 and
						// compare equal, while 7/4 gives 1 and sorts after them.
						good_comments_time1 = good_comments_time1
								/ coaching_time1;

						good_comments_time2 = good_comments_time2
								/ coaching_time2;

						result = good_comments_time1 > good_comments_time2 ? -1
								: ((good_comments_time1 == good_comments_time2) ? 0
										: 1);
					}
				}

				return result;
			}

		};

		Collections.sort(listdata, itemComparator);

		coachinglist.setAdapter(new MapListAdapter(this, listdata));

	}

	/**
	 * 根据人气排序
	 */
	public void sortByPopularity() {
		// Ranks by service_num alone, highest first. A null service_num was stored as 0, so those
		// rows end up last.
		Comparator<Map<String, Object>> itemComparator = new Comparator<Map<String, Object>>() {

			@Override
			public int compare(Map<String, Object> info1,
					Map<String, Object> info2) {

				int coaching_time1 = (Integer) info1.get("service_num");
				int coaching_time2 = (Integer) info2.get("service_num");
				return coaching_time1 > coaching_time2 ? -1
						: ((coaching_time1 == coaching_time2) ? 0 : 1);
			}

		};

		Collections.sort(listdata, itemComparator);

		coachinglist.setAdapter(new MapListAdapter(this, listdata));

	}

	/**
	 * The (View) parameter is the signature Android's XML onClick attribute calls. The choice is
	 * handled by DialogInterfaceClickListener.
	 */
	public void filterCoach(View v) {

		ContextThemeWrapper ctw = new ContextThemeWrapper(this,
				R.style.AlertDialogCustom);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
		builder.setTitle("根据条件查找教练");

		filters = new String[6];
		filters[0] = "全部";
		filters[1] = "性别男";
		filters[2] = "性别女";
		filters[3] = "科目二";
		filters[4] = "科目三";
		filters[5] = "取消";

		builder.setItems(filters, new DialogInterfaceClickListener());
		builder.show();

	}

	class DialogInterfaceClickListener implements
			android.content.DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {

			// "取消" leaves the current list as it is. Selecting any item of a setItems dialog also
			// closes the dialog.
			if (!filters[which].equals("取消")) {

				// "全部" shows the whole of listdata again, in the order of its last sort.
				if (filters[which].equals("全部")) {
					MapListAdapter adapter = new MapListAdapter(
							Coach_ListActivity.this, listdata);
					coachinglist.setAdapter(adapter);

					if (listdata.size() == 0) {
						rl_not_found_any_schools.setVisibility(View.VISIBLE);
						coachinglist.setVisibility(View.GONE);
					} else {
						rl_not_found_any_schools.setVisibility(View.GONE);
						coachinglist.setVisibility(View.VISIBLE);
					}

				} else {
					// Collects references to the same map objects, so listdata itself is not
					// changed.
					ArrayList<Map<String, Object>> list0 = new ArrayList<Map<String, Object>>();

					if (filters[which].equalsIgnoreCase("科目二")
							|| filters[which].equalsIgnoreCase("科目三")) {

						for (Map<String, Object> map : listdata) {
							// Requires the row's kemu to equal the label exactly. A row without
							// kemu becomes the string "null" and never matches.
							if (filters[which].equalsIgnoreCase(String.valueOf(map.get("kemu")))) {
								list0.add(map);
							}
						}

					} else if (filters[which].equalsIgnoreCase("性别男")
							|| filters[which].equalsIgnoreCase("性别女")) {

						for (Map<String, Object> map : listdata) {
							// gender holds "男" or "女" (see getDrTeachers), so "性别男" contains only
							// "男" and "性别女" contains only "女"; a row without gender matches neither.
							if (filters[which].contains(String.valueOf(map.get("gender")))) {
								list0.add(map);
							}
						}
					}

					// Only this view shows the subset. A later sort resets the adapter to all of
					// listdata, which drops the filter.
					MapListAdapter adapter = new MapListAdapter(
							Coach_ListActivity.this, list0);
					coachinglist.setAdapter(adapter);

					if (list0.size() == 0) {
						rl_not_found_any_schools.setVisibility(View.VISIBLE);
						coachinglist.setVisibility(View.GONE);
					} else {
						rl_not_found_any_schools.setVisibility(View.GONE);
						coachinglist.setVisibility(View.VISIBLE);
					}

				}
			}
		}

	}

	/** 调用servlet的方法，和调用普通的方法一样 */
	Runnable getDrTeachersRunnable = new Runnable() {

		@Override
		public void run() {
			// Runs on the thread started in onCreate, so nothing inside getDrTeachers may touch
			// views directly.
			getDrTeachers();

		}
	};

	/**
	 * Blocks on the network request, then reports through handler. Rows are appended to any that
	 * listdata already holds, so calling it again would add the same coaches twice.
	 */
	protected void getDrTeachers() {

		if (dialog == null) {
			dialog = new CustomProgressDialog(this, "", R.anim.car_frame);
			dialog.show();
		}

		// Sends 0 as the school id when the extra is missing.
		int sid = getIntent().getIntExtra("sid", 0);

		if (listdata == null) {
			listdata = new ArrayList<Map<String, Object>>();
		}

		// Servlet访问地址
		String urlPath = Constant.URL_SERVLET_TEACHER_SERVLET;
		String method = "getDrTeachers";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		// Sends a GET to the servlet with the method name and sid and reads the reply as GBK.
		// Network or other failures reach the outer catch and post -1.
		try {

			// 调用我们自己编写的GET请求
			String message = HttpUtils.getContentBySendHttpGet(urlPath, method,
					params, "gbk");

			try {
				// The constructor throws JSONException when the reply is not a JSON array, for
				// example an empty body or an object. That case reaches the inner catch and posts
				// -1.
				JSONArray array = new JSONArray(message);
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);

						Map<String, Object> map = new HashMap<String, Object>();
						// Every row gets the same fixed portrait drawable id.
						map.put("UserPortrait", R.drawable.userinfo_name_img);

						if (obj.isNull("id") == false) {
							map.put("id", obj.getInt("id"));
						}
						if (obj.isNull("name") == false) {
							map.put("name", obj.getString("name"));
						}

						if (obj.isNull("telphone") == false) {
							map.put("telphone", obj.getString("telphone"));
						}

						if (obj.isNull("sname") == false) {
							map.put("sname", obj.getString("sname"));
						}

						if (obj.isNull("saddress") == false) {
							map.put("saddress", obj.getString("saddress"));
						}

						// The 0 defaults place a coach without services last in both the
						// reputation and popularity orders.
						if (obj.isNull("star_num") == false) {
							map.put("star_num", obj.getInt("star_num"));
						} else {
							map.put("star_num", 0);
						}

						if (obj.isNull("service_num") == false) {
							map.put("service_num", obj.getInt("service_num"));
						} else {
							map.put("service_num", 0);
						}

						if (obj.isNull("kemu") == false) {
							String kemu = obj.getString("kemu");
							map.put("kemu", kemu);
						}

						if (obj.isNull("car") == false) {
							map.put("car", obj.getString("car"));
						}

						// A gender of 1 becomes "男" and any other number becomes "女". The gender
						// filter matches only on these strings.
						if (obj.isNull("gender") == false) {
							map.put("gender",
									obj.getInt("gender") == 1 ? "男" : "女");
						}

						// Left out when null. sortByDirveAge and the row click both unbox this
						// key, so a missing value throws there.
						if (obj.isNull("driver_age") == false) {
							map.put("driver_age", obj.getInt("driver_age"));
						}

						if (obj.isNull("license_type") == false) {
							map.put("license_type", obj.getInt("license_type"));
						}

						if (obj.isNull("pic_url") == false) {
							map.put("pic_url", obj.getString("pic_url"));
						}

						// Rows are written on the worker thread before the message is sent, so
						// handler reads a fully built list.
						listdata.add(map);

					}
					// what codes: 1 means rows were parsed, 0 means the server returned an empty
					// array, -1 (from the catches below) means the request or the JSON failed.
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				} else if (array == null || array.equals("")) {
					Message msg = new Message();
					msg.what = -1;
					handler.sendMessage(msg);

				} else {
					Message msg = new Message();
					msg.what = 0;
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

	/**
	 * Built without a Looper argument while the activity is constructed, so it is bound to the
	 * main thread and handleMessage may update views.
	 */
	private Handler handler = new Handler() {

		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1: // 有数据，且有教练数据
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// Code 1 is sent only after at least one row was added, so this path normally
				// takes the else branch.
				if (listdata.size() == 0) {
					rl_not_found_any_schools.setVisibility(View.VISIBLE);
					coachinglist.setVisibility(View.GONE);

				} else {
					rl_not_found_any_schools.setVisibility(View.GONE);
					coachinglist.setVisibility(View.VISIBLE);
					
				}
				// The list's first adapter is set here, so without this call the fetched rows
				// would never appear.
				sortByReputation();
				break;
			case 0: // 有数据，但没有教员数据
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// Code 0 sets no adapter, so on a first load listdata is empty and the not-found
				// view is shown.
				if (listdata.size() == 0) {
					rl_not_found_any_schools.setVisibility(View.VISIBLE);
					coachinglist.setVisibility(View.GONE);

				} else {
					rl_not_found_any_schools.setVisibility(View.GONE);
					coachinglist.setVisibility(View.VISIBLE);
				}
				break;
			// Failure only dismisses the dialog and shows a toast; the list and not-found views
			// keep their current visibility.
			case -1:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				Toast.makeText(Coach_ListActivity.this, "数据获取异常",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

		}
	};

}
