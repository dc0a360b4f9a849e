/*
 * Loads the signed-in user's exam score records from the server when the screen opens and shows
 * them as table rows. onCreate shows a progress dialog and starts a worker thread that calls
 * getMyScoreRecords. The worker parses a JSON array into scoreRecords and sends the handler 1
 * (records found), -1 (empty array) or -2 (error). The handler runs on the main thread, dismisses
 * the dialog, and calls initTableRow only for code 1. That call reads the list the worker filled
 * in before sending the message.
 */
package cn.cyravan.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyravan.R;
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

/**
 * 
 * @Title: DriveExamScoreAcitivity.java
 * @Description: 考试成绩
 */
public class DriveExamScoreAcitivity extends Activity implements View.OnClickListener {
	ImageView iv_back;

	TableLayout tl_exam_score;

	SharedPreferences sp;

	private CustomProgressDialog dialog;

	/**
	 * WC and FP are the width/height constants used for each added table row's layout params.
	 */
	private final int WC = LayoutParams.WRAP_CONTENT;
	private final int FP = LayoutParams.FILL_PARENT;

	/**
	 * Stays null until a non-empty reply is parsed; it is read only after code 1 has been sent.
	 */
	private List<ScoreRecord> scoreRecords;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ac_drive_exam_score);

		iv_back = (ImageView) findViewById(R.id.iv_back);

		iv_back.setOnClickListener(this);

		tl_exam_score = (TableLayout) findViewById(R.id.tl_exam_score);

		dialog = new CustomProgressDialog(this, "", R.anim.car_frame);
		// Shown before the worker starts; handler codes 1, -1 and -2 all dismiss it.
		dialog.show();

		new Thread(runnable).start();
	}

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			getMyScoreRecords();
		}
	};

	/**
	 * Created on the main thread, so the table rows are built there rather than on the worker. An
	 * empty result (-1) only dismisses the dialog, with no message to the user.
	 */
	private Handler handler = new Handler() {
		@SuppressLint("NewApi")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1: // 获取到成绩记录
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				initTableRow();
				break;
			case -1: // 无成绩记录
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			case -2: // 请求失败
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				Toast.makeText(DriveExamScoreAcitivity.this, "数据获取异常", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 成绩记录视图
	 */
	private void initTableRow() {
		// Each record becomes one row of three centred cells: course description, score and
		// datetime. Address and the numeric course are not shown. For example, {course: 2, score:
		// 90} gives a row starting "科目二" | "90".
		for (int row = 0; row < scoreRecords.size(); row++) {
			ScoreRecord scoreRecord = scoreRecords.get(row);
			TableRow tableRow = new TableRow(this);
			for (int col = 0; col < 3; col++) {
				TextView tv = new TextView(this);
				switch (col) {
				case 0:
					tv.setText(scoreRecord.getCoure_desc());
					break;
				case 1:
					// Adding "" turns the int into text; a record whose score was missing or null
					// shows 0.
					tv.setText(scoreRecord.getScore() + "");
					break;
				case 2:
					tv.setText(scoreRecord.getDatetime());
					break;
				}
				tv.setGravity(Gravity.CENTER);
				tv.setBackground(getResources().getDrawable(R.drawable.table_frame_gray));
				tableRow.addView(tv);
			}
			// Rows are appended after whatever children the table already holds, in the same order
			// as the JSON array.
			tl_exam_score.addView(tableRow, new TableLayout.LayoutParams(FP, WC));
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.iv_back:
			finish();
			break;
		}
	}

	/**
	 * 成绩记录model
	 */
	class ScoreRecord {
		/**
		 * Plain holder filled by getMyScoreRecords. Fields the reply leaves missing or null keep
		 * their defaults: 0 for ints, null for strings.
		 */
		String address;
		int course;
		String coure_desc;
		int score;
		String datetime;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public int getCourse() {
			return course;
		}

		public void setCourse(int course) {
			this.course = course;
		}

		public String getCoure_desc() {
			return coure_desc;
		}

		public void setCoure_desc(String coure_desc) {
			this.coure_desc = coure_desc;
		}

		public int getScore() {
			return score;
		}

		public void setScore(int score) {
			this.score = score;
		}

		public String getDatetime() {
			return datetime;
		}

		public void setDatetime(String datetime) {
			this.datetime = datetime;
		}

	}

	/**
	 * 请求后台数据
	 */
	protected void getMyScoreRecords() {
		if (dialog == null) {
			dialog = new CustomProgressDialog(this, "", R.anim.car_frame);
			dialog.show();
		}
		if (sp == null) {
			sp = getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN, Context.MODE_PRIVATE);
		}
		// Falls back to 0 when no user id is stored.
		int id = sp.getInt("id", 0);
		String urlPath = Constant.URL_SERVLET_SCORE_SERVLET;
		String method = "getMyScoreRecords";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", id);

		try {
			// Sent as a GET with "gbk" as the encoding argument; the reply is expected to be a
			// JSON array.
			String message = HttpUtils.getContentBySendHttpGet(urlPath, method, params, "gbk");
			JSONArray array;
			try {
				// A JSONException from parsing is caught by the inner handler, and any other
				// exception by the outer one; both send -2, so the dialog is always dismissed.
				array = new JSONArray(message);

				if (array != null && array.length() > 0) {
					scoreRecords = new ArrayList<ScoreRecord>();
					JSONObject obj;
					for (int i = 0; i < array.length(); i++) {
						obj = array.getJSONObject(i);
						ScoreRecord scoreRecord = new ScoreRecord();
						// isNull is true both for a missing key and for a JSON null, so such
						// fields are skipped and not read with getInt or getString.
						if (!obj.isNull("course")) {
							int course = obj.getInt("course");
							scoreRecord.setCourse(course);
							// Only course 2 and course 3 get a description; any other number
							// leaves coure_desc unset, so its first cell has no label.
							if (course == 2) {
								scoreRecord.setCoure_desc("科目二");
							} else if (course == 3) {
								scoreRecord.setCoure_desc("科目三");
							}
						}
						if (!obj.isNull("score")) {
							scoreRecord.setScore(obj.getInt("score"));
						}
						if (!obj.isNull("datetime")) {
							scoreRecord.setDatetime(obj.getString("datetime"));
						}
						if (!obj.isNull("address")) {
							scoreRecord.setAddress(obj.getString("address"));
						}
						scoreRecords.add(scoreRecord);
					}
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = -1;
					handler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(-2);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(-2);
		}
	}
}
