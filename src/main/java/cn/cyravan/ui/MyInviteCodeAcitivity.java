/*
 * Loads the signed-in user's invite code, invite count, reward totals and invited users from a
 * servlet once when the screen opens. onCreate shows a progress dialog and starts a thread running
 * getMyInviteRecords, which sends an HTTP GET and parses the JSON array into fields shared with
 * the UI thread. It then posts a result code to handler. On code 1 the handler fills the text
 * views and calls initTableRow to add one row per invited user. Code -1 blanks the text views,
 * code -2 shows a toast, and all three dismiss the dialog.
 */
package cn.cyravan.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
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

public class MyInviteCodeAcitivity extends Activity implements OnClickListener {
	TextView tv_my_invite_code;
	TextView tv_my_invite_count;
	TextView tv_my_invite_reward;
	TextView tv_last_my_invite_reward;
	ImageView iv_back;
	TableLayout tl_invite_record;
	CustomProgressDialog dialog;
	SharedPreferences sp;
	/**
	 * Used with fillParent as the width and height of each table row added in initTableRow.
	 */
	private final int wrapContent = LayoutParams.WRAP_CONTENT;
	private final int fillParent = LayoutParams.FILL_PARENT;
	/**
	 * Stays null until a non-empty array is parsed. Only objects with a non-null fullname are
	 * added, so it can be empty while the summary fields are set.
	 */
	List<InviteUser> inviteUsers;
	/**
	 * These four fields are written by the background thread and read by handler case 1. Each
	 * keeps the value from the last array element carrying its key, or null or 0 if none does.
	 */
	String own_key;
	int sum;
	double allmoney;
	double getmoney;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ac_invite_record);
		initView();
		dialog = new CustomProgressDialog(MyInviteCodeAcitivity.this, "",
				R.anim.car_frame);
		// Shown before the thread starts so it is visible during the request.
		dialog.show();
		new Thread(runnable).start();
	}

	private void initView() {
		tv_my_invite_code = (TextView) findViewById(R.id.tv_my_invite_code);
		tv_my_invite_count = (TextView) findViewById(R.id.tv_my_invite_count);
		tv_my_invite_reward = (TextView) findViewById(R.id.tv_my_invite_reward);
		tv_last_my_invite_reward = (TextView) findViewById(R.id.tv_last_my_invite_reward);

		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		tl_invite_record = (TableLayout) findViewById(R.id.tl_invite_record);
	}

	/**
	 * Called only from handler case 1, which is sent only after inviteUsers is assigned. Each row
	 * has the name in column 0 and the status label in column 1. Rows are appended, so a second
	 * call would duplicate them.
	 */
	private void initTableRow() {
		for (int y = 0; y < inviteUsers.size(); y++) {
			InviteUser inviteUser = inviteUsers.get(y);
			TableRow tableRow = new TableRow(this);
			for (int j = 0; j < 2; j++) {
				TextView tv = new TextView(this);
				tv.setTextColor(getResources().getColor(R.color.gray));
				switch (j) {
				case 0:
					tv.setText(inviteUser.getFullname());
					break;
				case 1:
					tv.setText(inviteUser.getInvite_status_desc());
					break;
				default:
					break;
				}
				tv.setGravity(Gravity.CENTER);
				tv.setBackground(getResources().getDrawable(
						R.drawable.table_frame_gray2));
				tableRow.addView(tv);
			}
			tl_invite_record.addView(tableRow,
					new TableLayout.LayoutParams(fillParent, wrapContent));
		}
	}

	/**
	 * Only iv_back is registered with this listener, in initView.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs the blocking HTTP request off the main thread.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			getMyInviteRecords();
		}
	};

	/**
	 * This runs on the background thread started in onCreate. It must not touch views, so results
	 * go through handler. A network or JSON exception sends -2.
	 */
	protected void getMyInviteRecords() {
		// onCreate has already set dialog before this thread starts. This branch only creates one
		// when it is null and does not show it.
		if (dialog == null) {
			dialog = new CustomProgressDialog(MyInviteCodeAcitivity.this, "",
					R.anim.car_frame);
		}
		if (sp == null) {
			sp = getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN,
					Activity.MODE_PRIVATE);
		}
		// Falls back to 0 when no "id" was stored. The id is sent with the method name, and the
		// response is decoded as gbk.
		int id = sp.getInt("id", 0);
		String content;
		String urlPath = Constant.URL_SERVLET_INVITE_SERVLET;
		String method = "getMyInviteRecords";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", id);
		try {
			content = HttpUtils.getContentBySendHttpGet(urlPath, method, params,
					"gbk");
			try {
				JSONArray array = new JSONArray(content);
				// An empty array sends -1, which clears the four text views.
				if (array != null && array.length() > 0) {
					inviteUsers = new ArrayList<InviteUser>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						InviteUser inviteUser = new InviteUser();
						// An element may carry a name, summary keys or both. For example,
						// [{"fullname":"A"},{"own_key":"K","sum":1}] yields one invited user plus
						// the code and count from the second element.
						if (!obj.isNull("fullname")) {
							inviteUser.setFullname(obj.getString("fullname"));
							inviteUser.setInvite_status_desc("邀请成功");
							inviteUser.setStatus(1);
							inviteUsers.add(inviteUser);
						}
						if (!obj.isNull("own_key")) {
							own_key = obj.getString("own_key");
						}
						if (!obj.isNull("sum")) {
							sum = obj.getInt("sum");
						}
						if (!obj.isNull("allmoney")) {
							allmoney = obj.getDouble("allmoney");
						}
						if (!obj.isNull("getmoney")) {
							getmoney = obj.getDouble("getmoney");
						}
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

	/**
	 * Created during field initialization on the main thread, so handleMessage runs where views
	 * may be changed.
	 */
	@SuppressLint("NewApi")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				tv_my_invite_code.setText(own_key);
				// The int is concatenated to a String because setText(int) would treat the number
				// as a resource id.
				tv_my_invite_count.setText(sum + "");
				// Uses Java's default double formatting, so 50 shows as "50.0驾培币".
				tv_my_invite_reward.setText(allmoney + "驾培币");
				// Remaining reward is allmoney minus getmoney to two decimals, e.g. 50.0 - 20.0 shows
				// "30.0驾培币" and 50.3 - 20.1 shows "30.2驾培币".
				tv_last_my_invite_reward
						.setText(Math.round((allmoney - getmoney) * 100) / 100.0 + "驾培币");
				initTableRow();
				break;
			case -1:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				tv_my_invite_code.setText("");
				tv_my_invite_count.setText("");
				tv_my_invite_reward.setText("");
				tv_last_my_invite_reward.setText("");
				break;
			case -2:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				Toast.makeText(MyInviteCodeAcitivity.this, "数据获取异常", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Holds the name and status label shown in the two table columns. getMyInviteRecords always
	 * sets the status to 1 with the success label.
	 */
	class InviteUser {
		String fullname;
		String invite_status_desc;
		int status;

		public String getFullname() {
			return fullname;
		}

		public void setFullname(String fullname) {
			this.fullname = fullname;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public String getInvite_status_desc() {
			return invite_status_desc;
		}

		public void setInvite_status_desc(String invite_status_desc) {
			this.invite_status_desc = invite_status_desc;
		}
	}
}
