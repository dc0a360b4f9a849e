/*
 * Lists driving schools near the coordinates in the starting intent, lets the user filter them by
 * district, and broadcasts the chosen one. onCreate shows a progress dialog and runs getSchools on
 * a new thread. That thread parses the JSON reply into list and the district names into areas,
 * then posts a status code to handler. On the main thread, handler dismisses the dialog and then
 * shows an error toast (-1) or the empty layout (0), or binds list and copies areas into areaList
 * (1). The filter icon's chooser rebuilds the adapter per district; a row tap broadcasts
 * display_school_location and finishes.
 */
package cn.cyravan.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.cyravan.R;
import cn.cyravan.adapter.FilterSchoolListAdapter;
import cn.cyravan.utils.Constant;
import cn.cyravan.utils.HttpUtils;
import cn.cyravan.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterSchoolListActivity extends Activity implements OnClickListener {

	private FilterSchoolListAdapter adapter;
	// 驾校列表
	private ListView lv_school_list;
	/**
	 * Array copy of areas used as the chooser's items, filled only by handler's case 1.
	 */
	String[] areaList;
	/**
	 * Distinct district names in first-seen order, with 全部 first and 取消 last; for example, rows
	 * with districts A, B, A give 全部, A, B, 取消.
	 */
	List<String> areas;
	/**
	 * Every parsed school row, keyed by the adapter's from-keys plus sid, quxian and the two
	 * coordinates. The worker thread writes it, and the main thread reads it after the handler
	 * message.
	 */
	private ArrayList<Map<String, Object>> list = null;

	private ImageView ac_map_list_iv_back, iv_screen;

	/**
	 * Run on a plain Thread so the blocking HTTP call in getSchools stays off the main thread.
	 */
	Runnable getSchoolsRunnable = new Runnable() {
		public void run() {
			getSchools();
		}
	};

	private CustomProgressDialog dialog;
	// 无驾校图案布局
	private RelativeLayout rl_not_found_any_schools;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_filter_school_list);

		initView();

		// 查找学校列表线程
		dialog = new CustomProgressDialog(this, "", R.anim.car_frame);
		// Shown before the thread starts, so it is already visible when handler later dismisses
		// it.
		dialog.show();

		new Thread(getSchoolsRunnable).start();
	}

	private void initView() {
		ac_map_list_iv_back = (ImageView) findViewById(R.id.ac_map_list_iv_back);
		iv_screen = (ImageView) findViewById(R.id.fr_filter_iv_screen);
		ac_map_list_iv_back.setOnClickListener(this);
		iv_screen.setOnClickListener(this);

		rl_not_found_any_schools = (RelativeLayout) findViewById(R.id.rl_not_found_any_schools);
		lv_school_list = (ListView) findViewById(R.id.lv_school_list);
		lv_school_list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Reads the row through the adapter currently set, which after a district filter
				// is built from the filtered list, so position matches the rows on screen.
				FilterSchoolListAdapter fsAdapter = (FilterSchoolListAdapter) lv_school_list.getAdapter();
				Map<String, Object> map = fsAdapter.getData().get(position);
				// 广播通知地图要显示的驾校对象
				Intent intent = new Intent();
				intent.setAction("display_school_location");
				intent.putExtra("school_location_latitude", (Double) map.get("school_location_latitude"));
				intent.putExtra("school_location_longitude", (Double) map.get("school_location_longitude"));
				intent.putExtra("school_name", (String) map.get("tv_school_name"));
				intent.putExtra("school_address", (String) map.get("tv_school_address"));
				intent.putExtra("distance", (String) map.get("tv_distance"));
				intent.putExtra("sid", (Integer) map.get("sid"));
				sendBroadcast(intent);

				finish();
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ac_map_list_iv_back:
				finish();
				break;
			case R.id.fr_filter_iv_screen:
				popupSchoolArea();
				break;
		}
	}

	private void popupSchoolArea() {

		// The chooser stays hidden until a successful load has filled areaList.
		if ((areaList != null) && (areaList.length > 0)) {
			// 组合自定义的Theme与系统默认的Theme
			ContextThemeWrapper ctw = new ContextThemeWrapper(FilterSchoolListActivity.this,
					R.style.AlertDialogCustom);

			// The builder gets the themed wrapper so the list dialog picks up AlertDialogCustom.
			AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
			builder.setTitle("查找潍坊市各县市区驾校");

			// Item indexes map straight into areaList, which DialogInterfaceClickListener reads by
			// the same index.
			builder.setItems(areaList, new DialogInterfaceClickListener());

			builder.show();
		}
	}

	class DialogInterfaceClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Entries are matched by text, so 取消 just closes the chooser and keeps the current
			// adapter.
			if (areaList[which].equals("取消"))
				return;

			// 全部 restores the unfiltered list; any other entry is taken as a district name.
			if (areaList[which].equals("全部")) {
				// 重设adapter
				adapter = new FilterSchoolListAdapter(FilterSchoolListActivity.this, list,
						R.layout.activity_filter_school_list_item, new String[] { "tv_school_name",
															  	   			  	   "tv_school_address",
																  	   		   "tv_distance" },
						new int[] { R.id.tv_school_name, R.id.tv_school_address, R.id.tv_distance });
				lv_school_list.setAdapter(adapter);

				// 判定数据结果
				if (list.size() == 0) {
					// The empty layout and the list are toggled as a pair so that exactly one is
					// visible.
					rl_not_found_any_schools.setVisibility(View.VISIBLE);
					lv_school_list.setVisibility(View.GONE);
				} else {
					rl_not_found_any_schools.setVisibility(View.GONE);
					lv_school_list.setVisibility(View.VISIBLE);
				}

			} else {
				ArrayList<Map<String,Object>> list0 = new ArrayList<Map<String,Object>>();
				for (Map<String,Object> map : list) {
					Object quxian = map.get("quxian");
					// Matching ignores case, and rows without a quxian never match a district,
					// though they still appear under 全部.
					if (quxian != null && areaList[which].equalsIgnoreCase(quxian.toString()))
						list0.add(map);
				}
				// 重设adapter
				adapter = new FilterSchoolListAdapter(FilterSchoolListActivity.this, list0,
						R.layout.activity_filter_school_list_item, new String[] { "tv_school_name",
						"tv_school_address",
						"tv_distance" },
						new int[] { R.id.tv_school_name, R.id.tv_school_address, R.id.tv_distance });
				lv_school_list.setAdapter(adapter);

				// 判定数据结果
				if (list0.size() == 0) {
					rl_not_found_any_schools.setVisibility(View.VISIBLE);
					lv_school_list.setVisibility(View.GONE);
				} else {
					rl_not_found_any_schools.setVisibility(View.GONE);
					lv_school_list.setVisibility(View.VISIBLE);
				}

			}
		}
	}
	@SuppressLint("NewApi")
	private void dialogView() {
		// 实例化自定义布局
		View view = LayoutInflater.from(this).inflate(R.layout.coach_filter, null, false);
		Dialog dialog = new AlertDialog.Builder(this,R.style.Transparent).create();
		dialog.show();
		// 先show再为window设置View
		dialog.getWindow().setContentView(view);

		ImageView map_del = (ImageView)view.findViewById(R.id.ac_top_map_del);
		map_del.setOnClickListener(new OnClickListener()
		{
			public void onClick(View arg0)
			{
				dialog.dismiss();
			}
		});
	}

	/**
	 * 查找学校信息
	 */
	protected void getSchools() {
		if (dialog == null) {
			dialog = new CustomProgressDialog(this, "", R.anim.car_frame);
			dialog.show();
		}

		// 提取坐标信息
		// 经度、纬度
		String latitude = getIntent().getStringExtra("latitude");
		// The coordinates go into params as the raw strings from the intent, or null if the intent
		// lacks them.
		String longitude = getIntent().getStringExtra("longitude");
		// list and areas are created only when null, so a repeated run appends to the existing
		// content instead of starting over.
		if (list == null)
			list = new ArrayList<Map<String, Object>>();

		if (areas == null) {
			areas = new ArrayList<String>();
			areas.add("全部");
		}

		String urlPath = Constant.URL_SERVLET_SCHOOL_SERVLET;
		String method = "getSchools";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("latitude", latitude);
		params.put("longitude", longitude);
		// The reply is decoded as GBK and returned by this call, which is why the method runs on
		// the worker thread.
		try {
			// 调用服务
			String message = HttpUtils.getContentBySendHttpGet(urlPath,
					method, params, "gbk");

			// 把应答消息转换为Json数组信息内容
			try {
				// 转化已传输的信息内容
				JSONArray array = new JSONArray(message);
				// An empty array posts 0; with list still empty, handler then shows the not-found
				// layout without binding an adapter.
				if ((array == null) || (array.length() <= 0)) {
					// 没有查到任何驾校信息
					if ((array != null) && (!array.equals(""))) {
						android.os.Message msg = new android.os.Message();
						msg.what = 0;
						handler.sendMessage(msg);
					}
					else {
						android.os.Message msg = new android.os.Message();
						msg.what = -1;
						handler.sendMessage(msg);
					}
					return;
				}

				// 把采集到学校数据压入集合
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);

					Map<String, Object> map = new HashMap<String, Object>();

					// Each field is copied only when present and non-null, so a row map may lack
					// any key.
					if (!obj.isNull("id"))
						map.put("sid", obj.getInt("id"));

					if (!obj.isNull("quxian")){
						map.put("quxian", obj.getString("quxian"));

						String quxian = obj.getString("quxian");
						if (!areas.contains(quxian))
							areas.add(quxian);
					}


					if (!obj.isNull("name"))
						map.put("tv_school_name", obj.getString("name"));

					if (!obj.isNull("address"))
						map.put("tv_school_address", obj.getString("address"));

					// distance is stored as a String, e.g. 1.5 becomes "1.5", which matches the
					// String cast in the item click.
					if (!obj.isNull("distance"))
						map.put("tv_distance", obj.getDouble("distance") + "");

					// Coordinates arrive as strings and are parsed to Double; a non-numeric value
					// throws NumberFormatException, which the outer catch reports as -1.
					if (!obj.isNull("latitude"))
						map.put("school_location_latitude", Double.parseDouble(obj.getString("latitude")));

					if (!obj.isNull("longitude"))
						map.put("school_location_longitude", Double.parseDouble(obj.getString("longitude")));

					list.add(map);
				}

				// 取消 is appended after the loop so it always ends the chooser list.
				areas.add("取消");

				android.os.Message msg = new android.os.Message();
				msg.what = 1;
				// Posted only once list is complete, so the main thread reads a finished list.
				handler.sendMessage(msg);

			} catch (JSONException e) {
				e.printStackTrace();
				// Any JSON parse error also reports -1, for example a reply that is not a JSON
				// array.
				handler.sendEmptyMessage(-1);
			}

		} catch (Exception e) {
			// A failed request or unparsable reply is logged and reported as an error (-1).
			e.printStackTrace();
			handler.sendEmptyMessage(-1);
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so its messages run there and
	 * may touch views.
	 */
	private Handler handler = new Handler() {
		@SuppressLint("NewApi")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				// The error case only shows a toast and leaves the list and the empty layout as
				// they were.
				case -1:
					// 如果加载对话框还处于显示状态，就把它给移除掉
					if (dialog.isShowing())
						dialog.dismiss();

					Toast.makeText(FilterSchoolListActivity.this, "数据获取异常", Toast.LENGTH_SHORT).show();
					break;

				case 0:
					// 如果加载对话框还处于显示状态，就把它给移除掉
					if (dialog.isShowing())
						dialog.dismiss();

					if (list.size() == 0) {
						// 说明没有查到驾校
						rl_not_found_any_schools.setVisibility(View.VISIBLE);
						lv_school_list.setVisibility(View.GONE);
						return;
					}

					rl_not_found_any_schools.setVisibility(View.GONE);
					lv_school_list.setVisibility(View.VISIBLE);

					break;
				case 1:
					// 如果加载对话框还处于显示状态，就把它给移除掉
					if (dialog.isShowing()) {
						dialog.dismiss();
					}

					adapter = new FilterSchoolListAdapter(FilterSchoolListActivity.this, list,
							R.layout.activity_filter_school_list_item, new String[] { "tv_school_name",
																  	   			  	   "tv_school_address",
																  	   		          "tv_distance" },
							new int[] { R.id.tv_school_name, R.id.tv_school_address, R.id.tv_distance });
					lv_school_list.setAdapter(adapter);

					// Copying areas here, on the main thread, is what turns on the filter chooser.
					areaList = new String[areas.size()];
					for (int j=0;j<areas.size();j++) {
						String area = areas.get(j);
						areaList[j] = area;
					}

					if (list.size() == 0) {
						// 说明没有查到驾校
						rl_not_found_any_schools.setVisibility(View.VISIBLE);
						lv_school_list.setVisibility(View.GONE);
						return;
					}

					rl_not_found_any_schools.setVisibility(View.GONE);
					lv_school_list.setVisibility(View.VISIBLE);

					break;
			}

		}
	};
}
