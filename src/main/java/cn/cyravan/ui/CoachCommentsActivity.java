/*
 * Lists the comments left about one coach. onCreate shows a progress dialog and starts a worker
 * thread that runs getTeacherComments. That method sends the intent's "tid" to the comment
 * servlet, turns the JSON array reply into maps in list, and posts a code to the main-thread
 * handler: 1 for rows, 0 for an empty array, -1 for any failure. The handler closes the dialog,
 * then builds the adapter on 1 or shows a toast on -1.
 */
package cn.cyravan.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import cn.cyravan.R;
import cn.cyravan.adapter.CoachCommentsListAdapter;
import cn.cyravan.utils.Constant;
import cn.cyravan.utils.HttpUtils;
import cn.cyravan.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoachCommentsActivity extends Activity {
	private CustomProgressDialog dialog;
	/**
	 * Filled on the worker thread and read by the handler only after code 1 is posted.
	 */
	private ArrayList<Map<String, Object>> list = null;
	private CoachCommentsListAdapter adapter;
	ListView lv_coach_comments_list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏Activity标题
		setContentView(R.layout.ac_coach_comments_list);
		initView();

		// Created before the thread starts, so every handler case can call dialog.isShowing() on a
		// non-null dialog.
		dialog = new CustomProgressDialog(this, "", R.anim.car_frame);
		dialog.show();
		new Thread(getTeacherCommentsRunnable).start();
	}

	private void initView() {
		lv_coach_comments_list = (ListView) findViewById(R.id.lv_coach_comments_list);
	}

	public void back(View v) {
		finish();
	}

	Runnable getTeacherCommentsRunnable = new Runnable() {

		@Override
		public void run() {
			getTeacherComments();
		}
	};

	protected void getTeacherComments() {
		if (dialog == null) {
			dialog = new CustomProgressDialog(this, "", R.anim.car_frame);
			dialog.show();
		}

		// Defaults to 0 when the extra is missing, and 0 is still sent as the id.
		int tid = getIntent().getIntExtra("tid", 0);

		if (list == null) {
			list = new ArrayList<Map<String, Object>>();
		}

		String urlPath = Constant.URL_SERVLET_TEACHERCOMMENT_SERVLET;

		String method = "getTeacherComments";

		Map<String, Object> params = new HashMap<String, Object>();

		params.put("tid", tid);

		try {
			String message = HttpUtils.getContentBySendHttpGet(urlPath, method,
					params, "gbk");

			try {
				JSONArray array = new JSONArray(message);

				// An empty array "[]" skips the loop and ends in the else branch below with code
				// 0.
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						// Every row gets the same fixed portrait. A field that is absent or JSON
						// null is left out of the map, so the row shows no value for it.
						map.put("UserPortrait", R.drawable.userinfo_name_img);

						if (!obj.isNull("details"))
							map.put("details", obj.getString("details"));

						if (!obj.isNull("date"))
							map.put("date", obj.getString("date"));

						if (!obj.isNull("star"))
							map.put("star", obj.getInt("star"));

						if (!obj.isNull("telphone"))
							map.put("telphone", obj.getString("telphone"));

						list.add(map);
					}

					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
					// Returns so that a successful load posts exactly one message.
					return;

				} else {
					if (array == null || array.equals("")) {
						Message msg = new Message();
						msg.what = -1;
						handler.sendMessage(msg);

					} else {
						Message msg = new Message();
						msg.what = 0;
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

	private Handler handler = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:

				// Every case closes the dialog first, so it never stays on screen after the load
				// ends.
				if (dialog.isShowing())
					dialog.dismiss();

				adapter = new CoachCommentsListAdapter(
						CoachCommentsActivity.this,
						list,
						R.layout.ac_coach_comments_list_item,

						new String[] { "tv_customer_name", "tv_comment",
								"tv_comment_datetime" },

						new int[] { R.id.tv_customer_name, R.id.tv_comment,
								R.id.tv_comment_datetime });

				lv_coach_comments_list.setAdapter(adapter);

				lv_coach_comments_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

				break;

			// An empty result closes the dialog without a toast, and the list stays blank.
			case 0:
				if (dialog.isShowing())
					dialog.dismiss();

				break;

			case -1:
				if (dialog.isShowing())
					dialog.dismiss();

				Toast.makeText(CoachCommentsActivity.this, "数据获取失败",
						Toast.LENGTH_SHORT).show();

				break;

			default:
				break;
			}
		}
	};

}
